/*
 * The two kinds of validation issue: errors and questions.
 */
package com.dorrovia.android.itelmobile.validation;

public enum InputValidationIssueType {
	ERROR,
	QUESTION
}
