/*
 * Text field that can fill related fields from a zip code. Each edit stores the text in the sample
 * test. When the item has a prefilled item and is a zip field, each edit also asks the listener
 * for a location lookup. setPrefillingValues then writes a city and a state key into the city text
 * field and state combo box that the prefilled item names, finding their views in the given
 * layout.
 */
package com.dorrovia.android.itelmobile.metadata.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.view.View;
import android.widget.LinearLayout;

import com.dorrovia.android.itelmobile.metadata.Screen;
import com.dorrovia.android.itelmobile.metadata.attribute.KeyboardType;
import com.dorrovia.android.itelmobile.metadata.layout.InputLayoutItem;
import com.dorrovia.android.itelmobile.metadata.layout.LayoutItem;
import com.dorrovia.android.itelmobile.model.SampleTest;
import com.dorrovia.android.itelmobile.widget.TextWatcherAdapter;

public class PrefillingTextFieldLayoutItemView extends TextFieldLayoutItemView {

    public PrefillingTextFieldLayoutItemView(Context context) {
        super(context);
    }

    @Override
    public View buildLayoutItemView() {
        View view = super.buildLayoutItemView();

        final InputLayoutItem inputItem = (InputLayoutItem) layoutItem;
        final SampleTest sampleTest = inputItem.getSampleTest();

        inputValueEditText.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                // Storing comes first, so the model holds the new text before any lookup is
                // requested.
                sampleTest.setInputValue(inputItem.getInputKey(), inputValueEditText.getText().toString());
                if (inputItem.withPrefilledItem() && inputItem.isZipCodeField()) {
                    if (eventListener != null) {
                        // Data is the text, a comma and the country code; for example, text 90210
                        // with code US gives "90210,US". It fires on every change, including
                        // partial input.
                        eventListener.onLayoutItemEvent(PrefillingTextFieldLayoutItemView.this, EVENT_FIND_LOCATION_BY_ZIP, inputValueEditText.getText().toString() + "," + inputItem.getZipCountryCode());
                    }
                }
            }
        });

        // Set after the superclass build, so it overrides any input type set there.
        if (inputItem.getKeyboardType() == KeyboardType.NUMERIC) {
            inputValueEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        return view;
    }


    /**
     * Sets the city text field and the state combo box prefilled by this item.
     *
     * @param city             name
     * @param stateKey         key of the state to select
     * @param screen           instance containing child items
     * @param parentItemLayout layout containing the item views
     */

    public void setPrefillingValues(String city, String stateKey, Screen screen, LinearLayout parentItemLayout) {
        // Both items must be shown inside parentItemLayout, as a text field view and a combo box
        // view respectively; the casts below rely on this.
        String cityItemId = ((InputLayoutItem) layoutItem).getPrefilledItem().getPrefilledCityInputItemId();
        String stateItemId = ((InputLayoutItem) layoutItem).getPrefilledItem().getPrefilledStateInputItemId();

        LayoutItem cityLayoutItem = screen.getLayoutItemById(cityItemId);
        LayoutItem stateLayoutItem = screen.getLayoutItemById(stateItemId);

        LayoutItemView cityLayoutItemView = findItemViewInLayout(cityLayoutItem, parentItemLayout);
        TextFieldLayoutItemView cityLayout = (TextFieldLayoutItemView) cityLayoutItemView;
        cityLayout.setText(city);

        LayoutItemView stateLayoutItemView = findItemViewInLayout(stateLayoutItem, parentItemLayout);
        ComboBoxLayoutItemView stateComboBoxLayout = (ComboBoxLayoutItemView) stateLayoutItemView;
        stateComboBoxLayout.setInputValue(stateKey);

    }
}
