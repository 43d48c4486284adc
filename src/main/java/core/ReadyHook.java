/*
 * A hook whose only effect is setting the static FwApp.appReady flag to true.
 */
package core;

import org.selmeza.fworld.app.FwApp;

/** Marks the app ready once the page is shown; EventsWorker then posts no notices. */
public final class ReadyHook implements Runnable {
    @Override
    public void run() {
        FwApp.appReady = true;
    }
}
