/*
 * Exposes one custom permission name as a string constant.
 */
package com.dorrovia.android.itelmobile;

public final class Manifest {
    public static final class permission {
        /**
         * The name is prefixed with the app's package.
         */
        public static final String C2D_MESSAGE="com.dorrovia.android.itelmobile.permission.C2D_MESSAGE";
    }
}
