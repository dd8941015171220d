/*
 * Plain bean for one controller alarm, filled through its setters and sorted by ORDERING. The
 * comparator ranks alerts by the declaration order of Severity: Error 0, Warning 1, Notice 2, and
 * null 3. Reordering the enum constants therefore changes how alerts are sorted.
 */
package app.climate;

import java.util.Comparator;
import java.util.Date;

/**
 * An alarm reported by the controller. room, node, descriptionTextId and titleTextId hold the
 * JSON fields of those names; dismissed is a local flag of the status screen.
 */
public class Alert {

    /**
     * The names equal the controller's "level" values.
     */
    public enum Severity {
        /**
         * The declaration order here is the sort order that ORDERING uses.
         */
        Error,
        Warning,
        Notice
    }

    /**
     * Groups alerts by severity, errors first; alerts without a severity come last.
     */
    public static final Comparator<Alert> ORDERING = new Comparator<Alert>() {
        @Override
        public int compare(Alert a, Alert b) {
            // Only severity is compared, so alerts of equal rank compare equal, and a stable sort
            // such as Collections.sort keeps their incoming order.
            return Integer.compare(rank(a.severity), rank(b.severity));
        }

        private int rank(Severity severity) {
            // values().length is 3, one past the last ordinal, which puts alerts with a null
            // severity after Notice.
            return severity == null ? Severity.values().length : severity.ordinal();
        }
    };

    private int code;
    private boolean acknowledged;
    private boolean dismissed;
    /**
     * May be null; nothing in this class sets a default.
     */
    private Date timestamp;
    private Severity severity;
    private String room;
    private String node;
    private String descriptionTextId;
    private String titleTextId;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public void setAcknowledged(boolean acknowledged) {
        this.acknowledged = acknowledged;
    }

    public boolean isDismissed() {
        return dismissed;
    }

    public void setDismissed(boolean dismissed) {
        this.dismissed = dismissed;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public Severity getSeverity() {
        return severity;
    }

    public void setSeverity(Severity severity) {
        this.severity = severity;
    }

    public String getRoom() {
        return room;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    public String getNode() {
        return node;
    }

    public void setNode(String node) {
        this.node = node;
    }

    public String getDescriptionTextId() {
        return descriptionTextId;
    }

    public void setDescriptionTextId(String descriptionTextId) {
        this.descriptionTextId = descriptionTextId;
    }

    public String getTitleTextId() {
        return titleTextId;
    }

    public void setTitleTextId(String titleTextId) {
        this.titleTextId = titleTextId;
    }
}
