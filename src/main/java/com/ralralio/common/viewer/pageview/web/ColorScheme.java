/*
 * Defines the built-in reading colour schemes for HTML pages and picks the one the user chose.
 * getSchemes builds a static array of eight schemes, with labels from a string array resource, and
 * caches it per UI language. getSelected reads the chosen scheme name from the default shared
 * preferences and looks it up in that array. EpubPageFactory takes the selected scheme and passes
 * it to each page view, which turns its colours into CSS.
 */
package com.ralralio.common.viewer.pageview.web;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.ralralio.common.IntegerResources;
import com.ralralio.common.Ralralio;

import java.util.Locale;

public final class ColorScheme {
    /**
     * Fixed internal key, matched against the stored preference value; unlike label it does not
     * change with the language.
     */
    public String name;
    
    /**
     * Localized display text, taken from the color scheme string array by position.
     */
    public String label;
    
    public int textColor;
    
    public int backgroundColor;
    
    int linkColor;
    
    int highlightColor;
    
    /**
     * Cache shared by all callers; null until first built, and reset to null when the language
     * changes.
     */
    static ColorScheme[] schemes = null;
    
    /**
     * Language the cache was built for. While it is null, the first call just builds the array.
     */
    static String cachedLanguage = null;
    
    private ColorScheme(String name, String label, int textColor, int bgColor, int linkColor, int highlightColor)
    {
        this.name = name;
        this.label = label;
        this.textColor = textColor;
        backgroundColor = bgColor;
        this.linkColor = linkColor;
        this.highlightColor = highlightColor;
    }
    
    /**
     * Generate the set of built-in schemes, rebuilt when the language changes
     * since the labels are localized.
     * 
     * @return schemes
     */
    public static ColorScheme[] getSchemes() {
        String currentLanguage = Locale.getDefault().getLanguage();
        // A cached array whose labels belong to another language is dropped, so the next block
        // rebuilds it with labels in the current language.
        if (cachedLanguage != null 
                && !cachedLanguage.equals(currentLanguage)) {
            schemes = null;
        }
        
        if (schemes == null) {
            int darkText = Color.rgb(0, 0, 0);
            int solidWhite = Color.rgb(255, 255, 255);
            int anthracite = Color.rgb(63, 63, 150);
            
            int linenWhite = Color.rgb(255, 248, 230);
            int sepiaBrick = Color.rgb(230, 220, 203);
            int papyrusTan = Color.rgb(255, 237, 198);
            
            int paleNavy = Color.rgb(103, 103, 146);
            int paleGray = Color.rgb(84, 84, 84);
            int darkBrown = Color.rgb(66, 66, 55);
            
            int linkBlue = Color.rgb(0, 0, 255);
            int linkSky = Color.rgb(160, 160, 255);
            int hiLightRGB = Color.rgb(240, 255, 150);
            int hiDarkRGB = Color.rgb(120, 127, 75);
            
            Resources res = Ralralio.getInstance().getResources();
            // The array order must match the scheme order below, and the resource must hold at
            // least eight entries. The first five schemes use dark text with light colours, the
            // last three use light text with dark colours.
            String[] names = res.getStringArray(IntegerResources.list_color_scheme);

            schemes = new ColorScheme[] {
                    new ColorScheme("Classic", names[0], darkText, solidWhite, linkBlue, hiLightRGB),
                    new ColorScheme("Blueprint", names[1], anthracite, solidWhite, linkBlue, hiLightRGB),
                    new ColorScheme("Cotton", names[2], darkText, linenWhite, linkBlue, hiLightRGB),
                    new ColorScheme("Sepia", names[3], darkText, sepiaBrick, linkBlue, hiLightRGB),
                    new ColorScheme("Papyrus", names[4], darkBrown, papyrusTan, linkBlue, hiLightRGB),

                    new ColorScheme("Ocean", names[5], solidWhite, paleNavy, linkSky, hiDarkRGB),
                    new ColorScheme("Slate", names[6], sepiaBrick, paleGray, linkSky, hiDarkRGB),
                    new ColorScheme("Night", names[7], solidWhite, darkText, linkSky, hiDarkRGB),
                };
            
            cachedLanguage = currentLanguage;
        }
        
        return schemes;
    }
    
    /**
     * Select the color scheme persisted by the viewer
     */
    public static ColorScheme getSelected() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance());
        // The stored value is a scheme name such as "Classic", not its localized label.
        String selectedName = prefs.getString("ColorScheme.epub.viewer", null);
        
        ColorScheme[] schemes = getSchemes();

        if (selectedName != null) {
            for (ColorScheme check : schemes) {
                if (check.name.equals(selectedName)) {
                    return check;
                }
            }
        }

        // A missing preference or an unknown name, for example one left over from a removed
        // scheme, falls back to the first scheme, "Classic".
        return schemes[0];
    }
}
