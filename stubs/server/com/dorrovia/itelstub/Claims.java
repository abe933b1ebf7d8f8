/*
 * Part of the stand-in ITEL server (stubs/server, not part of the app): claims, their sample tests,
 * report recipients and questions, photos, reports, and the payment calls. Billing is not rebuilt:
 * the payment token is only a string, and PayBill takes no nonce that no payment made (see
 * Store.paidNonces).
 */
package com.dorrovia.itelstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import static com.dorrovia.itelstub.Accounts.result;
import static com.dorrovia.itelstub.Accounts.string;

/**
 * Handlers are bound by register on the ItelServer and share its Store. UpdateClaim merges each
 * sent claim through update, which calls updateTest for each test and answer for each question
 * list. GetClaims and PaginatedSearch send claims out through render. A claim belongs to the
 * caller when its UserID matches the caller's id.
 */
public final class Claims {

    /** The parts of a sent claim that are not copied as they are. */
    static final List<String> CLAIM_PARTS = Arrays.asList("ID", "ClientId", "UserID", "Samples", "AdditionalRecipients",
            "Questions");
    /** Test states only this server sets; the app's own status for such a test is not taken. */
    static final List<String> SERVER_STATES = Arrays.asList("Questions", "Reported", "SentPaid");
    static final long DAY = 24 * 60 * 60_000L;

    private Claims() {
    }

    public static void register(ItelServer server) {
        Store store = server.store;
        server.on("GetClaims", r -> {
            Store.User user = store.userFor(r);
            Date since = Store.parse(r.query.get("dateLastChange"));
            JsonArray claims = new JsonArray();
            for (JsonObject claim : store.claims.values()) {
                long id = claim.get("ID").getAsLong();
                // whole seconds, as the app's date has them
                if (owned(claim, user) && (since == null || store.changed.get(id) / 1000 * 1000 >= since.getTime())) {
                    claims.add(render(store, claim));
                }
            }
            return result("GetClaimsResult", claims);
        });
        server.on("UpdateClaim", r -> {
            Store.User user = store.userFor(r);
            JsonArray results = new JsonArray();
            for (JsonElement claim : array(r.body, "claims")) {
                results.add(update(store, user, claim.getAsJsonObject()));
            }
            return result("UpdateClaimResult", results);
        });
        server.on("PaginatedSearch", r -> {
            Store.User user = store.userFor(r);
            String text = r.query.getOrDefault("search", "").toLowerCase(Locale.US);
            // "Week" gives 7 × 86,400,000 ms. An unknown or missing prescription gives 0, which
            // the filter reads as no time limit.
            long period = DAY * Map.of("Day", 1, "Week", 7, "Month", 30, "Year", 365).getOrDefault(r.query.getOrDefault("prescription", ""), 0);
            boolean active = Boolean.parseBoolean(r.query.get("active"));
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject claim : store.claims.values()) {
                long changed = store.changed.get(claim.get("ID").getAsLong());
                if (owned(claim, user) && (!active || flag(claim, "Active"))
                        && (period == 0 || changed >= System.currentTimeMillis() - period) && matches(claim, text)) {
                    found.add(claim);
                }
            }
            found.sort((a, b) -> Long.compare(store.changed.get(b.get("ID").getAsLong()), store.changed.get(a.get("ID").getAsLong())));
            int size = Math.max(1, Integer.parseInt(r.query.getOrDefault("pageSize", "25")));
            // pageNumber counts from 0, so with pageSize 25, page 2 starts at index 50. A start
            // past the end is clamped, so subList gives an empty page.
            int from = Math.min(found.size(), Integer.parseInt(r.query.getOrDefault("pageNumber", "0")) * size);
            JsonArray page = new JsonArray();
            for (JsonObject claim : found.subList(from, Math.min(found.size(), from + size))) {
                page.add(render(store, claim));
            }
            return result("PaginatedSearchResult", page);
        });
        server.on("UploadPhoto", r -> {
            store.userFor(r);
            String id = String.valueOf(store.nextId());
            store.photos.put(id, photoPart(r.rawBody));
            return result("UploadPhotoResult", id);
        });
        server.on("GetPhotoById", r -> {
            store.userFor(r);
            byte[] photo = store.photos.get(r.query.get("photoId"));
            if (photo == null) {
                throw new ItelServer.Status(404, "No photo " + r.query.get("photoId"));
            }
            return photo;
        });
        server.on("GetReport", r -> {
            Store.User user = store.userFor(r);
            String testId = r.query.get("sampleID");
            JsonObject claim = store.claimOfTest(testId, user);
            JsonObject test = claim == null ? null : Store.test(claim, testId);
            if (test == null || !"Reported".equals(Store.value(test, "SampleSystemStatus"))) {
                throw new ItelServer.Status(404, "No report for sample " + testId);
            }
            return report(claim, test);
        });
        server.on("GetPaymentToken", r -> {
            store.userFor(r);
            return result("GetPaymentTokenResult", pairs("token", "client-token-" + UUID.randomUUID()));
        });
        server.on("PayBill", r -> {
            Store.User user = store.userFor(r);
            String testId = string(r, "sampleID");
            JsonObject claim = store.claimOfTest(testId, user);
            if (claim == null) {
                return result("PayBillResult", pairs("error", "Unknown sample " + testId));
            }
            if (!store.paidNonces.remove(string(r, "paymentNonce"))) {
                return result("PayBillResult", pairs("error", "No payment was made with this payment method"));
            }
            JsonObject test = Store.test(claim, testId);
            Store.setValue(test, "PaymentStatus", "3");
            Store.setValue(test, "SampleSystemStatus", "SentPaid");
            Store.setValue(test, "LastTouched", Store.format(new Date()));
            store.touch(claim.get("ID").getAsLong());
            return result("PayBillResult", pairs("message", "Payment applied to sample " + testId));
        });
    }

    /** Stores one sent claim; answers with its keys and those of its tests and recipients. */
    static JsonObject update(Store store, Store.User user, JsonObject sent) {
        // A missing ID, or one of 0 or less, marks a new claim keyed by the app's ClientId. OldKey
        // in the answer lets the app match that ClientId to the server's id.
        long id = sent.has("ID") ? sent.get("ID").getAsLong() : 0;
        String oldKey = String.valueOf(id);
        JsonObject claim = store.claims.get(id);
        if (id > 0 && (claim == null || !owned(claim, user))) {
            throw new ItelServer.Status(404, "Unknown claim " + id);
        } else if (id <= 0) {
            id = store.nextId();
            oldKey = sent.get("ClientId").getAsString();
            claim = new JsonObject();
            claim.add("Samples", new JsonArray());
            claim.add("AdditionalRecipients", new JsonArray());
        }
        for (Map.Entry<String, JsonElement> field : sent.entrySet()) {
            if (!CLAIM_PARTS.contains(field.getKey()) && !field.getValue().isJsonNull()) {
                claim.add(field.getKey(), field.getValue());
            }
        }
        claim.addProperty("ID", id);
        claim.addProperty("UserID", user.id);
        if (!claim.has("UtcDateCreated")) {
            claim.addProperty("UtcDateCreated", Store.format(new Date()));
        }
        JsonObject result = new JsonObject();
        result.addProperty("OldKey", oldKey);
        result.addProperty("NewKey", String.valueOf(id));
        JsonArray samples = new JsonArray();
        for (JsonElement test : array(sent, "Samples")) {
            samples.add(updateTest(store, claim, test.getAsJsonObject()));
        }
        result.add("Samples", samples);
        JsonArray recipients = new JsonArray();
        JsonArray deleted = new JsonArray();
        JsonArray stored = claim.getAsJsonArray("AdditionalRecipients");
        for (JsonElement e : array(sent, "AdditionalRecipients")) {
            JsonObject recipient = e.getAsJsonObject().deepCopy();
            long recipientId = recipient.has("ID") ? recipient.get("ID").getAsLong() : 0;
            JsonObject old = null;
            for (JsonElement s : stored) {
                old = s.getAsJsonObject().get("ID").getAsLong() == recipientId ? s.getAsJsonObject() : old;
            }
            if (recipientId > 0 && old == null) {
                throw new ItelServer.Status(404, "Unknown recipient " + recipientId);
            }
            String key = recipientId > 0 ? String.valueOf(recipientId) : recipient.get("ClientId").getAsString();
            stored.remove(old);
            if (flag(recipient, "IsDeleted")) {
                if (recipientId > 0) {
                    deleted.add(pair(key, null));
                }
                continue;
            }
            recipientId = recipientId > 0 ? recipientId : store.nextId();
            recipient.remove("ClientId");
            recipient.addProperty("ID", recipientId);
            stored.add(recipient);
            recipients.add(pair(key, String.valueOf(recipientId)));
        }
        result.add("AdditionalRecipients", recipients);
        result.add("DeletedAdditionalRecipients", deleted);
        store.putClaim(claim);
        for (JsonElement e : array(sent, "Questions")) {
            answer(store, claim, e.getAsJsonObject());
        }
        return result;
    }

    /** Merges a sent test {Key, Value: [{Key, Value}]} into the claim: {Key: sent key, Value: its id, Error}. */
    static JsonObject updateTest(Store store, JsonObject claim, JsonObject sent) {
        String key = sent.get("Key").getAsString();
        JsonArray values = array(sent, "Value");
        JsonObject test = Store.test(claim, key);
        if (test == null) {
            test = new JsonObject();
            test.addProperty("Key", String.valueOf(store.nextId()));
            test.add("Value", new JsonArray());
            claim.getAsJsonArray("Samples").add(test);
        }
        JsonObject given = new JsonObject();
        given.add("Value", values);
        String error = "";
        // only a test sent for the first time must name its types; one the server holds as sent is taken as it comes
        if (!Boolean.parseBoolean(Store.value(test, "IsSent")) && Boolean.parseBoolean(Store.value(given, "IsSent"))
                && (isEmpty(Store.value(given, "SampleType")) || isEmpty(Store.value(given, "ServiceType")))) {
            error = "The sample type and the test type are required";
        }
        boolean serverState = SERVER_STATES.contains(Store.value(test, "SampleSystemStatus"));
        for (JsonElement e : values) {
            String item = e.getAsJsonObject().get("Key").getAsString();
            boolean state = item.equals("SampleSystemStatus") || item.equals("PaymentStatus");
            // the server's own state stays; a refused test is not taken as sent
            boolean kept = serverState && state || !error.isEmpty() && (state || item.equals("IsSent"));
            if (!kept) {
                Store.setValue(test, item, Store.value(given, item));
            }
        }
        JsonObject result = pair(key, test.get("Key").getAsString());
        result.addProperty("Error", error);
        return result;
    }

    /** Takes the answers sent for a test {Key: test id, Value: [question]}; all answered, the test goes on. */
    static void answer(Store store, JsonObject claim, JsonObject sent) {
        String testId = sent.get("Key").getAsString();
        JsonObject test = Store.test(claim, testId);
        List<JsonObject> questions = store.questions.getOrDefault(testId, new ArrayList<>());
        if (test == null) {
            return;
        }
        for (JsonElement e : array(sent, "Value")) {
            JsonObject answer = e.getAsJsonObject();
            for (JsonObject question : questions) {
                if (question.get("Id").equals(answer.get("Id")) && flag(answer, "IsAnswered")) {
                    question.add("Answer", answer.get("Answer"));
                    question.addProperty("IsAnswered", true);
                    question.addProperty("UtcDateAnswered", answer.has("UtcDateAnswered")
                            ? answer.get("UtcDateAnswered").getAsString() : Store.format(new Date()));
                    question.addProperty("QuestionStatus", "Answered");
                }
            }
        }
        // A test moves to Sent only when it waits in Questions and every stored question for it is
        // answered. A test with no stored questions passes allMatch at once.
        if (questions.stream().allMatch(q -> flag(q, "IsAnswered")) && "Questions".equals(Store.value(test, "SampleSystemStatus"))) {
            Store.setValue(test, "SampleSystemStatus", "Sent");
            Store.setValue(test, "LastTouched", Store.format(new Date()));
        }
    }

    /** The claim as GetClaims sends it: with "Questions" [{Key: test id, Value: [question]}] when its tests have some. */
    static JsonObject render(Store store, JsonObject claim) {
        JsonObject result = claim.deepCopy();
        JsonArray questions = new JsonArray();
        for (JsonObject test : Store.tests(claim)) {
            List<JsonObject> list = store.questions.get(test.get("Key").getAsString());
            if (list != null) {
                JsonObject entry = pair(test.get("Key").getAsString(), null);
                entry.add("Value", ItelServer.GSON.toJsonTree(list));
                questions.add(entry);
            }
        }
        if (questions.size() > 0) {
            result.add("Questions", questions);
        }
        return result;
    }

    static boolean matches(JsonObject claim, String text) {
        StringBuilder all = new StringBuilder();
        for (Map.Entry<String, JsonElement> field : claim.entrySet()) {
            if (field.getValue().isJsonPrimitive()) {
                all.append(field.getValue().getAsString()).append('\n');
            }
        }
        for (JsonObject test : Store.tests(claim)) {
            all.append(test.get("Key").getAsString()).append('\n');
        }
        return all.toString().toLowerCase(Locale.US).contains(text);
    }

    /** The file part of the app's multipart upload. */
    static byte[] photoPart(byte[] body) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int lineEnd = text.indexOf("\r\n");
        int start = text.indexOf("\r\n\r\n") + 4;
        // The first line is the multipart boundary. The part runs from after the first blank line
        // to the next occurrence of that boundary line, and ISO-8859-1 keeps character indices
        // equal to byte offsets.
        int end = lineEnd > 2 && text.startsWith("--") ? text.indexOf("\r\n" + text.substring(0, lineEnd), start) : -1;
        if (end < 0 || !text.substring(0, start).contains("name=\"photo\"") || end == start) {
            throw new ItelServer.Status(400, "No photo in the upload");
        }
        return Arrays.copyOfRange(body, start, end);
    }

    /** A one-page PDF naming the claim and the test's values. */
    static byte[] report(JsonObject claim, JsonObject test) {
        List<String> lines = new ArrayList<>(Arrays.asList("ITEL laboratory report (stand-in server)", "",
                "Claim: " + text(claim, "ClaimNumber") + "   Policy: " + text(claim, "PolicyNumber"),
                "Insured: " + text(claim, "IIFirstName") + " " + text(claim, "IILastName"),
                "Sample: " + test.get("Key").getAsString(), ""));
        for (JsonElement e : test.getAsJsonArray("Value")) {
            lines.add(e.getAsJsonObject().get("Key").getAsString() + ": " + Store.value(test, e.getAsJsonObject().get("Key").getAsString()));
        }
        StringBuilder content = new StringBuilder("BT /F1 11 Tf 14 TL 50 750 Td\n");
        for (String line : lines.subList(0, Math.min(lines.size(), 50))) {
            content.append('(').append(line.replaceAll("[^ -~]", "?").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)"))
                    .append(") Tj T*\n");
        }
        content.append("ET");
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            // Each xref entry holds its object's byte offset, which equals pdf.length() because
            // the text is ASCII. start marks where the xref table begins, given after startxref.
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }

    static boolean owned(JsonObject claim, Store.User user) {
        return claim.get("UserID").getAsLong() == user.id;
    }

    static boolean flag(JsonObject object, String field) {
        JsonElement e = object.get(field);
        return e != null && e.isJsonPrimitive() && e.getAsBoolean();
    }

    static String text(JsonObject object, String field) {
        JsonElement e = object.get(field);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    static JsonArray array(JsonObject object, String field) {
        JsonElement e = object == null ? null : object.get(field);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    static JsonObject pair(String key, String value) {
        JsonObject pair = new JsonObject();
        pair.addProperty("Key", key);
        if (value != null) {
            pair.addProperty("Value", value);
        }
        return pair;
    }

    /** [{Key: key, Value: value}], the key/value list the payment calls answer with. */
    static JsonArray pairs(String key, String value) {
        JsonArray result = new JsonArray();
        result.add(pair(key, value));
        return result;
    }
}
