// Stand-in for androidx.core's ContextCompat (androidx is not served here): only the member the
// code calls, handing on to the platform.
package androidx.core.content;

import android.content.Context;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
