/*
 * A dialog for editing one question's answer. It shows the question text, an edit field filled
 * with the current answer and, when given, predefined answers that copy themselves into the field
 * when tapped. newInstance stores everything in the arguments bundle and onCreateDialog rebuilds
 * the view from it. OK sends the question id and the edited text to the listener; Cancel closes
 * the dialog without calling it.
 */
package com.dorrovia.android.itelmobile.ui.test;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrovia.android.itelmobile.R;
import com.dorrovia.android.itelmobile.questions.Question;
import com.dorrovia.android.itelmobile.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

public class QuestionAnswerEditingFragment extends DialogFragment {
    public static final String TAG = QuestionAnswerEditingFragment.class.getName();

    /**
     * The argument keys are prefixed with the fully qualified class name, so they cannot clash
     * with other keys in the same bundle.
     */
    private static final String NAMESPACE = QuestionAnswerEditingFragment.class.getName();
    private static final String TITLE = NAMESPACE.concat(".TITLE");
    private static final String QUESTION_ID = NAMESPACE.concat(".QUESTION_ID");
    private static final String QUESTION_TEXT = NAMESPACE.concat(".QUESTION_TEXT");
    private static final String QUESTION_ANSWER = NAMESPACE.concat(".QUESTION_ANSWER");
    private static final String QUESTION_PREDEFINED_ANSWERS = NAMESPACE.concat(".QUESTION_PREDEFINED_ANSWERS");
    
    /**
     * Assigned in onCreateDialog and read by the answer click listener and the OK button, so both
     * work only after the dialog has been created.
     */
    private EditText answerEditText;
    private ViewGroup answersContainer;
    private OnAnswerEditingFinishedListener listener;
    
    /**
     * One instance serves every predefined answer row. Each row's tag holds the answer string set
     * in getAnswerView, and a tap replaces the whole edit text with it.
     */
    private final View.OnClickListener answerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            answerEditText.setText(v.getTag().toString());
        }
    };
    
    public void setOnAnswerEditingFinishedListener(OnAnswerEditingFinishedListener listener) {
        this.listener = listener;
    }

    /**
     * question must be non-null, because its id, text and answer are read here. A null or empty
     * predefinedAnswers stores no key; onCreateDialog then reads null and hides the suggestions. A
     * non-empty list is copied into a new ArrayList for the bundle.
     */
    public static QuestionAnswerEditingFragment newInstance(String title, Question question, List<String> predefinedAnswers) {
        final QuestionAnswerEditingFragment questionAnswerFragment = new QuestionAnswerEditingFragment();
        
        final Bundle args = new Bundle(3);
        args.putString(TITLE, title);
        args.putLong(QUESTION_ID, question.getQuestionId());
        args.putString(QUESTION_TEXT, question.getText());
        args.putString(QUESTION_ANSWER, question.getAnswer());
        if (predefinedAnswers != null && !predefinedAnswers.isEmpty()) {
            args.putStringArrayList(QUESTION_PREDEFINED_ANSWERS, new ArrayList<>(predefinedAnswers));
        }
        
        questionAnswerFragment.setArguments(args);
        
        return questionAnswerFragment;
    }

    /**
     * Does nothing unless the fragment is visible and some view in the activity holds focus,
     * because the window token comes from that focused view.
     */
    protected void hideSoftKeyboard() {
        if (isVisible()) {
           final Activity activity = getActivity();
           final InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
           final View currentFocusView = activity.getCurrentFocus();

           if (currentFocusView != null) {
               inputMethodManager.hideSoftInputFromWindow(currentFocusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
           }
        }
     }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getArguments().getString(TITLE));

        final LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        final View questionAnswerView = layoutInflater.inflate(R.layout.question_answer_view, null);
        answerEditText = (EditText) questionAnswerView.findViewById(R.id.question_answer_view_answer_edit_text);
        answerEditText.setText(getArguments().getString(QUESTION_ANSWER));
        final TextView suggestionsTextView = (TextView)
                questionAnswerView.findViewById(R.id.question_answer_view_suggestions_text_view);

        final TextView questionTextView = (TextView) questionAnswerView.findViewById(R.id.question_text_view);
        questionTextView.setText(getArguments().getString(QUESTION_TEXT));
        
        answersContainer = (ViewGroup)
                questionAnswerView.findViewById(R.id.question_answers_container);

        // Null means newInstance got no answers, so the suggestions label and the container are
        // both set to GONE.
        final List<String> predefinedAnswers = getArguments().getStringArrayList(QUESTION_PREDEFINED_ANSWERS);
        if (predefinedAnswers != null) {
            buildAnswerList(predefinedAnswers);

            answersContainer.setVisibility(View.VISIBLE);
            suggestionsTextView.setVisibility(View.VISIBLE);
        } else {
            suggestionsTextView.setVisibility(View.GONE);
            answersContainer.setVisibility(View.GONE);
        }
        
        builder.setView(questionAnswerView);
        
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // notify the listener of the answer changed
                if (listener != null) {
                    // The id is read back from the arguments. The text is whatever the field holds
                    // when OK is tapped.
                    listener.onAnswerEditingFinished(getArguments().getLong(QUESTION_ID), answerEditText.getText().toString());
                }
                dialog.dismiss(); }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { dismiss(); }
        });
        
        return builder.create();
    }

    /**
     * Clears earlier rows, then adds each answer followed by a 1 dp gray divider, and finally
     * removes the last divider. This leaves dividers only between rows: three answers give three
     * rows and two dividers. An empty list adds nothing and leaves dividerView null.
     */
    private void buildAnswerList(List<String> predefinedAnswers) {
        answersContainer.removeAllViews();

        View dividerView = null;
        for (String currentAnswer : predefinedAnswers) {
            final View view = getAnswerView(currentAnswer);
            view.setOnClickListener(answerClickListener);
            answersContainer.addView(view);

            dividerView = new View(getActivity().getApplicationContext());
            dividerView.setBackgroundColor(getResources().getColor(android.R.color.darker_gray));
            // Converts 1 dp to pixels, so the divider keeps the same physical thickness at every
            // screen density.
            final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, UIUtils.dpToPx(getActivity().getApplicationContext(), 1));
            dividerView.setLayoutParams(layoutParams);
            answersContainer.addView(dividerView, layoutParams);
        }
        if (dividerView != null) {
            answersContainer.removeView(dividerView); // no need to show the bottom divider
        }
    }

    private View getAnswerView(String answer) {
        final View view = LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.answer_view, null);

        final TextView answerTextView = (TextView) view.findViewById(R.id.answer_text_view);
        answerTextView.setText(answer);
        view.setTag(answer);

        return view;
    }
}
