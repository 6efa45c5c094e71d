/*
 * Keeps the map type in a field of the Application object, so every screen shares one value, and
 * it starts at 0 again with each new process.
 */
package tr.com.obvatra.infomobil.core;

import android.app.Application;

/**
 * Holds the map type chosen in the settings (0 normal, 1 satellite) for the running process.
 */
public class InfoMobilApp extends Application {

    private int mapType = 0;

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
    }
}
