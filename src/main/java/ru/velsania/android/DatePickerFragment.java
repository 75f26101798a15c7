package ru.velsania.android;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Date picker that starts at the server's current date and, when a date is set, asks for the time
 * with TimePickerFragment, which then plays the archive.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    public MainActivity callbackActivity = null;
    /**
     * Once set, it stays set for the life of this fragment. No later date is acted on.
     */
    protected boolean mIgnoreDateSet = false;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The server's date, in the server's zone, as TimePickerFragment does for the time. A
        // picker that the system recreated has no callback activity and shows the local date.
        TimeZone timeZone = callbackActivity != null ? APIClient.getTimeZoneByOffset(callbackActivity.serverTimeZoneOffset) : null;
        Calendar c = timeZone != null ? Calendar.getInstance(timeZone) : Calendar.getInstance();
        // The calendar keeps the instant and shows its day in the server's zone. For example,
        // 23:30 UTC shows the next day at UTC+3.
        if (callbackActivity != null) c.setTime(callbackActivity.serverDateTime);

        DatePickerDialog dialog = new DatePickerDialog(getActivity(), AlertDialog.THEME_HOLO_LIGHT, this,
                c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Set before cancel so a date-set callback that fires while the dialog closes is
                // ignored.
                mIgnoreDateSet = true;
                dialog.cancel();
            }
        });
        return dialog;

    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

        if (mIgnoreDateSet) return;

        // With no callback activity, a set date leads nothing further.
        if (callbackActivity != null) {
            TimePickerFragment timePickerFragment = new TimePickerFragment();
            timePickerFragment.year = year;
            // DatePicker months start at 0; TimePickerFragment parses them with yyyy-MM-dd.
            timePickerFragment.month = month + 1;
            timePickerFragment.day = dayOfMonth;
            timePickerFragment.callbackActivity = callbackActivity;
            // Shown through the activity's fragment manager, since this dialog is closing.
            timePickerFragment.show(callbackActivity.getSupportFragmentManager(), "timePicker");
        }

        // Later callbacks on this instance are ignored, so the time is asked once per dialog.
        mIgnoreDateSet = true;

    }

}
