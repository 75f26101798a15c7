package ru.velsania.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStreamWriter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sign-in screen, started by the camera list with request code 1. It signs in with the server
 * address, login and password of its form (or, when the camera list asks for a re-login or
 * autologin is on, with the stored ones, without showing the form), loads the user settings and
 * the cameras, and returns them to the camera list. The extras it was started with (cameraID,
 * time, eventSubjectID, incomingCall, setNotificationsModeEnabled) go back with the result.
 */
public class LoginActivity extends Activity {

    /**
     * Written privately under this name and replaced on every sign-in that brings cameras.
     */
    protected static final String CAMERAS_JSON_FILE_NAME = "cameras.json";
    // The login reply's message starts with this when the server asks for a token.
    protected static final String AUTH_TOKEN_REQUIRED = "AuthTokenRequired";

    private EditText mServerAddressView;
    private EditText mLoginView;
    private EditText mPasswordView;
    private View mFormView;
    private View mStatusView;
    /**
     * Non-null while a sign-in runs, so repeated starts are ignored.
     */
    private LoginTask mLoginTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login);

        mServerAddressView = (EditText)findViewById(R.id.server_address);
        mLoginView = (EditText)findViewById(R.id.login);
        mPasswordView = (EditText)findViewById(R.id.password);
        mFormView = findViewById(R.id.form);
        mStatusView = findViewById(R.id.status);
        ((TextView)findViewById(R.id.status_message)).setText(R.string.progress);

        SharedPreferences userInfo = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        String serverAddress = userInfo.getString("serverAddress", "");
        String login = userInfo.getString("login", "");
        String password = userInfo.getString("password", "");

        // relogin always puts incomingCall among its extras, while the plain login screen gets
        // none; either of them, or autologin, signs in with the stored credentials at once.
        boolean autoLogin = !login.isEmpty() && !password.isEmpty()
                && (getIntent().hasExtra("incomingCall") || userInfo.getBoolean("autologin", false));

        // Empty fields get the built-in defaults.
        if (serverAddress.isEmpty()) {
            serverAddress = APIClient.demoServerAddress;
        }
        // Defaults apply only when both are empty, so a stored login without a password keeps its
        // login. autoLogin was settled from the stored values, so these defaults never sign in by
        // themselves.
        if (login.isEmpty() && password.isEmpty()) {
            login = APIClient.demoLogin;
            password = APIClient.demoPassword;
        }
        mServerAddressView.setText(serverAddress);
        mLoginView.setText(login);
        mPasswordView.setText(password);
        // An account switch keeps the chosen account: only its password can be typed again.
        mLoginView.setEnabled(!getIntent().getBooleanExtra("disableChangeUser", false));

        findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });
        findViewById(R.id.recover_password_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPasswordRecovery();
            }
        });

        // serverAddress already holds the default if none was stored. The stored login and
        // password go untrimmed.
        if (autoLogin) {
            startLogin(serverAddress, login, password, null);
        }
    }

    @Override
    public void onBackPressed() {
        // There is no session to go back to: the app goes to the background with this screen.
        moveTaskToBack(true);
    }

    /**
     * Checks the form; the first empty field gets the error and the focus, otherwise signs in.
     */
    protected void attemptLogin() {
        SettingsActivity.hideKeyboard(this);

        // The first empty field in this order gets the error and the focus.
        EditText[] fields = { mServerAddressView, mLoginView, mPasswordView };
        for (EditText field : fields) {
            // Old errors are cleared first, so a field filled in since then loses its error.
            field.setError(null);
        }
        for (EditText field : fields) {
            // A field of spaces counts as empty, and the values sent are trimmed.
            if (field.getText().toString().trim().isEmpty()) {
                field.setError(getString(R.string.login_error_field_required));
                field.requestFocus();
                return;
            }
        }
        startLogin(mServerAddressView.getText().toString().trim(), mLoginView.getText().toString().trim(),
                mPasswordView.getText().toString().trim(), null);
    }

    protected void startLogin(String serverAddress, String login, String password, String authToken) {
        if (mLoginTask != null) {
            return;
        }
        // The form hides until onPostExecute or onCancelled brings it back.
        showProgress(true);
        mLoginTask = new LoginTask();
        mLoginTask.serverAddress = serverAddress;
        mLoginTask.login = login;
        mLoginTask.password = password;
        mLoginTask.authToken = authToken;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mLoginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        } else {
            mLoginTask.execute((Void) null);
        }
    }

    protected void showProgress(boolean show) {
        mStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
        mFormView.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    protected void showMessage(String message) {
        new AlertDialog.Builder(this)
                .setTitle("")
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, null)
                .show();
    }

    /**
     * Asks for the token the server wants and signs in again with it.
     */
    protected void askAuthToken(final LoginTask task, String message) {
        final EditText tokenView = new EditText(this);
        tokenView.setSingleLine();
        // Callers pass only a message that starts with AUTH_TOKEN_REQUIRED. What follows is the
        // server's text: "AuthTokenRequired Enter the code" shows "Enter the code".
        String serverText = message.substring(AUTH_TOKEN_REQUIRED.length()).trim();
        new AlertDialog.Builder(this)
                .setTitle(R.string.login_auth_token)
                .setMessage(serverText.isEmpty() ? getString(R.string.login_enter_auth_token) : serverText)
                .setView(tokenView)
                .setPositiveButton(R.string.login_sign_in, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The failed task has cleared mLoginTask already, so this new start is not
                        // ignored.
                        startLogin(task.serverAddress, task.login, task.password, tokenView.getText().toString().trim());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    protected void showPasswordRecovery() {
        final EditText emailView = new EditText(this);
        emailView.setSingleLine();
        emailView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailView.setHint(R.string.login_email);
        new AlertDialog.Builder(this)
                .setTitle(R.string.login_password_recovery)
                .setView(emailView)
                .setPositiveButton(R.string.submit_form, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String serverAddress = mServerAddressView.getText().toString().trim();
                        PasswordRecoveryTask task = new PasswordRecoveryTask();
                        // An empty address asks the default server.
                        task.serverAddress = serverAddress.isEmpty() ? APIClient.demoServerAddress : serverAddress;
                        task.email = emailView.getText().toString().trim();
                        showProgress(true);
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Signs in, then loads what the camera list needs: the user settings and the cameras with
     * their categories, read the way the camera list reads them.
     */
    public class LoginTask extends AsyncTask<Void, Void, Boolean> {
        public String serverAddress;
        public String login;
        public String password;
        public String authToken;

        /**
         * Stays "" when the server gives no text, and the generic failure is shown.
         */
        protected String loginError = "";
        protected boolean camerasFileWritten = false;
        protected boolean changePassword = false;
        protected String camerasString = null;
        protected String categoriesString = null;

        @Override
        protected Boolean doInBackground(Void... params) {
            APIClient.setServerAddress(serverAddress);
            StringBuilder message = new StringBuilder();
            // The message holds the server's error on failure, and other notes, such as a
            // password-change URL, on success.
            if (!APIClient.login(login, password, authToken, message)) {
                loginError = message.toString();
                return false;
            }
            changePassword = message.indexOf("ChangeLoginPasswordURL=") >= 0;
            APIClient.getUserSettings();
            // A stored push token is sent again after every sign-in.
            if (APIClient.pushToken != null && !APIClient.pushToken.isEmpty()) {
                APIClient.setPushToken(APIClient.pushToken);
            }

            JSONObject cameraCategories = APIClient.getCameraCategories();
            JSONArray cameras;
            // A category reply with both "Categories" and "Cameras" already carries the cameras.
            // Otherwise they are loaded on their own.
            if (cameraCategories != null && cameraCategories.has("Categories") && cameraCategories.has("Cameras")) {
                cameras = cameraCategories.optJSONArray("Cameras");
            } else {
                cameras = APIClient.getCameras();
            }
            // A reply without "Categories" is passed on unchanged as the category map.
            if (cameraCategories != null && cameraCategories.has("Categories")) {
                cameraCategories = cameraCategories.optJSONObject("Categories");
            }

            // Without cameras none are passed, and the camera list loads them itself (with its
            // own retry for an empty list).
            if (cameras != null && cameras.length() > 0) {
                camerasString = cameras.toString();
                categoriesString = (cameraCategories != null) ? cameraCategories.toString() : null;
                // A file carries lists too long for an Intent: cameras on line 1, categories on
                // line 2.
                try {
                    OutputStreamWriter writer = new OutputStreamWriter(openFileOutput(CAMERAS_JSON_FILE_NAME, Context.MODE_PRIVATE), "UTF-8");
                    writer.write(camerasString);
                    if (categoriesString != null) {
                        writer.write("\n" + categoriesString);
                    }
                    writer.close();
                    // Set only after close succeeds, so a failed write falls back to the Intent
                    // extras.
                    camerasFileWritten = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first, so the token dialog or another tap can start a new sign-in.
            mLoginTask = null;

            if (success) {
                SharedPreferences.Editor editor = getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit();
                editor.putString("serverAddress", serverAddress);
                editor.putString("login", login);
                editor.putString("password", password);
                // Any successful sign-in turns on autologin for the next start.
                editor.putBoolean("autologin", true);
                // commit() writes before finish, so the camera list reads the new values.
                editor.commit();
                // No name: the account is added under its login unless it is saved already.
                LoginSettingsActivity.addLogin(LoginActivity.this, "", login, password, false);
                // The server asks for a new password: the password screen opens over the camera
                // list, and only a saved password leaves it.
                if (changePassword) {
                    startActivity(new Intent(LoginActivity.this, PasswordSettingsActivity.class).putExtra("requirePassword", true));
                }

                // The launching intent goes back, so the extras it came with are echoed.
                if (camerasFileWritten) {
                    // The caller reads both lists from the file, and the extras stay small.
                    getIntent().putExtra("camerasJsonFileName", CAMERAS_JSON_FILE_NAME);
                } else if (camerasString != null) {
                    getIntent().putExtra("cameras", camerasString);
                    getIntent().putExtra("cameraCategories", categoriesString);
                }
                setResult(RESULT_OK, getIntent());
                finish();
            } else {
                showProgress(false);
                if (loginError.startsWith(AUTH_TOKEN_REQUIRED)) {
                    // The task is passed for its server, login and password, to be sent again with
                    // the token.
                    askAuthToken(this, loginError);
                } else {
                    showMessage(loginError.isEmpty() ? getString(R.string.login_failed) : loginError);
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Frees the guard and brings the form back, as a failed sign-in does.
            mLoginTask = null;
            showProgress(false);
        }
    }

    public class PasswordRecoveryTask extends AsyncTask<Void, Void, Boolean> {
        public String serverAddress;
        public String email;

        @Override
        protected Boolean doInBackground(Void... params) {
            APIClient.setServerAddress(serverAddress);
            return APIClient.requestPasswordRecovery(email);
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            showProgress(false);
            showMessage(getString(success ? R.string.login_password_recovery_sent : R.string.login_password_recovery_failed));
        }
    }
}
