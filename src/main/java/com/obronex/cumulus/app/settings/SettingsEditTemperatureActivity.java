/*
 * Edits the vacation temperature with a scroll selector whose range and starting position come
 * from HomeState's temperature settings. onResume reads the mode from the "temperature" extra,
 * loads the setpoint, builds a new adapter, and applies the range and current value. Each user
 * selection is then sent to the device. A HomeState listener, registered in onStart and removed in
 * onStop, repeats the load and apply on SystemInfo updates.
 */
package com.obronex.cumulus.app.settings;

import base.ConnectionAwareActivity;

import app.climate.HomeState;

import app.comm.DeviceApi;

import app.ui.RoomSelectorAdapter;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Adapter;

import com.obronex.cumulus.R;
import com.obronex.cumulus.comm.req.GetSettingsTemperatureResponse;
import com.obronex.cumulus.view.ScrollSelectorView;

public class SettingsEditTemperatureActivity extends ConnectionAwareActivity {

    private ScrollSelectorView scrollSelector;
    private RoomSelectorAdapter temperatureAdapter;
    private String mode;
    private SystemInfoListener systemInfoListener;
    private GetSettingsTemperatureResponse.SetpointInfo setpoint;

    /**
     * Finishes when no settings are loaded or the mode is not "vacation". finish does not stop
     * onResume, so on a first load setpoint stays null and applySetpoint then does nothing.
     */
    private void loadSetpoint() {
        GetSettingsTemperatureResponse response = HomeState.getInstance().getTemperatureSettings();

        if (response == null) {
            finish();
            return;
        }

        if ("vacation".equals(mode)) {
            setpoint = response.vacationTemperature;
        } else {
            finish();
        }

    }

    private void setUpAdapter() {

        // A fresh adapter is set on every resume, so applySetpoint must follow to give it a range.
        temperatureAdapter = new RoomSelectorAdapter();
        scrollSelector.setAdapter(temperatureAdapter);

        temperatureAdapter.setTextColorResId(R.color.selector_text);

    }


    private void applySetpoint() {

        if (setpoint == null) {
            return;
        }

        ScrollSelectorView.SelectionListener selectionListener = new ScrollSelectorView.SelectionListener() {
            @Override
            public void onPositionSelected(int index) {
                Adapter adapter = scrollSelector.getAdapter();

                // Ignores out-of-range indices and the case where the adapter is missing.
                if (index < 0 || adapter == null || index >= adapter.getCount()) {
                    return;
                }

                // Adapter items are boxed Double values, unboxed and narrowed to float for the
                // device call.
                float targetTemp = (float)(double)(Double)adapter.getItem(index);

                if ("vacation".equals(mode)) {
                    DeviceApi.setSettingsTemperature(targetTemp);
                }
            }
        };
        // Sends the chosen value for vacation mode only, the single mode loadSetpoint keeps.
        scrollSelector.setSelectionListener(selectionListener, 500);

        double minTemp = setpoint.minSetpoint;
        double maxTemp = setpoint.maxSetpoint;
        double currTemp = setpoint.setpoint;


        // The range must be set before getPositionForValue, so the position refers to the new
        // entries.
        temperatureAdapter.setRange(minTemp, maxTemp);

        // Maps the current setpoint onto an index in the new range so the selector starts on it.
        int pos = temperatureAdapter.getPositionForValue(currTemp);

        scrollSelector.setSelection(pos);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_edit_temperature);
        setTitle(R.string.title_settings_edit_temperature);

        ActionBar actionBar = getActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        scrollSelector = (ScrollSelectorView)findViewById(R.id.temperature_selector);
        scrollSelector.setGradientColor(getResources().getColor(R.color.background));

        systemInfoListener = new SystemInfoListener();

    }

    @Override
    protected void onStart() {
        super.onStart();
        HomeState.getInstance().addListener(systemInfoListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Without loaded data there are no settings to show, so the screen closes.
        if (!HomeState.getInstance().isWorldLoaded()) {
            finish();
            return;
        }

        // Requires the launching intent to carry extras; getExtras() is dereferenced directly.
        mode = (String)getIntent().getExtras().get("temperature");
        loadSetpoint();

        setUpAdapter();
        applySetpoint();
    }

    @Override
    protected void onStop() {
        super.onStop();
        HomeState.getInstance().removeListener(systemInfoListener);
    }


    class SystemInfoListener implements HomeState.Listener {

        @Override
        public void onUpdate(UpdateType updateType) {
            if (updateType != UpdateType.SystemInfo) {
                return;
            }

            // While the selector reports busy, updates are skipped, so incoming data does not
            // reset the position mid-interaction.
            if (!scrollSelector.isBusy()) {
                loadSetpoint();

                applySetpoint();
            }
        }
    }
}
