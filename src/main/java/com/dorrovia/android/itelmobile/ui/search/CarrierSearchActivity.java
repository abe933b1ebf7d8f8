package com.dorrovia.android.itelmobile.ui.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrovia.android.itelmobile.ItelApplication;
import com.dorrovia.android.itelmobile.R;
import com.dorrovia.android.itelmobile.carrier.CarrierConfiguration;
import com.dorrovia.android.itelmobile.model.Claim;
import com.dorrovia.android.itelmobile.model.SampleTest;
import com.dorrovia.android.itelmobile.ui.ItelDrawerActivity;
import com.dorrovia.android.itelmobile.ui.claim.ClaimInfoActivity;
import com.dorrovia.android.itelmobile.ui.home.HeaderView;
import com.dorrovia.android.itelmobile.ui.test.NavigationListener;
import com.dorrovia.android.itelmobile.ui.test.NavigationPanel;
import com.dorrovia.android.itelmobile.utils.ClipboardUtils;
import com.dorrovia.android.itelmobile.widget.SafeEditText;

import java.util.List;

/**
 * This {@link android.app.Activity} shows all carriers, available for current vendor and helps to
 * search particular one by its name.
 * 
 */
public class CarrierSearchActivity extends ItelDrawerActivity {

    /**
     * Both start methods launch with request code 1001. An extra that is absent reads as false, so
     * a billing-screen launch also has fromHome false.
     */
    public static final String IS_NEW_TEST = "isNewTest";
    public static final String ARG_FROM_BILLING_SCREEN = "arg_from_billing_screen";

    private SearchableAdapter adapter;
    private ListView resultListView;

    private String currentCarrierName;
    private SampleTest currentTest = null;

    private boolean fromHome;
    private boolean fromBilling;

    private SafeEditText patternEditText;

    private List<String> carrierTitles;

    /**
     * A single {@link android.widget.ListView} that builds a list to search
     * through. For an existing claim the current carrier defaults to the
     * carrier of the current claim.
     *
     * @param context
     * @param fromHome
     *            a boolean indicating where this {@link android.app.Activity}
     *            is being launched from
     *
     * @see #startFromBillingScreen
     */
    public static void start(Context context, boolean fromHome) {
        // The context is cast to Activity to start for a result, so passing a non-Activity context
        // throws ClassCastException.
        Intent intent = new Intent(context, CarrierSearchActivity.class);
        intent.putExtra(IS_NEW_TEST, fromHome);
        ((Activity) context).startActivityForResult(intent, 1001);
    }

    /**
     * A single {@link android.widget.ListView} that builds a list to search
     * through, started from the billing screen.
     *
     * @param context
     *
     */
    public static void startFromBillingScreen(Context context) {
        Intent intent = new Intent(context, CarrierSearchActivity.class);
        intent.putExtra(ARG_FROM_BILLING_SCREEN, true);
        ((Activity) context).startActivityForResult(intent, 1001);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_carrier_search);

        // init left menu
        initDrawer();
        getDrawerList().setAdapter(getDrawerListAdapter());

        HeaderView headerView = (HeaderView) findViewById(R.id.activity_carrier_search_header_view);
        headerView.setLeftButtonVisible(false);
        headerView.setOnRightActionButtonClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getDrawerLayout().openDrawer(getDrawerList());
            }
        });

        NavigationPanel navigationPanel = (NavigationPanel) findViewById(R.id.activity_carrier_search_navigation_panel);
        navigationPanel.setTitle(R.string.activity_carrier_search_navigation_panel_title);
        navigationPanel.setNavigationListener(carrierSearchNavigationListener);

        patternEditText = (SafeEditText) findViewById(R.id.activity_carrier_search_search_edit_text);
        resultListView = (ListView) findViewById(R.id.activity_carrier_search_result_list_view);

        // Add the text change listener to the EditText
        patternEditText.addTextChangedListener(textChangeListener);
        // The default company master is dropped so it is never offered in the list.
        // List.remove(Object) removes only its first occurrence.
        carrierTitles = ItelApplication.getCarrierDataProvider().getCarrierNamesAllAvailable();

        String defaultCarrierName = ItelApplication.getCarrierDataProvider().getDefaultCompanyMaster();
        if (carrierTitles.contains(defaultCarrierName)) {
            carrierTitles.remove(defaultCarrierName);
        }

        // Build the adapter, set the adapter and set the click listener
        adapter = new SearchableAdapter(this, android.R.layout.simple_list_item_1, carrierTitles);
        resultListView.setAdapter(adapter);
        resultListView.setOnItemClickListener(carrierClickListener);

        TextView noResult = (TextView) findViewById(R.id.activity_carrier_search_no_results);
        resultListView.setEmptyView(noResult);

        ClipboardUtils.preventCopy(patternEditText);

        // Extras are read only after the list is set up. Without extras both flags stay false.
        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            fromHome = bundle.getBoolean(IS_NEW_TEST);
            fromBilling = bundle.getBoolean(ARG_FROM_BILLING_SCREEN);
        }
        // Any launch other than from home, including from billing, needs a current claim here. Its
        // carrier becomes the value that right navigation applies if the user types nothing.
        if(!fromHome){
            currentCarrierName = ItelApplication.getClaimController().getCurrentClaim().getCarrier();
        }
    }

    /**
     * Creates a {@link com.dorrovia.android.itelmobile.ui.test.NavigationListener}
     * and triggers navigation for {@link CarrierSearchActivity}
     */
    protected final NavigationListener carrierSearchNavigationListener = new NavigationListener() {

        @Override
        public void onNavigateRight() {
            // This may be the claim's carrier, raw typed text that matches no list entry, or null
            // when launched from home with nothing typed.
            navigateToClaimWithCarrier(currentCarrierName);
        }

        @Override
        public void onNavigateLeft() {
            finish();
        }
    };

    /**
     * Creates a listener for a click action on an item at the list below search
     * bar displaying carriers
     */
    private final AdapterView.OnItemClickListener carrierClickListener = new AdapterView.OnItemClickListener() {

        /**
         * {@inheritDoc}
         *
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Get the Item from ListView
            navigateToClaimWithCarrier(adapter.getItem(position));
        }
    };

    /**
     * Creates a listener for a text change action run by user to set criteria
     * that is to be found
     */
    private final TextWatcher textChangeListener = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Filtering runs here and again in afterTextChanged for each edit.
            adapter.getFilter().filter(s.toString());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // leaved blank
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The raw typed text becomes the carrier that right navigation applies, whether or not
            // it matches a listed name.
            currentCarrierName = s.toString();
            adapter.getFilter().filter(s.toString());
        }
    };

    /**
     * Applies the selected carrier to the current test or claim, updates the
     * bill-to carrier when needed, saves the claim and finishes this
     * {@link Activity}
     *
     */
    private void navigateToClaimWithCarrier(String carrier) {
        // This runs before the current claim is read, so everything below acts on the claim and
        // test this call makes current.
        if (fromHome) {
            ItelApplication.getClaimController().beginNewTestForNewClaim();
        }
        Claim claim = ItelApplication.getClaimController().getCurrentClaim();

        // When a test is current, the carrier goes only into that test's "SampleCarrier" input and
        // the claim's own carrier is left unchanged.
        if (ItelApplication.getClaimController().getCurrentTest() != null) {
            ItelApplication.getClaimController().getCurrentTest().setInputValue("SampleCarrier", carrier);
        } else {
            claim.setCarrier(carrier);
        }

        // A known name sets both the bill-to and the selected carrier id. Otherwise the bill-to id
        // falls back to the configuration named by the flavor and the selected id is kept. If both
        // lookups return null, nothing changes.
        if (claim.isBillToCarrier()) {
            CarrierConfiguration carrierConfiguration = ItelApplication.getCarrierDataProvider()
                    .getCarrierConfigurationForName(carrier);
            if (carrierConfiguration != null) {
                claim.setBillToCarrierId(carrierConfiguration.getCarrierId());
                claim.setSelectedCarrierID(carrierConfiguration.getCarrierId());
            } else {
                // company master
                carrierConfiguration = ItelApplication.getCarrierDataProvider().getCarrierConfigurationForName(ItelApplication.FLAVOR.getName());
                if (carrierConfiguration != null) {
                    claim.setBillToCarrierId(carrierConfiguration.getCarrierId());
                }
            }
        }

        // When started from billing, ClaimInfoActivity is opened before this activity finishes.
        claim.saveAsync();
        if (fromBilling) {
            ClaimInfoActivity.start(this);
        }
        finish();
    }

}
