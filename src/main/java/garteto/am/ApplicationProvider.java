/*
 * Supplies the application instance to callers through one accessor that implementations define.
 */
package garteto.am;

import com.renlenex.privateapi.PABaseApplicationInstance;

public interface ApplicationProvider {
    PABaseApplicationInstance getApplicationInstance();
}
