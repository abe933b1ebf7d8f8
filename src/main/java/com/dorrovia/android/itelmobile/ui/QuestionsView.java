/*
 * Shows a vertical list of questions, one inflated row per question with a thin blue divider
 * between rows, and reports button taps to an OnQuestionClickListener. Callers pass questions
 * directly, or as validation issues that are filtered down to Question instances. Every change to
 * the list, an answer or a lock rebuilds all rows from the held list through setupQuestions. Each
 * row's button carries its Question as a tag, and the shared click listener reads that tag back to
 * decide between review and answer.
 */
package com.dorrovia.android.itelmobile.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrovia.android.itelmobile.R;
import com.dorrovia.android.itelmobile.questions.Question;
import com.dorrovia.android.itelmobile.utils.UIUtils;
import com.dorrovia.android.itelmobile.validation.InputValidationIssue;

import java.util.ArrayList;
import java.util.List;

public class QuestionsView extends LinearLayout {
    /**
     * The list is held by reference and not copied, so answers and locks set here change the
     * caller's Question objects too; it is null until a list is set.
     */
    private List<Question> questions;
    private OnQuestionClickListener questionClickListener;

    /**
     * One listener is shared by every row's button. The question comes from the button's tag set
     * in getQuestionView, and taps are dropped while no listener is registered.
     */
    private final View.OnClickListener answerButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (questionClickListener != null) {
                Question question = (Question) view.getTag();
                // Dispatch is chosen by isAnswered, while the button label is chosen by hasAnswer,
                // so these are two separate checks on the question.
                if (question.isAnswered()) {
                    questionClickListener.onReviewClick(question);
                } else {
                    questionClickListener.onAnswerClick(question);
                }
            }
        }
    };

    public QuestionsView(Context context) {
        super(context);
        init();
    }

    public QuestionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(LinearLayout.VERTICAL);
    }

    public void setIssues(List<InputValidationIssue> issues) {
        // The list is sized for the case where every issue is a question. Issues of other types
        // are dropped, so an issue list with no questions clears the view.
        List<Question> questions = new ArrayList<Question>(issues.size());
        for (InputValidationIssue issue : issues) {
            if (issue instanceof Question) {
                questions.add((Question) issue);
            }
        }
        setQuestions(questions);
    }

    public void setQuestions(List<Question> questions) {
        this.questions = questions;
        setupQuestions(questions);
    }

    public List<Question> getQuestions() {
        return questions;
    }

    /**
     * The id must match a held question, because getQuestionById returns null otherwise. The save
     * runs asynchronously, and the rows are rebuilt at once from the in-memory answer.
     */
    public void setQuestionAnswer(long questionId, String answer) {
        Question question = getQuestionById(questionId);
        question.setAnswer(answer);
        question.saveAsync();
        reloadData();
    }

    /**
     * Does a linear scan and returns the first question with this id, or null when none matches or
     * no list has been set.
     */
    public Question getQuestionById(long questionId) {
        if (questions != null) {
            for (Question question : questions) {
                if (questionId == question.getQuestionId()) {
                    return question;
                }
            }
        }
        return null;
    }

    public void reloadData() {
        setupQuestions(questions);
    }

    public void setOnQuestionClickListener(OnQuestionClickListener questionClickListener) {
        this.questionClickListener = questionClickListener;
    }

    /**
     * Locks as answered every question bound to the given layout item and saves each one. A null
     * id throws, while an empty or unset list skips both the loop and the rebuild.
     */
    public void onLayoutItemValueChanged(String layoutItemId) {
        if (layoutItemId == null) {
            throw new IllegalArgumentException("Layout item id shouldn't be null");
        }

        if (questions != null && !questions.isEmpty()) {
            for (Question question: questions) {
                if(layoutItemId.equals(question.getLayoutItemId())) {
                    question.setLockAnswered(true);
                    question.saveAsync();
                }
            }
            reloadData();
        }

    }

    /**
     * Rebuilds from scratch: each question adds a row and then a divider, and the trailing divider
     * is removed at the end. For 3 questions that is 6 views added and 1 removed, leaving 5
     * children; a null or empty list leaves the view empty.
     */
    private void setupQuestions(List<Question> questions) {
        removeAllViews();

        // Declared outside the loop so that it still refers to the last divider added once the
        // loop ends.
        View divider = null;
        if (questions != null && !questions.isEmpty()) {
            for (Question question : questions) {
                View view = getQuestionView(question);
                addView(view);

                // adding divider after each question view
                divider = new View(getContext());
                divider.setBackgroundColor(Color.BLUE);
                LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, UIUtils.dpToPx(getContext(), 1));
                divider.setLayoutParams(params);
                addView(divider);
            }

            // remove last divider
            if (divider != null) {
                removeView(divider);
            }
        }
    }

    private View getQuestionView(Question question) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.question_view, null);

        View queestionViewContainer = view.findViewById(R.id.question_view_container);
        // The background colour follows isAnswered, the same check the click listener uses to pick
        // review or answer.
        queestionViewContainer.setBackgroundColor(question.isAnswered()
                ? getResources().getColor(R.color.question_answered_background)
                : getResources().getColor(R.color.question_background));

        TextView questionTextView = (TextView) view.findViewById(R.id.question_view_question_text_view);

        TextView answerTextView = (TextView) view.findViewById(R.id.question_view_answer_text_view);

        Button answerButton = (Button) view.findViewById(R.id.qustion_view_answer_button);
        // Questions that don't require an answer get no button, so they can never reach the click
        // listener.
        answerButton.setVisibility(question.requireAnswer() ? View.VISIBLE : View.GONE);

        questionTextView.setText(question.getText());
        answerTextView.setText(question.getAnswer());

        // The answer text shows only when the stored answer string is non-empty, independent of
        // isAnswered and hasAnswer.
        boolean isAnswered = !TextUtils.isEmpty(question.getAnswer());
        if(isAnswered){
            answerTextView.setVisibility(View.VISIBLE);
        }else{
            answerTextView.setVisibility(View.GONE);
        }

        String answerButtonText = question.hasAnswer() ? "Review" : "Answer";
        answerButton.setText(answerButtonText);

        answerButton.setOnClickListener(answerButtonClickListener);
        // answerButtonClickListener casts this tag back to Question, so changing or removing it
        // breaks click dispatch.
        answerButton.setTag(question);

        return view;
    }

}
