/*
 * Base of items that sit directly on a screen and hold a reference to it, plus the Gson
 * deserializer that picks the concrete class for such an item. The adapter reads "type" and, for
 * sections, "sectionType", then hands the same JSON to Gson's handling of the chosen class.
 * Unknown types give null after an error log. The screen is set from outside through setScreen,
 * and LayoutItem.getHostingScreen returns it for these items.
 */
package com.dorrovia.android.itelmobile.metadata.layout;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.dorrovia.android.itelmobile.metadata.Screen;
import com.dorrovia.android.itelmobile.metadata.layout.section.BarcodeSectionLayoutItem;
import com.dorrovia.android.itelmobile.metadata.layout.section.CascadingComboboxSectionLayoutItem;
import com.dorrovia.android.itelmobile.metadata.layout.section.InputSectionLayoutItem;
import com.dorrovia.android.itelmobile.metadata.layout.section.InstructionsSectionLayoutItem;
import com.dorrovia.android.itelmobile.metadata.layout.section.NavigationSectionLayoutItem;
import com.dorrovia.android.itelmobile.metadata.layout.section.PhotoSectionLayoutItem;
import com.dorrovia.android.itelmobile.metadata.layout.section.SectionLayoutItem;
import com.dorrovia.android.itelmobile.util.log.ItelLogger;

import java.lang.reflect.Type;

public abstract class TopLevelLayoutItem extends LayoutItem {

    private static final long serialVersionUID = -7064232122598282004L;

    /**
     * Stays null until setScreen is called; LayoutItem then reports a null hosting screen with
     * IllegalStateException.
     */
    protected Screen screen;

    /**
     * Must be called before any visibility, text or provider lookup on this item or its
     * descendants, since those walk up to this screen.
     */
    public void setScreen(Screen screen) {
        this.screen = screen;
    }

    public Screen getScreen() {
        return screen;
    }

    public static class TopLevelLayoutItemAdapter implements JsonDeserializer<TopLevelLayoutItem> {

        private static final ItelLogger log = ItelLogger.getLogger();

        /**
         * Dispatches on the same "type" values as LayoutItemAdapter, but covers sections, labels,
         * hidden values, buttons and navigation. "InputItem" reaches the default branch and gives
         * null, so a top-level input item is dropped. For example {"type":"ButtonItem"} becomes a
         * ButtonTopLevelLayoutItem, while {"type":"InputItem"} gives null.
         */
        @Override
        public TopLevelLayoutItem deserialize(JsonElement json, Type type, JsonDeserializationContext context)
                throws JsonParseException {

            TopLevelLayoutItem res = null;

            JsonObject jObj = json.getAsJsonObject();

            // Determine type
            String typeStr = jObj.getAsJsonPrimitive("type").getAsString();
            // An unknown type string returns null here, before the switch, so the switch only sees
            // known constants.
            LayoutItemType itemType = LayoutItemType.forName(typeStr);
            if (itemType == null) {
                log.e("Unrecognized layout item type: %s. Skipping...", typeStr);
                return null;
            }

            switch (itemType) {
                case SECTION_ITEM:
                    // Determine section type
                    String sectionStr = jObj.getAsJsonPrimitive("sectionType").getAsString();
                    SectionLayoutItem.SectionLayoutItemType sectionType = SectionLayoutItem.SectionLayoutItemType.forName(sectionStr);

                    switch(sectionType) {
                        case INPUT:
                            res = context.deserialize(json, InputSectionLayoutItem.class);
                            break;
                        case PHOTO:
                            res = context.deserialize(json, PhotoSectionLayoutItem.class);
                            break;
                        case INSTRUCTIONS:
                            res = context.deserialize(json, InstructionsSectionLayoutItem.class);
                            break;
                        case NAVIGATION:
                        	res = context.deserialize(json, NavigationSectionLayoutItem.class);
                        	break;
                        case BARCODE:
                        	res = context.deserialize(json, BarcodeSectionLayoutItem.class);
                        	break;
                        case CASCADING_COMBOBOX:
                        	res = context.deserialize(json, CascadingComboboxSectionLayoutItem.class);
                        	break;
                        // A section type with no case above is logged and gives null.
                        default:
                            log.e("Unrecognized section type: %s. Skipping...", sectionType);
                            break;
                    }
                    break;
                // Each of these branches maps one item type directly to its class.
                case LABEL_ITEM:
                	res = context.deserialize(json, LabelLayoutItem.class);
                	break;
                case HIDDEN_VALUE_ITEM:
                    res = context.deserialize(json, HiddenValueLayoutItem.class);
                    break;
                case BUTTON_ITEM:
                    res = context.deserialize(json, ButtonTopLevelLayoutItem.class);
                    break;
                case NAVIGATION_ITEM:
                    res = context.deserialize(json, NavigationLayoutItem.class);
                    break;
                default:
                    log.e("Unrecognized layout item type: %s. Skipping...", itemType);
                    break;
            }

            // Null when the type or section type was not handled; callers receive null rather than
            // an exception.
            return res;
        }
    }
}
