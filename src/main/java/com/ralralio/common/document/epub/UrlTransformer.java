package com.ralralio.common.document.epub;

/**
 * Rewrites one CSS property value; null leaves the value unchanged.
 */
interface UrlTransformer {

    String transform(String value);
}
