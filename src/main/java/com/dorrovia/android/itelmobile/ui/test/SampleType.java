package com.dorrovia.android.itelmobile.ui.test;

/**
 * Defines the type of sample.
 */
enum SampleType {
	/**
	 * Package-private, so only classes in this package can use it.
	 */
	NONE,
	PAY,
	NOT_PAY
}
