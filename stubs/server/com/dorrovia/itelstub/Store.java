/*
 * Part of the stand-in ITEL server (stubs/server, not part of the app): its in-memory state, seeded
 * from itel-data.json. Users, claims and tests are kept in the JSON shapes the app's commands read.
 */
package com.dorrovia.itelstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

public class Store {

    /** Read relative to the working directory (the project root), unless -Ditel.data names another file. */
    public static final String DATA_FILE = "stubs/server/itel-data.json";

    /** A seeded user: its LogOn fields, with "Password" and "SDEK" beside them. */
    public static class User {
        public final long id;
        public final JsonObject json;

        User(JsonObject json) {
            this.json = json;
            this.id = json.get("Id").getAsLong();
        }

        public String get(String field) {
            JsonElement e = json.get(field);
            return e == null || e.isJsonNull() ? null : e.getAsString();
        }

        public boolean is(String field) {
            JsonElement e = json.get(field);
            return e != null && !e.isJsonNull() && e.getAsBoolean();
        }
    }

    static class Session {
        final long userId;
        final long expires;

        Session(long userId, long expires) {
            this.userId = userId;
            this.expires = expires;
        }
    }

    /** An issued password reset: the user, the PIN it needs (null without pin reset) and its expiry. */
    public static class ResetCode {
        public final long userId;
        public final String pin;
        final long expires;

        ResetCode(long userId, String pin, long expires) {
            this.userId = userId;
            this.pin = pin;
            this.expires = expires;
        }
    }

    /** Minutes an App-Token lives; sent as the user's TokenExpiration. */
    public int tokenMinutes = 60;
    public final Map<Long, User> users = new LinkedHashMap<>();
    /** The App-Tokens issued and their sessions; a token no longer here is answered as expired. */
    public final Map<String, Session> tokens = new HashMap<>();
    public final Map<String, ResetCode> resetCodes = new HashMap<>();
    /** Registered push device tokens by user id. */
    public final Map<Long, Set<String>> devices = new HashMap<>();
    /** Claims by id, as GetClaims sends them; "Samples" holds {Key: test id, Value: [{Key, Value}]}. */
    public final Map<Long, JsonObject> claims = new LinkedHashMap<>();
    /** When each claim last changed here, in milliseconds. */
    public final Map<Long, Long> changed = new HashMap<>();
    /** The claim id of each test id. */
    final Map<String, Long> testClaims = new HashMap<>();
    /** Questions by test id, in the shape of the app's Question. */
    public final Map<String, List<JsonObject>> questions = new HashMap<>();
    public final Map<String, byte[]> photos = new HashMap<>();
    /**
     * Payment method nonces that a payment made. Billing is not rebuilt: nothing here ever pays, so
     * this stays empty and PayBill refuses every nonce; only test code may add one.
     */
    public final Set<String> paidNonces = new HashSet<>();
    private long nextId;

    public static Store load() throws IOException {
        String path = System.getProperty("itel.data", DATA_FILE);
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(path)),
                StandardCharsets.UTF_8)).getAsJsonObject();
        Store store = new Store();
        store.nextId = data.get("nextId").getAsLong();
        String now = format(new Date());
        for (JsonElement u : data.getAsJsonArray("users")) {
            User user = new User(u.getAsJsonObject());
            store.users.put(user.id, user);
        }
        for (JsonElement c : data.getAsJsonArray("claims")) {
            JsonObject claim = c.getAsJsonObject();
            if (!claim.has("UtcDateCreated")) {
                claim.addProperty("UtcDateCreated", now);
            }
            for (JsonObject test : tests(claim)) {
                for (String key : new String[] {"DateCreated", "LastTouched"}) {
                    if (value(test, key) == null) {
                        setValue(test, key, now);
                    }
                }
            }
            store.putClaim(claim);
        }
        for (JsonElement q : data.getAsJsonArray("questions")) {
            JsonObject question = q.getAsJsonObject();
            if (!question.has("UtcDateCreated")) {
                question.addProperty("UtcDateCreated", now);
            }
            store.questions.computeIfAbsent(question.get("SampleId").getAsString(), k -> new ArrayList<>()).add(question);
        }
        for (JsonElement p : data.getAsJsonArray("photos")) {
            JsonObject photo = p.getAsJsonObject();
            store.photos.put(photo.get("Id").getAsString(), Base64.getDecoder().decode(photo.get("Base64").getAsString()));
        }
        return store;
    }

    public synchronized long nextId() {
        return nextId++;
    }

    /** Issues an App-Token for the user, living tokenMinutes. */
    public String newToken(User user) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, new Session(user.id, System.currentTimeMillis() + tokenMinutes * 60_000L));
        return token;
    }

    /** The user whose App-Token the request carries; 401, which the app reads as an expired token, otherwise. */
    public User userFor(ItelServer.Request request) {
        Session session = request.token == null ? null : tokens.get(request.token);
        if (session != null && session.expires < System.currentTimeMillis()) {
            tokens.remove(request.token);
            session = null;
        }
        if (session == null) {
            throw new ItelServer.Status(401, "Unknown or expired token");
        }
        return users.get(session.userId);
    }

    public User userByLoginOrEmail(String name) {
        for (User user : users.values()) {
            if (name != null && (name.equalsIgnoreCase(user.get("Login")) || name.equalsIgnoreCase(user.get("Email")))) {
                return user;
            }
        }
        return null;
    }

    /** Stores the claim (its "ID" set) and indexes its tests; the claim counts as changed now. */
    void putClaim(JsonObject claim) {
        long id = claim.get("ID").getAsLong();
        claims.put(id, claim);
        for (JsonObject test : tests(claim)) {
            testClaims.put(test.get("Key").getAsString(), id);
        }
        touch(id);
    }

    public void touch(long claimId) {
        changed.put(claimId, System.currentTimeMillis());
    }

    /** The claim holding the test, if it belongs to the user; null otherwise. */
    JsonObject claimOfTest(String testId, User user) {
        Long claimId = testId == null ? null : testClaims.get(testId);
        JsonObject claim = claimId == null ? null : claims.get(claimId);
        return claim != null && claim.get("UserID").getAsLong() == user.id ? claim : null;
    }

    static List<JsonObject> tests(JsonObject claim) {
        List<JsonObject> result = new ArrayList<>();
        if (claim.has("Samples") && claim.get("Samples").isJsonArray()) {
            for (JsonElement e : claim.getAsJsonArray("Samples")) {
                result.add(e.getAsJsonObject());
            }
        }
        return result;
    }

    static JsonObject test(JsonObject claim, String testId) {
        for (JsonObject test : tests(claim)) {
            if (test.get("Key").getAsString().equals(testId)) {
                return test;
            }
        }
        return null;
    }

    /** A test's input item value, or null. */
    static String value(JsonObject test, String key) {
        for (JsonElement e : test.getAsJsonArray("Value")) {
            JsonObject item = e.getAsJsonObject();
            if (key.equals(item.get("Key").getAsString())) {
                return item.has("Value") && !item.get("Value").isJsonNull() ? item.get("Value").getAsString() : null;
            }
        }
        return null;
    }

    static void setValue(JsonObject test, String key, String value) {
        JsonArray items = test.getAsJsonArray("Value");
        for (JsonElement e : items) {
            if (key.equals(e.getAsJsonObject().get("Key").getAsString())) {
                e.getAsJsonObject().addProperty("Value", value);
                return;
            }
        }
        JsonObject item = new JsonObject();
        item.addProperty("Key", key);
        item.addProperty("Value", value);
        items.add(item);
    }

    /** The app's date format: yyyy-MM-dd'T'HH:mm:ss in UTC. */
    static SimpleDateFormat dateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    static String format(Date date) {
        return dateFormat().format(date);
    }

    static Date parse(String date) {
        try {
            return date == null || date.isEmpty() ? null : dateFormat().parse(date);
        } catch (ParseException e) {
            throw new ItelServer.Status(400, "Bad date: " + date);
        }
    }
}
