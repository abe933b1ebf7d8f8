/*
 * Runs a fixed list of child network commands inside one execution and stores each child's integer
 * result code, in order, under a namespaced key in the result bundle. Static helpers read that
 * array back and check whether every child returned 18. Parceling carries only the child array.
 */
package com.dorrovia.android.itelmobile.network;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.util.Arrays;

import org.apache.http.client.ClientProtocolException;

public class CompoundNetworkCommand extends NetworkCommand {

    /**
     * Rebuilds the command from the child array written by writeToParcel, using NetworkCommand's
     * class loader so the child subclasses can be created.
     */
    public static final Parcelable.Creator<CompoundNetworkCommand> CREATOR = new Parcelable.Creator<CompoundNetworkCommand>() {
        public CompoundNetworkCommand[] newArray(int size) {
            return new CompoundNetworkCommand[size];
        }

        public CompoundNetworkCommand createFromParcel(Parcel p) {
            Parcelable[] parcelables = p.readParcelableArray(NetworkCommand.CLASS_LOADER);
            // readParcelableArray returns a Parcelable[], which cannot be cast to
            // NetworkCommand[]; copyOf with the target array type builds a typed array of the same
            // length.
            return new CompoundNetworkCommand(Arrays.copyOf(parcelables, parcelables.length, NetworkCommand[].class));
        }
    };

    private static final String NAMESPACE = CompoundNetworkCommand.class.getName();

    private static final String CHILD_COMMANDS_EXECUTION_RESULTS;

    static {
        CHILD_COMMANDS_EXECUTION_RESULTS = NAMESPACE.concat("CHILD_COMMANDS_EXECUTION_RESULTS");
    }

    private NetworkCommand[] commands;

    public CompoundNetworkCommand(NetworkCommand... commands) {
        setChildCommands(commands);
    }

    @Override
    protected int doExecuteRequest(Context context, Bundle resultData) throws ClientProtocolException, IOException {
        log.d("Executing compound network command");
        // All children share this one config, which takes only the app token from this command's
        // own config.
        NetworkCommandConfig config = new NetworkCommandConfig(null, false, this.config.appToken);
        int[] commandExecutionResults = new int[commands.length];
        // Children run strictly in order, a non-18 code does not stop later ones, and each result
        // index matches its child's index.
        for (int index = 0; index < commands.length; index++) {
            NetworkCommand command = commands[index];
            command.setConfig(config);
            commandExecutionResults[index] = command.execute(context);
        }
        resultData.putIntArray(CHILD_COMMANDS_EXECUTION_RESULTS, commandExecutionResults);
        // The compound returns 18 whatever its children returned, so per-child outcomes are only
        // in the array.
        return 18;
    }

    protected void setChildCommands(NetworkCommand[] commands) {
        this.commands = commands;
    }

    @Override
    protected RequestType getRequestType() {
        return null;
    }

    @Override
    protected String getRequestPath() {
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelableArray(this.commands, 0);
    }

    public static final int[] getChildCommandsExecutionResults(Bundle resultBundle) {
        return resultBundle.getIntArray(CHILD_COMMANDS_EXECUTION_RESULTS);
    }

    /**
     * Returns false at the first child code other than 18, so {18, 18} gives true and {18, 5}
     * gives false. A missing or empty array gives true.
     */
    public static final boolean childCommandsExecutedSuccessfuly(Bundle resultBundle) {
        boolean executedSuccessfully = false;

        int[] commandsResults = getChildCommandsExecutionResults(resultBundle);
        if (commandsResults != null) {
            for (int executionResult : commandsResults) {
                if (executionResult != 18) {
                    return executedSuccessfully;
                }
            }
        }
        return true;
    }
}
