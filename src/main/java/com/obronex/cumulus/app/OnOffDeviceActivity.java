/*
 * Detail screen for one on/off device, identified by the "item_id" int extra, listing On, Off and
 * Schedule setting rows plus a simulated-activity toggle. Tapping a setting row patches the device
 * through DeviceApi, and choosing Schedule also opens the schedule editor after fetching the
 * device. The list is rebuilt from HomeState in onResume, on each OnOffDevices or OverrideModes
 * update, and after the editor returns OK. The HomeState listener and the row click listener are
 * attached only between onResume and onPause.
 */
package com.obronex.cumulus.app;

import base.ConnectionAwareActivity;

import app.climate.HomeState;
import app.climate.ThermostatMode;
import app.climate.Zone;

import app.comm.ControllerRequest;
import app.comm.DeviceApi;
import app.comm.ControllerResponse;

import ui.notifications.ItemType;
import ui.notifications.NotificationItem;
import ui.notifications.NotificationRowAdapter;
import ui.notifications.ManualActivityListener;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obronex.cumulus.R;
import com.obronex.cumulus.app.schedule.EditOnOffDeviceScheduleActivity;

import java.util.ArrayList;
import java.util.List;

public class OnOffDeviceActivity extends ConnectionAwareActivity implements HomeState.Listener {
    /**
     * Launches of the schedule editor go through this handler, so removeCallbacks can cancel one
     * that has not run yet.
     */
    private final Handler handler = new Handler();
    private int itemId;
    private ListView listView;
    private NotificationRowAdapter adapter;

    private ManualActivityListener manualActivityListener = new ManualActivityListener() {
        @Override
        public void onManualActivityChanged(int itemId, boolean enabled) {
            setManualActivity(enabled);
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            NotificationItem item = (NotificationItem) adapter.getItem(position);
            if (item == null || !item.isClickable()) {
                return;
            }

            if (item.getType() == ItemType.HEADER ||
                    item.getType() == ItemType.INFORMATION ||
                    item.getType() == ItemType.ITEM_MANUAL_ACTIVITY_SIMULATION) {
                // Force unfocus/unselect states (meaning this list item is not an interactive one)
                view.setSelected(false);
                view.setFocusable(false);
                view.clearFocus();
                return;
            }

            // Setting rows send the change to the device first; the adapter is then told of the
            // action for every row type that gets this far.
            if (item.getType() == ItemType.ITEM_SETTING) {
                applyItemSetting(item);
            }

            adapter.onItemAction(position, item.getType());
        }
    };

    private Runnable scheduleEditorRunnable = new Runnable() {
        @Override
        public void run() {
            openScheduleEditor();
        }
    };

    private boolean isScheduleSelected(Zone zone) {
        return zone.getControlMode() == Zone.ControlMode.Schedule;
    }

    private boolean isManualSelected(Zone zone, Zone.Power power) {
        return zone.getControlMode() == Zone.ControlMode.Manual && zone.getPower() == power;
    }

    /**
     * Mode and power are passed as null, so only the enabled flag is given; the loading state
     * started here is cleared when refreshItems runs on the next matching HomeState update.
     */
    private void setManualActivity(boolean enabled) {
        onLoadingChanged(true);
        DeviceApi.patchOnOffDeviceState(itemId, null, null, enabled);
    }

    /**
     * Rows are told apart by title resource. Choosing Schedule queues the editor, at once for an
     * immediate row or after 1000 ms otherwise; choosing On or Off removes a still-pending launch,
     * so the editor does not open after the user has moved away from Schedule.
     */
    private void applyItemSetting(NotificationItem settingItem) {
        if (settingItem.getTitleResId() == R.string.on_off_device_detail_option_schedule) {
            DeviceApi.patchOnOffDeviceState(itemId, Zone.ControlMode.Schedule, null, null);

            if (settingItem.isImmediate()) {
                handler.post(scheduleEditorRunnable);
            } else {
                handler.postDelayed(scheduleEditorRunnable, 1000L);
            }
        } else {
            Zone.Power power = settingItem.getTitleResId() == R.string.on_off_device_detail_option_on ? Zone.Power.On :
                    Zone.Power.Off;
            DeviceApi.patchOnOffDeviceState(itemId, Zone.ControlMode.Manual, power, null);

            handler.removeCallbacks(scheduleEditorRunnable);
        }
    }

    /**
     * Fetches the device and merges the response into HomeState before starting the editor, so it
     * reads current data; a null response opens nothing. Request code 2 is the one
     * onActivityResult checks.
     */
    private void openScheduleEditor() {
        ControllerRequest.Callback callback = new ControllerRequest.Callback() {
            @Override
            public void onResult(ControllerRequest request, ControllerResponse response) {
                if (response == null) {
                    return;
                }
                HomeState.getInstance().handleResponseSafely(response);
                Intent intent = new Intent(OnOffDeviceActivity.this, EditOnOffDeviceScheduleActivity.class);
                EditOnOffDeviceScheduleActivity.putDeviceId(intent, itemId);
                startActivityForResult(intent, 2);
            }
        };
        sendApiRequest(DeviceApi.getOnOffDeviceRequest(itemId), callback);
    }

    private void refreshItems() {
        Zone zone = HomeState.getInstance().getOnOffDevice(itemId);
        // A device missing from HomeState closes the screen instead of showing an empty list.
        if (zone == null) {
            finish();
            return;
        }

        // Setting rows are disabled only when the override mode is VACATION and the device is
        // enabled. Example: VACATION with an enabled device gives false; VACATION with a disabled
        // device, or any other override, gives true.
        boolean enabled = HomeState.getInstance().getOverrideState() != ThermostatMode.VACATION ||
                !zone.isEnabled();

        List<NotificationItem> items = new ArrayList<>();
        items.add(new NotificationItem(ItemType.HEADER, R.string.on_off_device_detail_options_header));
        items.add(new NotificationItem(ItemType.ITEM_SETTING, R.string.on_off_device_detail_option_on,
                isManualSelected(zone, Zone.Power.On), enabled, false));
        items.add(new NotificationItem(ItemType.ITEM_SETTING, R.string.on_off_device_detail_option_off,
                isManualSelected(zone, Zone.Power.Off), enabled, false));
        items.add(new NotificationItem(ItemType.ITEM_SETTING, R.string.on_off_device_detail_option_schedule,
                isScheduleSelected(zone), enabled, true));
        items.add(new NotificationItem(ItemType.HEADER, R.string.on_off_device_detail_activity_header));
        items.add(new NotificationItem(ItemType.ITEM_MANUAL_ACTIVITY_SIMULATION,
                R.string.on_off_device_detail_simulate_activity, zone.isEnabled(), true, false,
                manualActivityListener));
        items.add(new NotificationItem(ItemType.INFORMATION, R.string.on_off_device_detail_activity_description));

        adapter.setItems(items);

        if (getActionBar() != null) {
            getActionBar().setTitle(zone.getName());
        }

        // Ends the loading state started by setManualActivity.
        onLoadingChanged(false);
    }

    @Override
    public void onUpdate(HomeState.Listener.UpdateType type) {
        if (type == HomeState.Listener.UpdateType.OnOffDevices ||
                type == HomeState.Listener.UpdateType.OverrideModes) {
            refreshItems();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        // Only edit schedule is expecting a result
        if (requestCode == 2) {
            refreshItems();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_on_off_device_detail);

        // -1 is the default for a missing extra and closes the screen before any view setup.
        itemId = getIntent().getIntExtra("item_id", -1);

        if (itemId == -1) {
            finish();
            return;
        }

        if (getActionBar() != null) {
            getActionBar().setHomeButtonEnabled(true);
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        this.adapter = new NotificationRowAdapter(this, new ArrayList<NotificationItem>(),
                R.layout.row_generic_activity_label);

        listView = (ListView) findViewById(R.id.on_off_device_detail_container);
        listView.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            setResult(Activity.RESULT_OK);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        HomeState.getInstance().removeListener(this);
        // Removing both listeners means no taps or model updates act on the list while paused, and
        // removing the pending runnable stops the editor from opening after the screen has left
        // the foreground.
        listView.setOnItemClickListener(null);

        handler.removeCallbacks(scheduleEditorRunnable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // RESULT_OK is set before back or up can finish this screen, so the caller sees OK on any
        // exit.
        setResult(Activity.RESULT_OK);
        refreshItems();
        HomeState.getInstance().addListener(this);
        listView.setOnItemClickListener(itemClickListener);
    }
}
