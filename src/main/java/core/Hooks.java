/*
 * Runs hooks in attach order; a hook attached during a run waits, because iteration uses a
 * snapshot.
 */
package core;

import java.util.concurrent.CopyOnWriteArrayList;

public final class Hooks {
    private final CopyOnWriteArrayList<Runnable> list = new CopyOnWriteArrayList<>();

    public void attach(Runnable hook) {
        list.add(hook);
    }

    public void run() {
        for (Runnable hook : list) hook.run();
    }
}
