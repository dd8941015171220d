/*
 * Holds two fixed int constants, reachable statically without creating any instance.
 */
package app.ids;

public abstract class StyleIds {
    public static final int FIRST = 2130903740;
    public static final int SECOND = 2130903744;
}
