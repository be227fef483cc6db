/*
 * Holds named int constants and nothing else: no methods, no state and no declared constructor.
 * Each field is a static final int with a literal value, so Java inlines it into any class that
 * reads it, and those classes must be recompiled to see a changed value. The constants are
 * declared in strictly ascending value order, so no two of them share a value.
 */
package app.res;

public final class ColorRes {
    /**
     * Most names here come in _dark and _light pairs, declared next to each other with the _dark
     * one first.
     */
    public static final int abc_background_cache_hint_selector_material_dark = 2131034112;
    public static final int abc_background_cache_hint_selector_material_light = 2131034113;
    public static final int abc_color_highlight_material = 2131034116;
    public static final int abc_primary_text_disable_only_material_dark = 2131034121;
    public static final int abc_primary_text_disable_only_material_light = 2131034122;
    public static final int abc_primary_text_material_dark = 2131034123;
    public static final int abc_primary_text_material_light = 2131034124;
    public static final int abc_search_url_text = 2131034125;
    public static final int abc_search_url_text_normal = 2131034126;
    public static final int abc_search_url_text_pressed = 2131034127;
    public static final int abc_search_url_text_selected = 2131034128;
    public static final int abc_secondary_text_material_dark = 2131034129;
    public static final int abc_secondary_text_material_light = 2131034130;
    public static final int accent_material_dark = 2131034137;
    public static final int accent_material_light = 2131034138;
    public static final int background_floating_material_dark = 2131034141;
    public static final int background_floating_material_light = 2131034142;
    public static final int background_material_dark = 2131034143;
    public static final int background_material_light = 2131034144;
    public static final int bright_foreground_disabled_material_dark = 2131034149;
    public static final int bright_foreground_disabled_material_light = 2131034150;
    public static final int bright_foreground_inverse_material_dark = 2131034151;
    public static final int bright_foreground_inverse_material_light = 2131034152;
    public static final int bright_foreground_material_dark = 2131034153;
    public static final int bright_foreground_material_light = 2131034154;
    public static final int button_material_dark = 2131034155;
    public static final int button_material_light = 2131034156;
    public static final int dim_foreground_disabled_material_dark = 2131034215;
    public static final int dim_foreground_disabled_material_light = 2131034216;
    public static final int dim_foreground_material_dark = 2131034217;
    public static final int dim_foreground_material_light = 2131034218;
    public static final int foreground_material_dark = 2131034221;
    public static final int foreground_material_light = 2131034222;
    public static final int highlighted_text_material_dark = 2131034224;
    public static final int highlighted_text_material_light = 2131034225;
    /**
     * These names end in a number rather than a _dark or _light suffix and have no paired
     * counterpart.
     */
    public static final int material_blue_grey_800 = 2131034226;
    public static final int material_blue_grey_900 = 2131034227;
    public static final int material_blue_grey_950 = 2131034228;
    public static final int material_deep_teal_200 = 2131034230;
    public static final int material_deep_teal_500 = 2131034231;
    public static final int material_grey_100 = 2131034232;
    public static final int material_grey_300 = 2131034233;
    public static final int material_grey_50 = 2131034234;
    public static final int material_grey_600 = 2131034235;
    public static final int material_grey_800 = 2131034236;
    public static final int material_grey_850 = 2131034237;
    public static final int material_grey_900 = 2131034238;
    public static final int primary_dark_material_dark = 2131034357;
    public static final int primary_dark_material_light = 2131034358;
    public static final int primary_material_dark = 2131034359;
    public static final int primary_material_light = 2131034360;
    public static final int primary_text_default_material_dark = 2131034361;
    public static final int primary_text_default_material_light = 2131034362;
    public static final int primary_text_disabled_material_dark = 2131034363;
    public static final int primary_text_disabled_material_light = 2131034364;
    public static final int ripple_material_dark = 2131034366;
    public static final int ripple_material_light = 2131034367;
    public static final int secondary_text_default_material_dark = 2131034368;
    public static final int secondary_text_default_material_light = 2131034369;
    public static final int secondary_text_disabled_material_dark = 2131034370;
    public static final int secondary_text_disabled_material_light = 2131034371;
    public static final int switch_thumb_disabled_material_dark = 2131034372;
    public static final int switch_thumb_disabled_material_light = 2131034373;
    public static final int switch_thumb_material_dark = 2131034374;
    public static final int switch_thumb_material_light = 2131034375;
    public static final int switch_thumb_normal_material_dark = 2131034376;
    public static final int switch_thumb_normal_material_light = 2131034377;
    /**
     * The last two constants share one prefix and differ only in their final word.
     */
    public static final int widget_labelled_spinner_default = 2131034383;
    public static final int widget_labelled_spinner_error = 2131034384;
}
