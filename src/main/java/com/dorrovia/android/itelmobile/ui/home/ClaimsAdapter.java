/*
 * Binds a claims cursor to a list, one ClaimView per row. newView inflates the row once and caches
 * its ClaimView in a holder stored as the row's tag. bindView, called on every reuse, reads the
 * row's "_id" column and hands it to setClaimId, which reloads and redraws that claim.
 */
package com.dorrovia.android.itelmobile.ui.home;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorrovia.android.itelmobile.R;

class ClaimsAdapter extends CursorAdapter
{
	private final HomeActivity mHomeActivity;
	private final ClaimView.OnSampleTestClickedListener mOnSampleTestClickedListener;

	public ClaimsAdapter(HomeActivity homeActivity, Context context, Cursor c, ClaimView.OnSampleTestClickedListener onSampleTestClickedListener)
	{
		// Flag 0 requests neither of CursorAdapter's automatic requery or content observer
		// behaviours.
		super(context, c, 0);
		mOnSampleTestClickedListener = onSampleTestClickedListener;
		mHomeActivity = homeActivity;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor)
	{
		ViewHolder vh = (ViewHolder)view.getTag();
		// The cursor must expose an "_id" column for the claim id to be read.
		long claimId = cursor.getLong(cursor.getColumnIndex("_id"));
		vh.claimView.setClaimId(claimId);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		View v = LayoutInflater.from(context).inflate(R.layout.home_claim_list_item, parent, false);
		ViewHolder vh = new ViewHolder();
		vh.claimView = (ClaimView)v.findViewById(R.id.home_claim_list_item_claim_view);
		// The listener is set once per inflated row, so recycled rows keep it across rebinds.
		vh.claimView.setOnSampleTestClickedListener(this.mOnSampleTestClickedListener);
		v.setTag(vh);
		return v;
	}

	private class ViewHolder
	{
		ClaimView claimView;
	}
}
