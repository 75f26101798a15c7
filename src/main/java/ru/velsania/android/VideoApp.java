package ru.velsania.android;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.ProcessLifecycleOwner;

/**
 * The application class: keeps the application context for code that has no Activity at hand
 * (APIClient, the push service, the lifecycle observer) and counts the app starts through
 * ApplicationObserver.
 */
public class VideoApp extends Application {

    private static Context context = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // The application context lives as long as the process, so holding it in a static field
        // keeps no Activity alive.
        context = getApplicationContext();

        // The process lifecycle reports ON_START each time the app comes to the foreground, which
        // keeps the start statistics read by the rating prompt.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new ApplicationObserver());
    }

    /**
     * Returns null before onCreate has run.
     */
    public static Context getAppContext() {
        return context;
    }
}
