/*
 * Part of the tracking-server stand-in (see StandInServer): sharing a device. A delegation (another
 * account given full or limited access) is a record in the device's "delegates", as monitoring/state
 * reads them ("by": the account that gave it, the owner when absent); guest links are kept under
 * "friend_links", and the e-mails and SMS the server would send with a link under "outbox".
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

class SharingCalls {

    static void register(StandInServer s) {
        s.on("monitoring/delegated_list", true, r -> {
            JsonObject d = device(s, "device_id", r.getInt("device_id", -1));
            if (d == null || !canShare(d, r.account)) {
                return StandInServer.code("2002");
            }
            JsonObject devices = new JsonObject();
            for (JsonElement e : delegates(d)) {
                JsonObject g = e.getAsJsonObject();
                if (mayRevoke(d, g, r.account)) {
                    JsonObject a = s.account(g.get("login").getAsString());
                    JsonObject o = new JsonObject();
                    o.addProperty("id", g.get("id").getAsInt());
                    o.addProperty("login", g.get("login").getAsString());
                    o.addProperty("email", a == null ? "" : a.get("email").getAsString());
                    o.addProperty("limited", g.get("limited").getAsInt());
                    devices.add(g.get("id").getAsString(), o);
                }
            }
            JsonObject reply = StandInServer.code("1001");
            reply.add("devices", devices.size() == 0 ? new JsonArray() : devices);
            return reply;
        });
        // Two forms: the signed-in user (api_key) gives access to the logins listed, or, with no
        // api_key, a device's owner (login + pwd) gives access to the user that asked for it.
        s.on("monitoring/delegated_add", false, r -> {
            JsonObject me = r.account;
            if (r.get("api_key") == null) {
                me = s.account(r.get("login", ""));
                if (me != null && !me.get("password").getAsString().equals(r.get("pwd"))) {
                    me = null;
                }
            }
            if (me == null) {
                return StandInServer.code("2001");
            }
            JsonObject d = device(s, "device_id", r.getInt("device_id", -1));
            if (d == null || !sees(d, me)) {
                return StandInServer.code("2002");
            }
            if (!canShare(d, me)) {
                return StandInServer.code("3113");
            }
            List<JsonObject> users = new ArrayList<>();
            List<String> refused = new ArrayList<>();
            for (String name : r.get("logins", "").split(";")) {
                JsonObject a = s.account(name.trim());
                if (a == null || login(a).equalsIgnoreCase(owner(d)) || a == me) {
                    refused.add(name.trim());
                } else {
                    users.add(a);
                }
            }
            if (!refused.isEmpty() || users.isEmpty()) {
                JsonObject reply = StandInServer.code("3115");
                reply.addProperty("message", String.join(", ", refused));
                return reply;
            }
            int limited = r.getInt("limited", 1) == 0 ? 0 : 1;
            for (JsonObject a : users) {
                JsonObject g = delegation(d, login(a));
                if (g == null) {
                    g = new JsonObject();
                    g.addProperty("id", s.nextId("delegate"));
                    g.addProperty("login", login(a));
                    g.addProperty("limited", limited);
                    g.add("limit_edit", d.get("limit_edit"));
                    g.addProperty("parent_id", 0);
                    g.addProperty("by", login(me));
                    delegates(d).add(g);
                }
                g.addProperty("limited", limited);
            }
            return StandInServer.code("1001");
        });
        // device_id is the delegation's own id, as the list gives it.
        s.on("monitoring/delegated_remove", true, r -> {
            for (JsonElement e : s.list("devices")) {
                JsonArray all = e.getAsJsonObject().getAsJsonArray("delegates");
                for (int i = 0; all != null && i < all.size(); i++) {
                    JsonObject g = all.get(i).getAsJsonObject();
                    if (g.get("id").getAsInt() == r.getInt("device_id", -1)) {
                        if (!mayRevoke(e.getAsJsonObject(), g, r.account)) {
                            return StandInServer.code("2002");
                        }
                        all.remove(i);
                        return StandInServer.code("1001");
                    }
                }
            }
            return StandInServer.code("2002");
        });

        s.on("user/friend_list", true, r -> {
            JsonObject d = device(s, "sid", r.getInt("server_device_id", -1));
            if (d == null || !canShare(d, r.account)) {
                return StandInServer.code("2002");
            }
            JsonObject links = new JsonObject();
            for (JsonElement e : s.list("friend_links")) {
                JsonObject l = e.getAsJsonObject();
                if (l.get("sid").getAsInt() == d.get("sid").getAsInt()) {
                    JsonObject o = new JsonObject();
                    for (String key : new String[]{"id", "URL", "state", "name", "expire_date", "limited"}) {
                        o.add(key, l.get(key));
                    }
                    links.add(l.get("id").getAsString(), o);
                }
            }
            JsonObject reply = StandInServer.code("1001");
            reply.add("links", links.size() == 0 ? new JsonArray() : links);
            return reply;
        });
        s.on("user/friend_add", true, r -> {
            JsonObject d = device(s, "sid", r.getInt("server_device_id", -1));
            if (d == null || !canShare(d, r.account)) {
                return StandInServer.code("2002");
            }
            if (!validLink(r)) {
                return StandInServer.code("3001");
            }
            JsonObject l = new JsonObject();
            int id = s.nextId("friend_link");
            l.addProperty("id", id);
            l.addProperty("URL", s.url().replace("/v1/", "/friend/") + UUID.randomUUID().toString().replace("-", ""));
            l.addProperty("state", 1);
            l.addProperty("sid", d.get("sid").getAsInt());
            s.list("friend_links").add(l);
            fill(l, r);
            JsonObject reply = StandInServer.code("1001");
            reply.addProperty("id", id);
            return reply;
        });
        s.on("user/friend_edit", true, r -> {
            JsonObject l = link(s, r);
            if (l == null) {
                return StandInServer.code("2002");
            }
            if (!validLink(r)) {
                return StandInServer.code("3001");
            }
            fill(l, r);
            return StandInServer.code("1001");
        });
        s.on("user/friend_enable", true, r -> {
            JsonObject l = link(s, r);
            if (l == null) {
                return StandInServer.code("2002");
            }
            l.addProperty("state", r.getInt("enable", 0) == 1 ? 1 : 0);
            return StandInServer.code("1001");
        });
        s.on("user/friend_remove", true, r -> {
            JsonObject l = link(s, r);
            if (l == null) {
                return StandInServer.code("2002");
            }
            s.list("friend_links").remove(l);
            return StandInServer.code("1001");
        });
        s.on("user/friend_send_email", true, r -> {
            JsonObject l = link(s, r);
            if (l == null) {
                return StandInServer.code("2002");
            }
            String email = r.get("email", "");
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                return StandInServer.code("2105");
            }
            send(s, l, "email", email);
            return StandInServer.code("1001");
        });
        s.on("user/friend_send_sms", true, r -> {
            JsonObject l = link(s, r);
            if (l == null) {
                return StandInServer.code("2002");
            }
            String phone = r.get("phone", "").replaceAll("[\\s()-]", "");
            if (!phone.matches("\\+?[0-9]{10,15}")) {
                return StandInServer.code("2003");
            }
            send(s, l, "sms", phone);
            JsonObject reply = StandInServer.code("1001");
            reply.addProperty("response", "queued");
            return reply;
        });
    }

    static String login(JsonObject account) {
        return account.get("login").getAsString();
    }

    // -- the devices as monitoring/state keeps them (MonitoringCalls) --

    static JsonObject device(StandInServer s, String key, int id) {
        for (JsonElement e : s.list("devices")) {
            JsonObject d = e.getAsJsonObject();
            if (d.has(key) && d.get(key).getAsInt() == id) {
                return d;
            }
        }
        return null;
    }

    static String owner(JsonObject device) {
        return device.get("owner").getAsString();
    }

    static JsonArray delegates(JsonObject device) {
        if (!device.has("delegates")) {
            device.add("delegates", new JsonArray());
        }
        return device.getAsJsonArray("delegates");
    }

    static JsonObject delegation(JsonObject device, String login) {
        for (JsonElement e : delegates(device)) {
            if (e.getAsJsonObject().get("login").getAsString().equalsIgnoreCase(login)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The owner sees and revokes every delegation of the device; a delegate those it gave. */
    static boolean mayRevoke(JsonObject device, JsonObject delegation, JsonObject account) {
        String by = delegation.has("by") ? delegation.get("by").getAsString() : owner(device);
        return owner(device).equalsIgnoreCase(login(account)) || by.equalsIgnoreCase(login(account));
    }

    /** The owner, and every account the device is delegated to, see it. */
    static boolean sees(JsonObject device, JsonObject account) {
        return owner(device).equalsIgnoreCase(login(account)) || delegation(device, login(account)) != null;
    }

    /** The owner shares a device; a delegate only with full access to a device not locked for editing. */
    static boolean canShare(JsonObject device, JsonObject account) {
        if (owner(device).equalsIgnoreCase(login(account))) {
            return true;
        }
        JsonObject g = delegation(device, login(account));
        return g != null && g.get("limited").getAsInt() == 0
                && (g.has("limit_edit") ? g : device).get("limit_edit").getAsString().equals("0");
    }

    // -- guest links --

    /** The link "id" of a device the caller may share. */
    static JsonObject link(StandInServer s, StandInServer.Request r) {
        for (JsonElement e : s.list("friend_links")) {
            JsonObject l = e.getAsJsonObject();
            if (l.get("id").getAsInt() == r.getInt("id", -1)) {
                JsonObject d = device(s, "sid", l.get("sid").getAsInt());
                return d != null && canShare(d, r.account) ? l : null;
            }
        }
        return null;
    }

    /** A name, and an expiry date that is "0" (never) or dd.MM.yyyy HH:mm. */
    static boolean validLink(StandInServer.Request r) {
        String date = r.get("expire_date", "0");
        SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        f.setLenient(false);
        try {
            return !r.get("name", "").trim().isEmpty() && (date.equals("0") || f.parse(date) != null);
        } catch (Exception e) {
            return false;
        }
    }

    static void fill(JsonObject link, StandInServer.Request r) {
        link.addProperty("name", r.get("name").trim());
        link.addProperty("expire_date", r.get("expire_date", "0"));
        link.addProperty("limited", r.getInt("limited", 1) == 0 ? 0 : 1);
    }

    static void send(StandInServer s, JsonObject link, String via, String to) {
        JsonObject m = new JsonObject();
        m.addProperty("via", via);
        m.addProperty("to", to);
        m.addProperty("link_id", link.get("id").getAsInt());
        m.addProperty("text", link.get("name").getAsString() + ": " + link.get("URL").getAsString());
        s.list("outbox").add(m);
    }
}
