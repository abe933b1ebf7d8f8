/*
 * Part of the stand-in ITEL server (stubs/server, not part of the app): sign-in, passwords, member
 * settings and push device registration. Reset codes and PINs, which the real server e-mails or
 * texts, are printed to standard output and kept in Store.resetCodes.
 */
package com.dorrovia.itelstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Collections;

/**
 * Each handler is bound by register on the ItelServer and shares its Store. All handlers except
 * LogOn, ResetPasswordRequest and ResetPasswordFinish first resolve the caller through
 * store.userFor. Request fields come from the JSON body through string, except
 * ResetPasswordRequest, which reads its query. Each answer is wrapped by result as {NameResult:
 * value}.
 */
public final class Accounts {

    /** The member fields UpdateMember takes, named as the app sends them. */
    static final List<String> MEMBER_FIELDS = Arrays.asList("FirstName", "LastName", "Carrier", "ClaimOffice", "Phone",
            "Fax", "Email", "AternativeEmail", "PhoneProvider", "PinDestination", "ActivityDays", "UsePinReset",
            "SavePicturesToCameraRoll");
    /** The fields that LogOn sends under other names than UpdateMember takes them. */
    static final Map<String, String> LOGON_NAMES = Map.of("AternativeEmail", "AlternativeEmail",
            "SavePicturesToCameraRoll", "SavePicturesCameraRoll");
    /**
     * 24 h × 60 min × 60,000 ms = 86,400,000 ms, the life of one reset code.
     */
    static final long RESET_CODE_MILLIS = 24 * 60 * 60_000L;
    private static final SecureRandom RANDOM = new SecureRandom();

    private Accounts() {
    }

    public static void register(ItelServer server) {
        Store store = server.store;
        server.on("LogOn", r -> {
            Store.User user = store.userByLoginOrEmail(string(r, "username"));
            if (user == null || !user.json.has("Password") || !user.get("Password").equals(string(r, "password"))) {
                throw new ItelServer.Status(401, "Invalid user name or password");
            }
            JsonObject result = user.json.deepCopy();
            result.remove("Password");
            result.addProperty("Token", store.newToken(user));
            result.addProperty("TokenExpiration", store.tokenMinutes);
            return result("LogOnResult", result);
        });
        server.on("ChangePassword", r -> {
            Store.User user = store.userFor(r);
            String newPassword = string(r, "newpassword");
            boolean changed = user.get("Password").equals(string(r, "oldpassword")) && notEmpty(newPassword);
            if (changed) {
                setPassword(user, newPassword);
            }
            return result("ChangePasswordResult", changed);
        });
        server.on("ResetPasswordRequest", r -> {
            Store.User user = store.userByLoginOrEmail(r.query.get("loginOrEmail"));
            if (user != null) {
                // Masking the sign bit keeps the random long non-negative, so the base-36 code
                // never starts with a minus.
                String code = Long.toString(RANDOM.nextLong() & Long.MAX_VALUE, 36);
                String pin = user.is("UsePinReset") ? String.format("%04d", RANDOM.nextInt(10000)) : null;
                store.resetCodes.put(code, new Store.ResetCode(user.id, pin, System.currentTimeMillis() + RESET_CODE_MILLIS));
                System.out.println("Reset link for " + user.get("Login") + " (to " + user.get("Email") + "): ?resetcode="
                        + code + "&needpincode=" + (pin != null) + (pin != null ? "; PIN to " + user.get("PinDestination") + ": " + pin : ""));
            }
            return result("ResetPasswordRequestResult", user != null);
        });
        server.on("ResetPasswordFinish", r -> {
            Store.ResetCode code = store.resetCodes.get(string(r, "resetcode"));
            String newPassword = string(r, "newpassword");
            boolean reset = code != null && code.expires > System.currentTimeMillis() && notEmpty(newPassword)
                    && (code.pin == null || code.pin.equals(string(r, "pin")));
            if (reset) {
                store.resetCodes.remove(string(r, "resetcode"));
                setPassword(store.users.get(code.userId), newPassword);
            }
            return result("ResetPasswordFinishResult", reset);
        });
        server.on("UpdateMember", r -> {
            Store.User user = store.userFor(r);
            JsonObject member = r.body == null || !r.body.has("member") ? new JsonObject() : r.body.getAsJsonObject("member");
            for (Map.Entry<String, JsonElement> field : member.entrySet()) {
                JsonElement value = field.getValue();
                if (field.getKey().equals("CameraConfigs") && value.isJsonArray()) {
                    user.json.add("CameraConfigs", cameraConfigs(store, user, value.getAsJsonArray()));
                } else if (MEMBER_FIELDS.contains(field.getKey())) {
                    String name = LOGON_NAMES.getOrDefault(field.getKey(), field.getKey());
                    // booleans arrive as 1 or 0
                    boolean flag = name.equals("UsePinReset") || name.equals("SavePicturesCameraRoll");
                    // A number sent for UsePinReset or SavePicturesToCameraRoll is stored as a
                    // boolean (1 gives true, 0 gives false). Any other value is stored as sent,
                    // under its LogOn name.
                    user.json.add(name, flag && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()
                            ? new JsonPrimitive(value.getAsInt() != 0) : value);
                }
            }
            return result("UpdateMemberResult", true);
        });
        server.on("RegisterDevice", r -> {
            Store.User user = store.userFor(r);
            String device = string(r, "deviceToken");
            boolean registered = notEmpty(device);
            if (registered) {
                store.devices.computeIfAbsent(user.id, k -> new HashSet<>()).add(device);
            }
            return result("RegisterDeviceResult", registered);
        });
        server.on("UnregisterDevice", r -> {
            Store.User user = store.userFor(r);
            Set<String> devices = store.devices.getOrDefault(user.id, Collections.emptySet());
            return result("UnregisterDeviceResult", devices.remove(string(r, "deviceToken")));
        });
    }

    /** The configs as sent, each keeping the id its position had, or getting a new one. */
    private static JsonArray cameraConfigs(Store store, Store.User user, JsonArray sent) {
        JsonArray old = user.json.has("CameraConfigs") ? user.json.getAsJsonArray("CameraConfigs") : new JsonArray();
        JsonArray result = new JsonArray();
        for (JsonElement e : sent) {
            JsonObject config = e.getAsJsonObject().deepCopy();
            if (!config.has("Id")) {
                long id = store.nextId();
                for (JsonElement o : old) {
                    if (o.getAsJsonObject().get("Position").equals(config.get("Position"))) {
                        id = o.getAsJsonObject().get("Id").getAsLong();
                    }
                }
                config.addProperty("Id", id);
            }
            result.add(config);
        }
        return result;
    }

    private static void setPassword(Store.User user, String password) {
        user.json.addProperty("Password", password);
        user.json.addProperty("NeedChangePassword", false);
    }

    static String string(ItelServer.Request r, String field) {
        JsonElement e = r.body == null ? null : r.body.get(field);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static boolean notEmpty(String s) {
        return s != null && !s.isEmpty();
    }

    /** {name: value}, the form each method's answer takes. */
    static JsonObject result(String name, Object value) {
        JsonObject result = new JsonObject();
        result.add(name, value instanceof JsonElement ? (JsonElement) value : ItelServer.GSON.toJsonTree(value));
        return result;
    }
}
