package com.obronex.cumulus.view.mainscreencircle;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.obronex.cumulus.R;

import app.climate.QuarterHourSlot;
import app.home.PresenceMode;
import app.home.ScheduleStatus;
import app.mdg.MdgLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Circle graph showing a 24h schedule divided into quarter hour slots.
 */
public class ScheduleCircleView extends View {

    /**
     * Number of slots day is divided into.
     */
    private static final int SLOTS_PER_DAY = 96;

    /**
     * Minutes in single slot.
     */
    private static final int MINUTES_PER_SLOT = 1440 / SLOTS_PER_DAY;

    /**
     * Minutes in an hour.
     */
    private static final int MINUTES_PER_HOUR = 60;

    /**
     * Offset to use for correct starting position of a clock.
     */
    private static final float POSITION_OFFSET = -90;

    /**
     * Minimum distance in minutes between two time labels.
     */
    private static final int MIN_MINUTES_BETWEEN_LABELS = 90;

    /**
     * Time of day slot is in active period.
     */
    private static final byte SLOT_IN_PERIOD = 4;

    /**
     * Time of day slot is in the past.
     */
    private static final byte SLOT_IN_PAST = 1;

    /**
     * Time of day slot is in the future.
     */
    private static final byte SLOT_IN_FUTURE = 2;

    /**
     * Time of day slot is the current slot.
     */
    private static final byte SLOT_IS_MARKER = 3;

    /**
     * State of each slot of the day, one of the SLOT_ constants.
     */
    private final byte slotStates[] = new byte[SLOTS_PER_DAY];

    /**
     * Screen width in pixels.
     */
    private int screenWidth;

    /**
     * Size factor of outer ring.
     */
    private int outerRadiusFactor;

    /**
     * Size factor of inner circle.
     */
    private int innerRadiusFactor;

    /**
     * Diameter of the current slot dot.
     */
    private float stateDotSize;

    /**
     * Diameter of slot dots, also stroke width of the "now" tick.
     */
    private float markerWidth;

    /**
     * Length of "now" tick on the outer ring.
     */
    private float tickLength;


    /**
     * Stroke width of period arcs.
     */
    private float strokeWidth;

    /**
     * Radius of outer ring.
     */
    private int outerRadius;

    /**
     * Radius of inner circle, on which time labels are drawn.
     */
    private int innerRadius;

    /**
     * Rectangle bounds of outer ring.
     */
    private RectF outerBounds;

    /**
     * Rectangle bounds of inner circle.
     */
    private RectF innerBounds;

    /**
     * Schedule state currently drawn.
     */
    private ScheduleStatus state;

    /**
     * Paint of time labels around the circle.
     */
    private Paint timeTextPaint;

    /**
     * Paint of period arcs in the future.
     */
    private Paint periodPaint;

    /**
     * Paint of end dots of period arcs in the future.
     */
    private Paint periodDotPaint;

    /**
     * Paint of period arcs in the past.
     */
    private Paint inactivePeriodPaint;

    /**
     * Paint of end dots of period arcs in the past, also template of other dot paints.
     */
    private Paint dotPaint;

    /**
     * Paint of the ring in manual mode.
     */
    private Paint atHomePaint;

    /**
     * Paint of slot dots in the future.
     */
    private Paint markerPaint;

    /**
     * Paint of slot dots in the past.
     */
    private Paint activeMarkerPaint;

    /**
     * Paint of the current slot dot inside an active period.
     */
    private Paint activeDotPaint;

    /**
     * Paint of the current slot dot outside an active period.
     */
    private Paint inactiveDotPaint;

    /**
     * Paint of the "now" ticker on the outer ring.
     */
    private Paint tickPaint;

    /**
     * Reference X offsets of single slots in a day.
     */
    private final float[] slotXOffsets = new float[SLOTS_PER_DAY];

    /**
     * Reference Y offsets of single slots in a day.
     */
    private final float[] slotYOffsets = new float[SLOTS_PER_DAY];

    /**
     * X coordinate of the graph center.
     */
    private float centerX;

    /**
     * Y coordinate of the graph center.
     */
    private float centerY;

    /**
     * Whether time labels should be drawn.
     */
    private boolean shouldDrawTimeMarkers = true;

    private ScheduleStatus nextState = createUnknownState();

    /**
     * Whether the last touch event was inside the outer ring.
     */
    private boolean touchInside;

    /**
     * Interval drawn in at home mode.
     */
    private QuarterHourSlot atHomeInterval;

    /**
     * Fraction of the at home interval which is drawn.
     */
    private float atHomeModeStretch = 0.0f;

    /**
     * Alpha for arc drawing
     */
    private int activePeriodsAlpha = 255;

    private final PeriodsRenderer periodsRenderer = new PeriodsRenderer();

    private final TimeLabelsRenderer timeLabelsRenderer = new TimeLabelsRenderer();


    public ScheduleCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Until the first draw the unknown state stands, so the getters work before any draw.
        state = nextState;

        initFromResources(context);
    }

    private ScheduleStatus createUnknownState() {
        ScheduleStatus status = new ScheduleStatus();
        status.setMode(PresenceMode.UNKNOWN);
        return status;
    }

    private void markIntervals(List<QuarterHourSlot> items) {

        for (QuarterHourSlot item : items) {
            int start = item.startMinute / MINUTES_PER_SLOT;
            // lengthMinutes is the length of the period in minutes, here and in the renderers.
            // Example: startMinute 420, lengthMinutes 90 marks slots 28 to 34 inclusive; end is
            // clamped to slot 95.
            int end = start + (item.lengthMinutes / MINUTES_PER_SLOT);

            if (end >= SLOTS_PER_DAY) {
                end = SLOTS_PER_DAY - 1;
            }

            for (int i = start; i <= end; i++) {
                slotStates[i] = SLOT_IN_PERIOD;
            }
        }

    }

    private void markSlot(int slot) {
        if (slotStates[slot] != SLOT_IN_PERIOD) {
            slotStates[slot] = SLOT_IS_MARKER;
        }

        // Slot 0 is hidden unless it is the current slot
        if (slot != 0) {
            // drawSlots skips state 0.
            slotStates[0] = 0;
        }
    }

    private void fillSlotsUntil(int currentSlot) {
        int slot;
        for (slot = 0; slot <= currentSlot; slot++) {
            slotStates[slot] = SLOT_IN_PAST;
        }

        for (; slot < SLOTS_PER_DAY; slot++) {
            slotStates[slot] = SLOT_IN_FUTURE;
        }
    }

    private void resetSlots() {
        for (int slot = 0; slot < SLOTS_PER_DAY; slot++) {
            slotStates[slot] = SLOT_IN_PAST;
        }
    }

    /**
     * Order matters: the past and future fill comes first, periods overwrite it, and the current
     * slot is marked last so it keeps SLOT_IN_PERIOD inside a period. In manual mode only the
     * current slot is set and the others keep their earlier states.
     */
    private void updateSlots(int currentSlot, List<QuarterHourSlot> periods) {
        if (state.getMode() == PresenceMode.MANUAL) {
            slotStates[currentSlot] = SLOT_IS_MARKER;
        } else {
            fillSlotsUntil(currentSlot);

            markIntervals(periods);

            markSlot(currentSlot);
        }
    }

    /**
     * Slot 0 sits at the top and slots run clockwise, since the y offset is subtracted from
     * centerY when drawn. Example: slot 24 (06:00) has angle PI/2, so x = outerRadius and y = 0,
     * the right side. The offsets depend only on outerRadius, which comes from the screen width.
     */
    private void computeSlotOffsets() {
        for (int slot = 0; slot < SLOTS_PER_DAY; slot++) {
            // 2 * PI / 96 radians per slot
            double angle = 0.06544984694978735 * slot;

            slotXOffsets[slot] = (float) (Math.sin(angle) * outerRadius);
            slotYOffsets[slot] = (float) (Math.cos(angle) * outerRadius);
        }
    }

    private RectF circleBounds(float radius) {
        return new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
    }


    private void drawCurrentMarker(Canvas canvas, int currentSlot) {
        final float currentX = centerX + slotXOffsets[currentSlot];
        final float currentY = centerY - slotYOffsets[currentSlot];

        float radius = stateDotSize / 2;

        if (slotStates[currentSlot] == SLOT_IN_PERIOD || isAtHomeModeActive()) {
            // Below alpha 128 the inactive dot paint is used instead. This changes the alpha of
            // the shared activeDotPaint.
            if (activePeriodsAlpha >= 128) {
                activeDotPaint.setAlpha(activePeriodsAlpha);
                canvas.drawCircle(currentX, currentY, radius, activeDotPaint);
            } else {
                canvas.drawCircle(currentX, currentY, radius, inactiveDotPaint);
            }
        } else if (slotStates[currentSlot] == SLOT_IS_MARKER) {
            canvas.drawCircle(currentX, currentY, radius, inactiveDotPaint);
        }
    }

    /**
     * The tick is always at twelve o'clock, reaching half its length on each side of the ring.
     */
    private void drawNowTick(Canvas canvas) {
        float x1 = centerX;
        float y1 = centerY - outerRadius - tickLength / 2;

        float x2 = centerX;
        float y2 = centerY - outerRadius + tickLength / 2;

        canvas.drawLine(x1, y1, x2, y2, tickPaint);
    }

    private void drawSlots(Canvas canvas, int currentSlot) {

        final float circleRadius = markerWidth / 2;
        for (int slot = 0; slot < SLOTS_PER_DAY; slot++) {

            if (slotStates[slot] <= 0) {
                continue;
            }

            float markerX = centerX + slotXOffsets[slot];
            float markerY = centerY - slotYOffsets[slot];

            // SLOT_IS_MARKER is drawn by drawCurrentMarker, not here.
            switch (slotStates[slot]) {
                case SLOT_IN_PERIOD:
                    // Period slots get a dot only while arc alpha is below 150; those before the
                    // current slot use the past paint.
                    if (activePeriodsAlpha < 150) {
                        if (slot < currentSlot) {
                            canvas.drawCircle(markerX, markerY, circleRadius, activeMarkerPaint);
                        } else {
                            canvas.drawCircle(markerX, markerY, circleRadius, markerPaint);
                        }
                    }
                    break;
                case SLOT_IN_FUTURE:
                    canvas.drawCircle(markerX, markerY, circleRadius, markerPaint);
                    break;
                case SLOT_IN_PAST:
                    canvas.drawCircle(markerX, markerY, circleRadius, activeMarkerPaint);
                    break;
            }
        }
    }

    /**
     * Only these four modes have periods; any other gets an empty list, so no arcs or period
     * slots.
     */
    private List<QuarterHourSlot> periodsFor(PresenceMode mode) {
        if (mode != PresenceMode.AT_HOME && mode != PresenceMode.ASLEEP
                && mode != PresenceMode.AWAY && mode != PresenceMode.BOOST) {
            return Collections.<QuarterHourSlot>emptyList();
        }
        return state.getAtHomeIntervals();
    }

    /**
     * Collects the minutes of day that get a label: each period start at least 90 minutes after
     * the previous start label, and the end of each period lasting at least 90 minutes. Example:
     * periods (360, 120) and (900, 60) give 360, 480 and 900. With no periods only midnight is
     * labelled.
     */
    private List<Integer> timeMarkersFor(List<QuarterHourSlot> periods) {
        List<Integer> timeMarkers = new ArrayList<>();

        int lastEndMark;
        if (periods.size() <= 0) {
            timeMarkers.add(0);
            lastEndMark = 0;
        } else {
            lastEndMark = -9999;
        }

        int lastStartMark = -9999;

        for (QuarterHourSlot period : periods) {
            if (period.startMinute - lastEndMark < MIN_MINUTES_BETWEEN_LABELS) {
                // Integer.valueOf makes this List.remove(Object), so the earlier end label is
                // removed by value; a plain int would be taken as an index. The end label goes
                // when the next period starts less than 90 minutes after it, and lastEndMark is reset so
                // it is not removed twice.
                timeMarkers.remove(Integer.valueOf(lastEndMark));
                lastEndMark = -9999;
            }

            if (period.startMinute - lastStartMark >= MIN_MINUTES_BETWEEN_LABELS) {
                timeMarkers.add(period.startMinute);
                lastStartMark = period.startMinute;
            }

            if (period.lengthMinutes >= MIN_MINUTES_BETWEEN_LABELS) {
                timeMarkers.add(period.startMinute + period.lengthMinutes);
                lastEndMark = period.startMinute + period.lengthMinutes;
            }
        }

        if (timeMarkers.size() >= 2) {
            // Labels wrap around midnight, so the last label is dropped when it lies within 90
            // minutes of the first on either side. Example: first 30, last 1410 gives a gap of
            // 1380, above 1350, so 1410 is dropped.
            int gap = Math.abs((timeMarkers.get(0) - timeMarkers.get(timeMarkers.size() - 1)) % (24 * 60));
            if (gap < MIN_MINUTES_BETWEEN_LABELS || gap > 24 * 60 - MIN_MINUTES_BETWEEN_LABELS) {
                timeMarkers.remove(timeMarkers.size() - 1);
            }
        }

        return timeMarkers;
    }

    private void initFromResources(Context context) {
        Resources res = context.getResources();

        screenWidth = res.getDisplayMetrics().widthPixels;

        outerRadiusFactor = res.getInteger(R.integer.fullHouseRadius);
        innerRadiusFactor = res.getInteger(R.integer.awayHouseRadius);
        stateDotSize = res.getDimension(R.dimen.statePointerDotSize);
        markerWidth = res.getDimension(R.dimen.markerWidth);
        tickLength = res.getDimension(R.dimen.circleErrorBand);
        strokeWidth = res.getDimension(R.dimen.strokeWidth);

        // The factors are per mille of screen width as a diameter, halved for the radius, with
        // integer division truncating. Example: factor 700 on a 1080 pixel screen gives 756000 /
        // 1000 / 2 = 378.
        outerRadius = (outerRadiusFactor * screenWidth) / 1000 / 2;
        innerRadius = (innerRadiusFactor * screenWidth) / 1000 / 2;

        timeTextPaint = new Paint();
        timeTextPaint.setTextSize(res.getDimension(R.dimen.nightHourTextSize));
        timeTextPaint.setColor(res.getColor(R.color.nightHourTextColor));
        timeTextPaint.setTextAlign(Paint.Align.CENTER);

        // Template for outer ring arcs
        periodPaint = new Paint();
        periodPaint.setColor(res.getColor(R.color.awayPeriodColor));
        periodPaint.setStyle(Paint.Style.STROKE);
        periodPaint.setStrokeWidth(strokeWidth);
        periodPaint.setAntiAlias(true);

        // The Paint copy takes the template's settings at this point; later changes to the
        // template do not carry over.
        atHomePaint = new Paint(periodPaint);
        atHomePaint.setColor(res.getColor(R.color.atHomePeriodColor));

        inactivePeriodPaint = new Paint(periodPaint);
        inactivePeriodPaint.setColor(res.getColor(R.color.inactivePeriodColor));

        // Template for dots
        dotPaint = new Paint();
        dotPaint.setColor(res.getColor(R.color.inactivePeriodColor));
        dotPaint.setAntiAlias(true);
        dotPaint.setStyle(Paint.Style.FILL);

        periodDotPaint = new Paint(dotPaint);
        periodDotPaint.setColor(res.getColor(R.color.awayPeriodColor));

        markerPaint = new Paint(dotPaint);
        markerPaint.setColor(res.getColor(R.color.atHomePeriodColor));

        activeDotPaint = new Paint(periodDotPaint);

        // Same colour as the future slot dots.
        inactiveDotPaint = new Paint(markerPaint);

        activeMarkerPaint = new Paint(dotPaint);
        activeMarkerPaint.setColor(res.getColor(R.color.nightPeriodColor));

        // Paint for the "now" tick on the circle
        tickPaint = new Paint();
        tickPaint.setAntiAlias(true);
        tickPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        tickPaint.setColor(res.getColor(R.color.atHomePeriodColor));
        tickPaint.setStrokeWidth(markerWidth);
        tickPaint.setStrokeCap(Paint.Cap.ROUND);
    }


    /**
     * Tells whether provided touch event is inside the schedule graph.
     *
     * @param eventX coordinate of event in x-axis.
     * @param eventY coordinate of event in y-axis.
     * @return true if event is inside the schedule graph.
     */
    private boolean isTouchInside(float eventX, float eventY) {
        double lengthX = (centerX - eventX);
        double lengthY = (centerY - eventY);

        // A point exactly on the outer radius counts as outside.
        return (lengthX * lengthX + lengthY * lengthY) < (outerRadius * outerRadius);
    }


    /**
     * Tells whether schedule is in at home mode.
     *
     * @return true if schedule is in at home mode.
     */
    public boolean isAtHomeModeActive() {
        // Needs AT_HOME mode, an interval and a positive stretch; state is the one last drawn.
        return state.getMode() == PresenceMode.AT_HOME && atHomeInterval != null && atHomeModeStretch > 0.0f;
    }

    /**
     * Returns the 0..255 value, not the fraction given to the setter.
     */
    public float getActivePeriodsAlpha() {
        return activePeriodsAlpha;
    }


    /**
     * Tells which schedule interval is in at home mode.
     *
     * @return interval of at home mode.
     */
    public QuarterHourSlot getAtHomeModeInterval() {
        return atHomeInterval;
    }


    public float getAtHomeModeStretch() {
        return atHomeModeStretch;
    }


    public ScheduleStatus getState() {
        return state;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // The state is taken only when drawing, and setNextState does not invalidate, so a new
        // state shows on the next draw triggered elsewhere. Before the first draw state is the
        // initial unknown state.
        state = nextState;

        // Unknown mode draws every slot as past, with no arcs, labels, tick or current dot.
        if (state.getMode() == PresenceMode.UNKNOWN) {
            resetSlots();

            drawSlots(canvas, 0);
        } else {
            // getCurrentSlot is the slot index and must lie in 0 to 95.
            int currentSlot = state.getCurrentSlot();

            List<QuarterHourSlot> periods = periodsFor(state.getMode());

            updateSlots(currentSlot, periods);

            drawNowTick(canvas);

            // Manual mode draws only the ring and the current dot, never slot dots or labels.
            if (state.getMode() != PresenceMode.MANUAL) {
                drawSlots(canvas, currentSlot);

                periodsRenderer.drawPeriods(canvas, currentSlot, periods);

                if (shouldDrawTimeMarkers) {
                    List<Integer> timeMarkers = timeMarkersFor(periods);
                    timeLabelsRenderer.drawTimeLabels(canvas, timeMarkers);
                }

            } else {
                periodsRenderer.drawAtHomeArc(canvas, currentSlot);
            }

            drawCurrentMarker(canvas, currentSlot);
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getResources().getDisplayMetrics().widthPixels;
        // The parent's measure specs are ignored: a square of 80% of the screen width, rounded
        // down to a multiple of 8. Example: width 1366 gives 1092, masked to 1088.
        int viewWidth = View.MeasureSpec.makeMeasureSpec(mask(width * 8 / 10), View.MeasureSpec.EXACTLY);
        setMeasuredDimension(viewWidth, viewWidth);
    }


    /**
     * Keeps only bits 3 to 15 of value, so it is divisible by 8.
     *
     * @param value of any kind
     * @return value masked with 0xFFF8.
     */

    private int mask(int value) {
        return value & 0xFFF8;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Integer division happens before the float conversion. The bounds below need the new
        // centre, so they must follow.
        centerX = w / 2;
        centerY = h / 2;

        computeSlotOffsets();

        outerBounds = circleBounds(outerRadius);

        innerBounds = circleBounds(innerRadius);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchInside = isTouchInside(event.getX(), event.getY());

        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        boolean clicked = false;
        // A click is passed on only when the last touch event lay inside the outer ring; touches
        // in the corners of the square return false.
        if (touchInside) {
            clicked = super.performClick();
        }

        return clicked;
    }


    /**
     * Sets alpha value of the active schedule arcs and labels.
     *
     * @param fraction - alpha value ranged between 0.0f and 1.0f.
     */
    public void setActivePeriodsAlpha(float fraction) {
        // Maps 0..1 to 0..255 and redraws only when the rounded value changes. Example: 0.5 gives
        // 127.5, rounded to 128.
        int alpha = Math.round(fraction * 255);

        if (activePeriodsAlpha != alpha) {
            invalidate();
        }

        activePeriodsAlpha = alpha;
    }


    /**
     * Sets current interval of at home mode.
     * Interval is drawn only while {@link #getAtHomeModeStretch()} is greater than 0.
     */
    public void setAtHomeModeInterval(QuarterHourSlot interval) {
        // Does not invalidate; the interval shows on the next draw.
        this.atHomeInterval = interval;
    }


    /**
     * Sets stretch factor for at home mode.
     * It tells which fraction of the at home interval is drawn.
     *
     * @param stretch to be used.
     */
    public void setAtHomeModeStretch(float stretch) {
        if (this.atHomeModeStretch != stretch) {
            invalidate();
        }

        this.atHomeModeStretch = stretch;
    }


    /**
     * Sets the state of schedule used on the next draw.
     *
     * @param nextState state to assign.
     */
    public void setNextState(ScheduleStatus nextState) {
        // Does not invalidate; onDraw picks the state up.
        this.nextState = nextState;
    }

    public void setShouldDrawTimeMarkers(boolean shouldDrawTimeMarkers) {
        this.shouldDrawTimeMarkers = shouldDrawTimeMarkers;
    }

    private class TimeLabelsRenderer {

        private Path labelPath = new Path();

        private StringBuilder label = new StringBuilder();

        public void drawTimeLabels(Canvas canvas, List<Integer> times) {
            final float labelWidth = 40.0f;

            timeTextPaint.setAlpha(activePeriodsAlpha);

            for (int time : times) {
                // Midnight reads 24:00; 1440 minutes maps to 360 degrees, the same place as 0.
                if (time == 0) {
                    time = 24 * 60;
                }

                int hours = time / MINUTES_PER_HOUR;
                int minutes = time - (hours * MINUTES_PER_HOUR);

                if (hours < 10) {
                    label.append("0");
                }

                label.append(hours);
                label.append(":");

                if (minutes < 10) {
                    label.append("0");
                }

                label.append(minutes);

                String text = label.toString();

                // The label lies along a 40 degree arc of the inner circle centred on its time.
                // Example: 480 (08:00) starts at 120 - 20 - 90 = 10 degrees.
                labelPath.addArc(innerBounds, (float) (time * 360.0 / (24 * 60) - labelWidth / 2 + POSITION_OFFSET), labelWidth);
                canvas.drawTextOnPath(text, labelPath, 0, 0, timeTextPaint);

                // Builder and path are reused for every label and must be cleared each time, or
                // text and arcs pile up.
                label.setLength(0);
                labelPath.reset();
            }
        }
    }

    private class PeriodsRenderer {

        private float dotRadius;
        private Canvas canvas;
        private final Path arcPath = new Path();

        private void drawArc(int startSlot, int endSlot, boolean isActive, boolean startDot, boolean endDot) {
            try {
                Paint arcPaint = isActive ? periodPaint : inactivePeriodPaint;
                // Alpha set on these shared paints stays set for later draws.
                arcPaint.setAlpha(activePeriodsAlpha);

                // Each slot spans 3.75 degrees. Example: slot 28 starts at 28 * 3.75 - 90 = 15
                // degrees.
                final float startAngle = (float) ((startSlot % SLOTS_PER_DAY) * 360. / (float) SLOTS_PER_DAY + POSITION_OFFSET);
                final float sweepAngle = ((float) (((endSlot - startSlot) % SLOTS_PER_DAY) * 360. / (float) SLOTS_PER_DAY));

                arcPath.reset();

                arcPath.addArc(outerBounds, startAngle, sweepAngle);

                canvas.drawPath(arcPath, arcPaint);
                Paint arcDotPaint = isActive ? periodDotPaint : dotPaint;
                arcDotPaint.setAlpha(activePeriodsAlpha);

                // Draw dots for started and ended arc.
                if (startDot) {
                    final float startDotX = centerX + slotXOffsets[startSlot % SLOTS_PER_DAY];
                    final float startDotY = centerY - slotYOffsets[startSlot % SLOTS_PER_DAY];
                    canvas.drawCircle(startDotX, startDotY, dotRadius, arcDotPaint);
                }

                if (endDot) {
                    // endSlot is 96 when a period ends at midnight; the modulo maps it to slot 0
                    // so the index stays inside the offset arrays.
                    final float endDotX = centerX + slotXOffsets[endSlot % SLOTS_PER_DAY];
                    final float endDotY = centerY - slotYOffsets[endSlot % SLOTS_PER_DAY];
                    canvas.drawCircle(endDotX, endDotY, dotRadius, arcDotPaint);
                }
            } catch (Exception e) {
                MdgLog.error("ScheduleCircleView", "hmm", e);
            }
        }

        private void drawPeriod(int currentSlot, int start, int end) {
            // A period holding the current slot is split there: the earlier part uses the inactive
            // paint with only a start dot, the later part the active paint with only an end dot. A
            // period starting exactly at the current slot is drawn whole as future.
            if (start < currentSlot && currentSlot < end) {
                // Period spans the current slot.
                drawArc(start, currentSlot, false, true, false);
                drawArc(currentSlot, end, true, false, true);
            } else if (end <= currentSlot) {
                // Period is in the past.
                drawArc(start, end, false, true, true);
            } else {
                // Period is in the future.
                drawArc(start, end, true, true, true);
            }

        }

        public void drawPeriods(Canvas canvas, int currentSlot, List<QuarterHourSlot> periods) {
            this.canvas = canvas;
            dotRadius = markerWidth / 2;

            for (QuarterHourSlot period : periods) {
                int startSlot = (period.startMinute) / MINUTES_PER_SLOT;
                int endSlot = (period.startMinute + period.lengthMinutes) / MINUTES_PER_SLOT;

                drawPeriod(currentSlot, startSlot, endSlot);
            }

            if (isAtHomeModeActive()) {
                // An interval starting after the current slot grows forward from its start as the
                // stretch rises; otherwise it is anchored at its end and grows backward. Example:
                // startMinute 600, lengthMinutes 120, stretch 0.5 gives slots 40 to 44 forward, or 44
                // to 48 backward.
                if (atHomeInterval.startMinute / MINUTES_PER_SLOT > currentSlot) {
                    int startSlot = (atHomeInterval.startMinute) / MINUTES_PER_SLOT;
                    int endSlot = (atHomeInterval.startMinute + (int) (atHomeInterval.lengthMinutes * atHomeModeStretch)) / MINUTES_PER_SLOT;
                    // A stretch too small to cover one slot draws nothing.
                    if (startSlot < endSlot) {
                        drawPeriod(currentSlot, startSlot, endSlot);
                    }
                } else {
                    int endSlot = (atHomeInterval.startMinute + atHomeInterval.lengthMinutes) / MINUTES_PER_SLOT;
                    int startSlot = endSlot - Math.round(atHomeInterval.lengthMinutes * atHomeModeStretch) / MINUTES_PER_SLOT;
                    if (startSlot < endSlot) {
                        drawPeriod(currentSlot, startSlot, endSlot);
                    }
                }
            }
        }

        /**
         * Draws the ring shown in manual mode.
         *
         * @param canvas      - canvas on which to draw.
         * @param currentSlot - current time slot.
         */

        public void drawAtHomeArc(Canvas canvas, int currentSlot) {

            Paint arcPaint = atHomePaint;

            arcPath.reset();

            // -90 + 1.875 starts half a slot past twelve o'clock, and 356.25 is 360 less one 3.75
            // degree slot, so the ring leaves a one-slot gap centred on the top, where the now
            // tick is.
            arcPath.addArc(outerBounds, -88.125F, 356.25F);
            canvas.drawPath(arcPath, arcPaint);
        }
    }
}
