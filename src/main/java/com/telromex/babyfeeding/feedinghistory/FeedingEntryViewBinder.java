/*
 * Binds one feeding row of the history list from a cursor whose columns are _id, type, start and
 * end at indices 0 to 3, as the fragment's projection sets them. The adapter calls setViewValue
 * once for each mapped view. The type-column call also fills the row's date, duration, shadow and
 * connector. The start and end calls show or hide their times according to the feeding type.
 * Drawables, labels and colors are loaded once in the constructor and reused for every row.
 */
package com.telromex.babyfeeding.feedinghistory;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.telromex.babyfeeding.R;
import com.telromex.babyfeeding.database.FeedingType;

public class FeedingEntryViewBinder implements SimpleCursorAdapter.ViewBinder {
  public static final String EMPTY_STRING = "";
  private final Context context;
  private final String leftString;
  private final String rightString;
  /**
   * Colored drawables mark entries that start today; the Disabled variants below are used for
   * entries on any other day.
   */
  private final Drawable leftTypeDrawable;
  private final Drawable rightTypeDrawable;
  private final Drawable customTypeDrawable;
  private final Drawable leftDisabledTypeDrawable;
  private final Drawable rightDisabledTypeDrawable;
  private final Drawable customDisabledTypeDrawable;
  private final int defaultBackgroundColor;
  private final int grayLightColor;

  /**
   * Resources are resolved here once, so binding a row does no resource lookups.
   */
  public FeedingEntryViewBinder(Context context) {
    this.context = context;
    leftTypeDrawable = context.getResources().getDrawable(R.drawable.current_time_blue);
    rightTypeDrawable = context.getResources().getDrawable(R.drawable.current_time_orange);
    customTypeDrawable = context.getResources().getDrawable(R.drawable.current_time_green);
    leftDisabledTypeDrawable = context.getResources().getDrawable(R.drawable.disabled_time_blue);
    rightDisabledTypeDrawable = context.getResources().getDrawable(R.drawable.disabled_time_orange);
    customDisabledTypeDrawable = context.getResources().getDrawable(R.drawable.disabled_time_green);
    leftString = context.getString(R.string.left);
    rightString = context.getString(R.string.right);
    defaultBackgroundColor = context.getResources().getColor(R.color.default_background);
    grayLightColor = context.getResources().getColor(R.color.gray_light);
  }

  @Override
  public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
    TextView textView = (TextView) view;
    // Column 1 holds the type name whichever column is being bound; valueOf throws if the stored
    // string is not a FeedingType name.
    FeedingType feedingType = FeedingType.valueOf(cursor.getString(1));
    switch (columnIndex) {
      // type column
      case 1:
        String text;
        Drawable typeDrawable = null;
        // The row container is reached two parents up from the type text, so this depends on that
        // nesting in the row layout.
        View containerView = (View) textView.getParent().getParent();
        TextView dayText = (TextView) containerView.findViewById(R.id.dayText);
        // Start time and duration are read by column name, not by the fixed indices the switch
        // relies on.
        long start = getStartTime(cursor);
        String dateText = DateUtils.formatDateTime(context, start, DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE);
        boolean today = DateUtils.isToday(start);
        dayText.setText(dateText);

        View shadow = containerView.findViewById(R.id.shadow);
        String durationText = calculateDuration(cursor);
        TextView duration = (TextView) containerView.findViewById(R.id.durationText);
        duration.setText(durationText);
        View connectorView = containerView.findViewById(R.id.connectorText);

        // The list reuses row views, so each branch sets the background and all three
        // visibilities; otherwise views hidden by a PAUSE row would stay hidden when the view is
        // rebound to a feeding.
        switch (feedingType) {
          case LEFT:
            typeDrawable = today ? leftTypeDrawable : leftDisabledTypeDrawable;
            text = leftString;
            containerView.setBackgroundColor(defaultBackgroundColor);
            dayText.setVisibility(View.VISIBLE);
            shadow.setVisibility(View.VISIBLE);
            connectorView.setVisibility(View.VISIBLE);
            break;
          case RIGHT:
            typeDrawable = today ? rightTypeDrawable : rightDisabledTypeDrawable;
            text = rightString;
            containerView.setBackgroundColor(defaultBackgroundColor);
            dayText.setVisibility(View.VISIBLE);
            shadow.setVisibility(View.VISIBLE);
            connectorView.setVisibility(View.VISIBLE);
            break;
          case CUSTOM:
            typeDrawable = today ? customTypeDrawable : customDisabledTypeDrawable;
            text = EMPTY_STRING;
            containerView.setBackgroundColor(defaultBackgroundColor);
            dayText.setVisibility(View.VISIBLE);
            shadow.setVisibility(View.VISIBLE);
            connectorView.setVisibility(View.INVISIBLE);
            break;
          // typeDrawable stays null here, which clears any icon left from an earlier binding of
          // this view.
          case PAUSE:
            text = EMPTY_STRING;
            containerView.setBackgroundColor(grayLightColor);
            dayText.setVisibility(View.GONE);
            shadow.setVisibility(View.GONE);
            connectorView.setVisibility(View.GONE);
            break;
          default:
            text = "unknown feeding type";
        }
        textView.setText(text);
        // Returning true tells the adapter this view is bound; returning false lets it apply its
        // own default binding.
        textView.setCompoundDrawablesWithIntrinsicBounds(typeDrawable, null, null, null);
        return true;
      // start column
      case 2:
        // PAUSE rows hide the start time; all feeding types show it as a clock time.
        long startTime = cursor.getLong(columnIndex);
        switch (feedingType) {
          case LEFT:
          case RIGHT:
            String time = DateUtils.formatDateTime(context, startTime, DateUtils.FORMAT_SHOW_TIME);
            textView.setText(time);
            textView.setVisibility(View.VISIBLE);
            return true;
          case CUSTOM:
            time = DateUtils.formatDateTime(context, startTime, DateUtils.FORMAT_SHOW_TIME);
            textView.setText(time);
            textView.setVisibility(View.VISIBLE);
            return true;
          case PAUSE:
            textView.setVisibility(View.GONE);
            return true;
        }
        break;
      // end column
      case 3:
        switch (feedingType) {
          case LEFT:
          case RIGHT:
            long endTime = cursor.getLong(columnIndex);
            String time = DateUtils.formatDateTime(context, endTime, DateUtils.FORMAT_SHOW_TIME);
            textView.setText(time);
            textView.setVisibility(View.VISIBLE);
            return true;
          // CUSTOM rows show only a start time, so the end view is hidden.
          case CUSTOM:
            textView.setVisibility(View.GONE);
            return true;
          case PAUSE:
            textView.setVisibility(View.GONE);
            return true;
        }
        break;
      default:
        return false;
    }
    return false;
  }

  /**
   * Truncates to whole minutes and splits them; for example 3,900,000 ms is 65 minutes, giving "1h
   * 5m".
   */
  private String calculateDuration(Cursor cursor) {
    long start = getStartTime(cursor);
    long end = getEndTime(cursor);
    long durationInMinutes = (end - start) / DateUtils.MINUTE_IN_MILLIS;
    long minutes = durationInMinutes % 60;
    long hours = durationInMinutes / 60;
    return hours + "h " + minutes + "m";
  }

  private long getStartTime(Cursor cursor) {
    int startTimeColumnIndex = cursor.getColumnIndex("start");
    return cursor.getLong(startTimeColumnIndex);
  }

  private long getEndTime(Cursor cursor) {
    int endTimeColumnIndex = cursor.getColumnIndex("end");
    return cursor.getLong(endTimeColumnIndex);
  }
}
