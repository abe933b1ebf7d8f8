/*
 * Base for claim-editing screens. It holds the current claim, header view, navigation panel and
 * panel title, which subclasses set during onCreate. It also provides helpers to wire the menu
 * drawer, a default navigation panel, text-change hooks and dictionary-backed combo boxes. The
 * claim is saved in onStop and the back button is routed to the navigation panel's left action, so
 * both the claim and a navigation listener must be in place before those events occur.
 */
package com.dorrovia.android.itelmobile.ui.claim;

import android.text.Editable;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.SpinnerAdapter;

import com.dorrovia.android.itelmobile.R;
import com.dorrovia.android.itelmobile.dict.DictionaryData;
import com.dorrovia.android.itelmobile.model.Claim;
import com.dorrovia.android.itelmobile.ui.ItelValidationActivity;
import com.dorrovia.android.itelmobile.ui.home.HeaderView;
import com.dorrovia.android.itelmobile.ui.test.NavigationListener;
import com.dorrovia.android.itelmobile.ui.test.NavigationPanel;
import com.dorrovia.android.itelmobile.widget.ComboBox;
import com.dorrovia.android.itelmobile.widget.ComboBoxAdapter;
import com.dorrovia.android.itelmobile.widget.TextWatcherAdapter;

public abstract class BaseClaimActivity extends ItelValidationActivity {
    private NavigationPanel navigationPanel;
    private HeaderView headerView;
    private String panelTitle;
    private Claim currentClaim;

    @Override
    public void onStop() {
        // saveOnlySelfAsync runs before super.onStop. The subclass must have set currentClaim by
        // this point.
        currentClaim.saveOnlySelfAsync();
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Back doesn't finish by default; it runs the installed listener's left action. That is
        // finish in the default panel, or revalidation in AdjusterActivity's validation mode.
        navigationPanel.getNavigationListener().onNavigateLeft();
    }

    public String getPanelTitle() {
        return panelTitle;
    }

    public void setPanelTitle(String panelTitle) {
        this.panelTitle = panelTitle;
    }

    public NavigationPanel getNavigationPanel() {
        return navigationPanel;
    }

    public void setNavigationPanel(NavigationPanel navigationPanel) {
        this.navigationPanel = navigationPanel;
    }

    public HeaderView getHeaderView() {
        return headerView;
    }

    public void setHeaderView(HeaderView headerView) {
        this.headerView = headerView;
    }

    public Claim getCurrentClaim() {
        return currentClaim;
    }

    public void setCurrentClaim(Claim currentClaim) {
        this.currentClaim = currentClaim;
    }

    protected void initMenuDrawer() {
        // initDrawer has to run before getDrawerList, whose list then receives the drawer adapter.
        initDrawer();
        getDrawerList().setAdapter(getDrawerListAdapter());
    }

    protected void setUpDefaultHeaderView() {
        initMenuDrawer();

        // In the default header, the left button is hidden and the right button opens the menu
        // drawer.
        headerView.setLeftButtonVisible(false);
        headerView.setOnRightActionButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDrawerLayout().openDrawer(getDrawerList());
            }
        });
    }

    /**
     * Sets up the default panel: left closes the screen with a swipe animation, and the right
     * button is hidden and does nothing.
     */
    protected void setUpNavigationPanel(String title) {
        navigationPanel.setTitle(title);
        navigationPanel.setRightButtonVisible(false);

        navigationPanel.setNavigationListener(new NavigationListener() {
            @Override
            public void onNavigateLeft() {
                finish();
                overridePendingTransition(R.anim.swipe_in_left, R.anim.swipe_out_right);
            }

            @Override
            public void onNavigateRight() {

            }
        });
    }

    /**
     * Forwards each completed text change to onClaimTextChanged with the edited field, so
     * subclasses override that hook instead of adding their own watchers.
     */
    protected void watchTextChanges(final EditText editText) {
        editText.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable editable) {
                onClaimTextChanged(editText);
            }
        });
    }

    protected void onClaimTextChanged(EditText editText) {
    }

    /**
     * Wraps the dictionary values in a ComboBoxAdapter with a nothing-selected layout, then
     * selects the position that getKeyPosition returns for text.
     */
    protected void setUpComboBox(ComboBox comboBoxView, DictionaryData dictionaryData, String text) {
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, dictionaryData.getDictionaryValues());

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        SpinnerAdapter mAdapter = new ComboBoxAdapter(dataAdapter, R.layout.combobox_nothing_selected, BaseClaimActivity.this);
        comboBoxView.setAdapter(mAdapter);

        int position = getKeyPosition(text, dictionaryData);
        comboBoxView.setComboBoxSelection(position);
    }
}
