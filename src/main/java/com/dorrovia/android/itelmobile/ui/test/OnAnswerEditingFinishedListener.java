package com.dorrovia.android.itelmobile.ui.test;

/**
 * Implemented by whoever shows QuestionAnswerEditingFragment, to receive the edited answer when OK
 * is pressed.
 */
public interface OnAnswerEditingFinishedListener {

    /** Called when the answer has been edited, and the dialog is being dismissed. */
    public void onAnswerEditingFinished(long questionId, String answerText);
}
