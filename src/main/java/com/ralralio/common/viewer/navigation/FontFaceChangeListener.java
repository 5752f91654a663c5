/*
 * Makes the owner's radio buttons act as a single choice. Checking one unchecks every other
 * non-null button and saves this button's font face name under "FontFace.epub.viewer" in the
 * default preferences.
 */
package com.ralralio.common.viewer.navigation;

import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.ralralio.common.Ralralio;

final class FontFaceChangeListener implements
    CompoundButton.OnCheckedChangeListener {

  final FontFaceAdapter owner;
  final int index;
  final String fontFace;

  FontFaceChangeListener(final FontFaceAdapter owner, final int index,
      final String fontFace) {
    this.owner = owner;
    this.index = index;
    this.fontFace = fontFace;
  }

  @Override
  public final void onCheckedChanged(final CompoundButton buttonView,
      final boolean isChecked) {
    // Unchecking writes nothing, so when setChecked(false) below calls back into a listener of
    // this kind, that call leaves the preferences alone.
    if (isChecked) {
      for (int ii = 0; ii < owner.radioButtons.length; ++ii) {
        final RadioButton other = owner.radioButtons[ii];
        if (ii != index && other != null) {
          other.setChecked(false);
        }
      }
      final Editor prefs = PreferenceManager.getDefaultSharedPreferences(
          Ralralio.getInstance()).edit();
      prefs.putString("FontFace.epub.viewer", fontFace).commit();
    }
  }

}
