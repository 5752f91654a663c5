/*
 * PlayerActivity launched in full screen, with a helper that packs the launch extras. After the
 * base class loads the player, the view gets a PlayerControlAdapter as its UI profile callback. A
 * system UI controller is created when the activity is created.
 */
package com.ralralio.common.media;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ralralio.common.document.PlayableLink;
import com.ralralio.common.utility.SystemUi;
import com.ralralio.common.utility.SystemUiController;

public class FSPlayerActivity extends PlayerActivity {

 SystemUiController uiProfile;

 public static void start(Context context, String bundleId, PlayableLink hotspot, int position, boolean
  decrypterService) {
  // These extra keys must match the ones PlayerActivity.onCreate reads; "fullscr" is fixed to
  // true, and bundleId may be null.
  Intent fullscreenIntent = new Intent(context, FSPlayerActivity.class);
  fullscreenIntent.putExtra("bundleid", bundleId);
  fullscreenIntent.putExtra("link", hotspot);
  fullscreenIntent.putExtra("fullscr", true);
  fullscreenIntent.putExtra("pos", position);
  fullscreenIntent.putExtra("enc", decrypterService);
  context.startActivity(fullscreenIntent);
 }

 @Override
 protected final void loadPlayer(UriDecrypter decrypterService, boolean playAfterLoad) {
  super.loadPlayer(decrypterService, playAfterLoad);
  // The base loadPlayer leaves playerView null and finishes when no player could be created.
  if (playerView != null) playerView.setUiProfileRequestCallback(new PlayerControlAdapter(this));
 }

 @Override
 protected void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
  uiProfile = SystemUi.createUiController(this, null, true);
 }
 
}
