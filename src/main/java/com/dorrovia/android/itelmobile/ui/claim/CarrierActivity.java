/*
 * Edits the carrier name and carrier claim office of the current claim and shows validation
 * problems for them. Field values are copied into the claim on every text change and again in
 * onPause, and onResume reloads the screen with revalidation. While validation issues are being
 * displayed, reloadScreenData resets both inputs to the normal background, marks the failing ones,
 * and installs a navigation listener. In that mode, swipes either jump to the next screen that has
 * failures or revalidate this one. Otherwise the default navigation panel is set up under the
 * "Carrier" title.
 */
package com.dorrovia.android.itelmobile.ui.claim;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import com.dorrovia.android.itelmobile.ItelApplication;
import com.dorrovia.android.itelmobile.R;
import com.dorrovia.android.itelmobile.ui.home.HeaderView;
import com.dorrovia.android.itelmobile.ui.test.NavigationListener;
import com.dorrovia.android.itelmobile.ui.test.NavigationPanel;
import com.dorrovia.android.itelmobile.utils.ClipboardUtils;
import com.dorrovia.android.itelmobile.validation.InputValidationControlDescriptor;
import com.dorrovia.android.itelmobile.validation.InputValidationIssue;
import com.dorrovia.android.itelmobile.validation.InputValidationScreenDescriptor;
import com.dorrovia.android.itelmobile.widget.SafeEditText;

import java.util.List;

public class CarrierActivity extends BaseClaimActivity {
	
	private SafeEditText mCarrierEditText;
	private SafeEditText mClaimOfficeEditText;
	private TextView mErrorTextView;
	private TableRow mCarrierRow;
	private TableRow mClaimOfficeRow;

	public final static String SCREEN_TITLE = "Carrier";

	public static void start(Context context) {
		Intent startIntent = new Intent(context, CarrierActivity.class);
		context.startActivity(startIntent);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_claim_info_carrier);
		setHeaderView((HeaderView) findViewById(R.id.activity_carrier_header));
		setUpDefaultHeaderView();

        setPanelTitle(getResources().getString(
                R.string.activity_carrier_navigation_panel_title));
		setNavigationPanel((NavigationPanel) findViewById(R.id.activity_claim_info_carrier_navigation_panel));
		
		mCarrierEditText = (SafeEditText) findViewById(R.id.activity_claim_carrier_carrier_edittext);
		mClaimOfficeEditText = (SafeEditText) findViewById(R.id.activity_claim_carrier_office_edittext);
		mErrorTextView = (TextView) findViewById(R.id.activity_carrier_validation_errors_text_view);
		
		// The claim must be bound before the fields below are filled from it.
		setCurrentClaim(ItelApplication.getClaimController().getCurrentClaim());

		mCarrierEditText.setText(getCurrentClaim().getCarrier());
		mClaimOfficeEditText.setText(getCurrentClaim().getCarrierClaimOffice());

		mCarrierRow = (TableRow) findViewById(R.id.activity_claim_carrier_carrier_row);
		mClaimOfficeRow = (TableRow) findViewById(R.id.activity_claim_carrier_office_row);

		// GONE rather than INVISIBLE, so a hidden row takes no space in the table.
		mCarrierRow.setVisibility(getCurrentClaim().isFieldVisible(
				"AdjusterCarrier") ? View.VISIBLE : View.GONE);
		mClaimOfficeRow
				.setVisibility(getCurrentClaim().isFieldVisible(
						"ClaimOffice") ? View.VISIBLE
						: View.GONE);

		setUpNavigationPanel(getPanelTitle());

		watchTextChanges(mCarrierEditText);
		watchTextChanges(mClaimOfficeEditText);
		ClipboardUtils.preventCopy(mCarrierEditText, mClaimOfficeEditText);

	}
	
	@Override
	public void onPause() {
		// Edits are written back before super.onPause() so that the claim holds the latest text
		// when the screen leaves the foreground.
		getCurrentClaim().setCarrier(mCarrierEditText.getText().toString());
		getCurrentClaim().setCarrierClaimOffice(
				mClaimOfficeEditText.getText().toString());
		super.onPause();
	}


	@Override
	public void onResume() {
		// Revalidation runs on every resume, so the error marks match the claim's current values.
		reloadScreenData(true);
		super.onResume();
	}

	/**
	 * Both fields are copied on every change, whichever one was edited; a revalidation follows
	 * only while issues are shown, so error marks disappear as soon as the input is fixed.
	 */
	@Override
	public void onClaimTextChanged(EditText editText) {
		getCurrentClaim().setCarrier(mCarrierEditText.getText().toString());
		getCurrentClaim().setCarrierClaimOffice(
				mClaimOfficeEditText.getText().toString());

		if (isDisplayingValidationIssues()) {
			reloadScreenData(true);
		}
	}

	/**
	 * These identifiers are matched against the control descriptors of validation issues to decide
	 * which input gets the error background.
	 */
	public static final String CARRIER_NAME_CONTROL_IDENTIFIER = "CarrierScreenCarrierIdentifier";
	public static final String OFFICE_CONTROL_IDENTIFIER = "CarrierScreenOfficeIdentifier";

	public static final String CARRIER_MISSING_ERROR_MESSAGE = "Carrier is missing";
	public static final String OFFICE_MISSING_ERROR_MESSAGE = "Office is missing";

	public static final String VALIDATED_SCREEN_IDENTIFIER = "CarrierScreenIdentifier";

	/**
	 * Used only while validation issues are displayed; reloadScreenData installs it and otherwise
	 * sets up the default panel instead.
	 */
	private final NavigationListener mNavigationListener = new NavigationListener() {

		@Override
		public void onNavigateRight() {
			if (isDisplayingValidationIssues()) {
				// Asks the validation controller for the next screen that has failures, relative
				// to this screen's descriptor.
				InputValidationScreenDescriptor screenWithValidationFailureDescriptor = getInputValidationController()
						.getNextScreenWithValidationFailureReasonsForScreen(
								getInputValidationScreenDescriptor());

				// If another screen with failures exists, it is shown and this screen is not
				// revalidated; when none remain, this screen is checked again.
				if (screenWithValidationFailureDescriptor != null) {
					displayValidationIssuesForScreen(screenWithValidationFailureDescriptor);
					return;
				} else {
					revalidateInputAndDisplayResult();
				}
			}
		}

		@Override
		public void onNavigateLeft() {
			if (isDisplayingValidationIssues()) {

				revalidateInputAndDisplayResult();
			}

		}

	};

	/**
	 * Gestures are forwarded to the listener so that swipes and panel buttons behave the same way.
	 */
	@Override
	public void onRightNavigationGesture() {
		mNavigationListener.onNavigateRight();
	}

	@Override
	public void onLeftNavigationGesture() {
		mNavigationListener.onNavigateLeft();
	}

	@Override
	public TextView getValidationErrorsView() {
		return mErrorTextView;
	}

	/**
	 * Applies read-only mode first, then either refreshes the validation display or restores the
	 * plain navigation panel.
	 */
	private void reloadScreenData(boolean revalidateInputs) {
		setReadonly(isReadOnlyMode());

		if (isDisplayingValidationIssues()) {
			showValidationIssues(revalidateInputs);
			// Both inputs are reset before marking, so a field that now passes loses any earlier
			// error background.
			clearInputValidationErrors();

			markInputsWithValidationErrors();

			getNavigationPanel().setRightButtonVisible(true);
			getNavigationPanel().setNavigationListener(mNavigationListener);
		} else {
			setUpNavigationPanel(SCREEN_TITLE);
		}

	}

	/**
	 * A null issue list marks nothing. An issue whose control identifier matches neither constant
	 * throws IllegalStateException, so every issue for this screen must refer to one of its two
	 * inputs.
	 */
	private void markInputsWithValidationErrors() {
		List<InputValidationIssue> screenValidationIssues = getInputValidationController()
				.getInputValidationFailureReasonsForScreen(
						getInputValidationScreenDescriptor());

		if (screenValidationIssues != null) {
			for (InputValidationIssue validationIssue : screenValidationIssues) {
				InputValidationControlDescriptor controlDescriptor = validationIssue
						.getValidatedControlDescriptor();

				if (CARRIER_NAME_CONTROL_IDENTIFIER.equals(controlDescriptor
						.getValidatedControlIdentifier())) {
					mCarrierEditText
							.setBackgroundResource(R.drawable.input_error_bg);

				} else if (OFFICE_CONTROL_IDENTIFIER.equals(controlDescriptor
						.getValidatedControlIdentifier())) {
					mClaimOfficeEditText
							.setBackgroundResource(R.drawable.input_error_bg);
				} else {
					throw new IllegalStateException(
							"InputValidationControlDescriptor");
				}
			}
		}
	}

	private void clearInputValidationErrors() {
		mCarrierEditText.setBackgroundResource(R.drawable.input_bg);
		mClaimOfficeEditText.setBackgroundResource(R.drawable.input_bg);

	}

	private void setReadonly(boolean isReadonly) {
		// The three negations reduce to one: a read-only claim disables both inputs.
		boolean isEnabled = !!!isReadonly;
		mCarrierEditText.setEnabled(isEnabled);
		mClaimOfficeEditText.setEnabled(isEnabled);

	}
}
