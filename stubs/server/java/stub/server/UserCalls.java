/*
 * Part of the tracking-server stand-in (see StandInServer): the account calls under user/ (register, login,
 * restore, setpassword, remove, profile, edit_profile, feedback), answered from the accounts in its state.
 */
package stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import java.util.UUID;
import java.util.zip.CRC32;

class UserCalls {

    static void register(StandInServer s) {
        s.on("user/register", false, r -> {
            String login = r.get("newlogin", ""), password = r.get("newpassword", "");
            String email = r.get("newemail", ""), phone = r.get("newphone", "");
            String salt = s.state.get("crc_salt").getAsString();
            if (!crc(salt + login + phone + email + password).equals(r.get("crc"))) {
                return StandInServer.code("2114");
            }
            if (s.account(login) != null) {
                return StandInServer.code("2101");
            }
            JsonObject a = new JsonObject();
            a.addProperty("login", login);
            a.addProperty("password", password);
            a.addProperty("email", email);
            a.addProperty("phone", phone);
            a.addProperty("api_key", UUID.randomUUID().toString().replace("-", ""));
            s.list("accounts").add(a);
            // with "activation" set in the state, new accounts wait for the e-mail link (1010, no key)
            if (s.state.has("activation") && s.state.get("activation").getAsBoolean()) {
                a.addProperty("activated", false);
                return StandInServer.code("1010");
            }
            JsonObject reply = StandInServer.code("1001");
            reply.addProperty("api_key", a.get("api_key").getAsString());
            return reply;
        });
        s.on("user/login", false, r -> {
            JsonObject a = s.account(r.get("login", ""));
            if (a == null || !a.get("password").getAsString().equals(r.get("password"))) {
                return StandInServer.code("2001");
            }
            if (a.has("activated") && !a.get("activated").getAsBoolean()) {
                return StandInServer.code("1010");
            }
            if (!a.has("api_key")) {
                a.addProperty("api_key", UUID.randomUUID().toString().replace("-", ""));
            }
            JsonObject reply = StandInServer.code("1001");
            reply.addProperty("api_key", a.get("api_key").getAsString());
            reply.add("profile", profile(a));
            return reply;
        });
        registerAccountCalls(s);
        registerFeedback(s);
    }

    static void registerAccountCalls(StandInServer s) {
        // password recovery by e-mail (or login): the letter is sent once; 2112 no such user, 2113 already sent
        s.on("user/restore", false, r -> {
            String email = r.get("email", "");
            if (!crc(s.state.get("crc_salt").getAsString() + email).equals(r.get("crc"))) {
                return StandInServer.code("2114");
            }
            JsonObject a = s.account(email);
            for (JsonElement e : s.list("accounts")) {
                if (a == null && e.getAsJsonObject().has("email") && e.getAsJsonObject().get("email").getAsString().equalsIgnoreCase(email)) {
                    a = e.getAsJsonObject();
                }
            }
            if (a == null || email.isEmpty()) {
                return StandInServer.code("2112");
            }
            if (a.has("restore_sent")) {
                return StandInServer.code("2113");
            }
            a.addProperty("restore_sent", true);
            return StandInServer.code("1001");
        });
        s.on("user/setpassword", true, r -> {
            String old = r.get("old_password", ""), pwd = r.get("new_password", "");
            if (!old.equals(r.account.get("password").getAsString())) {
                return StandInServer.code("1006");
            }
            if (pwd.equals(old)) {
                return StandInServer.code("2113");
            }
            if (pwd.length() < 4) {
                return StandInServer.code("2109");
            }
            r.account.addProperty("password", pwd);
            return StandInServer.code("1001");
        });
        // removal: the key names the account, pwd must be its password, crc as the app builds it
        s.on("user/remove", false, r -> {
            JsonObject a = null;
            for (JsonElement e : s.list("accounts")) {
                JsonObject o = e.getAsJsonObject();
                if (o.has("api_key") && o.get("api_key").getAsString().equals(r.get("api_key", ""))) {
                    a = o;
                }
            }
            if (a == null || !a.get("login").getAsString().equals(r.get("userlogin"))
                    || !a.get("api_key").getAsString().equals(r.get("apikey"))) {
                return StandInServer.code("2112");
            }
            if (!a.get("password").getAsString().equals(r.get("pwd"))) {
                return StandInServer.code("1006");
            }
            String salt = s.state.get("remove_salt").getAsString(), login = a.get("login").getAsString();
            String key = a.get("api_key").getAsString();
            if (!(sha1(salt + login + reverse(key)) + sha1(reverse(login) + salt + key)).equals(r.get("crc"))) {
                return StandInServer.code("2114");
            }
            s.list("accounts").remove(a);
            return StandInServer.code("1001");
        });
        s.on("user/profile", true, r -> {
            JsonObject reply = StandInServer.code("1001");
            reply.add("profile", profile(r.account));
            reply.add("timezones", s.list("timezones"));
            return reply;
        });
        // completes the profile: e-mail, phone (either may stay empty) and a time zone of the list
        s.on("user/edit_profile", true, r -> {
            String email = r.get("email", ""), phone = r.get("phone", ""), tz = r.get("GMT", "");
            if (!email.isEmpty() && !email.matches("^[^@\\s]+@[^@\\s]+\\.[a-zA-Z0-9]+$")) {
                return StandInServer.code("2105");
            }
            if (!phone.isEmpty() && !phone.matches("^[+]?[0-9]{10,15}$")) {
                return StandInServer.code("2003");
            }
            for (JsonElement e : s.list("accounts")) {
                JsonObject o = e.getAsJsonObject();
                if (o != r.account && !email.isEmpty() && o.has("email") && o.get("email").getAsString().equalsIgnoreCase(email)) {
                    return StandInServer.code("2107");
                }
                if (o != r.account && !phone.isEmpty() && o.has("phone") && o.get("phone").getAsString().equals(phone)) {
                    return StandInServer.code("2108");
                }
            }
            boolean known = false;
            for (JsonElement e : s.list("timezones")) {
                known |= e.getAsJsonObject().get("val").getAsString().equals(tz);
            }
            if (!known) {
                JsonObject reply = StandInServer.code("3001");
                reply.addProperty("message", "unknown time zone " + tz);
                return reply;
            }
            r.account.addProperty("email", email);
            r.account.addProperty("phone", phone);
            r.account.addProperty("tz", tz);
            JsonObject reply = StandInServer.code("1001");
            reply.add("profile", profile(r.account));
            return reply;
        });
    }

    static void registerFeedback(StandInServer s) {
        // a message to the developers, kept in "feedback"; with a session respond_to 0/1 stand for its e-mail/phone
        s.on("user/feedback", false, r -> {
            if (r.params.containsKey("api_key") && r.account == null) {
                return StandInServer.code("2001");
            }
            String message = r.get("message", "").trim(), respondTo = r.get("respond_to", "");
            if (message.isEmpty() || respondTo.isEmpty()) {
                return StandInServer.code("3001");
            }
            if (r.account != null && (respondTo.equals("0") || respondTo.equals("1"))) {
                respondTo = r.account.get(respondTo.equals("0") ? "email" : "phone").getAsString();
            }
            int device = r.getInt("server_device_id", 0);
            boolean seen = false;
            for (JsonObject d : r.account == null ? new java.util.ArrayList<JsonObject>() : MonitoringCalls.visible(s, r.account.get("login").getAsString())) {
                seen |= d.get("server_device_id").getAsInt() == device;
            }
            if (device != 0 && !seen) {
                return StandInServer.code("1007");
            }
            JsonObject f = new JsonObject();
            f.addProperty("login", r.account == null ? "" : r.account.get("login").getAsString());
            f.addProperty("server_device_id", device);
            f.addProperty("imei", r.get("imei", ""));
            f.addProperty("respond_to", respondTo);
            f.addProperty("message", message);
            f.addProperty("sender", r.get("sender", ""));
            s.list("feedback").add(f);
            return StandInServer.code("1001");
        });
    }

    static String reverse(String in) {
        return new StringBuilder(in).reverse().toString();
    }

    static String sha1(String in) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(in.getBytes(StandardCharsets.UTF_8))) {
            out.append(String.format("%02x", b));
        }
        return out.toString();
    }

    /** The account's profile as user/profile and user/login give it. */
    static JsonObject profile(JsonObject a) {
        JsonObject p = new JsonObject();
        p.addProperty("GMT", a.has("tz") ? a.get("tz").getAsString() : "+03:00");
        p.addProperty("email", a.has("email") ? a.get("email").getAsString() : "");
        p.addProperty("phone", a.has("phone") ? a.get("phone").getAsString() : "");
        return p;
    }

    static String crc(String in) {
        CRC32 c = new CRC32();
        c.update(in.getBytes());
        return String.format("%x", c.getValue());
    }
}
