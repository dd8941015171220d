package app.tasks;

final class CallableTaskRunnable implements Runnable {

    final TaskOwner owner;
    final Task task;

    CallableTaskRunnable(TaskOwner owner, Task task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public final void run() {
        // A task that is already canceled skips the callable and only marks the completion source
        // canceled.
        if (task.isCanceled()) {
            TaskOwner.getCompletionSource(owner).setCanceled();
        } else {
            Object v;
            try {
                v = TaskOwner.getCallable(owner).call(task);
            } catch (TaskException e) {
                // A TaskException whose cause is an Exception is unwrapped, so listeners see the
                // underlying error. Otherwise the wrapper itself is reported.
                if (e.getCause() instanceof Exception) {
                    TaskOwner.getCompletionSource(owner).setException((Exception) e.getCause());
                } else {
                    TaskOwner.getCompletionSource(owner).setException(e);
                }
                return;
            } catch (Exception e) {
                TaskOwner.getCompletionSource(owner).setException(e);
                return;
            }
            // Reached only when the callable returned normally, because each failure path returns
            // early.
            TaskOwner.getCompletionSource(owner).setResult(v);
        }
    }

}
