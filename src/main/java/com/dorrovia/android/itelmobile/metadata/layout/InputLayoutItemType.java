/*
 * Lists the kinds of input field that layout metadata may name. Gson maps each JSON string to a
 * constant through @SerializedName, and the same string is kept in the public name field.
 */
package com.dorrovia.android.itelmobile.metadata.layout;

import com.google.gson.annotations.SerializedName;

public enum InputLayoutItemType {
	@SerializedName("TextField")
	TEXT_FIELD("TextField"),
	
	@SerializedName("NumericField")
	NUMERIC_FIELD("NumericField"),
	
	@SerializedName("DecimalField")
	DECIMAL_FIELD("DecimalField"),
	
	@SerializedName("TextFieldZipCode")
	ZIP_CODE_FIELD("TextFieldZipCode"),
	
	@SerializedName("PhoneNumberField")
	PHONE_NUMBER_FIELD("PhoneNumberField"),
	
	@SerializedName("ComboBox")
	COMBO_BOX("ComboBox"),
	
	@SerializedName("RadioGroup")
	RADIO_GROUP("RadioGroup"),
	
	@SerializedName("AutocompleteTextField")
	AUTOCOMPLETE_TEXT_FIELD("AutocompleteTextField"),
	
	@SerializedName("SearchTextField")
	SEARCH_TEXT_FIELD("SearchTextField"),
	
	@SerializedName("Barcode")
	BARCODE("Barcode"),
	
	@SerializedName("CompoundDoubleComboBox")
	COMPOUND_DOUBLE_COMBO_BOX("CompoundDoubleComboBox"),
	
	@SerializedName("CompoundTextFieldComboBox")
	COMPOUND_TEXT_FIELD_COMBO_BOX("CompoundTextFieldComboBox"),
	
	@SerializedName("RelatedComboBox")
	RELATED_COMBO_BOX("RelatedComboBox");
	
    public final String name; 

    private InputLayoutItemType(String name){
        this.name = name;
    }
}
