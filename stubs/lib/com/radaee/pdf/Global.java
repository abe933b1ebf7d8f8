/*
 * Stand-in for the Radaee PDF library's Global, which no registry serves here: the library's
 * set-up and temporary-file clean-up. The Document stand-in needs no set-up and writes no
 * temporary files, so both do nothing.
 */
package com.radaee.pdf;

import android.content.Context;

public class Global {

    public static void Init(Context context) {
    }

    public static void RemoveTmp() {
    }
}
