package ui.notifications;

/**
 * Told when the switch of an ITEM_MANUAL_ACTIVITY_SIMULATION row is turned on or off.
 */
public interface ManualActivityListener {

    /**
     * itemId is the row's position in the adapter.
     */
    void onManualActivityChanged(int itemId, boolean enabled);
}
