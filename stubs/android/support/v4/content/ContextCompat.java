/*
 * Stand-in for the old support library's ContextCompat: only getCodeCacheDir, which the platform
 * has had since API 21.
 */
package android.support.v4.content;

import android.content.Context;

import java.io.File;

public class ContextCompat {

    /**
     * The support library's method is static; here it is an instance method.
     */
    public File getCodeCacheDir(Context context) {
        return context.getCodeCacheDir();
    }
}
