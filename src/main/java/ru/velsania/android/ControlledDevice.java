package ru.velsania.android;

import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

/**
 * A device attached to a camera (a gate, a barrier) that the user can call from the player: the
 * call goes to the server off the UI thread and its result is shown as a toast.
 */
class ControlledDevice {
    /**
     * The activity is held until the call ends, for its toast.
     */
    protected MainActivity mainActivity;
    protected int deviceID;
    protected int cameraID;

    class CallTask extends AsyncTask<Object, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Object... params) {
            return APIClient.callControlledDevice(deviceID, cameraID);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            Toast.makeText(mainActivity, success ? R.string.controlled_device_called : R.string.controlled_device_call_failed,
                    Toast.LENGTH_SHORT).show();
        }
    }

    public ControlledDevice(MainActivity activity, int deviceID, int cameraID) {
        mainActivity = activity;
        this.deviceID = deviceID;
        this.cameraID = cameraID;
    }

    public void call() {
        CallTask task = new CallTask();
        // From Honeycomb on, execute() runs tasks one at a time. The pool keeps this call from
        // waiting behind other tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            task.execute();
    }
}
