/*
 * Drives the main activity's history tab under Robolectric and checks the list it shows against
 * rows inserted through the inherited test helpers. Each test inserts feedings and pauses first,
 * then calls startHistory. startHistory builds the activity, selects the second action-bar tab,
 * waits for idle and caches the list view. row renders an adapter view for one position so that
 * text and icon can read its widgets. The tests expect the list newest first, refreshed when rows
 * change, formatted per feeding type, and opening the editor only for non-pause rows, also after
 * the activity is recreated.
 */
package com.telromex.babyfeeding.feedinghistory;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telromex.babyfeeding.AppTest;
import com.telromex.babyfeeding.MainActivity;
import com.telromex.babyfeeding.R;
import com.telromex.babyfeeding.database.FeedingType;
import com.telromex.babyfeeding.editfeeding.EditFeedingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class FeedingHistoryFragmentTest extends AppTest {

    /**
     * One day in the same unit as the inherited MINUTE: 24 hours of 60 minutes each.
     */
    private static final long DAY = 24 * 60 * MINUTE;

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ListView listView;

    private void startHistory() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        showHistory();
    }

    /**
     * Kept apart from startHistory so it can run again after controller.recreate(), which replaces
     * the activity and its views; without reassigning activity and listView the tests would keep
     * reading the old instance.
     */
    private void showHistory() {
        activity = controller.get();
        activity.getActionBar().selectTab(activity.getActionBar().getTabAt(1));
        // Lets the tab switch and the list's data load finish before the list view is looked up
        // and queried.
        idle();
        listView = (ListView) activity.findViewById(android.R.id.list);
    }

    private View row(int position) {
        // A null convertView makes the adapter inflate a fresh row, so each call yields an
        // independent view for that position.
        return listView.getAdapter().getView(position, null, listView);
    }

    private static String text(View row, int id) {
        TextView textView = (TextView) row.findViewById(id);
        // Hidden views read as "-" so assertions can tell a hidden field from a visible but empty
        // one, as with the custom row's empty type text and hidden end text.
        return textView.getVisibility() == View.VISIBLE ? textView.getText().toString() : "-";
    }

    private static int icon(View row) {
        // Reads, through the Robolectric shadow, which drawable resource the left compound
        // drawable of the type text was created from.
        return shadowOf(((TextView) row.findViewById(R.id.typeText)).getCompoundDrawables()[0]).getCreatedFromResId();
    }

    @Test
    public void listsEveryRowNewestFirstAndRefreshesOnChange() {
        // The pause starts 1 ms after the left feeding ends and ends 1 ms before the right one
        // starts, so the three rows touch without overlapping.
        long left = insert(FeedingType.LEFT, now - 90 * MINUTE, now - 75 * MINUTE);
        long pause = insert(FeedingType.PAUSE, now - 75 * MINUTE + 1, now - 10 * MINUTE - 1);
        long right = insert(FeedingType.RIGHT, now - 10 * MINUTE, now);
        startHistory();

        assertEquals(3, listView.getAdapter().getCount());
        assertEquals(right, listView.getAdapter().getItemId(0));
        assertEquals(pause, listView.getAdapter().getItemId(1));
        assertEquals(left, listView.getAdapter().getItemId(2));

        // Inserted after the screen is up; after idle the count must reach 4 without restarting
        // the activity, which shows the list reloads on data changes.
        insert(FeedingType.CUSTOM, now + 1, now + 2);
        idle();
        assertEquals(4, listView.getAdapter().getCount());
    }

    @Test
    public void rowsShowEachTypeItsOwnWay() {
        // Two days back, so the left feeding and most of the pause fall on an earlier day than the
        // later rows.
        long twoDaysAgo = now - 2 * DAY;
        insert(FeedingType.LEFT, twoDaysAgo, twoDaysAgo + 90 * MINUTE);
        insert(FeedingType.PAUSE, twoDaysAgo + 90 * MINUTE + 1, now - 30 * MINUTE - 1);
        insert(FeedingType.RIGHT, now - 30 * MINUTE, now - 20 * MINUTE);
        insert(FeedingType.CUSTOM, now - 10 * MINUTE, now - 10 * MINUTE + 1);
        startHistory();

        View custom = row(0);
        assertEquals("", text(custom, R.id.typeText));
        assertEquals(R.drawable.current_time_green, icon(custom));
        assertEquals("-", text(custom, R.id.endText));
        assertEquals(View.INVISIBLE, custom.findViewById(R.id.connectorText).getVisibility());
        // The custom entry lasts 1 ms and shows as "0h 0m", so durations are cut down to whole
        // minutes.
        assertEquals("0h 0m", text(custom, R.id.durationText));

        View right = row(1);
        assertEquals("Right", text(right, R.id.typeText));
        assertEquals(R.drawable.current_time_orange, icon(right));
        assertEquals(View.VISIBLE, right.findViewById(R.id.dayText).getVisibility());
        assertEquals("0h 10m", text(right, R.id.durationText));

        View pause = row(2);
        assertEquals("-", text(pause, R.id.dayText));
        assertEquals("-", text(pause, R.id.startText));
        assertEquals("-", text(pause, R.id.endText));
        assertNull(((TextView) pause.findViewById(R.id.typeText)).getCompoundDrawables()[0]);
        assertEquals(activity.getColor(R.color.gray_light), ((ColorDrawable) pause.getBackground()).getColor());
        // The pause runs from twoDaysAgo + 90 min + 1 ms to now − 30 min − 1 ms, that is 48 h −
        // 120 min − 2 ms = 45 h 59 min 59.998 s, shown as "45h 59m" after truncation.
        assertEquals("45h 59m", text(pause, R.id.durationText));

        View left = row(3);
        assertEquals("Left", text(left, R.id.typeText));
        assertEquals(R.drawable.disabled_time_blue, icon(left));
        assertEquals("1h 30m", text(left, R.id.durationText));
        assertEquals(activity.getColor(R.color.default_background), ((ColorDrawable) left.getBackground()).getColor());
    }

    @Test
    public void tappingAFeedingOpensTheEditorAndAPauseNothing() {
        long left = insert(FeedingType.LEFT, now - 90 * MINUTE, now - 75 * MINUTE);
        long pause = insert(FeedingType.PAUSE, now - 75 * MINUTE + 1, now - 10 * MINUTE - 1);
        insert(FeedingType.RIGHT, now - 10 * MINUTE, now);
        startHistory();

        // Clicking the pause row at position 1 must start no activity.
        listView.performItemClick(row(1), 1, pause);
        assertNull(shadowOf(activity).getNextStartedActivity());

        listView.performItemClick(row(2), 2, left);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditFeedingActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(left, intent.getLongExtra("feeding_id", -1));

        // Recreating the activity checks that the click handling is wired up again on the new
        // instance and still passes the feeding id.
        controller.recreate();
        showHistory();
        listView.performItemClick(row(2), 2, left);
        assertEquals(left, shadowOf(activity).getNextStartedActivity().getLongExtra("feeding_id", -1));
    }
}
