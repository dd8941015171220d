/*
 * Adapter that turns a list of NotificationItem into rows. It uses two view types, so header views
 * and normal rows are never recycled into each other. onItemAction gives setting items radio
 * behaviour by leaving only the chosen one checked. The simulation switch writes its state back
 * into its item and tells that item's listener, with the row position as the id. The adapter keeps
 * its own copy of the list, which setItems replaces.
 */
package ui.notifications;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.obronex.cumulus.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists NotificationItems: headers get a section header row, the other items the given row
 * layout, which shows a radio mark for settings and a switch for the activity simulation. Setting
 * items behave as one radio group.
 */
public class NotificationRowAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final int rowLayout;
    private List<NotificationItem> items;

    public NotificationRowAdapter(Context context, List items, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.rowLayout = rowLayout;
        // The list is copied, so later changes to the caller's list are not seen. Its elements
        // must be NotificationItems, or reading them throws ClassCastException.
        this.items = new ArrayList<NotificationItem>(items);
    }

    public void setItems(List items) {
        this.items = new ArrayList<NotificationItem>(items);
        notifyDataSetChanged();
    }

    /**
     * A chosen setting item becomes the only checked setting item.
     */
    public void onItemAction(int position, ItemType type) {
        // Headers, information rows and switches are ignored here.
        if (type != ItemType.ITEM_SETTING) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            NotificationItem item = items.get(i);
            if (item.getType() == ItemType.ITEM_SETTING) {
                // Example: with settings at positions 1, 2 and 3, choosing 2 checks 2 and unchecks
                // 1 and 3. Rows of other types are left alone.
                item.setChecked(i == position);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // View type 0 is the section header; type 1 covers every other kind.
        return items.get(position).getType() == ItemType.HEADER ? 0 : 1;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Disabled items, headers included unless built enabled, do not react to clicks.
        return items.get(position).isClickable();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final NotificationItem item = items.get(position);

        if (item.getType() == ItemType.HEADER) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.listitem_section_header, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.header)).setText(item.getTitleResId());
            return convertView;
        }

        if (convertView == null) {
            convertView = inflater.inflate(rowLayout, parent, false);
        }
        TextView title = (TextView) convertView.findViewById(R.id.row_title);
        CompoundButton check = (CompoundButton) convertView.findViewById(R.id.row_check);
        CompoundButton toggle = (CompoundButton) convertView.findViewById(R.id.row_switch);

        title.setText(item.getTitleResId());
        title.setEnabled(item.isClickable());
        // Information rows are plain text, shown faded.
        title.setAlpha(item.getType() == ItemType.INFORMATION ? 0.6f : 1f);

        // Radio marks show only on setting rows, but their state and enabled flag are set on every
        // bind, so recycled rows stay consistent.
        check.setVisibility(item.getType() == ItemType.ITEM_SETTING ? View.VISIBLE : View.GONE);
        check.setChecked(item.isChecked());
        check.setEnabled(item.isClickable());

        // The old listener is removed first, so restoring the state of a recycled row fires nothing.
        toggle.setOnCheckedChangeListener(null);
        toggle.setVisibility(item.getType() == ItemType.ITEM_MANUAL_ACTIVITY_SIMULATION ? View.VISIBLE : View.GONE);
        toggle.setChecked(item.isChecked());
        toggle.setEnabled(item.isClickable());
        // The listener captures this bind's item and position. Rebinding replaces it, so a
        // recycled switch never reports to an old item.
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Storing the state in the item keeps it when the row scrolls away and is rebuilt.
                item.setChecked(isChecked);
                if (item.getManualActivityListener() != null) {
                    item.getManualActivityListener().onManualActivityChanged(position, isChecked);
                }
            }
        });

        return convertView;
    }
}
