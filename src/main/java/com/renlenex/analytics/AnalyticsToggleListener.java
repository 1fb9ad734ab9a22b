/*
 * Single-method callback that receives the current analytics-enabled flag.
 */
package com.renlenex.analytics;

public interface AnalyticsToggleListener {
  void onToggle(boolean isAnalyticsEnabled);
}
