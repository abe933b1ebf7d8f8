/*
 * Does the same as the error list, but for questions that still need answers. It sets its own
 * layout, then reuses ValidationIssueListActivity to fill the header, drawer, count title and
 * issue list. Only the layout ids, the bold heading and the plurals resource differ.
 */
package com.dorrovia.android.itelmobile.ui.test;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorrovia.android.itelmobile.R;
import com.dorrovia.android.itelmobile.ui.home.HeaderView;

public class QuestionListActivity extends ValidationIssueListActivity {

	/**
	 * Starts the list with no extras; all content comes from the validation controller.
	 */
	public static void start(Context context) {
		Intent intent = new Intent(context, QuestionListActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// setup the UI
		setContentView(R.layout.activity_question_list);

		HeaderView headerView = (HeaderView) findViewById(R.id.activity_question_list_header_view);
		setupHeaderView(headerView);

        // setup the drawer list
        initDrawer();
		getDrawerList().setAdapter(getDrawerListAdapter());

		// Opens the first screen that still has validation failure reasons, where the questions
		// get answered.
		Button viewFixButton = (Button) findViewById(R.id.activity_question_list_view_answer_button);
		viewFixButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				displayValidationIssuesForScreen(getInputValidationController().getFirstScreenWithValidationFailureReasons());
			}
		});

		TextView questionCountTextView = (TextView) findViewById(R.id.activity_question_list_title_text_view);
		setupIssueCountView(questionCountTextView);

		TextView questionsTextView = (TextView) findViewById(R.id.activity_question_list_questions_text_view);
		setupIssueListContentView(questionsTextView);
	}

	@Override
	protected String getIssueListContentTitle() {
		return "Select the Button Above to Answer Questions:";
	}

	@Override
	protected int getIssueCountTitleFormatResourceId() {
		// setupIssueCountView passes the count both to choose the plural form and as the format
		// argument.
		return R.plurals.number_of_questions;
	}
}
