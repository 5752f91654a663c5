/*
 * Maps each dimension name to a fixed integer identifier, such as sizes for covers, text, dialogs,
 * banners and the navigation drawer. The 51 values fill the range 2131165184 to 2131165234 with no
 * value repeated. Fields initialized in the declaration are compile-time constants, while those
 * left blank get their value in the static block at the end and are read from this class at run
 * time.
 */
package com.ralralio.common;

public final class DimensionResources
{
    /**
     * The 17 fields prefixed abc_ hold the lowest identifiers, 2131165184 to 2131165200, all
     * assigned inline.
     */
    public static final int abc_action_bar_default_height = 2131165186;
    public static final int abc_action_bar_icon_vertical_padding = 2131165187;
    public static final int abc_action_bar_progress_bar_size = 2131165194;
    public static final int abc_action_bar_stacked_max_height = 2131165193;
    public static final int abc_action_bar_stacked_tab_max_width = 2131165185;
    public static final int abc_action_bar_subtitle_bottom_margin = 2131165191;
    public static final int abc_action_bar_subtitle_text_size = 2131165189;
    public static final int abc_action_bar_subtitle_top_margin = 2131165190;
    public static final int abc_action_bar_title_text_size = 2131165188;
    public static final int abc_action_button_min_width = 2131165192;
    public static final int abc_config_prefDialogWidth = 2131165184;
    public static final int abc_dropdownitem_icon_width = 2131165200;
    public static final int abc_dropdownitem_text_padding_left = 2131165198;
    public static final int abc_dropdownitem_text_padding_right = 2131165199;
    public static final int abc_panel_menu_list_width = 2131165195;
    public static final int abc_search_view_preferred_width = 2131165197;
    public static final int abc_search_view_text_min_width = 2131165196;
    public static final int acc_cell_padding = 2131165231;
    /**
     * Identifiers from 2131165201 upward belong to the fields without the abc_ prefix, interleaved
     * across inline and static-block assignments.
     */
    public static final int banner_height = 2131165205;
    public static final int big_text = 2131165209;
    /**
     * A blank final like this one can't be a case label in a switch, because its value is only
     * known once the static block has run.
     */
    public static final int bookmark_height;
    public static final int bookmark_width;
    public static final int company_logo_height = 2131165213;
    public static final int dialog_fixed_height_major = 2131165203;
    public static final int dialog_fixed_height_minor = 2131165204;
    public static final int dialog_fixed_width_major = 2131165201;
    public static final int dialog_fixed_width_minor = 2131165202;
    public static final int imagebutton_width = 2131165211;
    public static final int lib_big_cover_size;
    public static final int lib_cell_height = 2131165217;
    public static final int lib_cell_margin = 2131165218;
    public static final int lib_cover_sha_blur;
    public static final int lib_cover_sha_offset;
    public static final int lib_medium_cover_size;
    public static final int lib_small_cover_size;
    public static final int nav_drawer_width = 2131165234;
    public static final int normal_text;
    public static final int popover_width;
    public static final int popover_width_small = 2131165229;
    public static final int reg_margin = 2131165212;
    public static final int small_text;
    public static final int store_big_cover_height = 2131165222;
    public static final int store_big_cover_width = 2131165221;
    public static final int store_column_width = 2131165233;
    public static final int store_cover_sha_blur;
    public static final int store_cover_sha_offset;
    public static final int text_size_regular = 2131165232;
    public static final int thin_progress_height;
    public static final int tiny_text = 2131165206;
    public static final int very_big_text = 2131165210;
    public static final int very_small_cover_size = 2131165225;

    /**
     * Assigns the 13 blank finals above; adding a new blank final field requires a matching
     * assignment here, or the class fails to compile.
     */
    static
    {
        bookmark_height = 2131165227;
        bookmark_width = 2131165226;
        lib_big_cover_size = 2131165214;
        lib_cover_sha_blur = 2131165220;
        lib_cover_sha_offset = 2131165219;
        lib_medium_cover_size = 2131165215;
        lib_small_cover_size = 2131165216;
        normal_text = 2131165208;
        popover_width = 2131165228;
        small_text = 2131165207;
        store_cover_sha_blur = 2131165224;
        store_cover_sha_offset = 2131165223;
        thin_progress_height = 2131165230;
    }
}
