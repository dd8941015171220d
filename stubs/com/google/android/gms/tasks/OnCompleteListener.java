// Stand-in for Play services' OnCompleteListener; names as the app's code uses them.
package com.google.android.gms.tasks;

/**
 * Told when a {@link Task} has finished.
 */
public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
