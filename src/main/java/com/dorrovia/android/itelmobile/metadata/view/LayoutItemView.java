/*
 * Base frame for every view that renders one metadata layout item. setLayoutItem checks the item
 * type, stores the item, asks the subclass's buildLayoutItemView for a child view, sizes that
 * child through the width, height and margin hooks, and adds it to this frame. Read-only mode,
 * validation display and data reload follow a template pattern: final public methods keep the
 * shared state, then call hooks that subclasses can override. Nested item views are found by
 * walking direct children that are themselves LayoutItemViews, depth first. Subclasses report user
 * actions through one listener, passing an EVENT_ constant and optional data.
 */
package com.dorrovia.android.itelmobile.metadata.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.dorrovia.android.itelmobile.metadata.layout.InputLayoutItem;
import com.dorrovia.android.itelmobile.metadata.layout.LayoutItem;
import com.dorrovia.android.itelmobile.questions.Question;
import com.dorrovia.android.itelmobile.util.log.ItelLogger;
import com.dorrovia.android.itelmobile.validation.InputValidationIssue;

import java.util.LinkedList;
import java.util.List;

public abstract class LayoutItemView extends FrameLayout {

    /**
     * Event codes passed as the event argument of LayoutItemEventListener; listeners compare
     * against these constants, so each value must stay distinct.
     */
    public static final int EVENT_VALUE_CHANGED = 1;
    public static final int EVENT_NAVIGATE = 2;
    public static final int EVENT_BUTTON_CLICKED = 3;
    public static final int EVENT_SCAN_BARCODE = 4;
    public static final int EVENT_GET_PHOTO_FROM_GALLERY = 5;
    public static final int EVENT_NEW_PHOTO_FROM_CAMERA = 6;
    public static final int EVENT_PHOTO_SECTION_ADD_PHOTO = 7;
    public static final int EVENT_PHOTO_SECTION_REMOVE_PHOTO = 8;
    public static final int EVENT_PHOTO_SECTION_PREVIEW_PHOTO = 9;
    public static final int EVENT_SEARCH_STARTED = 10;
    public static final int EVENT_FIND_LOCATION_BY_ZIP = 91;
    protected static final ItelLogger log = ItelLogger.getLogger();
    /**
     * Written only by setReadonly, so it matches the last value handed to setupReadonlyMode.
     */
    private boolean isReadonly;
    protected LayoutItem layoutItem;
    protected LayoutItemEventListener eventListener;
    /**
     * Child built by buildLayoutItemView and owned by this frame; it is dropped whenever a
     * different item is set.
     */
    protected View view;

    protected LayoutItemView(Context context) {
        super(context);

        // The frame itself spans the parent width and wraps its height; the built child gets its
        // own params from getViewLayoutParams.
        LayoutParams params = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        setLayoutParams(params);
    }

    /**
     * Combines the size and margin hooks; with the defaults the child matches the frame width,
     * wraps its height and has zero margins.
     */
    protected LayoutParams getViewLayoutParams() {
        LayoutParams params = new LayoutParams(
                getViewWidth(),
                getViewHeight());

        params.topMargin = getTopMargin();
        params.bottomMargin = getBottomMargin();

        return params;
    }

    public final void setLayoutItem(LayoutItem layoutItem) {
        // Identity check: passing the same item again keeps the existing child, so nothing is
        // rebuilt.
        if (this.layoutItem != layoutItem) {
            // The old child is removed first so a rebuild never leaves two built views in the
            // frame; this happens before the type check, so a rejected item also loses the old
            // child.
            if (view != null) {
                removeView(view);
                view = null;
            }

            boolean expected = isExpectedLayoutItemType(layoutItem);

            if (!expected) {
                throw new IllegalArgumentException("Invalid Layout Item Type");
            }

            this.layoutItem = layoutItem;


            // A null item leaves the frame empty without building anything.
            if (this.layoutItem != null) {
                initLayoutItemView();

                // With saving off, the parent skips this view during save and restore; with saving
                // on, the id comes from the item id, so the same item gets the same id after a
                // rebuild and its saved state can be matched back.
                setSaveFromParentEnabled(shouldPerformInstanceStateSaveRestore());

                if (shouldPerformInstanceStateSaveRestore()) {
                    setId(layoutItem.getLayoutItemId().hashCode());
                }
            }
        }
    }

    /**
     * Hook that is false by default, which disables instance-state saving for this view.
     */
    protected boolean shouldPerformInstanceStateSaveRestore() {
        return false;
    }

    /**
     * Hook called before the item is stored; returning false makes setLayoutItem throw
     * IllegalArgumentException.
     */
    protected boolean isExpectedLayoutItemType(LayoutItem layoutItem) {
        return true;
    }

    public LayoutItem getLayoutItem() {
        return layoutItem;
    }

    /**
     * Only direct children of this frame are inspected, in child order, so views nested inside the
     * built child are not reached; returns an empty list, never null, when none match.
     */
    public List<LayoutItemView> getChildLayoutItemViews() {
        List<LayoutItemView> childLayoutItemViews = new LinkedList<>();

        final int childCount = getChildCount();

        for (int viewIndex = 0; viewIndex < childCount; viewIndex++) {
            View view = getChildAt(viewIndex);

            if (view instanceof LayoutItemView) {
                LayoutItemView childLayoutItemView = (LayoutItemView) view;
                childLayoutItemViews.add(childLayoutItemView);
            }
        }
        return childLayoutItemViews;
    }

    /**
     * Depth-first search by reference rather than equals: returns this view if it shows the item,
     * else the first match among child item views, else null.
     */
    public LayoutItemView findItemView(LayoutItem itemToSearch) {
        LayoutItemView itemView = null;

        if (layoutItem == itemToSearch) {
            itemView = this;
        } else {
            List<LayoutItemView> childItemViews = getChildLayoutItemViews();

            if (childItemViews != null) {
                for (LayoutItemView childItemView : childItemViews) {
                    itemView = childItemView.findItemView(itemToSearch);

                    if (itemView != null) {
                        break;
                    }
                }
            }
        }
        return itemView;
    }

    /**
     * Runs findItemView on each LayoutItemView directly inside parentItemLayout and returns the
     * first hit; this view's own item counts only if this view sits in that layout.
     */
    public LayoutItemView findItemViewInLayout(LayoutItem itemToSearch, LinearLayout parentItemLayout) {
        LayoutItemView itemView = null;

        final int childCount = parentItemLayout.getChildCount();

        for (int viewIndex = 0; viewIndex < childCount; viewIndex++) {
            View view = parentItemLayout.getChildAt(viewIndex);

            if (view instanceof LayoutItemView) {
                LayoutItemView topLevelItemView = (LayoutItemView) view;

                itemView = topLevelItemView.findItemView(itemToSearch);

                if (itemView != null) {
                    break;
                }
            }
        }
        return itemView;
    }

    /**
     * The default reload only recurses into child item views; leaf subclasses override it to
     * refresh their own widgets.
     */
    public void reloadData() {
        List<LayoutItemView> childItemViews = getChildLayoutItemViews();

        if (childItemViews != null) {
            for (LayoutItemView childItemView : childItemViews) {
                childItemView.reloadData();
            }
        }
    }

    protected void setupReadonlyMode(boolean readonly) {
    }

    public final void setReadonly(boolean readonly) {
        isReadonly = readonly;
        setupReadonlyMode(isReadonly);
    }

    public boolean isReadonly() {
        return isReadonly;
    }

    /**
     * Hook deciding whether an issue forces the view back to editable; true by default.
     */
    public boolean requireEditingForValidationIssue(InputValidationIssue issue) {
        return true;
    }

    public final void setValidationIssue(InputValidationIssue issue) {
        // No parent layout is passed, so dependent items are not visited.
        setValidationIssue(issue, null);
    }

    public final void setValidationIssue(InputValidationIssue issue, LinearLayout parentItemLayout) {
        Question question = null;
        // Issues are treated as questions when their class name contains "Question"
        if (issue != null && issue.getClass().getName().contains("Question")) {
            question = (Question) issue;
        }

        // A non-null issue goes on unless it is a Question whose answerType is "None"; a null
        // issue skips straight to setupValidationIssue.
        if ((issue != null && question == null) || (issue != null && !question.answerType().equals("None"))) {
            if (requireEditingForValidationIssue(issue)) {
                setReadonly(false);

                // Dependents are looked up on the parent item by this input's key, and their views
                // are found inside parentItemLayout; each gets the same issue and layout, so the
                // unlock spreads down chains of dependencies.
                if (parentItemLayout != null && layoutItem.getClass().getName().contains("InputLayout")) {
                    InputLayoutItem inputLayoutItem = (InputLayoutItem) layoutItem;

                    List<LayoutItem> dependentItems = layoutItem.getParentItem().getDependentChildren(
                            inputLayoutItem.getInputKey());

                    for (LayoutItem dependentItem : dependentItems) {
                        LayoutItemView dependentItemView = findItemViewInLayout(dependentItem, parentItemLayout);

                        if (dependentItemView != null) {
                            dependentItemView.setValidationIssue(issue, parentItemLayout);
                        }
                    }
                }
            }
        }

        // Runs for every issue, including null, so subclasses always update their error display.
        setupValidationIssue(issue);
    }

    /**
     * By default, a null issue clears issues on child item views through the one-argument form; a
     * non-null issue changes nothing here.
     */
    protected void setupValidationIssue(InputValidationIssue issue) {
        if (issue == null) {
            List<LayoutItemView> childItemViews = getChildLayoutItemViews();

            if (childItemViews != null) {
                for (LayoutItemView childItemView : childItemViews) {
                    childItemView.setValidationIssue(null);
                }
            }
        }
    }

    /**
     * Only stored here; subclasses read the field when an event happens, so it can be set before
     * or after the view is built.
     */
    public void setLayoutItemEventListener(LayoutItemEventListener eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * Called only from setLayoutItem after the item is stored, so buildLayoutItemView can read
     * layoutItem.
     */
    private void initLayoutItemView() {
        view = buildLayoutItemView();
        view.setLayoutParams(getViewLayoutParams());

        addView(view);
    }

    protected int getViewHeight() {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    protected int getViewWidth() {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    protected int getBottomMargin() {
        return 0;
    }

    protected int getTopMargin() {
        return 0;
    }

    protected abstract View buildLayoutItemView();

    public interface LayoutItemEventListener {
        /**
         * itemView is the view that raised the event, event is an EVENT_ constant and data depends
         * on the event and may be null.
         */
        void onLayoutItemEvent(LayoutItemView itemView, int event, Object data);
    }
}
