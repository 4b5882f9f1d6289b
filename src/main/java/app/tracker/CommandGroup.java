/*
 * Holds a command group definition with parameter definitions and nested subgroups, forming a
 * tree; new instances start with id -1, empty strings and null lists.
 */
package app.tracker;

import java.util.ArrayList;

public class CommandGroup {
    // Data fields
    public int id;
    public String name;
    public int custom;
    public String desc;
    public ArrayList<ParamDef> params;
    public ArrayList<CommandGroup> subcom;

    public CommandGroup() {
        id = -1;
        name = "";
        custom = 0;
        desc = "";
        params = null;
        subcom = null;
    }
}
