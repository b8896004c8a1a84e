/*
 * Stand-in for appcompat's android.support.v7.app.ActionBarActivity, which no registry here
 * serves. It is the platform Activity: the action bar comes from the manifest's theme.
 */
package android.support.v7.app;

import android.app.Activity;

/**
 * Here a plain Activity; appcompat's class is a FragmentActivity.
 */
public class ActionBarActivity extends Activity {
}
