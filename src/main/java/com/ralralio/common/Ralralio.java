/*
 * Application class that the rest of the app reaches through getInstance() and the static
 * main-thread Handler helpers. onCreate stores the instance, turns on developer settings for
 * debuggable builds, registers connectivity and notification receivers, schedules the library
 * maintenance task and starts LibraryService with Library.INIT. Opening a book goes through
 * openBook, which records the open, picks a viewer activity from the book's content.xml or the
 * saved orientation preference, and remembers the path as the last viewed book. It also handles
 * hidden commands matched by digest, clears a book's files and preferences, and reports network
 * and embedded-store configuration.
 */
package com.ralralio.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.widget.Toast;

import com.ralralio.common.cloud.BookSyncService;
import com.ralralio.common.document.Document;
import com.ralralio.common.document.DocumentFactory;
import com.ralralio.common.library.ExpiryNotifier;
import com.ralralio.common.library.LibraryMaintenance;
import com.ralralio.common.library.LibraryService;
import com.ralralio.common.store.StoreFragment;
import com.ralralio.common.store.StoreFragment3;
import com.ralralio.common.store.api.StoreApi2;
import com.ralralio.common.utility.DocPreferences;
import com.ralralio.common.utility.FileUtils;
import com.ralralio.common.utility.NotificationReceiver;
import com.ralralio.common.utility.ServerDialogs;
import com.ralralio.common.utility.TrackedAlertDialogBuilder;
import com.ralralio.common.utility.XmlReader;
import com.ralralio.common.viewer.BookViewer;
import com.ralralio.common.viewer.LandscapeBookViewer;
import com.ralralio.common.viewer.PortraitBookViewer;

import java.io.File;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

public class Ralralio extends Application
{

    /**
     * Bound to the main looper, so every post helper below runs its runnable on the UI thread
     * whichever thread calls it; removeCallbacks removes only still-waiting posts of the same
     * Runnable object.
     */
    public static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set in onCreate and cleared in onTerminate; getInstance() returns null outside that span.
     */
    static Ralralio instance;
    public boolean developerMode;
    long lastOpenedAt;
    /**
     * Starts at 0; the level commands and debuggable builds set it to 10.
     */
    public int secretLevel;
    /**
     * Keys are absolute book paths added by markBookOpened, in a thread-safe map with an initial
     * capacity of 2.
     */
    public ConcurrentHashMap openedBookPaths;

    public Ralralio()
    {
        secretLevel = 0;
        openedBookPaths = new ConcurrentHashMap(2);
    }

    @SuppressLint("NewApi")
    public static AsyncTask executeTask(AsyncTask asynctask, Object... aobj)
    {
        // From Honeycomb on, the thread pool executor is named explicitly so tasks can run in
        // parallel; older versions use execute() as is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            return asynctask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, aobj);
        else
            return asynctask.execute(aobj);
    }

    public static Ralralio getInstance()
    {
        return instance;
    }

    public static void openHomeActivity(Activity activity)
    {
        Intent intent = new Intent(activity, HSLActivity.class);
        // An existing home activity is brought forward and the activities above it are closed,
        // instead of a new copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    public static void cancelOnMainThread(Runnable runnable)
    {
        mainHandler.removeCallbacks(runnable);
    }

    public static void postOnMainDelayed(Runnable runnable, long l)
    {
        mainHandler.postDelayed(runnable, l);
    }

    /**
     * Always deletes the book files and its document preferences. For IBK and EPUB, the data
     * preferences are cleared only when sync is enabled for the book; other formats always lose
     * them. A cloud copy id is kept for BookSyncService, which unregisters the copy and drops it.
     */
    public static void clearBookState(String s, File file, Document.Format format)
    {
        // Read before the delete and clear so the id can be written back into the emptied
        // preferences on the next line.
        String copyId = DocPreferences.openDocPrefs(s).getString("BundleCopyId.cloud", null);
        FileUtils.deleteRecursively(file);
        // commit() writes synchronously, so the cleared preferences are stored before the
        // unregister request is sent.
        DocPreferences.openDocPrefs(s).edit().clear().putString("BundleCopyId.cloud", copyId).commit();
        if (copyId != null)
            getInstance().startService(new Intent(getInstance(), BookSyncService.class).setAction("BookSyncService.UNREGISTER_BOOK").putExtra("bundleid", s));
        // Example: for a PDF this check is skipped and the data preferences are cleared; for an
        // EPUB whose sync is off the method returns here and keeps them.
        if (format == Document.Format.IBK || format == Document.Format.EPUB)
        {
            if (!BookSyncService.isSyncEnabledFor(s, file))
                return;
        }
        DocPreferences.openDocDataPrefs(s).edit().clear().commit();
    }

    public static Handler getMainHandler()
    {
        return mainHandler;
    }

    public static void postOnMainThread(Runnable runnable)
    {
        mainHandler.post(runnable);
    }

    public static String[] getSupportedFormats()
    {
        // A new array is built on each call, so a caller that changes it affects no other caller.
        return new String[] {
            "nbk", "ibk", "epub", "pdf"
        };
    }

    public static void doNothing()
    {
    }

    /**
     * Builds the welcome text, a space, then versionName.versionCode, so versionName 2.1 with
     * versionCode 45 ends in "2.1.45"; returns null if any step throws.
     */
    private String getVersionText()
    {
        String s = null;
        try
        {
            PackageInfo packageinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            s = getString(StringIds.welcome_to_ralralio, getString(StringIds.app_name)) + " " + packageinfo.versionName + "."
                    + packageinfo.versionCode;
        }
        catch (Exception exception) { }
        return s;
    }

    public final Intent createViewerIntent(File file)
    {
        // Orientation codes: 0 portrait, 1 landscape, -1 not set by the book; starting at 0 means
        // a forced value of exactly "portrait" needs no assignment.
        int orientation = 0;
        Uri uri = Uri.fromFile(file);
        DocumentFactory.detectFormat(file);
        if (new File(file, "content.xml").exists())
        {
            XmlReader reader = XmlReader.fromFile(new File(file, "content.xml"), false, null);
            // The text is read only when the reader exists and all four seekElement calls succeed,
            // in the order book, appearance, orientation, force.
            if (reader != null && reader.seekElement("book", false) && reader.seekElement("appearance", false) && reader.seekElement("orientation", false) && reader.seekElement("force", false))
            {
                String text = reader.readText().trim();
                // Trace: "landscape" gives 1, "portrait" keeps 0, and any other text, such as
                // "auto", gives -1.
                if (!text.equals("portrait"))
                {
                    if (text.equals("landscape"))
                        orientation = 1;
                    else
                        orientation = -1;
                }
            } else
            {
                orientation = -1;
            }
        } else
        {
            orientation = -1;
        }
        if (orientation == -1)
            orientation = PreferenceManager.getDefaultSharedPreferences(instance).getInt("ReadOrientation.viewer", 2);
        Class viewerClass;
        if (orientation == 0)
            viewerClass = PortraitBookViewer.class;
        else
        if (orientation == 1)
            viewerClass = LandscapeBookViewer.class;
        else
            viewerClass = BookViewer.class;
        // The intent carries the book as a file URI and targets the chosen viewer class directly.
        return new Intent("android.intent.action.VIEW", uri, this, viewerClass);
    }

    public final void launchActivity(Context context, Intent intent)
    {
        // A non-Activity context cannot start an activity without FLAG_ACTIVITY_NEW_TASK, so the
        // application context starts it instead.
        if (context instanceof Activity)
        {
            context.startActivity(intent);
        } else
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    public final void openBook(File file, Context context)
    {
        // The open time and the opened-path entry are recorded before the viewer launches; the
        // path is saved as the last viewed book only after launchActivity returns.
        lastOpenedAt = SystemClock.uptimeMillis();
        markBookOpened(file);
        launchActivity(context, createViewerIntent(file));
        PreferenceManager.getDefaultSharedPreferences(instance).edit().putString("LastViewedBook.library", file.getAbsolutePath()).commit();
    }

    /**
     * Returns true when the input's digest matches a known command and that command's action ran;
     * null, empty or unmatched input, or an exception thrown before a return, yields false.
     */
    public final boolean handleSecretCommand(Context context, String s)
    {
        if (s != null)
        {
            boolean empty = s.isEmpty();
            try
            {
                if (!empty)
                {
                    // Hidden commands are recognised by the MD5 digest of the entered text
                    byte pickerCode[] = {-50, -110, -62, -103, -69, 93, 52, 75, -38, -63, -7, -64, 51, -106, -77, 79};
                    byte betaCode[] = {-74, 92, 115, -110, -51, 33, -23, 49, -2, -27, -58, -126, -76, -41, 99, 44};
                    byte developerOnCode[] = {121, 68, 104, -31, 8, -41, 70, -27, -20, -1, -37, -1, -20, -94, -39, -78};
                    byte developerOffCode[] = {-50, 67, -60, 2, 64, -4, 8, -69, 105, -73, 9, 61, -115, -44, -89, -38};
                    byte levelCode[] = {70, 88, -88, -117, 41, -95, 54, 109, -51, -6, -94, -44, 70, 102, -60, -66};
                    byte levelCode2[] = {127, 49, 116, -11, -116, -69, 53, -46, -121, 71, 33, -19, 2, 37, -108, 20};
                    byte importCode[] = {-8, 59, 83, -73, 112, 5, 49, -79, -33, -95, 68, 118, 104, 4, -26, -24};
                    // getBytes() uses the platform default charset, so the digest depends on that
                    // encoding; digests are checked in a fixed order and the first match returns.
                    byte digest[] = MessageDigest.getInstance("MD5").digest(s.getBytes());
                    if (Arrays.equals(digest, new byte[] {
                        70, -77, -109, 27, -103, 89, -55, 39, -33, 79, -58, 95, -34, -23, 75, 7
                    }))
                    {
                        String versionText = getVersionText();
                        if (versionText != null)
                            (new TrackedAlertDialogBuilder(context)).setMessage(versionText).show();
                        return true;
                    }
                    if (Arrays.equals(digest, betaCode))
                    {
                        // The server mode is saved and the session reinitialised before the
                        // network check, so the beta choice applies whether or not a connection
                        // exists now.
                        PreferenceManager.getDefaultSharedPreferences(instance).edit().putString("serverMode", "beta").commit();
                        StoreApi2.initSession();
                        if (isNetworkAvailable())
                        {
                            StoreApi2.getServerIdentity(new ServerConnectionCallback(this, context));
                            return true;
                        }
                        Toast.makeText(context, "Server Beta will be the used for next connections.", 0).show();
                        return true;
                    }
                    if (Arrays.equals(digest, pickerCode))
                    {
                        if (isNetworkAvailable())
                        {
                            ServerDialogs.showServerPicker(context, false);
                            return true;
                        }
                        // Offline, the picker isn't shown; the version text appears in a long
                        // toast instead, and true is still returned.
                        String versionText = getVersionText();
                        if (versionText != null)
                            Toast.makeText(context, versionText, 1).show();
                        return true;
                    }
                    if (Arrays.equals(digest, developerOnCode))
                    {
                        developerMode = true;
                        Toast.makeText(context, "I will!", 0).show();
                        return true;
                    }
                    if (Arrays.equals(digest, developerOffCode))
                    {
                        developerMode = false;
                        Toast.makeText(context, "OK! Fine...", 0).show();
                        return true;
                    }
                    if (Arrays.equals(digest, levelCode))
                    {
                        // Toggles between 0 and 10: any level other than 10, such as 0 or 5,
                        // becomes 10, and 10 becomes 0; both level commands toggle this same
                        // field.
                        secretLevel = secretLevel == 10 ? 0 : 10;
                        Toast.makeText(context, secretLevel == 10 ? "okay... Superman!" : "No, you are not!", 0).show();
                        return true;
                    }
                    if (Arrays.equals(digest, levelCode2))
                    {
                        secretLevel = secretLevel == 10 ? 0 : 10;
                        Toast.makeText(context, secretLevel == 10 ? "OK, ma'am!" : "No, you are not!", 0).show();
                        return true;
                    }
                    if (Arrays.equals(digest, importCode))
                    {
                        Toast.makeText(context, "Importing your books...", 0).show();
                        // The import runs in LibraryService with the external flag set; this
                        // method returns as soon as the service is started.
                        Intent intent = new Intent(context, LibraryService.class);
                        intent.setAction("Library.IMPORT_BOOKS");
                        intent.putExtra("external", true);
                        context.startService(intent);
                        return true;
                    }
                }
            }
            catch (Exception exception) { }
        }
        return false;
    }

    public final void markBookOpened(File file)
    {
        // The map serves as a set of absolute paths: the value is always TRUE, and reopening the
        // same file leaves a single entry.
        openedBookPaths.put(file.getAbsolutePath(), Boolean.valueOf(true));
    }

    public final Pair getEmbeddedStoreInfo()
    {
        // Returns (fragment class, int array): type 1 gives StoreFragment3 with {2}, type 2 gives
        // StoreFragment with an empty array, and any other type gives null for both, so callers
        // must check the class first.
        int ai[] = null;
        int i = getResources().getInteger(IntegerIds.embedded_store_type);
        Class storeClass;
        if (i == 1)
        {
            storeClass = StoreFragment3.class;
            ai = (new int[] {
                2
            });
        } else
        if (i == 2)
        {
            storeClass = StoreFragment.class;
            ai = org.apache.commons.lang3.ArrayUtils.EMPTY_INT_ARRAY;
        } else
        {
            storeClass = null;
        }
        return new Pair(storeClass, ai);
    }

    public final boolean isNetworkAvailable()
    {
        // getActiveNetworkInfo() returns null when no network is active, which counts as
        // unavailable, as does a network that is present but not connected.
        NetworkInfo networkinfo = ((ConnectivityManager)getSystemService("connectivity")).getActiveNetworkInfo();
        return networkinfo != null && networkinfo.isConnected();
    }

    public final boolean isDebuggable()
    {
        // 2 is ApplicationInfo.FLAG_DEBUGGABLE, which is set for builds marked debuggable.
        return (getApplicationInfo().flags & 2) != 0;
    }

    @Override
    public void onCreate()
    {
        // Stored before super.onCreate() so that any code reached from here on can call
        // getInstance().
        instance = this;
        super.onCreate();
        if (isDebuggable())
        {
            // Debuggable builds start with the top level and developer mode on, without any hidden
            // command.
            secretLevel = 10;
            developerMode = true;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        // Both receivers are registered on the application itself, and nothing here unregisters
        // them.
        registerReceiver(new ConnectivityReceiver(), filter);
        IntentFilter filter1 = new IntentFilter();
        filter1.addAction("Ralralio.NotifCleared");
        registerReceiver(new NotificationReceiver(), filter1);
        ExpiryNotifier.start();
        // The Library task is registered before the runnable is posted, so when that runnable
        // later runs on the main thread the task is already registered and isStarted() is true.
        TaskScheduleService.registerTask("Library", new LibraryMaintenance());
        postOnMainThread(new TaskScheduleRunnable(this));
        Intent intent = new Intent(this, LibraryService.class);
        intent.setAction("Library.INIT");
        startService(intent);
    }

    @Override
    public void onTerminate()
    {
        // StoreApi2 is shut down before the instance is cleared; after this, getInstance() returns
        // null.
        StoreApi2.shutdown();
        instance = null;
    }
}
