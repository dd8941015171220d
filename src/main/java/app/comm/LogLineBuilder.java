package app.comm;

import app.climate.HomeState;

import com.obronex.cumulus.app.CumulusApplication;
import com.obronex.cumulus.comm.req.GetSystemInfoResponse;

import java.io.UnsupportedEncodingException;

public abstract class LogLineBuilder {

    // Cached network type, refreshed after it has been cleared.
    private static String cachedNetworkType = FormatUtils.getNetworkType();

    /**
     * Builds the shared log line header: SOH character, tag, and context fields.
     * @param tag the log entry type (e.g. "TRANSPORT")
     * @return StringBuilder with the header already appended
     */
    public static StringBuilder buildHeader(String tag) {
        StringBuilder buf = new StringBuilder();
        // Header: SOH character marks the start of a line.
        try {
            // Byte 0x01 decodes to the single SOH character that begins each line.
            buf.append(new String(new byte[] {0x01}, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // ignore
        }
        // Null means the cache was cleared; the network is queried once and the result reused
        // until the next clear.
        String networkType = cachedNetworkType;
        if (networkType == null) {
            networkType = FormatUtils.getNetworkType();
            cachedNetworkType = networkType;
        }
        buf.append("PKG=").append("com.obronex.linkapp")
                .append(" TAG=").append(tag)
                .append(" APP=A11549");
        // CC fields appear only when system info exists and each value is non-null, so any of them
        // may be absent.
        GetSystemInfoResponse sysInfo = HomeState.getInstance().getSystemInfo();
        if (sysInfo != null) {
            if (sysInfo.getVersion() != null) {
                buf.append(" CC="+sysInfo.getVersion());
            }
            if (sysInfo.getUptimeString() != null) {
                buf.append(" CC_uptime="+sysInfo.getUptimeString());
            }
            if (sysInfo.getCpuLoadPercentage() != null) {
                buf.append(" CC_cpu="+sysInfo.getCpuLoadPercentage());
            }
            if (sysInfo.getMemoryLoadPercentage() != null) {
                buf.append(" CC_memory="+sysInfo.getMemoryLoadPercentage());
            }
            if (sysInfo.getPingCallTime() != null) {
                buf.append(" CC_pingtime="+sysInfo.getPingCallTime());
            }
            if (sysInfo.getWifiSignalStrengthDb() != null) {
                buf.append(" CC_wifisignal="+sysInfo.getWifiSignalStrengthDb());
            }
            // The serial number is added only in test builds.
            if (CumulusApplication.isTestBuild() && sysInfo.getSerialNo() != null) {
                buf.append(" CC_serial="+sysInfo.getSerialNo());
            }
        }
        buf.append(" NT=").append(networkType);
        return buf;
    }

    /**
     * Clears cached network type so the next buildHeader() refreshes it. Called from
     * LatencyStats.reset().
     */
    public static void clearCachedNetworkType() {
        // Makes the next buildHeader() query the network type again.
        cachedNetworkType = null;
    }

}
