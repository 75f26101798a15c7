/*
 * Feedback form built on SettingsActivity: the save button is relabelled to submit, and save()
 * sends the rating, the message, device information and a camera ID through APIClient. When the
 * intent carries a camera JSON array and a valid currentCameraNumber, a spinner lists the camera
 * names with that index preselected. Static helpers keep a capped in-memory log, append lines to a
 * file, and build the technical-info text, which ends with those log lines newest first. save()
 * runs inside the base SaveTask, and returning the failure string makes the base class show its
 * error dialog.
 */
package ru.velsania.android;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

public class SupportRequestActivity extends SettingsActivity {

    /**
     * Shared by every caller in the process; addLogMessage fills it, getTechInfo reads it, and it
     * is capped at 1000 entries.
     */
    public static ArrayList<String> logMessages = new ArrayList<>();

    /**
     * Stays 0 unless a camera list was passed and one is selected.
     */
    private int cameraID = 0;
    private String techInfo = "";
    private Activity thisActivity = null;
    private int rating = 0;
    private JSONArray cameras = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base onCreate inflates the layout from getLayoutResourceID, so findViewById below
        // can find the views.
        super.onCreate(savedInstanceState);

        thisActivity = this;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String camerasJson = extras.getString("cameras");
            if (camerasJson != null) {
                try {
                    cameras = new JSONArray(camerasJson);
                    if (cameras.length() > 0) {
                        // getInt returns 0 when the extra is absent, which selects the first
                        // camera.
                        int currentCameraIndex = extras.getInt("currentCameraNumber");
                        // An out-of-range index leaves the spinner without an adapter.
                        if (currentCameraIndex >= 0 && currentCameraIndex < cameras.length()) {
                            final ArrayList<String> cameraNames = new ArrayList<>();
                            for (int i = 0; i < cameras.length(); i++)
                                cameraNames.add(cameras.getJSONObject(i).getString("Name"));
                            ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, cameraNames);
                            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            final Spinner spinner = (Spinner) findViewById(R.id.camera_spinner);
                            spinner.setAdapter(dataAdapter);
                            spinner.setSelection(currentCameraIndex);
                            // The selected view exists only after layout and can be replaced, so
                            // its text color is set again on every global layout pass.
                            spinner.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                @SuppressWarnings("deprecation")
                                @Override
                                public void onGlobalLayout() {
                                    TextView v = (TextView) spinner.getSelectedView();
                                    if (v != null) v.setTextColor(getResources().getColor(R.color.title_color));
                                }
                            });
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        ((Button) findViewById(R.id.save)).setText(getResources().getString(R.string.submit_form));

        rating = getIntent().getIntExtra("Rating", 0);
        // A positive rating passed by the caller switches the message hint to the feedback prompt.
        if (rating > 0)
            ((EditText) findViewById(R.id.message)).setHint(getResources().getString(R.string.write_feedback));

    }

    @Override
    protected int getLayoutResourceID() {
        return R.layout.activity_support_request;
    }

    public static void addLogMessage(String message) {

        Log.d("FORPOST", message);

        // The oldest entry is dropped at 1000, so the list never grows past 1000.
        if (logMessages.size() >= 1000)
            logMessages.remove(0);

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
        // Only the first 512 characters of the message are stored; for example, a 600-character
        // message loses its last 88.
        logMessages.add(
            dateFormat.format(new Date()) + " - "
            + (message.length() > 512 ? message.substring(0, 512) : message)
            );

    }

    public static void addLogMessageToFile(String message) {

        // Opened in append mode below, so each call adds one timestamped line to the end of the
        // file.
        File file = new File("sdcard" + File.separator + "forpost.log");

        if (!file.exists()) {
            try {
                // A creation failure is only printed; the append below is still attempted.
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {

            BufferedWriter buf = new BufferedWriter(new FileWriter(file, true));

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
            buf.append(dateFormat.format(new Date()) + " - " + message);
            buf.newLine();
            buf.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public static String getTechInfo(Activity activity) {

        // The result has three sections separated by blank lines: app version, device data, and
        // the log lines.
        String s = "";
        PackageManager pm = activity.getPackageManager();

        PackageInfo pInfo;
        try {
            pInfo = pm.getPackageInfo(activity.getPackageName(), 0);
            s += "APP_VERSION_NAME=" + pInfo.versionName + "\n";
            s += "APP_VERSION_CODE=" + pInfo.versionCode + "\n";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        s += "\n";

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        s += "SERIAL=" + Build.SERIAL + "\n";
        s += "SCREEN=" + Integer.toString(metrics.widthPixels) + "x" + Integer.toString(metrics.heightPixels) + "\n";
        s += "OS_NAME=" + System.getProperty("os.name") + "\n";
        s += "OS_VERSION=" + System.getProperty("os.version") + "\n";
        s += "RELEASE=" + Build.VERSION.RELEASE + "\n";
        s += "API_LEVEL=" + Integer.toString(Build.VERSION.SDK_INT) + "\n";
        s += "BRAND=" + Build.BRAND + "\n";
        s += "MANUFACTURER=" + Build.MANUFACTURER + "\n";
        s += "DEVICE=" + Build.DEVICE + "\n";
        s += "MODEL=" + Build.MODEL + "\n";
        s += "PRODUCT=" + Build.PRODUCT + "\n";
        s += "CPU_ABI=" + Build.CPU_ABI + "\n";
        s += "CPU_ABI2=" + Build.CPU_ABI2 + "\n";
        s += "HARDWARE=" + Build.HARDWARE + "\n";
        s += "ID=" + Build.ID + "\n";
        s += "HOST=" + Build.HOST + "\n";
        s += "\n";

        // newest log messages first
        for (int i = logMessages.size() - 1; i >= 0; i--) {
            s += logMessages.get(i) + "\n";
        }

        return s;
    }

    @Override
    protected String save() {

        // The rating bar value is truncated to an int, so 3.5 becomes 3.
        int rank = (int)((RatingBar) findViewById(R.id.rank_ratingbar)).getRating();
        String message = "";
        // A rank of 0 writes a fixed text in place of the number.
        message += "Оценка: " + (rank > 0 ? rank : "Без оценки") + "\n";
        message += ((EditText) findViewById(R.id.message)).getText().toString();
        techInfo = getTechInfo(thisActivity);

        // The camera picked in the spinner is sent; with no list it stays 0.
        int cameraIndex = ((Spinner) findViewById(R.id.camera_spinner)).getSelectedItemPosition();
        // An index of -1 means nothing is selected and leaves cameraID unchanged.
        if (cameras != null && cameraIndex >= 0)
            cameraID = cameras.optJSONObject(cameraIndex).optInt("CameraID");
        // Returning the failure text makes the base class show the error dialog; returning null
        // lets it close the screen.
        if (!APIClient.postUploadForpostFeedback(cameraID, message, techInfo, rank))
            return getResources().getString(R.string.feedback_failure);

        return null;

    }

}
