/*
 * Stand-in for the Radaee PDF library's RadaeePDFManager, which no registry serves here: it holds
 * no reader, so there is nothing to close when the app says it will close one.
 */
package com.radaee.util;

public class RadaeePDFManager {

    public void willCloseReader() {
    }
}
