/*
 * Receives the left and right button taps forwarded by NavigationPanel.
 */
package com.dorrovia.android.itelmobile.ui.test;

public interface NavigationListener {

	void onNavigateRight();
	void onNavigateLeft();

}
