// Stand-in for appcompat-v7's AppCompatActivity (its android.arch.lifecycle dependencies are not served):
// a plain Activity, which is all that the app uses of it.
package android.support.v7.app;

import android.app.Activity;

/**
 * Unlike appcompat, no Theme.AppCompat check and no support fragments.
 */
public class AppCompatActivity extends Activity {
}
