// Stand-in for the support library's v4 Pair: hands on to android.util.Pair.
package android.support.v4.util;

/**
 * Unlike the library's Pair, this one is an android.util.Pair.
 */
public class Pair<F, S> extends android.util.Pair<F, S> {

    public Pair(F first, S second) {
        super(first, second);
    }
}
