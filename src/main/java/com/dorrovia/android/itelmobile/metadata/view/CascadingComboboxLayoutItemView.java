/*
 * A combo box for an item whose choice drives dependent items. It reuses the setup in
 * ComboBoxLayoutItemView, then replaces the selection listener. A real change of selection then
 * also resets the dependent items and raises EVENT_VALUE_CHANGED, which a containing section can
 * react to by reloading.
 */
package com.dorrovia.android.itelmobile.metadata.view;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.dorrovia.android.itelmobile.metadata.layout.InputLayoutItem;
import com.dorrovia.android.itelmobile.metadata.layout.InputLayoutItemType;
import com.dorrovia.android.itelmobile.metadata.layout.LayoutItem;
import com.dorrovia.android.itelmobile.model.SampleTest;

/**
 * This class provides the view for combobox layout item types, which should be cascaded based on previous combobox values
 *
 */
public class CascadingComboboxLayoutItemView extends ComboBoxLayoutItemView {

    public CascadingComboboxLayoutItemView(Context context) {
        super(context);
    }

    @Override
    protected boolean isExpectedLayoutItemType(LayoutItem layoutItem) {
        if ((layoutItem.getLayoutItemType() == LayoutItem.LayoutItemType.INPUT_ITEM)) {
            InputLayoutItem inputLayoutItem = (InputLayoutItem)layoutItem;
            InputLayoutItemType inputLayoutItemType = inputLayoutItem.getInputType();
            // Only RELATED_COMBO_BOX matches here; plain COMBO_BOX items are matched by the parent
            // class.
            return inputLayoutItemType == InputLayoutItemType.RELATED_COMBO_BOX;
        }
        else {
            return false;
        }
    }

    @Override
    public void reloadData() {
        final InputLayoutItem inputLayoutItem = getInputLayoutItem();

        // label
        inputLabelTextView.setText(inputLayoutItem.getInputLabel());

        // combobox
        ComboBoxLayoutItemView.setupComboBoxParams(getContext(), inputValueComboBox, inputLayoutItem);

        // This is read after setupComboBoxParams has applied the model's selection, so it is the
        // baseline each later selection is compared with until the next reloadData.
        final int initialPosition = inputValueComboBox.getComboBoxSelection();
        // This replaces the listener that setupComboBoxParams has just installed, which is why the
        // model update is repeated below.
        inputValueComboBox.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // update model on a change of the value
                SampleTest sampleTest = inputLayoutItem.getSampleTest();
                String inputKey = inputLayoutItem.getInputKey();
                String value = inputLayoutItem.getInputDictionaryKeys().get(position);
                sampleTest.setInputValue(inputKey, value);
                // Example: after a reload with selection 2, a callback at position 2 only writes
                // the model. Picking 4 also resets dependents and fires the event, and so does any
                // later pick other than 2 until the next reload.
                if (position != initialPosition) {
                    inputLayoutItem.resetDependentItems();
                }

                // update other items as well (event code 1: combobox value changed)
                if (position != initialPosition && eventListener != null) {
                    eventListener.onLayoutItemEvent(CascadingComboboxLayoutItemView.this, EVENT_VALUE_CHANGED, null);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {}
        });
    }
}
