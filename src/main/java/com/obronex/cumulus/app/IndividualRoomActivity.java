/*
 * Detail screen for one room, identified by the "id" int extra, with three scroll selectors for
 * at-home, away and manual values and a switch that swaps the schedule and manual panels. The
 * selectors are built in onResume from the current HomeState room, and picking a position sends
 * the value through DeviceApi. RoomModelListener, registered from onStart to onStop, re-syncs the
 * selectors and the switch on each Rooms update. The screen finishes when the connection drops,
 * when no extras arrive, or when HomeState has not loaded its world on resume.
 */
package com.obronex.cumulus.app;

import base.ConnectionAwareActivity;

import app.climate.HomeState;
import app.climate.Room;

import app.comm.ControllerRequest;
import app.comm.CommHandler;
import app.comm.DeviceApi;
import app.comm.ControllerResponse;

import app.ui.RoomSelectorAdapter;

import app.anim.ViewAnimations;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.obronex.cumulus.R;
import com.obronex.cumulus.app.schedule.EditRoomScheduleActivity;
import com.obronex.cumulus.view.ScrollSelectorView;

public class IndividualRoomActivity extends ConnectionAwareActivity {
    private static final String TAG = IndividualRoomActivity.class.getName();

    private enum RoomMode {
        ATHOME, AWAY, MANUAL
    }

    private final RoomModelListener modelListener = new RoomModelListener();
    private int roomId;

    private TextView modeText;

    private View scheduleView;
    private View manualView;

    private Switch manualSwitch;
    private CompoundButton.OnCheckedChangeListener manualSwitchListener;

    private ScrollSelectorView athomeSelector;
    private ScrollSelectorView awaySelector;

    /**
     * scrollIndex counts scroll starts not yet matched by a stop, floored at 0; userScrolling
     * turns true on the first stop and is never set back to false in this class.
     */
    private int scrollIndex;
    private boolean userScrolling;

    private int getModeTextResId(Room room) {
        return room.isLiving() ? R.string.room_doing_hint_living : R.string.room_doing_hint;
    }

    private Room getRoom() {
        return HomeState.getInstance().getRoom(roomId);
    }

    private double getModeTemperature(RoomMode roomMode, Room room) {
        if (roomMode == RoomMode.AWAY) {
            return room.getHeatDemand();
        } else if (roomMode == RoomMode.ATHOME) {
            return room.getSetpoint();
        } else if (roomMode == RoomMode.MANUAL) {
            return room.getFlow();
        } else {
            return 0.0;
        }
    }

    /**
     * Fetches the room before opening the editor and merges the response into HomeState first, so
     * the editor reads current data; a null response leaves the user on this screen.
     */
    private void openSchedule() {
        ControllerRequest.Callback callback = new ControllerRequest.Callback() {
            @Override
            public void onResult(ControllerRequest request, ControllerResponse response) {
                if (response == null) {
                    return;
                }
                HomeState.getInstance().handleResponseSafely(response);
                Intent intent = new Intent(IndividualRoomActivity.this, EditRoomScheduleActivity.class);
                EditRoomScheduleActivity.putRoomId(intent, roomId);
                startActivity(intent);
            }
        };
        sendApiRequest(DeviceApi.getRoomRequest(roomId), callback);
    }

    /**
     * Animated swap of the two panels; onResume sets the initial state with setVisibility instead,
     * without animation.
     */
    private void showManualControls(boolean show) {
        if (show) {
            ViewAnimations.show(manualView);
            ViewAnimations.hide(scheduleView);
        } else {
            ViewAnimations.show(scheduleView);
            ViewAnimations.hide(manualView);
        }
    }

    private void applyTemperature(RoomMode roomMode, float value, Room room) {
        if (roomMode == RoomMode.ATHOME) {
            DeviceApi.setRoomTemperature(room, value);
        } else if (roomMode == RoomMode.AWAY) {
            DeviceApi.setRoomMinTemperature(room, value);
        } else if (roomMode == RoomMode.MANUAL) {
            DeviceApi.setRoomMaxTemperature(room, value);
        }
    }

    /**
     * Wires one selector: touch gating, scroll tracking, an adapter with the given text colour,
     * and a selection listener that sends the chosen value for mode; then loads range and
     * selection from room.
     */
    private ScrollSelectorView setupSelector(Room room, int resId, int textColorResId, RoomMode mode) {
        final ScrollSelectorView selector = (ScrollSelectorView) findViewById(resId);
        selector.setGradientColor(getResources().getColor(R.color.blue_akzidenz));
        selector.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Stops ancestor views from intercepting the rest of this gesture so the selector
                // keeps the drag.
                view.getParent().requestDisallowInterceptTouchEvent(true);
                // Returning true consumes the touch, so the at-home and away selectors cannot be
                // scrolled while the other one is busy; the manual selector matches neither
                // branch. Otherwise the touch is also swallowed once the user has scrolled and
                // CommHandler has a monitored request.
                if (selector.equals(athomeSelector)) {
                    if (awaySelector.isBusy()) {
                        return true;
                    }
                } else if (selector.equals(awaySelector)) {
                    if (athomeSelector.isBusy()) {
                        return true;
                    }
                }
                return userScrolling && CommHandler.instance.hasMonitoredRequest();
            }
        });
        selector.setScrollStateListener(new ScrollSelectorView.ScrollStateListener() {
            @Override
            public void onScrollingChanged(boolean isScrolling) {
                if (isScrolling) {
                    scrollIndex++;
                } else {
                    userScrolling = true;
                    scrollIndex = Math.max(0, scrollIndex - 1);
                }
            }
        });
        final RoomSelectorAdapter adapter = new RoomSelectorAdapter();
        adapter.setTextColorResId(textColorResId);
        selector.setAdapter(adapter);
        selector.setSelectionListener(new ScrollSelectorView.SelectionListener() {
            @Override
            public void onPositionSelected(int position) {
                // Out-of-range positions and null items send nothing.
                if (position >= 0 && position < adapter.getCount()) {
                    Double value = (Double) adapter.getItem(position);
                    if (value == null) {
                        return;
                    }
                    applyTemperature(mode, value.floatValue(), room);
                }
            }
        }, 500L);

        refreshSelector(room, resId, mode);

        return selector;
    }

    /**
     * At-home and away bound each other: at-home runs from the heat demand (the away selector's
     * value) up to the room maximum, away runs from the room minimum up to the setpoint (the
     * at-home value), and manual uses the plain minimum and maximum. Example: min 5, max 30, heat
     * demand 16, setpoint 21 gives at-home 16 to 30, away 5 to 21, manual 5 to 30.
     */
    private void updateSelectorRange(RoomSelectorAdapter adapter, Room room, RoomMode mode) {
        double minimum = mode == RoomMode.ATHOME ? room.getHeatDemand() : room.getMinTemperature();
        double maximum = mode == RoomMode.AWAY ? room.getSetpoint() : room.getMaxTemperature();

        if (adapter != null) {
            adapter.setRange(minimum, maximum);
        }
    }

    private void refreshSelector(Room room, int resId, RoomMode mode) {
        ScrollSelectorView selector = (ScrollSelectorView) findViewById(resId);
        // A selector the user is moving is left alone, so an update does not snap it away
        // mid-scroll; it only catches up on a later update.
        if (selector.isBusy()) {
            return;
        }

        RoomSelectorAdapter adapter = (RoomSelectorAdapter) selector.getAdapter();
        // The model listener is registered in onStart, before onResume attaches adapters, so an
        // update arriving in between returns here.
        if (adapter == null) {
            return;
        }

        updateSelectorRange(adapter, room, mode);
        selector.setSelection(adapter.getPositionForValue(getModeTemperature(mode, room)));
    }

    @Override
    protected void onConnectionChanged (boolean isConnected) {
        super.onConnectionChanged(isConnected);

        if (!isConnected) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_individual_room);

        if (getActionBar() != null) {
            getActionBar().setHomeButtonEnabled(true);
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Without extras there is no room id, so the screen closes before any view lookup.
        if (getIntent().getExtras() == null) {
            finish();
            return;
        }

        roomId = getIntent().getExtras().getInt("id");

        manualSwitch = (Switch) findViewById(R.id.individual_room_use_manual_switch);

        scheduleView = findViewById(R.id.individual_room_schedule);
        manualView = findViewById(R.id.individual_room_manual);
        modeText = (TextView) findViewById(R.id.individual_room_mode_text);
    }

    @Override
    protected void onStart() {
        super.onStart();
        HomeState.getInstance().addListener(modelListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // An unloaded HomeState closes the screen, while a missing room only skips setup and
        // leaves the views as inflated.
        if (!HomeState.getInstance().isWorldLoaded()) {
            finish();
            return;
        }

        final Room room = getRoom();
        if (room == null) {
            return;
        }

        setTitle(room.getName());

        modeText.setText(getModeTextResId(room));
        modeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSchedule();
            }
        });

        // The selectors are set up again on every resume, replacing the listeners and adapters
        // attached before; the first two are kept in fields because the touch listeners compare
        // against them.
        athomeSelector = setupSelector(room, R.id.individual_room_athome_selector,
                R.color.selector_text_athome, RoomMode.ATHOME);
        awaySelector = setupSelector(room, R.id.individual_room_away_selector,
                R.color.selector_text, RoomMode.AWAY);
        setupSelector(room, R.id.individual_room_manual_selector,
                R.color.selector_text, RoomMode.MANUAL);

        manualSwitchListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                showManualControls(isChecked);
                DeviceApi.setRoomName(room, isChecked ? "Manual" : "Schedule");
            }
        };

        // Manual mode means a room description equal to "Manual"; any other value, including null,
        // counts as schedule.
        boolean isManual = "Manual".equals(room.getDescription());
        // The listener is detached while the state is set, so setChecked does not fire
        // onCheckedChanged and send a DeviceApi call for a state that came from the room itself.
        manualSwitch.setOnCheckedChangeListener(null);
        manualSwitch.setChecked(isManual);
        manualSwitch.setOnCheckedChangeListener(manualSwitchListener);

        scheduleView.setVisibility(isManual ? View.INVISIBLE : View.VISIBLE);
        manualView.setVisibility(isManual ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        HomeState.getInstance().removeListener(modelListener);
    }

    /**
     * Reacts only to Rooms updates: each one refreshes all three selectors and, when the stored
     * mode differs from the switch, moves the switch without firing its listener and animates the
     * panels to match.
     */
    class RoomModelListener implements HomeState.Listener {

        @Override
        public void onUpdate(HomeState.Listener.UpdateType updateType) {
            if (updateType != HomeState.Listener.UpdateType.Rooms) {
                return;
            }

            final Room room = getRoom();
            if (room == null) {
                return;
            }

            refreshSelector(room, R.id.individual_room_athome_selector, RoomMode.ATHOME);
            refreshSelector(room, R.id.individual_room_away_selector, RoomMode.AWAY);
            refreshSelector(room, R.id.individual_room_manual_selector, RoomMode.MANUAL);

            boolean manual = "Manual".equals(room.getDescription());
            if (manual != manualSwitch.isChecked()) {
                manualSwitch.setOnCheckedChangeListener(null);
                manualSwitch.setChecked(manual);
                manualSwitch.setOnCheckedChangeListener(manualSwitchListener);
                showManualControls(manual);
            }
        }
    }
}
