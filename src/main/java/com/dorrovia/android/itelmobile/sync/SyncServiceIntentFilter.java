/*
 * Builds an intent filter for a chosen subset of SyncService's broadcast actions. The no-argument
 * constructor matches all three.
 */
package com.dorrovia.android.itelmobile.sync;

import android.content.IntentFilter;

public class SyncServiceIntentFilter extends IntentFilter {

    public SyncServiceIntentFilter() {
        this(true,true,true);
    }

    /**
     * The argument order is submit finished, sync started, sync finished.
     */
    public SyncServiceIntentFilter(final boolean receiveSubmitFinished, final boolean receiveSyncStarted, final boolean receiveSyncFinished) {
        super();

        if (receiveSubmitFinished) {
            addAction(SyncService.SUBMIT_FINISHED_ACTION);
        }

        if (receiveSyncStarted) {
            addAction(SyncService.SYNC_STARTED_ACTION);
        }

        if (receiveSyncFinished) {
            addAction(SyncService.SYNC_FINISHED_ACTION);
        }
    }



}
