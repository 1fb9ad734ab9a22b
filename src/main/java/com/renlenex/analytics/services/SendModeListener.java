/*
 * Callback for a change of direct send mode, given the new value.
 */
package com.renlenex.analytics.services;

public interface SendModeListener {
    void onDirectSendChanged(boolean isDirectSend);
}
