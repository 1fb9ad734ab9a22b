/*
 * Declares three callbacks through which an implementation receives analytics events, attributes
 * and network request records.
 */
package com.renlenex.analytics;

import com.renlenex.analytics.data.Attribute;
import com.renlenex.analytics.data.NetRequest;
import com.renlenex.analytics.event.AnalyticsEvent;

public interface AnalyticsSink {

  void logEvent(AnalyticsEvent event);

  void logAttribute(Attribute attribute);

  void logNetRequest(NetRequest netRequest);
}
