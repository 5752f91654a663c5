/*
 * Key/value store exposed to web page scripts through JavascriptInterface methods, backed by the
 * document's SharedPreferences for one bundle id.
 */
package com.ralralio.common.media;

import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

import com.ralralio.common.utility.DocPreferences;
import com.ralralio.common.utility.NonObfuscateable;

final class LocalStorage implements NonObfuscateable {

 SharedPreferences prefs;
 
 public LocalStorage(String bundleId) {
  prefs = DocPreferences.openDocDataPrefs(bundleId);
 }

 @JavascriptInterface
 public final String getItem(String key) {
  // Returns null for a key that was never stored or was removed.
  return prefs.getString(key, null);
 }

 @JavascriptInterface
 public final void setItem(String key, String value) {
  // commit writes synchronously, so the value is saved before the call returns to the script.
  prefs.edit().putString(key, value).commit();
 }
 
 @JavascriptInterface
 public final void removeItem(String key) {
  prefs.edit().remove(key).commit();
 }
 
 @JavascriptInterface
 public final void clear() {
  // NOP
 }
}
