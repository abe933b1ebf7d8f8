/*
 * Fetches the system message list with a GET request and merges it into the local system_message
 * table. The JSON body is parsed with Gson into a wrapper whose single field holds the list.
 * insertOrUpdateSystemMessages then reads the message ids already stored, queues an update for
 * each incoming message that matches one, and bulk-inserts the rest. The command has no fields, so
 * parcelling writes nothing and unparcelling simply builds a new instance.
 */
package com.dorrovia.android.itelmobile.network.api;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.dorrovia.android.itelmobile.db.ItelContract;
import com.dorrovia.android.itelmobile.db.utils.ContentUtils;
import com.dorrovia.android.itelmobile.messages.SystemMessage;
import com.dorrovia.android.itelmobile.network.JsonNetworkCommand;
import com.dorrovia.android.itelmobile.network.NetworkCommand;
import com.dorrovia.android.itelmobile.network.json.GsonHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GetSystemMessagesCommand extends JsonNetworkCommand {

    private static final String METHOD_PATH = "GetMessages";

    /**
     * Gson target for the response. The list is read from the "GetMessagesResult" key, so a body
     * without that key leaves messages null and nothing is written.
     */
    private static class GetMessagesResult {
        @SerializedName("GetMessagesResult")
        List<SystemMessage> messages;
    }

    @Override
    protected NetworkCommand.RequestType getRequestType() {
        return NetworkCommand.RequestType.GET;
    }

    @Override
    protected String getRequestPath() {
        return METHOD_PATH;
    }

    /**
     * Nothing is written to the parcel, so createFromParcel reads nothing back and returns a fresh
     * command.
     */
    public static final Parcelable.Creator<GetSystemMessagesCommand> CREATOR
    = new Parcelable.Creator<GetSystemMessagesCommand>() {

        @Override
        public GetSystemMessagesCommand[] newArray(int size) {
            return new GetSystemMessagesCommand[size];
        }

        @Override
        public GetSystemMessagesCommand createFromParcel(Parcel source) {
            return new GetSystemMessagesCommand();
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    /**
     * Returns 18 whenever parsing succeeds. Gson exceptions for malformed JSON are not caught
     * here, so they reach the caller.
     */
    @Override
    protected int parseJsonEntity(Context context, String json, Bundle result) {
        log.d("Messages: " + json);
        int responseCode = 18;
        GetMessagesResult messagesResult = GsonHolder.GSON.fromJson(json, GetMessagesResult.class);
        insertOrUpdateSystemMessages(context, messagesResult.messages);
        return responseCode;
    }

    /**
     * Merges by server message id. Incoming messages go into a map keyed by id. Each stored row
     * whose id is in the map gets an update and is removed from the map, so only new messages are
     * left to insert. Example: incoming ids 5, 7 and 9 with stored rows 5 and 9 give updates for 5
     * and 9 and an insert for 7.
     */
    private static void insertOrUpdateSystemMessages(Context context, List<SystemMessage> messages) {
        if (messages != null) {
            log.d("Message count: " + messages.size());
            
            List<ContentValues> messagesContentValues = new ArrayList<ContentValues>(messages.size());
            // If the input repeats an id, put replaces the earlier entry, so the last message with
            // that id is the one written.
            Map<Long, ContentValues> tmpMessageContentValues = new HashMap<Long, ContentValues>(messages.size());
            for (SystemMessage message : messages) {
                ContentValues messageCv = message.getContentValues();
                messagesContentValues.add(messageCv);
                tmpMessageContentValues.put(message.getMessageId(), messageCv);
            }

            ContentResolver contentResolver = context.getContentResolver();
            // Inserts and batched updates go to the no-notify variant of the table URI, while the
            // lookup below uses the plain content URI.
            Uri systemMessagesTable = ItelContract.contentNoNotify("system_message");
            Cursor c = contentResolver.query(ItelContract.content("system_message"),
                    new String[] { "_id", "system_message_id" }, null, null, null);
            // The row count is an upper bound on the number of updates. With a null cursor the
            // list stays empty and every incoming message falls through to the insert.
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>(c != null ? c.getCount() : 0);
            if (c != null) {
                if (c.moveToFirst()) {
                    while (!c.isAfterLast()) {
                        long id = c.getLong(c.getColumnIndex("system_message_id"));
                        if (tmpMessageContentValues.containsKey(id)) {
                            ops.add(ContentProviderOperation.newUpdate(systemMessagesTable)
                                    .withValues(tmpMessageContentValues.get(id))
                                    .withSelection("system_message_id = ?", new String[]{id + ""}).build());
                            // Removing the matched id keeps it out of the insert step. It also
                            // stops a second stored row with the same id from producing another
                            // update.
                            tmpMessageContentValues.remove(id);
                        }
                        c.moveToNext();
                    }
                }
                c.close();
            }
            // New rows are inserted before the queued updates are applied.
            if (tmpMessageContentValues.size() > 0) {
                // new records
                contentResolver.bulkInsert(systemMessagesTable,
                        tmpMessageContentValues.values().toArray(new ContentValues[tmpMessageContentValues.size()]));
            }
            // apply batch for updates
            ContentUtils.applyBatch(contentResolver, "com.dorrovia.android.itelmobile.provider", ops, 0);
        }
    }

}
