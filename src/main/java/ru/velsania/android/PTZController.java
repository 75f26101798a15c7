/*
 * Drives pan, tilt and zoom for one camera shown in MainActivity. init stores the camera and
 * activity, then starts a background PTZCommandTask that fetches the camera's PTZ configuration
 * and reveals the matching control layouts. callCommand(command, event) finds the action string
 * for a button and event in that configuration and sends it in a new background task. At most one
 * press task and one release task are tracked at a time. A release is held back until its press
 * task finishes, so the camera receives press and release in that order.
 */
package ru.velsania.android;

import android.os.AsyncTask;
import android.os.Build;
import android.view.View;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

class PTZController {
    protected int cameraID;
    /**
     * Stays null until the fetch started by init completes. Until then callCommand(String, String)
     * returns without sending anything.
     */
    protected JSONObject ptzConfig;
    protected MainActivity mainActivity;
    protected PTZCommandTask downPTZCommandTask;
    protected PTZCommandTask upPTZCommandTask;

    /**
     * With action null the task fetches the configuration. With action set it sends that action,
     * and event tells onPostExecute which tracked slot to clear.
     */
    class PTZCommandTask extends AsyncTask<Object, String, String> {
        public String event = null;
        public String action = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Object... object) {
            if(action == null)
                ptzConfig = APIClient.getCameraPTZ(cameraID);
            else
                APIClient.setCameraPTZ(cameraID, action);

            return null;
        }

        @Override
        protected void onPostExecute(String errorStr) {
            // The zoom layout appears whenever the configuration has a "zoom" entry. Pan and tilt
            // appear only when the activity reports isOnline.
            if(action == null) {
                if (ptzConfig != null) {
                    if (ptzConfig.opt("zoom") != null) {
                        View zoomLayout = mainActivity.findViewById(R.id.ptz_zoom_layout);
                        zoomLayout.setVisibility(View.VISIBLE);
                    }
                    if (mainActivity.isOnline) {
                        View panTiltLayout = mainActivity.findViewById(R.id.ptz_layout);
                        panTiltLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
            else if(event != null) {
                // When the press finishes, a release queued meanwhile is sent now, keeping press
                // and release in order. A release already sent is still running and is not sent
                // again.
                if(event.compareTo("mousedown") == 0) {
                    downPTZCommandTask = null;
                    if(upPTZCommandTask != null && upPTZCommandTask.getStatus() == AsyncTask.Status.PENDING)
                        callCommand(upPTZCommandTask);
                }
                else if(event.compareTo("mouseup") == 0) {
                    upPTZCommandTask = null;
                }
            }
        }
    };

    public void init(int cameraID, MainActivity activity) {
        this.cameraID = cameraID;
        mainActivity = activity;

        PTZCommandTask task = new PTZCommandTask();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            task.execute();
    }

    public void callCommand(String command, String event) {
        if(ptzConfig == null)
            return;

        // A second press while one is tracked, or a second release while one is tracked, is
        // dropped.
        if(downPTZCommandTask != null && event.compareTo("mousedown") == 0)
            return;
        if(upPTZCommandTask != null && event.compareTo("mouseup") == 0)
            return;

        // A command name containing "zoom" is looked up under the configuration's "zoom" section.
        // Every other command is looked up under "ptz".
        String type = "ptz";
        if(command.contains("zoom"))
            type = "zoom";

        JSONObject ptzOptions = (JSONObject)ptzConfig.opt(type);
        if(ptzOptions == null)
            return;

        JSONObject button = (JSONObject)ptzOptions.opt(command);
        if(button == null)
            return;

        String action = button.optString(event);
        if(action == null)
            return;

        // Everything after the first "Action=" up to the end of the line is sent. The value
        // "cmd?Action=left&x=1" gives "left&x=1". A value without "Action=" sends nothing.
        Pattern actionPattern = Pattern.compile("Action=(.+)");
        Matcher matcher = actionPattern.matcher(action);
        if (matcher.find()) {
            PTZCommandTask task = new PTZCommandTask();
            task.event = event;
            task.action = matcher.group(1);
            if(event.compareTo("mousedown") == 0) {
                downPTZCommandTask = task;
                callCommand(task);
            }
            else if(event.compareTo("mouseup") == 0) {
                upPTZCommandTask = task;
                // While a press task is still running, the release is only stored, and the press
                // task's onPostExecute sends it.
                if(downPTZCommandTask == null)
                    callCommand(task);
            }
        }
    }

    /**
     * Runs on the thread-pool executor so a task does not wait behind other serially queued
     * AsyncTasks. Each task instance may be executed only once.
     */
    protected void callCommand(PTZCommandTask task) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            task.execute();
    }
}
