/*
 * Saves the slider's raw progress as the page margin under "PageMargin.epub.viewer" once a drag
 * ends; moves during the drag write nothing.
 */
package com.ralralio.common.viewer.navigation;

import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.widget.SeekBar;

import com.ralralio.common.Ralralio;

final class PageMarginSeekListener implements SeekBar.OnSeekBarChangeListener {

  final ViewerSettingsAdapter owner;

  PageMarginSeekListener(final ViewerSettingsAdapter owner) {
    this.owner = owner;
  }

  @Override
  public final void onProgressChanged(final SeekBar seekBar,
      final int progress, final boolean fromUser) {
    // Do nothing.
  }

  @Override
  public final void onStartTrackingTouch(final SeekBar seekBar) {
    // Do nothing.
  }

  @Override
  public final void onStopTrackingTouch(final SeekBar seekBar) {
    final Editor prefs = PreferenceManager.getDefaultSharedPreferences(
        Ralralio.getInstance()).edit();
    // ViewerSettingsAdapter sets the range to 0 to 160 and reads 80 when nothing is stored, so the
    // progress is stored unchanged.
    prefs.putInt("PageMargin.epub.viewer",
        seekBar.getProgress()).commit();
  }

}
