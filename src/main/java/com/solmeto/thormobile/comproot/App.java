/*
 * Creates the shared Provider from the application context when the process starts.
 */
package com.solmeto.thormobile.comproot;

import android.app.Application;

/**
 * Custom application class
 */
public class App extends Application {

    @Override
    public void onCreate () {
        super.onCreate();
        Provider.injectAppContext(this);
    }

}
