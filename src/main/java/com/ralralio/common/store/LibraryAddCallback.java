package com.ralralio.common.store;

import android.widget.Toast;

import com.ralralio.common.library.LibraryService;
import com.ralralio.common.store.api.RemoteCallback;

import java.util.Map;

/**
 * On success, starts download and install with the returned bundle info. On error, shows the
 * message as a short toast only while the fragment has an activity.
 */
final class LibraryAddCallback extends RemoteCallback
{
    final StoreFragment3 fragment;

    LibraryAddCallback(final StoreFragment3 fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onResult(final Object o) {
        final Map<String,Object> bundleInfo = (Map<String,Object>)o;
        LibraryService.startDownloadAndInstall((Map)bundleInfo);
    }

    @Override
    public final void onError(final int n, final String s) {
        final android.support.v4.app.FragmentActivity t = this.fragment.getActivity();
        if (t != null) {
            Toast.makeText(t, (CharSequence)s, Toast.LENGTH_SHORT).show();
        }
    }
}
