/*
 * Part of the tracking-server stand-in (see StandInServer): the monitoring calls that give the caller's
 * devices and groups. monitoring/state (the full poll, and the one-device form with server_device_id,
 * date_from, date_to, address=1 whose daily_stat is worked out from the device's reports in that period),
 * monitoring/device and monitoring/device_type, answered from "groups", "devices", "device_types",
 * "reports", "notification" and "update_code" of the state (trackers.json). A caller sees the groups and
 * devices it owns and the devices delegated to it (SharingCalls' "delegations"; a delegation's optional
 * parent_id places the device in the delegate's tree).
 * A group of type 2 (device-group) is also given as a device that carries its latest member's state.
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class MonitoringCalls {

    static void register(StandInServer s) {
        s.on("monitoring/state", true, r -> r.get("server_device_id") == null ? state(s, r) : oneDevice(s, r));
        s.on("monitoring/device_type", true, r -> {
            JsonObject reply = StandInServer.code("1001");
            JsonObject types = new JsonObject();
            for (JsonElement e : s.list("device_types")) {
                types.add(e.getAsJsonObject().get("id").getAsString(), e.deepCopy());
            }
            reply.add("device_type", types);
            return reply;
        });
        s.on("monitoring/device", true, r -> {
            String login = r.account.get("login").getAsString();
            JsonObject devices = new JsonObject();
            for (JsonObject d : visible(s, login)) {
                if (r.get("server_device_id") == null || r.get("server_device_id").equals(d.get("server_device_id").getAsString())) {
                    devices.add(d.get("device_id").getAsString(), deviceInfo(s, d, login));
                }
            }
            if (r.get("server_device_id") != null && devices.size() == 0) {
                return StandInServer.code("2002");
            }
            JsonObject reply = StandInServer.code("1001");
            reply.add("devices", devices);
            return reply;
        });
    }

    /** The full poll: code, result, notification, the caller's tree in objects, then every device it sees. */
    static JsonObject state(StandInServer s, StandInServer.Request r) {
        String login = r.account.get("login").getAsString();
        JsonObject reply = head(s, r.account);
        JsonArray tree = new JsonArray();
        addChildren(s, login, 0, 0, tree);
        reply.add("objects", tree);
        JsonObject devices = new JsonObject();
        for (JsonObject d : visible(s, login)) {
            devices.add(d.get("device_id").getAsString(), stateDevice(s, d, login, false));
        }
        for (JsonObject g : groups(s, login)) {
            JsonObject lead = lead(s, login, g);
            if (g.get("type").getAsInt() == 2 && lead != null) {
                devices.add(g.get("id").getAsString(), groupDevice(s, g, lead, false));
            }
        }
        reply.add("devices", devices);
        return reply;
    }

    /** One device (or device-group) by server_device_id, with its daily statistics for date_from..date_to. */
    static JsonObject oneDevice(StandInServer s, StandInServer.Request r) throws Exception {
        String login = r.account.get("login").getAsString();
        String sid = r.get("server_device_id");
        boolean address = "1".equals(r.get("address"));
        JsonObject device = null;
        JsonObject source = null;
        for (JsonObject d : visible(s, login)) {
            if (d.get("server_device_id").getAsString().equals(sid)) {
                device = stateDevice(s, d, login, true);
                source = d;
            }
        }
        for (JsonObject g : groups(s, login)) {
            JsonObject lead = lead(s, login, g);
            if (g.get("id").getAsString().equals(sid) && g.get("type").getAsInt() == 2 && lead != null) {
                device = groupDevice(s, g, lead, true);
                source = lead;
            }
        }
        if (device == null) {
            JsonObject refused = new JsonObject();
            refused.addProperty("result", "ERROR");
            refused.addProperty("code", "2002");
            return refused;
        }
        if (!address) {
            device.getAsJsonObject("state").remove("ADDRESS");
        }
        ZoneOffset zone = ZoneOffset.of(r.account.has("tz") ? r.account.get("tz").getAsString() : "+03:00");
        OffsetDateTime from = r.get("date_from") != null ? OffsetDateTime.parse(r.get("date_from"))
                : LocalDate.now(zone).atStartOfDay().atOffset(zone);
        OffsetDateTime to = r.get("date_to") != null ? OffsetDateTime.parse(r.get("date_to")) : from.plusDays(1).minusSeconds(1);

        JsonObject head = head(s, r.account);
        JsonObject reply = new JsonObject();
        reply.addProperty("result", "OK");
        reply.add("code", head.get("code"));
        reply.add("notification", head.get("notification"));
        reply.add("daily_stat", dailyStat(s, source, from, to));
        JsonObject devices = new JsonObject();
        devices.add(device.get("device_id").getAsString(), device);
        reply.add("devices", devices);
        return reply;
    }

    /** code ("update_code" when the server asks for an update: 1002 or 1003), result, notification. */
    static JsonObject head(StandInServer s, JsonObject account) {
        String update = s.state.has("update_code") ? s.state.get("update_code").getAsString() : "";
        JsonObject reply = StandInServer.code(update.isEmpty() ? "1001" : update);
        reply.addProperty("result", "OK");
        JsonObject note = new JsonObject();
        JsonObject stored = s.state.has("notification") ? s.state.getAsJsonObject("notification") : null;
        long id = stored == null ? 0 : stored.get("id").getAsLong();
        boolean hidden = false;
        if (account.has("notify_noshow")) {
            for (JsonElement e : account.getAsJsonArray("notify_noshow")) {
                hidden |= e.getAsLong() == id;
            }
        }
        note.addProperty("id", id);
        note.addProperty("text", stored == null || hidden ? "" : stored.get("text").getAsString());
        reply.add("notification", note);
        return reply;
    }

    /** Mileage, speeds, move and stop time (seconds) and fuel (by fuel_calc, l/100 km) from the reports in the period. */
    static JsonObject dailyStat(StandInServer s, JsonObject device, OffsetDateTime from, OffsetDateTime to) {
        List<JsonObject> fixes = new ArrayList<>();
        for (JsonElement e : s.list("reports")) {
            JsonObject rep = e.getAsJsonObject();
            OffsetDateTime t = OffsetDateTime.parse(rep.get("time").getAsString());
            if (rep.get("server_device_id").getAsString().equals(device.get("server_device_id").getAsString()) && !t.isBefore(from) && !t.isAfter(to)
                    && rep.get("lat").getAsDouble() != 0) {
                fixes.add(rep);
            }
        }
        fixes.sort((a, b) -> OffsetDateTime.parse(a.get("time").getAsString()).compareTo(OffsetDateTime.parse(b.get("time").getAsString())));
        double km = 0;
        long move = 0, stop = 0;
        int maxSpeed = 0;
        for (int i = 0; i < fixes.size(); i++) {
            maxSpeed = Math.max(maxSpeed, fixes.get(i).get("speed").getAsInt());
            if (i > 0) {
                double d = distance(fixes.get(i - 1), fixes.get(i));
                long seconds = OffsetDateTime.parse(fixes.get(i).get("time").getAsString()).toEpochSecond()
                        - OffsetDateTime.parse(fixes.get(i - 1).get("time").getAsString()).toEpochSecond();
                km += d;
                if (d > 0) {
                    move += seconds;
                } else {
                    stop += seconds;
                }
            }
        }
        double fuel = device.has("fuel_calc") ? km * device.get("fuel_calc").getAsDouble() / 100 : 0;
        JsonObject stat = new JsonObject();
        stat.addProperty("mileage", String.format(Locale.US, "%.2f", km));
        stat.addProperty("avgSpeed", String.format(Locale.US, "%.1f", move > 0 ? km * 3600 / move : 0));
        stat.addProperty("maxSpeed", String.valueOf(maxSpeed));
        stat.addProperty("moveDuration", String.valueOf(move));
        stat.addProperty("fuel", String.format(Locale.US, "%.2f", fuel));
        stat.addProperty("stopDuration", String.valueOf(stop));
        return stat;
    }

    /** Great-circle distance in km between two reports. */
    static double distance(JsonObject a, JsonObject b) {
        double la1 = Math.toRadians(a.get("lat").getAsDouble()), la2 = Math.toRadians(b.get("lat").getAsDouble());
        double dLat = la2 - la1, dLng = Math.toRadians(b.get("lng").getAsDouble() - a.get("lng").getAsDouble());
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371.0 * Math.asin(Math.sqrt(h));
    }

    /** The devices the account owns or that are delegated to it (a record in "delegations"). */
    static List<JsonObject> visible(StandInServer s, String login) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : s.list("devices")) {
            JsonObject d = e.getAsJsonObject();
            if (owns(d, login) || SharingCalls.delegation(s, d, login) != null) {
                out.add(d);
            }
        }
        return out;
    }

    static boolean owns(JsonObject d, String login) {
        return d.get("owner").getAsString().equalsIgnoreCase(login);
    }

    static List<JsonObject> groups(StandInServer s, String login) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : s.list("groups")) {
            if (e.getAsJsonObject().get("owner").getAsString().equalsIgnoreCase(login)) {
                out.add(e.getAsJsonObject());
            }
        }
        return out;
    }

    /** The group the account placed the device in (its own or the delegate record's parent_id); 0 at the top. */
    static int parentOf(StandInServer s, JsonObject d, String login) {
        JsonObject placed = owns(d, login) ? d : SharingCalls.delegation(s, d, login);
        int parent = placed.has("parent_id") ? placed.get("parent_id").getAsInt() : 0;
        for (JsonObject g : groups(s, login)) {
            if (g.get("id").getAsInt() == parent) {
                return parent;
            }
        }
        return 0;
    }

    /** Adds the groups, then the devices, under parent to the array, each with its subtree. */
    static void addChildren(StandInServer s, String login, int parent, int level, JsonArray into) {
        for (JsonObject g : groups(s, login)) {
            if (g.get("parent_id").getAsInt() == parent) {
                JsonArray children = new JsonArray();
                addChildren(s, login, g.get("id").getAsInt(), level + 1, children);
                into.add(node(g.get("id").getAsInt(), parent, g.get("name").getAsString(), g.get("type").getAsInt(), level, children));
            }
        }
        for (JsonObject d : visible(s, login)) {
            if (parentOf(s, d, login) == parent) {
                into.add(node(d.get("server_device_id").getAsInt(), parent, d.get("name").getAsString(), 0, level, null));
            }
        }
    }

    static JsonObject node(int id, int parent, String descr, int type, int level, JsonArray children) {
        JsonObject n = new JsonObject();
        n.addProperty("server_device_id", id);
        n.addProperty("parent_id", parent);
        n.addProperty("descr", descr);
        n.addProperty("type", type);
        n.addProperty("level", level);
        n.addProperty("objects_count", children == null ? 0 : children.size());
        if (children != null) {
            n.add("objects", children);
        }
        return n;
    }

    /** A device as the state gives it, as seen by login; state is the last key. ADDRESS only on request. */
    static JsonObject stateDevice(StandInServer s, JsonObject d, String login, boolean address) {
        boolean own = owns(d, login);
        JsonObject del = own ? null : SharingCalls.delegation(s, d, login);
        JsonObject o = new JsonObject();
        o.add("device_id", d.get("device_id"));
        o.add("device_member_id", d.get("member_id"));
        o.add("device_registered", d.get("registered"));
        o.add("device_imei", d.get("imei"));
        o.add("device_descr", d.get("name"));
        o.add("device_type", d.get("type"));
        o.add("device_phone", d.get("phone"));
        o.add("device_phone_2", d.get("phone_2"));
        o.addProperty("device_phone_n", d.has("phone_n") ? d.get("phone_n").getAsString() : "");
        o.addProperty("device_phone_2_n", d.has("phone_2_n") ? d.get("phone_2_n").getAsString() : "");
        o.addProperty("device_owner", own ? 1 : 0);
        int delegates = 0;
        for (JsonElement e : s.list("delegations")) {
            delegates += e.getAsJsonObject().get("device_id").getAsInt() == d.get("device_id").getAsInt() ? 1 : 0;
        }
        o.addProperty("delegate_count", own ? delegates : 0);
        o.addProperty("device_delegate_limited", own ? 0 : del.get("limited").getAsInt());
        o.addProperty("device_limit_edit", d.get("limit_edit").getAsString());
        o.add("server_device_id", d.get("server_device_id"));
        o.add("device_icon_type", d.get("icon_type"));
        o.add("device_icon_color", d.get("icon_color"));
        JsonObject state = d.getAsJsonObject("state").deepCopy();
        if (!address) {
            state.remove("ADDRESS");
        }
        o.add("state", state);
        return o;
    }

    /** The member of a device-group (type 2) that reported last; null when the group has none. */
    static JsonObject lead(StandInServer s, String login, JsonObject group) {
        JsonObject lead = null;
        for (JsonObject d : visible(s, login)) {
            if (parentOf(s, d, login) == group.get("id").getAsInt() && (lead == null
                    || d.getAsJsonObject("state").get("TS_TZ").getAsLong() > lead.getAsJsonObject("state").get("TS_TZ").getAsLong())) {
                lead = d;
            }
        }
        return lead;
    }

    /** A device-group as a device: the group's id and name with its lead member's type and state (kept last). */
    static JsonObject groupDevice(StandInServer s, JsonObject g, JsonObject lead, boolean address) {
        JsonObject o = stateDevice(s, lead, lead.get("owner").getAsString(), address);
        o.add("device_id", g.get("id"));
        o.addProperty("device_imei", "");
        o.add("device_descr", g.get("name"));
        o.addProperty("device_phone", "");
        o.addProperty("device_phone_2", "");
        o.addProperty("device_phone_n", "");
        o.addProperty("device_phone_2_n", "");
        o.addProperty("delegate_count", 0);
        o.addProperty("device_limit_edit", "0");
        o.add("server_device_id", g.get("id"));
        return o;
    }

    /** A device as monitoring/device gives it (imei as a number, fuel_calc as a double). */
    static JsonObject deviceInfo(StandInServer s, JsonObject d, String login) {
        boolean own = owns(d, login);
        JsonObject del = own ? null : SharingCalls.delegation(s, d, login);
        int limited = own ? 0 : del.get("limited").getAsInt();
        JsonObject o = new JsonObject();
        o.add("id", d.get("device_id"));
        o.add("server_device_id", d.get("server_device_id"));
        o.add("type", d.get("type"));
        o.addProperty("imei", Long.parseLong(d.get("imei").getAsString()));
        o.add("phone", d.get("phone"));
        o.add("phone_2", d.get("phone_2"));
        o.add("name", d.get("name"));
        o.addProperty("owner", own ? 1 : 0);
        o.addProperty("fuel_calc", d.get("fuel_calc").getAsDouble());
        o.addProperty("limit_edit", d.get("limit_edit").getAsString());
        o.addProperty("delegate_limited", limited);
        o.addProperty("pin", limited > 0 ? "" : d.get("pin").getAsString());
        o.add("icon_type", d.get("icon_type"));
        o.add("icon_color", d.get("icon_color"));
        return o;
    }
}
