/*
 * Callback for the two per-question actions, answer and review, each receiving the clicked
 * Question.
 */
package com.dorrovia.android.itelmobile.ui;

import com.dorrovia.android.itelmobile.questions.Question;

public interface OnQuestionClickListener {

    void onAnswerClick(Question question);

    void onReviewClick(Question question);

}
