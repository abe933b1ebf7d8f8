/*
 * Takes each queued intent on the worker thread, rebuilds the command and its config from the
 * extras, and executes it there. The command reports its results through the config's receiver.
 */
package com.dorrovia.android.itelmobile.network;

import android.app.IntentService;
import android.content.Intent;

/**
 * Runs the network commands handed to it by NetworkCommand.start, one after another on its worker
 * thread.
 */
public class NetworkCommandService extends IntentService {

    private static final String NAMESPACE = NetworkCommandService.class.getName();
    static final String EXTRA_COMMAND = NAMESPACE.concat(".EXTRA_COMMAND");
    static final String EXTRA_CONFIG = NAMESPACE.concat(".EXTRA_CONFIG");

    public NetworkCommandService() {
        // The name is given to the worker thread.
        super("NetworkCommandService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This must come before the extras are read, or the concrete command class may not be
        // found while unparcelling.
        intent.setExtrasClassLoader(NetworkCommand.CLASS_LOADER);
        NetworkCommand command = intent.getParcelableExtra(EXTRA_COMMAND);
        // The config travels as a separate extra, so it is attached to the rebuilt command here.
        command.setConfig(intent.<NetworkCommandConfig>getParcelableExtra(EXTRA_CONFIG));
        command.execute(this);
    }
}
