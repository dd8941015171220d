// Stand-in for Play services' Task; names as the app's code uses them.
package com.google.android.gms.tasks;

/**
 * A task that has already finished, with a result or an exception.
 */
public class Task<TResult> {
    private final TResult result;
    private final Exception exception;

    public Task(TResult result) {
        this.result = result;
        this.exception = null;
    }

    public Task(Exception exception) {
        this.result = null;
        this.exception = exception;
    }

    /** Tells the listener at once, on the calling thread, as the task has finished. */
    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public Exception getException() {
        return exception;
    }

    public TResult getResult() {
        // A failed task gives null here, whereas the Play services Task throws.
        return result;
    }
}
