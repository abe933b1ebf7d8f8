/*
 * One validation problem: its message, its type, the control it concerns, and whether it counts as
 * a failure reason.
 */
package com.dorrovia.android.itelmobile.validation;

public interface InputValidationIssue {
	public String getIssueMessage();
	public boolean isValidationFailureReason();
	public InputValidationIssueType getIssueType();
	public InputValidationControlDescriptor getValidatedControlDescriptor();
}
