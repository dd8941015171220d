package app.climate;

import java.util.Comparator;
import java.util.Date;

/**
 * An alarm reported by the controller. title, message, details and source hold the JSON fields
 * room, node, descriptionTextId and titleTextId; dismissed is a local flag of the status screen.
 */
public class Alert {

    /**
     * The names equal the controller's "level" values.
     */
    public enum Severity {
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
            return Integer.compare(rank(a.severity), rank(b.severity));
        }

        private int rank(Severity severity) {
            return severity == null ? Severity.values().length : severity.ordinal();
        }
    };

    private int code;
    private boolean acknowledged;
    private boolean dismissed;
    private Date timestamp;
    private Severity severity;
    private String title;
    private String message;
    private String details;
    private String source;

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

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
