/*
 * Describes a recipient screen for input validation, built from an identifier, title, activity
 * class, extras and Screen. Two descriptors are treated as the same screen when their identifier
 * and title match and their extras hold the same recipient id. The Parcelable CREATOR rebuilds it
 * in constructor argument order.
 */
package com.dorrovia.android.itelmobile.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.dorrovia.android.itelmobile.metadata.Screen;
import com.dorrovia.android.itelmobile.ui.claim.ReportRecipientActivity;
import com.dorrovia.android.itelmobile.validation.SimpleInputValidationScreenDescriptor;

public class RecipientInputValidationScreenDescriptor extends
		SimpleInputValidationScreenDescriptor {

	public static final Parcelable.Creator<RecipientInputValidationScreenDescriptor> CREATOR = new Parcelable.Creator<RecipientInputValidationScreenDescriptor>() {

		@Override
		public RecipientInputValidationScreenDescriptor[] newArray(int size) {
			return new RecipientInputValidationScreenDescriptor[size];
		}

		// Parcel values must be read in exactly the order they were written: two strings, the
		// activity class, the extras bundle, then the Screen.
		@Override
		public RecipientInputValidationScreenDescriptor createFromParcel(
				Parcel source) {
			return new RecipientInputValidationScreenDescriptor(
					source.readString(), source.readString(),
					(Class<?>) source.readSerializable(), source
							.readBundle(this.getClass().getClassLoader()),
					(Screen) source.readSerializable());
		}

	};

	public RecipientInputValidationScreenDescriptor(String screenIdentifier,
			String screenTitle,
			Class<?> activityClass,
			Bundle activityExtras, Screen screen) {
		super(screenIdentifier, screenTitle, activityClass, activityExtras,
				screen);
	}

	/**
	 * The hash mixes only the identifier and title, which equals also compares, so equal
	 * descriptors always get equal hashes. With both values null the result is 32 * 32 + 0 = 1024.
	 */
	@Override
    public int hashCode() {
		final int prime = 32;
		int result = 1;
		result = prime + ((screenIdentifier == null) ? 0 : screenIdentifier.hashCode());
		result = prime * result + ((screenTitle == null) ? 0 : screenTitle.hashCode());
		return result;
	}

	@Override
    public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		RecipientInputValidationScreenDescriptor other = (RecipientInputValidationScreenDescriptor) obj;
		if (screenIdentifier == null) {
			if (other.screenIdentifier != null)
				return false;
		} else if (!screenIdentifier.equals(other.screenIdentifier))
			return false;
		if (screenTitle == null) {
			if (other.screenTitle != null)
				return false;
		} else if (!screenTitle.equals(other.screenTitle))
			return false;
		// Only the recipient id extra is compared, and activityClass and screen are not. Because
		// Bundle.getLong returns 0 for a missing key, two bundles that both lack the key compare
		// equal.
		if (activityExtras == null) {
			if (other.activityExtras != null)
				return false;
		} else if (other.activityExtras == null) {
			return false;
		} else if (activityExtras.getLong(ReportRecipientActivity.EXTRA_RECIPIENT_ID) != other.activityExtras
				.getLong(ReportRecipientActivity.EXTRA_RECIPIENT_ID)) {
			return false;
		}
		return true;
	}

}
