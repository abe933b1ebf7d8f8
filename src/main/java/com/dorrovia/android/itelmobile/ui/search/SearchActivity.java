package com.dorrovia.android.itelmobile.ui.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorrovia.android.itelmobile.ItelApplication;
import com.dorrovia.android.itelmobile.R;
import com.dorrovia.android.itelmobile.model.Claim;
import com.dorrovia.android.itelmobile.network.NetworkCommand;
import com.dorrovia.android.itelmobile.network.api.SearchCommand;
import com.dorrovia.android.itelmobile.ui.ItelDrawerActivity;
import com.dorrovia.android.itelmobile.ui.home.HeaderView;
import com.dorrovia.android.itelmobile.ui.test.NavigationPanel;
import com.dorrovia.android.itelmobile.utils.ClipboardUtils;
import com.dorrovia.android.itelmobile.widget.SafeEditText;

import java.util.Arrays;
import java.util.List;

/**
 * This {@link android.app.Activity} manages search claims and allows to select one for edit or to
 * populate the current claim from it.
 * 
 */
public class SearchActivity extends ItelDrawerActivity {

    /**
     * Prefixing the class name keeps this extra key distinct from keys used by other screens.
     */
    private static final String NAMESPACE = SearchActivity.class.getName();
    private static final String POPULATE_FROM_PREVIOUS = NAMESPACE.concat(".populate_from_previous");

    private static final String DAY = "Day";
    private static final String WEEK = "Week";
    private static final String MONTH = "Month";
    private static final String YEAR = "Year";
    /**
     * An empty interval means no time limit. It is always sent with isActive false, so inactive
     * claims are included too.
     */
    private static final String ALL = "";
    /**
     * This must match the first spinner entry, which is shown selected before the user picks a
     * size.
     */
    private static final int DEFAULT_PAGE_SIZE = 25;

    private int pageSize = DEFAULT_PAGE_SIZE;
    /**
     * The page index is zero-based. It resets to 0 on an interval change or a keyboard Done. A
     * page-size change or the search button keeps it.
     */
    private int pageNumber = 0;

    private Button dayButton;
    private Button weekButton;
    private Button monthButton;
    private Button yearButton;
    private Button allButton;
    private Button searchButton;
    private SafeEditText patternEditText;

    private ListView resultList;
    private SearchResultAdapter adapter;

    private Spinner pageSizeSpinner;
    private ImageButton nextResultPageImageButton;
    private ImageButton previousResultPageImageButton;

    private boolean populateFromPrevious;

    /**
     * A single screen {@link android.app.Activity} that allows user to search
     * among all available claims and select one claim to Edit/copy. In case
     * {@code populateFrom} flag is set to {@code true} user can select a claim
     * and appropriate vales will be used to populate currently editable claim.
     * 
     * @param context
     * @param populateFrom
     *            flag to indicate where to navigate
     */
    public static void start(Context context, boolean populateFrom) {
        Intent intent = new Intent(context, SearchActivity.class);
        intent.putExtra(POPULATE_FROM_PREVIOUS, populateFrom);
        // Started with startActivity, so no result comes back to the caller.
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        // init left menu
        initDrawer();
        getDrawerList().setAdapter(getDrawerListAdapter());

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            populateFromPrevious = bundle.getBoolean(POPULATE_FROM_PREVIOUS);
        }

        HeaderView headerView = (HeaderView) findViewById(R.id.activity_search_header_view);
        headerView.setLeftButtonIcon(R.drawable.icon_home);
        headerView.setOnLeftActionButtonClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        headerView.setOnRightActionButtonClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getDrawerLayout().openDrawer(getDrawerList());
            }
        });

        NavigationPanel navigationPanel = (NavigationPanel) findViewById(R.id.activity_search_navigation_panel);
        navigationPanel.setTitle(R.string.activity_search_navigation_panel_title);

        navigationPanel.setLeftButtonVisible(false);
        navigationPanel.setRightButtonVisible(false);

        dayButton = (Button) findViewById(R.id.activity_search_day_button);
        dayButton.setOnClickListener(dayButtonClickListener);

        weekButton = (Button) findViewById(R.id.activity_search_week_button);
        weekButton.setOnClickListener(weekButtonClickListener);

        monthButton = (Button) findViewById(R.id.activity_search_month_button);
        monthButton.setOnClickListener(monthButtonClickListener);

        yearButton = (Button) findViewById(R.id.activity_search_year_button);
        yearButton.setOnClickListener(yearButtonClickListener);

        allButton = (Button) findViewById(R.id.activity_search_all_button);
        allButton.setOnClickListener(allButtonClickListener);

        searchButton = (Button) findViewById(R.id.activity_search_search_button);
        searchButton.setOnClickListener(searchButtonClickListener);

        patternEditText = (SafeEditText) findViewById(R.id.activity_search_search_edit_text);
        patternEditText.setOnEditorActionListener(editorActionListener);

        resultList = (ListView) findViewById(R.id.activity_search_result_list_view);
        resultList.setOnItemClickListener(claimClickListener);

        pageSizeSpinner = (Spinner) findViewById(R.id.search_bottom_panel_page_size_spinner);
        setUpPageSize();

        nextResultPageImageButton = (ImageButton) findViewById(R.id.search_bottom_panel_next_image_button);
        nextResultPageImageButton.setOnClickListener(nextPageResultClickListener);

        previousResultPageImageButton = (ImageButton) findViewById(R.id.search_bottom_panel_previous_image_button);
        previousResultPageImageButton.setOnClickListener(previousPageResultClickListener);

        // Selecting Day before the first search matters because startSearch later picks the
        // interval from whichever button is selected.
        dayButton.setSelected(true);
        getClaimsForSearchPattern(DAY, true);

        ClipboardUtils.preventCopy(patternEditText);
    }

    /**
     * Creates a listener for a single click at an item displaying under a
     * search bar and either selects corresponding claim to be populated from or
     * to be updated, based on input data provided for starting current
     * {@link android.app.Activity}
     */
    private final AdapterView.OnItemClickListener claimClickListener = new AdapterView.OnItemClickListener() {

        /**
         * {@inheritDoc}
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes the application-wide search result. That is the same list
            // handed to the adapter when a search finishes.
            Claim selectedClaim = ItelApplication.getSearchResult().get(position);

            log.d("claim was selected from result by pos = " + position);

            // Claims without sample tests cannot be opened; a tap on them is only logged.
            if (selectedClaim.getSampleTests() != null) {
                log.d("current claim id = " + selectedClaim.getClaimId());
                // A claim already stored locally is undeleted, made active and saved alone.
                // Otherwise the search result is copied into local storage. Either way
                // claim.getId() below refers to a stored claim.
                Claim claim = Claim.loadByClaimId(getApplicationContext(), selectedClaim.getClaimId());

                if (claim != null) {
                    log.d("Claim with id = " + claim.getClaimId() + "already exists in DB");
                    claim.setClaimIsDeleted(false);
                    claim.setClaimIsActive(true);
                    claim.saveOnlySelf();
                    claim = Claim.load(getApplicationContext(), claim.getId());
                } else {
                    claim = Claim.copy(getApplicationContext(), selectedClaim);
                    log.d("Current claim id = " + claim.getId());
                }
                // In populate mode the current claim is filled from the selection and this screen
                // closes. Otherwise the selected claim's samples are listed.
                if (populateFromPrevious) {
                    ItelApplication.getClaimController().populateFromClaim(claim);
                    finish();
                } else {
                    SearchSampleListActivity.start(SearchActivity.this, claim.getId());
                }
            } else {
                log.d("Claim has no tests");
            }
        }
    };

    /**
     * Triggers a listener for a single click action to {@code searchButton}
     */
    private View.OnClickListener searchButtonClickListener = new View.OnClickListener() {

        /**
         * {@inheritDoc}
         */
        @Override
        public void onClick(View v) {
            startSearch();
        }
    };

    /**
     * Triggers a search among active claims in the {@code DAY} time interval
     * using appropriate value entered for a search field at top part of the
     * screen as search parameter, which is used to output items in a list
     * below the search bar
     */
    private final View.OnClickListener dayButtonClickListener = new View.OnClickListener() {

        /**
         * {@inheritDoc}
         */
        @Override
        public void onClick(View v) {
            setClickedButtonSelected(dayButton);
            pageNumber = 0;
            getClaimsForSearchPattern(DAY, true);
        }
    };

    /**
     * Triggers a search among active claims in the {@code WEEK} time interval
     * using appropriate value entered for a search field at top part of the
     * screen as search parameter, which is used to output items in a list
     * below the search bar
     */
    private final View.OnClickListener weekButtonClickListener = new View.OnClickListener() {

        /**
         * {@inheritDoc}
         */
        @Override
        public void onClick(View v) {
            setClickedButtonSelected(weekButton);
            pageNumber = 0;
            getClaimsForSearchPattern(WEEK, true);
        }
    };

    /**
     * Triggers a search among active claims in the {@code MONTH} time interval
     * using appropriate value entered for a search field at top part of the
     * screen as search parameter, which is used to output items in a list
     * below the search bar
     */
    private final View.OnClickListener monthButtonClickListener = new View.OnClickListener() {

        /**
         * {@inheritDoc}
         */
        @Override
        public void onClick(View v) {
            setClickedButtonSelected(monthButton);
            pageNumber = 0;
            getClaimsForSearchPattern(MONTH, true);
        }
    };

    /**
     * Triggers a search among active claims in the {@code YEAR} time interval
     * using appropriate value entered for a search field at top part of the
     * screen as search parameter, which is used to output items in a list
     * below the search bar
     */
    private final View.OnClickListener yearButtonClickListener = new View.OnClickListener() {

        /**
         * {@inheritDoc}
         */
        @Override
        public void onClick(View v) {
            setClickedButtonSelected(yearButton);
            pageNumber = 0;
            getClaimsForSearchPattern(YEAR, true);
        }
    };

    /**
     * Triggers a search among all available claims using appropriate value
     * entered for a search field at top part of the screen as search parameter,
     * which is used to output items in a list below the search bar
     */
    private final View.OnClickListener allButtonClickListener = new View.OnClickListener() {

        /**
         * {@inheritDoc}
         */
        @Override
        public void onClick(View v) {
            setClickedButtonSelected(allButton);
            pageNumber = 0;
            getClaimsForSearchPattern(ALL, false);
        }
    };

    /**
     * Triggers a listener for a single click action at an image positioned
     * bottom of {@link SearchActivity}, that helps to navigate to a next page
     * of a number for a claim displayed in a resulting list
     */
    private final View.OnClickListener nextPageResultClickListener = new View.OnClickListener() {

        /**
         * {@inheritDoc}
         */
        @Override
        public void onClick(View v) {
            // No upper bound is checked here. Only the enabled state of this button limits paging
            // forward.
            pageNumber++;
            startSearch();
        }
    };

    /**
     * Triggers a listener for a single click action at an image positioned
     * bottom of {@link SearchActivity}, that helps to navigate to a previous
     * page of a number for a claim displayed in a resulting list
     */
    private final View.OnClickListener previousPageResultClickListener = new View.OnClickListener() {

        /**
         * {@inheritDoc}
         */
        @Override
        public void onClick(View v) {
            // Keeps the page index from going below 0, so a click on the first page does nothing.
            if (pageNumber > 0) {
                pageNumber--;
                startSearch();
            }
        }
    };

    /**
     * Triggers a listener for a keyboard "Done" action
     * using SearchField to populate a resulting list
     * IME_ACTION_DONE is a number that is constant for keyboard action "Done"
     * v - called EditText with SearchValue
     * actionId - number of action
     */
    private final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Returning false leaves the action unconsumed, so the keyboard's default handling for
            // it still runs.
            if (actionId == 6) {
                log.d("TextField action done");
                pageNumber = 0;
                startSearch();
            }
            return false;
        }
    };

    /**
     * Initializes the {@code Spinner} - a dropdown list of numbers that
     * symbolizes a quantity of visible items per a single page
     */
    private void setUpPageSize() {
        // Each entry must parse as an int because the selected one becomes pageSize.
        final List<String> pageSizeValues = Arrays.asList("25", "50", "75");

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, pageSizeValues);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        pageSizeSpinner.setAdapter(adapter);
        pageSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) {
                // The page index is kept, so the same page number is requested with the new size.
                // For example, page 2 at size 50 follows page 2 at size 25.
                pageSize = Integer.parseInt(pageSizeValues.get(pos));
                log.d("pageSize = " + pageSize);
                startSearch();
            }
        });
    }

    /**
     * Starts a search for a claim(s) whose value(s) correspond to a string
     * entered by user at the top search bar
     *
     * @param searchType
     *            time interval, during which search should be done
     * @param isActive
     *            whether only active claims are searched
     */
    private void getClaimsForSearchPattern(String searchType, boolean isActive) {
        // The branches for codes 17, 19, 20 and 268435455 hide this progress. Codes 16 and 18
        // leave it showing.
        showProgress(R.string.activity_search_loading_title, R.string.activity_search_progress_message);

        // The pattern is read when the request is sent, so text typed since the last search is
        // included even on paging.
        startCommand(new SearchCommand(patternEditText.getText().toString(), searchType, pageNumber, pageSize, isActive));
    }

    /**
     * Starts a search from the current state. That means check the latest
     * selected {@link Button} and start event related to this {@link Button}.
     * {@code ALL} is used when no time interval button is selected
     */
    private void startSearch() {
        // The checks run in a fixed order, and no selection falls through to the unlimited,
        // all-claims search.
        if (dayButton.isSelected()) {
            getClaimsForSearchPattern(DAY, true);
            log.d("DAY button was selected before");
        } else if (weekButton.isSelected()) {
            getClaimsForSearchPattern(WEEK, true);
            log.d("WEEK button was selected before");
        } else if (monthButton.isSelected()) {
            getClaimsForSearchPattern(MONTH, true);
            log.d("MONTH button was selected before");
        } else if (yearButton.isSelected()) {
            getClaimsForSearchPattern(YEAR, true);
            log.d("YEAR button was selected before");
        } else {
            getClaimsForSearchPattern(ALL, false);
            log.d("ALL button was selected before");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean onReceiveResult(int resultCode, int resultId, Bundle resultData) {

        boolean isResultHandled = false;

        switch (resultCode) {
            case 16:
                log.d("Request was executed");
                isResultHandled = true;
                break;

            case 17:
                hideProgress();
                log.d("Request was completed");
                isResultHandled = true;
                break;

            case 18:
                log.d("Searching is finished");

                List<Claim> searchResult = ItelApplication.getSearchResult();
                // Only the first finished search creates the adapter. Later ones swap its list and
                // update the next-page button, so the button's state is untouched after the first
                // result.
                if (adapter == null) {
                    adapter = new SearchResultAdapter(this, searchResult);
                    resultList.setAdapter(adapter);
                } else {
                    adapter.setClaims(searchResult);
                    adapter.notifyDataSetChanged();

                    log.d("result: claims = " + searchResult.size());
                    int countSamples = 0;
                    for (Claim claim : searchResult) {
                        if (claim.getSampleTests() != null) {
                            countSamples += claim.getSampleTests().size();
                        }
                    }
                    log.d("result: samples = " + countSamples);

                    // disable the next page button when the last page is reached
                    if (searchResult.size() < pageSize) {
                        nextResultPageImageButton.setEnabled(false);
                    } else {
                        nextResultPageImageButton.setEnabled(true);
                    }
                }

                isResultHandled = true;
                break;

            case 19:
                hideProgress();
                log.d("Request status was failure");
                isResultHandled = true;
                break;

            case 20:
                hideProgress();
                log.d("Failed to handle response");
                isResultHandled = true;
                break;

            case 268435455:
                hideProgress();
                Throwable error = NetworkCommand.getThrowable(resultData);
                log.e(error, "Failed to execute network command");
                isResultHandled = true;
                break;

            // Unknown codes stay unhandled here and are passed to super.onReceiveResult below. All
            // the listed codes are consumed without calling super.
            default:
                log.e("Unsupported result code: " + resultCode);
                break;
        }

        if (!isResultHandled) {
            isResultHandled = super.onReceiveResult(resultCode, resultId, resultData);
        }
        return isResultHandled;
    }

    /**
     * Deselects all time interval buttons and selects the {@code clicked}
     * {@link Button}
     */
    private void setClickedButtonSelected(Button clicked) {
        // Exactly one interval button stays selected, which startSearch relies on to repeat the
        // current search.
        dayButton.setSelected(false);
        weekButton.setSelected(false);
        monthButton.setSelected(false);
        yearButton.setSelected(false);
        allButton.setSelected(false);

        clicked.setSelected(true);
    }
}
