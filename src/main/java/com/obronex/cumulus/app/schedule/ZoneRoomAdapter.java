/*
 * Turns the rooms held by HomeState into a flat, sorted list of zone header rows and room rows for
 * a list view. refresh() copies the rooms, wraps each one in a ZoneRoomItem and adds one header
 * per distinct room type plus fixed "Living" and "None" headers. It then sorts everything with
 * ZoneRoomItem.comparator and replaces the adapter contents. getItemViewType and getView pick the
 * row kind from whichever field of an item is set.
 */
package com.obronex.cumulus.app.schedule;

import app.climate.HomeState;
import app.climate.Room;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obronex.cumulus.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

class ZoneRoomAdapter extends ArrayAdapter {
    private final int emptyViewType;
    private final LayoutInflater inflater;
    private final int roomViewType;
    private final int zoneViewType;

    /**
     * Copies only id, type, priority and name, the fields the rows and the comparator read.
     */
    private Room copyRoom(Room room) {
        Room copy = new Room(room.getId());
        copy.setType(room.getType());
        copy.setPriority(room.getPriority());
        copy.setName(room.getName());
        return copy;
    }

    /**
     * A new row is inflated on every call and convertView is not reused; only the room name is
     * shown.
     */
    private View inflateRoomView(Room room, View convertView, ViewGroup parent) {
        View row = this.inflater.inflate(R.layout.row_zone_room, parent, false);
        ((TextView) row.findViewById(R.id.row_title)).setText(room.getName());
        return row;
    }

    /**
     * "Living" and "None" get localized titles, and any other zone is shown as the raw type
     * string.
     */
    private View inflateZoneView(String zone, View convertView, ViewGroup parent) {
        View row = this.inflater.inflate(R.layout.row_section_header, parent, false);
        TextView textView = (TextView) row.findViewById(R.id.row_title);
        if ("Living".equals(zone)) {
            textView.setText(textView.getResources().getString(R.string.zone_title_living));
        } else if ("None".equals(zone)) {
            textView.setText(textView.getResources().getString(R.string.zone_title_none));
        } else {
            textView.setText(zone);
        }
        row.setEnabled(false);
        return row;
    }

    /**
     * The list starts empty, so nothing shows until refresh() runs. The type ids 0, 1 and 2 must
     * stay below getViewTypeCount().
     */
    public ZoneRoomAdapter(Context context) {
        super(context, R.layout.row_zone_room, new ArrayList());
        this.zoneViewType = 0;
        this.roomViewType = 1;
        this.emptyViewType = 2;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private List copyRooms(List list) {
        ArrayList copies = new ArrayList();
        for (Room room : (List<Room>) list) {
            copies.add(copyRoom(room));
        }
        return copies;
    }

    /**
     * The "Living" and "None" headers are present even for a null or empty list. Each further room
     * type gets one header, found by a linear scan of the headers so far. For example, types
     * Bedroom, Bedroom, Living give the headers Living, None, Bedroom.
     */
    private Collection collectZones(List<Room> list) {
        ArrayList headers = new ArrayList();
        headers.add(new ZoneRoomItem("Living"));
        headers.add(new ZoneRoomItem("None"));
        if (list != null) {
            for (Room room : list) {
                boolean hasHeader = false;
                Iterator it = headers.iterator();
                while (it.hasNext()) {
                    String zone = ((ZoneRoomItem) it.next()).zone;
                    if (zone != null && zone.equals(room.getType())) {
                        hasHeader = true;
                    }
                }
                if (!hasHeader) {
                    headers.add(new ZoneRoomItem(room.getType()));
                }
            }
        }
        return headers;
    }

    private Collection wrapRooms(List<Room> list) {
        ArrayList items = new ArrayList();
        if (list != null) {
            for (Room room : list) {
                items.add(new ZoneRoomItem(room));
            }
        }
        return items;
    }

    public void refresh() {
        ArrayList items = new ArrayList();
        // The rooms are snapshotted into a new list and then copied one by one, so the adapter
        // holds its own Room objects.
        List rooms = copyRooms(new ArrayList(HomeState.getInstance().getRooms()));
        items.addAll(wrapRooms(rooms));
        items.addAll(collectZones(rooms));
        // Sorting runs only after rooms and headers are merged, because the comparator places each
        // header relative to room items by type.
        Collections.sort(items, ZoneRoomItem.comparator);
        // ArrayAdapter's clear() and addAll() notify the list by default, so the view redraws with
        // the new items.
        clear();
        addAll(items);
    }

    /**
     * The zone field wins over the room field. An item with neither gets the third type, and
     * getView returns null for it.
     */
    public int getItemViewType(int position) {
        return ((ZoneRoomItem) getItem(position)).zone != null ? this.zoneViewType : ((ZoneRoomItem) getItem(position)).room != null ? this.roomViewType : this.emptyViewType;
    }

    public int getViewTypeCount() {
        return 3;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ZoneRoomItem zoneRoomItem = (ZoneRoomItem) getItem(position);
        String zone = zoneRoomItem.zone;
        if (zone != null) {
            return inflateZoneView(zone, convertView, parent);
        }
        Room room = zoneRoomItem.room;
        return room != null ? inflateRoomView(room, convertView, parent) : null;
    }
}
