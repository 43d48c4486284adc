/*
 * A Resources built from another's assets, display metrics and configuration, so it reads the same
 * values.
 */
package app.core;

import android.content.res.Resources;

/** Resources that wrap a context's own; verifyResources leaves these alone. */
public class WrappedResources extends Resources {
    public WrappedResources(Resources base) {
        super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
    }
}
