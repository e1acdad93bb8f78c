/*
 * Left and right buttons start and stop a stopwatch in the watch view, and stopping writes a pause
 * row and a feeding row through the content provider, while the custom button writes an instant
 * feeding the same way. A cursor loader reads every row into feedingEntries, which feeds today's
 * counts and minutes on the buttons, the last-feeding info and the estimates in the watch view. A
 * content observer refreshes the button texts when the provider's rows change. Running state,
 * start times and feeding type go to shared preferences in onPause and come back in onResume, and
 * a chronometer notification is shown while a feeding runs in the background.
 */
package com.telromex.babyfeeding.newfeeding;

import android.app.Fragment;
import android.app.LoaderManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.telromex.babyfeeding.MainActivity;
import com.telromex.babyfeeding.R;
import com.telromex.babyfeeding.database.FeedingContentProvider;
import com.telromex.babyfeeding.database.FeedingType;
import com.telromex.babyfeeding.model.FeedingEntry;
import com.telromex.babyfeeding.model.FeedingsUtil;
import com.telromex.babyfeeding.view.watch.WatchView;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the loader callbacks itself, so loader 0 delivers its feeding cursor straight to
 * onLoadFinished.
 */
public class NewFeedingFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * One preferences file holds all keys below; onPause writes the running flag, one start time
     * and the feeding type, and onResume reads them back along with the screen-on setting.
     */
    public static final String PREFERENCES = "com.telromex.babyfeeding.preferences";
    public static final String PREFERENCE_STOPWATCH_START_TIME = "stopwatch_start_time";
    public static final String PREFERENCE_IDLEWATCH_START_TIME = "idlewatch_start_time";
    public static final String PREFERENCE_RUNNING = "running";
    public static final String PREFERENCE_FEEDING_TYPE = "feeding_type";
    public static final String PREFERENCE_SCREEN_ON = "screen_on";
    /**
     * A fixed id lets closeBackgroundNotification cancel exactly the notification that
     * showBackgroundNotification posted.
     */
    private static final int NOTIFICATION_ID = 0;

    private WatchView watchView;
    private Button leftButton;
    private Button rightButton;
    private Button customFeedingButton;
    private FeedingType currentFeedingType;
    /**
     * Starts empty so the stats and pause logic work before the first load; each load replaces the
     * whole list.
     */
    private List<FeedingEntry> feedingEntries = new ArrayList<FeedingEntry>();
    /**
     * Holds the last value given to setScreenOnWhileFeeding; toggleFeeding reads it when a feeding
     * starts.
     */
    private boolean screenOnWhileFeeding;
    private FeedingsChangeObserver feedingsChangeObserver;

    /**
     * Returns the field itself, and every load swaps in a new list, so a reference kept by a
     * caller goes stale after the next load.
     */
    public List<FeedingEntry> getFeedingEntries() {
        return feedingEntries;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_new_feeding, container, false);
        watchView = (WatchView) rootView.findViewById(R.id.stopwatch);
        leftButton = (Button) rootView.findViewById(R.id.left_button);
        leftButton.setOnClickListener(new ToggleLeftStopwatchListener());
        rightButton = (Button) rootView.findViewById(R.id.right_button);
        rightButton.setOnClickListener(new ToggleRightStopwatchListener());
        customFeedingButton = (Button) rootView.findViewById(R.id.custom_feeding_button);
        customFeedingButton.setOnClickListener(new CreateCustomFeedingListener());
        // forceLoad starts the query at once; the rows arrive in onLoadFinished.
        getLoaderManager().initLoader(0, null, this).forceLoad();
        // With no handler, onChange is not posted to the main thread, which is why onChange moves
        // its view work onto the UI thread.
        feedingsChangeObserver = new FeedingsChangeObserver(null);
        // With false, only changes reported for this exact URI reach the observer, not those for
        // URIs below it.
        getActivity().getContentResolver().registerContentObserver(FeedingContentProvider.CONTENT_URI, false,
                feedingsChangeObserver);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The observer belongs to this view, so a recreated view does not leave it behind.
        getActivity().getContentResolver().unregisterContentObserver(feedingsChangeObserver);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The keep-screen-on flag is dropped whenever the fragment leaves the foreground; onResume
        // decides again through setScreenOnWhileFeeding.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        watchView.setPaused(true);
        // persist the current state
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Only one of the two start times is written on each pause; the other keeps whatever value
        // was stored earlier.
        editor.putBoolean(PREFERENCE_RUNNING, watchView.isRunning());
        // get the current start time in order to resume a pending feeding
        if (watchView.isRunning()) {
            editor.putLong(PREFERENCE_STOPWATCH_START_TIME, watchView.getStopwatchStartTime());
        } else {
            editor.putLong(PREFERENCE_IDLEWATCH_START_TIME, watchView.getIdlewatchStartTime());
        }
        // also store the feeding type
        if (currentFeedingType != null) {
            editor.putString(PREFERENCE_FEEDING_TYPE, currentFeedingType.name());
        }
        // commit writes synchronously, so the state is stored before the notification is posted
        // and the watch is stopped.
        editor.commit();
        // The notification counts from the same start time as the stopwatch, so both show the same
        // elapsed time.
        if (watchView.isRunning()) {
            showBackgroundNotification(watchView.getStopwatchStartTime());
        }
        // The in-view watch is stopped with false, as on the idle restore in onResume; only a
        // feeding ended by the user stops it with true.
        watchView.stop(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        watchView.setPaused(false);
        // restore the current state
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        boolean running = sharedPreferences.getBoolean(PREFERENCE_RUNNING, false);
        String feedingTypeAsString = sharedPreferences.getString(PREFERENCE_FEEDING_TYPE, null);
        // valueOf throws IllegalArgumentException if the stored name matches no FeedingType
        // constant.
        currentFeedingType = feedingTypeAsString != null ? FeedingType.valueOf(feedingTypeAsString) : null;
        watchView.setLastFeedingType(currentFeedingType);
        if (running) {
            // If no start time was stored, the default is now, so a running flag without a time
            // restarts the stopwatch at zero.
            long startStopwatchTime = sharedPreferences.getLong(PREFERENCE_STOPWATCH_START_TIME, System.currentTimeMillis());
            watchView.setStopwatchStartTime(startStopwatchTime);
            watchView.start(false, currentFeedingType);
            if (currentFeedingType != null) {
                switch (currentFeedingType) {
                case LEFT:
                    // A running LEFT feeding gets Stop on the left button and a disabled right
                    // button; the custom button is disabled just below for every running type.
                    restoreLeftRightButtonStates(leftButton, rightButton);
                    break;
                case RIGHT:
                    restoreLeftRightButtonStates(rightButton, leftButton);
                    break;
                case CUSTOM:
                    // do nothing
                    break;
                }
            }
            customFeedingButton.setEnabled(false);
            // don't show any notifications while the activity is visible
            closeBackgroundNotification();
        } else {
            // clear flag
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Same fallback as for the stopwatch: with no stored idle start, the idle watch counts
            // from now.
            long startIdlewatchTime = sharedPreferences.getLong(PREFERENCE_IDLEWATCH_START_TIME, System.currentTimeMillis());
            watchView.setIdlewatchStartTime(startIdlewatchTime);
            watchView.stop(false);
            enableNewFeedingButtons();
        }
        // After the watch is restored, so a running feeding gets the flag back. If this was never
        // set, the screen is kept on during feedings by default.
        setScreenOnWhileFeeding(sharedPreferences.getBoolean(PREFERENCE_SCREEN_ON, true));
        // Runs after the button states are restored, so the side that is not running swaps its
        // plain label for today's stats while the running side keeps Stop.
        updateButtonTexts();
    }

    /**
     * Returns all three buttons to the idle state; updateButtonTexts then replaces the plain left
     * and right labels with stats.
     */
    private void enableNewFeedingButtons() {
        leftButton.setText(getString(R.string.left));
        leftButton.setEnabled(true);
        rightButton.setText(getString(R.string.right));
        rightButton.setEnabled(true);
        customFeedingButton.setEnabled(true);
    }

    /**
     * Leaves the custom button alone; the caller disables it separately.
     */
    private void restoreLeftRightButtonStates(Button startedButton, Button otherButton) {
        String stopText = getString(R.string.stop);
        startedButton.setText(stopText);
        otherButton.setEnabled(false);
    }

    /**
     * False clears the flag at once; true adds it only while the watch runs, otherwise
     * toggleFeeding adds it when the next feeding starts.
     */
    public void setScreenOnWhileFeeding(boolean screenOnWhileFeeding) {
        // add / remove the flag if watch is running
        if (screenOnWhileFeeding) {
            if (watchView.isRunning()) {
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        this.screenOnWhileFeeding = screenOnWhileFeeding;
    }

    /**
     * The same button starts and stops a feeding, and otherButtons are disabled while it runs and
     * enabled again when it stops.
     */
    private void toggleFeeding(FeedingType feedingType, Button startedButton, Button... otherButtons) {
        String stopText = getString(R.string.stop);

        // Nothing in this branch resets the started button's Stop label; only updateButtonTexts
        // replaces it with stats.
        if (watchView.isRunning()) {
            // clear flag
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            watchView.stop(true);
            for (Button otherButton : otherButtons) {
                otherButton.setEnabled(true);
            }
            watchView.resetEstimations();
            // get one stamp right here which corresponds to this and the next feeding's end
            long now = System.currentTimeMillis();
            // first save pause
            addFeedingPause(now);
            // then save the new feeding
            addNewFeeding(feedingType, now);
            currentFeedingType = null;
        } else {
            watchView.start(true, feedingType);
            // "Stop"
            startedButton.setText(stopText);
            for (Button otherButton : otherButtons) {
                otherButton.setEnabled(false);
            }
            // Kept until the feeding stops, so onPause can store it and onLoadFinished does not
            // overwrite it while the watch runs.
            currentFeedingType = feedingType;

            // add flag if currently activated
            if (screenOnWhileFeeding) {
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    private void updateButtonTexts() {
        if (watchView.isRunning()) {
            switch (currentFeedingType) {
            case LEFT:
                leftButton.setText(getString(R.string.stop));
                updateButtonStatsText(FeedingType.RIGHT, rightButton);
                break;
            case RIGHT:
                rightButton.setText(getString(R.string.stop));
                updateButtonStatsText(FeedingType.LEFT, leftButton);
                break;
            case CUSTOM:
                // do nothing
                break;
            }
        } else {
            updateButtonStatsText(FeedingType.LEFT, leftButton);
            updateButtonStatsText(FeedingType.RIGHT, rightButton);
        }
        // The custom button shows its stats whether or not a left or right feeding is running.
        updateButtonStatsText(FeedingType.CUSTOM, customFeedingButton);
    }

    private void updateButtonStatsText(FeedingType feedingType, Button button) {
        int count = getTodayFeedingCount(feedingType);
        long totalMillis = getTodayTotalFeedingTime(feedingType);
        // Integer division truncates, so 179999 ms shows as 2 minutes.
        long totalMinutes = totalMillis / DateUtils.MINUTE_IN_MILLIS;
        String text = createButtonText(feedingType, count, totalMinutes);
        button.setText(text);
    }

    /**
     * CUSTOM shows only the count after a leading space, and any other type, such as PAUSE, gets
     * the text "unknown".
     */
    private String createButtonText(FeedingType feedingType, int count, long totalMinutes) {
        String text;
        switch (feedingType) {
        case LEFT:
            text = getString(R.string.left) + " x" + count + "\n" + totalMinutes + "m";
            break;
        case RIGHT:
            text = getString(R.string.right) + " x" + count + "\n" + totalMinutes + "m";
            break;
        case CUSTOM:
            text = " x" + count;
            break;
        default:
            text = "unknown";
            break;
        }
        return text;
    }

    /**
     * Counts only entries of the given type whose start falls today, so a feeding that began
     * before midnight and ended after it is left out.
     */
    private int getTodayFeedingCount(FeedingType feedingType) {
        int count = 0;
        for (FeedingEntry feedingEntry : feedingEntries) {
            if (feedingEntry.type == feedingType) {
                if (DateUtils.isToday(feedingEntry.start)) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Uses the same type and start-today filter as getTodayFeedingCount and adds up each entry's
     * getDuration.
     */
    private long getTodayTotalFeedingTime(FeedingType feedingType) {
        long totalFeedingTime = 0;
        for (FeedingEntry feedingEntry : feedingEntries) {
            if (feedingEntry.type == feedingType) {
                if (DateUtils.isToday(feedingEntry.start)) {
                    totalFeedingTime += feedingEntry.getDuration();
                }
            }
        }
        return totalFeedingTime;
    }

    private void addFeedingPause(long now) {
        // Ends the pause one millisecond before the stopwatch start, so the pause and the feeding
        // never share a millisecond.
        addFeedingPause(now, watchView.getStopwatchStartTime() - 1);
    }

    private void addFeedingPause(long now, long feedingStart) {
        // With no stored rows, no pause is written, so the very first feeding has no pause before
        // it.
        if (!feedingEntries.isEmpty()) {
            ContentValues values = new ContentValues();
            // general values
            values.put("type", FeedingType.PAUSE.name());
            // The pause starts at the end of the last feeding, or at now when getEndOfLastFeeding
            // finds none.
            values.put("start", getEndOfLastFeeding(now));
            values.put("end", feedingStart);
            getActivity().getContentResolver().insert(FeedingContentProvider.CONTENT_URI, values);
        }
    }

    private long getEndOfLastFeeding(long now) {
        // Falls back to the given now when the list is empty or getLastFeeding returns null.
        if (!feedingEntries.isEmpty()) {
            // end of last feeding
            FeedingEntry lastFeeding = FeedingsUtil.getLastFeeding(feedingEntries);
            if (lastFeeding != null) {
                now = lastFeeding.end;
            }
        }
        return now;
    }

    private void addNewFeeding(FeedingType feedingType, long now) {
        ContentValues values = new ContentValues();
        // general values
        values.put("type", feedingType.name());
        // different start values
        long feedingStart = now;
        switch (feedingType) {
        case LEFT:
        case RIGHT:
            // A side feeding spans the stopwatch run, from its start time to the shared now.
            feedingStart = watchView.getStopwatchStartTime();
            break;
        case CUSTOM:
            // With now = 1000, a custom feeding runs from 999 to 1000, and addCustomFeeding ends
            // its pause at 998.
            feedingStart = getCustomFeedingStartTime(now);
        }
        values.put("start", feedingStart);
        values.put("end", now);
        getActivity().getContentResolver().insert(FeedingContentProvider.CONTENT_URI, values);
        Toast.makeText(getActivity(), getString(R.string.feeding_created), Toast.LENGTH_SHORT).show();
    }

    private long getCustomFeedingStartTime(long now) {
        return now - 1;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // These columns match the keys written through ContentValues in addFeedingPause and
        // addNewFeeding.
        String[] projection = { "_id", "type", "start", "end" };
        return new CursorLoader(getActivity(), FeedingContentProvider.CONTENT_URI, projection, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // Pauses are loaded with the feedings, so the list holds both kinds of rows.
        feedingEntries = FeedingsUtil.createFeedingEntries(cursor);
        updateButtonTexts();

        long endOfLastFeeding = -1;
        FeedingEntry lastFeedingEntry = FeedingsUtil.getLastFeeding(feedingEntries);
        if (lastFeedingEntry != null) {
            endOfLastFeeding = lastFeedingEntry.end;
            // sync state between stopwatch and button states only if watch is not running
            if (!watchView.isRunning()) {
                currentFeedingType = lastFeedingEntry.type;
            }
            watchView.setLastFeedingType(lastFeedingEntry.type);
        } else {
            if (!watchView.isRunning()) {
                currentFeedingType = null;
            }
            watchView.setLastFeedingType(null);
        }
        // -1 is passed when there is no last feeding, as in onLoaderReset.
        watchView.setEndOfLastFeeding(endOfLastFeeding);

        long estimation = FeedingsUtil.calculateEstimatedFeedingDuration(feedingEntries);
        watchView.updateEstimatedFeedingDuration(estimation);

        // The count includes pause rows: one feeding plus its pause gives 2, which still resets
        // the estimates, and a third row is needed before a next feeding is estimated.
        if (feedingEntries.size() > 2) {
            long estimationTime = FeedingsUtil.calculateEstimatedNextFeeding(feedingEntries, System
                    .currentTimeMillis());
            watchView.updateEstimatedFeedings(estimationTime);
        } else {
            watchView.resetEstimations();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // With the cursor gone, the estimates and the last-feeding end are cleared using the same
        // -1 marker as an empty list.
        watchView.resetEstimations();
        watchView.setEndOfLastFeeding(-1);
    }

    private void showBackgroundNotification(long startTime) {
        Context context = getActivity();

        // build content intent
        Intent launchMainActivityIntent = new Intent(context, MainActivity.class);
        // SINGLE_TOP reuses MainActivity when it is already on top instead of stacking a new copy;
        // FLAG_ONE_SHOT lets the pending intent fire only once.
        launchMainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launchMainActivityIntent,
                PendingIntent.FLAG_ONE_SHOT);

        // build notification
        Notification notification = new NotificationCompat.Builder(context)
                .setContentTitle(context.getString(R.string.app_name)).setWhen(startTime)
                .setSmallIcon(R.drawable.application_icon).setContentIntent(contentIntent).setUsesChronometer(true)
                .build();
        // show
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    private void closeBackgroundNotification() {
        ((NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }

    /**
     * Update buttons, handle buttons, persist feeding and pauses.
     */
    private class ToggleLeftStopwatchListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // The custom button is passed as an other button, so it stays disabled during a left
            // feeding and is enabled again when it ends.
            toggleFeeding(FeedingType.LEFT, leftButton, rightButton, customFeedingButton);
        }

    }

    /**
     * Update buttons, handle buttons, persist feeding and pauses.
     */
    private class ToggleRightStopwatchListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            toggleFeeding(FeedingType.RIGHT, rightButton, leftButton, customFeedingButton);
        }

    }

    private class CreateCustomFeedingListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            addCustomFeeding();
        }

    }

    /**
     * Save the pause, reset estimations and save the new custom feeding right here.
     */
    private void addCustomFeeding() {
        // - stop // reset phases/estimations
        watchView.stop(true);
        // Clears the estimates before the rows are written; the next load recalculates them from
        // the updated list.
        watchView.resetEstimations();
        // One timestamp is shared so that the pause ends at now minus 2, one millisecond before
        // the custom feeding's start at now minus 1.
        long now = System.currentTimeMillis();
        // - save pause
        addFeedingPause(now, getCustomFeedingStartTime(now) - 1);
        // - save feeding
        addNewFeeding(FeedingType.CUSTOM, now);
        // - save last feeding type
        currentFeedingType = FeedingType.CUSTOM;
        // Sets the last type in the watch view at once instead of waiting for the next load to
        // report the new row.
        watchView.setLastFeedingType(FeedingType.CUSTOM);
    }

    /**
     * Refreshes only the button stats; the estimates and the last-feeding info are updated by the
     * loader in onLoadFinished.
     */
    private class FeedingsChangeObserver extends ContentObserver {

        public FeedingsChangeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Reads feedingEntries as they are, so the counts change only once the loader
                    // has replaced the list.
                    updateButtonTexts();
                }
            });
        }
    }

}
