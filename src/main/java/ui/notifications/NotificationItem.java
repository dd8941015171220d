/*
 * A plain row model for NotificationRowAdapter. Everything is fixed at construction except
 * checked, which only classes in this package can change. The adapter changes it when a setting is
 * chosen or the switch is flipped. The shorter constructors fill in an unchecked, enabled,
 * non-immediate item with no listener.
 */
package ui.notifications;

/**
 * One row of a NotificationRowAdapter list: a header, an information text, a radio-like setting or
 * the activity simulation switch. The title is a string resource id.
 */
public class NotificationItem {
    private final ItemType type;
    private final int titleResId;
    /**
     * Mutable so that the adapter can move the radio mark and record the switch state; the other
     * fields never change.
     */
    private boolean checked;
    private final boolean enabled;
    private final boolean immediate;
    private final ManualActivityListener manualActivityListener;

    public NotificationItem(ItemType type, int titleResId) {
        // Unchecked by default.
        this(type, titleResId, false);
    }

    public NotificationItem(ItemType type, int titleResId, boolean checked) {
        // Enabled and not immediate by default.
        this(type, titleResId, checked, true, false);
    }

    /**
     * A disabled item is shown greyed and is not clickable. An immediate item asks its screen to
     * act at once when chosen.
     */
    public NotificationItem(ItemType type, int titleResId, boolean checked, boolean enabled, boolean immediate) {
        this(type, titleResId, checked, enabled, immediate, null);
    }

    /**
     * The listener is used only by the switch of simulation rows; it may be null.
     */
    public NotificationItem(ItemType type, int titleResId, boolean checked, boolean enabled, boolean immediate,
                            ManualActivityListener manualActivityListener) {
        this.type = type;
        this.titleResId = titleResId;
        this.checked = checked;
        this.enabled = enabled;
        this.immediate = immediate;
        this.manualActivityListener = manualActivityListener;
    }

    public ItemType getType() {
        return type;
    }

    public int getTitleResId() {
        return titleResId;
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * Package-private: only the adapter updates the state.
     */
    void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * Clickability is the enabled flag given to the constructor.
     */
    public boolean isClickable() {
        return enabled;
    }

    public boolean isImmediate() {
        return immediate;
    }

    ManualActivityListener getManualActivityListener() {
        return manualActivityListener;
    }
}
