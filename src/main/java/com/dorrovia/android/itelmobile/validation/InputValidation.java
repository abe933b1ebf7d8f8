/*
 * Validates input for one issue type and returns the issues found.
 */
package com.dorrovia.android.itelmobile.validation;

import java.util.List;

public interface InputValidation {
	public List<InputValidationIssue> validateInput(final InputValidationIssueType issueType);
}
