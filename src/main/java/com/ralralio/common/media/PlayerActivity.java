/*
 * Activity that hosts one MediaView for a PlayableLink passed in the launch Intent. onCreate reads
 * the extras. onStart either binds DecrypterService or calls loadPlayer directly, and loadPlayer
 * creates the view through MediaPlayerFactory and sizes it; onResume then starts it. onPause
 * pauses and records the position, which onSaveInstanceState keeps across recreation. onStop
 * releases the view and unbinds, so the player is rebuilt on every start.
 */
package com.ralralio.common.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.ralralio.common.document.PlayableLink;
import com.ralralio.common.utility.Popover;
import com.ralralio.common.utility.TrackedAlertDialogBuilder;

public class PlayerActivity extends Activity {

 boolean fullScreen;
 String bundleId;
 PlayableLink link;
 /**
  * Position passed to MediaPlayerFactory; it is refreshed from the view on pause and can be -1
  * when the view reports no position.
  */
 int position;
 boolean needsService;

 MediaView playerView;

 ServiceConnectionListener serviceConnection;
 DecrypterService decrypterService;
 
 private void releasePlayer() {
  if (playerView != null) {
   // Clearing the listener first keeps this release from reporting a close through
   // ActivityCloseListener.
   playerView.setOnCompletionListener(null);
   playerView.release();
   FrameLayout content = (FrameLayout) findViewById(android.R.id.content);
   content.removeView(playerView);
   playerView = null;
  }
 }

 /**
  * onStart calls this with playAfterLoad false, leaving the actual start to onResume, which
  * follows onStart.
  */
 protected void loadPlayer(UriDecrypter decrypterService, boolean playAfterLoad) {
  playerView = MediaPlayerFactory.create(this, link, bundleId, decrypterService, fullScreen, position);
  if (playerView == null) {
   // No view can be made for this link, so the activity closes.
   finish();
  } else {
   playerView.setOnCompletionListener(new ActivityCloseListener(this));
   if (fullScreen) {
    setContentView(playerView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
   } else {
    // Sizes come from the link in dp; a 320x180 link at density 2.0 gives a 640x360 pixel frame.
    int videoWidth = link.getWidth();
    int videoHeight = link.getHeight();
    float density = getResources().getDisplayMetrics().density;
    if ((videoWidth <= 0) || (videoHeight <= 0)) { // unknown video size
     if (playerView != null) {
      // A 100 dp square placeholder stays until SizeListener receives the player's size hint.
      FrameLayout.LayoutParams frame = new FrameLayout.LayoutParams(
       Math.round(100.0f * density), Math.round(100.0f * density));
      setContentView(playerView, frame);
      playerView.setOnSizeHintListener(new SizeListener(this));
     } else {
      FrameLayout.LayoutParams frame = new FrameLayout.LayoutParams(
       Math.round(600.0f * density), Math.round(600.0f * density));
      setContentView(playerView, frame);
     }
    } else {
     FrameLayout.LayoutParams frame = new FrameLayout.LayoutParams(Math.round(videoWidth * density), Math.round(videoHeight * density));
     setContentView(playerView, frame);
    }
   }
   if (playAfterLoad && (playerView != null)) playerView.start();
  }
 }

 @Override
 public void onConfigurationChanged(Configuration newConfig) {
  super.onConfigurationChanged(newConfig);
  if (fullScreen && (playerView != null)) {
   final ViewTreeObserver changeListener = playerView.getViewTreeObserver();
   // After a configuration change in full screen, LayoutListener acts on the view's next layout
   // pass and receives the observer it was added to.
   changeListener.addOnGlobalLayoutListener(new LayoutListener(this, changeListener));
  }
 }

 @Override
 protected void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);

  final Intent intent = getIntent();
  bundleId = intent.getStringExtra("bundleid");
  link = intent.getParcelableExtra("link");
  fullScreen = intent.getBooleanExtra("fullscr", false);
  needsService = intent.getBooleanExtra("enc", false);
  if (savedInstanceState != null) {
   // A saved position takes precedence over the intent's, so a recreated activity resumes where it
   // was paused.
   position = savedInstanceState.getInt("pos", 0);
  } else {
   position = intent.getIntExtra("pos", 0);
  }
  if (fullScreen) {
   getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
  }
 }

 @Override
 protected void onDestroy() {
  if (playerView != null) releasePlayer();
  super.onDestroy();
 }

 @Override
 protected void onPause() {
  if (playerView != null) {
   playerView.pause();
   // Read after pausing, so the stored value matches the paused frame.
   position = playerView.getCurrentPosition();
  }
  TrackedAlertDialogBuilder.dismissAll(this);
  Popover.dismissAll(this);
  super.onPause();
 }

 @Override
 protected void onResume() {
  super.onResume();
  if (playerView != null) playerView.start();
 }

 @Override
 protected void onSaveInstanceState(Bundle outState) {
  super.onSaveInstanceState(outState);
  outState.putInt("pos", position);
 }

 @Override
 protected void onStart() {
  super.onStart();
  if (link != null) {
   if (needsService) {
    if (serviceConnection == null) serviceConnection = new ServiceConnectionListener(this);
    // If binding fails, the player is loaded without a decrypter instead of waiting for the
    // service.
    if (!bindService(new Intent(PlayerActivity.this, DecrypterService.class), serviceConnection, Context.BIND_AUTO_CREATE)) {
     Log.e("Ralralio", "Cannot bind DecrypterService");
     loadPlayer(null, false);
    }
   } else {
    loadPlayer(null, false);
   }
  }
 }

 @Override
 protected void onStop() {
  if (playerView != null) releasePlayer();
  if (serviceConnection != null) {
   // serviceConnection is kept, so the next onStart reuses it.
   decrypterService = null;
   unbindService(serviceConnection);
  }
  super.onStop();
 }
}
