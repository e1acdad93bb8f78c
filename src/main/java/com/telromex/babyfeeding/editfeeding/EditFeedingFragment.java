/*
 * Loads every feeding row, picks the one whose id came from the activity's intent, and keeps its
 * type, start and end as editable state. That state is shown in two date-time fields and the
 * left/right radio buttons. Tapping a field opens a DateTimePickerDialogFragment seeded with the
 * current value. updateTime stores a time for one component and keeps start no later than end.
 * EditFeedingActivity reads this state and the loaded entry list through the getters when applying
 * or deleting. Those getters return defaults (null list and type) until onLoadFinished has run.
 */
package com.telromex.babyfeeding.editfeeding;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.telromex.babyfeeding.R;
import com.telromex.babyfeeding.database.FeedingType;
import com.telromex.babyfeeding.model.FeedingEntry;
import com.telromex.babyfeeding.model.FeedingsUtil;

import java.util.List;

public class EditFeedingFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    static final String TAG = "edit_feeding_fragment_tag";

    private long feedingId;
    private long startTime, endTime;
    private FeedingType feedingType;
    /**
     * This holds the full list from the latest load. It is handed out as is to the activity, which
     * copies it before changing it.
     */
    private List<FeedingEntry> feedingEntries;

    private RadioButton leftRadioButton, rightRadioButton;
    private TextView startDateTimeField, endDateTimeField;
    private View endText;

    public long getFeedingId() {
        return feedingId;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public List<FeedingEntry> getFeedingEntries() {
        return feedingEntries;
    }

    public FeedingType getFeedingType() {
        return feedingType;
    }

    /**
     * Example: start 10:00, end 10:30, new start 10:45. Start now exceeds end, so
     * checkForTimeSwitch swaps them to start 10:30 and end 10:45 and rewrites both fields.
     */
    public void updateTime(long time, EditTimeComponent editTimeComponent) {
        String dateTime = convertToStringDateTime(time);
        switch (editTimeComponent) {
            case START_TIME:
                startTime = time;
                startDateTimeField.setText(dateTime);
                break;
            case END_TIME:
                endTime = time;
                endDateTimeField.setText(dateTime);
        }
        // Custom entries keep their end right after their start
        switch (feedingType) {
            // endTime becomes startTime + 1 ms, so a start of 5000 gives an end of 5001, and the
            // swap check never fires for custom entries.
            case CUSTOM:
                endTime = startTime + 1;
                break;
        }
        // The check runs after every change, so a reversed pair is corrected immediately rather
        // than when the edit is applied.
        checkForTimeSwitch();
    }

    private void checkForTimeSwitch() {
        if (endTime < startTime) {
            switchTimes();
        }
    }

    private void switchTimes() {
        long oldEndTime = endTime;
        endTime = startTime;
        startTime = oldEndTime;

        // Both fields are redrawn because each value has moved to the other field.
        updateDateTimeTextFields();
    }

    /**
     * The time is formatted with date, weekday and time-of-day, using the device's locale
     * settings.
     */
    private String convertToStringDateTime(long millis) {
        return DateUtils.formatDateTime(
                getActivity(),
                millis,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_TIME
        );
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here so it is ready before onLoadFinished looks it up, also when a retained loader
        // is reused after a rotation. It is -1 when the intent has no "feeding_id" extra.
        feedingId = getActivity().getIntent().getLongExtra("feeding_id", -1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_edit_feeding, container, false);

        startDateTimeField = (TextView) rootView.findViewById(R.id.startDateTimeField);
        startDateTimeField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each picker gets the value it edits under "initialTime" and is told which
                // component its result belongs to.
                DialogFragment newFragment = new DateTimePickerDialogFragment(
                        getString(R.string.choose_start_time), EditTimeComponent.START_TIME);
                Bundle arguments = new Bundle();
                arguments.putLong("initialTime", startTime);
                newFragment.setArguments(arguments);
                newFragment.show(getFragmentManager(), "timePicker");
            }
        });

        endDateTimeField = (TextView) rootView.findViewById(R.id.endDateTimeField);
        endDateTimeField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogFragment newFragment = new DateTimePickerDialogFragment(
                        getString(R.string.choose_end_time), EditTimeComponent.END_TIME);
                Bundle arguments = new Bundle();
                arguments.putLong("initialTime", endTime);
                newFragment.setArguments(arguments);
                newFragment.show(getFragmentManager(), "timePicker");
            }
        });

        endText = rootView.findViewById(R.id.endText);

        leftRadioButton = (RadioButton) rootView.findViewById(R.id.leftRadioButton);
        leftRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                feedingType = FeedingType.LEFT;
            }
        });

        rightRadioButton = (RadioButton) rootView.findViewById(R.id.rightRadioButton);
        rightRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                feedingType = FeedingType.RIGHT;
            }
        });

        // The cast requires the host to be EditFeedingActivity. Cancel, delete and apply all
        // delegate to it.
        final EditFeedingActivity editFeedingActivity = (EditFeedingActivity) getActivity();

        Button cancelButton = (Button) rootView.findViewById(R.id.canceEditlButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editFeedingActivity.finish();
            }
        });

        Button deleteButton = (Button) rootView.findViewById(R.id.deleteFeedingButton);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editFeedingActivity.showDeleteConfirmationDialog();
            }
        });

        Button applyButton = (Button) rootView.findViewById(R.id.applyEditButton);
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editFeedingActivity.applyEdit();
            }
        });

        // AsyncTaskLoader does not start a load on its own, so forceLoad is what makes
        // loadInBackground run each time the view is created.
        getLoaderManager().initLoader(0, null, this).forceLoad();

        return rootView;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        return new FeedingsLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> feedingLoader, Cursor cursor) {
        // The list is rebuilt from the cursor on every load.
        feedingEntries = FeedingsUtil.createFeedingEntries(cursor);

        // The selected entry's values overwrite the editable state, so any finished load replaces
        // unapplied edits.
        FeedingEntry feeding = FeedingsUtil.findFeeding(feedingId, feedingEntries);
        startTime = feeding.start;
        endTime = feeding.end;
        feedingType = feeding.type;

        // The text fields and radio buttons both branch on feedingType, which must be set first.
        updateDateTimeTextFields();
        updateTypeRadioButtons();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> feedingLoader) {

    }

    /**
     * The views are looked up through the activity rather than through the stored field
     * references.
     */
    private void updateDateTimeTextFields() {
        String startDateTime = convertToStringDateTime(startTime);
        final EditText startDateTimeField = (EditText) getActivity().findViewById(R.id.startDateTimeField);
        startDateTimeField.setText(startDateTime);

        final EditText endDateTimeField = (EditText) getActivity().findViewById(R.id.endDateTimeField);
        // LEFT and RIGHT show the end time and its label. CUSTOM hides both, since its end is
        // derived from the start.
        switch (feedingType) {
            case LEFT:
            case RIGHT:
                String endDateTime = convertToStringDateTime(endTime);
                endDateTimeField.setText(endDateTime);
                endDateTimeField.setVisibility(View.VISIBLE);
                endText.setVisibility(View.VISIBLE);
                break;
            case CUSTOM:
                endDateTimeField.setVisibility(View.INVISIBLE);
                endText.setVisibility(View.INVISIBLE);
        }
    }

    private void updateTypeRadioButtons() {
        // Only the current type's button is checked and shown. CUSTOM hides both buttons, so a
        // custom entry cannot be switched to LEFT or RIGHT here.
        switch (feedingType) {
            case LEFT:
                leftRadioButton.setChecked(true);
                leftRadioButton.setVisibility(View.VISIBLE);
                break;
            case RIGHT:
                rightRadioButton.setChecked(true);
                rightRadioButton.setVisibility(View.VISIBLE);
                break;
            case CUSTOM:
                leftRadioButton.setVisibility(View.INVISIBLE);
                rightRadioButton.setVisibility(View.INVISIBLE);
        }
    }
}
