/*
 * Stand-in for the pull-to-refresh library's ILoadingLayout, which no registry serves here: the
 * label shown while a list refreshes.
 */
package com.handmark.pulltorefresh.library;

public interface ILoadingLayout {

    void setLastUpdatedLabel(CharSequence label);
}
