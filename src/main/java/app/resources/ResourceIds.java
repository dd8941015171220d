/*
 * Holds three consecutive integer resource ids, set once in a static initializer.
 */
package app.resources;

public abstract class ResourceIds {

    public static final int resourceIdFirst;
    public static final int resourceIdSecond;
    public static final int resourceIdThird;

    static {
        resourceIdFirst = 2131427374;
        resourceIdSecond = 2131427375;
        resourceIdThird = 2131427376;
    }
}
