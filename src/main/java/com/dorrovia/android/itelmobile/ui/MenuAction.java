/*
 * Names each drawer group; onGroupClick switches on it to choose the response.
 */
package com.dorrovia.android.itelmobile.ui;

enum MenuAction {
    HOME,
    NEW_TEST,
    CURRENT_CLAIM,
    DELETE_CLAIM,
    DELETE_TEST,
    SEARCH,
    SETTINGS,
    LOGOFF
}
