/*
 * Part of the tracking-server stand-in (see StandInServer): monitoring/command_send, a command to a
 * tracker. Checks as the real server: the device must exist (1007) and be the caller's own or
 * delegated to the caller (2002); a device in a group of type 2 or delegated with limits takes no
 * commands (3113). A command taken is stored in the device's "commands" log (its command_id,
 * custom, the other parameters, the sender and the time); the stand-in has no trackers to pass it on to.
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

class CommandCalls {

    static void register(StandInServer s) {
        s.on("monitoring/command_send", true, r -> {
            JsonObject device = device(s, r.getInt("server_device_id", -1));
            if (device == null) {
                return StandInServer.code("1007");
            }
            String login = r.account.get("login").getAsString();
            JsonObject delegation = delegation(device, login);
            if (!login.equalsIgnoreCase(str(device, "owner")) && delegation == null) {
                return StandInServer.code("2002");
            }
            if (groupType(s, device) == 2 || (delegation != null && num(delegation, "limited") > 0)) {
                return StandInServer.code("3113");
            }
            if (r.getInt("command_id", -1) < 0) {
                return StandInServer.code("3001");
            }
            JsonObject command = new JsonObject();
            for (Map.Entry<String, String> p : r.params.entrySet()) {
                if (!p.getKey().equals("api_key") && !p.getKey().equals("pwd") && !p.getKey().equals("server_device_id")) {
                    command.addProperty(p.getKey(), p.getValue());
                }
            }
            command.addProperty("sender", login);
            command.addProperty("time", System.currentTimeMillis() / 1000);
            if (!device.has("commands")) {
                device.add("commands", new JsonArray());
            }
            device.getAsJsonArray("commands").add(command);
            JsonObject reply = StandInServer.code("1001");
            reply.addProperty("message", "queued");
            return reply;
        });
    }

    static JsonObject device(StandInServer s, int sid) {
        for (JsonElement e : s.list("devices")) {
            if (num(e.getAsJsonObject(), "server_device_id") == sid) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The caller's delegation of the device, or null. */
    static JsonObject delegation(JsonObject device, String login) {
        if (device.has("delegates")) {
            for (JsonElement e : device.getAsJsonArray("delegates")) {
                if (login.equalsIgnoreCase(str(e.getAsJsonObject(), "login"))) {
                    return e.getAsJsonObject();
                }
            }
        }
        return null;
    }

    /** The type of the group the device is in (0 at the top). */
    static int groupType(StandInServer s, JsonObject device) {
        for (JsonElement e : s.list("groups")) {
            if (num(e.getAsJsonObject(), "server_device_id") == num(device, "parent_id")) {
                return num(e.getAsJsonObject(), "type");
            }
        }
        return 0;
    }

    static int num(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsInt() : 0;
    }

    static String str(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsString() : "";
    }
}
