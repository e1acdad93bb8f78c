/*
 * Plain record of one feeding or pause, with times in epoch milliseconds. Equality and hash use
 * type, start and end but not id, so a computed pause with no id equals a stored pause with the
 * same span.
 */
package com.telromex.babyfeeding.model;

import com.telromex.babyfeeding.database.FeedingType;

public class FeedingEntry {

  public long id;
  public long start;
  public long end;
  public FeedingType type;

  public long getDuration() {
    return end - start;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    FeedingEntry that = (FeedingEntry) o;

    if (end != that.end) return false;
    if (start != that.start) return false;
    if (type != that.type) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = type.hashCode();
    result = 31 * result + (int) (start ^ (start >>> 32));
    result = 31 * result + (int) (end ^ (end >>> 32));
    return result;
  }
}
