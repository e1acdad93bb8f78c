/*
 * Stand-in for android.util.FloatMath, which Android dropped in API 23 and which no served package
 * provides in working form. It holds only the members WatchView calls, computed through
 * java.lang.Math.
 */
package android.util;

public final class FloatMath {

    private FloatMath() {
    }

    public static float sin(float angle) {
        return (float) Math.sin(angle);
    }

    public static float cos(float angle) {
        return (float) Math.cos(angle);
    }
}
