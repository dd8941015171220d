package app.comm;

import app.climate.Diagnostics;

import android.os.SystemClock;

import java.io.UnsupportedEncodingException;

/** Collects sync timing numbers and writes them as log lines */
public abstract class TimingLog {

  /**
   * All delays are milliseconds of uptime counted from startTime; -1 means not yet recorded.
   */
  private static long startTime = -1; // Time when this measurement started
  private static long connectDelay = -1; // Time from start until connected
  private static long totalDelay = -1; // Time from start until done

  private static long endDelay = -1; // Time from start until finished
  private static int errorCount = 0;

  private static String mode = "RESUME";
  private static long pairStart = -1; // Start of the pair request processing.


  /**
   * Starts a new measurement with reset, so an unfinished earlier one is dropped without an ABORT
   * line.
   */
  public static synchronized void startResume() {
    reset();
    mode = "RESUME";
    startTime = SystemClock.uptimeMillis();
  }

  public static synchronized void cancel() {
    abort();
  }

  /**
   * Uses abort, so a previous measurement that never reached markDone is logged as ABORT before
   * the switch starts.
   */
  public static synchronized void startSwitch() {
    abort();
    mode = "SWITCH";
    startTime = SystemClock.uptimeMillis();
  }

  /**
   * Diagnostics gets the line without its first character; the forwarded copy keeps it and adds a
   * newline.
   */
  private static void log(String fullLine) {
    /* Remove the first space and pass the data to logging */
    Diagnostics.logMessage(fullLine.substring(1));
    String logmsg = fullLine + "\n";
    byte[] bytes = null;
    try {
      bytes = logmsg.getBytes("UTF-8");
      LogForwarder.forwardLine(bytes, 0, bytes.length);
    } catch (UnsupportedEncodingException e) {
    }
  }

  public static synchronized void countError() {
    ++errorCount;
  }

  /** aborts because sync is cancelled */
  private static void abort() {
    // Logs only for a running measurement that has not reached markDone; T is the elapsed time.
    if (startTime != -1 && totalDelay == -1) { // not even executed
      StringBuilder sb = LogLineBuilder.buildHeader("ABORT");
      sb.append(" T=").append(SystemClock.uptimeMillis() - startTime);
      log(sb.toString());
    }
    reset();
  }

  public static synchronized void markConnected() {
    connectDelay = SystemClock.uptimeMillis() - startTime;
  }

  private static void logSummary() {
    // Writes a summary only once all four values are set, for example "C=120 P=800 D=950 ERR=0";
    // otherwise the state is kept.
    if (startTime == -1 || connectDelay == -1 || totalDelay == -1 || endDelay == -1) {
      return;
    }
    StringBuilder sb = LogLineBuilder.buildHeader(mode);
    sb.append(" C=").append(connectDelay)
      .append(" P=").append(totalDelay)
      .append(" D=").append(endDelay)
      .append(" ERR=").append(errorCount);
    log(sb.toString());
    reset();
  }

  /**
   * Makes finish log at most once per measurement; reset clears it.
   */
  private static boolean finished;

  public static synchronized void finish() {
    if (!finished) {
      finished = true;
      // Without a start, endDelay becomes 0, but logSummary still writes nothing because startTime
      // is -1.
      if (startTime == -1) {
        endDelay = 0;
      } else {
        endDelay = SystemClock.uptimeMillis() - startTime;
      }
      logSummary();
    }
  }

  /** Pairing duration info, logged with ERR=0. */
  public static void logPair() {
    logPairResult(false);
  }

  /** Pairing duration info, logged with ERR=1. */
  public static void logPairError() {
    logPairResult(true);
  }

  /** Pairing duration info */
  private static void logPairResult(boolean isError) {
    // C comes from the current sync measurement and is -1 if markConnected has not been called
    // since the last reset.
    StringBuilder sb = LogLineBuilder.buildHeader("PAIR");
    sb.append(" C=").append(connectDelay);
    sb.append(" P=").append(SystemClock.uptimeMillis() - pairStart);
    if (isError) {
      sb.append(" ERR=1");
    } else {
      sb.append(" ERR=0");
    }
    log(sb.toString());
  }

  public static synchronized void markDone() {
    totalDelay = SystemClock.uptimeMillis() - startTime;
  }

  /**
   * Leaves mode and pairStart unchanged.
   */
  private static void reset() {
    startTime = -1;
    finished = false;
    connectDelay = -1;
    totalDelay = -1;
    endDelay = -1;
    errorCount = 0;
  }

  public static void markPairStart() {
    pairStart = SystemClock.uptimeMillis();
  }
}
