package app.tasks;

import java.util.concurrent.Executor;

/**
 * Runs a continuation on the given executor, then forwards the outcome of the task it returns into
 * the completion source.
 */
final class ChainedTaskListener implements
        TaskCallback,
        ScheduleClock,
        ApiRequest,
        ChainedScheduler {

    private final Executor executor;
    private final Continuation continuation;
    private final CompletionSource completionSource;

    public ChainedTaskListener(Executor executor, Continuation continuation, CompletionSource completionSource) {
        this.executor = executor;
        this.continuation = continuation;
        this.completionSource = completionSource;
    }

    /**
     * Static accessors let ChainedTaskRunnable reach the private fields.
     */
    static Continuation getContinuation(ChainedTaskListener listener) {
        return listener.continuation;
    }

    static CompletionSource getCompletionSource(ChainedTaskListener listener) {
        return listener.completionSource;
    }

    @Override
    public final void onCanceled() {
        completionSource.setCanceled();
    }

    @Override
    public final void schedule(Task task) {
        ChainedTaskRunnable runnable = new ChainedTaskRunnable(this, task);
        this.executor.execute(runnable);
    }

    @Override
    public final void onFailure(Exception e) {
        completionSource.setException(e);
    }

    @Override
    public final void onSuccess(Object o) {
        completionSource.setResult(o);
    }

}
