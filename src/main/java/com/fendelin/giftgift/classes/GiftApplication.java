/*
 * On process start, this Application subclass initialises S with the application context and
 * records the installed version code in S.Version_Current. It then configures the Prefs library to
 * use the default shared preferences in private mode.
 */
package com.fendelin.giftgift.classes;

import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.multidex.MultiDexApplication;

import com.pixplicity.easyprefs.library.Prefs;

public class GiftApplication extends MultiDexApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        S.initS(getApplicationContext());
        S.Version_Current=getVersionFromOS();
        new Prefs.Builder()
                .setContext(this)
                .setMode(ContextWrapper.MODE_PRIVATE)
                .setPrefsName(getPackageName())
                .setUseDefaultSharedPreference(true)
                .build();
    }
    private int getVersionFromOS(){
        // Falls back to 1 if the package manager cannot find this app's own package.
        int v=1;
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(),0);
            v = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return v;
    }
}
