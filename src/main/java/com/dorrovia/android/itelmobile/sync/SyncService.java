/*
 * Runs two chains of network commands inside a started service and reports how each chain ends by
 * ordered broadcast. A claim sync submits pending sample tests, fetches the claims touched since
 * the last sync, saves a new sync date if no sample errors come back, and then fetches the latest
 * claims. A sample submit uploads the sample's photos and then submits the test. Every command
 * reports to one lazily created result receiver, whose listener switches on the result code and on
 * a tag id taken from the command's class, and starts the next step on success. Each start id is
 * queued, and removed once when its chain ends.
 */
package com.dorrovia.android.itelmobile.sync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.dorrovia.android.itelmobile.ItelApplication;
import com.dorrovia.android.itelmobile.ItelConnectivityManager;
import com.dorrovia.android.itelmobile.ItelPreferences;
import com.dorrovia.android.itelmobile.network.ItelResultReceiver;
import com.dorrovia.android.itelmobile.network.NetworkCommand;
import com.dorrovia.android.itelmobile.network.NetworkCommandConfig;
import com.dorrovia.android.itelmobile.network.api.GetClaimsCommand;
import com.dorrovia.android.itelmobile.network.api.SubmitPendingSampleTestsCommand;
import com.dorrovia.android.itelmobile.network.api.SubmitSampleTestCommand;
import com.dorrovia.android.itelmobile.network.api.UpdateClaimCommand;
import com.dorrovia.android.itelmobile.network.api.UpdateClaimsTouchedSinceCommand;
import com.dorrovia.android.itelmobile.network.api.UploadSamplePhotosCommand;
import com.dorrovia.android.itelmobile.util.log.ItelLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class SyncService extends Service {

    private static final ItelLogger log = ItelLogger.getLogger();

    /**
     * Each action and extra key is this class's full name plus a suffix, for example the full name
     * followed by ".SYNC_FINISHED".
     */
    private static final String NAMESPACE = SyncService.class.getName();
    private static final String ACTION_SYNC = NAMESPACE.concat(".action.ACTION_SYNC");
    private static final String ACTION_SUBMIT = NAMESPACE.concat(".action.ACTION_SUBMIT");
    private static final String EXTRA_SAMPLE_ID = NAMESPACE.concat(".EXTRA_SAMPLE_ID");
    /**
     * SyncServiceIntentFilter registers for these three public actions, and
     * SyncServiceBroadcastReceiver dispatches on them. EXTRA_ERROR holds a SyncError, and
     * EXTRA_ERROR_SAMPLES holds a list of sample update errors.
     */
    public static final String SUBMIT_FINISHED_ACTION = NAMESPACE.concat(".SUBMIT_FINISHED");
    public static final String SYNC_FINISHED_ACTION = NAMESPACE.concat(".SYNC_FINISHED");
    public static final String SYNC_STARTED_ACTION = NAMESPACE.concat(".SYNC_STARTED");
    public static final String EXTRA_ERROR_SAMPLES = NAMESPACE.concat(".EXTRA_ERROR_SAMPLES");
    public static final String EXTRA_ERROR = NAMESPACE.concat(".EXTRA_ERROR");

    /**
     * Tag ids come from each command's class name through ItelResultReceiver.getIdForTag. The
     * result listener compares an incoming tag against these to tell which step of a chain just
     * finished.
     */
    private static final int TAG_SUBMIT = getTagId(SubmitSampleTestCommand.class);
    private static final int TAG_SUBMIT_PENDING = getTagId(SubmitPendingSampleTestsCommand.class);
    private static final int TAG_UPLOAD_SAMPLE_PHOTOS = getTagId(UploadSamplePhotosCommand.class);
    private static final int TAG_UPDATE = getTagId(UpdateClaimsTouchedSinceCommand.class);
    private static final int TAG_GET_CLAIMS = getTagId(GetClaimsCommand.class);

    /**
     * Set when a claim sync chain starts, and cleared on every path that broadcasts SYNC_FINISHED.
     * While it is set, further sync requests start nothing.
     */
    private boolean claimSyncInProgress = false;

    /**
     * Holds the start id of each onStartCommand call in arrival order. Every path that ends a
     * request removes the head and passes it to stopSelf(int). That call stops the service only
     * when the id is the latest one received, so the service keeps running while newer requests
     * are outstanding.
     */
    private final Queue<Integer> commandStartIdQueue = new LinkedList<Integer>();

    // Use a static method to get intents for this type of service
    public static void syncClaims(Context context) {
        // The action alone selects the work. onStartCommand starts a claim sync for it unless one
        // is already running.
        startMyself(context, new Intent(ACTION_SYNC));
    }

    public static void submitSample(Context context, long sampleId) {
        // The sample id travels as a long extra. onStartCommand throws IllegalArgumentException if
        // the extra is missing.
        final Intent i = new Intent(ACTION_SUBMIT);
        i.putExtra(EXTRA_SAMPLE_ID, sampleId);
        startMyself(context, i);
    }

    public static void stop(Context context) {
        // stopService ends the service whatever start ids are still queued. onDestroy then
        // detaches the result listener, if a receiver was ever created.
        stopMyself(context);
    }

    private static void startMyself(Context context, Intent intent) {

        // Start this service with a regular intent (not a bind intent)
        intent.setClassName(context.getPackageName(), SyncService.class.getName());
        // The intent is now explicit, naming this service in the caller's package, while its
        // action still tells onStartCommand what to do.
        context.startService(intent);

    }

    private static void stopMyself(Context context) {

        final Intent intent = new Intent(context, SyncService.class);

        // Stop this service
        context.stopService(intent);

    }

    /**
     * Reads the SyncError that a failed step put in a SUBMIT_FINISHED or SYNC_FINISHED broadcast.
     * Returns null for a null bundle, or when the broadcast carried no error, as on success.
     */
    public static final SyncError getSyncError(Bundle resultData) {
        return resultData != null ? resultData.<SyncError> getParcelable(EXTRA_ERROR) : null;
    }

    /**
     * Returns the per-sample errors, which are present only when a submit or update step reported
     * a non-empty list. Returns null for a null bundle or when the list is absent.
     */
    public static final List<UpdateClaimCommand.SampleUpdateError> getSampleErrors(Bundle resultData) {
        return resultData != null ? resultData.<UpdateClaimCommand.SampleUpdateError> getParcelableArrayList(EXTRA_ERROR_SAMPLES) : null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        log.d("Sync Service: onCreate()");

    }

    @Override
    public void onDestroy() {

        log.d("Sync Service: onDestroy()");

        // The receiver is created only when the first command starts, so it may still be null
        // here.
        if (resultReceiver != null) {
            resultReceiver.detachResultListener();
        }

        super.onDestroy();

    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        // keep track of this command's "start id"
        commandStartIdQueue.add(startId);

        // A null intent yields a null action, which the unsupported branch below handles.
        final String action = intent != null ? intent.getAction() : null;

        log.d("Sync Service: onStartCommand. Action = " + action);

        // Submit requests are not deduplicated: each one starts its own upload chain under its own
        // queued start id.
        if (ACTION_SUBMIT.equals(action)) {

            final Bundle extras = intent.getExtras();
            // The id must be present. Bundle.getLong would otherwise return 0, and a submit would
            // start for sample 0.
            if (extras == null || !extras.containsKey(EXTRA_SAMPLE_ID)) {
                throw new IllegalArgumentException("Sample id should be provided");
            }

            final long sampleId = extras.getLong(EXTRA_SAMPLE_ID);
            submitSample(sampleId);
        }
        else if (ACTION_SYNC.equals(action)) {

            // A second sync request starts no new chain. It stops right away against the oldest
            // queued start id, and the running chain sends the single SYNC_FINISHED.
            if (claimSyncInProgress) {
                log.d("Sync Service: Claim sync already in progress.");
                stopSelf(commandStartIdQueue.remove());
            }
            else {
                // Set before the first command starts, so a request that arrives before any result
                // is also turned away.
                claimSyncInProgress = true;
                startClaimSync();
            }
        }
        else {
            // unsupported intent action
            log.w("SyncService received intent with unsupported action: " + action);
            // An unknown action finishes at once, removing a start id from the queue it was just
            // added to.
            stopSelf(commandStartIdQueue.remove());
        }

        return Service.START_NOT_STICKY; // we don't need to handle the intent again

    }

    @Override
    public IBinder onBind(final Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

    /**
     * Only the first command starts here. The listener starts SubmitSampleTestCommand when this
     * sample's upload result arrives, and the request's start id stays queued until the submit
     * result.
     */
    private void submitSample(final long sampleId) {

        // upload photos, then update sample with submit
        startCommand(new UploadSamplePhotosCommand(sampleId));
    }

    private void startClaimSync() {

        // Notify listeners that we're starting
        final Intent intent = new Intent(SYNC_STARTED_ACTION);
        // Sent as an ordered broadcast with no required permission and no extras, so receivers see
        // a null extras bundle.
        sendOrderedBroadcast(intent, null);

        // submit pending sample tests changed since the last sync first
        final Date lastSyncDate = getClaimsLastSyncDate();
        // The same date is read again when the pending submit succeeds, and is then passed to
        // UpdateClaimsTouchedSinceCommand.
        startCommand(new SubmitPendingSampleTestsCommand(lastSyncDate));
    }

    /**
     * Prefers the date of the last fully successful sync. Falls back to the last claims get date
     * while no sync date is stored.
     */
    private Date getClaimsLastSyncDate() {
        final ItelPreferences preferences = new ItelPreferences(this);
        Date lastSyncDate = preferences.getClaimsLastSyncDate();
        if (lastSyncDate == null) {
            lastSyncDate = preferences.getClaimsLastGetDate();
        }
        return lastSyncDate;
    }

    /**
     * One listener serves every command this service starts. It branches first on the result code
     * and then on the tag. Each branch either starts the next command of a chain, or ends the
     * chain: it broadcasts the finished action, clears claimSyncInProgress for sync chains, and
     * stops against the head of the start id queue.
     */
    private final ItelResultReceiver.ResultListener resultListener = new ItelResultReceiver.ResultListener() {

        @Override
        public void onReceiveResult(int resultCode, int tag, Bundle resultData) {

            SyncError error;

            switch (resultCode) {
                case 18: // success

                    // Submit finished success
                    if (tag == TAG_SUBMIT) {

                        log.d("Sync Service: Submit command finished");

                        // Sample errors do not count as failure here. The submit still ends with
                        // SUBMIT_FINISHED, and the list is attached only when it is non-empty.
                        ArrayList<UpdateClaimCommand.SampleUpdateError> errors = UpdateClaimCommand.getErrors(resultData);
                        final Intent finishedIntent = new Intent(SUBMIT_FINISHED_ACTION);
                        if (errors != null && !errors.isEmpty()) {
                            finishedIntent.putParcelableArrayListExtra(EXTRA_ERROR_SAMPLES, errors);
                        }
                        sendOrderedBroadcast(finishedIntent, null);

                        stopSelf(commandStartIdQueue.remove());

                    }
                    // Pending samples submitted successfully create/update
                    else if (tag == TAG_SUBMIT_PENDING) {

                        // No start id is removed here, because the chain continues with the update
                        // command under the same request.
                        log.d("Sync Service: Submit pending samples command finished");

                        // Get all claims that were updated on the server since that last successful sync
                        startCommand(new UpdateClaimsTouchedSinceCommand(getClaimsLastSyncDate()));

                    }
                    // Sync completed successfully 
                    else if (tag == TAG_UPDATE) {

                        log.d("Sync Service: Sync command finished");

                        // Got all the latest from the server
                        ArrayList<UpdateClaimCommand.SampleUpdateError> errors = UpdateClaimCommand.getErrors(resultData);
                        final Intent finishedIntent = new Intent(SYNC_FINISHED_ACTION);
                        // With sample errors the chain ends now, without saving a sync date or
                        // fetching claims. The next sync therefore queries from the older date
                        // again.
                        if (errors != null && !errors.isEmpty()) {

                            finishedIntent.putParcelableArrayListExtra(EXTRA_ERROR_SAMPLES, errors);

                            claimSyncInProgress = false;
                            sendOrderedBroadcast(finishedIntent, null);

                            stopSelf(commandStartIdQueue.remove());

                        }
                        else {

                            // The sync date is saved only on this error-free path, and the value
                            // is the time the update result arrived. GetClaimsCommand takes the
                            // last get date, not the sync date.
                            final ItelPreferences preferences = new ItelPreferences(SyncService.this);

                            // save date of last successful sync
                            preferences.edit().setClaimsLastSyncDate(new Date()).applyAsync();

                            // get the latest claims from the server so the latest notes and completion status are included
                            startCommand(new GetClaimsCommand(preferences.getClaimsLastGetDate()));

                        }

                    }
                    // Got latest claims successfully create/update
                    else if (tag == TAG_GET_CLAIMS) {

                        log.d("Sync Service: Get claims command finished");

                        // This is the normal end of a claim sync, so the broadcast carries no
                        // error extras.
                        claimSyncInProgress = false;
                        final Intent finishedIntent = new Intent(SYNC_FINISHED_ACTION);
                        sendOrderedBroadcast(finishedIntent, null);

                        stopSelf(commandStartIdQueue.remove());

                    }
                    // Uploaded all sample photos successfully
                    else if (tag == TAG_UPLOAD_SAMPLE_PHOTOS) {

                        // The sample id is read back from the result rather than kept in a field.
                        // Each upload result therefore continues with its own sample, even when
                        // several submits are running.
                        final long sampleId = UploadSamplePhotosCommand.getSampleId(resultData);

                        log.d("Finished uploading photos for sample test: " + sampleId);

                        // photos are uploaded, now submit the sample
                        startCommand(new SubmitSampleTestCommand(sampleId));

                    }
                    break;
                case 21: // token expired

                    log.d("Sync Service: Token expired");
                    // fall through and try to handle normally...

                case 19: // server returned an error status code
                    // Reached for code 19 and, by fall-through, for code 21. Both use the same
                    // status code handling and the same messages.
                    final int statusCode = NetworkCommand.getStatusCode(resultData);

                    log.e("Failed to execute network command. Server returned status code: " + statusCode);

                    // Each failure branch broadcasts the finished action of the chain the failed
                    // command belongs to. A photo upload failure reports as SUBMIT_FINISHED, and a
                    // pending-submit failure reports as SYNC_FINISHED.
                    if (tag == TAG_SUBMIT) {
                        error = SyncError.with("Failed to submit sample", statusCode);

                        final Intent finishedIntent = new Intent(SUBMIT_FINISHED_ACTION);
                        finishedIntent.putExtra(EXTRA_ERROR, error);
                        sendOrderedBroadcast(finishedIntent, null);
                    }
                    else if (tag == TAG_UPDATE || tag == TAG_GET_CLAIMS || tag == TAG_SUBMIT_PENDING) {

                        claimSyncInProgress = false;

                        // broadcast with error message
                        error = SyncError.with("Failed to sync claims", statusCode);

                        final Intent finishedIntent = new Intent(SYNC_FINISHED_ACTION);
                        finishedIntent.putExtra(EXTRA_ERROR, error);
                        sendOrderedBroadcast(finishedIntent, null);
                    }
                    else if (tag == TAG_UPLOAD_SAMPLE_PHOTOS) {

                        final long sampleId = UploadSamplePhotosCommand.getSampleId(resultData);

                        log.d("Failed to upload photos for sample test: " + sampleId);

                        error = SyncError.with("Failed to submit sample. Photo upload error.", statusCode);

                        final Intent finishedIntent = new Intent(SUBMIT_FINISHED_ACTION);
                        finishedIntent.putExtra(EXTRA_ERROR, error);
                        sendOrderedBroadcast(finishedIntent, null);

                    }

                    // Runs for every tag, including one matching no branch above, so any failure
                    // removes one start id from the queue.
                    stopSelf(commandStartIdQueue.remove());

                    break;
                case 20: // service response could not be handled

                    log.e("Failed to handle service response");

                    // Same shape as the status code case, but no status code is available, so each
                    // SyncError keeps -1.
                    if (tag == TAG_SUBMIT) {

                        // broadcast with error message
                        error = SyncError.with("Failed to submit sample");

                        final Intent finishedIntent = new Intent(SUBMIT_FINISHED_ACTION);
                        finishedIntent.putExtra(EXTRA_ERROR, error);
                        sendOrderedBroadcast(finishedIntent, null);
                    }
                    else if (tag == TAG_UPDATE || tag == TAG_GET_CLAIMS) {

                        claimSyncInProgress = false;

                        // broadcast with error message
                        error = SyncError.with("Failed to sync claims");

                        final Intent finishedIntent = new Intent(SYNC_FINISHED_ACTION);
                        finishedIntent.putExtra(EXTRA_ERROR, error);
                        sendOrderedBroadcast(finishedIntent, null);
                    }
                    else if (tag == TAG_UPLOAD_SAMPLE_PHOTOS) {

                        final long sampleId = UploadSamplePhotosCommand.getSampleId(resultData);

                        log.d("Failed to upload photos for sample test: " + sampleId);

                        error = SyncError.with("Failed to submit sample. Photo upload error.");

                        final Intent finishedIntent = new Intent(SUBMIT_FINISHED_ACTION);
                        finishedIntent.putExtra(EXTRA_ERROR, error);
                        sendOrderedBroadcast(finishedIntent, null);

                    }
                    else if (tag == TAG_SUBMIT_PENDING) {

                        // for now just fail
                        log.d("Failed to submit pending sample tests: ");

                        claimSyncInProgress = false;

                        // broadcast with error message
                        error = SyncError.with("Failed to submit pending sample tests. ");

                        final Intent finishedIntent = new Intent(SYNC_FINISHED_ACTION);
                        finishedIntent.putExtra(EXTRA_ERROR, error);
                        sendOrderedBroadcast(finishedIntent, null);

                    }

                    stopSelf(commandStartIdQueue.remove());

                    break;
                case 268435455: // command failed with an exception

                    // The throwable is attached to the SyncError, so it reaches receivers through
                    // Java serialization in the broadcast extras. The status code stays -1.
                    final Throwable ex = NetworkCommand.getThrowable(resultData);

                    log.e(ex, "Failed to execute network command");

                    if (tag == TAG_SUBMIT) {

                        error = SyncError.with("Failed to submit sample", ex);

                        final Intent finishedIntent = new Intent(SUBMIT_FINISHED_ACTION);
                        finishedIntent.putExtra(EXTRA_ERROR, error);
                        sendOrderedBroadcast(finishedIntent, null);
                    }
                    else if (tag == TAG_UPDATE || tag == TAG_GET_CLAIMS) {
                        claimSyncInProgress = false;
                        error = SyncError.with("Failed to sync claims", ex);

                        final Intent finishedIntent = new Intent(SYNC_FINISHED_ACTION);
                        finishedIntent.putExtra(EXTRA_ERROR, error);
                        sendOrderedBroadcast(finishedIntent, null);
                    }
                    else if (tag == TAG_UPLOAD_SAMPLE_PHOTOS) {

                        final long sampleId = UploadSamplePhotosCommand.getSampleId(resultData);

                        log.d("Failed to upload photos for sample test: " + sampleId);

                        error = SyncError.with("Failed to submit sample. Photo upload error.", ex);

                        final Intent finishedIntent = new Intent(SUBMIT_FINISHED_ACTION);
                        finishedIntent.putExtra(EXTRA_ERROR, error);
                        sendOrderedBroadcast(finishedIntent, null);

                    }
                    else if (tag == TAG_SUBMIT_PENDING) {

                        // for now just fail
                        log.d("Failed to submit pending sample tests: ");

                        claimSyncInProgress = false;

                        // broadcast with error message
                        error = SyncError.with("Failed to submit pending sample tests. ", ex);

                        final Intent finishedIntent = new Intent(SYNC_FINISHED_ACTION);
                        finishedIntent.putExtra(EXTRA_ERROR, error);
                        sendOrderedBroadcast(finishedIntent, null);

                    }

                    stopSelf(commandStartIdQueue.remove());

                    break;
                // Any other result code is ignored: nothing is broadcast, stopSelf is not called,
                // and the start id stays queued.
                default:
                    break;
            }

        }

    };

    /**
     * Every command gets a fresh config that points at the same result receiver, so all results
     * come back to resultListener.
     */
    private final <T extends NetworkCommand> void startCommand(T command) {
        command.start(this, getNetworkCommandConfig());
    }

    /**
     * Built anew for each command, so the next command picks up a token changed in preferences
     * between steps.
     */
    private NetworkCommandConfig getNetworkCommandConfig() {
        ItelPreferences preferences = new ItelPreferences(this);
        String appToken = preferences.getItelClientAppToken();
        NetworkCommandConfig networkCommandConfig = new NetworkCommandConfig(getResultReceiver(), false);
        networkCommandConfig.setAppToken(appToken);
        return networkCommandConfig;
    }

    // network command helper methods

    private ItelConnectivityManager getConnectivityManager() {
        // The cast requires the app to run with ItelApplication as its Application class.
        ItelApplication application = (ItelApplication)getApplication();
        return application.getConnectivityManager();
    }

    public boolean isInternetConnectionAvailable() {
        return getConnectivityManager().isInternetConnectionAvailable();
    }

    private ItelResultReceiver resultReceiver = null;

    private ItelResultReceiver getResultReceiver() {
        // Created on first use and reused by every later command. The listener is registered at
        // creation, and onDestroy detaches it.
        if (resultReceiver == null) {
            resultReceiver = new ItelResultReceiver();
            resultReceiver.setResultListener(resultListener, true);
        }
        return resultReceiver;
    }

    // static helper methods

    protected static final int getTagId(final Class<?> tag) {
        // Maps a command class to the id for its fully qualified name, the same name the tag
        // constants above are built from.
        return getTagId(tag.getName());
    }

    protected static final int getTagId(final String tag) {
        return ItelResultReceiver.getIdForTag(tag);
    }

}
