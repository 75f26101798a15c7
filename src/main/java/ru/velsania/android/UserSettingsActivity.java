package ru.velsania.android;

import android.os.Bundle;
import android.widget.EditText;

import org.json.JSONException;

/**
 * Edits the user's profile (the e-mail) and saves it with /api/setUserSettings.
 */
public class UserSettingsActivity extends SettingsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The field stays empty when no settings are held or the reply has no usable Email.
        if (APIClient.userSettings != null && !APIClient.userSettings.isNull("Email")) {
            ((EditText)findViewById(R.id.email)).setText(APIClient.userSettings.optString("Email"));
        }
    }

    @Override
    protected String save() {
        String errorStr = null;

        // The e-mail is sent trimmed, and the same trimmed value is stored locally on success.
        String email = ((EditText)findViewById(R.id.email)).getText().toString().trim();
        StringBuilder errorMessage = new StringBuilder();
        boolean isOk = APIClient.setUserSettings(email, errorMessage);
        // As on the password screen, a failure without a message is still shown as an error.
        if (!isOk) {
            errorStr = errorMessage.toString().isEmpty() ? getResources().getString(R.string.error) : errorMessage.toString();
        } else if (isOk && APIClient.userSettings != null) {
            // The held settings follow the saved value, so the screen shows it when opened again.
            try {
                APIClient.userSettings.put("Email", email);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // null is returned on success, the error text otherwise.
        return errorStr;
    }

    @Override
    protected int getLayoutResourceID() {
        return R.layout.activity_user_settings;
    }
}
