/*
 * Shared setup for the validation issue list screens. Each subclass sets its layout and passes its
 * views to these methods, which read the counts, screens and issue messages from the input
 * validation controller. The two abstract methods supply the bold heading and the plurals resource
 * that differ between subclasses.
 */
package com.dorrovia.android.itelmobile.ui.test;

import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.dorrovia.android.itelmobile.ItelApplication;
import com.dorrovia.android.itelmobile.R;
import com.dorrovia.android.itelmobile.metadata.Screen;
import com.dorrovia.android.itelmobile.ui.ItelValidationActivity;
import com.dorrovia.android.itelmobile.ui.home.HeaderView;
import com.dorrovia.android.itelmobile.validation.InputValidationController;
import com.dorrovia.android.itelmobile.validation.InputValidationIssue;
import com.dorrovia.android.itelmobile.validation.InputValidationScreenDescriptor;

import java.util.List;

/**
 * Base class for the ErrorListActivity and QuestionListActivity.
 */
public abstract class ValidationIssueListActivity extends ItelValidationActivity {

	/**
	 * The left button goes to the landing screen and finishes this activity, so the list does not
	 * remain behind it. The right button opens the drawer.
	 */
	protected void setupHeaderView(HeaderView headerView) {
		headerView.setLeftButtonIcon(R.drawable.icon_microscope);
		headerView.setOnLeftActionButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// exit the Errors or Questions module and go to the landing screen
				Screen landingScreen = ItelApplication.getClaimController().getSampleMetadataController().getLandingScreen();
				navigateToScreen(landingScreen);
				finish();
			}
		});

		headerView.setOnRightActionButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// open the drawer
				getDrawerLayout().openDrawer(getDrawerList());
			}
		});
	}

	protected void setupIssueListContentView(TextView issueListContentView) {
		final String issueListContent = "<b>" + getIssueListContentTitle() + "</b><br>" + makeIssueListContentString();
		issueListContentView.setText(Html.fromHtml(issueListContent));
	}

	/**
	 * The count both selects the plural form and fills the format argument, so a count of 1 and a
	 * count of 3 can give different wording from the same resource.
	 */
	protected void setupIssueCountView(TextView issueCountView) {
		final InputValidationController validationController = getInputValidationController();
		final int numberOfIssues = validationController.getNumberOfValidationFailureReasons();
		issueCountView.setText(getResources().getQuantityString(getIssueCountTitleFormatResourceId(), numberOfIssues, numberOfIssues));
	}

	protected abstract String getIssueListContentTitle();
	protected abstract int getIssueCountTitleFormatResourceId();

	/**
	 * Builds the HTML for setupIssueListContentView. Each screen with failures gets a line break,
	 * its bold title, then each issue message in italics, indented by four non-breaking spaces. A
	 * screen whose issue list is null shows only its title. With no failures the result is empty,
	 * leaving just the heading.
	 */
	protected String makeIssueListContentString() {
		final InputValidationController validationController = getInputValidationController();
		final StringBuilder issueListContentBuilder = new StringBuilder("");

		for (int i = 0; i < validationController.getNumberOfScreensWithValidationFailureReasons(); i++) {
			final InputValidationScreenDescriptor screen = validationController.getScreenWithValidationFailureReasonsAtIndex(i);

			issueListContentBuilder.append("<br><b>").append(screen.getValidatedScreenTitle()).append("</b><br>");

			final List<InputValidationIssue> issues = validationController.getInputValidationFailureReasonsForScreen(screen);
			if (issues != null) {
				for (InputValidationIssue issue : issues) {
					issueListContentBuilder
							.append("<i>&nbsp;&nbsp;&nbsp;&nbsp;")
							.append(issue.getIssueMessage())
							.append("</i>" + "<br>");
				}
			}
		}

		return issueListContentBuilder.toString();
	}
}
