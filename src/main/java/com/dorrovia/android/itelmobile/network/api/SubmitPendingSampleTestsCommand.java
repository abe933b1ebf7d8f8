/*
 * Submits every sample test that was touched since a given date and is still pending, as a
 * compound command whose children are built when it runs. Each pending sample gets an
 * UploadSamplePhotosCommand followed by a SubmitSampleTestCommand with the same id, and the
 * inherited execution runs the resulting list. The cutoff date and any children already set travel
 * through the Parcel, so the command can be restored and run again. If any child fails, the error
 * count is replaced by a fixed value.
 */
package com.dorrovia.android.itelmobile.network.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.dorrovia.android.itelmobile.model.SampleTest;
import com.dorrovia.android.itelmobile.network.CompoundNetworkCommand;
import com.dorrovia.android.itelmobile.network.NetworkCommand;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.http.client.ClientProtocolException;

/**
 * This is compound command which consists of several UploadSamplePhotosCommand
 * and SubmitSampleTestCommand commands. The child commands list determined in
 * doExecuteRequest.
 * 
 */
public class SubmitPendingSampleTestsCommand extends CompoundNetworkCommand {

	public static final Parcelable.Creator<SubmitPendingSampleTestsCommand> CREATOR = new Parcelable.Creator<SubmitPendingSampleTestsCommand>() {

		public SubmitPendingSampleTestsCommand[] newArray(int size) {
			return new SubmitPendingSampleTestsCommand[size];
		}

		public SubmitPendingSampleTestsCommand createFromParcel(Parcel source) {
			// The children written by super.writeToParcel are read first and the date second,
			// matching the write order; copyOf turns the Parcelable[] into a NetworkCommand[].
			Parcelable[] parcelables = source.readParcelableArray(CLASS_LOADER);
			return new SubmitPendingSampleTestsCommand(
					Arrays.copyOf(parcelables, parcelables.length,
							NetworkCommand[].class), (Date) source
							.readSerializable());
		}
	};

	private final Date pendingSince;

	public SubmitPendingSampleTestsCommand(Date pendingSince) {
		super();
		this.pendingSince = pendingSince;
	}

	protected SubmitPendingSampleTestsCommand(NetworkCommand[] childCommands,
			Date pendingSince) {
		super(childCommands);
		this.pendingSince = pendingSince;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeSerializable(pendingSince);
	}

	protected int doExecuteRequest(Context context, Bundle resultBundle)
			throws ClientProtocolException, IOException {
		List<SampleTest> pendingSampleTest = SampleTest.touchedSince(context,
				pendingSince);
		List<NetworkCommand> nonPendingSamples = new ArrayList<NetworkCommand>(
				pendingSampleTest.size());
		for (SampleTest sampleTest : pendingSampleTest) {
			// Samples touched since the date but no longer pending are skipped; each kept sample
			// adds two children, with the photo upload queued before the test submission.
			if (sampleTest.isPendingForSubmission()) {
				nonPendingSamples.add(new UploadSamplePhotosCommand(sampleTest
						.getId()));
				nonPendingSamples.add(new SubmitSampleTestCommand(sampleTest
						.getId()));
			}
		}
		// Each sample adds two children, so halving gives the sample count; for example 6 children
		// means 3 samples.
		log.d("Pending samples count: " + (nonPendingSamples.size() / 2));
		setChildCommands(nonPendingSamples.toArray(new NetworkCommand[nonPendingSamples
				.size()]));
		int errorsCount = super.doExecuteRequest(context, resultBundle);

		if (!childCommandsExecutedSuccessfuly(resultBundle)) {
			errorsCount = 268435455;
		}

		return errorsCount;
	}
}
