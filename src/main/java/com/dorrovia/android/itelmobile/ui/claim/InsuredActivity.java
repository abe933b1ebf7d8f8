/*
 * Edits the insured party of the current claim: the insured type, names, country, zip or postal
 * code, city, state or province and, for some flavors, the street. onCreate binds the widgets,
 * loads the country, state and insured-type dictionaries, and fills the widgets from the claim.
 * After that, the listeners and onPause write the values back to the claim. A zip lookup runs as a
 * network command started by loadZip, and onReceiveResult applies its answer by filling the city,
 * country and state. The state list is narrowed to the chosen country by comparing each state's
 * tag with the country key. While validation issues are displayed, most edits call
 * reloadScreenData(true) so that the error backgrounds and the navigation panel follow the new
 * values.
 */
package com.dorrovia.android.itelmobile.ui.claim;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableRow;
import android.widget.TextView;

import com.dorrovia.android.itelmobile.ItelApplication;
import com.dorrovia.android.itelmobile.R;
import com.dorrovia.android.itelmobile.dict.DictionaryData;
import com.dorrovia.android.itelmobile.dict.DictionaryDataItem;
import com.dorrovia.android.itelmobile.dict.DictionaryDataProvider;
import com.dorrovia.android.itelmobile.metadata.Screen;
import com.dorrovia.android.itelmobile.model.User;
import com.dorrovia.android.itelmobile.network.NetworkCommand;
import com.dorrovia.android.itelmobile.network.api.GetLocationByZipCodeCommand;
import com.dorrovia.android.itelmobile.ui.home.HeaderView;
import com.dorrovia.android.itelmobile.ui.test.NavigationListener;
import com.dorrovia.android.itelmobile.ui.test.NavigationPanel;
import com.dorrovia.android.itelmobile.utils.ClipboardUtils;
import com.dorrovia.android.itelmobile.validation.InputValidationControlDescriptor;
import com.dorrovia.android.itelmobile.validation.InputValidationIssue;
import com.dorrovia.android.itelmobile.validation.InputValidationScreenDescriptor;
import com.dorrovia.android.itelmobile.widget.ComboBox;
import com.dorrovia.android.itelmobile.widget.ComboBoxAdapter;
import com.dorrovia.android.itelmobile.widget.SafeEditText;

import java.util.ArrayList;
import java.util.List;

/**
 * Index rule shared by the whole screen: a state combo box selection indexes
 * mFilteredListOfStatesKeys, and a country combo box selection indexes mListOfCountryKeys. The
 * filtered state lists are the ones backing mStatesAdapter, so they are mutated in place and never
 * replaced.
 */
public class InsuredActivity extends BaseClaimActivity {

    public static final String SCREEN_TITLE = "Insured";
    /**
     * The control identifiers below are compared with each validation issue in
     * markInputsWithValidationErrors. An issue carrying any other identifier makes that method
     * throw.
     */
    public static final String VALIDATED_SCREEN_IDENTIFIER = "InsuredScreenIdentifier";
    public static final String TYPE_CONTROL_IDENTIFIER = "InsuredScreenTypeIdentifier";
    public static final String LAST_NAME_CONTROL_IDENTIFIER = "InsuredScreenLastNameIdentifier";
    public static final String FIRST_NAME_CONTROL_IDENTIFIER = "InsuredScreenFirstNameIdentifier";
    public static final String COUNTRY_CONTROL_IDENTIFIER = "InsuredScreenCountryIdentifier";
    public static final String ZIP_CONTROL_IDENTIFIER = "InsuredScreenZipIdentifier";
    public static final String CITY_CONTROL_IDENTIFIER = "InsuredScreenCityIdentifier";
    public static final String STATE_CONTROL_IDENTIFIER = "InsuredScreenStateIdentifier";

    public static final String POSTAL_CODE_ERROR_MESSAGE = "Insured Postal Code is not correct";
    public static final String ZIP_CODE_ERROR_MESSAGE = "Insured ZipCode is not correct";
    public static final String FIRST_NAME_MISSING_ERROR_MESSAGE = "Insured First Name is missing";
    public static final String LAST_NAME_MISSING_ERROR_MESSAGE = "Insured Last Name is missing";
    public static final String COUNTRY_MISSING_ERROR_MESSAGE = "Insured Country is missing";
    public static final String ZIP_CODE_MISSING_ERROR_MESSAGE = "Insured ZipCode Code is missing";
    public static final String POSTAL_CODE_MISSING_ERROR_MESSAGE = "Insured Postal Code is missing";
    public static final String CITY_MISSING_ERROR_MESSAGE = "Insured City is missing";
    public static final String STATE_MISSING_ERROR_MESSAGE = "Insured State is missing";
    public static final String PROVINCE_MISSING_ERROR_MESSAGE = "Insured Province is missing";
    public static final String TYPE_ERROR_MISSING_MESSAGE = "Insured Type is missing";
    /**
     * A country key equal to COUNTRY_USA_CODE switches the labels to Zip and State, the zip input
     * to the phone class, and makes selections save as the claim's state rather than its province.
     * COUNTRY_CANADA_CODE is sent with every zip lookup in the ICC flavor.
     */
    public static final String COUNTRY_USA_CODE = "U";
    public static final String COUNTRY_CANADA_CODE = "C";
    public static final String COUNTRY_ENG_CODE = "E";
    /**
     * Boolean intent extra read by setUpNavigation; when true, the start test button is shown.
     */
    public static final String ARG_START_FROM_BILLING = "arg_start_from_billing";
    private RadioGroup mInsuredRadioGroup;
    private RadioButton mInsuredType0RadioButton, mInsuredType1RadioButton;
    private SafeEditText mFirstNameEditText, mLastNameEditText, mZipEditText, mCityEditText, mStreetName, mStreetNumber;
    private ComboBox mCountryComboBox, mStateComboBox;
    /**
     * Values and keys of one dictionary are parallel by index. Each entry of mListOfStatesTags
     * holds the country key its state belongs to, which is what filterStateList matches on.
     */
    private List<String> mListOfCountryValues, mListOfStatesValues, mListOfInsuredValues,
            mListOfStatesKeys, mListOfCountryKeys, mListOfInsuredKeys, mFilteredListOfStatesKeys,
            mFilteredListOfStatesValues, mListOfCountryTags, mListOfStatesTags;
    /**
     * Last country position the country listener acted on, first set from the claim's country (it
     * can be -1). The state selection is cleared only when a new position differs from this one.
     */
    private int mOldCountryComboboxPosition;
    /**
     * One-shot flag set by the clear button. The next country selection event resets it and
     * selects the first entry of the state combo box.
     */
    private boolean mIsClearByUser = false;
    /**
     * One-shot flag set by onReceiveResult before a zip lookup changes the country. It tells the
     * country listener not to clear the state the lookup is about to select.
     */
    private boolean mIsReloadByZip = false;
    private Button mClearFormButton;
    private TextView mErrorTextView;
    private ArrayAdapter<String> mStatesAdapter;
    private DictionaryDataProvider mDictionaryDataProvider;
    /**
     * Empties the insured type and the text fields, then returns the country to the key in the
     * default_country resource, or to no selection (-1) if the dictionary lacks that key.
     * mIsClearByUser must be set before the country selection changes, so that the country
     * listener sees it.
     */
    private final View.OnClickListener mClearButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mInsuredRadioGroup.clearCheck();
            mFirstNameEditText.setText("");
            mLastNameEditText.setText("");
            mZipEditText.setText("");
            mCityEditText.setText("");
            mIsClearByUser = true;
            String defaultCountryKey = getString(R.string.default_country);
            int countryIndex = mListOfCountryKeys.indexOf(defaultCountryKey);
            mCountryComboBox.setComboBoxSelection(countryIndex < 0 ? -1 : countryIndex);
            mStateComboBox.setComboBoxSelection(0);
        }
    };
    /**
     * Runs a zip lookup on a hardware Enter key or the IME done action. Returning false leaves the
     * event unconsumed, so the default editor handling still happens.
     */
    private final TextView.OnEditorActionListener mZipEditorListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                    || (actionId == EditorInfo.IME_ACTION_DONE)) {
                loadZip();
                if (isDisplayingValidationIssues()) {
                    reloadScreenData(true);
                }
            }
            return false;
        }
    };
    /**
     * Shared by the first name, last name, zip and city fields. Leaving any one of them copies all
     * four into the claim and starts a zip lookup whenever the zip field is not empty, not only
     * when the zip field itself loses focus.
     */
    private final View.OnFocusChangeListener mFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                log.d("TextField lost focus");
                getCurrentClaim().setInsuredLastName(mLastNameEditText.getText().toString());
                getCurrentClaim().setInsuredFirstName(mFirstNameEditText.getText().toString());
                getCurrentClaim().setInsuredZipCode(mZipEditText.getText().toString());
                getCurrentClaim().setInsuredCity(mCityEditText.getText().toString());
                loadZip();
                if (isDisplayingValidationIssues()) {
                    reloadScreenData(true);
                }
            } else {
                log.d("TextField gain focus");
            }
        }
    };
    /**
     * Used by the name and city fields: on the IME done action it copies the four text fields into
     * the claim, with no zip lookup.
     */
    private final TextView.OnEditorActionListener mEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                getCurrentClaim().setInsuredLastName(mLastNameEditText.getText().toString());
                getCurrentClaim().setInsuredFirstName(mFirstNameEditText.getText().toString());
                getCurrentClaim().setInsuredZipCode(mZipEditText.getText().toString());
                getCurrentClaim().setInsuredCity(mCityEditText.getText().toString());
                if (isDisplayingValidationIssues()) {
                    reloadScreenData(true);
                }
            }
            return false;
        }
    };
    /**
     * Acts only while validation issues are shown. Right moves to the next screen that still has
     * failures, or revalidates when none is left; left always revalidates. reloadScreenData
     * installs it on the navigation panel, and the swipe gesture handlers call it directly.
     */
    private final NavigationListener mNavigationListener = new NavigationListener() {
        @Override
        public void onNavigateRight() {
            if (isDisplayingValidationIssues()) {
                InputValidationScreenDescriptor screen = getInputValidationController()
                        .getNextScreenWithValidationFailureReasonsForScreen(getInputValidationScreenDescriptor());
                if (screen != null) {
                    displayValidationIssuesForScreen(screen);
                } else {
                    revalidateInputAndDisplayResult();
                }
            }
        }

        @Override
        public void onNavigateLeft() {
            if (isDisplayingValidationIssues()) {
                revalidateInputAndDisplayResult();
            }
        }
    };
    /**
     * Handles a new country selection in order. It narrows the state list, clears the state when
     * the country really changed (unless a zip lookup is driving the change), switches the zip and
     * state labels and the zip input type, and then refreshes the state adapter.
     */
    private AdapterView.OnItemSelectedListener mCountryListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position,
                                   long id) {
            filterStateList(position);
            if (mOldCountryComboboxPosition != position) {
                mOldCountryComboboxPosition = position;
                if (!mIsReloadByZip) {
                    mStateComboBox.setComboBoxSelection(-1);
                } else {
                    mIsReloadByZip = false;
                }
            }
            if (mListOfCountryKeys.get(position).equals(COUNTRY_USA_CODE)) {
                // Outside the ICC flavor a non-USA country changes only the input type, so the
                // labels keep whatever text they last had.
                mZipText.setText("Zip");
                mStateText.setText("State");
                mZipEditText.setInputType(EditorInfo.TYPE_CLASS_PHONE);
            } else {
                if (ItelApplication.FLAVOR == ItelApplication.Flavor.ICC) {
                    mZipText.setText("PostalCode");
                    mStateText.setText("Province");
                }
                mZipEditText.setInputType(EditorInfo.TYPE_CLASS_TEXT);
            }
            // Needed because filterStateList rewrote the list that backs mStatesAdapter in place;
            // without this the drop-down would show the previous country's states.
            mStatesAdapter.notifyDataSetChanged();
            if (mIsClearByUser) {
                mIsClearByUser = false;
                mStateComboBox.setComboBoxSelection(0);
            }
            if (isDisplayingValidationIssues()) {
                reloadScreenData(true);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    /**
     * Reads the combo box's own selection rather than the position argument, and maps it through
     * the filtered keys. For example, selection 2 with filtered keys [A, B, C] saves C, as a state
     * for the USA or as a province otherwise. With nothing selected, both claim fields are set to
     * null.
     */
    private AdapterView.OnItemSelectedListener mStateListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (mStateComboBox.getComboBoxSelection() > -1) {
                String selectedStateKey = mFilteredListOfStatesKeys.get(mStateComboBox.getComboBoxSelection());
                saveStateOrProvince(selectedStateKey);
            } else {
                getCurrentClaim().setInsuredState(null);
                getCurrentClaim().setInsuredProvince(null);
            }
            if (isDisplayingValidationIssues()) {
                reloadScreenData(true);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };
    /**
     * The first radio button maps to the first insured-type key and the second button to the
     * second key. A cleared group, such as after the clear button, yields no checked id and saves
     * null.
     */
    private final RadioGroup.OnCheckedChangeListener mInsuredTypeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            String insureType = null;
            int checkedButtonId = mInsuredRadioGroup.getCheckedRadioButtonId();
            if (checkedButtonId == R.id.activity_claim_info_insured_type0_radiobutton) {
                insureType = mListOfInsuredKeys.get(0);
            } else if (checkedButtonId == R.id.activity_claim_info_insured_type1_radiobutton) {
                insureType = mListOfInsuredKeys.get(1);
            }
            getCurrentClaim().setInsuredType(insureType);
            if (isDisplayingValidationIssues()) {
                reloadScreenData(true);
            }
        }
    };
    private TextView mZipText, mStateText;
    private Button mStartTestButton;
    private TableRow mStreetNameRow, mStreetNumberRow, mFirstNameRow, mLastNameRow, mCountryRow, mZipRow, mCityRow, mStateRow;
    private boolean fromBilling;

    /**
     * Opens this screen with the start test button shown.
     */
    public static void startFromBillingScreen(final Context context) {
        final Intent intent = new Intent(context, InsuredActivity.class);
        intent.putExtra(ARG_START_FROM_BILLING, true);
        context.startActivity(intent);
    }

    /**
     * Opens this screen with the start test button hidden.
     */
    public static void start(final Context context) {
        final Intent intent = new Intent(context, InsuredActivity.class);
        intent.putExtra(ARG_START_FROM_BILLING, false);
        context.startActivity(intent);
    }

    /**
     * The order matters here. The current claim is set before anything reads it, and
     * initDictionaries runs before setUpInsuredType and the two spinner setups, which index the
     * dictionary lists.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_claim_info_insured);
        setHeaderView((HeaderView) findViewById(R.id.activity_insured_header_view));
        setUpDefaultHeaderView();
        setNavigationPanel((NavigationPanel) findViewById(R.id.activity_claim_info_insured_navigation_panel));
        setPanelTitle(getResources().getString(R.string.activity_insured_navigation_panel_title));
        setUpNavigationPanel(getPanelTitle());
        mInsuredRadioGroup = (RadioGroup) findViewById(R.id.activity_claim_info_insured_radiogroup);
        mStartTestButton = (Button) findViewById(R.id.activity_claim_info_insured_start_test_button);
        mInsuredType0RadioButton = (RadioButton) findViewById(R.id.activity_claim_info_insured_type0_radiobutton);
        mInsuredType1RadioButton = (RadioButton) findViewById(R.id.activity_claim_info_insured_type1_radiobutton);
        mFirstNameEditText = (SafeEditText) findViewById(R.id.activity_claim_info_insured_first_name_edittext);
        mLastNameEditText = (SafeEditText) findViewById(R.id.activity_claim_info_insured_last_name_edittext);
        mCountryComboBox = (ComboBox) findViewById(R.id.activity_claim_info_insured_country_spinner);
        mZipEditText = (SafeEditText) findViewById(R.id.activity_claim_info_insured_zip_edittext);
        mCityEditText = (SafeEditText) findViewById(R.id.activity_claim_info_insured_city_edittext);
        mStateComboBox = (ComboBox) findViewById(R.id.activity_claim_info_insured_state_spinner);
        mZipText = (TextView) findViewById(R.id.activity_insured_zip_text);
        mStateText = (TextView) findViewById(R.id.activity_insured_state_text);
        mErrorTextView = (TextView) findViewById(R.id.activity_insured_validation_errors_text_view);
        mClearFormButton = (Button) findViewById(R.id.activity_insured_clear_button);
        mStreetNameRow = (TableRow) findViewById(R.id.activity_claim_info_insured_street_name_row);
        mStreetNumberRow = (TableRow) findViewById(R.id.activity_claim_info_insured_street_number_row);
        mStreetName = (SafeEditText) findViewById(R.id.activity_claim_info_insured_street_name_edittext);
        mStreetNumber = (SafeEditText) findViewById(R.id.activity_claim_info_insured_street_number_edittext);
        mFirstNameRow = (TableRow) findViewById(R.id.activity_claim_info_insured_first_name_row);
        mLastNameRow = (TableRow) findViewById(R.id.activity_claim_info_insured_last_name_row);
        mCountryRow = (TableRow) findViewById(R.id.activity_claim_info_insured_country_row);
        mZipRow = (TableRow) findViewById(R.id.activity_claim_info_insured_zip_row);
        mCityRow = (TableRow) findViewById(R.id.activity_claim_info_insured_city_row);
        mStateRow = (TableRow) findViewById(R.id.activity_claim_info_insured_state_row);

        setUpNavigation(getIntent().getExtras());
        mInsuredRadioGroup.setOnCheckedChangeListener(mInsuredTypeListener);
        mFirstNameEditText.setOnEditorActionListener(mEditorActionListener);
        mFirstNameEditText.setOnFocusChangeListener(mFocusChangeListener);
        mLastNameEditText.setOnEditorActionListener(mEditorActionListener);
        mLastNameEditText.setOnFocusChangeListener(mFocusChangeListener);
        mCountryComboBox.setOnItemSelectedListener(mCountryListener);
        mZipEditText.setOnEditorActionListener(mZipEditorListener);
        mZipEditText.setOnFocusChangeListener(mFocusChangeListener);
        mCityEditText.setOnEditorActionListener(mEditorActionListener);
        mCityEditText.setOnFocusChangeListener(mFocusChangeListener);
        mStateComboBox.setOnItemSelectedListener(mStateListener);
        mClearFormButton.setOnClickListener(mClearButtonClickListener);
        ItelApplication.getClaimController().getCurrentTest();
        mClearFormButton.setVisibility(View.INVISIBLE);
        setCurrentClaim(ItelApplication.getClaimController().getCurrentClaim());
        mDictionaryDataProvider = ItelApplication.getDictionaryDataProvider();
        initDictionaries();//all dictionaries are loaded here
        setUpInsuredType();
        mFirstNameEditText.setText(getCurrentClaim().getInsuredFirstName());
        mLastNameEditText.setText(getCurrentClaim().getInsuredLastName());
        mZipEditText.setText(getCurrentClaim().getInsuredZipCode());
        mCityEditText.setText(getCurrentClaim().getInsuredCity());
        mStreetNumber.setText(getCurrentClaim().getInsuredStreetNumber());
        mStreetName.setText(getCurrentClaim().getInsuredStreetName());

        // Each row is shown only if the claim reports its field as visible; hidden rows use GONE
        // and so take no space.
        mFirstNameRow.setVisibility(getCurrentClaim().isFieldVisible("IIFirstName") ? View.VISIBLE : View.GONE);
        mLastNameRow.setVisibility(getCurrentClaim().isFieldVisible("IILastName") ? View.VISIBLE : View.GONE);
        mCountryRow.setVisibility(getCurrentClaim().isFieldVisible("IICountry") ? View.VISIBLE : View.GONE);
        mZipRow.setVisibility(getCurrentClaim().isFieldVisible("IIZipCode") ? View.VISIBLE : View.GONE);
        mCityRow.setVisibility(getCurrentClaim().isFieldVisible("IICity") ? View.VISIBLE : View.GONE);
        mStateRow.setVisibility(getCurrentClaim().isFieldVisible("IIState") ? View.VISIBLE : View.GONE);

        // Runs after the common rows because it decides the street rows and, for ICC, locks the
        // country.
        flavorOnCreate();
        setUpCountrySpinner();
        setUpStateSpinner();
        // The zip field is not watched, so its value reaches the claim only through focus loss,
        // the editor listeners, loadZip and onPause.
        watchTextChanges(mFirstNameEditText);
        watchTextChanges(mLastNameEditText);
        watchTextChanges(mCityEditText);
        ClipboardUtils.preventCopy(mFirstNameEditText, mLastNameEditText,
                mZipEditText, mCityEditText,
                mStreetName, mStreetNumber);
    }

    /**
     * If there are no extras, fromBilling keeps its default of false. In billing mode the button
     * jumps to the metadata landing screen and finishes this activity.
     */
    private void setUpNavigation(final Bundle extras) {
        if(extras != null) {
            fromBilling = extras.getBoolean(ARG_START_FROM_BILLING);
        }
        mStartTestButton.setVisibility(fromBilling ? View.VISIBLE : View.GONE);
        if(fromBilling) {
            mStartTestButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    final Screen landingScreen = ItelApplication.getClaimController().getSampleMetadataController().getLandingScreen();
                    navigateToScreen(landingScreen);
                    finish();
                }
            });
        }
    }

    private void flavorOnCreate() {
        switch (ItelApplication.FLAVOR) {
            case ICC:
                ICCOnCreate();
                break;
            case ITEL:
                ItelOnCreate();
                break;
            default:
                break;
        }
    }

    /**
     * The country is locked in this flavor, and the street rows depend only on field visibility.
     */
    private void ICCOnCreate() {
        mCountryComboBox.setEnabled(false);
        mStreetNameRow.setVisibility(getCurrentClaim().isFieldVisible("IIStreetName") ? View.VISIBLE : View.GONE);
        mStreetNumberRow.setVisibility(getCurrentClaim().isFieldVisible("IIStreetNumber") ? View.VISIBLE : View.GONE);
    }

    /**
     * Both street rows need the field to be visible and the screen to be enhanced. For example, a
     * vendor whose claim is billed to the carrier sees no street rows.
     */
    private void ItelOnCreate() {
        mStreetNameRow.setVisibility(getCurrentClaim().isFieldVisible("IIStreetName") ? (isEnhancedScreen() ? View.VISIBLE : View.GONE) : View.GONE);
        mStreetNumberRow.setVisibility(getCurrentClaim().isFieldVisible("IIStreetNumber") && isEnhancedScreen() ? View.VISIBLE : View.GONE);
    }

    /**
     * True only for a vendor user whose claim is not billed to the carrier. The same test decides
     * whether ItelOnPause saves the street fields.
     */
    private boolean isEnhancedScreen() {
        final User user = ItelApplication.getUserProfile().getUser();
        final boolean billToCompany = !getCurrentClaim().isBillToCarrier();
        return user.isVendor() && billToCompany;
    }

    @Override
    public void onResume() {
        // Reapplies the read-only state and the validation marks each time the screen returns to
        // the foreground, before the base class resumes.
        reloadScreenData(true);
        super.onResume();
    }

    /**
     * isUSA decides which claim field receives the key, and the other field is left as it is.
     */
    private void saveStateOrProvince(String key) {
        if (isUSA()) {
            getCurrentClaim().setInsuredState(key);
        } else {
            getCurrentClaim().setInsuredProvince(key);
        }
    }

    /**
     * Writes every widget back to the claim before the base class pauses: the text fields, the
     * flavor's street fields, the insured type, the country, then the state. The state is read
     * from the combo box, not from the claim's country, so it does not depend on the country being
     * saved first.
     */
    @Override
    public void onPause() {
        getCurrentClaim().setInsuredFirstName(mFirstNameEditText.getText().toString());
        getCurrentClaim().setInsuredLastName(mLastNameEditText.getText().toString());
        getCurrentClaim().setInsuredCity(mCityEditText.getText().toString());
        getCurrentClaim().setInsuredZipCode(mZipEditText.getText().toString());
        flavourOnPause();
        String insureType = null;
        int checkedButtonId = mInsuredRadioGroup.getCheckedRadioButtonId();
        if (checkedButtonId == R.id.activity_claim_info_insured_type0_radiobutton) {
            insureType = mListOfInsuredKeys.get(0);
        } else if (checkedButtonId == R.id.activity_claim_info_insured_type1_radiobutton) {
            insureType = mListOfInsuredKeys.get(1);
        }
        getCurrentClaim().setInsuredType(insureType);
        if (mCountryComboBox.getComboBoxSelection() != -1) {
            getCurrentClaim().setInsuredCountry(mListOfCountryKeys.get(mCountryComboBox.getComboBoxSelection()));
        } else {
            getCurrentClaim().setInsuredCountry(null);
        }
        if (mStateComboBox.getComboBoxSelection() > -1) {
            String stateKey = mFilteredListOfStatesKeys.get(mStateComboBox.getComboBoxSelection());
            saveStateOrProvince(stateKey);
        } else {
            getCurrentClaim().setInsuredState(null);
            getCurrentClaim().setInsuredProvince(null);
        }
        super.onPause();
    }

    private void flavourOnPause() {
        switch (ItelApplication.FLAVOR) {
            case ICC:
                ICCOnPause();
                break;
            case ITEL:
                ItelOnPause();
                break;
            default:
                break;
        }
    }

    /**
     * ICC always saves the street name and number.
     */
    private void ICCOnPause() {
        getCurrentClaim().setInsuredStreetName(mStreetName.getText().toString());
        getCurrentClaim().setInsuredStreetNumber(mStreetNumber.getText().toString());

    }

    /**
     * Itel saves the street only on the enhanced screen, which matches when those rows are shown.
     */
    private void ItelOnPause() {
        if (isEnhancedScreen()) {
            getCurrentClaim().setInsuredStreetName(mStreetName.getText().toString());
            getCurrentClaim().setInsuredStreetNumber(mStreetNumber.getText().toString());
        }
    }

    @Override
    public void onStop() {
        // The dictionary cache is cleared only when this activity is really finishing, so a pause
        // or stop without finishing keeps the loaded dictionaries.
        if (isFinishing()) {
            mDictionaryDataProvider.clearDictionaryDataCache();
        }
        super.onStop();
    }

    @Override
    public TextView getValidationErrorsView() {
        return mErrorTextView;
    }

    /**
     * Each handled code re-enables the zip field that loadZip disabled. Codes not handled here are
     * passed to the base class.
     */
    @Override
    public boolean onReceiveResult(int resultCode, int tagId, Bundle resultData) {
        boolean handled = false;
        switch (resultCode) {
            case 17: {
                mZipEditText.setEnabled(true);
                handled = true;
                break;
            }
            case 18: {
                mZipEditText.setEnabled(true);
                log.d("Getting city from zipCode finished");
                if (GetLocationByZipCodeCommand.isSuccessful(resultData)) {
                    mCityEditText.setText(GetLocationByZipCodeCommand.getCityFromZipCode(resultData));
                    // A failed lookup changes nothing but the zip field's enabled state.
                    String countryKey = GetLocationByZipCodeCommand.getCountryKeyFromZipCode(resultData);
                    // Raised before the country is changed, and only when it will actually change,
                    // so the country listener keeps the state selected just below.
                    mIsReloadByZip = mListOfCountryKeys.indexOf(countryKey) != mOldCountryComboboxPosition;
                    // For example, if the country was at position 2 and the lookup returns the key
                    // at position 0, the flag is true. The listener then sees a new position,
                    // keeps the state and resets the flag. If the key is missing from the
                    // dictionary, indexOf gives -1 and the country selection is cleared.
                    mCountryComboBox.setComboBoxSelection(mListOfCountryKeys.indexOf(countryKey));
                    // Filters the states right away so that the state key below is looked up among
                    // the new country's states. If the key is not found, -1 leaves the state
                    // unselected.
                    filterStateList(mListOfCountryKeys.indexOf(countryKey));
                    String stateKey = GetLocationByZipCodeCommand.getStateKeyFromZipCode(resultData);
                    mStateComboBox.setComboBoxSelection(mFilteredListOfStatesKeys.indexOf(stateKey));
                }
                handled = true;
                break;
            }
            case 268435455: {
                //failure
                mZipEditText.setEnabled(true);
                // Logs the command's throwable and applies no location data.
                Throwable exception = NetworkCommand.getThrowable(resultData);
                log.e(exception, "Failed to execute network command");
                handled = true;
                break;
            }
        }
        if (!handled) {
            handled = super.onReceiveResult(resultCode, tagId, resultData);
        }
        return handled;
    }

    /**
     * Copies the last name, first name and city on each watched text change; the zip is not part
     * of this path.
     */
    @Override
    public void onClaimTextChanged(EditText editText) {
        getCurrentClaim().setInsuredLastName(mLastNameEditText.getText().toString());
        getCurrentClaim().setInsuredFirstName(mFirstNameEditText.getText().toString());
        getCurrentClaim().setInsuredCity(mCityEditText.getText().toString());
        if (isDisplayingValidationIssues()) {
            reloadScreenData(true);
        }
    }

    @Override
    public void onRightNavigationGesture() {
        // Swipes reuse the navigation listener, so they have an effect only while validation
        // issues are shown.
        mNavigationListener.onNavigateRight();
    }

    @Override
    public void onLeftNavigationGesture() {
        mNavigationListener.onNavigateLeft();
    }

    /**
     * The insured-type radio buttons take their labels and keys from this dictionary.
     */
    private DictionaryData loadInsuredTypeDictionary() {
        return mDictionaryDataProvider.getDictionaryData("Loss Types");
    }

    private DictionaryData loadCountryDictionary() {
        return mDictionaryDataProvider.getDictionaryData("Countries");
    }

    private DictionaryData loadStateDictionary() {
        // Each item's tag in this dictionary is the country key used for filtering.
        return mDictionaryDataProvider.getDictionaryData("Mobile_StateCountry");
    }

    /**
     * Enables or disables every input together. The flavor hook runs after the country combo box
     * is set, so ICC keeps the country disabled even when the screen is editable.
     */
    private void setReadonly(boolean readonly) {
        boolean isEnabled = !readonly;
        mFirstNameEditText.setEnabled(isEnabled);
        mLastNameEditText.setEnabled(isEnabled);
        mZipEditText.setEnabled(isEnabled);
        mCountryComboBox.setEnabled(isEnabled);
        mStateComboBox.setEnabled(isEnabled);
        mCityEditText.setEnabled(isEnabled);
        mInsuredRadioGroup.setEnabled(isEnabled);
        mInsuredType0RadioButton.setEnabled(isEnabled);
        mInsuredType1RadioButton.setEnabled(isEnabled);
        flavorSetReadonly(isEnabled);
        mStreetName.setEnabled(isEnabled);
        mStreetNumber.setEnabled(isEnabled);
    }

    private void flavorSetReadonly(boolean isEnabled) {
        switch (ItelApplication.FLAVOR) {
            case ICC:
                ICCSetReadonly(isEnabled);
                break;
            default:
                // ignored
        }
    }

    private void ICCSetReadonly(boolean isEnabled) {
        mCountryComboBox.setEnabled(false);
    }

    /**
     * Always applies the read-only mode first. In validation mode the backgrounds are reset before
     * the failing inputs are marked; reversing the order would erase the marks. It also shows the
     * right button and installs the navigation listener. Otherwise the default navigation panel is
     * restored.
     */
    private void reloadScreenData(boolean revalidateInputs) {
        setReadonly(isReadOnlyMode());
        if (isDisplayingValidationIssues()) {
            showValidationIssues(revalidateInputs);
            clearInputValidationErrors();
            markInputsWithValidationErrors();
            getNavigationPanel().setRightButtonVisible(true);
            getNavigationPanel().setNavigationListener(mNavigationListener);
        } else {
            setUpNavigationPanel(getPanelTitle());
        }
    }

    /**
     * Each issue's control identifier selects the widget that receives the error background. An
     * identifier not listed here throws IllegalStateException, so any newly validated control must
     * be added to this chain.
     */
    private void markInputsWithValidationErrors() {
        List<InputValidationIssue> validationErrors = getInputValidationController()
                .getInputValidationFailureReasonsForScreen(getInputValidationScreenDescriptor());
        if (validationErrors != null) {
            for (InputValidationIssue error : validationErrors) {
                InputValidationControlDescriptor controlDescriptor = error.getValidatedControlDescriptor();
                if (TYPE_CONTROL_IDENTIFIER.equals(controlDescriptor.getValidatedControlIdentifier())) {
                    mInsuredRadioGroup.setBackgroundResource(R.drawable.input_error_bg);
                } else if (LAST_NAME_CONTROL_IDENTIFIER.equals(controlDescriptor.getValidatedControlIdentifier())) {
                    mLastNameEditText.setBackgroundResource(R.drawable.input_error_bg);
                } else if (FIRST_NAME_CONTROL_IDENTIFIER.equals(controlDescriptor.getValidatedControlIdentifier())) {
                    mFirstNameEditText.setBackgroundResource(R.drawable.input_error_bg);
                } else if (COUNTRY_CONTROL_IDENTIFIER.equals(controlDescriptor.getValidatedControlIdentifier())) {
                    mCountryComboBox.setBackgroundResource(R.drawable.combobox_error_bg);
                } else if (ZIP_CONTROL_IDENTIFIER.equals(controlDescriptor.getValidatedControlIdentifier())) {
                    mZipEditText.setBackgroundResource(R.drawable.input_error_bg);
                } else if (CITY_CONTROL_IDENTIFIER.equals(controlDescriptor.getValidatedControlIdentifier())) {
                    mCityEditText.setBackgroundResource(R.drawable.input_error_bg);
                } else if (STATE_CONTROL_IDENTIFIER.equals(controlDescriptor.getValidatedControlIdentifier())) {
                    mStateComboBox.setBackgroundResource(R.drawable.combobox_error_bg);
                } else {
                    throw new IllegalStateException("InputValidationControlDescriptor");
                }
            }
        }
    }

    /**
     * Resets the seven validated inputs to their normal backgrounds; the street fields are not
     * part of validation marking.
     */
    private void clearInputValidationErrors() {
        mInsuredRadioGroup.setBackgroundResource(R.drawable.rounded_rect_bg);
        mLastNameEditText.setBackgroundResource(R.drawable.input_bg);
        mFirstNameEditText.setBackgroundResource(R.drawable.input_bg);
        mZipEditText.setBackgroundResource(R.drawable.input_bg);
        mCityEditText.setBackgroundResource(R.drawable.input_bg);
        mCountryComboBox.setBackgroundResource(R.drawable.combobox_bg);
        mStateComboBox.setBackgroundResource(R.drawable.combobox_bg);
    }

    /**
     * An empty zip returns without touching the claim. Spaces are removed before the lookup, so
     * "K1A 0B1" is sent as "K1A0B1". The zip field stays disabled until onReceiveResult enables it
     * again. When offline no command starts, but the typed zip is still saved.
     */
    private void loadZip() {
        if (mZipEditText.getText() == null || TextUtils.isEmpty(mZipEditText.getText().toString())) {
            return;
        }
        if (isInternetConnectionAvailable()) {
            log.d("Start getting zip command.");
            if (ItelApplication.Flavor.ICC == ItelApplication.FLAVOR) {
                startCommand(new GetLocationByZipCodeCommand(
                        mZipEditText.getText().toString().replace(" ", ""), COUNTRY_CANADA_CODE));
            } else {
                startCommand(new GetLocationByZipCodeCommand(
                        mZipEditText.getText().toString().replace(" ", "")));
            }

            mZipEditText.setEnabled(false);
        }
        getCurrentClaim().setInsuredZipCode(mZipEditText.getText().toString());
    }

    /**
     * The tag lists are built in dictionary order, parallel to the keys and values. The filtered
     * state lists start as full copies, so if no country is chosen every state is offered, because
     * filterStateList leaves them untouched for -1.
     */
    private void initDictionaries() {
        mListOfCountryValues = loadCountryDictionary().getDictionaryValues();
        mListOfCountryKeys = loadCountryDictionary().getDictionaryKeys();
        List<DictionaryDataItem> countryItemsList = loadCountryDictionary().getDictionaryItems();
        mListOfCountryTags = new ArrayList<>(mListOfCountryKeys.size());
        for (DictionaryDataItem item : countryItemsList) {
            mListOfCountryTags.add(item.getItemTag());
        }

        mListOfStatesValues = loadStateDictionary().getDictionaryValues();
        mListOfStatesKeys = loadStateDictionary().getDictionaryKeys();
        List<DictionaryDataItem> statesItemsList = loadStateDictionary().getDictionaryItems();
        mListOfStatesTags = new ArrayList<>(statesItemsList.size());
        for (DictionaryDataItem item : statesItemsList) {
            mListOfStatesTags.add(item.getItemTag());
        }

        mListOfInsuredValues = loadInsuredTypeDictionary().getDictionaryValues();
        mListOfInsuredKeys = loadInsuredTypeDictionary().getDictionaryKeys();

        mFilteredListOfStatesKeys = new ArrayList<>(mListOfStatesKeys);
        mFilteredListOfStatesValues = new ArrayList<>(mListOfStatesValues);
    }

    /**
     * The adapter is wrapped in a ComboBoxAdapter that adds a nothing-selected row. A claim
     * country that is null or missing from the dictionary gives -1, which leaves the combo box
     * unselected and the state list unfiltered.
     */
    private void setUpCountrySpinner() {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, mListOfCountryValues);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mCountryComboBox.setAdapter(new ComboBoxAdapter(adapter, R.layout.combobox_nothing_selected, this));

        String countryId = getCurrentClaim().getInsuredCountry();
        int initialPosition = mListOfCountryKeys.indexOf(countryId);
        mOldCountryComboboxPosition = initialPosition;
        if (initialPosition != -1) {
            mCountryComboBox.setComboBoxSelection(initialPosition);
        }

        filterStateList(initialPosition);
    }

    /**
     * Clears and refills the same list objects so that the state adapter stays bound to them. For
     * example, with state tags [U, U, C] and country key C, only the third state remains. An index
     * of -1 keeps the previous lists.
     */
    private void filterStateList(int newCountryIndex) {
        if (newCountryIndex > -1) {
            String filterTag = mListOfCountryKeys.get(newCountryIndex);
            mFilteredListOfStatesKeys.clear();
            mFilteredListOfStatesValues.clear();
            for (int i = 0; i < mListOfStatesTags.size(); i++) {
                if (mListOfStatesTags.get(i).equals(filterTag)) {
                    mFilteredListOfStatesKeys.add(mListOfStatesKeys.get(i));
                    mFilteredListOfStatesValues.add(mListOfStatesValues.get(i));
                }
            }
        }
    }

    /**
     * Narrows the states to the claim's country before the adapter is built, then selects the
     * saved state or province. A key that is missing gives -1, which is below the count and so
     * simply selects nothing. The else branch handles only positions at or beyond the combo box's
     * count.
     */
    private void setUpStateSpinner() {
        String countryId = getCurrentClaim().getInsuredCountry();
        int countryPosition = mListOfCountryKeys.indexOf(countryId);
        filterStateList(countryPosition);
        mStatesAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, mFilteredListOfStatesValues);
        mStatesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mStateComboBox.setAdapter(new ComboBoxAdapter(mStatesAdapter, R.layout.combobox_nothing_selected, this));

        String stateId;
        if (isUSA()) {
            stateId = getCurrentClaim().getInsuredState();
        } else {
            stateId = getCurrentClaim().getInsuredProvince();
        }
        int position = mFilteredListOfStatesKeys.indexOf(stateId);
        if (position < mStateComboBox.getCount()) {
            mStateComboBox.setComboBoxSelection(position);
        } else {
            log.d("Invalid position: " + position);
            mStateComboBox.setComboBoxSelection(-1);
        }
    }

    /**
     * Labels the first two radio children with the first two dictionary values. A saved type whose
     * key sits at index 0 or 1 checks the matching button, and any other key leaves both buttons
     * unchecked.
     */
    private void setUpInsuredType() {
        ((RadioButton) mInsuredRadioGroup.getChildAt(0)).setText(mListOfInsuredValues.get(0));
        ((RadioButton) mInsuredRadioGroup.getChildAt(1)).setText(mListOfInsuredValues.get(1));
        if (getCurrentClaim().getInsuredType() != null) {
            String insuredType = getCurrentClaim().getInsuredType();
            int pos = mListOfInsuredKeys.indexOf(insuredType);
            if (pos == 0 || pos == 1) {
                mInsuredRadioGroup.check(pos == 0 ? R.id.activity_claim_info_insured_type0_radiobutton
                        : R.id.activity_claim_info_insured_type1_radiobutton);
            }
        }
    }

    /**
     * Uses the adapter position minus one to skip the placeholder row. For example, adapter
     * position 1 maps to country key index 0, and position 0 (nothing selected) gives -1 and
     * returns false.
     */
    private boolean isUSA() {
        // position 0 of the combo box is the "nothing selected" item
        int countryIndex = mCountryComboBox.getSelectedItemPosition() - 1;
        return countryIndex > -1 && mListOfCountryKeys.get(countryIndex).equals(COUNTRY_USA_CODE);
    }

}
