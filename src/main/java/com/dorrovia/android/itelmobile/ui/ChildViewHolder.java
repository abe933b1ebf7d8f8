/*
 * Holds the child row's title TextView, looked up once from the row view so it can be reused.
 */
package com.dorrovia.android.itelmobile.ui;

import android.view.View;
import android.widget.TextView;

import com.dorrovia.android.itelmobile.R;

final class ChildViewHolder {
	
	public final TextView childTitle;

	public ChildViewHolder(View view) {
		childTitle = (TextView) view.findViewById(R.id.menu_child_text_view);
	}

}
