/*
 * A WebView with JavaScript on whose page-finished callback takes MainActivity's cover off the
 * root and runs the end-of-launch hooks.
 */
package app.core;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import core.HookThread;

import org.selmeza.fworld.app.MainActivity;

/** The terminal page's view: when the page has loaded, the cover goes and the launch work ends. */
public final class AppWebView extends WebView {
    public AppWebView(MainActivity activity) {
        super(activity);
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // This fires for every page that finishes loading, not only the first one.
                activity.root.removeView(activity.cover);
                HookThread.END_THREAD.hooks.run();
            }
        });
    }
}
