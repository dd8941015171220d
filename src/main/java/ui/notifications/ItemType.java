/*
 * Row kinds of the notification list. The adapter gives HEADER its own view type; all other kinds
 * share one row layout.
 */
package ui.notifications;

/**
 * The kinds of rows in a NotificationRowAdapter list.
 */
public enum ItemType {
    HEADER,
    INFORMATION,
    ITEM_SETTING,
    ITEM_MANUAL_ACTIVITY_SIMULATION
}
