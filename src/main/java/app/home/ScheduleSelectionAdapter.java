/*
 * Copies the HomeState room list once at construction, so rooms added or removed later appear only
 * in a new adapter. Checked rooms are kept in a separate selection list. getView reads that list
 * to draw each row, and each row's tap handler changes it. The subclass learns of every change
 * through setConfirmEnabled, and getSelectedItems hands out the result.
 */
package app.home;

import app.climate.HomeState;
import app.climate.Room;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.obronex.cumulus.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The checkable room list of the auto panel, one row per room of HomeState. A tap on a row checks
 * or unchecks its room, and confirming is allowed only while at least one room is checked.
 */
public abstract class ScheduleSelectionAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final List<Room> rooms;
    /**
     * Holds the checked rooms in tap order. Membership is tested with Room.equals, through
     * contains and remove.
     */
    private final List<Room> selection = new ArrayList<Room>();

    public ScheduleSelectionAdapter(LayoutInflater inflater) {
        this.inflater = inflater;
        this.rooms = new ArrayList<Room>(HomeState.getInstance().getRooms());
    }

    /**
     * Called after every tap with whether any room is checked.
     */
    protected abstract void setConfirmEnabled(boolean enabled);

    /**
     * The checked rooms, in list order.
     */
    public List getSelectedItems() {
        // Walks rooms rather than selection to get list order; with nothing checked, the result is
        // empty.
        List<Room> selected = new ArrayList<Room>();
        for (Room room : rooms) {
            if (selection.contains(room)) {
                selected.add(room);
            }
        }
        return selected;
    }

    @Override
    public int getCount() {
        return rooms.size();
    }

    @Override
    public Room getItem(int position) {
        return rooms.get(position);
    }

    @Override
    public long getItemId(int position) {
        return rooms.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row gets a new listener, which replaces the old one. Its checked state is set
        // again from selection, so nothing carries over from the room it showed before.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.schedule_select_item, parent, false);
        }
        final CheckedTextView row = (CheckedTextView) convertView;
        final Room room = getItem(position);
        row.setText(room.getName());
        row.setChecked(selection.contains(room));
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selection.contains(room)) {
                    selection.remove(room);
                } else {
                    selection.add(room);
                }
                row.setChecked(selection.contains(room));
                setConfirmEnabled(!selection.isEmpty());
            }
        });
        return convertView;
    }
}
