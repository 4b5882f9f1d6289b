/*
 * Part of the tracking-server stand-in (see StandInServer): monitoring/command_send, a command to a
 * tracker. Checks as the real server: a device-group (a group of type 2, which the state gives as
 * a device) and a device delegated with limits take no commands (3113); any other device must exist
 * (1007) and be the caller's own or delegated to the caller (2002; "delegations" as SharingCalls
 * keeps them). A command taken is stored in the device's "commands" log (its command_id, custom,
 * the other parameters, the sender and the time); the stand-in has no trackers to pass it on to.
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;

class CommandCalls {

    static void register(StandInServer s) {
        s.on("monitoring/command_send", true, r -> {
            int sid = r.getInt("server_device_id", -1);
            String login = SharingCalls.login(r.account);
            JsonObject refused = CommandCalls.refusal(s, login, sid);
            if (refused != null) {
                return refused;
            }
            JsonObject device = SharingCalls.device(s, "server_device_id", sid);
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

    /**
     * Why the caller gets nothing for this device, or null: a device-group (a group of type 2) or a device
     * delegated with limits 3113, no such device 1007, a device neither the caller's nor delegated to it 2002.
     */
    static JsonObject refusal(StandInServer s, String login, int sid) {
        for (JsonObject g : MonitoringCalls.groups(s, login)) {
            if (g.get("id").getAsInt() == sid && g.get("type").getAsInt() == 2) {
                return StandInServer.code("3113");
            }
        }
        JsonObject device = SharingCalls.device(s, "server_device_id", sid);
        if (device == null) {
            return StandInServer.code("1007");
        }
        JsonObject delegation = SharingCalls.delegation(s, device, login);
        if (!MonitoringCalls.owns(device, login) && delegation == null) {
            return StandInServer.code("2002");
        }
        if (delegation != null && delegation.get("limited").getAsInt() > 0) {
            return StandInServer.code("3113");
        }
        return null;
    }
}
