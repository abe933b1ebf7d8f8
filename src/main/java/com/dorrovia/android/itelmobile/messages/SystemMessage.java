/*
 * Maps a server system message (Gson names Id, Text, UtcDateEndShow) to rows of the
 * "system_message" content-provider table and back. Two local flags mark its state: acknowledged,
 * and then sent, which the server never supplies. Static helpers query the table by server message
 * id or by flag state, using fromCursor to build entities. Instance save and delete address the
 * row by its local id inherited from ItelDatabaseEntity, so both need an entity that is already
 * stored.
 */
package com.dorrovia.android.itelmobile.messages;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.annotations.SerializedName;
import com.dorrovia.android.itelmobile.db.ItelContract;
import com.dorrovia.android.itelmobile.model.ItelDatabaseEntity;

import java.util.ArrayList;
import java.util.List;

public class SystemMessage extends ItelDatabaseEntity {

    /**
     * Id assigned by the server. It is separate from the local row id and is used as the lookup
     * key by load, create and deleteSystemMessage.
     */
    @SerializedName("Id")
    private long messageId;

    @SerializedName("Text")
    private String text;

    /**
     * Marked transient, so Gson neither reads nor writes it. The value lives only in the local
     * table.
     */
    private transient boolean isAcknowledged;

    /**
     * local field
     * initial value is false, after system message was successfully sent to the server
     * marks local message as sent
     */
    private transient boolean isSent;

    /**
     * Kept as the raw server string. SystemMessageController parses it with the pattern
     * yyyy-MM-dd'T'HH:mm:ss.
     */
    @SerializedName("UtcDateEndShow")
    private String expiredDate;

    public SystemMessage(){
        this(null);
    }

    protected SystemMessage(Context context) {
        super(context);
    }

    /**
     * The local "_id" is included only when already known, so on insert the provider assigns it.
     * Booleans are stored as columns that fromCursor reads back as integers.
     */
    @Override
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        if (id != null) {
            values.put("_id", id);
        }
        values.put("system_message_id", messageId);
        values.put("system_message_text", text);
        values.put("system_message_is_sent", isSent);
        values.put("system_message_expired_date", expiredDate);
        values.put("system_message_is_acknowledged", isAcknowledged);
        return values;
    }

    /**
     * Reads the current cursor row without moving it. A flag column is true for any value above
     * zero.
     */
    private static SystemMessage fromCursor(Context context, Cursor cursor) {
        SystemMessage message = new SystemMessage(context);
        message.id = cursor.getLong(cursor.getColumnIndex("_id"));
        message.messageId = cursor.getLong(cursor.getColumnIndex("system_message_id"));
        message.text = cursor.getString(cursor.getColumnIndex("system_message_text"));
        message.expiredDate = cursor.getString(cursor.getColumnIndex("system_message_expired_date"));
        message.isSent = cursor.getInt(cursor.getColumnIndex("system_message_is_sent")) > 0;
        message.isAcknowledged = cursor.getInt(cursor.getColumnIndex("system_message_is_acknowledged")) > 0;
        return message;
    }

    /**
     * Deletes by server id rather than local id, so it removes every row that has that server id.
     */
    public static void deleteSystemMessage(Context context, long systemMessageId) {
        ContentResolver resolver = context.getContentResolver();
        Uri messageUri = ItelContract.content("system_message");
        resolver.delete(messageUri, "system_message_id = ?", new String[]{systemMessageId + ""});
    }

    /**
     * Returns the first row matching the server id. It returns null both when no row matches and
     * when the provider returns no cursor, and it closes the cursor before returning.
     */
    public static SystemMessage load(Context context, long systemMessageId){
        ContentResolver resolver = context.getContentResolver();
        Uri messageUri = ItelContract.content("system_message");
        final Cursor cursor = resolver.query(messageUri, null,
                "system_message_id = ?", new String[]{systemMessageId + ""}, null);
        if (cursor != null) {
            SystemMessage systemMessage = null;
            if (cursor.moveToFirst()) {
                systemMessage = fromCursor(context, cursor);
            } else {
                log.e("Failed to find message with id: " + systemMessageId);
            }
            cursor.close();
            return systemMessage;
        } else {
            log.e("Failed to find message with id: " + systemMessageId);
            return null;
        }
    }

    /**
     * Selects rows whose acknowledged column is 0. The result is null when the provider returns no
     * cursor and an empty list when nothing matches. Expiry is not checked here.
     */
    public static List<SystemMessage> getNotAcknowledgedSystemMessages(Context context){
        ContentResolver resolver = context.getContentResolver();
        Uri messageUri = ItelContract.content("system_message");
        final Cursor cursor = resolver.query(messageUri, null,
                "system_message_is_acknowledged = ?", new String[]{0 + ""}, null);
        List<SystemMessage> messages = null;
        if (cursor != null) {
            messages = new ArrayList<>();
            if (cursor.moveToFirst()) {
                do {
                    final SystemMessage systemMessage = fromCursor(context, cursor);
                    messages.add(systemMessage);
                } while (cursor.moveToNext());
            } else {
                log.e("Failed to find not acknowledged message");
            }
            cursor.close();
        } else {
            log.e("Failed to find not acknowledged message");
        }
        return messages;
    }

    /**
     * Selects rows that are acknowledged (1) but not yet sent (0), which is the queue of messages
     * still to report to the server.
     */
    public static List<SystemMessage> getNotSentSystemMessages(Context context){
        ContentResolver resolver = context.getContentResolver();
        Uri messageUri = ItelContract.content("system_message");
        final Cursor cursor = resolver.query(messageUri, null,
                "system_message_is_acknowledged = ? AND system_message_is_sent = ? ", new String[]{1 + "", 0 + ""}, null);
        List<SystemMessage> messages = null;
        if (cursor != null) {
            messages = new ArrayList<>();
            if (cursor.moveToFirst()) {
                do {
                    final SystemMessage systemMessage = fromCursor(context, cursor);
                    messages.add(systemMessage);
                } while (cursor.moveToNext());
            } else {
                log.e("Failed to find not sent message");
            }
            cursor.close();
        } else {
            log.e("Failed to find not sent message");
        }
        return messages;
    }

    /**
     * Builds a new unacknowledged, unsent message. If no row exists for messageId, it inserts one
     * and parses the last path segment of the returned URI as the local id, so a segment of 42
     * gives id 42. If a row exists, it takes that row's local id and writes nothing here, so a
     * later save() overwrites that row.
     */
    public static SystemMessage create(Context context, Long messageId, final String systemMessageText, String expiredDate){
        SystemMessage message = new SystemMessage(context);

        message.setMessageId(messageId);
        message.setText(systemMessageText);
        message.setExpiredDate(expiredDate);
        message.setAcknowledged(false);
        message.setSent(false);

        ContentResolver resolver = context.getContentResolver();
        SystemMessage loadingMessage = load(context, messageId);
        if (loadingMessage == null) {
            Uri uri = resolver.insert(ItelContract.content("system_message"), message.getContentValues());
            message.id = Long.parseLong(uri.getLastPathSegment());
            log.d("Insert new message with id = " + messageId + " and text: " + systemMessageText);
        } else {
            message.id = loadingMessage.id;
            log.d("Update message with id = " + messageId + " and text: " + systemMessageText);
        }
        return message;
    }

    /**
     * Updates the row addressed by the local id and calls longValue on it, so the entity must
     * already have been inserted.
     */
    @Override
    public void save() {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = ItelContract.content("system_message", id.longValue());
        resolver.update(uri, getContentValues(), null, null);
    }

    @Override
    public void delete() {
        if (id == null){
            throw new IllegalStateException("Entity doesn't have a db id");
        }
        ContentResolver resolver = context.getContentResolver();
        Uri uri = ItelContract.content("system_message", id.longValue());
        resolver.delete(uri, null, null);
    }

    public long getMessageId() {
        return messageId;
    }

    public void setMessageId(long systemMessageId) {
        this.messageId = systemMessageId;
    }

    public String getText() {
        return text;
    }

    public void setText(String systemMessageText) {
        this.text = systemMessageText;
    }

    public boolean isAcknowledged() {
        return isAcknowledged;
    }

    public void setAcknowledged(boolean isAcknowledged) {
        this.isAcknowledged = isAcknowledged;
    }

    public boolean isSent() {
        return isSent;
    }

    public void setSent(boolean isSent) {
        this.isSent = isSent;
    }

    public String getExpiredDate() {
        return expiredDate;
    }

    public void setExpiredDate(String expiredDate) {
        this.expiredDate = expiredDate;
    }
}
