/*
 * Renders a top-level button whose label and right-hand icon come from its
 * ButtonTopLevelLayoutItem. Clicks are turned into EVENT_BUTTON_CLICKED events for the inherited
 * eventListener, always with null data.
 */
package com.dorrovia.android.itelmobile.metadata.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.dorrovia.android.itelmobile.R;
import com.dorrovia.android.itelmobile.metadata.layout.ButtonTopLevelLayoutItem;

/**
 * This class provides the view for button top level layout item types.
 *
 */
public class ButtonTopLevelLayoutItemView extends LayoutItemView {

    public ButtonTopLevelLayoutItemView(Context context) {
        super(context);
    }

    public ButtonTopLevelLayoutItem getButtonTopLevelLayoutItem() {
        return (ButtonTopLevelLayoutItem)layoutItem;
    }

    /**
     * The body is empty, so read-only mode leaves the button enabled and clickable.
     */
    @Override
    protected void setupReadonlyMode(boolean readonlyMode) {
        // no need to change anything
    }

    @Override
    public View buildLayoutItemView() {

        // The layout is inflated without a parent; the caller attaches the returned view.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.button_item, null);
        Button button = (Button)view.findViewById(R.id.button_item_button);
        button.setText(getButtonTopLevelLayoutItem().getLabel());
        button.setOnClickListener(this.buttonClickListener);

        // set the button icon according its type
        switch (getButtonTopLevelLayoutItem().getButtonType()) {

            // The drawable goes in the right-hand slot, since the arguments are left, top, right
            // and bottom. SUBMIT gets an arrow, MEASUREMENTS_WIZARD a ruler and VIEW_REPORT a
            // paper icon, and any other type gets no icon.
            case SUBMIT:
                button.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.icon_arrow_action,0);
                break;
            case MEASUREMENTS_WIZARD:
                button.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.icon_ruler,0);
                break;
            case VIEW_REPORT:
                button.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.icon_paper,0);
                break;
            default:
                break;
        }
        return view;
    }

    private final OnClickListener buttonClickListener = new OnClickListener() {

        @Override
        public void onClick(View view) {

            // Without a listener the click has no effect.
            if (eventListener != null) {
                // event code 3: button pressed
                eventListener.onLayoutItemEvent(ButtonTopLevelLayoutItemView.this, EVENT_BUTTON_CLICKED, null);
            }
        }
    };
}
