/*
 * Keeps the current claim and its current sample test, creates and switches them, loads sample
 * metadata for the current test in the background, runs a repeating claim sync on a timer, and
 * validates input across claim and sample screens. The constructor registers a sync broadcast
 * receiver, a user-profile listener and a connectivity listener: login starts the timed sync,
 * logout stops it, and each finished sync reloads the current claim and test and schedules the
 * next run. Many public methods that change state do nothing while isSampleMetadataLoading is
 * true; the flag is set when an async metadata load starts and cleared when its result is applied.
 * Registered listeners get ClaimControllerEvent codes after metadata loads, deletions and
 * archiving.
 */
package com.dorrovia.android.itelmobile.claim;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.dorrovia.android.itelmobile.ItelApplication;
import com.dorrovia.android.itelmobile.ItelConnectivityManager;
import com.dorrovia.android.itelmobile.ItelPreferences;
import com.dorrovia.android.itelmobile.R;
import com.dorrovia.android.itelmobile.dict.DictionaryData;
import com.dorrovia.android.itelmobile.metadata.SampleMetadata;
import com.dorrovia.android.itelmobile.metadata.SampleMetadataController;
import com.dorrovia.android.itelmobile.metadata.Screen;
import com.dorrovia.android.itelmobile.model.Claim;
import com.dorrovia.android.itelmobile.model.ReportRecipient;
import com.dorrovia.android.itelmobile.model.SampleTest;
import com.dorrovia.android.itelmobile.model.User;
import com.dorrovia.android.itelmobile.network.NetworkCommand;
import com.dorrovia.android.itelmobile.questions.Question;
import com.dorrovia.android.itelmobile.sync.SyncError;
import com.dorrovia.android.itelmobile.sync.SyncService;
import com.dorrovia.android.itelmobile.sync.SyncServiceBroadcastReceiver;
import com.dorrovia.android.itelmobile.sync.SyncServiceIntentFilter;
import com.dorrovia.android.itelmobile.user.UserProfile;
import com.dorrovia.android.itelmobile.user.UserProfileEvent;
import com.dorrovia.android.itelmobile.util.log.ItelLogger;
import com.dorrovia.android.itelmobile.utils.AsyncUtils;
import com.dorrovia.android.itelmobile.validation.InputScreenValidation;
import com.dorrovia.android.itelmobile.validation.InputValidationController;
import com.dorrovia.android.itelmobile.validation.InputValidationIssue;
import com.dorrovia.android.itelmobile.validation.InputValidationIssueType;
import com.dorrovia.android.itelmobile.validation.InputValidationScreenDescriptor;
import com.dorrovia.android.itelmobile.validation.ScreenInputValidationResult;
import com.dorrovia.android.itelmobile.validation.ValidationControllerFactory;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Listens for input value changes on the current test so that changes to type or service values
 * trigger a metadata reload, and answers screen validation requests by combining the claim's own
 * screens with the metadata-driven sample screens.
 */
public class ClaimController implements SampleTest.OnInputValueChangedListener, InputScreenValidation {

	private static final ItelLogger log = ItelLogger.getLogger();

	/**
	 * 300000 ms is 300 s, i.e. 5 minutes; used only when the user has no claim sync interval of
	 * their own.
	 */
	private static final long DEFAULT_CLAIM_SYNC_INTERVAL = 300000; // 5 mins
	/**
	 * Built with no arguments, so it posts to the looper of the thread that loads this class; it
	 * is static and shared, but posting and cancelling go through this instance's
	 * claimSyncRunnable only.
	 */
	private static final Handler syncHandler = new Handler();

	private final ItelApplication context;
	private SampleTest currentTest;
	private Claim currentClaim;
	private SampleMetadataController sampleMetadataController;
	private InputValidationController inputValidationController;
	/**
	 * Set by loadSampleMetadataAsync and cleared in setSampleMetadata; while it is true the
	 * guarded methods below silently return without doing anything.
	 */
	private boolean isSampleMetadataLoading = false;
	/**
	 * Listeners are notified in insertion order; addEventListener skips one that is already
	 * registered.
	 */
	private final List<ClaimControllerEventListener> claimControllerEventListeners = new LinkedList<ClaimControllerEventListener>();

	private final ItelConnectivityManager.ConnectivityChangeListener connectivityListener = new ItelConnectivityManager.ConnectivityChangeListener() {
		@Override
		public void onInternetConnectivityChange(boolean isInternetConnectionAvailable) {
			// A user must exist before syncing; syncClaims also cancels any pending timed run, and
			// the next one is rescheduled when the sync finishes.
			if (isInternetConnectionAvailable) {
				User user = ItelApplication.getUserProfile().getUser();
				if (user != null) {
					syncClaims();
				}
			}
		}
	};

	private final UserProfile.UserProfileEventListener userProfileEventListener = new UserProfile.UserProfileEventListener() {
		@Override
		public void onUserProfileEvent(UserProfileEvent event) {
			// Login enables the timer flag and schedules the first run; logout clears the flag and
			// removes any pending run.
			if (event.code == UserProfileEvent.EVENT_LOGGED_IN) {
				startBackgroundClaimSync();
			} else if (event.code == UserProfileEvent.EVENT_LOGOUT) {
				stopBackgroundClaimSync();
			}
		}
	};
	/**
	 * Set true only at the very end of beginNewTestForNewClaim and cleared by every call to the
	 * private setCurrentTest, so it stays true until the next test switch.
	 */
	private boolean beginningTestForNewClaim;
	/**
	 * Gates scheduleClaimsBackgroundSync; without it a finished sync would keep rescheduling even
	 * after background sync was stopped.
	 */
	private boolean performingBackgroundClaimsSync;
	/**
	 * A single runnable instance is kept so that removeCallbacks can find and cancel the exact
	 * runnable that was posted.
	 */
	private final Runnable claimSyncRunnable = new Runnable() {
		@Override
		public void run() {
			doBackgroundClaimsSync();
		}
	};

	private final SyncServiceBroadcastReceiver syncServiceReceiver = new SyncServiceBroadcastReceiver() {
		@Override
		protected void onSubmitFinished(Bundle resultData) {
			// A null error means success: the current claim and test are reloaded from storage. An
			// expired token clears the current selection and logs the user out instead.
			SyncError syncError = SyncService.getSyncError(resultData);
			if (syncError == null) {
				reloadCurrentClaimAndSampleTest();
			} else if (NetworkCommand.isTokenExpired(syncError.statusCode)) {
				// Clearing the claim and test before logging out leaves no selection pointing at
				// data of the logged-out user.
				reset();
				getUserProfile().logout();
			}
		}

		@Override
		protected void onSyncStarted(Bundle resultData) {
			log.d("ClaimController: Sync started");
		}

		@Override
		protected void onSyncFinished(Bundle resultData) {
			SyncError syncError = SyncService.getSyncError(resultData);
			if (syncError == null) {
				reloadCurrentClaimAndSampleTest();
			} else if (NetworkCommand.isTokenExpired(syncError.statusCode)) {
				reset();
				getUserProfile().logout();
			}
			// Runs after both success and failure; scheduleClaimsBackgroundSync itself only posts
			// when the user is logged in and background sync is enabled, so the chain ends after
			// logout or stop.
			scheduleClaimsBackgroundSync();
		}
	};

	public ClaimController(ItelApplication context) {
		this.context = context;

		IntentFilter syncFilter = new SyncServiceIntentFilter();
		// Receiver priority only changes the delivery order when the sync service broadcast is
		// sent as an ordered broadcast.
		syncFilter.setPriority(1);
		context.registerReceiver(syncServiceReceiver, syncFilter);

		getUserProfile().addEventListener(userProfileEventListener);
		ItelApplication.getConnectivityManager().addConnectivityChangeListener(connectivityListener);
	}

	// region Event Listeners

	public void addEventListener(ClaimControllerEventListener eventListener) {
		if (!claimControllerEventListeners.contains(eventListener)) {
			claimControllerEventListeners.add(eventListener);
		}
	}

	public void removeEventListener(ClaimControllerEventListener eventListener) {
		claimControllerEventListeners.remove(eventListener);
	}

	public void clearEventListeners() {
		claimControllerEventListeners.clear();
	}

	private void postEvent(ClaimControllerEvent event) {
		// Dispatch iterates the live LinkedList, so a listener must not add or remove listeners
		// from inside onClaimControllerEvent or the iterator throws
		// ConcurrentModificationException.
		for (ClaimControllerEventListener listener : claimControllerEventListeners) {
			listener.onClaimControllerEvent(event);
		}
	}

	// endregion

	public boolean isBeginningTestForNewClaim() {
		return beginningTestForNewClaim;
	}

	public Claim getCurrentClaim() {
		return currentClaim;
	}

	public SampleTest getCurrentTest() {
		return currentTest;
	}

	public String getCurrentClaimTitle() {
		// Example: insured last name "Smith" gives "Smith Claim"; a null claim or a null or empty
		// last name gives "Current Claim".
		return currentClaim != null && !TextUtils.isEmpty(currentClaim.getInsuredLastName()) ?
				currentClaim.getInsuredLastName() + " Claim" :
				"Current Claim";
	}

	public SampleMetadataController getSampleMetadataController() {
		return sampleMetadataController;
	}

	/*
	 * If the user is an adjuster, the adjuster info (first name, last name, email, phone, fax, office, carrier)
	 * is pre-filled from the user's profile. Otherwise the user is added as an additional report recipient.
	 * The insured country (and state) are filled with the default country configured in the resources.
	 * */
	public void beginNewTestForNewClaim() {
		log.d("ClaimController: beginNewTestForNewClaim");
		if (!isSampleMetadataLoading) {
			// Assumes the profile has a logged-in user; user is dereferenced without a null check.
			Claim newClaim = Claim.create(context);
			User user = ItelApplication.getUserProfile().getUser();

			if (user.isAdjuster()) {
				fillDefaultAdjusterInfo(newClaim);
			}

			// Runs after the adjuster fields and before the recipient so the country and state
			// defaults apply to every new claim, whatever the user role.
			fillDefaultCountry(newClaim);

			if (!user.isAdjuster()) {
				fillDefaultAdditionalReportRecipient(newClaim);
			}

			setCurrentClaim(newClaim);
			// The claim is saved in the background before its first sample test is created from
			// it.
			newClaim.saveAsync();

			SampleTest newTest = newClaim.createSampleTest();
			log.d("ClaimController: Setting payment status to not necessary");
			newTest.setPaymentStatus(SampleTest.PaymentStatus.PAYMENT_IS_NOT_NECESSARY);
			newTest.setSampleStatus("New");

			// Starts the async metadata load; listeners receive EVENT_START_TEST_FOR_NEW_CLAIM
			// only after that load finishes. Because setCurrentTest clears
			// beginningTestForNewClaim, the flag has to be set after this call.
			setCurrentTest(newTest, true, ClaimControllerEvent.EVENT_START_TEST_FOR_NEW_CLAIM);

			beginningTestForNewClaim = true;
		}
	}

	private void fillDefaultAdjusterInfo(Claim newClaim) {
		User user = ItelApplication.getUserProfile().getUser();

		newClaim.setAdjusterEmail(user.getEmail());
		newClaim.setAdjusterFax(user.getFax());
		newClaim.setAdjusterFirstName(user.getFirstName());
		newClaim.setAdjusterLastName(user.getLastName());
		newClaim.setAdjusterPhone(user.getPhoneNumber());
		newClaim.setCarrierClaimOffice(user.getOffice());
		newClaim.setCarrier(user.getCompany());
	}

	private void fillDefaultCountry(Claim newClaim) {
		DictionaryData countriesDictionary = ItelApplication.getDictionaryDataProvider().getDictionaryData("Countries");
		String defaultCountry = context.getString(R.string.default_country);

		// The configured display value is searched in the dictionary values and that index is
		// reused in the item list, so values and items must be parallel lists. Example: if the
		// default country is at index 3, the key of item 3 is stored.
		int defaultCountryIndex = countriesDictionary.getDictionaryValues().indexOf(defaultCountry);

		if (defaultCountryIndex != -1) {
			newClaim.setInsuredCountry(countriesDictionary.getDictionaryItems().get(defaultCountryIndex).getItemKey());

			DictionaryData statesDictionary = ItelApplication.getDictionaryDataProvider().getDictionaryData("States");

			// Only in the found case is a state filled, using the first state item; the fallback
			// branch leaves the insured state unset. Both branches assume the dictionaries are
			// non-empty.
			newClaim.setInsuredState(statesDictionary.getDictionaryItems().get(0).getItemKey());
		} else {
			newClaim.setInsuredCountry(countriesDictionary.getDictionaryItems().get(0).getItemKey());
		}
	}

	private void fillDefaultAdditionalReportRecipient(Claim newClaim) {
		User user = ItelApplication.getUserProfile().getUser();

		ReportRecipient userRecipient = newClaim.addReportRecipient();

		userRecipient.setFirstName(user.getFirstName());
		userRecipient.setLastName(user.getLastName());
		userRecipient.setCompany(user.getCompany());
		userRecipient.setPhone(user.getPhoneNumber());
		userRecipient.setFax(user.getFax());
		userRecipient.setEmail(user.getEmail());
	}

	/**
	 * Requires a current claim; currentClaim is dereferenced without a null check. The new test is
	 * made current and EVENT_START_TEST_FOR_CURRENT_CLAIM is posted once its metadata has loaded.
	 */
	public void beginNewTestForCurrentClaim() {
		log.d("ClaimController: beginNewTestForCurrentClaim");

		if (!isSampleMetadataLoading) {
			SampleTest newTest = currentClaim.createSampleTest();
			newTest.setSampleStatus("New");
			log.d("ClaimController: beginNewTestForCurrentClaim setting payment status to payment not necessary");
			newTest.setPaymentStatus(SampleTest.PaymentStatus.PAYMENT_IS_NOT_NECESSARY);
			setCurrentTest(newTest, true, ClaimControllerEvent.EVENT_START_TEST_FOR_CURRENT_CLAIM);
		}
	}

	/**
	 * Not guarded by the loading flag. Throws IllegalArgumentException when the claim id is
	 * unknown. The first test of the filtered, date-sorted list becomes current and loads its
	 * metadata, posting EVENT_SAMPLE_METADATA_CHANGED; with no tests the previous current test is
	 * left unchanged.
	 */
	public void setInitialCurrentClaim(long claimId) {
		log.d("ClaimController: setInitialCurrentClaim: " + claimId);
		Claim claim = Claim.load(context, claimId);
		if (claim == null) {
			log.e("Failed to find claim for id: " + claimId);
			throw new IllegalArgumentException("Invalid claim id");
		}
		List<SampleTest> sampleTests = claim.getFilteredSampleTestsSortedByDate();
		if (sampleTests == null || sampleTests.isEmpty()) {
			log.w("Claim doesn't have any samples: " + claimId);
		}
		if (sampleTests != null && !sampleTests.isEmpty()) {
			setCurrentTest(sampleTests.get(0), true);
		}
		// The claim is assigned after the test switch, but the metadata result only arrives later
		// in onPostExecute, so the claim is already current by then.
		setCurrentClaim(claim);
	}

	/**
	 * Moves the value-change listener from the old test to the new one, drops the old metadata
	 * controller, stamps and saves the new test, and optionally starts a metadata load that will
	 * post eventCode when done.
	 */
	private void setCurrentTest(SampleTest test, boolean loadMetadata, int eventCode) {
		if (currentTest != null) {
			currentTest.removeOnInputValueChangedListener(this);
		}
		// After this the controller stays null until a metadata load completes, and for good when
		// loadMetadata is false; callers of validation and getSampleMetadataController must allow
		// for that.
		sampleMetadataController = null;
		if (test != null) {
			test.setLastTouchedDate(new Date());
			test.saveAsync();

			test.addOnInputValueChangedListener(this);
		}
		currentTest = test;
		beginningTestForNewClaim = false;
		if (currentTest != null && loadMetadata) {
			loadSampleMetadataAsync(eventCode);
		}
	}

	private void setCurrentTest(SampleTest test, boolean loadMetadata) {
		setCurrentTest(test, loadMetadata, ClaimControllerEvent.EVENT_NONE);
	}

	private void setCurrentClaim(Claim claim) {
		currentClaim = claim;
	}

	/**
	 * Moves the existing current test onto the given claim and reloads its metadata; requires a
	 * current test. Throws IllegalArgumentException for a null claim.
	 */
	public void populateFromClaim(Claim claim) {
		log.d("ClaimController: populateFromClaim: " + claim);
		if (!isSampleMetadataLoading) {
			if (claim == null) {
				throw new IllegalArgumentException("Invalid claim");
			}
			currentTest.setClaimId(claim.getId());
			currentTest.setClaim(claim);
			claim.addSampleTest(currentTest);

			setCurrentClaim(claim);

			setCurrentTest(currentTest, true);
		}
	}

	public void setCurrentTest(long claimTestId) {
		log.d("ClaimController: setCurrentTest: " + claimTestId);

		if (!isSampleMetadataLoading) {
			// The test is loaded once only to learn its claim id; the instance made current is the
			// claim's own copy, so claim and current test share one object.
			SampleTest test = SampleTest.load(context, claimTestId);

			if (test == null) {
				log.e("Failed to find sample test for id: " + claimTestId);
				throw new IllegalArgumentException("Invalid sample test id");
			}
			Claim claim = Claim.load(context, test.getClaimId());
			if (claim == null) {
				log.e("Failed to find claim for id: " + test.getClaimId());
				throw new IllegalArgumentException("Invalid claim id");
			}
			// If the loaded claim does not contain this id, null is passed on: the current test is
			// cleared, no metadata load starts and no event is posted.
			SampleTest claimTest = claim.getSampleTestById(claimTestId);

			setCurrentClaim(claim);

			setCurrentTest(claimTest, true, ClaimControllerEvent.EVENT_SET_CURRENT_TEST);
		}
	}

	/**
	 * Returns false while metadata is loading, when the test or its claim cannot be loaded, or
	 * when there are no unanswered questions; it uses the same two-step load as
	 * setCurrentTest(long) but changes no state.
	 */
	public boolean testHasQuestions(long claimTestId) {
		boolean result = false;

		log.d("ClaimController: setCurrentTest: " + claimTestId);

		if (!isSampleMetadataLoading) {
			SampleTest test = SampleTest.load(context, claimTestId);

			if (test != null) {
				Claim claim = Claim.load(context, test.getClaimId());

				if (claim != null) {
					SampleTest claimTest = claim.getSampleTestById(claimTestId);

					List<Question> questions = claimTest.getNotAnsweredQuestions();

					if (questions != null && questions.size() > 0) {
						result = true;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Soft delete: only the claim row is flagged and saved, then the selection is cleared and
	 * EVENT_DELETE_CURRENT_CLAIM is posted synchronously. Requires a current claim.
	 */
	public void deleteCurrentClaim() {
		log.d("ClaimController: deleteCurrentClaim");

		if (!isSampleMetadataLoading) {
			currentClaim.setClaimIsDeleted(true);
			currentClaim.saveOnlySelf();
			setCurrentClaim(null);
			setCurrentTest(null, false);

			postEvent(ClaimControllerEvent.with(ClaimControllerEvent.EVENT_DELETE_CURRENT_CLAIM));
		}
	}

	/**
	 * Soft delete with a synchronous save. The newest remaining filtered test becomes current
	 * without a metadata load, so sampleMetadataController stays null afterwards; if none remains,
	 * the claim is cleared too. The event is posted in every case.
	 */
	public void deleteCurrentTest() {
		log.d("ClaimController: deleteCurrentTest");

		if (!isSampleMetadataLoading) {
			currentTest.setDeleted(true);
			currentTest.save();

			setCurrentTest(null, false);

			if (currentClaim.hasFilteredSamples()) {
				List<SampleTest> sampleTests = currentClaim.getFilteredSampleTestsSortedByDate();
				if (sampleTests != null && !sampleTests.isEmpty()) {
					setCurrentTest(sampleTests.get(0), false);
				} else {
					setCurrentClaim(null);
				}
			} else {
				setCurrentClaim(null);
			}
			postEvent(ClaimControllerEvent.with(ClaimControllerEvent.EVENT_DELETE_CURRENT_TEST));
		}
	}

	/**
	 * Archiving marks the claim inactive and saves it in full, then clears the selection and posts
	 * EVENT_ARCHIVE_CURRENT_CLAIM.
	 */
	public void archiveCurrentClaim() {
		log.d("ClaimController: archiveCurrentClaim");

		if (!isSampleMetadataLoading) {
			currentClaim.setClaimIsActive(false);
			currentClaim.save();

			setCurrentClaim(null);
			setCurrentTest(null, false);
			postEvent(ClaimControllerEvent.with(ClaimControllerEvent.EVENT_ARCHIVE_CURRENT_CLAIM));
		}
	}

	/**
	 * Submit the current test.
	 *
	 * @throws IllegalStateException in case there is no current claim, current test or current test has already been sent.
	 */
	public void submitCurrentTest() throws IllegalStateException {
		// Unlike most actions here this is not skipped while metadata is loading; the sent-state
		// check happens in submitTest.
		if (currentClaim == null) {
			throw new IllegalStateException("Current claim is null");
		}
		if (currentTest == null) {
			throw new IllegalStateException("Current test is null");
		}
		submitTest(currentTest);
	}

	/**
	 * Set the current test as pending. In case there is no current claim, current test or current test has already been sent,
	 * an IllegalStateException will be thrown.
	 */
	public void setCurrentTestPending() {
		// The whole method, including its checks, is skipped while metadata loads. It marks the
		// test sent with status "Pending" and saves it in the background, but does not hand it to
		// the sync service.
		if (!isSampleMetadataLoading) {
			if (currentClaim == null) {
				throw new IllegalStateException("Current claim is null");
			}
			if (currentTest == null) {
				throw new IllegalStateException("Current test is null");
			}
			if (currentTest.isSent()) {
				throw new IllegalStateException("Current test has already been sent");
			}
			currentTest.setSent(true);
			currentTest.setSampleStatus("Pending");
			currentTest.saveAsync();
		}
	}

	private void submitTest(SampleTest test) throws IllegalStateException {
		// In case when there are any questions to be answered by user, lets allow to submit sample for any state.

		String status = test.getSampleStatus();
		// Rejects only a test that is already sent, whose status is none of "Sent", "Pending" or
		// "Maintenance", and that has no questions. Example: sent with status "Completed" and no
		// questions throws; sent with status "Pending" is resubmitted; an unsent test is always
		// submitted.
		if (test.isSent() && !"Sent".equals(status) && !"Pending".equals(status) && !"Maintenance".equals(status) && !test.hasQuestions()) {
			throw new IllegalStateException("Current test has already been sent");
		}
		SyncService.submitSample(context, test.getId());
	}

	/**
	 * Cancels the pending timed run; onSyncFinished schedules the next one.
	 */
	public void syncClaims() {
		cancelScheduledClaimsBackgroundSync();
		// Captured at call time so a later switch of claim or test does not change what the
		// background task saves.
		final Claim claimToSave = currentClaim;
		final SampleTest testToSave = currentTest;
		AsyncUtils.execute(new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				if (claimToSave != null) {
					// The test is saved only when there is a claim, and only the claim row is
					// written by saveOnlySelf; the test gets its own full save.
					claimToSave.saveOnlySelf();
					if (testToSave != null) {
						testToSave.save();
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				// Runs on the main thread after the saves finish, so the sync service reads the
				// just-written local data.
				SyncService.syncClaims(context);
			}
		});
	}

	/**
	 * Clears the selection without posting any event and without touching listeners or the sync
	 * timer.
	 */
	public void reset() {
		currentClaim = null;
		setCurrentTest(null, false);
	}

	public void startBackgroundClaimSync() {
		log.d("ClaimController: Start background claims sync");
		performingBackgroundClaimsSync = true;
		scheduleClaimsBackgroundSync();
	}

	public void stopBackgroundClaimSync() {
		log.d("ClaimController: Stop background claims sync");
		performingBackgroundClaimsSync = false;
		cancelScheduledClaimsBackgroundSync();
	}

	private UserProfile getUserProfile() {
		return ItelApplication.from(context).getUserProfile();
	}

	private long getClaimsSyncIntervalMillis() {
		User user = getUserProfile().getUser();
		Float claimSyncMinutes = user.getClaimSyncInterval();
		long result = 0;
		if (claimSyncMinutes != null) {
			// Minutes become whole seconds before scaling. Example: 2.5 min gives (long)150.0 =
			// 150, so 150000 ms; 1.005 min gives (long)60.3 = 60, so 60000 ms. Requires a
			// logged-in user.
			result = (long) (claimSyncMinutes * 60) * 1000;
		} else {
			result = DEFAULT_CLAIM_SYNC_INTERVAL;
		}
		return result;
	}

	private boolean shouldPerformClaimsCurrentSynchronizationRequest() {
		return ItelApplication.from(context).getConnectivityManager().isInternetConnectionAvailable();
	}

	private void doBackgroundClaimsSync() {
		log.d("ClaimController: do background claims sync");
		// Logged out: nothing is rescheduled and the chain stops. Offline: retries after a full
		// interval. Online: syncs, and the finish callback reschedules.
		if (getUserProfile().isLoggedIn()) {
			if (shouldPerformClaimsCurrentSynchronizationRequest()) {
				syncClaims();
			} else {
				log.d("ClaimController: Skipping current claims syncing. Reschedule to do it later");
				scheduleClaimsBackgroundSync();
			}
		} else {
			log.d("ClaimController: User isn't logged in. Skip syncing.");
		}
	}

	private void cancelScheduledClaimsBackgroundSync() {
		syncHandler.removeCallbacks(claimSyncRunnable);
	}

	@SuppressLint("DefaultLocale")
    private void scheduleClaimsBackgroundSync() {
		// Cancelling first keeps at most one pending run of claimSyncRunnable on the handler.
		cancelScheduledClaimsBackgroundSync();
		if (getUserProfile().isLoggedIn() && performingBackgroundClaimsSync) {
			long timeInterval = getClaimsSyncIntervalMillis();
			// Example: the 300000 ms default is divided by 60000 and logged as "5.0 minutes".
			log.d(String.format("ClaimController: Scheduling background claims sync in %.1f minutes", timeInterval / (1000 * 60f)));
			syncHandler.postDelayed(claimSyncRunnable, timeInterval);
		}
	}

	public static Date getClaimsLastSyncDate(Context applicationContext) {
		ItelPreferences preference = ItelPreferences.from(applicationContext);

		return preference.getClaimsLastGetDate();
	}

	public static boolean shouldSyncClaims(Context applicationContext) {
		ItelApplication application = ItelApplication.from(applicationContext);
		Date claimsLastSyncDate = getClaimsLastSyncDate(applicationContext);
		// True whenever the device is online, and also offline when claims have never been fetched
		// (no stored date). Example: offline with a stored date gives false.
		return application.getConnectivityManager().isInternetConnectionAvailable() || claimsLastSyncDate == null;
	}

	@Override
	public void onInputValueChanged(String inputKey, String value) {
		log.d("Claim controller received onInputValueChanged: inputKey=" + inputKey + "; value=" + value);

		// Reloads metadata for the test's new values without a specific event code, so listeners
		// get the generic metadata-changed event.
		if (shouldReloadSampleMetadata(inputKey, value)) {
			loadSampleMetadataAsync(0);
		}
	}

	private boolean shouldReloadSampleMetadata(String inputKey, String value) {
		// && binds tighter than ||: SampleType and ServiceType always trigger a reload,
		// ServiceLevelID only when a current test exists and already has a service level.
		return "SampleType".equals(inputKey) ||
				"ServiceLevelID".equals(inputKey) && currentTest != null && currentTest.getServiceLevel() != null ||
				"ServiceType".equals(inputKey);
	}

	/**
	 * Loads and applies metadata on the calling thread; unlike the async path it never sets the
	 * loading flag.
	 */
	private void loadSampleMetadataSync(int eventCodeToPost) {
		if (currentTest == null) {
			throw new RuntimeException("Sample test should be set before loading sample metadata");
		}
		SampleMetadata metadata = loadSampleMetadata(currentTest.getSampleType(), currentTest.getTestType(), currentTest.getServiceLevel());
		setSampleMetadata(metadata, eventCodeToPost);
	}

	private SampleMetadata loadSampleMetadata(String type, String testType, String serviceLevel) {
		return ItelApplication.getMetadataProvider().getSampleMetadata(type, testType, serviceLevel);
	}

	private void loadSampleMetadataAsync(final int eventCodeToPost) {
		// Throws if no test is current. The three lookup values are captured now as task
		// parameters, while the result is applied to whichever test is current when it arrives.
		if (currentTest == null) {
			throw new RuntimeException("Sample test should be set before loading sample metadata");
		}
		isSampleMetadataLoading = true;
		AsyncUtils.execute(new AsyncTask<String, Void, SampleMetadata>() {
			@Override
			protected SampleMetadata doInBackground(String... params) {
				return loadSampleMetadata(params[0], params[1], params[2]);
			}

			@Override
			protected void onPostExecute(SampleMetadata result) {
				setSampleMetadata(result, eventCodeToPost);
			}
		}, currentTest.getSampleType(), currentTest.getTestType(), currentTest.getServiceLevel());
	}

	/**
	 * Builds a new metadata controller for the current test and clears the loading flag before
	 * posting, so listeners reacting to the event can call the guarded methods.
	 */
	private void setSampleMetadata(SampleMetadata metadata, int eventCodeToPost) {
		if (currentTest == null) {
			throw new RuntimeException("Sample test should be set before setting metadata");
		}

		sampleMetadataController = new SampleMetadataController(context, metadata, currentTest);
		isSampleMetadataLoading = false;
		// Event code 0 means no specific event was requested; post the generic "metadata set" event instead
		if (eventCodeToPost != ClaimControllerEvent.EVENT_NONE) {
			postEvent(ClaimControllerEvent.with(eventCodeToPost));
		} else {
			postEvent(ClaimControllerEvent.with(ClaimControllerEvent.EVENT_SAMPLE_METADATA_CHANGED));
		}
	}

	/**
	 * Requires a current claim, a current test and a logged-in user. The claim's bill-to carrier
	 * is always set; the sample carrier is set only when isIndadj is false.
	 */
	public void setCurrentClaimBillToUserCompany() {
		currentClaim.setBillToCarrierId(getUserProfile().getUser().getCarrierId());

		if (!getUserProfile().getUser().isIndadj()) {
			currentTest.setSampleCarrier(getUserProfile().getUser().getCompany());
		}
	}

	private void reloadCurrentClaimAndSampleTest() {
		log.d("Claim Controller: reloadCurrentClaimAndSampleTest");

		// The test is reloaded first and then handed to the claim, which reuses that same
		// instance, so the currentTest reference held here stays part of the claim.
		if (currentTest != null && currentClaim != null) {
			currentTest.reload();

			currentClaim.reloadAndReuseSampleTest(currentTest);
		}
	}

	/**
	 * Produces one result per visible sample screen, failed or succeeded; requires that metadata
	 * has loaded.
	 */
	private List<ScreenInputValidationResult> validateSampleTestInput(InputValidationIssueType issueType) {

		List<ScreenInputValidationResult> validationResult = new LinkedList<ScreenInputValidationResult>();
		List<Screen> screens = sampleMetadataController.getVisibleSampleScreens();

		for (Screen sc : screens) {
			List<InputValidationIssue> issues =sc.validateInput(issueType);
			if(issues != null && !issues.isEmpty()){
				validationResult.add(ScreenInputValidationResult.failed(sc.getInputValidationScreenDescriptor(), issues));
			}else{
				validationResult.add(ScreenInputValidationResult.succeeded(sc.getInputValidationScreenDescriptor()));
			}
		}

		return validationResult;
	}

	public InputValidationController validateInput(InputValidationIssueType issueType) {
		List<ScreenInputValidationResult> validationResult = validateInputForAllScreens(issueType);
		// The built controller is kept so getInputValidationController returns it until
		// resetInputValidationResult clears it.
		inputValidationController = ValidationControllerFactory.getValidationController(issueType, this, validationResult);
		return inputValidationController;
	}

	public InputValidationController getInputValidationController() {
		return inputValidationController;
	}

	public void resetInputValidationResult() {
		if (inputValidationController != null) {
			inputValidationController = null; // just reset the whole validation controller.
		}
	}

	@Override
	public ScreenInputValidationResult validateInputForScreen(InputValidationScreenDescriptor screen, InputValidationIssueType issueType) {
		ScreenInputValidationResult screenInputValidation = null;

		if (isMetadataScreen(screen)) {
			Screen sc = sampleMetadataController.getScreenByScreenId(screen.getValidatedScreenIdentifier());
			List<InputValidationIssue> issues = sc.validateInput(issueType);
			if(issues != null && !issues.isEmpty()){
				screenInputValidation = ScreenInputValidationResult.failed(sc.getInputValidationScreenDescriptor(), issues);
			}else{
				screenInputValidation = ScreenInputValidationResult.succeeded(sc.getInputValidationScreenDescriptor());
			}
		} else {
			screenInputValidation = currentClaim.validateInputForScreen(screen, issueType);
		}

		return screenInputValidation;
	}

	@Override
	public List<ScreenInputValidationResult> validateInputForAllScreens(InputValidationIssueType issueType) {
		List<ScreenInputValidationResult> screenValidationResults = new LinkedList<ScreenInputValidationResult>();

		//---------- validate insured screen
		if (issueType == InputValidationIssueType.ERROR) // only validate insured if issue type is set to error.
			screenValidationResults.addAll(currentClaim.validateInputForAllScreens(InputValidationIssueType.ERROR));

		//---------- validate sample screen
		screenValidationResults.addAll(validateSampleTestInput(issueType));

		return screenValidationResults;
	}

	/**
	 * Decides metadata-versus-claim purely by whether the controller can resolve the screen id.
	 */
	private boolean isMetadataScreen(InputValidationScreenDescriptor screen) {
		Screen sampleScreen = sampleMetadataController.getScreenByScreenId(screen.getValidatedScreenIdentifier());
		return sampleScreen != null;
	}

	/**
	 * Implemented by UI code that reacts to test starts, metadata changes, deletions and archiving
	 * posted through postEvent.
	 */
	public interface ClaimControllerEventListener {
		void onClaimControllerEvent(ClaimControllerEvent event);
	}
}
