/*
 * Thread factory that gives every thread it makes the same fixed name and the daemon flag set at
 * construction; the name goes through checkNotNullParameter on each newThread call, not in the
 * constructor.
 */
package app.core;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
    public final boolean daemon;
    public final String name;

    public NamedThreadFactory(String name, boolean daemon) {
        this.name = name;
        this.daemon = daemon;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        CommonUtils.checkNotNullParameter(this.name, "name");
        Thread thread = new Thread(runnable, this.name);
        thread.setDaemon(this.daemon);
        return thread;
    }
}
