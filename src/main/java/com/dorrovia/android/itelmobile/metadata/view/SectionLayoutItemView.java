/*
 * Builds the shared frame for layout items that group other item views under an optional header.
 * Subclasses call buildSectionView to inflate the section and header, and are expected to place
 * child item views into sectionContent. getChildLayoutItemViews reads that container back, and
 * read-only changes are pushed down to each child through it.
 */
package com.dorrovia.android.itelmobile.metadata.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorrovia.android.itelmobile.R;
import com.dorrovia.android.itelmobile.metadata.layout.section.SectionLayoutItem;
import com.dorrovia.android.itelmobile.utils.UIUtils;

import java.util.LinkedList;
import java.util.List;

public abstract class SectionLayoutItemView extends LayoutItemView {

    /**
     * Holds the child item views; while it is null, getChildLayoutItemViews returns an empty list.
     */
    protected ViewGroup sectionContent;
    /**
     * Assigned only by buildSectionView, so it stays null until that has run.
     */
    protected TextView sectionTitleView;

    protected SectionLayoutItemView(Context context) {
        super(context);
    }

    /**
     * The cast throws ClassCastException if layoutItem is not a SectionLayoutItem.
     */
    public SectionLayoutItem getSectionLayoutItem() {
        return (SectionLayoutItem) layoutItem;
    }

    @Override
    protected int getBottomMargin() {
        // 5 dp is converted to pixels for the current screen density, so the gap looks the same on
        // every screen.
        return UIUtils.dpToPx(getContext(), 5);
    }

    @Override
    protected int getTopMargin() {
        return UIUtils.dpToPx(getContext(), 5);
    }

    @Override
    protected void setupReadonlyMode(boolean enable) {
        // Only direct LayoutItemView children of sectionContent are reached; each one applies the
        // flag through its own setReadonly.
        List<LayoutItemView> childLayoutItemViews = getChildLayoutItemViews();
        if (childLayoutItemViews != null) {
            for (LayoutItemView childItemView : childLayoutItemViews) {
                childItemView.setReadonly(enable);
            }
        }
    }

    @Override
    public List<LayoutItemView> getChildLayoutItemViews() {
        // Returns a new list on every call, never null, so callers can't change the section's
        // children through it.
        List<LayoutItemView> childLayoutItemViewsList = new LinkedList<>();
        if (sectionContent != null) {
            int childCount = sectionContent.getChildCount();
            for (int childIndex = 0; childIndex < childCount; childIndex++) {
                View childView = sectionContent.getChildAt(childIndex);
                // Other views in the container, such as dividers, are skipped.
                if (childView instanceof LayoutItemView) {
                    childLayoutItemViewsList.add((LayoutItemView) childView);
                }
            }
        }
        return childLayoutItemViewsList;
    }

    protected View buildSectionView() {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated with no parent, so the caller must attach the returned view itself.
        final View sectionView = inflater.inflate(R.layout.section_item, null);

        sectionTitleView = (TextView) sectionView.findViewById(R.id.section_item_header);
        String sectionTitle = getSectionTitle();
        // A null or empty title hides the header with GONE, so it takes up no space at all.
        if (!TextUtils.isEmpty(sectionTitle)) {
            sectionTitleView.setText(sectionTitle);
        } else {
            sectionTitleView.setVisibility(View.GONE);
        }

        return sectionView;
    }

    protected String getSectionTitle() {
        return getSectionLayoutItem().getSectionTitle();
    }
}
