/*
 * Shows a navigation item as a single button labeled from the item; a click sends EVENT_NAVIGATE
 * with no data to the listener. For vendor users on the item tagged CLAIM_INFO_TAG, the current
 * claim decides the label: it becomes "Insured Info" unless the claim bills the carrier and not
 * the user's company.
 */
package com.dorrovia.android.itelmobile.metadata.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.dorrovia.android.itelmobile.ItelApplication;
import com.dorrovia.android.itelmobile.R;
import com.dorrovia.android.itelmobile.metadata.layout.NavigationLayoutItem;
import com.dorrovia.android.itelmobile.model.Claim;
import com.dorrovia.android.itelmobile.model.User;

/**
 * Represents {@link com.dorrovia.android.itelmobile.metadata.layout.NavigationLayoutItem}
 */

public class NavigationLayoutItemView extends LayoutItemView {

    /**
     * Compared with the item's navigation tag to pick out the item whose label depends on the
     * claim.
     */
    public static final String CLAIM_INFO_TAG = "ClaimInfoTag";

    public NavigationLayoutItemView(Context context) {
        super(context);
    }

    public NavigationLayoutItem getNavigationLayoutItem() {
        return (NavigationLayoutItem) layoutItem;
    }

    @Override
    public View buildLayoutItemView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.navigation_item, null);

        Button navigationButton = (Button) view.findViewById(R.id.navigation_item_button);
        navigationButton.setText(getNavigationLayoutItem().getLabel());

        User user = layoutItem.getUser();

        if (CLAIM_INFO_TAG.equals(getNavigationLayoutItem().getNavigationTag()) && user.isVendor()) {
            boolean insured;

            Claim currentClaim = ItelApplication.from(getContext()).getClaimController().getCurrentClaim();

            // For example, billed to the carrier and not to the user company gives true and keeps
            // the item's label; every other combination gives false and swaps the text.
            insured = currentClaim.isBillToCarrier() && !currentClaim.isBillToUserCompany();

            if (!insured) {
                navigationButton.setText("Insured Info");
            }
        }

        navigationButton.setOnClickListener(buttonClickListener);

        return view;
    }

    /**
     * Set in the field initializer, while buildLayoutItemView runs later from setLayoutItem, so
     * the listener exists when it is attached; eventListener is read at click time.
     */
    private final View.OnClickListener buttonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (eventListener != null) {
                eventListener.onLayoutItemEvent(NavigationLayoutItemView.this, EVENT_NAVIGATE, null);
            }
        }
    };
}
