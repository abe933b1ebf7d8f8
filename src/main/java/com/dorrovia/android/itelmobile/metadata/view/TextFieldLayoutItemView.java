/*
 * Shows a labelled single-line or multi-line text input for plain text, numbers, decimals, zip
 * codes and phone numbers. buildLayoutItemView inflates the row, and setupEditTextParams loads the
 * item's display value into the field. That method then sets the keyboard type and length or
 * decimal filters for the input type, and attaches a watcher that writes every later edit back
 * into the item's SampleTest. setupEditTextParams and setupEditTextErrorAppearance are static, so
 * the compound text-field and combo-box view reuses them for its text half.
 */
package com.dorrovia.android.itelmobile.metadata.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dorrovia.android.itelmobile.R;
import com.dorrovia.android.itelmobile.metadata.layout.InputLayoutItem;
import com.dorrovia.android.itelmobile.metadata.layout.InputLayoutItemType;
import com.dorrovia.android.itelmobile.metadata.layout.LayoutItem;
import com.dorrovia.android.itelmobile.model.SampleTest;
import com.dorrovia.android.itelmobile.utils.ClipboardUtils;
import com.dorrovia.android.itelmobile.utils.UIUtils;
import com.dorrovia.android.itelmobile.validation.InputValidationIssue;
import com.dorrovia.android.itelmobile.widget.SafeEditText;
import com.dorrovia.android.itelmobile.widget.TextWatcherAdapter;

public class TextFieldLayoutItemView extends InputLayoutItemView {

    /**
     * Set only in buildLayoutItemView, so setText must not be called before that has run.
     */
    protected SafeEditText inputValueEditText;

    public TextFieldLayoutItemView(Context context) {
        super(context);
    }

    @Override
    protected boolean isExpectedLayoutItemType(LayoutItem layoutItem) {
        if (layoutItem.getLayoutItemType() == LayoutItem.LayoutItemType.INPUT_ITEM) {
            InputLayoutItem inputLayoutItem = (InputLayoutItem) layoutItem;
            InputLayoutItemType inputLayoutItemType = inputLayoutItem.getInputType();
            if (inputLayoutItemType == InputLayoutItemType.TEXT_FIELD
                || inputLayoutItemType == InputLayoutItemType.DECIMAL_FIELD
                || inputLayoutItemType == InputLayoutItemType.NUMERIC_FIELD
                || inputLayoutItemType == InputLayoutItemType.ZIP_CODE_FIELD
                || inputLayoutItemType == InputLayoutItemType.PHONE_NUMBER_FIELD) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void setupReadonlyMode(boolean enable) {
        findViewById(R.id.input_item_text_field_edit_text).setEnabled(!enable);
    }

    @Override
    protected void setupValidationIssue(InputValidationIssue validationIssue) {
        // Shows an error only when there is an issue and it is a validation failure reason; a null
        // issue or a non-failure issue gives the normal background.
        boolean isError = !(validationIssue == null || !validationIssue.isValidationFailureReason());
        setupEditTextErrorAppearance(
            (EditText) findViewById(R.id.input_item_text_field_edit_text),
            isError);
    }

    /**
     * Unlike the initial value, text set here goes through the watcher, so it is also stored in
     * the sample test.
     */
    public void setText(String text) {
        inputValueEditText.setText(text);
    }
    
    @Override
    public View buildLayoutItemView() {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated with no parent; the caller attaches the returned view.
        final View result = inflater.inflate(R.layout.input_item_text_field, null);

        TextView inputLabelTextView = (TextView) result.findViewById(R.id.input_item_text_field_label_text_view);
        inputValueEditText = (SafeEditText) result.findViewById(R.id.input_item_text_field_edit_text);
        final InputLayoutItem inputLayoutItem = getInputLayoutItem();

        inputLabelTextView.setText(inputLayoutItem.getInputLabel());

        setupEditTextParams(getContext(), inputValueEditText, inputLayoutItem);

        ClipboardUtils.preventCopy(inputValueEditText);

        return result;
    }

    protected static void setupEditTextErrorAppearance(EditText editText, boolean isError) {
        // Static so other item views can share the same error and normal backgrounds.
        editText.setBackgroundResource(isError ?
            R.drawable.input_error_bg : R.drawable.input_bg);
    }

    protected static void setupEditTextParams(Context context, EditText editText, final InputLayoutItem inputLayoutItem) {

        final SampleTest sampleTest = inputLayoutItem.getSampleTest();
        String value = inputLayoutItem.getInputItemDisplayValue();

        // The value is set before the watcher is added, so loading it does not write back into the
        // sample test.
        editText.setText(value);
        editText.setSingleLine(!inputLayoutItem.isMultiline());
        if (inputLayoutItem.isMultiline()) {
            // The max line count only matters for multiline fields. Single-line fields keep the
            // setting from setSingleLine.
            editText.setMaxLines(inputLayoutItem.getInputMaxLines());
        }

        editText.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit and stores the full current text under the item's input key.
                sampleTest.setInputValue(inputLayoutItem.getInputKey(), editText.getText().toString());
            }
        });

        // Only one branch runs. Numeric and decimal fields are limited to INT_MAX_LENGTH
        // characters, and phone fields get no length filter. The item's max length is used only
        // for other types, such as TEXT_FIELD or ZIP_CODE_FIELD, and only when it is non-null.
        if (inputLayoutItem.getInputType() == InputLayoutItemType.NUMERIC_FIELD) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            UIUtils.addInputLengthFilter(editText, new InputFilter.LengthFilter(INT_MAX_LENGTH));
        } else if (inputLayoutItem.getInputType() == InputLayoutItemType.DECIMAL_FIELD) {
            editText.setInputType(
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            // The decimal-places filter is added only when the item defines a count; otherwise any
            // number of fraction digits is accepted.
            if (inputLayoutItem.getInputDecimalPoints() != null) {
                UIUtils.addInputFilter(editText, new DecimalDigitsInputFilter(inputLayoutItem.getInputDecimalPoints()));
            }
            UIUtils.addInputLengthFilter(editText, new InputFilter.LengthFilter(INT_MAX_LENGTH));
        } else if (inputLayoutItem.getInputType() == InputLayoutItemType.PHONE_NUMBER_FIELD) {
            editText.setInputType(InputType.TYPE_CLASS_PHONE);
        } else if (inputLayoutItem.getMaxLength() != null) {
            UIUtils.addInputLengthFilter(editText, new InputFilter.LengthFilter(inputLayoutItem.getMaxLength()));
        }

        // Applied last so the flags are ORed onto whichever class was chosen above, or onto the
        // field's existing type for plain text.
        editText.setInputType(
            editText.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                | InputType.TYPE_TEXT_VARIATION_FILTER);
    }

    private static class DecimalDigitsInputFilter implements InputFilter {

        private final int decimalDigits;

        public DecimalDigitsInputFilter(int decimalDigits) {
            this.decimalDigits = decimalDigits;
        }

        @Override
        public CharSequence filter(
            CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            // Finds the first '.' or ',' in the current text, so either character counts as the
            // decimal separator.
            int dotPos = -1;
            int len = dest.length();
            for (int i = 0; i < len; i++) {
                char c = dest.charAt(i);
                if (c == '.' || c == ',') {
                    dotPos = i;
                    break;
                }
            }
            // With no separator yet, any input is accepted, including the first '.' or ','.
            if (dotPos >= 0) {

                // the edit replaces the dot itself, so its limit no longer applies
                if (dstart <= dotPos && dend > dotPos) {
                    return null;
                }
                // protects against many dots
                if (source.equals(".") || source.equals(",")) {
                    return "";
                }
                // if the text is entered before the dot
                if (dend <= dotPos) {
                    return null;
                }
                // Example with decimalDigits 2: typing one digit into "1.2" leaves 2 digits after
                // the dot, which is not over the limit, so "1.23" is accepted. Typing into "1.23"
                // would leave 3, which is over, so a further digit is dropped.
                if (len - (dend - dstart) + (end - start) - dotPos - 1 > decimalDigits) {
                    return "";
                }
            }

            return null;
        }
    }

    private static class InputFilterMinMax implements InputFilter {

        private float min;
        private float max;

        public InputFilterMinMax(float min, float max) {
            this.min = min;
            this.max = max;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            try {
                // Builds the text as it would look after the edit: first the replaced range dstart
                // to dend is removed, then source is inserted at dstart. For example, with min 0
                // and max 100, typing "5" after "10" gives "105", which is rejected.
                String newVal = dest.toString().substring(0, dstart)
                    + dest.toString().substring(dend, dest.toString().length());
                newVal = newVal.substring(0, dstart)
                    + source.toString()
                    + newVal.substring(dstart, newVal.length());
                // Text that doesn't parse as a float, including an empty result, lands in the
                // catch and is rejected with "".
                float input = Float.parseFloat(newVal);
                if (isInRange(min, max, input))
                    return null;
            } catch (NumberFormatException nfe) {
            }
            return "";
        }

        private static boolean isInRange(float a, float b, float c) {
            // The bounds may be given in either order, so (10, 0, 5) and (0, 10, 5) both return
            // true.
            return b > a ? c >= a && c <= b : c >= b && c <= a;
        }
    }

    /**
     * Counts every character, including a decimal separator, so "1234.567" is the longest decimal
     * value allowed.
     */
    private static final int INT_MAX_LENGTH = 8;
}
