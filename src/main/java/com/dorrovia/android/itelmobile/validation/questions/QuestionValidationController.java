package com.dorrovia.android.itelmobile.validation.questions;

import com.dorrovia.android.itelmobile.validation.InputScreenValidation;
import com.dorrovia.android.itelmobile.validation.InputValidationController;
import com.dorrovia.android.itelmobile.validation.InputValidationIssueType;
import com.dorrovia.android.itelmobile.validation.ScreenInputValidationResult;

import java.util.List;

/**
 * A concrete class which extends {@link InputValidationController} and implements all relevant and
 * appropriate logic for handling {@link InputValidationIssueType#QUESTION}
 *
 */
public class QuestionValidationController extends InputValidationController {

  /**
   * The public constructor. Intialise the internal data sets
   *
   * @param screenValidator The {@link InputScreenValidation} for this validation
   * @param validationResults the results of the validation process
   */
  public QuestionValidationController(InputScreenValidation
                                          screenValidator,
                                      List<ScreenInputValidationResult> validationResults) {
    // Adds no behaviour to the base controller. Only the reported issue type differs.
    super(screenValidator, validationResults);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public InputValidationIssueType getInputValidationIssueType() {
    // Matches the QUESTION case that ValidationControllerFactory uses to build this controller.
    return InputValidationIssueType.QUESTION;
  }
}
