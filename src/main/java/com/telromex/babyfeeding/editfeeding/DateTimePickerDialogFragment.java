/*
 * Builds an alert dialog with a date picker and a time picker, both set in the default time zone
 * from the epoch milliseconds in the "initialTime" argument. The positive button writes the picked
 * fields back into the same Calendar. It then passes the result, together with the component given
 * to the constructor, to updateTime on the EditFeedingFragment found under its TAG, so that
 * fragment must be in the same fragment manager. The negative button only closes the dialog.
 */
package com.telromex.babyfeeding.editfeeding;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.telromex.babyfeeding.R;

import java.util.Calendar;

/**
 * Picks a date and a time, starting from the "initialTime" argument, and hands the result to the
 * EditFeedingFragment as the given component.
 */
public class DateTimePickerDialogFragment extends DialogFragment {

    private final String title;
    private final EditTimeComponent editTimeComponent;

    public DateTimePickerDialogFragment(String title, EditTimeComponent editTimeComponent) {
        this.title = title;
        this.editTimeComponent = editTimeComponent;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_edit_time, null);
        final DatePicker datePicker = (DatePicker) view.findViewById(R.id.datePicker);
        final TimePicker timePicker = (TimePicker) view.findViewById(R.id.timePicker);

        final Calendar calendar = Calendar.getInstance();
        // Bundle.getLong returns 0 when the key is missing, so in that case the pickers start at
        // the epoch.
        calendar.setTimeInMillis(getArguments().getLong("initialTime"));
        // Calendar and DatePicker both count months from 0, so the month passes through unchanged.
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        // Follows the user's 12 or 24 hour setting.
        timePicker.setIs24HourView(DateFormat.is24HourFormat(getActivity()));
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));

        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setView(view)
                .setPositiveButton(getString(R.string.set), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // set leaves seconds and milliseconds untouched, so the result keeps those
                        // of the initial time: starting at 10:15:30.250 and picking 9:40 gives
                        // 9:40:30.250.
                        calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                                timePicker.getCurrentHour(), timePicker.getCurrentMinute());
                        EditFeedingFragment editFeedingFragment = (EditFeedingFragment)
                                getFragmentManager().findFragmentByTag(EditFeedingFragment.TAG);
                        editFeedingFragment.updateTime(calendar.getTimeInMillis(), editTimeComponent);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .create();
    }
}
