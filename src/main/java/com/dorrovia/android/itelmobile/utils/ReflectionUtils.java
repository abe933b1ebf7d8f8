/*
 * Reads a String field from an object by reflection, matching either its Gson @SerializedName
 * value or its Java field name. Both methods scan only fields declared on the object's own class,
 * not inherited ones. They lift access checks for the read and restore the earlier setting in
 * finally. When nothing matches or a read fails, they log through ItelLogger and return null.
 */
package com.dorrovia.android.itelmobile.utils;

import com.google.gson.annotations.SerializedName;
import com.dorrovia.android.itelmobile.util.log.ItelLogger;

import java.lang.reflect.Field;

public final class ReflectionUtils {

    private static final ItelLogger log = ItelLogger.getLogger();

    public static String getFieldBySerializedName(final String serializedName, Object object) {
        Field[] fields = object.getClass().getDeclaredFields();
        for (Field field : fields) {
            SerializedName annotation = field.getAnnotation(SerializedName.class);
            String fieldName = annotation != null ? annotation.value() : null;
            // Compares only the annotation's primary value, case-sensitively.
            if (annotation != null && serializedName.equals(fieldName)) {
                final boolean isAccessibleBefore = field.isAccessible();
                if (!isAccessibleBefore) {
                    field.setAccessible(true);
                }
                try {
                    // A non-String value throws ClassCastException, which is not caught. A caught
                    // failure logs, and the loop then moves on to later fields, ending with null.
                    return (String) field.get(object);
                } catch (IllegalAccessException e) {
                    log.e(e, "Getting field by name failed");
                } catch (IllegalArgumentException e) {
                    log.e(e, "Getting filed by name failed");
                } finally {
                    // Runs even on the successful return, so the field's accessibility is always
                    // put back.
                    field.setAccessible(isAccessibleBefore);
                }
            }
        }

        log.e("There is no any fields to refer to");
        return null;
    }

    public static String getFieldByNameFromObject(final String fName, Object object) {
        Field[] fields = object.getClass().getDeclaredFields();
        for (Field field : fields) {
            // Exact, case-sensitive match against declared names; fields from superclasses are
            // never found.
            if (field.getName().equals(fName)) {
                final boolean isAccessibleBefore = field.isAccessible();
                if (!isAccessibleBefore) {
                    field.setAccessible(true);
                }
                try {
                    return (String) field.get(object);
                } catch (IllegalAccessException e) {
                    log.e(e, "Getting field by name failed");
                } catch (IllegalArgumentException e) {
                    log.e(e, "Getting filed by name failed");
                } finally {
                    field.setAccessible(isAccessibleBefore);
                }
            }
        }

        log.e("There is no any fields to refer to");
        return null;
    }

    private ReflectionUtils() {
        throw new UnsupportedOperationException("Do not instantiate");
    }
}
