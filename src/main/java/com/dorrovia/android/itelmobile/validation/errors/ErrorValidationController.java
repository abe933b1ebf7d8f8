package com.dorrovia.android.itelmobile.validation.errors;

import com.dorrovia.android.itelmobile.metadata.Screen;
import com.dorrovia.android.itelmobile.validation.InputScreenValidation;
import com.dorrovia.android.itelmobile.validation.InputValidationController;
import com.dorrovia.android.itelmobile.validation.InputValidationIssueType;
import com.dorrovia.android.itelmobile.validation.InputValidationScreenDescriptor;
import com.dorrovia.android.itelmobile.validation.ScreenInputValidationResult;

import java.util.List;

/**
 * A concrete class which extends {@link InputValidationController} and implements all relevant and
 * appropriate logic for handling {@link InputValidationIssueType#ERROR}
 *
 */
public class ErrorValidationController extends InputValidationController {

  /**
   * The public constructor. Intialise the internal data sets
   *
   * @param screenValidator The {@link InputScreenValidation} for this validation
   * @param validationResults the results of the validation process
   */
  public ErrorValidationController(InputScreenValidation screenValidator,
                                   List<ScreenInputValidationResult> validationResults) {
    super(screenValidator, validationResults);
  }

  /**
   * Get the {@link InputValidationScreenDescriptor} for the first screen which has any failure
   * reasons after the supplied orderIndex
   *
   * @param orderIndex the order index after which to look for screens
   * @return the first screen with failure reasons after the supplied order index, or null
   */
  public InputValidationScreenDescriptor getScreenWithValidationFailureReasonsAfterOrderIndex(int orderIndex) {
    // Results are scanned in list order, so the first match by list position wins. That is not
    // necessarily the screen with the smallest order index above orderIndex. Returns null for an
    // empty list or when nothing matches.
    InputValidationScreenDescriptor screen = null;

    int screenInputValidationResultsSize = screenInputValidationResults.size();
    for (int i = 0; i < screenInputValidationResultsSize; i++) {
      ScreenInputValidationResult screenInputValidationResult =
          screenInputValidationResults.get(i);

      // Results whose descriptor has no Screen metadata have no order index to compare, so they
      // are skipped.
      Screen screenMetadata = screenInputValidationResult.getScreen().getScreen();
      if (screenMetadata == null) {
        continue;
      }

      // The comparison is strict: a screen whose order index equals orderIndex is not returned.
      if (screenMetadata.getOrderIndex() <= orderIndex) {
        continue;
      }

      if (screenInputValidationResult.hasValidationFailureReasons()) {
        screen = screenInputValidationResult.getScreen();
        break;
      }
    }

    return screen;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public InputValidationIssueType getInputValidationIssueType() {
    return InputValidationIssueType.ERROR;
  }

}
