/*
 * Shows one labelled input made of a text field and a combo box side by side, backed by a compound
 * InputLayoutItem. The compound item supplies the label, its first sub-item drives the text field
 * and its second drives the combo box. Setup, error backgrounds and the write-back of values reuse
 * the static helpers of TextFieldLayoutItemView and ComboBoxLayoutItemView. Validation issues are
 * matched by control id, so each half can show an error on its own.
 */
package com.dorrovia.android.itelmobile.metadata.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dorrovia.android.itelmobile.R;
import com.dorrovia.android.itelmobile.metadata.layout.InputLayoutItem;
import com.dorrovia.android.itelmobile.metadata.layout.InputLayoutItemType;
import com.dorrovia.android.itelmobile.metadata.layout.LayoutItem;
import com.dorrovia.android.itelmobile.utils.ClipboardUtils;
import com.dorrovia.android.itelmobile.validation.InputValidationIssue;
import com.dorrovia.android.itelmobile.widget.ComboBox;
import com.dorrovia.android.itelmobile.widget.SafeEditText;

public class TextFieldComboBoxLayoutItemView extends InputLayoutItemView {

    public TextFieldComboBoxLayoutItemView(Context context) {
        super(context);
    }

    @Override
    protected void setupReadonlyMode(boolean enable) {
        // Both controls share one read-only state, so neither half can stay editable on its own.
        findViewById(R.id.input_item_text_field_combobox_edit_text).setEnabled(!enable);
        findViewById(R.id.input_item_text_field_combobox_combobox).setEnabled(!enable);
    }

    @Override
    protected boolean isExpectedLayoutItemType(LayoutItem layoutItem) {
        // Accepts only input items of type COMPOUND_TEXT_FIELD_COMBO_BOX. The cast on the next
        // line is reached only after the item type check.
        if (layoutItem.getLayoutItemType() == LayoutItem.LayoutItemType.INPUT_ITEM) {
            InputLayoutItem inputLayoutItem = (InputLayoutItem) layoutItem;
            if (inputLayoutItem.getInputType() == InputLayoutItemType.COMPOUND_TEXT_FIELD_COMBO_BOX) {
                return true;
            }
        }
        return false;
    }

    @Override
    public LayoutItemView findItemView(LayoutItem layoutItem) {
        // Matches by identity on the compound item or either of its two sub-items, so a lookup for
        // any part resolves to this one view. Otherwise it returns null, as there are no child
        // views to search.
        if (this.layoutItem == layoutItem
            || getInputLayoutItem().getCompoundFirstInputItem() == layoutItem
            || getInputLayoutItem().getCompoundSecondInputItem() == layoutItem) {
            return this;
        }
        return null;
    }

    @Override
    protected void setupValidationIssue(InputValidationIssue validationIssue) {
        // A null issue clears the error look on both halves at once.
        if (validationIssue == null) {
            TextFieldLayoutItemView.setupEditTextErrorAppearance(
                (EditText) findViewById(R.id.input_item_text_field_combobox_edit_text),
                false);
            ComboBoxLayoutItemView.setupComboBoxErrorAppearance(
                (ComboBox) findViewById(R.id.input_item_text_field_combobox_combobox),
                false);
        } else {
            // Each half changes only when the issue names its own sub-item id, so the other half
            // keeps its current look. For example, a failing issue for the first sub-item's id
            // turns the text field red and leaves the combo box alone. The issue's control
            // identifier must be non-null, since equals is called on it.
            if (validationIssue.getValidatedControlDescriptor().getValidatedControlIdentifier()
                .equals(getInputLayoutItem().getCompoundFirstInputItem().getLayoutItemId())) {
                TextFieldLayoutItemView.setupEditTextErrorAppearance(
                    (EditText) findViewById(R.id.input_item_text_field_combobox_edit_text),
                    validationIssue.isValidationFailureReason());
            }
            if (validationIssue.getValidatedControlDescriptor().getValidatedControlIdentifier()
                .equals(getInputLayoutItem().getCompoundSecondInputItem().getLayoutItemId())) {
                ComboBoxLayoutItemView.setupComboBoxErrorAppearance(
                    (ComboBox) findViewById(R.id.input_item_text_field_combobox_combobox),
                    validationIssue.isValidationFailureReason());
            }
        }
    }

    @Override
    public View buildLayoutItemView() {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated with no parent; the caller attaches the returned view.
        final View result = inflater.inflate(R.layout.input_item_text_field_combobox, null);

        TextView inputLabelTextView = (TextView) result.findViewById(R.id.input_item_text_field_combobox_label_text_view);
        SafeEditText inputValueEditText = (SafeEditText) result.findViewById(R.id.input_item_text_field_combobox_edit_text);
        ComboBox inputValueComboBox = (ComboBox) result.findViewById(R.id.input_item_text_field_combobox_combobox);

        InputLayoutItem inputLayoutItem = getInputLayoutItem();
        // The first sub-item configures the text field and the second the combo box. Swapping them
        // would bind each control to the wrong input key and settings.
        InputLayoutItem inputLayoutItemEditField = inputLayoutItem.getCompoundFirstInputItem();
        InputLayoutItem inputLayoutItemComboBox = inputLayoutItem.getCompoundSecondInputItem();

        inputLabelTextView.setText(inputLayoutItem.getInputLabel());

        // Through the shared helper, edits in the text field are written into the sample test
        // under the first sub-item's input key.
        TextFieldLayoutItemView.setupEditTextParams(getContext(),
            inputValueEditText, inputLayoutItemEditField);
        ComboBoxLayoutItemView.setupComboBoxParams(getContext(),
            inputValueComboBox, inputLayoutItemComboBox);

        // Copy is blocked only on the text field, not on the combo box.
        ClipboardUtils.preventCopy(inputValueEditText);

        return result;
    }
}
