/*
 * Holds a value from layout metadata that is never shown: isVisible always returns false and skips
 * the inherited restriction and condition checks.
 */
package com.dorrovia.android.itelmobile.metadata.layout;

import java.io.Serializable;

public class HiddenValueLayoutItem extends TopLevelLayoutItem implements Serializable {

    private static final long serialVersionUID = -488707349762439960L;

    private String value;

    public String getValue() {
        return value;
    }

    @Override
    public boolean isVisible() {
        return false;
    }
}
