/*
 * Holds one entry of the zone/room list: a zone header, a single room or a list of rooms. Which
 * one depends on the constructor, and the other fields stay null. The static comparator orders
 * these entries so that each header comes before the rooms whose type equals its zone.
 */
package com.obronex.cumulus.app.schedule;

import app.climate.Room;

import java.util.Comparator;
import java.util.List;

class ZoneRoomItem {
    // "Living" first, then each zone header followed by its rooms, rooms of a zone ordered by priority.
    public static final Comparator comparator = new Comparator() {
        public int compare(Object first, Object second) {
            return compareItems((ZoneRoomItem) first, (ZoneRoomItem) second);
        }

        // The "Living" header beats everything, then items built from a room list. The remaining
        // headers and rooms are ordered by their zone or type string.
        public int compareItems(ZoneRoomItem first, ZoneRoomItem second) {
            // This default of -1 is returned when a header and a room carry the same string, so
            // the header goes first.
            int result = -1;
            if (first.zone == null || !"Living".equals(first.zone)) {
                if (second.zone == null || !"Living".equals(second.zone)) {
                    if (first.rooms != null) {
                        return -1;
                    }
                    if (second.rooms != null) {
                        return 1;
                    }
                    String firstZone = first.zone;
                    if (firstZone != null && second.zone == null) {
                        // For example, header "Bedroom" against a room of type "Bedroom" gives 0,
                        // so -1 is returned; against type "Kitchen" the result is negative.
                        int zoneToType = firstZone.compareTo(second.room.getType());
                        if (zoneToType != 0) {
                            result = zoneToType;
                        }
                        return result;
                    } else if (firstZone == null && second.zone != null) {
                        int typeToZone = first.room.getType().compareTo(second.zone);
                        // On a tie the room sorts after the header, mirroring the -1 above.
                        return typeToZone != 0 ? typeToZone : 1;
                    } else if (firstZone == null || second.zone == null) {
                        int typeOrder = first.room.getType().compareTo(second.room.getType());
                        // Rooms of the same type fall back to their priority difference:
                        // priorities 2 and 5 give -3, so the lower number comes first.
                        return typeOrder == 0 ? first.room.getPriority() - second.room.getPriority() : typeOrder;
                    } else {
                        // Two headers sort alphabetically by zone.
                        return firstZone.compareTo(second.zone);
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

    public ZoneRoomItem(List<Room> rooms) {
        this.rooms = rooms;
    }

    public ZoneRoomItem(Room room) {
        this.room = room;
    }

    public ZoneRoomItem(String zone) {
        this.zone = zone;
    }
}
