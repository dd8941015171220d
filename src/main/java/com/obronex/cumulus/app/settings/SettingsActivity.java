package com.obronex.cumulus.app.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obronex.cumulus.R;
import com.obronex.cumulus.app.systemdebug.SystemDebugActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Top-level settings list. Rows are identified only by their title resource id, and click handling
 * dispatches on that id.
 */
public class SettingsActivity extends Activity {
    public static final int UNSET_ID = 0;
    // Set while another screen is being opened, so further clicks are ignored until resumed.
    private boolean navigating = false;

    /**
     * Two view types: 0 for headers and 1 for entries, matching getViewTypeCount.
     */
    public class SettingsAdapter extends ArrayAdapter {
        private final int headerViewType = 0;
        private final ArrayList items;
        private final int itemViewType = 1;

        public int getViewTypeCount() {
            return 2;
        }

        public SettingsAdapter(ArrayList arrayList) {
            super(SettingsActivity.this, R.layout.row_settings_entry, arrayList);
            this.items = arrayList;
        }

        public int getItemViewType(int i) {
            return SettingItem.isHeader((SettingItem) getItem(i)) ? 0 : 1;
        }

        public View getView(int i, View view, ViewGroup viewGroup) {
            StringBuilder sb = new StringBuilder();
            sb.append("getView: ");
            sb.append(i);
            LayoutInflater layoutInflater = (LayoutInflater) SettingsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            SettingItem settingItem = (SettingItem) this.items.get(i);
            int itemViewType2 = getItemViewType(i);
            // The layout is chosen by view type, header or entry. Both layouts must contain the
            // title TextView looked up below.
            if (itemViewType2 != 0) {
                if (itemViewType2 == 1) {
                    view = layoutInflater.inflate(R.layout.row_settings_entry, viewGroup, false);
                }
            } else {
                view = layoutInflater.inflate(R.layout.row_section_header, viewGroup, false);
            }
            ((TextView) view.findViewById(R.id.row_title)).setText(SettingItem.getTitleResId(settingItem));
            return view;
        }
    }

    static class SettingItem {
        private boolean header;
        private int titleResId;

        static boolean isHeader(SettingItem settingItem) {
            return settingItem.header;
        }

        static int getTitleResId(SettingItem settingItem) {
            return settingItem.titleResId;
        }

        SettingItem(boolean z, int i) {
            this.titleResId = i;
            this.header = z;
        }
    }

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_settings);
        setTitle(R.string.title_settings);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        ListView listView = (ListView) findViewById(R.id.settings_list);
        ArrayList arrayList = new ArrayList();
        // Rows appear in this order. A header row is told apart from an entry only by its flag,
        // not by its title id.
        arrayList.add(new SettingItem(true, R.string.settings_header_locations));
        arrayList.add(new SettingItem(false, R.string.settings_edit_locations));
        arrayList.add(new SettingItem(false, R.string.settings_add_location));
        arrayList.add(new SettingItem(true, R.string.settings_header_temperature));
        arrayList.add(new SettingItem(false, R.string.settings_vacation_temperature));
        arrayList.add(new SettingItem(true, R.string.settings_header_notifications));
        arrayList.add(new SettingItem(false, R.string.notifications_all));
        arrayList.add(new SettingItem(true, R.string.settings_header_system));
        arrayList.add(new SettingItem(false, R.string.settings_system));
        arrayList.add(new SettingItem(false, R.string.settings_eula));
        arrayList.add(new SettingItem(false, R.string.settings_terms));
        final SettingsAdapter adapter = new SettingsAdapter(arrayList);
        listView.setAdapter(adapter);
        AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
                // Clicks arriving while another screen is opening are dropped, so a double tap
                // cannot start two activities.
                if (!SettingsActivity.this.navigating) {
                    SettingItem settingItem = (SettingItem) adapter.getItem(i);
                    if (SettingItem.getTitleResId(settingItem) == R.string.settings_add_location) {
                        // This entry also finishes Settings, so back from adding a location does
                        // not return here. The flag is never cleared before this activity ends.
                        SettingsActivity.this.navigating = true;
                        Intent intent = new Intent(SettingsActivity.this, AddNewLocationActivity.class);
                        SettingsActivity.this.startActivity(intent);
                        SettingsActivity.this.finish();
                    } else if (SettingItem.getTitleResId(settingItem) == R.string.settings_edit_locations) {
                        SettingsActivity.this.navigating = true;
                        Intent intent2 = new Intent(SettingsActivity.this, SettingsEditLocationsActivity.class);
                        SettingsActivity.this.startActivity(intent2);
                    } else if (SettingItem.getTitleResId(settingItem) == R.string.settings_vacation_temperature) {
                        SettingsActivity.this.navigating = true;
                        Intent intent3 = new Intent(SettingsActivity.this, SettingsEditTemperatureActivity.class);
                        intent3.putExtra("temperature", "vacation");
                        SettingsActivity.this.startActivity(intent3);
                    } else if (SettingItem.getTitleResId(settingItem) == R.string.settings_system) {
                        SettingsActivity.this.navigating = true;
                        Intent intent4 = new Intent(SettingsActivity.this, SystemDebugActivity.class);
                        SettingsActivity.this.startActivity(intent4);
                    } else if (SettingItem.getTitleResId(settingItem) == R.string.settings_eula) {
                        SettingsActivity.this.navigating = true;
                        Intent intent5 = new Intent(SettingsActivity.this, DisplayEulaActivity.class);
                        SettingsActivity.this.startActivity(intent5);
                    } else if (SettingItem.getTitleResId(settingItem) == R.string.settings_terms) {
                        SettingsActivity.this.navigating = true;
                        // Uses the device language when it is in the supported list and otherwise
                        // falls back to "en". For example, "ja" becomes "en".
                        String language = Locale.getDefault().getLanguage();
                        String[] strArr = {"cs", "da", "nl", "en", "et", "fi", "fr", "de", "it", "lt", "nb", "pl", "es", "sv", "tr", "uk"};
                        if (!Arrays.asList(strArr).contains(language)) {
                            language = "en";
                        }
                        // Opens the terms page in an external viewer. The flag is cleared when
                        // this screen resumes.
                        Intent intent6 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://terms.vendor.example/TermsAndConditions?culture=" + language + "&appId=YOUR_APP_ID"));
                        SettingsActivity.this.startActivity(intent6);
                    } else if (SettingItem.getTitleResId(settingItem) == R.string.notifications_all) {
                        SettingsActivity.this.navigating = true;
                        Intent intent7 = new Intent(SettingsActivity.this, NotificationsSettingsActivity.class);
                        SettingsActivity.this.startActivity(intent7);
                    }
                }
            }
        };
        listView.setOnItemClickListener(clickListener);
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only this item id closes the screen. Every other item gets the default handling.
        if (menuItem.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        finish();
        return true;
    }

    protected void onResume() {
        super.onResume();
        // Clicks are accepted again once this screen is visible, including after returning from a
        // launched screen.
        this.navigating = false;
    }
}
