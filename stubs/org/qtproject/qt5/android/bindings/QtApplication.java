// Stand-in for Qt for Android's QtApplication, the host application of the native game, which
// can't run here: a plain Application.
package org.qtproject.qt5.android.bindings;

public class QtApplication extends android.app.Application
{
}
