/*
 * Notified once the shared page-curl bitmaps have finished loading.
 */
package com.ralralio.common.viewer.pageview.web;

interface CurlReadyListener {
    void onCurlReady();
}
