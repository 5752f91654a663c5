/*
 * MediaView that plays a video through MediaPlayer onto a SurfaceView, with an optional control
 * bar, close button and loading spinner. Playback moves through playbackState: start, pause and
 * release change it, and start acts on whichever step it finds. The surface keeps the video's
 * aspect ratio inside the view, and the controls fade five seconds after playback starts and
 * return on a tap.
 */
package com.ralralio.common.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.ralralio.common.DrawableIds;
import com.ralralio.common.LayoutIds;
import com.ralralio.common.Ralralio;
import com.ralralio.common.ViewIds;
import com.ralralio.common.document.PlayableLink;
import com.ralralio.common.utility.LocalFileContentProvider;
import com.ralralio.common.utility.Size;
import com.ralralio.common.utility.ViewAnimationUtils;

@SuppressWarnings("deprecation")
public class VideoPlayerView extends MediaView {

 SurfaceView surface;

 SeekBar seekBar;
 TextView timeLabel;

 View controlPanel;
 ViewSwitcher playPauseSwitcher;

 MediaPlayer mediaPlayer;
 ProgressBar loadingIndicator;

 Runnable seekUpdater = new ProgressUpdater(this);
 /**
  * Posted 5000 ms after playback starts or the controls reappear, and run at once when a tap
  * during playback hides them.
  */
 Runnable hideControls = new ControlsFadeTask(this);

 /**
  * When true, the background stays as it is, the fullscreen button is hidden and no close button
  * is added.
  */
 boolean embedded;
 /**
  * When true, onTouchEvent treats the next tap as a request to show the controls again and clears
  * it.
  */
 boolean controlsHidden;

 // 0 idle/released, 1 start requested, 2 ready to prepare, 3 prepared or paused, 4 playing
 int playbackState;
 int startPosition;
 int hotspotFlags;
 /**
  * Set once a data source is attached, so start never attaches a second one to the same
  * MediaPlayer.
  */
 boolean sourceSet;

 /**
  * Stays 0 until the video size is known; while either value is 0, setLayoutParams skips resizing
  * the surface.
  */
 int videoWidth;
 int videoHeight;

 int unusedFlag;


 VideoPlayerView(Context context, PlayableLink hotspot, UriDecrypter decrypter, boolean embedded, int position) {
  super(context, hotspot, decrypter);

  this.embedded = embedded;
  startPosition = position;
  hotspotFlags = hotspot.getFlags();

  if (!this.embedded) {
   setBackgroundColor(Color.BLACK);
  }

  try {
   mediaPlayer = new MediaPlayer();
   mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

   mediaPlayer.setOnErrorListener(           new ErrorListener(this));
   mediaPlayer.setOnPreparedListener(        new PreparedListener(this));
   mediaPlayer.setOnInfoListener(            new InfoListener(this));
   mediaPlayer.setOnBufferingUpdateListener( new BufferingListener(this));
   mediaPlayer.setOnVideoSizeChangedListener(new VideoSizeListener(this));
   mediaPlayer.setOnCompletionListener(      new CompletionListener(this));
  } catch (Exception re) {
   mediaPlayer.release();
   Log.wtf("Ralralio", re);
  }
  
  surface = new SurfaceView(context);
  
  // Deprecated setting that older Android versions need before a player can push frames to this
  // surface.
  surface.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
  surface.setZOrderMediaOverlay(true);
 
  surface.getHolder().addCallback(new SurfaceCallback(this));
  addView(surface, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

  loadingIndicator = new ProgressBar(context);
  LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
  params.gravity = Gravity.CENTER;
  loadingIndicator.setVisibility(GONE);
  addView(loadingIndicator, params);

  if (hotspot.hasControls()) {
   // Inflated without attaching, so its LayoutParams can be set below before addView.
   controlPanel = LayoutInflater.from(context).inflate(LayoutIds.movie_controller, this, false);
   playPauseSwitcher = (ViewSwitcher) controlPanel.findViewById(ViewIds.switcher_playback);
   seekBar = (SeekBar) controlPanel.findViewById(ViewIds.seekbar);
   timeLabel = (TextView) controlPanel.findViewById(ViewIds.text_time);

   playPauseSwitcher.findViewById(ViewIds.button_play).setOnClickListener(new PlayClickListener(this));
   playPauseSwitcher.findViewById(ViewIds.button_pause).setOnClickListener(new PauseClickListener(this));

   seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));

   View fullScreenButton = controlPanel.findViewById(ViewIds.button_fullscreen);

   if (embedded) {
    fullScreenButton.setVisibility(GONE);
   } else {
    fullScreenButton.setOnClickListener(new FullscreenClickListener(this, context));
   }

   final float density = context.getResources().getDisplayMetrics().density;
   // A 44 dp bar along the bottom, which is 88 px at density 2.0.
   LayoutParams frame = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, Math.round(44.0f * density));
   frame.gravity = Gravity.BOTTOM;
   if (uiProfileCallback != null) {
    frame.bottomMargin = uiProfileCallback.getPosition();
   }

   controlPanel.setLayoutParams(frame);
   addView(controlPanel);
   controlPanel.setVisibility(GONE);
  }
  if (!embedded && hotspot.hasCloseButton()) {
   ImageButton b = new ImageButton(context);
   b.setBackgroundResource(DrawableIds.background_imagebutton_oval);
   b.setImageResource(DrawableIds.ic_navigation_close);
   LayoutParams p = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
   p.gravity = Gravity.TOP | Gravity.RIGHT;
   addView(b, p);
   b.setOnClickListener(new StopClickListener(this));
   closeButton = b;
  }
 }


 @Override
 public final void start() {
  // A source is attached at most once per MediaPlayer; a decrypter may turn the hotspot URI into
  // an http URL on the local server.
  if (!sourceSet) {
   try {
    Uri mediaUri = hotspot.getUri();
    if (decrypter != null) mediaUri = decrypter.resolve(mediaUri);
    String scheme = mediaUri.getScheme();
    // File URIs are converted through LocalFileContentProvider to content URIs, content URIs are
    // used as they are, and any other scheme, such as http, is passed as a string.
    if (scheme.equals("file")) {
     mediaPlayer.setDataSource(getContext(), LocalFileContentProvider.getUri(mediaUri.getPath()));
    } else if (scheme.equals("content")) {
     mediaPlayer.setDataSource(getContext(), mediaUri);
    } else {
     mediaPlayer.setDataSource(mediaUri.toString());
    }
    sourceSet = true;
   } catch (Exception re) {
    // On failure the player is released, the state returns to 0 and sourceSet stays false.
    Log.wtf("Ralralio", re);
    mediaPlayer.release();
    playbackState = 0;
    return;
   }
  }
  // This method never sets 2 or 3 itself. From 0 it only records the request as 1, and in state 1
  // or 4 a call does nothing.
  if (playbackState == 0) {
   playbackState = 1;
  } else if (playbackState == 2) {
   // The spinner shows while the player prepares asynchronously; the state is not changed here.
   loadingIndicator.setVisibility(VISIBLE);
   mediaPlayer.prepareAsync();
  } else if (playbackState == 3) {
   mediaPlayer.start();
   playbackState = 4;
   if (playPauseSwitcher != null) playPauseSwitcher.setDisplayedChild(1);
   if ((controlPanel != null) || (closeButton != null)) Ralralio.postOnMainDelayed(hideControls, 5000);
   if (seekBar != null) Ralralio.postOnMainDelayed(seekUpdater, 200);
  }
 }

 @Override
 public final boolean isPlaying() {
  return (playbackState == 4);
 }

 @Override
 public final void pause() {
  // Pausing has an effect only while playing; the state drops back to 3, so a later start resumes
  // without preparing again.
  if (playbackState == 4) {
   mediaPlayer.pause();
   playbackState = 3;
   if (playPauseSwitcher != null) {
    playPauseSwitcher.setDisplayedChild(0);
   }
  }
 }

 @Override
 public final void release() {
  // Any exception from reset is ignored, so release and the state reset still run.
  try {
   mediaPlayer.reset();
  } catch (Exception re) {
  }
  mediaPlayer.release();
  playbackState = 0;
  super.release();
 }

 /**
  * Fits the video inside the view at its aspect ratio and centers the surface. For a 1920x1080
  * video in a 1000x600 view, maxWidth is floor(600*1920/1080) = 1066, which exceeds 1000, so the
  * height becomes floor(1080/1920*1000) = 562 and the surface is 1000x562. In a 1000x400 view, the
  * width of 711 fits, which gives 711x400.
  */
 final void updateSurfaceSize() {
  int width  = 0;
  int height = 0;
  Size surfaceSize;
  
  ViewGroup.LayoutParams frame = getLayoutParams();
  if (frame != null) {
   // Positive sizes in the layout params are used first because they are known before layout;
   // MATCH_PARENT and WRAP_CONTENT are negative and fall through to the measured size.
   if (frame.width > 0)  width  = frame.width;
   if (frame.height > 0) height = frame.height;
  }
  
  if (width == 0) {
   width = getWidth();
  }
  if (height == 0) {
   height = getHeight();
  }

  if ((width > 0) && (height > 0)) {
   int mWidth  = videoWidth;
   int mHeight = videoHeight;
   
   if ((mWidth == 0) || (mHeight == 0)) {
    surfaceSize = new Size(0, 0);
   } else {
    int maxWidth = (int) Math.floor((float) height * mWidth / mHeight);
    if (maxWidth <= width) {
     surfaceSize = new Size(maxWidth, height);
    } else {
     int maxHeight = (int) Math.floor((float) mHeight / mWidth * width);
     surfaceSize = new Size(width, maxHeight);
    }
   }

   LayoutParams layout = (LayoutParams) surface.getLayoutParams();
   layout.width = surfaceSize.width;
   layout.height = surfaceSize.height;
   layout.gravity = Gravity.CENTER;
   surface.setLayoutParams(layout);
  }
 }

 @Override
 public final int getCurrentPosition() {
  // Below state 3 the player is not prepared, so this returns -1, as MediaView's default does.
  return (playbackState >= 3) ? mediaPlayer.getCurrentPosition() : -1;
 }


 @Override
 public final boolean onInterceptTouchEvent(MotionEvent ev) {
  if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
   // Stops ancestors from intercepting the gesture, so a scrolling parent cannot take it;
   // returning false still lets the children receive it.
   getParent().requestDisallowInterceptTouchEvent(true);
  }
  return false;
 }

 @SuppressLint("ClickableViewAccessibility")
 @Override
 public final boolean onTouchEvent(MotionEvent event) {
  if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
   if (controlsHidden) {
    controlsHidden = false;
    if (controlPanel != null) {
     ViewAnimationUtils.fadeIn(controlPanel, 0.8f, 200);
    }
    if (closeButton != null) {
     ViewAnimationUtils.fadeIn(closeButton, 0.8f, 200);
    }
    if (uiProfileCallback != null) {
     uiProfileCallback.setPlaying(false);
    }
    Ralralio.postOnMainDelayed(hideControls, 5000);
   } else if (playbackState == 4) {
    // The pending fade is cancelled before running it now, so it does not run twice.
    Ralralio.cancelOnMainThread(hideControls);
    hideControls.run();
   }
  }
  // Returning true also consumes ACTION_DOWN, which Android requires before it delivers the later
  // ACTION_UP here.
  return true;
 }

 @Override
 public final void setLayoutParams(ViewGroup.LayoutParams params) {
  super.setLayoutParams(params);
  // Skipped until the surface exists and the video size is known; without that check, the surface
  // would get a 0x0 size.
  if ((surface != null) && (videoWidth != 0) && (videoHeight != 0)) {
   updateSurfaceSize();
   if ((controlPanel != null) && (uiProfileCallback != null)) {
    FrameLayout.LayoutParams frame = (FrameLayout.LayoutParams) controlPanel.getLayoutParams();
    frame.bottomMargin = uiProfileCallback.getPosition();
    controlPanel.setLayoutParams(frame);
   }
  }
 }

 @Override
 public final void setUiProfileRequestCallback(PlaybackHost callback) {
  super.setUiProfileRequestCallback(callback);
  // No callback exists while the constructor runs, so the bar's bottom margin is applied here once
  // a callback arrives.
  if ((controlPanel != null) && (callback != null)) {
   FrameLayout.LayoutParams frame = (FrameLayout.LayoutParams) controlPanel.getLayoutParams();
   frame.bottomMargin = callback.getPosition();
   controlPanel.setLayoutParams(frame);
  }
 }
}
