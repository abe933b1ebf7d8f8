/*
 * A screen section whose content is a list of input items, and which passes tree operations down
 * to them: lookups by id or input key, visibility, dependency queries, validation and
 * post-deserialization wiring. Several methods combine the superclass result with an in-order walk
 * over inputChildItems. Each walk treats a null list as having no children. onAfterDeserialization
 * links each child back to this section as its parent.
 */
package com.dorrovia.android.itelmobile.metadata.layout.section;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.dorrovia.android.itelmobile.metadata.layout.InputLayoutItem;
import com.dorrovia.android.itelmobile.metadata.layout.LayoutItem;
import com.dorrovia.android.itelmobile.metadata.view.InputSectionLayoutItemView;
import com.dorrovia.android.itelmobile.metadata.view.LayoutItemView;
import com.dorrovia.android.itelmobile.validation.InputValidationIssue;
import com.dorrovia.android.itelmobile.validation.InputValidationIssueType;

import java.io.Serializable;
import java.util.List;

/**
 * Representation of one section with input layout items in it.
 */
public class InputSectionLayoutItem extends SectionLayoutItem implements Serializable {

    private static final long serialVersionUID = 7350284479492496505L;

    /**
     * List of all {@link InputLayoutItem} children (items in this section).
     */
    @SerializedName("inputItems")
    protected List<InputLayoutItem> inputChildItems;

    public List<InputLayoutItem> getInputChildItems() {
        return inputChildItems;
    }

    @Override
    public LayoutItemView getItemView(Context context) {
        LayoutItemView itemView = new InputSectionLayoutItemView(context);
        itemView.setLayoutItem(this);
        return itemView;
    }

    @Override
    public LayoutItem getLayoutItemById(String layoutItemId) {

        // Matches the section itself before searching its children. This section's own id must be
        // non-null, or equals throws. The search is depth-first and returns the first match in
        // child order.
        if (this.layoutItemId.equals(layoutItemId)) {
            return this;
        }

        if (inputChildItems != null) {
            for (LayoutItem layoutItem : inputChildItems) {
                LayoutItem item = layoutItem.getLayoutItemById(layoutItemId);
                if (item != null) {
                    return item;
                }
            }
        }

        return null;
    }

    @Override
    public boolean isVisible() {
        boolean isVisible = super.isVisible();
        // A section counts as visible only when the superclass says so and at least one child is
        // visible. For example, a visible section whose children are all hidden reports false.
        if (isVisible) {
            isVisible = hasVisibleChildren();
        }

        return isVisible;
    }

    @Override
    protected boolean hasVisibleChildren() {

        // A null or empty child list yields false. Any single visible child is enough to return
        // true.
        if (inputChildItems != null) {
            for (LayoutItem layoutItem : inputChildItems) {
                if (layoutItem.isVisible()) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public boolean dependsOn(String inputKey) {
        boolean dependsOn = super.dependsOn(inputKey);

        // When the superclass already reports a dependency, the child walk is skipped. Otherwise
        // the first child that depends on the key decides the result.
        if (!dependsOn) {

            if (inputChildItems != null) {
                for (LayoutItem layoutItem : inputChildItems) {
                    if (layoutItem.dependsOn(inputKey)) {
                        return true;
                    }
                }
            }

            return false;
        } else {
            return true;
        }
    }

    @Override
    public List<LayoutItem> getDependentChildren(String inputKey) {
        // Children are appended to the list returned by the superclass, so that list must be
        // mutable. Each matching child is added before the dependents it reports itself, so a
        // child always precedes its own descendants.
        List<LayoutItem> dependentChildren = super.getDependentChildren(inputKey);

        if (inputChildItems != null) {
            for (InputLayoutItem inputLayoutItem : inputChildItems) {
                if (inputLayoutItem.dependsOn(inputKey)) {
                    dependentChildren.add(inputLayoutItem);
                }

                List<LayoutItem> subDependentchildren = inputLayoutItem.getDependentChildren(inputKey);
                dependentChildren.addAll(subDependentchildren);
            }
        }

        return dependentChildren;
    }

    @Override
    public void onAfterDeserialization() {
        super.onAfterDeserialization();

        if (inputChildItems != null) {
            for (LayoutItem inputLayoutItem : inputChildItems) {
                // The parent link is set before the child's own hook runs, so that hook can
                // already reach this section.
                inputLayoutItem.setParentItem(this);
                inputLayoutItem.onAfterDeserialization();
            }
        }
    }

    @Override
    public LayoutItem getLayoutItemByInputKey(String inputKey) {
        // Unlike the lookup by id, this never matches the section itself. Only children are
        // searched, and the first non-null result wins.
        if (inputChildItems != null) {
            for (LayoutItem layoutItem : inputChildItems) {
                LayoutItem item = layoutItem.getLayoutItemByInputKey(inputKey);
                if (item != null) {
                    return item;
                }
            }
        }

        return null;
    }

    @Override
    public List<InputValidationIssue> validateInput(InputValidationIssueType issueType) {

        List<InputValidationIssue> validationErrors = super.validateInput(issueType);

        if (inputChildItems != null) {
            for (LayoutItem layoutItem : inputChildItems) {
                // Hidden children are left out of validation. Their issues, if any, are never
                // added to the superclass list returned here.
                if (layoutItem.isVisible()) {
                    List<InputValidationIssue> layoutItemErrors = layoutItem.validateInput(issueType);
                    validationErrors.addAll(layoutItemErrors);
                }
            }
        }

        return validationErrors;
    }
}
