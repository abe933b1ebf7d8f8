/*
 * Builds a section whose content area holds one child view per input child item, styled with a
 * rounded background and 10dp side padding. All children share a single listener that passes each
 * child event on to this section's own listener, so events rise through the section to whoever
 * listens to it. Visible children reload their data before being shown. Hidden ones are added as
 * GONE, so they are still in the content area without taking space.
 */
package com.dorrovia.android.itelmobile.metadata.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.dorrovia.android.itelmobile.R;
import com.dorrovia.android.itelmobile.metadata.layout.InputLayoutItem;
import com.dorrovia.android.itelmobile.metadata.layout.section.InputSectionLayoutItem;
import com.dorrovia.android.itelmobile.utils.UIUtils;

public class InputSectionLayoutItemView extends SectionLayoutItemView {

	/**
	 * One listener instance serves every child, and it keeps the originating child view in the
	 * forwarded call so the receiver can tell children apart.
	 */
	private final LayoutItemView.LayoutItemEventListener childEventListener = new LayoutItemEventListener() {
		@Override
		public void onLayoutItemEvent(LayoutItemView layoutItemView, int type, Object eventData) {
			onChildEvent(layoutItemView, type, eventData);
		}
	};

	public InputSectionLayoutItemView(Context context) {
		super(context);
	}

	public InputSectionLayoutItem getInputSectionLayoutItem() {
		return (InputSectionLayoutItem) layoutItem;
	}
	
	@Override
	public View buildLayoutItemView() {
		View sectionView = buildSectionView();

		// The content area of the section.
		sectionContent = (ViewGroup) sectionView.findViewById(R.id.section_item_content);
		sectionContent.setBackgroundResource(R.drawable.rounded_rect_bg);
		// Only the left and right padding change; the top and bottom padding from the layout are
		// kept.
		sectionContent.setPadding(UIUtils.dpToPx(getContext(), 10), sectionContent.getPaddingTop(),
				UIUtils.dpToPx(getContext(), 10), sectionContent.getPaddingBottom());
		for (InputLayoutItem inputChildItem : getInputSectionLayoutItem().getInputChildItems()) {
			LayoutItemView childItemView = inputChildItem.getItemView(getContext());
			childItemView.setLayoutItemEventListener(childEventListener);

			// Set the initial visibility of the child layout item.
			if (inputChildItem.isVisible()) {
				// Data is loaded only for visible children; hidden ones are added without it.
				childItemView.reloadData();
				childItemView.setVisibility(View.VISIBLE);
			} else {
				childItemView.setVisibility(View.GONE);
			}

			sectionContent.addView(childItemView);
		}

		return sectionView;
	}

	protected void onChildEvent(LayoutItemView layoutItemView, int type, Object eventData) {
		// Simply delegate the event from the child.
		if (eventListener != null) {
			eventListener.onLayoutItemEvent(layoutItemView, type, eventData);
		}
	}

}
