/*
 * Holds an image view together with its size and offset as plain fields.
 */
package com.ralralio.common.viewer.pageview.web;

import android.widget.ImageView;

final class PageImageState {
    int width;
    int height;
    float offsetX;
    float offsetY;
    ImageView image;
}
