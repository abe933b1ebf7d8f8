/*
 * Reformats a phone number field as the user types, turning its characters into the pattern (123)
 * 456-7890. afterTextChanged strips separators from the watched EditText's text, rebuilds the
 * formatted string and writes it back into the Editable.
 */
package com.dorrovia.android.itelmobile.widget;

import android.text.Editable;
import android.widget.EditText;

public class PhoneNumberFormattingTextWatcher extends TextWatcherAdapter {

  private final EditText phoneNumberEditText;

  /**
   * Set while afterTextChanged rewrites the text, because clear and append fire afterTextChanged
   * again. The nested call returns at once instead of recursing.
   */
  private boolean isFormatting = false;

  public PhoneNumberFormattingTextWatcher(EditText phoneNumberEditText) {
    this.phoneNumberEditText = phoneNumberEditText;
  }

  @Override
  public void afterTextChanged(Editable s) {
    if (isFormatting) {
      return;
    }
    isFormatting = true;

    EditText editText = phoneNumberEditText;
    if (editText == null) {
      throw new IllegalStateException("Watching EditText can't be null");
    }

    // Reads from the watched EditText, not from s.
    String unformattedPhoneNumber = getUnformattedPhoneNumber(editText.getText().toString());
    String formattedPhoneNmber = formatPhoneNumber(unformattedPhoneNumber);

    s.clear();
    s.append(formattedPhoneNmber);

    isFormatting = false;
  }

  private String getUnformattedPhoneNumber(String editTextString) {
    // Removes only dashes, spaces and parentheses; any other character passes through.
    String unformattedPhoneNumber = editTextString.replace("-", "");
    unformattedPhoneNumber = unformattedPhoneNumber.replace(" ", "");
    unformattedPhoneNumber = unformattedPhoneNumber.replace("(", "");
    unformattedPhoneNumber = unformattedPhoneNumber.replace(")", "");

    return unformattedPhoneNumber;
  }

  private String formatPhoneNumber(String unformattedPhoneNumber) {
    String formattedPhoneNumber;

    // Three or fewer characters come back unchanged, four to six give the form "(123) 45", and
    // seven or more add the dash.
    if (unformattedPhoneNumber.length() > 3) {
      StringBuilder builder = new StringBuilder();

      builder.append("(");
      builder.append(unformattedPhoneNumber.substring(0, 3));
      builder.append(")");

      if (unformattedPhoneNumber.length() <= 6) {
        builder.append(" ");
        builder.append(unformattedPhoneNumber.substring(3));
      } else {
        builder.append(" ");
        builder.append(unformattedPhoneNumber.substring(3, 6));
        builder.append("-");
        builder.append(unformattedPhoneNumber.substring(6));
        // Caps the result at 14 characters, which is room for ten characters of number:
        // "12345678901" builds "(123) 456-78901" (15 characters) and is cut to "(123) 456-7890".
        if (builder.toString().length() > 14) {
          formattedPhoneNumber = builder.toString().substring(0, 14);
          return formattedPhoneNumber;
        }
      }

      formattedPhoneNumber = builder.toString();
    } else {
      formattedPhoneNumber = unformattedPhoneNumber;
    }

    return formattedPhoneNumber;
  }

}
