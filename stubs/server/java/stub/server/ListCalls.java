/*
 * Part of the tracking-server stand-in (see StandInServer): the calls of the devices list
 * (NewSolteTixActivity): removing a device, a group, or oneself from a delegated device; the
 * account's time zone and the notices it no longer wants to see. They work on the stand-in's
 * state ("devices", "groups", "reports", the accounts).
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Iterator;

class ListCalls {

    static void register(StandInServer s) {
        s.on("monitoring/device_remove", true, r -> {
            JsonObject device = find(s.list("devices"), "device_id", r.getInt("device_id", -1));
            if (device == null) {
                return StandInServer.code("1007");
            }
            if (!login(r).equals(device.get("owner").getAsString())) {
                return StandInServer.code("2002");
            }
            if ("1".equals(device.get("limit_edit").getAsString())) {
                return StandInServer.code("3113");
            }
            s.list("devices").remove(device);
            int sid = device.get("sid").getAsInt();
            for (Iterator<JsonElement> it = s.list("reports").iterator(); it.hasNext(); ) {
                if (it.next().getAsJsonObject().get("sid").getAsInt() == sid) {
                    it.remove();
                }
            }
            return StandInServer.code("1001");
        });
        s.on("monitoring/group_remove", true, r -> {
            JsonObject group = find(s.list("groups"), "id", r.getInt("id", -1));
            if (group == null) {
                return StandInServer.code("1007");
            }
            String login = login(r);
            if (!login.equals(group.get("owner").getAsString())) {
                return StandInServer.code("2002");
            }
            // what the group held moves up to the group's own parent
            int id = group.get("id").getAsInt();
            int up = group.get("parent_id").getAsInt();
            for (JsonElement e : s.list("groups")) {
                moveUp(e.getAsJsonObject(), id, up);
            }
            for (JsonElement e : s.list("devices")) {
                JsonObject device = e.getAsJsonObject();
                if (login.equals(device.get("owner").getAsString())) {
                    moveUp(device, id, up);
                }
                for (JsonElement d : device.getAsJsonArray("delegates")) {
                    if (login.equals(d.getAsJsonObject().get("login").getAsString())) {
                        moveUp(d.getAsJsonObject(), id, up);
                    }
                }
            }
            s.list("groups").remove(group);
            return StandInServer.code("1001");
        });
        s.on("monitoring/delegated_optout", true, r -> {
            JsonObject device = find(s.list("devices"), "device_id", r.getInt("device_id", -1));
            if (device == null) {
                return StandInServer.code("1007");
            }
            if (login(r).equals(device.get("owner").getAsString())) {
                return StandInServer.code("3113");
            }
            JsonObject delegate = find(device.getAsJsonArray("delegates"), "login", login(r));
            if (delegate == null) {
                return StandInServer.code("2002");
            }
            device.getAsJsonArray("delegates").remove(delegate);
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
        return r.account.get("login").getAsString();
    }

    private static JsonObject find(JsonArray list, String key, Object value) {
        for (JsonElement e : list) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(key) && o.get(key).getAsString().equals(String.valueOf(value))) {
                return o;
            }
        }
        return null;
    }

    private static void moveUp(JsonObject o, int from, int to) {
        if (o.has("parent_id") && o.get("parent_id").getAsInt() == from) {
            o.addProperty("parent_id", to);
        }
    }
}
