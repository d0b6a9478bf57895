// Stand-in for the support library's AppCompatDelegate: the platform inflates vector drawables from resources itself.
package android.support.v7.app;

public abstract class AppCompatDelegate {

    /**
     * Ignores the flag, which the library stores.
     */
    public static void setCompatVectorFromResourcesEnabled(boolean enabled) {
    }
}
