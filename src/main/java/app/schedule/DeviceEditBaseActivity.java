/*
 * Shows a week of day views in a grid and lets the user edit one day's schedule or copy it to
 * other days, with subclasses supplying the data and the save and copy logic. The mode field
 * drives control: a day tap animates that day's view into an enlarged edit state, the view's touch
 * runnable switches to copy mode, and the finish menu item applies the edits or the copy. While a
 * day is edited its view is moved from the overview grid into a second, stacked grid so it stays
 * visible while the overview fades out. onResume rebuilds the grid only in WEEKLY_OVERVIEW mode
 * and finishes the activity in every other mode.
 */
package app.schedule;

import app.anim.AnimationEndListener;
import base.ConnectionAwareActivity;

import app.climate.HomeState;
import app.climate.ModeSchedule;
import app.climate.OperatingMode;

import app.ui.TextFormatter;
import app.ui.WeekLayout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.obronex.cumulus.R;
import com.obronex.cumulus.view.EditScheduleView;
import com.obronex.cumulus.view.GlassPaneFrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class DeviceEditBaseActivity extends ConnectionAwareActivity {

    public static final String TAG = "Q.a";

    /**
     * WEEKLY_OVERVIEW is the idle grid, EDIT_DAILY follows a day tap, COPY_DAILY follows
     * startCopyMode, and MANUAL is set only by setCopyMode(true).
     */
    enum ScheduleMode {
        WEEKLY_OVERVIEW,
        EDIT_DAILY,
        COPY_DAILY, MANUAL
    }

    /**
     * Read by back navigation, the finish menu item and onResume to decide what to do; every
     * transition writes it.
     */
    private ScheduleMode mode = ScheduleMode.WEEKLY_OVERVIEW;
    private MenuItem editMenuItem;
    private WeekLayout overviewLayout;
    /**
     * Holds the day view being edited during the grow and shrink animations; clipping is disabled
     * on it and its ancestors so the moving view can draw outside their bounds.
     */
    private WeekLayout copyLayout;
    /**
     * Non-null only while a day is being edited or used as a copy source; the reset paths set it
     * back to null.
     */
    private EditScheduleView selectedView;
    private View scheduleContainer;
    private View overviewContainer;
    private GlassPaneFrameLayout glassPane;
    private TextView titleView;
    private Switch copyToggle;
    /**
     * Kept in a field so setCopyMode can detach it, change the switch, and attach it again.
     */
    private CompoundButton.OnCheckedChangeListener checkedListener;
    /**
     * Weekday index taken from the tapped view; it is not cleared when editing ends, so
     * getSelectedDay keeps returning the last day picked.
     */
    private int selectedDay;
    /**
     * The move animation currently running, or null; a new animation cancels it before starting.
     */
    private AnimatorSet animatorSet;
    /**
     * Per-day lists from loadSchedule; getWeekDayToIntervalMap replaces it with a filtered copy.
     */
    private List weekSchedule;

    /**
     * Installed on every overview day; a tap starts editing that day unless a day is already in
     * EDIT_DAILY, so a second tap can't start a second edit.
     */
    private class DayClickListener implements View.OnClickListener {
        private final EditScheduleView dayView;

        DayClickListener(EditScheduleView v) {
            dayView = v;
        }

        @Override
        public void onClick(View v) {
            if (mode == ScheduleMode.EDIT_DAILY) {
                return;
            }

            // The mode is set before the animation starts, so taps that arrive during the
            // animation are already ignored.
            mode = ScheduleMode.EDIT_DAILY;
            selectedDay = dayView.getWeekDay();
            selectedView = dayView;
            // When the day view runs this runnable, the edit turns into copy mode with this day as
            // the source.
            selectedView.setOnTouchRunnable(new Runnable() {
                @Override
                public void run() {
                    DeviceEditBaseActivity.this.startCopyMode();
                }
            });
            overviewContainer.setVisibility(View.GONE);

            // Runs only after the grow animation ends; the title, the finish item and the schedule
            // panel appear then, and the label paint is forced to zero alpha so it stays hidden in
            // the edit state.
            Runnable onFinished = new Runnable() {
                @Override
                public void run() {
                    updateEditTitle();

                    dayView.weekDayPaint.setAlpha(0);
                }
            };

            animateEditIn(v, onFinished);
        }

    }

    /**
     * Takes a snapshot of the children as an array in child order; an empty group gives an empty
     * array.
     */
    private View[] getChildViews(ViewGroup parent) {
        final int numChildren = parent.getChildCount();
        final View[] children = new View[numChildren];
        for (int i = 0; i < numChildren; i++) {
            children[i] = parent.getChildAt(i);
        }
        return children;
    }

    /**
     * Keys are the list positions, boxed as Integer, so seven day lists map to keys 0 to 6. As a
     * side effect weekSchedule is replaced by its filtered copy. A null schedule is logged and
     * gives an empty map, so the grid is built with no days.
     */
    private Map getWeekDayToIntervalMap() {
        if (weekSchedule == null) {
            Log.e(TAG, "getWeekDayToIntervalMap: weekSchedule is null");
            return new HashMap();
        }

        final Map newMap = new HashMap();

        weekSchedule = cleanSchedule(weekSchedule);

        for (int i = 0; i < weekSchedule.size(); i++) {
            final List modeScheduleList = (List) weekSchedule.get(i);
            newMap.put(i, modeScheduleList);
        }

        return newMap;
    }

    /**
     * selectedDay 1 to 6 maps to Tuesday to Sunday, and 0 or any other value falls to Monday; for
     * example 3 gives the Thursday string, a space and the suffix.
     */
    private String getModeTitle() {
        String weekDayTxt;
        String modesTxt;

        switch (selectedDay) {
            case 1:
                weekDayTxt = getString(R.string.tuesday);
                break;
            case 2:
                weekDayTxt = getString(R.string.wednesday);
                break;
            case 3:
                weekDayTxt = getString(R.string.thursday);
                break;
            case 4:
                weekDayTxt = getString(R.string.friday);
                break;
            case 5:
                weekDayTxt = getString(R.string.saturday);
                break;
            case 6:
                weekDayTxt = getString(R.string.sunday);
                break;
            default:
                weekDayTxt = getString(R.string.monday);
                break;
        }

        modesTxt = getString(R.string.schedule_day_suffix);
        return weekDayTxt + " " + modesTxt;
    }

    protected abstract boolean isCopyAllowed();

    protected abstract boolean isCopyEnabled();

    protected abstract List loadSchedule();

    protected abstract void saveSchedule();

    /**
     * Receives the source day first, followed by the destination days in grid order.
     */
    protected abstract void applyCopiedSchedule(List days, List modeScheduleList);

    /**
     * Called before leaving edit mode, both from the finish item and from the dialog's save
     * button.
     */
    protected abstract void applyEdits();

    /**
     * Reached by back navigation in COPY_DAILY, where startCopyMode has already set selectedView,
     * so the view is never null here. Because the mode is not EDIT_DAILY, the reused click
     * listener runs its full path again.
     */
    private void cancelCopy() {
        // Reset eventual selected day, will also trigger animation to edit mode
        new DayClickListener(selectedView).onClick(selectedView);
        selectedView.setCopyFromState(false);

        // Deselect all overview days
        for (int i = 0; i < overviewLayout.getChildCount(); i++) {
            EditScheduleView view = (EditScheduleView) overviewLayout.getChildAt(i);
            view.setCopyDestUnselectedState(false);
            view.setCopyFromState(false);
        }
    }

    /**
     * Same reset as exitEditMode but without the shrink animation; it follows a copy, where
     * startCopyMode has already animated the source day back. Setting the click listeners again
     * replaces the toggle listeners that copy mode put on each day.
     */
    private void resetToOverview() {
        mode = ScheduleMode.WEEKLY_OVERVIEW;

        for (int i = 0; i < overviewLayout.getChildCount(); i++) {
            EditScheduleView view = (EditScheduleView) overviewLayout.getChildAt(i);
            view.setCopyDestUnselectedState(false);
            view.setCopyFromState(false);
        }

        if (selectedView != null) selectedView.setCopyFromState(false);
        setClickListeners(overviewLayout);
        selectedView = null;
        scheduleContainer.setVisibility(View.GONE);

        editMenuItem.setVisible(false);
        titleView.setText(R.string.schedule_week_title);

        overviewContainer.setVisibility(shouldHideCopy() ? View.GONE : View.VISIBLE);
    }

    /**
     * Every day in the overview grid starts as an unselected destination, and a tap toggles that
     * mark. The source day gets the copy-from mark, which copyScheduleToDays uses to leave it out
     * of the destinations.
     */
    private void startCopyMode() {
        final int count = overviewLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            final EditScheduleView childView = (EditScheduleView) overviewLayout.getChildAt(i);
            childView.setCopyDestUnselectedState(true);
            childView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    childView.toggleCopyDestUnselectedState();
                }
            });
        }

        selectedView.setCopyFromState(true);
        // Shrinks the source day back into its grid slot, where it is shown beside the days that
        // can be picked.
        animateEditOut(selectedView);
        mode = ScheduleMode.COPY_DAILY;
        scheduleContainer.setVisibility(View.GONE);
        titleView.setText(R.string.schedule_copy_title);
    }

    /**
     * The shrink animation has to start before selectedView is cleared, because animateEditOut
     * reads selectedView's weekday while it computes its target; reversing the order would make
     * that read fail on null.
     */
    private void exitEditMode() {
        mode = ScheduleMode.WEEKLY_OVERVIEW;
        if (selectedView != null) {
            animateEditOut(selectedView);
        }

        for (int i = 0; i < overviewLayout.getChildCount(); i++) {
            EditScheduleView view = (EditScheduleView) overviewLayout.getChildAt(i);
            view.setCopyDestUnselectedState(false);
            view.setCopyFromState(false);
        }

        if (selectedView != null) selectedView.setCopyFromState(false);
        setClickListeners(overviewLayout);
        selectedView = null;
        scheduleContainer.setVisibility(View.GONE);

        editMenuItem.setVisible(false);
        titleView.setText(R.string.schedule_week_title);

        overviewContainer.setVisibility(shouldHideCopy() ? View.GONE : View.VISIBLE);
    }

    /**
     * Discard path: the day view restores its saved schedules, so the edits are dropped before the
     * view leaves edit mode.
     */
    private void endSelectedEdit() {
        if (selectedView != null) {
            selectedView.restoreModeSchedules();
        }
    }

    /**
     * Recurses up the parent chain and stops at the first parent that is not a ViewGroup, so every
     * ancestor up to the view root stops clipping.
     */
    private void disableClipChildren(ViewGroup viewGroup) {
        viewGroup.setClipChildren(false);

        final ViewParent parent = viewGroup.getParent();
        if (parent instanceof ViewGroup) {
            disableClipChildren((ViewGroup) parent);
        }
    }

    /**
     * Each child must be an EditScheduleView, because any other type fails the cast. Any listener
     * the child already had is replaced.
     */
    private void setClickListeners(ViewGroup parent) {
        final View[] children = getChildViews(parent);
        for (View view : children) {
            final EditScheduleView dayView = (EditScheduleView) view;
            view.setOnClickListener(new DayClickListener(dayView));
        }
    }

    /**
     * Uses the same condition under which onCreate hides the overview container.
     */
    private boolean shouldHideCopy() {
        return !isCopyAllowed() || getHeaderTextRes() == 0;
    }

    protected abstract int getHeaderTextRes();

    /**
     * In EDIT_DAILY unsaved changes open the dialog and otherwise the edit is closed; in
     * COPY_DAILY the copy is cancelled and the day goes back to editing. The last branch is
     * reached only in MANUAL mode, where the screen closes only while the switch is checked;
     * otherwise false is returned.
     */
    @Override
    public boolean onBackNavigate() {
        if (mode == ScheduleMode.EDIT_DAILY) {
            if (selectedView != null && selectedView.hasChanges()) {
                showDiscardDialog();
            } else {
                exitEditMode();
            }
            return true;
        } else if (mode == ScheduleMode.WEEKLY_OVERVIEW) {
            setResult(RESULT_OK);
            finish();
            return true;
        } else if (mode == ScheduleMode.COPY_DAILY) {
            cancelCopy();
            return true;
        } else if (copyToggle.isChecked()) {
            setResult(RESULT_OK);
            finish();
            return true;
        }
        return false;
    }

    private void showDiscardDialog() {
        // The dialog can't be cancelled, so the user must choose save or discard, and both choices
        // leave edit mode.
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.schedule_unsaved_title)
                .setCancelable(false)
                .setPositiveButton(R.string.schedule_dialog_save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                applyEdits();
                exitEditMode();
            }
        } ).setNegativeButton(R.string.schedule_dialog_discard, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                endSelectedEdit();
                exitEditMode();
            }
        }).create();
        dialog.show();
        TextFormatter.applyDialogTextStyle(dialog, getResources());
    }

    /**
     * Losing the connection closes the screen whatever the current mode.
     */
    @Override
    protected void onConnectionChanged(final boolean connected) {
        super.onConnectionChanged(connected);

        if (connected == false) {
            finish();
        }
    }

    protected int getSelectedDay() {
        return selectedDay;
    }

    /**
     * The content view must be set before the lookups below. The header text is set only when
     * copying is allowed and the header resource is non-zero; otherwise the overview container is
     * hidden.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getActionBar() != null) {
            getActionBar().setHomeButtonEnabled(true);
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setContentView(R.layout.activity_edit_schedule);
        glassPane = (GlassPaneFrameLayout) findViewById(R.id.layout_glass_pane);
        titleView = (TextView) findViewById(R.id.schedule_title);
        overviewContainer = findViewById(R.id.schedule_overview);
        scheduleContainer = findViewById(R.id.schedule_container);

        copyToggle = (Switch) overviewContainer.findViewById(R.id.toggle);

        if (isCopyAllowed() && getHeaderTextRes() != 0) {
            TextView header = (TextView) findViewById(R.id.header);
            header.setText(getHeaderTextRes());
        } else {
            overviewContainer.setVisibility(View.GONE);
        }

        // Only a positive resource id replaces the header icon.
        if (getIconResource() > 0) {
            ImageView headerIcon = (ImageView) scheduleContainer.findViewById(R.id.header_icon);
            headerIcon.setImageResource(getIconResource());
        }

        overviewLayout = new WeekLayout(this);
        copyLayout = new WeekLayout(this);
        overviewLayout.setDefaultOnState(getDefaultOnState());
        copyLayout.setDefaultOnState(getDefaultOnState());

        // copyLayout is added after overviewLayout, so in the glass pane it draws on top of it and
        // a day moved into it stays visible over the faded grid.
        glassPane.addView(overviewLayout);
        glassPane.addView(copyLayout);

        disableClipChildren(copyLayout);

        // Switch changes made by the user go to the subclass; setCopyMode's own changes bypass
        // this listener.
        checkedListener =  new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onCopyToggled(isChecked);
            }
        };
        copyToggle.setOnCheckedChangeListener(checkedListener);
    }

    protected abstract int getIconResource();

    protected abstract OperatingMode getDefaultOnState();

    /**
     * The finish item starts hidden and updateEditTitle shows it. The reset paths use this field,
     * so they rely on the menu having been created.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.schedule_edit, menu);
        editMenuItem = menu.findItem(R.id.schedule_menu_finish);
        editMenuItem.setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            // In COPY_DAILY the overview is reset without a shrink animation because startCopyMode
            // already ran one. In WEEKLY_OVERVIEW or MANUAL the tap is only logged.
            case R.id.schedule_menu_finish:
                if (mode == ScheduleMode.EDIT_DAILY) {
                    applyEdits();
                    exitEditMode();
                } else if (mode == ScheduleMode.COPY_DAILY) {
                    copyScheduleToDays();
                    resetToOverview();
                } else {
                    Log.e(TAG, "onOptionsItemSelected: unhandled state " + mode);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The click listener is removed so taps during the animation do nothing. A view still in the
     * overview grid is moved into copyLayout, which stays visible while the overview fades out.
     */
    private void animateEditIn(View v, final Runnable onFinished) {
        v.setOnClickListener(null);
        ViewParent parent = v.getParent();
        if (parent == overviewLayout) {
            overviewLayout.removeView(v);
            copyLayout.addView(v);
        }

        if (animatorSet != null) {
            animatorSet.cancel();
        }

        final Rect fromRect = new Rect();
        final Rect toRect = new Rect();
        Point globalOffset = new Point();

        // Both rectangles are shifted by the overview grid's global offset, which puts them in
        // that grid's own coordinates.
        v.getGlobalVisibleRect(fromRect);
        overviewLayout.getGlobalVisibleRect(toRect, globalOffset);
        fromRect.offset(-globalOffset.x, -globalOffset.y);
        toRect.offset(-globalOffset.x, -globalOffset.y);

        final EditScheduleView dayView = (EditScheduleView) v;

        // With scaling 1.0 and an offset factor of 0 the target is the grid's full width at left
        // 0; for example, a grid 1080 pixels wide gives destWidth 1080 and toRect.left 0.
        final double scaling = 1.0;
        // A pivot of zero makes the size change grow from the top-left corner, which matches
        // animating X and Y to that corner.
        dayView.setPivotX(0);
        dayView.setPivotY(0);
        final int destWidth = (int) (toRect.width() * scaling);

        final double startOffset = toRect.width() * 0.0;
        toRect.left = (int) (startOffset / 2.0);

        // The grid fades out first, and the move starts only in the fade's end callback, after the
        // grid is made invisible.
        Animation animation = AnimationUtils.loadAnimation(v.getContext(), R.anim.schedule_fade_out);
        overviewLayout.startAnimation(animation);
        animation.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(final Animation animation) {
                overviewLayout.setVisibility(View.INVISIBLE);

                final AnimatorSet set = new AnimatorSet();

                // The property name "Alpha" makes the animator call setAlpha(int) on the label
                // paint, taking it from 255 down to 0 along with the move.
                ObjectAnimator fadeDown = new ObjectAnimator();
                fadeDown.setPropertyName("Alpha");
                fadeDown.setTarget(dayView.weekDayPaint);
                fadeDown.setIntValues(255, 0);

                set.play(ObjectAnimator.ofFloat(dayView, View.X, fromRect.left, toRect.left))
                        .with(ObjectAnimator.ofFloat(dayView, View.Y, fromRect.top, toRect.top))
                        .with(ObjectAnimator.ofInt(dayView, WeekLayout.VIEW_SIZE, WeekLayout.itemSize,
                            destWidth)).with(fadeDown);
                set.setDuration(500);
                set.setInterpolator(new DecelerateInterpolator());
                // A cancel only drops the reference; the end path runs onFinished and turns on
                // edit state.
                set.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationCancel(final Animator animation) {
                        animatorSet = null;
                    }
                    @Override
                    public void onAnimationEnd(final Animator animation) {
                        animatorSet = null;
                        onFinished.run();
                        dayView.setEditState(true);
                    }
                });
                set.start();
                // Stored after start so a later animation can cancel this one.
                animatorSet = set;
            }
        });
    }

    /**
     * Edit state is turned off before the move back. The target is the grid slot for
     * selectedView's weekday, an itemSize square, so callers must pass selectedView with
     * selectedView still set. The size shrinks from the current visible height to itemSize.
     */
    private void animateEditOut(final View v) {
        if (animatorSet != null) {
            animatorSet.cancel();
        }

        final EditScheduleView dayView = (EditScheduleView) v;

        dayView.setEditState(false);

        final Rect fromRect = new Rect();
        final Rect toRect = new Rect();
        Point globalOffset = new Point();

        // Get the current layout rect in global frame, then the final
        // positioning and size of the day view when animating back
        v.getGlobalVisibleRect(fromRect, globalOffset);
        toRect.left = (int) overviewLayout.getXOffset(selectedView.getWeekDay());
        toRect.top = (int) overviewLayout.getYOffset(selectedView.getWeekDay());
        toRect.bottom = toRect.top + WeekLayout.itemSize;
        toRect.right = toRect.left + WeekLayout.itemSize;

        // Adjust for screen offset
        fromRect.offset(-globalOffset.x, -globalOffset.y);

        final AnimatorSet set = new AnimatorSet();

        ObjectAnimator fadeUp = new ObjectAnimator();
        fadeUp.setPropertyName("Alpha");
        fadeUp.setTarget(dayView.weekDayPaint);
        fadeUp.setIntValues(0, 255);

        set.play(ObjectAnimator.ofFloat(v, View.X, fromRect.left, toRect.left))
                .with(ObjectAnimator.ofFloat(v, View.Y, fromRect.top, toRect.top))
                .with(ObjectAnimator.ofInt(v, WeekLayout.VIEW_SIZE, fromRect.bottom - fromRect.top,
                        WeekLayout.itemSize)).with(fadeUp);
        set.setDuration(500);
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(final Animator animation) {
                animatorSet = null;
            }
            @Override
            public void onAnimationEnd(final Animator animation) {
                animatorSet = null;
                Animation fadeOut = AnimationUtils.loadAnimation(v.getContext(),
                        R.anim.schedule_fade_in);

                fadeOut.setAnimationListener(new AnimationEndListener() {
                    @Override
                    public void onAnimationStart(final Animation animation) {
                        glassPane.setEnabled(true);
                    }

                    @Override
                    public void onAnimationEnd(final Animation animation) {
                        overviewLayout.setVisibility(View.VISIBLE);

                        copyLayout.removeView(v);
                        overviewLayout.addView(v);
                        glassPane.setEnabled(false);
                    }
                });
                overviewLayout.startAnimation(fadeOut);

                // The tap listener returns as soon as the move ends, before the fade-in finishes.
                v.setOnClickListener(new DayClickListener(dayView));
            }
        });
        set.start();
        animatorSet = set;
    }

    /**
     * Each day list is copied before filtering, so the input lists are left unchanged. Entries
     * whose mode is not the default state are removed, an empty day stays as an empty list, and a
     * null day entry throws in the ArrayList constructor.
     */
    private List cleanSchedule(final List weekModeSchedule) {
        final List newWeekModeSchedule = new ArrayList();

        Iterator weekIterator = weekModeSchedule.iterator();
        while (weekIterator.hasNext()) {
            final List modeScheduleList = new ArrayList((List) weekIterator.next());
            newWeekModeSchedule.add(modeScheduleList);

            for (Iterator iterator = modeScheduleList.iterator(); iterator.hasNext();) {
                final ModeSchedule modeSchedule = (ModeSchedule) iterator.next();
                if (modeSchedule.getMode() != getDefaultOnState()) {
                    iterator.remove();
                }
            }
        }

        return newWeekModeSchedule;
    }

    private void updateEditTitle() {
        editMenuItem.setVisible(true);
        titleView.setText(getModeTitle());
        scheduleContainer.setVisibility(View.VISIBLE);
    }

    /**
     * The days list starts with the source day, then adds each grid day that has neither the
     * destination-unselected mark nor the source mark, which are the days the user toggled on. For
     * example, source 2 with days 4 and 6 toggled gives [2, 4, 6]. applyCopiedSchedule runs right
     * after the animation starts, not after it ends. With no destination picked, days holds only
     * the source and the animator set is empty.
     */
    private void copyScheduleToDays() {
        final List modeScheduleList = selectedView.getModeScheduleList();
        final List days = new ArrayList();
        days.add(selectedDay);

        final List animators = new ArrayList();

        // Recipient days
        for (int i = 0; i < overviewLayout.getChildCount(); i++) {
            final EditScheduleView childView = (EditScheduleView) overviewLayout.getChildAt(i);
            if (childView.isCopyDestUnselectedState() == false && childView.isCopyFromState() == false) {
                days.add(childView.getWeekDay());
                childView.setModeSchedulesForAnimation(modeScheduleList);

                ObjectAnimator animator = ObjectAnimator.ofFloat(childView, "ScheduleAnimationFactor",
                        0.0f, 1.0f);
                animators.add(animator);
            }
        }

        final AnimatorSet set = new AnimatorSet();
        set.playTogether(animators);
        set.setDuration(1500);
        set.setInterpolator(new DecelerateInterpolator());
        // When the 1500 ms animation ends, every grid day clears its animation and saves its
        // schedules.
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                for (int i = 0; i < overviewLayout.getChildCount(); i++) {
                    final EditScheduleView childView = (EditScheduleView) overviewLayout.getChildAt(i);

                    childView.resetAnimation();
                    childView.saveModeSchedules();
                }
            }
        });
        set.start();

        applyCopiedSchedule(days, modeScheduleList);

        selectedView.saveModeSchedules();
    }

    /**
     * Returns null when no day is being edited or used as a copy source.
     */
    protected List getSelectedModeSchedule() {
        if (selectedView == null) {
            return null;
        }

        return selectedView.getModeScheduleList();
    }

    /**
     * Enabling marks every day as an unselected destination and sets MANUAL; disabling returns to
     * WEEKLY_OVERVIEW.
     */
    protected void setCopyMode(final boolean enabled) {
        for (int i = 0; i < overviewLayout.getChildCount(); i++) {
            EditScheduleView view = (EditScheduleView) overviewLayout.getChildAt(i);
            view.setCopyDestUnselectedState(enabled);
        }

        mode = enabled ? ScheduleMode.MANUAL : ScheduleMode.WEEKLY_OVERVIEW;
        glassPane.setEnabled(enabled);
        titleView.setText(enabled ? R.string.schedule_manual_title : R.string.schedule_week_title);

        // Set toggle state without triggering onCopyToggled() callback
        copyToggle.setOnCheckedChangeListener(null);
        copyToggle.setChecked(enabled);
        copyToggle.setOnCheckedChangeListener(checkedListener);
    }

    /**
     * Does nothing when no day is selected.
     */
    protected void applySelection() {
        if (selectedView == null) {
            return;
        }

        selectedView.saveModeSchedules();
    }

    /**
     * Called only for switch changes made by the user, never for setCopyMode's own changes.
     */
    protected abstract void onCopyToggled(final boolean enabled);

    /**
     * Closes the screen if the shared home state has not loaded. Resuming in any mode other than
     * WEEKLY_OVERVIEW also closes it, so an edit, copy or manual mode left running when the
     * activity was paused is not restored.
     */
    @Override
    protected void onResume() {
        super.onResume();

        HomeState state = HomeState.getInstance();
        if (!state.isWorldLoaded()) {
            finish();
            return;
        }

        if (mode == ScheduleMode.WEEKLY_OVERVIEW) {
            scheduleContainer.setVisibility(View.GONE);

            // The schedule is loaded and then saved straight away, before it is filtered and the
            // grid is rebuilt with fresh day views and tap listeners.
            weekSchedule = loadSchedule();
            saveSchedule();
            final Map weekDayIntervals = getWeekDayToIntervalMap();
            overviewLayout.removeAllViews();
            overviewLayout.addWeekdays(weekDayIntervals);
            setClickListeners(overviewLayout);
            setCopyMode(isCopyEnabled());
        } else {
            finish();
        }
    }

}
