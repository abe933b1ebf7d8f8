/*
 * Disables long-click and copy/paste on every SafeEditText passed in, so users cannot copy their
 * contents or paste into them.
 */
package com.dorrovia.android.itelmobile.utils;

import com.dorrovia.android.itelmobile.widget.SafeEditText;

public class ClipboardUtils {
    private ClipboardUtils() {
    }

    public static void preventCopy(SafeEditText... editTexts) {
        for (SafeEditText currentEditText : editTexts) {
            currentEditText.setLongClickable(false);
            currentEditText.disableCopyAndPaste();
        }
    }
}
