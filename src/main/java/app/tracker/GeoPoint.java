/*
 * Holds a serializable position with accuracy and address; new points start at -1,-1 with valid
 * false.
 */
package app.tracker;

import java.io.Serializable;

public class GeoPoint implements Serializable {
    // Data fields
    public double latitude;
    public double longitude;
    public boolean valid;
    public int accuracy;
    public String address;

    public GeoPoint() {
        latitude = -1.0;
        longitude = -1.0;
        valid = false;
        accuracy = -1;
        address = "";
    }
}
