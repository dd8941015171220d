/*
 * Drives the home screen's schedule circle, its centre icons and text, and the three mode buttons
 * from HomeState updates that arrive through onModelUpdated. The first loaded update while the
 * presence state is UNKNOWN runs initCircle, which resolves a state from the override state and
 * plays an entry animation. Later updates compare the model's override state with
 * displayedControllerMode, play a transition when they differ, and then refresh buttons, vacation
 * dates and the circle. Each transition sets a grace deadline in mGraceUntil, and updates that
 * arrive before it are re-run later through scheduleGraceEnd. The inner mode panels cover the
 * circle while open, and onModelUpdated ignores updates until the panel is dismissed and
 * mModePanel is cleared.
 */
package app.home;

import app.comm.DeviceApi;
import app.comm.FormatUtils;

import app.climate.Diagnostics;
import app.climate.HomeState;
import app.climate.OperatingMode;
import app.climate.QuarterHourSlot;
import app.climate.ScheduleEntry;
import app.climate.ThermostatMode;

import app.anim.AnimationEndListener;
import app.anim.ViewAnimations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obronex.cumulus.R;
import com.obronex.cumulus.app.MainActivity;
import com.obronex.cumulus.comm.req.GetSystemInfoResponse;
import com.obronex.cumulus.view.BlurImageView;
import com.obronex.cumulus.view.mainscreencircle.ScheduleCircleView;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;

/**
 * Holds the display state shared by every method: mState is the ScheduleStatus pushed to the
 * circle view with setNextState, displayedControllerMode is the override mode the buttons were
 * last built for, and mGraceUntil blocks transitions while one is running. View callbacks,
 * animation listeners and the main-looper Handler in scheduleGraceEnd all read and write these
 * fields.
 */
public class MainScreenAnimation {

    /**
     * Looked up once in the constructor; every circle animation, alpha change and state push
     * targets this view.
     */
    private final ScheduleCircleView mScheduleCircleView;
    private final ViewGroup mRootView;

    // Items needed for building Schedule circle state on UI
    private ThermostatMode displayedControllerMode;
    /**
     * Reused by currentMinuteSlot, which resets both its time and its zone on each call, so no
     * value carries over between calls.
     */
    private final Calendar mCalendar = Calendar.getInstance();

    // Objects needed to build UI
    private ScheduleStatus mState = new ScheduleStatus();
    /**
     * Non-null only while a panel is open. onModelUpdated returns early while it is set, the
     * show*Panel methods use it to toggle, and BaseModePanel.dismiss sets it back to null.
     */
    private BaseModePanel mModePanel;
    /**
     * Deadline on the SystemClock.elapsedRealtime scale. isGraceOver is true only strictly after
     * it, clearGrace sets it to 0 so grace is over at once, and setGrace overwrites it rather than
     * extending it.
     */
    private long mGraceUntil = 0l;
    /**
     * False until onResume and again after onPause; while false, onModelUpdated drops every update
     * type except NO_CONNECTION.
     */
    private boolean mResumed;

    /**
     * The root must contain a schedule_circle view of type ScheduleCircleView, or the cast fails
     * here; every other view is looked up by id when it is needed.
     */
    MainScreenAnimation(ViewGroup rootView) {
        mRootView = rootView;
        mScheduleCircleView = (ScheduleCircleView) mRootView.findViewById(R.id.schedule_circle);
    }

    // ******************************************
    // Methods for building the Schedule Circle *
    // ******************************************


    private QuarterHourSlot findIntervalAt(int minute) {
        // Returns the first item that either covers the given minute or starts at or after it, so
        // item order decides ties. An item ends at startMinute + lengthMinutes.
        // Example with items 360+120 and 1020+180: minute 400 gives the first item, minute 600
        // gives the second, and minute 1300 gives null.
        for (QuarterHourSlot item : mState.getAtHomeIntervals()) {
            int start = item.startMinute;
            if (start >= minute) {
                return item;
            }
            // The end is exclusive: an item 360+120 covers minutes 360 to 479, so minute 480 skips
            // it and goes on to later items.
            int end = start + item.lengthMinutes;
            if (end > minute) {
                return item;
            }
        }
        // Null means every item ends at or before the minute, or the list is empty.
        // updateAtHomeIntervals then stretches to midnight, and nextIntervalStart turns it into
        // 1440.
        return null;
    }

    /**
     * The id must exist under the root; findViewById returns null otherwise, and hideView would
     * then fail on it.
     */
    private void hideViewById(int viewId) {
        hideView(mRootView.findViewById(viewId));
    }

    /**
     * The running or retained view animation is cleared before the visibility change, so a fade
     * still in progress does not decide what the view looks like afterwards.
     */
    private void hideView(View view) {
        view.clearAnimation();
        view.setVisibility(View.INVISIBLE);
    }

    /**
     * Restores the neutral layout: the circle icon group is shown, the panel container is taken
     * out of layout, and the boost button, both house icons, the boost icon and both texts are
     * made invisible. Used for the UNKNOWN entry state and on NO_CONNECTION.
     */
    private void resetViews() {
        mRootView.findViewById(R.id.schedule_circle_icons).setVisibility(View.VISIBLE);
        mRootView.findViewById(R.id.layoutPanel).setVisibility(View.GONE);

        hideViewById(R.id.boost_button);
        hideViewById(R.id.house_icon1);
        hideViewById(R.id.house_icon2);
        hideViewById(R.id.icon_boost);
        hideViewById(R.id.text_pause_time);
        hideViewById(R.id.text_heating_time);
    }

    /**
     * Transition used by updateCircle in AUTO when the schedule turns asleep or away. Both icons
     * and the centre text fade out; the icon fade's end listener sets mState, swaps the images and
     * slides them in, and the text fade's end listener sets the label. The 1900 ms grace holds off
     * new transitions meanwhile.
     */
    private void animateAsleepOrAway(final boolean asleep) {
        setGrace(1900);

        // Find views
        final Context context = mRootView.getContext();
        final ImageView houseIcon1 = (ImageView) mRootView.findViewById(R.id.house_icon1);
        final ImageView houseIcon2 = (ImageView) mRootView.findViewById(R.id.house_icon2);
        final TextView centerText = (TextView) mRootView.findViewById(R.id.text_heating_time);

        // Hide elements
        ViewAnimations.fadeOut(houseIcon2);
        Animation animText = ViewAnimations.fadeOut(centerText);
        Animation animIcon = ViewAnimations.fadeOut(houseIcon1);

        // True only when the old state is none of the three schedule states, for example PAUSE,
        // VACATION or MANUAL. Then the active periods are hidden at once and fade back in after
        // the new icons come in; between the schedule states the circle keeps its alpha.
        final boolean fadeCircle = mState.getMode() != PresenceMode.ASLEEP &&
                mState.getMode() != PresenceMode.AWAY &&
                mState.getMode() != PresenceMode.AT_HOME;
        if (fadeCircle) {
            mScheduleCircleView.setActivePeriodsAlpha(0.0f);
        }
        // Bind animation listeners
        animIcon.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // mState changes only when the fade-out ends, so the circle redraws in the new
                // state at the moment the icons are swapped.
                mState.setMode(asleep ? PresenceMode.ASLEEP : PresenceMode.AWAY);
                mScheduleCircleView.invalidate();

                if (asleep) {
                    // Show sleeping icon
                    houseIcon1.setImageResource(R.drawable.icon_sleeping);
                    centerText.setTextColor(context.getResources().getColor(R.color.cumulusColorAsleep));
                    ViewAnimations.animateIn(houseIcon1, R.anim.fade_in_slide_in_left);
                } else {
                    // Show away icons
                    houseIcon1.setImageResource(R.drawable.icon_house_away);
                    houseIcon2.setImageResource(R.drawable.icon_house_glow);
                    ViewAnimations.animateIn(houseIcon1, R.anim.fade_in_slide_up_long);
                    ViewAnimations.animateIn(houseIcon2, R.anim.fade_in_slide_up_long);
                }
                if (fadeCircle) {
                    // ObjectAnimator drives the named property through the view's
                    // setActivePeriodsAlpha setter. It goes from 0 to 1 over 250 ms, starting 500
                    // ms after the new icons begin to come in.
                    ObjectAnimator a = ObjectAnimator.ofFloat(mScheduleCircleView, "activePeriodsAlpha", 0f, 1f);
                    a.setDuration(250);
                    a.setStartDelay(500);
                    a.start();
                }

            }
        });

        animText.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // The colour is set again here because this listener may run before the icon
                // listener, which also sets it in the asleep case only.
                centerText.setTextColor(context.getResources().getColor(R.color.cumulusColorAsleep));
                centerText.setText(asleep ? R.string.iz_sleeping : R.string.iz_away);
                ViewAnimations.animateIn(centerText, R.anim.fade_in_slide_up_long);
            }
        });
    }


    /**
     * Transition into PAUSE. The active periods fade out at once over 250 ms, the auto and away
     * buttons fade out, and the boost icon is hidden with no animation. When the house icon has
     * faded, the display switches to pause and animatePauseTexts brings in the arrow, the label
     * and the minutes left.
     */
    private void animatePause() {
        setGrace(1900);
        final ObjectAnimator disappearAnimation = ObjectAnimator.ofFloat(mScheduleCircleView, "activePeriodsAlpha", 1f, 0f);
        disappearAnimation.setDuration(250);
        disappearAnimation.setStartDelay(0);
        disappearAnimation.start();

        // Hide the mode buttons
        ViewAnimations.fadeOut(mRootView.findViewById(R.id.btn_auto));
        ViewAnimations.fadeOut(mRootView.findViewById(R.id.btn_away));
        final Context context = mRootView.getContext();

        // Hide the boost icon
        ViewAnimations.hide(mRootView.findViewById(R.id.icon_boost));

        // Find views
        final ImageView houseIcon1 = (ImageView) mRootView.findViewById(R.id.house_icon1);
        final ImageView houseIcon2 = (ImageView) mRootView.findViewById(R.id.house_icon2);
        final TextView pauseTime = (TextView) mRootView.findViewById(R.id.text_pause_time);
        final TextView centerText = (TextView) mRootView.findViewById(R.id.text_heating_time);

        // Hide elements
        ViewAnimations.fadeOut(houseIcon2);
        ViewAnimations.fadeOut(centerText);

        // Bind animation listeners
        ViewAnimations.fadeOut(houseIcon1).setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Set before applyModeState because that method switches on this field; without it
                // the buttons would be built for the previous mode.
                displayedControllerMode = ThermostatMode.PAUSE;
                applyModeState();
                mState.setMode(PresenceMode.PAUSE);
                mScheduleCircleView.invalidate();
                // houseIcon1 is reused as the pause arrow, and pauseTime is filled by
                // updatePauseMinutes only after the arrow has finished sliding in.
                animatePauseTexts(centerText, houseIcon1, pauseTime);
            }
        });
    }


    /**
     * Transition into VACATION. The house icon slot gets the vacation house, the boost icon slot
     * gets the arrows, and the centre text first shows the vacation label and is then overwritten
     * with the dates when a vacation override has both a start and an end.
     */
    private void animateVacation() {
        setGrace(1900);

        // find views
        final Context context = mRootView.getContext();
        final ImageView vacationIcon = (ImageView) mRootView.findViewById(R.id.house_icon1);
        final ImageView houseIcon2 = (ImageView) mRootView.findViewById(R.id.house_icon2);
        final TextView centerText = (TextView) mRootView.findViewById(R.id.text_heating_time);
        final ImageView arrowsIcon = (ImageView) mRootView.findViewById(R.id.icon_boost);

        // Hide elements
        hideViewById(R.id.text_pause_time);
        ViewAnimations.fadeOut(houseIcon2);

        // Start hiding date
        Animation animText = ViewAnimations.fadeOut(centerText);

        // Reset vacation icon
        Animation icon = ViewAnimations.fadeOut(vacationIcon);
        icon.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Set before applyModeState so the vacation button layout is chosen, unless the
                // model reports at-home, which takes precedence there.
                displayedControllerMode = ThermostatMode.VACATION;
                applyModeState();

                mState.setMode(PresenceMode.VACATION);
                mScheduleCircleView.invalidate();
                vacationIcon.setImageResource(R.drawable.icon_vacation_house);
                arrowsIcon.setImageResource(R.drawable.icon_vacation_arrows);
                ViewAnimations.animateIn(vacationIcon, R.anim.fade_in_slide_up_long);
                ViewAnimations.animateIn(arrowsIcon, R.anim.fade_in_slide_up_long).setAnimationListener(new AnimationEndListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // onAnimationStart tilts the arrows to -55 degrees for the slide-in;
                        // resetting to 0 before rotate360 makes the spin start from the upright
                        // position.
                        arrowsIcon.setRotation(0.0f);
                        final Animation anim = AnimationUtils.loadAnimation(context, R.anim.rotate360);
                        arrowsIcon.startAnimation(anim);
                    }

                    @Override
                    public void onAnimationStart(Animation ani) {
                        arrowsIcon.setRotation(-55.0f);
                    }
                });
            }
        });


        // When date has faded out, set date text
        animText.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                centerText.setTextColor(context.getResources().getColor(R.color.cumulusColorAsleep));
                // The label stays only when updateVacationDates finds no vacation override with
                // both dates, since that method sets the text only on a match.
                centerText.setText(R.string.schedule_vacation_mode);

                // Set date text
                updateVacationDates();

                // Animate in centerText with date reports
                ViewAnimations.animateIn(centerText, R.anim.fade_in_slide_up_long);
            }
        });

    }

    /**
     * Transition to AT_HOME used by updateCircle when the schedule turns at-home from away or
     * asleep, and by onModelUpdated for AT_HOME_OVERRIDE. Unlike animateAtHomeFade, it sets the
     * text inside the icon listener and leaves the active-period alpha alone.
     */
    private void animateAtHome() {
        setGrace(1900);
        final Context context = mRootView.getContext();
        // The boost icon slot may still hold the vacation arrows, so it is hidden at once rather
        // than faded.
        ViewAnimations.hide(mRootView.findViewById(R.id.icon_boost));

        final ImageView houseIcon1 = (ImageView) mRootView.findViewById(R.id.house_icon1);
        final ImageView houseIcon2 = (ImageView) mRootView.findViewById(R.id.house_icon2);
        final TextView centerText = (TextView) mRootView.findViewById(R.id.text_heating_time);
        ViewAnimations.fadeOut(houseIcon2);
        ViewAnimations.fadeOut(centerText);

        ViewAnimations.fadeOut(houseIcon1).setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                mState.setMode(PresenceMode.AT_HOME);
                mScheduleCircleView.invalidate();

                // Set house icon image
                houseIcon1.setImageResource(R.drawable.icon_house_up);
                houseIcon2.setImageResource(R.drawable.icon_house_down);
                centerText.setTextColor(context.getResources().getColor(R.color.cumulusColorAtHome));
                centerText.setText(R.string.iz_at_home);

                ViewAnimations.animateIn(houseIcon1, R.anim.fade_in_slide_up_long);
                ViewAnimations.animateIn(houseIcon2, R.anim.fade_in_slide_up_long);
                ViewAnimations.animateIn(centerText, R.anim.fade_in_slide_up_long);
            }
        });
    }


    /**
     * Rebuilds the display for AUTO. First it plays the next at-home interval shrinking out, or
     * clears the stretch when there is none. Then it picks manual or the schedule mode at the
     * current slot. Finally it sets the buttons and text through applyButtonsAndText.
     */
    private void applyControllerMode() {
        // Make the boost icon disappear immediately

        ViewAnimations.hide(mRootView.findViewById(R.id.icon_boost));
        // The schedule mode is read for mState's current slot, which updateCircle refreshes on
        // every accepted update.
        HomeState model = HomeState.getInstance();

        // Apply at home states
        QuarterHourSlot nextAtHome = model.getNextAtHomeInterval();
        // animateIntervalIn sets its own 1500 ms grace; a transition started below then overwrites
        // it with 1900 ms, because setGrace replaces the deadline.
        if (nextAtHome != null) {
            animateIntervalIn(nextAtHome);
        } else {
            // With no upcoming at-home interval, the stretch is zeroed so no earlier at-home
            // overlay stays drawn.
            mScheduleCircleView.setAtHomeModeStretch(0f);
        }


        // If manual override is on, show manual mode
        if (model.isManualOverrideActive()) {
            animateManual();
        } else {
            // Read before any listener runs, so it is the state that was shown when this method
            // started.
            final PresenceMode state = mState.getMode();
            final OperatingMode modeState = model.getModeAt(mState.getCurrentSlot());
            // Only Asleep, Away and AtHome start a transition; any other schedule mode at this
            // slot leaves the icons as they are.
            switch (modeState) {
                case Asleep:
                    // A change between asleep and away is not animated here, since both are
                    // skipped; updateCircle handles that case. animateAwayOrAsleep reads the model
                    // again to pick asleep or away.
                    if (state != PresenceMode.ASLEEP && state != PresenceMode.AWAY) {
                        animateAwayOrAsleep();
                    }
                    break;
                case Away:
                    if (state != PresenceMode.ASLEEP && state != PresenceMode.AWAY) {
                        animateAwayOrAsleep();
                    }
                    break;
                case AtHome:
                    if (state != PresenceMode.AT_HOME) {
                        animateAtHomeFade();
                    }
                    break;
            }
        }
        // Runs at once, not after the animations, so the buttons and text change while the icons
        // are still fading.
        applyButtonsAndText();
    }

    /**
     * Transition into MANUAL. The pause minutes and the boost icon are hidden at once, then the
     * icon and text fade out, and their listeners set the manual arrow and the manual label.
     */
    private void animateManual() {
        setGrace(1900);
        final Context context = mRootView.getContext();
        final ImageView houseIcon1 = (ImageView) mRootView.findViewById(R.id.house_icon1);
        final ImageView houseIcon2 = (ImageView) mRootView.findViewById(R.id.house_icon2);
        final TextView centerText = (TextView) mRootView.findViewById(R.id.text_heating_time);
        hideViewById(R.id.text_pause_time);
        ViewAnimations.hide(mRootView.findViewById(R.id.icon_boost));

        ViewAnimations.fadeOut(houseIcon2);
        Animation text = ViewAnimations.fadeOut(centerText);
        ViewAnimations.fadeOut(houseIcon1).setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // As in animateVacation, the mode is recorded before applyModeState so the buttons
                // match the new mode.
                displayedControllerMode = ThermostatMode.MANUAL;
                applyModeState();

                mState.setMode(PresenceMode.MANUAL);
                mScheduleCircleView.invalidate();

                // Set house icon image
                houseIcon1.setImageResource(R.drawable.icon_manual_arrowup);
                ViewAnimations.animateIn(houseIcon1, R.anim.fade_in_slow);
            }
        });
        text.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // The faded text is hidden again before its string changes, so the old view is not
                // shown with the new label before animateIn brings it back.
                hideView(centerText);
                centerText.setTextColor(context.getResources().getColor(R.color.cumulusColorAsleep));
                centerText.setText(R.string.schedule_manual_mode);
                ViewAnimations.animateIn(centerText, R.anim.fade_in_slide_up_long);
            }
        });
    }

    /**
     * Transition to AT_HOME used by applyControllerMode. It also fades the pause minutes, and it
     * restores the active periods with no delay, where the asleep and away transitions wait 500
     * ms.
     */
    private void animateAtHomeFade() {
        setGrace(1900);
        final ImageView houseIcon1 = (ImageView) mRootView.findViewById(R.id.house_icon1);
        final ImageView houseIcon2 = (ImageView) mRootView.findViewById(R.id.house_icon2);
        final TextView pauseTime = (TextView) mRootView.findViewById(R.id.text_pause_time);
        final TextView centerText = (TextView) mRootView.findViewById(R.id.text_heating_time);

        ViewAnimations.fadeOut(houseIcon2);
        ViewAnimations.fadeOut(pauseTime);

        final Animation anim1 = ViewAnimations.fadeOut(houseIcon1);
        final Animation anim2 = ViewAnimations.fadeOut(centerText);

        // Same rule as in animateAsleepOrAway: the circle alpha is only dropped when coming from a
        // state other than the three schedule states.
        final boolean fadeCircle = mState.getMode() != PresenceMode.ASLEEP &&
                mState.getMode() != PresenceMode.AWAY &&
                mState.getMode() != PresenceMode.AT_HOME;
        if (fadeCircle) {
            mScheduleCircleView.setActivePeriodsAlpha(0.0f);
        }

        anim1.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                mState.setMode(PresenceMode.AT_HOME);
                mScheduleCircleView.invalidate();
                // Set house icon image
                houseIcon1.setImageResource(R.drawable.icon_house_up);
                houseIcon2.setImageResource(R.drawable.icon_house_down);
                ViewAnimations.animateIn(houseIcon1, R.anim.fade_in_slide_up_long);
                ViewAnimations.animateIn(houseIcon2, R.anim.fade_in_slide_up_long);

                if (fadeCircle) {
                    ObjectAnimator a = ObjectAnimator.ofFloat(mScheduleCircleView, "activePeriodsAlpha", 0f, 1f);
                    a.setDuration(250);
                    a.setStartDelay(0);
                    a.start();
                }
            }
        });

        anim2.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                centerText.setTextColor(centerText.getResources().getColor(R.color.cumulusColorAtHome));
                centerText.setText(R.string.iz_at_home);
                ViewAnimations.animateIn(centerText, R.anim.fade_in_slide_up_long);
            }
        });
    }

    /**
     * Transition to asleep or away used by applyControllerMode. Whether it is asleep comes from
     * the schedule mode at the current slot, so any mode other than Asleep there shows the away
     * icons.
     */
    private void animateAwayOrAsleep() {
        setGrace(1900);
        final Context context = mRootView.getContext();
        final ImageView houseIcon1 = (ImageView) mRootView.findViewById(R.id.house_icon1);
        final ImageView houseIcon2 = (ImageView) mRootView.findViewById(R.id.house_icon2);
        final TextView pauseTime = (TextView) mRootView.findViewById(R.id.text_pause_time);
        final TextView centerText = (TextView) mRootView.findViewById(R.id.text_heating_time);

        ViewAnimations.fadeOut(houseIcon2);
        ViewAnimations.fadeOut(pauseTime);

        // Slide the icons out while the at-home mode is active, else plain fade out
        Animation anim1, anim2;

        // When the circle is still showing its at-home mode, the icon and text slide up and out;
        // otherwise they only fade.
        if (mScheduleCircleView.isAtHomeModeActive()) {
            anim1 = ViewAnimations.animateOut(houseIcon1, R.anim.fade_out_slide_up_long);
            anim2 = ViewAnimations.animateOut(centerText, R.anim.fade_out_slide_up_long);
        } else {
            anim1 = ViewAnimations.fadeOut(houseIcon1);
            anim2 = ViewAnimations.fadeOut(centerText);
        }

        // Find out if sleeping or just away
        final boolean asleep = HomeState.getInstance().getModeAt(mState.getCurrentSlot()) == OperatingMode.Asleep;
        final boolean fadeCircle = mState.getMode() != PresenceMode.ASLEEP &&
                mState.getMode() != PresenceMode.AWAY &&
                mState.getMode() != PresenceMode.AT_HOME;

        if (fadeCircle) {
            mScheduleCircleView.setActivePeriodsAlpha(0.0f);
        }

        // Bind animation listener, callback
        anim1.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                mState.setMode(asleep ? PresenceMode.ASLEEP : PresenceMode.AWAY);
                mScheduleCircleView.invalidate();

                if (asleep) {
                    // Set sleeping icon
                    houseIcon1.setImageResource(R.drawable.icon_sleeping);
                    centerText.setTextColor(context.getResources().getColor(R.color.cumulusColorAsleep));
                    ViewAnimations.animateIn(houseIcon1, R.anim.fade_in_slide_in_left);
                } else {
                    // Set house_icon image
                    houseIcon1.setImageResource(R.drawable.icon_house_away);
                    houseIcon2.setImageResource(R.drawable.icon_house_glow);
                    ViewAnimations.animateIn(houseIcon1, R.anim.fade_in_slide_up_long);
                    ViewAnimations.animateIn(houseIcon2, R.anim.fade_in_slide_up_long);
                }
                if (fadeCircle) {
                    ObjectAnimator a = ObjectAnimator.ofFloat(mScheduleCircleView, "activePeriodsAlpha", 0f, 1f);
                    a.setDuration(250);
                    a.setStartDelay(500);
                    a.start();
                }
            }
        });
        anim2.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // The faded text is hidden before its string and colour change, then slid back in
                // with the asleep or away label.
                hideView(centerText);
                centerText.setTextColor(context.getResources().getColor(R.color.cumulusColorAsleep));
                centerText.setText(asleep ? R.string.iz_sleeping : R.string.iz_away);
                ViewAnimations.animateIn(centerText, R.anim.fade_in_slide_up_long);
            }
        });
    }


    /**
     * Posts one re-run of onModelUpdated on the main thread just after the grace deadline (the
     * grace is over only strictly after it), or immediately when the deadline has passed.
     * Example: deadline 10,000 and now 9,200 gives a wait of 801 ms.
     */
    private void scheduleGraceEnd() {
        long now = SystemClock.elapsedRealtime();
        // The extra millisecond is needed because isGraceOver is true only strictly after the
        // deadline.
        long wait = mGraceUntil - now + 1;
        // A deadline already in the past gives a negative wait, which is clamped so the re-run is
        // posted with no delay.
        if (wait < 0) {
            wait = 0;
        }

        // Posting to the main looper makes the re-run happen on the UI thread, where the views and
        // listeners are used.
        final Handler handler = new Handler(Looper.getMainLooper());

        // re-run the model update once the grace period is over
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Each deferred update posts its own re-run, so several updates during one grace
                // lead to several re-runs. Each one goes through all of onModelUpdated's checks
                // again and may post another re-run if a newer grace is active.
                onModelUpdated(HomeState.Listener.UpdateType.SystemSchedule);
            }
        };
        handler.postDelayed(runnable, wait);
    }

    /**
     * Maps the model's override state to the presence state that initCircle shows, and as a side
     * effect records that mode in displayedControllerMode, so the next onModelUpdated sees no mode
     * change. In AUTO the schedule's current mode decides; an AUTO mode outside the three schedule
     * modes gives UNKNOWN.
     */
    private PresenceMode resolveCircleState() {
        HomeState model = HomeState.getInstance();
        // Determine which animation to play, based on
        // current ControllerMode, and the last known state of the system
        ThermostatMode mode = model.getOverrideState();
        displayedControllerMode = mode;


        switch (mode) {

            case VACATION:
                return PresenceMode.VACATION;

            case PAUSE:
                return PresenceMode.PAUSE;

            case AUTO:
                switch (model.getMode()) {
                    case Away:
                        return PresenceMode.AWAY;
                    case Asleep:
                        return PresenceMode.ASLEEP;
                    case AtHome:
                        return PresenceMode.AT_HOME;
                }
                break;

            case MANUAL:
                return PresenceMode.MANUAL;

            case AT_HOME_OVERRIDE:
                return PresenceMode.AT_HOME;
        }
        return PresenceMode.UNKNOWN;
    }

    /**
     * Sets the centre label and its colour with no animation, from the model's current mode; any
     * mode other than the three schedule modes leaves the text unchanged.
     */
    private void updateTextForMode() {
        TextView centerText = (TextView) mRootView.findViewById(R.id.text_heating_time);

        switch (HomeState.getInstance().getMode()) {
            case AtHome:
                centerText.setTextColor(centerText.getResources().getColor(R.color.cumulusColorAtHome));
                centerText.setText(R.string.iz_at_home);
                break;

            case Asleep:
                centerText.setTextColor(centerText.getResources().getColor(R.color.cumulusColorAsleep));
                centerText.setText(R.string.iz_sleeping);
                break;

            case Away:
                centerText.setTextColor(centerText.getResources().getColor(R.color.cumulusColorAsleep));
                centerText.setText(R.string.iz_away);
                break;
        }
    }


    /**
     * Shows the given at-home interval fully stretched and shrinks it to nothing over 500 ms after
     * a 200 ms delay. When the shrink ends, the interval is cleared so the circle stops drawing
     * it. The 1500 ms grace covers the 700 ms this takes.
     */
    private void animateIntervalIn(QuarterHourSlot interval) {
        setGrace(1500);

        // build item list for drawing
        HomeState model = HomeState.getInstance();
        // The interval list rebuilt from the schedule slots is what the circle draws until
        // updateCircle replaces it with the model's own interval list.
        List<QuarterHourSlot> items = model.toAtHomeIntervals(model.getScheduleSlots());
        mState.setAtHomeIntervals(items);

        mScheduleCircleView.setAtHomeModeInterval(interval);
        mScheduleCircleView.setAtHomeModeStretch(1f);

        // End listener
        ObjectAnimator a = ObjectAnimator.ofFloat(mScheduleCircleView, "atHomeModeStretch", 1f, 0f);
        a.setDuration(500);
        a.setStartDelay(200);
        a.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                mScheduleCircleView.setAtHomeModeInterval(null);
            }
        });

        a.start();
    }

    /**
     * Entry animation for ASLEEP, used by initCircle. Everything is hidden and filled first, the
     * circle plays grow_and_alpha, and when it ends the text slides up and then the sleeping icon
     * slides in from the left.
     */
    private void animateAsleepIn(View rootView, ScheduleCircleView scheduleCircle, ScheduleStatus circleData) {
        final Context context = rootView.getContext();

        final ImageView houseIcon = (ImageView) rootView.findViewById(R.id.house_icon1);
        final ImageView houseIcon2 = (ImageView) rootView.findViewById(R.id.house_icon2);
        final TextView centerText = (TextView) rootView.findViewById(R.id.text_heating_time);

        hideView(houseIcon);
        hideView(houseIcon2);
        hideView(centerText);

        houseIcon.setImageResource(R.drawable.icon_sleeping);
        centerText.setTextColor(context.getResources().getColor(R.color.cumulusColorAsleep));
        centerText.setText(R.string.iz_sleeping);

        final Animation start = AnimationUtils.loadAnimation(context, R.anim.grow_and_alpha);
        start.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                Animation anim3 = ViewAnimations.animateIn(centerText, R.anim.fade_in_slide_up);
                anim3.setAnimationListener(new AnimationEndListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        ViewAnimations.animateIn(houseIcon, R.anim.fade_in_slide_in_left);
                    }
                });
            }
        });

        scheduleCircle.startAnimation(start);
    }

    /**
     * Entry animation for AT_HOME. After the circle grows, the text and the upper house icon slide
     * up together, and the lower icon follows once the upper one has finished.
     */
    private void animateAtHomeIn(View rootView, ScheduleCircleView scheduleCircle, ScheduleStatus circleData) {
        final Context context = rootView.getContext();

        final ImageView houseIcon1 = (ImageView) rootView.findViewById(R.id.house_icon1);
        final ImageView houseIcon2 = (ImageView) rootView.findViewById(R.id.house_icon2);
        final TextView centerText = (TextView) rootView.findViewById(R.id.text_heating_time);

        hideView(houseIcon1);
        hideView(houseIcon2);
        hideView(centerText);

        houseIcon1.setImageResource(R.drawable.icon_house_up);
        houseIcon2.setImageResource(R.drawable.icon_house_down);
        centerText.setTextColor(context.getResources().getColor(R.color.cumulusColorAtHome));
        centerText.setText(R.string.iz_at_home);

        final Animation start = AnimationUtils.loadAnimation(context, R.anim.grow_and_alpha);
        start.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                ViewAnimations.animateIn(centerText, R.anim.fade_in_slide_up);
                Animation anim2 = ViewAnimations.animateIn(houseIcon1, R.anim.fade_in_slide_up);
                anim2.setAnimationListener(new AnimationEndListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        ViewAnimations.animateIn(houseIcon2, R.anim.fade_in_slide_up_delayed);
                    }
                });
            }
        });

        scheduleCircle.startAnimation(start);
    }

    /**
     * Entry animation for AWAY. The images and text are set only after the circle has grown,
     * inside animateAwayImages.
     */
    private void animateAwayIn(View rootView, ScheduleCircleView scheduleCircle, ScheduleStatus circleData) {
        final Context context = rootView.getContext();

        final ImageView houseIcon1 = (ImageView) rootView.findViewById(R.id.house_icon1);
        final ImageView houseIcon2 = (ImageView) rootView.findViewById(R.id.house_icon2);
        final TextView centerText = (TextView) rootView.findViewById(R.id.text_heating_time);

        hideView(houseIcon1);
        hideView(houseIcon2);
        hideView(centerText);

        final Animation start = AnimationUtils.loadAnimation(context, R.anim.grow_and_alpha);
        start.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                animateAwayImages(houseIcon1, houseIcon2, centerText);
            }
        });

        scheduleCircle.startAnimation(start);
    }

    /**
     * Shared away icon chain: both images and the away label are set at once, then the text and
     * upper icon slide up and the glow icon follows after the upper icon.
     */
    private void animateAwayImages(final ImageView houseIcon1, final ImageView houseIcon2, final TextView centerText) {
        Context context = houseIcon1.getContext();
        houseIcon1.setImageResource(R.drawable.icon_house_away);
        houseIcon2.setImageResource(R.drawable.icon_house_glow);
        centerText.setTextColor(context.getResources().getColor(R.color.cumulusColorAsleep));
        centerText.setText(R.string.iz_away);

        ViewAnimations.animateIn(centerText, R.anim.fade_in_slide_up);
        ViewAnimations.animateIn(houseIcon1, R.anim.fade_in_slide_up).setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                ViewAnimations.animateIn(houseIcon2, R.anim.fade_in_slide_up_delayed);
            }
        });
    }

    /**
     * Entry animation for BOOST. The circle icon group is hidden, then after the circle grows the
     * boost button slides up, its icon rotates once, and only then does its text fade in, a chain
     * of three listeners.
     */
    private void animateBoostIn(View rootView, ScheduleCircleView scheduleCircle, ScheduleStatus circleData) {
        hideViewById(R.id.schedule_circle_icons);

        final Context context = rootView.getContext();
        final View boostButton = rootView.findViewById(R.id.boost_button);
        final ImageView boostIcon = (ImageView) boostButton.findViewById(R.id.boost_panel_icon);
        final TextView boostText = (TextView) boostButton.findViewById(R.id.boost_panel_text);

        hideView(boostText);

        final Animation start = AnimationUtils.loadAnimation(context, R.anim.grow_and_alpha);
        start.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {

                final AnimationEndListener onEndListener = new AnimationEndListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        ViewAnimations.animateIn(boostText, R.anim.fade_in_text);
                    }
                };
                ViewAnimations.animateIn(boostButton, R.anim.fade_in_slide_up).setAnimationListener(new AnimationEndListener() {
                    @Override
                    public void onAnimationEnd(Animation ani) {
                        final Animation anim = AnimationUtils.loadAnimation(context, R.anim.rotate);
                        anim.setAnimationListener(onEndListener);
                        boostIcon.startAnimation(anim);
                    }
                });
            }
        });

        scheduleCircle.startAnimation(start);
    }

    /**
     * Entry animation for MANUAL. The image is set before the views are hidden; after the circle
     * grows, the label slides up and the arrow fades in slowly at the same time.
     */
    private void animateManualIn(View rootView, ScheduleCircleView scheduleCircle, ScheduleStatus circleData) {
        final Context context = rootView.getContext();

        final ImageView manualIcon = (ImageView) rootView.findViewById(R.id.house_icon1);
        final ImageView houseIcon2 = (ImageView) rootView.findViewById(R.id.house_icon2);
        final TextView centerText = (TextView) rootView.findViewById(R.id.text_heating_time);
        manualIcon.setImageResource(R.drawable.icon_manual_arrowup);
        hideView(manualIcon);
        hideView(houseIcon2);
        hideView(centerText);

        centerText.setTextColor(context.getResources().getColor(R.color.cumulusColorAsleep));
        centerText.setText(R.string.schedule_manual_mode);

        final Animation start = AnimationUtils.loadAnimation(context, R.anim.grow_and_alpha);
        start.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                ViewAnimations.animateIn(centerText, R.anim.fade_in_slide_up);
                ViewAnimations.animateIn(manualIcon, R.anim.fade_in_slow);
            }
        });

        scheduleCircle.startAnimation(start);
    }

    /**
     * Entry animation for PAUSE. All four views are hidden, and after the circle grows the pause
     * content comes in through animatePauseTexts.
     */
    private void animatePauseIn(View root, ScheduleCircleView scheduleCircle, ScheduleStatus circleData) {
        final Context context = root.getContext();
        final ImageView houseIcon2 = (ImageView) root.findViewById(R.id.house_icon2);
        final ImageView houseIcon1 = (ImageView) root.findViewById(R.id.house_icon1);
        final TextView centerText = (TextView) root.findViewById(R.id.text_heating_time);
        final TextView pauseTime = (TextView) root.findViewById(R.id.text_pause_time);
        hideView(pauseTime);
        hideView(houseIcon2);
        hideView(houseIcon1);
        hideView(centerText);

        final Animation start = AnimationUtils.loadAnimation(context, R.anim.grow_and_alpha);
        start.setAnimationListener(new AnimationEndListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                animatePauseTexts(centerText, houseIcon1, pauseTime);
            }
        });

        scheduleCircle.startAnimation(start);
    }

    /**
     * Shared by animatePause and animatePauseIn: the icon view becomes the pause arrow and the
     * label slides up. The minutes text is filled and shown only after the arrow has finished, and
     * it stays hidden when no pause override with an end exists.
     */
    private void animatePauseTexts(final TextView centerText, final ImageView pauseIcon, final TextView timeText) {
        final Context context = pauseIcon.getContext();
        pauseIcon.setImageResource(R.drawable.icon_pause_up_arrow);
        centerText.setTextColor(context.getResources().getColor(R.color.cumulusColorAsleep));
        centerText.setText(R.string.iz_paused);

        ViewAnimations.animateIn(centerText, R.anim.fade_in_slide_up);
        ViewAnimations.animateIn(pauseIcon, R.anim.fade_in_slide_up_arrow).setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                updatePauseMinutes(timeText);
            }
        });
    }

    /**
     * The UNKNOWN entry only resets the views; no circle animation is played.
     */
    private void animateUnknownIn(ViewGroup rootView, ScheduleCircleView scheduleCircle, ScheduleStatus circleData) {
        resetViews();
    }

    /**
     * Entry animation for VACATION. The dates are filled before the circle grows, so the text
     * slides in already complete. The arrows are tilted to -55 degrees when the circle ends, then
     * set upright and spun once their slide-up finishes.
     */
    private void animateVacationIn(View root, ScheduleCircleView scheduleCircle, ScheduleStatus circleData) {
        final Context context = root.getContext();
        final ImageView vacationBack = (ImageView) root.findViewById(R.id.house_icon1);
        final ImageView houseIcon2 = (ImageView) root.findViewById(R.id.house_icon2);
        final ImageView vacationForth = (ImageView) root.findViewById(R.id.icon_boost);
        final TextView centerText = (TextView) root.findViewById(R.id.text_heating_time);

        hideView(houseIcon2);
        hideView(vacationBack);
        hideView(vacationForth);
        hideView(centerText);

        vacationBack.setImageResource(R.drawable.icon_vacation_house);
        vacationForth.setImageResource(R.drawable.icon_vacation_arrows);

        centerText.setTextColor(context.getResources().getColor(R.color.cumulusColorAsleep));
        centerText.setText(R.string.schedule_vacation_mode);
        updateVacationDates();

        final Animation start = AnimationUtils.loadAnimation(context, R.anim.grow_and_alpha);
        start.setAnimationListener(new AnimationEndListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                vacationForth.setRotation(-55.0f);
                ViewAnimations.animateIn(centerText, R.anim.fade_in_slide_up);
                ViewAnimations.animateIn(vacationBack, R.anim.fade_in_slide_up);
                ViewAnimations.animateIn(vacationForth, R.anim.fade_in_slide_up).setAnimationListener(new AnimationEndListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        vacationForth.setRotation(0.0f);
                        final Animation anim = AnimationUtils.loadAnimation(context, R.anim.rotate360);
                        vacationForth.startAnimation(anim);
                    }
                });
            }
        });
        scheduleCircle.startAnimation(start);
    }

    // ****************************************
    // Technical operations on UI
    // ****************************************

    private int currentMinuteSlot() {
        // The model's corrected time is used rather than the device clock, and the fields are read
        // in the model's time zone.
        mCalendar.setTimeInMillis(HomeState.getInstance().getCorrectedTime());
        mCalendar.setTimeZone(HomeState.getInstance().getTimeZone());
        // Minutes since midnight divided into quarter hours, giving 0 to 95. Example: 14:37 is
        // 60*14+37 = 877 minutes, and 877 / 15 = 58.
        return ((60 * mCalendar.get(Calendar.HOUR_OF_DAY)) + mCalendar.get(Calendar.MINUTE)) % 1440 / 15;
    }

    /**
     * Grows an interval from nothing to full length, the opposite of animateIntervalIn. time is
     * the interval length in minutes and is clamped to 100..1500 before it is turned into a
     * duration.
     */
    private void animateIntervalStretch(int time, QuarterHourSlot interval) {
        // Stretch the interval 3 ms per minute, maximum 500 ms
        if (time < 100) {
            time = 100;
        } else if (time > 1500) {
            time = 1500;
        }

        mScheduleCircleView.setAtHomeModeInterval(interval);

        ObjectAnimator animation = ObjectAnimator.ofFloat(mScheduleCircleView, "atHomeModeStretch", 0f, 1f);
        // Example: 120 minutes gives 360 ms; 45 minutes is first raised to 100 and gives 300 ms;
        // any length of 167 minutes or more hits the 500 ms cap.
        int duration = time * 3;

        if (duration > 500) {
            duration = 500;
        }
        animation.setDuration(duration);
        animation.setStartDelay(200);
        animation.start();
        // The grace equals the animation duration only, and it is set after the animation has been
        // started.
        setGrace(duration);
    }


    /**
     * When the model reports at-home, only the auto button is offered, whatever
     * displayedControllerMode is. Otherwise the displayed mode picks the buttons: vacation and
     * pause have their own layouts, AT_HOME_OVERRIDE leaves the buttons as they are, and AUTO,
     * MANUAL and any other mode go through applyButtonsAndText.
     */
    private void applyModeState() {
        // Controller mode have been updated on the backend, so update the icon on the touch button
        // respective ways depending on which controller mode is selected
        HomeState model = HomeState.getInstance();
        if (model.isAtHome(false)) {
            // If state is AtHome, "at home" overrides auto
            applyAutoButtons();
        } else {
            switch (displayedControllerMode) {
                case AUTO:
                    applyButtonsAndText();
                    break;
                case VACATION:
                    applyVacationButtons();
                    break;
                case PAUSE:
                    applyPauseButtons();
                    break;
                case AT_HOME_OVERRIDE:
                    break;
                case MANUAL:
                default:
                    applyButtonsAndText();
                    break;
            }
        }
    }

    /**
     * Disabled by the panel constructor while a panel is shown, and enabled again by
     * BaseModePanel.dismiss.
     */
    private void disableCancelButton() {
        View cancelBtn = mRootView.findViewById(R.id.side_menu_button_back);
        cancelBtn.setEnabled(false);
    }

    private void enableCancelButton() {
        View cancelBtn = mRootView.findViewById(R.id.side_menu_button_back);
        cancelBtn.setEnabled(true);
    }


    /**
     * The current slot and at-home intervals are refreshed on every call, even during grace.
     * Transitions only start once grace is over. The state is then pushed to the view.
     */
    private void updateCircle() {
        HomeState model = HomeState.getInstance();
        ThermostatMode mode = model.getOverrideState();
        model.getAtHomeBitmap();

        // The slot comes from the model's corrected time, so the circle's position follows the
        // controller's clock.
        int currentSlot = currentMinuteSlot();

        //Always update on model update
        mState.setCurrentSlot(currentSlot);
        mState.setAtHomeIntervals(model.getAtHomeIntervals());

        // Transitions start only once grace is over. In AUTO the schedule mode is compared with
        // the displayed state: at-home animates only from away or asleep, and a non-at-home mode
        // animates whenever the displayed state differs, including from AT_HOME or MANUAL.
        if (isGraceOver()) {
            switch (mode) {

                case AT_HOME_OVERRIDE:
                    break;

                case AUTO:
                    // Have any model updates since last crossed borders in the Schedule?
                    final boolean active = model.getMode() == OperatingMode.AtHome;
                    if (active && (mState.getMode() == PresenceMode.AWAY || mState.getMode() == PresenceMode.ASLEEP)) {
                        animateAtHome();
                    }
                    if (!active) {
                        // Any non-at-home mode other than Asleep counts as away here, so the
                        // target is ASLEEP or AWAY only.
                        final boolean asleep = model.getMode() == OperatingMode.Asleep;
                        final PresenceMode state = asleep ? PresenceMode.ASLEEP : PresenceMode.AWAY;
                        if (mState.getMode() != state) {
                            animateAsleepOrAway(asleep);
                        }
                    }
                    break;

                case PAUSE:
                    // While paused, each accepted update refreshes the countdown; the other modes
                    // have nothing to refresh here.
                    updatePauseMinutes((TextView) mRootView.findViewById(R.id.text_pause_time));
                    break;
                case VACATION:
                    break;

                case MANUAL:
                    break;
                default:
                    break;
            }
        }

        // Pushed even during grace, so a new slot or interval list is drawn without waiting for
        // the transition to end.
        mScheduleCircleView.setNextState(mState);
        mScheduleCircleView.invalidate();
    }

    /**
     * Uses the first Pause override that has an end and shows the minutes left, rounded to the
     * nearest minute by adding 30 seconds before the whole-minute division. With no such override
     * the text is hidden.
     */
    private void updatePauseMinutes(TextView timeText) {
        boolean paused = false;
        long minutes = 0;
        // Find the pause interval
        HomeState model = HomeState.getInstance();

        for (ScheduleEntry override : model.getOverrides()) {
            if (override.getMode() == OperatingMode.Pause && (override.getEnd() != null)) {
                paused = true;
                long end = override.getEnd().getTime();
                long now = model.getCorrectedTime();

                long millisLeft = end - now;
                // Example: 90,000 ms left gives 120,000 / 60,000 = 2, and 89,000 ms gives 1. An
                // end 100,000 ms in the past gives -1, which the next check raises to 0.
                minutes = (millisLeft + 30 * 1000) / 60_000;
                if (minutes < 0) {
                    minutes = 0;
                }
                break;
            }
        }
        if (paused) {
            // The count is shown as a plain decimal string, with no unit added.
            timeText.setText(minutes + "");
            ViewAnimations.show(timeText);
        } else {
            ViewAnimations.hide(timeText);
        }
    }

    /**
     * Writes the start and end dates of the first vacation override that has both, one per line,
     * in the date format from FormatUtils. With no match the centre text is left as it is.
     */
    private void updateVacationDates() {
        TextView vacText = (TextView) mRootView.findViewById(R.id.text_heating_time);
        HomeState model = HomeState.getInstance();
        for (ScheduleEntry override : model.getOverrides()) {
            if (OperatingMode.Vacation == override.getMode() && override.getStart() != null && override.getEnd() != null) {
                DateFormat format = FormatUtils.getDateFormat(mRootView.getContext());
                String start = format.format(override.getStart());
                String end = format.format(override.getEnd());
                String dateString = start + "\n" + end;
                vacText.setText(dateString);
                break;
            }
        }
    }

    /**
     * Called after rooms are confirmed in the auto panel. When the display is not at home yet,
     * mState switches to AT_HOME at once and the icons and text fade over to at-home. Then a
     * stretch range is chosen from the current time and the at-home intervals.
     */
    private void updateAtHomeIntervals() {
        if (mState.getMode() != PresenceMode.AT_HOME) {
            // Set before the fades start, so any check of mState made while they run already sees
            // AT_HOME.
            mState.setMode(PresenceMode.AT_HOME);

            final ImageView houseIcon1 = (ImageView) mRootView.findViewById(R.id.house_icon1);
            final ImageView houseIcon2 = (ImageView) mRootView.findViewById(R.id.house_icon2);
            final TextView pauseTime = (TextView) mRootView.findViewById(R.id.text_pause_time);
            final TextView centerText = (TextView) mRootView.findViewById(R.id.text_heating_time);

            ViewAnimations.fadeOut(houseIcon2);
            ViewAnimations.fadeOut(pauseTime);
            Animation fadeOutIcon = ViewAnimations.fadeOut(houseIcon1);
            Animation fadeOutText = ViewAnimations.fadeOut(centerText);

            fadeOutIcon.setAnimationListener(new AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    // Set house icon image
                    houseIcon1.setImageResource(R.drawable.icon_house_up);
                    houseIcon2.setImageResource(R.drawable.icon_house_down);
                    ViewAnimations.animateIn(houseIcon1, R.anim.fade_in_slide_up_long);
                    ViewAnimations.animateIn(houseIcon2, R.anim.fade_in_slide_up_long);
                    // The active periods fade in from 0 with no delay; the alpha is not dropped to
                    // 0 beforehand in this method.
                    ObjectAnimator a = ObjectAnimator.ofFloat(mScheduleCircleView, "activePeriodsAlpha", 0f, 1f);
                    a.setDuration(250);
                    a.setStartDelay(0);
                    a.start();

                }
            });

            fadeOutText.setAnimationListener(new AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    centerText.setTextColor(centerText.getResources().getColor(R.color.cumulusColorAtHome));
                    centerText.setText(R.string.iz_at_home);
                    ViewAnimations.animateIn(centerText, R.anim.fade_in_slide_up_long);
                }
            });
        }

        // Example: slot 58 gives minute 870.
        final int nowTime = mState.getCurrentSlot() * 15;
        final QuarterHourSlot active = findIntervalAt(nowTime);

        if (active != null) {
            final int startMinute = active.startMinute;
            // With intervals 360+120 and 1020+180 and now at 870, the found item starts at 1020,
            // so the range 870 to 1020 is stretched.
            if (startMinute > nowTime) {
                // Shrink the next interval till now
                setIntervalRange(nowTime, startMinute);
            } else {
                // Now inside an interval, for example 1080 in 1020+180: its end is 1200, and with
                // no later item nextIntervalStart gives 1440, so 1200 to 1440 is stretched.
                int activeEnd = startMinute + active.lengthMinutes;
                int itemEnd = nextIntervalStart(activeEnd);
                // When the next item starts exactly at this end, the two values are equal and
                // nothing is stretched.
                if (itemEnd > activeEnd) {
                    // Shrink until next interval
                    setIntervalRange(activeEnd, itemEnd);
                }
            }
        } else {
            // No interval covers or follows now, so the stretch runs from now to the end of the
            // day.
            if (nowTime < 1440) {
                // Shrink till midnight
                setIntervalRange(nowTime, 1440);
            }
        }
        // redraw completely new circle
        mScheduleCircleView.invalidate();
    }

    /**
     * The second QuarterHourSlot argument is a length, matching how findIntervalAt reads
     * lengthMinutes.
     */
    private void setIntervalRange(int start, int end) {
        // Example: the range 870 to 1020 becomes QuarterHourSlot(870, 150), which
        // animateIntervalStretch turns into a 450 ms stretch.
        final int duration = end - start;
        // Time is in minutes
        animateIntervalStretch(duration, new QuarterHourSlot(start, duration));
    }

    /**
     * Only makes the buttons visible; their activated and enabled states must be set by the caller
     * first.
     */
    private void setButtonStates(View firstButton, View secondButton, View thirdButton) {
        ViewAnimations.show(firstButton);
        ViewAnimations.show(secondButton);
        ViewAnimations.show(thirdButton);
    }

    /**
     * Returns the start of the item that covers or follows the given minute, which can equal that
     * minute: with items 360+120 and 480+60, the value for 480 is 480. With no such item it
     * returns 1440, the end of the day.
     */
    private int nextIntervalStart(int start) {
        QuarterHourSlot next = findIntervalAt(start);
        if (next != null) {
            return next.startMinute;
        }
        return 1440;
    }


    // ****************************************
    // Public methods for notifying updates
    // ****************************************

    public void showAutoPanel(MainActivity mainActivity) {
        // Ignored during grace, which includes the 700 ms a new panel sets, so a quick second tap
        // does nothing. A later call while a panel is open dismisses it instead of opening
        // another.
        if (isGraceOver()) {
            if (mModePanel != null) {
                dismissPanel();
            } else {
                mModePanel = new AutoModePanel(mainActivity, mScheduleCircleView, mRootView);
            }
        }
    }

    public void dismissPanel() {
        // Buttons and text are rebuilt only in AUTO or MANUAL; in the other modes they keep the
        // layout set before the panel opened. With no panel open this does nothing.
        if (mModePanel != null) {
            if (HomeState.getInstance().getOverrideState() == ThermostatMode.AUTO || HomeState.getInstance().getOverrideState() == ThermostatMode.MANUAL) {
                applyButtonsAndText();
            }
            mModePanel.dismiss();
        }
    }

    public void showBoostPanel(MainActivity mainActivity) {
        // Same toggle as showAutoPanel, for the boost panel.
        if (isGraceOver()) {
            if (mModePanel != null) {
                dismissPanel();
            } else {
                mModePanel = new BoostModePanel(mainActivity, mScheduleCircleView, mRootView);
            }
        }
    }

    public void showAwayPanel(MainActivity mainActivity) {
        // Same toggle as showAutoPanel, for the away panel.
        if (isGraceOver()) {
            if (mModePanel != null) {
                dismissPanel();
            } else {
                mModePanel = new AwayModePanel(mainActivity, mScheduleCircleView, mRootView);
            }
        }
    }

    public boolean hasModePanel() {
        return mModePanel != null;
    }

    public boolean isGraceOver() {
        // True only strictly after the deadline; after clearGrace the deadline is 0 and this is
        // true at once.
        return SystemClock.elapsedRealtime() > mGraceUntil;
    }

    public void onModelUpdated(HomeState.Listener.UpdateType eventType) {
        // NO_CONNECTION is handled even while paused. It shrinks the circle to 75% at half alpha,
        // clears the displayed mode and sets the state to UNKNOWN, so the next loaded update
        // rebuilds everything through initCircle.
        if (eventType == HomeState.Listener.UpdateType.NO_CONNECTION) {
            // An open panel is closed, or every later update would be dropped.
            if (mModePanel != null) {
                mModePanel.dismiss();
            }
            resetViews();
            displayedControllerMode = null;
            disableButtons();
            mState.setMode(PresenceMode.UNKNOWN);
            mScheduleCircleView.setScaleX(0.75f);
            mScheduleCircleView.setScaleY(0.75f);
            mScheduleCircleView.setAlpha(0.5f);
            mScheduleCircleView.setNextState(mState);
            mScheduleCircleView.invalidate();
            return;
        } else if (!mResumed) {
            return;
        }

        // model not loaded yet, ignore
        if (!HomeState.getInstance().isWorldLoaded()) {
            return;
        }

        // Don't do anything while the modePanel is visible
        if (mModePanel != null) {
            return;
        }

        // The first accepted update after start or after NO_CONNECTION only builds the circle;
        // initCircle records the mode, so no transition is played for it.
        if (mState.getMode() == PresenceMode.UNKNOWN) {
            // Just init the circle
            initCircle();
            applyModeState();
            return;
        }

        // Are we still in the grace period?
        if (!isGraceOver()) {
            // The update is not lost: it is re-run just after the deadline by scheduleGraceEnd.
            scheduleGraceEnd();
            return;
        }

        HomeState model = HomeState.getInstance();
        ThermostatMode ctrlMode = model.getOverrideState();
        PresenceMode activeState = mState.getMode();

        // A transition plays only when the override mode differs from the displayed one, and each
        // case also skips it when the display already shows the target state. Modes with no case
        // here are logged locally and sent to Diagnostics.
        if (ctrlMode != displayedControllerMode) {
            // Modes differ
            switch (ctrlMode) {
                case AT_HOME_OVERRIDE:
                    if (mState.getMode() != PresenceMode.AT_HOME) {
                        animateAtHome();
                    }
                    break;

                case AUTO:
                    applyControllerMode();
                    break;

                case MANUAL:
                    if (activeState != PresenceMode.MANUAL) {
                        animateManual();
                    }
                    break;

                case VACATION:
                    if (activeState != PresenceMode.VACATION) {
                        animateVacation();
                    }
                    break;

                case PAUSE:
                    if (activeState != PresenceMode.PAUSE) {
                        animatePause();
                    }
                    break;

                default:
                    Log.e("MainScreenAnimation", "No handling of switch to mode " + ctrlMode);
                    Diagnostics.logAndSend("No handling of switch to mode " + ctrlMode);
                    break;
            }
        }
        // Recorded after the switch so the transitions above see the old value; the buttons,
        // vacation dates and circle are refreshed on every update that gets this far.
        displayedControllerMode = ctrlMode;
        applyModeState();
        updateVacationDates();
        updateCircle();
    }

    /**
     * Closes any open panel and clears grace, so the first update after resuming is not deferred
     * by an animation that ran before the pause.
     */
    public void onPause() {
        mResumed = false;
        if (hasModePanel()) {
            dismissPanel();
        }
        clearGrace();
    }

    /**
     * Any panel still open is closed on resume; the flag is set first so updates are accepted
     * again.
     */
    public void onResume() {
        mResumed = true;
        if (hasModePanel()) {
            dismissPanel();
        }
    }

    public void clearGrace() {
        // 0 puts the deadline in the past, since elapsedRealtime counts up from boot.
        mGraceUntil = 0;
    }

    /**
     * The 1900 ms grace makes the updateCircle call at the end only refresh slot, intervals and
     * state, with no transition. Scale and alpha undo the NO_CONNECTION look.
     */
    void initCircle() {
        // Create a pre-stretched item list for states and animate it out
        PresenceMode activeState = resolveCircleState();
        // Here, we could use a grace period for getting the data from HomeState.
        setGrace(1900);

        // The state is set and pushed before the entry animation, so the circle draws in the new
        // state while it grows.
        mState.setMode(activeState);
        mScheduleCircleView.setNextState(mState);
        mScheduleCircleView.setScaleX(1.0f);
        mScheduleCircleView.setScaleY(1.0f);
        // Undo the 75% scale and half alpha that NO_CONNECTION applies.
        mScheduleCircleView.setAlpha(1.0f);

        switch (activeState) {
            case AT_HOME:
                animateAtHomeIn(mRootView, mScheduleCircleView, mState);
                break;

            case AWAY:
                animateAwayIn(mRootView, mScheduleCircleView, mState);
                break;

            case VACATION:
                animateVacationIn(mRootView, mScheduleCircleView, mState);
                break;

            case PAUSE:
                animatePauseIn(mRootView, mScheduleCircleView, mState);
                break;

            case ASLEEP:
                animateAsleepIn(mRootView, mScheduleCircleView, mState);
                break;

            case BOOST:
                animateBoostIn(mRootView, mScheduleCircleView, mState);
                break;

            case MANUAL:
                animateManualIn(mRootView, mScheduleCircleView, mState);
                break;

            case UNKNOWN:
                animateUnknownIn(mRootView, mScheduleCircleView, mState);
                break;
        }
        // Within the 1900 ms grace this only refreshes slot, intervals and the pushed state.
        updateCircle();
    }

    /**
     * Only the auto button is enabled and marked active; away and boost are shown but disabled.
     */
    protected void applyAutoButtons() {
        View btn1 = mRootView.findViewById(R.id.btn_auto);
        View btn2 = mRootView.findViewById(R.id.btn_away);
        View btn3 = mRootView.findViewById(R.id.btn_boost);
        btn1.setActivated(true);
        btn2.setActivated(false);
        btn3.setActivated(false);
        btn1.setEnabled(true);
        btn2.setEnabled(false);
        btn3.setEnabled(false);
        setButtonStates(btn1, btn2, btn3);
    }


    /**
     * Replaces the deadline rather than extending it, so a shorter call made later shortens an
     * active grace. Example: setGrace(5000) gives now + 2000.
     */
    public void setGrace(long limit) {
        // Apply the grace time as is, but with a maximum of 2 seconds
        if (limit > 2000) {
            limit = 2000;
        }
        mGraceUntil = SystemClock.elapsedRealtime() + limit;
    }

    /**
     * Only the boost button is enabled and marked active, since boost opens the panel that ends
     * the pause.
     */
    protected void applyPauseButtons() {
        View btn1 = mRootView.findViewById(R.id.btn_auto);
        View btn2 = mRootView.findViewById(R.id.btn_away);
        View btn3 = mRootView.findViewById(R.id.btn_boost);
        btn1.setActivated(false);
        btn2.setActivated(false);
        btn3.setActivated(true);
        btn1.setEnabled(false);
        btn2.setEnabled(false);
        btn3.setEnabled(true);
        setButtonStates(btn1, btn2, btn3);
    }

    /**
     * Only the away button is enabled and marked active; it opens the panel that cancels the
     * vacation.
     */
    protected void applyVacationButtons() {
        View btn1 = mRootView.findViewById(R.id.btn_auto);
        View btn2 = mRootView.findViewById(R.id.btn_away);
        View btn3 = mRootView.findViewById(R.id.btn_boost);
        btn1.setActivated(false);
        btn2.setActivated(true);
        btn3.setActivated(false);
        btn1.setEnabled(false);
        btn2.setEnabled(true);
        btn3.setEnabled(false);
        setButtonStates(btn1, btn2, btn3);
    }

    /**
     * Only the away button is enabled and none is marked active; applyButtonsAndText uses this
     * layout whenever a vacation exists.
     */
    protected void applyManualButtons() {
        View btn1 = mRootView.findViewById(R.id.btn_auto);
        View btn2 = mRootView.findViewById(R.id.btn_away);
        View btn3 = mRootView.findViewById(R.id.btn_boost);
        btn1.setActivated(false);
        btn2.setActivated(false);
        btn3.setActivated(false);
        btn1.setEnabled(false);
        btn2.setEnabled(true);
        btn3.setEnabled(false);
        setButtonStates(btn1, btn2, btn3);
    }

    /**
     * All three buttons stay visible but can't be pressed or shown as active; used on
     * NO_CONNECTION.
     */
    protected void disableButtons() {
        View btn1 = mRootView.findViewById(R.id.btn_auto);
        View btn2 = mRootView.findViewById(R.id.btn_away);
        View btn3 = mRootView.findViewById(R.id.btn_boost);
        btn1.setActivated(false);
        btn2.setActivated(false);
        btn3.setActivated(false);
        btn1.setEnabled(false);
        btn2.setEnabled(false);
        btn3.setEnabled(false);
        setButtonStates(btn1, btn2, btn3);
    }

    /**
     * All three buttons are enabled and none is marked active.
     */
    protected void enableButtons() {
        View btn1 = mRootView.findViewById(R.id.btn_auto);
        View btn2 = mRootView.findViewById(R.id.btn_away);
        View btn3 = mRootView.findViewById(R.id.btn_boost);
        btn1.setActivated(false);
        btn2.setActivated(false);
        btn3.setActivated(false);
        btn1.setEnabled(true);
        btn2.setEnabled(true);
        btn3.setEnabled(true);
        setButtonStates(btn1, btn2, btn3);
    }

    /**
     * A vacation in the model overrides the normal layout: only the away button is usable and the
     * dates are shown. Otherwise every button is enabled and the label follows the schedule mode.
     */
    protected void applyButtonsAndText() {
        if (HomeState.getInstance().hasVacation()) {
            applyManualButtons();
            updateVacationDates();
        } else {
            enableButtons();
            updateTextForMode();
        }
    }


    /**
     * Panel for the auto button. When idle it offers to cancel the at-home state; otherwise it
     * describes auto mode and its primary button leads to a room list whose confirmation starts
     * at-home mode for the chosen items.
     */
    private class AutoModePanel extends BaseModePanel {

        protected AutoModePanel(MainActivity mainActivity, ScheduleCircleView scheduleCircle, ViewGroup root) {
            super(mainActivity, scheduleCircle, root);
        }

        @Override
        protected void bindIdleTexts() {
            titleText.setText(R.string.auto_panel_default_title);
            subtitleText.setText(R.string.auto_panel_default_subtitle);
            primaryButton.setText(R.string.cancel);
            // The secondary button has no use in this panel and is removed from layout in both
            // texts.
            secondaryButton.setVisibility(View.GONE);
        }

        @Override
        protected void showButtons() {
            super.showButtons();
            titleText.setText(R.string.schedule_auto_mode_description_heading);
            // The description depends on whether the model has the current slot as at-home.
            int res = HomeState.getInstance().isAtHomeAt(mState.getCurrentSlot()) ? R.string.schedule_auto_mode_description_at_home : R.string.schedule_auto_mode_description_not_at_home;

            subtitleText.setText(res);
            primaryButton.setText(R.string.cancel);
            secondaryButton.setVisibility(View.GONE);
            // Marks the auto button active while the panel is open; the button layout is rebuilt
            // when the panel is dismissed.
            rootView.findViewById(R.id.btn_auto).setActivated(true);

        }

        @Override
        protected void hideExtraViews() {
            // Only the button that opened the panel stays visible.
            ViewAnimations.fadeOut(rootView.findViewById(R.id.btn_away));
            ViewAnimations.fadeOut(rootView.findViewById(R.id.btn_boost));
        }

        @Override
        public void onPrimaryClick() {
            // When not idle, the room list is shown. When idle, the panel closes, at-home is
            // cancelled, and the AUTO display is restored. dismiss() comes first, so its short
            // grace does not cut the animation's grace.
            if (!idle) {
                showScheduleList();
            } else {
                dismiss();
                DeviceApi.setAtHomeMode(false, null);
                applyControllerMode();
            }
        }

        /**
         * Dismisses first, then sends the selection. The at-home display and stretch are shown at
         * once only when the model reports living in the selected rooms.
         */
        private void applySelection(List items) {
            dismiss();
            DeviceApi.setAtHomeMode(true, items);
            if (HomeState.getInstance().isLivingInRooms(items)) {
                updateAtHomeIntervals();
            }
        }

        /**
         * Replaces the panel content with the room list. The confirm button is enabled through the
         * adapter's callback, and the back button closes the panel through dismissPanel so the
         * buttons are rebuilt.
         */
        private void showScheduleList() {
            container.removeAllViews();
            inflater.inflate(R.layout.schedule_select_list, container, true);

            final View confirmBtn = container.findViewById(R.id.position_confirm);
            final ListView list = (ListView) container.findViewById(R.id.schedule_select_list);
            final ScheduleSelectionAdapter adapter = new ScheduleSelectionAdapter(inflater) {
                @Override
                protected void setConfirmEnabled(boolean enabled) {
                    confirmBtn.setEnabled(enabled);
                }
            };

            list.setAdapter(adapter);

            confirmBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Marked active at once as feedback before the selection is sent.
                    confirmBtn.setActivated(true);
                    List selectedItems = adapter.getSelectedItems();
                    applySelection(selectedItems);
                }
            });


            container.findViewById(R.id.panel_button_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissPanel();
                }
            });
            // Clicks on this view are consumed with no action.
            container.findViewById(R.id.side_menu_button_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Don't let the touch fall through
                }
            });
        }

        @Override
        public void onSecondaryClick() {
            // Button is off on purpose, not used in Auto
        }
    }

    /**
     * Panel for the boost button. When idle it offers only a cancel that ends the pause; otherwise
     * it offers an open-ended pause on the primary button and a 60 minute pause on the secondary
     * one.
     */
    private class BoostModePanel extends BaseModePanel {

        protected BoostModePanel(MainActivity mainActivity, ScheduleCircleView scheduleCircle, ViewGroup root) {
            super(mainActivity, scheduleCircle, root);
        }

        @Override
        protected void bindIdleTexts() {
            titleText.setText(R.string.boost_description_heading);
            subtitleText.setText(R.string.boost_description);
            primaryButton.setText(R.string.cancel);
            secondaryButton.setVisibility(View.GONE);
        }

        @Override
        protected void showButtons() {
            super.showButtons();
            titleText.setText(R.string.schedule_boost_mode_description_heading);
            subtitleText.setText(R.string.schedule_boost_mode_description);
            primaryButton.setText(R.string.cancel);

            // check if boost is blocked
            GetSystemInfoResponse sysInfo = HomeState.getInstance().getSystemInfo();
            // With no system info, or when its getLimitPauseDuration is true, the primary button
            // is removed, leaving only the 60 minute pause.
            if (sysInfo == null || sysInfo.getLimitPauseDuration()) {
                primaryButton.setVisibility(View.GONE);
            } else {
                primaryButton.setVisibility(View.VISIBLE);
            }

            // second button
            secondaryButton.setText(R.string.boost_60_min_text);
            secondaryButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_60, 0, 0);

            rootView.findViewById(R.id.btn_boost).setActivated(true);
        }

        @Override
        protected void hideExtraViews() {
            ViewAnimations.fadeOut(rootView.findViewById(R.id.btn_away));
            ViewAnimations.fadeOut(rootView.findViewById(R.id.btn_auto));
        }

        @Override
        public void onPrimaryClick() {
            boostFor(0);
        }

        @Override
        public void onSecondaryClick() {
            boostFor(60);
        }

        /**
         * When not idle this starts a pause of the given minutes, 0 for the primary button, and
         * animates it; when idle it sends false, ending the pause, and rebuilds the AUTO display.
         * dismiss runs first so its 600 ms grace does not cut the animation's grace.
         */
        private void boostFor(int minutes) {
            dismiss();
            DeviceApi.setPauseMode(!idle, minutes);
            if (!idle) {
                animatePause();
            } else {
                applyControllerMode();
            }
        }
    }

    /**
     * Panel for the away button. With a vacation in the model it offers to cancel it; otherwise it
     * shows the assumed setpoint text, and its secondary button opens the vacation picker.
     */
    private class AwayModePanel extends BaseModePanel {

        protected AwayModePanel(MainActivity mainActivity, ScheduleCircleView scheduleCircle, ViewGroup root) {
            super(mainActivity, scheduleCircle, root);
        }

        @Override
        protected void bindIdleTexts() {
            titleText.setText(R.string.vacation_mode_header_cancel);
            subtitleText.setText(R.string.iz_vacation_mode_default_desc2);
            primaryButton.setText(R.string.cancel);
        }

        /**
         * Two lines: the assumed-setpoint label with the model's setpoint text, then the
         * temperature label.
         */
        private String buildStatusText() {
            final String assumed = mResources.getString(R.string.iz_setpoint_assumed);
            final String temp = mResources.getString(R.string.iz_temperature);
            return assumed + " " + HomeState.getInstance().getSetpointText() + "\n" + temp;
        }

        @Override
        protected void showButtons() {
            super.showButtons();
            if (HomeState.getInstance().hasVacation()) {
                titleText.setText(R.string.vacation_mode_header_cancel);
                subtitleText.setText(R.string.cancel_vacation_description);
                primaryButton.setText(R.string.cancel);
            } else {
                titleText.setText(R.string.away_mode_header);
                subtitleText.setText(buildStatusText());
                primaryButton.setText(R.string.cancel);
            }
            secondaryButton.setText(R.string.set_vacation);

            rootView.findViewById(R.id.btn_away).setActivated(true);
        }

        @Override
        protected void hideExtraViews() {
            ViewAnimations.fadeOut(rootView.findViewById(R.id.btn_auto));
            ViewAnimations.fadeOut(rootView.findViewById(R.id.btn_boost));
        }

        /**
         * Three outcomes: an existing vacation is cancelled and the label reset with no animation;
         * when not idle, vacation starts and is animated; when idle with no vacation, the override
         * is cancelled and the AUTO display rebuilt.
         */
        @Override
        public void onPrimaryClick() {
            dismiss();
            if (HomeState.getInstance().hasVacation()) {
                // just cancel
                DeviceApi.setVacationMode(false);
                updateTextForMode();
            } else {
                if (!idle) {
                    // start vacation
                    DeviceApi.setVacationMode(true);
                    animateVacation();
                } else {
                    // cancel the override
                    DeviceApi.setVacationMode(false);
                    applyControllerMode();
                }
            }

        }

        @Override
        public void onSecondaryClick() {
            // show the vacation picker
            showAwayDetails();
        }

        /**
         * Replaces the panel content with the vacation picker; confirming it closes the whole
         * panel through dismissPanel.
         */
        private void showAwayDetails() {
            container.removeAllViews();
            View view = inflater.inflate(R.layout.vacation_picker, container, true);

            new VacationPicker(activity, view, new VacationPicker.ConfirmListener() {
                @Override
                public void onConfirmed() {
                    // close the circle panel
                    dismissPanel();
                }
            });


            container.findViewById(R.id.panel_button_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissPanel();
                }
            });
            container.findViewById(R.id.side_menu_button_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Don't let the touch fall through
                }
            });
        }
    }

    /**
     * Shared layout and life cycle of the mode panels. The constructor builds and shows the panel
     * and records whether it starts idle; dismiss hides it and clears mModePanel. Subclasses
     * supply the texts, which extra buttons to hide and the two click actions.
     */
    private abstract class BaseModePanel {

        final MainActivity activity;
        final ScheduleCircleView circleView;
        final Context context;
        final LayoutInflater inflater;
        final ViewGroup rootView;
        final ViewGroup container;
        final BlurImageView blurBackground;
        final TextView titleText;
        final TextView subtitleText;
        final ViewGroup buttonArea;
        final Button primaryButton;
        final Button secondaryButton;
        /**
         * True when the model reports at-home or the override mode is neither AUTO nor MANUAL; it
         * picks bindIdleTexts over showButtons and changes what each click does.
         */
        final boolean idle;
        final Resources mResources;

        protected abstract void bindIdleTexts();

        protected abstract void hideExtraViews();

        protected abstract void onPrimaryClick();

        public abstract void onSecondaryClick();

        /**
         * Constructs the panel based on the xml panel layout 'panel_base'
         *
         * @param mainActivity  to quit the panel if the hardware back button is pushed
         * @param scheduleCircle as the bottom image in the framelayout
         * @param root          the part of the screen with the schedule circle, bottom buttons and side menu)
         */
        protected BaseModePanel(final MainActivity mainActivity, final ScheduleCircleView scheduleCircle, final ViewGroup root) {
            activity = mainActivity;
            circleView = scheduleCircle;
            rootView = root;
            context = rootView.getContext();
            mResources = context.getResources();
            inflater = LayoutInflater.from(context);


            // load the base xml into the container, so we have the layout under rootView
            container = (ViewGroup) rootView.findViewById(R.id.layoutPanel);
            // The container is emptied first, so a layout left by showScheduleList or
            // showAwayDetails is not kept.
            container.removeAllViews();
            inflater.inflate(R.layout.panel_base, container, true);


            // Get the references to the parts of base layout
            blurBackground = (BlurImageView) rootView.findViewById(R.id.main_bg);
            titleText = (TextView) rootView.findViewById(R.id.title_text);
            subtitleText = (TextView) rootView.findViewById(R.id.subtitle_text);
            buttonArea = (ViewGroup) rootView.findViewById(R.id.panel_button_area);
            primaryButton = (Button) buttonArea.findViewById(R.id.panel_button1);
            secondaryButton = (Button) buttonArea.findViewById(R.id.panel_button2);


            // listen for outer perimeter button presses
            rootView.findViewById(R.id.side_menu_button_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissPanel();
                }
            });
            primaryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPrimaryClick();
                }
            });
            secondaryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSecondaryClick();
                }
            });


            // make the background blur
            Bitmap bitmap = ViewAnimations.snapshot(scheduleCircle);
            blurBackground.setSourceBitmap(bitmap);
            // recycle frees the snapshot's pixels at once, so setSourceBitmap has to be done with
            // them when it returns.
            bitmap.recycle();
            // The subclass hooks run from this constructor, so they can use only base fields
            // assigned above; idle is assigned before bindIdleTexts or showButtons is called.
            hideExtraViews();


            // hide other stuff
            ViewAnimations.fadeOut(rootView.findViewById(R.id.main_overlay));
            ViewAnimations.fadeOut(scheduleCircle);

            // data based on current model
            ThermostatMode ctrlMode = HomeState.getInstance().getOverrideState();
            idle = HomeState.getInstance().isAtHome(false) || (ctrlMode != ThermostatMode.AUTO && ctrlMode != ThermostatMode.MANUAL);
            if (idle) {
                bindIdleTexts();
            } else {
                showButtons();
            }


            // animate the appearance of the panel
            ViewAnimations.animateIn(container, R.anim.fade_in_slide_up);


            // while showing the panel, disable the back button
            disableCancelButton();


            // close it with the hardware back button
            mainActivity.setBackPressedAction(new Runnable() {
                @Override
                public void run() {
                    dismissPanel();
                }
            });

            // short grace period while the panel appears
            setGrace(700);
        }

        /**
         * Subclasses call this first and then set their own texts, so their later changes, such as
         * hiding the primary button, win.
         */
        protected void showButtons() {
            subtitleText.setVisibility(View.VISIBLE);
            buttonArea.setVisibility(View.VISIBLE);
            primaryButton.setVisibility(View.VISIBLE);
            secondaryButton.setVisibility(View.VISIBLE);
            primaryButton.setActivated(false);
            primaryButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_arrowright, 0, 0);
        }

        protected void dismiss() {
            // let user know we're doing something
            setGrace(600);

            // fade out the panel, and make the circle look normal
            blurBackground.fadeOut();
            ViewAnimations.animateOut(container, R.anim.fade_out_slide_down);
            ViewAnimations.fadeIn(circleView);
            ViewAnimations.fadeIn(rootView.findViewById(R.id.main_overlay));

            // allow the side menu back button again
            enableCancelButton();

            // forget the panel
            mModePanel = null;

            // remove instruction for hardware back button
            activity.setBackPressedAction(null);

        }
    }


}
