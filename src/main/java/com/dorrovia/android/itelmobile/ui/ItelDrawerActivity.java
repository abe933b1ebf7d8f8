/*
 * Base drawer activity: it builds the navigation menu for the current claim and handles clicks on
 * it. getDrawerListAdapter fills menuItems, samples and childTitleList, and the listeners set up
 * in initDrawer index into those same lists, so the adapter must be built before the drawer is
 * used. After a test is deleted, reloadDrawer brings the child lists back into step. Menu choices
 * close the drawer, then either start another activity (skipping one of this activity's own class)
 * or call the claim controller, whose events return through onClaimControllerEvent to open a new
 * test or a screen. onStart and result code 21 log the user out.
 */
package com.dorrovia.android.itelmobile.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ExpandableListView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.dorrovia.android.itelmobile.ItelApplication;
import com.dorrovia.android.itelmobile.R;
import com.dorrovia.android.itelmobile.claim.ClaimControllerEvent;
import com.dorrovia.android.itelmobile.dict.DictionaryData;
import com.dorrovia.android.itelmobile.metadata.Screen;
import com.dorrovia.android.itelmobile.model.Claim;
import com.dorrovia.android.itelmobile.model.SampleTest;
import com.dorrovia.android.itelmobile.ui.home.HomeActivity;
import com.dorrovia.android.itelmobile.ui.search.SearchActivity;
import com.dorrovia.android.itelmobile.ui.settings.SettingsActivity;
import com.dorrovia.android.itelmobile.ui.test.ScreenActivity;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("Registered")
public class ItelDrawerActivity extends ItelActivity {
    /**
     * One Handler is shared by the ResultReceivers of both delete dialogs, which deliver their
     * results through it.
     */
    private static final Handler uiHandler = new Handler();
    
    /**
     * Child titles of the current-claim group. "Add New Test" is always last, and each earlier
     * entry matches the sample at the same index in samples.
     */
    private List<String> childTitleList;
    private List<ItelMenuItem> menuItems;
    private List<SampleTest> samples;
    protected MenuExpandableListAdapter adapter;

    private CharSequence drawerTitle;
    private DrawerLayout drawerLayout;
    private ExpandableListView drawerList;

    @Override
    protected void onStart() {
        super.onStart();
        // The check runs on every start, not only on creation, so an activity that returns with a
        // logged-out profile enters the logout flow and closes.
        if (!ItelApplication.getUserProfile().isLoggedIn()) {
            HomeActivity.logout(this);
            finish();
        }
    }

    @Override
    protected boolean shouldProcessNavigationGestures() {
        // Subclasses add their own condition on top of this one, as ItelValidationActivity does.
        return !drawerLayout.isDrawerOpen(drawerList);
    }

    /**
     * Call this after the layout that holds menu_drawer_layout and menu_list_view has been set,
     * because both views are looked up here. The listeners read menuItems, samples and
     * childTitleList, which getDrawerListAdapter fills.
     */
    protected void initDrawer() {
        drawerTitle = getTitle();
        drawerLayout = (DrawerLayout) findViewById(R.id.menu_drawer_layout);
        drawerList = (ExpandableListView) findViewById(R.id.menu_list_view);

        drawerLayout.setDrawerShadow(R.drawable.menu_left_arrow, Gravity.START);
        // In locked-closed mode the user cannot swipe the drawer open; only code can open it.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        drawerList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
                    long id) {
                // groupPosition indexes menuItems directly, so the order built in
                // getDrawerListAdapter is the group order. Example: with a current claim, position
                // 3 is Delete Current Claim; without one, position 2 is Find Claims.
                MenuAction action =
                        menuItems.get(groupPosition).getMenuAction();
                switch (action) {
                    case HOME:
                        drawerLayout.closeDrawer(drawerList);
                        if (shouldStartActivity(HomeActivity.class)) {
                            HomeActivity.start(ItelDrawerActivity.this);
                        }
                        break;

                    case SEARCH:
                        drawerLayout.closeDrawer(drawerList);
                        if (shouldStartActivity(SearchActivity.class)) {
                            SearchActivity.start(ItelDrawerActivity.this, false);
                        }
                        break;

                    case SETTINGS:
                        drawerLayout.closeDrawer(drawerList);
                        if (shouldStartActivity(SettingsActivity.class)) {
                            SettingsActivity.start(ItelDrawerActivity.this);
                        }
                        break;

                    case LOGOFF:
                        drawerLayout.closeDrawer(drawerList);
                        ItelApplication.getUserProfile().logoutByUser();
                        break;

                    case NEW_TEST:
                        drawerLayout.closeDrawer(drawerList);
                        ItelApplication.getClaimController().beginNewTestForNewClaim();
                        break;

                    case DELETE_CLAIM:
                        drawerLayout.closeDrawer(drawerList);
                        deleteCurrentClaim();
                        break;

                    case DELETE_TEST:
                        drawerLayout.closeDrawer(drawerList);
                        deleteCurrentTest();
                        break;
                    // The current-claim group has no action of its own; its tests are shown as its
                    // children.
                    case CURRENT_CLAIM:
                        break;
                }
                // Returning false leaves the click unconsumed, so ExpandableListView still applies
                // its default expand or collapse to the group.
                return false;
            }
        });

        drawerList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                    int childPosition, long id) {
                drawerLayout.closeDrawer(drawerList);
                // The last child is "Add New Test"; every other position maps to the sample at the
                // same index. Example: with three samples there are four titles, so position 3
                // begins a new test and positions 0 to 2 select samples 0 to 2.
                if (childPosition == childTitleList.size() - 1) {
                    ItelApplication.getClaimController().beginNewTestForCurrentClaim();
                } else {
                    SampleTest selectedSampleTest = samples.get(childPosition);
                    ItelApplication.getClaimController()
                            .setCurrentTest(selectedSampleTest.getId());
                }
                return false;
            }
        });
    }

    @Override
    protected boolean onReceiveResult(int resultCode, int tagId,
            Bundle resultData) {
        // Returns true only for code 21, marking that result as handled here; every other code
        // returns false.
        boolean ret = true;

        switch (resultCode) {
            case 21:
                //simply log out the user when session is expired
                log.d("Token has expired. Logging out...");
                hideProgress();
                ItelApplication.getUserProfile().logout();
                break;

            default:
                ret = false;
                break;
        }

        return ret;
    }

    @Override
    protected void onClaimControllerEvent(ClaimControllerEvent event) {
        log.d("ClaimControllerEvent:" + event);

        Screen landingScreen = null;

        switch (event.code) {
            case ClaimControllerEvent.EVENT_START_TEST_FOR_CURRENT_CLAIM:
                HomeActivity.onStartNewTest(this, false);
                break;

            case ClaimControllerEvent.EVENT_START_TEST_FOR_NEW_CLAIM:
                HomeActivity.onStartNewTest(this, true);
                break;

            // Claim was downloaded and is ready to be displayed.
            case ClaimControllerEvent.EVENT_SET_CURRENT_TEST:
                landingScreen = ItelApplication.getClaimController().getSampleMetadataController().getLandingScreen();
                // Once the screen activity has been started, this activity finishes so it does not
                // stay underneath.
                navigateToScreen(landingScreen);
                finish();

                break;

            default:
                break;
        }
    }

    /**
     * ScreenActivity learns which screen to show only from its id under EXTRA_SCREEN_ID; the
     * Bundle is sized for that one entry.
     */
    protected void navigateToScreen(Screen screen) {
        Bundle extras = new Bundle(1);
        extras.putString(ScreenActivity.EXTRA_SCREEN_ID, screen.getScreenId());
        HomeActivity.startActivity(this, ScreenActivity.class, extras);
    }

    /**
     * The claim is deleted only when the dialog reports result code 1; any other code leaves it
     * alone. After deletion the user is sent to HomeActivity, unless this activity already is one.
     */
    private void deleteCurrentClaim() {
        showAlertDialog(R.string.activity_drawer_delete_dialog_title,
                R.string.activity_drawer_delete_claim_dialog_message,
                R.string.activity_drawer_delete_dialog_button_delete,
                R.string.activity_drawer_delete_dialog_button_cancel,
                new ResultReceiver(uiHandler) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                switch (resultCode) {
                    case 1:
                        Answers.getInstance().logCustom(new CustomEvent("Submission")
                                .putCustomAttribute("ClaimDeleted", 1));
                        ItelApplication.getClaimController().deleteCurrentClaim();
                        if (shouldStartActivity(HomeActivity.class)) {
                            HomeActivity.start(ItelDrawerActivity.this);
                        }

                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * reloadDrawer reads the current claim and runs right after the deletion, so the drawer's
     * titles and samples match the claim before HomeActivity may start. Only result code 1
     * deletes.
     */
    private void deleteCurrentTest() {
        showAlertDialog(R.string.activity_drawer_delete_dialog_title,
                R.string.activity_drawer_delete_test_dialog_message,
                R.string.activity_drawer_delete_dialog_button_delete,
                R.string.activity_drawer_delete_dialog_button_cancel,
                new ResultReceiver(uiHandler) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                switch (resultCode) {
                    case 1:
                        Answers.getInstance().logCustom(new CustomEvent("Submission")
                                .putCustomAttribute("TestDeleted", 1));
                        ItelApplication.getClaimController().deleteCurrentTest();
                        // update navigation drawer
                        reloadDrawer();
                        if (shouldStartActivity(HomeActivity.class)) {
                            HomeActivity.start(ItelDrawerActivity.this);
                        }

                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Returns false when this activity is already an instance of clazz or of a subclass of it, so
     * choosing the screen you are on only closes the drawer. Example: in SettingsActivity,
     * Settings does nothing more, while Home still starts HomeActivity.
     */
    protected <T extends ItelActivity> boolean shouldStartActivity(Class<T> clazz) {
        return !clazz.isInstance(this);
    }

    /**
     * Each call rebuilds menuItems and replaces the adapter field. With a current claim there are
     * eight groups (Home, New Test, the claim group, Delete Claim, Delete Test, Find, Settings,
     * Logoff); without one, the three claim items are left out and five remain.
     */
    protected MenuExpandableListAdapter getDrawerListAdapter() {
        menuItems = new ArrayList<>();

        menuItems.add(new ItelMenuItem("Home", MenuAction.HOME));
        menuItems.add(new ItelMenuItem("New Test for New or Other Clm.", MenuAction.NEW_TEST));
        Claim currentClaim = ItelApplication.getClaimController().getCurrentClaim();
        if (currentClaim != null) {
            // samples and childTitleList are assigned only when a claim exists; otherwise they
            // keep their earlier values.
            samples = currentClaim.getFilteredSampleTestsSortedByDate();

            // A null sample list gives a claim group whose only child is "Add New Test".
            childTitleList = new ArrayList<>();
            if (samples != null) {
                for (SampleTest sampleTest : samples) {
                    childTitleList.add(getSampleTitle(sampleTest));
                }
            }
            // add "Add New Test" label, as a menu item
            childTitleList.add("Add New Test");
            // Example: last name "Lee" gives "Lee Claim"; a null or empty name gives "Current
            // Claim".
            String insuredLastName = ItelApplication.getClaimController().getCurrentClaim().getInsuredLastName();
            final String currentClaimTitle =
                    TextUtils.isEmpty(insuredLastName)
                            ? "Current Claim"
                            : insuredLastName + " Claim";
            menuItems.add(new ItelMenuItem(currentClaimTitle, MenuAction.CURRENT_CLAIM,
                    childTitleList));
            menuItems.add(new ItelMenuItem("Delete Current Claim", MenuAction.DELETE_CLAIM));
            menuItems.add(new ItelMenuItem("Delete Current Test", MenuAction.DELETE_TEST));
        }
        menuItems.add(new ItelMenuItem("Find Claims, Tests, Reports", MenuAction.SEARCH));
        menuItems.add(new ItelMenuItem("Settings", MenuAction.SETTINGS));
        menuItems.add(new ItelMenuItem("Logoff", MenuAction.LOGOFF));

        adapter = new MenuExpandableListAdapter(this, menuItems);
        return adapter;
    }

    /**
     * This requires a current claim and an adapter already built by getDrawerListAdapter. It
     * refreshes the samples field from the current claim, reads titles from it and keeps
     * "Add New Test" last, as onChildClick expects.
     */
    protected void reloadDrawer() {
        List<String> newChildren = new ArrayList<>();
        samples = ItelApplication.getClaimController()
                .getCurrentClaim()
                .getFilteredSampleTestsSortedByDate();
        if (samples != null) {
            for (SampleTest sampleTest : samples) {
                newChildren.add(getSampleTitle(sampleTest));
            }
        }
        newChildren.add("Add New Test");
        // childTitleList is replaced before the adapter is notified, so the last-position check in
        // onChildClick uses the new size.
        childTitleList = newChildren;
        adapter.setClaimTests(newChildren);
        adapter.notifyDataSetChanged();
    }

    /**
     * Builds a label from the sample type, mapped through the "Mobile_SampleType" dictionary,
     * followed by the damaged area in parentheses. Example: a type that maps to "Drywall" with
     * area "Kitchen" gives "Drywall (Kitchen)". An empty type gives "Not specified", and the area
     * is then ignored even if it is set.
     */
    public String getSampleTitle(SampleTest sampleTest) {
        final String filteredSampleTestTitle;
        StringBuilder builder = new StringBuilder();

        if (!TextUtils.isEmpty(sampleTest.getSampleType())) {
            DictionaryData sampleTypeDate = ItelApplication.getDictionaryDataProvider()
                    .getDictionaryData("Mobile_SampleType");
            // indexOf returns -1 when the key is absent, and getValueByKeyPosition receives that
            // position unchanged.
            final String sampleTypeValue = getValueByKeyPosition(
                    sampleTypeDate.getDictionaryKeys().indexOf(
                            sampleTest.getSampleType()), sampleTypeDate);
            // A type key missing from the dictionary is shown as the raw key.
            builder.append(sampleTypeValue != null ? sampleTypeValue : sampleTest.getSampleType());
            final String whereDamageRoom =
                    sampleTest.getInputItemValueForKey("SampleAreaDamaged");
            if (!TextUtils.isEmpty(whereDamageRoom)) {
                builder.append(" (").append(whereDamageRoom).append(")");
            }
        }

        // The builder is also empty when the dictionary value is an empty string and no area is
        // set, which again gives "Not specified".
        if (TextUtils.isEmpty(builder.toString())) {
            filteredSampleTestTitle = "Not specified";
        } else {
            filteredSampleTestTitle = builder.toString();
        }
        return filteredSampleTestTitle;
    }

    /**
     * Both views are null until initDrawer has run.
     */
    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    public ExpandableListView getDrawerList() {
        return drawerList;
    }
}
