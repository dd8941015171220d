/*
 * Draws one weekday's mode schedule as arcs on a 24-hour dial and lets the user edit it by touch.
 * The dial has 96 ticks of 15 minutes, with midnight at the top and time running clockwise. Edits
 * go to a deep copy of the list passed in, so the original stays as the baseline for hasChanges
 * and restoreModeSchedules. TouchHandler hit-tests the entry handles: a tap on empty ring adds or
 * splits an entry, a drag along the ring moves one end, and a drag away from the ring deletes the
 * entry; every release merges overlaps. onDraw must draw the ticks first because drawTicks sets
 * the ring radius and arc bounds that the schedule arcs use; when animating, SchedulePainter
 * morphs the original list into the new one using animationFactor.
 */
package com.obronex.cumulus.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import com.obronex.cumulus.R;

import app.climate.ModeSchedule;
import app.climate.OperatingMode;
import app.mdg.MdgLog;

import static java.lang.Math.PI;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.pow;
import static java.lang.Math.sin;

public class EditScheduleView extends View {
    public static final String TAG = EditScheduleView.class.getCanonicalName();
    /**
     * Cap on the number of entries; taps that would add or split an entry are ignored once the
     * working list has this many, and LabelHolder provides this many text labels.
     */
    private static final int MAX_ENTRIES = 3;
    /**
     * 96 ticks, so each slot is 1440 / 96 = 15 minutes; slot i sits at angle i * 2π / 96,
     * clockwise from the top.
     */
    private static final int TICK_COUNT = 24 * 4;
    public static int SLOT_MINUTES = 24 * 60 / TICK_COUNT; // minutes

    /**
     * Indices 0 to 95 hold one point per tick; index 96 holds an angle just short of a full turn
     * and index 97 one just past zero, so a handle at 24:00 and one at 00:00 are drawn a little
     * apart rather than on the same spot.
     */
    private static float[] sinTable = new float[TICK_COUNT + 2];
    private static float[] cosTable = new float[TICK_COUNT + 2];

    static {
        initTrigTables();
    }

    /**
     * When true, onDraw renders the whole dial in grayscale through an offscreen bitmap.
     */
    boolean copyDestUnselectedState;
    /**
     * When true, the weekday label is drawn with copyTextPaint instead of weekDayPaint.
     */
    boolean copyFromState;
    private TimeFormatter timeFormatter = new TimeFormatter();
    /**
     * Recomputed on every onDraw; compact mode draws fewer, smaller tick dots, thinner arcs, no
     * hour labels, no top marker and no handles.
     */
    private boolean compact = true;
    // base array of mode scheduler list
    private List originalList;
    // update and display this array
    private List modeSchedules; // mutated on user gesture

    //with time:start end
    private ModeSchedule selectedEntry;
    /**
     * Position of the grabbed entry in modeSchedules; move and release events replace or remove by
     * this index, so the list order must not change during a gesture.
     */
    private int selectedIndex;
    /**
     * Minute shown by the time text, updated as a handle is dragged.
     */
    private int selectedMinute;
    /**
     * True when the start handle was grabbed, false for the end handle; also picks the end-of-day
     * formatting of the time text.
     */
    private boolean startHandleSelected;
    /**
     * Set while the time text fade animation runs, so the text stays visible after the selection
     * is cleared.
     */
    private boolean timeMarkerShown;

    //animation
    private boolean modesAnimating;
    /**
     * Animation progress from 0 to 1; the first half shrinks the original arcs away, the second
     * half grows the new ones.
     */
    public float animationFactor = 0;

    // paints
    private Paint tickPaint; // time marker
    private Paint tickDotPaint; // tick dots
    private Paint labelPaint; // hour labels
    private Paint smallLabelPaint; // time labels
    public Paint weekDayPaint;
    private Paint copyTextPaint;

    private LabelHolder labels;

    // runtime state
    private float timeMarkerAlpha = 1f;
    private OperatingMode scheduleMode = OperatingMode.AtHome;
    private final SchedulePainter renderer = new SchedulePainter();
    private MotionEvent touchEvent; // null unless we are in dragging state
    private Point touchOffset; // offset from draw location of the handle touched and the actual touch
    private int weekDay;
    // resources
    private float labelOffset;
    private float tickWidth;
    /**
     * Ring radius in pixels, set by drawTicks to 40% of the canvas width; stays 0 until the first
     * draw.
     */
    private int radius;
    private float dotSize; // scaled
    private float handleRadius;
    private float labelTextSize;
    private float smallLabelTextSize;
    private int dragThreshold;
    private int touchSlop;
    private float arcStrokeWidth;
    /**
     * Bounds of the ring for Canvas arcs, rebuilt by drawTicks on every draw.
     */
    private RectF arcRect;
    private Paint arcPaint;
    private Paint handlePaint;
    private int centerX;
    private int centerY;

    public EditScheduleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(getContext());
    }

    /**
     * Keeps the caller's list as the baseline and edits a deep copy, so gestures never change the
     * caller's list.
     */
    public EditScheduleView(Context context, int weekday, List modeSchedules) {
        super(context);
        initPaints(getContext());
        this.weekDay = weekday;
        this.originalList = modeSchedules;
        this.modeSchedules = copyList(modeSchedules);
    }

// -------------------------- OTHER METHODS --------------------------

    private void splitEntry(ModeSchedule entry, int slot) {
        int start = slot * SLOT_MINUTES;
        int entryStart = entry.getStart();
        int entryEnd = entry.getEnd();
        ModeSchedule firstEntry = new ModeSchedule(scheduleMode, entryStart, start);
        // The second part starts 30 minutes after the tapped slot, so a tap cuts a half-hour gap.
        // Example: 480-720 tapped at slot 40 (600) gives 480-600 and 630-720. A tap on the entry's
        // own start leaves a zero-length first part, which mergeOverlaps drops. The second part
        // starts at most at the entry's end, so a tap at 23:30 or on the end leaves a zero-length
        // second part, dropped the same way. Both parts take the current scheduleMode.
        ModeSchedule secondEntry = new ModeSchedule(scheduleMode, Math.min(start + 30, entryEnd), entryEnd);

        modeSchedules.add(firstEntry);
        modeSchedules.add(secondEntry);
        modeSchedules.remove(entry);
        modeSchedules = mergeOverlaps(modeSchedules);
        invalidate();
    }

    /**
     * Does nothing once the list holds MAX_ENTRIES entries; otherwise a tap inside an existing
     * entry cuts it, and a tap on free ring adds a one-hour entry.
     */
    private void tapSlot(int slot) {
        ModeSchedule entry = findEntryAt(slot);

        if (modeSchedules.size() < MAX_ENTRIES) {
            if (entry != null) {
                splitEntry(entry, slot);
            } else {
                addEntryAt(slot);
            }
        }
    }

    /**
     * Euclidean distance, truncated to whole pixels.
     */
    private int distance(float x1, float y1, float x2, float y2) {
        return (int) Math.sqrt(pow((x1 - x2), 2) + pow((y1 - y2), 2));
    }

    /**
     * Converts the touch position into minutes clockwise from the top of the dial; y is negated so
     * it points up, as atan2 expects.
     */
    private int angleToMinute(MotionEvent event) {
        int x = (int) (event.getX() - centerX);
        int y = (int) -(event.getY() - centerY);

        // atan2 gives a counterclockwise angle from 3 o'clock; negating it and adding π/2 makes it
        // clockwise from 12 o'clock, and negative results wrap by 2π, so the angle lies in [0,
        // 2π).
        float angle = (float) -(x == 0 ? y > 0 ? PI / 2 : 3 * PI / 2 : atan2(y, x));
        angle += PI / 2;
        if (angle < 0) {
            angle += 2 * PI;
        }

        // Example: a touch straight right of the center gives angle π/2, which is 1440 / 4 = 360
        // minutes, the "6" label position; a touch straight below gives 720.
        return (int) (angle * (24 * 60) / (2 * PI));
    }

    private RectF buildArcRect(float radius) {
        return new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
    }

    /**
     * Deep copy, one new ModeSchedule per entry, so edits to the copy leave the source entries
     * untouched.
     */
    private List copyList(List original) {
        List retVal = new ArrayList();

        for (Object anOriginal : original) {
            ModeSchedule entry = (ModeSchedule) anOriginal;
            retVal.add(new ModeSchedule(entry.getMode(), entry.getStart(), entry.getEnd()));
        }

        return retVal;
    }

    /**
     * Places the 24, 6, 12 and 18 labels at the top, right, bottom and left, just outside the ring
     * by half a tick width plus labelOffset; half the text height is added to the y coordinate to
     * center each label vertically on its point.
     */
    private void drawTimeLabels(Canvas canvas) {
        float radius = this.radius + tickWidth / 2 + labelOffset;

        // 24hr label
        Rect bounds = new Rect();
        labelPaint.getTextBounds("24", 0, 2, bounds);
        canvas.drawText("24", centerX, centerY - radius + bounds.height() / 2, labelPaint);

        // 6:00 label

        bounds = new Rect();
        labelPaint.getTextBounds("6", 0, 1, bounds);
        canvas.drawText("6", centerX + radius, centerY + +bounds.height() / 2, labelPaint);

        // noon label

        bounds = new Rect();
        labelPaint.getTextBounds("12", 0, 2, bounds);
        canvas.drawText("12", centerX, centerY + radius + bounds.height() / 2, labelPaint);

        // 18:00 label

        bounds = new Rect();
        labelPaint.getTextBounds("18", 0, 2, bounds);
        canvas.drawText("18", centerX - radius, centerY + +bounds.height() / 2, labelPaint);
    }

    /**
     * Draws a short vertical stroke across the ring at the top, marking midnight; its length is
     * tickWidth.
     */
    private void drawTimeMarker(Canvas canvas) {
        float top = centerY - radius;
        float bottom = top;
        top -= tickWidth / 2;
        bottom += tickWidth / 2;

        canvas.drawLine(centerX, top, centerX, bottom, tickPaint);
    }

    /**
     * Besides drawing the dots, this sets radius and arcRect, which hit testing, slot finding and
     * arc drawing all read, so it must run before them in each draw.
     */
    private void drawTicks(Canvas canvas) {
        float radius = (float) (canvas.getWidth() * 0.8 / 2);

        this.radius = (int) radius;
        this.arcRect = buildArcRect(this.radius);

        // In compact mode only every second tick, one per half hour (48 dots), is drawn, at a
        // third of dotSize instead of half.
        float size = dotSize / (compact ? 3 : 2);
        int divider = compact ? 2 : 1;

        for (int i = 0; i < TICK_COUNT; i += divider) {
            canvas.drawCircle(centerX + (sinTable[i] * this.radius),
                    centerY - (cosTable[i] * this.radius), size, tickDotPaint);
        }
    }

    private void drawWeekDayLabel(Canvas canvas) {
        String text = getWeekDayString();
        Rect bounds = new Rect();
        Paint paint = copyFromState ? copyTextPaint : weekDayPaint;

        paint.getTextBounds(text, 0, text.length(), bounds);
        canvas.drawText(text, centerX, centerY + bounds.height() / 2, paint);
    }

    /**
     * Sorts both lists in place by start, then compares them with List.equals, so the result
     * depends on ModeSchedule.equals; the order of both lists afterwards is by start time.
     */
    private boolean sameEntries(List list1, List list2) {
        Comparator<ModeSchedule> startComparator = new Comparator<ModeSchedule>() {
            @Override
            public int compare(ModeSchedule o1, ModeSchedule o2) {
                return new Integer(o1.getStart()).compareTo(new Integer(o2.getStart()));
            }
        };

        Collections.sort(list1, startComparator);
        Collections.sort(list2, startComparator);
        return list1.equals(list2);
    }

    /**
     * Maps a minute to a trig table index; 0 maps to the just-past-zero entry and 1440 to the
     * just-before-full-turn entry, so a start at midnight and an end at midnight hit-test as
     * separate points. Example: 615 gives 615 / 15 = 41.
     */
    private int toTableIndex(int minutes) {
        if (minutes == 0) {
            return TICK_COUNT + 1;
        }
        if (minutes == 60 * 24) {
            return TICK_COUNT;
        }
        return (minutes / SLOT_MINUTES) % TICK_COUNT;
    }

    /**
     * Returns the first entry whose range includes the slot's minute, ends included, or null when
     * none does.
     */
    private ModeSchedule findEntryAt(int slot) {
        int time = slot * SLOT_MINUTES;

        for (Object modeSchedule : modeSchedules) {
            ModeSchedule entry = (ModeSchedule) modeSchedule;
            if (containsMinute(entry, time)) {
                return entry;
            }
        }

        return null;
    }

    private int getStateColor(boolean selected) {
        Resources r = getResources();
        return selected ? r.getColor(R.color.schedule_selected) : r.getColor(R.color.schedule_normal);
    }

    /**
     * Draws the offscreen bitmap onto the real canvas through a color matrix filter.
     */
    private void drawGrayscaleBitmap(Canvas canvas, Bitmap bitmap) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        ColorMatrix colorMatrix = new ColorMatrix();
        // Each of the red, green and blue outputs takes the same weighted sum of the source
        // colors, so the result is gray; half the source alpha is added, which lightens opaque
        // pixels, and alpha itself passes through unchanged.
        float[] array = new float[]{0.213f, 0.715f, 0.072f, 0.5f, 0, 0.213f, 0.715f, 0.072f, 0.5f, 0, 0.213f, 0.715f,
                0.072f, 0.5f, 0, 0, 0, 0, 1, 0};

        colorMatrix.set(array);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);

        paint.setColorFilter(filter);
        canvas.drawBitmap(bitmap, 0, 0, paint);
    }

    /**
     * Reads all sizes from dimension resources and builds every paint and the label holder; both
     * constructors call it before anything can draw.
     */
    private void initPaints(Context context) {
        Resources resources = context.getResources();

        touchSlop = (int) resources.getDimension(R.dimen.schedule_view_touch_slop);
        dotSize = resources.getDimension(R.dimen.schedule_view_dot_size);
        tickWidth = resources.getDimension(R.dimen.schedule_view_tick_width);
        arcStrokeWidth = resources.getDimension(R.dimen.schedule_view_stroke_width);
        labelOffset = resources.getDimension(R.dimen.schedule_view_label_offset);
        handleRadius = resources.getDimension(R.dimen.schedule_view_stroke_handle_radius);
        labelTextSize = resources.getDimension(R.dimen.schedule_view_label_text_size);
        smallLabelTextSize = resources.getDimension(R.dimen.schedule_view_small_label_text_size);
        dragThreshold = (int) resources.getDimension(R.dimen.schedule_view_drag_threshold);

        tickDotPaint = new Paint();
        tickDotPaint.setColor(resources.getColor(R.color.night_mode_on_drawable));
        tickDotPaint.setAntiAlias(true);
        tickDotPaint.setStyle(Paint.Style.FILL);

        weekDayPaint = new Paint();
        weekDayPaint.setTextSize(resources.getDimension(R.dimen.schedule_view_weekday_text_size));
        weekDayPaint.setColor(getResources().getColor(R.color.night_mode_on_drawable));
        weekDayPaint.setTextAlign(Paint.Align.CENTER);
        weekDayPaint.setAntiAlias(true);

        // Same size and alignment as the weekday paint, only recolored, used while copyFromState
        // is set.
        copyTextPaint = new Paint(weekDayPaint);
        copyTextPaint.setColor(getResources().getColor(R.color.schedule_normal));

        tickPaint = new Paint();
        tickPaint.setAntiAlias(true);
        tickPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        tickPaint.setColor(resources.getColor(R.color.schedule_tick_color));
        tickPaint.setStrokeWidth(dotSize);
        tickPaint.setStrokeCap(Paint.Cap.ROUND);

        labelPaint = new Paint();
        labelPaint.setAntiAlias(true);
        labelPaint.setColor(resources.getColor(R.color.night_mode_on_drawable));
        labelPaint.setTextSize(labelTextSize);
        labelPaint.setTextAlign(Paint.Align.CENTER);

        smallLabelPaint = new Paint(labelPaint);
        smallLabelPaint.setTextSize(smallLabelTextSize);

        arcPaint = new Paint();
        arcPaint.setColor(resources.getColor(R.color.schedule_normal));
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(arcStrokeWidth);
        arcPaint.setAntiAlias(true);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);

        handlePaint = new Paint(arcPaint);
        handlePaint.setStyle(Paint.Style.FILL_AND_STROKE);

        labels = new LabelHolder();
    }

    /**
     * Adds a one-hour entry starting at the slot, clipped at 24:00, then merges it with any entry
     * it touches. Example: slot 94 is 1410, so the end 1470 is cut to 1440. The caller
     * invalidates.
     */
    private void addEntryAt(int slot) {
        int start = slot * SLOT_MINUTES;
        int end = start + 60;
        if (end > 24 * 60) {
            end = 24 * 60;
        }
        ModeSchedule newEntry = new ModeSchedule(scheduleMode, start, end);
        modeSchedules.add(newEntry);
        modeSchedules = mergeOverlaps(modeSchedules);
    }

    /**
     * Maps weekDay 0 to 6 to Monday through Sunday; layout preview and any other value give "na".
     */
    private String getWeekDayString() {
        if (isInEditMode()) {
            return "na";
        }
        String retVal;
        Resources resources = getResources();

        switch (weekDay) {
            case 0:
                retVal = resources.getString(R.string.monday);
                break;
            case 1:
                retVal = resources.getString(R.string.tuesday);
                break;
            case 2:
                retVal = resources.getString(R.string.wednesday);
                break;
            case 3:
                retVal = resources.getString(R.string.thursday);
                break;
            case 4:
                retVal = resources.getString(R.string.friday);
                break;
            case 5:
                retVal = resources.getString(R.string.saturday);
                break;
            case 6:
                retVal = resources.getString(R.string.sunday);
                break;
            default:
                retVal = "na";
        }

        return retVal;
    }

    /**
     * Ends count as inside. When start > end the range wraps past midnight, so 1380 to 60 contains
     * 1400 and 30; a zero-length entry contains nothing.
     */
    private boolean containsMinute(ModeSchedule entry, int minute) {
        int start = entry.getStart();
        int end = entry.getEnd();

        if (start < end) {
            return (minute >= start) && minute <= end;
        } else if (start > end) {
            return (minute >= start && minute <= 60 * 24) || minute <= end;
        }

        return false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = w / 2;
        centerY = h / 2;
    }

    /**
     * Finds the start or end handle nearest to the touch across all entries; only when it lies
     * within touchSlop does it record the selection, the handle kind, the current minute and the
     * offset from the handle.
     */
    private boolean hitTest(MotionEvent event) {
        boolean retVal = false;
        selectedIndex = 0;
        int minDistance = Integer.MAX_VALUE;
        ModeSchedule hitEntry = null;
        boolean start = false;
        int curr = 0;
        Point touchPoint = null;

        for (Object modeSchedule : modeSchedules) {
            ModeSchedule entry = (ModeSchedule) modeSchedule;
            int startIndex = toTableIndex(entry.getStart());
            int endIndex = toTableIndex(entry.getEnd());
            float tickX = centerX + (sinTable[startIndex] * radius);
            float tickY = centerY - (cosTable[startIndex] * radius);
            int d1 = distance(tickX, tickY, event.getX(), event.getY());
            minDistance = Math.min(minDistance, d1);

            // Because the minimum is updated before this test, a later handle at the same distance
            // replaces an earlier one; an end handle wins a tie with its own start.
            if (minDistance == d1) {
                start = true;
                selectedIndex = curr;
                hitEntry = entry;
                touchPoint = new Point((int) (event.getX() - tickX), (int) (event.getY() - tickY));
            }

            tickX = centerX + (sinTable[endIndex] * radius);
            tickY = centerY - (cosTable[endIndex] * radius);
            int d2 = distance(tickX, tickY, event.getX(), event.getY());
            minDistance = Math.min(minDistance, d2);

            if (minDistance == d2) {
                start = false;
                selectedIndex = curr;
                hitEntry = entry;
                touchPoint = new Point((int) (event.getX() - tickX), (int) (event.getY() - tickY));
            }

            curr++;
        }

        // Outside the slop nothing is selected, and onTouch then tries a tap on the ring instead.
        if (minDistance < touchSlop) {
            retVal = true;
            selectedEntry = hitEntry;
            startHandleSelected = start;
            selectedMinute = angleToMinute(event);
            touchOffset = touchPoint;
        }

        return retVal;
    }

    /**
     * Fills indices 0 to 95 with the tick angles; i is 96 after the loop, so the two extra entries
     * below land at 96 and 97.
     */
    private static void initTrigTables() {
        double increment = 2 * Math.PI / TICK_COUNT;

        int i;

        for (i = 0; i < TICK_COUNT; i++) {
            double a = i * increment;
            sinTable[i] = (float) sin(a);
            cosTable[i] = (float) cos(a);
        }

        // A tenth of one tick step past zero, stored at index 97 for a start at midnight.
        double angle = (2 * Math.PI / TICK_COUNT) / 10;
        sinTable[i + 1] = (float) sin(angle);
        cosTable[i + 1] = (float) cos(angle);

        angle = 2 * Math.PI - (2 * Math.PI / TICK_COUNT) / 10;
        sinTable[i] = (float) sin(angle);
        cosTable[i] = (float) cos(angle);
    }

    /**
     * Returns the span from the earlier start to the later end, in the given mode; any gap between
     * the two is filled.
     */
    public static ModeSchedule mergeEntries(ModeSchedule entry1, ModeSchedule entry2, OperatingMode mode) {
        int start1 = entry1.getStart();
        int end1 = entry1.getEnd();
        int start2 = entry2.getStart();
        int mergedStart = start2 < start1 ? start2 : start1;
        int end2 = entry2.getEnd();
        int mergedEnd = end1 < end2 ? end2 : end1;

        return new ModeSchedule(mode, mergedStart, mergedEnd);
    }

    private static boolean hasDuration(ModeSchedule entry) {
        return entry.getStart() != entry.getEnd();
    }

    /**
     * Compares the entry with the earlier start against the other's start; touching counts, so 480
     * to 600 and 600 to 720 overlap.
     */
    public static boolean overlaps(ModeSchedule entry1, ModeSchedule entry2) {
        if (entry1.getStart() <= entry2.getStart()) {
            if (entry2.getStart() <= entry1.getEnd()) {
                return true;
            }
        } else {
            if (entry1.getStart() <= entry2.getEnd()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Rounds to the nearest half hour, halves rounding up: 614 gives 600, 615 gives 630.
     */
    private int roundToHalfHour(int minutes) {
        return (int) (Math.round(minutes / 30f) * 30);
    }

    /**
     * Looks up the label views first, so the view must already be attached with at least three
     * ancestors; the runnable fires on a press in the label container, and every event there is
     * consumed.
     */
    public void setOnTouchRunnable(final Runnable runnable) {
        labels.findViews();
        labels.container.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    runnable.run();
                }

                return true;
            }
        });
    }

    /**
     * @return true if mode schedule has been changed
     */
    public boolean hasChanges() {
        // Compares the working list with the baseline after sorting both by start.
        return !sameEntries(originalList, modeSchedules);
    }

    /**
     * Builds a new list: each input entry absorbs and removes every already-kept entry it
     * overlaps, and is added only if it still has nonzero length. Example: 480 to 600, then 600 to
     * 720 gives a single 480 to 720 entry.
     */
    public List mergeOverlaps(List schedules) {
        List retVal = new ArrayList();

        for (Object item : schedules) {
            ModeSchedule schedule = (ModeSchedule) item;
            for (Iterator iterator = retVal.iterator(); iterator.hasNext(); ) {
                ModeSchedule modeSchedule = (ModeSchedule) iterator.next();
                if (overlaps(modeSchedule, schedule)) {
                    iterator.remove();
                    // The merged entry takes the current scheduleMode, not the modes of the merged
                    // parts, and later kept entries are tested against the grown span.
                    schedule = mergeEntries(schedule, modeSchedule, scheduleMode);
                }
            }

            if (hasDuration(schedule)) {
                retVal.add(schedule);
            }
        }

        return retVal;
    }

    public boolean isCopyDestUnselectedState() {
        return copyDestUnselectedState;
    }

    public boolean isCopyFromState() {
        return copyFromState;
    }

    public List<ModeSchedule> getModeScheduleList() {
        return modeSchedules;
    }

    public int getWeekDay() {
        return weekDay;
    }

    public void resetAnimation() {
        modesAnimating = false;
        animationFactor = 0;
        invalidate();
    }

    /**
     * Discards edits by taking a fresh deep copy of the baseline.
     */
    public void restoreModeSchedules() {
        modeSchedules = copyList(originalList);
        invalidate();
    }

    public void resetTimeMarker() {
        timeMarkerAlpha = 1f;
        timeMarkerShown = false;
        invalidate();
    }

    /**
     * Draw order: ticks (which size the ring), weekday label, hour labels and marker when not
     * compact, time text, external labels, then the arcs on top.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        Bitmap bitmap = null;
        Canvas offscreenCanvas = null;
        // A fresh bitmap the size of the canvas is made on each draw in this state and drawn back
        // in grayscale at the end.
        if (copyDestUnselectedState) {
            bitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
            offscreenCanvas = new Canvas(bitmap);
        }

        Canvas ourCanvas = copyDestUnselectedState ? offscreenCanvas : canvas;

        // Compact when the view is scaled down or narrower than half the screen width.
        compact = (getScaleX() < 1) || (getWidth() < getResources().getDisplayMetrics().widthPixels / 2);

        drawTicks(ourCanvas);
        drawWeekDayLabel(ourCanvas);

        if (!compact) {
            drawTimeMarker(ourCanvas);
            drawTimeLabels(ourCanvas);
        }

        // Time text shows while a handle is held on the ring, or while the fade runs after
        // release.
        if ((touchEvent == null && selectedEntry != null) || timeMarkerShown) {
            timeFormatter.drawTimeText(ourCanvas, selectedMinute, !startHandleSelected);
        }

        labels.updateLabels();
        renderer.drawSchedules(ourCanvas);

        if (copyDestUnselectedState) {
            drawGrayscaleBitmap(canvas, bitmap);
        }
    }

    /**
     * Same as the second constructor but without a redraw; the caller's list becomes the baseline
     * and a copy is edited.
     */
    public void setWeekDaySchedules(int weekday, List modeSchedules) {
        this.weekDay = weekday;
        this.originalList = modeSchedules;
        this.modeSchedules = copyList(modeSchedules);
    }

    public void toggleCopyDestUnselectedState() {
        copyDestUnselectedState ^= true;
        invalidate();
    }

    /**
     * Makes the current edits the new baseline, as a copy, so further edits don't change it.
     */
    public void saveModeSchedules() {
        originalList = copyList(modeSchedules);
    }

    public void setCopyDestUnselectedState(boolean copyState) {
        this.copyDestUnselectedState = copyState;
        invalidate();
    }

    public void setCopyFromState(boolean copyFromState) {
        this.copyFromState = copyFromState;
    }

    /**
     * A fresh handler is installed each time, so any fade animation of the previous handler is no
     * longer cancelled by new presses.
     */
    public void setEditState(boolean active) {
        TouchHandler handler = new TouchHandler();
        setOnTouchListener(active ? handler : null);
    }

    /**
     * Switches drawing to the animated morph from the baseline to these schedules until
     * resetAnimation; the caller drives progress with setScheduleAnimationFactor.
     */
    public void setModeSchedulesForAnimation(List<ModeSchedule> schedules) {
        modesAnimating = true;
        modeSchedules = copyList(schedules);
    }

    public void setScheduleAnimationFactor(float factor) {
        animationFactor = factor;
        invalidate();
    }

    public void setScheduleOnState(OperatingMode mode) {
        scheduleMode = mode;
    }

    /**
     * Also the setter ObjectAnimator calls for the "timeMarkerAlpha" property in the fade
     * animation, so renaming it breaks the fade.
     */
    public void setTimeMarkerAlpha(float alpha) {
        timeMarkerAlpha = alpha;
        invalidate();
    }

    /**
     * Draws the arcs and handles; drawSchedules stores the canvas in a field that drawArc and
     * drawHandle use.
     */
    private class SchedulePainter {
        private final Path arcPath = new Path();
        private Canvas canvas;

        // computes the point where handle is drawn
        private Point computeHandlePoint() {
            Point handleTranslate = new Point();
            // Needs touchEvent to be non-null, which drawSchedules ensures by calling this only
            // for the entry being dragged off the ring.
            int index = startHandleSelected ? selectedEntry.getStart() / SLOT_MINUTES
                    : selectedEntry.getEnd() / SLOT_MINUTES;
            int finalIndex = index % TICK_COUNT;
            float tickX = centerX + (sinTable[finalIndex] * radius);
            float tickY = centerY - (cosTable[finalIndex] * radius);

            handleTranslate.x = (int) (touchEvent.getX() - tickX);
            // Translation that moves the grabbed handle's tick to the finger, then up by one
            // radius, so the whole arc follows the finger off the ring.
            handleTranslate.y = (int) (touchEvent.getY() - tickY) - radius;
            return handleTranslate;
        }

        private void drawArc(int start,
                             int end,
                             boolean drawHandles,
                             boolean selectedArc) {
            try {
                // Minutes become degrees; 90 is subtracted because Canvas angle 0 points to 3
                // o'clock. Example: start 0 gives -90, the top; start 360 gives 0.
                float startAngle = (float) ((start % (24 * 60)) * 360f / (24 * 60) - 90);
                // Example: 480 to 720 sweeps 240 * 360 / 1440 = 60 degrees.
                float sweepAngle = ((end - start) % (24 * 60)) * 360f / (24 * 60);

                // A full day gives 1440 % 1440 = 0, so the sweep is forced to a full circle.
                if ((end - start) == (24 * 60)) {
                    sweepAngle = 360;
                }

                arcPath.reset();
                arcPath.addArc(arcRect, startAngle, sweepAngle);

                arcPaint.setColor(getStateColor(selectedArc));
                arcPaint.setStrokeWidth(compact ? 3 * arcStrokeWidth / 4 : arcStrokeWidth);

                canvas.drawPath(arcPath, arcPaint);

                if (drawHandles) {
                    handlePaint.setColor(getStateColor(selectedArc));
                    // Index by slot, wrapped, so an end at 1440 draws its handle at the top tick.
                    drawHandle(start / SLOT_MINUTES % TICK_COUNT);
                    drawHandle(end / SLOT_MINUTES % TICK_COUNT);
                }
            } catch (Exception e) {
                MdgLog.error(TAG, "hmm", e);
            }
        }

        /**
         * Stored entries are snapped to half hours for drawing; animation frames pass false so the
         * arcs shrink and grow smoothly.
         */
        private void drawSegment(int start, int end, boolean snapToHalfHour, boolean selectedArc) {
            if (snapToHalfHour) {
                start = roundToHalfHour(start);
                end = roundToHalfHour(end);
            }
            drawArc(start, end, !compact, selectedArc);
        }

        /**
         * Both halves move each arc's ends toward or away from its midpoint.
         */
        private void drawAnimatedSegments() {
            float factor = animationFactor;

            // First half: baseline arcs shrink to their midpoints. Example: factor 0.25 becomes
            // 0.5; 480 to 720 has half-length 120, so 540 to 660 is drawn.
            if (factor < 0.5) {
                // emit off segment
                factor *= 2;
                for (Object item : originalList) {
                    ModeSchedule entry = (ModeSchedule) item;
                    int distance = (entry.getEnd() - entry.getStart()) / 2;
                    int first = (int) (entry.getStart() + (factor * distance));
                    int second = (int) (entry.getEnd() - (factor * distance));
                    drawSegment(first, second, false, false);
                }
            } else {
                // Second half: new arcs grow out of their midpoints, reaching full length at
                // factor 1.
                factor = (factor - 0.5f) * 2;
                for (Object modeSchedule : modeSchedules) {
                    ModeSchedule entry = (ModeSchedule) modeSchedule;
                    int distance = (entry.getEnd() - entry.getStart()) / 2;
                    int first = (int) (entry.getStart() + distance - (factor * distance));
                    int second = (int) ((entry.getEnd() - distance) + (factor * distance));
                    drawSegment(first, second, false, false);
                }
            }
        }

        private void drawHandle(int handleIndex) {
            float tickX = centerX + (sinTable[handleIndex] * radius);
            float tickY = centerY - (cosTable[handleIndex] * radius);
            canvas.drawCircle(tickX, tickY, handleRadius, handlePaint);
        }

        /**
         * In layout preview nothing is drawn, since the schedule data is not available there.
         */
        public void drawSchedules(Canvas c) {
            if (isInEditMode()) {
                return;
            }
            canvas = c;

            if (!modesAnimating) {
                for (Object modeSchedule : modeSchedules) {
                    ModeSchedule entry = (ModeSchedule) modeSchedule;
                    boolean selected = false;
                    // Only an entry dragged off the ring is drawn as selected; a handle moved
                    // along the ring keeps the normal color.
                    selected = touchEvent != null && entry == selectedEntry;
                    Point handleTranslate = null;
                    if (selected) {
                        handleTranslate = computeHandlePoint();
                        // The translation is undone right after the segment, so later entries draw
                        // in place.
                        c.translate(handleTranslate.x, handleTranslate.y);
                    }
                    drawSegment(entry.getStart(), entry.getEnd(), true, selected);
                    if (handleTranslate != null) {
                        c.translate(-handleTranslate.x, -handleTranslate.y);
                    }
                }
            } else {
                drawAnimatedSegments();
            }
        }
    }

    // -------------------------- INNER CLASSES --------------------------
    private class TimeFormatter {
        private StringBuilder builder = new StringBuilder();

        /**
         * Formats minutes as HH:MM after rounding to a half hour; at the end of a range, midnight
         * reads 24:00 instead of 00:00. Example: 1439 rounds to 1440, which wraps to 0 and then
         * gives "24:00" as an end or "00:00" as a start.
         */
        private String buildTimeString(int time, boolean isEnd) {
            time = roundToHalfHour(time);
            time = time % (24 * 60);
            if (isEnd && time == 0) {
                time = 24 * 60;
            }
            int hour = time / 60;
            int minutes = time - hour * 60;
            if (hour < 10) {
                builder.append("0");
            }
            builder.append(hour);
            builder.append(":");
            if (minutes < 10) {
                builder.append("0");
            }
            builder.append(minutes);
            String s = builder.toString();
            // The shared builder is cleared after each call so the next string starts empty.
            builder.setLength(0);
            return s;
        }

        /**
         * Draws the text at the dial's center with the current fade alpha, so it fades out with
         * the marker animation.
         */
        public void drawTimeText(Canvas canvas, int time, boolean isEnd) {
            String text = buildTimeString(time, isEnd);
            Rect bounds = new Rect();

            smallLabelPaint.getTextBounds(text, 0, text.length(), bounds);

            int alpha = (int) (timeMarkerAlpha * 255);
            smallLabelPaint.setAlpha(alpha);
            canvas.drawText(text, centerX, centerY + bounds.height() / 2, smallLabelPaint);
        }
    }

    /**
     * Handles edit gestures; it returns true on a press only when a handle is hit, so move and
     * release events are delivered only for a handle drag.
     */
    private class TouchHandler implements OnTouchListener {
        private ObjectAnimator animator;

        /**
         * How far the touch is from the ring, inward or outward.
         */
        private int radialDistance(MotionEvent event) {
            int centerDistance = distance(event.getX(), event.getY(), centerX, centerY);
            return Math.abs(radius - centerDistance);
        }

        /**
         * Only within touchSlop of the ring; returns the nearest half-hour slot (an even index,
         * since slots are 15 minutes), or -1.
         */
        private int findSlotAt(MotionEvent event) {
            int retVal = -1;

            if (radialDistance(event) < touchSlop) {
                int minDistance = Integer.MAX_VALUE;

                for (int i = 0; i < TICK_COUNT; i++) {
                    if ((i * SLOT_MINUTES) % 30 != 0) {
                        continue;
                    }

                    float x = centerX + (sinTable[i % TICK_COUNT] * radius);
                    float y = centerY - (cosTable[i % TICK_COUNT] * radius);
                    int slotDistance = distance(x, y, event.getX(), event.getY());
                    minDistance = Math.min(minDistance, slotDistance);

                    if (minDistance == slotDistance) {
                        retVal = i;
                    }
                }
            }

            return retVal;
        }

        /**
         * True once the finger is more than dragThreshold off the ring, which turns the gesture
         * into a drag-off that deletes the entry on release.
         */
        private boolean isDragged(MotionEvent event) {
            return radialDistance(event) > dragThreshold;
        }

        /**
         * Fades the time text from fully opaque to clear over one second; the start keeps the text
         * visible and the end clears the flag and alpha via resetTimeMarker.
         */
        private void startTimeMarkerFade() {
            animator = new ObjectAnimator();
            animator.setPropertyName("timeMarkerAlpha");
            animator.setTarget(EditScheduleView.this);
            animator.setFloatValues(1, 0);
            animator.setDuration(1000);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    resetTimeMarker();
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    timeMarkerShown = true;
                    invalidate();
                }
            });
            animator.start();
        }

        /**
         * Cancelling an Animator also fires its end callback, so the time text state is reset here
         * too.
         */
        private void cancelAnimation() {
            if (animator != null) {
                animator.cancel();
                animator = null;
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean retVal;

            // A new press stops any running fade before hit testing.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                cancelAnimation();
                // A miss on all handles falls through to a tap on the ring, which may add or split
                // an entry.
                retVal = hitTest(event);

                if (!retVal) {
                    int slot = findSlotAt(event);

                    if (slot != -1) {
                        tapSlot(slot);
                        invalidate();
                    }
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // Consumed only while a handle is held.
                retVal = selectedEntry != null;

                if (selectedEntry != null) {
                    // Released off the ring: the held entry is deleted.
                    if (isDragged(event)) {
                        modeSchedules.remove(selectedIndex);
                    }

                    // Released on the ring: the time text stays briefly and fades out.
                    if (touchEvent == null) {
                        startTimeMarkerFade();
                    }
                }

                selectedEntry = null;
                // Merging happens only here and on cancel, so entries may overlap or be
                // zero-length while dragging; zero-length ones are dropped now.
                modeSchedules = mergeOverlaps(modeSchedules);
                invalidate();
                touchEvent = null;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Consumed only while a handle is held.
                retVal = selectedEntry != null;

                if (selectedEntry != null) {
                    // Off the ring the entry is not changed; a copy of the event is kept so the
                    // arc can follow the finger.
                    if (isDragged(event)) {
                        if (touchEvent == null) {
                            startTimeMarkerFade();
                        }

                        // A copy is needed because the system reuses the event object after this
                        // call returns.
                        touchEvent = MotionEvent.obtain(event);
                    } else {
                        touchEvent = null;
                        selectedMinute = angleToMinute(event);

                        if (startHandleSelected) {
                            int end = selectedEntry.getEnd();

                            // A start dragged past the end is treated as wrapping: near midnight
                            // it pins to 0, otherwise it collapses onto the end, making a
                            // zero-length entry that the release merge drops.
                            if (selectedMinute > end) {
                                selectedMinute = selectedEntry.getStart() <= 30 ? 0 : end;
                            } else {
                                selectedMinute = roundToHalfHour(selectedMinute);
                            }

                            selectedEntry = new ModeSchedule(scheduleMode, selectedMinute, end);
                        } else {
                            if (selectedMinute < selectedEntry.getStart()) {
                                // An end dragged below the start is treated as wrapping: from
                                // 23:30 or later it pins to 24:00, otherwise it collapses onto the
                                // start.
                                selectedMinute = selectedEntry.getEnd() >= 1410 ? 24 * 60 : selectedEntry.getStart();
                            } else {
                                selectedMinute = roundToHalfHour(selectedMinute);
                            }

                            selectedEntry = new ModeSchedule(scheduleMode, selectedEntry.getStart(), selectedMinute);
                        }

                        // The entry is replaced in place so selectedIndex stays valid;
                        // selectedEntry now refers to the new object, which identity checks in
                        // drawing rely on.
                        modeSchedules.set(selectedIndex, selectedEntry);
                    }

                    invalidate();
                }
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                // A parent that takes over the gesture ends it like a release, but deletes nothing.
                retVal = false;
                selectedEntry = null;
                modeSchedules = mergeOverlaps(modeSchedules);
                invalidate();
                touchEvent = null;
            } else {
                retVal = false;
            }

            return retVal;
        }
    }

    /**
     * Fills up to three text labels outside this view with the entry ranges, found in an ancestor
     * layout.
     */
    class LabelHolder {
        View container;
        TextView[] labelViews;

        /**
         * Example: 480 to 1440 gives "08:00 - 24:00".
         */
        private String formatRange(ModeSchedule modeSchedule) {
            StringBuilder builder = new StringBuilder();
            builder.append(timeFormatter.buildTimeString(modeSchedule.getStart(), false))
                    .append(" - ")
                    .append(timeFormatter.buildTimeString(modeSchedule.getEnd(), true));

            return builder.toString();
        }

        /**
         * Runs on every draw; labels list entries by start time, unused labels are hidden, and a
         * missing label view stops the update.
         */
        void updateLabels() {
            if (isInEditMode()) {
                return;
            }
            findViews();
            // Sorts a copy so the working list keeps the order selectedIndex depends on.
            List<ModeSchedule> copy = new ArrayList<>(modeSchedules);

            Collections.sort(copy, new Comparator<ModeSchedule>() {
                @Override
                public int compare(ModeSchedule o1, ModeSchedule o2) {
                    return o1.getStart() - o2.getStart();
                }
            });

            for (int i = 0; i < copy.size(); i++) {
                if (labelViews[i] == null) {
                    return;
                }

                labelViews[i].setVisibility(VISIBLE);

                ModeSchedule modeSchedule = copy.get(i);
                String text = formatRange(modeSchedule);
                labelViews[i].setText(text);

                // Highlighted only while its entry is dragged off the ring, matching the arc
                // color.
                boolean selected = (touchEvent != null && modeSchedule == selectedEntry);
                int color = getStateColor(selected);
                labelViews[i].setTextColor(color);
            }

            for (int i = copy.size(); i < labelViews.length; i++) {
                if (labelViews[i] == null) {
                    return;
                }

                labelViews[i].setVisibility(GONE);
            }
        }

        /**
         * Looks up the label views once and caches them; if the ancestor three levels up is not a
         * ViewGroup nothing is cached and the next call tries again.
         */
        void findViews() {
            if (labelViews != null) {
                return;
            }
            // Requires the view to be attached with at least three ancestors.
            ViewParent cardParent = getParent().getParent().getParent();

            if (cardParent instanceof ViewGroup) {
                View cardView = (ViewGroup) cardParent;
                labelViews = new TextView[MAX_ENTRIES];
                labelViews[0] = (TextView) cardView.findViewById(R.id.time_label1);
                labelViews[1] = (TextView) cardView.findViewById(R.id.time_label2);
                labelViews[2] = (TextView) cardView.findViewById(R.id.time_label3);
                container = cardView.findViewById(R.id.time_labels_container);
            }
        }
    }
}
