/*
 * A bar with a title between left and right image buttons. The constructor inflates the layout
 * into the panel itself and sends each button tap to the registered NavigationListener. Callers
 * set the title, icons, visibility and listener after construction.
 */
package com.dorrovia.android.itelmobile.ui.test;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dorrovia.android.itelmobile.R;

/**
 * A common left/right navigable control with a title for "next-previous" navigable lists
 */
public class NavigationPanel extends FrameLayout {

	/**
	 * May be null; the null checks ignore taps made while no listener is set.
	 */
	private NavigationListener navigationListener;

	private TextView titleTextView;
	private ImageButton leftButton;
	private ImageButton rightButton;

	/**
	 * This is the constructor used when the panel is inflated from XML. Attaching the inflated
	 * layout to this panel is what lets the findViewById calls below find the child views.
	 */
	public NavigationPanel(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.navigation_panel, this);

		titleTextView = (TextView) findViewById(R.id.navigation_panel_title_text_view);

		leftButton = (ImageButton) findViewById(R.id.navigation_panel_left_button);
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (navigationListener != null) {
					navigationListener.onNavigateLeft();
				}
			}
		});

		rightButton = (ImageButton) findViewById(R.id.navigation_panel_right_button);
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (navigationListener != null) {
					navigationListener.onNavigateRight();
				}
			}
		});
	}

	public void setTitle(String title) {
		titleTextView.setText(title);
	}

	/**
	 * Resolves the string resource first, so an id that is not a string resource throws here.
	 */
	public void setTitle(int titleRes) {
		String title = getResources().getString(titleRes);
		titleTextView.setText(title);
	}

	public void setLeftButtonImage(int imgRes) {
		leftButton.setImageResource(imgRes);
	}

	public void setRightButtonImage(int imgRes) {
		rightButton.setImageResource(imgRes);
	}

	public void setNavigationListener(NavigationListener listener) {
		navigationListener = listener;
	}

	public NavigationListener getNavigationListener() {
		return navigationListener;
	}

	/**
	 * A hidden button uses INVISIBLE rather than GONE, so it keeps its space and the title does
	 * not shift.
	 */
	public void setLeftButtonVisible(boolean shown) {
		if (shown) {
			leftButton.setVisibility(View.VISIBLE);
		} else {
			leftButton.setVisibility(View.INVISIBLE);
		}
	}

	public void setRightButtonVisible(boolean shown) {
		if (shown) {
			rightButton.setVisibility(View.VISIBLE);
		} else {
			rightButton.setVisibility(View.INVISIBLE);
		}
	}
}
