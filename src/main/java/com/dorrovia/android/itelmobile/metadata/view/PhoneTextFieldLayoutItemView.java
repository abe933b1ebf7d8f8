/*
 * Reuses the text field view and adds a phone-number formatting watcher. After each change, the
 * watcher also stores the field's text in the sample test under the item's input key.
 */
package com.dorrovia.android.itelmobile.metadata.view;

import android.content.Context;
import android.text.Editable;
import android.view.View;

import com.dorrovia.android.itelmobile.metadata.layout.InputLayoutItem;
import com.dorrovia.android.itelmobile.model.SampleTest;
import com.dorrovia.android.itelmobile.widget.PhoneNumberFormattingTextWatcher;

public class PhoneTextFieldLayoutItemView extends TextFieldLayoutItemView {

    public PhoneTextFieldLayoutItemView(Context context) {
        super(context);
    }

    @Override
    public View buildLayoutItemView() {
        View view = super.buildLayoutItemView();

        final InputLayoutItem inputItem = (InputLayoutItem) layoutItem;
        final SampleTest sampleTest = inputItem.getSampleTest();

        // Formats the phone number while typing and stores the entered value
        inputValueEditText.addTextChangedListener(new PhoneNumberFormattingTextWatcher(inputValueEditText) {
            @Override
            public void afterTextChanged(Editable s) {
                // The field is read after the formatter's own handler runs, so any change the
                // formatter made to the text is part of the stored value.
                super.afterTextChanged(s);

                sampleTest.setInputValue(inputItem.getInputKey(), inputValueEditText.getText().toString());
            }
        });

        return view;

    }
}
