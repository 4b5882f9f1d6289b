package app.tracker;

public class DeviceOption {
    // Data fields
    public int id;
    public String url;
    public String name;
    public int enabled;
    public String expireDate;
    public int limited;

    /**
     * -1 marks id as unset, while limited starts at 1, not 0.
     */
    public DeviceOption() {
        id = -1;
        url = "";
        name = "";
        enabled = 0;
        expireDate = "";
        limited = 1;
    }
}
