package app.core;

import java.util.concurrent.ThreadFactory;

/**
 * Every thread this factory creates gets the same name and daemon flag; threads are not numbered.
 */
public final class NamedThreadFactory implements ThreadFactory {
    public final boolean daemon;
    public final String name;

    public NamedThreadFactory(String str, boolean z) {
        this.name = str;
        this.daemon = z;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        String str = this.name;
        boolean z = this.daemon;
        CommonUtils.checkNotNullParameter(str, "$name");
        Thread thread = new Thread(runnable, str);
        thread.setDaemon(z);
        return thread;
    }
}
