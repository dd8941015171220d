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

/**
 * Shows zone header rows and room rows in one flat list. Each element is a ZoneRoomItem that holds
 * either a zone name or a room.
 */
class ZoneRoomAdapter extends ArrayAdapter {
    private final int emptyViewType;
    private final LayoutInflater inflater;
    private final int roomViewType;
    private final int zoneViewType;

    /**
     * Builds a new Room carrying only id, type, priority and name, so the list rows never hold the
     * Room objects from HomeState.
     */
    private Room copyRoom(Room room) {
        Room room2 = new Room(room.getId());
        room2.setType(room.getType());
        room2.setPriority(room.getPriority());
        room2.setName(room.getName());
        return room2;
    }

    private View inflateRoomView(Room room, View view, ViewGroup viewGroup) {
        View inflate = this.inflater.inflate(R.layout.row_zone_room, viewGroup, false);
        ((TextView) inflate.findViewById(R.id.row_title)).setText(room.getName());
        return inflate;
    }

    private View inflateZoneView(String str, View view, ViewGroup viewGroup) {
        View inflate = this.inflater.inflate(R.layout.row_section_header, viewGroup, false);
        TextView textView = (TextView) inflate.findViewById(R.id.row_title);
        // "Living" and "None" are the two zones collectZones always adds. They show a localized
        // title; any other zone shows its raw type string.
        if ("Living".equals(str)) {
            textView.setText(textView.getResources().getString(R.string.zone_title_living));
        } else if ("None".equals(str)) {
            textView.setText(textView.getResources().getString(R.string.zone_title_none));
        } else {
            textView.setText(str);
        }
        inflate.setEnabled(false);
        return inflate;
    }

    public ZoneRoomAdapter(Context context) {
        super(context, R.layout.row_zone_room, new ArrayList());
        // View type values must stay in 0..getViewTypeCount()-1 for the list's view recycling.
        this.zoneViewType = 0;
        this.roomViewType = 1;
        this.emptyViewType = 2;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private List copyRooms(List list) {
        ArrayList arrayList = new ArrayList();
        for (Room copyRoom : (List<Room>) list) {
            arrayList.add(copyRoom(copyRoom));
        }
        return arrayList;
    }

    /**
     * Always yields the "Living" and "None" headers, even for a null or empty list. After them
     * comes one header per room type not already present. Types [Bath, Living, Bath] give Living,
     * None, Bath.
     */
    private Collection collectZones(List<Room> list) {
        ArrayList arrayList = new ArrayList();
        arrayList.add(new ZoneRoomItem("Living"));
        arrayList.add(new ZoneRoomItem("None"));
        if (list != null) {
            for (Room room : list) {
                boolean z = false;
                Iterator it = arrayList.iterator();
                while (it.hasNext()) {
                    String str = ((ZoneRoomItem) it.next()).zone;
                    // A room whose type is null matches no header. It adds an item with neither
                    // zone nor room, which getItemViewType reports as the empty type.
                    if (str != null && str.equals(room.getType())) {
                        z = true;
                    }
                }
                if (!z) {
                    arrayList.add(new ZoneRoomItem(room.getType()));
                }
            }
        }
        return arrayList;
    }

    /**
     * Gives one item per room. A null list gives none.
     */
    private Collection wrapRooms(List<Room> list) {
        ArrayList arrayList = new ArrayList();
        if (list != null) {
            for (Room zoneRoomItem : list) {
                arrayList.add(new ZoneRoomItem(zoneRoomItem));
            }
        }
        return arrayList;
    }

    public void refresh() {
        ArrayList arrayList = new ArrayList();
        // Works on a copied list of copied rooms, so later changes to HomeState do not reach these
        // rows until the next refresh.
        List copyRooms = copyRooms(new ArrayList(HomeState.getInstance().getRooms()));
        arrayList.addAll(wrapRooms(copyRooms));
        arrayList.addAll(collectZones(copyRooms));
        // Rooms and headers are added in any order; only this sort places each header ahead of its
        // rooms.
        Collections.sort(arrayList, ZoneRoomItem.comparator);
        clear();
        addAll(arrayList);
    }

    public int getItemViewType(int i) {
        // Zone wins over room. An item with neither zone nor room gets the empty type, for which
        // getView returns null.
        return ((ZoneRoomItem) getItem(i)).zone != null ? this.zoneViewType : ((ZoneRoomItem) getItem(i)).room != null ? this.roomViewType : this.emptyViewType;
    }

    public int getViewTypeCount() {
        // Must equal the number of distinct values getItemViewType can return: zone, room and
        // empty.
        return 3;
    }

    public long getItemId(int i) {
        return 0;
    }

    public View getView(int i, View view, ViewGroup viewGroup) {
        ZoneRoomItem zoneRoomItem = (ZoneRoomItem) getItem(i);
        String str = zoneRoomItem.zone;
        if (str != null) {
            return inflateZoneView(str, view, viewGroup);
        }
        Room room = zoneRoomItem.room;
        return room != null ? inflateRoomView(room, view, viewGroup) : null;
    }
}
