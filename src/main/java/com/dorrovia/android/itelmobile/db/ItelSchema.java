/*
 * Declares the app's local SQLite database layout as one schema object holding fifteen tables,
 * four views and three indexes, in that order. Schema.create runs their create statements in array
 * order, so every table exists before a view selects from it or an index is built on it. Moving a
 * view or index above the tables it names would make creation fail. Rows are linked by plain
 * integer columns that hold another table's _id, such as sample_test.claim_id or
 * carrier_configuration_item.carrier_configuration_id, with no foreign key constraints declared.
 * Only the views join along those links.
 */
package com.dorrovia.android.itelmobile.db;

/**
 * Subclass whose only job is to carry the fixed statement list; the constructor is private, so the
 * static SCHEMA below is the one instance that can exist. Every table begins with an _id column
 * typed INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, so SQLite assigns ids that keep increasing and
 * are not reused after deletes. Ids coming from elsewhere, such as user_id, claim_id or
 * recipient_id, live in their own columns beside _id. Flag columns declared with DEFAULT (0) or
 * DEFAULT (1) take that value when an insert leaves them out.
 */
public class ItelSchema extends Schema {
    /* package */ static final String NAME = "itel.db";

    /**
     * Both claim views join each LastTouched input item to its sample test and that test's claim,
     * group by claim, and take MAX(input_item_value) as claim_last_touched_date. Because the joins
     * are inner, a claim with no LastTouched item in any of its sample tests does not appear in
     * either view. The filtered view also drops items from sample tests whose
     * sample_test_is_deleted is not 0, so a claim whose only LastTouched items belong to such
     * tests drops out of it. The sample test view is not grouped, so a test with two LastTouched
     * items yields two rows.
     */
    static final ItelSchema SCHEMA = new ItelSchema(10,
            new Table("user",
                new Column("_id", INTKEY_AUTOINCREMENT),
                new Column("user_id", "INTEGER NOT NULL"),
                new Column("login", "TEXT"),
                new Column("first_name", "TEXT"),
                new Column("last_name", "TEXT"),
                new Column("company", "TEXT"),
                new Column("carrier_id", "INTEGER DEFAULT (0)"),
                new Column("office", "TEXT"),
                new Column("phone_number", "TEXT"),
                new Column("fax", "TEXT"),
                new Column("email", "TEXT"),
                new Column("alternative_email", "TEXT"),
                new Column("app_token", "TEXT"),
                new Column("app_token_expiration", "REAL"),
                new Column("user_type", "TEXT"),
                new Column("use_pin_reset", "INTEGER"),
                new Column("pin_destination", "TEXT"),
                new Column("phone_provider", "TEXT"),
                new Column("claim_sync_interval", "REAL"),
                new Column("need_force_change_password", "INTEGER"),
                new Column("history_activity_days","TEXT"),
                new Column("save_pictures_to_camera_roll", "INTEGER"),
                new Column("instructions_url", "TEXT"),
                new Column("dmi_opt_in_status", "TEXT")
            ),

            new Table("dictionary_data",
                new Column("_id", INTKEY_AUTOINCREMENT),
                new Column("dictionary_key", "TEXT")
            ),

            new Table("dictionary_data_item",
                new Column("_id", INTKEY_AUTOINCREMENT),
                new Column("item_key", "TEXT"),
                new Column("item_value", "TEXT"),
                new Column("item_tag", "TEXT"),
                new Column("item_dictionary_key", "TEXT NOT NULL"),
                new Column("item4", "TEXT"),
                new Column("item5", "TEXT"),
                new Column("item6", "TEXT"),
                new Column("item7", "TEXT"),
                new Column("item8", "TEXT"),
                new Column("item9", "TEXT"),
                new Column("item10", "TEXT"),
                new Column("item11", "TEXT"),
                new Column("item12", "TEXT"),
                new Column("item13", "TEXT"),
                new Column("item14", "TEXT"),
                new Column("item15", "TEXT"),
                new Column("item16", "TEXT"),
                new Column("item17", "TEXT"),
                new Column("item18", "TEXT"),
                new Column("item19", "TEXT"),
                new Column("item20", "TEXT"),
                new Column("item_dictionary_order_index", "INTEGER NOT NULL")
            ),

            new Table("sample_test_input_item_value",
                new Column("_id", INTKEY_AUTOINCREMENT),
                new Column("input_item_key", "TEXT"),
                new Column("input_item_value", "TEXT"),
                new Column("input_item_test_id", "INTEGER NOT NULL")
            ),

            new Table("sample_test",
                new Column("_id", INTKEY_AUTOINCREMENT),
                new Column("sample_test_id", "TEXT"),
                new Column("claim_id", "INTEGER NOT NULL"),
                new Column("sample_test_temp_id", "TEXT"),
                new Column("sample_test_is_deleted", "INTEGER DEFAULT (0)")
            ),

            new Table("report_recipient",
                new Column("_id", INTKEY_AUTOINCREMENT),
                new Column("recipient_id", "INTEGER"),
                new Column("recipient_temp_id", "TEXT"),
                new Column("recipient_company", "TEXT"),
                new Column("recipient_email", "TEXT"),
                new Column("recipient_fax", "TEXT"),
                new Column("recipient_first_name", "TEXT"),
                new Column("recipient_last_name", "TEXT"),
                new Column("recipient_is_deleted", "INTEGER"),
                new Column("recipient_phone", "TEXT"),
                new Column("recipient_last_touched_date", "TEXT"),
                new Column("recipient_claim_id", "INTEGER NOT NULL")
            ),

            new Table("claim",
                new Column("_id", INTKEY_AUTOINCREMENT),
                new Column("claim_temporary_id", "TEXT"),
                new Column("claim_id", "INTEGER"),
                new Column("claim_bill_to", "TEXT"),
                new Column("claim_bill_to_carrier_id", "TEXT"),
                new Column("claim_is_bill_to_carrier", "INTEGER DEFAULT (0)"),
                new Column("claim_created_date", "TEXT"),
                new Column("claim_is_active", "INTEGER DEFAULT (1)"),
                new Column("claim_is_deleted", "INTEGER DEFAULT (0)"),
                new Column("claim_loss_date", "TEXT"),
                new Column("claim_number", "TEXT"),
                new Column("claim_policy_number", "TEXT"),
                new Column("claim_type", "TEXT"),
                new Column("claim_type_other_description", "TEXT"),
                new Column("claim_user_id", "INTEGER"),
                new Column("claim_cat_code", "TEXT"),
                new Column("insured_city", "TEXT"),
                new Column("insured_country", "TEXT"),
                new Column("insured_first_name", "TEXT"),
                new Column("insured_last_name", "TEXT"),
                new Column("insured_province", "TEXT"),
                new Column("insured_zip_code", "TEXT"),
                new Column("insured_type", "TEXT"),
                new Column("insured_state", "TEXT"),
                new Column("insured_street_number", "TEXT"),
                new Column("insured_street_name", "TEXT"),
                new Column("carrier", "TEXT"),
                new Column("carrier_claim_office", "TEXT"),
                new Column("adjuster_email", "TEXT"),
                new Column("adjuster_fax", "TEXT"),
                new Column("adjuster_first_name", "TEXT"),
                new Column("adjuster_last_name", "TEXT"),
                new Column("adjuster_phone", "TEXT")
            ),

            new Table("sample_photo",
                new Column("_id", INTKEY_AUTOINCREMENT),
                new Column("sample_photo_id", "TEXT"),
                new Column("sample_photo_added_date", "TEXT"),
                new Column("sample_photo_is_primary", "INTEGER DEFAULT (0)"),
                new Column("sample_photo_is_encrypted", "INTEGER DEFAULT (0)"),
                new Column("sample_photo_is_deleted", "INTEGER DEFAULT (0)"),
                new Column("sample_photo_image_path", "TEXT"),
                new Column("sample_photo_image_download_path", "TEXT"),
                new Column("sample_photo_input_key", "TEXT"),
                new Column("sample_photo_sample_test_id", "INTEGER NOT NULL")
            ),

			new Table("carrier_configuration",
				new Column("_id", INTKEY_AUTOINCREMENT),
                new Column("carrier_name", "TEXT"),
                new Column("carrier_type", "TEXT"),
                new Column("dmi_opt_in_status", "TEXT"),
                new Column("service_levels", "TEXT"),
                new Column("carrier_id", "INTEGER DEFAULT (0)"),
                new Column("IsDefault", "INTEGER DEFAULT (0)")
            ),

            new Table("claim_validation_rule",
                new Column("_id", INTKEY_AUTOINCREMENT),
                new Column("claim_validation_carrier_name", "TEXT"),
                new Column("claim_validation_field_id", "TEXT"),
                new Column("claim_validation_rule_is_required", "INTEGER DEFAULT (0)"),
                new Column("claim_validation_rule_is_visible", "INTEGER DEFAULT (0)")
            ),

            new Table("carrier_configuration_item",
                new Column("_id", INTKEY_AUTOINCREMENT),
                new Column("carrier_sample_type", "TEXT"),
                new Column("carrier_service_type", "TEXT"),
                new Column("carrier_configuration_id", "INTEGER NOT NULL")
            ),

            new Table("user_camera_config",
                new Column("_id", INTKEY_AUTOINCREMENT),
                new Column("user_camera_config_id", "INTEGER"),
                new Column("user_camera_config_guide_x", "INTEGER"),
                new Column("user_camera_config_guide_y", "INTEGER"),
                new Column("user_camera_config_position", "TEXT"),
                new Column("user_camera_config_user_id", "INTEGER NOT NULL")
            ),

            new Table("system_message",
                new Column("_id", INTKEY_AUTOINCREMENT),
                new Column("system_message_id", "INTEGER NOT NULL"),
                new Column("system_message_text", "TEXT"),
                new Column("system_message_expired_date", "TEXT"),
                new Column("system_message_is_sent", "INTEGER DEFAULT (0)"),
                new Column("system_message_is_acknowledged", "INTEGER DEFAULT (0)")
            ),

            new Table("photo_configuration_metadata",
                    new Column("_id", INTKEY_AUTOINCREMENT),
                    new Column("photo_configuration_id", "TEXT NOT NULL"),
                    new Column("photo_configuration_default_guide_position", "TEXT"),
                    new Column("photo_configuration_display_name", "TEXT"),
                    new Column("photo_configuration_guide_image_path", "TEXT"),
                    new Column("photo_configuration_guide_movement", "INTEGER"),
                    new Column("photo_configuration_help_image_path", "TEXT"),
                    new Column("photo_configuration_help_text_path", "TEXT"),
                    new Column("photo_configuration_metadata_mirrored", "INTEGER"),
                    new Column("photo_configuration_orientation", "TEXT"),
                    new Column("photo_configuration_position", "TEXT"),
                    new Column("photo_configuration_reference_point_offset", "TEXT"),
                    new Column("photo_configuration_stand_config_text_path", "TEXT")
            ),

            new Table("question",
                new Column("_id", INTKEY_AUTOINCREMENT),
                new Column("question_id", "INTEGER NOT NULL"),
                new Column("question_answer", "TEXT"),
                new Column("question_date_answered", "TEXT"),
                new Column("question_date_created", "TEXT"),
                new Column("question_is_answered", "INTEGER"),
                new Column("question_layout_item_id", "TEXT NOT NULL"),
                new Column("question_status", "TEXT"),
                new Column("question_sample_test_id", "TEXT NOT NULL"),
                new Column("question_test_id", "TEXT NOT NULL"),
                new Column("question_text", "TEXT"),
                new Column("question_is_sent", "INTEGER"),
                new Column("question_lock_answered", "INTEGER"),
                new Column("question_require_answer", "INTEGER"),
                new Column("question_answer_type", "TEXT")
            ),

            new View("carrier_configuration_item_view", "select carrier_configuration_item.*, carrier_name from carrier_configuration_item inner join carrier_configuration on carrier_configuration_item.carrier_configuration_id=carrier_configuration._id"),

            // claim columns extended with an additional claim_last_touched_date column
            new View("claim_last_touched_date_view", "select claim.*, MAX(input_item_value) as claim_last_touched_date from sample_test_input_item_value inner join sample_test on sample_test_input_item_value.input_item_test_id=sample_test._id inner join claim on sample_test.claim_id=claim._id where sample_test_input_item_value.input_item_key=\"LastTouched\" group by sample_test.claim_id"),

            new View("claim_last_touched_date_filtered_view", "select claim.*, MAX(input_item_value) as claim_last_touched_date from sample_test_input_item_value inner join sample_test on sample_test_input_item_value.input_item_test_id=sample_test._id inner join claim on sample_test.claim_id=claim._id where sample_test_input_item_value.input_item_key=\"LastTouched\" and sample_test.sample_test_is_deleted=0 group by sample_test.claim_id"),

            new View("sample_test_last_touched_date_view", "select sample_test.*, input_item_value as sample_test_last_touched_date from sample_test_input_item_value inner join sample_test on sample_test_input_item_value.input_item_test_id=sample_test._id where sample_test_input_item_value.input_item_key=\"LastTouched\""),

            new Index("user_by_user_id", new Table("user"), "user_id"),
            new Index("dictionary_by_key", new Table("dictionary_data"), "dictionary_key"),
            new Index("dictionary_by_dictionary_item", new Table("dictionary_data_item"), "item_dictionary_key")
    );

	/**
	 * Takes tables, views and indexes alike, since all three are SqlStatements. Each Index entry
	 * above receives a new Table built from just a name, with no columns. Index keeps only that
	 * name, and the stub is never placed in the statement array, so its createSql is never run.
	 */
	private ItelSchema(int i, SqlStatement... tables) {
		// Version 10 and the statement array are handed to Schema, which stores the array as given
		// and walks it in this order when creating and dropping.
		super(i, tables);
	}
}
