package markers;

/**
 * What a device's placemark on the Yandex map carries as its user data: the device's server id, read back
 * when the placemark is tapped, and the group name its balloon shows for a group.
 */
public class PlacemarkData {
    public final long sid;
    public String groupName = "";

    public PlacemarkData(long sid) {
        this.sid = sid;
    }
}
