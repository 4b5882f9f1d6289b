/*
 * Part of the tracking-server stand-in (see StandInServer): a device's history of events (HistoryActivity,
 * HistoryMap). v1.4 monitoring/history_get_first (server_device_id, limit, date_from, date_to as
 * d-M-yyyy'T'H:m:s+hh:mm, level?) picks the device's "reports" in the period, oldest first; with level (the
 * app's "important only") only the reports that carry a level (lvl > 0). The selection is kept as a history of
 * the caller ("histories" in the state) and the first `limit` events are given; history_get_next (history_id,
 * limit) gives the following ones, none once all were given. An event: stime and dtime (the report's time,
 * dd.MM.yyyy HH:mm:ss at the period's offset), msg, lvl, lat, lng, location (the fix when lat is not 0: by GPS
 * unless the report has an LBS "radius") and messages (the report's own "messages" [{msg, lvl, time?}]).
 * Checks as the real server: a device-group (a group of type 2) and a device delegated with limits have no
 * history for the caller (3113); the device must exist (1007) and be the caller's or delegated to it (2002); a
 * period over 31 days is refused (1009); an unknown history_id, or another account's, has no data (1011).
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

class HistoryCalls {
    static final DateTimeFormatter PERIOD = DateTimeFormatter.ofPattern("d-M-yyyy'T'H:m:sXXX");
    static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");

    static void register(StandInServer s) {
        s.on("monitoring/history_get_first", true, r -> {
            String login = SharingCalls.login(r.account);
            int sid = r.getInt("server_device_id", -1);
            JsonObject refused = CommandCalls.refusal(s, login, sid);
            if (refused != null) {
                return refused;
            }
            JsonObject device = SharingCalls.device(s, "server_device_id", sid);
            OffsetDateTime from = OffsetDateTime.parse(r.get("date_from"), PERIOD);
            OffsetDateTime to = OffsetDateTime.parse(r.get("date_to"), PERIOD);
            if (from.plusDays(31).isBefore(to)) {
                return StandInServer.code("1009");
            }
            List<JsonObject> reports = new ArrayList<>();
            for (JsonElement e : s.list("reports")) {
                JsonObject rep = e.getAsJsonObject();
                OffsetDateTime t = OffsetDateTime.parse(rep.get("time").getAsString());
                if (rep.get("server_device_id").getAsInt() == sid && !t.isBefore(from) && !t.isAfter(to)
                        && (r.get("level") == null || rep.get("lvl").getAsInt() > 0)) {
                    reports.add(rep);
                }
            }
            reports.sort((a, b) -> OffsetDateTime.parse(a.get("time").getAsString()).compareTo(OffsetDateTime.parse(b.get("time").getAsString())));
            JsonArray events = new JsonArray();
            for (JsonObject rep : reports) {
                events.add(event(rep, from.getOffset()));
            }
            JsonObject history = new JsonObject();
            history.addProperty("id", s.nextId("history"));
            history.addProperty("login", login);
            history.addProperty("given", 0);
            history.add("events", events);
            s.list("histories").add(history);
            return page(history, r.getInt("limit", 50));
        });
        s.on("monitoring/history_get_next", true, r -> {
            for (JsonElement e : s.list("histories")) {
                JsonObject history = e.getAsJsonObject();
                if (history.get("id").getAsInt() == r.getInt("history_id", -1)
                        && history.get("login").getAsString().equals(SharingCalls.login(r.account))) {
                    return page(history, r.getInt("limit", 50));
                }
            }
            return StandInServer.code("1011");
        });
    }

    /** code, history_id, count, then the next `limit` events of the history not given yet. */
    static JsonObject page(JsonObject history, int limit) {
        JsonArray events = history.getAsJsonArray("events");
        int given = history.get("given").getAsInt();
        JsonArray out = new JsonArray();
        for (int i = given; i < events.size() && i < given + limit; i++) {
            out.add(events.get(i));
        }
        history.addProperty("given", given + out.size());
        JsonObject reply = StandInServer.code("1001");
        reply.add("history_id", history.get("id"));
        reply.addProperty("count", out.size());
        reply.add("history", out);
        return reply;
    }

    /** One report as a history event, its times shown at the period's offset. */
    static JsonObject event(JsonObject rep, ZoneOffset zone) {
        String time = OffsetDateTime.parse(rep.get("time").getAsString()).withOffsetSameInstant(zone).format(SHOWN);
        JsonObject o = message(rep, time);
        o.add("lat", rep.get("lat"));
        o.add("lng", rep.get("lng"));
        JsonArray location = new JsonArray();
        if (rep.get("lat").getAsDouble() != 0) {
            JsonObject fix = new JsonObject();
            fix.add("lat", rep.get("lat"));
            fix.add("lng", rep.get("lng"));
            fix.addProperty("gps", !rep.has("radius"));
            fix.addProperty("radius", rep.has("radius") ? rep.get("radius").getAsInt() : 0);
            fix.addProperty("dtime", time);
            location.add(fix);
        }
        o.add("location", location);
        JsonArray messages = new JsonArray();
        if (rep.has("messages")) {
            for (JsonElement m : rep.getAsJsonArray("messages")) {
                JsonObject child = m.getAsJsonObject();
                messages.add(message(child, child.has("time")
                        ? OffsetDateTime.parse(child.get("time").getAsString()).withOffsetSameInstant(zone).format(SHOWN) : time));
            }
        }
        o.add("messages", messages);
        return o;
    }

    static JsonObject message(JsonObject rep, String time) {
        JsonObject o = new JsonObject();
        o.addProperty("stime", time);
        o.addProperty("dtime", time);
        o.add("msg", rep.get("msg"));
        o.add("lvl", rep.get("lvl"));
        return o;
    }
}
