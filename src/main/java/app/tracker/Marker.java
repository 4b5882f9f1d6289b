/*
 * Holds serializable marker data: title texts, a count and coordinates. items and children are raw
 * ArrayLists that start null, so readers must check them before use.
 */
package app.tracker;

import java.io.Serializable;
import java.util.ArrayList;

public class Marker implements Serializable {
    // Data fields
    public String title;
    public String subtitle;
    public String note;
    public int count;
    public double latitude;
    public double longitude;
    public ArrayList items;
    public ArrayList children;

    // Constructor
    public Marker() {
        title = "";
        subtitle = "";
        note = "";
        count = 0;
        latitude = 0.0;
        longitude = 0.0;
        items = null;
        children = null;
    }
}
