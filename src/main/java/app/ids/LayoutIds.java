/*
 * Holds three fixed int constants statically; THIRD skips one value after SECOND.
 */
package app.ids;

public abstract class LayoutIds {
    public static final int FIRST = 2130968579;
    public static final int SECOND = 2130968580;
    public static final int THIRD = 2130968582;
}
