/*
 * Shows one page of an EPUB chapter in a WebView and drives it with JavaScript commands that
 * runScript sends as javascript: URLs. Paging works by shifting the document body left by whole
 * page widths, or by a full-screen script call when the chapter has no pagination; the chapter's
 * page tokens give the page link and decide which annotations belong here. Overlays are child
 * views stacked over the WebView: a page number label, a bookmark whose bitmaps are loaded once
 * per background colour into static fields shared by all instances, two drag handles for text
 * selection, and annotation balloons, which go into the full-screen container once attachOverlay
 * has supplied one. Calls that need an answer from the page go through callScript, which stores a
 * callback under a random id and passes that id to the script. Search hits and saved highlights
 * are drawn by the script as groups 2 and 1, so each group can be cleared on its own.
 */
package com.ralralio.common.viewer.pageview.web;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.support.v7.view.ActionMode;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralralio.common.DimensionResources;
import com.ralralio.common.DrawableIds;
import com.ralralio.common.Ralralio;
import com.ralralio.common.StringIds;
import com.ralralio.common.document.Hyperlink;
import com.ralralio.common.document.PageLocation;
import com.ralralio.common.document.TextAnnotation;
import com.ralralio.common.document.epub.ChapterPages;
import com.ralralio.common.document.epub.EPUBLink;
import com.ralralio.common.document.epub.LinkParts;
import com.ralralio.common.document.epub.ReaderSettings;
import com.ralralio.common.media.UriDecrypter;
import com.ralralio.common.utility.ColorUtils;
import com.ralralio.common.utility.FileUtils;
import com.ralralio.common.utility.FontFaces;
import com.ralralio.common.viewer.annotations.TextAnnotView;
import com.ralralio.common.viewer.pageview.PageActionListener;
import com.ralralio.common.viewer.pageview.PageView;
import com.ralralio.common.viewer.pageview.PageView.Alignment;
import com.ralralio.common.viewer.pageview.PageView.TactileZone;
import com.ralralio.common.viewer.search.EPUBTextSearchResult;
import com.ralralio.common.viewer.search.SearchResult;
import com.ralralio.common.viewer.search.TextAnnotSearchResult;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class HtmlPageView extends RelativeLayout implements PageView
{
  /**
   * Built once, when the class is initialised, by wrapping the text of an app asset in a script
   * element with a CDATA guard, so the asset text is read only once for all pages.
   */
  static String scriptTag =
      "<script type=\"text/javascript\">\n//<![CDATA[\n" +
          FileUtils.readAssetText("nbeed") +
          "\n//]]></script>";
  
  // Page index in the book (0-based).
  int indexInBook;

  // Local index of the splitted page-view.
  int localPageIndex;

  // Offset added to the page numbers.
  int pageNumberingOffset = 0;

  /**
   * Colour the bookmark bitmaps are loaded for, and the background sent to ShowFullScreen for
   * unpaginated chapters; it is fixed in the constructor.
   */
  int backgroundColor;

  /**
   * LEFT moves the rect from getPageRectOnScreen one page width to the right; RIGHT puts the
   * bookmark in the top-left corner instead of the top-right.
   */
  Alignment alignment;

  /**
   * Source of the page tokens, reader settings, highlights and the noPagination flag; most methods
   * dereference it without a null check, so it must be set before they run.
   */
  ChapterPages segment;

  PageLoadListener loadTask;

  PageActionListener pageActionListener;
  
  ColorScheme colorScheme;

  boolean textJustified;
  
  /**
   * Set through setBlockScroll; while true, isLinkTarget reports true for any x.
   */
  boolean blockScroll;

  /**
   * Non-null only while a selection handle is being dragged; its width and height fields hold the
   * handle's left and top at touch-down, not a size.
   */
  PageImageState dragState;
  
  /**
   * Set by attachOverlay; when non-null, annotation balloons are added to and removed from this
   * container instead of this view.
   */
  ViewGroup fullscreenContainer;
  
  /**
   * Balloons currently attached, to fullscreenContainer or to this view; every removal path
   * detaches each balloon's layout listener before removing the view.
   */
  TextAnnotView[] textAnnotViews = new TextAnnotView[0];
  
  /**
   * UUIDs of balloons removed through removeAnnotationBalloon or dismissPopup; it only grows here,
   * since nothing in this class clears it.
   */
  UUID[] removedAnnotIds = new UUID[0];

  boolean dragging;

  boolean pageLoaded;

  WebView webView;

  ImageView startHandle;

  ImageView endHandle;

  ImageView bookmarkView;

  /**
   * Cleared by setIndexInBook and setLocalPageIndex so getPageLink rebuilds it from the page token
   * the next time it is asked.
   */
  Hyperlink cachedPageLink;
  
  /**
   * False after setIndexInBook and true after setLocalPageIndex; getPageLink builds a chapter link
   * only while this and pageLoaded are both true.
   */
  boolean pageLinkValid;

  /**
   * Created once in attachOverlay; until then handleTouch drops every event.
   */
  GestureDetector gestureDetector;

  /**
   * Fed from onInterceptTouchEvent with every event that is not claimed for a handle drag.
   */
  GestureDetector doubleTapDetector;

  /**
   * Tells applyHighlights that group 1 highlights are on the page and must be removed before they
   * are drawn again.
   */
  boolean highlightsApplied;

  /**
   * Maps the id made in callScript to the ResultCallback waiting for that script call's answer.
   */
  ConcurrentHashMap scriptCallbacks =
      new ConcurrentHashMap();

  String baseUrl;

  String pageId;

  ActionMode textSelectionMode;
  
  /**
   * Search results highlighted so far, in the order they were added; openLink passes a result's
   * position in this list to FlashHighlight.
   */
  ArrayList searchResults = new ArrayList();

  static Bitmap bookmarkBitmap;

  static Bitmap bookmarkBitmapPressed;

  static Bitmap bookmarkBitmapActive;

  static Bitmap bookmarkBitmapFaded;

  /**
   * Listeners waiting for the bookmark bitmaps of bookmarkPendingColor; when it is null while the
   * colour matches, setBookmarked runs a new listener at once.
   */
  static ArrayList bookmarkCallbacks;

  /**
   * Background colour the shared bookmark bitmaps were last requested for; a different colour
   * starts a new load.
   */
  static Integer bookmarkPendingColor;

  public HtmlPageView(Context context, int backgroundColor)
  {
    super(context);

    this.backgroundColor = backgroundColor;

    // From KitKat on a NoActionModeWebView is used, on older releases a TouchWebView; both receive
    // this view.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
      webView = new NoActionModeWebView(this, context);
    else
      webView = new TouchWebView(this, context);

    // The WebView is added first, so the handles and overlays added after it are drawn above it.
    addView(webView, new RelativeLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    webView.setVerticalScrollBarEnabled(false);
    webView.setHorizontalScrollBarEnabled(false);
    WebSettings settings=webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setSupportZoom(false);
    // The bridge object is visible to page scripts as the global "ralralio".
    webView.addJavascriptInterface(new PageJsBridge(this), "ralralio");
    webView.setWebViewClient(new PageWebViewClient(this));
    webView.setWebChromeClient(new PageChromeClient(this));
    webView.setOnLongClickListener(new PageLongClickListener(this));
    webView.setOnTouchListener(new PageTouchListener(this));
    
    // Both handles stay hidden until a selection shows them; onTouchEvent later moves them by
    // changing only their left and top margins.
    startHandle = new ImageView(context);
    startHandle.setImageResource(DrawableIds.text_select_handle_left);
    startHandle.setVisibility(GONE);
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.bottomMargin = Integer.MIN_VALUE;
    params.rightMargin = Integer.MIN_VALUE;
    addView(startHandle, params);

    endHandle = new ImageView(context);
    endHandle.setImageResource(DrawableIds.text_select_handle_right);
    endHandle.setVisibility(GONE);
    params = new RelativeLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.bottomMargin = Integer.MIN_VALUE;
    params.rightMargin = Integer.MIN_VALUE;
    addView(endHandle, params);

    // This listener is built with false, the one made in attachOverlay with true; only the
    // detector made here is fed by onInterceptTouchEvent.
    final PageGestureListener l = new PageGestureListener(this, false);
    doubleTapDetector = new GestureDetector(context, l);
    doubleTapDetector.setOnDoubleTapListener(l);  
  }

  /**
   * Moves a child by its left and top margins; the view must carry RelativeLayout.LayoutParams, or
   * the cast throws.
   */
  static void setViewPosition(View view, int x, int y)
  {
    RelativeLayout.LayoutParams lp =
        (RelativeLayout.LayoutParams)view.getLayoutParams();
    lp.leftMargin = x;
    lp.topMargin = y;
    view.setLayoutParams(lp);
  }

  /**
   * Drops the alpha channel, so 0xFF336699 and 0x80336699 both give "rgb(51,102,153)", ready for
   * CSS or a quoted script argument.
   */
  static String toRgbString(int color)
  {
    int r = Color.red(color);
    int g = Color.green(color);
    int b = Color.blue(color);
    StringBuilder sb = new StringBuilder(16);
    sb.append("rgb(").append(r).append(',').append(g).append(',').append(b).append(')');
    return sb.toString();
  }

  private static String escapeScriptString(String s)
  {
    if(s == null)
      return null;
    StringBuilder sb = new StringBuilder(s.length() + 16);
    for(int i = 0, n = s.length(); i < n; i++)
    {
      char c = s.charAt(i);
      switch(c)
      {
      case '\\':
        sb.append("\\\\");
        break;
      case '\'':
        sb.append("\\'");
        break;
      case '"':
        sb.append("\\\"");
        break;
      case '\n':
        sb.append("\\n");
        break;
      case '\r':
        sb.append("\\r");
        break;
      default:
        if(c < 0x20 || c == '%' || c == 0x2028 || c == 0x2029)
          sb.append(String.format(Locale.US, "\\u%04x", (int)c));
        else
          sb.append(c);
      }
    }
    return sb.toString();
  }

  private static String stripHashPrefix(String uid)
  {
    int hash = uid.indexOf("#@");
    if(hash >= 0)
      uid = uid.substring(hash + 2);
    return uid;
  }

  /**
   * Classifies a point in view coordinates against a band 10% of the smaller screen side wide.
   * Example: on a 1080x1920 screen the band is 108 px, so in a 1080 px wide view x below 108 is
   * left and above 972 is right, and combining this with the same top and bottom test gives
   * corners or margins; a point exactly on a band edge counts as inside, and a point outside the
   * view is OUTSIDE_PAGE.
   */
  TactileZone zoneAt(int x, int y)
  {
    TactileZone zone = TactileZone.OUTSIDE_PAGE;
    final Rect offsetRect = new Rect(0, 0, getWidth(), getHeight());

    if(offsetRect.contains(x, y))
    {
      // Calculate the tactile zones.
      final DisplayMetrics metrics = getResources().getDisplayMetrics();
      // Measured from the display, not from this view, so the band width is the same for every
      // page view on the same screen.
      final int edge = Math.min(metrics.widthPixels, metrics.heightPixels);
      final float offset = 0.1f * edge;
      final float leftEdge = offsetRect.left + offset;
      final float rightEdge = offsetRect.right - offset;
      final float topEdge = offsetRect.top + offset;
      final float bottomEdge = offsetRect.bottom - offset;

      if(x < leftEdge)
      {
        // Left edge.
        if(y < topEdge)
          zone = TactileZone.TOP_LEFT_CORNER;
        else if(y > bottomEdge)
          zone = TactileZone.BOTTOM_LEFT_CORNER;
        else
          zone = TactileZone.LEFT_MARGIN;
      }
      else if(x > rightEdge)
      {
        // Right edge.
        if(y < topEdge)
          zone = TactileZone.TOP_RIGHT_CORNER;
        else if(y > bottomEdge)
          zone = TactileZone.BOTTOM_RIGHT_CORNER;
        else
          zone = TactileZone.RIGHT_MARGIN;
      }
      else
      {
        // Top/bottom edge.
        if(y < topEdge)
          zone = TactileZone.TOP_MARGIN;
        else if(y > bottomEdge)
          zone = TactileZone.BOTTOM_MARGIN;
        else
          zone = TactileZone.MIDDLE_RECT;
      }
    }
    return zone;
  }

  /**
   * Adds a centred page number label with id 11 at the bottom, only for paginated chapters;
   * setIndexInBook looks it up by that id to remove it. The first number is indexInBook plus the
   * offset plus one, the second is index plus the offset.
   */
  @Override
  public void setSelectionIndex(int index)
  {
    if(!segment.noPagination)
    {
      ReaderSettings preferences = segment.settings;
      // Draw page number in the bottom center of the page.
      TextView pageNumberView = new TextView(getContext());
      pageNumberView.setId(11);
      pageNumberView.setTextSize(preferences.fontSize);
      pageNumberView.setTextColor(ColorUtils.withAlpha(colorScheme.textColor, 180));
      pageNumberView.setTypeface(FontFaces.getTypeface(preferences.fontFace));
      pageNumberView.setText(getResources().getString(
          StringIds.page_number, (indexInBook + pageNumberingOffset + 1),
          index + pageNumberingOffset));
      RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      lp.addRule(CENTER_HORIZONTAL);
      lp.addRule(ALIGN_PARENT_BOTTOM);
      // Centres the label in the bottom margin: half the vertical margin minus half the font size
      // in pixels. Example: a 48 px margin, font size 16 and density 2 give 24 - 16 = 8 px.
      lp.bottomMargin = Math.round(preferences.getVerticalMarginPx() * .5f -
          preferences.fontSize * 0.5f *
          getResources().getDisplayMetrics().density);
      addView(pageNumberView, lp);
    }
  }

  @Override
  public void handleTouch(MotionEvent event)
  {
    if(gestureDetector != null)
      gestureDetector.onTouchEvent(event);
  }

  @Override
  public void openLink(Hyperlink link)
  {
    // Results are matched by identity, so link must be the very object held by a stored result; a
    // match of any type other than 1 or 4 ends the search with no effect.
    for(int i = 0, n = searchResults.size(); i < n; i++)
    {
      SearchResult r = (SearchResult)searchResults.get(i);
      if(r.link == link)
      {      
        if(r.resultType == 1)
        {
          // Blink search result.
          runScript("FlashHighlight(2, " + String.valueOf(i) + ")");
        }
        else if(r.resultType == 4)
        {
          // Blink text annotation.
          UUID uuid = ((TextAnnotSearchResult)r).uuid;
          // Type 4 results blink the balloon whose annotation has the same UUID; if no attached
          // balloon matches, nothing happens.
          for(TextAnnotView view : textAnnotViews)
          {
            TextAnnotation annot = view.getTextAnnot();
            if(annot.uuid.equals(uuid))
            {
              view.startBlink();
              return;
            }
          }
          return;
        }
        break;
      }
    }
  }

  @Override
  public void showLinkPopup(String pageDir, Hyperlink link, UriDecrypter decrypter)
  {
  }

  public Alignment getAlignment() { return alignment; }

  public ChapterPages getSegment() { return segment; }

  public ColorScheme getColorScheme() { return colorScheme; }
  
  @Override
  public void removeAnnotationBalloon(TextAnnotView view)
  {
    // A view not in textAnnotViews is ignored; a removed one has its UUID recorded in
    // removedAnnotIds first.
    int index = ArrayUtils.indexOf(textAnnotViews, view);
    if(index >= 0)
    {
      removedAnnotIds = (UUID[])ArrayUtils
          .add(removedAnnotIds, view.getTextAnnot().uuid);
      view.detachLayoutListener();
      if(fullscreenContainer != null)
        fullscreenContainer.removeView(view);
      else
        removeView(view);
        
      textAnnotViews = (TextAnnotView[])
          ArrayUtils.remove(textAnnotViews, index);
    }
  }

  /**
   * Starts a new, empty annotation at the current page. The balloon is made only when getPageLink
   * gives an EPUBLink; a PageLocation, used before the page is loaded when indexInBook is 0 or
   * more, returns null and adds nothing.
   */
  @Override
  public TextAnnotView getSelectedAnnotView()
  {
    TextAnnotView annotView = null;
    
    TextAnnotation textAnnotation = new TextAnnotation();
    Hyperlink link = getPageLink();
    if(link instanceof EPUBLink)
    {
      LinkParts parts = ((EPUBLink)link).getParts();
      // Only a position-path fragment becomes the annotation's location; otherwise the location
      // keeps its default.
      if(parts.isPositionPath)
        textAnnotation.location = parts.fragment;
  
      annotView = new TextAnnotView(getContext(), textAnnotation, this);
      textAnnotViews = (TextAnnotView[])ArrayUtils
          .add(textAnnotViews, annotView);
      if(fullscreenContainer != null)
        fullscreenContainer.addView(annotView);
      else
        addView(annotView);
    }
    return annotView;
  }

  @Override
  public void dismissPopup()
  {
    // Unlike removeAnnotViews, this records the UUID of every removed balloon after the ones
    // already in removedAnnotIds.
    if(textAnnotViews.length > 0)
    {
      // Add all removed annots to pending delete table.
      int dlen = removedAnnotIds.length;
      removedAnnotIds = Arrays.copyOf(removedAnnotIds, dlen + textAnnotViews.length);

      // Cancel all annot editors.
      ViewGroup view = fullscreenContainer != null ? fullscreenContainer : this;
      for(int j = 0; j < textAnnotViews.length; j++)
      {
        TextAnnotView annotView = textAnnotViews[j];
        removedAnnotIds[dlen + j] = annotView.getTextAnnot().uuid;
        annotView.detachLayoutListener();
        view.removeView(annotView);
      }
      textAnnotViews = new TextAnnotView[0];
    }
  }

  /**
   * Replaces the attached balloons with the given ones and positions them. Bounds are the page
   * rect from getPageRectOnScreen when a full-screen container holds them, or this view's own rect
   * otherwise.
   */
  public void setTextBalloons(TextAnnotView[] balloons)
  {
    ViewGroup view = fullscreenContainer != null ? fullscreenContainer : this;
    
    // Detach the current annotations.
    for(TextAnnotView annotView : textAnnotViews)
    {
      annotView.detachLayoutListener();
      view.removeView(annotView);
    }

    // Set the new list of annotations.
    textAnnotViews = balloons;

    // Initialize the annotation views.
    RectF bounds = null;
    if(fullscreenContainer != null)
      bounds = getPageRectOnScreen();
    else
      bounds = new RectF(0, 0, getWidth(), getHeight());

    // Balloons created before the time stored under "pagtime" are placed again from their text
    // location; newer ones keep the position applyBounds gives them.
    long pivot = segment.preferences.getLong("pagtime", 0L);
    for(TextAnnotView annotView : textAnnotViews)
    {
      view.addView(annotView);
      annotView.applyBounds(bounds);

      // If the annotation is older, seek the location (if the annotation belongs
      // on this page.)
      TextAnnotation textAnnot = annotView.getTextAnnot();
      if(textAnnot.createdTime < pivot)
      {
        AnnotationRectRunnable r = new AnnotationRectRunnable(this, annotView,
            bounds);

        TextAnnotation annot = annotView.getTextAnnot();
        final String textLoc = annot.location;
        // The script is asked only when the stored location lies on this page, as isPageContaining
        // decides from the page tokens.
        if(textLoc != null && !textLoc.isEmpty() && isPageContaining(textLoc))
        {
          float density = getResources().getDisplayMetrics().density;
          ViewGroup.LayoutParams layoutParams = getLayoutParams();
          // Page size in dp: the layout params when both are explicit sizes (MATCH_PARENT and
          // WRAP_CONTENT are negative), otherwise the measured size. Example: 1080 px at density
          // 2.625 gives 411.
          int bookWidth = (layoutParams.width >= 0 && layoutParams.height >= 0 ?
              Math.round(layoutParams.width / density) : Math.round(getWidth() / density));
          int bookHeight = (layoutParams.width >= 0 && layoutParams.height >= 0 ?
              Math.round(layoutParams.height / density) : Math.round(getHeight() / density));

          AnnotationPointCallback callback = new AnnotationPointCallback(this,
              bookWidth, bookHeight,
              annot, annotView, r);

          // Callback from the page script will place the balloon in the corresponding
          // point on the page.
          callScript("MarkerToPoint", textLoc, callback);
        }
      }
    }
  }

  /**
   * Converts the annotation's stored posX and posY, used as fractions of the page size in dp, into
   * a point kept inside the text margins, then asks the page script for the text marker there. It
   * always returns false; the result arrives later through AnnotationTextCallback, which receives
   * onSuccess.
   */
  @Override
  public boolean anchorAnnotation(TextAnnotView annotView, Runnable onSuccess)
  {
    // Ask the page script for the text marker at the annotation's position.
    TextAnnotation annotation = annotView.getTextAnnot();

    float density = getResources().getDisplayMetrics().density;
    ViewGroup.LayoutParams layoutParams = getLayoutParams();
    int bookWidth = (layoutParams.width >= 0 && layoutParams.height >= 0 ?
        Math.round(layoutParams.width / density) : Math.round(getWidth() / density));
    int bookHeight = (layoutParams.width >= 0 && layoutParams.height >= 0 ?
        Math.round(layoutParams.height / density) : Math.round(getHeight() / density));

    // Calculate the point on the page.
    ReaderSettings prefs = segment.settings;
    // Margins are turned from pixels to dp and rounded up.
    int mx = (int)Math.round(Math.ceil(prefs.getHorizontalMarginPx() / density));
    int my = (int)Math.round(Math.ceil(prefs.getVerticalMarginPx() / density));
    // Clamped to [mx + 1, bookWidth - mx - 2]. Example: width 400 and a 20 dp margin allow 21 to
    // 378, so posX 0.99 (396) becomes 378 and posX 0 becomes 21.
    int x = Math.max(mx + 1, Math.min(Math.round(annotation.posX * bookWidth),
        bookWidth - mx - 2));
    int y = Math.max(my + 1, Math.min(Math.round(annotation.posY * bookHeight),
        bookHeight - my - 2));
    
    AnnotationTextCallback callback = new AnnotationTextCallback(this, annotation,
        annotView, bookWidth, bookHeight, onSuccess);

    callScript("PointToMarker", x, y, callback);

    return false;
  }

  @Override
  public float getCurrentZoom()
  {
    return 1;
  }

  public ViewGroup getFullscreenContainer()
  {
    return fullscreenContainer != null ? fullscreenContainer : this;
  }

  @Override
  public byte[] getGraphicAnnot() { return null; }

  @Override
  public int getIndexInBook() { return indexInBook; }

  public int getLocalPageIndex() { return localPageIndex; }

  @Override
  public PageActionListener getPageActionListener() { return pageActionListener; }

  /**
   * Three cases: the cached link; a chapter link built from this page's token once the page is
   * loaded and setLocalPageIndex has run; otherwise a PageLocation for a known book index, or an
   * EPUBLink with an empty fragment for the chapter start.
   */
  @Override
  public Hyperlink getPageLink()
  {
    Hyperlink link;
    
    if(cachedPageLink != null)
    {
      link = cachedPageLink;
    }
    else if(pageLoaded && pageLinkValid)
    {
      String fragment = segment.getPageToken(localPageIndex);
      cachedPageLink = EPUBLink.of(segment.fileName, fragment);
      link = cachedPageLink;
    }
    else
    {
      // This page is not yet initialized. 
      if(indexInBook >= 0)
      {
        // Point to the page.
        link = new PageLocation(indexInBook);
      }
      else
      {
        // In case we don't know the book page index nor the fragment, 
        // we'll just point to the start of the chapter.
        link = new EPUBLink("");
      }
    }

    return link;
  }

  public int getPageNumberingOffset() { return pageNumberingOffset; }

  @Override
  public RectF getPageRectOnScreen()
  {
    // Placed by alignment alone, not by the view's real screen position: with LEFT a 500 px wide
    // page gives (500, 0, 1000, height).
    RectF rect = new RectF(0, 0, getWidth(), getHeight());
    if(alignment == Alignment.LEFT)
      rect.offset(rect.width(), 0);
    return rect;
  }
  
  @Override
  public ViewGroup getView() { return this; }

  @Override
  public void clearBalloons()
  {
  }

  @Override
  public PageView[] getNeighbourPages()
  {
    return new PageView[]{this};
  }

  @Override
  public void clearSearchHighlights()
  {
    // Unpaginated chapters keep no search results, so both this and highlightSearchResults skip
    // them.
    if(!segment.noPagination)
    {
      searchResults.clear();
      runScript("RemoveHighlights(2)");
    }
  }
  
  @Override
  public void refreshContent()
  {
    // Ends any text selection, then stops and drops the WebView; webView stays null afterwards, so
    // runScript, setColorScheme and any other script call would throw.
    if(textSelectionMode != null)
      textSelectionMode.finish();

    if(webView != null)
    {
      webView.stopLoading();
      removeView(webView);
      webView = null;
    }
    
    removeAnnotViews();
  }

  @Override
  public void highlightSearchResults(SearchResult[] results)
  {
    if(!segment.noPagination)
    {
      // Results are appended to searchResults, but the index passed to HighlightText is the
      // position within this batch; only type 1 results are drawn, in group 2, last result first.
      if(results != null && results.length > 0)
      {
        // Add the results to the list and index them.
        Collections.addAll(searchResults, results);
  
        // Apply highlights in reverse order.
        String color = toRgbString(colorScheme.highlightColor);
        for(int i = results.length - 1; i >= 0 ; i--)
        {
          SearchResult r = results[i];
          if(r.resultType == 1)
          {
            final EPUBTextSearchResult epubResult = (EPUBTextSearchResult)r;
            runScript(String.format(Locale.US, "HighlightText(2, '%s', '%s', %d, '%s')",
                escapeScriptString(stripHashPrefix(epubResult.prefix)),
                escapeScriptString(stripHashPrefix(epubResult.suffix)),
                i, color));
          }
        }
      }
    }
  }
  
  /**
   * True from the moment setBookmarked adds the bookmark view, before its bitmaps are ready.
   */
  @Override
  public boolean isRendered() { return bookmarkView != null; }

  @Override
  public boolean isLinkTarget(int x)
  {
    // The x argument is ignored.
    return blockScroll || textSelectionMode != null;
  }
  
  /**
   * A token belongs here when it is at or after this page's token and before the next page's
   * token; on the last page, where the next token is null, any later token matches, and a null
   * token for this page matches nothing.
   */
  public boolean isPageContaining(String pageToken)
  {
    boolean isContained = false;
    String myToken = segment.getPageToken(localPageIndex);
    if(myToken != null && ChapterPages.comparePagePositions(myToken, pageToken) <= 0)
    {
      String pageToken2 = segment.getPageToken(localPageIndex + 1);
      if(pageToken2 == null || ChapterPages.comparePagePositions(pageToken, pageToken2) < 0)
        isContained = true;
    }
    return isContained;
  }

  @Override
  public void recycle() { }

  @Override
  public void onPause() { }

  @Override
  public void onResume() { }

  /**
   * Always returns true; a second call only swaps the container, keeping the first gesture
   * detector and its context.
   */
  @Override
  public boolean attachOverlay(ViewGroup container)
  {
    fullscreenContainer = container;
    if(gestureDetector == null)
    {
      final PageGestureListener l = new PageGestureListener(this, true);
      gestureDetector = new GestureDetector(container.getContext(), l);
      gestureDetector.setOnDoubleTapListener(l);  
    }
    return true;
  }

  public void setPageNumberingOffset(int offset) { pageNumberingOffset = offset; }

  /**
   * Rebuilds the bookmark on the side the new alignment needs when one is shown; when none is
   * shown, setBookmarked(false) leaves it absent.
   */
  public void setAlignment(Alignment a)
  {
    alignment = a;
    setBookmarked(isRendered());
  }

  /**
   * The WebView background changes at once; page colours and the group 1 highlight colour are sent
   * to the script only after the page has loaded.
   */
  public void setColorScheme(ColorScheme cs)
  {
    colorScheme = cs;

    webView.setBackgroundColor(cs.backgroundColor);

    if(pageLoaded)
    {
      runScript(String.format(Locale.US, "SetTextColor('%s', '%s', '%s')",
          toRgbString(cs.backgroundColor),
          toRgbString(cs.textColor),
          toRgbString(cs.linkColor)));

      applyHighlights();
    }
  }

  public void setTextJustified(boolean justify)
  {
    textJustified = justify;
    // Before the page loads only the flag is stored; the script is not called.
    if(pageLoaded)
    {
      if(textJustified)
        runScript("SetTextJustify(true)");
      else
        runScript("SetTextJustify(false)");
    }
  }

  /**
   * After this, getPageLink falls back to a PageLocation until setLocalPageIndex marks the link
   * valid again.
   */
  public void setIndexInBook(int index)
  {
    indexInBook = index;
    cachedPageLink = null;
    pageLinkValid = false;
    // Remove the page number view.
    View pageNumberView = findViewById(11);
    if(pageNumberView != null)
      removeView(pageNumberView);
  }

  /**
   * The bookmark bitmaps, the waiting callbacks and the pending colour are static, so they are
   * shared by every HtmlPageView. A load starts only when backgroundColor differs from the pending one.
   * bookmarkView is added right away, before its bitmaps arrive, so isRendered() becomes true at
   * once.
   */
  @Override
  public void setBookmarked(boolean bookmarked)
  {
    // Remove the old bookmark if there is one.
    if(bookmarkView != null)
    {
      removeView(bookmarkView);
      bookmarkView = null;
    }

    // Any failure while building the bookmark is logged with Log.wtf and not thrown to the caller.
    try
    {
      if(bookmarked)
      {
        // Paint the bookmark.
        bookmarkView = new ImageView(getContext());
        final int color = backgroundColor;
        final CurlReadyListener callback = new PageCurlRenderer(this);
        if(bookmarkPendingColor != null && bookmarkPendingColor == color)
        {
          // The bitmaps were requested already: wait for them while they load,
          // or apply them right away.
          if(bookmarkCallbacks != null)
            bookmarkCallbacks.add(callback);
          else
            callback.onCurlReady();
        }
        else
        {
          // Load the bitmaps and apply them when they are ready.
          bookmarkCallbacks = new ArrayList();
          // The load is started before the listener is added and the colour recorded; all three
          // steps run in this call.
          Ralralio.executeTask(new PageCurlBitmapLoader(color), new Void[0]);
          
          bookmarkCallbacks.add(callback);
          bookmarkPendingColor = color;
        }
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
            getResources().getDimensionPixelSize(DimensionResources.bookmark_width),
            getResources().getDimensionPixelSize(DimensionResources.bookmark_height));
        lp.alignWithParent = true;
        lp.addRule(ALIGN_PARENT_TOP);
        // The bookmark goes in the top corner on the outer side: top-left for RIGHT, top-right for
        // any other alignment.
        if (alignment == Alignment.RIGHT)
          lp.addRule(ALIGN_PARENT_LEFT);
        else
          lp.addRule(ALIGN_PARENT_RIGHT);
        addView(bookmarkView, lp);
      }
    }
    catch(Throwable ex)
    {
      Log.wtf("Ralralio", ex);
    }
  }

  @Override
  public void setBlockScroll(boolean allow)
  {
    blockScroll = allow;
  }

  @Override
  public void setGraphicAnnot(byte[] annot) { }
  
  /**
   * Moves the WebView content to the given page of the chapter. With no pagination the index is
   * forced to 0 and the script shows the chapter full screen at the page size in dp.
   */
  public void setLocalPageIndex(int index)
  {
    if(segment != null && segment.noPagination)
      index = 0;
    
    float density = getResources().getDisplayMetrics().density;
    ViewGroup.LayoutParams layoutParams = getLayoutParams();
    int bookWidth = 0;
    int bookHeight = 0;
    // Same dp size rule as setTextBalloons: explicit layout sizes first, measured size otherwise.
    if(layoutParams.width >= 0 && layoutParams.height >= 0)
    {
      bookWidth = Math.round(layoutParams.width / density);
      bookHeight = Math.round(layoutParams.height / density);
    }
    else
    {
      bookWidth = Math.round(getWidth() / density);
      bookHeight = Math.round(getHeight() / density);
    }

    if(segment != null && segment.noPagination)
    {
      final String bgcolor = toRgbString(backgroundColor);
      
      runScript(String.format(Locale.US, "ShowFullScreen(%d, %d, '%s')",
          bookWidth, bookHeight, bgcolor));

      // We are always at page zero.
      localPageIndex = 0;
    }
    else
    {
      // Scroll to the correct page.
      runScript("document.body.style.marginLeft='-" + String.valueOf(bookWidth * index) + "px'");
      localPageIndex = index;
    }
    
    cachedPageLink = null;
    // The link is cleared and marked valid together, so the next getPageLink builds it from the
    // token of the new page.
    pageLinkValid = true;
  }

  @Override
  public void setPageActionListener(PageActionListener value)
  {
    pageActionListener = value;
  }

  @Override
  public void stopLoading() { }

  @Override
  public void reload()
  {
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event)
  {
    // While selecting, a touch-down on either handle is taken from the WebView so onTouchEvent can
    // drag the handle; that event does not reach the double-tap detector.
    if(textSelectionMode != null)
    {
      int action = event.getAction() & MotionEvent.ACTION_MASK;
      if(action == MotionEvent.ACTION_DOWN)
      {
        // Check if we hit the handles. If we did, prevent the gesture
        // from going to the web view.
        float x = event.getX();
        float y = event.getY();
        if((x >= endHandle.getLeft() && x <= endHandle.getRight() &&
            y >= endHandle.getTop() && y <= endHandle.getBottom()) ||
            (x >= startHandle.getLeft() && x <= startHandle.getRight() &&
            y >= startHandle.getTop() && y <= startHandle.getBottom()))
          return true;
      }
    }
    doubleTapDetector.onTouchEvent(event);
    
    return false;
  }
  
  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    // Handles dragging of the selection handles; without an active selection every event is passed
    // on by returning false.
    if(textSelectionMode != null)
    {
      // The user is making text selection, prevent
      // link clicks etc.
      float x = event.getX();
      float y = event.getY();
      int action = event.getAction() & MotionEvent.ACTION_MASK;
      switch(action)
      {
      case MotionEvent.ACTION_DOWN:
        if(x >= endHandle.getLeft() && x <= endHandle.getRight() &&
            y >= endHandle.getTop() && y <= endHandle.getBottom())
        {
          // Hit right handle.
          dragState = new PageImageState();
          dragState.image = endHandle;
        }
        else if(x >= startHandle.getLeft() && x <= startHandle.getRight() &&
            y >= startHandle.getTop() && y <= startHandle.getBottom())
        {
          dragState = new PageImageState();
          dragState.image = startHandle;
        }
        // A touch-down on neither handle returns false and starts no drag.
        if(dragState != null)
        {
          dragState.offsetX = x;
          dragState.offsetY = y;
          dragState.width = dragState.image.getLeft();
          dragState.height = dragState.image.getTop();
          return true;
        }
        else
        {
          return false;
        }
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        break;
      case MotionEvent.ACTION_MOVE:
        if(dragState != null)
        {
          int dx = Math.round(x - dragState.offsetX);
          int dy = Math.round(y - dragState.offsetY);
          // The handle moves by the finger's travel from its position at touch-down.
          setViewPosition(dragState.image, dx + dragState.width, dy + dragState.height);
        }
        break;
      default:
        return false;
      }
      
      // Up or cancel without a drag falls through here and returns false.
      if(dragState != null)
      {
        float density = getResources().getDisplayMetrics().density;
        // Handle positions are converted to dp and shifted by fixed per-handle offsets before they
        // are sent to the script.
        int x1 = Math.round(startHandle.getLeft() / density) + 35;
        int y1 = Math.round(startHandle.getTop()  / density) + 1;
        int x2 = Math.round(endHandle.getLeft() / density) + 11;
        int y2 = Math.round(endHandle.getTop()  / density) + 1;

        // Moves send a preview (false); up or cancel sends the final selection (true) and ends the
        // drag.
        if(action == MotionEvent.ACTION_MOVE)
        {
          // Show preview highlight.
          runScript(String.format(Locale.US,
              "UpdateSelection(%d, %d, %d, %d, false)", x1, y1, x2, y2));
        }
        else
        {
          // Finish dragging.
          runScript(String.format(Locale.US,
              "UpdateSelection(%d, %d, %d, %d, true)", x1, y1, x2, y2));
          dragState = null;
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Detaches and removes every balloon without recording their UUIDs in removedAnnotIds.
   */
  public void removeAnnotViews()
  {
    if(textAnnotViews.length > 0)
    {
      ViewGroup view = fullscreenContainer != null ? fullscreenContainer : this;
      for(TextAnnotView annotView : textAnnotViews)
      {
        annotView.detachLayoutListener();
        view.removeView(annotView);
      }
      textAnnotViews = new TextAnnotView[0];
    }
  }

  /**
   * Draws the saved highlights in group 1 after removing any drawn before; nothing happens without
   * a segment or before the page has loaded.
   */
  public void applyHighlights()
  {
    // Apply permanent highlights.
    if(segment != null)
    {
      if(pageLoaded)
      {
        if(highlightsApplied)
        {
          runScript("RemoveHighlights(1)");
          highlightsApplied = false;
        }

        String[] data = segment.state.getHighlights();
        // The array is reversed in place, so the index passed for each highlight counts from the
        // end of the saved order.
        ArrayUtils.reverse(data);
        for(int i = 0, n = data.length; i < n; i++)
        {
          // Each entry must split into exactly two parts: "abc;def" and "abc;" are drawn, "a;b;c"
          // and entries with no ';' are skipped.
          String[] ad = StringUtils.splitPreserveAllTokens(data[i], ';');
          if(ad.length == 2)
          {
            // Highlight the text.
            runScript(String.format(Locale.US, "HighlightText(1, '%s', '%s', %d, '%s')",
                escapeScriptString(ad[0]), escapeScriptString(ad[1]), i,
                toRgbString(colorScheme.highlightColor)));

            highlightsApplied = true;
          }
        }
      }
    }
  }

  /**
   * The last argument must be a ResultCallback, or the cast throws; it is stored under a random
   * id, and that id takes its place as the last script argument. Example: ("PointToMarker", 120,
   * 300, cb) runs PointToMarker(120,300,'Ab3dE9xQ_').
   */
  void callScript(String funcName, Object... args)
  {
    // Make a unique id.
    String fid = RandomStringUtils.randomAlphanumeric(8) + "_";
    ResultCallback callback = (ResultCallback)args[args.length - 1];
    scriptCallbacks.put(fid, callback);

    // Make the invocation string.
    String[] callArgs = new String[args.length];
    for(int i = 0, callbackInd = callArgs.length - 1; i < args.length; i++)
    {
      if(i < callbackInd)
      {
        // Skip the callback.
        if(args[i] instanceof String)
          callArgs[i] = "'" + escapeScriptString(args[i].toString()) + "'";
        else
          callArgs[i] = args[i].toString();
      }
      else
      {
        // Add callback function id as last argument.
        callArgs[callArgs.length - 1] = "'" + fid + "'";
      }
    }

    runScript(funcName + "(" +
        StringUtils.join(callArgs, ',') + ")");
  }

  /**
   * Fire-and-forget: the script's return value is not read, so results come back only through
   * callScript's callbacks.
   */
  public void runScript(String js)
  {
    webView.loadUrl("javascript:" + js);
  }
}
