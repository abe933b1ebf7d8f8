package com.dorrovia.android.itelmobile.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An EditText that refuses cut, copy and paste once disableCopyAndPaste has been called.
 */
public class SafeEditText extends EditText {

    private boolean copyAndPasteDisabled;

    public SafeEditText(Context context) {
        super(context);
    }

    public SafeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SafeEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void disableCopyAndPaste() {
        copyAndPasteDisabled = true;
    }

    /**
     * The selection menu, the paste popup and keyboard shortcuts all come through here.
     */
    @Override
    public boolean onTextContextMenuItem(int id) {
        if (copyAndPasteDisabled
                && (id == android.R.id.cut || id == android.R.id.copy || id == android.R.id.paste
                        || id == android.R.id.pasteAsPlainText)) {
            return false;
        }
        return super.onTextContextMenuItem(id);
    }
}
