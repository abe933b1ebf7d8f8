/*
 * Acknowledges every stored system message that has not been sent yet, using one
 * SubmitSystemMessageCommand per message as the children of this compound command. The child list
 * is rebuilt from SystemMessageController each time the command runs, so nothing has to travel
 * through a Parcel. Once the inherited execution reports that all children succeeded, the local
 * messages are deleted; otherwise the returned error count is replaced by a fixed value.
 */
package com.dorrovia.android.itelmobile.network.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.dorrovia.android.itelmobile.ItelApplication;
import com.dorrovia.android.itelmobile.messages.SystemMessage;
import com.dorrovia.android.itelmobile.messages.SystemMessageController;
import com.dorrovia.android.itelmobile.network.CompoundNetworkCommand;
import com.dorrovia.android.itelmobile.network.NetworkCommand;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.client.ClientProtocolException;

/**
 * This is compound command which consists of several SubmitSystemMessageCommand commands.
 * The child commands list determined in doExecuteRequest.
 * 
 */
public class SubmitAllSystemMessagesCommand extends CompoundNetworkCommand {

	public static final Parcelable.Creator<SubmitAllSystemMessagesCommand> CREATOR = new Parcelable.Creator<SubmitAllSystemMessagesCommand>() {

		public SubmitAllSystemMessagesCommand[] newArray(int size) {
			return new SubmitAllSystemMessagesCommand[size];
		}

		// Nothing is read here because writeToParcel writes nothing; the restored command gets its
		// children when doExecuteRequest rebuilds them.
		public SubmitAllSystemMessagesCommand createFromParcel(Parcel source) {
			return new SubmitAllSystemMessagesCommand();
		}
	};

	public SubmitAllSystemMessagesCommand() {
		super();
	}

	protected SubmitAllSystemMessagesCommand(NetworkCommand[] childCommands, Date lastCompleted) {
		super(childCommands);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}

	protected int doExecuteRequest(Context context, Bundle resultBundle) throws ClientProtocolException, IOException {

		SystemMessageController systemMessageController = new SystemMessageController(((ItelApplication) context.getApplicationContext()));
		List<SystemMessage> notSentSystemMessages = systemMessageController.getNotSentSystemMessages();
		List<NetworkCommand> notSentMessagesIds = new ArrayList<NetworkCommand>(notSentSystemMessages.size());
		
		if (notSentSystemMessages != null && notSentSystemMessages.size() > 0) {
			for (SystemMessage currentMessage : notSentSystemMessages) {
				notSentMessagesIds.add(new SubmitSystemMessageCommand(currentMessage.getMessageId()));
			}
		}

		// Children must be set before super.doExecuteRequest runs them; with no unsent messages an
		// empty array is passed.
		setChildCommands(notSentMessagesIds.toArray(new NetworkCommand[notSentMessagesIds.size()]));
		
		int errorsCount = super.doExecuteRequest(context, resultBundle);

		// Deletion happens only when every child succeeded, so a single failed acknowledgement
		// means none of the listed messages is deleted in this run.
		if(childCommandsExecutedSuccessfuly(resultBundle)){
			for(SystemMessage currentMessage : notSentSystemMessages){
				currentMessage.delete();
			}
		}else{
			errorsCount = 268435455;
		}

		return errorsCount;
	}

}
