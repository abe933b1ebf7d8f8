/*
 * Renders a label layout item by inflating the label layout and setting its text from HTML. It
 * pads the label by 10dp at the sides and 5dp at the top and bottom. It also overrides the base
 * top and bottom margins with 4dp each, converted to pixels for the current screen density.
 */
package com.dorrovia.android.itelmobile.metadata.view;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dorrovia.android.itelmobile.R;
import com.dorrovia.android.itelmobile.metadata.layout.LabelLayoutItem;
import com.dorrovia.android.itelmobile.utils.UIUtils;

public class LabelLayoutItemView extends LayoutItemView {

    public LabelLayoutItemView(Context context) {
        super(context);
    }

    public LabelLayoutItem getLabelLayoutItem() {
        return (LabelLayoutItem) layoutItem;
    }

    @Override
    public View buildLayoutItemView() {
        // With a null parent, layout params from the XML root are not applied here, so the view's
        // sizing is left to whoever adds it.
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.label_item, null);

        TextView labelTextView = (TextView) rootView.findViewById(R.id.label_text_view);

        LabelLayoutItem labelLayoutItem = getLabelLayoutItem();

        // Html.fromHtml turns markup in the label text into styled text, so tags are not shown
        // literally.
        labelTextView.setText(Html.fromHtml(labelLayoutItem.getLabelText()));
        rootView.setPadding(UIUtils.dpToPx(getContext(), 10), UIUtils.dpToPx(getContext(), 5), UIUtils.dpToPx(getContext(), 10), UIUtils.dpToPx(getContext(), 5));

        return rootView;
    }

    @Override
    protected int getBottomMargin() {
        return UIUtils.dpToPx(getContext(), 4);
    }

    @Override
    protected int getTopMargin() {
        return UIUtils.dpToPx(getContext(), 4);
    }

}
