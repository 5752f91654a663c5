/*
 * Runs the book library's background jobs one intent at a time on the IntentService worker thread.
 * Static starters build an Intent with an action string and extras for startService, and
 * onHandleIntent dispatches on that string. Download-and-install fetches the main package and any
 * partial update packages, installs them together, then requests thumbnails and a sync. INIT moves
 * books from the older collection file into content provider rows through insertBookRecord, which
 * also reads each book's history.xml. AUTO_CLEAN removes installed books whose clean time has
 * passed, unless they are open or mid-operation.
 */
package com.ralralio.common.library;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.backup.BackupManager;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.ralralio.common.BoolResources;
import com.ralralio.common.Ralralio;
import com.ralralio.common.RalralioBackupAgent;
import com.ralralio.common.StringIds;
import com.ralralio.common.cloud.BookSyncService;
import com.ralralio.common.document.Document;
import com.ralralio.common.document.DocumentInfo;
import com.ralralio.common.document.InstallMedia;
import com.ralralio.common.document.ibk.IBKDocument$ExtraInfo;
import com.ralralio.common.store.ResourceDownloader;
import com.ralralio.common.store.api.StoreApi;
import com.ralralio.common.store.api.StoreService;
import com.ralralio.common.utility.DocPreferences;
import com.ralralio.common.utility.NotificationReceiver;
import com.ralralio.common.utility.TimeUtils;
import com.ralralio.common.utility.ValueParser;
import com.ralralio.common.utility.XmlReader;

import java.io.File;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 书架服务
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class LibraryService extends IntentService {

    /**
     * IntentService uses this name for its worker thread.
     */
    public LibraryService() {
        super("LibraryService");
    }

    /**
     * Set under the service's lock when IMPORT_BOOKS arrives; while it is non-null, later import
     * requests to this instance start nothing.
     */
    Thread importThread;

    /**
     * 自动清理书籍
     */
    public static void startAutoClean() {
        // Built against the application instance, so no Activity context is needed; the clean runs
        // later in autoCleanBooks on the worker thread.
        Intent intent = new Intent(Ralralio.getInstance(), LibraryService.class);
        intent.setAction("Library.AUTO_CLEAN");
        Ralralio.getInstance().startService(intent);
    }

    /**
     * 下载并安装一本书
     * @param bookInfo 书籍信息，需包含 resourceid
     */
    public static void startDownloadAndInstall(Map bookInfo) {
        // Only checks that the key is present; the handler checks again for a null value, since a
        // present key can map to null.
        if (bookInfo.containsKey("resourceid")) {
            Intent intent = new Intent(Ralralio.getInstance(), LibraryService.class);
            intent.setAction("Library.DOWNLOAD_AND_INSTALL");
            // The map must be Serializable at runtime, or this cast throws ClassCastException.
            intent.putExtra("info", (Serializable)bookInfo);
            Ralralio.getInstance().startService(intent);
        } else
            Log.e("Ralralio", "resourceid is required to download package");
    }

    /**
     * forceDownload travels under the extra key "backup", which the UPDATE_BOOK branch reads back
     * with a default of false.
     */
    public static void updateBook(BookItemFull bookItem, boolean forceDownload) {
        Intent intent = new Intent(Ralralio.getInstance(), LibraryService.class);
        intent.setAction("Library.UPDATE_BOOK");
        intent.putExtra("item", bookItem);
        intent.putExtra("backup", forceDownload);
        Ralralio.getInstance().startService(intent);
    }

    /**
     * The REMOVE_BOOK branch does nothing when the bundle id extra is null.
     */
    public static void removeBook(String bundleId) {
        Intent intent = new Intent(Ralralio.getInstance(), LibraryService.class);
        intent.setAction("Library.REMOVE_BOOK");
        intent.putExtra("bundleid", bundleId);
        Ralralio.getInstance().startService(intent);
    }

    /**
     * Shows a progress notification, downloads the main resource, then downloads each listed
     * partial update and installs them all in one call. On success it posts an installed notice,
     * may request thumbnails and schedules a sync; on failure it shows an error message. The
     * progress notification is cancelled in finally on every path once its id is set.
     */
    @SuppressWarnings("unchecked")
    private void handleDownloadAndInstall(Intent intent) {
        Map bookInfo = (Map) intent.getSerializableExtra("info");
        String resId = (String) bookInfo.get("resourceid");
        String title = (String) bookInfo.get("title");
        if (resId == null) {
            Log.e("Ralralio", "Unexpected parameters for ACTION_DOWNLOAD_AND_INSTALL");
            return;
        }
        // An empty title keeps "null" out of the notification and the error messages.
        if (title == null)
            title = "";

        // Left null until set up, so finally cancels only a notification that was actually
        // assigned an id.
        Integer notifyKey = null;
        NotificationManager nm = null;
        try {
            // The same resource id always gives the same notification id, so each progress update
            // from downloadResource replaces one entry instead of adding more.
            notifyKey = resId.hashCode();
            nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this).setTicker(getString(StringIds.download_started))
                    .setSmallIcon(android.R.drawable.stat_sys_download);
            builder.setContentTitle(title);
            builder.setContentText(getString(StringIds.requesting_download));
            // Notifications before Honeycomb require a content intent, so an empty one is
            // supplied.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                Intent p = new Intent();
                builder.setContentIntent(PendingIntent.getActivity(this, 0, p, 0));
            }
            nm.notify(notifyKey, builder.build());

            StoreApi api = StoreService.createApi();
            ResourceDownloader dl = new ResourceDownloader(api);
            String puuid = (String) bookInfo.get("puuid");
            StringBuilder errMsg = new StringBuilder();
            String bundleId;
            // A null result means failure; errMsg is then passed into the download error message
            // below.
            File tmpFile = dl.downloadResource(resId, puuid, builder, notifyKey, errMsg);
            if (tmpFile != null) {
                // Copied so the deserialized intent map is not changed. putAll lets values from
                // the downloader override same-named keys from the caller.
                bookInfo = new HashMap(bookInfo);
                bookInfo.putAll(dl.params);
                File[] partIbks = new File[] { tmpFile };
                BookUpdateRecord[] updates = {};
                // The bundle id may come from the caller or from the downloader's params merged
                // just above.
                bundleId = (String) bookInfo.get("bundleid");
                if (bundleId != null) {
                    Map[] updateInfos = api.getBookUpdateInfo(bundleId);
                    if (updateInfos != null) {
                        // 检查有没有部分更新包可以下载
                        for (int updateIndex = 1; updateIndex < updateInfos.length; updateIndex++) {
                            Map mapUpdate = updateInfos[updateIndex];
                            BookUpdateRecord update = null;
                            String updateVersion = (String)mapUpdate.get("version");
                            Date updateRelDate = (Date)mapUpdate.get("date");
                            String updateResId = (String)mapUpdate.get("resourceid");
                            if (updateVersion != null && updateRelDate != null && updateResId != null) {
                                update = new BookUpdateRecord();
                                update.version = updateVersion;
                                update.releaseDate = updateRelDate;
                                update.resId = updateResId;
                                update.partial = true;
                                update.installed = false;
                                String details = (String)mapUpdate.get("description");
                                if (details != null)
                                    update.details = details;
                            }
                            if (update != null) {
                                // Fresh buffer per part. A part that fails to download is dropped,
                                // and installation goes ahead with what did arrive.
                                errMsg = new StringBuilder();
                                File part = dl.downloadResource(update.resId, puuid, builder, notifyKey, errMsg);
                                if (part != null) {
                                    bookInfo.putAll(dl.params);
                                    // ArrayUtils.add returns a new, longer array. The two arrays
                                    // stay aligned one apart: partIbks[k+1] is the file for
                                    // updates[k].
                                    partIbks = (File[]) org.apache.commons.lang3.ArrayUtils.add(partIbks, part);
                                    updates = (BookUpdateRecord[]) org.apache.commons.lang3.ArrayUtils.add(updates, update);
                                }
                            }
                        }
                    }
                }
                // The same notification id is reused, so the installing text replaces the download
                // progress.
                builder.setContentText(getString(StringIds.book_installing));
                nm.notify(notifyKey, builder.build());
                Document doc = BookInstaller.installFiles(this, partIbks, bookInfo, updates, 0L);
                if (doc != null) {
                    NotificationReceiver.notifyBookInstalled(doc.getTitle(), doc.getDirectory(), doc.getFormat());
                    // 生成页面缩略图用于预览
                    if (doc.getFormat() == Document.Format.IBK && doc.hasFlag(64) &&
                            getResources().getBoolean(BoolResources.enable_page_preview))
                    {
                        ThumbnailService.generateThumbs(doc.getDirectory());
                    }
                    // A sync is scheduled only after a successful install.
                    BookSyncService.scheduleSync(doc.getBundleId(), doc.getDirectory());
                } else {
                    NotificationReceiver.showMessage(1, getString(StringIds.error_install_book, title));
                }
            } else {
                NotificationReceiver.showMessage(1, getString(StringIds.error_download_book, title, errMsg));
            }
        } catch (Exception e) {
            // Any failure is logged, and finally still removes the progress notification.
            Log.wtf("Ralralio", e);
        } finally {
            if (notifyKey != null)
                nm.cancel((int)notifyKey);
        }
    }

    /**
     * Writes one Book row from a DocumentInfo, then BookEx rows for the extra info and BookUpdate
     * rows read from history.xml, each set tied to the new row's id. A missing format defaults to
     * EPUB. The history file is deleted once the inserts return without a RemoteException.
     */
    @SuppressWarnings("unchecked")
    private static void insertBookRecord(DocumentInfo info) {
        Document.Format fmt = (Document.Format)info.m_extra.get("fmt");
        if (fmt == null)
            fmt = Document.Format.EPUB;

        SharedPreferences docPrefs = DocPreferences.openDocPrefs(info.m_bundleId);
        ContentValues values = new ContentValues();
        values.put("BundleID", info.m_bundleId);
        values.put("Location", info.m_dataDir);
        // Stored as the enum ordinal, so reordering Document.Format would change what stored rows
        // mean.
        values.put("Format", fmt.ordinal());
        values.put("Title", info.m_title);
        values.put("Author", info.m_author);
        String publisher = (String)info.getStringExtra("publisher");
        values.put("Publisher", publisher);
        // Per-book preferences supply the download token; it is null when absent.
        values.put("DLToken", docPrefs.getString("DownloadToken.store", null));
        Date expire = info.getDateExtra("expire");
        values.put("Expire", TimeUtils.toUnixSeconds(expire));
        Date expRmd = info.getDateExtra("exprem");
        values.put("ExpRmd", TimeUtils.toUnixSeconds(expRmd));
        Date releaseDate = info.getDateExtra("reldate");
        if (releaseDate != null) {
            // relfmt sets the precision of the Released text: 1 gives yyyy, 2 gives yyyy-MM and 3
            // gives yyyy-MM-dd. A missing or non-Integer value stays 0, and 0 or any other value
            // leaves Released null, as does a missing release date.
            int relfmt = 0;
            Object o = info.m_extra.get("relfmt");
            if (o instanceof Integer) {
                relfmt = (Integer)o;
            }
            String strReleased = null;
            switch (relfmt) {
                case 1:
                {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy", Locale.US);
                    strReleased = sdf.format(releaseDate);
                    break;
                }
                case 2:
                {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM", Locale.US);
                    strReleased = sdf.format(releaseDate);
                    break;
                }
                case 3:
                {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                    strReleased = sdf.format(releaseDate);
                    break;
                }
            }
            values.put("Released", strReleased);
        }

        // Pages arrive as text; a non-numeric value simply leaves NbPages unset.
        String strPages = (String)info.getStringExtra("pages");
        if (strPages != null) {
            try {
                int pages = Integer.parseInt(strPages);
                values.put("NbPages", pages);
            } catch (NumberFormatException ignored) {
            }
        }

        ArrayList<ContentValues> extraValues = new ArrayList<ContentValues>();
        // Casting through Serializable lets the untyped extra be cast to the generic list; the
        // element type is not checked here.
        ArrayList<IBKDocument$ExtraInfo> list = (ArrayList<IBKDocument$ExtraInfo>)(Serializable)info.m_extra.get("extrainfo");
        if (list != null)
        {
            for (IBKDocument$ExtraInfo extra : list)
            {
                ContentValues cvExtra = new ContentValues();
                // Only String, Date and Integer values fill Name and Value. Dates use
                // ValueParser's date format, and Integers their decimal text.
                if (extra.m_value instanceof String)
                {
                    cvExtra.put("Name", extra.m_key);
                    cvExtra.put("Value", (String)extra.m_value);
                }
                else if (extra.m_value instanceof Date)
                {
                    cvExtra.put("Name", extra.m_key);
                    cvExtra.put("Value", ValueParser.dateFormat().format((Date)extra.m_value));
                }
                else if (extra.m_value instanceof Integer)
                {
                    cvExtra.put("Name", extra.m_key);
                    cvExtra.put("Value", extra.m_value.toString());
                }
                extraValues.add(cvExtra);
            }
        }

        // 读取书籍更新记录
        String baseVersion = "1";
        // Version starts at "1". A base_version element replaces it outright, and each update
        // element raises it when compareVersions ranks the update higher. Order therefore matters:
        // a base_version that comes after update elements overwrites the maximum found so far.
        ArrayList<ContentValues> updateValues = new ArrayList<ContentValues>();
        File xmlHistory = new File(info.m_dataDir, "history.xml");
        // Bits 1 and 2 are collected here: a sealed history sets both (3), and the media and
        // format checks below can each set one.
        int flags = 0;
        if (xmlHistory.exists()) {
            try {
                XmlReader xml = XmlReader.fromFile(xmlHistory, false, null);
                // Walks the children of the history element. skipAndNextName moves past the
                // current element before the loop checks the next name.
                if (xml != null && xml.seekElement("history", false)) {
                    String element = xml.nextElementName();
                    while (element != null) {
                        if (element.equals("acquired")) {
                            String dateStr = xml.getAttributeValue("date");
                            // A ParseException on any date ends the rest of the history walk, but
                            // the Book row is still inserted with whatever was read before it.
                            values.put("Acquire", TimeUtils.toUnixSeconds(ValueParser.dateFormat().parse(dateStr)));
                            String provider = xml.getAttributeValue("store");
                            if (!provider.isEmpty())
                                values.put("Provider", provider);
                        } else if (element.equals("base_version")) {
                            baseVersion = xml.getAttributeValue("value");
                        } else if (element.equals("last_update")) {
                            String dateStr = xml.getAttributeValue("date");
                            values.put("Updated", TimeUtils.toUnixSeconds(ValueParser.dateFormat().parse(dateStr)));
                        } else if (element.equals("update")) {
                            ContentValues rec = new ContentValues();
                            String dateStr = xml.getAttributeValue("date");
                            rec.put("RelDate", TimeUtils.toUnixSeconds(ValueParser.dateFormat().parse(dateStr)));
                            String updateVersion = xml.getAttributeValue("version");
                            rec.put("Version", updateVersion);
                            if (BookUpdateRecord.compareVersions(baseVersion, updateVersion) < 0)
                                baseVersion = updateVersion;
                            // Partial is true only when the attribute is exactly "yes".
                            rec.put("Partial", xml.getAttributeValue("partial").equals("yes"));
                            rec.put("Details", xml.getAttributeValue("description"));
                            rec.put("ResID", xml.getAttributeValue("download"));
                            // Updates listed in the history are already applied, unlike the
                            // downloaded records, which start with installed set to false.
                            rec.put("Installed", true);
                            updateValues.add(rec);
                        } else if (element.equals("sealed")) {
                            String strSealed = xml.getAttributeValue("value");
                            if (strSealed.equals("yes"))
                                flags |= 3;
                        }
                        element = xml.skipAndNextName();
                    }
                }
            } catch (ParseException e) {
                Log.wtf("Ralralio", e);
            }
        }

        // Bit 1 is set unless the book was downloaded and is in IBK format; bit 2 is set unless it
        // was downloaded and its format is syncable.
        InstallMedia.Type type = InstallMedia.getInstallTypeByName(info.m_bundleId, info.m_dataDir);
        if (type != InstallMedia.Type.DOWNLOADED || !LibraryUpdater.isIbkFormat(fmt))
            flags |= 1;
        if (type != InstallMedia.Type.DOWNLOADED || !BookSyncService.isSyncableFormat(fmt))
            flags |= 2;
        values.put("Version", baseVersion);
        values.put("Flags", flags);
        // The client is released in finally, even when an insert throws.
        ContentProviderClient cpc = Ralralio.getInstance().getContentResolver().acquireContentProviderClient(DataProvider.getAuthority());
        try {
            Uri uri = cpc.insert(DataProvider.getContentUri("Book"), values);
            if (uri != null) {
                // The new row id is the last path segment of the returned Uri and becomes BookID
                // on every extra and update row.
                long bookId = Long.parseLong(uri.getLastPathSegment());
                if (!extraValues.isEmpty()) {
                    for (int i = 0; i < extraValues.size(); i++) {
                        extraValues.get(i).put("BookID", bookId);
                    }
                    ContentValues[] ea = extraValues.toArray(new ContentValues[extraValues.size()]);
                    cpc.bulkInsert(DataProvider.getContentUri("BookEx"), ea);
                }
                if (!updateValues.isEmpty()) {
                    for (int i = 0; i < updateValues.size(); i++) {
                        updateValues.get(i).put("BookID", bookId);
                    }
                    ContentValues[] ea = updateValues.toArray(new ContentValues[updateValues.size()]);
                    cpc.bulkInsert(DataProvider.getContentUri("BookUpdate"), ea);
                }
            }
            // Reached even when the insert returned no Uri; only a RemoteException skips deleting
            // the history file.
            xmlHistory.delete();
        } catch (RemoteException e) {
            Log.wtf("Ralralio", e);
        } finally {
            cpc.release();
        }
    }

    /**
     * Clears the book's stored state, records the deletion for the backup agent, and dataChanged
     * asks the system to schedule a backup.
     */
    final void deleteBook(BookItem item) {
        Ralralio.getInstance().clearBookState(item.bundleId, item.location, item.format);

        // 通知备份数据变更
        RalralioBackupAgent.markBookDeleted(item.bundleId);
        BackupManager backupMgr = new BackupManager(this);
        backupMgr.dataChanged();
    }

    /**
     * 清理已到自动清理时间的书籍
     */
    private void autoCleanBooks() {
        // Everything is caught as Throwable, so a failure only ends this cleaning pass and is
        // logged.
        try {
            ContentProviderClient cpc = getContentResolver().acquireContentProviderClient(DataProvider.getAuthority());
            Cursor cur = null;
            try {
                // Selects installed rows (InstState 1) whose AutoClean value is below
                // TimeUtils.now(), so both must use the same time unit.
                String[] where = { "InstState=1 AND AutoClean<?" };
                String tsNow = String.valueOf(TimeUtils.now());
                String[] whereArgs = new String[] { tsNow };
                String[] projection = BookItem.getColumnNames();
                cur = cpc.query(DataProvider.getContentUri("Book"), projection, where[0], whereArgs, null);
                if (cur != null) {
                    int[] indexes = BookItem.getColumnIndexes(cur, projection);
                    while (cur.moveToNext()) {
                        BookItem item = BookItem.fromCursor(cur, indexes);
                        String bundleId = item.bundleId;
                        File dataDir = item.location;
                        SharedPreferences docPrefs = DocPreferences.openDocPrefs(bundleId);
                        String opName = "form";
                        // A "form" operation counts as in progress when it is queued with neither
                        // a success nor a failure marker. For example, Queued.form together with
                        // Failed.form is not in progress, so the book can be cleaned.
                        boolean inProgress = docPrefs.contains("Queued." + opName) && !docPrefs.contains("Succeed." + opName) && !docPrefs.contains("Failed." + opName);
                        // Books whose directory is currently open are also kept.
                        boolean shouldClear = !inProgress && !Ralralio.getInstance().openedBookPaths.containsKey(dataDir.getAbsolutePath());
                        if (shouldClear) {
                            // The book's state is cleared before its row is deleted, so a failed
                            // delete leaves a row for a later pass to retry.
                            deleteBook(item);
                            cpc.delete(DataProvider.getItemUri("Book", item.bookId), null, null);
                        }
                    }
                }
            } finally {
                TimeUtils.closeCursor(cur);
                cpc.release();
            }
        } catch (Throwable e) {
            Log.wtf("Ralralio", e);
        }
    }

    /**
     * Runs on the worker thread, one intent at a time. Actions that match none of the branches are
     * ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        if (action.equals("Library.INIT")) {
            // 此操作将处理遗留下来的书籍数据录入数据库中（初始化）
            BookCollection collection = BookCollection.load();
            // When load returns null there is nothing to migrate and the file is left alone.
            if (collection != null) {
                ArrayList<DocumentInfo> books = new ArrayList<>();
                for (BookCollection.BookSection section : collection.m_Items)
                    for (DocumentInfo info : section.m_Books)
                        books.add(info);
                // Books are flattened across all sections and then reversed, so inserts run from
                // the last book of the last section back to the first.
                Collections.reverse(books);
                for (DocumentInfo info : books)
                    insertBookRecord(info);
                // Deleted after every insert has been attempted; insertBookRecord logs its own
                // RemoteException, so the file is removed either way.
                BookCollection.getLibraryFile().delete();
            }
        } else if (action.equals("Library.IMPORT_BOOKS")) {
            // The "external" extra controls whether the import thread checks for removed books.
            boolean checkRemovedBooks = intent.getBooleanExtra("external", false);
            synchronized (this) {
                if (importThread == null) {
                    importThread = new BookImportThread(this, checkRemovedBooks);
                    importThread.setPriority(Thread.NORM_PRIORITY);
                    importThread.start();
                }
            }
        } else if (action.equals("Library.DOWNLOAD_AND_INSTALL")) {
            handleDownloadAndInstall(intent);
        } else if (action.equals("Library.UPDATE_BOOK")) {
            // Update records are queried and the client is released before installUpdates runs.
            // Installation happens only when there is at least one record.
            BookItemFull bookItem = intent.getParcelableExtra("item");
            boolean forceDownload = intent.getBooleanExtra("backup", false);
            if (bookItem != null) {
                ContentProviderClient cpc = getContentResolver().acquireContentProviderClient(DataProvider.getAuthority());
                BookUpdateRecord[] updates = null;
                try {
                    updates = DataProvider.queryBookUpdates(bookItem.bookId, cpc, false);
                } finally {
                    cpc.release();
                }
                if (updates != null && updates.length > 0)
                    LibraryUpdater.installUpdates(this, bookItem, updates, forceDownload);
            }
        } else if (action.equals("Library.REMOVE_BOOK")) {
            String bundleId = intent.getStringExtra("bundleid");
            if (bundleId != null) {
                // The bundle id is handed to an AddBookTask run through Ralralio.executeTask.
                AddBookTask task = new AddBookTask(this);
                Ralralio.executeTask(task, new String[] { bundleId });
            }
        } else if (action.equals("Library.AUTO_CLEAN")) {
            autoCleanBooks();
        }
    }
}
