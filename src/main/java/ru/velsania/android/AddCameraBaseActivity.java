package ru.velsania.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Base screen of the add-camera flow. Each screen starts the next one and finishes, so the outcome
 * reaches the camera list only through the static cameraID: above 0 a camera was added, below 0
 * the flow should start again, 0 nothing happened.
 */
public class AddCameraBaseActivity extends SettingsActivity {

    /**
     * Only Omny and Imou are chosen anywhere in the flow. Any other value takes the Omny paths.
     */
    public static final int CAMERA_MODEL_OMNY = 0;
    public static final int CAMERA_MODEL_IMOU = 1;

    public static int cameraID = 0;
    // Taken from the "cameraModel" extra, and kept for the following screens of the flow.
    public static int cameraModel = CAMERA_MODEL_OMNY;

    protected String cameraGUID = null;
    protected String cameraModelName = null;
    protected boolean isWifi = false;
    /**
     * Gives anonymous listeners and subclasses the activity where `this` would be the inner class.
     */
    protected Activity thisActivity = this;

    protected Activity getThisActivity() {
        return thisActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without extras the fields keep their defaults: no GUID, no model name, not Wi-Fi.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            isWifi = extras.getBoolean("wifi", false);
            cameraGUID = extras.getString("cameraGUID");
            cameraModelName = extras.getString("cameraModelName");
            // Only a screen that is told the model changes it; the others keep the flow's one.
            if (extras.containsKey("cameraModel"))
                cameraModel = extras.getInt("cameraModel");
        }
    }

    /**
     * Also called from save() and other worker threads, so the views are only touched on the UI
     * thread. A null message keeps the current text.
     */
    public void showProgress(final boolean show, final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (message != null)
                    ((TextView) findViewById(R.id.status_message)).setText(message);
                // The one-argument overload from SettingsActivity, not this method again.
                showProgress(show);
            }
        });
    }
}
