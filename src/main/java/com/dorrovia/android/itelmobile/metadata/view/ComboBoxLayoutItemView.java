/*
 * Renders a dictionary-backed input as a label plus a ComboBox and keeps the SampleTest model in
 * step with the selection. buildLayoutItemView inflates the layout, stores the label and combo box
 * in fields, and calls reloadData, which fills both through the static setupComboBoxParams; the
 * cascading subclass shares that helper. Display strings come from getInputDictionaryValues, while
 * the model stores the entry of getInputDictionaryKeys at the same position. reloadData and
 * setInputValue use the fields, so they need buildLayoutItemView to have run first.
 */
package com.dorrovia.android.itelmobile.metadata.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dorrovia.android.itelmobile.R;
import com.dorrovia.android.itelmobile.metadata.layout.InputLayoutItem;
import com.dorrovia.android.itelmobile.metadata.layout.InputLayoutItemType;
import com.dorrovia.android.itelmobile.metadata.layout.LayoutItem;
import com.dorrovia.android.itelmobile.model.SampleTest;
import com.dorrovia.android.itelmobile.validation.InputValidationIssue;
import com.dorrovia.android.itelmobile.widget.ComboBox;
import com.dorrovia.android.itelmobile.widget.ComboBoxAdapter;

import java.util.List;

/**
 * This class provides the view for combobox layout item types.
 *
 */
public class ComboBoxLayoutItemView extends InputLayoutItemView {

    /**
     * These are assigned in buildLayoutItemView and are protected so the cascading subclass can
     * refill them in its own reloadData.
     */
    protected TextView inputLabelTextView;
    protected ComboBox inputValueComboBox;

    public ComboBoxLayoutItemView(Context context) {
        super(context);
    }

    @Override
    protected boolean isExpectedLayoutItemType(LayoutItem layoutItem) {
        if ((layoutItem.getLayoutItemType() == LayoutItem.LayoutItemType.INPUT_ITEM)) {
            InputLayoutItem inputLayoutItem = (InputLayoutItem)layoutItem;
            InputLayoutItemType inputLayoutItemType = inputLayoutItem.getInputType();
            return inputLayoutItemType == InputLayoutItemType.COMBO_BOX;
        }
        else {
            return false;
        }
    }

    @Override
    protected void setupReadonlyMode(boolean readonlyMode) {
        findViewById(R.id.input_item_combobox_value_combobox).setEnabled(!readonlyMode);
    }

    @Override
    public View buildLayoutItemView() {

        final View view = LayoutInflater.from(getContext()).inflate(R.layout.input_item_combobox, null);

        inputLabelTextView = (TextView)view.findViewById(R.id.input_item_combobox_label_text_view);
        inputValueComboBox = (ComboBox)view.findViewById(R.id.input_item_combobox_value_combobox);

        // This is called only after both fields are set, since reloadData dereferences them.
        this.reloadData();

        return view;
    }

    /**
     * An error swaps in the error background; otherwise the normal background is restored.
     */
    protected static void setupComboBoxErrorAppearance(ComboBox comboBox, boolean isError) {
        comboBox.setBackgroundResource(isError ? R.drawable.combobox_error_bg : R.drawable.combobox_bg);
    }

    @Override
    public void reloadData() {

        final InputLayoutItem inputLayoutItem = getInputLayoutItem();

        // label
        inputLabelTextView.setText(inputLayoutItem.getInputLabel());

        // combobox
        ComboBoxLayoutItemView.setupComboBoxParams(getContext(), inputValueComboBox, inputLayoutItem);
    }

    @Override
    protected void setupValidationIssue(InputValidationIssue validationIssue) {
        // Only a non-null issue flagged as a validation failure shows the error background; a null
        // issue restores the normal one.
        setupComboBoxErrorAppearance((ComboBox)findViewById(R.id.input_item_combobox_value_combobox),
                validationIssue != null && validationIssue.isValidationFailureReason());
    }

    public void setInputValue(String value) {
        final InputLayoutItem inputLayoutItem = getInputLayoutItem();

        // select the entry matching the given dictionary key
        List<String> inputDictionaryKeys = inputLayoutItem.getInputDictionaryKeys();
        // Example: keys [A, B, C] with value B give index 1, while an unknown value gives -1,
        // which is passed to setComboBoxSelection as it is.
        int index = inputDictionaryKeys.indexOf(value);
        inputValueComboBox.setComboBoxSelection(index);
    }

    protected static void setupComboBoxParams(Context context, ComboBox comboBox, final InputLayoutItem inputLayoutItem) {

        final SampleTest sampleTest = inputLayoutItem.getSampleTest();
        List<String> values = inputLayoutItem.getInputDictionaryValues();
        // A value of -1 means the item's display value is not in the current dictionary.
        int indexInDictionary = inputLayoutItem.getIndexOfDisplayValueInInputDictionary();
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, values);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Check if the value exists in the current dictionary and if so, select it
        ComboBoxAdapter comboBoxAdapter = new ComboBoxAdapter(adapter, R.layout.combobox_nothing_selected, context);

        // The plain ArrayAdapter is first wrapped in a ComboBoxAdapter with the
        // combobox_nothing_selected layout, and that wrapper is what gets set here.
        comboBox.setAdapter(comboBoxAdapter);
        if (indexInDictionary != -1) {
            comboBox.setComboBoxSelection(indexInDictionary);
        }
        else {
            // if this is a visible combo box, update the model, so other relative components can be updated.
            if (inputLayoutItem.isVisible()) {
                // A visible item with no matching value has its model value cleared to an empty
                // string; a hidden item keeps whatever value the model holds.
                sampleTest.setInputValue(inputLayoutItem.getInputKey(), "");
            }
        }

        // Any listener set earlier is replaced here, and the cascading subclass replaces this one
        // in turn.
        comboBox.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // update model on a change of the value
                String inputKey = inputLayoutItem.getInputKey();
                // The position indexes the key list directly, so keys and display values must stay
                // in the same order. For example, values [Red, Blue] with keys [R, B] and position
                // 1 store B.
                String value = inputLayoutItem.getInputDictionaryKeys().get(position);
                sampleTest.setInputValue(inputKey, value);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {}
        });
    }
}
