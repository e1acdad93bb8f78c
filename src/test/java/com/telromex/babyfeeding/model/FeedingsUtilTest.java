/*
 * Unit-tests the static helpers of FeedingsUtil on in-memory FeedingEntry lists and a
 * MatrixCursor. The default time zone is forced to UTC before each test and restored afterwards,
 * so time-of-day matching gives the same result on any machine. The entry helpers build the
 * entries the assertions compare against, with id 0 unless one is given. feedingsWithPauses
 * produces a newest-first history of alternating pauses and ten-minute feedings. Tests cover
 * cursor reading order, finding the last non-pause entry, next-feeding estimates from pauses,
 * duration estimates from recent left and right feedings, and recomputing the pauses between
 * feedings.
 */
package com.telromex.babyfeeding.model;

import android.database.MatrixCursor;

import com.telromex.babyfeeding.database.FeedingType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FeedingsUtilTest {

    private static final long MINUTE = 60 * 1000;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;
    /** 2026-12-01 00:00 UTC. */
    private static final long DAY_START = 1796083200000L;

    /**
     * Captured when the test instance is created, before useUtc changes it, so restoreTimeZone can
     * put back whatever zone the JVM had.
     */
    private final TimeZone defaultTimeZone = TimeZone.getDefault();

    @Before
    public void useUtc() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(defaultTimeZone);
    }

    private static FeedingEntry entry(long id, FeedingType type, long start, long end) {
        FeedingEntry entry = new FeedingEntry();
        entry.id = id;
        entry.type = type;
        entry.start = start;
        entry.end = end;
        return entry;
    }

    /**
     * Used where ids do not matter; tests that need ids check them separately through the id
     * field.
     */
    private static FeedingEntry entry(FeedingType type, long start, long end) {
        return entry(0, type, start, end);
    }

    /** Newest first: a left feeding at the given time, preceded by pauses of the given lengths. */
    private static List<FeedingEntry> feedingsWithPauses(long lastStart, long... pauseLengths) {
        // With lastStart L and pauses 10, 30 and 20 minutes this yields LEFT [L, L+10], PAUSE
        // [L−10, L], RIGHT [L−20, L−10], PAUSE [L−50, L−20], RIGHT [L−60, L−50], PAUSE [L−80,
        // L−60], RIGHT [L−90, L−80].
        List<FeedingEntry> entries = new ArrayList<>();
        entries.add(entry(FeedingType.LEFT, lastStart, lastStart + 10 * MINUTE));
        long start = lastStart;
        for (long pause : pauseLengths) {
            entries.add(entry(FeedingType.PAUSE, start - pause, start));
            entries.add(entry(FeedingType.RIGHT, start - pause - 10 * MINUTE, start - pause));
            // Steps back over the pause just added and the ten-minute feeding before it, so the
            // next pause ends where that feeding starts.
            start -= pause + 10 * MINUTE;
        }
        return entries;
    }

    @Test
    public void createFeedingEntriesReadsEveryRowNewestFirst() {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "type", "start", "end"});
        // Rows are added oldest first, while the expected list is reversed and the entry with id 3
        // must come first.
        cursor.addRow(new Object[]{1, "LEFT", 100, 200});
        cursor.addRow(new Object[]{2, "PAUSE", 201, 299});
        cursor.addRow(new Object[]{3, "CUSTOM", 300, 301});

        List<FeedingEntry> entries = FeedingsUtil.createFeedingEntries(cursor);

        assertEquals(Arrays.asList(entry(FeedingType.CUSTOM, 300, 301), entry(FeedingType.PAUSE, 201, 299),
                entry(FeedingType.LEFT, 100, 200)), entries);
        assertEquals(3, entries.get(0).id);
        // A loader may deliver the same, already read cursor again.
        assertEquals(entries, FeedingsUtil.createFeedingEntries(cursor));
        // A cursor with only an _id column and no rows must give an empty list rather than fail.
        assertTrue(FeedingsUtil.createFeedingEntries(new MatrixCursor(new String[]{"_id"})).isEmpty());
    }

    @Test
    public void lastFeedingSkipsPauses() {
        FeedingEntry feeding = entry(FeedingType.RIGHT, 100, 200);
        // assertSame requires the very entry from the list to be returned, skipping the newer
        // pause in front of it.
        assertSame(feeding, FeedingsUtil.getLastFeeding(Arrays.asList(entry(FeedingType.PAUSE, 201, 500), feeding)));
        assertNull(FeedingsUtil.getLastFeeding(Arrays.asList(entry(FeedingType.PAUSE, 201, 500))));
    }

    @Test
    public void nextFeedingIsLastEndPlusMedianPause() {
        long lastStart = DAY_START + 12 * HOUR;
        long lastEnd = lastStart + 10 * MINUTE;
        // The pauses 10, 30 and 20 minutes have median 20 minutes. With 40, 10, 30 and 20, sorted
        // as 10, 20, 30 and 40, the expected 25 minutes is the mean of the two middle values.
        assertEquals(lastEnd + 20 * MINUTE, FeedingsUtil.calculateEstimatedNextFeeding(
                feedingsWithPauses(lastStart, 10 * MINUTE, 30 * MINUTE, 20 * MINUTE), lastEnd));
        assertEquals(lastEnd + 25 * MINUTE, FeedingsUtil.calculateEstimatedNextFeeding(
                feedingsWithPauses(lastStart, 40 * MINUTE, 10 * MINUTE, 30 * MINUTE, 20 * MINUTE), lastEnd));
    }

    @Test
    public void nextFeedingUsesTheTenPausesNearestThisTimeOfDayAcrossMidnight() {
        // 23:30 on the twentieth day after DAY_START, so day-by-day pauses reach back across
        // midnight.
        long now = DAY_START + 20 * DAY + 23 * HOUR + 30 * MINUTE;
        List<FeedingEntry> entries = new ArrayList<>();
        entries.add(entry(FeedingType.LEFT, now - HOUR, now - 50 * MINUTE));
        for (int day = 1; day <= 10; day++) {
            // 00:30, one hour after 23:30 across midnight
            entries.add(entry(FeedingType.PAUSE, now - day * DAY + HOUR, now - day * DAY + 3 * HOUR));
            // 12:00, far from 23:30 on the dial
            entries.add(entry(FeedingType.PAUSE, now - day * DAY - 11 * HOUR - 30 * MINUTE,
                    now - day * DAY - 11 * HOUR));
        }
        // The pauses near 00:30 last 2 hours and those near 12:00 last 30 minutes. The expected
        // end of the last feeding (now − 50 min) plus 2 hours shows that only the pauses close to
        // 23:30 on the 24-hour dial count, even though they fall on the next calendar day.
        assertEquals(now - 50 * MINUTE + 2 * HOUR, FeedingsUtil.calculateEstimatedNextFeeding(entries, now));
    }

    @Test
    public void nextFeedingNeedsAFeedingAndAPause() {
        long now = DAY_START;
        // −1 marks no estimate: no entries at all, feedings but no pause, or a pause but no
        // feeding.
        assertEquals(-1, FeedingsUtil.calculateEstimatedNextFeeding(new ArrayList<FeedingEntry>(), now));
        assertEquals(-1, FeedingsUtil.calculateEstimatedNextFeeding(Arrays.asList(
                entry(FeedingType.LEFT, now - 2 * HOUR, now - HOUR), entry(FeedingType.RIGHT, now - 4 * HOUR, now - 3 * HOUR)), now));
        assertEquals(-1, FeedingsUtil.calculateEstimatedNextFeeding(Arrays.asList(
                entry(FeedingType.PAUSE, now - 2 * HOUR, now - HOUR)), now));
    }

    @Test
    public void durationEstimateAveragesTheThirtyNewestLeftAndRightFeedings() {
        // Holds one custom entry, then 30 alternating left and right feedings of 8 and 12 minutes
        // with 5-hour pauses between them, then an older 5-hour left feeding. Only the 30 newest
        // left and right feedings count: (15 × 8 + 15 × 12) / 30 = 10 minutes. If the oldest
        // feeding were counted the mean would rise well above that.
        List<FeedingEntry> entries = new ArrayList<>();
        entries.add(entry(FeedingType.CUSTOM, 0, 1));
        for (int i = 0; i < 30; i++) {
            entries.add(entry(i % 2 == 0 ? FeedingType.LEFT : FeedingType.RIGHT, 0, i % 2 == 0 ? 8 * MINUTE : 12 * MINUTE));
            entries.add(entry(FeedingType.PAUSE, 0, 5 * HOUR));
        }
        entries.add(entry(FeedingType.LEFT, 0, 5 * HOUR));
        assertEquals(10 * MINUTE, FeedingsUtil.calculateEstimatedFeedingDuration(entries));
        assertEquals(-1, FeedingsUtil.calculateEstimatedFeedingDuration(Arrays.asList(entry(FeedingType.CUSTOM, 0, 1))));
        assertEquals(-1, FeedingsUtil.calculateEstimatedFeedingDuration(new ArrayList<FeedingEntry>()));
    }

    @Test
    public void adjustedPausesAddNewGapsAndDropStoredOnesThatNoLongerFit() {
        // The pause 801–999 still fills the gap between the custom entry's end 800 and the left
        // start 1000. The pause 301–500 no longer reaches the custom start 799, so it is reported
        // invalid and a new pause 301–798 replaces it, from 1 ms after one entry ends to 1 ms
        // before the next starts.
        List<FeedingEntry> entries = Arrays.asList(
                entry(1, FeedingType.LEFT, 1000, 2000),
                entry(2, FeedingType.PAUSE, 801, 999),
                entry(3, FeedingType.CUSTOM, 799, 800),
                entry(4, FeedingType.PAUSE, 301, 500),
                entry(5, FeedingType.RIGHT, 100, 300));

        FeedingsUtil.AdjustedPauses adjusted = FeedingsUtil.getAdjustedPauses(entries);

        assertEquals(Arrays.asList(entry(FeedingType.PAUSE, 301, 798)), adjusted.newPauses);
        assertEquals(1, adjusted.invalidPauses.size());
        assertEquals(4, adjusted.invalidPauses.get(0).id);
    }

    @Test
    public void overlappingFeedingsLeaveNoGap() {
        // The right feeding 150–400 overlaps the left one 100–200, so no gap remains and the
        // stored pause 201–249 between them is invalid.
        FeedingsUtil.AdjustedPauses adjusted = FeedingsUtil.getAdjustedPauses(Arrays.asList(
                entry(1, FeedingType.RIGHT, 150, 400),
                entry(2, FeedingType.LEFT, 100, 200),
                entry(3, FeedingType.PAUSE, 201, 249)));

        assertTrue(adjusted.newPauses.isEmpty());
        assertEquals(3, adjusted.invalidPauses.get(0).id);
    }
}
