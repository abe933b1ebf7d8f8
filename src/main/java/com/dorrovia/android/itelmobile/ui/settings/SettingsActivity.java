/*
 * Shows and edits the signed-in user's profile settings: name, company, office, phone provider,
 * phone and fax, e-mail, PIN reset options, camera-roll saving and how many days of activity
 * history to show. onCreate binds the views and fills them through loadUserSettings, which builds
 * the three dictionary-backed combo boxes before setting the radio groups. Save checks the PIN
 * destination, sends a map of server field names to ItelApplication's user profile, and waits for
 * onUserProfileEvent. Only a successful update copies the form into the local User; if the history
 * range changed, outdated sample tests are then deleted on a background thread.
 */
package com.dorrovia.android.itelmobile.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TableRow;

import com.dorrovia.android.itelmobile.ItelApplication;
import com.dorrovia.android.itelmobile.R;
import com.dorrovia.android.itelmobile.dict.DictionaryData;
import com.dorrovia.android.itelmobile.model.SamplePhoto;
import com.dorrovia.android.itelmobile.model.SampleTest;
import com.dorrovia.android.itelmobile.model.User;
import com.dorrovia.android.itelmobile.photoconfig.PhotoConfigurationController;
import com.dorrovia.android.itelmobile.photoconfig.PhotoConfigurationMetadata;
import com.dorrovia.android.itelmobile.ui.ItelDrawerActivity;
import com.dorrovia.android.itelmobile.ui.home.HeaderView;
import com.dorrovia.android.itelmobile.ui.photo.PhotoStandConfigurationActivity;
import com.dorrovia.android.itelmobile.ui.test.NavigationPanel;
import com.dorrovia.android.itelmobile.user.UserProfileEvent;
import com.dorrovia.android.itelmobile.utils.AsyncUtils;
import com.dorrovia.android.itelmobile.utils.ClipboardUtils;
import com.dorrovia.android.itelmobile.widget.ComboBox;
import com.dorrovia.android.itelmobile.widget.ComboBoxAdapter;
import com.dorrovia.android.itelmobile.widget.PhoneNumberFormattingTextWatcher;
import com.dorrovia.android.itelmobile.widget.SafeEditText;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each combo box keeps two parallel lists from one dictionary: display values and keys. A selected
 * index is looked up in the key list for storing, and a stored key's index in that list sets the
 * selection.
 */
public class SettingsActivity extends ItelDrawerActivity {

	private SafeEditText firstNameEditText;
	private SafeEditText lastNameEditText;
	private SafeEditText companyEditText;
	private SafeEditText officeEditText;
	private ComboBox phoneProviderComboBox;
	private ComboBox pinDestinationComboBox;
	private SafeEditText phoneNumberEditText;
	private SafeEditText faxEditText;
	private SafeEditText emailEditText;
	private RadioGroup usePinToResetPasswordRadioGroup;
	private RadioGroup savePictureToCameraRollRadioGroup;
	private SafeEditText alternativeEmailEditText;	
	private TableRow alternativeEmailTableRow;
	private ComboBox activityDaysSpinner;
	
	/**
	 * Fetched lazily from the application's user profile and shared by loading, saving and the
	 * update callback. loadUserSettings must run before any save or update event, since those read
	 * it without a null check.
	 */
	private User user;
	
	/**
	 * Index i of the values list is the text shown for the key at index i of the keys list; both
	 * come from the "Mobile_PhoneProvider" dictionary.
	 */
	private List<String> listOfPhoneProviderValues;
	private List<String> listPhoneProvidersKeys;
	
	/**
	 * PIN destination texts are also matched against the literal "Altername Email" to decide
	 * whether the alternative e-mail row is shown.
	 */
	private List<String> listOfPinDestinationValues;
	private List<String> listOfPinDestinationKeys;
	
	/**
	 * Keys from the "Activity" dictionary give the history range; onUserProfileEvent compares the
	 * old and new key to decide whether outdated tests are cleared.
	 */
	private List<String> listOfWorkInProgressActivity;
	private List<String> listOfWorkInProgressActivityKeys;
	
	
	/**
	 * Opens this screen with a plain explicit intent that carries no extras.
	 */
	public static void start(Context context) {
		Intent intent = new Intent(context, SettingsActivity.class);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_settings);
		
		initDrawer();
				
		getDrawerList().setAdapter(getDrawerListAdapter());
		
		firstNameEditText = (SafeEditText) findViewById(R.id.activity_settings_first_name_edittext);
		lastNameEditText = (SafeEditText) findViewById(R.id.activity_settings_last_name_edittext);
		companyEditText = (SafeEditText) findViewById(R.id.activity_settings_company_edittext);
		officeEditText  = (SafeEditText) findViewById(R.id.activity_settings_office_edittext);
		phoneProviderComboBox = (ComboBox) findViewById(R.id.activity_settings_phone_provider_spinner);
		activityDaysSpinner = (ComboBox) findViewById(R.id.activity_settings_count_show_days_spinner);
		pinDestinationComboBox = (ComboBox) findViewById(R.id.activity_settings_send_pin_to_spinner);	
		phoneNumberEditText = (SafeEditText) findViewById(R.id.activity_settings_phone_number_edittext);		
		// Both phone fields use the phone keyboard and reformat their text as the user types.
		phoneNumberEditText.setInputType(InputType.TYPE_CLASS_PHONE);
		phoneNumberEditText.addTextChangedListener(new PhoneNumberFormattingTextWatcher(phoneNumberEditText));
		faxEditText = (SafeEditText) findViewById(R.id.activity_settings_fax_edittext);	
		faxEditText.setInputType(InputType.TYPE_CLASS_PHONE);
		faxEditText.addTextChangedListener(new PhoneNumberFormattingTextWatcher(faxEditText));
		emailEditText = (SafeEditText) findViewById(R.id.activity_settings_email_edittext);
		
		usePinToResetPasswordRadioGroup = (RadioGroup) findViewById(R.id.activity_settings_use_pin_to_reset_password_radiogroup);
		savePictureToCameraRollRadioGroup = (RadioGroup) findViewById(R.id.activity_settings_save_pictires_to_camera_roll_radiogroup);
		
		alternativeEmailEditText = (SafeEditText) findViewById(R.id.activity_settings_alternative_email_edittext);
		HeaderView headerView = (HeaderView) findViewById(R.id.activity_settings_header_view);
		headerView.setLeftButtonVisible(false);
		// The header's right action button opens the navigation drawer, and its left button is
		// hidden.
		headerView.setOnRightActionButtonClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getDrawerLayout().openDrawer(getDrawerList());
			}
		});
		
		NavigationPanel navigationPanel = (NavigationPanel) findViewById(R.id.activity_settings_navigation_panel);
		navigationPanel.setLeftButtonVisible(false);
		navigationPanel.setRightButtonVisible(false);
		navigationPanel.setTitle(getResources().getString(R.string.activity_settings_navigation_panel_title));
		
		// Declared final because the radio group listener below captures it.
		final TableRow sendPinToTableRow = (TableRow) findViewById(R.id.activity_settings_send_pin_to_table_row);
		alternativeEmailTableRow = (TableRow) findViewById(R.id.activity_settings_alternative_email_table_row);
		
		Button changePasswordButton = (Button) findViewById(R.id.activity_settings_change_password_button);
		changePasswordButton.setOnClickListener(changePasswordButtonOnClickListener);
		
		Button saveButton = (Button) findViewById(R.id.activity_settings_save_button);
		saveButton.setOnClickListener(saveButtonClickListener);
		
		Button configureStandButton = (Button) findViewById(R.id.activity_settings_configure_stand_button);
		configureStandButton.setOnClickListener(configureStandClickListener);

        try {

		 	// Registered before loadUserSettings, so the check() calls there fire this listener
		 	// and set the row visibility for the stored values.
		 	usePinToResetPasswordRadioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Choosing "yes" shows the send-PIN row and shows the alternative e-mail row only
				// when the selected destination is that e-mail. Choosing "no" hides both rows.
				if (checkedId == R.id.activity_settings_use_pin_to_reset_password_yes_radiobutton) {
					sendPinToTableRow.setVisibility(View.VISIBLE);
					
					int pinDestinationIndex = pinDestinationComboBox.getComboBoxSelection();
					// A selection of -1 means nothing is chosen, so the list is not indexed.
					if (pinDestinationIndex > -1
							&& "Altername Email".equals(listOfPinDestinationValues.get(pinDestinationIndex))) {
						alternativeEmailTableRow.setVisibility(View.VISIBLE);
					}
				}
				else {
					sendPinToTableRow.setVisibility(View.GONE);
					alternativeEmailTableRow.setVisibility(View.GONE);
				}
			}

        });

        } catch (Exception Err){
            // An exception while attaching the listener is logged, and onCreate still goes on to
            // load the settings.
            Log.e(this.getLocalClassName(),"FEATURE TOGGLE COMPLICATION - feature is off triggering exceptions",Err);
        }


		loadUserSettings();
		
		ClipboardUtils.preventCopy(firstNameEditText, lastNameEditText, companyEditText, officeEditText,
				phoneNumberEditText, faxEditText, emailEditText, alternativeEmailEditText); 
	}
	
	// An alternative e-mail is required only when PIN reset is on and the PIN goes to that address.
	private boolean pinDestinationValid() {
		// Example: PIN reset set to yes, destination text "Altername Email", field empty; all four
		// tests fail, so the result is false and save shows the error dialog. Any one test
		// passing, such as a non-empty field, returns true.
		int pinDestinationIndex = pinDestinationComboBox.getComboBoxSelection();
		return usePinToResetPasswordRadioGroup.getCheckedRadioButtonId() != R.id.activity_settings_use_pin_to_reset_password_yes_radiobutton || 
				pinDestinationIndex < 0 ||
				!("Altername Email".equals( listOfPinDestinationValues.get(pinDestinationIndex) )) || 
				!(TextUtils.isEmpty(alternativeEmailEditText.getText().toString()));
	}
	/**
	 * The three lists are built here, so these calls must come before the radio groups are
	 * checked, because the PIN listener indexes listOfPinDestinationValues.
	 */
	private void loadAndConfigureSpinners() {
		
		if (user == null) {
			user = ItelApplication.getUserProfile().getUser();
		}
		
		setUpPhoneProviderSpinner(user.getPhoneProvider());		
		setUpWorkInProgressActivitySpinner(user.getHistoryActivityDays());		
		setUpPinDestinationSpinner(user.getPinDestination());
	}

	
	/**
	 * Fills every view from the stored User. Spinners come first for the reason given in
	 * loadAndConfigureSpinners.
	 */
	private void loadUserSettings() {		
		if (user == null) {
			user = ItelApplication.getUserProfile().getUser();
		}
						
		loadAndConfigureSpinners();
		
		firstNameEditText.setText(user.getFirstName());
		lastNameEditText.setText(user.getLastName());
		companyEditText.setText(user.getCompany());		
		officeEditText.setText(user.getOffice());	
		phoneNumberEditText.setText(user.getPhoneNumber());
		faxEditText.setText(user.getFax());
		emailEditText.setText(user.getEmail());		
		alternativeEmailEditText.setText(user.getAlternativeEmail());
		
		// Each check() fires the group's change listener, so the PIN rows are shown or hidden
		// here.
		usePinToResetPasswordRadioGroup.check(user.getUsePinToResetPassword() 
				? R.id.activity_settings_use_pin_to_reset_password_yes_radiobutton 
						: R.id.activity_settings_use_pin_to_reset_password_no_radiobutton);
		
		savePictureToCameraRollRadioGroup.check(user.getSavePicturesToCameraRoll() 
				? R.id.activity_settings_save_pictires_to_camera_roll_yes_radiobutton 
						: R.id.activity_settings_save_pictires_to_camera_roll_no_radiobutton);		
	}
	
	/**
	 * These three dictionary names are the ones cleared from the provider's cache in onStop when
	 * the activity finishes.
	 */
	private DictionaryData loadPhoneProviderDictionary() {
		return ItelApplication.getDictionaryDataProvider().getDictionaryData("Mobile_PhoneProvider");
	}
	
	private DictionaryData loadPinDestinationDictionary() {
		return ItelApplication.getDictionaryDataProvider().getDictionaryData("Mobile_PinDestination");
	}
	
	private DictionaryData loadActivityDaysDictionary() {
		return ItelApplication.getDictionaryDataProvider().getDictionaryData("Activity");
	}
	
	/**
	 * Each loader asks the provider again rather than keeping the DictionaryData. Values and keys
	 * come from separate calls, and the index mapping relies on them being in the same order.
	 */
	private List<String> loadPhoneProviderValues() {		
		return loadPhoneProviderDictionary().getDictionaryValues();
	}
	
	private List<String> loadPhoneProviderKeys() {		
		return loadPhoneProviderDictionary().getDictionaryKeys();
	}
	
	private List<String> loadPinDestinationValues() {		
		return loadPinDestinationDictionary().getDictionaryValues();
	}
	
	private List<String> loadPinDestinationKeys() {		
		return loadPinDestinationDictionary().getDictionaryKeys();
	}
	
	private List<String> loadLastDaysOfActivityProviderDictionary() {
		return loadActivityDaysDictionary().getDictionaryValues();		
	}
	
	private List<String> loadLastDaysOfActivityProviderDictionaryKeys() {
		return loadActivityDaysDictionary().getDictionaryKeys();		
	}
	
	/**
	 * The platform ArrayAdapter is wrapped in a ComboBoxAdapter that has its own layout for the
	 * nothing-selected state.
	 */
	private void setUpPhoneProviderSpinner(String providerId) {
		listOfPhoneProviderValues = loadPhoneProviderValues();
		listPhoneProvidersKeys = loadPhoneProviderKeys();

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, 
				android.R.layout.simple_spinner_item, listOfPhoneProviderValues);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		phoneProviderComboBox.setAdapter( new ComboBoxAdapter(adapter, R.layout.combobox_nothing_selected, this) );

		// indexOf gives -1 when the stored key is null or missing from the dictionary. For keys
		// ["A","B"] and stored "B", the selection is 1.
		int userProviderPosition = listPhoneProvidersKeys.indexOf(providerId);
		phoneProviderComboBox.setComboBoxSelection(userProviderPosition);
	}
	
	private void setUpPinDestinationSpinner(String pinDestination) {
		listOfPinDestinationValues = loadPinDestinationValues();
		listOfPinDestinationKeys = loadPinDestinationKeys();
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, 
				android.R.layout.simple_spinner_item, listOfPinDestinationValues);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		pinDestinationComboBox.setAdapter( new ComboBoxAdapter(adapter, R.layout.combobox_nothing_selected, this) );
		
		// The stored destination is read from user here, not from the parameter. The only caller
		// passes the same user.getPinDestination() value.
		String pinDestinationId = user.getPinDestination();
		int pinDestinationPosition = listOfPinDestinationKeys.indexOf(pinDestinationId);
		pinDestinationComboBox.setComboBoxSelection(pinDestinationPosition);

		pinDestinationComboBox.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Compared against the display text, ignoring case. Selecting the alternative
				// e-mail destination shows its row, and any other choice hides it, even when PIN
				// reset is off.
				if (listOfPinDestinationValues.get(position).equalsIgnoreCase("Altername Email")) {
					alternativeEmailTableRow.setVisibility(View.VISIBLE);
				}
				else {
					alternativeEmailTableRow.setVisibility(View.GONE);
				}
			}
		});
	}
	
	private void setUpWorkInProgressActivitySpinner(String activityDaysId){
		
		listOfWorkInProgressActivity = loadLastDaysOfActivityProviderDictionary();
		listOfWorkInProgressActivityKeys = loadLastDaysOfActivityProviderDictionaryKeys();
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, 
				android.R.layout.simple_spinner_item, listOfWorkInProgressActivity);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		activityDaysSpinner.setAdapter( new ComboBoxAdapter(adapter, R.layout.combobox_nothing_selected, this) );
		
		// As with the other combo boxes, a missing or null key gives -1 as the selection.
		int activityDaysPosition = listOfWorkInProgressActivityKeys.indexOf(activityDaysId);
		activityDaysSpinner.setComboBoxSelection(activityDaysPosition);
	}

		
	/**
	 * Runs only after the server reports a successful update, so the local User follows the
	 * server. Combo boxes with nothing selected leave the user's earlier key unchanged, while text
	 * fields are always overwritten, empty ones included.
	 */
	private void saveUserLocaly() {
		user.setFirstName(firstNameEditText.getText().toString());
		user.setLastName(lastNameEditText.getText().toString());
		user.setFax(faxEditText.getText().toString());
		user.setCompany(companyEditText.getText().toString());		
		user.setOffice(officeEditText.getText().toString());
		int phoneProviderPosition = phoneProviderComboBox.getComboBoxSelection();
        if (phoneProviderPosition > -1) {
            user.setPhoneProvider(listPhoneProvidersKeys.get(phoneProviderPosition));
        }
		user.setPhoneNumber(phoneNumberEditText.getText().toString());
		user.setEmail(emailEditText.getText().toString());
		user.setAlternativeEmail(alternativeEmailEditText.getText().toString());
		
		// Only the "yes" button counts as true; a group with nothing checked returns -1 and stores
		// false.
		boolean savePictureToCameraRoll = savePictureToCameraRollRadioGroup.getCheckedRadioButtonId() == 
				R.id.activity_settings_save_pictires_to_camera_roll_yes_radiobutton;
		user.setShouldSavePicturesToCameraRoll(savePictureToCameraRoll);
		
		int pinDestinationPosition = pinDestinationComboBox.getComboBoxSelection();
		if (pinDestinationPosition > -1) {
			user.setPinDestination(listOfPinDestinationKeys.get(pinDestinationPosition));
		}
		
		boolean usePinToResetPassword = usePinToResetPasswordRadioGroup.getCheckedRadioButtonId() 
					== R.id.activity_settings_use_pin_to_reset_password_yes_radiobutton;
		user.setUsePinToResetPassword(usePinToResetPassword);		
		
		int activityDaysPosition = activityDaysSpinner.getComboBoxSelection();
		if (activityDaysPosition > -1) {
			user.setHistoryActivityDays(listOfWorkInProgressActivityKeys.get(activityDaysPosition));
		}
		
		// Persists the updated User after every field is set; saveAsync is not waited on.
		user.saveAsync();		
	}
	
	/**
	 * Starts a photo stand configuration on the current user and opens the first configuration if
	 * there is at least one. Otherwise it shows an alert.
	 */
	private final OnClickListener configureStandClickListener = new OnClickListener() {		
		@Override
		public void onClick(View v) {
			PhotoConfigurationController controller;
			controller = ItelApplication.getUserProfile().getUser().beginPhotoStandConfiguration();
			if(controller.getPhotoConfigurationsCount() > 0) {
				PhotoConfigurationMetadata configMetadata = controller.getFirstPhotoConfiguration();
				PhotoStandConfigurationActivity.start(SettingsActivity.this, configMetadata.getPhotoConfigurationId());
			} else {
				showAlertDialog("Photo stand configuration", "There are no photo configurations");
			}
		}
	};
	
	/**
	 * Sends the form to the server as a map keyed by server field names. Nothing is stored locally
	 * until onUserProfileEvent reports success.
	 */
	private OnClickListener saveButtonClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {	
			if (pinDestinationValid()) {
				// The progress shown here is hidden at the start of onUserProfileEvent.
				showProgress(R.string.activity_settings_progress_title, R.string.activity_settings_progress_message);
				Map<String, Object> userSettings = new HashMap<String, Object>();
				userSettings.put("FirstName", firstNameEditText.getText().toString());
				// The record is identified by the logged-in user's id from the base activity.
				userSettings.put("Id", getLoggedInUserId());
				userSettings.put("Fax", faxEditText.getText().toString());
				
				int phoneProviderPosition = phoneProviderComboBox.getComboBoxSelection();
                // Keys for empty combo selections are left out of the map rather than sent as
                // empty values.
                if (phoneProviderPosition > -1) {
                    userSettings.put("PhoneProvider", listPhoneProvidersKeys.get(phoneProviderPosition));
                }
				
				userSettings.put("AternativeEmail", alternativeEmailEditText.getText().toString());
				// Yes/no choices are sent as the integers 1 and 0, while the local User takes
				// booleans in saveUserLocaly.
				if (savePictureToCameraRollRadioGroup.getCheckedRadioButtonId() == R.id.activity_settings_save_pictires_to_camera_roll_yes_radiobutton) {
					userSettings.put("SavePicturesToCameraRoll", 1);				
				}
				else {
					userSettings.put("SavePicturesToCameraRoll", 0);
				}
				
				userSettings.put("Email", emailEditText.getText().toString());
				int pinDestinationPosition = pinDestinationComboBox.getComboBoxSelection();
				if (pinDestinationPosition > -1) {
					userSettings.put("PinDestination", listOfPinDestinationKeys.get(pinDestinationPosition));
				}
				userSettings.put("Carrier", companyEditText.getText().toString());
				userSettings.put("ClaimOffice", officeEditText.getText().toString());
				
				if (usePinToResetPasswordRadioGroup.getCheckedRadioButtonId() == R.id.activity_settings_use_pin_to_reset_password_yes_radiobutton) {
					userSettings.put("UsePinReset", 1);
				}
				else {
					userSettings.put("UsePinReset", 0);
				}
				userSettings.put("LastName", lastNameEditText.getText().toString());
				userSettings.put("Phone", phoneNumberEditText.getText().toString());
				
				int activityDaysPosition = activityDaysSpinner.getComboBoxSelection();
				if (activityDaysPosition > -1) {
					userSettings.put("ActivityDays", listOfWorkInProgressActivityKeys.get(activityDaysPosition));
				}
				
				// The result comes back asynchronously through onUserProfileEvent with code
				// EVENT_UPDATE.
				ItelApplication.getUserProfile().update(userSettings);	
			}
			else {
				// The error dialog's ResultReceiver does nothing, so closing it only dismisses the
				// dialog.
				showAlertDialog(R.string.activity_settings_error_message_title, 
						R.string.activity_settings_error_message_empty_altername_email, new ResultReceiver(new Handler()) {
					@Override
					protected void onReceiveResult(int resultCode, Bundle resultData) {
					}
				});
			}
			
		}
	};
	
	private OnClickListener changePasswordButtonOnClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(SettingsActivity.this, ChangePasswordActivity.class);
			startActivity(intent);
		}
	};
		
	@Override
	protected void onStop() {
		// The cached dictionaries are dropped only when the activity is finishing. A stop for
		// other reasons keeps them for reuse when the screen comes back.
		if (isFinishing()) {
			ItelApplication.getDictionaryDataProvider().clearDictionaryDataCache("Mobile_PhoneProvider", "Mobile_PinDestination", "Activity");
		}
		super.onStop();
	}
	
	@Override
	public void onUserProfileEvent(final UserProfileEvent event) {
		super.onUserProfileEvent(event);		
		
		// Hidden before the event code is checked, so it also runs for events this screen does not
		// handle.
		hideProgress();
		switch (event.code) {
		case UserProfileEvent.EVENT_UPDATE: {

			if (event.error == null) {
				// For an update event without an error, data is expected to be a Boolean giving
				// the server's success flag.
				final boolean isSuccessful = (Boolean) event.data;
				if (isSuccessful) {

					// Read before saveUserLocaly, which overwrites the user's history days with
					// the new selection.
					final String oldDaysKey = user.getHistoryActivityDays();
					String newDaysKey = null;
					int position = activityDaysSpinner.getComboBoxSelection();
					if (position > -1) {
						newDaysKey = listOfWorkInProgressActivityKeys.get(position);
					}

					saveUserLocaly();

					// A changed history range means some stored tests may now be outside it.
					if (!(TextUtils.isEmpty(oldDaysKey)) && !(TextUtils.isEmpty(newDaysKey))) {
						if (!oldDaysKey.equals(newDaysKey)) {
							// Runs through AsyncUtils on an AsyncTask so database and file deletes
							// stay off the UI thread. The success dialog is shown without waiting
							// for it.
							AsyncUtils.execute(new AsyncTask<Void, Void, Void>() {
								@Override
								protected Void doInBackground(Void... params) {
									clearOutdated();
									return null;
								}
							});
						}
					}

					showAlertDialog(R.string.activity_settings_success_message_title,
							R.string.activity_settings_success_message_description);

				} else {
					showAlertDialog(R.string.activity_settings_error_message_title,
							R.string.activity_settings_error_message_description);
				}
			} else {
				// The server's own message is shown when present; otherwise the generic error
				// description string is used.
				String error = event.error.message;
				if (error == null) {
					error = getString(R.string.activity_settings_error_message_description);
				}
				showAlertDialog(getString(R.string.activity_settings_error_message_title), error);
			}
			break;
		}

		default: {
			// Other event codes are only logged; the progress has already been hidden above.
			log.e("Unrecognized user profile event: " + event);
			break;
		}
		}
	}

	/**
	 * Runs on the background task started after a successful update. For each test that
	 * SampleTest.getOutdated returns, it first removes the downloaded images of that test's photos
	 * and then deletes the test itself. An empty list does nothing.
	 */
	private void clearOutdated() {
		List<SampleTest> outdatedTests = SampleTest.getOutdated(this);
		if (!(outdatedTests.isEmpty())) {
			for (SampleTest outdatedTest : outdatedTests) {
				// Photos are looked up by the test's database id, with null as the third argument,
				// and each photo's downloaded image file is removed.
				List<SamplePhoto> photosToDelete = SamplePhoto.forSampleTest(this, outdatedTest.getId(), null);
				if (!photosToDelete.isEmpty()) {
					for (SamplePhoto photo : photosToDelete) {
						log.d("deleting photo " + photo.getImagePath() + " for sample test:" + outdatedTest.getTestId());
						photo.removeDownloadedImage();
					}
				}
				outdatedTest.delete();
			}
		}
	}
}
