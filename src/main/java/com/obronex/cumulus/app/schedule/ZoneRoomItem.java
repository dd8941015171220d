package com.obronex.cumulus.app.schedule;

import app.climate.Room;

import java.util.Comparator;
import java.util.List;

/**
 * One row of ZoneRoomAdapter. Each constructor sets exactly one of zone, room or rooms; the other
 * two stay null.
 */
class ZoneRoomItem {
    // "Living" first, then each zone header followed by its rooms, rooms of a zone ordered by priority.
    public static final Comparator comparator = new Comparator() {
        public int compare(Object obj, Object obj2) {
            return compareItems((ZoneRoomItem) obj, (ZoneRoomItem) obj2);
        }

        public int compareItems(ZoneRoomItem zoneRoomItem, ZoneRoomItem zoneRoomItem2) {
            int i = -1;
            // The "Living" header sorts before everything. It returns -1 even when both sides are
            // "Living".
            if (zoneRoomItem.zone == null || !"Living".equals(zoneRoomItem.zone)) {
                if (zoneRoomItem2.zone == null || !"Living".equals(zoneRoomItem2.zone)) {
                    // An item holding a rooms list sorts ahead of all others except the "Living"
                    // header.
                    if (zoneRoomItem.rooms != null) {
                        return -1;
                    }
                    if (zoneRoomItem2.rooms != null) {
                        return 1;
                    }
                    String str = zoneRoomItem.zone;
                    // Header against room compares the zone name with the room type. On a tie the
                    // header comes first, so header "Bath" precedes rooms of type "Bath".
                    if (str != null && zoneRoomItem2.zone == null) {
                        int compareTo = str.compareTo(zoneRoomItem2.room.getType());
                        if (compareTo != 0) {
                            i = compareTo;
                        }
                        return i;
                    } else if (str == null && zoneRoomItem2.zone != null) {
                        int compareTo2 = zoneRoomItem.room.getType().compareTo(zoneRoomItem2.zone);
                        return compareTo2 != 0 ? compareTo2 : 1;
                    } else if (str == null || zoneRoomItem2.zone == null) {
                        int compareTo3 = zoneRoomItem.room.getType().compareTo(zoneRoomItem2.room.getType());
                        // Rooms of the same type sort by ascending priority. Priorities 3 and 1
                        // give 2, so the priority-1 room comes first.
                        return compareTo3 == 0 ? zoneRoomItem.room.getPriority() - zoneRoomItem2.room.getPriority() : compareTo3;
                    } else {
                        // Two headers sort by name.
                        return str.compareTo(zoneRoomItem2.zone);
                    }
                }
                return 1;
            }
            return -1;
        }
    };
    Room room;
    List rooms;
    String zone;

    public String toString() {
        return "Item{zone='" + this.zone + '\'' + ", room=" + this.room + ", rooms=" + this.rooms + '}';
    }

    public ZoneRoomItem(List<Room> list) {
        this.rooms = list;
    }

    public ZoneRoomItem(Room room2) {
        this.room = room2;
    }

    public ZoneRoomItem(String str) {
        this.zone = str;
    }
}
