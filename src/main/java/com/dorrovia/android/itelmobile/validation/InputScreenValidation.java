/*
 * Validates one screen, or all screens, for a given issue type and returns per-screen results.
 */
package com.dorrovia.android.itelmobile.validation;

import java.util.List;

public interface InputScreenValidation {
	public ScreenInputValidationResult validateInputForScreen(InputValidationScreenDescriptor screen, InputValidationIssueType issueType);

	public List<ScreenInputValidationResult> validateInputForAllScreens(InputValidationIssueType issueType);
}
