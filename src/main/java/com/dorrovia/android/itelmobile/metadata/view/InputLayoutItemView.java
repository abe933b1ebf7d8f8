/*
 * Base view for input layout items: it exposes the bound item as an InputLayoutItem, and unless a
 * subclass overrides buildLayoutItemView it shows a centered text naming the item's input type.
 */
package com.dorrovia.android.itelmobile.metadata.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.dorrovia.android.itelmobile.metadata.layout.InputLayoutItem;

public class InputLayoutItemView extends LayoutItemView {

    public InputLayoutItemView(Context context) {
        super(context);
    }

    public InputLayoutItem getInputLayoutItem() {
        // The cast throws ClassCastException if the bound item is not an InputLayoutItem.
        return (InputLayoutItem) layoutItem;
    }

    @Override
    public View buildLayoutItemView() {
        // Generic placeholder view showing the input type.
        TextView textView = new TextView(getContext());
        textView.setText("Input Layout item: " + getInputLayoutItem().getInputType().toString());
        textView.setGravity(Gravity.CENTER);

        return textView;
    }

}
