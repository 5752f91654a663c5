/*
 * Shared click handler for the font size buttons: it marks the clicked button selected, resets the
 * other buttons to the plain background, and saves the matching size name.
 */
package com.ralralio.common.viewer.navigation;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;

import com.ralralio.common.DrawableIds;
import com.ralralio.common.Ralralio;
import com.ralralio.common.document.epub.ReaderSettings;

final class FontSizeClickListener implements View.OnClickListener {

  final PreferencesMenu menu;
  final int[] fontSizeButtonIds;
  final View view;

  FontSizeClickListener(PreferencesMenu menu, int[] fontSizeButtonIds, View view) {
    this.menu = menu;
    this.fontSizeButtonIds = fontSizeButtonIds;
    this.view = view;
  }

  @Override
  public final void onClick(View clicked) {
    for (int i = 0; i < fontSizeButtonIds.length; ++i) {
      ImageButton button = (ImageButton) view.findViewById(fontSizeButtonIds[i]);
      // Index i links the button id to ReaderSettings.FONT_SIZE_NAMES, so the ids must keep that
      // order; for example, clicking the third id stores FONT_SIZE_NAMES[2].
      if (button == clicked) {
        button.setBackgroundResource(DrawableIds.shape_imagebutton_oval_selected);
        PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance()).edit()
            .putString("FontSize.epub.viewer", ReaderSettings.FONT_SIZE_NAMES[i])
            .commit();
      } else {
        button.setBackgroundResource(DrawableIds.background_imagebutton_oval);
      }
    }
  }
}
