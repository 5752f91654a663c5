/*
 * Reads Settings.Secure.ANDROID_ID through the application's content resolver and returns it with
 * every hyphen removed.
 */
package com.ralralio.common.utility;

import android.content.ContentResolver;
import android.provider.Settings;

import com.ralralio.common.Ralralio;

public class DeviceUtils {

    public static String getAndroidId() {
        ContentResolver cr = Ralralio.getInstance().getContentResolver();
        String secureId = Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID);
        String androidId = secureId.replace("-","");
        return androidId;
    }
}
