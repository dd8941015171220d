/*
 * Shows the paired locations as a list sorted by display name, where tapping a row opens a rename
 * dialog and a multi-selection moves rows out of the list into selectedLocations. While rows are
 * selected, a bottom popup offers to restore them. Nothing is deleted until onStop, which
 * dismisses the popup, removes every selected pairing, and then makes sure a location is still
 * active. selectedLocations is shared by the selection callback, the popup text, the restore
 * button and onStop. The rename dialog, the adapter rows and the sort order all read names from
 * PeerRegistry with the same fallback to the device name.
 */
package com.obronex.cumulus.app.settings;

import app.api.MdgClientApi;

import app.climate.HomeState;
import app.climate.PeerRegistry;

import app.comm.ConnectionManager;
import app.comm.DeviceApi;
import app.comm.PeerController;
import app.comm.ControllerRequest;
import app.comm.ControllerResponse;

import app.ui.ListSelectionController;
import app.ui.TextFormatter;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obronex.cumulus.R;
import com.obronex.cumulus.app.AlertDialogActivity;
import com.obronex.cumulus.app.firstuse.FirstUseActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Deletion is staged: selected rows leave the adapter at once, but their pairings are only revoked
 * in onStop, so restoring them is just a reload from PeerController.
 */
public class SettingsEditLocationsActivity extends Activity {

    public static final int INITIAL_INDEX = 0;
    private LocationAdapter locationAdapter;
    private NameEditor nameEditor = new NameEditor();
    private SelectionPopup selectionPopup;
    /**
     * Rows the user has selected for removal; emptied either by the restore button or after onStop
     * deletes them.
     */
    private List<MdgClientApi.PairingEntry> selectedLocations = new ArrayList<MdgClientApi.PairingEntry>();

    /**
     * Runs after deletions in onStop, so the empty check sees pairings that were just revoked.
     * With no pairings left, the task is replaced by the first-use flow; otherwise, if no peer is
     * selected, it connects to the first pairing in iteration order.
     */
    private void ensureActiveLocation() {
        Collection<MdgClientApi.PairingEntry> pairings = PeerController.getPairings();
        if (pairings.isEmpty()) {
            Intent intent = new Intent(this, FirstUseActivity.class);
            // CLEAR_TASK together with NEW_TASK drops this settings screen and everything under
            // it, so back cannot return to a list with no locations.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            return;
        }

        if (PeerController.getSelectedPeerId() == null)  {
            // none is selected: choose first
            MdgClientApi.PairingEntry entry = pairings.iterator().next();
            ConnectionManager.getInstance().connectToPeerId(entry.deviceId);
        }
    }

    private void removeSelectedLocations() {
        // removeLocation never touches selectedLocations, so iterating it here and clearing it
        // afterwards is consistent.
        for (MdgClientApi.PairingEntry pentry : selectedLocations) {
            removeLocation(pentry);
        }
        selectedLocations.clear();
    }

    /**
     * Order matters: the delete notification goes out first, then the active connection is dropped
     * if this peer is the selected one, and only then are its local name, serial and pairing
     * removed.
     */
    private void removeLocation(final MdgClientApi.PairingEntry pentry) {
        // Sent while the peer is still connected. If no result arrives within 5000 ms, a failure
        // alert is shown.
        DeviceApi.deleteNotification(pentry.deviceId, new RemoveTimeoutListener(this, 5000));
        String deviceID = PeerController.getSelectedPeerId();

        if (deviceID != null && deviceID.equals(pentry.deviceId)) {
            // undo the connection if the current thermostat is deleted
            ConnectionManager.getInstance().connectToPeerId(null);
            PeerController.clearSelectedPeer();
            HomeState.getInstance().resetState();
        }

        PeerRegistry.setLocalName(pentry.deviceId, null);
        PeerRegistry.forgetSerial(pentry.deviceId);
        PeerController.revokePairing(pentry.deviceId);
    }

    /**
     * selectionPopup is created in onCreate, so this must not run before onCreate.
     */
    public void dismissSelectionPopup() {
        if (selectionPopup.popup.isShowing()) {
            selectionPopup.popup.dismiss();
        }
    }

    /**
     * Rebuilds the rows from the current pairings, which brings back staged entries because they
     * were never revoked. The new entries keep the order getPairings returns, since no sort is
     * applied here.
     */
    public void reloadLocations() {
        locationAdapter.clear();
        locationAdapter.addAll(new ArrayList<MdgClientApi.PairingEntry>(PeerController.getPairings()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_edit_locations);
        setTitle(R.string.title_settings_edit_locations);

        // The popup is built before the list listeners, because the selection callback shows it.
        selectionPopup = new SelectionPopup();
        selectionPopup.createView();

        ActionBar actionBar = getActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        ListView list = (ListView)findViewById(R.id.location_list);
        Collection<MdgClientApi.PairingEntry> pairings = PeerController.getPairings();
        locationAdapter = new LocationAdapter(new ArrayList<MdgClientApi.PairingEntry>(pairings));
        list.setAdapter(locationAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
                MdgClientApi.PairingEntry pentry = (MdgClientApi.PairingEntry)locationAdapter.getItem(index);
                nameEditor.showNameDialog(pentry);
            }
        });

        // Captured as final so the anonymous selection callback can use the list.
        final ListView listFinal = list;
        ListSelectionController selectionController = new ListSelectionController(list, new ListSelectionController.ListSelectionCallback() {
            @Override
            public void onSelectionFinished(ListView list, int[] selectedIndices) {
                // Each selected entry is staged and taken out of the adapter, so it disappears
                // from the screen before it is actually deleted.
                for (int i : selectedIndices) {
                    MdgClientApi.PairingEntry pairingEntry = (MdgClientApi.PairingEntry)locationAdapter.getItem(i);
                    selectedLocations.add(pairingEntry);
                    locationAdapter.remove(pairingEntry);
                }
                // The popup width follows the list width, measured at the moment the selection
                // ends.
                selectionPopup.show(listFinal.getWidth(), listFinal);
            }

            @Override
            public boolean isSelectable(int index) {
                // Every row can be selected, including the currently connected location.
                return true;
            }
        });
        // The controller handles both touch and scroll events to track the selection gesture.
        list.setOnTouchListener(selectionController);
        list.setOnScrollListener(selectionController.getScrollListener());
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

    /**
     * Leaving the screen commits the staged removals: the popup is dismissed, then pairings are
     * revoked, then a fallback location or the first-use flow is chosen.
     */
    @Override
    protected void onStop() {
        super.onStop();
        dismissSelectionPopup();
        removeSelectedLocations();
        ensureActiveLocation();
    }

    /**
     * Bottom popup that reports how many rows are selected; its button restores them through
     * ClearSelectionListener.
     */
    class SelectionPopup {
        private PopupWindow popup;
        private Button actionButton;
        private float density;
        private TextView summaryView;

        private void updateTitle() {
            // Plural text only when more than one location is selected.
            String title = (selectedLocations.size() > 1)
                    ? getResources().getString(R.string.remove_locations)
                    : getResources().getString(R.string.remove_location);
            actionButton.setText(title);
        }

        private void updateSummary() {
            // With nothing selected, summary stays null and the text view is cleared. With 3
            // selected, the plural string is formatted with 3; with exactly 1, the singular string
            // is used.
            String summary = null;
            if (selectedLocations.size() > 1) {
                summary = getResources().getString(R.string.text_locations_selected, selectedLocations.size());
            } else  if (selectedLocations.size() >= 1) {
                summary = getResources().getString(R.string.text_location_selected);
            }

            summaryView.setText(summary);
        }

        public void createView() {
            LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View ui = inflater.inflate(R.layout.popup_selection, null);

            actionButton = (Button)ui.findViewById(R.id.action_button);
            actionButton.setOnClickListener(new ClearSelectionListener());

            summaryView = (TextView)ui.findViewById(R.id.status_message);

            // Not focusable (last argument false), so the list underneath keeps receiving touches
            // while the popup is shown.
            popup = new PopupWindow(ui, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, false);
            popup.setAnimationStyle(R.style.PopupAnimation);
            // Cached so that show can convert the 400 dp cap into pixels.
            density = getResources().getDisplayMetrics().density;
        }

        public void show(int parentWidth, View parentView) {
            updateTitle();
            updateSummary();
            float bottom_margin = getResources().getDimension(R.dimen.popup_bottom_margin);
            // Width is the smaller of 400 dp and 90% of the parent. At density 2 with a 1080 px
            // list: min(800, 972) = 800 px; with a 600 px list: min(800, 540) = 540 px.
            float maxPixelWidth = 400 * density;

            popup.setWidth((int)Math.min(maxPixelWidth, parentWidth * 0.9F));
            // Anchored at bottom center and raised by the popup_bottom_margin dimension.
            popup.showAtLocation(parentView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, (int)bottom_margin);
        }
    }

    class NameEditor {
        /**
         * The new name is stored as typed, keyed by device id; getView and getDisplayName read it
         * back from PeerRegistry.
         */
        private void saveName(MdgClientApi.PairingEntry pentry, Editable editable) {
            String newName = editable.toString();
            PeerRegistry.setLocalName(pentry.deviceId, newName);

            // Only the name changed: rows staged for removal stay out of the list.
            locationAdapter.notifyDataSetChanged();
        }

        /**
         * The field is prefilled with the local name, or the device name when none is stored.
         * selectAll plus requestFocus means typing replaces the whole old name.
         */
        public void showNameDialog(final MdgClientApi.PairingEntry pentry) {
            InputMethodManager im = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsEditLocationsActivity.this);
            builder.setTitle(R.string.dialog_rename_location);

            final EditText input = new EditText(SettingsEditLocationsActivity.this);
            String oldName = PeerRegistry.getLocalName(pentry.deviceId);
            if (oldName == null) {
                oldName = pentry.deviceName;
            }
            input.setText(oldName);
            builder.setView(input);

            builder.setNegativeButton(R.string.cancel, null);
            builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    saveName(pentry, input.getText());
                }
            });

            input.selectAll();
            input.requestFocus();

            AlertDialog dialog = builder.create();
            // Asks for the soft keyboard to be visible as soon as the dialog opens.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

            dialog.show();

            // Styling is applied after show, because the dialog's views are only built once it is
            // shown.
            TextFormatter.applyDialogTextStyle(dialog, getResources());
        }
    }

    /**
     * Rows render each entry's display name, with a marker appended for the currently selected
     * peer.
     */
    public class LocationAdapter extends ArrayAdapter {

        private final ArrayList locations;

        public LocationAdapter(ArrayList entries) {
            super(SettingsEditLocationsActivity.this, R.layout.location_list_item, entries);
            // Sorts the passed list in place, case-insensitively by display name, before keeping a
            // reference to it in locations.
            Collections.sort(entries, new Comparator<MdgClientApi.PairingEntry>() {

                @Override
                public int compare(MdgClientApi.PairingEntry pairingEntry, MdgClientApi.PairingEntry pairingEntry2) {
                    String t1 = getDisplayName(pairingEntry);
                    String t2 = getDisplayName(pairingEntry2);
                    return t1.compareToIgnoreCase(t2);
                }
            });
            locations = entries;
        }

        private String getDisplayName(MdgClientApi.PairingEntry pentry) {
            String name = PeerRegistry.getLocalName(pentry.deviceId);

            if (name == null) {
                name = pentry.deviceName;
            }

            return name;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            MdgClientApi.PairingEntry pentry = (MdgClientApi.PairingEntry)locations.get(position);
            String deviceID = PeerController.getSelectedPeerId();

            View view = inflater.inflate(R.layout.location_list_item, parent, false);
            TextView tv = (TextView)view.findViewById(R.id.location_name);
            String name = PeerRegistry.getLocalName(pentry.deviceId);
            if (name == null) {
                name = pentry.deviceName;
            }

            // deviceID may be null when no peer is selected; equals(null) is then false and no
            // marker is added.
            if (pentry.deviceId.equals(deviceID)) {
                name = name + " " + getResources().getString(R.string.location_text_selected);
            }
            tv.setText(name);

            return view;
        }
    }

    /**
     * Undoes a pending removal: the staged list is emptied and the rows are reloaded from
     * PeerController, where the staged pairings still exist.
     */
    private class ClearSelectionListener implements android.view.View.OnClickListener {
        @Override
        public void onClick(View view) {
            selectedLocations.clear();

            reloadLocations();

            if (selectionPopup.popup.isShowing()) {
                selectionPopup.popup.dismiss();
            }
        }
    }

    /**
     * Static so the timer task holds only the given Context, not the adapter or other activity
     * fields.
     */
    private static class RemoveTimeoutListener implements ControllerRequest.Callback {

        private Timer timeoutTimer;


        RemoveTimeoutListener(final Context ctx, long timeOutMs) {

            // The timer starts when the listener is constructed. If onResult is not called within
            // timeOutMs, it launches an alert activity with the failure title and message
            // resources.
            timeoutTimer = new Timer("RemovePeerTimeoutTimer");
            timeoutTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    Intent intent = new Intent(ctx, AlertDialogActivity.class);
                    intent.putExtra("AlertDialogActivity.TITLE_RES", R.string.delete_peer_fail_title);
                    intent.putExtra("AlertDialogActivity.MESSAGE_RES", R.string.delete_peer_fail_message);
                    ctx.startActivity(intent);
                }
            }, timeOutMs);
        }


        @Override
        public void onResult(ControllerRequest request, ControllerResponse response) {
            // cancel timeout if response is received
            timeoutTimer.cancel();

            HomeState.getInstance().handleResponseSafely(response);

        }
    }
}
