/*
 * Tracks whether the device can actually reach the app's API, not just whether some network is up.
 * A broadcast receiver listens for connectivity changes. When a network is connected, it queues an
 * HTTP check of the API endpoint on a shared background thread; when none is, it marks the
 * connection lost at once. The check result is posted back to a static handler, which updates the
 * cached flag and notifies listeners only when the flag flips. Updates flow only after
 * startObservingConnectivityChanges is called.
 */
package com.dorrovia.android.itelmobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;

import com.dorrovia.android.itelmobile.util.log.ItelLogger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

public final class ItelConnectivityManager {

    private static final ItelLogger log = ItelLogger.getLogger();
    /**
     * A no-argument Handler binds to the looper of the thread that first initialises this class,
     * which in the shown startup is the thread running ItelApplication.onCreate; check results are
     * delivered there.
     */
    private static final Handler uiHandler = new Handler();
    private static final Handler internetConnectivityVerificationHandler;
    static {
        // One background thread per process, shared by all instances and never quit, runs the
        // blocking HTTP checks off the main thread.
        HandlerThread thread = new HandlerThread("ItelInternetConnectivityVerificationThread");
        thread.start();
        internetConnectivityVerificationHandler = new Handler(thread.getLooper());
    }

    public interface ConnectivityChangeListener {
        void onInternetConnectivityChange(boolean isInternetConnectionAvailable);
    }

    private final Context context;

    public ItelConnectivityManager(Context context) {
        this.context = context;
    }

    public void startObservingConnectivityChanges() {
        context.registerReceiver(connectivityChangeReceiver, intentFilter);
    }

    public void stopObservingConnectivityChanges() {
        context.unregisterReceiver(connectivityChangeReceiver);
    }

    /**
     * Starts as true, so nothing is reported until a broadcast or a check shows the connection
     * lost.
     */
    private boolean isInternetConnectionAvailable = true;
    /**
     * Gates listener notification in the verification path only; the receiver's no-network branch
     * notifies regardless of it.
     */
    private boolean dispatchInternetConnectivityChanges = true;

    /**
     * Duplicates are allowed, so a listener added twice is notified twice, and each remove call
     * drops one occurrence.
     */
    private List<ConnectivityChangeListener> connectivityChangeListeners = new LinkedList<>();

    public void addConnectivityChangeListener(ConnectivityChangeListener connectivityChangeListener) {
        connectivityChangeListeners.add(connectivityChangeListener);
    }

    public void removeConnectivityChangeListener(ConnectivityChangeListener connectivityChangeListener) {
        connectivityChangeListeners.remove(connectivityChangeListener);
    }

    public void clearConnectivityChangeListeners() {
        connectivityChangeListeners.clear();
    }

    /**
     * Calls listeners on the caller's thread in insertion order; both callers invoke it only when
     * the cached flag has changed.
     */
    private void onInternetConnectivityChange(boolean isInternetConnectionAvailable) {
        for(ConnectivityChangeListener connectivityChangeListener : connectivityChangeListeners) {
            connectivityChangeListener.onInternetConnectivityChange(isInternetConnectionAvailable);
        }
    }

    /**
     * Returns false whenever no active network is connected right now; otherwise it returns the
     * last verified result, which can be stale until a pending check completes.
     */
    public boolean isInternetConnectionAvailable() {
        if (isConnected()) {
            return isInternetConnectionAvailable;
        } else {
            return false;
        }
    }


    private class ConnectivityChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, final Intent intent) {
            log.d("ConnectivityChangeReceiver: Network connectivity change");
            // Broadcasts without extras are ignored entirely.
            if (intent.getExtras() != null) {
                ConnectivityManager connectivityManager =
                        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
                if (ni != null && ni.isConnected()) {
                    log.d("ConnectivityChangeReceiver: Network " + ni.getTypeName() + " connected");
                    log.d("ConnectivityChangeReceiver: Verifying internet connection...");
                    // Removing before posting collapses a burst of broadcasts into one queued
                    // check; a check that is already running is not interrupted.
                    internetConnectivityVerificationHandler.removeCallbacks(internetConnectivityVerificationRunnable);
                    internetConnectivityVerificationHandler.post(internetConnectivityVerificationRunnable);
                } else {
                    log.d("ConnectivityChangeReceiver: There's no network connectivity");
                    // Only a true-to-false transition notifies, so repeated disconnect broadcasts
                    // produce one callback.
                    if (isInternetConnectionAvailable) {
                        isInternetConnectionAvailable = false;
                        onInternetConnectivityChange(isInternetConnectionAvailable);
                    }
                }
            }
        }
    }

    private final IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    private final ConnectivityChangeReceiver connectivityChangeReceiver = new ConnectivityChangeReceiver();

    private final Runnable internetConnectivityVerificationRunnable = new Runnable() {

        @Override
        public void run() {
            // Runs on the verification thread, which keeps the blocking HTTP call off the main
            // thread.
            final boolean isConnected = verifyInternetConnection();
            log.d("Internet connectivity verification result: " + isConnected);
            // The flag is written and listeners are called only on uiHandler's thread.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isConnected) {
                        // Example: cached false and a successful check set it to true and notify
                        // once with true; cached true and a successful check change nothing.
                        if (!isInternetConnectionAvailable) {
                            isInternetConnectionAvailable = true;
                            if (dispatchInternetConnectivityChanges) {
                                onInternetConnectivityChange(isInternetConnectionAvailable);
                            }
                        }
                    } else {
                        if (isInternetConnectionAvailable) {
                            isInternetConnectionAvailable = false;
                            if (dispatchInternetConnectivityChanges) {
                                onInternetConnectivityChange(isInternetConnectionAvailable);
                            }
                        }
                    }
                }
            });
        }

    };

    private boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null) {
            return false;
        }
        return ni.isConnected();
    }

    /**
     * Returns true only for an HTTP 200 from the API endpoint; any other status, a malformed
     * endpoint URL or a network error yields false.
     */
    private boolean verifyInternetConnection() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // Rechecks the network because the active network may have dropped while this runnable
        // waited in the queue.
        if (netInfo != null && netInfo.isConnected()) {
            HttpURLConnection urlc = null;
            try {
                URL url = new URL(ItelPreferences.getItelApiEndpoint(context));
                urlc = (HttpURLConnection) url.openConnection();
                // The connect attempt and the wait for a response each give up after 3000 ms. They
                // then throw IOException, which is logged, and false is returned.
                urlc.setConnectTimeout(3000);
                urlc.setReadTimeout(3000);
                urlc.connect();
                if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    return true;
                }
            } catch (MalformedURLException e1) {
                log.v(e1,"");
            } catch (IOException e) {
                log.v(e,"");
            } finally {
                if (urlc != null) {
                    // Releases the connection whether the check succeeded, failed or threw.
                    urlc.disconnect();
                }
            }
        }
        return false;
    }

}
