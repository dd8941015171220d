/*
 * One callback with no arguments or result.
 */
package app.comm;

/**
 * A task that SyncScheduler runs on each synchronization round.
 */
public interface RefreshTarget {
    void onRefresh();
}
