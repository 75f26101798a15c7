/*
 * Runs the final step of adding a camera. It asks the server, again and again, to register the
 * camera by GUID while a 120-second countdown shows on screen, then plays a live preview once a
 * camera ID comes back. A Handler timer starts one SearchCameraTask per attempt. Its result ends
 * the search on a nonzero ID, retries with a default or user-typed password, fails at once on "no
 * slots", or schedules another attempt until 30 requests or the countdown runs out. The
 * searchStarted flag, shared by the timer, the tasks, cancel() and onDestroy, makes late results
 * be ignored. The screen also renames the camera, toggles audio and sends an up/flipped choice,
 * and Finish or "add one more" returns the ID or -1 to the caller.
 */
package ru.velsania.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ru.velsania.forpostplayer.ForpostPlayer;

public class AddCameraActivationActivity extends AddCameraBaseActivity
{
    public static int debugCameraID = 0; // для отладки: если задан, сразу запускается проигрывание данной камеры без добавления

    /**
     * Server ID of the added camera, where 0 means none yet. It is written on the background
     * thread in SearchCameraTask.doInBackground and read on the UI thread afterwards.
     */
    private int cameraID;
    /**
     * True from the first scheduled attempt until cancel() or onDestroy clears it. onPostExecute
     * acts only while it is set, and onDeviceNetworkConnected refuses to start a second search
     * while it is set.
     */
    protected boolean searchStarted = false;
    /**
     * Attempts made since the search began. An unrecognised error once this reaches 30 ends the
     * flow with finishOnError.
     */
    protected int searchCameraRequests = 0;
    private SearchCameraTask mSearchCameraTask = null;
    /**
     * Sent with every attempt. It is null at first and is set to the default or to the user's
     * entry only after a password error.
     */
    protected String cameraPassword;
    protected String defaultCameraPassword = "admin"; // пароль, указываемый по умолчанию
    /**
     * Reply buffer for the API calls. On success it carries newline-separated key=value lines, and
     * on failure an error text that may end with a CameraModelName= entry.
     */
    private StringBuilder error;
    protected ForpostPlayer forpostPlayer;
    /**
     * Used as the Context inside anonymous listeners and dialogs, where this would name the inner
     * class.
     */
    public Activity thisActivity = this;

    /**
     * Locks portrait, wires every button and player listener, sizes the preview, and then either
     * plays the debug camera or starts the registration search.
     */
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        SupportRequestActivity.addLogMessage("AddCameraActivationActivity.onCreate");

        ((TextView)findViewById(R.id.title_textview)).setText(getResources().getString(R.string.camera_is_added));

        ((Button)findViewById(R.id.prev_button)).setText(getResources().getString(R.string.add_one_more_camera));
        // "Add one more camera" returns cameraID -1 in the original intent and in the shared
        // AddCameraBaseActivity.cameraID, so the caller starts the flow again.
        findViewById(R.id.prev_button).setOnClickListener(new View.OnClickListener() { public void onClick(View v)
        {
            AddCameraBaseActivity.cameraID = -1;
            getIntent().putExtra("cameraID", -1);
            setResult(RESULT_OK, getIntent());

            finish();
        }});

        ((Button)findViewById(R.id.next_button)).setText(getResources().getString(R.string.finish));
        findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener() { public void onClick(View v)
        {
            // Publishes the found ID both in the static base field and in a fresh result intent.
            // If no attempt has succeeded yet, cameraID is still 0.
            AddCameraBaseActivity.cameraID = cameraID;

            Intent returnIntent = new Intent();
            returnIntent.putExtra("cameraID", cameraID);
            setResult(RESULT_OK, returnIntent);

            finish();
        }});

        TextView tv;

        tv = ((TextView)findViewById(R.id.camera_name_textview));
            // The placeholder name is underlined because tapping it opens editCameraName, the same
            // as the edit button.
            SpannableString spannableString = new SpannableString(getResources().getString(R.string.my_camera));
            spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
        tv.setText(spannableString);

        // размеры плеера: почти вся ширина экрана, пропорции 16:9
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)findViewById(R.id.flv_surfaceview_layout).getLayoutParams();
        // Worked example: with widthPixels 1080 the preview is 980 wide and (int)(980 * 9 / 16) =
        // (int)551.25 = 551 high.
        layoutParams.width = displayMetrics.widthPixels - 100;
        layoutParams.height = (int)(layoutParams.width * 9. / 16.);
        findViewById(R.id.flv_surfaceview_layout).setLayoutParams(layoutParams);

        // The player draws into the TextureView. Only the play-started listener does any work; the
        // others are left empty.
        forpostPlayer = new ForpostPlayer(((TextureView)findViewById(R.id.flv_surfaceview)), null, true);
        forpostPlayer.onReadyListener = new ForpostPlayer.OnReadyListener()
        {
            public void onReady(final ForpostPlayer player)
            {
            }
        };
        forpostPlayer.onErrorListener = new ForpostPlayer.OnErrorListener()
        {
            public void onError(final ForpostPlayer player, final String errorMessage)
            {
            }
        };
        forpostPlayer.onPlayStartedListener = new ForpostPlayer.OnPlayStartedListener()
        {
            public void onPlayStarted(final ForpostPlayer player)
            {
                // The audio button appears only for streams that carry audio, and its icon matches
                // the player's current mute state.
                if(player.isAudio())
                {
                    findViewById(R.id.enable_audio_button).setVisibility(View.VISIBLE);
                    ((ImageButton)findViewById(R.id.enable_audio_button)).setImageResource(forpostPlayer.getMuted() ? R.drawable.domru_audio_no : R.drawable.domru_audio_yes);
                }
            }
        };
        forpostPlayer.onBufferingStartedListener = new ForpostPlayer.OnBufferingStartedListener()
        {
            public void onBufferingStarted(final ForpostPlayer player, final boolean restart)
            {
            }
        };

        findViewById(R.id.camera_name_textview).setOnClickListener(new View.OnClickListener() { public void onClick(View v)
        {
            editCameraName();
        }});

        findViewById(R.id.edit_camera_name_button).setOnClickListener(new View.OnClickListener() { public void onClick(View v)
        {
            editCameraName();
        }});

        findViewById(R.id.enable_audio_button).setOnClickListener(new View.OnClickListener() { public void onClick(View v)
        {
            if(forpostPlayer != null)
            {
                // Flips mute and then redraws the icon from the new state, so icon and player
                // cannot drift apart.
                forpostPlayer.setMuted(!forpostPlayer.getMuted());

                ((ImageButton) findViewById(R.id.enable_audio_button)).setImageResource(forpostPlayer.getMuted() ? R.drawable.domru_audio_no : R.drawable.domru_audio_yes);
            }
        }});

        // The surface view's tag records the current orientation choice, 0 or 180. Both
        // orientation buttons compare against it, so tapping the already active one sends nothing
        // to the server.
        findViewById(R.id.flv_surfaceview).setTag(0);
        findViewById(R.id.orientation_up_button).setOnClickListener(new View.OnClickListener() { public void onClick(View v)
        {
            if((int)findViewById(R.id.flv_surfaceview).getTag() != 0)
            {
                // setBackground exists only from API 16 (Jelly Bean), so older devices use the
                // deprecated setBackgroundDrawable for the same highlight swap.
                if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
                {
                    //noinspection deprecation
                    findViewById(R.id.orientation_up_button).setBackgroundDrawable(ContextCompat.getDrawable(thisActivity, R.drawable.orientation_button_background));
                    //noinspection deprecation
                    findViewById(R.id.orientation_down_button).setBackgroundDrawable(ContextCompat.getDrawable(thisActivity, R.drawable.orientation_button_disabled_background));
                } else
                {
                    findViewById(R.id.orientation_up_button).setBackground(ContextCompat.getDrawable(thisActivity, R.drawable.orientation_button_background));
                    findViewById(R.id.orientation_down_button).setBackground(ContextCompat.getDrawable(thisActivity, R.drawable.orientation_button_disabled_background));
                }
                // The upright choice sends 0 to the server for this camera. This call and the tag
                // update only run when the choice actually changes.
                APIClient.setMirrorSetting(cameraID, 0);

                findViewById(R.id.flv_surfaceview).setTag(0);
            }
        }});

        findViewById(R.id.orientation_down_button).setOnClickListener(new View.OnClickListener() { public void onClick(View v)
        {
            if((int)findViewById(R.id.flv_surfaceview).getTag() != 180)
            {
                if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
                {
                    //noinspection deprecation
                    findViewById(R.id.orientation_down_button).setBackgroundDrawable(ContextCompat.getDrawable(thisActivity, R.drawable.orientation_button_background));
                    //noinspection deprecation
                    findViewById(R.id.orientation_up_button).setBackgroundDrawable(ContextCompat.getDrawable(thisActivity, R.drawable.orientation_button_disabled_background));
                } else
                {
                    findViewById(R.id.orientation_down_button).setBackground(ContextCompat.getDrawable(thisActivity, R.drawable.orientation_button_background));
                    findViewById(R.id.orientation_up_button).setBackground(ContextCompat.getDrawable(thisActivity, R.drawable.orientation_button_disabled_background));
                }
                // The flipped choice sends 1 + 2 for this camera. The tag then becomes 180, so a
                // second tap on this button is ignored.
                APIClient.setMirrorSetting(cameraID, 1 + 2);

                findViewById(R.id.flv_surfaceview).setTag(180);
            }
        }});

        // For this camera model a different default password is tried first.
        if(AddCameraBaseActivity.cameraModel == AddCameraBaseActivity.CAMERA_MODEL_IMOU)
        {
            defaultCameraPassword = "en123456";
        }

        // A nonzero debug ID skips registration entirely and plays that camera at once.
        if(AddCameraActivationActivity.debugCameraID != 0)
        {
            cameraID = AddCameraActivationActivity.debugCameraID;
            showCamera();
        } else
        {
            onDeviceNetworkConnected();
        }
    }

    /**
     * searchStarted is cleared first so that a result already queued for the UI thread becomes a
     * no-op. The search timer, the running task and the countdown are then stopped and the
     * activity finishes. The handlers are nulled, so later code sees them as stopped.
     */
    protected void cancel()
    {
        searchStarted = false;

        if(searchCameraTimerHandler != null)
        {
            searchCameraTimerHandler.removeCallbacks(searchCameraTimerRunnable);
            searchCameraTimerHandler = null;
        }
        if(mSearchCameraTask != null)
        {
            mSearchCameraTask.cancel(true);
            mSearchCameraTask = null;
        }
        if(progressTimerHandler != null)
        {
            progressTimerHandler.removeCallbacks(progressTimerRunnable);
            progressTimerHandler = null;
        }

        finish();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Back is always consumed. It leaves the screen only when the base class's
            // finishOnBack is set, and then it goes through cancel() so timers stop too.
            if(finishOnBack) cancel();

            return true; // Чтобы не вызывался onBackPressed
        } else
        {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * True only while this activity is in the foreground, set in onResume and cleared in onPause.
     * Being static, it is readable from anywhere in the app.
     */
    public static boolean addCameraIsActive = false;
    Handler searchCameraTimerHandler = new Handler();
    protected int defaultSearchInterval = 2000;
    /**
     * Marks the search active and schedules one attempt after delay milliseconds. Further attempts
     * are scheduled only from the result handling, so attempts do not overlap.
     */
    protected void startSearchCameraTimer(int delay)
    {
        searchStarted = true;
        searchCameraTimerHandler.postDelayed(searchCameraTimerRunnable, delay);
    }
    Runnable searchCameraTimerRunnable = new Runnable()
    {
        public void run()
        {
            // A task still running from an earlier tick is cancelled before a new one starts, so
            // only one registration request is in flight at a time.
            if(mSearchCameraTask != null)
            {
                mSearchCameraTask.cancel(true);
                mSearchCameraTask = null;
            }

            SupportRequestActivity.addLogMessage("AddCameraActivationActivity.searchCameraTimerRunnable: searchCameraRequests="+searchCameraRequests);

            ++searchCameraRequests;

            mSearchCameraTask = new SearchCameraTask();
            // From Honeycomb on, plain execute() runs AsyncTasks one after another on a single
            // shared thread. The thread pool keeps this request from waiting behind other tasks.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) mSearchCameraTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);
            else mSearchCameraTask.execute((Void)null);
        }
    };

    /**
     * Starts the countdown, whose first tick comes after 1 ms, and the first attempt after 2 s.
     * The searchStarted guard makes repeated calls harmless.
     */
    protected void onDeviceNetworkConnected()
    {
        if(!searchStarted)
        {
            progressTimerSeconds = 120;
            progressTimerHandler.postDelayed(progressTimerRunnable, 1);

            searchCameraRequests = 0;
            startSearchCameraTimer(2000);

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // чтобы экран не закрывался
        }
    }

    /**
     * One registration attempt that sends the base class's cameraGUID and cameraModelName with the
     * current password. It returns the new camera ID, or 0 with details appended to error. It is
     * called on the background thread, and the log masks the password.
     */
    protected int addCamera(StringBuilder error)
    {
        SupportRequestActivity.addLogMessage("SearchCameraTask.addCamera: cameraGUID="+cameraGUID+", cameraPassword="+(cameraPassword != null ? "***" : "null")+", cameraModelName="+cameraModelName+", searchCameraRequests="+searchCameraRequests);

        return APIClient.addCameraByGUID(cameraGUID, cameraPassword, cameraModelName, error);
    }

    public class SearchCameraTask extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(Void... args)
        {
            // A fresh buffer per attempt, so onPostExecute parses only this attempt's reply.
            error = new StringBuilder();

            cameraID = addCamera(error);
            return cameraID != 0;
        }

        @Override
        protected void onPostExecute(final Boolean success)
        {
            // Cleared first so the next timer tick does not try to cancel a task that has already
            // finished.
            mSearchCameraTask = null;

            SupportRequestActivity.addLogMessage("SearchCameraTask.onPostExecute: searchStarted="+searchStarted+", cameraID="+cameraID+", searchCameraRequests="+searchCameraRequests);

            // When searchStarted is false, cancel() or onDestroy has already run, so a late result
            // is dropped without touching the UI.
            if(searchStarted)
            {
                if(cameraID != 0)
                {
                    // The countdown is stopped on success so it cannot later call finishOnError
                    // over a camera that was added.
                    if(progressTimerHandler != null)
                    {
                        progressTimerHandler.removeCallbacks(progressTimerRunnable);
                        progressTimerHandler = null;
                    }

                    if(error != null)
                    {
                        String data = error.toString();

                        // Each line is split at its first '='. Example: "Name=Porch" sets the
                        // label to an underlined "Porch". Lines with no '=' or a leading '=' are
                        // skipped, and keys other than Name are ignored.
                        String[] keyvalue = data.split("\n");
                        if(keyvalue != null)
                        {
                            for(int i = 0; i < keyvalue.length; ++i)
                            {
                                data = keyvalue[i];
                                int eqPos = data.indexOf("=");
                                if(eqPos > 0)
                                {
                                    String key = data.substring(0, eqPos);
                                    String value = data.substring(eqPos + 1);

                                    switch(key)
                                    {
                                        case "Name":
                                            TextView tv = ((TextView) findViewById(R.id.camera_name_textview));
                                            SpannableString spannableString = new SpannableString(value);
                                            spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
                                            tv.setText(spannableString);
                                            break;
                                    }
                                }
                            }
                        }
                    }

                    // Preview playback starts before the progress overlay is hidden.
                    showCamera();

                    showProgress(false, "");
                } else
                {
                    // Example: "bad password\nCameraModelName=X" sets cameraModelName to "X" and
                    // leaves data as "bad password". The - 1 drops the separator before the key,
                    // and later attempts send the new model name.
                    String data = error.toString();

                    if(data.contains("CameraModelName="))
                    {
                        int modelStartIndex = data.indexOf("CameraModelName=");
                        cameraModelName = data.substring(modelStartIndex + 16);
                        data = data.substring(0, modelStartIndex - 1);
                    }

                    SupportRequestActivity.addLogMessage("SearchCameraTask.onPostExecute: addCameraByGUID error="+data+", searchCameraRequests="+searchCameraRequests);

                    // The default password is tried before asking the user. "need password" keeps
                    // the default available for another try, while "bad password" clears it so the
                    // next password error opens the dialog.
                    if(data.compareTo("bad password") == 0 || data.compareTo("need password") == 0)
                    {
                        if(defaultCameraPassword != null)
                        {
                            cameraPassword = defaultCameraPassword;
                            if(data.compareTo("bad password") == 0) defaultCameraPassword = null;

                            // Retries after 100 ms straight through the runnable. searchStarted is
                            // already true, so startSearchCameraTimer is not needed.
                            searchCameraTimerHandler.postDelayed(searchCameraTimerRunnable, 100);
                        } else
                        {
                            // The dialog is shown only while the activity is not finishing, and
                            // any failure to show it is swallowed.
                            try { if(!isFinishing())
                            {
                                AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
                                builder.setTitle("Пароль для подключения к камере");
                                final EditText input = new EditText(thisActivity);
                                input.setInputType(InputType.TYPE_CLASS_TEXT);
                                builder.setView(input);

                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // Whatever was typed, even empty text, becomes the
                                        // password for the next attempt.
                                        cameraPassword = input.getText().toString();

                                        searchCameraTimerHandler.postDelayed(searchCameraTimerRunnable, 100);
                                    }
                                });
                                builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // Cancelling the password prompt abandons the whole search
                                        // and closes the screen.
                                        AddCameraActivationActivity.this.cancel();
                                    }
                                });
                                AlertDialog dialog = builder.create();
                                // Opens the keyboard together with the dialog so the user can type
                                // at once.
                                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                                dialog.show();
                            }
                            } catch(Exception e) {}
                        }
                    } else if(data.compareTo("no slots") == 0)
                    {
                        // A lack of free slots is final, so it fails at once with its own message
                        // and no retry.
                        finishOnError(getResources().getString(R.string.unable_to_add_camera_no_slots));
                    } else
                    {
                        // прочие ошибки - пробуем еще раз

                        if(searchCameraRequests >= 30)
                        {
                            // After 30 requests in total, counting password retries, an
                            // unrecognised error ends the flow. Otherwise the next attempt comes
                            // after defaultSearchInterval (2000 ms). The 120-second countdown may
                            // still end the flow first.
                            finishOnError();
                        } else
                        {
                            startSearchCameraTimer(defaultSearchInterval);
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled()
        {
            // Runs instead of onPostExecute after cancel(true). It clears the reference so the
            // next tick starts a fresh task.
            mSearchCameraTask = null;
            showProgress(false, "");
        }
    }

    /**
     * Fetches the stream URL off the UI thread, then starts the player on the UI thread in
     * onPostExecute.
     */
    protected void showCamera()
    {
        SupportRequestActivity.addLogMessage("AddCameraActivationActivity.showCamera");

        PlayCameraTask playCameraTask = new PlayCameraTask();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) playCameraTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Object[0]);
        else playCameraTask.execute(new Object[0]);
    }
    private class PlayCameraTask extends AsyncTask<Object, Void, String>
    {
        @Override
        protected String doInBackground(Object[] args)
        {
            // Requests an H264 stream URL for cameraID, with any error text appended to the shared
            // error buffer. The result string is fixed and not used.
            translationURL = APIClient.getTranslationURL(cameraID, null, 0, "H264", false, 1, error);

            return "ok";
        }

        @Override
        protected void onPostExecute(String result)
        {
            // Starts playback with the fetched URL; the numeric arguments are passed as they
            // stand.
            forpostPlayer.start(translationURL, 0, 10000);
        }

        @Override
        protected void onCancelled()
        {
        }

        protected String translationURL;

        @Override
        protected void onPreExecute()
        {
        }

        @Override
        protected void onProgressUpdate(Void... args)
        {
        }
    }

    /**
     * Opens a dialog prefilled with the current label. OK shows progress, hides the keyboard,
     * sends the new name in the background and updates the label at once, without waiting for the
     * server.
     */
    protected void editCameraName()
    {
        final EditText input = new EditText(thisActivity);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setText(((TextView)findViewById(R.id.camera_name_textview)).getText().toString());

        AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                showProgress(true, "");

                ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(input.getWindowToken(), 0);
                dialog.cancel();

                EditCameraTask editCameraTask = new EditCameraTask();
                // The name must be set before execute, because doInBackground reads it on the
                // worker thread.
                editCameraTask.cameraName = input.getText().toString();
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) editCameraTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);
                else editCameraTask.execute((Void)null);

                TextView tv = ((TextView)findViewById(R.id.camera_name_textview));
                SpannableString spannableString = new SpannableString(input.getText().toString());
                spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
                tv.setText(spannableString);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which)
        {
            ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(input.getWindowToken(), 0);
            dialog.cancel();
        }});

        AlertDialog dialog = builder.create();
        dialog.setTitle(getResources().getString(R.string.enter_manually) + ":");
        dialog.setView(input);
        input.requestFocus();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }
    /**
     * Sends the rename and reports true whatever editCamera does. Its only visible effect
     * afterwards is hiding the progress overlay.
     */
    public class EditCameraTask extends AsyncTask<Void, Void, Boolean>
    {
        public String cameraName;

        @Override
        protected Boolean doInBackground(Void... args)
        {
            APIClient.editCamera(cameraID, cameraName);

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success)
        {
            showProgress(false, "");
        }
    }

    /**
     * Seconds left on the countdown, shown under the progress text and decremented once per tick.
     */
    int progressTimerSeconds = 0;
    Handler progressTimerHandler = new Handler();
    Runnable progressTimerRunnable = new Runnable()
    {
        public void run()
        {
            // Each tick shows the number, then decrements it. From 120 the label reads 120, 119, …
            // 1. On the tick that shows 1 the value reaches 0, the number is dropped from the text
            // and finishOnError runs, about 119 s after the first tick.
            showProgress(true, getResources().getString(R.string.add_camera_progress_text)+"\n\n"+progressTimerSeconds);
            progressTimerSeconds -= 1;
            if(progressTimerSeconds <= 0)
            {
                showProgress(true, getResources().getString(R.string.add_camera_progress_text));

                finishOnError();
            } else
            {
                progressTimerHandler.postDelayed(progressTimerRunnable, 1000);
            }
        }
    };

    /**
     * Failure with the generic explanation, used for timeouts and repeated unknown errors.
     */
    protected void finishOnError()
    {
        finishOnError(getResources().getString(R.string.unable_to_add_camera_info));
    }

    protected void finishOnError(String summary)
    {
        // The dialog is shown only while the activity is not finishing, and show errors are
        // swallowed. OK sets the static cameraID to -1 so the caller sees no camera, then cancel()
        // stops everything and closes the screen.
        try { if(!isFinishing()) new AlertDialog.Builder(thisActivity)
                .setTitle(getResources().getString(R.string.unable_to_add_camera))
                .setMessage(summary)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                { public void onClick(DialogInterface dialog, int which)
                {
                    AddCameraBaseActivity.cameraID = -1;
                    cancel();
                }})
                .show();
        } catch(Exception e) {}
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        addCameraIsActive = true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        addCameraIsActive = false;
    }

    /**
     * However the screen is left, the search and the countdown stop, so a late result is dropped,
     * and the preview's stream is closed.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        searchStarted = false;
        // The handlers may already be null after cancel(), hence the checks. Clearing the
        // callbacks keeps a pending tick from running against a destroyed activity.
        if(searchCameraTimerHandler != null) searchCameraTimerHandler.removeCallbacks(searchCameraTimerRunnable);
        if(progressTimerHandler != null) progressTimerHandler.removeCallbacks(progressTimerRunnable);
        forpostPlayer.stop();
    }

    @Override
    protected int getLayoutResourceID()
    {
        // The base class inflates this layout, which holds every view ID used above.
        return R.layout.activity_add_camera_activation;
    }
}
