/*
 * Declares three fixed int constants for static use; the abstract class holds no other state.
 */
package app.ids;

public abstract class DimenIds {
    public static final int FIRST = 2131296262;
    public static final int SECOND = 2131296263;
    public static final int THIRD = 2131296264;
}
