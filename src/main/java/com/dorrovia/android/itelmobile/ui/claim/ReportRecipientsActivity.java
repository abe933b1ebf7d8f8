/*
 * Lists the current claim's additional report recipients by name and opens ReportRecipientActivity
 * for a tapped row or, outside read-only mode, for a newly added recipient. The list is rebuilt on
 * every onResume, so changes made on the detail screen show when the user comes back.
 * reportRecipientList is kept so that a row position indexes the same recipient whose title was
 * built at that position.
 */
package com.dorrovia.android.itelmobile.ui.claim;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dorrovia.android.itelmobile.ItelApplication;
import com.dorrovia.android.itelmobile.R;
import com.dorrovia.android.itelmobile.model.ReportRecipient;
import com.dorrovia.android.itelmobile.ui.ItelDrawerActivity;
import com.dorrovia.android.itelmobile.ui.home.HeaderView;
import com.dorrovia.android.itelmobile.ui.test.NavigationListener;
import com.dorrovia.android.itelmobile.ui.test.NavigationPanel;

import java.util.ArrayList;
import java.util.List;

public class ReportRecipientsActivity extends ItelDrawerActivity {

    private ListView recipientsListView;
    private ArrayAdapter<String> adapter;
    /**
     * Kept from the last reloadList so adapter positions map back to recipients; titles are added
     * in the same order.
     */
    private List<ReportRecipient> reportRecipientList;

    public static void start(Context context) {
        Intent intent = new Intent(context, ReportRecipientsActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        reloadList();
    }

    /**
     * A title is the last name, then a space and the first name: "Smith" and "Jo" give "Smith Jo".
     * With only a first name the result is " Jo" with a leading space, and with neither name it is
     * "No name". The builder is reused and emptied with setLength(0) after each title.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void reloadList() {
        reportRecipientList = ItelApplication.getClaimController().getCurrentClaim().getFilteredReportRecipients();
        List<String> recipientTitles = new ArrayList<>(reportRecipientList.size());
        final StringBuilder recipientTitleBuilder = new StringBuilder("");
        for (ReportRecipient currentReportRecipient : reportRecipientList) {
            String lastName = currentReportRecipient.getLastName();
            if (!TextUtils.isEmpty(lastName)) {
                recipientTitleBuilder.append(lastName);
            }
            String firstName = currentReportRecipient.getFirstName();
            if (!TextUtils.isEmpty(firstName)) {
                recipientTitleBuilder.append(" ").append(firstName);
            }
            if(recipientTitleBuilder.length() == 0){
                recipientTitleBuilder.append("No name");
            }
            recipientTitles.add(recipientTitleBuilder.toString());
            recipientTitleBuilder.setLength(0);
        }
        // ArrayAdapter.addAll exists only from Honeycomb, hence the per-item loop on older
        // versions; the annotation above keeps lint from flagging that guarded call.
        adapter.clear();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            adapter.addAll(recipientTitles);
        } else {
            for (String recipientTitle : recipientTitles) {
                adapter.add(recipientTitle);
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_additional_report_recipients);

        initDrawer();
        getDrawerList().setAdapter(getDrawerListAdapter());

        HeaderView headerView = (HeaderView) findViewById(R.id.activity_list_additional_report_recipients_header_view);
        headerView.setLeftButtonVisible(false);
        headerView.setOnRightActionButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDrawerLayout().openDrawer(getDrawerList());
            }
        });


        setUpNavigationPanel();

        recipientsListView = (ListView) findViewById(R.id.additional_report_recipients_list_view);
        recipientsListView.setOnItemClickListener(recipientClickListener);
        // Created empty here; onResume runs after onCreate and fills it, so reloadList does not
        // meet a null adapter.
        adapter = new ArrayAdapter<>(this, R.layout.additional_report_recipient_list_item, new ArrayList<String>());
        recipientsListView.setAdapter(adapter);
    }

    private void setUpNavigationPanel() {
        NavigationPanel navigationPanel = (NavigationPanel) findViewById(R.id.activity_list_additional_report_recipients_navigation_panel);
        navigationPanel.setTitle(R.string.activity_list_report_recipients_navigation_panel_title);
        // In read-only mode the add button is hidden and the default listener is used. Otherwise
        // right creates a recipient on the claim and opens it for editing, and left closes this
        // screen with a slide-back animation.
        if (isReadOnlyMode()) {
            navigationPanel.setNavigationListener(defaultNavigationListener);
            navigationPanel.setRightButtonVisible(false);
        } else {
            navigationPanel.setRightButtonImage(R.drawable.icon_add_new_recipient);
            navigationPanel.setNavigationListener(new NavigationListener() {
                @Override
                public void onNavigateLeft() {
                    finish();
                    overridePendingTransition(R.anim.swipe_in_left, R.anim.swipe_out_right);
                }

                @Override
                public void onNavigateRight() {
                    ReportRecipient reportRecipient = ItelApplication.getClaimController().getCurrentClaim().addReportRecipient();
                    ReportRecipientActivity.start(ReportRecipientsActivity.this, reportRecipient.getId());
                }
            });
        }
    }

    private final AdapterView.OnItemClickListener recipientClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position indexes reportRecipientList directly, relying on the adapter holding titles
            // in that list's order.
            ReportRecipientActivity.start(ReportRecipientsActivity.this, reportRecipientList.get(position).getId());
            overridePendingTransition(R.anim.swipe_in_right, R.anim.swipe_out_left);
        }
    };
}
