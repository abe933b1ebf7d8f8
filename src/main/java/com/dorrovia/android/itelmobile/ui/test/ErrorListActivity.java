/*
 * Shows the validation errors as a plural count title and an HTML list grouped by screen.
 * ValidationIssueListActivity builds both from this class's heading text and plurals resource. The
 * fix button jumps to the first screen that still has failure reasons.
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

public class ErrorListActivity extends ValidationIssueListActivity {

	/**
	 * Adds no extras, because everything shown is read from the validation controller.
	 */
	public static void start(Context context) {
		Intent intent = new Intent(context, ErrorListActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// setup the UI
		setContentView(R.layout.activity_error_list);

		// The layout must be set before any findViewById call. The base class sends the header's
		// left button to the landing screen and its right button to the drawer.
		HeaderView headerView = (HeaderView) findViewById(R.id.activity_error_list_header_view);
		setupHeaderView(headerView);

        // setup the drawer list
        initDrawer();
		getDrawerList().setAdapter(getDrawerListAdapter());

		Button viewFixButton = (Button) findViewById(R.id.activity_errors_view_fix_button);
		viewFixButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				displayValidationIssuesForScreen(getInputValidationController().getFirstScreenWithValidationFailureReasons());
			}
		});

		TextView issueCountTextView = (TextView) findViewById(R.id.activity_error_list_title_text_view);
		setupIssueCountView(issueCountTextView);

		TextView issuesTextView = (TextView) findViewById(R.id.activity_error_list_errors_text_view);
		setupIssueListContentView(issuesTextView);
	}

	@Override
	protected String getIssueListContentTitle() {
		return "Select the Button Above to Fix Errors:";
	}

	@Override
	protected int getIssueCountTitleFormatResourceId() {
		return R.plurals.number_of_errors;
	}
}
