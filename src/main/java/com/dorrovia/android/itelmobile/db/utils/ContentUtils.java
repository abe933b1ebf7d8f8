package com.dorrovia.android.itelmobile.db.utils;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import java.util.ArrayList;

/**
 * Content related utils class
 */
public final class ContentUtils {

    private ContentUtils() {
    }

    /**
     * Apply operations as batch if count of operations is equal or more than the given threshold
     *
     * @param resolver   - the content resolver to apply the batch with.
     * @param authority  - the authority of the content provider.
     * @param operations - operations to apply.
     * @param treshold   - minimal count of operations to apply the batch.
     * @return results of the batch, or null if the batch was not applied
     */
    public static ContentProviderResult[] applyBatch(final ContentResolver resolver,
                                                     final String authority,
                                                     final ArrayList<ContentProviderOperation> operations,
                                                     final int treshold) {
        // Null is the result whenever the batch is skipped, so callers must tell "not applied"
        // apart from "applied".
        ContentProviderResult[] results = null;

        // A threshold of 0 always applies the batch, even when the list is empty.
        if (operations.size() >= treshold) {
            try {
                results = resolver.applyBatch(authority, operations);
            } catch (RemoteException exc) {
                // The checked batch exceptions are rethrown unchecked with the cause kept, so
                // callers need no throws clause.
                throw new RuntimeException(exc);
            } catch (OperationApplicationException exc) {
                throw new RuntimeException(exc);
            }
        }
        return results;
    }
}
