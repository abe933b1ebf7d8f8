package com.dorrovia.android.itelmobile.metadata.attribute;

import com.google.gson.annotations.SerializedName;
import com.dorrovia.android.itelmobile.carrier.CarrierConfiguration;
import com.dorrovia.android.itelmobile.metadata.layout.InputLayoutItem;
import com.dorrovia.android.itelmobile.metadata.layout.LayoutItem;
import com.dorrovia.android.itelmobile.model.User;
import com.dorrovia.android.itelmobile.utils.ReflectionUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.jexl2.Expression;
import org.apache.commons.jexl2.JexlContext;
import org.apache.commons.jexl2.JexlEngine;
import org.apache.commons.jexl2.JexlException;
import org.apache.commons.jexl2.MapContext;

/**
 * Process expression visibility condition
 */
public class ExpressionVisibilityCondition extends VisibilityCondition implements Serializable {

    /**
     * Serial version UID for serializable class.
     */
    private static final long serialVersionUID = -7353833281946598127L;

    /**
     * Prefix for the contact key in the expression
     */
    private static final String CONTACT_ATTRIBUTE = "Contact_";

    /**
     * Prefix for the carrier key in the expression
     */
    private static final String CARRIER_ATTRIBUTE = "Carrier_";

    /**
     * Pattern to find all item ids in the expression string
     */
    private static final Pattern itemIdsPattern = Pattern.compile("\\[(.*?)\\]");

    /**
     * Pattern to find all attributes in the expression string
     */
    private static final Pattern attributesPattern = Pattern.compile("\\{(.*?)\\}");

    /**
     * Item ids are written in square brackets and user or carrier attributes in braces, for
     * example "[age] > 18 && {Contact_state} == 'NY'". The deserializer picks this class only when
     * this text is non-empty.
     */
    @SerializedName("expression")
    protected String expression;

    /**
     * Get expression text
     * @return expression
     */
    public String getExpression() {
        return expression;
    }

    /**
     * Find all item ids in the expression
     * @return list of item ids in the expression
     */
    public List<String> getItemIds() {
        List<String> itemIdList = new ArrayList<>();
        Matcher matcher = itemIdsPattern.matcher(expression);
        while (matcher.find()) {
            // The lazy group matches each bracketed id separately, so "[a] == [b]" yields "a" and
            // then "b". An id used twice is listed twice.
            String id = matcher.group().replaceAll("\\[", "").replaceAll("\\]", "");
            itemIdList.add(id);
        }
        return itemIdList;
    }

    /**
     * Find all attrubutes like {Contact_....} in the expression
     * @return list of attributes in the expression
     */
    public List<String> getContactAttributes() {
        List<String> attributesList = new ArrayList<>();
        Matcher matcher = attributesPattern.matcher(expression);
        while (matcher.find()) {
            // Braced names without the Contact_ prefix are skipped here. Carrier names are
            // collected by getCarrierAttributes and any other names by neither.
            String attribute = matcher.group().replaceAll("\\{", "").replaceAll("\\}", "");
            if (attribute.startsWith(CONTACT_ATTRIBUTE)) {
                attributesList.add(attribute);
            }
        }
        return attributesList;
    }

    /**
     * Find all attrubutes like {Carrier_....} in the expression
     * @return list of attributes in the expression
     */
    public List<String> getCarrierAttributes() {
        List<String> attributesList = new ArrayList<>();
        Matcher matcher = attributesPattern.matcher(expression);
        while (matcher.find()) {
            String attribute = matcher.group().replaceAll("\\{", "").replaceAll("\\}", "");
            if (attribute.startsWith(CARRIER_ATTRIBUTE)) {
                attributesList.add(attribute);
            }
        }
        return attributesList;
    }

    /**
     * Checks if this visibility condition is satisfied. As condition contains expression we calculate expression result
     * and leave expression result as the result of this condition.
     * @return condition status
     */
    @Override
    public boolean checkVisibility() {
        // An expression that cannot be parsed or evaluated makes the item visible, not hidden.
        boolean result;

        // Silent and lenient modes let JEXL report many problems through null results instead of
        // exceptions. The null check and the catch below both fall back to visible.
        JexlEngine jexl = new JexlEngine();
        jexl.setSilent(true);
        jexl.setLenient(true);
        // Delimiters are stripped, so "[age] > 18" becomes "age > 18" and "{Contact_state}"
        // becomes "Contact_state". The context keys set below use the same stripped names, so ids
        // and attribute names must be valid JEXL identifiers.
        String processingExpression = expression.replaceAll("\\[", "").replaceAll("\\]", "").replaceAll("\\{", "").replaceAll("\\}", "");
        log.d("processingExpression: " + processingExpression);
        try {
            Expression expression = jexl.createExpression(processingExpression);

            // Populate the context
            JexlContext context = new MapContext();
            List<String> itemIds = getItemIds();
            for (String itemId : itemIds) {
                LayoutItem layoutItem = visibilityContext.getSampleMetadataController().getLayoutItemById(itemId);
                if (layoutItem != null && layoutItem.getLayoutItemType() == LayoutItem.LayoutItemType.INPUT_ITEM) {
                    InputLayoutItem inputItem = (InputLayoutItem) layoutItem;
                    String value = visibilityContext.getSampleMetadataController().getSampleTest().getInputItemValueForKey(inputItem.getInputKey());
                    log.d("key: " + itemId + " value: " + (value != null ? value : ""));
                    // A missing input value is bound as "" rather than left undefined, so
                    // comparisons like age == '' still work.
                    if (value == null) {
                        value = "";
                    }
                    context.set(itemId, value);
                }
            }
            List<String> contactAttributes = getContactAttributes();
            if (contactAttributes.size() > 0) {
                User user = visibilityContext.getSampleMetadataController().getUser();
                String fieldName;
                for (String attribute: contactAttributes) {
                    // "Contact_firstName" reads field "firstName" from the user by reflection.
                    // replaceFirst takes a regex, which is fine because the prefix has no
                    // metacharacters.
                    fieldName = attribute.replaceFirst(CONTACT_ATTRIBUTE, "");
                    String value = ReflectionUtils.getFieldByNameFromObject(fieldName, user);
                    log.d("key: " + attribute + " value: " + (value != null ? value : ""));
                    if (value == null) {
                        value = "";
                    }
                    context.set(attribute, value);
                }
            }
            List<String> carrierAttributes = getCarrierAttributes();
            if (carrierAttributes.size() > 0) {
                CarrierConfiguration carrier = visibilityContext.getSampleMetadataController().getSampleTest().getTestCarrier();
                String fieldName;
                for (String attribute: carrierAttributes) {
                    fieldName = attribute.replaceFirst(CARRIER_ATTRIBUTE, "");
                    // Without a test carrier, every carrier attribute is bound to "".
                    String value = "";
                    if (carrier != null) {
                        value = ReflectionUtils.getFieldByNameFromObject(fieldName, carrier);
                    }
                    log.d("key: " + attribute + " value: " + (value != null ? value : ""));
                    if (value == null) {
                        value = "";
                    }
                    context.set(attribute, value);
                }
            }

            if (expression != null) {
                Object value = expression.evaluate(context);
                // A null or non-boolean result is treated as visible
                result = value instanceof Boolean ? (Boolean) value : true;
                log.d("expression.evaluate = " + value);
            } else {
                // No expression could be created, treat the item as visible
                result = true;
            }

        } catch (JexlException e) {
            // Any JexlException from parsing or evaluation makes the item visible.
            log.e(e, "Expression can't be evaluated");
            // Expression can't be evaluated, treat the item as visible
            result = true;
        }
        return result;
    }

    /**
     * Returns whether result of this instance depends on given input item's value.
     * @param inputKey key that identifies input item
     * @return {@code true} if result of this instance depends on given input item's value, {@code false} otherwise
     */
    @Override
    public boolean resultDependsOnInputKey(String inputKey) {
        // Ids that do not resolve, or resolve to non-input items, are passed over. The loop stops
        // at the first input item that matches the given key.
        boolean result = false;
        List<String> itemIds = getItemIds();
        for (String itemId : itemIds) {
            LayoutItem layoutItem = visibilityContext.getSampleMetadataController().getLayoutItemById(itemId);
            if (layoutItem != null && layoutItem.getLayoutItemType() == LayoutItem.LayoutItemType.INPUT_ITEM) {
                InputLayoutItem inputItem = (InputLayoutItem) layoutItem;
                if (inputKey.equals(inputItem.getInputKey()) || inputItem.dependsOn(inputKey)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

}
