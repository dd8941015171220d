package app.comm;

import com.obronex.cumulus.app.CumulusApplication;

import app.climate.Diagnostics;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Tracks latency samples for a specific metric type (TRANSPORT, CC_TIME, or USER_EXP).
 *
 * When the sample buffer (100 samples) fills up, the stats are flushed and the buffer is reset.
 * Nearest-rank percentiles: P50 = sorted[pct * n / 100], clamped to [0, n-1].
 */
public class LatencyStats {

    /**
     * Shared per-metric instances; flushAll() finishes each of these three in turn.
     */
    public final static LatencyStats TRANSPORT = new LatencyStats("TRANSPORT");
    public final static LatencyStats CC_TIME = new LatencyStats("CC_TIME");
    public final static LatencyStats USER_EXP = new LatencyStats("USER_EXP");

    private final static int LATENCY_MAX_SAMPLES = 100;

    private final String label;
    /**
     * Fixed capacity: addSample flushes and resets at 100, so the write index stays within 0..99.
     */
    private final int[] samples = new int[LATENCY_MAX_SAMPLES];
    private int sampleCount = 0;
    private int errorCount;

    public LatencyStats(String label) {
        this.label = label;
    }

    private void appendRawSamples() {
        StringBuilder msg = new StringBuilder("Raw.");
        msg.append(label);
        for (int i = 0; i < sampleCount; i++) {
            msg.append(";");
            msg.append(samples[i]);
        }
        Diagnostics.logAndSend(msg.toString());
    }

    // Resets sample count and error count.
    private synchronized void reset() {
        sampleCount = 0;
        errorCount = 0;
        // Dropping the cached network type makes the next header query the network again.
        LogLineBuilder.clearCachedNetworkType();
    }

    /**
     * Builds the stats line from existing samples, logs it, and sends it over the wire.
     */
    private synchronized void flush() {
        // Nothing is sent when there are no samples and no errors; an errors-only line reports N=0
        // and all percentiles as 0.
        if (sampleCount > 0 || errorCount > 0) {
            if (sampleCount > 0) {
                if (CumulusApplication.isQaBuild()) {
                    appendRawSamples();
                }
                // Only the filled part is sorted; percentile() reads by index and relies on this
                // ascending order.
                Arrays.sort(samples, 0, sampleCount);
            }
            StringBuilder message = LogLineBuilder.buildHeader(label)
                    .append(" N=").append(sampleCount)
                    .append(" MIN=").append(percentile(0))
                    .append(" P50=").append(percentile(50))
                    .append(" P90=").append(percentile(90))
                    .append(" P95=").append(percentile(95))
                    .append(" MAX=").append(percentile(100))
                    .append(" ERR=").append(errorCount)
                    .append("\n");

            // substring(1) drops the leading SOH from the local log; the forwarded bytes keep it.
            Diagnostics.logMessage(message.toString().substring(1));

            try {
                byte[] msgBytes = message.toString().getBytes("UTF-8");
                LogForwarder.forwardLine(msgBytes, 0, msgBytes.length);
            } catch (UnsupportedEncodingException ignored) {
                // ignored
            }
        }
    }

    public static void flushAll() {
        TRANSPORT.finish();
        CC_TIME.finish();
        USER_EXP.finish();
    }

    /**
     * Records an error without adding a latency sample.
     */
    public synchronized void recordError() {
        errorCount++;
    }

    /**
     * Appends a sample to the buffer. Auto-flushes when full.
     */
    public synchronized void addSample(int latencyMs) {
        // No bounds check here; the flush at 100 below keeps sampleCount under capacity.
        samples[sampleCount] = latencyMs;
        sampleCount++;
        if (sampleCount >= LATENCY_MAX_SAMPLES) {
            // Flush must run before reset, otherwise the full buffer is discarded unreported.
            flush();
            reset();
        }
    }

    /**
     * Returns the nearest-rank percentile value (e.g. percentile(50) returns P50).
     */
    public int percentile(int pct) {
        // Meaningful only after flush() has sorted the samples. Example: n=7, pct=50 gives idx
        // 350/100=3; pct=100 gives idx 7, clamped to samples[6].
        if (sampleCount == 0) {
            return 0;
        }
        if (pct <= 0) {
            return samples[0];
        }
        int idx = pct * sampleCount / 100;
        return (idx < sampleCount) ? samples[idx] : samples[sampleCount - 1];
    }

    /**
     * Flushes remaining samples to the transmitter and resets the buffer.
     */
    public synchronized void finish() {
        // Reset runs even when flush sent nothing, so the network-type cache is always cleared.
        flush();
        reset();
    }

    /**
     * Counts a transport error for a packet that could not be read.
     */
    public static class ErrorReporter {
        public static void report() {
            TRANSPORT.recordError();
        }
    }
}
