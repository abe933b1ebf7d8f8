package com.dorrovia.android.itelmobile.validation;

import com.dorrovia.android.itelmobile.validation.errors.ErrorValidationController;
import com.dorrovia.android.itelmobile.validation.questions.QuestionValidationController;

import java.util.List;

/**
 * A factory for creating the appropriate {@link InputValidationController} according to the
 * {@link InputValidationIssueType}
 *
 */
public final class ValidationControllerFactory {

  /**
   * Get the appropriate {@link InputValidationController} for the supplied
   * {@link InputValidationIssueType}
   *
   * @param issueType the type of issue to create a controller for
   * @param screenValidator the {@link InputScreenValidation} to use
   * @param validationResults the results to control and retrieve details from
   * @return an appropriate {@link InputValidationController} for the supplied
   * {@link InputValidationIssueType}
   */
  public static InputValidationController getValidationController(
      InputValidationIssueType issueType,
      InputScreenValidation screenValidator,
      List<ScreenInputValidationResult> validationResults) {

    InputValidationController controller;

    // A null issue type fails here with a NullPointerException, because Java cannot switch on a
    // null enum.
    switch (issueType) {
      case QUESTION:
        controller = new QuestionValidationController(screenValidator, validationResults);
        break;
      case ERROR:
        controller = new ErrorValidationController(screenValidator, validationResults);
        break;

      // Any issue type without a case above ends in this exception. A new InputValidationIssueType
      // constant needs its own case here.
      default:
        throw new IllegalArgumentException("Failed to create appopriate validation controller");
    }

    return controller;
  }

  /**
   * Private constructor of uninstantiable class
   */
  private ValidationControllerFactory() {
    // Throws even if the constructor is reached by reflection, so no instance can exist.
    throw new UnsupportedOperationException("Do not instantiate");
  }
}
