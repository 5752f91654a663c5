/*
 * Saves the line spacing only when a drag on the slider ends, storing progress / 10 + 0.8 under
 * "LineSpacing.epub.viewer"; moves during the drag write nothing.
 */
package com.ralralio.common.viewer.navigation;

import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.widget.SeekBar;

import com.ralralio.common.Ralralio;

final class LineSpacingSeekListener implements SeekBar.OnSeekBarChangeListener {

  final ViewerSettingsAdapter owner;

  LineSpacingSeekListener(final ViewerSettingsAdapter owner) {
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
    // Example: progress 4 stores 1.2, the default that ViewerSettingsAdapter reads, and progress
    // 22 stores 3.0.
    prefs.putFloat("LineSpacing.epub.viewer",
        seekBar.getProgress() / 10.0f + 0.8f).commit();
  }

}
