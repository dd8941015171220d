package app.tasks;

final class SynchronizedCallbackRunnable implements Runnable {

    final CallbackHolder owner;

    SynchronizedCallbackRunnable(CallbackHolder owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // The null check and the call share the holder's lock, so other code holding it cannot
        // interleave.
        synchronized (CallbackHolder.getLock(owner)) {
            if (CallbackHolder.getCallback(owner) != null) {
                CallbackHolder.getCallback(owner).onCanceled();
            }
        }
    }

}
