/*
 * Runs the Qt application's own startup, then calls Localytics auto-integration on this
 * application.
 */
package com.meltevel.bakeacake;

import com.localytics.android.Localytics;

import org.qtproject.qt5.android.bindings.QtApplication;

public class Application extends QtApplication
{

    @Override
    public void onCreate() {
        super.onCreate();

        Localytics.autoIntegrate(this);

    }
}
