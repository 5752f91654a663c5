/*
 * Maps each colour name to a fixed integer identifier. The 21 values fill the range 2131099648 to
 * 2131099668 with no value repeated.
 */
package com.ralralio.common;

public final class ColorResources
{
    public static final int abc_search_url_text_holo = 2131099668;
    public static final int abc_search_url_text_normal = 2131099648;
    public static final int abc_search_url_text_pressed = 2131099650;
    public static final int abc_search_url_text_selected = 2131099649;
    public static final int actionbar_background = 2131099651;
    /**
     * Assigned in the static block rather than here, so, unlike the inline-initialized fields,
     * this is not a compile-time constant and can't serve as a case label.
     */
    public static final int actionbar_semi_transparent;
    public static final int actionbar_tab_indicator = 2131099653;
    public static final int actionbar_text = 2131099652;
    public static final int appinfo_background = 2131099656;
    public static final int appinfo_foreground = 2131099657;
    public static final int appinfo_link_active = 2131099659;
    public static final int appinfo_link_normal = 2131099658;
    public static final int background_high;
    public static final int background_low = 2131099663;
    public static final int background_medium;
    public static final int background_signature = 2131099666;
    public static final int background_tab_pressed = 2131099667;
    public static final int banner_background = 2131099655;
    public static final int book_viewer_background;
    public static final int list_active_item;
    public static final int list_active_item_text_color = 2131099665;

    /**
     * Assigns the five blank finals declared above, each exactly once.
     */
    static
    {
        actionbar_semi_transparent = 2131099660;
        background_high = 2131099661;
        background_medium = 2131099662;
        book_viewer_background = 2131099654;
        list_active_item = 2131099664;
    }
}
