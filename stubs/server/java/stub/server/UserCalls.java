/*
 * Part of the tracking-server stand-in (see StandInServer): the account calls under user/.
 */
package stub.server;

import com.google.gson.JsonObject;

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
