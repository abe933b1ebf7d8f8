package com.dorrovia.android.itelmobile.network;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives the results of network commands on the main thread and hands them to its listener,
 * together with the id of the tag (the command's class name) the result Bundle carries.
 */
public class ItelResultReceiver extends ResultReceiver {

    static final String KEY_TAG = ItelResultReceiver.class.getName().concat(".KEY_TAG");

    public interface ResultListener {
        void onReceiveResult(int resultCode, int tag, Bundle resultData);
    }

    private final Handler handler;

    private ResultListener resultListener;

    /**
     * Results that arrived while no listener was attached, in arrival order.
     */
    private final List<Object[]> heldResults = new ArrayList<Object[]>();

    public ItelResultReceiver() {
        this(new Handler(Looper.getMainLooper()));
    }

    private ItelResultReceiver(Handler handler) {
        super(handler);
        this.handler = handler;
    }

    /**
     * With deliverHeldResults the new listener gets at once the results that arrived while none
     * was attached; otherwise they are dropped.
     */
    public void setResultListener(ResultListener resultListener, boolean deliverHeldResults) {
        this.resultListener = resultListener;
        if (deliverHeldResults && resultListener != null) {
            for (Object[] result : heldResults) {
                resultListener.onReceiveResult((Integer) result[0], (Integer) result[1], (Bundle) result[2]);
            }
        }
        heldResults.clear();
    }

    public void detachResultListener() {
        resultListener = null;
    }

    public static int getIdForTag(String tag) {
        return tag.hashCode();
    }

    @Override
    protected void onReceiveResult(final int resultCode, final Bundle resultData) {
        // ResultReceiver calls this on the handler's (main) thread; a host whose send() calls it
        // at once, on the sender's thread, is handed over to the main thread here.
        if (Looper.myLooper() != handler.getLooper()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onReceiveResult(resultCode, resultData);
                }
            });
            return;
        }
        // Results not sent by a command (a dialog's, with no Bundle) carry no tag and get id 0.
        String tag = resultData != null ? resultData.getString(KEY_TAG) : null;
        int tagId = tag != null ? getIdForTag(tag) : 0;
        if (resultListener != null) {
            resultListener.onReceiveResult(resultCode, tagId, resultData);
        } else {
            heldResults.add(new Object[] { resultCode, tagId, resultData });
        }
    }
}
