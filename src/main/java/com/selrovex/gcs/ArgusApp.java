/*
 * Application subclass that creates one AppContainer in onCreate and keeps it in a public field.
 */
package com.selrovex.gcs;

import app.container.AppContainer;

import android.app.Application;

public final class ArgusApp extends Application {
    public AppContainer appContainer;

    @Override
    public final void onCreate() {
        super.onCreate();
        appContainer = new AppContainer(this);
    }
}
