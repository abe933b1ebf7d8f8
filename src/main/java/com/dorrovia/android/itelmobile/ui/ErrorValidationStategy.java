/*
 * Validation strategy for error-level issues that opens a screen depending on the outcome. Failure
 * opens the error list and success opens submission, both started from the activity passed to the
 * constructor.
 */
package com.dorrovia.android.itelmobile.ui;

import com.dorrovia.android.itelmobile.ui.test.ErrorListActivity;
import com.dorrovia.android.itelmobile.ui.test.SubmissionActivity;
import com.dorrovia.android.itelmobile.validation.InputValidationController;
import com.dorrovia.android.itelmobile.validation.InputValidationIssueType;

/**
 * The base class runs the validation and then calls exactly one of the two hooks below.
 */
class ErrorValidationStategy extends InputValidationStategy {
	private ItelValidationActivity itelValidationActivity;

	public ErrorValidationStategy(ItelValidationActivity itelValidationActivity) {
		super(itelValidationActivity, InputValidationIssueType.ERROR);
		this.itelValidationActivity = itelValidationActivity;
	}

	@Override
	protected void onValidationFailure(InputValidationController validationController) {
		ErrorListActivity.start(itelValidationActivity);
	}

	@Override
	protected void onValidationSuccess(InputValidationController validationController) {
		SubmissionActivity.start(itelValidationActivity);
	}
	
}
