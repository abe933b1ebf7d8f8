/*
 * Text field with a search button: the button sends EVENT_SEARCH_STARTED with no data, and
 * setSearchText sets a value in both the field and the sample test. buildLayoutItemView inflates
 * the layout and keeps references to the label, field and button. It then calls reloadData to fill
 * the label, apply the shared text-field settings and attach the button listener.
 */
package com.dorrovia.android.itelmobile.metadata.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dorrovia.android.itelmobile.R;
import com.dorrovia.android.itelmobile.metadata.layout.InputLayoutItem;
import com.dorrovia.android.itelmobile.metadata.layout.InputLayoutItemType;
import com.dorrovia.android.itelmobile.metadata.layout.LayoutItem;
import com.dorrovia.android.itelmobile.model.SampleTest;
import com.dorrovia.android.itelmobile.utils.ClipboardUtils;
import com.dorrovia.android.itelmobile.widget.SafeEditText;

public class SearchTextFieldLayoutItemView extends InputLayoutItemView {

    /**
     * Assigned in buildLayoutItemView; reloadData, setSearchText and setupReadonlyMode use these
     * widgets, so they must run after the view is built.
     */
    private TextView inputLabelTextView;
    private SafeEditText inputValueEditText;
    private ImageButton searchButton;

    public SearchTextFieldLayoutItemView(Context context) {
        super(context);
    }

    /**
     * Writes the model directly as well as the field, so the stored value matches the shown text
     * without relying on any watcher on the field.
     */
    public void setSearchText(String text) {
        inputValueEditText.setText(text);
        SampleTest sampleTest = getInputLayoutItem().getSampleTest();
        sampleTest.setInputValue(getInputLayoutItem().getInputKey(),text);
    }

    @Override
    protected void setupReadonlyMode(boolean readonly) {
        findViewById(R.id.input_item_search_text_field_edit_text).setEnabled(!readonly);
        findViewById(R.id.input_item_search_text_field_button).setEnabled(!readonly);
    }

    @Override
    public void reloadData() {
        InputLayoutItem inputItem = getInputLayoutItem();
        inputLabelTextView.setText(inputItem.getInputLabel());

        TextFieldLayoutItemView.setupEditTextParams(getContext(), inputValueEditText, inputItem);

        searchButton.setOnClickListener(buttonClickListener);

        ClipboardUtils.preventCopy(inputValueEditText);
    }

    /**
     * eventListener is read at click time, so a listener set after the build still receives the
     * event.
     */
    private final View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(eventListener != null) {
                eventListener.onLayoutItemEvent(SearchTextFieldLayoutItemView.this, EVENT_SEARCH_STARTED, null);
            }
        }

    };

    @Override
    protected boolean isExpectedLayoutItemType(LayoutItem layoutItem) {
        boolean expected = false;

        if(layoutItem.getLayoutItemType() == LayoutItem.LayoutItemType.INPUT_ITEM) {
            InputLayoutItem inputItem = (InputLayoutItem) layoutItem;

            if(inputItem.getInputType() == InputLayoutItemType.SEARCH_TEXT_FIELD) {
                expected = true;
            }
        }
        return expected;
    }

    @Override
    public View buildLayoutItemView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.input_item_search_text_field, null);

        inputLabelTextView = (TextView) view.findViewById(R.id.input_item_search_text_field_label_text_view);
        inputValueEditText = (SafeEditText) view.findViewById(R.id.input_item_search_text_field_edit_text);
        searchButton = (ImageButton) view.findViewById(R.id.input_item_search_text_field_button);

        // Reuses reloadData for the first setup, so the first build and later reloads configure
        // the widgets the same way.
        reloadData();

        return view;
    }
}
