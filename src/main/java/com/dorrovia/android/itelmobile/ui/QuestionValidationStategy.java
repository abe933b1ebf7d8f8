/*
 * Question validation strategy bound to a validation activity. Its failure hook opens the question
 * list. Its success hook hands over to the activity's error validation, so questions are checked
 * before errors. Anonymous subclasses in ItelValidationActivity replace the failure hook.
 */
package com.dorrovia.android.itelmobile.ui;

import com.dorrovia.android.itelmobile.ui.test.QuestionListActivity;
import com.dorrovia.android.itelmobile.validation.InputValidationController;
import com.dorrovia.android.itelmobile.validation.InputValidationIssueType;

class QuestionValidationStategy extends InputValidationStategy {
    private ItelValidationActivity itelValidationActivity;

    public QuestionValidationStategy(final ItelValidationActivity activity) {
        super(activity, InputValidationIssueType.QUESTION);
        itelValidationActivity = activity;
    }

    @Override
    protected void onValidationFailure(final InputValidationController inputValidationController) {
        QuestionListActivity.start(itelValidationActivity);
    }

    @Override
    protected void onValidationSuccess(final InputValidationController validationController) {
        itelValidationActivity.revalidateInputAndDisplayResult();
    }
}
