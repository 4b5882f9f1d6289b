/*
 * Holds one tracked device's identity, status and settings. Numeric fields use -1 and strings use
 * empty text as unset defaults. Fields are public and set directly or through the identity
 * constructor.
 */
package app.tracker;

public class DeviceInfo {

    public int order;

    public long createdTime = -1;
    public long updatedTime = -1;
    public int type = -1;

    public String imei = "";
    public String name = "";
    public String phone = "";
    public String model = "";
    public int status = -1;

    public double speed = -1;
    public String address = "";
    public String comment = "";
    public long lastSeen = -1;

    public int pendingCount = 0;
    public int syncMode = 0;

    // monitoring/device fields (NewEditDeviceActivity)
    public int id = -1;
    public int serverId = -1;
    public String phone2 = "";
    public int owner = -1;
    public double fuelCalc = -1;
    public String limitEdit = "";
    public int delegateLimited = 0;
    public String pin = "";
    public int iconType = 0;
    public int iconColor = 0;

    public DeviceInfo() {
    }

    /**
     * Fills only the identity fields given; the status, timing and settings fields keep their
     * unset defaults until assigned separately.
     */
    public DeviceInfo(int id, int serverId, int type, String imei, String name, String phone, String phone2, int owner) {
        this.id = id;
        this.serverId = serverId;
        this.type = type;
        this.imei = imei;
        this.name = name;
        this.phone = phone;
        this.phone2 = phone2;
        this.owner = owner;
    }
}
