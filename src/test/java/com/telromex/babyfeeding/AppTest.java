/*
 * Base class for the Robolectric tests. Before each test it makes AsyncTask work run inline, pins
 * the framework clock to the real time and picks a default zone in which that time is about noon;
 * after each test it restores the zone. Helpers write rows through the content resolver and read
 * them back as long arrays of type ordinal, start and end, so tests can compare whole rows with
 * assertArrayEquals.
 */
package com.telromex.babyfeeding;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.WindowManager;

import com.telromex.babyfeeding.database.FeedingType;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import static android.os.Looper.getMainLooper;
import static com.telromex.babyfeeding.database.FeedingContentProvider.CONTENT_URI;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app on Robolectric around noon of today, with loaders run on the spot.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * One minute in milliseconds; test times are written as now minus multiples of it.
     */
    protected static final long MINUTE = 60 * 1000;
    /**
     * Ordinals matching how rows() encodes the stored type name.
     */
    protected static final long LEFT = FeedingType.LEFT.ordinal();
    protected static final long RIGHT = FeedingType.RIGHT.ordinal();
    protected static final long CUSTOM = FeedingType.CUSTOM.ordinal();
    protected static final long PAUSE = FeedingType.PAUSE.ordinal();

    private final TimeZone defaultTimeZone = TimeZone.getDefault();
    protected long now;

    @Before
    public void setUpClockAndLoaders() {
        // Runnable::run executes each AsyncTask on the calling thread, so loader queries finish
        // before the call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The zone set below has GMT offset 12 - h, where h = now / one hour % 24 is the current
        // UTC hour: at UTC hour 20 it is "GMT-08:00", where the local hour is 12, and offsets
        // range from -11 to +12.
        now = System.currentTimeMillis();
        // The framework's clock (DateUtils.isToday) agrees with the app's.
        SystemClock.setCurrentTimeMillis(now);
        // A zone where it is about noon now, so that every feeding below counts as today.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - now / (60 * MINUTE) % 24)));
    }

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(defaultTimeZone);
    }

    protected static void idle() {
        // Runs every task queued on the main looper, such as loader results and posted UI work.
        shadowOf(getMainLooper()).idle();
    }

    protected static boolean screenKeptOn(Activity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    protected static long insert(FeedingType type, long start, long end) {
        ContentValues values = new ContentValues();
        // The type is stored by its name; rows() turns it back into an ordinal.
        values.put("type", type.name());
        values.put("start", start);
        values.put("end", end);
        // The provider returns the row URI, and its last segment is the new id.
        return Long.parseLong(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(CONTENT_URI, values).getLastPathSegment());
    }

    /** Every stored row as {type ordinal (LEFT, RIGHT, CUSTOM, PAUSE), start, end}, oldest first. */
    protected static List<long[]> rows() {
        return rows("start ASC");
    }

    protected static List<long[]> rows(String sortOrder) {
        List<long[]> rows = new ArrayList<>();
        // Closed by try-with-resources; FeedingType.valueOf throws if a stored name matches no
        // constant.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(CONTENT_URI, new String[]{"type", "start", "end"}, null, null, sortOrder)) {
            while (cursor.moveToNext()) {
                rows.add(new long[]{FeedingType.valueOf(cursor.getString(0)).ordinal(), cursor.getLong(1),
                        cursor.getLong(2)});
            }
        }
        return rows;
    }

    protected static void assertRows(String sortOrder, long[]... expected) {
        List<long[]> rows = rows(sortOrder);
        // Comparing the counts first keeps the loop from running past the end of expected.
        assertEquals(expected.length, rows.size());
        for (int i = 0; i < rows.size(); i++) {
            assertArrayEquals(expected[i], rows.get(i));
        }
    }
}
