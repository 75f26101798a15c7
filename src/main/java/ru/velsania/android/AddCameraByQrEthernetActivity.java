/*
 * Collects optional Wi-Fi details for the camera and passes them to the QR activation screen.
 * Tapping the SSID field opens a dialog that writes back into the field. The next button copies a
 * visible spinner's selection into that field, then calls onFinish. onFinish adds the SSID and
 * password as extras only when the checkbox is ticked, starts the activation screen and closes
 * this one.
 */
package ru.velsania.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

public class AddCameraByQrEthernetActivity extends AddCameraBaseActivity {

    private String cameraSSID = null;
    private String cameraWifiPassword = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        ((TextView) findViewById(R.id.title_textview)).setText(getResources().getString(R.string.wifi_for_camera));

        findViewById(R.id.wifi_ssid_edittext).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {


                // Returning true consumes every touch, so the field itself never takes focus or
                // opens the keyboard; the dialog opens only on ACTION_DOWN, once per tap.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    final EditText input = new EditText(thisActivity);
                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                    input.setText(((EditText) findViewById(R.id.wifi_ssid_edittext)).getText().toString());

                    AlertDialog.Builder alert = new AlertDialog.Builder(thisActivity);

                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            ((EditText) findViewById(R.id.wifi_ssid_edittext)).setText(input.getText().toString());

                            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);

                            dialog.cancel();
                        }
                    });

                    alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);

                            dialog.cancel();
                        }
                    });


                    AlertDialog dlg = alert.create();

                    dlg.setTitle(getResources().getString(R.string.wifi_ssid));

                    dlg.setView(input);

                    input.requestFocus();

                    dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

                    dlg.show();
                }

                return true;
            }
        });


        findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A shown spinner's selection overwrites any SSID typed in the dialog; nothing fills
                // it on this screen, so it is read only when visible and holding a selection.
                if (findViewById(R.id.wifi_ssid).getVisibility() == View.VISIBLE
                        && ((Spinner) findViewById(R.id.wifi_ssid)).getSelectedItem() != null) {
                    String selectedSSID = ((Spinner) findViewById(R.id.wifi_ssid)).getSelectedItem().toString();
                    ((EditText) findViewById(R.id.wifi_ssid_edittext)).setText(selectedSSID);
                }

                onFinish();
            }
        });
    }

    @Override
    protected String save() {
        showProgress(false, "");
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Unticked, no extras are sent and the activation QR uses the one-field form. Ticked, the
     * fields are sent even when empty, for example "2|id||". Finishing right away means going back
     * from the activation screen does not return here.
     */
    protected void onFinish() {

        Intent intent = new Intent(this, AddCameraByQrActivationActivity.class);

        if (((CheckBox) findViewById(R.id.wifi_checkbox)).isChecked()) {
            intent.putExtra("wifiSSID", ((EditText) findViewById(R.id.wifi_ssid_edittext)).getText().toString());
            intent.putExtra("wifiPassword", ((EditText) findViewById(R.id.wifi_password)).getText().toString());
        }

        startActivityForResult(intent, 3);

        finish();
    }

    @Override
    protected int getLayoutResourceID() {
        return R.layout.activity_add_camera_by_qr_ethernet;
    }
}
