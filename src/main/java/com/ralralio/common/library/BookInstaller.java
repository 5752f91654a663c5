/*
 * Installs books into the library directory from downloaded files, bundled assets or external
 * storage. Every route ends in installFromSources. It copies or unzips the sources into a folder
 * named by the bundle id, writes any DRM descriptor and builds the index for the format. It then
 * calls addDocumentToCollection, which opens the book and writes its DataProvider Book row
 * together with the BookEx and BookUpdate rows. A "_PartialInstall_" marker file stays in the
 * folder until the install succeeds, and isInstalled uses it to tell complete installs from
 * interrupted ones.
 */
package com.ralralio.common.library;

import android.annotation.TargetApi;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ralralio.common.Ralralio;
import com.ralralio.common.RalralioBackupAgent;
import com.ralralio.common.cloud.BookSyncService;
import com.ralralio.common.document.Document;
import com.ralralio.common.document.DocumentFactory;
import com.ralralio.common.document.InstallMedia;
import com.ralralio.common.document.NameValuePair;
import com.ralralio.common.document.epub.EpubDocument;
import com.ralralio.common.document.html.HtmlDocument;
import com.ralralio.common.document.ibk.IBKDocument;
import com.ralralio.common.store.PublicationUtils;
import com.ralralio.common.utility.FileUtils;
import com.ralralio.common.utility.ServerClock;
import com.ralralio.common.utility.TimeUtils;
import com.ralralio.common.utility.UrlIntents;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;

public final class BookInstaller
{

    /**
     * Opens the installed folder and returns null if it is not a readable document. It labels the
     * install medium and stores a digest of the server clock id and bundle id in the document's
     * own preferences, then writes the database record. Any exception or a false result from
     * insertBookRecord also gives null, and installFromSources then deletes the folder.
     */
    private static Document addDocumentToCollection(Context context, File file, Map map, BookUpdateRecord abookupdaterecord[], InstallMedia.Type type, long l)
    {
        Document document = DocumentFactory.openDocument(file);
        if(document == null)
        {
            return null;
        }
        String s;
        // DOWNLOADED maps to "store", BUILTIN to "builtin" and SDCARD to "sdcard"; any other media
        // type is stored as an empty label.
        if(type == InstallMedia.Type.DOWNLOADED)
        {
            s = "store";
        } else
        {
            if(type == InstallMedia.Type.BUILTIN)
            {
                s = "builtin";
            } else
            if(type == InstallMedia.Type.SDCARD)
            {
                s = "sdcard";
            } else
            {
                s = "";
            }
        }
        document.getPreferences().edit().putString("InstallMedia", s).commit();
        document.getPreferences().edit().putString("LastClck.drm", UrlIntents.digest(ServerClock.getInstance().id, document.getBundleId())).commit();
        // The backup agent's deleted flag for this bundle id is cleared before the book row is
        // written.
        RalralioBackupAgent.clearBookDeletedFlag(document.getBundleId());
        try
        {
            if(!insertBookRecord(context, document, map, abookupdaterecord, type, l))
            {
                document = null;
            }
        }
        catch(Exception exception)
        {
            Log.e("Ralralio", "Cannot add book to collection");
            document = null;
        }
        return document;
    }

    /**
     * The string s is both the bundle id and the folder name under the library directory. The map
     * carries metadata, and l is an existing Book row id to update, or 0 to insert a new row. The
     * result is null on an empty source array, an unknown format, a failed copy or index build, or
     * a failed record write.
     */
    private static Document installFromSources(Context context, InstallSource ainstallsource[], String s, Map map, BookUpdateRecord abookupdaterecord[], InstallMedia.Type type, long l)
    {
        if(ainstallsource.length <= 0)
        {
            return null;
        }
        // Only the first source's extension picks the format for all sources. For example,
        // "book.epub" gives EPUB, while "x.pdf", "x.nbk" and "x.ibk" all give IBK.
        String extension = FileUtils.getExtension(ainstallsource[0].file.getPath());
        Document.Format format;
        if(extension.equals("epub"))
        {
            format = Document.Format.EPUB;
        } else
        if(extension.equals("ibk") || extension.equals("nbk") || extension.equals("pdf"))
        {
            format = Document.Format.IBK;
        } else
        if(extension.equals("html") || extension.equals("htm") || extension.equals("htmz"))
        {
            format = Document.Format.HTML;
        } else
        {
            format = Document.Format.UNKNOWN;
        }
        // An unknown extension returns before any folder is created or deleted.
        if(format == Document.Format.UNKNOWN)
        {
            Log.e("Ralralio", (new StringBuilder()).append("Type de fichier inconnu: ").append(extension).toString());
            return null;
        }
        // Single-file sources are copied under this name instead of being unzipped
        String fileName = null;
        // A pdf is copied whole as "<bundle id>.pdf" (bundle "abc" gives "abc.pdf"), and an html
        // or htm page becomes "index.html". Every other format, htmz included, leaves fileName
        // null and is unzipped.
        if(extension.equals("pdf"))
        {
            fileName = (new StringBuilder()).append(s).append(".pdf").toString();
        } else
        if(extension.equals("html") || extension.equals("htm"))
        {
            fileName = "index.html";
        }
        File bookDir = new File(FileUtils.getLibraryDir(), s);
        // Any earlier folder for this bundle id is wiped, so a reinstall starts from an empty
        // directory.
        if(bookDir.exists())
        {
            FileUtils.deleteRecursively(bookDir);
        }
        bookDir.mkdirs();
        // Marker file that stays until the install has completed
        File file = new File(bookDir, "_PartialInstall_");
        // A failure to create the marker only prints the trace; the install goes on without it.
        try
        {
            file.createNewFile();
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
        }
        boolean flag = true;
        // Copying stops at the first source for which copySource returns false. copySource returns
        // false only when it cannot open an asset.
        for(int i = 0; flag && i < ainstallsource.length; i++)
        {
            flag = copySource(context, ainstallsource[i], bookDir, fileName, type);
        }

        Document document = null;
        if(flag)
        {
            // The result of writeDrmMetadata is not used, so flag is set back to true before the
            // format-specific steps.
            writeDrmMetadata(bookDir, format, map, fileName);
            flag = true;
            Map map1;
            // A single-file IBK source (a copied pdf) gets a content file that names the copied
            // file. Without a map, a one-entry map holding only the bundle id is used.
            if(format == Document.Format.IBK && fileName != null)
            {
                map1 = map;
                if(map == null)
                {
                    map1 = new HashMap(1);
                    map1.put("bundleid", s);
                }
                flag = IBKDocument.writeContentFile(bookDir, map1, fileName);
            } else
            {
                map1 = map;
            }
            // EPUB rebuilds its content index. HTML builds its bundle around index.html when a
            // single page was copied, and from the unzipped tree otherwise.
            if(format == Document.Format.EPUB)
            {
                flag = EpubDocument.rebuildContentIndex(bookDir);
            } else
            if(format == Document.Format.HTML)
            {
                // Without metadata, an HTML book takes its bundle id as its title.
                if(map1 == null)
                {
                    map1 = new HashMap(4);
                    map1.put("bundleid", s);
                    map1.put("title", s);
                }
                if(fileName != null)
                {
                    flag = HtmlDocument.createBundle(bookDir, fileName, true, map1);
                } else
                {
                    flag = HtmlDocument.createBundle(bookDir, null, false, map1);
                }
            }
            if(flag)
            {
                // The caller's original map, not map1, is passed on, so the generated defaults
                // never reach the database record.
                document = addDocumentToCollection(context, bookDir, map, abookupdaterecord, type, l);
            }
        }
        // On failure the whole folder goes, marker included. On success only the marker is
        // removed, which is what makes isInstalled report the book as complete.
        if(document == null)
        {
            FileUtils.deleteRecursively(bookDir);
        } else
        {
            file.delete();
        }
        return document;
    }

    /**
     * Installs downloaded files as one book under a fresh random UUID bundle id. Because the media
     * type is DOWNLOADED, copySource deletes each source file given by an absolute path after
     * copying it. Any Throwable is swallowed and reported as a null result.
     */
    public static Document installFiles(Context context, File afile[], Map map, BookUpdateRecord abookupdaterecord[], long l)
    {
        Document document = null;
        try
        {
            InstallSource ainstallsource[] = new InstallSource[afile.length];
            for(int i = 0; i < afile.length; i++)
            {
                ainstallsource[i] = new InstallSource(afile[i]);
            }

            String s = UUID.randomUUID().toString();
            document = installFromSources(context, ainstallsource, s, map, abookupdaterecord, InstallMedia.Type.DOWNLOADED, l);
        }
        catch(Throwable throwable)
        {
            // Any failure is reported as a null document
        }
        return document;
    }

    /**
     * Installs bundled asset books for every supported format. A reinstall of all of them is
     * forced only when the app's versionCode is above the stored "BuiltinBooksVersion". For
     * example, stored 0 and versionCode 12 forces it and stores 12, and the next run only installs
     * missing books. The new version is committed before any book is installed. If the package
     * lookup fails, nothing is forced.
     */
    public static List installBuiltinBooks(Context context)
    {
        boolean flag = false;
        SharedPreferences sharedpreferences;
        try
        {
            PackageInfo packageinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            sharedpreferences = PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance());
            if(sharedpreferences.getLong("BuiltinBooksVersion", 0L) < (long)packageinfo.versionCode)
            {
                flag = true;
                sharedpreferences.edit().putLong("BuiltinBooksVersion", packageinfo.versionCode).commit();
            } else
            {
                flag = false;
            }
        }
        catch(PackageManager.NameNotFoundException namenotfoundexception)
        {
        }
        ArrayList arraylist = new ArrayList();
        Ralralio.getInstance();
        String as[] = Ralralio.getSupportedFormats();
        int j = as.length;
        for(int i = 0; i < j; i++)
        {
            String s = as[i];
            arraylist.addAll(installBuiltinBooksOfType(context, s, flag));
        }

        return arraylist;
    }

    /**
     * Lists the "books" asset folder and keeps the names whose extension equals s. The bundle id
     * is the part before the first dot, so "guide.fr.epub" and "guide.epub" share "guide", and the
     * TreeSet keeps one sorted entry per bundle. A bundle is skipped when it is already fully
     * installed, unless flag forces the reinstall.
     */
    private static List installBuiltinBooksOfType(Context context, String s, boolean flag)
    {
        AssetManager assets = context.getAssets();
        String as[];
        try
        {
            as = assets.list("books");
        }
        catch(IOException ioexception)
        {
            // An unreadable asset list is logged and treated as empty, so nothing is installed for
            // this format.
            Log.wtf("Ralralio", ioexception);
            as = ArrayUtils.EMPTY_STRING_ARRAY;
        }
        TreeSet<String> bundleIds = new TreeSet<String>();
        ArrayList list = new ArrayList();
        int j = as.length;
        for(int i = 0; i < j; i++)
        {
            String name = as[i];
            if(FileUtils.getExtension(name).equals(s))
            {
                String bundleId = FileUtils.getNameBeforeFirstDot(name);
                if(flag || !isInstalled(bundleId))
                {
                    bundleIds.add(bundleId);
                }
            }
        }

        String language = Locale.getDefault().getLanguage();
        // One provider client serves every row lookup in the loop and is released in the finally
        // block.
        ContentProviderClient contentproviderclient = context.getContentResolver().acquireContentProviderClient(DataProvider.getAuthority());
        try
        {
            for(String bundleId : bundleIds)
            {
                // Prefer the asset for the current language, then the plain one, then English
                String assetName = (new StringBuilder()).append(bundleId).append(".").append(language).append(".").append(s).toString();
                // With language "fr", bundle "guide" and s "epub", the candidates are
                // "guide.fr.epub", then "guide.epub", then "guide.en.epub". If none exists in the
                // asset list, the bundle is skipped.
                if(!ArrayUtils.contains(as, assetName))
                {
                    assetName = (new StringBuilder()).append(bundleId).append(".").append(s).toString();
                    if(!ArrayUtils.contains(as, assetName))
                    {
                        assetName = (new StringBuilder()).append(bundleId).append(".en.").append(s).toString();
                        if(!ArrayUtils.contains(as, assetName))
                        {
                            continue;
                        }
                    }
                }
                try
                {
                    File file = new File(FileUtils.getLibraryDir(), bundleId);
                    long l = 0L;
                    // An existing folder means a forced reinstall. Its thumbnails are cleared, and
                    // the row id stored for its Location is looked up so insertBookRecord updates
                    // that row instead of adding a second one. A RemoteException or no match
                    // leaves l at 0, which leads to a fresh insert.
                    if(file.exists())
                    {
                        ThumbnailService.clearThumbs(file);
                        Cursor cursor = null;
                        try
                        {
                            cursor = contentproviderclient.query(DataProvider.getContentUri("Book"), ArrayUtils.toArray("_id"), "Location=?", ArrayUtils.toArray(file.getAbsolutePath()), null);
                            if(cursor != null && cursor.moveToFirst())
                            {
                                l = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                            }
                        }
                        catch(RemoteException remoteexception)
                        {
                        }
                        finally
                        {
                            TimeUtils.closeCursor(cursor);
                        }
                    }
                    // The path "books/<asset name>" is relative, so copySource reads it from the
                    // app's assets. No metadata map or update records are passed.
                    Document document = installFromSources(context, ArrayUtils.toArray(new InstallSource((new StringBuilder()).append("books").append(File.separator).append(assetName).toString())), bundleId, null, null, InstallMedia.Type.BUILTIN, l);
                    if(document != null)
                    {
                        list.add(document);
                    }
                }
                catch(Throwable throwable)
                {
                    // A failure for one bundle is logged and the loop goes on with the next.
                    Log.e("Ralralio", (new StringBuilder()).append("Error install package ").append(bundleId).toString());
                }
            }
        }
        finally
        {
            contentproviderclient.release();
        }
        return list;
    }
     
    /**
     * Gives the first descendant element named s under element the text s1, but only when
     * StringUtils.defaultIfEmpty returns null for its current text; existing text is never
     * replaced. A null or empty s1 does nothing, and a missing element is created and appended to
     * element.
     */
    private static void setChildText(org.w3c.dom.Document document, Element element, String s, String s1)
    {
        if(s1 == null || s1.isEmpty())
        {
            return;
        }
        Element element1 = (Element)element.getElementsByTagName(s).item(0);
        String current = null;
        if(element1 != null)
        {
            current = (String)StringUtils.defaultIfEmpty(element1.getTextContent(), null);
        }
        if(current == null)
        {
            if(element1 == null)
            {
                element1 = document.createElement(s);
                element.appendChild(element1);
            }
            element1.appendChild(document.createTextNode(s1));
        }
    }


    /**
     * Builds the Book row from the opened document. From the map it takes "token", "lifetime" and
     * "soldby"; AutoClean is the current time plus the lifetime, so now 1000 and lifetime 60 give
     * 1060. It returns true only when a row id was obtained. A RemoteException from the provider
     * is passed to the caller.
     */
    private static boolean insertBookRecord(Context context, Document document, Map map, BookUpdateRecord abookupdaterecord[], InstallMedia.Type type, long l2) throws RemoteException
    {
        Document.Format format = document.getFormat();
        ContentValues contentvalues = new ContentValues();
        contentvalues.put("BundleID", document.getBundleId());
        contentvalues.put("Location", document.getDirectory().getAbsolutePath());
        contentvalues.put("Format", Integer.valueOf(format.ordinal()));
        contentvalues.put("Title", document.getTitle());
        contentvalues.put("Author", document.getAuthor());
        contentvalues.put("Acquire", TimeUtils.now());
        contentvalues.put("Version", (String)StringUtils.defaultIfEmpty(document.getVersion(), null));
        contentvalues.put("Publisher", document.getPublisher());
        contentvalues.put("Released", document.getPublishingDate());
        contentvalues.put("NbPages", Integer.valueOf(document.getPageCount()));
        if(map != null)
        {
            contentvalues.put("DLToken", (String)map.get("token"));
            Long long1 = (Long)map.get("lifetime");
            if(long1 != null)
            {
                contentvalues.put("AutoClean", Long.valueOf(TimeUtils.now().longValue() + long1.longValue()));
            }
        }
        contentvalues.put("Expire", TimeUtils.toUnixSeconds(document.getExpirationDate()));
        contentvalues.put("ExpRmd", TimeUtils.toUnixSeconds(document.getReminderDate()));
        if(map != null)
        {
            contentvalues.put("Provider", (String)map.get("soldby"));
        }
        int i = 0;
        // Flag bit 1 is set unless the book was downloaded in a format for which
        // LibraryUpdater.isIbkFormat is true. Bit 2 is set unless the book was downloaded in a
        // format that BookSyncService.isSyncableFormat accepts. A builtin book therefore gets 3,
        // and a downloaded book passing both checks gets 0.
        if(type != InstallMedia.Type.DOWNLOADED || !LibraryUpdater.isIbkFormat(format))
        {
            i = 1;
        }
        contentvalues.put("Flags", Integer.valueOf(type != InstallMedia.Type.DOWNLOADED || !BookSyncService.isSyncableFormat(format) ? i | 2 : i));
        NameValuePair anamevaluepair[] = document.getInfos();
        ContentValues acontentvalues[];
        // Each document info pair becomes one BookEx row. Its BookID is filled in only after the
        // Book row id is known.
        if(anamevaluepair != null && anamevaluepair.length > 0)
        {
            acontentvalues = new ContentValues[anamevaluepair.length];
            for(int j = 0; j < anamevaluepair.length; j++)
            {
                NameValuePair namevaluepair = anamevaluepair[j];
                ContentValues values = new ContentValues();
                values.put("Name", namevaluepair.name);
                values.put("Value", namevaluepair.value);
                acontentvalues[j] = values;
            }
        } else
        {
            acontentvalues = null;
        }
        ContentProviderClient contentproviderclient = context.getContentResolver().acquireContentProviderClient(DataProvider.getAuthority());
        try
        {
            Uri uri = DataProvider.getContentUri("Book");
            // With no known id, the new row's id is parsed from the last path segment of the
            // returned URI. With a known id, the row is updated and its old BookEx rows are
            // deleted so the new extras replace them. If no row matched, a new one is inserted
            // instead, and a failed insert sets the id to 0.
            if(l2 == 0L)
            {
                Uri inserted = contentproviderclient.insert(uri, contentvalues);
                if(inserted != null)
                {
                    l2 = Long.parseLong(inserted.getLastPathSegment());
                }
            } else
            {
                String as[] = ArrayUtils.toArray(String.valueOf(l2));
                if(contentproviderclient.update(uri, contentvalues, "_id=?", as) > 0)
                {
                    contentproviderclient.delete(DataProvider.getContentUri("BookEx"), "BookID=?", as);
                } else
                {
                    Uri inserted = contentproviderclient.insert(uri, contentvalues);
                    if(inserted != null)
                    {
                        l2 = Long.parseLong(inserted.getLastPathSegment());
                    } else
                    {
                        Log.e("Ralralio", (new StringBuilder()).append("Could not update book record #").append(l2).toString());
                        l2 = 0L;
                    }
                }
            }
            if(l2 != 0L)
            {
                if(acontentvalues != null)
                {
                    for(int j = 0; j < acontentvalues.length; j++)
                    {
                        acontentvalues[j].put("BookID", Long.valueOf(l2));
                    }
                    contentproviderclient.bulkInsert(DataProvider.getContentUri("BookEx"), acontentvalues);
                }
                // Each update record is changed in place to point at this book and marked
                // installed, then all of them are written to BookUpdate in one bulk insert.
                if(abookupdaterecord != null && abookupdaterecord.length > 0)
                {
                    ContentValues updates[] = new ContentValues[abookupdaterecord.length];
                    for(int j = 0; j < abookupdaterecord.length; j++)
                    {
                        BookUpdateRecord bookupdaterecord = abookupdaterecord[j];
                        bookupdaterecord.bookId = l2;
                        bookupdaterecord.installed = true;
                        updates[j] = bookupdaterecord.toContentValues();
                    }
                    contentproviderclient.bulkInsert(DataProvider.getContentUri("BookUpdate"), updates);
                }
            }
        }
        finally
        {
            contentproviderclient.release();
        }
        return l2 != 0L;
    }

    /**
     * Places one source into folder file. With s set, the source is written to that file name;
     * otherwise it is unzipped into the folder. An open stream is read first, an absolute path is
     * read from disk, and any other path is opened as an app asset. It returns false only when the
     * asset cannot be opened.
     */
    static boolean copySource(Context context, InstallSource installsource, File file, String s, InstallMedia.Type type)
    {
        if(installsource.stream != null)
        {
            if(s != null)
            {
                FileUtils.writeStreamToFile(new BufferedInputStream(installsource.stream), new File(file, s));
            } else
            {
                FileUtils.unzipStream(new BufferedInputStream(installsource.stream), file);
            }
            return true;
        }
        if(installsource.file.isAbsolute()) {
	        if(s != null)
	        {
	            FileUtils.copyFile(installsource.file, new File(file, s));
	        } else
	        {
	            FileUtils.unzipFile(installsource.file, file);
	        }
	        // Only downloaded sources are deleted after copying; builtin and storage files stay in
	        // place.
	        if(type == InstallMedia.Type.DOWNLOADED)
	        {
	            installsource.file.delete();
	        }
	        return true;
        } else {
	        try
	        {
	            InputStream inputstream = context.getAssets().open(installsource.file.getPath());
	            if(s != null)
	            {
	                FileUtils.writeStreamToFile(new BufferedInputStream(inputstream), new File(file, s));
	            } else
	            {
	                FileUtils.unzipStream(new BufferedInputStream(inputstream), file);
	            }
	            return true;
	        }
	        catch(IOException ioexception)
	        {
	            Log.e("Ralralio", "File access error", ioexception);
	        }
	        return false;
        }
    }

    
    /**
     * Lists book files through the com.ralralio.testhelper.file provider with an "ls" call on the
     * supported formats joined by ';', then installs each book that is not already complete.
     * Returns false when the provider is absent, gives no file list or throws; otherwise true,
     * even if single books fail. ContentProviderClient.call needs API 17.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static boolean installFromSdCardProvider(Context context, List list)
    {
        ContentProviderClient contentproviderclient = null;
        try
        {
            contentproviderclient = context.getContentResolver().acquireContentProviderClient("com.ralralio.testhelper.file");
            if(contentproviderclient == null)
            {
                return false;
            }
            Ralralio.getInstance();
            Bundle bundle = contentproviderclient.call("ls", StringUtils.join(Ralralio.getSupportedFormats(), ';'), null);
            if(bundle == null)
            {
                return false;
            }
            String as[] = bundle.getStringArray("files");
            if(as == null)
            {
                return false;
            }
            for(int i = 0; i < as.length; i++)
            {
                // Each returned entry is parsed as a URI, and the base name of its path is the
                // bundle id. Bundles already fully installed are skipped.
                Uri uri = Uri.parse(as[i]);
                if(uri == null)
                {
                    continue;
                }
                String path = uri.getPath();
                String s = FileUtils.getBaseName(path);
                if(isInstalled(s))
                {
                    continue;
                }
                try
                {
                    // The file is opened read-only. The auto-close stream closes the descriptor
                    // when the stream is closed, and the path is kept so its extension can pick
                    // the format.
                    ParcelFileDescriptor parcelfiledescriptor = contentproviderclient.openFile(uri, "r");
                    if(parcelfiledescriptor != null)
                    {
                        ParcelFileDescriptor.AutoCloseInputStream autocloseinputstream = new ParcelFileDescriptor.AutoCloseInputStream(parcelfiledescriptor);
                        Document document = installFromSources(context, ArrayUtils.toArray(new InstallSource(path, autocloseinputstream)), s, null, null, InstallMedia.Type.SDCARD, 0L);
                        if(document != null)
                        {
                            list.add(document);
                        }
                    }
                }
                catch(Throwable throwable)
                {
                    Log.w("Ralralio", (new StringBuilder()).append("Error install package ").append(s).toString());
                }
            }
            return true;
        }
        catch(Exception exception)
        {
            return false;
        }
        finally
        {
            if(contentproviderclient != null)
            {
                contentproviderclient.release();
            }
        }
    }

    /**
     * Writes the "descriptor" bytes from the map into the book folder. With no descriptor, nothing
     * is written. An EPUB gets META-INF/rights.xml, and an unzipped IBK gets content.xml as the
     * raw bytes. For a single-file IBK, the descriptor is parsed as XML, made to point at the
     * copied file, given any missing publishing date, title and author, and saved as content.xml.
     * Other formats write nothing. The result is always true, and XML errors are only logged.
     */
    private static boolean writeDrmMetadata(File file, Document.Format format, Map map, String s)
    {
        byte abyte0[];
        if(map != null)
        {
            abyte0 = (byte[])map.get("descriptor");
        } else
        {
            abyte0 = null;
        }
        if(abyte0 == null || abyte0.length <= 0)
        {
            return true;
        }
        if(format != Document.Format.IBK)
        {
            if(format == Document.Format.EPUB)
            {
                File metaInf = new File(file, "META-INF");
                metaInf.mkdir();
                FileUtils.writeBytesToFile(abyte0, new File(metaInf, "rights.xml"));
            }
            return true;
        }
        File contentFile = new File(file, "content.xml");
        if(s == null)
        {
            FileUtils.writeBytesToFile(abyte0, contentFile);
            return true;
        }
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Entity references are not expanded while the descriptor is parsed.
            factory.setExpandEntityReferences(false);
            org.w3c.dom.Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(abyte0));
            Element root = document.getDocumentElement();
            Element sources = (Element)root.getElementsByTagName("sources").item(0);
            Element fileElement = null;
            if(sources != null)
            {
                fileElement = (Element)sources.getElementsByTagName("file").item(0);
            } else
            {
                sources = document.createElement("sources");
                root.appendChild(sources);
            }
            if(fileElement != null)
            {
                fileElement.setAttribute("path", s);
            } else
            {
                Element created = document.createElement("file");
                sources.appendChild(created);
                created.setAttribute("path", s);
                created.setAttribute("id", "f1");
            }
            // setChildText fills these fields only where the descriptor leaves them empty; values
            // already in the descriptor win over the map.
            setChildText(document, root, "publishing_date", PublicationUtils.getPublishedDate(map, false));
            setChildText(document, root, "title", (String)map.get("title"));
            setChildText(document, root, "author", (String)map.get("author"));
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(contentFile));
        }
        catch(Throwable throwable)
        {
            Log.wtf("Ralralio", throwable);
        }
        return true;
    }

    /**
     * A folder still holding the marker from an interrupted install counts as not installed, so
     * the next scan reinstalls it, and installFromSources wipes the folder first.
     */
    private static boolean isInstalled(String s)
    {
        File file = new File(FileUtils.getLibraryDir(), s);
        return file.exists() && !(new File(file, "_PartialInstall_")).exists();
    }

    /**
     * Installs supported books found on external storage as SDCARD media, keeping the source
     * files. From KitKat on, files come through the helper provider, and its boolean result is not
     * used. Earlier versions scan the "Nu-book" folder in external storage, taking each file's
     * base name as its bundle id and skipping complete installs. A failed book is logged and
     * skipped.
     */
    public static List installFromStorage(Context context)
    {
        List list = new ArrayList();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            installFromSdCardProvider(context, list);
        } else
        {
            File file = new File(Environment.getExternalStorageDirectory(), "Nu-book");
            Ralralio.getInstance();
            File afile[] = FileUtils.listFilesMatching(file, Ralralio.getSupportedFormats());
            int i = afile.length;
            for(int j = 0; j < i; j++)
            {
                File file1 = afile[j];
                String s = FileUtils.getBaseName(file1.getName());
                if(isInstalled(s))
                {
                    continue;
                }
                try
                {
                    Document document = installFromSources(context, ArrayUtils.toArray(new InstallSource(file1)), s, null, null, InstallMedia.Type.SDCARD, 0L);
                    if(document != null)
                    {
                        list.add(document);
                    }
                }
                catch(Throwable throwable)
                {
                    Log.w("Ralralio", (new StringBuilder()).append("Error install package ").append(s).toString());
                }
            }

        }
        return list;
    }
}
