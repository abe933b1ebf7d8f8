/*
 * Callback that reports a chosen date as separate year, month and day values.
 */
package com.dorrovia.android.itelmobile.ui.claim;

public interface DateChangeListener 
{
  void onDateChange(int year, int month, int day);
}
