/*
 * Holds the group row's title TextView, looked up once from the row view so it can be reused.
 */
package com.dorrovia.android.itelmobile.ui;

import android.view.View;
import android.widget.TextView;

import com.dorrovia.android.itelmobile.R;

final class GroupViewHolder {
	
	public final TextView groupTitle;

	public GroupViewHolder(View view) {
		groupTitle = (TextView) view.findViewById(R.id.menu_title_text_view);
	}

}
