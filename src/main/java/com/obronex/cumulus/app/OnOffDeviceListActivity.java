/*
 * Lists the home's on/off devices, which are Zone objects read from HomeState, and shows each
 * one's name and power state. A ViewFlipper shows the list, or its second child when there are no
 * devices. Tapping a row opens OnOffDeviceActivity for that device, and an OK result re-reads the
 * list. The activity listens to HomeState only between onResume and onPause, and finishes on
 * resume if the world is not loaded. onCreate calls onUpdate directly, so the list is filled
 * before any HomeState event arrives.
 */
package com.obronex.cumulus.app;

import app.climate.HomeState;
import app.climate.Zone;

import com.obronex.cumulus.R;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.List;

public class OnOffDeviceListActivity extends Activity
                                  implements AdapterView.OnItemClickListener,
                                             HomeState.Listener
{
    /**
     * Adapter created in onCreate; every refresh passes through replaceItems so the same instance
     * stays bound to the ListView.
     */
    private OnOffDeviceAdapter adapter;
    /**
     * Child 0 holds the device list and child 1 is the view shown when the list is empty.
     */
    private ViewFlipper        flipper;


    //
    // Activity overrides
    //

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results leave the list as it is.
        if (resultCode != RESULT_OK)
            return;

        switch (requestCode)
        {
            // On/Off device activity finished with OK
            case 2:
                // Request code 2 is the one onItemClick passes to startActivityForResult. The list
                // is re-read here because the HomeState listener is removed in onPause, and
                // onResume does not refresh it, so updates made while the device screen was open
                // are not delivered otherwise.
                replaceItems(adapter, HomeState.getInstance().getOnOffDevices());
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_on_off_devices);

        // getActionBar() can be null for themes without an action bar, so the setup is skipped
        // then.
        if (getActionBar() != null)
        {
            getActionBar().setHomeButtonEnabled(true);
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setTitle(R.string.ondevice_activity_title);
        }

        // Model-objects
        adapter = new OnOffDeviceAdapter();

        // UI-references
        flipper = (ViewFlipper) findViewById(R.id.root);
        ListView listView = (ListView) findViewById(R.id.list);

        // UI-bindings
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);

        // Homestate fill
        onUpdate(HomeState.Listener.UpdateType.OnOffDevices);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Get on/off device
        Zone item = (Zone) adapter.getItem(position);

        // Launch On/Off device activity to handle clicked on/off device
        Intent intent = new Intent(this, OnOffDeviceActivity.class);
        // OnOffDeviceActivity is told which device to show only by its Zone id under the "item_id"
        // key.
        intent.putExtra("item_id", item.getId());
        startActivityForResult(intent, 2);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case android.R.id.home:
                // Up navigation simply closes this screen and returns to whatever started it.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Unregister home state listeners
        HomeState.getInstance().removeListener(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The listener is only registered when HomeState reports the world as loaded; otherwise
        // the screen closes without registering.
        if (HomeState.getInstance().isWorldLoaded())
        {
            // Register home state listeners
            HomeState.getInstance().addListener(this);
        }
        else
            finish();
    }

    @Override
    public void onUpdate(HomeState.Listener.UpdateType type)
    {
        // Other HomeState update types are ignored, because this screen shows only on/off devices.
        if (type != HomeState.Listener.UpdateType.OnOffDevices)
            return;

        replaceItems(adapter, HomeState.getInstance().getOnOffDevices());

        // An empty list selects child 1. For example, 0 devices gives index 1 and 3 devices give
        // index 0.
        int index = (adapter.getCount() == 0 ? 1 : 0);
        // The child is only switched when it differs from the one shown, so repeated updates do
        // not reset the flipper.
        if (flipper.getDisplayedChild() != index)
            flipper.setDisplayedChild(index);
    }

    // Outside the adapter, since an inner class may not declare static methods below Java 16.
    private static void replaceItems(OnOffDeviceAdapter adapter, List items) { adapter.setItems(items); }


    //
    // Classes
    //

    private class OnOffDeviceAdapter extends BaseAdapter
    {
        private List items = new ArrayList();
        private final LayoutInflater inflater =
                      (LayoutInflater) CumulusApplication.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        //
        // Private methods
        //

        private void setItems(List items)
        {
            // The given list is kept as it is, with no copy, and getCount and getItem read from it
            // until the next setItems.
            this.items = items;
            notifyDataSetChanged();
        }

        //
        // Adapter methods (@override)
        //

        @Override
        public int getCount() { return items.size(); }

        @Override
        public Object getItem(int position) { return items.get(position); }

        /**
         * Row ids are just positions, so they do not follow a device when the list order changes.
         */
        @Override
        public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            OnOffDeviceViewHolder holder;
            // A new row is inflated only when there is no recycled view; recycled rows reuse the
            // holder stored in their tag, which avoids repeated findViewById calls.
            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.listitem2_ondevice, parent, false);

                holder = new OnOffDeviceViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.subtitle = (TextView) convertView.findViewById(R.id.subtitle);

                convertView.setTag(holder);
            }
            else
                holder = (OnOffDeviceViewHolder) convertView.getTag();

            Zone item = (Zone) getItem(position);
            if (item != null)
            {
                // The subtitle starts as the on or off string. A device in Schedule mode gets the
                // scheduled string in front, so Power On in Schedule mode shows "<scheduled>
                // (<on>)".
                String status = getResources().getString(item.getPower() == Zone.Power.On ? R.string.status_title_on : R.string.status_title_off);
                if (item.getControlMode() == Zone.ControlMode.Schedule)
                    status = String.format("%s (%s)", getResources().getString(R.string.state_title_scheduled), status);

                holder.title.setText(item.getName());
                holder.subtitle.setText(status);
            }

            return convertView;
        }
    }

    /**
     * Static holder that keeps the two TextViews of one row, attached to the row view by setTag.
     */
    private static class OnOffDeviceViewHolder
    {
        TextView title;
        TextView subtitle;
    }
}
