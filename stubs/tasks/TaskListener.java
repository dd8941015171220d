// Stand-in for Play services' OnCompleteListener; names as the app's code uses them.
package tasks;

/**
 * Told when a {@link TaskResult} has finished.
 */
public interface TaskListener {
    void onComplete(TaskResult task);
}
