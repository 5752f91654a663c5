/*
 * Callback that receives a map of book info; BookInfoCache uses it to notify requesters.
 */
package com.ralralio.common.store;

import java.util.Map;

interface MapCallback
{
    void onResult(final Map info);
}
