package com.dorrovia.android.itelmobile.metadata.attribute;

import com.google.gson.annotations.SerializedName;
import com.dorrovia.android.itelmobile.metadata.layout.HiddenValueLayoutItem;
import com.dorrovia.android.itelmobile.metadata.layout.InputLayoutItem;
import com.dorrovia.android.itelmobile.metadata.layout.LayoutItem;

import java.io.Serializable;

/**
 * Item value visibility condition processes visible if has value or not empty attributes
 */
public class ItemValueVisibilityCondition extends ValueVisibilityCondition implements Serializable {

    /**
     * Serial version UID for serializable class.
     */
    private static final long serialVersionUID = 6826529351358481372L;

    /**
     * Id of the layout item whose value drives this condition. It is resolved through the
     * controller at check time.
     */
    @SerializedName("itemId")
    protected String itemId;

    /**
     * Get id of the layout item the condition refers to.
     * @return item id
     */
    public String getItemId() {
        return itemId;
    }

    /**
     * Gets actual visible if or not empty value for condition evaluation
     * @return value of attribute
     */
    @Override
    protected String getValue() {
        // Stays null for item types other than input and hidden value. A null value never
        // satisfies notEmpty or the hasValue set, so such conditions hide the item.
        String value = null;

        LayoutItem visibilityLayoutItem = visibilityContext.getSampleMetadataController().getLayoutItemById(itemId);
        if (visibilityLayoutItem == null) {
            log.e("There is no layout item for the condition's item id");
        } else if (visibilityLayoutItem.getLayoutItemType() == LayoutItem.LayoutItemType.INPUT_ITEM) {
            InputLayoutItem inputItem = (InputLayoutItem) visibilityLayoutItem;
            // Invisible inputs use their default value
            if (!inputItem.isVisible()) {
                value = inputItem.getInputDefaultValue();
            } else {
                // A visible input with no stored value falls back to its default value.
                value = visibilityContext.getSampleMetadataController().getSampleTest().getInputItemValueForKey(inputItem.getInputKey());
                if (value == null) {
                    value = inputItem.getInputDefaultValue();
                }
            }
        } else if (visibilityLayoutItem.getLayoutItemType() == LayoutItem.LayoutItemType.HIDDEN_VALUE_ITEM) {
            HiddenValueLayoutItem hiddenItem = (HiddenValueLayoutItem) visibilityLayoutItem;
            value = hiddenItem.getValue();
        } else {
            log.e("There is no other option to refer to");
        }

        return value;
    }

    /**
     * Returns whether result of this instance depends on given input item's value.
     * @param inputKey key that identifies input item
     * @return {@code true} if result of this instance depends on given input item's value, {@code false} otherwise
     */
    @Override
    public boolean resultDependsOnInputKey(String inputKey) {
        boolean result = false;
        LayoutItem layoutItem = visibilityContext.getSampleMetadataController().getLayoutItemById(itemId);
        // Only input items report a dependency: either their own key matches, or the item depends
        // on the key. Hidden value items never do.
        if (layoutItem != null && layoutItem.getLayoutItemType() == LayoutItem.LayoutItemType.INPUT_ITEM) {
            InputLayoutItem inputItem = (InputLayoutItem) layoutItem;
            if (inputKey.equals(inputItem.getInputKey()) || inputItem.dependsOn(inputKey)) {
                result = true;
            }
        }
        return result;
    }
}
