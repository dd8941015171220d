/*
 * Fills the base schedule editor with the week of one on/off device. The device id comes from the
 * intent. loadSchedule reads the stored schedule, falling back to the device's own copy.
 * applyEdits and applyCopiedSchedule send PATCH calls right away, so saveSchedule has nothing left
 * to do. Copying is turned off and the default on state is On.
 */
package com.obronex.cumulus.app.schedule;

import app.climate.HomeState;
import app.climate.OperatingMode;
import app.climate.Zone;

import app.comm.DeviceApi;
import app.comm.SyncScheduler;

import app.schedule.DeviceEditBaseActivity;

import android.content.Intent;
import android.os.Bundle;

import java.util.List;

/**
 * Weekly on-periods of one on/off device, identified by the "deviceId" extra. The week comes from
 * the schedule HomeState stored for the device; each saved day is sent with a device PATCH.
 */
public class EditOnOffDeviceScheduleActivity extends DeviceEditBaseActivity {
    private static final String EXTRA_DEVICE_ID = "deviceId";

    private int deviceId;

    /**
     * Callers use this to put the id under the key that onCreate reads.
     */
    public static void putDeviceId(Intent intent, int deviceId) {
        intent.putExtra(EXTRA_DEVICE_ID, deviceId);
    }

    private Zone getDevice() {
        return HomeState.getInstance().getOnOffDevice(deviceId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The id is read before super.onCreate, so anything the base runs during creation already
        // sees it. A missing extra gives -1.
        deviceId = getIntent().getIntExtra(EXTRA_DEVICE_ID, -1);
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
     * Seven day lists, Monday first: the stored schedule of the device, else the one of its list
     * entry; null when there is neither.
     */
    @Override
    protected List loadSchedule() {
        List schedule = HomeState.getInstance().getDeviceSchedules(deviceId);
        Zone device = getDevice();
        // Only when HomeState holds no stored schedule is the device's own schedule used.
        if (schedule == null && device != null) {
            schedule = device.getSchedule();
        }
        return schedule;
    }

    /**
     * Nothing to keep: every day is saved on its own by applyEdits or applyCopiedSchedule.
     */
    @Override
    protected void saveSchedule() {
    }

    @Override
    protected void applyCopiedSchedule(List days, List modeScheduleList) {
        Zone device = getDevice();
        // An unknown device is silently ignored, and nothing is sent.
        if (device == null) {
            return;
        }
        // Every element of days must be an Integer, or the array copy throws ArrayStoreException.
        DeviceApi.patchOnOffDevices(device, (Integer[]) days.toArray(new Integer[days.size()]), modeScheduleList);
    }

    @Override
    protected void applyEdits() {
        Zone device = getDevice();
        if (device == null) {
            return;
        }
        DeviceApi.patchOnOffDevice(device, getSelectedDay(), getSelectedModeSchedule());
        // A single device patch requests no sync itself.
        SyncScheduler.INSTANCE.requestSync();
        // This runs only after the patch and the sync request are issued.
        applySelection();
    }

    /**
     * 0 hides the toggle block; the device's manual control is set on the device screen.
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
        return OperatingMode.On;
    }

    @Override
    protected void onCopyToggled(boolean enabled) {
        setCopyMode(enabled);
    }
}
