/*
 * Identity helper: check returns its argument unchanged and does nothing else.
 */
package util;

/**
 * Hands back the object it is given; the callers keep it as a checkpoint.
 */
public abstract class ExternalLog {
    public static Object check(Object o) {
        return o;
    }
}
