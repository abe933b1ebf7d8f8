/*
 * Builds a section frame through the inherited buildSectionView and fills its content group with
 * one view per child item, each view created by the child item itself. Child events are relayed
 * unchanged to this section's listener, so the outer listener receives the child view that raised
 * them.
 */
package com.dorrovia.android.itelmobile.metadata.view;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.dorrovia.android.itelmobile.R;
import com.dorrovia.android.itelmobile.metadata.layout.LayoutItem;
import com.dorrovia.android.itelmobile.metadata.layout.section.NavigationSectionLayoutItem;

public class NavigationSectionLayoutItemView extends SectionLayoutItemView {
    /**
     * Holds the runtime class name, so subclasses log under their own name.
     */
    private final String TAG = getClass().getSimpleName();

    public NavigationSectionLayoutItemView(Context context) {
        super(context);
    }

    public NavigationSectionLayoutItem getNavigationSectionLayoutItem() {
        return (NavigationSectionLayoutItem) layoutItem;
    }

    @Override
    public View buildLayoutItemView() {
        View view = buildSectionView();

        sectionContent = (ViewGroup) view.findViewById(R.id.section_item_content);

        // Adds a view for each child item to the section content
        try {
            // Any exception stops the loop: children already added stay, the error is logged, and
            // the partly filled view is still returned.
            for (LayoutItem childItem : getNavigationSectionLayoutItem().getChildItems()) {
                LayoutItemView itemView = childItem.getItemView(getContext());
                itemView.setLayoutItemEventListener(childEventListener);

                // Hide child items that are not visible
                if (childItem.isVisible()){
                    itemView.setVisibility(View.VISIBLE);
                } else {
                    // GONE rather than INVISIBLE, so hidden children take up no space.
                    itemView.setVisibility(View.GONE);
                }

                sectionContent.addView(itemView);
            }
        } catch (Exception Err) {
            Log.e(TAG, Err.getLocalizedMessage(), Err);
        }

        return view;
    }

    private final LayoutItemView.LayoutItemEventListener childEventListener = new LayoutItemView.LayoutItemEventListener() {

        @Override
        public void onLayoutItemEvent(LayoutItemView itemView, int event, Object data) {
            if(eventListener != null) {
                // Passes the child's view, not this section, so the receiver can tell which child
                // raised the event; with no listener set, events are dropped.
                eventListener.onLayoutItemEvent(itemView, event, data);
            }
        }

    };
}
