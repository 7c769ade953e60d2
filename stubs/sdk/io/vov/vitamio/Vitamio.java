// Stand-in for Vitamio's io.vov.vitamio.Vitamio (not served by Maven Central): the platform player
// plays, so there are no native libraries to unpack.
package io.vov.vitamio;

import android.content.Context;

public class Vitamio {
    public static boolean isInitialized(Context context) {
        return true;
    }
}
