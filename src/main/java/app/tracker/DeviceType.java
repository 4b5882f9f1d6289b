package app.tracker;

/**
 * A device model from monitoring/device_type, kept in the table newdevtypes (_id = id, sid = code).
 */
public class DeviceType {
    public int id;
    public int code;
    public String name;

    public DeviceType(int id, int code, String name) {
        this.id = id;
        this.code = code;
        this.name = name;
    }
}
