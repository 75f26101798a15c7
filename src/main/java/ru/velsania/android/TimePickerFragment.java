/*
 * Dialog that picks a time for archive playback. The hour and minute start at the server time in
 * the server's time zone, read from callbackActivity. When a time is set, they are combined with
 * the year, month and day fields into a date parsed in that zone, and MainActivity is asked to
 * show its controls and play the archive from that point. mIgnoreTimeSet makes the callback act at
 * most once: cancelling sets it, and so does handling one time.
 */
package ru.velsania.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    /**
     * The caller must set these before a time is picked. The month is written as-is and read by
     * the MM pattern as 1-based, so 3 means March.
     */
    int year = 0;
    int month = 0;
    int day = 0;
    public MainActivity callbackActivity = null;
    protected boolean mIgnoreTimeSet = false;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // These local-clock values are replaced below by the server time. A picker that the
        // system recreated has no callback activity and keeps them.
        Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        if (callbackActivity != null) {
            // The H and m patterns give an unpadded hour from 0 to 23 and a minute, which parseInt
            // turns into ints.
            SimpleDateFormat formatter = new SimpleDateFormat("H");
            TimeZone timeZone = APIClient.getTimeZoneByOffset(callbackActivity.serverTimeZoneOffset);
            // When no zone matches the offset, the formatter keeps the device default zone.
            if (timeZone != null) formatter.setTimeZone(timeZone);
            hour = Integer.parseInt(formatter.format(callbackActivity.serverDateTime));
            formatter = new SimpleDateFormat("m");
            if (timeZone != null) formatter.setTimeZone(timeZone);
            minute = Integer.parseInt(formatter.format(callbackActivity.serverDateTime));
        }

        // The last argument true selects the 24-hour display.
        TimePickerDialog dialog = new TimePickerDialog(getActivity(), AlertDialog.THEME_HOLO_LIGHT, this, hour, minute, true);
        dialog.setTitle(getResources().getString(R.string.select_time));
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The flag is set before cancel so that any time-set callback fired during
                // dismissal is dropped.
                mIgnoreTimeSet = true;
                dialog.cancel();
            }
        });
        return dialog;

    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

        if (mIgnoreTimeSet) return;

        if (callbackActivity != null) {
            // Fields are not zero-padded. For example, hour 9 and minute 5 give "9:5:00", which
            // the HH:mm pattern still parses as 09:05.
            String dateText = String.format("%d-%d-%d %d:%d:00", year, month, day, hourOfDay, minute);
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            TimeZone timeZone = APIClient.getTimeZoneByOffset(callbackActivity.serverTimeZoneOffset);
            if (timeZone != null) formatter.setTimeZone(timeZone);
            Log.d("TimePicker", dateText);
            try {
                // The controls are shown before playback starts.
                callbackActivity.hideControls(false);
                callbackActivity.onControlsVisibilityChanged();
                callbackActivity.playCameraArchive(formatter.parse(dateText));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // After one handled time, further onTimeSet calls are ignored.
        mIgnoreTimeSet = true;

    }

}
