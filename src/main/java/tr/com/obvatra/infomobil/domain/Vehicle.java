/*
 * Immutable snapshot of one vehicle, built from a server JSON object and carried between screens
 * as a Parcel. The JSON constructor tolerates missing keys, the private Parcel constructor
 * rebuilds the fields, and CREATOR is what getParcelableExtra uses to reach that constructor.
 */
package tr.com.obvatra.infomobil.domain;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * A vehicle with its current position, passed between screens as the "Vehicle" extra.
 */
public class Vehicle implements Parcelable {

    private final int vehicleId;
    private final String licenceNumber;
    private final String iconUri;
    private final double currentLatitude;
    private final double currentLongitude;
    private final String lastPositionDate;

    public Vehicle(JSONObject jsonObject) {
        // The opt getters never throw: a missing key gives 0 for the id, an empty string for the
        // texts and NaN for the coordinates.
        vehicleId = jsonObject.optInt("vehicleId");
        licenceNumber = jsonObject.optString("licenceNumber");
        iconUri = jsonObject.optString("iconUri");
        currentLatitude = jsonObject.optDouble("currentLatitude");
        currentLongitude = jsonObject.optDouble("currentLongitude");
        lastPositionDate = jsonObject.optString("lastPositionDate");
    }

    private Vehicle(Parcel in) {
        // Reads in exactly the order writeToParcel writes; adding or reordering a field means
        // changing both places together.
        vehicleId = in.readInt();
        licenceNumber = in.readString();
        iconUri = in.readString();
        currentLatitude = in.readDouble();
        currentLongitude = in.readDouble();
        lastPositionDate = in.readString();
    }

    public int getVehicleId() {
        return vehicleId;
    }

    public String getLicenceNumber() {
        return licenceNumber;
    }

    public String getIconUri() {
        return iconUri;
    }

    public double getCurrentLatitude() {
        return currentLatitude;
    }

    public double getCurrentLongitude() {
        return currentLongitude;
    }

    public String getLastPositionDate() {
        return lastPositionDate;
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(vehicleId);
        dest.writeString(licenceNumber);
        dest.writeString(iconUri);
        dest.writeDouble(currentLatitude);
        dest.writeDouble(currentLongitude);
        dest.writeString(lastPositionDate);
    }

    /**
     * Must be public, static and named CREATOR for Android to rebuild the class from a Parcel.
     */
    public static final Creator<Vehicle> CREATOR = new Creator<Vehicle>() {
        @Override
        public Vehicle createFromParcel(Parcel in) {
            return new Vehicle(in);
        }

        @Override
        public Vehicle[] newArray(int size) {
            return new Vehicle[size];
        }
    };
}
