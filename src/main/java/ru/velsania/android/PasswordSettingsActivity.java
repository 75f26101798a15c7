/*
 * Settings screen for changing the account password and for choosing whether saved credentials are
 * kept. onCreate sets the "save password" checkbox from the inverted "resetCredentials"
 * preference. When the screen is launched with the requirePassword extra, it also inserts an
 * explanatory title at the top, hides the back button and clears the inherited finishOnBack flag.
 * save() checks the two password fields, sends a new password through APIClient.setNewPassword and
 * stores the checkbox state.
 */
package ru.velsania.android;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PasswordSettingsActivity extends SettingsActivity {
    protected boolean requirePassword = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences sPref = getSharedPreferences("UserInfo", MODE_PRIVATE);
        boolean resetCredentials = sPref.getBoolean("resetCredentials", false);

        CheckBox savePasswordCheckBox = (CheckBox)findViewById(R.id.save_password);
        savePasswordCheckBox.setChecked(!resetCredentials);

        requirePassword = getIntent().getBooleanExtra("requirePassword", false);
        if (requirePassword) {
            LinearLayout mainLayout = (LinearLayout) findViewById(R.id.main_layout);
            if (mainLayout != null) {
                TextView titleTextView = new TextView(this);
                titleTextView.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, 0, 0, 50);
                titleTextView.setLayoutParams(params);
                titleTextView.setText(getResources().getString(R.string.change_your_current_password_to_continue));
                // Index 0 places the notice above every view the layout already holds.
                mainLayout.addView(titleTextView, 0);
            }

            // Требование принудительной смены пароля не позволяет пользоваться в приложении
            // без его ввода. Поэтому мы "убираем" кнопку "Back" из этого экрана
            View backButton = findViewById(R.id.back);
            backButton.setVisibility(View.INVISIBLE);
            finishOnBack = false;
        }
    }

    @Override
    protected String save() {
        String errorStr = null;

        String password1 = ((EditText)findViewById(R.id.password)).getText().toString();
        String password2 = ((EditText)findViewById(R.id.password2)).getText().toString();

        // If the fields differ, save() reports a mismatch. If they are equal and non-empty, the
        // password goes to the server. If both are empty, nothing is sent, and an error results
        // only when a new password is required.
        if(password1.compareTo(password2) != 0) {
            errorStr = getResources().getString(R.string.passwords_do_not_match);
        }
        else if(!password1.isEmpty()) {
            StringBuilder errorMessage = new StringBuilder();
            boolean isOk = APIClient.setNewPassword(password1, errorMessage);
            if(!isOk) {
                errorStr = errorMessage.toString().isEmpty() ? getResources().getString(R.string.error) : errorMessage.toString();
            }
        }
        else {
            if(requirePassword)
                errorStr = getResources().getString(R.string.enter_new_password);
        }

        // The credentials preference is written on every save, even when the password step
        // produced an error.
        SharedPreferences sPref = getSharedPreferences("UserInfo", MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        CheckBox savePasswordCheckBox = (CheckBox)findViewById(R.id.save_password);
        ed.putBoolean("resetCredentials", !savePasswordCheckBox.isChecked());
        ed.commit();

        return errorStr;
    }

    @Override
    protected int getLayoutResourceID() {
        return R.layout.activity_password_settings;
    }
}
