/*
 * Lets the user choose a notification level (errors, warnings or all) from a list. onCreate builds
 * the rows and checks the one matching the level stored under "notification_alarm_level". Tapping
 * an unchecked level row registers that level with DeviceApi, together with the stored token and
 * the client name. The level is then saved in the shared preferences from CumulusApplication and
 * the adapter is told of the change.
 */
package com.obronex.cumulus.app.settings;

import app.comm.DeviceApi;
import app.comm.PeerController;

import ui.notifications.NotificationItem;
import ui.notifications.NotificationRowAdapter;
import ui.notifications.ItemType;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obronex.cumulus.R;
import com.obronex.cumulus.app.CumulusApplication;

import java.util.ArrayList;

public class NotificationsSettingsActivity extends Activity {
    /**
     * Obtained when the instance is constructed, before onCreate runs.
     */
    SharedPreferences preferences = CumulusApplication.getPreferences();

    /**
     * Maps the title resource of a level row to the level string that is registered and stored.
     * Any id other than the three level titles gives "none".
     */
    private String levelForItem(int titleResId) {
        if (titleResId != R.string.notifications_all) {
            return titleResId != R.string.notifications_errors ? titleResId != R.string.notifications_warnings ? "none" : "warnings" : "errors";
        }
        return "all";
    }

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_notifications_settings);
        setTitle(R.string.settings_header_notifications);
        // Guarded because getActionBar() returns null when the theme has no action bar.
        if (getActionBar() != null) {
            getActionBar().setHomeButtonEnabled(true);
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        final ListView listView = (ListView) findViewById(R.id.notifications_list);
        // Defaults to "all" when nothing is stored, so the "all" row starts checked. A stored
        // value matching none of the three strings, such as "none", leaves no row checked.
        String storedLevel = this.preferences.getString("notification_alarm_level", "all");
        ArrayList items = new ArrayList();
        // Row order is one header, the three selectable levels, then three information rows.
        // Clicks look items up by position in the adapter.
        items.add(new NotificationItem(ItemType.HEADER, R.string.notifications_level_header));
        items.add(new NotificationItem(ItemType.ITEM_SETTING, R.string.notifications_errors, storedLevel.equals("errors")));
        items.add(new NotificationItem(ItemType.ITEM_SETTING, R.string.notifications_warnings, storedLevel.equals("warnings")));
        items.add(new NotificationItem(ItemType.ITEM_SETTING, R.string.notifications_all, storedLevel.equals("all")));
        items.add(new NotificationItem(ItemType.INFORMATION, R.string.notifications_info_errors));
        items.add(new NotificationItem(ItemType.INFORMATION, R.string.notifications_info_warnings));
        items.add(new NotificationItem(ItemType.INFORMATION, R.string.notifications_info_all));
        final NotificationRowAdapter notificationRowAdapter = new NotificationRowAdapter(this, items, R.layout.row_generic_activity_label);
        listView.setAdapter(notificationRowAdapter);
        AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NotificationItem notificationItem = (NotificationItem) notificationRowAdapter.getItem(position);
                // Headers, information rows and the row already checked are ignored, so tapping
                // the current level again sends nothing.
                if (notificationItem != null && notificationItem.getType() == ItemType.ITEM_SETTING && !notificationItem.isChecked()) {
                    String clientName = PeerController.getClientName();
                    String token = NotificationsSettingsActivity.this.preferences.getString("notification_gcm_token", "");
                    String level = NotificationsSettingsActivity.this.levelForItem(notificationItem.getTitleResId());
                    // Registration is sent first; the stored level is rewritten afterwards, and
                    // only when it differs.
                    DeviceApi.registerNotifications(token, clientName, level);
                    if (!NotificationsSettingsActivity.this.preferences.getString("notification_alarm_level", "all").equals(level)) {
                        NotificationsSettingsActivity.this.preferences.edit().putString("notification_alarm_level", level).apply();
                    }
                    // The adapter is informed last, after registration and storage.
                    notificationRowAdapter.onItemAction(position, notificationItem.getType());
                }
            }
        };
        listView.setOnItemClickListener(clickListener);
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        finish();
        return true;
    }
}
