/*
 * Fetches claim validation rules with a GET to GetClaimValidationRules and rewrites the local
 * claim_validation_rule table from them. parseJsonEntity deserializes the body with Gson into the
 * private result holder and passes the list to handleClaimValidationRules. That method deletes the
 * stored rules, filters the received ones and bulk-inserts those that pass. Like the other
 * stateless commands, it writes nothing to its parcel.
 */
package com.dorrovia.android.itelmobile.network.api;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.dorrovia.android.itelmobile.db.ItelContract;
import com.dorrovia.android.itelmobile.model.ClaimValidationRule;
import com.dorrovia.android.itelmobile.network.JsonNetworkCommand;
import com.dorrovia.android.itelmobile.network.NetworkCommand;
import com.dorrovia.android.itelmobile.network.json.GsonHolder;

import java.util.ArrayList;
import java.util.List;

public class GetClaimValidationRulesCommand extends JsonNetworkCommand {

    private static final String METHOD_PATH = "GetClaimValidationRules";

    @Override
    protected NetworkCommand.RequestType getRequestType() {
        return NetworkCommand.RequestType.GET;
    }

    @Override
    protected String getRequestPath() {
        return METHOD_PATH;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    protected int parseJsonEntity(Context context, String entity, Bundle result) {
        log.d("GetClaimValidationRules result: " + entity);
        int status = 18;
        // The status is never changed below, so a parse that completes returns 18.
        GeClaimValidationRulesResult claimValidationRulesResult = GsonHolder.GSON.fromJson(entity, GeClaimValidationRulesResult.class);
        // A null or missing rules list makes the handler return without touching the table.
        handleClaimValidationRules(context, claimValidationRulesResult.claimValidationRules);
        return status;
    }

    private static void handleClaimValidationRules(final Context context, final List<ClaimValidationRule> rules) {
        if (rules != null) {
            final ContentResolver cr = context.getContentResolver();
            final Uri URI = ItelContract.contentNoNotify("claim_validation_rule");
            // Every stored rule is deleted before the new list is inserted. Both steps use the
            // no-notify URI from ItelContract.
            cr.delete(URI, null, null);
            log.d("Rules count: " + rules.size());
            final List<ContentValues> rulesContentValues = new ArrayList<ContentValues>(rules.size());
            for (ClaimValidationRule currentClaimValidationRule : rules) {
                // TextUtils.isEmpty also covers a null field id, so rules without a field id are
                // dropped.
                if (!TextUtils.isEmpty(currentClaimValidationRule.getFieldId())) {
                    // Only insert rules not already stored with the same values
                    final ClaimValidationRule claimValidationRule = ClaimValidationRule.load(context, currentClaimValidationRule.getCarrierName(), currentClaimValidationRule.getFieldId(), currentClaimValidationRule.isRequired(), currentClaimValidationRule.isVisible());
                    // The lookup matches on carrier name, field id and both flags. A rule is
                    // queued for insertion only when load returns null.
                    if (claimValidationRule == null) {
                        final ContentValues ruleContentValues = currentClaimValidationRule.getContentValues();
                        rulesContentValues.add(ruleContentValues);
                    }

                }
            }
            final Uri uri = ItelContract.contentNoNotify("claim_validation_rule");
            // For example, three received rules, one with an empty field id, yield at most two
            // inserted rows. If every rule is filtered out, an empty array is inserted and the
            // table stays empty.
            cr.bulkInsert(uri, rulesContentValues.toArray(new ContentValues[rulesContentValues.size()]));
        }
    }


    private static class GeClaimValidationRulesResult {

        /**
         * Maps the GetClaimValidationRulesResult array of the response onto this field; when the
         * key is missing, the field stays null.
         */
        @SerializedName("GetClaimValidationRulesResult")
        List<ClaimValidationRule> claimValidationRules;

    }


    public static final Parcelable.Creator<GetClaimValidationRulesCommand> CREATOR = new Parcelable.Creator<GetClaimValidationRulesCommand>() {
        @Override
        public GetClaimValidationRulesCommand[] newArray(int size) {
            return new GetClaimValidationRulesCommand[size];
        }

        @Override
        public GetClaimValidationRulesCommand createFromParcel(Parcel source) {
            // No fields are parceled, so a fresh instance matches the one that was written.
            return new GetClaimValidationRulesCommand();
        }
    };

}
