package app.tracker;

public class DeviceOption {
    // Data fields
    public int code;
    public String label;
    public String value;
    public int flags;
    public String note;
    public int level;

    /**
     * -1 marks code as unset, while level starts at 1, not 0.
     */
    public DeviceOption() {
        code = -1;
        label = "";
        value = "";
        flags = 0;
        note = "";
        level = 1;
    }
}
