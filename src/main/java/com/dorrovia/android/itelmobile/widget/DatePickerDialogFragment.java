/*
 * Shows a date picker dialog seeded with a given date, or today, and passes the chosen date to a
 * DateChangeListener, keeping the user from picking a day after today. newInstanse stores year,
 * month and day in the fragment arguments, and onCreateDialog reads them back and records today's
 * date as the upper bound. From Honeycomb on, the picker's own max date enforces that bound. On
 * older versions an overridden onDateChanged runs checkDate, checkMonth and checkDayOfMonth in
 * turn to clamp the picked values. onDateSet hands the final values to the listener.
 */
package com.dorrovia.android.itelmobile.widget;

import android.annotation.TargetApi;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import com.dorrovia.android.itelmobile.ui.claim.DateChangeListener;

import java.util.Calendar;
import java.util.Date;

public class DatePickerDialogFragment extends DialogFragment
    implements DatePickerDialog.OnDateSetListener {

  private static final String NAMESPACE = DatePickerDialogFragment.class.getName();

  public static final String FRAGMENT_TAG = NAMESPACE.concat("datePicker");
  private static final String ARG_YEAR = NAMESPACE.concat(".year");
  private static final String ARG_MONTH = NAMESPACE.concat(".month");
  private static final String ARG_DAY = NAMESPACE.concat(".day");

  /**
   * Set by newInstanse or setOnDateChangeListener. It is a plain field and not part of the
   * arguments, so only the instance it was set on holds it.
   */
  private DateChangeListener listener;
  /**
   * Today's day, month and year, filled in by onCreateDialog. The clamping checks compare against
   * these, so they must be set before the picker reports any change.
   */
  private int maxDay;
  private int maxMonth;
  private int maxYear;

  public static DatePickerDialogFragment newInstanse(Date date,
                                                     DateChangeListener dateChangeListener) {
    DatePickerDialogFragment dateFragment = new DatePickerDialogFragment();
    dateFragment.setOnDateChangeListener(dateChangeListener);
    Bundle dateArgs = new Bundle();
    Calendar calendar = Calendar.getInstance();
    if (date != null) {
      calendar.setTime(date);
    } else {
      calendar.setTime(new Date());
    }
    dateArgs.putInt(ARG_YEAR, calendar.get(Calendar.YEAR));
    // Calendar months are zero-based, and the same zero-based month goes to DatePickerDialog and
    // comes back in onDateSet.
    dateArgs.putInt(ARG_MONTH, calendar.get(Calendar.MONTH));
    dateArgs.putInt(ARG_DAY, calendar.get(Calendar.DAY_OF_MONTH));
    dateFragment.setArguments(dateArgs);
    return dateFragment;
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Use the current date as the default date in the picker
    final Calendar c = Calendar.getInstance();
    maxDay = c.get(Calendar.DAY_OF_MONTH);
    maxMonth = c.get(Calendar.MONTH);
    maxYear = c.get(Calendar.YEAR);

    int year = maxYear;
    int month = maxMonth;
    int day = maxDay;

    Bundle dateArgs = getArguments();
    if (dateArgs != null) {
      // Arguments built by newInstanse always hold all three keys; getInt gives 0 for a missing
      // key.
      year = dateArgs.getInt(ARG_YEAR);
      month = dateArgs.getInt(ARG_MONTH);
      day = dateArgs.getInt(ARG_DAY);
    }

    // Create a new instance of DatePickerDialog and return it
    DatePickerDialog dialog;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      dialog = new DatePickerDialog(getActivity(), this, year, month, day);

      Calendar currentDate = Calendar.getInstance();
      // Uses the current moment, so today is the last day that can be selected.
      dialog.getDatePicker().setMaxDate(currentDate.getTimeInMillis());
    } else {
      // DatePicker max date is only available from API level 11 (Honeycomb), so older
      // versions clamp dates after today by hand
      dialog = new DatePickerDialog(getActivity(), this, year, month, day) {
        @Override
        public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
          checkDate(view, monthOfYear, dayOfMonth, year);
        }
      };
    }

    return dialog;
  }

  public void setOnDateChangeListener(DateChangeListener listener) {
    this.listener = listener;
  }

  /**
   * Compares the year first: earlier years are kept as picked, and later years are pulled back to
   * maxYear with month and day unchanged. Only in the current year does the month need checking.
   */
  private void checkDate(final DatePicker view, int monthOfYear, int dayOfMonth, int year) {
    if (year < maxYear) {
      view.updateDate(year, monthOfYear, dayOfMonth);
    } else if (year == maxYear) {
      checkMonth(view, monthOfYear, dayOfMonth, year);
    } else if (year > maxYear) {
      view.updateDate(maxYear, monthOfYear, dayOfMonth);
    }
  }

  /**
   * Example with maxMonth 3: month 5 becomes 3 and keeps its day, month 3 goes on to the day
   * check, and month 1 is kept.
   */
  private void checkMonth(final DatePicker view, int monthOfYear, int dayOfMonth, int year) {
    if (monthOfYear < maxMonth) {
      view.updateDate(year, monthOfYear, dayOfMonth);
    } else if (monthOfYear == maxMonth) {
      checkDayOfMonth(view, monthOfYear, dayOfMonth, year);
    } else if (monthOfYear > maxMonth) {
      view.updateDate(year, maxMonth, dayOfMonth);
    }
  }

  /**
   * Example with maxDay 10: day 12 becomes 10, and day 10 or less is kept.
   */
  private void checkDayOfMonth(final DatePicker view, int monthOfYear, int dayOfMonth, int year) {
    if (dayOfMonth < maxDay || dayOfMonth == maxDay) {
      view.updateDate(year, monthOfYear, dayOfMonth);
    } else if (dayOfMonth > maxDay) {
      view.updateDate(year, monthOfYear, maxDay);
    }
  }

  @Override
  public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
    // With no listener set, the chosen date goes nowhere.
    if (listener != null) {
      listener.onDateChange(year, monthOfYear, dayOfMonth);
    }
  }
}
