/*
 * Counts app starts per installed version in the "UserInfo" preferences. On each ON_START it reads
 * the package version name. If that name differs from the stored appStartLatestVersion, it first
 * resets the start count, first-start time, appVersionRank and rankDialogShowTime. It then
 * increments the count and writes all five values back. ON_STOP only logs.
 */
package ru.velsania.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

class ApplicationObserver implements LifecycleObserver {
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    void onStarted()
    {
        Log.d("", "ApplicationObserver.onStarted");
        String versionName = null;
        try
        {
            // A NameNotFoundException is only printed; versionName stays null and nothing is read
            // or written.
            versionName = VideoApp.getAppContext().getPackageManager().getPackageInfo(VideoApp.getAppContext().getPackageName(),  0).versionName;
        } catch ( PackageManager.NameNotFoundException e ) {
            e.printStackTrace();
        }
        if (versionName != null) {
            SharedPreferences userInfo = VideoApp.getAppContext().getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
            String latestAppVersion = userInfo.getString("appStartLatestVersion", null);
            long appStartCount = userInfo.getLong("appStartCount", 0);
            long appStartFirstTime = userInfo.getLong("appStartFirstTime", 0);
            int appVersionRank = userInfo.getInt("appVersionRank", 0);
            long rankDialogShowTime = userInfo.getLong("rankDialogShowTime", 0);
            // E.g. stored "2.5.5" while running "2.5.6": the count resets to 0 and becomes 1
            // below; with the same version and a stored count of 4 it becomes 5.
            if (latestAppVersion == null || versionName.compareTo(latestAppVersion) != 0) {
                appStartCount = 0;
                // Stored in seconds since the epoch, not milliseconds.
                appStartFirstTime = System.currentTimeMillis() / 1000;
                appVersionRank = 0;
                rankDialogShowTime = 0;
            }
            ++appStartCount;
            SharedPreferences.Editor editor = userInfo.edit();
            editor.putString("appStartLatestVersion", versionName);
            editor.putLong("appStartCount", appStartCount);
            editor.putLong("appStartFirstTime", appStartFirstTime);
            editor.putInt("appVersionRank", appVersionRank);
            editor.putLong("rankDialogShowTime", rankDialogShowTime);
            // commit writes synchronously, so the values are on disk before onStarted returns.
            editor.commit();
        }
    }
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    void onStopped()
    {
        Log.d("", "ApplicationObserver.onStopped");
    }
}
