/*
 * Settings screen with one checkbox for the "showNotificationsModeButton" flag in the "UserInfo"
 * preferences. onCreate reads the flag, defaulting to false, and save() writes it back and always
 * returns null.
 */
package ru.velsania.android;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CheckBox;

public class NotificationsModeButtonSettingsActivity extends SettingsActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences sPref = getSharedPreferences("UserInfo", MODE_PRIVATE);
        boolean showNotificationsModeButton = sPref.getBoolean("showNotificationsModeButton", false);

        CheckBox showNotificationsModeCheckBox = (CheckBox)findViewById(R.id.show_notifications_mode_button);
        showNotificationsModeCheckBox.setChecked(showNotificationsModeButton);
    }

    @Override
    protected String save() {
        SharedPreferences sPref;

        CheckBox showNotificationsModeCheckBox = (CheckBox)findViewById(R.id.show_notifications_mode_button);
        boolean showNotificationsModeButton = showNotificationsModeCheckBox.isChecked();
        sPref = getSharedPreferences("UserInfo", MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putBoolean("showNotificationsModeButton", showNotificationsModeButton);
        ed.commit();

        // Turning the button off also asks the server to disable the device alarm. Only when that
        // call succeeds, and the main screen's static instance is set, is its mode button and its
        // shortcuts switched to the disabled state. That update runs through runOnUiThread because
        // it touches that activity's views. Turning the button on changes only the preference.
        if(!showNotificationsModeButton) {
            if(APIClient.setUserDeviceAlarm(false)) {
                if(CameraScrollviewActivity.thisActivity != null)
                    CameraScrollviewActivity.thisActivity.runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                          CameraScrollviewActivity.thisActivity.updateNotificationModeButtonAndShortcuts(CameraScrollviewActivity.NotificationsModeTask.NOTIFICATIONS_MODE_DISABLED);
                      }
                    });
            }
        }

        return null;
    }

    @Override
    protected int getLayoutResourceID() {
        return R.layout.activity_notifications_mode_button_settings;
    }
}
