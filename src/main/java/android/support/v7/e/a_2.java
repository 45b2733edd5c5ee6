/*
 * Holds integer constants in three nested holder classes and runs no code of its own. Two holders
 * bind names to single int values. The third pairs int arrays with index constants whose values
 * are positions inside those arrays. Every scalar field is a static final int with a constant
 * initializer, so the Java compiler copies its value into each class that reads it, and a changed
 * value only reaches readers that are recompiled.
 */
package android.support.v7.e;

/**
 * Outer holder whose only members are the three nested classes.
 */
public final class a_2 {

    /**
     * Named int values with no behaviour. All 27 values are distinct, but their numeric order
     * follows neither the declaration order nor the names, so no code can infer one value from
     * another.
     */
    public static final class b_2 {
        public static final int action_container = 2131820839;
        public static final int action_divider = 2131820846;
        public static final int action_image = 2131820840;
        public static final int action_text = 2131820841;
        public static final int actions = 2131820855;
        public static final int async = 2131820623;
        public static final int blocking = 2131820624;
        public static final int chronometer = 2131820851;
        public static final int forever = 2131820625;
        public static final int icon_group = 2131820856;
        public static final int info = 2131820852;
        public static final int italic = 2131820626;
        public static final int line1 = 2131820553;
        public static final int line3 = 2131820554;
        public static final int normal = 2131820582;
        public static final int notification_background = 2131820854;
        public static final int notification_main_column = 2131820848;
        public static final int notification_main_column_container = 2131820847;
        public static final int right_icon = 2131820853;
        public static final int right_side = 2131820849;
        public static final int tag_transition_group = 2131820567;
        public static final int text = 2131820568;
        public static final int text2 = 2131820569;
        public static final int time = 2131820850;
        public static final int title = 2131820573;
        public static final int icon = 2131820660;
        public static final int item_touch_helper_previous_elevation = 2131820552;
    }

    /**
     * Same shape as b_2 for a second set of names, and again every value is distinct. Names
     * sharing a prefix carry consecutive values, such as the three fastscroll_ entries ending in
     * 587, 588 and 589, and the three item_touch_helper_ entries ending in 601 to 603.
     */
    public static final class a_3 {
        public static final int compat_button_inset_horizontal_material = 2131427548;
        public static final int compat_button_inset_vertical_material = 2131427549;
        public static final int compat_button_padding_horizontal_material = 2131427550;
        public static final int compat_button_padding_vertical_material = 2131427551;
        public static final int compat_control_corner_material = 2131427552;
        public static final int notification_action_icon_size = 2131427618;
        public static final int notification_action_text_size = 2131427619;
        public static final int notification_big_circle_margin = 2131427620;
        public static final int notification_content_margin_start = 2131427366;
        public static final int notification_large_icon_height = 2131427621;
        public static final int notification_large_icon_width = 2131427622;
        public static final int notification_main_column_padding_top = 2131427367;
        public static final int notification_media_narrow_margin = 2131427368;
        public static final int notification_right_icon_size = 2131427623;
        public static final int notification_right_side_padding_top = 2131427364;
        public static final int notification_small_icon_background_padding = 2131427624;
        public static final int notification_small_icon_size_as_large = 2131427625;
        public static final int notification_subtext_size = 2131427626;
        public static final int notification_top_pad = 2131427627;
        public static final int notification_top_pad_large_text = 2131427628;
        public static final int fastscroll_default_thickness = 2131427587;
        public static final int fastscroll_margin = 2131427588;
        public static final int fastscroll_minimum_range = 2131427589;
        public static final int item_touch_helper_max_drag_scroll_per_frame = 2131427601;
        public static final int item_touch_helper_swipe_escape_max_velocity = 2131427602;
        public static final int item_touch_helper_swipe_escape_velocity = 2131427603;
    }

    /**
     * Each array is read together with the index constants declared after it. The constant named
     * Array_attr gives the position of attr's value inside Array.
     */
    public static final class c_2 {
        /**
         * FontFamily_fontProviderCerts is 3, which selects the fourth element, 2130772237.
         */
        public static final int[] FontFamily = { 2130772234, 2130772235, 2130772236, 2130772237, 2130772238, 2130772239 };
        /**
         * The six FontFamily_ indices cover 0 to 5 once each, though not in declaration order.
         * Adding an element or reordering the array needs these indices updated to match.
         */
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 3;
        public static final int FontFamily_fontProviderFetchStrategy = 4;
        public static final int FontFamily_fontProviderFetchTimeout = 5;
        public static final int FontFamily_fontProviderPackage = 1;
        public static final int FontFamily_fontProviderQuery = 2;
        /**
         * The first three elements are reached by the android_ indices 0 to 2 and the last three
         * by the unprefixed indices 3 to 5. For example, FontFamilyFont_fontWeight = 5 reads
         * 2130772242.
         */
        public static final int[] FontFamilyFont = { 16844082, 16844083, 16844095, 2130772240, 2130772241, 2130772242 };
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_font = 4;
        public static final int FontFamilyFont_fontStyle = 3;
        public static final int FontFamilyFont_fontWeight = 5;
        /**
         * Eleven elements matched by eleven indices covering 0 to 10 once each. As in
         * FontFamilyFont, the android_ entries take the lowest positions: 0 for orientation and 1
         * for descendantFocusability.
         */
        public static final int[] RecyclerView = { 16842948, 16842993, 2130772295, 2130772296, 2130772297, 2130772298, 2130772299, 2130772300, 2130772301, 2130772302, 2130772303 };
        public static final int RecyclerView_android_descendantFocusability = 1;
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_fastScrollEnabled = 6;
        public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 9;
        public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 10;
        public static final int RecyclerView_fastScrollVerticalThumbDrawable = 7;
        public static final int RecyclerView_fastScrollVerticalTrackDrawable = 8;
        public static final int RecyclerView_layoutManager = 2;
        public static final int RecyclerView_reverseLayout = 4;
        public static final int RecyclerView_spanCount = 3;
        public static final int RecyclerView_stackFromEnd = 5;
    }
}
