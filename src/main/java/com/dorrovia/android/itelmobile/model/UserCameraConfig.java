/*
 * Stores one camera guide setting per user and position, both as a row in the user_camera_config
 * table and as JSON for the server. forUser reads all rows for an owner and load reads one by row
 * id. create inserts a row at once and takes the new local id from the returned URI; save and
 * delete then address that row by id. userId links a row to the owning user's local _id and is
 * transient, so Gson skips it, and UserCameraConfigAdapter writes the outgoing JSON by hand.
 */
package com.dorrovia.android.itelmobile.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.SerializedName;
import com.dorrovia.android.itelmobile.db.ItelContract;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UserCameraConfig extends ItelDatabaseEntity 
{
    @SerializedName("X")
    private int guideX;
    @SerializedName("Y")
    private int guideY;
    @SerializedName("Position")
    private String position;
    /**
     * Server id. 0 means none has been assigned yet, and the serializer then leaves Id out.
     */
    @SerializedName("Id")
    private long cameraConfigId;
    
    /**
     * Local _id of the owning User row, not the server user id. Transient, so Gson ignores it.
     */
    private transient Long userId;
    
    public UserCameraConfig() 
    {
        this(null);
    }
    
    protected UserCameraConfig(Context context)
    {
        super(context);
    }
    
    public Long getUserId() 
    {
        return userId;
    }
    
    public String getPosition() 
    {
        return position;
    }
    
    public long getCameraConfigId() 
    {
        return cameraConfigId;
    }

    public void setGuidePositionPoint(Point point)
    {
        guideX = point.x;
        guideY = point.y;
    }
    
    public Point getGuidePositionAsPoint()
    {
        return new Point(guideX, guideY);
    }
    
    @Override
    public String toString() 
    {
        StringBuilder builder = new StringBuilder();
        builder.append("UserCameraConfig [guideX=").append(guideX).append(", guideY=").append(guideY).append(", position=")
        .append(position).append(", cameraConfigId=").append(cameraConfigId)
        .append("]");
        return builder.toString();
    }
    
    /**
     * Leaves out _id and the owner column when they are null, so an update through save leaves the
     * stored owner unchanged instead of clearing it.
     */
    @Override
    public ContentValues getContentValues()
    {
        ContentValues values = new ContentValues();
        
        if (id != null)
        {
            values.put("_id", id);
        }
        
        if (userId != null)
        {
            values.put("user_camera_config_user_id", userId);
        }
        
        values.put("user_camera_config_guide_x", guideX);
        values.put("user_camera_config_guide_y", guideY);
        values.put("user_camera_config_position", position);
        values.put("user_camera_config_id", cameraConfigId);
        
        return values;
    }
    
    /**
     * Must read the same column names that getContentValues writes, or fields will not round-trip.
     */
    private static UserCameraConfig fromCursor(Context context, Cursor cursor)
    {
        UserCameraConfig config = new UserCameraConfig(context);
        config.id = cursor.getLong(cursor.getColumnIndex("_id"));
        config.guideX = cursor.getInt(cursor.getColumnIndex("user_camera_config_guide_x"));
        config.guideY = cursor.getInt(cursor.getColumnIndex("user_camera_config_guide_y"));
        config.position = cursor.getString(cursor.getColumnIndex("user_camera_config_position"));
        config.cameraConfigId = cursor.getLong(cursor.getColumnIndex("user_camera_config_id"));
        config.userId = cursor.getLong(cursor.getColumnIndex("user_camera_config_user_id"));
        
        return config;
    }

    /**
     * Removes every config row owned by the given local user id in one delete. User.delete calls
     * it before the user row is removed.
     */
    public static void deleteForUser(Context context, long userId)
    {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = ItelContract.content("user_camera_config");
        resolver.delete(uri, "user_camera_config_user_id = ?", new String[] { "" + userId });
    }
    
    /**
     * Returns the owner's configs in cursor order. An empty result gives an empty ArrayList, while
     * a null cursor gives Collections.emptyList(), which is immutable.
     */
    public static List<UserCameraConfig> forUser(Context context, long userId)
    {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = ItelContract.content("user_camera_config");
        Cursor cursor = resolver.query(uri,
                null, "user_camera_config_user_id = ?",
                        new String[] { "" + userId }, null);
        
        List<UserCameraConfig> configs = null;
        
        if (cursor != null) 
        {
            // Sized from the row count, so the list need not grow while it fills.
            configs = new ArrayList<UserCameraConfig>(cursor.getCount());
            
            if (cursor.moveToFirst()) 
            {
                do 
                {
                    UserCameraConfig dbEntityFromCursor = fromCursor(context, cursor);
                    configs.add(dbEntityFromCursor);
                } while (cursor.moveToNext());
            }

            cursor.close();
        }
        else
        {
            configs = Collections.emptyList();
        }
        
        return configs;
    }

    /**
     * Looks a config up by its local row id. Logs and returns null when there is no cursor or no
     * row.
     */
    public static UserCameraConfig load(Context context, long userCameraConfigId)
    {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(ItelContract.content("user_camera_config", userCameraConfigId), null, null, null, null);
        
        UserCameraConfig cameraConfig = null;
        
        if (cursor != null) 
        {
            if (cursor.moveToFirst()) 
            {
                cameraConfig = UserCameraConfig.fromCursor(context, cursor);
            }
            else
            {
                log.e("Failed to find camera config with id: " + userCameraConfigId);
            }
            
            cursor.close();
        }
        else
        {
            log.e("Failed to find camera config with id: " + userCameraConfigId);
        }

        return cameraConfig;
    }
    
    /**
     * Inserts with the guide at (0, 0).
     */
    public static UserCameraConfig create(Context context, Long userId, String position) 
    {
        return create(context, userId, position, 0, 0);
    }
    
    /**
     * Inserts right away rather than on save. The last segment of the returned URI is parsed as
     * the new local id, so a URI ending in 42 gives id 42.
     */
    public static UserCameraConfig create(Context context, Long userId, String position, int guideX, int guideY)
    {
        UserCameraConfig userCameraConfig = new UserCameraConfig(context);
        userCameraConfig.userId = userId;
        userCameraConfig.position = position;
        userCameraConfig.guideX = guideX;
        userCameraConfig.guideY = guideY;

        ContentResolver resolver = context.getContentResolver();
        Uri uri = resolver.insert(ItelContract.content("user_camera_config"),
                userCameraConfig.getContentValues());

        userCameraConfig.id = Long.parseLong(uri.getLastPathSegment());
        return userCameraConfig;
    }
    
    /**
     * Inserts a new row for userId at the source's position, then copies the server id and guide
     * point onto the object only. The stored row keeps guide (0, 0) and server id 0 until save is
     * called.
     */
    public static UserCameraConfig copy(Context context, Long userId, UserCameraConfig sourceCameraConfig)
    {
        UserCameraConfig cameraConfig = create(context, userId, sourceCameraConfig.position);
        cameraConfig.cameraConfigId = sourceCameraConfig.cameraConfigId;
        cameraConfig.guideX = sourceCameraConfig.guideX;
        cameraConfig.guideY = sourceCameraConfig.guideY;
        
        return cameraConfig;
    }
    
    /**
     * Needs id set, as create, load and forUser do.
     */
    @Override
    public void save() 
    {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = ItelContract.content("user_camera_config", id.longValue());
        resolver.update(uri, getContentValues(), null, null);
    }
    
    @Override
    public void delete() 
    {
        if (id == null)
        {
            throw new IllegalStateException("Entity doesn't have a db id");
        }
        
        ContentResolver resolver = context.getContentResolver();
        Uri uri = ItelContract.content("user_camera_config", id.longValue());
        resolver.delete(uri, null, null);
    }
    
    /**
     * Builds the JSON sent to the server by hand, so userId and the local id never appear in it.
     * Id is added only when a server id exists, that is when it is non-zero.
     */
    public static class UserCameraConfigAdapter implements JsonSerializer<UserCameraConfig>
    {

        @Override
        public JsonElement serialize(UserCameraConfig src, Type typeOfSrc, JsonSerializationContext context)
        {
            JsonObject object = new JsonObject();
            object.addProperty("X", src.guideX);
            object.addProperty("Y", src.guideY);
            object.addProperty("Position", src.position);
            // Fixed placeholder orientation value
            object.addProperty("Orientation", "Test");
            
            if (src.cameraConfigId != 0)
            {
                object.addProperty("Id", src.cameraConfigId);
            }

            return object;
        }
        
    }
}
