package net.dralafen;

import W1.l_2;

import java.util.Timer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Timer task that periodically reaps the cache.
 */
public class RecordReaper extends CacheReaper {
    
    static Logger logger = Logger.getLogger(RecordReaper.class.getName());

    public RecordReaper(l_2 cache) {
        super(cache);
    }

    @Override
    public String describe() {
        return "RecordReaper(" + (this.getCache() != null ? this.getCache().Q() : "") + ")";
    }

    /**
     * Start the task, repeating every 10 seconds.
     * 
     * @param timer
     */
    public void scheduleReaping(Timer timer) {
        // Scheduling happens only while both i0() and h0() are false. The first run is after 10000
        // ms, then every 10000 ms.
        if ((!this.getCache().i0()) && (!this.getCache().h0())) {
            timer.schedule(this, 10000L, 10000L);
        }
    }

    @Override
    public void run() {
        // The same check runs on every tick, so reaping is skipped once either turns true while
        // the task stays scheduled.
        if ((!this.getCache().i0()) && (!this.getCache().h0())) {
            if (logger.isLoggable(Level.FINEST)) {
                logger.finest(this.describe() + ".run() JmDNS reaping cache");
            }
            this.getCache().F();
        }
    }

}
