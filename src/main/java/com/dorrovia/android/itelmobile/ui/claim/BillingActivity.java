/*
 * Presents a billing choice for the current claim and routes the user to the next claim screen
 * based on that choice. onCreate binds the claim from the claim controller, then wires two
 * buttons. The company button clears the bill-to-carrier flag, notifies the controller and picks
 * the next screen by the user's role. The carrier button sets the flag and always opens carrier
 * search. Both listeners finish this activity after starting the next screen.
 */
package com.dorrovia.android.itelmobile.ui.claim;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dorrovia.android.itelmobile.ItelApplication;
import com.dorrovia.android.itelmobile.R;
import com.dorrovia.android.itelmobile.ui.home.HeaderView;
import com.dorrovia.android.itelmobile.ui.search.CarrierSearchActivity;
import com.dorrovia.android.itelmobile.ui.test.NavigationPanel;

public class BillingActivity
    extends BaseClaimActivity
{
    private Button billToCompany;
    private Button billToCarrier;

    /**
     * Bills the user's own company: clears the flag on the claim, tells the controller, then picks
     * the next screen from the user's role; a user who is neither vendor nor isIndadj gets no next
     * screen, but this activity still finishes.
     */
    private final View.OnClickListener billToCompanyClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v)
        {
            getCurrentClaim().setBillToCarrier(false);
            ItelApplication.getClaimController().setCurrentClaimBillToUserCompany();

            if (ItelApplication.getUserProfile().getUser().isVendor()) {
                InsuredActivity.startFromBillingScreen(BillingActivity.this);
            } else if (ItelApplication.getUserProfile().getUser().isIndadj()) {
                CarrierSearchActivity.startFromBillingScreen(BillingActivity.this);
            }

            BillingActivity.this.finish();
        }

    };

    /**
     * Marks the claim as billed to a carrier and always continues to carrier search, since a
     * carrier must then be chosen.
     */
    private final View.OnClickListener billToCarrierListener = new View.OnClickListener() {

        @Override
        public void onClick(View v)
        {
            getCurrentClaim().setBillToCarrier(true);
            CarrierSearchActivity.startFromBillingScreen(BillingActivity.this);
            BillingActivity.this.finish();
        }
    };

    /**
     * With FLAG_ACTIVITY_SINGLE_TOP, an instance already at the top of the task is reused rather
     * than stacked again.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, BillingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The current claim is bound before the buttons get listeners, because both listeners read
        // it through getCurrentClaim().
        setCurrentClaim(ItelApplication.getClaimController().getCurrentClaim());

        setContentView(R.layout.activity_billing);
        setHeaderView((HeaderView) findViewById(R.id.activity_billing_header_view));
        setUpDefaultHeaderView();

        setNavigationPanel( (NavigationPanel) findViewById(R.id.activity_billing_navigation_panel) );
        setPanelTitle("Billing");
        setUpNavigationPanel(getPanelTitle());
        LinearLayout rootBillToCompany = (LinearLayout) findViewById(R.id.activity_billing_button);
        // Both buttons share the id navigation_item_button, so each lookup is scoped to its own
        // container; an activity-wide lookup would find only the first one.
        billToCompany = (Button) rootBillToCompany.findViewById(R.id.navigation_item_button);
        billToCompany.setText("Bill to " + ItelApplication.getUserProfile().getUser().getCompany());
        billToCompany.setOnClickListener(billToCompanyClickListener);

        LinearLayout rootBillToCarrier = (LinearLayout) findViewById(R.id.activity_billing_carrier_button);
        billToCarrier = (Button) rootBillToCarrier.findViewById(R.id.navigation_item_button);
        billToCarrier.setText("Bill to Carrier");
        billToCarrier.setOnClickListener(billToCarrierListener);
    }
}
