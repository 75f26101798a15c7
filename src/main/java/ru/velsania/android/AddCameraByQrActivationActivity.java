/*
 * Shows a QR code that a new camera scans, then polls the server until a camera registered under
 * that code appears, and finally lets the user preview and rename it. onCreate builds a random
 * six-character id, puts it (with optional Wi-Fi details from the intent) into the QR image, and
 * stores it as cameraGUID. It then starts a Handler loop in which each tick runs a
 * SearchCameraTask. Each result either shows the preview, retries with a password, asks the user
 * for one, reschedules, or gives up after 30 attempts. The searchStarted flag is shared by the
 * loop, cancel and onDestroy, and a result arriving while it is false is dropped.
 */
package ru.velsania.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.security.SecureRandom;
import java.util.EnumMap;
import java.util.Map;

import ru.velsania.forpostplayer.ForpostPlayer;

public class AddCameraByQrActivationActivity extends AddCameraBaseActivity {

    /**
     * Numeric id from the last addCamera call, where 0 means not added yet; read by PlayCameraTask
     * and by the finish button, so pressing finish before success reports 0.
     */
    private int cameraID;
    /**
     * Filled by addCamera on a worker thread and read in onPostExecute; PlayCameraTask reuses the
     * same buffer.
     */
    private StringBuilder error;

    protected ForpostPlayer forpostPlayer;

    /**
     * Password sent with each add attempt; it stays null until a password error sets it to the
     * default or to what the user typed.
     */
    protected String cameraPassword;
    protected boolean searchStarted = false;
    /**
     * Counts attempts started by the runnable, including quick password retries; onPostExecute
     * gives up once it reaches 30.
     */
    protected int searchCameraRequests = 0;
    private SearchCameraTask mSearchCameraTask = null;
    /**
     * Tried once after a password error, then cleared on "bad password" so the next failure asks
     * the user. Example: attempt 1 with no password gets "need password", so the default is kept
     * and retried; attempt 2 gets "bad password", so the default is retried and cleared; attempt 3
     * gets "bad password" again, and the dialog opens.
     */
    protected String defaultCameraPassword = "admin";
    public Activity thisActivity = this;
    /**
     * Delay in milliseconds between failed attempts that were not password errors.
     */
    protected int defaultSearchInterval = 2000;
    Handler searchCameraTimerHandler = new Handler();
    /**
     * Each tick cancels any task still running before starting a new one, so at most one add
     * request is in flight. On Honeycomb and later it uses the thread-pool executor so the request
     * does not wait behind other AsyncTasks.
     */
    Runnable searchCameraTimerRunnable = new Runnable() {
        @Override
        public void run() {
            if (mSearchCameraTask != null) {
                mSearchCameraTask.cancel(true);
                mSearchCameraTask = null;
            }

            SupportRequestActivity.addLogMessage("AddCameraByQrActivationActivity.searchCameraTimerRunnable: searchCameraRequests=" + searchCameraRequests);
            searchCameraRequests++;

            mSearchCameraTask = new SearchCameraTask();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                mSearchCameraTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
            else
                mSearchCameraTask.execute((Void[]) null);

        }
    };


    /**
     * Clears searchStarted first, so a task that completes anyway is ignored. The handler is
     * nulled, which is why onDestroy checks it for null. After this call, startSearchCameraTimer
     * must not run.
     */
    protected void cancel() {
        searchStarted = false;

        if (searchCameraTimerHandler != null) {
            searchCameraTimerHandler.removeCallbacks(searchCameraTimerRunnable);
            searchCameraTimerHandler = null;
        }

        if (mSearchCameraTask != null) {
            mSearchCameraTask.cancel(true);
            mSearchCameraTask = null;
        }

        finish();
    }

    /**
     * Needs a non-null handler, and it is nulled only by cancel.
     */
    protected void startSearchCameraTimer(int delay) {
        searchStarted = true;

        searchCameraTimerHandler.postDelayed(searchCameraTimerRunnable, delay);
    }

    /**
     * Does nothing while a search is already running. Otherwise it resets the attempt count,
     * schedules the first attempt in 2000 ms and keeps the screen on while the user waits for the
     * camera.
     */
    protected void onDeviceNetworkConnected() {
        if (!searchStarted) {
            searchCameraRequests = 0;
            startSearchCameraTimer(2000);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Runs one add attempt off the UI thread and, back on it, chooses between success, a password
     * retry, a password prompt, another scheduled attempt or giving up.
     */
    public class SearchCameraTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {

            // A fresh buffer each attempt keeps an older error text from being read as this
            // attempt's reason.
            error = new StringBuilder();

            cameraID = addCamera(error);

            return cameraID != 0;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            // Cleared first so the next tick does not try to cancel a task that has already
            // finished.
            mSearchCameraTask = null;

            SupportRequestActivity.addLogMessage("AddCameraByQrActivationActivity.SearchCameraTask.onPostExecute: searchStarted=" + searchStarted + ", cameraID=" + cameraID);

            // False after cancel or onDestroy; then the result is ignored and no new attempt is
            // scheduled.
            if (searchStarted) {
                if (cameraID != 0) {
                    findViewById(R.id.qr_layout).setVisibility(View.GONE);
                    findViewById(R.id.form).setVisibility(View.VISIBLE);
                    showCamera();
                    showProgress(false, "");
                } else {
                    String errString = error.toString();
                    SupportRequestActivity.addLogMessage("AddCameraByQrActivationActivity.SearchCameraTask.onPostExecute: addCameraByGUID error=" + errString);
                    // The error text is matched exactly; only these two strings lead to the
                    // password path.
                    if (errString.compareTo("bad password") == 0 || errString.compareTo("need password") == 0) {
                        findViewById(R.id.qr_layout).setVisibility(View.GONE);

                        showProgress(true, getResources().getString(R.string.add_camera_progress_text));
                        if (defaultCameraPassword != null) {
                            cameraPassword = defaultCameraPassword;

                            if (errString.compareTo("bad password") == 0) {
                                defaultCameraPassword = null;
                            }

                            // Retries after 100 ms by posting the runnable directly, because
                            // searchStarted is already true.
                            searchCameraTimerHandler.postDelayed(searchCameraTimerRunnable, 100);
                        } else {
                            try {

                                // No dialog is shown on a finishing activity, and any exception
                                // from building or showing it is swallowed, which leaves the
                                // search stopped.
                                if (!isFinishing()) {
                                    AlertDialog.Builder alert = new AlertDialog.Builder(thisActivity);
                                    alert.setTitle("Пароль для подключения к камере");

                                    final EditText input = new EditText(thisActivity);
                                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                                    alert.setView(input);

                                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // Any text is accepted, including an empty one, and it
                                            // is retried like the default password.
                                            cameraPassword = input.getText().toString();

                                            searchCameraTimerHandler.postDelayed(searchCameraTimerRunnable, 100);
                                        }
                                    });

                                    alert.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            finish();
                                        }
                                    });

                                    AlertDialog dlg = alert.create();
                                    dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

                                    dlg.show();
                                }
                            } catch (Exception e) {
                            }
                        }
                    } else {
                        // The count was raised before this attempt, so the 30th failed attempt
                        // ends the search. At 2000 ms intervals that is about 60 s of waiting,
                        // plus request time.
                        if (searchCameraRequests >= 30) {
                            try {

                                if (!isFinishing()) {
                                    new AlertDialog.Builder(thisActivity)
                                            .setTitle(getResources().getString(R.string.unable_to_add_camera))
                                            .setMessage(getResources().getString(R.string.unable_to_add_camera_info))
                                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    finish();
                                                }
                                            })
                                            .show();
                                }
                            } catch (Exception e) {

                            }
                        } else {
                            // Ordinary failure: wait defaultSearchInterval and try again.
                            startSearchCameraTimer(defaultSearchInterval);
                        }
                    }
                }


            }
        }

        @Override
        protected void onCancelled() {
            // Clears the reference so the runnable and cancel do not act on a cancelled task.
            mSearchCameraTask = null;
        }
    }

    /**
     * Fetches a stream URL for the added camera on a worker thread and hands it to the preview
     * player on the UI thread.
     */
    private class PlayCameraTask extends AsyncTask<Object, Void, String> {

        protected String translationURL;

        @Override
        protected String doInBackground(Object... params) {

            // Reads cameraID after SearchCameraTask has set it, since showCamera is called only on
            // success.
            translationURL = APIClient.getTranslationURL(cameraID, null, 0, "H264", false, 1f, error);

            return "ok";
        }

        @Override
        protected void onPostExecute(final String success) {

            forpostPlayer.start(translationURL, 0, 10000);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onCancelled() {

        }
    }


    /**
     * Runs on the worker thread with the GUID shown in the QR code and the current password.
     * Callers treat 0 as failure and read the reason from error.
     */
    protected int addCamera(StringBuilder error) {
        return APIClient.addCameraByGUID(cameraGUID, cameraPassword, cameraModelName, error);
    }

    protected void showCamera() {

        PlayCameraTask playCameraTask = new PlayCameraTask();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            playCameraTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            playCameraTask.execute();
    }

    /**
     * Sends the new name to the server. The task always returns true, and onPostExecute only hides
     * the progress shown by the rename dialog.
     */
    public class EditCameraTask extends AsyncTask<Void, Void, Boolean> {

        public String cameraName;

        @Override
        protected Boolean doInBackground(Void... params) {

            APIClient.editCamera(cameraID, cameraName);

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            showProgress(false, "");
        }
    }

    /**
     * Opens a dialog filled with the current label. OK shows progress, hides the keyboard, starts
     * EditCameraTask and updates the label at once, without waiting for the server. Cancel only
     * hides the keyboard and closes the dialog.
     */
    protected void editCameraName() {

        final EditText input = new EditText(thisActivity);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setText(((TextView) findViewById(R.id.camera_name_textview)).getText().toString());

        AlertDialog.Builder alert = new AlertDialog.Builder(thisActivity);

        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                showProgress(true, "");

                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);

                dialog.cancel();

                EditCameraTask editCameraTask = new EditCameraTask();
                editCameraTask.cameraName = input.getText().toString();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    editCameraTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                else
                    editCameraTask.execute((Void[]) null);

                // The label is underlined again, matching how onCreate styles it.
                SpannableString content = new SpannableString(input.getText().toString());
                content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                ((TextView) findViewById(R.id.camera_name_textview)).setText(content);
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

        dlg.setTitle(getResources().getString(R.string.enter_manually) + ":");

        dlg.setView(input);

        input.requestFocus();

        // Opens the keyboard together with the dialog, since the field already has focus.
        dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        dlg.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        SupportRequestActivity.addLogMessage("AddCameraByQrActivationActivity.onCreate");

        ((TextView) findViewById(R.id.title_textview)).setText(getResources().getString(R.string.camera_is_added));

        ((Button) findViewById(R.id.prev_button)).setText(getResources().getString(R.string.add_one_more_camera));

        findViewById(R.id.prev_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reports -1 instead of the added camera's id, both in the base class's static
                // field and in the result extra.
                AddCameraBaseActivity.cameraID = -1;
                getIntent().putExtra("cameraID", -1);
                setResult(Activity.RESULT_OK, getIntent());

                finish();
            }
        });


        ((Button) findViewById(R.id.next_button)).setText(getResources().getString(R.string.finish));

        findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Publishes this screen's id to the base class's static cameraID field as well as
                // to the result intent.
                AddCameraBaseActivity.cameraID = cameraID;

                Intent data = new Intent();
                data.putExtra("cameraID", cameraID);

                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });

        findViewById(R.id.qr_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        TextView cameraName = (TextView) findViewById(R.id.camera_name_textview);
        SpannableString content = new SpannableString(getResources().getString(R.string.my_camera));
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        cameraName.setText(content);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) findViewById(R.id.flv_surfaceview_layout).getLayoutParams();
        // Preview width is the screen width minus 100 px, and the height is 16:9 of that; a 1080
        // px screen gives 980 × 551, since 980 × 9 / 16 = 551.25 truncated.
        layoutParams.width = displayMetrics.widthPixels - 100;
        layoutParams.height = (int) (layoutParams.width * 9.0 / 16.0);

        findViewById(R.id.flv_surfaceview_layout).setLayoutParams(layoutParams);

        forpostPlayer = new ForpostPlayer((TextureView) findViewById(R.id.flv_surfaceview), null, true);

        forpostPlayer.onReadyListener = new ForpostPlayer.OnReadyListener() {

            @Override
            public void onReady(ForpostPlayer player) {
            }
        };

        forpostPlayer.onErrorListener = new ForpostPlayer.OnErrorListener() {

            @Override
            public void onError(ForpostPlayer player, String error) {
              }
        };

        forpostPlayer.onPlayStartedListener = new ForpostPlayer.OnPlayStartedListener() {
            @Override
            public void onPlayStarted(ForpostPlayer player) {

                // The audio toggle is shown only for streams with audio, and its icon reflects the
                // current mute state.
                if (player.isAudio()) {
                    findViewById(R.id.enable_audio_button).setVisibility(View.VISIBLE);
                    ((ImageButton) findViewById(R.id.enable_audio_button)).setImageResource(forpostPlayer.getMuted() ? R.drawable.domru_audio_no : R.drawable.domru_audio_yes);
                }

            }
        };

        forpostPlayer.onBufferingStartedListener = new ForpostPlayer.OnBufferingStartedListener() {
            @Override
            public void onBufferingStarted(ForpostPlayer player, boolean buffering) {

            }
        };


        findViewById(R.id.camera_name_textview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                editCameraName();

            }
        });

        findViewById(R.id.edit_camera_name_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                editCameraName();
            }
        });

        findViewById(R.id.enable_audio_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (forpostPlayer != null) {
                    forpostPlayer.setMuted(!forpostPlayer.getMuted());
                    ((ImageButton) findViewById(R.id.enable_audio_button)).setImageResource(forpostPlayer.getMuted() ? R.drawable.domru_audio_no : R.drawable.domru_audio_yes);
                }
            }

        });

        // IMOU cameras get a different default password; this must come before the search starts.
        if (cameraModel == CAMERA_MODEL_IMOU) {
            defaultCameraPassword = "en123456";
        }

        // Six characters from a 62-symbol alphabet give 62^6 = 56,800,235,584 possible ids.
        final int nLen = 6;

        String ssid = null;
        String wifiPassword = null;

        // The string becomes cameraGUID, and the server later returns the numeric id.
        String qrcid = getQrcid(nLen);

        Bundle arguments = getIntent().getExtras();
        if (arguments != null) {
            ssid = arguments.getString("wifiSSID");
            wifiPassword = arguments.getString("wifiPassword");
        }

        // QR payload: "1|id" without Wi-Fi data, "2|id|ssid|password" with it
        if (ssid == null || wifiPassword == null) {

            showQR("1|" + qrcid);
        } else {
            showQR("2|" + qrcid + "|" + ssid + "|" + wifiPassword);
        }

        // Stored after the QR is built and before the search starts, because addCamera sends
        // cameraGUID.
        this.cameraGUID = qrcid;

        onDeviceNetworkConnected();
    }

    /**
     * Encodes the text as a square QR matrix with a one-module margin and copies it into a bitmap,
     * one pixel per cell. On WriterException the image view is left unchanged.
     */
    void showQR(String qrText) {

        int sizeBasedOnWidth = getResources().getDisplayMetrics().widthPixels;
        int sizeBasedOnHeight = getResources().getDisplayMetrics().widthPixels;

        int size = Math.min(sizeBasedOnWidth, sizeBasedOnHeight);

        try {

            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.MARGIN, 1);
            BitMatrix m = new MultiFormatWriter().encode(qrText, BarcodeFormat.QR_CODE, size, size, hints);

            int m_width = m.getWidth();
            int m_height = m.getHeight();
            int[] pixels = new int[m_width * m_height];

            for (int y = 0; y < m_height; y++) {
                // Row-major index: with a 500-wide matrix, row 2 starts at pixel 1000.
                int offset = y * m_width;
                for (int x = 0; x < m_width; x++) {
                    pixels[offset + x] = m.get(x, y)  ? Color.BLACK : Color.WHITE;
                }
            }

            Bitmap bitmap = Bitmap.createBitmap(m_width, m_height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, size, 0, 0, m_width, m_height);
            ((ImageView) findViewById(R.id.qr_imageview)).setImageBitmap(bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    final String ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    SecureRandom rnd = new SecureRandom();

    /**
     * Each character is drawn independently from SecureRandom, so all symbols are equally likely
     * in every position.
     */
    String getQrcid(int nLen) {

        StringBuilder sb = new StringBuilder(nLen);

        for (int i = 0; i < nLen; i++) {
            sb.append(ALPHABET.charAt(rnd.nextInt(ALPHABET.length())));
        }

        return sb.toString();
    }

    /**
     * However the screen is left, the search stops, so a late result is dropped, and the
     * preview's stream is closed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        searchStarted = false;
        // The handler may already be null after cancel.
        if (searchCameraTimerHandler != null)
            searchCameraTimerHandler.removeCallbacks(searchCameraTimerRunnable);
        forpostPlayer.stop();
    }

    @Override
    protected int getLayoutResourceID() {
        return R.layout.activity_add_camera_by_qr_activation;
    }


}
