/*
 * Part of the tracking-server stand-in (see StandInServer): adding and editing devices and groups.
 * monitoring/device_add takes a tracker the server knows ("trackers": IMEI, the PIN on its card, its
 * last state) into the caller's "devices"; an IMEI held by another account answers 3103 with
 * can_delegate_from (that device and its owner), an unknown one 3122. Without the card's PIN the
 * device is taken in waiting for it (3109, wrong PIN 3110, PIN expired 3111, each with device_id),
 * and device_add or device_edit with the PIN completes it. monitoring/device_edit changes a device
 * the caller sees (phone and PIN not on a limited delegation or while limit_edit is on; limit_edit=off
 * by the owner only); a delegate's parent_id places the device in its own tree. monitoring/group_add
 * and group_edit keep the caller's "groups" (sibling names unique, at most MAX_DEPTH levels and
 * MAX_GROUPS groups, no group under itself or under a device-group).
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

class DeviceEditCalls {

    static final int MAX_DEPTH = 5;
    static final int MAX_GROUPS = 50;

    static void register(StandInServer s) {
        s.on("monitoring/device_add", true, r -> {
            String me = SharingCalls.login(r.account);
            String imei = r.get("imei", "");
            if (!imei.matches("\\d{15}")) {
                return StandInServer.code("3106");
            }
            if (!typeKnown(s, r.getInt("type", -1))) {
                return StandInServer.code("3105");
            }
            JsonObject d = byImei(s, imei);
            if (d != null && !d.has("card_pin") && SharingCalls.sees(s, d, r.account)) {
                return StandInServer.code("3101");
            }
            if (d != null && !MonitoringCalls.owns(d, me)) {
                JsonObject reply = StandInServer.code("3103");
                JsonObject from = new JsonObject();
                from.add("device_id", d.get("device_id"));
                from.add("login", d.get("owner"));
                reply.add("can_delegate_from", from);
                return reply;
            }
            JsonObject tracker = d == null ? tracker(s, imei) : null;
            if (d == null && tracker == null) {
                return StandInServer.code("3122");
            }
            String bad = checkFields(s, r, me);
            if (bad != null) {
                return StandInServer.code(bad);
            }
            if (d == null) {
                d = newDevice(s, tracker, me, imei);
                s.list("trackers").remove(tracker);
                s.list("devices").add(d);
            }
            d.addProperty("type", r.getInt("type", -1));
            d.addProperty("parent_id", r.getInt("parent_id", 0));
            apply(d, r);
            JsonObject reply = StandInServer.code(pinCheck(d, r.get("pin")));
            reply.add("device_id", d.get("device_id"));
            return reply;
        });
        s.on("monitoring/device_edit", true, r -> {
            String me = SharingCalls.login(r.account);
            JsonObject d = SharingCalls.device(s, "device_id", r.getInt("device_id", -1));
            if (d == null || !SharingCalls.sees(s, d, r.account)) {
                return StandInServer.code("2002");
            }
            boolean own = MonitoringCalls.owns(d, me);
            JsonObject del = own ? null : SharingCalls.delegation(s, d, me);
            boolean turnOff = "off".equals(r.get("limit_edit"));
            boolean locked = d.get("limit_edit").getAsString().equals("1") && !turnOff;
            boolean limited = del != null && del.get("limited").getAsInt() != 0;
            if ((turnOff && !own) || ((locked || limited) && (r.get("phone") != null || r.get("pin") != null))) {
                return StandInServer.code("3113");
            }
            String bad = checkFields(s, r, me);
            if (bad != null) {
                return StandInServer.code(bad);
            }
            String code = pinCheck(d, r.get("pin"));
            if (!code.equals("1001")) {
                return StandInServer.code(code);
            }
            if (r.get("pin") != null) {
                d.addProperty("pin", r.get("pin"));
            }
            (own ? d : del).addProperty("parent_id", r.getInt("parent_id", 0));
            apply(d, r);
            if (turnOff) {
                d.addProperty("limit_edit", "0");
            }
            return StandInServer.code("1001");
        });
        s.on("monitoring/group_add", true, r -> {
            String me = SharingCalls.login(r.account);
            int type = r.getInt("type", -1);
            if (type != 1 && type != 2) {
                return StandInServer.code("3001");
            }
            if (MonitoringCalls.groups(s, me).size() >= MAX_GROUPS) {
                return StandInServer.code("3118");
            }
            JsonObject g = new JsonObject();
            g.addProperty("id", -1);
            g.addProperty("owner", me);
            g.addProperty("type", type);
            String bad = placeGroup(s, g, r, me);
            if (bad != null) {
                return StandInServer.code(bad);
            }
            g.addProperty("id", s.nextId("group"));
            s.list("groups").add(g);
            JsonObject reply = StandInServer.code("1001");
            reply.add("object_id", g.get("id"));
            return reply;
        });
        s.on("monitoring/group_edit", true, r -> {
            String me = SharingCalls.login(r.account);
            JsonObject g = group(s, me, r.getInt("id", -1));
            if (g == null) {
                return StandInServer.code("2002");
            }
            String bad = placeGroup(s, g, r, me);
            if (bad != null) {
                return StandInServer.code(bad);
            }
            JsonObject reply = StandInServer.code("1001");
            reply.add("object_id", g.get("id"));
            return reply;
        });
    }

    /** The code for the PIN given (null: none) on a device waiting for its card's PIN; 1001 otherwise. */
    static String pinCheck(JsonObject d, String pin) {
        if (!d.has("card_pin")) {
            return "1001";
        }
        if (pin == null || pin.isEmpty()) {
            return "3109";
        }
        if (!pin.equals(d.get("card_pin").getAsString())) {
            return "3110";
        }
        if (d.has("pin_expired") && d.get("pin_expired").getAsBoolean()) {
            return "3111";
        }
        d.addProperty("pin", pin);
        d.remove("card_pin");
        d.remove("pin_expired");
        return "1001";
    }

    /** Phones, the parent group and the icon checked as the server checks them: a code, or null when they pass. */
    static String checkFields(StandInServer s, StandInServer.Request r, String me) {
        for (String key : new String[]{"phone", "phone_2"}) {
            String phone = r.get(key, "");
            if (!phone.isEmpty() && !phone.matches("\\+?\\d{10,15}")) {
                return "2003";
            }
        }
        int parent = r.getInt("parent_id", 0);
        if (parent != 0 && group(s, me, parent) == null) {
            return "2002";
        }
        int type = r.getInt("icon_type", 0), color = r.getInt("icon_color", 0);
        return type < 0 || type > 25 || color < 0 || color > 7 ? "3001" : null;
    }

    /** Stores the form's name, phones, fuel and icon on the device (phones and fuel only when sent). */
    static void apply(JsonObject d, StandInServer.Request r) {
        if (!r.get("name", "").trim().isEmpty()) {
            d.addProperty("name", r.get("name").trim());
        }
        if (r.get("phone") != null) {
            d.addProperty("phone", r.get("phone"));
            d.addProperty("phone_2", r.get("phone_2", ""));
        }
        if (r.get("fuel") != null) {
            d.addProperty("fuel_calc", Double.parseDouble(r.get("fuel")));
        }
        d.addProperty("icon_type", r.getInt("icon_type", 0));
        d.addProperty("icon_color", r.getInt("icon_color", 0));
    }

    /** A device record for a tracker taken into login's account, waiting for the card's PIN. */
    static JsonObject newDevice(StandInServer s, JsonObject tracker, String login, String imei) {
        JsonObject d = new JsonObject();
        d.addProperty("device_id", s.nextId("device_id"));
        d.addProperty("server_device_id", s.nextId("server_device_id"));
        d.addProperty("owner", login);
        d.addProperty("imei", imei);
        d.addProperty("name", imei);
        d.addProperty("phone", "");
        d.addProperty("phone_2", "");
        d.addProperty("pin", "");
        d.add("card_pin", tracker.get("pin"));
        if (tracker.has("pin_expired")) {
            d.add("pin_expired", tracker.get("pin_expired"));
        }
        d.addProperty("fuel_calc", 0.0);
        d.addProperty("limit_edit", "0");
        int member = -1;
        for (JsonElement e : s.list("devices")) {
            if (MonitoringCalls.owns(e.getAsJsonObject(), login)) {
                member = e.getAsJsonObject().get("member_id").getAsInt();
            }
        }
        d.addProperty("member_id", member > 0 ? member : s.nextId("member_id"));
        d.addProperty("registered", System.currentTimeMillis() / 1000);
        d.add("state", tracker.get("state").deepCopy());
        return d;
    }

    /** Sets the group's name and parent from the request: a code when refused, null when done. */
    static String placeGroup(StandInServer s, JsonObject g, StandInServer.Request r, String me) {
        String name = r.get("name", "").trim();
        int parent = r.getInt("parent_id", 0);
        int id = g.get("id").getAsInt();
        if (name.isEmpty()) {
            return "3001";
        }
        int depth = 1;
        for (int p = parent; p != 0; depth++) {
            JsonObject up = group(s, me, p);
            if (up == null) {
                return "2002";
            }
            if (p == id || up.get("type").getAsInt() == 2) {
                return "3113";
            }
            p = up.get("parent_id").getAsInt();
        }
        if (depth + height(s, me, id) > MAX_DEPTH) {
            return "3117";
        }
        for (JsonObject other : MonitoringCalls.groups(s, me)) {
            if (other != g && other.get("parent_id").getAsInt() == parent && other.get("name").getAsString().equalsIgnoreCase(name)) {
                return "3108";
            }
        }
        g.addProperty("name", name);
        g.addProperty("parent_id", parent);
        return null;
    }

    /** How many levels of groups lie under the group (0 for none or a new group). */
    static int height(StandInServer s, String me, int id) {
        int h = 0;
        for (JsonObject g : MonitoringCalls.groups(s, me)) {
            if (id > 0 && g.get("parent_id").getAsInt() == id) {
                h = Math.max(h, 1 + height(s, me, g.get("id").getAsInt()));
            }
        }
        return h;
    }

    static JsonObject group(StandInServer s, String me, int id) {
        for (JsonObject g : MonitoringCalls.groups(s, me)) {
            if (g.get("id").getAsInt() == id) {
                return g;
            }
        }
        return null;
    }

    static boolean typeKnown(StandInServer s, int type) {
        for (JsonElement e : s.list("device_types")) {
            if (e.getAsJsonObject().get("id").getAsInt() == type) {
                return true;
            }
        }
        return false;
    }

    static JsonObject byImei(StandInServer s, String imei) {
        for (JsonElement e : s.list("devices")) {
            if (e.getAsJsonObject().get("imei").getAsString().equals(imei)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    static JsonObject tracker(StandInServer s, String imei) {
        JsonArray all = s.list("trackers");
        for (JsonElement e : all) {
            if (e.getAsJsonObject().get("imei").getAsString().equals(imei)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }
}
