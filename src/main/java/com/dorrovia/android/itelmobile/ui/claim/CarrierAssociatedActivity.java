/*
 * Asks whether the claim is associated with a carrier, using a yes/no radio group. onCreate
 * inflates the layout, sets up the header and navigation panel, and attaches a checked-change
 * listener to the group. It then binds the claim controller's current claim and sets up the panel
 * with an empty title. The listener compares the checked button id with the "yes" button to tell
 * the two answers apart.
 */
package com.dorrovia.android.itelmobile.ui.claim;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dorrovia.android.itelmobile.ItelApplication;
import com.dorrovia.android.itelmobile.R;
import com.dorrovia.android.itelmobile.ui.home.HeaderView;
import com.dorrovia.android.itelmobile.ui.test.NavigationPanel;

public class CarrierAssociatedActivity extends BaseClaimActivity 
{
    private RadioButton mYesRadioButton;
    private RadioButton mNoRadioButton;
    private RadioGroup mCarrierAssociatedGroup;

    public static void start(Context context)
    {
        Intent associatingIntent = new Intent(context, CarrierAssociatedActivity.class);
        context.startActivity(associatingIntent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_carrier_associating);

        setHeaderView((HeaderView) findViewById(R.id.activity_carrier_associated_header_view));
        setUpDefaultHeaderView();
        setNavigationPanel((NavigationPanel) findViewById(R.id.activity_carrier_associated_navigation_panel));

        mCarrierAssociatedGroup = (RadioGroup) findViewById(R.id.activity_claim_info_insured_radiogroup);
        // The listener is attached before the two radio buttons are looked up, but it runs only on
        // a later check change, by which time both fields are set.
        mCarrierAssociatedGroup.setOnCheckedChangeListener(mCarrierAssociatedListener);
        mYesRadioButton = (RadioButton) findViewById(R.id.activity_carrier_associated_radiobutton);
        mNoRadioButton = (RadioButton) findViewById(R.id.activity_carrier_not_associated_radiobutton);

        ItelApplication.getClaimController().getCurrentTest();

        setCurrentClaim(ItelApplication.getClaimController().getCurrentClaim());

        setPanelTitle("");
        setUpNavigationPanel(getPanelTitle());
    }

    private final RadioGroup.OnCheckedChangeListener mCarrierAssociatedListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId)
        {
            // The id is read back from the group rather than taken from the checkedId argument; a
            // cleared group returns -1, which falls into the second branch.
            int selectedButton = mCarrierAssociatedGroup.getCheckedRadioButtonId();

            if (selectedButton == mYesRadioButton.getId())
            {

            }
            else if (selectedButton != mYesRadioButton.getId())
            {

            }
        }
    };
}
