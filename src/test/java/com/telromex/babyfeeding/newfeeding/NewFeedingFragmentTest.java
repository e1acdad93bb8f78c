/*
 * Exercises the new-feeding screen of the main activity under Robolectric. The tests start and
 * stop left, right and custom feedings through the buttons, then check the rows written to the
 * content provider, the estimates pushed into the WatchView, and how a running feeding is saved
 * across pause and resume. start builds and idles the activity. button and watch look up views on
 * the current activity field, so after recreate that field must be reassigned before they are
 * used. Private WatchView fields are read by reflection, and stored rows come from the inherited
 * rows helper as arrays of type ordinal, start and end in stored order.
 */
package com.telromex.babyfeeding.newfeeding;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;

import com.telromex.babyfeeding.AppTest;
import com.telromex.babyfeeding.MainActivity;
import com.telromex.babyfeeding.R;
import com.telromex.babyfeeding.database.FeedingType;
import com.telromex.babyfeeding.view.watch.WatchView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static com.telromex.babyfeeding.database.FeedingContentProvider.CONTENT_URI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NewFeedingFragmentTest extends AppTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    private Button button(int id) {
        return (Button) activity.findViewById(id);
    }

    private WatchView watch() {
        return (WatchView) activity.findViewById(R.id.stopwatch);
    }

    private long watchField(String name) {
        // Reads a private field by name through reflection, so renaming the field in WatchView
        // breaks these tests only at run time.
        return ReflectionHelpers.<Long>getField(watch(), name);
    }

    @Test
    public void leftFeedingRunsThenStoresFeedingAndPause() {
        insert(FeedingType.RIGHT, now - 60 * MINUTE, now - 50 * MINUTE);
        start();

        button(R.id.left_button).performClick();
        assertTrue(watch().isRunning());
        assertEquals("Stop", button(R.id.left_button).getText().toString());
        // While one side runs, its button turns into Stop and the other side and the custom button
        // are disabled.
        assertFalse(button(R.id.right_button).isEnabled());
        assertFalse(button(R.id.custom_feeding_button).isEnabled());

        // As if Left had been pressed twelve minutes ago.
        long feedingStart = System.currentTimeMillis() - 12 * MINUTE;
        // Backdating the stopwatch start gives a 12-minute feeding without waiting.
        watch().setStopwatchStartTime(feedingStart);
        // Taken before the stop click, so the stored end must fall between this moment and the
        // time read after the click.
        long stopped = System.currentTimeMillis();
        button(R.id.left_button).performClick();
        idle();

        assertFalse(watch().isRunning());
        assertTrue(button(R.id.right_button).isEnabled() && button(R.id.custom_feeding_button).isEnabled());
        List<long[]> rows = rows();
        assertEquals(3, rows.size());
        // The pause runs from the stored right feeding's end (now − 50 min) to 1 ms before the new
        // left feeding starts, and is stored before that feeding.
        assertEquals(FeedingType.PAUSE.ordinal(), rows.get(1)[0]);
        assertEquals(now - 50 * MINUTE, rows.get(1)[1]);
        assertEquals(feedingStart - 1, rows.get(1)[2]);
        assertEquals(FeedingType.LEFT.ordinal(), rows.get(2)[0]);
        assertEquals(feedingStart, rows.get(2)[1]);
        assertTrue(rows.get(2)[2] >= stopped && rows.get(2)[2] <= System.currentTimeMillis());
        assertEquals(activity.getString(R.string.feeding_created), ShadowToast.getTextOfLatestToast());
        // After stopping, each side's button shows one stored feeding of that side and its
        // duration: 12 minutes for the new left one and 10 minutes for the inserted right one.
        assertEquals("Left x1\n12m", button(R.id.left_button).getText().toString());
        assertEquals("Right x1\n10m", button(R.id.right_button).getText().toString());
    }

    @Test
    public void firstFeedingStoresNoPause() {
        start();
        // The first click starts a right feeding and the second stops it. With nothing stored
        // before it, only the feeding row is written and no pause.
        button(R.id.right_button).performClick();
        button(R.id.right_button).performClick();
        idle();
        assertEquals(1, rows().size());
        assertEquals(FeedingType.RIGHT.ordinal(), rows().get(0)[0]);
    }

    @Test
    public void customFeedingStoresOneMillisecondEntryAndPause() {
        insert(FeedingType.LEFT, now - 30 * MINUTE, now - 20 * MINUTE);
        start();

        // Taken before the click so the custom entry's end can be bounded from both sides.
        long pressed = System.currentTimeMillis();
        button(R.id.custom_feeding_button).performClick();
        idle();

        List<long[]> rows = rows();
        assertEquals(3, rows.size());
        long[] pause = rows.get(1);
        long[] custom = rows.get(2);
        assertEquals(FeedingType.CUSTOM.ordinal(), custom[0]);
        assertTrue(custom[2] >= pressed && custom[2] <= System.currentTimeMillis());
        // A custom entry spans exactly 1 ms, ending at the press time, and the pause before it
        // ends 1 ms before its start.
        assertEquals(custom[2] - 1, custom[1]);
        assertEquals(FeedingType.PAUSE.ordinal(), pause[0]);
        assertEquals(now - 20 * MINUTE, pause[1]);
        assertEquals(custom[1] - 1, pause[2]);
        // The custom button has no label of its own, so only the count " x1" shows.
        assertEquals(" x1", button(R.id.custom_feeding_button).getText().toString());
    }

    @Test
    public void watchGetsEstimationsFromStoredFeedingsAndLosesThemWhenEmpty() {
        insert(FeedingType.LEFT, now - 200 * MINUTE, now - 190 * MINUTE);
        insert(FeedingType.PAUSE, now - 190 * MINUTE + 1, now - 30 * MINUTE - 1);
        insert(FeedingType.RIGHT, now - 30 * MINUTE, now - 10 * MINUTE);
        start();

        // The last feeding is the right one ending at now − 10 min. The single pause lasts (now −
        // 30 min − 1) − (now − 190 min + 1) = 160 min − 2 ms, giving the estimated feeding time.
        // The expected duration is the mean of the 10-minute left and 20-minute right feedings, 15
        // minutes.
        assertEquals(now - 10 * MINUTE, watchField("endOfLastFeeding"));
        assertEquals(now - 10 * MINUTE + 160 * MINUTE - 2, watchField("estimatedFeeding"));
        assertEquals(15 * MINUTE, watchField("estimatedFeedingDuration"));

        // Deleting every row through the provider and idling must reset all three estimates to −1.
        activity.getContentResolver().delete(CONTENT_URI, null, null);
        idle();
        assertEquals(-1, watchField("endOfLastFeeding"));
        assertEquals(-1, watchField("estimatedFeeding"));
        assertEquals(-1, watchField("estimatedFeedingDuration"));
    }

    @Test
    public void watchMeasuresItsCentreBeforeLayout() {
        // Built directly with null attributes and never laid out. Measuring it exactly at 400 ×
        // 300 must already set the centre to half of each side, 200 and 150.
        WatchView watch = new WatchView(RuntimeEnvironment.getApplication(), null);
        watch.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        assertEquals(200, (int) ReflectionHelpers.<Integer>getField(watch, "centerX"));
        assertEquals(150, (int) ReflectionHelpers.<Integer>getField(watch, "centerY"));
    }

    @Test
    public void customFeedingAfterRotationReachesOnlyTheShownScreen() {
        start();
        // After recreation one custom click must store a single row and show " x1" on the new
        // screen, so only the shown fragment handles it.
        controller.recreate();
        activity = controller.get();
        idle();

        button(R.id.custom_feeding_button).performClick();
        idle();
        assertEquals(1, rows().size());
        assertEquals(" x1", button(R.id.custom_feeding_button).getText().toString());
    }

    @Test
    public void runningFeedingSurvivesPauseWithNotificationAndResumes() {
        start();
        button(R.id.right_button).performClick();
        long feedingStart = watch().getStopwatchStartTime();
        NotificationManager notificationManager =
                (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        // Pausing with a feeding running saves the running flag, start time and type name to
        // preferences. It also posts notification 0, whose time is the feeding start and whose
        // content intent opens MainActivity.
        controller.pause();
        SharedPreferences preferences =
                activity.getSharedPreferences(NewFeedingFragment.PREFERENCES, Context.MODE_PRIVATE);
        assertTrue(preferences.getBoolean(NewFeedingFragment.PREFERENCE_RUNNING, false));
        assertEquals(feedingStart, preferences.getLong(NewFeedingFragment.PREFERENCE_STOPWATCH_START_TIME, 0));
        assertEquals("RIGHT", preferences.getString(NewFeedingFragment.PREFERENCE_FEEDING_TYPE, null));
        Notification notification = shadowOf(notificationManager).getNotification(0);
        assertEquals(feedingStart, notification.when);
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());

        // Resuming must restore the running watch with the same start time and button states,
        // cancel notification 0, and keep the screen on.
        controller.resume();
        assertTrue(watch().isRunning());
        assertEquals(feedingStart, watch().getStopwatchStartTime());
        assertEquals("Stop", button(R.id.right_button).getText().toString());
        assertFalse(button(R.id.left_button).isEnabled());
        assertFalse(button(R.id.custom_feeding_button).isEnabled());
        assertNull(shadowOf(notificationManager).getNotification(0));
        assertTrue(screenKeptOn(activity));
    }

    @Test
    public void idleResumeKeepsWatchIdleAndButtonsEnabled() {
        start();
        // Pausing while idle must post no notification, and resuming leaves the watch stopped with
        // all three buttons enabled.
        controller.pause();
        assertEquals(0, shadowOf((NotificationManager)
                activity.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        controller.resume();
        assertFalse(watch().isRunning());
        assertTrue(button(R.id.left_button).isEnabled() && button(R.id.right_button).isEnabled()
                && button(R.id.custom_feeding_button).isEnabled());
    }
}
