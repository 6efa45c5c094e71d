/*
 * Process-wide holder of one vehicle list: setVehicles replaces the reference, getVehicles returns
 * that same list object, and clearAll drops it so readers see null again. All three methods
 * synchronize on the single instance.
 */
package tr.com.obvatra.infomobil.core;

import java.util.ArrayList;

import tr.com.obvatra.infomobil.domain.Vehicle;

/**
 * In-memory cache of the last vehicle list the server sent.
 */
public class DataCache {

    private static final DataCache instance = new DataCache();
    private ArrayList<Vehicle> vehicles;

    public static DataCache getInstance() {
        return instance;
    }

    public synchronized void clearAll() {
        vehicles = null;
    }

    public synchronized ArrayList<Vehicle> getVehicles() {
        return vehicles;
    }

    public synchronized void setVehicles(ArrayList<Vehicle> vehicles) {
        this.vehicles = vehicles;
    }
}
