package com.dorrovia.android.itelmobile.metadata.attribute;

import com.dorrovia.android.itelmobile.metadata.layout.LayoutItem;
import com.dorrovia.android.itelmobile.validation.InputValidationControlDescriptor;
import com.dorrovia.android.itelmobile.validation.InputValidationIssue;
import com.dorrovia.android.itelmobile.validation.InputValidationIssueType;

/**
 * Validation error for layout item
 */
public class ValidationError implements InputValidationIssue, InputValidationControlDescriptor {

    /**
     * Rule caused error
     */
    private final ValidationRule rule;
    /**
     * Not set by the constructor and stays null until setLayoutItem is called.
     * getValidatedControlIdentifier dereferences it, so it must be set first.
     */
    private LayoutItem layoutItem;

    /**
     * Constructor to create validation error. Rule is referenced to get failure reason message
     * @param rule that is failed
     */
    public ValidationError(ValidationRule rule) {
        this.rule = rule;
    }

    /**
     * Get the rule caused validation error
     * @return rule entity
     */
    public ValidationRule getRule() {
        return rule;
    }

    /**
     * Get the item with the broken rule
     * @return layout item or null
     */
    public LayoutItem getLayoutItem() {
        return layoutItem;
    }

    public void setLayoutItem(LayoutItem layoutItem) {
        this.layoutItem = layoutItem;
    }

    @Override
    public String getIssueMessage() {
        return rule.getFailureMessage();
    }

    @Override
    public InputValidationControlDescriptor getValidatedControlDescriptor() {
        // The error acts as its own control descriptor.
        return this;
    }

    @Override
    public String getValidatedControlIdentifier() {
        return layoutItem.getLayoutItemId();
    }

    @Override
    public InputValidationIssueType getIssueType() {
        return InputValidationIssueType.ERROR;
    }

    /**
     * Only a rule flagged as an error fails validation; any other rule warns.
     */
    @Override
    public boolean isValidationFailureReason() {
        return rule.isError();
    }

}
