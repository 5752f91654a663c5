/*
 * Receives the string result of a script call on the page.
 */
package com.ralralio.common.viewer.pageview.web;

public interface ResultCallback {
    void onResult(String str);
}
