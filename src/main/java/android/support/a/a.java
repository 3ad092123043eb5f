/*
 * Holds resource identifiers as public static final int constants, grouped into nested classes,
 * plus two int arrays with index constants into them. Each int field is a compile-time constant,
 * so code that reads it gets the value copied in when it is compiled, and changing a value here
 * means rebuilding every user. The arrays are not constants: every user shares the same array
 * object, and the paired index constants pick positions within it.
 */
package android.support.a;

// Resource identifiers used by the support library.
public final class a {

    // Styleable attribute arrays and their indices
    public static final class h {
        /**
         * Indices into FontFamilyFont, which has three entries. fontStyle is position 0, font is 1
         * and fontWeight is 2, so the fields are listed by name, not by position. Reading an
         * attribute at the wrong index silently returns another attribute's value.
         */
        public static final int FontFamilyFont_font = 1;
        public static final int FontFamilyFont_fontStyle = 0;
        public static final int FontFamilyFont_fontWeight = 2;
        /**
         * Indices into FontFamily, covering positions 0 to 5 of its six entries exactly once:
         * authority 0, package 1, query 2, certs 3, fetchStrategy 4, fetchTimeout 5. Adding an
         * array entry needs a new index here, and reordering the array invalidates every index.
         */
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 3;
        public static final int FontFamily_fontProviderFetchStrategy = 4;
        public static final int FontFamily_fontProviderFetchTimeout = 5;
        public static final int FontFamily_fontProviderPackage = 1;
        public static final int FontFamily_fontProviderQuery = 2;
        /**
         * The element order is what the index constants point at. For example,
         * FontFamily[FontFamily_fontProviderQuery] reads index 2, the third entry, 2130772305.
         */
        public static final int[] FontFamily = {2130772303, 2130772304, 2130772305, 2130772306, 2130772307, 2130772308};
        public static final int[] FontFamilyFont = {2130772309, 2130772310, 2130772311};
    }

    // Strings
    public static final class g {
        public static final int status_bar_notification_info_overflow = 2131230747;
    }

    // Layouts
    public static final class f {
        /**
         * The ids are unique but not contiguous. notification_action_tombstone is 2130903101 and
         * the next field, notification_template_custom_big, is 2130903108, so no code may compute
         * one id from another by offset.
         */
        public static final int notification_action = 2130903100;
        public static final int notification_action_tombstone = 2130903101;
        public static final int notification_template_custom_big = 2130903108;
        public static final int notification_template_icon_group = 2130903109;
        public static final int notification_template_part_chronometer = 2130903113;
        public static final int notification_template_part_time = 2130903114;
    }

    // Integers
    public static final class e {
        public static final int status_bar_notification_info_maxnum = 2131558410;
    }

    // View ids
    public static final class d {
        /**
         * Fields are in name order, not value order. line1 is 2131689505 while action_container
         * above it is 2131689758, so a field's place in this list says nothing about its numeric
         * order.
         */
        public static final int action_container = 2131689758;
        public static final int action_divider = 2131689765;
        public static final int action_image = 2131689759;
        public static final int action_text = 2131689760;
        public static final int actions = 2131689774;
        public static final int async = 2131689617;
        public static final int blocking = 2131689618;
        public static final int chronometer = 2131689770;
        public static final int forever = 2131689619;
        public static final int icon = 2131689651;
        public static final int icon_group = 2131689775;
        public static final int info = 2131689771;
        public static final int italic = 2131689620;
        public static final int line1 = 2131689505;
        public static final int line3 = 2131689506;
        public static final int normal = 2131689583;
        public static final int notification_background = 2131689773;
        public static final int notification_main_column = 2131689767;
        public static final int notification_main_column_container = 2131689766;
        public static final int right_icon = 2131689772;
        public static final int right_side = 2131689768;
        public static final int text = 2131689529;
        public static final int text2 = 2131689530;
        public static final int time = 2131689769;
        public static final int title = 2131689537;
    }

    // Drawables
    public static final class c {
        public static final int notification_action_background = 2130837662;
        public static final int notification_bg = 2130837663;
        public static final int notification_bg_low = 2130837664;
        public static final int notification_bg_low_normal = 2130837665;
        public static final int notification_bg_low_pressed = 2130837666;
        public static final int notification_bg_normal = 2130837667;
        public static final int notification_bg_normal_pressed = 2130837668;
        public static final int notification_icon_background = 2130837669;
        /**
         * notification_template_icon_bg and its low variant hold 2130837688 and 2130837689, above
         * the 2130837670 of notification_tile_bg that follows them. Each id stands on its own.
         */
        public static final int notification_template_icon_bg = 2130837688;
        public static final int notification_template_icon_low_bg = 2130837689;
        public static final int notification_tile_bg = 2130837670;
        public static final int notify_panel_notification_icon_bg = 2130837671;
    }

    // Dimensions
    public static final class b {
        public static final int compat_button_inset_horizontal_material = 2131361899;
        public static final int compat_button_inset_vertical_material = 2131361900;
        public static final int compat_button_padding_horizontal_material = 2131361901;
        public static final int compat_button_padding_vertical_material = 2131361902;
        public static final int compat_control_corner_material = 2131361903;
        public static final int notification_action_icon_size = 2131361968;
        public static final int notification_action_text_size = 2131361969;
        public static final int notification_big_circle_margin = 2131361970;
        /**
         * This field and three others below hold values from 2131361818 to 2131361822, while their
         * neighbours sit above 2131361960. Any code must refer to each one by its field.
         */
        public static final int notification_content_margin_start = 2131361820;
        public static final int notification_large_icon_height = 2131361971;
        public static final int notification_large_icon_width = 2131361972;
        public static final int notification_main_column_padding_top = 2131361821;
        public static final int notification_media_narrow_margin = 2131361822;
        public static final int notification_right_icon_size = 2131361973;
        public static final int notification_right_side_padding_top = 2131361818;
        public static final int notification_small_icon_background_padding = 2131361974;
        public static final int notification_small_icon_size_as_large = 2131361975;
        public static final int notification_subtext_size = 2131361976;
        public static final int notification_top_pad = 2131361977;
        public static final int notification_top_pad_large_text = 2131361978;
    }

    // Colors
    public static final class a_2 {
        /**
         * a_2 is nested inside a, so its four ids are reached by qualified names such as
         * a.a_2.ripple_material_light.
         */
        public static final int notification_action_color_filter = 2131623936;
        public static final int notification_icon_bg_color = 2131624164;
        public static final int ripple_material_light = 2131624233;
        public static final int secondary_text_default_material_light = 2131624235;
    }
}
