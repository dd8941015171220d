// Stand-in for Play services' Task; names as the app's code uses them.
package tasks;

/**
 * A task that has already finished, with a result or an exception.
 */
public class TaskResult {
    private final Object result;
    private final Exception exception;

    public TaskResult(Object result) {
        this.result = result;
        this.exception = null;
    }

    public TaskResult(Exception exception) {
        this.result = null;
        this.exception = exception;
    }

    /** Tells the listener at once, on the calling thread, as the task has finished. */
    public TaskResult addListener(TaskListener listener) {
        listener.onComplete(this);
        return this;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public Exception getException() {
        return exception;
    }

    public Object getResult() {
        return result;
    }
}
