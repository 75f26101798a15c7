package ru.velsania.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

/**
 * Step after the web instruction: the camera is added by showing it a QR code, on the Wi-Fi or the
 * Ethernet screen. With Wi-Fi the camera can also be set up through its own access point.
 */
public class AddCameraQrInstructionActivity extends AddCameraBaseActivity {
    @Override protected int getLayoutResourceID() {
        return R.layout.activity_add_camera_qr_instruction;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SupportRequestActivity.addLogMessage("AddCameraQrInstructionActivity.onCreate: wifi="+isWifi);

        ((TextView)findViewById(R.id.title_textview)).setText(getResources().getString(R.string.connect_camera));

        // The model is kept between flows, so a new flow starts from the default one; only the
        // access-point way chooses another.
        cameraModel=CAMERA_MODEL_OMNY;

        // Only the Wi-Fi way offers the camera's access point. For Ethernet the layout's own
        // visibility is kept.
        if(isWifi) {
            findViewById(R.id.access_point_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.access_point_button).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    SettingsActivity.hideKeyboard(thisActivity);
                    startAddCameraWifiActivity();
                }
            });
        }
    }

    //далее: QR-код для камеры
    @Override public void asyncSave() {
        // Each network type has its own QR screen. This screen finishes at once, so no result
        // comes back here, and the outcome goes through cameraID.
        Intent intent=new Intent(this, isWifi ? AddCameraByQrWifiActivity.class : AddCameraByQrEthernetActivity.class);
        startActivityForResult(intent,1);
        finish();
    }

    /**
     * Empty fields are not passed: without a network name the Omny camera's network is found by
     * the scan, and without a password the camera's network is taken as open.
     */
    protected void startAddCameraWifiActivity() {
        Intent intent=new Intent(this, AddCameraWifiActivity.class);
        // Only the Imou button is read, so with nothing ticked the model is Omny.
        boolean imou=((RadioButton)findViewById(R.id.camera_model_imou_radiobutton)).isChecked();
        intent.putExtra("cameraModel", imou ? CAMERA_MODEL_IMOU : CAMERA_MODEL_OMNY);
        String ssid=((EditText)findViewById(R.id.camera_ssid_edittext)).getText().toString();
        if(ssid.length()>0)intent.putExtra("cameraSSID",ssid);
        String password=((EditText)findViewById(R.id.camera_wifi_password_edittext)).getText().toString();
        if(password.length()>0)intent.putExtra("cameraWifiPassword",password);
        // As with the QR screens, the request code is never read here, because this screen has
        // already finished.
        startActivityForResult(intent,2);
        finish();
    }
}
