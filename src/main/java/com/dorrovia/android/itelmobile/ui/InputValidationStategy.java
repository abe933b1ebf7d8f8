/*
 * Base for validation strategies that ask the activity to revalidate its input for one issue type,
 * count the failure reasons and pass the result to one of two subclass hooks. The two public entry
 * points differ only in how they count failures. Both then go through revalidateInputCommon, which
 * chooses the hook and logs the counts.
 */
package com.dorrovia.android.itelmobile.ui;

import com.dorrovia.android.itelmobile.validation.InputValidationController;
import com.dorrovia.android.itelmobile.validation.InputValidationIssueType;

abstract class InputValidationStategy {
	private ItelValidationActivity itelValidationActivity;
	protected final InputValidationIssueType issueType;

	public InputValidationStategy(ItelValidationActivity itelValidationActivity,
			InputValidationIssueType issueType) {
		this.itelValidationActivity = itelValidationActivity;
		this.issueType = issueType;
	}

	/**
	 * Counts with getNumberOfValidationOnlyFailureReasons(false) instead of the full failure count
	 * that revalidateInput uses.
	 */
	public void revalidateInputWithoutNoneQuestions() {
		InputValidationController validationController = itelValidationActivity.revalidateInput(issueType);
		int numberOfValidationFailureReasons = validationController.getNumberOfValidationOnlyFailureReasons(false);
		revalidateInputCommon(validationController, numberOfValidationFailureReasons);
	}

	public void revalidateInput() {
		InputValidationController validationController = itelValidationActivity.revalidateInput(issueType);
		int numberOfValidationFailureReasons = validationController.getNumberOfValidationFailureReasons();
		revalidateInputCommon(validationController, numberOfValidationFailureReasons);
	}

	/**
	 * A count of zero or below counts as success. On a count of 3, for example, the issue counts
	 * are logged and onValidationFailure runs.
	 */
	public void revalidateInputCommon(
			InputValidationController validationController,
			int numberOfValidationFailureReasons) {
		if (numberOfValidationFailureReasons > 0) {
			ItelActivity.log.d("Validation issue count: " + numberOfValidationFailureReasons);
			ItelActivity.log.d("Number of screens with validation issues: "
					+ validationController.getNumberOfScreensWithValidationFailureReasons());
			ItelActivity.log.d("Number of screens with validation errors: "
					+ validationController.getNumberOfValidationFailureReasons());
			onValidationFailure(validationController);
		} else {
			ItelActivity.log.d("Validation successfuly finished. Starting submission");
			// Marks the none questions as answered before the success hook runs, so the hook
			// already sees them as answered.
			validationController.setNoneQuestionsAsAnswered();
			onValidationSuccess(validationController);
		}
	}

	protected abstract void onValidationFailure(InputValidationController validationController);
	protected abstract void onValidationSuccess(InputValidationController validationController);

}
