/*
 * Fills the base schedule editor with the at-home week of one room. The room id comes from the
 * intent. loadSchedule reads only the schedules stored in HomeState. applyEdits and
 * applyCopiedSchedule send room PATCH calls right away, so saveSchedule has nothing left to do.
 * Copying is turned off and the default on state is AtHome.
 */
package com.obronex.cumulus.app.schedule;

import app.climate.HomeState;
import app.climate.OperatingMode;
import app.climate.Room;

import app.comm.DeviceApi;

import app.schedule.DeviceEditBaseActivity;

import android.content.Intent;
import android.os.Bundle;

import java.util.List;

/**
 * Weekly at-home schedule of one room, identified by the "roomId" extra. The week comes from the
 * schedules HomeState stored for the room; each saved day is sent with a room PATCH.
 */
public class EditRoomScheduleActivity extends DeviceEditBaseActivity {
    private static final String EXTRA_ROOM_ID = "roomId";

    private int roomId;

    public static void putRoomId(Intent intent, int roomId) {
        intent.putExtra(EXTRA_ROOM_ID, roomId);
    }

    private Room getRoom() {
        return HomeState.getInstance().getRoom(roomId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, as in the on/off editor. A missing extra gives -1.
        roomId = getIntent().getIntExtra(EXTRA_ROOM_ID, -1);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected boolean isCopyAllowed() {
        return false;
    }

    @Override
    protected boolean isCopyEnabled() {
        return false;
    }

    /**
     * Seven day lists, Monday first, or null when no schedule was stored for the room.
     */
    @Override
    protected List loadSchedule() {
        return HomeState.getInstance().getRoomSchedules(roomId);
    }

    /**
     * Nothing to keep: every day is saved on its own by applyEdits or applyCopiedSchedule.
     */
    @Override
    protected void saveSchedule() {
    }

    @Override
    protected void applyCopiedSchedule(List days, List modeScheduleList) {
        Room room = getRoom();
        // An unknown room is silently ignored, and nothing is sent.
        if (room == null) {
            return;
        }
        // Every element of days must be an Integer, or the array copy throws ArrayStoreException.
        DeviceApi.patchRooms(room, (Integer[]) days.toArray(new Integer[days.size()]), modeScheduleList);
    }

    @Override
    protected void applyEdits() {
        Room room = getRoom();
        if (room == null) {
            return;
        }
        // The selected day and its mode schedule are sent; then the base applySelection runs.
        DeviceApi.setRoomSchedule(room, getSelectedDay(), getSelectedModeSchedule());
        applySelection();
    }

    /**
     * 0 hides the toggle block, as the room has no second schedule to follow.
     */
    @Override
    protected int getHeaderTextRes() {
        return 0;
    }

    /**
     * 0 keeps the layout's icon.
     */
    @Override
    protected int getIconResource() {
        return 0;
    }

    @Override
    protected OperatingMode getDefaultOnState() {
        return OperatingMode.AtHome;
    }

    @Override
    protected void onCopyToggled(boolean enabled) {
        setCopyMode(enabled);
    }
}
