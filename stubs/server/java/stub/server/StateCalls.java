/*
 * Part of the tracking-server stand-in (see StandInServer): monitoring/sim_get_balance, the SIM balance the state
 * card asks for when the user taps the operator. Answered from the device's last state in "devices" (trackers.json):
 * without sim, TEXTINFO / TEXTINFOPAK / TEXTINFOTS (balance, package balance, time); with sim=1 or 2, that SIM's
 * SIM<n>_BALANCE. A device-group (group type 2) answers with its latest member's state, as monitoring/state does.
 * Codes: 1007 no such device, 2002 the caller does not see it, 3119 no such SIM in the device.
 */
package stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

class StateCalls {

    static void register(StandInServer s) {
        s.on("monitoring/sim_get_balance", true, r -> {
            String login = r.account.get("login").getAsString();
            int sid = r.getInt("server_device_id", -1);
            JsonObject device = SharingCalls.device(s, "server_device_id", sid);
            if (device != null && !SharingCalls.sees(s, device, r.account)) {
                return StandInServer.code("2002");
            }
            for (JsonElement e : s.list("groups")) {
                JsonObject g = e.getAsJsonObject();
                if (device == null && g.get("id").getAsInt() == sid && g.get("type").getAsInt() == 2) {
                    if (!MonitoringCalls.owns(g, login)) {
                        return StandInServer.code("2002");
                    }
                    device = MonitoringCalls.lead(s, login, g);
                }
            }
            if (device == null) {
                return StandInServer.code("1007");
            }
            JsonObject state = device.getAsJsonObject("state");
            int sim = r.getInt("sim", 0);
            int simCount = state.has("SIM_COUNT") ? state.get("SIM_COUNT").getAsInt() : 1;
            if (sim < 0 || sim > simCount) {
                return StandInServer.code("3119");
            }
            JsonObject reply = StandInServer.code("1001");
            reply.addProperty("message", "");
            reply.addProperty("balance", text(state, sim > 0 ? "SIM" + sim + "_BALANCE" : "TEXTINFO"));
            reply.addProperty("balance_pak", sim > 0 ? "" : text(state, "TEXTINFOPAK"));
            reply.addProperty("balance_ts", text(state, "TEXTINFOTS"));
            return reply;
        });
    }

    static String text(JsonObject state, String key) {
        return state.has(key) ? state.get(key).getAsString() : "";
    }
}
