/*
 * Gives the process one shared Hooks list, reached as HookThread.END_THREAD.hooks.
 */
package core;

/** Hook points; END_THREAD's hooks run when MainActivity's launch work ends (the page is shown). */
public final class HookThread {
    public static final HookThread END_THREAD = new HookThread();

    public final Hooks hooks = new Hooks();
}
