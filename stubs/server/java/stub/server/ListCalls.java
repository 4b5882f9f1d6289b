/*
 * Part of the tracking-server stand-in (see StandInServer): the calls of the devices list
 * (NewSolteTixActivity): removing a device, a group, or oneself from a delegated device; the
 * account's time zone and the notices it no longer wants to see. They work on the stand-in's
 * state ("devices", "groups", "delegations", "reports", the accounts).
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Iterator;

class ListCalls {

    static void register(StandInServer s) {
        s.on("monitoring/device_remove", true, r -> {
            JsonObject device = SharingCalls.device(s, "device_id", r.getInt("device_id", -1));
            if (device == null) {
                return StandInServer.code("1007");
            }
            if (!MonitoringCalls.owns(device, login(r))) {
                return StandInServer.code("2002");
            }
            if ("1".equals(device.get("limit_edit").getAsString())) {
                return StandInServer.code("3113");
            }
            s.list("devices").remove(device);
            remove(s.list("delegations"), "device_id", device.get("device_id").getAsInt());
            remove(s.list("reports"), "server_device_id", device.get("server_device_id").getAsInt());
            return StandInServer.code("1001");
        });
        s.on("monitoring/group_remove", true, r -> {
            JsonObject group = null;
            for (JsonObject g : MonitoringCalls.groups(s, login(r))) {
                if (g.get("id").getAsInt() == r.getInt("id", -1)) {
                    group = g;
                }
            }
            if (group == null) {
                return StandInServer.code("2002");
            }
            // what the group held moves up to the group's own parent
            int id = group.get("id").getAsInt();
            int up = group.get("parent_id").getAsInt();
            for (JsonObject g : MonitoringCalls.groups(s, login(r))) {
                moveUp(g, id, up);
            }
            for (JsonElement e : s.list("devices")) {
                if (MonitoringCalls.owns(e.getAsJsonObject(), login(r))) {
                    moveUp(e.getAsJsonObject(), id, up);
                }
            }
            for (JsonElement e : s.list("delegations")) {
                if (e.getAsJsonObject().get("login").getAsString().equalsIgnoreCase(login(r))) {
                    moveUp(e.getAsJsonObject(), id, up);
                }
            }
            s.list("groups").remove(group);
            return StandInServer.code("1001");
        });
        s.on("monitoring/delegated_optout", true, r -> {
            JsonObject device = SharingCalls.device(s, "device_id", r.getInt("device_id", -1));
            if (device == null) {
                return StandInServer.code("1007");
            }
            if (MonitoringCalls.owns(device, login(r))) {
                return StandInServer.code("3113");
            }
            JsonObject delegation = SharingCalls.delegation(s, device, login(r));
            if (delegation == null) {
                return StandInServer.code("2002");
            }
            s.list("delegations").remove(delegation);
            return StandInServer.code("1001");
        });
        s.on("user/edit_tz", true, r -> {
            String tz = r.get("GMT", "");
            if (!tz.matches("[+-](0\\d|1[0-4]):[0-5]\\d")) {
                return StandInServer.code("3001");
            }
            r.account.addProperty("tz", tz);
            return StandInServer.code("1001");
        });
        s.on("user/notify_noshow", true, r -> {
            long id;
            try {
                id = Long.parseLong(r.get("id", ""));
            } catch (NumberFormatException e) {
                return StandInServer.code("3001");
            }
            if (!r.account.has("notify_noshow")) {
                r.account.add("notify_noshow", new JsonArray());
            }
            r.account.getAsJsonArray("notify_noshow").add(id);
            return StandInServer.code("1001");
        });
    }

    private static String login(StandInServer.Request r) {
        return SharingCalls.login(r.account);
    }

    private static void remove(JsonArray list, String key, int value) {
        for (Iterator<JsonElement> it = list.iterator(); it.hasNext(); ) {
            JsonObject o = it.next().getAsJsonObject();
            if (o.has(key) && o.get(key).getAsInt() == value) {
                it.remove();
            }
        }
    }

    private static void moveUp(JsonObject o, int from, int to) {
        if (o.has("parent_id") && o.get("parent_id").getAsInt() == from) {
            o.addProperty("parent_id", to);
        }
    }
}
