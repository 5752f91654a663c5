/*
 * Finds, downloads and installs book updates using the store API and the local DataProvider.
 * checkForUpdates fetches one book's update list, keeps the entries newer than the installed
 * version, and rewrites the book's pending BookUpdate rows when they differ. requestBookUpdate
 * needs the network and then starts a login whose UpdateCallback carries the book and flag.
 * installUpdates downloads every record's resource and then either reinstalls the book (full) or
 * copies the files over it (partial). On success it marks the records installed, updates the Book
 * row and broadcasts "BookUpdater.InfoChanged"; duplicateBook can keep a copy of the old book
 * first.
 */
package com.ralralio.common.library;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentProviderClient;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.ralralio.common.BoolResources;
import com.ralralio.common.Ralralio;
import com.ralralio.common.StringIds;
import com.ralralio.common.document.Document.Format;
import com.ralralio.common.document.DocumentFactory;
import com.ralralio.common.document.InstallMedia;
import com.ralralio.common.document.NameValuePair;
import com.ralralio.common.store.LoginDialogHelper;
import com.ralralio.common.store.ResourceDownloader;
import com.ralralio.common.store.api.StoreApi;
import com.ralralio.common.store.api.StoreService;
import com.ralralio.common.utility.DocPreferences;
import com.ralralio.common.utility.FileUtils;
import com.ralralio.common.utility.NotificationReceiver;
import com.ralralio.common.utility.TimeUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class LibraryUpdater
{

	/**
	 * Copies the book directory to a sibling folder with a random UUID name. It gives the copy a
	 * timestamped id and title in content.xml and in a new Book row, then copies the book's
	 * properties and the update records queried with true. Any failure is logged and rethrown as
	 * an IllegalStateException.
	 */
	private static void duplicateBook(ContentProviderClient contentproviderclient, BookItemFull bookitemfull)
	{
		try
		{
			// The copy goes in the same parent directory as the book, under a random UUID name.
			File file = new File(bookitemfull.location.getParent(), UUID.randomUUID().toString());
			if (!FileUtils.copyDirectory(bookitemfull.location, file))
			{
				Log.e("Ralralio", (new StringBuilder("Could not copy directoy ")).append(bookitemfull.location.getParent()).toString());
				throw new IllegalStateException("Could not copy book directory");
			} else
			{
				// The same timestamp suffix is used for both the new bundle id and the new title,
				// so the two match.
				String s = (new SimpleDateFormat("yyMMddHHmmss", Locale.US)).format(new Date());
				String s1 = (new StringBuilder()).append(bookitemfull.bundleId).append("-").append(s).toString();
				String s2 = (new StringBuilder()).append(bookitemfull.title).append(" - ").append(s).toString();
				Document document = FileUtils.parseXml(new File(bookitemfull.location, "content.xml"), false, null);
				Element element = document.getDocumentElement();
				element.setAttribute("id", s1);
				// Only the first title element is renamed; if there is none, the title in the XML
				// is left as it was.
				Element element1 = (Element) element.getElementsByTagName("title").item(0);
				if (element1 != null)
				{
					element1.setTextContent(s2);
				}
				// This overwrites the content.xml that copyDirectory placed in the copy with the
				// edited document.
				TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(new File(file, "content.xml")));
				ContentValues contentvalues = new ContentValues();
				bookitemfull.toContentValues(contentvalues);
				// _id is removed so the provider gives the copy a new row id instead of clashing
				// with the original.
				contentvalues.remove("_id");
				contentvalues.put("BundleID", s1);
				contentvalues.put("SortOrder", Long.valueOf(-1L + bookitemfull.sortOrder));
				contentvalues.put("Location", file.getAbsolutePath());
				contentvalues.put("Title", s2);
				// Bits 1 and 2 are added to the existing flags. Rows with bit 1 set fail
				// UpdateCheckTask's "Flags&1=0" filter, so the copy is never checked for updates.
				contentvalues.put("Flags", Integer.valueOf(bookitemfull.flags | 1 | 2));
				Uri uri = contentproviderclient.insert(DataProvider.getContentUri("Book"), contentvalues);
				// If the insert returns no uri, no properties or update records are copied and no
				// error is raised.
				if (uri != null)
				{
					long l = ContentUris.parseId(uri);
					NameValuePair anamevaluepair[] = DataProvider.queryBookProperties(bookitemfull.bookId, contentproviderclient);
					if (anamevaluepair != null && anamevaluepair.length > 0)
					{
						ContentValues acontentvalues[] = new ContentValues[anamevaluepair.length];
						for (int i = 0; i < anamevaluepair.length; i++)
						{
							NameValuePair namevaluepair = anamevaluepair[i];
							ContentValues contentvalues1 = new ContentValues();
							acontentvalues[i] = contentvalues1;
							contentvalues1.put("BookID", Long.valueOf(l));
							contentvalues1.put("Name", namevaluepair.name);
							contentvalues1.put("Value", namevaluepair.value);
						}

						contentproviderclient.bulkInsert(DataProvider.getContentUri("BookEx"), acontentvalues);
					}
					BookUpdateRecord abookupdaterecord[] = DataProvider.queryBookUpdates(bookitemfull.bookId, contentproviderclient, Boolean.valueOf(true));
					if (abookupdaterecord != null && abookupdaterecord.length > 0)
					{
						ContentValues acontentvalues1[] = new ContentValues[abookupdaterecord.length];
						for (int j = 0; j < abookupdaterecord.length; j++)
						{
							BookUpdateRecord bookupdaterecord = abookupdaterecord[j];
							// The record is moved to the new book before toContentValues, which
							// leaves out _id, so every record becomes a new row.
							bookupdaterecord.bookId = l;
							acontentvalues1[j] = bookupdaterecord.toContentValues();
						}

						contentproviderclient.bulkInsert(DataProvider.getContentUri("BookUpdate"), acontentvalues1);
					}
				}
			}
		}
		catch (Exception exception)
		{
			Log.wtf("Ralralio", exception);
			throw new IllegalStateException(exception);
		}
	}

	/**
	 * All records are marked with one UPDATE. For example, rowIds 4 and 7 give the selection "_id
	 * IN (4,7)".
	 */
	private static void markInstalled(ContentProviderClient contentproviderclient, BookUpdateRecord abookupdaterecord[])
		throws RemoteException
	{
		String as[] = new String[abookupdaterecord.length];
		for (int i = 0; i < abookupdaterecord.length; i++)
		{
			as[i] = String.valueOf(abookupdaterecord[i].rowId);
		}

		ContentValues contentvalues = new ContentValues();
		contentvalues.put("Installed", Integer.valueOf(1));
		contentproviderclient.update(DataProvider.getContentUri("BookUpdate"), contentvalues, (new StringBuilder("_id IN (")).append(StringUtils.join(as, ',')).append(")").toString(), null);
	}

	/**
	 * Without a network only a toast is shown. Otherwise the login dialog runs, and a successful
	 * login passes flag on through UpdateCallback.
	 */
	static void requestBookUpdate(Context context, BookItemFull bookitemfull, boolean flag)
	{
		if (Ralralio.getInstance().isNetworkAvailable())
		{
			LoginDialogHelper logindialoghelper = new LoginDialogHelper(context);
			logindialoghelper.listener = new UpdateCallback(bookitemfull, flag);
			logindialoghelper.login();
		} else
		{
			Toast.makeText(context, context.getString(StringIds.internet_required), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The records array must not be empty. The first record decides full or partial and gives the
	 * notification id, and the last record's version becomes the book's version.
	 */
	static void installUpdates(Context context, BookItemFull bookitemfull, BookUpdateRecord abookupdaterecord[], boolean flag)
	{
		// The same id is used for every progress update and for the final cancel.
		int i = abookupdaterecord[0].resId.hashCode();
		NotificationManager notificationmanager = (NotificationManager) context.getSystemService("notification");
		android.support.v4.app.NotificationCompat.Builder notificationbuilder = (new android.support.v4.app.NotificationCompat.Builder(context)).setTicker(context.getString(StringIds.download_started)).setSmallIcon(android.R.drawable.stat_sys_download);
		notificationbuilder.setContentTitle(bookitemfull.title);
		notificationbuilder.setContentText(context.getString(StringIds.requesting_download));
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		{
			// Older platforms need a content intent on every notification
			notificationbuilder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(), 0));
		}
		notificationmanager.notify(i, notificationbuilder.build());
		File afile[] = new File[abookupdaterecord.length];
		try
		{
			StoreApi storeapi = StoreService.createApi();
			ResourceDownloader resourcedownloader = new ResourceDownloader(storeapi);
			for (int k = 0; k < abookupdaterecord.length; k++)
			{
				StringBuilder stringbuilder = new StringBuilder();
				// Downloads run one after another, and stringbuilder collects the error text for
				// the message. The first failure stops the update, and the outer finally deletes
				// the files already downloaded.
				afile[k] = resourcedownloader.downloadResource(abookupdaterecord[k].resId, null, notificationbuilder, i, stringbuilder);
				if (afile[k] == null)
				{
					NotificationReceiver.showMessage(1, context.getString(StringIds.error_download_update, bookitemfull.title, stringbuilder));
					return;
				}
			}

			notificationbuilder.setContentText(context.getString(StringIds.book_updating));
			notificationmanager.notify(i, notificationbuilder.build());
			ContentProviderClient contentproviderclient = context.getContentResolver().acquireContentProviderClient(DataProvider.getAuthority());
			try
			{
				boolean flag2 = abookupdaterecord[0].partial;
				com.ralralio.common.document.Document document;
				if (!flag2)
				{
					// A full update replaces the installed book
					if (flag)
					{
						try
						{
							// The copy must be made before the directory is deleted below; if it
							// fails, the original book is left as it was.
							duplicateBook(contentproviderclient, bookitemfull);
						}
						catch (IllegalStateException illegalstateexception)
						{
							NotificationReceiver.showMessage(1, context.getString(StringIds.error_update_book, bookitemfull.title));
							return;
						}
					}
					// Both preference stores for the bundle are cleared, and then the old
					// directory is removed. installFiles then installs the downloaded files under
					// the same bookId.
					DocPreferences.openDocPrefs(bookitemfull.bundleId).edit().clear().commit();
					DocPreferences.openDocDataPrefs(bookitemfull.bundleId).edit().clear().commit();
					FileUtils.deleteRecursively(bookitemfull.location);
					document = BookInstaller.installFiles(context, afile, resourcedownloader.params, null, bookitemfull.bookId);
				} else
				{
					// A partial update is copied over the installed book
					for (int i1 = 0; i1 < afile.length; i1++)
					{
						InstallSource installsource = new InstallSource(afile[i1]);
						BookInstaller.copySource(context, installsource, bookitemfull.location, null, InstallMedia.Type.DOWNLOADED);
					}

					File file = bookitemfull.location;
					// Removes the three cached cover files and the thumbnails, so none made before
					// the update remain.
					new File(file, "__cover.png").delete();
					new File(file, "__cover_small.png").delete();
					new File(file, "__cover_medium.png").delete();
					ThumbnailService.clearThumbs(bookitemfull.location);
					document = DocumentFactory.openDocument(bookitemfull.location);
				}
				// A null document ends the update with an error before markInstalled, so the
				// records stay not installed. On the full path the old directory has already been
				// deleted by then.
				if (document == null)
				{
					NotificationReceiver.showMessage(1, context.getString(StringIds.error_update_book, bookitemfull.title));
					return;
				}
				markInstalled(contentproviderclient, abookupdaterecord);
				ContentValues contentvalues = new ContentValues();
				// The book takes the version of the last record in the array.
				contentvalues.put("Version", abookupdaterecord[-1 + abookupdaterecord.length].version);
				contentvalues.put("Updated", TimeUtils.now());
				// Only the partial path copies title, author, publisher, date, page count and
				// properties from the opened document into the Book row here.
				if (flag2)
				{
					contentvalues.put("Title", document.getTitle());
					contentvalues.put("Author", document.getAuthor());
					contentvalues.put("Publisher", document.getPublisher());
					contentvalues.put("Released", document.getPublishingDate());
					contentvalues.put("NbPages", Integer.valueOf(document.getPageCount()));
					NameValuePair anamevaluepair[] = document.getInfos();
					if (anamevaluepair != null && anamevaluepair.length > 0)
					{
						ContentValues acontentvalues[] = new ContentValues[anamevaluepair.length];
						for (int j = 0; j < anamevaluepair.length; j++)
						{
							NameValuePair namevaluepair = anamevaluepair[j];
							ContentValues contentvalues1 = new ContentValues();
							contentvalues1.put("BookID", Long.valueOf(bookitemfull.bookId));
							contentvalues1.put("Name", namevaluepair.name);
							contentvalues1.put("Value", namevaluepair.value);
							acontentvalues[j] = contentvalues1;
						}

						Uri uri = DataProvider.getContentUri("BookEx");
						// Old properties are deleted and replaced only when the document has some;
						// an empty result keeps the existing rows.
						contentproviderclient.delete(uri, "BookID=?", new String[] {
							String.valueOf(bookitemfull.bookId)
						});
						contentproviderclient.bulkInsert(uri, acontentvalues);
					}
				}
				contentproviderclient.update(DataProvider.getItemUri("Book", bookitemfull.bookId), contentvalues, null, null);
				// Thumbnails are rebuilt only for a partial update of an IBK document with flag
				// 64, and only when page preview is enabled in resources.
				if (flag2 && document.getFormat() == Format.IBK && document.hasFlag(64)
						&& context.getResources().getBoolean(BoolResources.enable_page_preview))
				{
					ThumbnailService.generateThumbs(document.getDirectory());
				}
			}
			catch (RemoteException remoteexception)
			{
				Log.wtf("Ralralio", remoteexception);
				NotificationReceiver.showMessage(1, context.getString(StringIds.error_update_book, bookitemfull.title));
				return;
			}
			finally
			{
				// The client is released on every path, including the early returns inside this
				// try.
				contentproviderclient.release();
			}
			// A caught RemoteException reports an error and returns before this point.
			NotificationReceiver.notifyBookUpdated(bookitemfull.title, bookitemfull.location, bookitemfull.format);
			Intent intent = new Intent("BookUpdater.InfoChanged");
			LocalBroadcastManager.getInstance(Ralralio.getInstance()).sendBroadcast(intent);
		}
		finally
		{
			// Runs after every early return as well, so the progress notification never stays. An
			// id whose hash is 0 is not cancelled.
			if (i != 0)
			{
				notificationmanager.cancel(i);
			}
			// Downloaded files are temporary and are always deleted. Entries are null for a failed
			// download or one that was never reached.
			for (int l = 0; l < afile.length; l++)
			{
				if (afile[l] != null)
				{
					afile[l].delete();
				}
			}
		}
	}

	/**
	 * l is the book row id, s is sent to the store, and s1 is the installed version. The result is
	 * true once the stored pending records are found to differ. Any Throwable goes to
	 * StoreService.toRemoteError, and the flag is returned as it stood at that point.
	 */
	static boolean checkForUpdates(long l, String s, String s1, ContentProviderClient contentproviderclient)
	{
		boolean flag1 = false;
		try
		{
			Map amap[] = StoreService.createApi().getBookUpdateInfo(s);
			if (amap == null || amap.length <= 0)
			{
				return false;
			}
			ArrayList arraylist = new ArrayList();
			for (int i1 = 0; i1 < amap.length; i1++)
			{
				Map map = amap[i1];
				String s2 = (String) map.get("version");
				Date date = (Date) map.get("date");
				String s3 = (String) map.get("resourceid");
				// Entries missing a version, date or resource id are skipped, as are those not
				// newer than s1. With s1 "1.2", a store entry "1.2.0" compares as 0 and is
				// skipped, while "1.3" is kept.
				if (s2 != null && date != null && s3 != null && BookUpdateRecord.compareVersions(s1, s2) < 0)
				{
					BookUpdateRecord bookupdaterecord = new BookUpdateRecord();
					bookupdaterecord.bookId = l;
					bookupdaterecord.version = s2;
					bookupdaterecord.releaseDate = date;
					bookupdaterecord.resId = s3;
					// Every entry after the first one is a partial update
					bookupdaterecord.partial = map != amap[0];
					bookupdaterecord.installed = false;
					String s4 = (String) map.get("description");
					if (s4 != null)
					{
						bookupdaterecord.details = s4;
					}
					arraylist.add(bookupdaterecord);
				}
			}

			// Stored and fetched records are compared by position, so the same updates in a
			// different order count as a change.
			BookUpdateRecord abookupdaterecord[] = DataProvider.queryBookUpdates(l, contentproviderclient, Boolean.valueOf(false));
			if (abookupdaterecord.length != arraylist.size())
			{
				flag1 = true;
			} else
			{
				for (int l1 = 0; l1 < abookupdaterecord.length; l1++)
				{
					if (!abookupdaterecord[l1].equals(arraylist.get(l1)))
					{
						flag1 = true;
						break;
					}
				}
			}
			if (flag1)
			{
				Uri uri = DataProvider.getContentUri("BookUpdate");
				if (abookupdaterecord.length > 0)
				{
					// Only rows with Installed=0 are deleted, so the records of installed updates
					// stay.
					contentproviderclient.delete(uri, "Installed=0 AND BookID=?", new String[] {
						String.valueOf(l)
					});
				}
				// When nothing newer was found, the pending rows are only removed.
				if (!arraylist.isEmpty())
				{
					ContentValues acontentvalues[] = new ContentValues[arraylist.size()];
					for (int k1 = 0; k1 < acontentvalues.length; k1++)
					{
						acontentvalues[k1] = ((BookUpdateRecord) arraylist.get(k1)).toContentValues();
					}

					contentproviderclient.bulkInsert(uri, acontentvalues);
				}
			}
		}
		catch (Throwable throwable)
		{
			StoreService.toRemoteError("getBookUpdateInfo", throwable);
		}
		return flag1;
	}

	public static boolean isIbkFormat(Format format)
	{
		return format == Format.IBK;
	}
}
