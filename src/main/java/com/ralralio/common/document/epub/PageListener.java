/*
 * Receives pagination completion and item changes, given as index and UUID.
 */
package com.ralralio.common.document.epub;

import java.util.UUID;

interface PageListener {

    void onComplete();

    void onItemChanged(int index, UUID id);
}
