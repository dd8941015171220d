package app.tasks;

final class ChainedTaskRunnable implements Runnable {

    final ChainedTaskListener owner;
    final Task task;

    ChainedTaskRunnable(ChainedTaskListener owner, Task task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public final void run() {
        Task nt;

        try {
            nt = ChainedTaskListener.getContinuation(owner).apply(task);
        } catch (TaskException e) {
            // Unwraps the cause the same way the callable runner does. Only an Exception cause is
            // passed on; otherwise the wrapper is reported.
            if (e.getCause() instanceof Exception) {
                ChainedTaskListener.getCompletionSource(owner).setException((Exception) e.getCause());
            } else {
                ChainedTaskListener.getCompletionSource(owner).setException(e);
            }
            return;
        } catch (Exception e) {
            ChainedTaskListener.getCompletionSource(owner).setException(e);
            return;
        }

        // A null continuation result is reported as a failure through the owner rather than left
        // uncompleted.
        if (nt == null) {
            owner.onFailure(new NullPointerException("Continuation returned null"));
        } else {
            // The owner listens for all three outcomes, so whichever the next task reaches is
            // forwarded to the completion source.
            nt.addOnSuccessListener(CcConnection.executor, owner);
            nt.addOnFailureListener(CcConnection.executor, owner);
            nt.addOnCanceledListener(CcConnection.executor, owner);
        }
    }

}
