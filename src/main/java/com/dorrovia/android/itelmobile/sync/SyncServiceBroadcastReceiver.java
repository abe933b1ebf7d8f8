/*
 * Dispatches the three SyncService broadcast actions to overridable hooks that do nothing by
 * default, so a subclass overrides only the outcomes it handles. Any other action is logged and
 * ignored.
 */
package com.dorrovia.android.itelmobile.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dorrovia.android.itelmobile.util.log.ItelLogger;

public class SyncServiceBroadcastReceiver extends BroadcastReceiver {

    private static final ItelLogger log = ItelLogger.getLogger();

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        log.d("SyncServiceBroadcastReceiver: Received intent from SyncService. Action = " + action);

        // Intent.getExtras returns null when no extras were put, as for SYNC_STARTED and for an
        // error-free sync end. SyncService.getSyncError and getSampleErrors accept that null.
        if (SyncService.SUBMIT_FINISHED_ACTION.equals(action)) {
            onSubmitFinished(intent.getExtras());
        }
        else if (SyncService.SYNC_FINISHED_ACTION.equals(action)) {
            onSyncFinished(intent.getExtras());
        }
        else if (SyncService.SYNC_STARTED_ACTION.equals(action)) {
            onSyncStarted(intent.getExtras());
        }

    }

    protected void onSyncStarted(Bundle bundle) {
    }

    protected void onSyncFinished(Bundle bundle) {
    }

    protected void onSubmitFinished(Bundle bundle) {
    }

}
