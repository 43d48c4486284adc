package app.core;

import android.app.Activity;

/** The activity type the update classes take: the app's screens extend it. */
public abstract class BaseActivity extends Activity {
}
