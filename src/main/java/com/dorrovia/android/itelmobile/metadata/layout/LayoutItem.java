/*
 * Base node of a tree of layout metadata built from JSON by Gson. After Gson builds the tree,
 * onAfterDeserialization must be called on the root to link parents and bind visibility
 * conditions. Every item reaches shared services (sample test, user, dictionaries, carrier and
 * metadata providers) by walking up parent links to a TopLevelLayoutItem's screen and asking its
 * SampleMetadataController. Visibility combines a per-user restriction list with an optional
 * visibleIf condition. Validation and dependency search recurse over the child list.
 */
package com.dorrovia.android.itelmobile.metadata.layout;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.dorrovia.android.itelmobile.carrier.CarrierDataProvider;
import com.dorrovia.android.itelmobile.dict.DictionaryDataProvider;
import com.dorrovia.android.itelmobile.metadata.MetadataProvider;
import com.dorrovia.android.itelmobile.metadata.SampleMetadataController;
import com.dorrovia.android.itelmobile.metadata.Screen;
import com.dorrovia.android.itelmobile.metadata.attribute.VisibilityCondition;
import com.dorrovia.android.itelmobile.metadata.attribute.VisibilityContext;
import com.dorrovia.android.itelmobile.metadata.view.LayoutItemView;
import com.dorrovia.android.itelmobile.model.SampleTest;
import com.dorrovia.android.itelmobile.model.User;
import com.dorrovia.android.itelmobile.questions.Question;
import com.dorrovia.android.itelmobile.util.log.ItelLogger;
import com.dorrovia.android.itelmobile.validation.InputValidation;
import com.dorrovia.android.itelmobile.validation.InputValidationIssue;
import com.dorrovia.android.itelmobile.validation.InputValidationIssueType;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class LayoutItem implements InputValidation, VisibilityContext, Serializable {

    private static final long serialVersionUID = 6451722578222060612L;

    /**
     * Value of the JSON "type" field; both deserializer adapters resolve it with forName before
     * choosing a concrete class.
     */
    public static enum LayoutItemType {
        @SerializedName("SectionItem")
        SECTION_ITEM("SectionItem"),
        @SerializedName("HiddenValueItem")
        HIDDEN_VALUE_ITEM("HiddenValueItem"),
        @SerializedName("ButtonItem")
        BUTTON_ITEM("ButtonItem"),
        @SerializedName("InputItem")
        INPUT_ITEM("InputItem"),
        @SerializedName("NavigationItem")
        NAVIGATION_ITEM("NavigationItem"),
        @SerializedName("LabelItem")
        LABEL_ITEM("LabelItem");

        /**
         * Case-sensitive scan; an unknown string or null gives null, which the adapters log and
         * skip.
         */
        public static final LayoutItemType forName(String name) {
            for (LayoutItemType t : LayoutItemType.values()) {
                if (t.name.equals(name)) {
                    return t;
                }
            }
            return null;
        }

        public final String name;

        private LayoutItemType(String name){
            this.name = name;
        }
    }

    protected static final ItelLogger log = ItelLogger.getLogger();

    @SerializedName("id")
    protected String layoutItemId;

    @SerializedName("type")
    protected LayoutItemType layoutItemType;

    @SerializedName("visibleIf")
    protected VisibilityCondition visibilityCondition;

    @SerializedName("items")
    protected List<LayoutItem> childItems;

    /**
     * Gson skips transient fields, so this link never comes from JSON and is set by
     * onAfterDeserialization or setParentItem.
     */
    protected transient LayoutItem parentItem;

    public LayoutItem() {
        super();
    }

    public String getLayoutItemId() {
        return layoutItemId;
    }

    public LayoutItemType getLayoutItemType() {
        return layoutItemType;
    }

    public VisibilityCondition getVisibilityCondition() {
        return visibilityCondition;
    }
    
    public void setVisibilityCondition(VisibilityCondition visibilityCondition) {
    	this.visibilityCondition = visibilityCondition;
    }

    public List<LayoutItem> getChildItems() {
        return childItems;
    }

    public LayoutItem getParentItem() {
        return parentItem;
    }

    public void setParentItem(LayoutItem parentItem) {
        this.parentItem = parentItem;
    }

    @Override
    public String toString() {
        return "LayoutItem [layoutItemId=" + layoutItemId + ", layoutItemType=" + layoutItemType
                + "]";
    }

    /**
     * Depth-first preorder search: checks this item, then each child subtree in order, and returns
     * the first match. This item's own id must be non-null, because equals is called on it.
     */
    public LayoutItem getLayoutItemById(String layoutItemId) {
        if (this.layoutItemId.equals(layoutItemId)) {
            return this;
        }
        if (childItems != null) {
            for (LayoutItem i : childItems) {
                LayoutItem res = i.getLayoutItemById(layoutItemId);
                if (res != null) {
                    return res;
                }
            }
        }
        return null;
    }

    /**
     * The base version never matches itself and only delegates to children, so a non-null result
     * can only come from a subclass override somewhere in the subtree.
     */
    public LayoutItem getLayoutItemByInputKey(String inputKey) {
        if (childItems != null) {
            for (LayoutItem i : childItems) {
                LayoutItem res = i.getLayoutItemByInputKey(inputKey);
                if (res != null) {
                    return res;
                }
            }
        }
        return null;
    }
    
    /**
     * The user's restriction list holds item ids; an id listed there hides this item. The user is
     * reached through the hosting screen.
     */
    private boolean isRestrictedFromUserSettings() {
    	return getUser().getUserLayoutRestrictions().contains(layoutItemId);
    }

    /**
     * The restriction is checked first, and the visibleIf condition is evaluated only for
     * unrestricted items. A missing condition means visible.
     */
    public boolean isVisible() {
        boolean res = true;
        
        // Check layout restriction
        res = res && !isRestrictedFromUserSettings();
        if (!res)
        	log.d("RestrictedItemId = " + layoutItemId);
        
        else {
        	// Evaluate visibilityCondition
        	if (visibilityCondition != null) {
        		res = res && visibilityCondition.checkVisibility();
        	}
        }
        
        return res;
    }

    /**
     * Stops at the first visible child; returns false when the child list is null or empty.
     */
    protected boolean hasVisibleChildren() {
        if (childItems != null) {
            for (LayoutItem i : childItems) {
                if (i.isVisible())
                    return true;
            }
        }
        return false;
    }

    /**
     * Walks parent links until it reaches a TopLevelLayoutItem and returns that item's screen,
     * which may be null. A non-top-level item without a parent throws NullPointerException at this
     * step.
     */
    protected Screen getHostingScreen() {
        Screen res;
        if (this instanceof TopLevelLayoutItem) {
            res = ((TopLevelLayoutItem) this).getScreen();
        } else {
            res = parentItem.getHostingScreen();
        }
        
        return res;
    }

    public SampleTest getSampleTest() {
        return getSampleMetadataController().getSampleTest();
    }

    /**
     * Every provider accessor below goes through here, so each throws IllegalStateException when
     * the walk finds no screen.
     */
    @Override
    public SampleMetadataController getSampleMetadataController() {
        Screen screen = getHostingScreen();
        if (screen == null) {
            throw new IllegalStateException("Hosting screen shouldn't be null at this point");
        }
        return screen.getSampleMetadata().getSampleMetadataController();
    }

    public CarrierDataProvider getCarrierDataProvider() {
        return getSampleMetadataController().getCarrierDataProvider();
    }

    public DictionaryDataProvider getDictionaryDataProvider() {
        return getSampleMetadataController().getDictionaryDataProvider();
    }

    public MetadataProvider getMetadataProvider() {
        return getSampleMetadataController().getMetadataProvider();
    }

    public User getUser() {
        return getSampleMetadataController().getUser();
    }

    /**
     * When a condition exists, only its answer counts and children are not searched. Without one,
     * the item depends on the key if any descendant does. Example: a section with no visibleIf
     * that holds one input whose condition reads "zip" depends on "zip".
     */
    public boolean dependsOn(String inputKey) {
        boolean res = false;
        if (visibilityCondition != null) {
            res = visibilityCondition.resultDependsOnInputKey(inputKey);
        }
        // Brute force search for key in case  visibilityCondition is not defined
        if (visibilityCondition == null && childItems != null) {
            for (LayoutItem i : childItems) {
                if (i.dependsOn(inputKey)) {
                    return true;
                }
            }
        }
        return res;
    }

    /**
     * Collects descendants, not this item, that depend on the key, in preorder. A matching child
     * is added and its subtree is still searched, so a condition-less parent matched through a
     * descendant appears along with that descendant.
     */
    public List<LayoutItem> getDependentChildren(String inputKey) {
        List<LayoutItem> res = new LinkedList<LayoutItem>();
        if (childItems != null) {
            for (LayoutItem i : childItems) {
                if (i.dependsOn(inputKey)) {
                    res.add(i);
                }
                res.addAll(i.getDependentChildren(inputKey));
            }
        }
        return res;
    }

    /**
     * Binds each condition to its own item, so that checkVisibility evaluates in that item's
     * context. It must run before any visibility or provider lookup, because those walk parent
     * links.
     */
    public void onAfterDeserialization() {
        if (visibilityCondition != null) {
            visibilityCondition.setVisibilityContext(this);
        }
        if (childItems != null) {
            // Items of an unrecognized type were deserialized as null and are skipped.
            childItems.removeAll(Collections.singleton(null));
            // Sets the parent before recursing, so the child's own processing can already walk up
            // through this item.
            for (LayoutItem c : childItems) {
                c.parentItem = this;
                c.onAfterDeserialization();
            }
        }
    }

    /**
     * Fallback for types that have no view of their own: logs an error and shows centered text
     * naming the item type.
     */
    public LayoutItemView getItemView(Context context) {
        log.e("getItemView is not implemented for " + this + ". Using default implementation");

        final Context c = context;
        LayoutItemView view = new LayoutItemView(context) {
            @Override
            public View buildLayoutItemView() {
                TextView view = new TextView(c);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                view.setText("Layout item: " + LayoutItem.this.layoutItemType.toString());
                view.setGravity(Gravity.CENTER);
                view.setLayoutParams(params);
                return view;
            }
        };
        view.setLayoutItem(this);
        return view;
    }

    /**
     * Question issues are gathered only for the QUESTION type, from the sample test's questions
     * keyed by this item's id. Each visible child then adds its own issues recursively. Hidden
     * children and their whole subtrees add nothing.
     */
    @Override
    public List<InputValidationIssue> validateInput(InputValidationIssueType errorType) {
        List<InputValidationIssue> res = new LinkedList<InputValidationIssue>();
        
        if (errorType == InputValidationIssueType.QUESTION) {
        	List<Question> questions = getSampleTest().getQuestions(layoutItemId);
        	if (questions != null && !questions.isEmpty()) {
        		res.addAll(questions);
        	}
        }
        
        if (childItems != null) {
            for (LayoutItem i : childItems) {
                if (i.isVisible()) {
                    List<InputValidationIssue> errors = i.validateInput(errorType);
                    res.addAll(errors);
                }
            }
        }
        return res;
    }

    //------------------------------------------------------------------------------------------------------
    // Inner classes

    public static class LayoutItemAdapter implements JsonDeserializer<LayoutItem> {

        private static final ItelLogger log = ItelLogger.getLogger();

        /**
         * Only "InputItem" maps to a class here (InputLayoutItem). Every other type, known or not,
         * gives null after an error log. A missing "type" field makes getAsJsonPrimitive return
         * null, and the following getAsString throws.
         */
        @Override
        public LayoutItem deserialize(JsonElement json, Type type, JsonDeserializationContext context)
                throws JsonParseException {
            LayoutItem res = null;
            JsonObject jObj = json.getAsJsonObject();
            String typeStr = jObj.getAsJsonPrimitive("type").getAsString();
            LayoutItemType itemType = LayoutItemType.forName(typeStr);
            if (itemType == null) {
                log.e("Unrecognized layout item type: %s. Skipping...", typeStr);
                return null;
            }

            switch (itemType) {
                case INPUT_ITEM:
                    // Hands the same JSON to Gson's handling of the concrete class to fill its
                    // fields.
                    res = context.deserialize(json, InputLayoutItem.class);
                    break;
                default:
                    log.e("Unrecognized layout item type: %s. Skipping...", itemType);
                    break;
            }
            return res;
        }
    }
}
