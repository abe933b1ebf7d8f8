/*
 * Renders a barcode input item as a labelled text field, reusing the text field layout and the
 * static helpers of TextFieldLayoutItemView for field setup and error styling. buildLayoutItemView
 * inflates and configures the field. setupReadonlyMode and setupValidationIssue later find that
 * same edit text by id under this view, so they depend on the built view having been placed
 * beneath it.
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
import com.dorrovia.android.itelmobile.widget.SafeEditText;

/**
 * This class provides the view for barcode layout item types. Internally it uses the {@link TextFieldLayoutItemView}.
 *
 */
public class BarcodeLayoutItemView extends InputLayoutItemView {

    public BarcodeLayoutItemView(Context context) {
        super(context);
    }

    @Override
    protected void setupValidationIssue(InputValidationIssue validationIssue) {
        // A null issue, or one that is not a validation failure, passes false and gives the normal
        // look; only a failure reason turns on the error look.
        TextFieldLayoutItemView.setupEditTextErrorAppearance(
                (EditText) findViewById(R.id.input_item_text_field_edit_text),
                validationIssue != null && validationIssue.isValidationFailureReason());
    }

    @Override
    protected boolean isExpectedLayoutItemType(LayoutItem layoutItem) {
        // The cast below is reached only once the item type is INPUT_ITEM, and any input type
        // other than BARCODE, such as a combo box, returns false.
        if ((layoutItem.getLayoutItemType() == LayoutItem.LayoutItemType.INPUT_ITEM)) {
            InputLayoutItem inputLayoutItem = (InputLayoutItem)layoutItem;
            InputLayoutItemType inputLayoutItemType = inputLayoutItem.getInputType();
            return inputLayoutItemType == InputLayoutItemType.BARCODE;
        }
        else {
            return false;
        }
    }

    @Override
    protected void setupReadonlyMode(boolean readonlyMode) {
        // Read-only mode disables the field; editable mode enables it again.
        findViewById(R.id.input_item_text_field_edit_text).setEnabled(!readonlyMode);
    }

    @Override
    public View buildLayoutItemView() {

        // The layout is inflated with no parent, so the returned view stays detached until the
        // caller adds it.
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.input_item_text_field, null);

        TextView inputLabelTextView = (TextView)view.findViewById(R.id.input_item_text_field_label_text_view);
        final SafeEditText inputValueEditText = (SafeEditText)view.findViewById(R.id.input_item_text_field_edit_text);

        final InputLayoutItem inputLayoutItem = getInputLayoutItem();
        // label
        inputLabelTextView.setText(inputLayoutItem.getInputLabel());

        // edittext
        TextFieldLayoutItemView.setupEditTextParams(getContext(), inputValueEditText, inputLayoutItem);

	    //prevent copy operation on the EditText.
	    ClipboardUtils.preventCopy(inputValueEditText);
        return view;
    }
}
