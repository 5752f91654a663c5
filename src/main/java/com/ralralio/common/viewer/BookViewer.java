/*
 * Runs the book reading screen: it shows the pages of an opened document in a ViewPager, with an
 * overlay of seek bar, page labels and thumbnail gallery, and a dropdown popup for contents,
 * bookmarks and settings. onCreate applies the orientation preference and calls initViews.
 * onResume then reuses the current navigation, reopens a document retained across a configuration
 * change, or starts OpenFolderTask; openDocument checks DRM state, builds the widgets and hands
 * off to restorePosition and setupNavigator. Link clicks go through onLinkClick, pushHistory and
 * followLink into a back/forward history list. viewerMode switches between normal, search, drawing
 * and text-annotation modes, and delayed main-thread tasks auto-hide the chrome, retry links and
 * report page statistics.
 */
package com.ralralio.common.viewer;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.ralralio.common.BoolResources;
import com.ralralio.common.ColorResources;
import com.ralralio.common.DimensionResources;
import com.ralralio.common.LayoutIds;
import com.ralralio.common.Ralralio;
import com.ralralio.common.ScreenIds;
import com.ralralio.common.StringIds;
import com.ralralio.common.ViewIds;
import com.ralralio.common.cloud.BookSyncService;
import com.ralralio.common.document.Document;
import com.ralralio.common.document.Hyperlink;
import com.ralralio.common.document.HyperlinkParser;
import com.ralralio.common.document.PageLocation;
import com.ralralio.common.document.PlayableLink;
import com.ralralio.common.document.StringConvertibleLink;
import com.ralralio.common.document.TableOfContents;
import com.ralralio.common.document.TextAnnotation;
import com.ralralio.common.document.TitledLink;
import com.ralralio.common.document.ibk.IBKHotspot;
import com.ralralio.common.library.ExpiryNotifier;
import com.ralralio.common.media.DecrypterService;
import com.ralralio.common.media.ExternalPlayableUrl;
import com.ralralio.common.media.FSPlayerActivity;
import com.ralralio.common.media.MediaPlayerFactory;
import com.ralralio.common.media.PlayerActivity;
import com.ralralio.common.media.PopupPlayerWindow;
import com.ralralio.common.stat.PageStatTask;
import com.ralralio.common.stat.StatConnection;
import com.ralralio.common.stat.StatService;
import com.ralralio.common.utility.BaseActivity;
import com.ralralio.common.utility.DropdownPopup;
import com.ralralio.common.utility.LocalFileContentProvider;
import com.ralralio.common.utility.NavigationVisibilityListener;
import com.ralralio.common.utility.ServerClock;
import com.ralralio.common.utility.SoapEnvelope;
import com.ralralio.common.utility.SystemUi;
import com.ralralio.common.utility.SystemUiController;
import com.ralralio.common.utility.TrackedAlertDialogBuilder;
import com.ralralio.common.utility.UrlIntents;
import com.ralralio.common.utility.ViewAnimationUtils;
import com.ralralio.common.viewer.annotations.HandDrawMenu;
import com.ralralio.common.viewer.annotations.NoteActionModeCallback;
import com.ralralio.common.viewer.annotations.TextAnnotView;
import com.ralralio.common.viewer.navigation.BookNavigator;
import com.ralralio.common.viewer.navigation.BookmarkMenuAdapter;
import com.ralralio.common.viewer.navigation.GalleryScaleListener;
import com.ralralio.common.viewer.navigation.PageNavigation;
import com.ralralio.common.viewer.navigation.PageViewPagerAdapter;
import com.ralralio.common.viewer.navigation.PageViewPagerAdapter2;
import com.ralralio.common.viewer.navigation.PreferencesAdapter;
import com.ralralio.common.viewer.navigation.PreferencesMenu;
import com.ralralio.common.viewer.navigation.PreferencesMenuAdapter;
import com.ralralio.common.viewer.navigation.MenuViewFactory;
import com.ralralio.common.viewer.navigation.PageNavigator;
import com.ralralio.common.viewer.navigation.TableOfContentsAdapter;
import com.ralralio.common.viewer.navigation.ThumbnailGalleryAdapter;
import com.ralralio.common.viewer.pageview.PageActionListener;
import com.ralralio.common.viewer.pageview.PageFactory;
import com.ralralio.common.viewer.pageview.PageView;
import com.ralralio.common.viewer.search.DismissClickListener;
import com.ralralio.common.viewer.search.PageSearchProvider;
import com.ralralio.common.viewer.search.SearchController;
import com.ralralio.common.viewer.search.SearchFocusListener;
import com.ralralio.common.viewer.search.SearchPopoverTask;
import com.ralralio.common.viewer.search.SearchProgressHandler;
import com.ralralio.common.viewer.search.SearchResult;
import com.ralralio.common.viewer.search.SearchResultAdapter;

import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;

/**
 * Activity that ties the document, its page navigation and the overlay widgets together, and acts
 * as the BookNavigator and PageActionListener that page views and helper tasks call back into.
 */
public class BookViewer extends BaseActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener, ViewPager.OnPageChangeListener,
        NavigationVisibilityListener, BookNavigator, PageActionListener
{
    private static final String LOG_TAG = "Ralralio";

// Subsystems and views

    int historyIndex;
    /**
     * Created in openDocument, so methods that show or dismiss it need a document that passed the
     * DRM check; setViewerMode and refreshView dismiss it.
     */
    DropdownPopup popup;            /* reusable popup menu */
    SearchResultAdapter searchPanel;
    HandDrawMenu handDraw;
    NoteActionModeCallback textAnnot;
    AdapterView.OnItemSelectedListener pageSelectionListener;
    StatConnection statConnection;
    DecrypterService decrypter;
    DecrypterServiceConnection decrypterConnection;
    SystemUiController systemUi;
    /**
     * Shared slot for a delayed navigation task: an OpenHyperlinkTask retry from navigateToLink or
     * a PageSelectTask from updatePageIndicator; whoever posts a new one cancels the old one
     * first.
     */
    Runnable pendingLinkTask;       /* pending goto page task */
    /**
     * Reset only in goToLink; navigateToLink gives up and shows a toast once it reaches 30.
     */
    int linkRetries;                /* times we haven't been able to perform it */
    /**
     * Uptime in milliseconds when openDocument ran; onPause stores a last-read time only if at
     * least 3 seconds have passed since then.
     */
    long openTime;
    /**
     * Created lazily as a ScrollResetTask and posted one second after every label update;
     * updatePageIndicator cancels it before updating the labels again.
     */
    Runnable labelHideTask;
    /**
     * Current interaction mode; it decides how taps are handled, which task applyViewerMode posts
     * and what onSaveInstanceState stores.
     */
    BookNavigator.ViewerMode viewerMode;
    /**
     * Cleared in onDestroy; getDocument falls back to retainedDocument while this is still null.
     */
    Document document;              /* opened book or null */
    PageNavigation pageNavigation;  /* current page state */
    ViewGroup contentView;
    ViewPager pager;                /* view pager for pages */
    SeekBar seekBar;                /* progress bar */
    View progressView;
    View widgetContainer;           /* widget overlay layer */
    TextView pageLabel;             /* page label */
    TextView outlineLabel;          /* chapter outline label */
    Gallery gallery;                /* page gallery */
    /**
     * Document handed over from the previous instance through
     * getLastCustomNonConfigurationInstance; onResume opens it and then clears this field.
     */
    Document retainedDocument = null;
    /**
     * Hyperlinks visited through link clicks; entries past historyIndex are the forward entries.
     */
    ArrayList history = new ArrayList<>();
    /**
     * Set by initViews, so an instance that skips initViews because the orientation is about to
     * change never registers for preference changes and does nothing in onResume.
     */
    boolean prefsRegistered = false; /* registered for shared prefs notifications */
    /**
     * Becomes true in restorePosition once a position has been set; until then no menu is
     * prepared, onPause skips its saving and onSaveInstanceState stores no viewer state.
     */
    boolean initialized = false;
    boolean galleryVisible = false;
    /**
     * Whether the action bar should be visible when the viewer resumes; onPause records it and
     * initViews restores it from the saved state.
     */
    boolean toolbarVisible = true;
    /**
     * Value of currentNavigationFlags when the options menu was last prepared; onPageSelected
     * compares it with the current value to decide if the back/forward items need updating.
     */
    int navigationFlags = 0;
    /**
     * Page modes the renderer supports, as a bit mask whose bits 1, 2 and 4 match the mode values
     * setPageMode receives from the menu.
     */
    int pageFlags = 0;
    /**
     * Document feature bits from getFlags; bit 1 is cleared when there is no outline, and
     * onPrepareOptionsMenu shows or hides one menu item per bit.
     */
    int flags = 0;
    /**
     * Hash codes of the menus that are open; auto-hide is scheduled again only when the last one
     * closes.
     */
    HashSet openMenus = new HashSet<>();
    /**
     * Canceled on each page selection and in onPause, and posted again by scheduleStatEvent two
     * seconds after a page change.
     */
    Runnable hideChromeTask = new UpdateVisiblePagesTask(this);
    /**
     * Run synchronously by scheduleStatEvent, never posted.
     */
    Runnable refreshTask = new PageViewRefreshTask(this);
    /**
     * Posted by scheduleHide with a ten-second delay; showControls, hideWidgets, onPause and loss
     * of window focus cancel it.
     */
    Runnable autoHideTask = new ShowNormalModeTask(this);
    /**
     * When true, updatePageLabels fades the labels in even if they are hidden at that moment;
     * every label update resets it to false.
     */
    boolean labelsStale = false;

    // Delay for the hiding of the auto-hide controls = 10 sec
    final void scheduleHide() {
        // Canceling before posting keeps at most one pending hide, so each call restarts the full
        // ten-second countdown.
        Ralralio.cancelOnMainThread(this.autoHideTask);
        Ralralio.postOnMainDelayed(this.autoHideTask, 10000L);
    }

    /**
     * Tries to move the pager to the link, retrying once a second while the target page cannot be
     * reached yet.
     */
    final void navigateToLink(Hyperlink link) {
        if (pageNavigation != null) {
            // The retry posted below replaces any earlier one.
            pendingLinkTask = null;

            // goTo returns false when it cannot move to the link, which is the only case that
            // triggers a retry or a toast.
            if (!pageNavigation.goTo(link, true)) {
                // The page may not be available yet, so retry for a while
                if (linkRetries++ < 30) {
                    pendingLinkTask = new OpenHyperlinkTask(this, link);
                    Ralralio.postOnMainDelayed(pendingLinkTask, 1000L);
                }
                else
                    Toast.makeText(this, StringIds.notice_invalid_page, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Shows the names of the given page indexes in the page label and the first page's chapter
     * title in the outline label, then schedules the label-hide task.
     */
    private void updatePageLabels(int[] indexes) {
        String[] labels = new String[indexes.length];
        for (int i = 0; i < indexes.length; i++)
            labels[i] = document.getPageName(indexes[i]);
        // For example names "12" and "13" become "12 - 13"; a single index gives just its name.
        String joined = StringUtils.join(labels, " - ");
        pageLabel.setText(joined);
        // A non-empty label fades in only if labels are stale or it is already showing, so
        // scrolling keeps a hidden label hidden; an empty label is hidden at once.
        if (!joined.isEmpty()) {
            if (labelsStale || ViewAnimationUtils.isShowing(pageLabel))
                ViewAnimationUtils.fadeTo(pageLabel, 1.0f);
        } else {
            ViewAnimationUtils.setAlpha(pageLabel, 0.0f);
        }
        // The chapter title comes from the first index only; null hides the outline label.
        String chapterLabel = document.getPageTitle(indexes[0]);
        outlineLabel.setText(chapterLabel);
        if (chapterLabel != null) {
            if (labelsStale || ViewAnimationUtils.isShowing(outlineLabel))
                ViewAnimationUtils.fadeTo(outlineLabel, 1.0f);
        } else {
            ViewAnimationUtils.setAlpha(outlineLabel, 0.0f);
        }
        labelsStale = false;
        if (labelHideTask == null) {
            labelHideTask = new ScrollResetTask(this);
        }
        // Posted without canceling; updatePageIndicator cancels the earlier post before it calls
        // this method.
        Ralralio.postOnMainDelayed(labelHideTask, 1000L);
    }


    /**
     * Appends newLink to the history, and also previous when it is a different page from the last
     * entry, so back returns to the page the user left.
     */
    private void pushHistory(Hyperlink newLink, Hyperlink previous) {
        /* if the user started browsing from the middle, discard 'forward' links */
        while (this.history.size() > this.historyIndex + 1) {
            this.history.remove(this.history.size() - 1);
        }

        /* get the page index of the current page */
        int cur = this.history.isEmpty() ? -1
                : this.document.indexOfLink((Hyperlink) this.history.get(this.history.size() - 1));
        int next = this.document.indexOfLink(newLink);

        /* Don't push anything if next page is invalid or it is
           the same as the current */
        if (next < 0 || cur == next)
            return;

        if (previous != null) {
            /* keep the page we came from, unless it is already the last entry */
            boolean addPrevious = this.history.isEmpty();
            if (!addPrevious) {
                int prev = this.document.indexOfLink(previous);
                addPrevious = prev >= 0 && prev != cur;
            }

            if (addPrevious) {
                this.history.add(previous);
                // Each add increments historyIndex. Example: empty history (index -1), previous P,
                // new N gives [P, N] with index 1.
                historyIndex++;
            }
        }

        this.history.add(newLink);
        historyIndex++;
    }

    /**
     * Acts on a link by its type: page jumps, embedded popups on the sending page, media players,
     * or external URLs; the popup is always dismissed at the end.
     */
    private void followLink(Hyperlink hl, PageView pv) {

        // A pending delayed jump would otherwise override the link followed here.
        if (this.pendingLinkTask != null) {
            Ralralio.cancelOnMainThread(this.pendingLinkTask);
            this.pendingLinkTask = null;
        }

        if (hl.getLinkType() == Hyperlink.Type.GOTO_PAGE) {
            // Passes false to goTo where navigateToLink passes true, and does not retry on
            // failure.
            pageNavigation.goTo(hl, false);

        } else if (hl.getLinkType() == Hyperlink.Type.EMBEDDED) {
            // Embedded content is shown by the page view that was clicked, so links that arrive
            // without a sender (history, showLink) only log an error.
            if (pv != null)
                pv.showLinkPopup(document.getBundleId(), hl, decrypter);
            else
                Log.e(LOG_TAG, "This link needs a PageView as sender");

        } else if (hl.getLinkType() == Hyperlink.Type.POPUP) {

            // This is a popup link, ex. Video, audio, etc.
            if (hl instanceof PlayableLink) {
                // Tries an in-page popup player first; if none is created, large-screen profiles
                // open PlayerActivity and others the full-screen player.
                PopupPlayerWindow mpw = PopupPlayerWindow.create(this, document.getBundleId(), (PlayableLink) hl, decrypter);

                if (mpw != null) {
                    mpw.showAtLocation(contentView, mpw.gravity, 0, 0);
                } else if (getResources().getBoolean(BoolResources.large_screen_profile)) {
                    Intent intent = new Intent(this, PlayerActivity.class);
                    intent.putExtra("bundleid", document.getBundleId());
                    intent.putExtra("link", hl);
                    // Tells the player whether a decrypter service is bound for this book.
                    intent.putExtra("enc", decrypter != null);
                    startActivity(intent);
                } else {
                    FSPlayerActivity.start(this, document.getBundleId(), (PlayableLink) hl, 0, decrypter != null);
                }
            }
        } else if (hl.getLinkType() == Hyperlink.Type.EXTERNAL) {

            Uri uri = hl.getUri();
            // File URIs are handled only for playable links; any other file link does nothing
            // apart from the final popup dismissal.
            if ("file".equals(uri.getScheme())) {
                // Should only happen to a local media file
                if (hl instanceof PlayableLink) {
                    FSPlayerActivity.start(this, document.getBundleId(), (PlayableLink) hl, 0, decrypter != null);
                }
            } else {
                String url = uri.toString();
                // Order of attempts: a dedicated intent from UrlIntents, then the built-in media
                // player for supported URLs, then SimpleWebBrowser for URLs isNotSwf accepts, and
                // finally the system chooser.
                Intent intent = UrlIntents.createIntent(url);
                if (intent != null) {
                    startActivityWithChooser(intent, null);
                } else if (MediaPlayerFactory.isSupported(url)) {
                    FSPlayerActivity.start(this, document.getBundleId(), new ExternalPlayableUrl(url), 0, false);
                } else if (SimpleWebBrowser.isNotSwf(url)) {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri, this, SimpleWebBrowser.class));
                } else {
                    startActivityWithChooser(new Intent(Intent.ACTION_VIEW, uri), getString(StringIds.open_url_with));
                }
            }
        } else {
            Log.wtf(LOG_TAG, "Unsupported link type");
        }

        // Runs for every link type, including unsupported ones.
        refreshView();
    }

    @Override
    protected final BroadcastReceiver createReceiver(IntentFilter filter) {
        // Adds the three broadcasts this viewer listens for to the filter passed in;
        // ViewerActionReceiver handles them.
        filter.addAction("BookViewer.REQUEST_MODE");
        filter.addAction("ThumbnailService.THUMB_UPDATED");
        filter.addAction("BookSyncService.BOOK_SYNCHRONIZED");

        return new ViewerActionReceiver(this);
    }

    private void setPageMode(int mode)
    {
        // Acts only when the mode differs from the current one, so choosing the checked menu item
        // does nothing; the values 1, 2 and 4 come from the single, fit and double page menu
        // items.
        if (pageNavigation.getDocumentProvider().getPageMode(getResources().getBoolean(BoolResources.large_screen_profile)) != mode) {
            pageNavigation.getDocumentProvider().setPageMode(mode);
            // Navigation is rebuilt in a posted task, after the renderer has the new mode.
            Ralralio.postOnMainThread(new PageLinkNavigationTask(this));
            scheduleHide();
            // Redraws the menu so the checkmark moves to the new mode.
            supportInvalidateOptionsMenu();
        }
    }

    private boolean canGoBack()
    {
        // True when there is an entry before the current one.
        return this.historyIndex > 0;
    }

    private boolean canGoForward()
    {
        // True when forward entries remain after historyIndex.
        return this.historyIndex + 1 < this.history.size();
    }

    /**
     * Brings back the action bar and widgets if hidden and stops the pending auto-hide, used
     * before showing popups or entering search or drawing.
     */
    private void showControls()
    {
        // Make sure the control bar is shown
        if (!getSupportActionBar().isShowing())
            setWidgetsVisible(true, true);

        // Cancel any hide event
        Ralralio.cancelOnMainThread(this.autoHideTask);
    }

    /**
     * Drops the popup down from the anchor, right-aligned and just below the action bar.
     */
    private void showPopupAnchored() {
        // Right-aligns the popup: a 1080-pixel-wide content view with a 600-pixel popup gives an x
        // offset of 480.
        int xOffset = contentView.getWidth() - popup.getWidth();
        // A negative offset of the full content height moves the drop point from the bottom of the
        // content view back up to its top.
        int yOffset = -contentView.getHeight();
        int barHeight = getSupportActionBar().getHeight();
        // From KitKat on the status bar is part of the content area
        int dropOffset = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                ? barHeight + SystemUi.getStatusBarHeight(getResources()) : barHeight) + yOffset;
        // With content height 1800, bar 112 and status bar 48 on KitKat or later, the y offset is
        // 112 + 48 - 1800 = -1640.
        popup.showAsDropDown(contentView, xOffset, dropOffset);
    }

    /**
     * Called by the ViewPager when a screen becomes current; keeps seek bar and gallery in step
     * and reports the view.
     */
    @Override
    public final void onPageSelected(int position) {
        // scheduleStatEvent posts this task again, so canceling first keeps one pending run.
        Ralralio.cancelOnMainThread(hideChromeTask);

        if (seekBar != null) {
            seekBar.setProgress(position);
        }

        if (gallery != null) {
            // The gallery scroll is delayed by half a second rather than done at once.
            Ralralio.postOnMainDelayed(new ScrollToPositionTask(this, position), 500L);
        }

        // Refreshes the menu only when the back/forward availability changed since it was last
        // prepared.
        if (currentNavigationFlags() != this.navigationFlags)
            supportInvalidateOptionsMenu();

        scheduleStatEvent(position);
    }

    @Override
    public final void onPageScrolled(int position, float offset, int offsetPixels) { }

    @Override
    public final void onPageScrollStateChanged(int state) { }

    private int currentNavigationFlags() {
        int current = 0;
        if (canGoBack())
            current = 1;
        return canGoForward() ? current + 2 : current;
    }

    /**
     * Calls the base class's onCreate directly, without the orientation handling and view setup of
     * this class's onCreate.
     */
    protected final void onCreateBase(Bundle b) {
        super.onCreate(b);
    }

    /**
     * Opens doc in the viewer: checks DRM state, sets up widgets, popup, pager and renderer, then
     * restores the position directly or after pagination; a null doc only applies the viewer mode.
     */
    final void openDocument(Document doc, boolean restoredFromState) {
        // Initialize timestamp for quick reopen check
        openTime = SystemClock.uptimeMillis();

        document = doc;

        if (document != null) {
            Ralralio.getInstance().markBookOpened(document.getDirectory());
        }

        if (document != null) {
            // Validate document if DRM-protected
            ExpiryNotifier notifier = ExpiryNotifier.getInstance();
            Document checked = document;
            int drmStatus = checked.getRevision();
            int drmError;
            // When bit 0x100 of the revision is set the book cannot be opened; bit 0x400 or else
            // 0x800 picks the message, with a generic unsupported message otherwise.
            if ((drmStatus & 0x100) != 0) {
                if ((drmStatus & 0x400) != 0) {
                    drmError = StringIds.drm_bad_access;
                } else if ((drmStatus & 0x800) != 0) {
                    drmError = StringIds.drm_bad_key;
                } else {
                    drmError = StringIds.drm_unsupported;
                }
            } else {
                // Books with an expiry date are refused when the date is before the server clock's
                // time, or when the stored "LastClck.drm" value differs from the digest of the
                // clock id and bundle id.
                Date expiry = checked.getExpirationDate();
                if (expiry != null) {
                    ServerClock clock = notifier.settings;
                    if (expiry.before(new Date(clock.getCurrentTime()))
                            || !checked.getPreferences().getString("LastClck.drm", "")
                                    .equals(UrlIntents.digest(ServerClock.getInstance().id, checked.getBundleId()))) {
                        drmError = StringIds.drm_book_expired;
                    } else {
                        drmError = 0;
                    }
                } else {
                    drmError = 0;
                }
            }

            boolean couldLoad;
            // A refused book shows a dialog whose remind and delete buttons both go to
            // RemoveBookDialogListener; none of the setup below runs, so popup stays null and
            // initialized stays false.
            if (drmError != 0) {
                RemoveBookDialogListener listener = new RemoveBookDialogListener(this);
                new TrackedAlertDialogBuilder(this)
                        .setTitle(StringIds.cannot_open)
                        .setMessage(drmError)
                        .setNegativeButton(StringIds.remind_me, listener)
                        .setPositiveButton(StringIds.delete, listener)
                        .create()
                        .show();
                couldLoad = false;
            } else {
                couldLoad = true;
            }

            if (couldLoad)
            {
                setTitle(this.document.getTitle());

                setWindowBackground(this.document.getBackgroundColor());

                // Overlay widgets exist only for documents whose page count is not 1 and are
                // inflated once; the stub is replaced by the inflated layout, so a second inflate
                // would fail.
                if (this.document.getPageCount() != 1 && widgetContainer == null) {
                    widgetContainer = ((ViewStub) contentView.findViewById(ViewIds.page_widgets)).inflate();
                    seekBar = (SeekBar) widgetContainer.findViewById(ViewIds.seekbar);
                    pageLabel = (TextView) widgetContainer.findViewById(ViewIds.label_page);
                    outlineLabel = (TextView) widgetContainer.findViewById(ViewIds.label_outline);

                    // Bottom padding keeps the seek bar and labels above a visible navigation bar.
                    int usedHeight = systemUi.getNavigationBarHeight();
                    if (usedHeight > 0)
                        widgetContainer.setPadding(0, 0, 0, usedHeight);

                    // Widgets start fully transparent and fade in when the chrome is shown.
                    ViewAnimationUtils.setAlpha(widgetContainer, 0.0f);
                }

                this.flags = this.document.getFlags();

                // Clearing bit 1 hides the contents menu item for books without an outline.
                if (this.document.getOutline() == null)
                    this.flags &= ~1;

                popup = new DropdownPopup(this);
                popup.setOnDismissListener(new PopupDismissListener(this));

                if (seekBar != null) {
                    seekBar.setOnSeekBarChangeListener(new ProgressSeekBarListener(this));
                }

                pager.setOnPageChangeListener(this);

                PageFactory pf = this.document.getRenderer();

                // Query modes before setup
                pageFlags = pf.getSupportedModes();

                setupPagerAdapter();

                if (PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance())
                        .getBoolean("DisableSleepMode.viewer", false)) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }

                // Pages are sized for the real screen before pagination starts or the position is
                // restored.
                sizePages(pf);

                // Books that are not installed are paginated first behind a progress overlay
                // starting at 0%, and PageLoadCallback continues the setup; installed books
                // restore the position at once.
                if (!this.document.isInstalled()) {
                    showProgress(0);
                    pf.startPagination(new PageLoadCallback(this, pf, restoredFromState));
                } else {
                    restorePosition(pf, restoredFromState);
                }
            }
        }

        // On a fresh open the chrome is always shown; after a restore it is shown only if the
        // toolbar was visible when the state was saved.
        applyViewerMode(!restoredFromState || this.toolbarVisible);

        // onStart already passes the document when it exists at that time, so only a fresh open
        // sets it here.
        if (statConnection != null && this.document != null && !restoredFromState)
            statConnection.setDocument(this.document);

        // Page 0 is often current from the start, and then no onPageSelected call reports it.
        if (pageNavigation != null && pager.getCurrentItem() == 0)
            scheduleStatEvent(0);

        // Schedules a cloud sync of the book only on a fresh open; onStop schedules one as well.
        if (this.document != null && !restoredFromState)
            BookSyncService.scheduleSync(this.document.getBundleId(), this.document.getDirectory());
    }

    /**
     * Tells the renderer the page size: the full real screen, or half its width in landscape
     * double-page mode (mode 4).
     */
    final void sizePages(PageFactory pf) {
        Point size = new Point();
        SystemUi.getRealScreenSize(this, size);

        // Two pages side by side share the screen width
        if (size.x > size.y && pf.getPageMode(getResources().getBoolean(BoolResources.large_screen_profile)) == 4)
            size.x = (int) (size.x * 0.5);
        pf.resizePages(this, size.x, size.y);
    }

    /**
     * Builds the navigator and moves to the saved page or page 0, then marks the viewer
     * initialized so the menu can be prepared.
     */
    final void restorePosition(PageFactory pf, boolean restoredFromState) {
        String address = null;

        setupNavigator(pf);

        // After a configuration change the last page is always restored; otherwise the
        // "RestoreLastPage.viewer" preference decides, with a resource value as default.
        if (restoredFromState || PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance())
                .getBoolean("RestoreLastPage.viewer", getResources().getBoolean(BoolResources.remember_last_page))) {
            address = document.getPreferences().getString("LastViewedPage.viewer", null);
        }

        // A saved address that fails to parse leaves the pager where it is; only a missing address
        // goes to page 0.
        if (address != null) {
            StringConvertibleLink link = HyperlinkParser.fromString(address);
            if (link != null) {
                goToLink(link);
            }
        } else {
            pageNavigation.goTo(new PageLocation(0), false);
        }

        initialized = true;
        // The options menu is prepared only once initialized is true, so it is redrawn here.
        supportInvalidateOptionsMenu();
    }

    /**
     * Chooses the page navigation for the current screen shape and page mode, attaches it to the
     * pager, and creates or updates the thumbnail gallery and seek bar to match.
     */
    final void setupNavigator(PageFactory pf) {
        boolean isPagewise;
        Point size = new Point();
        SystemUi.getRealScreenSize(this, size);

        // Only landscape screens honour the page mode; portrait always uses a single-page pager
        // adapter without the fit flag.
        if (size.x > size.y) {
            int mode = pf.getPageMode(getResources().getBoolean(BoolResources.large_screen_profile));
            isPagewise = mode == 4;

            // Double-page mode uses PageNavigator when the renderer scrolls continuously and
            // PageViewPagerAdapter2 otherwise; other landscape modes pass true as the fit flag
            // when the mode is 2.
            if (isPagewise) {
                this.pageNavigation = pf.supportsContinuousScroll()
                        ? new PageNavigator(this, pf)
                        : new PageViewPagerAdapter2(this, pf);
            } else {
                this.pageNavigation = new PageViewPagerAdapter(this, pf, mode == 2);
            }
        } else {
            this.pageNavigation = new PageViewPagerAdapter(this, pf, false);
            isPagewise = false;
        }

        // Attaching the pager and registering this activity as the page action listener must
        // happen before any goTo call in restorePosition.
        this.pageNavigation.attachPager(this.pager);
        this.pageNavigation.addPageActionListener(this);

        // The gallery lives inside the widget overlay, so single-page documents never get one.
        if (widgetContainer != null) {

            if (gallery == null) {

                // Thumbnails need both the resource switch and document flag 64.
                if (getResources().getBoolean(BoolResources.enable_page_preview) && document.hasFlag(64)) {

                    pageSelectionListener = new PageSelectionListener(this);

                    gallery = (Gallery) ((ViewStub) widgetContainer.findViewById(ViewIds.thumb_browser)).inflate();

                    ThumbnailGalleryAdapter adapter = new ThumbnailGalleryAdapter(this, document.getDirectory(),
                            document.getPageCount(), isPagewise, !document.isOddPagesRight());

                    ScaleGestureDetector detector =
                            new ScaleGestureDetector(this, new GalleryScaleListener(adapter, gallery));

                    // A height saved in onPause overrides the layout height; 0 means none was
                    // saved.
                    int viewHeight = document.getPreferences().getInt("ThumbViewHeight.viewer", 0);
                    if (viewHeight > 0) {
                        ViewGroup.LayoutParams lp = gallery.getLayoutParams();
                        lp.height = viewHeight;
                        gallery.setLayoutParams(lp);
                    }

                    gallery.setAdapter(adapter);

                    gallery.setCallbackDuringFling(true);
                    gallery.setUnselectedAlpha(1.0f);
                    // The gallery stays dimmed to 15% opacity until it is used; setWidgetsVisible
                    // returns it to this value.
                    ViewAnimationUtils.setAlpha(gallery, 0.15f);

                    gallery.setOnTouchListener(new ViewTouchListener(this, detector));

                    // The page selection listener is set half a second later, after the gallery
                    // has been filled.
                    Ralralio.postOnMainDelayed(new ResetSelectionListener(this), 500L);
                }

            } else {

                // Reusing the gallery after a mode change: the selection listener is removed so
                // updating the adapter does not move the pager.
                gallery.setOnItemSelectedListener(null);

                // The listener is put back after a delay only while the pager is at its first
                // item.
                if (pager.getCurrentItem() == 0)
                    Ralralio.postOnMainDelayed(new ReattachSelectionListener(this), 500L);

                ThumbnailGalleryAdapter adapter = (ThumbnailGalleryAdapter) gallery.getAdapter();
                int pageCount = this.document.getPageCount();
                // Reading order of the first page decides whether the thumbnails show a single
                // cover before the page pairs.
                boolean singleFirstPage = !this.document.isOddPagesRight();
                adapter.pageCount = pageCount;
                adapter.hasCover = singleFirstPage;
                adapter.dualPage = isPagewise;
                adapter.notifyDataSetChanged();
            }
        }

        if (seekBar != null) {
            // The seek bar runs over screens, not pages, from 0 to screen count minus 1; nothing
            // is set while there are no screens yet.
            int maxIdx = this.pageNavigation.getScreenCount() - 1;
            if (maxIdx >= 0) {
                seekBar.setMax(maxIdx);
                Ralralio.postOnMainThread(new UpdateProgressTask(this));
            }
        }
    }

    /**
     * Starts a new jump to a link: drops any pending jump and resets the retry counter that
     * navigateToLink counts up.
     */
    final void goToLink(Hyperlink link) {

        if (this.pendingLinkTask != null) {
            Ralralio.cancelOnMainThread(this.pendingLinkTask);
            this.pendingLinkTask = null;
        }

        this.linkRetries = 0;
        navigateToLink(link);
    }

    /**
     * Enters text-annotation mode with the given callback, dimming the widgets and stopping
     * auto-hide while a note is placed or edited.
     */
    final void startTextAnnotation(NoteActionModeCallback task) {
        setViewerMode(BookNavigator.ViewerMode.TEXT_ANNOT);

        setWidgetsAlpha(false);
        Ralralio.cancelOnMainThread(this.autoHideTask);

        // The action mode is started only for a new callback; passing the current one again only
        // reapplies the mode and dimming.
        if (task != textAnnot) {
            textAnnot = task;
            // When editing finishes, ViewerRefreshCallback is notified.
            task.editFinishedListener = new ViewerRefreshCallback(this);
            startSupportActionMode(task);
        }
    }

    /**
     * Leaves text-annotation mode, restores the widgets and restarts the auto-hide countdown.
     */
    final void endTextAnnotation() {
        setWidgetsAlpha(true);
        this.textAnnot = null;
        setViewerMode(BookNavigator.ViewerMode.NORMAL);
        scheduleHide();
    }

    /**
     * Enters search mode: wires the reusable SearchResultAdapter to the document's searcher and
     * the popup, builds the search bar once, restores a saved search and starts the search action
     * mode.
     */
    final void startSearch() {

        showControls();
        setViewerMode(BookNavigator.ViewerMode.SEARCH);

        // The adapter survives repeated searches, keeping the last query and results.
        if (this.searchPanel == null) {
            this.searchPanel = new SearchResultAdapter(this);
        }

        // While searching, the renderer gets search highlights from the panel.
        this.pageNavigation.getDocumentProvider().setSearchHighlighter(this.searchPanel);

        SearchCallbackListener listener = new SearchCallbackListener(this);
        SearchResultAdapter panel = this.searchPanel;
        DropdownPopup panelPopup = this.popup;
        SearchController searcher = document.getSearcher();
        panel.listener = listener;
        panel.searcher = searcher;
        panel.searchOptions = PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance()).getInt("SearchOptions", 0);
        panel.popup = panelPopup;
        // The popup's focus and input method settings are stored in the panel before being changed
        // for the result list.
        panel.focusable = panelPopup.isFocusable();
        panel.inputMethodMode = panelPopup.getInputMethodMode();
        panel.popup.setFocusable(false);
        panel.popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);

        // The panel reaches the activity through its navigator; the search view is themed for the
        // action bar.
        ActionBarActivity activity = (ActionBarActivity) panel.navigator.getActivity();
        if (panel.searchView == null) {
            panel.searchView = new SearchView(activity.getSupportActionBar().getThemedContext());
            panel.searchView.setIconified(false);
            panel.searchView.setQueryHint(activity.getString(StringIds.search_hint));
            panel.searchView.setQuery(panel.query, false);
            panel.searchView.setOnQueryTextListener(panel);
            panel.searchView.setOnQueryTextFocusChangeListener(new SearchFocusListener(panel));
        }

        // Numeric search takes decimal numbers; the other modes take plain text.
        if (panel.searchType == 2) {
            panel.searchView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        } else {
            panel.searchView.setInputType(InputType.TYPE_CLASS_TEXT);
        }

        // The bar has 1000 steps so that a progress ratio maps to progress * 1000.
        if (panel.progressBar == null) {
            panel.progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
            panel.progressBar.setMax(1000);
            ViewAnimationUtils.setAlpha(panel.progressBar, 0.0f);
        }

        if (panel.rootView == null) {
            panel.rootView = panel.inflater.inflate(LayoutIds.search_panel, null);
            ((ListView) panel.rootView.findViewById(ViewIds.list_result)).setAdapter(panel);
        }

        panel.popup.setContentView(panel.rootView);
        panel.searcher.setListener(new SearchProgressHandler(panel));
        panel.rootView.findViewById(ViewIds.button_close).setOnClickListener(new DismissClickListener(panel));

        // Restore a search saved with the instance state
        if (panel.savedState != null) {
            panel.searchView.setQuery(panel.savedState.getString("search_subject"), false);
            panel.selectedIndex = panel.savedState.getInt("search_selected");
            panel.results.clear();
            Parcelable[] savedResults = panel.savedState.getParcelableArray("search_results");
            if (savedResults != null) {
                for (Parcelable savedResult : savedResults)
                    panel.results.add((SearchResult) savedResult);
            }
            panel.searchType = panel.savedState.getInt("search_type");
            panel.progress = panel.savedState.getFloat("search_progress");
            // A progress of 0 or more means a search was running when the state was saved
            // (onSaveInstanceState stores -1 otherwise); it resumes from that ratio, so 0.37 shows
            // 370 on the bar and continues from 37%.
            if (panel.progress >= 0.0) {
                String query = panel.searchView.getQuery().toString();
                if (!query.isEmpty()) {
                    panel.rootView.findViewById(ViewIds.label_status).setVisibility(View.INVISIBLE);
                    panel.progressBar.setProgress(Math.round(1000.0f * panel.progress));
                    ViewAnimationUtils.fadeTo(panel.progressBar, 1.0f);
                    panel.searcher.startSearchFromRatio(query, panel.searchType, panel.searchOptions, panel.progress);
                }
            }
        }

        // The result popover opens for a fresh search, or after a restore only if it was showing
        // when the state was saved.
        if (panel.savedState == null || panel.savedState.getBoolean("search_popover")) {
            Ralralio.postOnMainDelayed(new SearchPopoverTask(panel), 400L);
        }
        // The saved state is used once; later searches start from the panel's live state.
        panel.savedState = null;

        panel.actionMode = activity.startSupportActionMode(panel);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // The action mode's custom view stacks the thin progress bar above the search field.
        layout.addView(panel.progressBar,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        activity.getResources().getDimensionPixelSize(DimensionResources.thin_progress_height)));
        layout.addView(panel.searchView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        panel.actionMode.setCustomView(layout);

        // Restored or earlier results are drawn on the pages around the current one at once.
        if (!panel.results.isEmpty()) {
            for (PageView pageView : pageNavigation.getAdjacentPages()) {
                pageView.highlightSearchResults(searchPanel.searchPage(pageView));
            }
        }
    }

    /**
     * Leaves search mode: removes the highlight provider and clears the highlights on the adjacent
     * pages.
     */
    final void endSearch() {
        this.pageNavigation.getDocumentProvider().setSearchHighlighter((PageSearchProvider) null);
        setViewerMode(BookNavigator.ViewerMode.NORMAL);
        PageView[] ap = this.pageNavigation.getAdjacentPages();

        for (PageView pageView : ap) {
            pageView.clearSearchHighlights();
        }
        scheduleHide();
    }

    /**
     * Enters drawing mode: shows the controls, dims the widgets and attaches the hand-draw overlay
     * to the current navigation.
     */
    final void startDrawing() {
        showControls();
        setViewerMode(BookNavigator.ViewerMode.DRAWING);

        setWidgetsAlpha(false);

        // initViews may already have created the menu when restoring drawing mode.
        if (this.handDraw == null)
            this.handDraw = new HandDrawMenu();

        HandDrawMenu hdm = this.handDraw;
        AnnotationListener al = new AnnotationListener(this);
        hdm.callbacks = al;

        // The overlay is attached only once per menu, and only when navigation exists.
        if (hdm.overlay == null) {
            PageNavigation navigation = getPageState();
            if (navigation != null)
                hdm.attach(getActivity(), navigation, 1);
        }
    }

    /**
     * Leaves drawing mode, drops the drawing menu and passes each visible page to the renderer's
     * onPageRecycled.
     */
    final void endDrawing() {
        setWidgetsAlpha(true);
        setViewerMode(BookNavigator.ViewerMode.NORMAL);
        scheduleHide();
        handDraw = null;
        PageFactory pageFactory = pageNavigation.getDocumentProvider();
        PageView[] views = pageNavigation.getVisiblePages(true);
        for (PageView pageView : views) {
            pageFactory.onPageRecycled(pageView);
        }
    }

    /**
     * Starts inserting a note when at least one page is visible; the following tap on a page
     * places it through onTactileTap.
     */
    final void startTextInsert() {
        showControls();

        if (pageNavigation.getVisiblePages(true).length > 0) {
            // A null anchor distinguishes this from onPageClick, which passes the touched view.
            startTextAnnotation(new NoteActionModeCallback(this, null, pageNavigation.getDocumentProvider()));
            Toast.makeText(this, StringIds.touch_to_insert, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public final void refreshView() {
        // Dismissing the popup also restarts the auto-hide countdown; with no popup showing
        // nothing happens.
        if (popup.isShowing()) {
            popup.dismiss();
            scheduleHide();
        }
    }

    /**
     * Maps a pager position to its page indexes for the labels, then schedules a PageSelectTask
     * for that position.
     */
    final void updatePageIndicator(int pos) {
        if (pageLabel != null) {
            if (labelHideTask != null)
                Ralralio.cancelOnMainThread(labelHideTask);

            int msgIdx;
            // With two pages per screen, screen pos starts at page 2 * pos, one earlier when the
            // first page stands alone.
            if (pageNavigation.getPagesPerScreen() != 1) {
                msgIdx = 2 * pos;
                if (!document.isOddPagesRight())
                    msgIdx--;

                int pgcnt = document.getPageCount();

                // Example without odd-right pages and 10 pages: pos 0 gives -1, so only page 0;
                // pos 1 gives pages 1 and 2; pos 5 gives 9, and since 10 is not below the count
                // only page 9 is shown. A negative count is treated as unknown and always gives a
                // pair.
                if (msgIdx >= 0 && (pgcnt < 0 || msgIdx + 1 < pgcnt)) {
                    updatePageLabels(new int[]{msgIdx, msgIdx + 1});
                } else if (msgIdx < 0) {
                    updatePageLabels(new int[]{msgIdx + 1});
                } else {
                    updatePageLabels(new int[]{msgIdx});
                }

            } else {
                msgIdx = pos;
                updatePageLabels(new int[]{ msgIdx });
            }
        }

        if (pendingLinkTask != null)
            Ralralio.cancelOnMainThread(pendingLinkTask);

        // Replaces any pending jump, so quick scrolling through positions runs only the last
        // PageSelectTask, 800 ms after it stops.
        pendingLinkTask = new PageSelectTask(this, pos);

        Ralralio.postOnMainDelayed(pendingLinkTask, 800L);
    }

    /**
     * Marks each visible page bookmarked when a bookmark points to the same page.
     */
    @Override
    public final void updateBookmarks() {
        for (PageView pv : pageNavigation.getVisiblePages(true)) {
            Hyperlink pageLink = pv.getPageLink();
            int pageIndex = document.indexOfLink(pageLink);

            boolean active = false;

            // Links that do not resolve to a page index are compared by equality; page links are
            // compared by index, so two different links to one page match.
            if (pageIndex < 0) {
                for (TitledLink tl : document.getBookmarks()) {
                    if (pageLink.equals(tl.link)) {
                        active = true;
                        break;
                    }
                }

            } else {
                for (TitledLink tl : document.getBookmarks()) {
                    if (pageIndex == document.indexOfLink(tl.link)) {
                        active = true;
                        break;
                    }
                }
            }
            pv.setBookmarked(active);
        }
    }

    @Override
    public final void showProgress(int percent) {
        // Values below 100 show the blocking overlay, inflated on first use; 100 or more hides it
        // if it exists.
        if (percent < 100) {
            if (progressView == null) {
                progressView = LayoutInflater.from(this).inflate(LayoutIds.ui_blocking_progress, contentView, false);
                contentView.addView(progressView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            } else {
                progressView.setVisibility(View.VISIBLE);
            }

            ((ProgressBar) progressView.findViewById(ViewIds.progress)).setProgress(percent);

        } else if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
    }

/*
 * Overridden Activity methods
 */

    protected final void initViews(Bundle state) {
        // Window features must be requested before setContentView; the overlay feature lets pages
        // run under the action bar.
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(ColorResources.actionbar_semi_transparent));

        setContentView(LayoutIds.book_viewer);

        contentView = (ViewGroup) findViewById(android.R.id.content);
        pager = (ViewPager) contentView.findViewById(ViewIds.pager);

        // Creates the system UI controller and marks the activity ready for preference
        // notifications in onResume.
        systemUi = SystemUi.createUiController(this, this, true);
        prefsRegistered = true;

        setWindowBackground(getResources().getColor(ColorResources.book_viewer_background));

        this.viewerMode = BookNavigator.ViewerMode.NORMAL;
        // -1 marks an empty history until a saved one is restored below.
        this.historyIndex = -1;

        if (state != null) {
            String mode = state.getString("mode");
            if (mode != null) {
                viewerMode = BookNavigator.ViewerMode.valueOf(mode);
                // Search mode keeps the whole bundle for startSearch to restore the query and
                // results, and both search and drawing force the toolbar visible.
                if (viewerMode == BookNavigator.ViewerMode.SEARCH) {
                    toolbarVisible = true;
                    searchPanel = new SearchResultAdapter(this);
                    searchPanel.savedState = state;

                } else if (viewerMode == BookNavigator.ViewerMode.DRAWING) {
                    toolbarVisible = true;
                    handDraw = new HandDrawMenu();

                } else {
                    toolbarVisible = state.getBoolean("tb_visible");
                }
            }
            // The history and its index are restored together; without a saved list historyIndex
            // stays -1.
            ArrayList<Parcelable> savedHistory = state.getParcelableArrayList("browsehistory");

            if (savedHistory != null) {
                for (Parcelable parcelable : savedHistory)
                    this.history.add((Hyperlink) parcelable);
                this.historyIndex = state.getInt("browseindex");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Set when the requested orientation differs from the current one, in which case the
        // system recreates the activity.
        boolean orientationChanging = false;
        super.onCreate(savedInstanceState);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance());
        int initialOrientation = getResources().getConfiguration().orientation;
        // Mode 0 requests portrait, 1 landscape, and 3 keeps the current orientation when
        // "LockOrientation.viewer" is set; the default 2 requests nothing.
        int orMode = sp.getInt("ReadOrientation.viewer", 2);

        if (orMode == 0) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            // No orientation is requested when the current one is neither portrait nor landscape.
            orientationChanging = initialOrientation != Configuration.ORIENTATION_PORTRAIT;

        } else if (orMode == 1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            orientationChanging = initialOrientation != Configuration.ORIENTATION_LANDSCAPE;

        } else if (orMode == 3 && sp.getBoolean("LockOrientation.viewer", false)) {
            if (initialOrientation == Configuration.ORIENTATION_PORTRAIT)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            else if (initialOrientation == Configuration.ORIENTATION_LANDSCAPE)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        // Swap in document if it was retained across a configuration change
        retainedDocument = (Document) getLastCustomNonConfigurationInstance();

        // The activity is about to be recreated in the requested orientation
        if (!orientationChanging)
            initViews(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A single menu resource holds every item; onPrepareOptionsMenu decides which are shown.
        getMenuInflater().inflate(ScreenIds.book_viewer_normal, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Detaching the adapter lets the pager drop its page views before the document is saved
        // and released.
        if (pager != null)
            pager.setAdapter(null);
        if (document != null) {
            document.save();
            // Removing the path marks the book as no longer open in the app-wide list.
            Ralralio.getInstance().openedBookPaths.remove(document.getDirectory().getAbsolutePath());
            document = null;
        }
        pageNavigation = null;
        super.onDestroy();
    }

    @Override
    public boolean onMenuOpened(int featureID, Menu menu) {
        if (menu != null) {
            // Opening a menu shows the controls and stops auto-hide until onPanelClosed removes
            // the last open menu.
            showControls();
            this.openMenus.add(menu.hashCode());
        }
        return super.onMenuOpened(featureID, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        int id = item.getItemId();
        if (id == android.R.id.home) {
            Ralralio.openHomeActivity(this);
        } else {
            // Back and forward move historyIndex and follow the entry without adding to the
            // history.
            if (id == ViewIds.mitem_backward) {
                if (this.historyIndex > 0) {
                    this.historyIndex--;
                    followLink((Hyperlink) this.history.get(this.historyIndex), null);
                }
            } else if (id == ViewIds.mitem_forward) {
                if (this.historyIndex + 1 < this.history.size()) {
                    this.historyIndex++;
                    followLink((Hyperlink) this.history.get(this.historyIndex), null);
                }
            } else if (id == ViewIds.mitem_toc) {
                TableOfContents tableOfContents = document.getOutline();
                if (tableOfContents != null) {
                    showControls();
                    // The contents popup is built from the outline each time it is opened.
                    popup.setContentView(TableOfContentsAdapter.create(this, tableOfContents));
                    showPopupAnchored();
                }
            } else if (id == ViewIds.mitem_share) {
                // Shares the first source file of the book as a PDF through the local content
                // provider; books without source paths share nothing.
                String[] pageIds = document.getSourcePaths();
                if (pageIds.length > 0) {
                    Uri uri = LocalFileContentProvider.getUri(new File(document.getDirectory(), pageIds[0]));
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("application/pdf");
                    share.putExtra(Intent.EXTRA_SUBJECT, document.getTitle());
                    share.putExtra(Intent.EXTRA_STREAM, uri);
                    startActivityWithChooser(share, getString(StringIds.share));
                }
            } else if (id == ViewIds.mitem_bookmark) {
                showControls();
                popup.setContentView(BookmarkMenuAdapter.createBookmarkMenu(this, document.getBookmarks(), 0));
                showPopupAnchored();
            } else if (id == ViewIds.mitem_search) {
                onSearchRequested();
            } else if (id == ViewIds.mitem_graphic_annot) {
                startDrawing();
            } else if (id == ViewIds.mitem_text_annot) {
                startTextInsert();
            } else if (id == ViewIds.mitem_settings) {
                // IBK, EPUB and HTML books each have their own settings view; other formats open
                // no popup.
                Document.Format format = document.getFormat();
                Activity ctx = getActivity();
                ViewAnimator vf = null;
                MenuViewFactory settings = null;
                if (format == Document.Format.IBK) {
                    settings = new PreferencesAdapter(ctx);
                } else if (format == Document.Format.EPUB) {
                    settings = new PreferencesMenu(ctx);
                } else if (format == Document.Format.HTML) {
                    settings = new PreferencesMenuAdapter(ctx);
                }

                if (settings != null) {
                    vf = new ViewAnimator(ctx);
                    vf.setAnimateFirstView(true);
                    vf.addView(settings.createView(this, vf));
                }

                if (vf != null) {
                    showControls();
                    popup.setContentView(vf);
                    showPopupAnchored();
                }
            } else if (id == ViewIds.mitem_lock) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance());
                // Toggles the lock; committing triggers onSharedPreferenceChanged, which applies
                // the orientation, while the menu is redrawn for the new title.
                boolean locked = !sp.getBoolean("LockOrientation.viewer", false);
                sp.edit().putBoolean("LockOrientation.viewer", locked).commit();

                supportInvalidateOptionsMenu();

            } else if (id == ViewIds.mitem_singlepage) {
                setPageMode(1);

            } else if (id == ViewIds.mitem_fitpage) {
                setPageMode(2);

            } else if (id == ViewIds.mitem_doublepage) {
                setPageMode(4);

            } else {
                handled = super.onOptionsItemSelected(item);
            }

            // Every handled item restarts the auto-hide countdown while in normal mode.
            if (viewerMode == BookNavigator.ViewerMode.NORMAL)
                scheduleHide();
        }

        return handled;
    }

    @Override
    public void onPanelClosed(int featureID, Menu menu) {
        if (menu != null) {
            this.openMenus.remove(menu.hashCode());

            if (this.openMenus.isEmpty())
                scheduleHide();
        }
        super.onPanelClosed(featureID, menu);
    }

    @Override
    protected void onPause() {

        // Matches the registration done in onResume.
        if (prefsRegistered) {
            PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance())
                    .unregisterOnSharedPreferenceChangeListener(this);
        }

        // Only an initialized viewer has annotations, a position and a popup to save or dismiss.
        if (initialized) {

            if (handDraw != null) {
                // Drawn annotations are committed before the pages are paused.
                handDraw.commitAnnotations();
            }

            if (textAnnot != null) {
                // Store the note that is being edited
                NoteActionModeCallback callback = textAnnot;
                if (callback.annotView != null) {
                    // A note still being edited is copied from its edit fields into the annotation
                    // and editing ends, so the text is kept.
                    if (callback.annotView.editing) {
                        TextAnnotView titleView = callback.annotView;
                        TextView title = (TextView) titleView.balloonView.findViewById(
                                titleView.editing ? ViewIds.title_edit : ViewIds.title);
                        callback.annotView.getTextAnnot().text = title.getText().toString();
                        TextAnnotView bodyView = callback.annotView;
                        TextView body = (TextView) bodyView.balloonView.findViewById(
                                bodyView.editing ? ViewIds.body_edit : ViewIds.body);
                        callback.annotView.getTextAnnot().note = body.getText().toString();
                        callback.annotView.endEdit();
                    }
                    callback.pageAnnotations.updateAnnotations(callback.annotView.getPageView(), false);
                }

            } else if (pageNavigation != null) {
                for (PageView pv : pageNavigation.getAdjacentPages())
                    pageNavigation.getDocumentProvider().updateAnnotations(pv, false);
            }

            // Non-normal modes always resume with the toolbar visible; in normal mode the current
            // action bar state is kept.
            toolbarVisible = (viewerMode != BookNavigator.ViewerMode.NORMAL) || getSupportActionBar().isShowing();
            Ralralio.cancelOnMainThread(hideChromeTask);
            Ralralio.cancelOnMainThread(autoHideTask);

            if (document != null) {

                if (pageNavigation != null) {
                    for (PageView pv : pageNavigation.getAdjacentPages()) {
                        pv.onPause();
                    }

                    // The current position is saved only for links that can be serialized, and
                    // only when it differs from the stored value, together with the
                    // pages-per-screen value and a timestamp.
                    Hyperlink hl = pageNavigation.getCurrentLink();
                    if (hl != null && hl instanceof StringConvertibleLink) {

                        String newLocation = ((StringConvertibleLink) hl).serialize();

                        if (!newLocation.equals(document.getPreferences().getString("LastViewedPage.viewer", null))) {

                            document.getPreferences().edit()
                                    .putInt("LastOrientation.viewer", pageNavigation.getPagesPerScreen())
                                    .putString("LastViewedPage.viewer", newLocation)
                                    .putLong("BookStateModif.viewer", System.currentTimeMillis())
                                    .commit();
                        }
                    }

                    // Pagination is stopped before the document is closed; onResume restarts it.
                    PageFactory pf = pageNavigation.getDocumentProvider();
                    if (pf != null)
                        pf.stopPagination();
                }

                document.close();

                if (gallery != null) {
                    ViewGroup.LayoutParams lp = gallery.getLayoutParams();
                    // Stores the gallery height so setupNavigator can restore a size changed by
                    // pinching.
                    document.getPreferences().edit().putInt("ThumbViewHeight.viewer", lp.height).commit();
                }

                // Only count as read if the book stayed open for a while
                if (SystemClock.uptimeMillis() - openTime >= 3000L)
                    document.getPreferences().edit().putLong("LastRead.book", System.currentTimeMillis()).commit();
            }

            popup.dismiss();
        }

        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false until initialized keeps the menu from appearing before a document is set
        // up.
        boolean prepared = false;

        if (initialized) {
            // Each document flag bit shows one item: 1 contents, 0x10 bookmarks, 2 search, 8
            // drawing, 4 notes, 0x100 share.
            menu.findItem(ViewIds.mitem_toc)
                    .setVisible((flags & 1) != 0);
            menu.findItem(ViewIds.mitem_forward)
                    .setEnabled(canGoForward());
            menu.findItem(ViewIds.mitem_backward)
                    .setEnabled(canGoBack());
            menu.findItem(ViewIds.mitem_bookmark)
                    .setVisible((flags & 0x10) != 0);
            menu.findItem(ViewIds.mitem_search)
                    .setVisible((flags & 2) != 0);
            menu.findItem(ViewIds.mitem_graphic_annot)
                    .setVisible((flags & 8) != 0);
            menu.findItem(ViewIds.mitem_text_annot)
                    .setVisible((flags & 4) != 0);
            menu.findItem(ViewIds.mitem_share)
                    .setVisible((flags & 0x100) != 0);

            // Page modes are only offered in landscape
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                menu.findItem(ViewIds.mitem_singlepage)
                        .setVisible((pageFlags & 1) != 0);
                menu.findItem(ViewIds.mitem_fitpage)
                        .setVisible((pageFlags & 2) != 0);
                menu.findItem(ViewIds.mitem_doublepage)
                        .setVisible((pageFlags & 4) != 0);
                menu.findItem(ViewIds.mitem_pagemode)
                        .setVisible(pageFlags != 0);

                int mode = pageNavigation.getDocumentProvider().getPageMode(getResources().getBoolean(BoolResources.large_screen_profile));

                if (mode == 1)
                    menu.findItem(ViewIds.mitem_singlepage)
                            .setChecked(true);
                else if (mode == 2)
                    menu.findItem(ViewIds.mitem_fitpage)
                            .setChecked(true);
                else if (mode == 4)
                    menu.findItem(ViewIds.mitem_doublepage)
                            .setChecked(true);

            } else {
                menu.findItem(ViewIds.mitem_singlepage)
                        .setVisible(false);
                menu.findItem(ViewIds.mitem_fitpage)
                        .setVisible(false);
                menu.findItem(ViewIds.mitem_doublepage)
                        .setVisible(false);
                menu.findItem(ViewIds.mitem_pagemode)
                        .setVisible(false);
            }

            // The lock item exists only in orientation mode 3, titled by whether the orientation
            // is locked now.
            if (PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance()).getInt("ReadOrientation.viewer", 2) != 3) {

                menu.findItem(ViewIds.mitem_lock)
                        .setVisible(false);

            } else {
                MenuItem m = menu.findItem(ViewIds.mitem_lock);
                m.setVisible(true);

                m.setTitle(PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance())
                        .getBoolean("LockOrientation.viewer", false) ? StringIds.unlock_orientation : StringIds.lock_orientation);
            }
            // Remembered so onPageSelected can tell when back/forward availability changes.
            navigationFlags = currentNavigationFlags();

            prepared = true;
        }
        return prepared;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Skipped when initViews did not run, because the activity is about to be recreated.
        if (prefsRegistered) {

            PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance()).registerOnSharedPreferenceChangeListener(this);

            // Resuming with live navigation reapplies the mode, restarts pagination and posts a
            // task to restore the position.
            if (pageNavigation != null) {
                retainedDocument = null;
                applyViewerMode(toolbarVisible);
                PageFactory pf = pageNavigation.getDocumentProvider();
                if (pf != null)
                    pf.restartPagination();
                Ralralio.postOnMainThread(new RestoreLastPositionTask(this));

            } else if (retainedDocument != null) {

                // A document retained from a configuration change is reopened as restored, which
                // skips the stats, sync and first-open settings.
                openDocument(retainedDocument, true);
                retainedDocument = null;
            } else {
                // A first launch opens the book named by the launching intent in a background
                // task.
                Ralralio.executeTask(new OpenFolderTask(this), new Intent[] { getIntent() });
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (initialized) {
            // Save current mode for recovery
            outState.putString("mode", viewerMode.toString());

            // Search mode always saves the toolbar as visible, with the popover state, results,
            // progress (-1 when no search runs), selection, type and query that startSearch reads
            // back.
            if (viewerMode == BookNavigator.ViewerMode.SEARCH) {

                outState.putBoolean("tb_visible", true);

                if (searchPanel != null) {

                    SearchResultAdapter panel = searchPanel;

                    outState.putBoolean("search_popover", panel.popup != null && panel.popup.isShowing());
                    outState.putParcelableArray("search_results",
                            (Parcelable[]) panel.results.toArray(new SearchResult[panel.results.size()]));
                    outState.putFloat("search_progress",
                            panel.searcher != null && panel.searcher.isSearching() ? panel.progress : -1.0f);
                    outState.putInt("search_selected", panel.selectedIndex);
                    outState.putInt("search_type", panel.searchType);

                    if (panel.searchView != null)
                        outState.putString("search_subject", panel.searchView.getQuery().toString());
                }
            } else {
                outState.putBoolean("tb_visible", toolbarVisible);
            }
            // History and index are saved in every mode.
            outState.putParcelableArrayList("browsehistory", this.history);
            outState.putInt("browseindex", this.historyIndex);
        }
    }

    @Override
    public boolean onSearchRequested() {
        // Starting a search while one is active would rewire the panel again, so the request is
        // only taken.
        if (viewerMode != BookNavigator.ViewerMode.SEARCH) {
            startSearch();
        }
        return true;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        // Orientation mode changes apply at once: 0 portrait, 1 landscape, 3 locked to the current
        // orientation or free, anything else free.
        if (key.equals("ReadOrientation.viewer")) {
            int orientationMode = sp.getInt("ReadOrientation.viewer", 2);
            if (orientationMode == 0) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            } else if (orientationMode == 1) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

            } else if (orientationMode == 3) {
                if (sp.getBoolean("LockOrientation.viewer", false)) {
                    int orientation = getResources().getConfiguration().orientation;
                    if (orientation == Configuration.ORIENTATION_PORTRAIT)
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    else if (orientation == Configuration.ORIENTATION_LANDSCAPE)
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                }
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
            supportInvalidateOptionsMenu();

        } else if (key.equals("LockOrientation.viewer")) {

            if (sp.getBoolean("LockOrientation.viewer", false)) {
                int orientation = getResources().getConfiguration().orientation;
                if (orientation == Configuration.ORIENTATION_PORTRAIT)
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                else if (orientation == Configuration.ORIENTATION_LANDSCAPE)
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
            supportInvalidateOptionsMenu();

        } else if (key.equals("DisableSleepMode.viewer")) {
            if (sp.getBoolean("DisableSleepMode.viewer", false)) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        } else {
            // Collect the contexts named by the key's dot-separated suffixes
            int ctx = 0;

            // Collects a context bit for every dot-separated suffix. "Zoom.annot.viewer" yields
            // "viewer" (1) and then "annot" (4), giving 5; a key without dots gives 0.
            int idx = key.lastIndexOf('.');
            String tmp = key;
            while (idx >= 0) {
                String param = tmp.substring(idx + 1);
                if (param.equals("viewer"))
                    ctx |= 1;
                else if (param.equals("epub"))
                    ctx |= 2;
                else if (param.equals("annot"))
                    ctx |= 4;
                else if (param.equals("library"))
                    ctx |= 0x100;
                else if (param.equals("store"))
                    ctx |= 0x10000;

                tmp = tmp.substring(0, idx);
                idx = tmp.lastIndexOf('.');
            }

            // Only keys with the viewer suffix reach the navigation, which receives the full key.
            if ((ctx & 1) != 0 && pageNavigation != null) {
                pageNavigation.navigateToAnchor(key);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A stats connection is created only when StatService gives a URL, and is released in
        // onStop.
        if (statConnection == null) {
            String url = StatService.getStatUrl(this);
            statConnection = url != null ? new StatConnection(this, url) : null;
        }
        if (statConnection != null && document != null)
            statConnection.setDocument(document);
    }

    @Override
    protected void onStop() {

        // Stops a running search and closes its popover so neither runs while the viewer is not
        // visible.
        if (searchPanel != null) {
            SearchResultAdapter panel = searchPanel;
            if (panel.searcher != null)
                panel.searcher.cancelSearch();
            if (panel.popup != null)
                panel.popup.dismiss();
        }

        if (pageNavigation != null) {
            PageFactory pageFactory = pageNavigation.getDocumentProvider();
            if (pageFactory != null) {
                // Writes back the annotations of the pages around the current one before
                // pagination stops and the document closes.
                PageView[] ap = pageNavigation.getAdjacentPages();
                for (PageView pageView : ap) {
                    pageFactory.updateAnnotations(pageView, false);
                }
                pageFactory.stopPagination();
            }
        }
        if (document != null) {
            document.close();
        }

        if (statConnection != null) {
            statConnection.disconnect();
            statConnection = null;
        }

        // The connection object is kept so applyViewerMode can bind with it again after a restart.
        if (decrypterConnection != null) {
            decrypter = null;
            unbindService(decrypterConnection);
        }

        // Asks the backup service to back up the app's data again.
        new BackupManager(this).dataChanged();

        if (document != null)
            BookSyncService.scheduleSync(document.getBundleId(), document.getDirectory());

        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            // Regaining focus in normal mode restarts the auto-hide countdown.
            if (viewerMode == BookNavigator.ViewerMode.NORMAL)
                scheduleHide();

        } else {
            // Cancel any pending auto-hide if the window loses focus.
            Ralralio.cancelOnMainThread(autoHideTask);
        }
    }

    @Override
    public void onBackPressed() {
        // Back walks the link history first and leaves the activity only at its first entry.
        if (this.historyIndex > 0) {
            this.historyIndex--;
            followLink((Hyperlink) this.history.get(this.historyIndex), null);
        } else {
            super.onBackPressed();
        }
    }

    /////////////////////////////////////////////////////////////////////
    // BookNavigator interface
    /////////////////////////////////////////////////////////////////////

    @Override
    public final Object onRetainCustomNonConfigurationInstance() {
        // Saves the open document and hands it to the next instance, which reads it in onCreate;
        // if nothing was opened yet the retained one is passed on, so it survives several quick
        // configuration changes.
        Document result;

        if (document != null) {
            document.save();
            result = document;
        } else {
            result = retainedDocument;
        }

        return result;
    }

    @Override
    public final PageNavigation getPageState() { return this.pageNavigation; }

    /**
     * Falls back to the retained document between onCreate and its reopening in onResume.
     */
    @Override
    public final Document getDocument() { return this.document != null ? this.document : this.retainedDocument; }

    @Override
    public final void showLink(Hyperlink link) {
        // Follows a link without recording it in the history.
        followLink(link, null);
    }

    @Override
    public final void recordHistory(Hyperlink hl)
    {
        // Records the link together with the current position, so back returns to where the user
        // was.
        pushHistory(hl, pageNavigation.getCurrentLink());
    }

    @Override
    public final void onPageCountChanged() {
        // Pagination can change the screen count, so the seek bar range and position are updated
        // to match.
        if (pageNavigation != null) {
            int maxIdx = pageNavigation.getScreenCount() - 1;
            if (seekBar != null) {
                seekBar.setMax(maxIdx);
                seekBar.setProgress(pager.getCurrentItem());
            }
        }
    }

    /**
     * Runs after a page change: refreshes the pages at once, schedules hideChromeTask in two
     * seconds and queues a statistics report for the pages on screen.
     */
    private void scheduleStatEvent(int pagePosition) {

        refreshTask.run();

        Ralralio.postOnMainDelayed(hideChromeTask, 2000L);

        // Report the page view to the statistics server after a short delay
        if (statConnection != null) {
            StatConnection connection = statConnection;
            int[] pages = pageNavigation.getPageIndices(pagePosition);
            if (connection.service != null) {
                StatService service = connection.service;
                if (service.publicationKey != null) {
                    // Only one page report is pending at a time: the previous task is removed and
                    // pending pages are sent before the new pages are queued two seconds later.
                    if (service.pageTask != null) {
                        service.handler.removeCallbacks(service.pageTask);
                    }
                    if (service.pendingPages != null) {
                        service.sendPendingPages();
                    }
                    service.startTime = SystemClock.uptimeMillis();
                    service.pageTask = new PageStatTask(service, pages);
                    service.handler.postDelayed(service.pageTask, 2000L);
                }
            }
        }
    }

    @Override
    public final Activity getActivity() {
        return this;
    }

    private void applyViewerMode(boolean forceShow) {

        // Books with non-empty metadata are bound to the decrypter service on every call; the
        // connection object is created once per activity.
        if (document != null) {
            // Encrypted content needs the decrypter service
            Map metadata = document.getMetadata();
            if (metadata != null && !metadata.isEmpty()) {
                if (decrypterConnection == null)
                    decrypterConnection = new DecrypterServiceConnection(this, document.getDirectory(), metadata);

                if (!bindService(new Intent(this, DecrypterService.class), decrypterConnection, Context.BIND_AUTO_CREATE))
                    Log.e(LOG_TAG, "Cannot bind DecrypterService");
            }
        }

        // Normal mode shows or hides the chrome; the other modes post a task that re-enters the
        // restored mode once its helper object exists.
        if (viewerMode == BookNavigator.ViewerMode.NORMAL) {

            if (forceShow)
                onNavigationVisibilityChanged(false);
            else
                hideWidgets(false);

        } else if (viewerMode == BookNavigator.ViewerMode.SEARCH && searchPanel != null && searchPanel.searcher == null) {
            Ralralio.postOnMainThread(new RefreshViewerTask(this));

        } else if (viewerMode == BookNavigator.ViewerMode.DRAWING && handDraw != null) {
            Ralralio.postOnMainThread(new OpenModeTask(this));

        } else if (viewerMode == BookNavigator.ViewerMode.TEXT_ANNOT && textAnnot != null) {
            Ralralio.postOnMainThread(new ApplyPendingLinkTask(this));
        }
    }

    final void setupPagerAdapter() {
        pager.setAdapter(new PageViewAdapter(this));
    }

    /**
     * Fades the overlay widgets fully in or out; nothing happens for single-page documents.
     */
    final void setWidgetsAlpha(boolean visible) {
        if (widgetContainer != null) {
            if (visible)
                ViewAnimationUtils.fadeTo(widgetContainer, 1.0f);
            else
                ViewAnimationUtils.fadeTo(widgetContainer, 0.0f);
        }
    }

    /**
     * Shows the action bar and navigation bar, resets the gallery to its dimmed state and hides
     * the page labels; showWidgets decides whether the overlay is faded in or out.
     */
    final void setWidgetsVisible(boolean animate, boolean showWidgets) {
        if (gallery != null) {
            ViewAnimationUtils.setAlpha(gallery, 0.15f);
            galleryVisible = false;
        }

        if (showWidgets) {
            if (widgetContainer != null) {
                if (animate) {
                    ViewAnimationUtils.fadeTo(widgetContainer, 1.0f);
                } else {
                    ViewAnimationUtils.setAlpha(widgetContainer, 1.0f);
                }
            }

        } else {
            setWidgetsAlpha(false);
        }

        if (pageLabel != null) {
            ViewAnimationUtils.setAlpha(pageLabel, 0.0f);
            ViewAnimationUtils.setAlpha(outlineLabel, 0.0f);
        }

        getSupportActionBar().show();
        systemUi.setNavigationHidden(false);
    }

    /**
     * Hides the widgets, action bar and navigation bar, and cancels the pending auto-hide since
     * there is nothing left to hide.
     */
    final void hideWidgets(boolean animate) {

        Ralralio.cancelOnMainThread(autoHideTask);

        if (widgetContainer != null) {
            if (animate)
                ViewAnimationUtils.fadeTo(widgetContainer, 0.0f);
            else
                ViewAnimationUtils.setAlpha(widgetContainer, 0.0f);
        }
        getSupportActionBar().hide();
        systemUi.setNavigationHidden(true);
    }

    @Override
    public final boolean onTactileTouch(PageView pv, View anchor, Point norm, PageView.TactileZone zone)
    {
        // Returning false leaves touches unconsumed.
        return false;
    }

    @Override
    public final void onPageClick(PageView view, View anchor)
    {
        showControls();

        // Opens text-annotation mode anchored at the touched view.
        startTextAnnotation(new NoteActionModeCallback(this, anchor, pageNavigation.getDocumentProvider()));
    }

    @Override
    public final void onLinkClick(PageView pv, Hyperlink link) {

        // Only page jumps that come from a page are recorded in the history.
        if (pv != null && link.getLinkType() == Hyperlink.Type.GOTO_PAGE)
            pushHistory(link, pv.getPageLink());

        followLink(link, pv);

        if (statConnection != null) {
            StatConnection connection = statConnection;
            int pageIndex = document.indexOfLink(link);

            if (connection.service != null) {
                StatService service = connection.service;

                // Only hotspot clicks are reported
                if (service.publicationKey != null && link instanceof IBKHotspot) {
                    IBKHotspot hotspot = (IBKHotspot) link;

                    SoapEnvelope soapEnvelope = new SoapEnvelope(service.params);
                    soapEnvelope.m_message = "sendStatEvent";

                    soapEnvelope.putContent("eventid", Integer.valueOf(4));
                    soapEnvelope.putContent("clientid", service.publicationKey.bundleId);
                    soapEnvelope.putContent("groupid", service.publicationKey.title);
                    soapEnvelope.putContent("pubid", service.publicationKey.author);
                    soapEnvelope.putContent("hotspotid", hotspot.hotspotId);
                    // The event carries a one-based page number: index 0 is sent as 1, and a link
                    // with no page (-1) as 0.
                    pageIndex++;
                    soapEnvelope.putContent("page", Integer.valueOf(pageIndex));
                    service.sender.enqueue(soapEnvelope);
                }
            }
        }
    }

    @Override
    public final void onTactileTap(PageView pv, View anchor, Point norm, PageView.TactileZone zone,
            PageActionListener.TapDuration duration) {

        // In search mode a tap that only closes the keyboard, or comes within one second of
        // dismissing results, does nothing more.
        if (viewerMode == BookNavigator.ViewerMode.SEARCH) {

            // The tap only closes the keyboard while the search field is focused
            SearchResultAdapter panel = searchPanel;
            boolean consumed;
            if (panel.searchView != null) {
                if (panel.searchView.hasFocus()) {
                    panel.searchView.clearFocus();
                    consumed = true;
                } else if (SystemClock.uptimeMillis() - panel.lastDismissTime < 1000L) {
                    consumed = true;
                } else {
                    consumed = false;
                }
            } else {
                consumed = false;
            }

            if (consumed) {
                return;
            }

        } else if (viewerMode == BookNavigator.ViewerMode.TEXT_ANNOT && textAnnot != null) {

            NoteActionModeCallback ta = textAnnot;

            int x = norm.x;
            int y = norm.y;

            // The tap point is turned into a fraction of the page; taps outside the page, or while
            // a note already exists, do nothing.
            if (pv != null && ta.annotView == null) {
                RectF pageRect = pv.getPageRectOnScreen();
                float px = x / pageRect.width();
                float py = y / pageRect.height();
                if (px >= 0.0f && px <= 1.0f && py >= 0.0f && py <= 1.0f) {
                    ta.annotView = pv.getSelectedAnnotView();
                    TextAnnotation tn = ta.annotView.getTextAnnot();

                    tn.setPosition(px, py);

                    // Place the note box beside the point; coordinates are normalized to [0..1]
                    RectF bd = new RectF();
                    // Boxes are 0.2 wide and 0.1 high, left of the point for px above 0.75 or in
                    // [0.25, 0.5), right otherwise: px 0.8 gives 0.55 to 0.75, px 0.1 gives 0.15
                    // to 0.35. Vertically py 0.9 gives top 0.75 and py 0.6 gives top 0.65.
                    bd.left   = (px > 0.75f || (px >= 0.25f && px < 0.5f)) ? px - 0.25f : px + 0.05f;
                    bd.top    = (py > 0.8f || (py >= 0.2f && py < 0.5f)) ? py - 0.15f : py + 0.05f;
                    bd.right  = bd.left + 0.2f;
                    bd.bottom = bd.top + 0.1f;
                    tn.setBounds(bd);

                    tn.color = ta.color;

                    ta.annotView.refreshSeparator();

                    pv.anchorAnnotation(ta.annotView, null);
                    ta.annotView.applyBounds(pageRect);

                    ta.actionMode.invalidate();

                    ta.annotView.beginEdit(true);
                    return;
                }
            }
            // Every tap in text-annotation mode ends here and never toggles the chrome.
            return;
        }

        // The top-right corner, and the top-left corner when several pages share the screen, open
        // the bookmark menu at the tap; other taps toggle the chrome.
        if (zone != PageView.TactileZone.TOP_RIGHT_CORNER
                && (zone != PageView.TactileZone.TOP_LEFT_CORNER || pageNavigation.getPagesPerScreen() <= 1)) {

            if (getSupportActionBar().isShowing()) {
                hideWidgets(true);

            } else {
                onNavigationVisibilityChanged(true);
            }

        } else {
            // Passes -1 for the left corner and 1 for the right corner to the bookmark menu.
            if (zone == PageView.TactileZone.TOP_LEFT_CORNER)
                popup.setContentView(BookmarkMenuAdapter.createBookmarkMenu(this, document.getBookmarks(), -1));
            else
                popup.setContentView(BookmarkMenuAdapter.createBookmarkMenu(this, document.getBookmarks(), 1));

            popup.showAtLocation(anchor, Gravity.TOP | Gravity.LEFT, norm.x, norm.y);
        }
    }

    final void setViewerMode(BookNavigator.ViewerMode viewerMode) {
        // Any mode change closes the dropdown popup.
        this.popup.dismiss();
        this.viewerMode = viewerMode;
    }

    @Override
    public final void onNavigationVisibilityChanged(boolean shown) {
        // Widgets are made visible in either case; shown only decides whether they fade in, then
        // auto-hide restarts.
        setWidgetsVisible(shown, true);
        scheduleHide();
    }
}
