/*
 * Base activity that ties app-wide listeners and receivers to each screen's lifecycle and turns
 * their callbacks into overridable hooks. Profile and connectivity listeners are held between
 * onStart and onStop. The sync and push broadcast receivers and the claim controller listener are
 * held between onResume and onPause. Network commands started through startCommand share one
 * lazily built result receiver whose results reach onReceiveResult. A foreground push that names a
 * known sample becomes a pending notification, survives recreation through the saved state and is
 * shown as a dialog that can open the questions or report screen.
 */
package com.dorrovia.android.itelmobile.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.dorrovia.android.itelmobile.ItelApplication;
import com.dorrovia.android.itelmobile.ItelConnectivityManager;
import com.dorrovia.android.itelmobile.ItelPreferences;
import com.dorrovia.android.itelmobile.R;
import com.dorrovia.android.itelmobile.claim.ClaimController;
import com.dorrovia.android.itelmobile.claim.ClaimControllerEvent;
import com.dorrovia.android.itelmobile.dict.DictionaryData;
import com.dorrovia.android.itelmobile.gcm.GcmBroadcastReceiver;
import com.dorrovia.android.itelmobile.model.SampleTest;
import com.dorrovia.android.itelmobile.network.ItelResultReceiver;
import com.dorrovia.android.itelmobile.network.NetworkCommand;
import com.dorrovia.android.itelmobile.network.NetworkCommandConfig;
import com.dorrovia.android.itelmobile.sync.SyncServiceBroadcastReceiver;
import com.dorrovia.android.itelmobile.sync.SyncServiceIntentFilter;
import com.dorrovia.android.itelmobile.ui.home.HomeActivity;
import com.dorrovia.android.itelmobile.ui.test.NavigationListener;
import com.dorrovia.android.itelmobile.user.UserProfile;
import com.dorrovia.android.itelmobile.user.UserProfileEvent;
import com.dorrovia.android.itelmobile.util.log.ItelLogger;
import com.dorrovia.android.itelmobile.utils.UIUtils;
import com.dorrovia.android.itelmobile.widget.AlertDialogFragment;
import com.dorrovia.android.itelmobile.widget.OnSwipeGestureListener;
import com.dorrovia.android.itelmobile.widget.ProgressDialogFragment;

import java.util.HashSet;
import java.util.Set;

@SuppressLint("Registered")
public class ItelActivity extends ActionBarActivity implements UserProfile.UserProfileEventListener, ItelConnectivityManager.ConnectivityChangeListener {

	protected static final ItelLogger log = ItelLogger.getLogger();
	private static final String NAMESPACE = ItelActivity.class.getName();
	/**
	 * Bundle keys are prefixed with the class name so they do not collide with keys that
	 * subclasses or the framework put in the same bundle.
	 */
	private static final String EXTRA_VIEW_NOTIFICATION = NAMESPACE.concat(".EXTRA_VIEW_NOTIFICATION");
	private static final String EXTRA_NOTIFICATION_MESSAGE = NAMESPACE.concat(".EXTRA_NOTIFICATION_MESSAGE");

	/**
	 * Pending push notification, set together with viewNotification by the push receiver and
	 * cleared together when the notification dialog returns result code 2.
	 */
	private PushMessage pushMessage;
	private boolean viewNotification;
	private GestureDetector swipeGestureDetector;
	/**
	 * Last connectivity dialog shown, kept so the next connectivity change can dismiss it before
	 * adding a new one.
	 */
	private DialogFragment connectivityChangeDialog;
	/**
	 * Created on first use by getResultReceiver and released in onStop only when the activity is
	 * finishing.
	 */
	private ItelResultReceiver resultReceiver = null;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// State is saved only while a notification is pending, so onCreate can use the presence of
		// EXTRA_VIEW_NOTIFICATION to decide whether to restore.
		if (viewNotification && pushMessage != null) {
			outState.putBoolean(EXTRA_VIEW_NOTIFICATION, viewNotification);
			outState.putParcelable(EXTRA_NOTIFICATION_MESSAGE, pushMessage);
		}
		super.onSaveInstanceState(outState);
	}

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores both pending-notification fields only when the saved bundle holds the key
		// written by onSaveInstanceState.
		if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_VIEW_NOTIFICATION)) {
			viewNotification = savedInstanceState.getBoolean(EXTRA_VIEW_NOTIFICATION);
			pushMessage = savedInstanceState.getParcelable(EXTRA_NOTIFICATION_MESSAGE);
		}
		// A right swipe maps to the left navigation hook and a left swipe to the right one. Both
		// pass through shouldProcessNavigationGestures again when the swipe is recognised.
		swipeGestureDetector = new GestureDetector(this, new OnSwipeGestureListener(this) {

			@Override
			public void onSwipeRight() {
				log.d("onSwipeRight");
				if (shouldProcessNavigationGestures()) {
					onLeftNavigationGesture();
				}
			}

			@Override
			public void onSwipeLeft() {
				log.d("onSwipeLeft");
				if (shouldProcessNavigationGestures()) {
					onRightNavigationGesture();
				}
			}
		});
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector only watches the events. super still dispatches every event, so child views
		// keep receiving touches even when a swipe is recognised.
		if (shouldProcessNavigationGestures()) {
			swipeGestureDetector.onTouchEvent(ev);
		}
		return super.dispatchTouchEvent(ev);
	}

	protected void onLeftNavigationGesture() {

	}
	protected void onRightNavigationGesture() {

	}
	/**
	 * Off by default, so swipe detection and both navigation hooks stay inactive unless a subclass
	 * returns true.
	 */
	protected boolean shouldProcessNavigationGestures() {
		return false;
	}

	@Override
	protected void onStop() {
		ItelApplication.getUserProfile().removeEventListener(this);
		// While the activity is only stopped and not finishing, the receiver keeps its listener,
		// so command results arriving in the background still reach this activity.
		if (resultReceiver != null && isFinishing()) {
			resultReceiver.detachResultListener();
			resultReceiver = null;
		}
		ItelApplication.getConnectivityManager().removeConnectivityChangeListener(this);
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
		ItelApplication.getUserProfile().addEventListener(this);
		ItelApplication.getConnectivityManager().addConnectivityChangeListener(this);
	}

	@Override
	protected void onPause() {
		hideSoftKeyboard();
		// Each receiver unregistered here was registered in onResume. Keeping the two methods
		// paired matters because unregisterReceiver throws for a receiver that is not registered.
		unregisterReceiver(syncServiceReceiver);
		unregisterReceiver(gcmReceiver);
		ItelApplication.getClaimController().removeEventListener(claimControllerEventListener);
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(syncServiceReceiver, new SyncServiceIntentFilter());
		registerGcmReceiver();
		ItelApplication.getClaimController().addEventListener(claimControllerEventListener);
	}

	private void registerGcmReceiver() {
		// Priority 2 lets this receiver see the ordered push broadcast before lower-priority
		// receivers, which is what lets abortBroadcast below stop them.
		IntentFilter filter = new IntentFilter("com.google.android.c2dm.intent.RECEIVE");
		filter.setPriority(2);
		filter.addCategory("com.dorrovia.android.itelmobile");
		registerReceiver(gcmReceiver, filter, "com.google.android.c2dm.permission.SEND", null);
	}

	protected void onClaimControllerEvent(ClaimControllerEvent event) {

	}

	public long getLoggedInUserId() {
		// Reads the id from preferences on every call, with no caching in the activity.
		ItelPreferences prefs = new ItelPreferences(this);
		return prefs.getLoggedInUserId();
	}


	/**
	 * Keys and values are parallel lists that share indexes. With keys [A, B] and values [x, y],
	 * getKeyPosition("B") gives 1, and getValueByKeyPosition(1) then gives "y".
	 */
	protected int getKeyPosition(String key, DictionaryData data) {
		return data.getDictionaryKeys().indexOf(key);
	}

	/**
	 * An unknown key gives position -1 from indexOf, and the guard turns that into null instead of
	 * an index exception.
	 */
	protected String getValueByKeyPosition(int keyPosition, DictionaryData data) {
		return (keyPosition > -1) ? data.getDictionaryValues().get(keyPosition) : null;
	}

	/**
	 * The position is expected to come from the values list and is used to index the keys list, so
	 * it relies on both lists staying aligned.
	 */
	protected String getKeyByValuePosition(int valuePosition, DictionaryData data) {
		return (valuePosition > -1) ? data.getDictionaryKeys().get(valuePosition) : null;
	}

	protected final <T extends NetworkCommand> void startCommand(T command) {
		// Uses the application context so the running command does not hold on to this activity.
		command.start(getApplicationContext(), getNetworkCommandConfig());
	}

	protected NetworkCommandConfig getNetworkCommandConfig() {
		ItelPreferences prefs = new ItelPreferences(this);
		String appToken = prefs.getItelClientAppToken();
		// Each command gets a fresh config that carries the app token currently stored in
		// preferences and the shared result receiver.
		NetworkCommandConfig config = new NetworkCommandConfig(getResultReceiver(), false);
		config.setAppToken(appToken);
		return config;
	}

	protected ItelResultReceiver getResultReceiver() {
		// Created lazily and then reused, so every command started from this activity reports to
		// the same receiver and listener.
		if (resultReceiver == null) {
			resultReceiver = new ItelResultReceiver();
			resultReceiver.setResultListener(resultListener, true);
		}
		return resultReceiver;
	}

	protected boolean isReadOnlyMode() {
		// Read-only whenever the claim controller's current test is not editable.
		return !ItelApplication.getClaimController().getCurrentTest().isEditable();
	}

	/**
	 * Default hook for command results that ignores them. Subclasses override it, and the boolean
	 * it returns is not used by the forwarding listener.
	 */
	protected boolean onReceiveResult(int resultCode, int tagId, Bundle resultData) {
		return false;
	}

	protected static final int getTagId(Class<?> tag) {
		// Uses the class's fully qualified name as the tag string, so two calls with the same
		// class give the same id.
		return getTagId(tag.getName());
	}

	protected static final int getTagId(String tag) {
		return ItelResultReceiver.getIdForTag(tag);
	}

	protected void showAlertDialog(int titleResId, int messageResId) {
		showAlertDialog(titleResId, messageResId, null);
	}

	protected void showAlertDialog(int titleResId, int messageResId, ResultReceiver resultReceiver) {
		AlertDialogFragment alertDialog = AlertDialogFragment.newInstance(this, titleResId, messageResId, resultReceiver);
		// show() commits normally, which the support library rejects after the state has been
		// saved. The string/dismiss-listener variant below instead commits with state loss
		// allowed.
		alertDialog.show(getSupportFragmentManager(), AlertDialogFragment.TAG);
	}

	protected void showAlertDialog(String title, String message, DialogInterface.OnDismissListener dismissListener) {
		// Committing with state loss allowed lets this variant run after onSaveInstanceState, for
		// example from a late callback.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		AlertDialogFragment alertDialog = AlertDialogFragment.newInstance(title, message, null, null, null);
		ft.add(alertDialog, AlertDialogFragment.TAG);
		ft.commitAllowingStateLoss();
	}

	protected void showAlertDialog(String title, String message, ResultReceiver resultReceiver) {
		AlertDialogFragment alertDialog = AlertDialogFragment.newInstance(title, message, null, null, resultReceiver);
		alertDialog.show(getSupportFragmentManager(), AlertDialogFragment.TAG);
	}

	protected void showAlertDialog(int titleResId,
								   int messageResId,
								   int positiveButtonTitleResId,
								   int negativeButtonTitleResId,
								   ResultReceiver resultReceiver) {
		AlertDialogFragment alertDialog = AlertDialogFragment
				.newInstance(getResources().getString(titleResId),
							getResources().getString(messageResId),
							getResources().getString(positiveButtonTitleResId),
							getResources().getString(negativeButtonTitleResId),
							resultReceiver);
		alertDialog.show(getSupportFragmentManager(), AlertDialogFragment.TAG);
	}

	protected void showAlertDialog(String title, String message, String positiveButtonTitle, String negativeButtonTitle, ResultReceiver resultReceiver) {
		AlertDialogFragment alertDialog = AlertDialogFragment.newInstance(title, message, positiveButtonTitle, negativeButtonTitle, resultReceiver);
		alertDialog.show(getSupportFragmentManager(), AlertDialogFragment.TAG);
	}

	protected void showAlertDialog(String title, String message) {
		showAlertDialog(title, message, (DialogInterface.OnDismissListener) null);
	}
	
	protected ProgressDialogFragment showProgress(int title, int message) {
		// Added under ProgressDialogFragment.TAG so hideProgress can find it again by that tag.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ProgressDialogFragment progressDialogFragment = ProgressDialogFragment.newInstance(title, message);
		ft.add(progressDialogFragment, ProgressDialogFragment.TAG);
		ft.commitAllowingStateLoss();
		return progressDialogFragment;
	}

	protected void showProgress(int title, int message, boolean cancelable, ProgressDialogFragment.ProgressDialogListener progressDialogListener) {
		ProgressDialogFragment progressDialogFragment = ProgressDialogFragment.newInstance(title, message,	cancelable, progressDialogListener);
		progressDialogFragment.show(getSupportFragmentManager(), ProgressDialogFragment.TAG);
	}

	protected void hideProgress() {
		// Does nothing when no fragment with the progress tag is attached.
		ProgressDialogFragment progressDialogFragment = (ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG);
		if (progressDialogFragment != null) {
			getSupportFragmentManager().beginTransaction().remove(progressDialogFragment).commitAllowingStateLoss();
		}
	}
	
	protected void hideSoftKeyboard() {
		// hide the softInputMode on screen transition
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View currentFocusView = getCurrentFocus();
		// The window token comes from the focused view, so nothing is hidden when no view has
		// focus.
		if (currentFocusView != null) {
			inputMethodManager.hideSoftInputFromWindow(currentFocusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	private final GcmBroadcastReceiver gcmReceiver = new GcmBroadcastReceiver() {
		// Ids of pushes already shown by this receiver instance, used to skip repeated deliveries
		// of the same push.
		private Set<String> checkSet = new HashSet<>();

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null && action.equals("com.google.android.c2dm.intent.RECEIVE")) {
				String pushId = intent.getStringExtra("PushGUID");
				log.d("Push id " + pushId);
				if (!checkSet.contains(pushId)) {
					Answers.getInstance().logCustom(new CustomEvent("Push Received")
							.putCustomAttribute("Push Count", 1));
					// Stops lower-priority receivers from also handling this push while the
					// activity is in the foreground.
					abortBroadcast();
					log.d("GCM receive message in foreground (hash " + hashCode() + ") ");
					String push = intent.getStringExtra("alert");
					String testId = intent.getStringExtra("SampleId");
					String pushType = intent.getStringExtra("PushType");
					// The push carries the server's sample id. The pending notification stores the
					// local test id returned by the lookup.
					SampleTest test = SampleTest.loadBySampleTestId(ItelApplication.getItelApplication(), testId);
					if (test != null) {
						pushMessage = new PushMessage(push, pushType, test.getId());
						viewNotification = true;
						// The push id is recorded only when the test is found, so a push whose
						// sample is not yet stored locally can still be handled on a later
						// delivery.
						checkSet.add(pushId);
						if (viewNotification && pushMessage != null) {
							showNotificationDialog();
						}
					} else {
						log.e("Test " + testId + "wasn't found");
					}
				}
			}
		}
	};

	private final ItelResultReceiver.ResultListener resultListener = new ItelResultReceiver.ResultListener() {
		@Override
		public void onReceiveResult(int resultCode, int id, Bundle resultData) {
			// Forwards every command result to the activity's overridable onReceiveResult.
			ItelActivity.this.onReceiveResult(resultCode, id, resultData);
		}
	};

	private final ClaimController.ClaimControllerEventListener claimControllerEventListener = new ClaimController.ClaimControllerEventListener() {

		@Override
		public void onClaimControllerEvent(ClaimControllerEvent event) {
			ItelActivity.this.onClaimControllerEvent(event);
		}
	};

	private final SyncServiceBroadcastReceiver syncServiceReceiver = new SyncServiceBroadcastReceiver() {

		@Override
		protected void onSubmitFinished(Bundle resultData) {
			ItelActivity.this.onSubmitFinished(resultData);
		}

		@Override
		protected void onSyncFinished(Bundle resultData) {
			ItelActivity.this.onSyncFinished(resultData);
		}
	};

	@Override
	public void onUserProfileEvent(UserProfileEvent event) {
		// Every other profile event is ignored here.
		if (event.code == UserProfileEvent.EVENT_LOGOUT) {
			HomeActivity.logout(this);
		}
	}

	protected void onSyncFinished(Bundle resultData) {

	}

	protected void onSubmitFinished(Bundle resultData) {

	}

	private void showNotificationDialog() {
		String positiveButtonTitle = "View";
		// The button label follows the push type: "Questions" gives "View questions", "Reports"
		// gives "View report", and any other type keeps "View".
		if ("Questions".equals(pushMessage.getPushType())) {
			positiveButtonTitle = "View questions";
		} else if ("Reports".equals(pushMessage.getPushType())) {
			positiveButtonTitle = "View report";
		}
		showAlertDialog("New Notification", pushMessage.getMessage(), positiveButtonTitle, "Cancel", new ResultReceiver(new Handler()) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				// Code 1 opens the target screen and leaves the pending notification in place.
				// Code 2 clears it. Any other code changes nothing.
				switch (resultCode) {
					case 1:
						handleMessage(pushMessage.getPushType(), pushMessage.getTestId());
						break;
					case 2:
						viewNotification = false;
						pushMessage = null;
						break;
				}
			}
		});
	}

	protected void handleMessage(String pushType, long sampleId) {
		// Push types other than "Questions" and "Reports" start no activity.
		if ("Questions".equals(pushType)) {
			startActivity(HomeActivity.startQuestionFromNotificationDialogIntent(this, sampleId));
		} else if ("Reports".equals(pushType)) {
			startActivity(HomeActivity.startReportFromNotificationDialogIntent(this, sampleId));
		}
	}

	protected int getInterfaceOrientation() {
		return UIUtils.getInterfaceOrientation(this);
	}

	protected boolean isInterfaceOrientationPortrait() {
		// Both orientation checks can be false when the helper returns a value that is neither
		// portrait nor landscape.
		return getInterfaceOrientation() == Configuration.ORIENTATION_PORTRAIT;
	}

	protected boolean isInterfaceOrientationLandscape() {
		return getInterfaceOrientation() == Configuration.ORIENTATION_LANDSCAPE;
	}

	public boolean isInternetConnectionAvailable() {
		return ItelApplication.getConnectivityManager().isInternetConnectionAvailable();
	}

	@Override
	public void onInternetConnectivityChange(boolean isInternetConnectionAvailable) {
		// Dismisses the previous connectivity dialog first, so at most one of them is tracked and
		// shown at a time.
		if (connectivityChangeDialog != null) {
			connectivityChangeDialog.dismissAllowingStateLoss();
		}
		if (isInternetConnectionAvailable) {
			connectivityChangeDialog = AlertDialogFragment.newInstance(getString(R.string.connectivity_change_title),
					getString(R.string.connectivity_change_connected_message));
		} else {
			connectivityChangeDialog = AlertDialogFragment.newInstance(getString(R.string.connectivity_change_title),
					getString(R.string.connectivity_change_not_connected_message));
		}
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// Added with no tag and with state loss allowed, so the change can be reported even when
		// the state has already been saved.
		ft.add(connectivityChangeDialog, null);
		ft.commitAllowingStateLoss();
	}

	protected final NavigationListener defaultNavigationListener = new NavigationListener() {

		@Override
		public void onNavigateRight() {

		}

		@Override
		public void onNavigateLeft() {
			// Left navigation closes the screen. Right navigation does nothing.
			finish();
		}
	};
}
