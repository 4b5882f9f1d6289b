/*
 * Part of the tracking-server stand-in (see StandInServer): a device's track for a period (NewTrackActivity).
 * v1.4 monitoring/track (server_device_id, date_from, date_to as d-M-yyyy'T'H:m:s+hh:mm from the period picker,
 * or yyyy-MM-dd'T'HH:mm:ss+hh:mm from the state card) gives the device's "reports" with a position (lat not 0)
 * in the period, oldest first: code, count, track[{lat, lng, speed, dtime, msg, lvl, gps, parking}]. dtime is
 * the report's time (dd.MM.yyyy HH:mm:ss at the period's offset); gps is false for an LBS fix (a report with a
 * "radius", as HistoryCalls reads it); parking is true for a report at speed 0 where the previous one of the
 * period stood. Checks as for the history: a device-group (a group of type 2) and a device delegated with limits
 * have no track for the caller (3113); the device must exist (1007) and be the caller's or delegated to it
 * (2002); a period over 31 days is refused (1009).
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

class TrackCalls {
    static final DateTimeFormatter PERIOD = DateTimeFormatter.ofPattern("[yyyy-M-d][d-M-yyyy]'T'H:m:sXXX");
    static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");

    static void register(StandInServer s) {
        s.on("monitoring/track", true, r -> {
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
            List<JsonObject> fixes = new ArrayList<>();
            for (JsonElement e : s.list("reports")) {
                JsonObject rep = e.getAsJsonObject();
                OffsetDateTime t = OffsetDateTime.parse(rep.get("time").getAsString());
                if (rep.get("server_device_id").getAsInt() == sid && !t.isBefore(from) && !t.isAfter(to)
                        && rep.get("lat").getAsDouble() != 0) {
                    fixes.add(rep);
                }
            }
            fixes.sort((a, b) -> OffsetDateTime.parse(a.get("time").getAsString()).compareTo(OffsetDateTime.parse(b.get("time").getAsString())));
            JsonArray track = new JsonArray();
            JsonObject previous = null;
            for (JsonObject rep : fixes) {
                JsonObject p = new JsonObject();
                p.add("lat", rep.get("lat"));
                p.add("lng", rep.get("lng"));
                p.add("speed", rep.get("speed"));
                p.addProperty("dtime", OffsetDateTime.parse(rep.get("time").getAsString())
                        .withOffsetSameInstant(from.getOffset()).format(SHOWN));
                p.add("msg", rep.get("msg"));
                p.add("lvl", rep.get("lvl"));
                p.addProperty("gps", !rep.has("radius"));
                p.addProperty("parking", rep.get("speed").getAsInt() == 0 && previous != null
                        && previous.get("lat").getAsDouble() == rep.get("lat").getAsDouble()
                        && previous.get("lng").getAsDouble() == rep.get("lng").getAsDouble());
                track.add(p);
                previous = rep;
            }
            JsonObject reply = StandInServer.code("1001");
            reply.addProperty("count", track.size());
            reply.add("track", track);
            return reply;
        });
    }
}
