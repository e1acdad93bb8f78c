/*
 * Opens EditFeedingActivity for one stored feeding via the "feeding_id" extra and checks what the
 * edit screen shows and stores. The cases are picking a new start in the date-time dialog and
 * changing side, recreation, cancelling, deleting after a confirmation, and the rules that
 * updateTime keeps. The expected rows show that neighbouring pauses are rewritten to run from 1 ms
 * after one feeding to 1 ms before the next.
 */
package com.telromex.babyfeeding.editfeeding;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TimePicker;

import com.telromex.babyfeeding.AppTest;
import com.telromex.babyfeeding.R;
import com.telromex.babyfeeding.database.FeedingType;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EditFeedingActivityTest extends AppTest {

    private ActivityController<EditFeedingActivity> controller;
    private EditFeedingActivity activity;

    /**
     * setup drives the activity to resumed, and idle lets the feeding load before the fragment is
     * returned; each call replaces controller and activity.
     */
    private EditFeedingFragment open(long feedingId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditFeedingActivity.class)
                .putExtra("feeding_id", feedingId);
        controller = Robolectric.buildActivity(EditFeedingActivity.class, intent).setup();
        activity = controller.get();
        idle();
        return fragment();
    }

    private EditFeedingFragment fragment() {
        return (EditFeedingFragment) activity.getFragmentManager().findFragmentByTag(EditFeedingFragment.TAG);
    }

    private String field(int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    /**
     * Date, weekday and time: the format the start and end fields are compared against.
     */
    private String format(long time) {
        return DateUtils.formatDateTime(activity, time,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_TIME);
    }

    @Test
    public void pickedStartAndSideAreAppliedWithPausesRecomputed() {
        insert(FeedingType.LEFT, now - 200 * MINUTE, now - 185 * MINUTE);
        insert(FeedingType.PAUSE, now - 185 * MINUTE + 1, now - 60 * MINUTE - 1);
        long right = insert(FeedingType.RIGHT, now - 60 * MINUTE, now - 45 * MINUTE);
        open(right);
        assertEquals(format(now - 60 * MINUTE), field(R.id.startDateTimeField));
        assertEquals(format(now - 45 * MINUTE), field(R.id.endDateTimeField));
        assertTrue(((RadioButton) activity.findViewById(R.id.rightRadioButton)).isChecked());

        activity.findViewById(R.id.startDateTimeField).performClick();
        // The click shows the picker through a fragment transaction; executing it now makes the
        // dialog fragment findable under "timePicker".
        activity.getFragmentManager().executePendingTransactions();
        AlertDialog picker = (AlertDialog)
                ((DialogFragment) activity.getFragmentManager().findFragmentByTag("timePicker")).getDialog();
        assertEquals(activity.getString(R.string.choose_start_time), shadowOf(picker).getTitle());
        Calendar picked = Calendar.getInstance();
        // now - 90 minutes differs from the initial now - 60 minutes by whole minutes, so its
        // seconds and milliseconds equal the ones the picker keeps, and the result is exactly now
        // - 90 * MINUTE.
        picked.setTimeInMillis(now - 90 * MINUTE);
        ((DatePicker) picker.findViewById(R.id.datePicker)).updateDate(picked.get(Calendar.YEAR),
                picked.get(Calendar.MONTH), picked.get(Calendar.DAY_OF_MONTH));
        TimePicker timePicker = (TimePicker) picker.findViewById(R.id.timePicker);
        timePicker.setHour(picked.get(Calendar.HOUR_OF_DAY));
        timePicker.setMinute(picked.get(Calendar.MINUTE));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(format(now - 90 * MINUTE), field(R.id.startDateTimeField));

        activity.findViewById(R.id.leftRadioButton).performClick();
        activity.findViewById(R.id.applyEditButton).performClick();

        // The pause before the edited feeding now ends 1 ms before the new start, and the edited
        // row has turned LEFT while keeping its end at now - 45 minutes.
        assertRows("start ASC", new long[]{LEFT, now - 200 * MINUTE, now - 185 * MINUTE},
                new long[]{PAUSE, now - 185 * MINUTE + 1, now - 90 * MINUTE - 1},
                new long[]{LEFT, now - 90 * MINUTE, now - 45 * MINUTE});
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.feedings_updated), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotatingKeepsTheOpenedFeeding() {
        insert(FeedingType.LEFT, now - 60 * MINUTE, now - 45 * MINUTE);
        long right = insert(FeedingType.RIGHT, now - 20 * MINUTE, now - 10 * MINUTE);
        open(right);

        // recreate tears down and rebuilds the activity the way a rotation does, and the new
        // fragment must still show the same feeding.
        controller.recreate();
        activity = controller.get();
        idle();

        assertEquals(right, fragment().getFeedingId());
        assertEquals(format(now - 20 * MINUTE), field(R.id.startDateTimeField));
        assertTrue(((RadioButton) activity.findViewById(R.id.rightRadioButton)).isChecked());
    }

    @Test
    public void cancelLeavesWithoutStoring() {
        long left = insert(FeedingType.LEFT, now - 20 * MINUTE, now - 10 * MINUTE);
        open(left);
        // The side is changed on screen but never applied.
        activity.findViewById(R.id.rightRadioButton).performClick();
        activity.findViewById(R.id.canceEditlButton).performClick();

        assertTrue(activity.isFinishing());
        assertRows("start ASC", new long[]{LEFT, now - 20 * MINUTE, now - 10 * MINUTE});
    }

    @Test
    public void deleteAsksThenRemovesTheFeedingAndJoinsItsPauses() {
        // The five rows alternate feeding, pause, feeding, pause, feeding, and the middle RIGHT
        // one gets deleted.
        insert(FeedingType.LEFT, now - 100 * MINUTE, now - 90 * MINUTE);
        insert(FeedingType.PAUSE, now - 90 * MINUTE + 1, now - 60 * MINUTE - 1);
        long middle = insert(FeedingType.RIGHT, now - 60 * MINUTE, now - 50 * MINUTE);
        insert(FeedingType.PAUSE, now - 50 * MINUTE + 1, now - 20 * MINUTE - 1);
        insert(FeedingType.LEFT, now - 20 * MINUTE, now - 10 * MINUTE);
        open(middle);

        activity.findViewById(R.id.deleteFeedingButton).performClick();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.delete_feeding_question), shadowOf(question).getTitle());
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Cancelling keeps all five rows and leaves the screen open.
        assertEquals(5, rows().size());
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.deleteFeedingButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // The two pauses around the deleted feeding merge into one, from 1 ms after the first
        // feeding's end to 1 ms before the last feeding's start.
        assertRows("start ASC", new long[]{LEFT, now - 100 * MINUTE, now - 90 * MINUTE},
                new long[]{PAUSE, now - 90 * MINUTE + 1, now - 20 * MINUTE - 1},
                new long[]{LEFT, now - 20 * MINUTE, now - 10 * MINUTE});
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.feeding_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateTimeSwapsAnEarlierEndAndKeepsCustomEndsRightAfterTheStart() {
        long left = insert(FeedingType.LEFT, now - 20 * MINUTE, now - 10 * MINUTE);
        long custom = insert(FeedingType.CUSTOM, now - 5 * MINUTE, now - 5 * MINUTE + 1);

        EditFeedingFragment fragment = open(left);
        // An end of now - 30 minutes lies before the start of now - 20 minutes, so they swap: the
        // new time becomes the start and the old start becomes the end.
        fragment.updateTime(now - 30 * MINUTE, EditTimeComponent.END_TIME);
        assertEquals(now - 30 * MINUTE, fragment.getStartTime());
        assertEquals(now - 20 * MINUTE, fragment.getEndTime());
        assertEquals(format(now - 30 * MINUTE), field(R.id.startDateTimeField));
        assertEquals(format(now - 20 * MINUTE), field(R.id.endDateTimeField));

        fragment = open(custom);
        // For a CUSTOM feeding the end field and both side buttons are hidden.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.endDateTimeField).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.leftRadioButton).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.rightRadioButton).getVisibility());
        fragment.updateTime(now - 8 * MINUTE, EditTimeComponent.START_TIME);
        assertEquals(now - 8 * MINUTE, fragment.getStartTime());
        // Moving a custom start also moves its end, to 1 ms after the new start.
        assertEquals(now - 8 * MINUTE + 1, fragment.getEndTime());
        fragment.updateTime(now - 60 * MINUTE, EditTimeComponent.END_TIME);
        // A custom end cannot be set on its own and stays at start + 1 ms.
        assertEquals(now - 8 * MINUTE + 1, fragment.getEndTime());
    }
}
