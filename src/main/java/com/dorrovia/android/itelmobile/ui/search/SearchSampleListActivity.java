/*
 * Shows the sample tests of one claim as a tappable list, opened through start with a claim id.
 * onCreate sets up the drawer, header and navigation panel, loads the claim from the id in the
 * launch intent, then builds one row string per sample test. It keeps the tests in a parallel list
 * in the same order. Each row's text comes from two dictionary lookups, one for the sample type
 * and one for the status, each a linear scan by key. Tapping a row looks up the test at the same
 * position and passes its id to the claim controller.
 */
package com.dorrovia.android.itelmobile.ui.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrovia.android.itelmobile.ItelApplication;
import com.dorrovia.android.itelmobile.R;
import com.dorrovia.android.itelmobile.dict.DictionaryData;
import com.dorrovia.android.itelmobile.dict.DictionaryDataItem;
import com.dorrovia.android.itelmobile.model.Claim;
import com.dorrovia.android.itelmobile.model.SampleTest;
import com.dorrovia.android.itelmobile.ui.ItelDrawerActivity;
import com.dorrovia.android.itelmobile.ui.home.HeaderView;
import com.dorrovia.android.itelmobile.ui.test.NavigationListener;
import com.dorrovia.android.itelmobile.ui.test.NavigationPanel;

import java.util.ArrayList;
import java.util.List;

public class SearchSampleListActivity extends ItelDrawerActivity {
    // class members
    private static final String NAMESPACE = SearchSampleListActivity.class.getName();
    /**
     * Built from the fully qualified class name plus ".claim_id"; start writes the claim id under
     * this key and onCreate reads it back under the same key.
     */
    private static final String EXTRA_CLAIM_ID = NAMESPACE.concat(".claim_id");
    // instance variables
    private Claim claim;
    // sample tests in the order they are shown in the list
    private List<SampleTest> sampleTests = new ArrayList<SampleTest>();

    /**
     * Launches the list for the claim with the given id; onCreate throws if that id loads no
     * claim.
     */
    public static void start(Context context, long claimId){
        Intent intent = new Intent(context, SearchSampleListActivity.class);
        intent.putExtra(EXTRA_CLAIM_ID, claimId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_searching_sample_list);

        initDrawer();
        getDrawerList().setAdapter(getDrawerListAdapter());

        // The header's right action button opens the navigation drawer, and its left button is
        // hidden.
        HeaderView headerView = (HeaderView) findViewById(R.id.activity_searching_claim_header_view);
        headerView.setLeftButtonVisible(false);
        headerView.setOnRightActionButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDrawerLayout().openDrawer(getDrawerList());
            }
        });

        NavigationPanel navigationPanel = (NavigationPanel) findViewById(R.id.activity_searching_claim_navigation_panel);
        navigationPanel.setTitle(R.string.activity_search_navigation_panel_title);
        navigationPanel.setLeftButtonVisible(true);
        navigationPanel.setRightButtonVisible(false);
        // Only the left button is shown, and it closes this screen; onNavigateRight is empty
        // because the right button is hidden.
        navigationPanel.setNavigationListener(new NavigationListener() {
            @Override
            public void onNavigateRight() {

            }

            @Override
            public void onNavigateLeft() {
                finish();
            }
        });

        // get claim id from start intent
        Bundle extra = getIntent().getExtras();
        // When extras are present, an id that loads no claim throws IllegalArgumentException
        // instead of showing an empty list.
        if(extra != null){
            long claimId = extra.getLong(EXTRA_CLAIM_ID);
            claim = Claim.load(getApplicationContext(), claimId);
            if(claim == null){
                throw new IllegalArgumentException("Claim with id = "+claimId+"was not found");
            }
        }

        TextView makingTitleTextview = (TextView) findViewById(R.id.activity_searching_claim_making_title_text_view);
        makingTitleTextview.setText(claim.makeClaimNumberString());

        ListView list = (ListView) findViewById(R.id.searching_claim_list_view);
        List<String> sampleTestList = new ArrayList<String>();
        // The field is reset before filling so its indices line up one-to-one with sampleTestList;
        // the click listener relies on row position n mapping to sampleTests.get(n).
        sampleTests = new ArrayList<SampleTest>();
        for (SampleTest currentTest : claim.getSampleTestsSortedByDate()){
            sampleTests.add(currentTest);
            String sampleTitle = makeSampleTitleString(currentTest);
            if (sampleTitle == null) {
                sampleTitle = currentTest.getSampleType();
            }
            // A null status key makes this lookup throw IllegalArgumentException.
            String sampleStatus = makeSampleStatusDisplayString(currentTest.getSampleStatus());
            if (sampleStatus == null) {
                sampleStatus = currentTest.getSampleStatus();
            }
            // The row text is "title - status". An unmatched type or status key is shown as
            // the raw key.
            sampleTestList.add(sampleTitle+" - "+sampleStatus);
        }
        ArrayAdapter<String> adapter =  new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, sampleTestList);
        list.setAdapter(adapter);
        list.setOnItemClickListener(testClickListener);
    }

    /**
     * Scans the "SampleStatus" dictionary in order and returns the value of the first item whose
     * key equals the given key exactly (case-sensitive), or null if none matches; a null key
     * throws IllegalArgumentException.
     */
    private String makeSampleStatusDisplayString(String sampleStatusKey) {
        if(sampleStatusKey == null){
            throw new IllegalArgumentException("sampleStatusKey shouldn't be null");
        }
        DictionaryData sampleStatusDictionary = ItelApplication.getDictionaryDataProvider().getDictionaryData("SampleStatus");
        List<DictionaryDataItem> items = sampleStatusDictionary.getDictionaryItems();
        for (int i = 0, size = items.size(); i < size; i++) {
            DictionaryDataItem item = items.get(i);
            if (sampleStatusKey.equals(item.getItemKey())) {
                return item.getItemValue();
            }
        }

        return null;
    }

    /**
     * A null sample type yields "Not specified"; otherwise the result is the dictionary label,
     * which is null for an unknown key, and onCreate then replaces it with the raw key.
     */
    private String makeSampleTitleString(SampleTest sampleTest) {
        String title;
        if (sampleTest.getSampleType() != null){
            title = makeSampleTypeDisplayString(sampleTest.getSampleType());
        }else{
            title = "Not specified";
        }
        return title;
    }

    /**
     * Same first-match, case-sensitive scan as the status lookup, but over the "Mobile_SampleType"
     * dictionary; returns null when no item has the key.
     */
    private String makeSampleTypeDisplayString(String sampleTypeKey) {
        if(sampleTypeKey == null){
            throw new IllegalArgumentException("sampleTypeKey shouldn't be null");
        }
        DictionaryData sampleTypeDictionary = ItelApplication.getDictionaryDataProvider().getDictionaryData("Mobile_SampleType");
        List<DictionaryDataItem> items = sampleTypeDictionary.getDictionaryItems();
        for (int i = 0, size = items.size(); i < size; i++) {
            DictionaryDataItem item = items.get(i);
            if (sampleTypeKey.equals(item.getItemKey())) {
                return item.getItemValue();
            }
        }

        return null;
    }

    /**
     * Uses the row position as an index into sampleTests, which matches because both lists were
     * filled in the same loop; it only records the chosen test on the claim controller and starts
     * no other screen here.
     */
    private final AdapterView.OnItemClickListener testClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            SampleTest sampleTest = sampleTests.get(position);
            long sampleTestId = sampleTest.getId();
            log.d("Clicked SampleTestId: "+sampleTestId);

            ItelApplication.getClaimController().setCurrentTest(sampleTestId);

        }
    };
}
