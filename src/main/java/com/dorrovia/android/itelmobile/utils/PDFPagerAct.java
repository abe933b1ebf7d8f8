package com.dorrovia.android.itelmobile.utils;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.radaee.pdf.Document;

/**
 * Shows the open PDF document that the starting activity hands over in pre_doc. The document
 * stays open: its owner closes it once this activity returns. Without a document, for instance
 * after the process was restarted, the activity finishes at once.
 */
public class PDFPagerAct extends Activity {

    /**
     * Set by the caller just before it starts this activity; taken and cleared in onCreate.
     */
    public static Document pre_doc = null;

    private Document document;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        document = pre_doc;
        pre_doc = null;
        if (document == null) {
            finish();
            return;
        }
        // The page view of the PDF library isn't part of this build, so a plain view stands in.
        setContentView(new View(this));
    }
}
