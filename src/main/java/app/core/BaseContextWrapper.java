/*
 * Abstract ContextWrapper base that is built with no base context, plus a static check that reads
 * CompatFlags.flags when a context's resources are not WrappedResources.
 */
package app.core;

import android.content.Context;
import android.content.ContextWrapper;

public abstract class BaseContextWrapper extends ContextWrapper {
    public static final Object NO_VALUE = null;

    protected BaseContextWrapper() {
        // With a null base, delegated Context calls fail until a base context is attached.
        super(null);
    }

    public static void verifyResources(Context context) {
        if (!(context.getResources() instanceof WrappedResources)) {
            context.getResources();
            // reading the field makes sure CompatFlags is initialised
            int flags = CompatFlags.flags;
        }
    }
}
