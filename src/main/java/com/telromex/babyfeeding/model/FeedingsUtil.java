/*
 * Works on lists of feeding entries sorted newest first by start, as createFeedingEntries builds
 * them from a cursor. One estimator adds the median length of recent pauses that began near the
 * current time of day to the newest feeding's end. Another averages the lengths of recent LEFT and
 * RIGHT feedings. getAdjustedPauses derives the gaps between feedings and compares them with the
 * stored pauses. The estimators return -1 when there is nothing to estimate from.
 */
package com.telromex.babyfeeding.model;

import android.database.Cursor;
import android.text.format.DateUtils;

import com.telromex.babyfeeding.database.FeedingType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FeedingsUtil {

  private static final int NUMBER_OF_FEEDINGS_FOR_DURATION_ESTIMATION = 30;
  private static final int NUMBER_OF_LAST_PAUSES_FOR_ESTIMATION = 30;
  private static final int NUMBER_OF_PAUSES_CLOSE_AT_CURRENT_DAYTIME_FOR_ESTIMATION = 10;
  private static final FeedingsComparator FEEDINGS_COMPARATOR_NEW_TO_OLD = new FeedingsComparator();

  /**
   * Reads every row, also of a cursor that a loader delivers again after it was read, and returns
   * entries sorted newest first by start. Each type string must match a FeedingType name, or
   * valueOf throws.
   */
  public static List<FeedingEntry> createFeedingEntries(Cursor cursor) {
    List<FeedingEntry> feedingEntries = new ArrayList<FeedingEntry>();

    if (cursor.getCount() != 0) {
      cursor.moveToPosition(-1);
      while (cursor.moveToNext()) {
        FeedingEntry feedingEntry = new FeedingEntry();
        // Columns are looked up by name, so their order in the projection does not matter here.
        int idIndex = cursor.getColumnIndex("_id");
        feedingEntry.id = cursor.getLong(idIndex);

        int typeIndex = cursor.getColumnIndex("type");
        String typeString = cursor.getString(typeIndex);
        feedingEntry.type = FeedingType.valueOf(typeString);

        int startIndex = cursor.getColumnIndex("start");
        feedingEntry.start = cursor.getLong(startIndex);

        int endIndex = cursor.getColumnIndex("end");
        feedingEntry.end = cursor.getLong(endIndex);

        feedingEntries.add(feedingEntry);
      }
      Collections.sort(feedingEntries, FEEDINGS_COMPARATOR_NEW_TO_OLD);
    }
    return feedingEntries;
  }

  /**
   * Linear scan by id; returns null when no entry matches.
   */
  public static FeedingEntry findFeeding(long id, List<FeedingEntry> feedingEntries) {
    for (FeedingEntry currentEntry : feedingEntries) {
      if (currentEntry.id == id) {
        return currentEntry;
      }
    }
    return null;
  }

  /**
   * Example: if the newest feeding ends at 10:00 and the selected pause lengths are 2h, 3h and 4h,
   * the median of 3h gives 13:00. The result is in epoch milliseconds, or -1 when there is no
   * feeding or no pause.
   */
  public static long calculateEstimatedNextFeeding(List<FeedingEntry> sortedFeedingEntries, long currentTime) {

    if (sortedFeedingEntries.isEmpty()) {
      return -1;
    }

    FeedingEntry lastFeeding = getLastFeeding(sortedFeedingEntries);
    if (lastFeeding == null) {
      return -1;
    }

    // Because the list is newest first, this keeps at most the 30 most recent pauses.
    List<FeedingEntry> lastPauses = new ArrayList<>();
    int currentNumberOfPauses = 0;
    for (FeedingEntry feedingEntry : sortedFeedingEntries) {
      if (feedingEntry.type == FeedingType.PAUSE) {
        lastPauses.add(feedingEntry);
        currentNumberOfPauses++;
        if (currentNumberOfPauses == NUMBER_OF_LAST_PAUSES_FOR_ESTIMATION) {
          break;
        }
      }
    }

    if (lastPauses.isEmpty()) {
      return -1;
    }

    List<FeedingEntry> closeAtDaytimePauses = filterCloseAtDaytimeFeedingEntries(lastPauses, currentTime);
    List<Long> pauseDurations = new ArrayList<>();

    for (FeedingEntry closeAtDaytimePause : closeAtDaytimePauses) {
      pauseDurations.add(closeAtDaytimePause.getDuration());
    }

    if (pauseDurations.isEmpty()) {
      return -1;
    }

    // The median is a float, so the cast drops any half millisecond left from averaging two middle
    // values.
    long estimatedDuration = (long) calculateMedian(pauseDurations);
    return lastFeeding.end + estimatedDuration;
  }

  /**
   * Sorts a copy by how close each start's time of day lies to the current one, then keeps at most
   * 10; the input list keeps its order.
   */
  private static List<FeedingEntry> filterCloseAtDaytimeFeedingEntries(List<FeedingEntry> feedingEntries, long currentTime) {
    long currentDaytime = getDaytime(currentTime);
    List<FeedingEntry> feedingEntriesCopy = new ArrayList<>(feedingEntries);
    Collections.sort(feedingEntriesCopy, new SortFeedingsByDaytimeComparator(currentDaytime));
    int endIndex = Math.min(NUMBER_OF_PAUSES_CLOSE_AT_CURRENT_DAYTIME_FOR_ESTIMATION, feedingEntriesCopy.size());
    return feedingEntriesCopy.subList(0, endIndex);
  }

  /**
   * Shifts by the zone and DST offsets in effect now, not at the given time, then takes the
   * remainder of a day; for example in UTC+1 without DST, 23:30 UTC becomes 00:30, which is
   * 1,800,000 ms.
   */
  public static long getDaytime(long currentTime) {
    Calendar calendar = Calendar.getInstance();
    long offset = calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET);
    return (currentTime + offset) % DateUtils.DAY_IN_MILLIS;
  }

  /**
   * Sorts the given list in place; for [10, 20, 30, 40] the middle index is 2, giving (20 + 30) /
   * 2 = 25, and for [10, 20, 30] it gives 20.
   */
  private static float calculateMedian(List<Long> pauseDurations) {
    Collections.sort(pauseDurations);
    int middleIndex = pauseDurations.size() / 2;
    return pauseDurations.size() % 2 == 1 ? pauseDurations.get(middleIndex) : (float) (pauseDurations.get(middleIndex - 1) + pauseDurations.get(middleIndex)) / 2;
  }

  /**
   * Returns the first LEFT, RIGHT or CUSTOM entry, which is the newest feeding when the list is
   * sorted; pauses are skipped, and null means the list holds only pauses.
   */
  public static FeedingEntry getLastFeeding(List<FeedingEntry> sortedFeedingEntries) {
    for (FeedingEntry feedingEntry : sortedFeedingEntries) {
      switch (feedingEntry.type) {
        case LEFT:
        case RIGHT:
        case CUSTOM:
          return feedingEntry;
      }
    }
    return null;
  }

  // returns -1 when there are no left or right feedings to estimate from
  public static long calculateEstimatedFeedingDuration(List<FeedingEntry> sortedFeedingEntries) {

    if (sortedFeedingEntries.isEmpty()) {
      return -1;
    }

    long totalDuration = 0;
    int numberOfFeedings = 0;
    // CUSTOM and PAUSE entries pass through the switch without being counted, so at most the 30
    // newest LEFT and RIGHT feedings are averaged.
    feedingLoop:
    for (FeedingEntry feedingEntry : sortedFeedingEntries) {
      switch (feedingEntry.type) {
        case LEFT:
        case RIGHT:
          totalDuration += feedingEntry.getDuration();
          numberOfFeedings++;
          if (numberOfFeedings == NUMBER_OF_FEEDINGS_FOR_DURATION_ESTIMATION) {
            break feedingLoop;
          }
      }
    }

    if (numberOfFeedings == 0) {
      return -1;
    }

    // Integer division truncates; for example, durations of 10 and 15 ms give 12.
    return totalDuration / numberOfFeedings;
  }

  /**
   * Stored pauses are matched to computed ones through equals on type, start and end. Each match
   * is removed from currentPauses, computed pauses with no match become newPauses, and stored
   * pauses left over become invalidPauses. remove takes out one match at a time, so a duplicate
   * stored pause is reported as invalid.
   */
  public static AdjustedPauses getAdjustedPauses(List<FeedingEntry> sortedFeedingEntries) {
    List<FeedingEntry> currentPauses = new ArrayList<>();
    for (FeedingEntry feedingEntry : sortedFeedingEntries) {
      if (feedingEntry.type == FeedingType.PAUSE) {
        currentPauses.add(feedingEntry);
      }
    }

    List<FeedingEntry> newPauses = calculateNewPauses(sortedFeedingEntries);

    AdjustedPauses adjustedPauses = new AdjustedPauses();

    for (FeedingEntry newPause : newPauses) {
      if (!currentPauses.remove(newPause)) {
        adjustedPauses.newPauses.add(newPause);
      }
    }

    adjustedPauses.invalidPauses.addAll(currentPauses);
    return adjustedPauses;
  }

  /**
   * Turns each non-pause entry into a start event and an end event, sorts them by time and counts
   * the feedings in progress. When the count falls to zero a gap opens, and the next start event
   * closes it.
   */
  private static List<FeedingEntry> calculateNewPauses(List<FeedingEntry> sortedFeedingEntries) {
    List<FeedingEntry> newPauses = new ArrayList<>();
    List<FeedingEvent> feedingEvents = new ArrayList<>();

    for (FeedingEntry currentFeedingEntry : sortedFeedingEntries) {
      if (currentFeedingEntry.type == FeedingType.PAUSE) {
        continue;
      }

      FeedingEvent startFeedingEvent = new FeedingEvent();
      startFeedingEvent.time = currentFeedingEntry.start;
      startFeedingEvent.eventType = FeedingEvent.EventType.START;

      FeedingEvent endFeedingEvent = new FeedingEvent();
      endFeedingEvent.time = currentFeedingEntry.end;
      endFeedingEvent.eventType = FeedingEvent.EventType.END;

      feedingEvents.add(startFeedingEvent);
      feedingEvents.add(endFeedingEvent);
    }

    int currentFeedings = 0;
    FeedingEntry newPause = null;

    Collections.sort(feedingEvents);

    for (FeedingEvent feedingEvent : feedingEvents) {
      switch (feedingEvent.eventType) {
        case START:
          currentFeedings++;
          if (newPause != null) {
            // Pauses lie strictly between feedings: a feeding that ends at 1000 followed by one
            // that starts at 5000 gives a pause from 1001 to 4999.
            newPause.end = feedingEvent.time - 1;
            newPauses.add(newPause);
            newPause = null;
          }
          break;
        case END:
          currentFeedings--;
          if (currentFeedings == 0) {
            newPause = new FeedingEntry();
            newPause.type = FeedingType.PAUSE;
            newPause.start = feedingEvent.time + 1;
          }
          break;
      }
    }
    // A gap opened by the last end event has no later start to close it, so no pause is emitted
    // after the newest feeding.
    return newPauses;
  }

  private FeedingsUtil() {
  }

  /**
   * Result of getAdjustedPauses: computed pauses not yet stored, and stored pauses that no
   * computed pause matches.
   */
  public static class AdjustedPauses {
    public List<FeedingEntry> newPauses = new ArrayList<>();
    public List<FeedingEntry> invalidPauses = new ArrayList<>();
  }

  private static class FeedingEvent implements Comparable<FeedingEvent> {
    private enum EventType {START, END}

    private EventType eventType;
    private long time;

    @Override
    public int compareTo(FeedingEvent o) {
      // Orders events by ascending time only; the event type does not break ties.
      return this.time < o.time ? -1 : (this.time == o.time ? 0 : 1);
    }
  }

  private static class SortFeedingsByDaytimeComparator implements Comparator<FeedingEntry> {

    private final long referenceDaytime;

    private SortFeedingsByDaytimeComparator(long referenceDaytime) {
      this.referenceDaytime = referenceDaytime;
    }

    @Override
    public int compare(FeedingEntry feedingEntry1, FeedingEntry feedingEntry2) {
      // Compares how far each start's time of day lies from the reference, going around midnight;
      // both deltas are at most half a day, so their difference fits in an int.
      long feeding1Daytime = getDaytime(feedingEntry1.start);
      long feeding2Daytime = getDaytime(feedingEntry2.start);

      long delta1 = calculateDelta(feeding1Daytime);
      long delta2 = calculateDelta(feeding2Daytime);

      return (int) (delta1 - delta2);
    }

    // distance between two daytimes, wrapping around midnight
    private long calculateDelta(long daytime) {
      // Example: a reference of 23:00 and a daytime of 01:00 differ by 22h, so min(22h, 2h) gives
      // 2h.
      long delta = Math.abs(referenceDaytime - daytime);
      return Math.min(delta, DateUtils.DAY_IN_MILLIS - delta);
    }
  }

  private static class FeedingsComparator implements Comparator<FeedingEntry> {

    @Override
    public int compare(FeedingEntry feedingEntry1, FeedingEntry feedingEntry2) {
      // The newer start sorts first; equal starts compare as equal.
      if (feedingEntry2.start < feedingEntry1.start) {
        return -1;
      } else if (feedingEntry2.start == feedingEntry1.start) {
        return 0;
      } else {
        return 1;
      }
    }
  }

}
