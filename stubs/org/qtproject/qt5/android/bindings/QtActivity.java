// Stand-in for Qt for Android's QtActivity, the host that loads and runs the native game, which
// can't run here: a plain Activity.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity
{
}
