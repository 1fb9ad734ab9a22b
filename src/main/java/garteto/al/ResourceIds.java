/*
 * Groups integer resource identifiers into nested constant classes shaped like an Android resource
 * class. Styleable holds three attribute arrays plus index constants into them, while Dimen, Id
 * and Layout hold standalone identifiers. The only behaviour is the static block that fills the
 * arrays, so every value is just read by other code.
 */
package garteto.al;

public final class ResourceIds
{
    /**
     * Each int[] here lists attribute identifiers in the form passed to
     * Context.obtainStyledAttributes. Each name_attr constant is a position within its array, not
     * a resource id, so it indexes the returned TypedArray: LoadingImageView_circleCrop = 2 reads
     * the third entry of LoadingImageView.
     */
    public static final class Styleable
    {
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        /**
         * SignInButton indices run from 0 to 2, matching the three entries assigned to
         * SignInButton below.
         */
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
        /**
         * Tooltip indices 0 to 9 cover the android-prefixed attributes, which fill the first ten
         * array slots; Tooltip_android_textSize = 0 reads slot 0.
         */
        public static final int Tooltip_android_fontFamily = 9;
        public static final int Tooltip_android_gravity = 4;
        public static final int Tooltip_android_lineSpacingExtra = 7;
        public static final int Tooltip_android_lineSpacingMultiplier = 8;
        public static final int Tooltip_android_padding = 5;
        public static final int Tooltip_android_text = 6;
        public static final int Tooltip_android_textColor = 3;
        public static final int Tooltip_android_textSize = 0;
        public static final int Tooltip_android_textStyle = 2;
        public static final int Tooltip_android_typeface = 1;
        /**
         * Indices 10 to 25 cover the tooltip-prefixed attributes in the last sixteen slots, so the
         * 26 Tooltip constants map one-to-one onto the 26 array entries.
         */
        public static final int Tooltip_tooltipArrowDrawable = 23;
        public static final int Tooltip_tooltipArrowHeight = 16;
        public static final int Tooltip_tooltipArrowPositionFromCenter = 22;
        public static final int Tooltip_tooltipArrowWidth = 17;
        public static final int Tooltip_tooltipBackgroundColor = 13;
        public static final int Tooltip_tooltipBorderColor = 14;
        public static final int Tooltip_tooltipBorderWidth = 18;
        public static final int Tooltip_tooltipCancelable = 10;
        public static final int Tooltip_tooltipCornerRadius = 15;
        public static final int Tooltip_tooltipCustomPosition = 11;
        public static final int Tooltip_tooltipDismissOnClick = 12;
        public static final int Tooltip_tooltipMargin = 24;
        public static final int Tooltip_tooltipMinWidth = 19;
        public static final int Tooltip_tooltipPositionX = 20;
        public static final int Tooltip_tooltipPositionY = 21;
        public static final int Tooltip_tooltipTextAppearance = 25;
        /**
         * These are declared final without an initializer, so the static block below is the only
         * place each array is assigned.
         */
        public static final int[] LoadingImageView;
        public static final int[] SignInButton;
        public static final int[] Tooltip;
        
        static {
            // Entries are in ascending order and the index constants above follow this order, so
            // inserting or reordering an entry means renumbering the matching constants.
            LoadingImageView = new int[] { 2130772254, 2130772255, 2130772256 };
            SignInButton = new int[] { 2130772312, 2130772313, 2130772314 };
            // There are ten smaller values first, then sixteen consecutive larger ones, matching
            // indices 0 to 25; Tooltip_tooltipTextAppearance = 25 reads the last entry.
            Tooltip = new int[] { 16842901, 16842902, 16842903, 16842904, 16842927, 16842965, 16843087, 16843287, 16843288, 16843692, 2130772401, 2130772402, 2130772403, 2130772404, 2130772405, 2130772406, 2130772407, 2130772408, 2130772409, 2130772410, 2130772411, 2130772412, 2130772413, 2130772414, 2130772415, 2130772416 };
        }
    }
    
    /**
     * Each constant here is a standalone identifier rather than an array position, and the values
     * are consecutive, one per name in alphabetical order.
     */
    public static final class Dimen
    {
        public static final int tooltip_default_action_button_padding = 2131296545;
        public static final int tooltip_default_action_button_width = 2131296546;
        public static final int tooltip_default_arrow_height = 2131296547;
        public static final int tooltip_default_arrow_width = 2131296548;
        public static final int tooltip_default_border_width = 2131296549;
        public static final int tooltip_default_margin = 2131296550;
        public static final int tooltip_default_min_width = 2131296551;
        public static final int tooltip_default_padding = 2131296552;
        public static final int tooltip_default_text_size = 2131296553;
    }
    
    /**
     * These are standalone identifiers with gaps between values and no link to name order, so each
     * value must be kept exactly as listed rather than recomputed.
     */
    public static final class Id
    {
        public static final int activity_analytics_settings = 2131689715;
        public static final int adjust_height = 2131689631;
        public static final int adjust_width = 2131689632;
        public static final int advertising_id = 2131689728;
        public static final int analytics_enabled_checkbox = 2131689716;
        public static final int auto = 2131689605;
        public static final int bottom = 2131689606;
        public static final int country_code = 2131689726;
        public static final int dark = 2131689644;
        public static final int debug_mode_checkbox = 2131689717;
        public static final int device_id = 2131689727;
        public static final int direct_send_mode_checkbox = 2131689720;
        public static final int events_flush_button = 2131689722;
        public static final int experiment = 2131689955;
        public static final int experiment_id = 2131689957;
        public static final int experiment_name = 2131689956;
        public static final int experiment_variant = 2131689958;
        public static final int experiments_button = 2131689721;
        public static final int experiments_count = 2131689730;
        public static final int experiments_list = 2131689784;
        public static final int icon_only = 2131689641;
        public static final int left = 2131689612;
        public static final int lib_version = 2131689725;
        public static final int light = 2131689645;
        public static final int network_monitoing_flush_button = 2131689723;
        public static final int network_monitoring_enabled_checkbox = 2131689718;
        public static final int none = 2131689588;
        public static final int progressBar = 2131689785;
        public static final int request_debug_mode_checkbox = 2131689719;
        public static final int reset = 2131689724;
        public static final int right = 2131689613;
        public static final int search = 2131689783;
        public static final int segments = 2131689731;
        public static final int standard = 2131689642;
        public static final int text_view_layout = 2131690148;
        public static final int top = 2131689615;
        public static final int variants_list = 2131689866;
        public static final int wide = 2131689643;
    }
    
    /**
     * activity_analytics_settings also appears in Id with a different value, so the class
     * qualifier decides which identifier is meant.
     */
    public static final class Layout
    {
        public static final int activity_analytics_settings = 2130968603;
        public static final int activity_experiments = 2130968607;
        public static final int activity_select_variant = 2130968615;
        public static final int experiment_item = 2130968648;
        public static final int tootltip_base_view = 2130968708;
    }
}
