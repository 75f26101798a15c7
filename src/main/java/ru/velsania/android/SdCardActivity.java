/*
 * Settings screen for a camera's SD-card recording mode. onCreate reads cameraID from the extras,
 * shows progress and starts GetCameraSDRecordTask. That task asks for the card state and, only
 * when the card is reported present, for its recording settings. The result selects one of three
 * radio buttons: no recording, permanent or motion. When no settings were obtained, it instead
 * shows a dialog whose only button closes the screen. save() maps the selected button back to a
 * record type and sends it with APIClient.setCameraSDRecord.
 */
package ru.velsania.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.widget.RadioButton;

import org.json.JSONObject;

public class SdCardActivity extends SettingsActivity {
    /**
     * Stays 0 when the launching intent carries no "cameraID" extra.
     */
    private int cameraID = 0;
    private int recordType = 0;
    private Activity thisActivity = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        thisActivity = this;

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            cameraID = bundle.getInt("cameraID");
        }

        showProgress(true);

        GetCameraSDRecordTask task = new GetCameraSDRecordTask();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            task.execute();
    }


    @Override
    protected String save() {
        String errorStr = null;

        // Permanent maps to 1 and motion to 2. Any other selection, including no recording, sends
        // 0. This local variable shadows the field.
        int recordType = 0;
        if(((RadioButton)findViewById(R.id.radio_record_perm)).isChecked()) {
            recordType = 1;
        }
        else if(((RadioButton)findViewById(R.id.radio_record_motion)).isChecked()) {
            recordType = 2;
        }

        JSONObject response = APIClient.setCameraSDRecord(cameraID, recordType);
        // Status stays 0 for a null response, so a missing response and any Status other than 1
        // give the same error.
        int status = 0;
        if(response != null)
            status = response.optInt("Status");

        if(status != 1) {
            errorStr = getResources().getString(R.string.sd_card_set_recordtype_error);
        }

        return errorStr;
    }

    @Override
    protected int getLayoutResourceID() {
        return R.layout.activity_sd_card;
    }

    class GetCameraSDRecordTask extends AsyncTask<Object, String, String> {
        public JSONObject recordState = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Object... object) {
            JSONObject state = APIClient.getCameraSDState(cameraID);

            // recordState is set only when the state has Status 1 and IsPresent 1 and the record
            // request returns an object. optInt turns missing keys into 0, which counts as
            // failure.
            if(state != null) {
                int status = state.optInt("Status");
                int isPresent = state.optInt("IsPresent");

                if(status == 1) {
                    if(isPresent == 1) {
                        JSONObject record = APIClient.getCameraSDRecord(cameraID);
                        if(record != null) {
                            recordState = record;
                        }
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String errorStr) {
            ((RadioButton)findViewById(R.id.radio_no_record)).setChecked(true);

            if(recordState != null) {
                int status = recordState.optInt("Status");
                int enabled = recordState.optInt("Enabled");

                // {"Status":1,"Enabled":1,"RecordType":2} selects motion. Enabled 0 keeps no
                // recording selected.
                if (status == 1) {
                    if (enabled == 1) {
                        recordType = recordState.optInt("RecordType");
                        if (recordType == 1) {
                            ((RadioButton) findViewById(R.id.radio_record_perm)).setChecked(true);
                        }
                        else if (recordType == 2) {
                            ((RadioButton) findViewById(R.id.radio_record_motion)).setChecked(true);
                        }
                    }
                }

                // Progress is hidden only here. In the other branch the screen stays busy until
                // the dialog closes it.
                showProgress(false);
            }
            else {
                AlertDialog alertDialog = new AlertDialog.Builder(thisActivity).create();
                alertDialog.setTitle("");
                alertDialog.setMessage(getResources().getString(R.string.sd_card_not_found));
                // The dialog cannot be cancelled, so its button, which finishes the activity, is
                // the only way out.
                alertDialog.setCancelable(false);
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Закрыть", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });

                alertDialog.show();
            }
        }
    }
}
