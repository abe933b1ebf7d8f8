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
 * A class to represent the double combobox view
 *
 */
public class DoubleComboBoxLayoutItemView extends InputLayoutItemView {

    public DoubleComboBoxLayoutItemView(Context context) {
        super(context);
    }

    @Override
    protected boolean isExpectedLayoutItemType(LayoutItem layoutItem) {
        boolean isExpectedLayoutItemType = false;

        // The cast below is only reached for input items; any other layout item type is reported
        // as not expected.
        if (layoutItem.getLayoutItemType() == LayoutItem.LayoutItemType.INPUT_ITEM) {
            InputLayoutItem inputLayoutItem = (InputLayoutItem) layoutItem;
            isExpectedLayoutItemType = inputLayoutItem.getInputType() == InputLayoutItemType.COMPOUND_DOUBLE_COMBO_BOX;
        }

        return isExpectedLayoutItemType;
    }

    @Override
    protected void setupReadonlyMode(boolean readonly) {
        findViewById(R.id.input_item_double_combobox_first).setEnabled(!readonly);
        findViewById(R.id.input_item_double_combobox_second).setEnabled(!readonly);
    }

    @Override
    public LayoutItemView findItemView(LayoutItem _layoutItem) {
        // Reference comparison: this one view answers for the compound item and for both of its
        // inner items, so a lookup by either inner item returns this view.
        if (layoutItem != _layoutItem &&
                getInputLayoutItem().getCompoundFirstInputItem() != _layoutItem &&
                getInputLayoutItem().getCompoundSecondInputItem() != _layoutItem) {
            return null;
        }
        return this;
    }

    @Override
    protected void setupValidationIssue(InputValidationIssue validationIssue) {
        // A null issue clears styling on both comboboxes. Otherwise only the combobox whose inner
        // item id matches the validated control identifier is restyled, and the other keeps its
        // current appearance.
        if (validationIssue == null) {
            // Remove validation error related styling from comboboxes and their labels.
            ComboBoxLayoutItemView.setupComboBoxErrorAppearance((ComboBox) findViewById(R.id.input_item_double_combobox_first), false);
            ComboBoxLayoutItemView.setupComboBoxErrorAppearance((ComboBox) findViewById(R.id.input_item_double_combobox_second), false);
        } else {
            // Add validation error related styling to the corresponding comboboxes and their labels.
            if (validationIssue.getValidatedControlDescriptor().getValidatedControlIdentifier().equals(getInputLayoutItem().getCompoundFirstInputItem().getLayoutItemId())) {
                ComboBoxLayoutItemView.setupComboBoxErrorAppearance((ComboBox) findViewById(R.id.input_item_double_combobox_first), validationIssue.isValidationFailureReason());
            }
            if (validationIssue.getValidatedControlDescriptor().getValidatedControlIdentifier().equals(getInputLayoutItem().getCompoundSecondInputItem().getLayoutItemId())) {
                ComboBoxLayoutItemView.setupComboBoxErrorAppearance((ComboBox) findViewById(R.id.input_item_double_combobox_second), validationIssue.isValidationFailureReason());
            }
        }
    }

    @Override
    public View buildLayoutItemView() {
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.input_item_double_combobox, null);

        TextView labelTextView = (TextView) rootView.findViewById(R.id.input_item_double_combobox_label_text_view);

        final ComboBox firstCombobox = (ComboBox) rootView.findViewById(R.id.input_item_double_combobox_first);
        final ComboBox secondCombobox = (ComboBox) rootView.findViewById(R.id.input_item_double_combobox_second);

        final InputLayoutItem inputItem = getInputLayoutItem();
        final InputLayoutItem firstInputItem = inputItem.getCompoundFirstInputItem();
        final InputLayoutItem secondInputItem = inputItem.getCompoundSecondInputItem();

        labelTextView.setText(inputItem.getInputLabel());

        setupDoubleComboBoxParams(getInputLayoutItem().getInputKey(),
                getContext(),
                firstCombobox,
                firstInputItem,
                secondCombobox,
                secondInputItem);

        return rootView;
    }

    /**
     * A protected method to setup the double ComboBox inputs
     */
    protected static void setupDoubleComboBoxParams(String inputKey, Context context,
                                                    final ComboBox firstCombobox, final InputLayoutItem firstInputItem,
                                                    final ComboBox secondCombobox, final InputLayoutItem secondInputItem) {
        // Both listeners write to the sample test of the first inner item, under the compound
        // item's input key.
        final SampleTest sampleTest = firstInputItem.getSampleTest();

        // Adapters and any preset selections are applied before the listeners below are attached.
        setupInnerComboboxAdapter(context, firstCombobox, firstInputItem);
        setupInnerComboboxAdapter(context, secondCombobox, secondInputItem);

        firstCombobox.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int index, long l) {
                // An index of -1 or below means no selection and leaves the stored value
                // unchanged.
                if (index > -1) {
                    // For example 9.000 = first combobox index: 9 + . + second combobox index (represent decimal value) = 000.
                    // Construct the current selection.
                    String firstCompoundDictionaryValue = firstInputItem.getInputDictionaryKeys().get(index);

                    String secondCompoundDictionaryFractionalValue;
                    String secondCompoundDictionaryValue;
                    if (isInnerComboboxEmpty(secondCombobox)) {
                        // An empty second combobox contributes "000", so picking 9 alone stores
                        // "9.000".
                        secondCompoundDictionaryFractionalValue = "000";
                    } else {
                        // The decimal value combobox (second combobox) has selected value so get the fractional part.
                        int secondSelectedValue = secondCombobox.getComboBoxSelection();
                        // The selection index is used directly on the dictionary keys, while the
                        // adapter shows dictionary values, so both lists must share the same
                        // order.
                        secondCompoundDictionaryValue = secondInputItem.getInputDictionaryKeys().get(secondSelectedValue);
                        secondCompoundDictionaryFractionalValue = getFractionalValue(secondCompoundDictionaryValue);
                    }

                    String compoundValue = firstCompoundDictionaryValue + "." + secondCompoundDictionaryFractionalValue;
                    sampleTest.setInputValue(inputKey, compoundValue);

                    // Select the first decimal value in the second combobox if it has no selection, to reflect the entered value.
                    if (isInnerComboboxEmpty(secondCombobox)) {
                        // The stored value was already built with "000" above; this only updates
                        // what the second combobox shows.
                        secondCombobox.setComboBoxSelection(0);
                    }
                }
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> adapterView) {
            }
        });

        secondCombobox.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int index, long l) {
                if (index > -1) {
                    // Construct the current selection.
                    String secondCompoundDictionaryValue = secondInputItem.getInputDictionaryKeys().get(index);
                    String secondCompoundDictionaryFractionalValue = getFractionalValue(secondCompoundDictionaryValue);

                    // For example, integral key "9" with fractional key "0.5" stores "9.500".
                    String compoundValue = getIntegralValue() + "." + secondCompoundDictionaryFractionalValue;
                    sampleTest.setInputValue(inputKey, compoundValue);

                    // Select the first integral value in the first combobox if it has no selection, to reflect the entered value.
                    if (isInnerComboboxEmpty(firstCombobox)) {
                        firstCombobox.setComboBoxSelection(0);
                    }
                }
            }

            // With no selection in the first combobox, the first dictionary key is used. This
            // needs a non-empty key list, or get(0) throws IndexOutOfBoundsException.
            private String getIntegralValue() {
                String firstCompoundDictionaryValue;
                if (isInnerComboboxEmpty(firstCombobox)) {
                    // The integral value combobox (first combobox) is empty so get any value as integral part (first item).
                    firstCompoundDictionaryValue = firstInputItem.getInputDictionaryKeys().get(0);
                } else {
                    // The integral value combobox (first combobox) has selected value so get the integral part.
                    int firstSelectedValue = firstCombobox.getComboBoxSelection();
                    firstCompoundDictionaryValue = firstInputItem.getInputDictionaryKeys().get(firstSelectedValue);
                }
                return firstCompoundDictionaryValue;
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * A method to get the fraction of decimal number
     */
    private static String getFractionalValue(String decimalValue) {
        // "0" maps to "000". Other values keep the text after the first '.', or the whole string
        // when there is no '.', since indexOf returns -1 and -1 + 1 = 0.
        String fractional = decimalValue;
        if (fractional.equals("0")) {
            // Ensure that "0" valid value is read as "000"
            fractional = "000";
        } else {
            // For example 9.123, so returned fractional value is: 123
            fractional = fractional.substring(fractional.indexOf(".") + 1);
        }

        // Ensure that every returned value is 3 digits length.
        int fractionalLength = fractional.length();
        // Padding gives "9.5" -> "500" and "9.35" -> "350". Results of length 0 or of 3 and more
        // are returned as they are.
        if (fractionalLength == 1) {
            // Example fractional is 3 should be appended with two 0's
            fractional = fractional + "00";
        } else if (fractionalLength == 2) {
            // Example fractional is 35 should be appended with one 0's
            fractional = fractional + "0";
        }

        return fractional;
    }

    private static boolean isInnerComboboxEmpty(ComboBox combobox) {
        // Any selection index of -1 or lower counts as empty.
        return combobox.getComboBoxSelection() <= -1;
    }

    /**
     * A private static method to add adapters to compound combo boxes.
     */
    private static void setupInnerComboboxAdapter(Context context, ComboBox targetCombobox, InputLayoutItem inputItem) {
        // These values are what the user sees; the listeners read the dictionary keys at the same
        // index.
        final List<String> dictionaryValues = inputItem.getInputDictionaryValues();

        // -1 means no preset selection. An item that is neither the first nor the second compound
        // item never gets one.
        int selected = -1;
        if (inputItem.isCompoundDoubleComboboxFirstItem()) {
            selected = inputItem.getIndexOfDisplayIntegralValueInDictionary();
        } else if (inputItem.isCompoundDoubleComboboxSecondItem()) {
            selected = inputItem.getIndexOfDisplayDecimalValueInDictionary();
        }
        ArrayAdapter<String> dictionaryAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, dictionaryValues);
        dictionaryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        targetCombobox.setAdapter(new ComboBoxAdapter(dictionaryAdapter, R.layout.combobox_nothing_selected, context));
        log.d("selected index = " + selected);
        if (selected != -1) {
            //Set selection on the compound combobox.
            targetCombobox.setComboBoxSelection(selected);
        }
    }

}
