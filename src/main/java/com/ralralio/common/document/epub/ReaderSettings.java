package com.ralralio.common.document.epub;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.ralralio.common.Ralralio;

/**
 * The reader settings that shape EPUB pages, read from the default preferences ("*.epub.viewer"
 * keys), and the viewport size in device pixels.
 */
public final class ReaderSettings {
    public static final String DEFAULT_SIZE_NAME = "medium";
    /** Font size names in the order of the size buttons; FONT_SIZES holds their points. */
    public static final String[] FONT_SIZE_NAMES = { "xsmall", "small", "medium", "large", "xlarge", "xxlarge" };
    static final float[] FONT_SIZES = { 8f, 10f, 12f, 14f, 17f, 20f };

    public float lineSpacing;
    public boolean autoHyphenate;
    public String fontFace;
    public float fontSize;
    public int viewportWidth;
    public int viewportHeight;
    // PageMargin slider value, 0 to 160
    int pageMargin;

    /**
     * Settings from the preferences, with the whole screen as viewport until the pages are sized.
     */
    public static ReaderSettings createDefaults() {
        ReaderSettings settings = new ReaderSettings();
        DisplayMetrics metrics = Ralralio.getInstance().getResources().getDisplayMetrics();
        settings.viewportWidth = metrics.widthPixels;
        settings.viewportHeight = metrics.heightPixels;
        settings.loadFromPreferences();
        return settings;
    }

    public final void loadFromPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance());
        String sizeName = prefs.getString("FontSize.epub.viewer", DEFAULT_SIZE_NAME);
        // An unknown size name falls back to the default size.
        fontSize = FONT_SIZES[2];
        for (int i = 0; i < FONT_SIZE_NAMES.length; i++)
            if (FONT_SIZE_NAMES[i].equals(sizeName))
                fontSize = FONT_SIZES[i];
        fontFace = prefs.getString("FontFace.epub.viewer", "serif");
        lineSpacing = prefs.getFloat("LineSpacing.epub.viewer", 1.2f);
        pageMargin = prefs.getInt("PageMargin.epub.viewer", 80);
        autoHyphenate = prefs.getBoolean("AutoHyphenate.epub.viewer", false);
    }

    /**
     * The slider value times 0.3 dp: the default 80 gives 24 dp a side.
     */
    public final int getHorizontalMarginPx() {
        return Math.round(pageMargin * 0.3f * Ralralio.getInstance().getResources().getDisplayMetrics().density);
    }

    /**
     * Half the side margin, at top and bottom.
     */
    public final int getVerticalMarginPx() {
        return getHorizontalMarginPx() / 2;
    }
}
