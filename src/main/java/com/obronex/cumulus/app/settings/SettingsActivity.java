/*
 * Shows the settings menu as a list of section headers and entries and opens the screen for the
 * entry tapped. onCreate builds SettingItem rows, SettingsAdapter draws headers and entries with
 * two layouts, and the click listener maps each entry's title resource id to an activity or a
 * browser intent. The navigating flag keeps repeated taps from starting a second screen: it is set
 * before each launch and cleared in onResume.
 */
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

public class SettingsActivity extends Activity {
    public static final int UNSET_ID = 0;
    // Set while another screen is being opened, so further clicks are ignored until resumed.
    private boolean navigating = false;

    /**
     * Renders SettingItem rows with two view types, 0 for headers and 1 for entries, matching
     * getViewTypeCount().
     */
    public class SettingsAdapter extends ArrayAdapter {
        private final int headerViewType = 0;
        private final ArrayList items;
        private final int itemViewType = 1;

        public int getViewTypeCount() {
            return 2;
        }

        public SettingsAdapter(ArrayList items) {
            super(SettingsActivity.this, R.layout.row_settings_entry, items);
            this.items = items;
        }

        public int getItemViewType(int position) {
            return SettingItem.isHeader((SettingItem) getItem(position)) ? 0 : 1;
        }

        /**
         * A fresh view is inflated for each position according to its view type, so the incoming
         * view is always replaced. Both layouts must contain row_title.
         */
        public View getView(int position, View view, ViewGroup parent) {
            LayoutInflater layoutInflater = (LayoutInflater) SettingsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            SettingItem settingItem = (SettingItem) this.items.get(position);
            int viewType = getItemViewType(position);
            if (viewType != 0) {
                if (viewType == 1) {
                    view = layoutInflater.inflate(R.layout.row_settings_entry, parent, false);
                }
            } else {
                view = layoutInflater.inflate(R.layout.row_section_header, parent, false);
            }
            ((TextView) view.findViewById(R.id.row_title)).setText(SettingItem.getTitleResId(settingItem));
            return view;
        }
    }

    /**
     * header chooses the row layout. titleResId is both the text shown and the key the click
     * listener matches on.
     */
    static class SettingItem {
        private boolean header;
        private int titleResId;

        static boolean isHeader(SettingItem settingItem) {
            return settingItem.header;
        }

        static int getTitleResId(SettingItem settingItem) {
            return settingItem.titleResId;
        }

        SettingItem(boolean header, int titleResId) {
            this.titleResId = titleResId;
            this.header = header;
        }
    }

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_settings);
        setTitle(R.string.title_settings);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        ListView listView = (ListView) findViewById(R.id.settings_list);
        // This order is the visible layout: each header is followed by its entries. Titles must be
        // unique, because clicks are dispatched by title id.
        ArrayList items = new ArrayList();
        items.add(new SettingItem(true, R.string.settings_header_locations));
        items.add(new SettingItem(false, R.string.settings_edit_locations));
        items.add(new SettingItem(false, R.string.settings_add_location));
        items.add(new SettingItem(true, R.string.settings_header_temperature));
        items.add(new SettingItem(false, R.string.settings_vacation_temperature));
        items.add(new SettingItem(true, R.string.settings_header_notifications));
        // The notifications entry uses the notifications_all title, and the click listener matches
        // that same id.
        items.add(new SettingItem(false, R.string.notifications_all));
        items.add(new SettingItem(true, R.string.settings_header_system));
        items.add(new SettingItem(false, R.string.settings_system));
        items.add(new SettingItem(false, R.string.settings_eula));
        items.add(new SettingItem(false, R.string.settings_terms));
        final SettingsAdapter adapter = new SettingsAdapter(items);
        listView.setAdapter(adapter);
        AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps are dropped while a launch is pending. Header rows match no branch below,
                // so tapping one does nothing and leaves the flag unset.
                if (!SettingsActivity.this.navigating) {
                    SettingItem settingItem = (SettingItem) adapter.getItem(position);
                    if (SettingItem.getTitleResId(settingItem) == R.string.settings_add_location) {
                        SettingsActivity.this.navigating = true;
                        Intent intent = new Intent(SettingsActivity.this, AddNewLocationActivity.class);
                        SettingsActivity.this.startActivity(intent);
                        // This branch also finishes the settings screen, so going back from
                        // AddNewLocationActivity does not return here.
                        SettingsActivity.this.finish();
                    } else if (SettingItem.getTitleResId(settingItem) == R.string.settings_edit_locations) {
                        SettingsActivity.this.navigating = true;
                        Intent intent = new Intent(SettingsActivity.this, SettingsEditLocationsActivity.class);
                        SettingsActivity.this.startActivity(intent);
                    } else if (SettingItem.getTitleResId(settingItem) == R.string.settings_vacation_temperature) {
                        SettingsActivity.this.navigating = true;
                        Intent intent = new Intent(SettingsActivity.this, SettingsEditTemperatureActivity.class);
                        intent.putExtra("temperature", "vacation");
                        SettingsActivity.this.startActivity(intent);
                    } else if (SettingItem.getTitleResId(settingItem) == R.string.settings_system) {
                        SettingsActivity.this.navigating = true;
                        Intent intent = new Intent(SettingsActivity.this, SystemDebugActivity.class);
                        SettingsActivity.this.startActivity(intent);
                    } else if (SettingItem.getTitleResId(settingItem) == R.string.settings_eula) {
                        SettingsActivity.this.navigating = true;
                        Intent intent = new Intent(SettingsActivity.this, DisplayEulaActivity.class);
                        SettingsActivity.this.startActivity(intent);
                    } else if (SettingItem.getTitleResId(settingItem) == R.string.settings_terms) {
                        SettingsActivity.this.navigating = true;
                        // The terms page uses the device language when it is one of the sixteen
                        // listed codes and "en" otherwise. For example, a "pt" locale gives
                        // culture=en.
                        String language = Locale.getDefault().getLanguage();
                        String[] supportedLanguages = {"cs", "da", "nl", "en", "et", "fi", "fr", "de", "it", "lt", "nb", "pl", "es", "sv", "tr", "uk"};
                        if (!Arrays.asList(supportedLanguages).contains(language)) {
                            language = "en";
                        }
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://terms.vendor.example/TermsAndConditions?culture=" + language + "&appId=YOUR_APP_ID"));
                        // The page opens through an ACTION_VIEW intent, and navigating stays true
                        // until this activity resumes.
                        SettingsActivity.this.startActivity(intent);
                    } else if (SettingItem.getTitleResId(settingItem) == R.string.notifications_all) {
                        SettingsActivity.this.navigating = true;
                        Intent intent = new Intent(SettingsActivity.this, NotificationsSettingsActivity.class);
                        SettingsActivity.this.startActivity(intent);
                    }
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

    /**
     * Clears the guard when the user comes back, so the list accepts taps again.
     */
    protected void onResume() {
        super.onResume();
        this.navigating = false;
    }
}
