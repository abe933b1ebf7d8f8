/*
 * Converts a Claim to and from a flat JSON object whose keys differ from the Claim property names,
 * field by field in both directions. Dates and the sample test and recipient lists are handed to
 * the Gson context, so their own registered adapters apply. On output, each sample test's unsent
 * questions are gathered into a separate "Questions" array keyed by test id. On input, that array
 * is attached back to the matching sample tests, so "Samples" must be read before "Questions". Any
 * key renamed here must be renamed in both serialize and deserialize.
 */
package com.dorrovia.android.itelmobile.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;
import com.dorrovia.android.itelmobile.network.json.GsonHelper;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * GSON Adapter for proper Claim JSON Serialization/Deserialization, which uses different field names
 * from field names used inside Claim object
 *
 */
public class ClaimAdapter implements JsonSerializer<Claim>, JsonDeserializer<Claim> {

  /**
   * Builds the JSON object one property at a time. Nested values go through the context and plain
   * values through addProperty. Key names must stay in step with the reads in deserialize.
   */
  @Override public JsonElement serialize(Claim src, Type typeOfSrc, JsonSerializationContext context) {
    final JsonObject json = new JsonObject();
    // Whether the claim has a positive id decides how it is identified. An unsaved claim (id 0 or
    // negative) also carries "ClientId" with its temporary id, while a claim with id 42 does not.
    long claimId = src.getClaimId();
    if (claimId > 0) {
      json.addProperty("ID", claimId > 0);
    } else {
      json.addProperty("ClientId", src.getClaimTemporaryId());
    }
    json.addProperty("ID", src.getClaimId());
    json.addProperty("BillTypeID", src.getClaimBillTo());
    json.addProperty("BillToCarrierID", src.getBillToCarrierId());
    json.addProperty("IsBillToCarrier", src.isBillToCarrier());
    // Date values go through context.serialize so that whatever Date format the Gson instance is
    // configured with is used, not a format fixed here.
    json.add("UtcDateCreated", context.serialize(src.getClaimDateCreated()));
    json.addProperty("Active", src.getClaimIsActive());
    json.addProperty("IsDeleted", src.getClaimIsDeleted());
    json.add("LossDate", context.serialize(src.getClaimLossDate()));
    json.addProperty("ClaimNumber", src.getClaimNumber());
    json.addProperty("PolicyNumber", src.getPolicyNumber());
    json.addProperty("CatCode", src.getClaimCatCode());
    json.addProperty("ClaimType", src.getClaimType());
    json.addProperty("ClaimTypeOtherDescription", src.getClaimTypeOtherDescription());
    json.addProperty("UserID", src.getClaimUserId());
    json.addProperty("IICity", src.getInsuredCity());
    json.addProperty("IICountry", src.getInsuredCountry());
    json.addProperty("IIFirstName", src.getInsuredFirstName());
    json.addProperty("IILastName", src.getInsuredLastName());
    json.addProperty("IIProvince", src.getInsuredProvince());
    json.addProperty("IIState", src.getInsuredState());
    json.addProperty("Type", src.getInsuredType());
    json.addProperty("IIZipCode", src.getInsuredZipCode());
    json.addProperty("IIStreetName", src.getInsuredStreetName());
    json.addProperty("IIStreetNumber", src.getInsuredStreetNumber());
    json.addProperty("AdjusterCarrier", src.getCarrier());
    json.addProperty("ClaimOffice", src.getCarrierClaimOffice());
    json.addProperty("AdjusterEmail", src.getAdjusterEmail());
    json.addProperty("AdjusterFax", src.getAdjusterFax());
    json.addProperty("AdjusterFirstName", src.getAdjusterFirstName());
    json.addProperty("AdjusterLastName", src.getAdjusterLastName());
    json.addProperty("AdjusterPhone", src.getAdjusterPhone());
    // The whole sample test list is serialized by its own adapter. Questions are not part of it
    // and are emitted separately below.
    json.add("Samples", context.serialize(src.getSampleTests()));
    json.add("AdditionalRecipients", context.serialize(src.getReportRecipients()));

    // Add unsent sample test questions
    List<SampleQuestions> questions = new LinkedList<SampleQuestions>();
    if (src.getSampleTests() != null) {
      for (SampleTest sampleTest : src.getSampleTests()) {
        if (sampleTest.hasUnsentQuestions()) {
          questions.add(new SampleQuestions(sampleTest.getTestId(), sampleTest.getUnsentQuestions()));
        }
      }
    }
    // The "Questions" key is left out entirely when no test has unsent questions, rather than sent
    // as an empty array.
    if (!questions.isEmpty()) {
      json.add("Questions", context.serialize(questions));
    }

    return json;
  }

  /**
   * Reads every property back into a new Claim using the same keys that serialize writes. It
   * expects the element to be a JSON object, since getAsJsonObject is called on it first.
   */
  @Override public Claim deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
          throws JsonParseException {
    final JsonObject jsonObject = json.getAsJsonObject();
    final Claim claim = new Claim();
    claim.setClaimId(GsonHelper.getAsLong(jsonObject, "ID"));
    claim.setClaimBillTo(GsonHelper.getAsString(jsonObject, "BillTypeID"));
    // BillToCarrierID is read as a long and narrowed to int, so only the low 32 bits are kept.
    claim.setBillToCarrierId((int) GsonHelper.getAsLong(jsonObject, "BillToCarrierID"));
    claim.setBillToCarrier(GsonHelper.getAsBoolean(jsonObject, "IsBillToCarrier"));
    claim.setClaimDateCreated((Date)context.deserialize(jsonObject.get("UtcDateCreated"), Date.class));
    claim.setClaimIsActive(GsonHelper.getAsBoolean(jsonObject, "Active"));
    claim.setClaimIsDeleted(GsonHelper.getAsBoolean(jsonObject, "IsDeleted"));
    claim.setClaimLossDate((Date)context.deserialize(jsonObject.get("LossDate"), Date.class));
    claim.setClaimNumber(GsonHelper.getAsString(jsonObject, "ClaimNumber"));
    claim.setPolicyNumber(GsonHelper.getAsString(jsonObject, "PolicyNumber"));
    claim.setClaimCatCode(GsonHelper.getAsString(jsonObject, "CatCode"));
    claim.setClaimType(GsonHelper.getAsString(jsonObject, "ClaimType"));
    claim.setClaimTypeOtherDescription(GsonHelper.getAsString(jsonObject, "ClaimTypeOtherDescription"));
    claim.setClaimUserId(GsonHelper.getAsLong(jsonObject, "UserID"));
    claim.setInsuredCity(GsonHelper.getAsString(jsonObject, "IICity"));
    claim.setInsuredCountry(GsonHelper.getAsString(jsonObject, "IICountry"));
    claim.setInsuredFirstName(GsonHelper.getAsString(jsonObject, "IIFirstName"));
    claim.setInsuredLastName(GsonHelper.getAsString(jsonObject, "IILastName"));
    claim.setInsuredProvince(GsonHelper.getAsString(jsonObject, "IIProvince"));
    claim.setInsuredState(GsonHelper.getAsString(jsonObject, "IIState"));
    claim.setInsuredType(GsonHelper.getAsString(jsonObject, "Type"));
    claim.setInsuredZipCode(GsonHelper.getAsString(jsonObject, "IIZipCode"));
    claim.setInsuredStreetName(GsonHelper.getAsString(jsonObject, "IIStreetName"));
    claim.setInsuredStreetNumber(GsonHelper.getAsString(jsonObject, "IIStreetNumber"));
    claim.setCarrier(GsonHelper.getAsString(jsonObject, "AdjusterCarrier"));
    claim.setCarrierClaimOffice(GsonHelper.getAsString(jsonObject, "ClaimOffice"));
    claim.setAdjusterEmail(GsonHelper.getAsString(jsonObject, "AdjusterEmail"));
    claim.setAdjusterFax(GsonHelper.getAsString(jsonObject, "AdjusterFax"));
    claim.setAdjusterFirstName(GsonHelper.getAsString(jsonObject, "AdjusterFirstName"));
    claim.setAdjusterLastName(GsonHelper.getAsString(jsonObject, "AdjusterLastName"));
    claim.setAdjusterPhone(GsonHelper.getAsString(jsonObject, "AdjusterPhone"));
    // An anonymous TypeToken subclass captures the full generic type List<SampleTest>, which a
    // plain class literal cannot express because of erasure. The same variable is reused for the
    // two later list types.
    Type listType = new TypeToken<List<SampleTest>>() {
    }.getType();
    // Sample tests must be set on the claim before the question step below, which looks them up by
    // test id.
    claim.setSampleTests((List<SampleTest>)context.deserialize(jsonObject.get("Samples"), listType));
    listType = new TypeToken<List<ReportRecipient>>() {
    }.getType();
    claim.setReportRecipients((List<ReportRecipient>)context.deserialize(jsonObject.get("AdditionalRecipients"), listType));

    // Extract sample test questions
    listType = new TypeToken<List<SampleQuestions>>() {
    }.getType();
    // A missing "Questions" key makes jsonObject.get return null, so no questions are attached.
    // The null check covers that case.
    List<SampleQuestions> tests = context.deserialize(jsonObject.get("Questions"), listType);
    if (tests != null) {
      for (SampleQuestions t : tests) {
        // Each question group is matched to a sample test by id and replaces that test's
        // questions. Groups whose test id has no matching sample test are logged as errors and
        // dropped.
        SampleTest test = claim.getSampleTestByTestId(t.getSampleTestId());
        if (test != null) {
          ItelDatabaseEntity.log.d("Got sample test for questions: testId=" + t.getSampleTestId());
          test.setQuestions(t.getQuestions());
        } else {
          ItelDatabaseEntity.log.e("Failed to find sample test for questions: testId=" + t.getSampleTestId());
        }
      }
    }

    return claim;
  }

}
