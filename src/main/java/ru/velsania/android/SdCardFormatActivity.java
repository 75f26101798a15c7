/*
 * Asks the server to format a camera's SD card as soon as the screen opens, and closes the screen
 * when that succeeds. onCreate reads cameraID from the launching intent, shows progress and starts
 * SdCardFormatTask. The task's doInBackground calls APIClient.formatCameraSD on a worker thread
 * and keeps the JSON reply in res, which onPostExecute then checks on the UI thread.
 */
package ru.velsania.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import org.json.JSONObject;

public class SdCardFormatActivity extends SettingsActivity {
    /**
     * Stays 0 when the intent has no extras, and getInt also yields 0 when the key is missing.
     */
    private int cameraID = 0;
    private Activity thisActivity = null;

    @Override
    protected int getLayoutResourceID() {
        return R.layout.activity_sd_card_format;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        thisActivity = this;

        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            cameraID = extras.getInt("cameraID");
        }

        showProgress(true);
        SdCardFormatTask sdCardFormatTask = new SdCardFormatTask();
        // From Honeycomb on, plain execute runs tasks one at a time on a shared serial executor,
        // so the thread pool keeps this request from waiting behind other tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            sdCardFormatTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            sdCardFormatTask.execute();
        }
    }

    @Override
    protected String save() {
        return null;
    }


    class SdCardFormatTask extends AsyncTask<Object, String, String> {
        /**
         * Written on the worker thread before onPostExecute reads it; null when formatCameraSD
         * returns nothing.
         */
        protected JSONObject res = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Object... values) {
            res = APIClient.formatCameraSD(cameraID);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Only Status 1 counts as success; a null response or any other status goes to the
            // error dialog while the screen is still open.
            if (res != null && res.optInt("Status") == 1){
                finish();
            } else if (!isFinishing() && !isDestroyed()) {
                // A screen already closed or recreated has no window left for the dialog.
                AlertDialog alertDialog = new AlertDialog.Builder(thisActivity).create();
                alertDialog.setTitle("");
                alertDialog.setMessage(getResources().getString(R.string.format_sd_error));
                alertDialog.setCancelable(false);
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Закрыть", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                alertDialog.show();
            }
        }
    }
}
