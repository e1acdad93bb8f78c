/*
 * Draws a round dial that works either as a feeding stopwatch or as a 12-hour idle clock,
 * depending on whether a feeding is running. While running, one full turn equals 30 minutes, and a
 * coloured arc from the top shows the time elapsed since the stopwatch start. While idle, the dial
 * is a local-time clock with an arc from the end of the last feeding to now, plus an optional
 * estimated next feeding. onMeasure fixes the centre, the radius and the icon slots. onDraw
 * renders the current mode and posts TimeUpdater, which recomputes the elapsed counters every 250
 * ms until paused. Times are epoch milliseconds, and -1 means unset.
 */
package com.telromex.babyfeeding.view.watch;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.View;

import com.telromex.babyfeeding.R;
import com.telromex.babyfeeding.database.FeedingType;

import java.util.Calendar;

public class WatchView extends View {
    private static final String ELAPSED_TIME_STRING_FORMAT = "%dm %ds";
    private static final String ESTIMATED_FEEDING_DURATION_STRING_FORMAT = "%dm";
    /**
     * Hours are not wrapped at 24, so 26 hours after the last feeding shows as "+ 26h ...".
     */
    private static final String IW_ELAPSED_TIME_STRING_FORMAT = "+ %dh %dm %ds";

    /**
     * The dial diameter is 80% of the view's smaller side, and the hour labels sit at 80% of that
     * radius.
     */
    private static final float CLOCK_SIZE_FACTOR = 0.8F;
    private static final float CLOCK_NUMBERS_RADIUS_FACTOR = 0.8F;

    /**
     * One full turn is 12 hours on the idle dial and 30 minutes on the stopwatch dial.
     * SW_RESOLUTION_IN_MINUTES must stay equal to SW_RESOLUTION, because it drives the stopwatch
     * labels.
     */
    private static final long IDLE_WATCH_RESOLUTION = 12 * DateUtils.HOUR_IN_MILLIS;
    private static final long SW_RESOLUTION = 30 * DateUtils.MINUTE_IN_MILLIS;
    private static final long SW_RESOLUTION_IN_MINUTES = 30L; // 30 minutes

    /**
     * Field initializers run after the View constructor, so resources is ready here, and every
     * paint and drawable below depends on it.
     */
    private final Resources resources = this.getResources();

    private final float circleWidth = resources.getDimension(R.dimen.clock_circle_width);

    /**
     * Dashed track for the whole dial, with round caps on each dash.
     */
    private final Paint watchCircleBackgroundPaint = createPaint(
            getColorFromResources(R.color.gray_light),
            circleWidth,
            true,
            new DashPathEffect(new float[] {
                    resources.getDimension(R.dimen.clock_circle_dash_1),
                    resources.getDimension(R.dimen.clock_circle_dash_2)
            }, 0));

    private final Paint swCircleFgLeftPaint = createPaint(
            getColorFromResources(R.color.blue),
            circleWidth,
            true);

    private final Paint swCircleFgRightPaint = createPaint(
            getColorFromResources(R.color.orange),
            circleWidth,
            true);

    private final Paint iwCircleFgPaint = createPaint(
            getColorFromResources(R.color.gray_dark),
            circleWidth,
            true);
    
    private final Paint iwCircleEstimationPaint = createPaint(
            getColorFromResources(R.color.gray_light),
            circleWidth,
            true);

    private final Paint clockTimePaintSmall = createPaint(
            Color.GRAY,
            resources.getDimension(R.dimen.font_m));

    private final Paint clockTimePaintLightSmall = createPaint(
            getColorFromResources(R.color.gray_light),
            resources.getDimension(R.dimen.font_s));


    private final Paint clockTimePaintBig = createPaint(
            Color.GRAY,
            resources.getDimension(R.dimen.font_xl));

    /**
     * drawText uses y as the baseline, so this descent is added to each label's y to push the text
     * down. It comes from clockTimePaintSmall even though the labels are drawn with
     * clockTimePaintLightSmall.
     */
    private final float smallFontDescent = clockTimePaintSmall.getFontMetrics().descent;

    private final Drawable elapsedBlueFeedingDrawable = resources.getDrawable(R.drawable.elapsed_blue_feeding);
    private final Drawable elapsedOrangeFeedingDrawable = resources.getDrawable(R.drawable.elapsed_orange_feeding);
    private final Drawable elapsedGreenFeedingDrawable = resources.getDrawable(R.drawable.elapsed_green_feeding);


    private final Drawable iwCurrentTimeDrawable = resources.getDrawable(R.drawable.current_time);
    private final Drawable iwEstimatedFeedingDrawable = resources.getDrawable(R.drawable.estimated_next_feeding);
    private final Drawable iwEstimatedFeedingReachedDrawable = resources.getDrawable(R.drawable.estimated_next_feeding_reached);

    private final Drawable swCurrentTimeBlueDrawable = resources.getDrawable(R.drawable.current_time_blue);
    private final Drawable swCurrentTimeOrangeDrawable = resources.getDrawable(R.drawable.current_time_orange);
    private final Drawable swEstimatedFeedingEndDrawable = resources.getDrawable(R.drawable.estimated_feeding_end);
    private final Drawable swEstimatedFeedingEndReachedBlueDrawable = resources.getDrawable(R.drawable.estimated_feeding_end_reached_blue);
    private final Drawable swEstimatedFeedingEndReachedOrangeDrawable = resources.getDrawable(R.drawable.estimated_feeding_end_reached_orange);



    /**
     * Radius of the dial in pixels, set together with the centre in calculateMeasurements.
     */
    private int halfDimension;
    private int centerX;
    private int centerY;
    private boolean running;
    private boolean paused = false;

    /**
     * Chosen by start() for a LEFT or RIGHT feeding. Any other type leaves whatever was chosen
     * before.
     */
    private Paint swForeground;

    /**
     * Fixed icon slots on the vertical axis, recomputed on every measure. The secondary slot is
     * shared by both modes, because only one mode draws at a time.
     */
    private Rect swStaticCurrentTimeDrawableBounds;
    private Rect secondaryStaticDrawableBounds;
    private Rect iwStaticCurrentTimeDrawableBounds;
    private float iwStaticCurrentTimeTextStart;
    private float secondaryStaticTextStart;

    private Drawable swCurrentTimeDrawable;
    private Drawable swEstimatedFeedingEndReachedDrawable;

    /**
     * Icon marking where the last feeding ended on the idle dial. It stays blue until a feeding
     * type says otherwise.
     */
    private Drawable iwElapsedFeedingDrawable = elapsedBlueFeedingDrawable;

    /**
     * Split of the current elapsed time, filled by update(). allHours and allMinutes are totals,
     * while minutes and seconds are remainders.
     */
    private int allHours;
    private int minutes;
    private int seconds;

    private long allMinutes;
    private long allSeconds;
    /**
     * Start of the running feeding and start of the idle period. -1 means not set.
     */
    private long stopwatchStartTime = -1;
    private long idlewatchStartTime = -1;
    /**
     * Only refreshed while running, so after stop() it keeps the last stopwatch duration.
     */
    private long stopwatchDeltaTime;

    /**
     * estimatedFeeding is an absolute time and estimatedFeedingDuration is a length. Both are in
     * ms, and -1 hides the related marker.
     */
    private long estimatedFeeding = -1;
    private long endOfLastFeeding = -1;
    private long estimatedFeedingDuration = -1;

    private float clockNumberRadius;
    /**
     * A single instance, so removeCallbacks(timeUpdater) can cancel any pending tick.
     */
    private TimeUpdater timeUpdater = new TimeUpdater();

    /**
     * Text paint centred on the x passed to drawText.
     */
    private static Paint createPaint(int color, float textSize) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        paint.setColor(color);
        paint.setTextAlign(Paint.Align.CENTER);
        return paint;
    }

    /**
     * Line paint; with stroke true, circles and arcs are outlined instead of filled.
     */
    private static Paint createPaint(int color, float width, boolean stroke) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(width);
        paint.setColor(color);
        if (stroke) {
            paint.setStyle(Paint.Style.STROKE);
        }
        return paint;
    }

    /**
     * Adds a path effect and rounded caps to a line paint.
     */
    private static Paint createPaint(int color, float width, boolean stroke, PathEffect pathEffect) {
        Paint paint = createPaint(color, width, stroke);
        paint.setPathEffect(pathEffect);
        paint.setStrokeCap(Paint.Cap.ROUND);
        return paint;
    }


    public WatchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WatchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private int getColorFromResources(int colorId) {
        return this.getContext().getResources().getColor(colorId);
    }

    /**
     * true ends the 250 ms loop at its next tick. A redraw still posts one immediate update,
     * because onDraw posts the updater each time.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * null maps to blue, like LEFT. Any type not listed keeps the current icon.
     */
    public void setLastFeedingType(FeedingType feedingType) {
        if (feedingType == null) {
            iwElapsedFeedingDrawable = elapsedBlueFeedingDrawable;
        } else {
            switch (feedingType) {
            case LEFT:
                iwElapsedFeedingDrawable = elapsedBlueFeedingDrawable;
                break;
            case RIGHT:
                iwElapsedFeedingDrawable = elapsedOrangeFeedingDrawable;
                break;
            case CUSTOM:
                iwElapsedFeedingDrawable = elapsedGreenFeedingDrawable;
                break;
            default:
                break;
            }
        }
    }

    /**
     * newCycle restarts the stopwatch from now and clears endOfLastFeeding, so the idle dial shows
     * nothing until setEndOfLastFeeding is called. feedingType must not be null, since switching
     * on a null enum throws. No tick is posted here: invalidate() leads to onDraw, which posts it.
     */
    public void start(boolean newCycle, FeedingType feedingType) {
        if (newCycle) {
            stopwatchStartTime = System.currentTimeMillis();
            stopwatchDeltaTime = 0;
            endOfLastFeeding = -1;
        }

        switch (feedingType) {
        case LEFT:
            swForeground = swCircleFgLeftPaint;
            swCurrentTimeDrawable = swCurrentTimeBlueDrawable;
            swEstimatedFeedingEndReachedDrawable = swEstimatedFeedingEndReachedBlueDrawable;
            iwElapsedFeedingDrawable = elapsedBlueFeedingDrawable;
            break;
        case RIGHT:
            swForeground = swCircleFgRightPaint;
            swCurrentTimeDrawable = swCurrentTimeOrangeDrawable;
            swEstimatedFeedingEndReachedDrawable = swEstimatedFeedingEndReachedOrangeDrawable;
            iwElapsedFeedingDrawable = elapsedOrangeFeedingDrawable;
            break;
        default:
            break;
        }

        this.running = true;
        this.invalidate();
    }

    /**
     * endCycle restarts the idle counter from now. Removing the pending tick and then invalidating
     * lets onDraw start a fresh idle loop.
     */
    public void stop(boolean endCycle) {
        if (endCycle) {
            idlewatchStartTime = System.currentTimeMillis();
        }
        this.running = false;
        this.removeCallbacks(timeUpdater);
        this.invalidate();
    }

    public boolean isRunning() {
        return running;
    }

    public long getStopwatchStartTime() {
        return stopwatchStartTime;
    }

    /**
     * Posting the updater refreshes the counters at once instead of waiting for the next tick.
     */
    public void setStopwatchStartTime(long stopwatchStartTime) {
        this.stopwatchStartTime = stopwatchStartTime;
        this.post(timeUpdater);
    }

    public long getIdlewatchStartTime() {
        return idlewatchStartTime;
    }

    public void setIdlewatchStartTime(long idlewatchStartTime) {
        this.idlewatchStartTime = idlewatchStartTime;
        this.post(timeUpdater);
    }

    /**
     * Also sets the idle counter start, so the idle counter measures time since that end. It
     * neither invalidates nor posts a tick.
     */
    public void setEndOfLastFeeding(long endOfLastFeeding) {
        this.endOfLastFeeding = endOfLastFeeding;
        this.idlewatchStartTime = endOfLastFeeding;
    }

    /**
     * Takes the size the specs offer in both directions (the maximum, under AT_MOST) and then
     * derives the layout from it.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        calculateMeasurements();
    }

    /**
     * Example: for a 1000x800 view, the centre is (500,400). halfDimension goes 800, then 640 (the
     * compound assignment truncates to int), then 320, and clockNumberRadius becomes 256.
     */
    private void calculateMeasurements() {
        centerX = getMeasuredWidth() / 2;
        centerY = getMeasuredHeight() / 2;

        halfDimension = Math.min(getMeasuredWidth(), getMeasuredHeight());
        halfDimension *= CLOCK_SIZE_FACTOR;
        halfDimension /= 2;

        clockNumberRadius = halfDimension * CLOCK_NUMBERS_RADIUS_FACTOR;

        int timeDrawableDimension = (int)resources.getDimension(R.dimen.feeding_icon_big);
        int timeDrawableRadius = timeDrawableDimension / 2;


        // The stopwatch current-time icon sits above the centre, with its bottom edge a
        // resource-defined distance above centerY.
        int swElapsedTimeDrawableBottom = (int)(centerY - resources.getDimension(R.dimen.sw_elapsed_time_drawable_bottom_delta));
        int swElapsedTimeDrawableTop = swElapsedTimeDrawableBottom - timeDrawableDimension;
        swStaticCurrentTimeDrawableBounds = new Rect(centerX - timeDrawableRadius, swElapsedTimeDrawableTop, centerX + timeDrawableRadius, swElapsedTimeDrawableBottom);


        // The secondary icon sits below the centre, and its label baseline lies text_start_delta
        // below the icon.
        int secondaryDrawableBottom = (int)(centerY + resources.getDimension(R.dimen.secondary_drawable_bottom_delta));
        int secondaryDrawableTop = secondaryDrawableBottom - timeDrawableDimension;
        secondaryStaticDrawableBounds = new Rect(centerX - timeDrawableRadius, secondaryDrawableTop, centerX + timeDrawableRadius, secondaryDrawableBottom);

        secondaryStaticTextStart = secondaryDrawableBottom + resources.getDimension(R.dimen.text_start_delta);


        // The idle last-feeding icon sits above the centre, and the last-feeding time text goes
        // under it.
        int iwElapsedTimeDrawableBottom = (int)(centerY - resources.getDimension(R.dimen.iw_elapsed_time_drawable_bottom_delta));
        int iwElapsedTimeDrawableTop = iwElapsedTimeDrawableBottom - timeDrawableDimension;
        iwStaticCurrentTimeDrawableBounds = new Rect(centerX - timeDrawableRadius, iwElapsedTimeDrawableTop, centerX + timeDrawableRadius, iwElapsedTimeDrawableBottom);

        iwStaticCurrentTimeTextStart = iwElapsedTimeDrawableBottom + resources.getDimension(R.dimen.text_start_delta);
    }


    /**
     * The updater is posted on every draw. Because TimeUpdater removes all pending copies of
     * itself before reposting, these posts collapse into a single pending tick.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        drawBackground(canvas);
        if (running) {
            renderWatchAsRecording(canvas);
        } else {
            renderWatchAsIdle(canvas);
        }
        this.post(timeUpdater);
    }

    private void drawBackground(Canvas canvas) {
        canvas.drawCircle(centerX, centerY, halfDimension, watchCircleBackgroundPaint);
        drawClockNumbers(canvas);
    }

    /**
     * Example: 12 minutes elapsed gives 12/30 of 360 = 144 degrees of arc clockwise from the top.
     * The text uses total minutes, so 75 minutes shows as "75m 3s".
     */
    private void renderWatchAsRecording(Canvas canvas) {
        float currentDurationAsAngle = calculateAmountAngle(stopwatchDeltaTime, SW_RESOLUTION);
        drawPartialCircle(canvas, 0, currentDurationAsAngle, swForeground);

        float elapsedTimeTextStart = centerY;
        String elapsedTimeString = String.format(ELAPSED_TIME_STRING_FORMAT, allMinutes, seconds);
        canvas.drawText(elapsedTimeString, centerX, elapsedTimeTextStart, clockTimePaintBig);

        swCurrentTimeDrawable.setBounds(swStaticCurrentTimeDrawableBounds);
        swCurrentTimeDrawable.draw(canvas);

        // The estimate marker's position wraps within 30 minutes, so a 40-minute estimate sits at
        // the 10-minute point, 120 degrees. It switches to the "reached" icon once the elapsed
        // time is at or past the estimate.
        if (estimatedFeedingDuration != -1) {
            float estimatedDurationAngle = calculateWatchAngle(estimatedFeedingDuration, SW_RESOLUTION);
            Drawable estimatedFeedingEndDrawable;

            if (stopwatchDeltaTime < estimatedFeedingDuration) {
                estimatedFeedingEndDrawable = swEstimatedFeedingEndDrawable;
            } else {
                estimatedFeedingEndDrawable = swEstimatedFeedingEndReachedDrawable;
            }

            // The same drawable is drawn twice, first on the rim and then in the fixed slot. The
            // second setBounds must come after the rim draw, or the rim copy would land in the
            // slot.
            drawDrawable(estimatedFeedingEndDrawable, canvas, estimatedDurationAngle);


            // Integer division drops partial minutes, so 90 s shows as "1m".
            long estimatedMinutes = estimatedFeedingDuration / DateUtils.MINUTE_IN_MILLIS;
            String estimatedFeedingDurationString = String.format(ESTIMATED_FEEDING_DURATION_STRING_FORMAT, estimatedMinutes);

            estimatedFeedingEndDrawable.setBounds(secondaryStaticDrawableBounds);
            estimatedFeedingEndDrawable.draw(canvas);

            canvas.drawText(estimatedFeedingDurationString, centerX, secondaryStaticTextStart, clockTimePaintSmall);
        }

        // Drawn last so the current-time marker stays above the arc and the estimate marker.
        drawDrawable(swCurrentTimeDrawable, canvas, currentDurationAsAngle);
    }

    /**
     * Adding the zone and DST offsets before taking the remainder turns epoch time into a local
     * 12-hour dial position. Example: local 15:00 is 3 h into the cycle, which is 90 degrees, the
     * 3 o'clock point. The elapsed arc length is not wrapped, so 3 h elapsed is also 90 degrees.
     */
    private void renderWatchAsIdle(Canvas canvas) {
        if (endOfLastFeeding != -1) {
            final Calendar calendar = Calendar.getInstance();
            final long currentTime = calendar.getTimeInMillis();
            final long offset = calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET);
            final long currentDialTime = (currentTime + offset) % IDLE_WATCH_RESOLUTION;
            final long lastFeedingEndDialTime = (endOfLastFeeding + offset) % IDLE_WATCH_RESOLUTION;
    
            final float lastFeedingEndAngle = calculateWatchAngle(lastFeedingEndDialTime, IDLE_WATCH_RESOLUTION);
    
            float elapsedTimeAngle = calculateAmountAngle(currentTime - endOfLastFeeding, IDLE_WATCH_RESOLUTION);
            final float currentTimeAngle = calculateWatchAngle(currentDialTime, IDLE_WATCH_RESOLUTION);

            // Drawn first, so the elapsed arc and the markers paint over the estimation arc.
            drawNextEstimatedFeedingsAndTimes(canvas, currentTime, offset, currentTimeAngle);

            drawPartialCircle(canvas, lastFeedingEndAngle, elapsedTimeAngle, iwCircleFgPaint);
            drawDrawable(iwElapsedFeedingDrawable, canvas, lastFeedingEndAngle);
            drawDrawable(iwCurrentTimeDrawable, canvas, currentTimeAngle);
        }
    }

    /**
     * Draws the last-feeding time, the big elapsed-time text and the icon slots, then the
     * estimate. The grey arc runs from now to the estimated feeding only while that time is still
     * ahead. Example: 90 minutes ahead gives a 45-degree sweep.
     */
    private void drawNextEstimatedFeedingsAndTimes(Canvas canvas, final long currentTime, final long offset, final float currentTimeAngle) {
        if (endOfLastFeeding != -1) {
            float elapsedTimeTextStart = centerY;

            String lastFeedingEndTimeString = DateUtils.formatDateTime(getContext(), endOfLastFeeding, DateUtils.FORMAT_SHOW_TIME);
            canvas.drawText(lastFeedingEndTimeString, centerX, iwStaticCurrentTimeTextStart, clockTimePaintSmall);

            String elapsedTimeString = String.format(IW_ELAPSED_TIME_STRING_FORMAT, allHours, minutes, seconds);
            canvas.drawText(elapsedTimeString, centerX, elapsedTimeTextStart, clockTimePaintBig);

            iwElapsedFeedingDrawable.setBounds(iwStaticCurrentTimeDrawableBounds);
            iwElapsedFeedingDrawable.draw(canvas);
        }

        if (estimatedFeeding != -1) {

            if (estimatedFeeding > currentTime) {
                long untilNextEstimatedFeeding = estimatedFeeding - currentTime;

                float untilNextEstimatedFeedingAngle = calculateAmountAngle(untilNextEstimatedFeeding, IDLE_WATCH_RESOLUTION);
                drawPartialCircle(canvas, currentTimeAngle, untilNextEstimatedFeedingAngle, iwCircleEstimationPaint);
            }

            // Positioned modulo 12 h like the current time, so an estimate 12 h or more away lands
            // on the same dial point as one 12 h earlier.
            long timeForEstimatedFeeding = (estimatedFeeding + offset) % IDLE_WATCH_RESOLUTION;
            float estimatedFeedingAngle = calculateWatchAngle(timeForEstimatedFeeding, IDLE_WATCH_RESOLUTION);

            Drawable estimatedFeedingDrawable;
            if (currentTime < estimatedFeeding) {
                estimatedFeedingDrawable = iwEstimatedFeedingDrawable;
            } else {
                estimatedFeedingDrawable = iwEstimatedFeedingReachedDrawable;
            }

            drawDrawable(estimatedFeedingDrawable, canvas, estimatedFeedingAngle);


            // As in stopwatch mode, the slot bounds are set only after the rim copy has been
            // drawn.
            estimatedFeedingDrawable.setBounds(secondaryStaticDrawableBounds);
            estimatedFeedingDrawable.draw(canvas);

            String estimatedTimeString = DateUtils.formatDateTime(getContext(), estimatedFeeding, DateUtils.FORMAT_SHOW_TIME);
            canvas.drawText(estimatedTimeString, centerX, secondaryStaticTextStart, clockTimePaintSmall);

        }
    }

    /**
     * Position on the dial: the part of time past the last whole turn, as a share of 360. Example:
     * 45 min on the 30-min dial leaves 15 min, which is 180 degrees.
     */
    private float calculateWatchAngle(long time, long resolution) {
        return ((float) (time % resolution)) / resolution * 360F;
    }

    /**
     * Unwrapped length, so it can exceed 360, or go negative for a negative time.
     */
    private float calculateAmountAngle(long time, long resolution) {
        return ((float) time) / resolution * 360F;
    }

    /**
     * drawArc counts 0 degrees from 3 o'clock, so subtracting 90 makes 0 mean 12 o'clock, matching
     * the sin/cos placement of the icons and labels.
     */
    private void drawPartialCircle(Canvas canvas, float startAngle, float amountInDegrees, Paint paint) {
        int left = centerX - halfDimension;
        int top = centerY - halfDimension;
        int right = centerX + halfDimension;
        int bottom = centerY + halfDimension;
        RectF rectF = new RectF(left, top, right, bottom);
        canvas.drawArc(rectF, startAngle - 90, amountInDegrees, false, paint);
    }

    /**
     * Centres the drawable on the dial ring at the given angle, at its intrinsic size. Odd sizes
     * lose one pixel to integer halving.
     */
    private void drawDrawable(Drawable drawableToDraw, Canvas canvas, float atAngle) {
        int drawableCenterX = (int)calculateXAroundClock(halfDimension, atAngle);
        int drawableCenterY = (int)calculateYAroundClock(halfDimension, atAngle);

        int height = drawableToDraw.getIntrinsicHeight();
        int halfHeight = height / 2;
        int width = drawableToDraw.getIntrinsicWidth();
        int halfWidth = width / 2;

        drawableToDraw.setBounds(
                drawableCenterX - halfWidth,
                drawableCenterY - halfHeight,
                drawableCenterX + halfWidth,
                drawableCenterY + halfHeight
                );
        drawableToDraw.draw(canvas);
    }


    /**
     * x uses sin and y uses negative cos, so 0 degrees is the top and angles grow clockwise on a
     * screen whose y axis points down. Example: 90 degrees gives (centerX + r, centerY).
     */
    private float calculateXAroundClock(int radius, float atAngle) {
        return FloatMath.sin((float)Math.toRadians(atAngle)) * radius + centerX;
    }

    private float calculateYAroundClock(int radius, float atAngle) {
        return -FloatMath.cos((float)Math.toRadians(atAngle)) * radius + centerY;
    }

    /**
     * Running: a label appears only where i*30 is a multiple of 12, which holds for even i. That
     * gives 5, 10 ... 30 at positions 2, 4 ... 12. Idle: labels 1 to 12, with 12 at 360 degrees,
     * the top.
     */
    private void drawClockNumbers(Canvas canvas) {
        for(int i = 1; i <= 12; i++) {
            float angle = 30F * i;
            float x = calculateXAroundClock((int)clockNumberRadius, angle);
            float y = calculateYAroundClock((int)clockNumberRadius, angle);

            if (running) {
                int rest = (int)(SW_RESOLUTION_IN_MINUTES * i % 12);
                if (rest == 0) {
                    int clockValue = (int)(SW_RESOLUTION_IN_MINUTES * i / 12);
                    canvas.drawText(String.valueOf(clockValue), x, y + smallFontDescent, clockTimePaintLightSmall);
                }
            } else {
                canvas.drawText(String.valueOf(i), x, y + smallFontDescent, clockTimePaintLightSmall);
            }
        }
    }

    /**
     * Measures from the start time of the current mode. Example: 3,725,000 ms gives allSeconds
     * 3725, seconds 5, allMinutes 62, minutes 2 and allHours 1.
     */
    private void update() {
        long currentTime = System.currentTimeMillis();
        long deltaTime;
        if (this.running) {
            deltaTime = currentTime - this.stopwatchStartTime;
            stopwatchDeltaTime = deltaTime;
        } else {
            deltaTime = currentTime - this.idlewatchStartTime;
        }

        allSeconds = deltaTime / DateUtils.SECOND_IN_MILLIS;
        seconds = (int) (allSeconds % 60);
        allMinutes = allSeconds / 60;
        minutes = (int) (allMinutes % 60);
        allHours = (int) (allMinutes / 60);
    }

    private class TimeUpdater implements Runnable {

        @Override
        public void run() {
            // Removing before reposting keeps exactly one pending tick, even when onDraw has
            // posted extra immediate ones.
            WatchView.this.update();
            WatchView.this.removeCallbacks(this);
            if (!WatchView.this.paused) {
                WatchView.this.invalidate();
                WatchView.this.postDelayed(this, 250L);
            }
        }
    }

    /**
     * Clears both estimates, so their markers, arc and slot icon vanish on the next draw.
     */
    public void resetEstimations() {
        estimatedFeeding = -1;
        estimatedFeedingDuration = -1;
        this.invalidate();
    }

    /**
     * Absolute epoch ms of the next expected feeding, shown on the idle dial.
     */
    public void updateEstimatedFeedings(long estimatedFeeding) {
        this.estimatedFeeding = estimatedFeeding;
        this.invalidate();
    }

    /**
     * Expected feeding length in ms, shown on the stopwatch dial.
     */
    public void updateEstimatedFeedingDuration(long estimatedFeedingDuration) {
        this.estimatedFeedingDuration = estimatedFeedingDuration;
        this.invalidate();
    }

}
