/*
 * Bound service that runs a MediaHttpServer and rewrites media URIs so that registered paths are
 * fetched from that local server. pathRedirects maps a path to a bundle id, and resolve turns such
 * a path into an http URL on the server's host and port. Any other URI comes back as it was.
 */
package com.ralralio.common.media;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

public class DecrypterService extends Service implements UriDecrypter {

 public ConcurrentHashMap<String, String> pathRedirects = new ConcurrentHashMap<String, String>();
 public ConcurrentHashMap<String, Object> pathCache = new ConcurrentHashMap<String, Object>();
 
 MediaHttpServer server;
 /**
  * Port of the last server that started successfully; it is static, so a service created later
  * passes it to its new server.
  */
 static int lastPort = 0;

 final IBinder binder = new DecrypterBinder(this);

 @Override 
 public IBinder onBind(Intent intent) {
  return binder;
 }

 @Override
 public void onCreate() {
  super.onCreate();
  server = new MediaHttpServer(this, lastPort);
  try {
   server.start();
   lastPort = server.getListeningPort();
  } catch (IOException ioe) {
   Log.wtf("Ralralio", ioe);
  }
 }

 @Override
 public void onDestroy() {
  server.stop();
 }

 @Override
 public final Uri resolve(Uri uri) {
  String encryptedPath = uri.getPath();

  /* paths served by the local server are prefixed with their bundle */
  String bundleId = pathRedirects.get(encryptedPath);
  if (bundleId != null) {
   // Example: path "/v/a.mp4" mapped to "b1" gives an http URL on the local host and port, with
   // "b1" placed before "/v/a.mp4".
   return Uri.parse("http://" + server.getHostname() + ":" + server.getListeningPort())
   .buildUpon()
   .path(bundleId + encryptedPath)
   .build();
  }
  return uri;
 }
}
