/*
 * Builds a barcode section as a rounded panel that holds the section's child input views, followed
 * by a Scan Barcode button. Button clicks become an EVENT_SCAN_BARCODE event, and child events are
 * passed upward unchanged; both go through the inherited eventListener. The caller can then push a
 * scanned value back with setBarcode, which updates both the edit text and the SampleTest model.
 * scanBarcodeButton exists only after buildLayoutItemView has run, so setupReadonlyMode must not
 * run before it.
 */
package com.dorrovia.android.itelmobile.metadata.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dorrovia.android.itelmobile.R;
import com.dorrovia.android.itelmobile.metadata.layout.InputLayoutItem;
import com.dorrovia.android.itelmobile.metadata.layout.section.BarcodeSectionLayoutItem;
import com.dorrovia.android.itelmobile.model.SampleTest;
import com.dorrovia.android.itelmobile.utils.UIUtils;

/**
 * This class provides the view for barcode input section layout items. Internally it uses the {@link TextFieldLayoutItemView}.
 *
 */
public class BarcodeSectionLayoutItemView extends SectionLayoutItemView {

    private Button scanBarcodeButton;

    public BarcodeSectionLayoutItemView(Context context) {
        super(context);
    }

    public void setBarcode(String barcode) {
        // The search covers the whole section view, so if several children inflate the text field
        // layout, the first match found receives the barcode.
        EditText itemEditText = (EditText) view.findViewById(R.id.input_item_text_field_edit_text);
        itemEditText.setText(barcode);

        //set the model value for this input
        SampleTest sampleTest = getBarcodeSectionLayoutItem().getSampleTest();
        // The model value is written here directly, under the barcode item's input key, rather
        // than being left to any listener on the edit text.
        sampleTest.setInputValue(getBarcodeSectionLayoutItem().getBarcodeLayoutItem().getInputKey(), barcode);
    }

    public BarcodeSectionLayoutItem getBarcodeSectionLayoutItem() {
        return (BarcodeSectionLayoutItem)layoutItem;
    }

    @Override
    protected void setupReadonlyMode(boolean readonlyMode) {
        // Superclass handling runs first; then the scan button is disabled in read-only mode and
        // enabled otherwise.
        super.setupReadonlyMode(readonlyMode);
        scanBarcodeButton.setEnabled(!readonlyMode);
    }

    @Override
    public View buildLayoutItemView() {

        View sectionView = buildSectionView();
        sectionContent = (ViewGroup)sectionView.findViewById(R.id.section_item_content);
        sectionContent.setBackgroundResource(R.drawable.rounded_rect_bg);
        // Horizontal padding becomes 10dp on each side, while the existing top and bottom padding
        // is kept.
        sectionContent.setPadding(UIUtils.dpToPx(getContext(), 10), sectionContent.getPaddingTop(), UIUtils.dpToPx(getContext(), 10), sectionContent.getPaddingBottom());

        scanBarcodeButton = new Button(getContext());
        scanBarcodeButton.setText("Scan Barcode");
        scanBarcodeButton.setBackgroundResource(R.drawable.blue_button_selector);
        scanBarcodeButton.setTextColor(Color.WHITE);
        LinearLayout.LayoutParams scanBarcodeButtonLayoutParam =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The button gets 5dp above it, 10dp below it and no side margins.
        scanBarcodeButtonLayoutParam.setMargins(0, UIUtils.dpToPx(getContext(),5), 0, UIUtils.dpToPx(getContext(),10));
        scanBarcodeButton.setLayoutParams(scanBarcodeButtonLayoutParam);
        scanBarcodeButton.setOnClickListener(this.scanClickListener);

        // Children are added in list order, and each one's events are routed through
        // childEventListener; hidden items use GONE so they take up no space.
        for (InputLayoutItem inputLayoutItem : getBarcodeSectionLayoutItem().getInputChildItems()) {
            LayoutItemView inputView = inputLayoutItem.getItemView(getContext());
            inputView.setLayoutItemEventListener(this.childEventListener);

            // visibility
            if (inputLayoutItem.isVisible()) {
                inputView.setVisibility(View.VISIBLE);
            }
            else {
                inputView.setVisibility(View.GONE);
            }
            sectionContent.addView(inputView);
        }

        // The button is added after the loop so it sits below every child input.
        sectionContent.addView(scanBarcodeButton, scanBarcodeButtonLayoutParam);

        return sectionView;
    }

    private final OnClickListener scanClickListener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            // With no listener the click is dropped; the event data is always null.
            if (eventListener != null) {
                // event code 4: scan button pressed
                eventListener.onLayoutItemEvent(BarcodeSectionLayoutItemView.this, EVENT_SCAN_BARCODE, null);
            }
        }
    };

    private final LayoutItemEventListener childEventListener = new LayoutItemEventListener() {

        @Override
        public void onLayoutItemEvent(LayoutItemView layoutItemView, int eventCode, Object data) {
            if (eventListener != null) {
                // The child view, not this section, is passed as the source, so the receiver knows
                // which input raised the event.
                eventListener.onLayoutItemEvent(layoutItemView, eventCode, data);
            }
        }
    };
}
