/*
 * Synchronizes a downloaded IBK or EPUB book's reading state with the store's cloud service: the
 * last viewed page, page bookmarks and drawings for IBK, chapter bookmarks and highlights for
 * EPUB, and text annotations for both. The public static entry points check preferences, login and
 * network before they start background tasks. onHandleIntent opens each requested book and hands
 * it to syncBook, or drops a book's cloud registration. syncBook fills a SyncState with the server
 * clock, identifiers and last-sync marks, then runs the per-item merges. Each merge compares
 * server and local modification times, copies the newer side and records the result as a negated
 * timestamp, collecting errors in SyncState instead of throwing them.
 */
package com.ralralio.common.cloud;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.SparseArray;

import com.ralralio.common.BoolResources;
import com.ralralio.common.Ralralio;
import com.ralralio.common.StringIds;
import com.ralralio.common.document.Document;
import com.ralralio.common.document.Document.Format;
import com.ralralio.common.document.DocumentFactory;
import com.ralralio.common.document.HyperlinkParser;
import com.ralralio.common.document.InstallMedia;
import com.ralralio.common.document.PageLocation;
import com.ralralio.common.document.StringConvertibleLink;
import com.ralralio.common.document.TextAnnotation;
import com.ralralio.common.document.epub.ChapterPages;
import com.ralralio.common.document.epub.EPUBLink;
import com.ralralio.common.document.epub.EpubDocument;
import com.ralralio.common.document.ibk.IBKDocument;
import com.ralralio.common.store.api.StoreApi;
import com.ralralio.common.store.api.StoreService;
import com.ralralio.common.utility.DocPreferences;
import com.ralralio.common.utility.TrackedAlertDialogBuilder;
import com.ralralio.common.utility.ValueParser;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * IntentService whose worker thread handles the SYNC_BOOK and UNREGISTER_BOOK actions. The class
 * declares no fields, so the static helpers pass a SyncState between them to share the server
 * clock, ids, sync marks, flags and errors.
 */
public class BookSyncService extends IntentService {

    /**
     * Three-way comparison that counts times within 10 ms of each other as equal. For example,
     * 1000 and 1008 give 0, while 1000 and 1020 give -1. Callers read a positive result as the
     * server copy being newer and a negative one as the local copy being newer.
     */
    private static int compareTimes(long l1, long l2) {
        if (Math.abs(l1 - l2) <= 10L)
            return 0;
        else
            return l1 < l2 ? -1 : 1;
    }

    /**
     * Reads the text annotations of every IBK page or EPUB spine item into a map keyed by page or
     * spine index, skipping indexes with none, and also appends every annotation to allAnnots.
     * Each stored list is a new ArrayList, so the removals and additions in syncAnnotations change
     * it rather than the fixed-size list from Arrays.asList. Any other format yields an empty map
     * and leaves allAnnots unchanged.
     */
    private static SparseArray collectAnnotations(Document doc, List allAnnots) {
        SparseArray annotations;
        List list;
        TextAnnotation pageAnnotations[];
        annotations = new SparseArray();
        if (doc.getFormat() == com.ralralio.common.document.Document.Format.IBK) {
            IBKDocument ibkdoc = (IBKDocument)doc;
            int n = ibkdoc.getPageCount();
            for(int i = 0; i < n; i++) {
                pageAnnotations = ibkdoc.getTextAnnotations(i);
                list = Arrays.asList(pageAnnotations);
                if (!list.isEmpty()) {
                    annotations.put(i, new ArrayList(list));
                    allAnnots.addAll(list);
                }
            }
        } else if (doc.getFormat() == com.ralralio.common.document.Document.Format.EPUB) {
            EpubDocument epubdoc = (EpubDocument)doc;
            for (int k = 0, n = epubdoc.spineItems.length; k < n; k++) {
                pageAnnotations = epubdoc.getTextAnnotations(k);
                list = Arrays.asList(pageAnnotations);
                if (!list.isEmpty()) {
                    annotations.put(k, new ArrayList(list));
                    allAnnots.addAll(list);
                }
            }
        }
        return annotations;
    }

    /**
     * Returns the text shown as the book's last cloud sync. It is null when cloud sync is off or
     * the book was not downloaded, and null as well when there is no network, even if a sync
     * happened before. Otherwise it is the formatted date and time of LastSync.cloud from the
     * book's data preferences, or the "none" string when that value is 0 or less.
     */
    public static String formatLastSync(Resources resources, String bundleId, String pluginId) {
        String s = null;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance());
        if (prefs.getBoolean("SyncEnabled.cloud", false) &&
                InstallMedia.getInstallTypeByName(bundleId, pluginId) == InstallMedia.Type.DOWNLOADED) {
            if (Ralralio.getInstance().isNetworkAvailable()) {
                SharedPreferences docPrefs = DocPreferences.openDocDataPrefs(bundleId);
                long lastSync = docPrefs.getLong("LastSync.cloud", 0L);
                if (lastSync > 0) {
                    DateFormat df = DateFormat.getDateTimeInstance();
                    s = df.format(new Date(lastSync));
                } else {
                    s = resources.getString(StringIds.none);
                }

            } else {
                return null;
            }
        }
        return s;
    }

    /**
     * Linear search for the first map whose value under key equals value. equals is called on
     * value, so value must not be null. Returns null when nothing matches.
     */
    private static Map findEntry(List list, String key, String value) {
        Iterator iter = list.iterator();
        while (iter.hasNext()) {
            Map map = (Map)iter.next();
            if (value.equals(map.get(key))) {
                return map;
            }
        }
        return null;
    }

    /**
     * Builds a map from alternating key and value arguments and skips pairs whose value is null;
     * for example, toMap("a", 1, "b", null) gives {a=1}. Keys must be Strings and the argument
     * count must be even, otherwise the cast or names[i + 1] fails.
     */
    private static Map toMap(Object... names) {
        HashMap map = new HashMap();

        for (int i = 0; i < names.length; i += 2) {
            if (names[i + 1] != null) {
                map.put((String) names[i], names[i + 1]);
            }
        }
        return map;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public BookSyncService() {
        super("BookSyncService");
    }

    /**
     * Starts a background sync of all books only when the SyncEnabled.cloud preference is on, the
     * user is logged in to the store and a network is available. Otherwise it returns without
     * doing anything.
     */
    public static void requestSync() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance());
        if (preferences.getBoolean("SyncEnabled.cloud", false) &&
                StoreService.isLoggedIn() &&
                Ralralio.getInstance().isNetworkAvailable()) {
            SyncAllBooksTask task = new SyncAllBooksTask();
            Ralralio.executeTask(task, new Void[0]);
        }
    }

    /**
     * Asks once whether to turn on cloud sync. The dialog appears only when the cloud_sync_enabled
     * resource is true, SyncEnabled.cloud has never been stored and the user is logged in. In
     * every other case the callback, if given, gets the current SyncEnabled.cloud value, which is
     * false when unset. When the dialog is shown, the same listener built from callback receives
     * yes, no and cancel.
     */
    public static void promptSyncSetup(Context context, final SyncResultCallback callback) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance());

        if (context.getResources().getBoolean(BoolResources.cloud_sync_enabled) &&
                !prefs.contains("SyncEnabled.cloud")) {
            if (StoreService.isLoggedIn()) {
                SyncEnabledDialogListener listener = new SyncEnabledDialogListener(callback);

                new TrackedAlertDialogBuilder(context)
                        .setTitle(StringIds.sync_title)
                        .setMessage(StringIds.sync_message)
                        .setPositiveButton(StringIds.yes, listener)
                        .setNegativeButton(StringIds.no, listener)
                        .setOnCancelListener(listener).show();
            } else {
                if (callback != null) {
                    callback.onResult(prefs.getBoolean("SyncEnabled.cloud", false));
                }
            }
        } else if (callback != null) {
            callback.onResult(prefs.getBoolean("SyncEnabled.cloud", false));
        }
    }

    /**
     * Copies the server attributes in atts onto annot and decides which page it belongs to. The
     * page comes from "page" for IBK or "path" for EPUB and is looked up in
     * syncState.pageIndexMap, so buildPageIndex must already have run. Missing keys and unknown
     * pages are logged and queue nothing. An exception is logged, and anything already queued or
     * set on annot before it stays.
     */
    private static void applyAnnotationDetails(Document doc, int pageIndexInList, TextAnnotation annot, Map atts, SyncState synState, List postDeferedOperations) {
        Integer pageIndex;
        String anchor;

        try {
            pageIndex = null;
            if (doc.getFormat() != Format.IBK) {
                if (doc.getFormat() == Format.EPUB) {
                    String path = (String)atts.get("path");
                    if (path == null) {
                        Log.w("Ralralio", "'path' is expected");
                        return;
                    }
                    pageIndex = (Integer)synState.pageIndexMap.get(path);
                }
            } else {
                String s = (String)atts.get("page");
                if (s == null) {
                    Log.w("Ralralio", "'page' is expected");
                    return;
                }
                pageIndex = (Integer)synState.pageIndexMap.get(s);
            }
            if (pageIndex != null) {
                int index = pageIndex;
                // pageIndexInList is the page the annotation sits on locally, or negative for one
                // built from a server entry. A negative value queues an add, a different index
                // queues a move, and the same index queues nothing.
                if (pageIndexInList >= 0) {
                    if (index != pageIndexInList)
                        postDeferedOperations.add(new MoveAnnotation(pageIndexInList, annot, index));
                } else {
                    postDeferedOperations.add(new AddAnnotation(index, annot));
                }
                if (doc.getFormat() == Format.EPUB) {
                    String fragment = (String)atts.get("fragment");
                    // Only a fragment with a leading '@' is taken as the location, and the '@' is
                    // dropped. This matches the "@" + location form that syncAnnotations uploads.
                    if (fragment != null && fragment.startsWith("@")) {
                        annot.location = fragment.substring(1);
                    }
                }
                anchor = (String)atts.get("anchor");
                if (anchor != null) {
                    // StringUtils.split breaks on whitespace. Anything other than exactly two
                    // numbers leaves the position unchanged.
                    String vals[] = StringUtils.split(anchor);
                    if (vals.length == 2) {
                        annot.setPosition(Float.parseFloat(vals[0]), Float.parseFloat(vals[1]));
                    }
                }
                String pos = (String)atts.get("pos");
                String size = (String)atts.get("size");
                if (pos != null && size != null) {
                    String vals1[] = StringUtils.split(pos);
                    String vals2[] = StringUtils.split(size);
                    if (vals1.length == 2 && vals2.length == 2) {
                        float x = Float.parseFloat(vals1[0]);
                        float y = Float.parseFloat(vals1[1]);
                        // Size values are divided by 768 and 1024 to get the bounds' width and
                        // height, so "384 512" gives 0.5 by 0.5. pos is added as is, in the same
                        // units as those fractions.
                        float w = Integer.parseInt(vals2[0]) / 768F;
                        float h = Integer.parseInt(vals2[1]) / 1024F;
                        annot.setBounds(new RectF(x, y, x + w, y + h));
                    }
                }
                Boolean minimized = (Boolean)atts.get("minimized");
                if (minimized != null)
                    annot.visible = !minimized.booleanValue();
                String background = (String)atts.get("background");
                if (background != null) {
                    int alpha = Color.alpha(annot.color);
                    annot.color = ValueParser.parseColor(background, alpha, annot.color);
                }
                String title = (String)atts.get("title");
                if (title != null)
                    annot.text = title;
                String text = (String)atts.get("text");
                if (text != null)
                    annot.note = text;
                return;
            }
        } catch (Throwable e) {
            Log.wtf("Ralralio", e);
            return;
        }
        // Reached only when pageIndex stayed null: an EPUB path or IBK page name the index map
        // does not know, or a format other than IBK and EPUB.
        Log.w("Ralralio", "No such page");
    }

    /**
     * Writes the page map back into the document for every IBK page or EPUB spine index, not only
     * the keys present. An index missing from the map, or holding an empty list, is saved with a
     * null array.
     */
    private static void saveAnnotations(Document doc, SparseArray pageAnnotations) {
        List list;
        int i, n;

        if (doc.getFormat() == Format.IBK) {
            IBKDocument ibkdoc = (IBKDocument) doc;
            for (i = 0, n = ibkdoc.getPageCount(); i < n; i++) {
                list = (List) pageAnnotations.get(i);
                if (list == null || list.isEmpty()) {
                    ibkdoc.setTextAnnotations(i, null, false);
                } else {
                    ibkdoc.setTextAnnotations(i, (TextAnnotation[]) list.toArray(new TextAnnotation[list.size()]), false);
                }
            }
        } else if (doc.getFormat() == Format.EPUB) {
            EpubDocument epubdoc = (EpubDocument)doc;
            for (i = 0, n = epubdoc.spineItems.length; i < n; i++) {
                list = (List)pageAnnotations.get(i);
                if (list == null || list.isEmpty()) {
                    epubdoc.saveTextAnnotations(i, null, false);
                } else {
                    epubdoc.saveTextAnnotations(i, (TextAnnotation[])list.toArray(new TextAnnotation[list.size()]), false);
                }
            }
        }
    }

    /**
     * Only IBK and EPUB qualify; every other format, including null, gives false.
     */
    public static boolean isSyncableFormat(Format format) {
        return format == com.ralralio.common.document.Document.Format.IBK ||
                format == com.ralralio.common.document.Document.Format.EPUB;
    }

    /**
     * True only when the cloud_sync_enabled resource is set, the book's directory is a downloaded
     * install and its detected format is IBK or EPUB. Unlike isSyncEnabledFor, it ignores the
     * user's SyncEnabled.cloud preference.
     */
    public static boolean isBookSyncable(Document doc) {
        boolean b = false;

        String bundleId = doc.getBundleId();
        File plugin = doc.getDirectory();

        Ralralio ralralio = Ralralio.getInstance();
        Resources resources = ralralio.getResources();
        if (resources.getBoolean(BoolResources.cloud_sync_enabled)) {
            if (InstallMedia.getInstallType(bundleId, plugin) == InstallMedia.Type.DOWNLOADED) {
                b = isSyncableFormat(DocumentFactory.detectFormat(plugin));
            }
        }
        return b;
    }

    /**
     * Stores a server last page as LastViewedPage.viewer and saves the server time, negated, as
     * BookStateModif.viewer, the same negated form used after every upload. For IBK the page name
     * must map to an index, otherwise nothing is stored and false is returned. For EPUB the string
     * is wrapped as an EPUBLink without any check. Returns true when preferences were written.
     */
    private static boolean applyLastPage(Document doc, String page, SyncState syncState, long serverModif) {
        SharedPreferences prefs;
        StringConvertibleLink link;

        boolean flag;
        // The index is built here because syncBook calls this during the last-page step, before it
        // builds the index for the notes pass.
        syncState.buildPageIndex(doc);

        flag = false;
        if (doc.getFormat() == Format.IBK) {
            Integer pageIndex = (Integer)syncState.pageIndexMap.get(page);
            if (pageIndex != null) {
                link = new PageLocation(pageIndex.intValue());
                prefs = doc.getPreferences();
                // commit writes the page and its time in one synchronous edit, so they are stored
                // together.
                prefs.edit().putString("LastViewedPage.viewer",
                        link.serialize()).putLong("BookStateModif.viewer", -serverModif).commit();
                flag = true;
            }
        } else if (doc.getFormat() == Format.EPUB) {
            link = new EPUBLink(page);
            prefs = doc.getPreferences();
            prefs.edit().putString("LastViewedPage.viewer",
                    link.serialize()).putLong("BookStateModif.viewer", -serverModif).commit();
            flag = true;
        }
        return flag;
    }

    /**
     * Merges local text annotations with the server list annots and returns true when the server
     * was changed. A local annotation whose uuid matches a server id is settled by time. A local
     * one with no match is uploaded or dropped, depending on the last sync mark. Server entries
     * left over are deleted remotely or created locally. Page changes are queued and applied at
     * the end, and the map is saved when anything was downloaded, uploaded or removed locally.
     */
    private static boolean syncAnnotations(StoreApi api, Document doc, List annots, SyncState syncState) {
        boolean modified, remoteModified,haveToSync, atLeastOne ;
        Map annotDetails;
        String annotOperation;
        String anchor;

        ArrayList postDeferedOperations;
        TextAnnotation annot;
        List pageAnnots;
        Map entry;
        int n,k;

        pageAnnots = new ArrayList();
        SparseArray annotations = collectAnnotations(doc, pageAnnots);

        n = annotations.size();
        remoteModified = false;
        modified = false;
        haveToSync = false;
        postDeferedOperations = new ArrayList();
        for (k = 0; k < n; k++) {
            int j = annotations.keyAt(k);
            List pageAnnots1 = (List) annotations.valueAt(k);

            if (pageAnnots1 == null) {
                continue;
            }
            List removeAnnots = new ArrayList();

            for (Iterator it = pageAnnots1.iterator(); it.hasNext(); ) {
                TextAnnotation annot2 = (TextAnnotation) it.next();

                annotOperation = annot2.uuid.toString();
                int serverIndex = indexOfEntry(annots, "id", annotOperation);

                if (serverIndex >= 0) {
                    Map entry1 = (Map) annots.get(serverIndex);
                    long serverModif = ((Date) entry1.get("modified")).getTime();
                    // Stored local times go through resolveOffset before they are compared with
                    // server times. The same step is used everywhere a stored time is compared or
                    // sent.
                    long localModif = syncState.resolveOffset(annot2.modifiedTime);
                    int relationship = compareTimes(serverModif, localModif);

                    Log.d("Ralralio", (new StringBuilder()).append(annotOperation).append(": ").append(String.valueOf(localModif)).append(" <> ").append(String.valueOf(serverModif)).append(" => ").append(String.valueOf(relationship)).toString());

                    // The server copy is newer: fetch its full details, apply them and stamp the
                    // local copy with the negated server time.
                    if (relationship > 0) {
                        try {
                            annotDetails = api.getAnnotationDetails(entry1);
                            long annotTd = ((Date) annotDetails.get("modified")).getTime();
                            applyAnnotationDetails(doc, j, annot2, annotDetails, syncState, postDeferedOperations);
                            // After this negation the time is below any non-negative
                            // serverTimestamp, so the unmatched-annotation test below treats the
                            // item as already synced.
                            annot2.modifiedTime = -annotTd;
                            Log.d("Ralralio", (new StringBuilder()).append(annotOperation).append(": change local to ").append(String.valueOf(annotTd)).toString());
                            modified = true;
                            haveToSync = true;
                        } catch (Throwable e) {
                            syncState.recordError(e);
                        }
                    } else if (relationship < 0) {
                        try {
                            String bundleCopy = syncState.bookTitle;
                            Date nowDate = new Date(localModif);
                            Map annotAtts = new HashMap();

                            if (doc.getFormat() == Format.EPUB) {
                                String serverPath = (String) entry1.get("path");
                                EpubDocument epubDoc = (EpubDocument) doc;
                                String localPath = epubDoc.spineItems[j].fileName;
                                if (serverPath == null || !serverPath.equals(localPath)) {
                                    annotAtts.put("path", localPath);
                                }
                                String srvFragment = (String) entry1.get("fragment");
                                String localFragment = (new StringBuilder()).append("@").append(annot2.location).toString();
                                if (srvFragment == null || !srvFragment.equals(localFragment)) {
                                    annotAtts.put("fragment", localFragment);
                                }
                            } else if (doc.getFormat() == Format.IBK) {
                                String serverPageId = (String) entry1.get("page");
                                String localPageId = doc.getPageName(j);
                                if (serverPageId == null || !serverPageId.equals(localPageId)) {
                                    annotAtts.put("page", localPageId);
                                }
                            }

                            anchor = (String) entry1.get("anchor");
                            if (anchor != null) {
                                String anchorVals[] = StringUtils.split(anchor);
                                // The anchor is resent when the server's anchor is missing,
                                // malformed, or off by 0.000001 or more in either coordinate.
                                atLeastOne = anchorVals.length != 2 || Math.abs(Float.parseFloat(anchorVals[0]) - annot2.posX) >= 0.000001F ||
                                        Math.abs(Float.parseFloat(anchorVals[1]) - annot2.posY) >= 0.000001F;
                            } else {
                                atLeastOne = true;
                            }
                            if (atLeastOne) {
                                annotAtts.put("anchor", (new StringBuilder(20)).append(annot2.posX).append(' ').append(annot2.posY).toString());
                            }
                            String pos = (String) entry1.get("pos");
                            String size = (String) entry1.get("size");
                            if (pos != null && size != null) {
                                String p[] = StringUtils.split(pos);
                                String s[] = StringUtils.split(size);
                                // atLeastOne is reused here to mean that the server's pos and size
                                // already match the local bounds. A missing or malformed pair
                                // counts as a mismatch and forces both values to be sent.
                                if (p.length != 2 || s.length != 2)
                                    atLeastOne = false;
                                else {
                                    float x = Float.parseFloat(p[0]);
                                    float y = Float.parseFloat(p[1]);
                                    float w = Integer.parseInt(s[0]) / 768F;
                                    float h = Integer.parseInt(s[1]) / 1024F;
                                    if (annot2.bounds.equals(new RectF(x, y, x + w, y + h)))
                                        atLeastOne = true;
                                    else
                                        atLeastOne = false;
                                }
                            } else {
                                atLeastOne = false;
                            }
                            if (!atLeastOne) {
                                RectF r = annot2.bounds;
                                annotAtts.put("pos", (new StringBuilder(20))
                                        .append(r.left).append(' ')
                                        .append(r.top).toString());
                                // Size goes back as whole units by rounding, so a width of 0.25 is
                                // sent as 192 and a height of 0.25 as 256.
                                annotAtts.put("size", (new StringBuilder(20))
                                        .append(Math.round(r.width() * 768F)).append(' ')
                                        .append(Math.round(r.height() * 1024F)).toString());
                            }
                            Boolean flag2 = (Boolean) entry1.get("minimized");
                            // minimized is sent when the server's value is missing or equals
                            // visible, that is, when it is not the inverse of the local flag.
                            if (flag2 == null || annot2.visible == flag2.booleanValue())
                                annotAtts.put("minimized", Boolean.valueOf(!annot2.visible));
                            String background = (String) entry1.get("background");
                            // The local variable alpha holds the whole color. background is resent
                            // when the server string, parsed with this color's alpha, gives a
                            // different color.
                            int alpha = annot2.color;
                            if (background == null || alpha != ValueParser.parseColor(background, Color.alpha(alpha), alpha))
                                annotAtts.put("background", ValueParser.colorToHex(alpha));
                            String title = (String) entry1.get("title");
                            if (title == null || !title.equals(annot2.text))
                                annotAtts.put("title", annot2.text);
                            String text = (String) entry1.get("text");
                            if (text == null || !text.equals(annot2.note))
                                annotAtts.put("text", annot2.note);
                            // Only the differing fields go up, stamped with the resolved local
                            // change time, and that time is then stored negated.
                            api.updateAnnotation(annotOperation, bundleCopy, nowDate, annotAtts);
                            remoteModified = true;
                            annot2.modifiedTime = -localModif;
                            Log.d("Ralralio", (new StringBuilder()).append(annotOperation).append(": update remote to ").append(String.valueOf(localModif)).toString());
                            haveToSync = true;
                        } catch (Throwable e) {
                            syncState.recordError(e);
                        }
                    }

                    // Matched server entries are removed from annots, so after the loop annots
                    // holds only entries that have no local counterpart.
                    annots.remove(serverIndex);
                } else {
                    // The annotation is not on the server. A time at or after the last sync mark
                    // means a local change the server has not seen, so it is added; a 0 time also
                    // qualifies while the mark is still 0. Anything older, including the negated
                    // time of an item already synced, is treated as deleted on the server and
                    // removed locally.
                    if (annot2.modifiedTime >= syncState.serverTimestamp) {
                        try {
                            long serverModif;
                            // A 0 time has nothing to resolve, so serverBytes, set by syncBook to
                            // the server clock minus 2000 ms, stamps the upload.
                            if (annot2.modifiedTime != 0L)
                                serverModif = syncState.resolveOffset(annot2.modifiedTime);
                            else
                                serverModif = syncState.serverBytes;

                            String bookTitle = syncState.bookTitle;
                            Date nowDate = new Date(serverModif);
                            Map annotAtts = new HashMap();
                            annotAtts.put("id", annot2.uuid.toString());
                            annotAtts.put("type", "text");

                            // A new entry carries every field, not a patch. IBK entries name their
                            // page; EPUB entries give the spine file path and the '@'-prefixed
                            // fragment.
                            if (doc.getFormat() == Format.IBK) {
                                annotAtts.put("doctype", "ibk");
                                String docPageId = doc.getPageName(j);
                                annotAtts.put("page", docPageId);
                            } else {
                                annotAtts.put("doctype", "epub");
                                EpubDocument epubDoc = (EpubDocument)doc;
                                ChapterPages pageEntry = epubDoc.spineItems[j];
                                String path = pageEntry.fileName;
                                annotAtts.put("path", path);
                                String fragment = (new StringBuilder()).append("@").append(annot2.location).toString();
                                annotAtts.put("fragment", fragment);
                            }

                            annotAtts.put("anchor", (new StringBuilder(20).append(annot2.posX).append(' ').append(annot2.posY)).toString());
                            RectF posRect = annot2.bounds;
                            annotAtts.put("pos", (new StringBuilder(20)).append(posRect.left).append(' ').append(posRect.top).toString());
                            annotAtts.put("size", (new StringBuilder(20)).append(Math.round(posRect.width() * 768F)).append(' ').append(Math.round(posRect.height() * 1024F)).toString());
                            annotAtts.put("minimized", Boolean.valueOf(!annot2.visible));
                            String background = ValueParser.colorToHex(annot2.color);
                            annotAtts.put("background", background);
                            annotAtts.put("title", annot2.text);
                            annotAtts.put("text", annot2.note);
                            api.addAnnotation(bookTitle, nowDate, annotAtts);
                            annot2.modifiedTime = -serverModif;
                            Log.d("Ralralio", (new StringBuilder()).append(annotOperation).append(": add new to remote ").append(String.valueOf(serverModif)).toString());
                            remoteModified = true;
                            haveToSync = true;
                            // Both the success and the failure path continue past the local
                            // removal below, so a failed upload keeps the annotation for the next
                            // run.
                            continue;
                        } catch (Throwable e) {
                            syncState.recordError(e);
                            continue;
                        }
                    }
                    removeAnnots.add(annot2);
                    Log.d("Ralralio", (new StringBuilder()).append(annotOperation).append(": remove local").toString());
                    modified = true;
                    haveToSync = true;
                }
            }
            // Removal waits until the iteration ends, because removing from pageAnnots1 while its
            // iterator is open would make the iterator fail.
            for(Iterator iter2 = removeAnnots.iterator(); iter2.hasNext(); )
                pageAnnots1.remove(iter2.next());
        }

        Iterator iter2 = annots.iterator();
        while (iter2.hasNext()) {
            entry = (Map)iter2.next();
            long serverModif = ((Date)entry.get("modified")).getTime();
            // A leftover server entry modified no later than the last synced server time is
            // treated as deleted locally and removed from the server, stamped with localTimestamp.
            // A newer entry is new on the server and is created locally.
            if(serverModif <= syncState.lastSyncedTime) {
                try {
                    String annotId = (String)entry.get("id");
                    api.removeAnnotation(annotId, syncState.bookTitle, new Date(syncState.localTimestamp));
                    Log.d("Ralralio", (new StringBuilder()).append(annotId).append(": remove remote").toString());
                    remoteModified = true;
                } catch (Throwable e) {
                    syncState.recordError(e);
                }
            } else {
                try {
                    annotDetails = api.getAnnotationDetails(entry);
                    long annotModif = ((Date)annotDetails.get("modified")).getTime();
                    annot = new TextAnnotation();
                    annot.uuid = UUID.fromString((String)annotDetails.get("id"));
                    // -1 tells applyAnnotationDetails that this annotation has no local page yet,
                    // so it queues an add rather than a move.
                    applyAnnotationDetails(doc, -1, annot, annotDetails, syncState, postDeferedOperations);
                    annot.modifiedTime = -annotModif;
                    Log.d("Ralralio", (new StringBuilder()).append(annot.uuid.toString()).append(": add new local to ").append(String.valueOf(annotModif)).toString());
                    modified = true;
                    haveToSync = true;
                } catch (Throwable e) {
                    syncState.recordError(e);
                }
            }
        }

        // The queued adds and moves run only now, after every page list has been iterated.
        for(Iterator iter3 = postDeferedOperations.iterator(); iter3.hasNext();) {
            ((AnnotationOperation) iter3.next()).apply(annotations);
        }
        // Pages left with no annotations are dropped from the map. Deletion happens in a second
        // loop because deleting while walking keyAt and valueAt by position could shift later
        // positions.
        n = annotations.size();
        ArrayList emptyCollections = new ArrayList();
        for(k = 0; k < n; k++) {
            pageAnnots = (List) annotations.valueAt(k);
            if (pageAnnots.isEmpty())
                emptyCollections.add(Integer.valueOf(annotations.keyAt(k)));
        }

        for(Iterator iter5 = emptyCollections.iterator(); iter5.hasNext();) {
            annotations.delete(((Integer)iter5.next()).intValue());
        }

        // saveAnnotations covers every page, so pages dropped from the map are written with a null
        // array.
        if (haveToSync) {
            Log.d("Ralralio", "Save annotations");
            saveAnnotations(doc, annotations);
        }
        // The balloon flag marks local annotation changes and reaches receivers through the
        // broadcast in syncBook.
        if (modified) {
            syncState.addFlag("balloon");
        }
        return remoteModified;
    }

    /**
     * Merges EPUB chapter bookmarks, with one server entry per spine file matched by path, and
     * returns true when the server was updated. A newer server entry replaces the chapter's
     * fragments; a newer local state is uploaded joined by spaces. A chapter the server lacks is
     * uploaded when its bookmarks changed at or after the last sync mark; otherwise its bookmarks
     * are cleared locally and its existing time is kept. Chapters with no bookmarks and no server
     * entry are left alone.
     */
    private static boolean syncBookmarks(StoreApi storeApi, EpubDocument doc, List serverItems, SyncState syncState) {
        boolean modified = false;
        boolean altered = false;
        ChapterPages spineItems[] = doc.spineItems;

        for(int i = 0; i < spineItems.length; i++) {
            Map item = findEntry(serverItems, "path", spineItems[i].fileName);
            if (item != null) {
                long serverModif = ((Date)item.get("modified")).getTime();
                long localModif = syncState.resolveOffset(doc.getBookmarkModifiedTime(i));
                int relationship = compareTimes(serverModif, localModif);
                if (relationship > 0) {
                    try {
                        Map details = storeApi.getEpubBookmarkDetails(item);
                        long detailModif = ((Date)details.get("modified")).getTime();
                        String value = (String)details.get("fragments");
                        if (value != null) {
                            // The fragments arrive as one space-separated string. A null value
                            // leaves the chapter unchanged and sets no flag.
                            doc.setBookmarks(i, StringUtils.split(value), Long.valueOf(-detailModif));
                            altered = true;
                        }
                    } catch (Throwable e) {
                        syncState.recordError(e);
                    }
                } else if (relationship < 0) {
                    String fragments = StringUtils.join(doc.getBookmarks(i), ' ');
                    try {
                        storeApi.updateEpubBookmarksEx(spineItems[i].fileName, syncState.bookTitle, fragments, new Date(localModif));
                        doc.setBookmarkModifiedTime(i, -localModif);
                        modified = true;
                    } catch (Throwable e) {
                        syncState.recordError(e);
                    }
                }
            } else {
                String fragments[] = doc.getBookmarks(i);
                if (fragments != null && fragments.length > 0) {
                    long lastModif = doc.getBookmarkModifiedTime(i);
                    // A negated time from an earlier sync is below the mark, so such bookmarks
                    // count as deleted on the server.
                    if (lastModif >= syncState.serverTimestamp) {
                        try {
                            long localModif;
                            if (lastModif != 0L)
                                localModif = syncState.resolveOffset(lastModif);
                            else
                                localModif = syncState.serverBytes;
                            String packed = StringUtils.join(fragments, ' ');
                            storeApi.updateEpubBookmarksEx(spineItems[i].fileName, syncState.bookTitle, packed, new Date(localModif));
                            doc.setBookmarkModifiedTime(i, -localModif);
                            modified = true;
                        } catch (Throwable e) {
                            syncState.recordError(e);
                        }
                    } else {
                        doc.setBookmarks(i, null, Long.valueOf(lastModif));
                        altered = true;
                    }
                }
            }
        }

        // The bookmark flag is raised only for local changes; uploads are reported through the
        // return value.
        if (altered)
            syncState.addFlag("bookmark");
        return modified;
    }

    /**
     * IBK merge of page bookmarks and overlay drawings. For each server page entry whose name is
     * in pageIndexMap, both are settled by time; then every page the server did not mention is
     * uploaded or cleared by the last sync mark. Returns true when the server was updated and sets
     * the bookmark and graphic flags for local changes. bookmarkPages is searched with
     * Arrays.binarySearch, so it must be sorted ascending for the results to hold.
     */
    private static boolean syncPageStates(StoreApi api, IBKDocument doc, List pages, SyncState syncState) {
        int bookmarkedPages[];
        bookmarkedPages = doc.bookmarkPages;

        Map page;
        HashSet pageList = new HashSet();
        HashSet drawings = new HashSet();
        boolean remoteModified = false;
        boolean localModified = false;
        boolean syncNeeded = false;

        int i,k;
        for(Iterator iter = pages.iterator(); iter.hasNext(); ) {
            page = (Map)iter.next();
            String pageId = (String)page.get("page");
            Integer pageIndex = (Integer)syncState.pageIndexMap.get(pageId);
            if(pageIndex != null) {
                pageList.add(pageIndex);
                boolean serverBookmark = ((Boolean)page.get("bookmarked")).booleanValue();

                // found is true when the page is in the local bookmarkPages array.
                boolean found = Arrays.binarySearch(bookmarkedPages, pageIndex) >= 0;

                // Times are compared only when the two bookmark states differ; equal states need
                // no transfer even if their times do not match.
                if(serverBookmark != found) {
                    long serverBookmarkModif = ((Date)page.get("modified")).getTime();
                    long localModif = syncState.resolveOffset(doc.getBookmarkModifTime(pageIndex));
                    int relationship = compareTimes(serverBookmarkModif, localModif);
                    if(relationship > 0) {
                        if(serverBookmark)
                            doc.addBookmark(pageIndex, Long.valueOf(-serverBookmarkModif));
                        else
                            doc.removeBookmarkWithTime(pageIndex, Long.valueOf(-serverBookmarkModif));

                        syncNeeded = true;
                    } else if(relationship < 0)
                        try {
                            api.updatePageState(pageId, syncState.bookTitle, new Date(localModif), toMap(new Object[] {
                                    "bookmarked", Boolean.valueOf(found)
                            }));
                            doc.setBookmarkModifTime(pageIndex, -localModif);
                            remoteModified = true;
                        } catch (Throwable e) {
                            syncState.recordError(e);
                        }
                }
                // Pages that have an overlay time on the server are recorded in drawings, so the
                // second loop does not treat them as missing from the server.
                Date date = (Date)page.get("overlaymodif");
                if(date != null) {
                    drawings.add(pageIndex);
                    long serverDrawingModif = date.getTime();
                    long localModif = syncState.resolveOffset(doc.getDrawingModifTime(pageIndex));
                    int relationship = compareTimes(serverDrawingModif, localModif);
                    if(relationship > 0) {
                        try {
                            Map pageDetails = api.getPageDetails(page);
                            Date remoteModif = (Date)pageDetails.get("overlaymodif");
                            // A missing overlaymodif in the details is stored as time 0. An empty
                            // or missing overlayVector clears the local drawing.
                            long drawingModif = remoteModif != null ? remoteModif.getTime() : 0L;
                            String vg = (String)pageDetails.get("overlayVector");
                            if(vg != null && !vg.isEmpty())
                                doc.setDrawing(pageIndex, vg.getBytes(), Long.valueOf(-drawingModif));
                            else
                                doc.setDrawing(pageIndex, null, Long.valueOf(-drawingModif));
                            localModified = true;
                        } catch (Throwable e) {
                            syncState.recordError(e);
                        }
                        continue;
                    }
                    if(relationship < 0) {
                        try {
                            byte drawing[] = doc.getDrawing(pageIndex);
                            // A page with no local drawing uploads an empty string.
                            String vg = drawing != null ? new String(drawing) : "";
                            api.updatePageState(pageId, syncState.bookTitle, new Date(localModif), toMap(new Object[] {
                                    "overlayVector", vg
                            }));
                            doc.setDrawingModifTime(pageIndex, -localModif);
                            remoteModified = true;
                        } catch (Throwable e) {
                            syncState.recordError(e);
                        }
                    }
                }
            }
        }

        // Second loop over all pages, for pages the server entries did not cover, using the same
        // rule as unmatched annotations.
        k = doc.getPageCount();
        for(i = 0; i < k; i++) {
            if(!pageList.contains(Integer.valueOf(i))) {
                // serverBookmarked is true when i is in the local bookmarkPages array.
                boolean serverBookmarked = Arrays.binarySearch(bookmarkedPages, i) >= 0;
                if(serverBookmarked) {
                    long localModif = doc.getBookmarkModifTime(i);
                    // A bookmark changed at or after the last sync mark is pushed up. An older
                    // one, including one already synced and stored negated, is treated as deleted
                    // on the server and removed locally with its time unchanged.
                    if(localModif >= syncState.serverTimestamp) {
                        try {
                            long serverModif;
                            if(localModif != 0L)
                                serverModif = syncState.resolveOffset(localModif);
                            else
                                serverModif = syncState.serverBytes;

                            api.updatePageState(doc.getPageName(i), syncState.bookTitle, new Date(serverModif), toMap(new Object[] {
                                    "bookmarked", Boolean.valueOf(true)
                            }));
                            doc.setBookmarkModifTime(i, -serverModif);
                            remoteModified = true;
                        } catch (Throwable e) {
                            syncState.recordError(e);
                        }
                    } else {
                        doc.removeBookmarkWithTime(i, Long.valueOf(localModif));
                        syncNeeded = true;
                    }
                }
            }

            if(!drawings.contains(Integer.valueOf(i))) {
                byte drawing[] = doc.getDrawing(i);
                if(drawing != null && drawing.length > 0) {
                    long localModif = doc.getDrawingModifTime(i);
                    // The same rule applies to drawings: a non-empty drawing older than the mark
                    // is cleared locally, and a newer one is uploaded.
                    if(localModif >= syncState.serverTimestamp) {
                        try {
                            long serverModif;
                            if(localModif != 0L)
                                serverModif = syncState.resolveOffset(localModif);
                            else
                                serverModif = syncState.serverBytes;

                            api.updatePageState(doc.getPageName(i), syncState.bookTitle, new Date(serverModif), toMap(new Object[] {
                                    "overlayVector", new String(drawing)
                            }));
                            doc.setDrawingModifTime(i, -serverModif);
                            remoteModified = true;
                        } catch (Throwable e) {
                            syncState.recordError(e);
                        }
                    } else {
                        doc.setDrawing(i, null, Long.valueOf(localModif));
                        localModified = true;
                    }
                }
            }
        }

        if(syncNeeded)
            syncState.addFlag("bookmark");

        if(localModified)
            syncState.addFlag("graphic");

        return remoteModified;
    }

    /**
     * Asks the store to forget a registered bundle copy. It returns false after reporting any
     * failure through StoreService.toRemoteError, so callers can queue the id to try again.
     */
    private static boolean unregisterBundle(StoreApi api, String bundleCopyId) {
        try {
            api.unregisterBundleCopy(bundleCopyId);
            return true;
        } catch(Throwable e) {
            StoreService.toRemoteError("unregisterBundleCopy", e);
            return false;
        }
    }

    /**
     * Combines the user's SyncEnabled.cloud preference with the downloaded-and-syncable check. The
     * cloud_sync_enabled resource is not consulted.
     */
    public static boolean isSyncEnabledFor(String bundleId, File plugin) {
        return PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance()).getBoolean("SyncEnabled.cloud", false) &&
                isDownloadedSyncable(bundleId, plugin);
    }

    /**
     * Same search as findEntry, but it returns the position, which syncAnnotations uses to remove
     * the matched entry. Returns -1 when nothing matches.
     */
    private static int indexOfEntry(List list, String key, String value) {
        int i = 0;

        for(Iterator iter = list.iterator(); iter.hasNext();) {
            if(value.equals(((Map)iter.next()).get(key)))
                return i;
            i++;
        }
        return -1;
    }

    /**
     * Runs one full sync of a single open document. It first retries the unregistrations queued in
     * DeletedBundleCopies, then reads the server clock and the book's stored ids and sync marks
     * into a SyncState. A book without ids is registered first; otherwise the server's
     * last-modified times decide whether the last page and the notes need checking. The last page
     * is merged next, followed by up to two passes over bookmarks, highlights, page states and
     * annotations. Every outcome, including a thrown error, ends with the BOOK_SYNCHRONIZED local
     * broadcast.
     */
    private static void syncBook(Document doc) {
        List serverItems;
        long localModif;

        SyncState syncState = new SyncState();
        try {
            StoreApi api = StoreService.createApi();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance());
            String pending[] = StringUtils.split(prefs.getString("DeletedBundleCopies", ""));

            // Ids that fail again are written back so a later run retries them. When all of them
            // succeed, the key is removed.
            if (pending.length > 0) {
                String failed[] = null;
                String copyId;
                for (Iterator iter = Arrays.asList(pending).iterator(); iter.hasNext(); ) {
                    copyId = (String) iter.next();
                    if (!unregisterBundle(api, copyId)) {
                        failed = (String[]) ArrayUtils.add(failed, copyId);
                    }
                }
                if (failed != null) {
                    prefs.edit().putString("DeletedBundleCopies", StringUtils.join(failed, ' ')).commit();
                } else {
                    prefs.edit().remove("DeletedBundleCopies").commit();
                }
            }

            SharedPreferences basePrefs = doc.getPreferences();
            SharedPreferences notesPrefs = doc.getSyncPreferences();
            // tictoc supplies the server's current time, and timeOffset is its difference from the
            // device clock. For example, the offset is 1500 when the server reads 101500 and the
            // device reads 100000.
            syncState.localTimestamp = api.tictoc().getTime();
            syncState.timeOffset = syncState.localTimestamp - System.currentTimeMillis();
            syncState.bookId = basePrefs.getString("BundleCopyId.cloud", null);
            syncState.bookTitle = notesPrefs.getString("NoteColId.cloud", null);
            // lastSyncedTime is the server's notes modification time seen at the last sync, and
            // serverTimestamp is the device time recorded when that sync finished. Both are 0
            // before the first sync.
            syncState.lastSyncedTime = notesPrefs.getLong("RemoteNoteModif.cloud", 0L);
            syncState.serverTimestamp = notesPrefs.getLong("LastSync.cloud", 0L);
            // Fallback stamp for items whose modification time is 0: 2000 ms before the server's
            // current time.
            syncState.serverBytes = syncState.localTimestamp - 2000L;

            boolean checkBookmarks = true, checkAnnotations;
            long serverModif;

            if (syncState.bookId != null &&
                syncState.bookTitle != null) {
                try {
                    Map map1 = api.getNoteCollectionLastModif(syncState.bookTitle);
                    serverModif = ((Date)map1.get("bundle")).getTime();
                    localModif = basePrefs.getLong("BookStateModif.viewer", 0L);

                    // checkBookmarks controls the last-page step and is false only when the
                    // server's bundle time matches the resolved stored page time within 10 ms. The
                    // notes are checked when the server's note time moved since the last sync, or
                    // when ModifTime is at or after the last sync mark.
                    checkBookmarks =  compareTimes(serverModif, syncState.resolveOffset(localModif)) != 0;
                    checkAnnotations = compareTimes(((Date)map1.get("note")).getTime(), syncState.lastSyncedTime) != 0 ||
                            notesPrefs.getLong("ModifTime", 0L) >= syncState.serverTimestamp;
                } catch (Throwable e) {
                    // Any failure here forces the notes check. checkBookmarks keeps true unless it
                    // was already computed before the failure.
                    Log.wtf("Ralralio", e);
                    checkAnnotations = true;
                }
            } else {
                // First sync of this copy: register it with the store and keep the returned copy
                // id and note collection id in the book's two preference files. Both checks then
                // run. A null expiration date is left out by toMap.
                Map bundleCopy = api.registerBundleCopy(toMap(new Object[] {
                        "bundleid", doc.getBundleId(), "acquired", new Date(),
                        "expire", doc.getExpirationDate()
                }));
                syncState.bookId = (String)bundleCopy.get("id");
                syncState.bookTitle = (String)bundleCopy.get("notecolid");
                basePrefs.edit().putString("BundleCopyId.cloud", syncState.bookId).commit();
                notesPrefs.edit().putString("NoteColId.cloud", syncState.bookTitle).commit();
                checkBookmarks = true;
                checkAnnotations = true;
            }

            if(checkBookmarks) {
                boolean processed = false;
                try {
                    Map atts = api.getBundleCopyDetails(toMap(new Object[] {
                            "id", syncState.bookId
                    }));
                    // The stored page is turned into the form the server compares: an EPUB link's
                    // string form, or the page name for any other link type. A value that does not
                    // parse is compared and sent as stored.
                    String localPage = basePrefs.getString("LastViewedPage.viewer", null);
                    if(localPage != null) {
                        StringConvertibleLink link = HyperlinkParser.fromString(localPage);
                        if(link != null) {
                            if(link instanceof EPUBLink)
                                localPage = link.toString();
                            else
                                localPage = doc.getPageNameForLink(link);
                        }
                    }

                    String serverPage = (String)atts.get("last_page");
                    serverModif = ((Date)atts.get("modified")).getTime();
                    if(localPage != null) {
                        SharedPreferences statePrefs = doc.getPreferences();
                        localModif = syncState.resolveOffset(statePrefs.getLong("BookStateModif.viewer", 0L));
                        int timeDiff = compareTimes(serverModif, localModif);

                        // The server page wins only when it differs and is newer; the same page
                        // needs nothing. A missing or empty server page, or a different page that
                        // is older, causes the local page to be uploaded. For example, with a
                        // server time of 5000, a local time of 6000 and different pages, timeDiff
                        // is -1 and the local page is sent.
                        if(serverPage != null && !serverPage.isEmpty() &&
                                (serverPage.equals(localPage) || timeDiff >= 0)) {
                            if(!serverPage.equals(localPage) && timeDiff > 0)
                                processed = applyLastPage(doc, serverPage, syncState, serverModif);
                            else
                                processed = false;
                        } else
                        try {
                            api.updateBundleCopy(syncState.bookId, new Date(localModif), toMap(new Object[] {
                                    "last_page", localPage
                            }));
                            // The uploaded time is stored negated, as after every other upload.
                            statePrefs.edit().putLong("BookStateModif.viewer", -localModif).commit();
                            processed = false;
                        } catch (Throwable e) {
                            syncState.recordError(e);
                            processed = false;
                        }
                    } else if(serverPage != null && !serverPage.isEmpty()) {
                        processed = applyLastPage(doc, serverPage, syncState, serverModif);
                    }
                    if(processed)
                        syncState.addFlag("state");
                } catch (Throwable e) {
                    syncState.recordError(e);
                }
            }
            if(checkAnnotations) {
                // A second pass runs when the remote side was modified
                int passes = 1;
                syncState.buildPageIndex(doc);
                ArrayList emptyList = new ArrayList();
                // passes is reread at each loop test, so raising it to 2 during the first pass
                // adds exactly one more pass. Raising it again during the second pass adds
                // nothing.
                for(int i = 0; i < passes; i++) {
                    Map remoteAnnotations = api.getAnnotations(syncState.bookTitle);
                    // localBytes records the device time just after the fetch and becomes the new
                    // last sync mark, so local changes stamped after this moment count as unsynced
                    // next time.
                    syncState.localBytes = System.currentTimeMillis();
                    if(doc.getFormat() == Format.IBK) {
                        serverItems = (List)remoteAnnotations.get("pages");
                        // A missing list is treated as the server having none of that kind, which
                        // sends every qualifying local item down the unmatched path.
                        if(serverItems == null)
                            serverItems = emptyList;
                        if(syncPageStates(api, (IBKDocument)doc, serverItems, syncState))
                            passes = 2;
                    } else if(doc.getFormat() == Format.EPUB) {
                        serverItems = (List)remoteAnnotations.get("bookmarks");
                        if(serverItems == null)
                            serverItems = emptyList;
                        if(syncBookmarks(api, (EpubDocument)doc, serverItems, syncState))
                            passes = 2;

                        serverItems = (List)remoteAnnotations.get("highlights");
                        if(serverItems == null)
                            serverItems = new ArrayList();
                        if(syncHighlights(api, (EpubDocument)doc, serverItems, syncState))
                            passes = 2;
                    }
                    serverItems = (List)remoteAnnotations.get("annots");
                    if(serverItems == null)
                        serverItems = emptyList;
                    if(syncAnnotations(api, doc, serverItems, syncState))
                        passes = 2;

                    serverItems = (List)remoteAnnotations.get("dactylos");
                    // After each pass the server's modified time and the new mark are saved.
                    // ModifTime is raised to at least 100 ms before the mark; with a mark of 50000
                    // it becomes at least 49900, so an older stored value no longer triggers the
                    // notes check by itself.
                    serverModif = ((Date)remoteAnnotations.get("modified")).getTime();
                    syncState.lastSyncedTime = serverModif;
                    syncState.serverTimestamp = syncState.localBytes;
                    long localModif1 = Math.max(notesPrefs.getLong("ModifTime", 0L), syncState.serverTimestamp - 100L);
                    notesPrefs.edit().putLong("RemoteNoteModif.cloud", serverModif).putLong("LastSync.cloud", syncState.serverTimestamp).putLong("ModifTime", localModif1).commit();
                }
            }
        } catch (Throwable e) {
            syncState.recordError(e);
            // Fall through to broadcast below
        }
        String bundleId = doc.getBundleId();
        // Receivers get the bundle id, the flags collected during the run and, when an error was
        // recorded, its message.
        Intent intent = new Intent("BookSyncService.BOOK_SYNCHRONIZED");
        intent.putExtra("bundleid", bundleId);
        intent.putExtra("changed", syncState.flags);
        if(syncState.errorMessage != null) {
            intent.putExtra("error", syncState.errorMessage);
        }
        LocalBroadcastManager.getInstance(Ralralio.getInstance()).sendBroadcast(intent);
    }

    /**
     * Applies the syncBookmarks rules to EPUB highlight ranges for each spine file. Newer server
     * ranges replace the local ones, newer local ranges are uploaded joined by spaces, and a
     * chapter missing on the server is uploaded or cleared depending on the last sync mark.
     * Returns true when the server changed; local changes set the highlight flag.
     */
    private static boolean syncHighlights(StoreApi storeApi, EpubDocument doc, List serverItems,
                                          SyncState syncState) {
        boolean changesServer = false;
        boolean changesLocal = false;
        ChapterPages spineItems[] = doc.spineItems;
        for(int i = 0; i < spineItems.length; i++) {
            Map item = findEntry(serverItems, "path", spineItems[i].fileName);
            if(item != null) {
                long serverModif = ((Date)item.get("modified")).getTime();
                long localModif = syncState.resolveOffset(doc.getHighlightModifiedTime(i));
                int relationship = compareTimes(serverModif, localModif);
                if(relationship > 0) {
                    try {
                        Map itemDetails = storeApi.getEpubHighlightDetails(item);
                        long detailModif = ((Date)itemDetails.get("modified")).getTime();
                        String value = (String)itemDetails.get("ranges");
                        if(value != null) {
                            doc.setHighlights(i, StringUtils.split(value), Long.valueOf(-detailModif));
                            changesLocal = true;
                        }
                    } catch (Throwable e) {
                        syncState.recordError(e);
                    }
                } else if(relationship < 0) {
                    String highlights = StringUtils.join(doc.getHighlights(i), ' ');
                    try {
                        storeApi.updateEpubHighlights(spineItems[i].fileName, syncState.bookTitle, highlights, new Date(localModif));
                        doc.setHighlightModifiedTime(i, -localModif);
                        changesServer = true;
                    } catch (Throwable e) {
                        syncState.recordError(e);
                    }
                }
            } else {
                String highlights[] = doc.getHighlights(i);
                if(highlights != null && highlights.length > 0) {
                    long modif = doc.getHighlightModifiedTime(i);
                    if(modif >= syncState.serverTimestamp) {
                        try {
                            long serverModif;
                            if(modif != 0L)
                                serverModif = syncState.resolveOffset(modif);
                            else
                                serverModif = syncState.serverBytes;

                            String packed = StringUtils.join(highlights, ' ');
                            storeApi.updateEpubHighlights(spineItems[i].fileName, syncState.bookTitle, packed, new Date(serverModif));
                            doc.setHighlightModifiedTime(i, -serverModif);
                            changesServer = true;
                        } catch (Throwable e) {
                            syncState.recordError(e);
                        }
                    } else {
                        doc.setHighlights(i, null, Long.valueOf(modif));
                        changesLocal = true;
                    }
                }
            }
        }

        if(changesLocal)
            syncState.addFlag("highlight");

        return changesServer;
    }

    /**
     * Check used by isSyncEnabledFor: the install must be downloaded and the detected format must
     * be IBK or EPUB.
     */
    static boolean isDownloadedSyncable(String bundleId, File plugin) {
        if(InstallMedia.getInstallType(bundleId, plugin) == InstallMedia.Type.DOWNLOADED) {
            return isSyncableFormat(DocumentFactory.detectFormat(plugin));
        } else {
            return false;
        }
    }

    /**
     * Starts a sync of one book when the preference, login and network checks pass and
     * LastSyncRequest in the book's preferences is at least 10 seconds old. For example, a request
     * made 4000 ms ago makes this return at once. This method only reads LastSyncRequest.
     */
    public static void scheduleSync(String bundleId, File plugin) {
        if(isSyncEnabledFor(bundleId, plugin) &&
                StoreService.isLoggedIn() &&
                Ralralio.getInstance().isNetworkAvailable()) {
            SharedPreferences docPrefs = DocPreferences.openDocPrefs(bundleId);
            long lastRequest = docPrefs.getLong("LastSyncRequest", 0L);
            if(System.currentTimeMillis() - lastRequest < 10000L) {
                return;
            }
            BookSyncTask task = new BookSyncTask(bundleId, docPrefs, plugin);
            Ralralio.executeTask(task, new Void[0]);
        }
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time. SYNC_BOOK opens each path in
     * bookPaths, syncs the book and closes it. UNREGISTER_BOOK drops the book's cloud copy id and
     * queues the id for a later attempt when the store cannot be reached.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        if(action.equals("BookSyncService.SYNC_BOOK")) {
            String bookPaths[] = intent.getStringArrayExtra("bookPaths");
            if(bookPaths != null) {
                for (String path : bookPaths) {
                    File f = new File(path);
                    // A path whose book cannot be opened is logged and skipped, and the remaining
                    // paths are still processed.
                    Document doc = DocumentFactory.openDocument(f);
                    if (doc != null) {
                        syncBook(doc);
                        doc.close();
                    } else {
                        Log.e("Ralralio", (new StringBuilder())
                                .append("Error loading book: ").append(path).toString());
                    }
                }
            } else {
                Log.e("Ralralio", "Synchronize request ignore due to missing bookPaths paramater");
            }
        } else {
            if(action.equals("BookSyncService.UNREGISTER_BOOK")) {
                String bundleId = intent.getStringExtra("bundleid");
                if(bundleId != null) {
                    SharedPreferences prefs = DocPreferences.openDocPrefs(bundleId);
                    String cloudId = prefs.getString("BundleCopyId.cloud", null);
                    if(cloudId != null) {
                        StoreApi storeApi = StoreService.createApi();
                        if(!unregisterBundle(storeApi, cloudId)) {
                            // Offline or refused: syncBook retries it
                            SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance());
                            // The id is appended after a space. StringUtils.split in syncBook
                            // ignores the leading space, so " abc" reads back as the single id
                            // abc.
                            defaults.edit().putString("DeletedBundleCopies", defaults.getString("DeletedBundleCopies", "") + " " + cloudId).commit();
                        }
                        // The local id is removed even when unregistration failed, since that id
                        // now waits in DeletedBundleCopies for syncBook to retry.
                        prefs.edit().remove("BundleCopyId.cloud").commit();
                    } else {
                        Log.w("Ralralio", (new StringBuilder()).append("The book with id '").append(bundleId).append("' was not registered").toString());
                    }
                } else {
                    Log.e("Ralralio", "Unregistration request ignore due to missing bundleid paramater");
                }
            }
        }
    }
}
