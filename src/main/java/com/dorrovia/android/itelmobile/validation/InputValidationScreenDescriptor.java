/*
 * Parcelable description of a validated screen: its Screen metadata, identifier and title, plus
 * the activity class and extras used to open it.
 */
package com.dorrovia.android.itelmobile.validation;

import android.os.Bundle;
import android.os.Parcelable;

import com.dorrovia.android.itelmobile.metadata.Screen;

public interface InputValidationScreenDescriptor extends Parcelable {
	public Screen getScreen();
	public String getValidatedScreenIdentifier();
	public String getValidatedScreenTitle();
	public Class<?> getValidatedScreenActivityClass();
	public Bundle getValidatedScreenActivityExtras();
}
