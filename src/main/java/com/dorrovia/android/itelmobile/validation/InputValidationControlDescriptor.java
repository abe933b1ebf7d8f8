/*
 * Exposes the identifier of the control a validation issue refers to.
 */
package com.dorrovia.android.itelmobile.validation;

public interface InputValidationControlDescriptor {
	public String getValidatedControlIdentifier();
}
