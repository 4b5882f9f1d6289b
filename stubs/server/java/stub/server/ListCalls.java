/*
 * Part of the tracking-server stand-in (see StandInServer): the calls of the devices list
 * (NewSolteTixActivity): the account's time zone and the notices it no longer wants to see.
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

class ListCalls {

    static void register(StandInServer s) {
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
}
