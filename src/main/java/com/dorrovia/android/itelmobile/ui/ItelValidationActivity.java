/*
 * Base for screens that show the validation issues of one screen. onCreate reads an
 * InputValidationScreenDescriptor from the intent; when it is present the activity is in
 * issue-display mode, and displayValidationIssuesForScreen passes it on when it opens the next
 * screen's activity. The issue type, ERROR or QUESTION, comes from the claim controller's
 * validation controller, or, when that is null, from whether the current test has questions. The
 * type decides which strategy runs and which view shows the issues. Each method that creates a
 * strategy finishes this activity after handing off.
 */
package com.dorrovia.android.itelmobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dorrovia.android.itelmobile.ItelApplication;
import com.dorrovia.android.itelmobile.R;
import com.dorrovia.android.itelmobile.claim.ClaimController;
import com.dorrovia.android.itelmobile.metadata.Screen;
import com.dorrovia.android.itelmobile.ui.test.QuestionListActivity;
import com.dorrovia.android.itelmobile.validation.InputValidationController;
import com.dorrovia.android.itelmobile.validation.InputValidationIssue;
import com.dorrovia.android.itelmobile.validation.InputValidationIssueType;
import com.dorrovia.android.itelmobile.validation.InputValidationScreenDescriptor;
import com.dorrovia.android.itelmobile.validation.errors.ErrorValidationController;

import java.util.List;

public abstract class ItelValidationActivity extends ItelDrawerActivity {
    private static final String NAMESPACE = ItelValidationActivity.class.getName();
    /**
     * The key is prefixed with this class name to keep it apart from other extras.
     */
    public static final String EXTRA_INPUT_VALIDATION_SCREEN_DESCRIPTOR = NAMESPACE.concat(
            ".DISPLAY_VALIDATION_ERRORS");

    /**
     * The input validation screen descriptor to be used to apply input validation
     * issues.
     */
    private InputValidationScreenDescriptor validationScreenDescriptor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // With no extras, or no value under this key, the descriptor stays null and the activity
        // is not displaying issues.
        if (extras != null) {
            validationScreenDescriptor = extras.getParcelable(
                    EXTRA_INPUT_VALIDATION_SCREEN_DESCRIPTOR);
        }
    }

    protected boolean isDisplayingValidationIssues() {
        return validationScreenDescriptor != null;
    }

    protected InputValidationScreenDescriptor getInputValidationScreenDescriptor() {
        return validationScreenDescriptor;
    }

    protected InputValidationController getInputValidationController() {
        ClaimController claimController = ItelApplication.getClaimController();
        return claimController.getInputValidationController();
    }

    /**
     * A non-null controller's own type takes precedence. With no controller, a current test that
     * has questions gives QUESTION and one without gives ERROR; that fallback needs a current
     * test.
     */
    protected InputValidationIssueType getInputValidationIssueType() {
        InputValidationController inputValidationController = getInputValidationController();
        return inputValidationController == null
                ? ItelApplication.getClaimController().getCurrentTest().hasQuestions()
                ? InputValidationIssueType.QUESTION : InputValidationIssueType.ERROR
                : inputValidationController.getInputValidationIssueType();
    }

    protected boolean isQuestionInputValidation() {
        return getInputValidationIssueType() == InputValidationIssueType.QUESTION;
    }

    protected boolean isErrorInputValidation() {
        return getInputValidationIssueType() == InputValidationIssueType.ERROR;
    }

    /**
     * The stored result is reset first so validateInput computes it afresh; the controller
     * returned holds the new result.
     */
    protected InputValidationController revalidateInput(InputValidationIssueType type) {
        ClaimController claimController = ItelApplication.getClaimController();
        claimController.resetInputValidationResult();
        return claimController.validateInput(type);
    }

    protected void revalidateInputAndDisplayResult() {
        log.d("Performing input validation");
        ErrorValidationStategy validationStrategy =
                new ErrorValidationStategy(this);
        validationStrategy.revalidateInput();
        finish();
    }

    protected void beginErrorsValidation() {
        log.d("Starting errors validation");
        revalidateInputAndDisplayResult();
    }

    /**
     * On failure this opens the question list, as QuestionValidationStategy itself does. This
     * variant runs revalidateInputWithoutNoneQuestions, while the next two run revalidateInput.
     */
    protected void beginQuestionsValidationWithoutNoneQuestions() {
        log.d("Starting questions validation");
        InputValidationStategy validationStrategy = new QuestionValidationStategy(this) {
            @Override
            protected void onValidationFailure(InputValidationController validationController) {
                QuestionListActivity.start(ItelValidationActivity.this);
            }
        };
        validationStrategy.revalidateInputWithoutNoneQuestions();
        finish();
    }

    protected void beginQuestionsValidationWithDisplayingQuestions() {
        log.d("Starting questions validation");
        InputValidationStategy validationStrategy = new QuestionValidationStategy(this) {
            @Override
            protected void onValidationFailure(InputValidationController validationController) {
                QuestionListActivity.start(ItelValidationActivity.this);
            }
        };
        validationStrategy.revalidateInput();
        finish();
    }

    /**
     * Unlike the other question variants, a failure here opens the first screen that has failure
     * reasons instead of the question list.
     */
    protected void beginQuestionsValidation() {
        log.d("Starting questions validation");
        InputValidationStategy validationStrategy = new QuestionValidationStategy(this) {
            @Override
            protected void onValidationFailure(InputValidationController validationController) {
                InputValidationScreenDescriptor screen =
                        validationController.getFirstScreenWithValidationFailureReasons();
                ItelValidationActivity.this.displayValidationIssuesForScreen(screen);
            }
        };
        validationStrategy.revalidateInput();
        finish();
    }

    /**
     * Uses the strategy unchanged: failure opens the question list, and success moves on to error
     * validation through revalidateInputAndDisplayResult.
     */
    protected void revalidateQuestionsAndDisplayResult() {
        log.d("Performing questions validation");
        InputValidationStategy validationStrategy =
                new QuestionValidationStategy(this);
        validationStrategy.revalidateInput();
        finish();
    }

    /**
     * Fallback shared by restartCurrentIssuesValidation when no later screen with failures is
     * shown; the error strategy gets the controller and the failure count.
     */
    private void revalidateInputCommon(InputValidationController inputValidationController,
            int numberOfValidationFailureReasons) {
        ErrorValidationStategy validationStrategy =
                new ErrorValidationStategy(this);
        validationStrategy.revalidateInputCommon(inputValidationController,
                numberOfValidationFailureReasons);
        finish();
    }

    /**
     * Revalidates all input. If errors are found, the next screen with errors
     * after the current one is displayed.
     */
    protected void restartCurrentIssuesValidation() {
        // On the ERROR path the descriptor must be set, because its screen is read from it.
        InputValidationIssueType type = getInputValidationIssueType();
        if (type == InputValidationIssueType.ERROR) {
            log.d("Performing input validation");
            ErrorValidationController inputValidationController =
                    (ErrorValidationController) revalidateInput(InputValidationIssueType.ERROR);
            final int numberOfValidationFailureReasons;
            numberOfValidationFailureReasons = inputValidationController
                    .getNumberOfValidationFailureReasons();
            final InputValidationScreenDescriptor currentScreenDescriptor =
                    getInputValidationScreenDescriptor();
            final Screen currentScreen = currentScreenDescriptor.getScreen();
            if (currentScreen == null || numberOfValidationFailureReasons <= 0) {
                revalidateInputCommon(inputValidationController,
                        numberOfValidationFailureReasons);
            } else {
                // Example: at order index 4, with failures on the screens at 2 and 7, the screen
                // at 7 opens. With failures only at 2, the lookup returns null and the common path
                // runs.
                final int orderIdx = currentScreen.getOrderIndex();
                InputValidationScreenDescriptor screen =
                        inputValidationController
                                .getScreenWithValidationFailureReasonsAfterOrderIndex(orderIdx);
                if (screen != null) {
                    displayValidationIssuesForScreen(screen);
                } else {
                    revalidateInputCommon(inputValidationController,
                            numberOfValidationFailureReasons);
                }
            }
        } else {
            // Types other than ERROR and QUESTION do nothing here.
            if (type == InputValidationIssueType.QUESTION) {
                beginQuestionsValidationWithoutNoneQuestions();
            }
        }
    }

    /**
     * Revalidates all input for the current issue type and displays the result.
     */
    protected void revalidateCurrentIssuesAndDisplayResult() {
        InputValidationIssueType type = getInputValidationIssueType();
        if (type == InputValidationIssueType.ERROR) {
            revalidateInputAndDisplayResult();
        } else {
            // Types other than ERROR and QUESTION do nothing here.
            if (type == InputValidationIssueType.QUESTION) {
                revalidateQuestionsAndDisplayResult();
            }

        }
    }

    protected void displayValidationIssuesForScreen(
            InputValidationScreenDescriptor screenDescriptor) {
        // The screen's own extras go in first and the descriptor last, so its key overrides any
        // extra with the same name; the new activity reads it back in onCreate.
        final Class<?> screenClass = screenDescriptor.getValidatedScreenActivityClass();
        final Bundle screenExtras = screenDescriptor.getValidatedScreenActivityExtras();
        final Bundle extras = new Bundle();
        if (screenExtras != null) {
            extras.putAll(screenExtras);
        }
        extras.putParcelable(EXTRA_INPUT_VALIDATION_SCREEN_DESCRIPTOR, screenDescriptor);

        Intent intent = new Intent(this, screenClass);
        intent.putExtras(extras);
        startActivity(intent);
        finish();
        // The transition is set right after startActivity and finish, which is when Android
        // applies it to this change of activity.
        overridePendingTransition(R.anim.swipe_in_right, R.anim.swipe_out_left);
    }

    /**
     * Joins the issue messages one per line and trims both ends. Example: "A" and "B" give "A\nB";
     * a null or empty list gives "".
     */
    protected static String makeValidationErrorsString(List<InputValidationIssue> errors) {
        String msg = "";
        if ((errors != null) && !errors.isEmpty()) {
            StringBuilder builder = new StringBuilder("");

            for (InputValidationIssue error : errors) {
                builder.append(error.getIssueMessage()).append("\n");
            }

            msg = builder.toString().trim();
        }

        return msg;
    }

    /**
     * Both branches need a controller and a descriptor for the current screen. true reruns
     * validation for that screen; false reads the issues already stored.
     */
    protected void showValidationIssues(boolean forceRevalidation) {
        List<InputValidationIssue> validationIssues = null;
        if (forceRevalidation) {
            validationIssues =
                    getInputValidationController()
                            .revalidateInputForScreen(getInputValidationScreenDescriptor());
        } else {
            validationIssues =
                    getInputValidationController()
                            .getInputValidationIssuesForScreen(
                                    getInputValidationScreenDescriptor());
        }

        showValidationIssuesView(validationIssues);
    }

    private void showValidationIssuesView(List<InputValidationIssue> validationIssues) {
        // Hiding first means a null or empty list leaves no issue view visible; when issues exist,
        // the view for the current type is expected to be non-null.
        hideValidationIssues();

        if (validationIssues != null && !validationIssues.isEmpty()) {
            InputValidationIssueType type = getInputValidationIssueType();
            if (type == InputValidationIssueType.ERROR) {
                TextView validationErrorsView = getValidationErrorsView();
                String validationErrorsString = makeValidationErrorsString(validationIssues);
                validationErrorsView.setText(validationErrorsString);
                validationErrorsView.setVisibility(View.VISIBLE);
            } else if (type == InputValidationIssueType.QUESTION) {
                QuestionsView validationQuestionsView = getValidationQuestionsView();
                validationQuestionsView.setIssues(validationIssues);
                validationQuestionsView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The base versions return null; subclasses that display issues supply their own views, and
     * hideValidationIssues skips a null view.
     */
    protected TextView getValidationErrorsView() {
        return null;
    }

    protected QuestionsView getValidationQuestionsView() {
        return null;
    }

    /**
     * Returns null for a type other than ERROR or QUESTION.
     */
    protected View getValidationIssuesView() {
        InputValidationIssueType type = getInputValidationIssueType();
        View validationIssuesView = null;
        if (type == InputValidationIssueType.ERROR) {
            validationIssuesView = getValidationErrorsView();
        } else if (type == InputValidationIssueType.QUESTION) {
            validationIssuesView = getValidationQuestionsView();
        }
        return validationIssuesView;
    }

    protected void hideValidationIssues() {
        View view = getValidationIssuesView();
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    protected void showNavigationLockedAlertDialog() {
        showAlertDialog(R.string.validation_navigation_locked_error_title,
                R.string.validation_navigation_locked_error_message);
    }

    @Override
    protected boolean shouldProcessNavigationGestures() {
        // Gestures are processed only while the drawer is closed and this activity is displaying
        // validation issues.
        return super.shouldProcessNavigationGestures() && isDisplayingValidationIssues();
    }
}
