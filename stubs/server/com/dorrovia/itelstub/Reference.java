/*
 * Part of the stand-in ITEL server (stubs/server, not part of the app): the reference data the app
 * syncs after sign-in (dictionaries, screen metadata, photo positions, layout restrictions, carrier
 * exclusions, claim validation rules, system messages, help files) and the zip code look-up, served
 * from reference-data.json. Acknowledged messages are kept in memory.
 */
package com.dorrovia.itelstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class Reference {

    /** Read relative to the working directory (the project root), unless -Ditel.reference names another file. */
    public static final String DATA_FILE = "stubs/server/reference-data.json";
    /** Where the help zips are served, under the api base. */
    static final String HELP_PATH = "Help/";

    private final ItelServer server;
    private final JsonObject data;
    /** The message ids each user has acknowledged, by user id. */
    private final Map<Long, Set<Long>> acknowledged = new HashMap<>();

    private Reference(ItelServer server, JsonObject data) {
        this.server = server;
        this.data = data;
    }

    public static void register(ItelServer server) throws IOException {
        String path = System.getProperty("itel.reference", DATA_FILE);
        Reference reference = new Reference(server, JsonParser.parseString(
                new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)).getAsJsonObject());
        server.on("GetDictionaries", reference::dictionaries);
        server.on("GetScreensMetadata", reference::screensMetadata);
        server.on("GetPositionConfigurationMetadata", reference::positionConfiguration);
        server.on("GetScreenMetadataRestrictions", reference::restrictions);
        server.on("GetCarrierListExclusions", reference::carrierExclusions);
        server.on("GetClaimValidationRules", r -> {
            server.store.userFor(r);
            return Accounts.result("GetClaimValidationRulesResult", reference.data.get("claimValidationRules"));
        });
        server.on("GetMessages", reference::messages);
        server.on("ReportAcknowledgement", reference::acknowledge);
        server.on("GetListOfHelpIndexItems", reference::helpIndex);
        for (JsonElement help : reference.data.getAsJsonArray("helpFiles")) {
            JsonObject file = help.getAsJsonObject();
            server.on(HELP_PATH + file.get("file").getAsString(), r -> zip(file.getAsJsonObject("pages")));
        }
        server.on("GetInfoByZipcode", reference::infoByZipcode);
    }

    /** The dictionaries changed since lastUpdate (all without it), each item as {m_Item1: key, m_Item2: value, ...}. */
    private Object dictionaries(ItelServer.Request r) {
        server.store.userFor(r);
        Date since = Store.parse(r.query.get("lastUpdate"));
        JsonArray result = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("dictionaries")) {
            JsonObject dictionary = e.getAsJsonObject();
            if (changedSince(dictionary, since)) {
                JsonArray items = new JsonArray();
                for (JsonElement row : dictionary.getAsJsonArray("items")) {
                    JsonObject item = new JsonObject();
                    JsonArray columns = row.getAsJsonArray();
                    for (int i = 0; i < columns.size(); i++) {
                        item.add("m_Item" + (i + 1), columns.get(i));
                    }
                    items.add(item);
                }
                JsonObject answer = new JsonObject();
                answer.add("Key", dictionary.get("key"));
                answer.add("Value", items);
                result.add(answer);
            }
        }
        return Accounts.result("GetDictionariesResult", result);
    }

    /**
     * Every sample's metadata when any changed since lastUpdate, since the app replaces all it holds
     * with what it gets; "" when none changed, which the app takes as nothing to save.
     */
    private Object screensMetadata(ItelServer.Request r) {
        server.store.userFor(r);
        JsonArray samples = allIfAnyChanged("samples", Store.parse(r.query.get("lastUpdate")));
        return Accounts.result("GetScreensMetadataResult", samples.size() > 0 ? samples : "");
    }

    /** Every photo position row when any changed since lastUpdate (the app replaces its table then), none otherwise. */
    private Object positionConfiguration(ItelServer.Request r) {
        server.store.userFor(r);
        return Accounts.result("GetPositionConfigurationMetadataResult",
                allIfAnyChanged("photoPositions", Store.parse(r.query.get("lastUpdate"))));
    }

    /** The layout item ids hidden from the user's type. */
    private Object restrictions(ItelServer.Request r) {
        JsonElement ids = data.getAsJsonObject("restrictions").get(server.store.userFor(r).get("Type"));
        return Accounts.result("GetScreenMetadataRestrictionsResult", ids != null ? ids : new JsonArray());
    }

    /**
     * The carriers with their exclusions; an adjuster gets only the default ones and his own company's.
     * ServiceLevels goes out as the JSON text the app parses.
     */
    private Object carrierExclusions(ItelServer.Request r) {
        Store.User user = server.store.userFor(r);
        boolean adjuster = "ADJUSTER".equalsIgnoreCase(user.get("Type"));
        JsonArray result = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("carriers")) {
            JsonObject carrier = e.getAsJsonObject().deepCopy();
            if (adjuster && carrier.get("IsDefault").getAsInt() == 0 && !carrier.get("carrierName").getAsString().equals(user.get("Carrier"))) {
                continue;
            }
            JsonElement levels = carrier.get("ServiceLevels");
            if (levels != null && levels.isJsonObject()) {
                carrier.addProperty("ServiceLevels", levels.toString());
            }
            result.add(carrier);
        }
        return Accounts.result("GetCarrierListExclusionsResult", result);
    }

    /** The messages still shown (UtcDateEndShow not past) that the user has not acknowledged. */
    private Object messages(ItelServer.Request r) {
        Set<Long> seen = acknowledged.getOrDefault(server.store.userFor(r).id, new HashSet<>());
        Date now = new Date();
        JsonArray result = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("messages")) {
            JsonObject message = e.getAsJsonObject();
            if (!seen.contains(message.get("Id").getAsLong()) && Store.parse(message.get("UtcDateEndShow").getAsString()).after(now)) {
                result.add(message);
            }
        }
        return Accounts.result("GetMessagesResult", result);
    }

    /** {acknowledgement: {MessageId, Acknowledged}}: true once recorded, false for an unknown message. */
    private Object acknowledge(ItelServer.Request r) {
        Store.User user = server.store.userFor(r);
        JsonObject acknowledgement = r.body == null ? null : r.body.getAsJsonObject("acknowledgement");
        if (acknowledgement == null || !acknowledgement.has("MessageId")) {
            throw new ItelServer.Status(400, "No acknowledgement");
        }
        long id = acknowledgement.get("MessageId").getAsLong();
        for (JsonElement e : data.getAsJsonArray("messages")) {
            if (e.getAsJsonObject().get("Id").getAsLong() == id) {
                if (!acknowledgement.has("Acknowledged") || acknowledgement.get("Acknowledged").getAsBoolean()) {
                    acknowledged.computeIfAbsent(user.id, k -> new HashSet<>()).add(id);
                }
                return Accounts.result("ReportAcknowledgementResult", true);
            }
        }
        return Accounts.result("ReportAcknowledgementResult", false);
    }

    /** Download links of the help zips changed since timeStamp (all without it). */
    private Object helpIndex(ItelServer.Request r) {
        server.store.userFor(r);
        Date since = Store.parse(r.query.get("timeStamp"));
        JsonArray links = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("helpFiles")) {
            JsonObject file = e.getAsJsonObject();
            if (changedSince(file, since)) {
                links.add(r.base + HELP_PATH + file.get("file").getAsString());
            }
        }
        // The app reads this name, not GetListOfHelpIndexItemsResult.
        return Accounts.result("GetListOfHelpsToUpdateResult", links);
    }

    /** City, state and country of a zip code (spaces and case ignored), of the given country only when one is sent. */
    private Object infoByZipcode(ItelServer.Request r) {
        server.store.userFor(r);
        String zip = r.query.getOrDefault("zipcode", "").replace(" ", "").toUpperCase(Locale.US);
        String country = r.query.get("country");
        for (JsonElement e : data.getAsJsonArray("zipCodes")) {
            JsonArray row = e.getAsJsonArray();
            if (row.get(0).getAsString().equals(zip) && (country == null || country.isEmpty() || country.equals(row.get(3).getAsString()))) {
                JsonObject info = new JsonObject();
                info.addProperty("Zipcode", zip);
                info.addProperty("City", row.get(1).getAsString());
                info.addProperty("State", row.get(2).getAsString());
                info.addProperty("Country", row.get(3).getAsString());
                return Accounts.result("GetInfoByZipcodeResult", info);
            }
        }
        throw new ItelServer.Status(404, "Unknown zip code " + zip);
    }

    private static boolean changedSince(JsonObject entry, Date since) {
        return since == null || Store.parse(entry.get("updated").getAsString()).after(since);
    }

    /** The entries of the named list, without their "updated" dates, when any changed since the date; none otherwise. */
    private JsonArray allIfAnyChanged(String list, Date since) {
        JsonArray all = new JsonArray();
        boolean changed = false;
        for (JsonElement e : data.getAsJsonArray(list)) {
            JsonObject entry = e.getAsJsonObject().deepCopy();
            changed |= changedSince(entry, since);
            entry.remove("updated");
            all.add(entry);
        }
        return changed ? all : new JsonArray();
    }

    /** A zip holding each page under its name. */
    private static byte[] zip(JsonObject pages) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, JsonElement> page : pages.entrySet()) {
                zip.putNextEntry(new ZipEntry(page.getKey()));
                zip.write(page.getValue().getAsString().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
