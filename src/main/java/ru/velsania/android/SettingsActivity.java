/*
 * Base screen for a settings form: subclasses supply a layout through getLayoutResourceID and the
 * saving logic through save(). onCreate makes the window full-screen with no title, inflates the
 * layout, and wires the back button to close the screen and the save button to asyncSave.
 * asyncSave swaps the form for a progress indicator and runs SaveTask off the UI thread. The task
 * calls save() and finishes the activity when the result is null or empty; otherwise it restores
 * the form and shows the returned text in a dialog. A non-null mSaveTask marks a save in progress
 * and blocks a second one.
 */
package ru.velsania.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;

public class SettingsActivity extends Activity {

    /**
     * These three views are looked up in onCreate and stay null when the layout ID is 0, because
     * onCreate returns before the lookup.
     */
    private View mStatusView;
    private View mFormView;
    private TextView mStatusMessageView;
    /**
     * Non-null only while a save runs; onPostExecute and onCancelled set it back to null.
     */
    private SaveTask mSaveTask = null;
    /**
     * Holds the text returned by save() so onPostExecute can show it in the failure dialog.
     */
    private String mError;
    /**
     * When false, the Back key is still consumed but the activity stays open.
     */
    protected boolean finishOnBack = true;
    /**
     * When true, the failure dialog has an empty title and its OK button closes the activity.
     * asyncSave resets this to false before starting the task, so only a save() that sets it
     * during the run has any effect.
     */
    protected boolean finishWithDialogAfterSave = false;

    /**
     * Returning 0 makes onCreate stop after the window setup; subclasses return their own layout.
     */
    protected int getLayoutResourceID() { return 0; }

    /**
     * Gives the inner SaveTask an activity Context for building its dialog.
     */
    protected SettingsActivity getSettingsActivity() {
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The window feature has to be requested before setContentView, which is why these steps
        // come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        int layoutResourceID = getLayoutResourceID();
        // A value of 0 or less leaves every view field null, so asyncSave and showProgress cannot
        // be used on such a screen.
        if (layoutResourceID <= 0) return;

        setContentView(layoutResourceID);

        { // actionbar
            final SettingsActivity thisActivity = this;
            // The layout must contain back, save, form, status, status_message and progressbar
            // views; otherwise findViewById returns null and these calls throw.
            findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SettingsActivity.hideKeyboard(thisActivity);
                    finish();
                }
            });
            findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SettingsActivity.hideKeyboard(thisActivity);
                    asyncSave();
                }
            });
        }

        mFormView = findViewById(R.id.form);
        mStatusView = findViewById(R.id.status);
        mStatusMessageView = findViewById(R.id.status_message);

        ProgressBar progressBar = findViewById(R.id.progressbar);
        // MULTIPLY tints the spinner drawable with the progress color.
        progressBar.getIndeterminateDrawable().setColorFilter(
                getResources().getColor(R.color.progress_color), PorterDuff.Mode.MULTIPLY);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.login, menu);
        return true;
    }

    public void asyncSave() {

        // Taps on save while a task is running are ignored.
        if (mSaveTask != null) {
            return;
        }

        finishWithDialogAfterSave = false;

        mStatusMessageView.setText(R.string.progress);
        showProgress(true);
        mSaveTask = new SaveTask();
        // From Honeycomb on, the thread pool is used so the save does not wait behind other
        // AsyncTasks on the default serial executor.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            mSaveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        } else {
            mSaveTask.execute((Void) null);
        }

    }

    /**
     * Shows the progress UI and hides the form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    protected void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // Both views are made visible first so the fades can be seen; the final GONE state is
            // applied only in onAnimationEnd. For example, show=true fades the status view to
            // alpha 1 and the form to 0, and then hides the form.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            mStatusView.setVisibility(View.VISIBLE);
            mStatusView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });

            mFormView.setVisibility(View.VISIBLE);
            mFormView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            mStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
            mFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Contract: return null or an empty string on success, or the error text to show. The default
     * reports success.
     */
    protected String save() {
        return null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed here; it closes the screen only when finishOnBack is true.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (finishOnBack)
                finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = activity.getCurrentFocus();
        // With no focused view, a new View stands in so there is still an object to ask for a
        // window token.
        if (v == null) v = new View(activity);
        inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
    }

    public class SaveTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            mError = save();
            // An empty string counts as success, the same as null.
            if (mError != null && !mError.isEmpty()) {
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            // Cleared first so the user can retry after a failure.
            mSaveTask = null;

            if (success) {
                finish();
            } else {
                showProgress(false);
                // The OK button closes the activity only in finishWithDialogAfterSave mode;
                // otherwise it just dismisses the dialog and leaves the form visible.
                new AlertDialog.Builder(getSettingsActivity())
                    .setTitle(finishWithDialogAfterSave ? "" : getResources().getString(R.string.error))
                    .setMessage(mError)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        if (finishWithDialogAfterSave)
                            finish();
                        }
                    }).show();
            }
        }

        @Override
        protected void onCancelled() {
            // Cancellation brings the form back without showing any dialog.
            mSaveTask = null;
            showProgress(false);
        }

    }

}
