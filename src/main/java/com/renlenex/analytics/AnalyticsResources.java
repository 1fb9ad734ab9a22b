/*
 * Supplies the integer identifiers that the settings screen passes to setContentView and
 * findViewById: Id holds view identifiers and Layout holds screen layouts. Fields given a value in
 * their declaration are compile-time constants, and Java copies those values into any class that
 * reads them. The other fields are blank finals set in a static block, so their values are read
 * from this class at run time and are not constant expressions, which means they cannot be used as
 * switch case labels.
 */
package com.renlenex.analytics;

public final class AnalyticsResources {

  /**
   * View identifiers; AnalyticsSettingsActivity looks up its switches, buttons and text views by
   * these values.
   */
  public static final class Id {
    public static final int activity_analytics_settings = 2131689715;
    public static final int adjust_height = 2131689631;
    public static final int adjust_width = 2131689632;
    public static final int auto = 2131689605;
    public static final int dark = 2131689644;
    public static final int experiment = 2131689955;
    public static final int icon_only = 2131689641;
    public static final int light = 2131689645;
    public static final int none = 2131689588;
    public static final int standard = 2131689642;
    public static final int wide = 2131689643;

    /**
     * Fields from here down have no initializer, so the static block below must assign each one
     * exactly once or the class does not compile.
     */
    public static final int analytics_enabled_checkbox;
    public static final int network_monitoring_enabled_checkbox;
    public static final int debug_mode_checkbox;
    public static final int request_debug_mode_checkbox;
    public static final int direct_send_mode_checkbox;
    public static final int events_flush_button;
    public static final int network_monitoing_flush_button;
    public static final int experiments_button;
    public static final int reset;
    public static final int lib_version;
    public static final int country_code;
    public static final int device_id;
    public static final int advertising_id;
    public static final int user_id;
    public static final int experiments_count;
    public static final int segments;
    public static final int experiment_name;
    public static final int experiment_id;
    public static final int experiment_variant;
    public static final int experiments_list;
    public static final int variants_list;
    public static final int search;
    public static final int progressBar;

    static {
      analytics_enabled_checkbox = 2131689716;
      network_monitoring_enabled_checkbox = 2131689718;
      debug_mode_checkbox = 2131689717;
      request_debug_mode_checkbox = 2131689719;
      direct_send_mode_checkbox = 2131689720;
      events_flush_button = 2131689722;
      network_monitoing_flush_button = 2131689723;
      experiments_button = 2131689721;
      reset = 2131689724;
      lib_version = 2131689725;
      country_code = 2131689726;
      device_id = 2131689727;
      advertising_id = 2131689728;
      user_id = 2131689729;
      experiments_count = 2131689730;

      segments = 2131689731;
      experiment_name = 2131689956;
      experiment_id = 2131689957;
      experiment_variant = 2131689958;
      experiments_list = 2131689784;
      variants_list = 2131689866;
      search = 2131689783;
      progressBar = 2131689785;
    }
  }

  /**
   * Layout identifiers, all set in the static block; the settings activity passes
   * activity_analytics_settings to setContentView.
   */
  public static final class Layout {
    public static final int activity_analytics_settings;

    public static final int activity_experiments;
    public static final int activity_select_variant;
    public static final int experiment_item;

    static {
      activity_analytics_settings = 2130968603;
      activity_experiments = 2130968607;
      activity_select_variant = 2130968615;
      experiment_item = 2130968648;
    }
  }
}
