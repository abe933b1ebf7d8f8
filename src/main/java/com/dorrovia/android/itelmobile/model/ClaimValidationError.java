/*
 * Represents one validation failure that is both the issue and its own control descriptor. It is
 * always an ERROR that counts as a failure reason, and carries only a message and a control
 * identifier.
 */
package com.dorrovia.android.itelmobile.model;

import com.dorrovia.android.itelmobile.validation.InputValidationControlDescriptor;
import com.dorrovia.android.itelmobile.validation.InputValidationIssue;
import com.dorrovia.android.itelmobile.validation.InputValidationIssueType;

class ClaimValidationError implements InputValidationIssue,
        InputValidationControlDescriptor {

    private final String errorMessage;
    private final String controlIdentifier;

    public ClaimValidationError(String errorMessage, String controlIdentifier) {
        this.errorMessage = errorMessage;
        this.controlIdentifier = controlIdentifier;
    }

    @Override
    public boolean isValidationFailureReason() {
        return true;
    }

    @Override
    public String getIssueMessage() {
        return errorMessage;
    }

    @Override
    public InputValidationControlDescriptor getValidatedControlDescriptor() {
        // Returns itself, so getValidatedControlIdentifier on the descriptor gives the identifier
        // passed to the constructor.
        return this;
    }

    @Override
    public String getValidatedControlIdentifier() {
        return controlIdentifier;
    }

    @Override
    public InputValidationIssueType getIssueType() {
        return InputValidationIssueType.ERROR;
    }
}
