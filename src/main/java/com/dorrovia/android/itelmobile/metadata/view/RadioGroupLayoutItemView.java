/*
 * Renders a radio-group input item as exactly two radio buttons labeled with the first two input
 * dictionary values. The initial selection comes from the index of the item's display value. A
 * user choice stores the dictionary key at the chosen index in the sample test. Validation issues
 * show only as a background swap on the group, and read-only mode disables the group and both
 * buttons.
 */
package com.dorrovia.android.itelmobile.metadata.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dorrovia.android.itelmobile.R;
import com.dorrovia.android.itelmobile.metadata.layout.InputLayoutItem;
import com.dorrovia.android.itelmobile.metadata.layout.InputLayoutItemType;
import com.dorrovia.android.itelmobile.metadata.layout.LayoutItem;
import com.dorrovia.android.itelmobile.model.SampleTest;
import com.dorrovia.android.itelmobile.validation.InputValidationIssue;

import java.util.List;

public class RadioGroupLayoutItemView extends InputLayoutItemView {

    public RadioGroupLayoutItemView(Context context) {
        super(context);
    }

    @Override
    protected void setupReadonlyMode(boolean readonly) {
        // Looks up widgets on this frame, so it works only after the built view has been added.
        findViewById(R.id.input_item_radio_group).setEnabled(!readonly);
        findViewById(R.id.input_item_radio_group_first_radiobutton).setEnabled(!readonly);
        findViewById(R.id.input_item_radio_group_second_radiobutton).setEnabled(!readonly);
    }

    @Override
    protected boolean isExpectedLayoutItemType(LayoutItem layoutItem) {
        boolean expected = false;

        if (layoutItem.getLayoutItemType() == LayoutItem.LayoutItemType.INPUT_ITEM) {
            InputLayoutItem inputItem = (InputLayoutItem) layoutItem;

            if (inputItem.getInputType() == InputLayoutItemType.RADIO_GROUP) {
                expected = true;
            }
        }
        return expected;
    }

    @Override
    protected void setupValidationIssue(InputValidationIssue issue) {
        setupRadioGroupErrorAppearance((RadioGroup) findViewById(R.id.input_item_radio_group), issue != null && issue.isValidationFailureReason());
    }

    @Override
    public View buildLayoutItemView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.input_item_radio_group, null);

        TextView inputLabelTextView = (TextView) view.findViewById(R.id.input_item_radio_group_label_text_view);
        final RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.input_item_radio_group);
        final RadioButton firstRadio = (RadioButton) view.findViewById(R.id.input_item_radio_group_first_radiobutton);
        final RadioButton secondRadio = (RadioButton) view.findViewById(R.id.input_item_radio_group_second_radiobutton);

        final InputLayoutItem inputItem = getInputLayoutItem();
        final SampleTest sampleTest = inputItem.getSampleTest();

        inputLabelTextView.setText(inputItem.getInputLabel());

        int selectedIndex = inputItem.getIndexOfDisplayValueInInputDictionary();
        List<String> listValues = inputItem.getInputDictionaryValues();

        // With fewer than two values, both buttons keep their layout text and nothing is checked.
        if (listValues.size() >= 2) {
            firstRadio.setText(listValues.get(0));
            secondRadio.setText(listValues.get(1));

            // -1 means the display value is not in the dictionary; 0 checks the first button, and
            // any other index, for example 2, checks the second.
            if (selectedIndex != -1) {
                if (selectedIndex == 0) {
                    radioGroup.check(R.id.input_item_radio_group_first_radiobutton);
                } else {
                    radioGroup.check(R.id.input_item_radio_group_second_radiobutton);
                }
            }
        }

        // Attached after the initial check, so restoring the saved choice does not write back to
        // the sample test.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // For example, choosing the second button gives index 1, and the key at position 1
                // of the dictionary keys is stored.
                int index = checkedId == firstRadio.getId() ? 0 : 1;
                String key = inputItem.getInputDictionaryKeys().get(index);

                sampleTest.setInputValue(inputItem.getInputKey(), key);
            }
        });

        return view;
    }

    /**
     * Static and protected, so other views can apply the same error background to any radio group.
     */
    protected static void setupRadioGroupErrorAppearance(RadioGroup radioGroup, boolean showErrorAppearance) {
        radioGroup.setBackgroundResource(showErrorAppearance ? R.drawable.input_error_bg : R.drawable.input_bg);
    }
}
