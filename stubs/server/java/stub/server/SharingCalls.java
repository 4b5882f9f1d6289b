/*
 * Part of the tracking-server stand-in (see StandInServer): sharing a device. Delegations (other
 * accounts given full or limited access to a device) are kept under "delegations", guest links
 * under "friend_links", and the e-mails and SMS the server would send with a link under "outbox".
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
            if (d == null || !canShare(s, d, r.account)) {
                return StandInServer.code("2002");
            }
            String me = login(r.account);
            JsonObject devices = new JsonObject();
            for (JsonElement e : s.list("delegations")) {
                JsonObject g = e.getAsJsonObject();
                if (g.get("device_id").getAsInt() == d.get("device_id").getAsInt()
                        && (owner(d).equalsIgnoreCase(me) || g.get("by").getAsString().equalsIgnoreCase(me))) {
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
            if (d == null || !sees(s, d, me)) {
                return StandInServer.code("2002");
            }
            if (!canShare(s, d, me)) {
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
                JsonObject g = delegation(s, d, login(a));
                if (g == null) {
                    g = new JsonObject();
                    g.addProperty("id", s.nextId("delegation"));
                    g.addProperty("device_id", d.get("device_id").getAsInt());
                    g.addProperty("login", login(a));
                    g.addProperty("by", login(me));
                    s.list("delegations").add(g);
                }
                g.addProperty("limited", limited);
            }
            return StandInServer.code("1001");
        });
        // device_id is the delegation's own id, as the list gives it.
        s.on("monitoring/delegated_remove", true, r -> {
            JsonArray all = s.list("delegations");
            for (int i = 0; i < all.size(); i++) {
                JsonObject g = all.get(i).getAsJsonObject();
                if (g.get("id").getAsInt() == r.getInt("device_id", -1)) {
                    JsonObject d = device(s, "device_id", g.get("device_id").getAsInt());
                    String me = login(r.account);
                    if (d == null || !(owner(d).equalsIgnoreCase(me) || g.get("by").getAsString().equalsIgnoreCase(me))) {
                        return StandInServer.code("2002");
                    }
                    all.remove(i);
                    return StandInServer.code("1001");
                }
            }
            return StandInServer.code("2002");
        });

        s.on("user/friend_list", true, r -> {
            JsonObject d = device(s, "server_device_id", r.getInt("server_device_id", -1));
            if (d == null || !canShare(s, d, r.account)) {
                return StandInServer.code("2002");
            }
            JsonObject links = new JsonObject();
            for (JsonElement e : s.list("friend_links")) {
                JsonObject l = e.getAsJsonObject();
                if (l.get("server_device_id").getAsInt() == d.get("server_device_id").getAsInt()) {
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
            JsonObject d = device(s, "server_device_id", r.getInt("server_device_id", -1));
            if (d == null || !canShare(s, d, r.account)) {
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
            l.addProperty("server_device_id", d.get("server_device_id").getAsInt());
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

    // -- the device data the "data" part keeps --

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

    static JsonObject delegation(StandInServer s, JsonObject device, String login) {
        for (JsonElement e : s.list("delegations")) {
            JsonObject g = e.getAsJsonObject();
            if (g.get("device_id").getAsInt() == device.get("device_id").getAsInt()
                    && g.get("login").getAsString().equalsIgnoreCase(login)) {
                return g;
            }
        }
        return null;
    }

    /** The owner, and every account the device is delegated to, see it. */
    static boolean sees(StandInServer s, JsonObject device, JsonObject account) {
        return owner(device).equalsIgnoreCase(login(account)) || delegation(s, device, login(account)) != null;
    }

    /** The owner shares a device; a delegate only with full access to a device not locked for editing. */
    static boolean canShare(StandInServer s, JsonObject device, JsonObject account) {
        if (owner(device).equalsIgnoreCase(login(account))) {
            return true;
        }
        JsonObject g = delegation(s, device, login(account));
        return g != null && g.get("limited").getAsInt() == 0
                && !(device.has("limit_edit") && device.get("limit_edit").getAsInt() != 0);
    }

    // -- guest links --

    /** The link "id" of a device the caller may share. */
    static JsonObject link(StandInServer s, StandInServer.Request r) {
        for (JsonElement e : s.list("friend_links")) {
            JsonObject l = e.getAsJsonObject();
            if (l.get("id").getAsInt() == r.getInt("id", -1)) {
                JsonObject d = device(s, "server_device_id", l.get("server_device_id").getAsInt());
                return d != null && canShare(s, d, r.account) ? l : null;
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
