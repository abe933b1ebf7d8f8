package com.dorrovia.android.itelmobile.db;

import android.net.Uri;

/**
 * This is a list of the all contracts to access the application data.
 */
public final class ItelContract {

    /*
     * Established project authority.
     */
    public static final String AUTHORITY = "com.dorrovia.android.itelmobile.provider";
    /**
     * Every provider URI built below starts from this base, so all of them carry AUTHORITY under
     * the content scheme. Changing AUTHORITY changes every URI this class hands out.
     */
    private static final Uri BASE = Uri.parse("content://" + AUTHORITY);

    /*
     * Content provider supports a generic path for control purposes.
     */
    static final String CLEAR_CONTENT_PATH = "clear_content";

    /*
     * Supported fragments.
     */
    static final String SKIP_NOTIFY = "skip-notify";

    /**
     * Each table's ID aliases this name. Android's CursorAdapter expects a column called "_id", so
     * keep this literal unchanged.
     */
    public final static String _ID = "_id";

    //*************************************************************************
    //
    // U S E R   C O N T R A C T
    //
    //*************************************************************************

    /**
     * The columns of User object in a relation.
     */
    public final class User {
        /**
         * Table and view names also become the first path segment of provider URIs built by
         * content(). Each must therefore be unique among tables and views, and must differ from
         * CLAIM_CONTENT_PATH's value "clear_content".
         */
        public static final String TABLE_NAME = "user";

        public static final String ID = _ID;
        public static final String USER_ID = "user_id";
        public static final String LOGIN = "login";
        public static final String APP_TOKEN = "app_token";
        public static final String APP_TOKEN_EXPIRATION = "app_token_expiration";
        public static final String FIRST_NAME = "first_name";
        public static final String LAST_NAME = "last_name";
        public static final String EMAIL = "email";
        public static final String ALTERNATIVE_EMAIL = "alternative_email";
        public static final String PHONE_NUMBER = "phone_number";
        public static final String PHONE_PROVIDER = "phone_provider";
        public static final String COMPANY = "company";
        public static final String FAX = "fax";
        public static final String OFFICE = "office";
        /**
         * Same string as CarrierConfiguration.CARRIER_ID. Qualify it with the table name when both
         * tables appear in one query.
         */
        public static final String CARRIER_ID = "carrier_id";
        /**
         * The column string is shorter than the constant name, so refer to the column through this
         * constant rather than retyping it.
         */
        public static final String USE_PIN_TO_RESET_PASSWORD = "use_pin_reset";
        /**
         * Same column string as CarrierConfiguration.DMI_OPT_IN_STATUS. In a query joining both
         * tables, qualify it with the table name or the result column is ambiguous.
         */
        public static final String DMI_OPT_IN_STATUS = "dmi_opt_in_status";
        public static final String CLAIM_SYNC_INTERVAL = "claim_sync_interval";
        public static final String HISTORY_ACTIVITY_DAYS = "history_activity_days";
        public static final String USER_TYPE = "user_type";
        public static final String SHOULD_SAVE_PICTURES_TO_CAMERA_ROLL = "save_pictures_to_camera_roll";
        public static final String SHOULD_FORCE_CHANGE_PASSWORD = "need_force_change_password";
        public static final String INSTRUCTIONS_URL = "instructions_url";
        public static final String PIN_DESTINATION = "pin_destination";

    }

    //*************************************************************************
    //
    // C L A I M   C O N T R A C T
    //
    //*************************************************************************

    /**
     * The columns of Claim object in a relation.
     */
    public final class Claim {
        public static final String TABLE_NAME = "claim";

        public static final String ID = _ID;
        public static final String CLAIM_ID = "claim_id";
        public static final String CLAIM_USER_ID = "claim_user_id"; // Used for association with User
        public static final String CLAIM_NUMBER = "claim_number";
        public static final String CLAIM_POLICY_NUMBER = "claim_policy_number";
        public static final String CLAIM_TYPE = "claim_type";
        public static final String CLAIM_TEMPORARY_ID = "claim_temporary_id";
        public static final String CARRIER = "carrier";
        public static final String CLAIM_IS_ACTIVE = "claim_is_active";
        public static final String CLAIM_IS_DELETED = "claim_is_deleted";
        public static final String CLAIM_LOSS_DATE = "claim_loss_date";
        public static final String INSURED_TYPE = "insured_type";
        public static final String INSURED_FIRST_NAME = "insured_first_name";
        public static final String INSURED_LAST_NAME = "insured_last_name";
        public static final String INSURED_STREET_NUMBER = "insured_street_number";
        public static final String INSURED_STREET_NAME = "insured_street_name";
        public static final String INSURED_CITY = "insured_city";
        public static final String INSURED_ZIP_CODE = "insured_zip_code";
        public static final String INSURED_STATE = "insured_state";
        public static final String INSURED_COUNTRY = "insured_country";
        public static final String INSURED_PROVINCE = "insured_province";
        public static final String CLAIM_CAT_CODE = "claim_cat_code";
        public static final String CARRIER_CLAIM_OFFICE = "carrier_claim_office";
        public static final String CLAIM_CREATED_DATE = "claim_created_date";
        public static final String ADJUSTER_FIRST_NAME = "adjuster_first_name";
        public static final String ADJUSTER_LAST_NAME = "adjuster_last_name";
        public static final String ADJUSTER_EMAIL = "adjuster_email";
        public static final String ADJUSTER_PHONE = "adjuster_phone";
        public static final String ADJUSTER_FAX = "adjuster_fax";
        public static final String CLAIM_TYPE_OTHER_DESCRIPTION = "claim_type_other_description";
        public static final String CLAIM_IS_BILL_TO_CARRIER = "claim_is_bill_to_carrier";
        public static final String CLAIM_BILL_TO = "claim_bill_to";
        public static final String CLAIM_BILL_TO_CARRIER_ID = "claim_bill_to_carrier_id";
    }

    //*************************************************************************
    //
    // S A M P L E   T E S T   C O N T R A C T
    //
    //*************************************************************************

    /**
     * The columns of SampleTest object in a relation.
     */
    public final class SampleTest {
        public static final String TABLE_NAME = "sample_test";

        public static final String ID = _ID;
        /**
         * Same string as Claim.CLAIM_ID, so a join between the two tables needs table-qualified
         * names to tell them apart.
         */
        public static final String CLAIM_ID = "claim_id";
        public static final String TEST_ID = "sample_test_id";
        public static final String TEST_TEMPORARY_ID = "sample_test_temp_id";
        public static final String TEST_IS_DELETED = "sample_test_is_deleted";
    }

    //*************************************************************************
    //
    // S A M P L E   T E S T   I N P U T   I T E M   V A L U E S   C O N T R A C T
    //
    //*************************************************************************

    /**
     * The columns of SampleTestInputItemValue object in a relation.
     */
    public final class SampleTestInputItemValue {
        public static final String TABLE_NAME = "sample_test_input_item_value";

        public static final String ID = _ID;
        /**
         * The column string reads "input_item_test_id", without the "sample_" part the constant
         * name carries. Raw SQL must use this literal.
         */
        public static final String INPUT_ITEM_SAMPLE_TEST_ID = "input_item_test_id";
        public static final String INPUT_ITEM_KEY = "input_item_key";
        public static final String INPUT_ITEM_VALUE = "input_item_value";
    }

    //*************************************************************************
    //
    // R E P O R T   R E C I P I E N T   C O N T R A C T
    //
    //*************************************************************************

    /**
     * The columns of ReportRecipient object in a relation.
     */
    public final class ReportRecipient {
        public static final String TABLE_NAME = "report_recipient";

        public static final String ID = _ID;
        public static final String RECIPIENT_ID = "recipient_id";
        public static final String RECIPIENT_CLAIM_ID = "recipient_claim_id";
        public static final String RECIPIENT_FIRST_NAME = "recipient_first_name";
        public static final String RECIPIENT_LAST_NAME = "recipient_last_name";
        public static final String RECIPIENT_EMAIL = "recipient_email";
        public static final String RECIPIENT_COMPANY = "recipient_company";
        public static final String RECIPIENT_PHONE = "recipient_phone";
        public static final String RECIPIENT_FAX = "recipient_fax";
        public static final String RECIPIENT_TEMPORARY_ID = "recipient_temp_id";
        public static final String RECIPIENT_IS_DELETED = "recipient_is_deleted";
        public static final String RECIPIENT_LAST_TOUCHED_DATE = "recipient_last_touched_date";
    }

    //*************************************************************************
    //
    // P H O T O   C O N T R A C T
    //
    //*************************************************************************

    /**
     * The columns of Photo object in a relation.
     */
    public final class SamplePhoto {
        public static final String TABLE_NAME = "sample_photo";

        public static final String ID = _ID;
        public static final String PHOTO_ID = "sample_photo_id";
        public static final String PHOTO_INPUT_KEY = "sample_photo_input_key";
        public static final String PHOTO_IMAGE_PATH = "sample_photo_image_path";
        public static final String PHOTO_IMAGE_DOWNLOAD_PATH = "sample_photo_image_download_path";
        public static final String PHOTO_SAMPLE_TEST_ID = "sample_photo_sample_test_id";
        public static final String PHOTO_ADDED_DATE = "sample_photo_added_date";
        public static final String PHOTO_IS_DELETED = "sample_photo_is_deleted";
        public static final String PHOTO_IS_PRIMARY = "sample_photo_is_primary";
        public static final String PHOTO_IS_ENCRYPTED = "sample_photo_is_encrypted";
    }

    //*************************************************************************
    //
    //
    // C A R R I E R   C O N F I G U R A T I O N   C O N T R A C T
    //
    //
    //*************************************************************************

    /**
     * The columns of Carrier object in a relation.
     */
    public final class CarrierConfiguration {
        public static final String TABLE_NAME = "carrier_configuration";

        public static final String ID = _ID;
        public static final String CARRIER_ID = "carrier_id";
        public static final String CARRIER_TYPE = "carrier_type";
        public static final String CARRIER_NAME = "carrier_name";
        public static final String SERVICE_LEVELS = "service_levels";
        public static final String DMI_OPT_IN_STATUS = "dmi_opt_in_status";
        /**
         * Unlike every other column here, this name is mixed case with no underscore. Code reading
         * cursors by column name should use this constant's exact spelling.
         */
        public static final String IS_DEFAULT = "IsDefault";
    }

    //*************************************************************************
    //
    //
    // C A R R I E R   C O N F I G U R A T I O N    I T E M   C O N T R A C T
    //
    //
    //*************************************************************************

    /**
     * The columns of Carrier Configuration Item object in a relation.
     */
    public final class CarrierConfigurationItem {
        public static final String TABLE_NAME = "carrier_configuration_item";

        public static final String ID = _ID;
        public static final String CARRIER_CONFIGURATION_ID = "carrier_configuration_id";
        public static final String CARRIER_SAMPLE_TYPE = "carrier_sample_type";
        public static final String CARRIER_SERVICE_TYPE = "carrier_service_type";

    }

    //*************************************************************************
    //
    //
    // C A R R I E R   C O N F I G U R A T I O N   V I E W
    //
    //
    //*************************************************************************

    public final class CarrierConfigurationItemView {
        /**
         * Only a view name is declared here. Like a table name, it becomes the path segment when
         * passed to content().
         */
        public static final String VIEW_NAME = "carrier_configuration_item_view";

    }

    //*************************************************************************
    //
    // D I C T I O N A R Y   D A T A  C O N T R A C T
    //
    //*************************************************************************

    /**
     * The columns of Dictionary Data object in a relation.
     */
    public final class DictionaryData {
        public static final String TABLE_NAME = "dictionary_data";

        public static final String ID = _ID;
        public static final String DICTIONARY_KEY = "dictionary_key";
    }

    //*************************************************************************
    //
    // D I C T I O N A R Y   D A T A   I T E M   C O N T R A C T
    //
    //*************************************************************************

    /**
     * The columns of Dictionary Data Item object in a relation.
     */
    public final class DictionaryDataItem {
        public static final String TABLE_NAME = "dictionary_data_item";

        public static final String ID = _ID;
        public static final String ITEM_KEY = "item_key";
        public static final String ITEM_DICTIONARY_KEY = "item_dictionary_key";
        public static final String ITEM_VALUE = "item_value";
        public static final String ITEM_TAG = "item_tag";
        public static final String ITEM_DICTIONARY_ORDER_INDEX = "item_dictionary_order_index";
        /**
         * Generic numbered columns item4 through item20. The constant suffix equals the number in
         * the column string, so ITEM_12 is "item12".
         */
        public static final String ITEM_4 = "item4";
        public static final String ITEM_5 = "item5";
        public static final String ITEM_6 = "item6";
        public static final String ITEM_7 = "item7";
        public static final String ITEM_8 = "item8";
        public static final String ITEM_9 = "item9";
        public static final String ITEM_10 = "item10";
        public static final String ITEM_11 = "item11";
        public static final String ITEM_12 = "item12";
        public static final String ITEM_13 = "item13";
        public static final String ITEM_14 = "item14";
        public static final String ITEM_15 = "item15";
        public static final String ITEM_16 = "item16";
        public static final String ITEM_17 = "item17";
        public static final String ITEM_18 = "item18";
        public static final String ITEM_19 = "item19";
        public static final String ITEM_20 = "item20";
    }

    //*************************************************************************
    //
    // C L A I M   L A S T   T O U C H E D   D A T E   V I E W
    //
    //*************************************************************************

    public final class ClaimLastTouchedDateView {
        public static final String VIEW_NAME = "claim_last_touched_date_view";

        /**
         * Same column string as ClaimLastTouchedDateFilteredView.CLAIM_LAST_TOUCHED_DATE, so code
         * reading this column by name works against either view.
         */
        public static final String CLAIM_LAST_TOUCHED_DATE = "claim_last_touched_date";
    }

    //*************************************************************************
    //
    // C L A I M   L A S T   T O U C H E D   D A T E   F I L T E R E D   V I E W
    //
    //*************************************************************************

    public final class ClaimLastTouchedDateFilteredView {
        public static final String VIEW_NAME = "claim_last_touched_date_filtered_view";

        public static final String CLAIM_LAST_TOUCHED_DATE = "claim_last_touched_date";

        /**
         * Declared only for the filtered view; ClaimLastTouchedDateView has no such column
         * constant.
         */
        public static final String FILTERED_SAMPLES_COUNT = "claim_filtered_samples_count";

    }

    //*************************************************************************
    //
    // S A M P L E   T E S T   L A S T   T O U C H E D   D A T E   V I E W
    //
    //*************************************************************************

    public final class SampleTestLastTouchedDateView {
        public static final String VIEW_NAME = "sample_test_last_touched_date_view";
        /**
         * The column string begins "sample_test_" while the constant begins "SAMPLE_", so refer to
         * it through this constant.
         */
        public static final String SAMPLE_LAST_TOUCHED_DATE = "sample_test_last_touched_date";
    }

    //*************************************************************************
    //
    // C L A I M   V A L I D A T I O N   R U L E   C O N T R A C T
    //
    //*************************************************************************

    /**
     * The columns of Claim Validation Rule object in a relation.
     */
    public final class ClaimValidationRule {
        public static final String TABLE_NAME = "claim_validation_rule";

        public static final String ID = _ID;
        public static final String CLAIM_VALIDATION_RULE_FIELD_ID = "claim_validation_field_id";
        public static final String CLAIM_VALIDATION_RULE_CARRIER_NAME = "claim_validation_carrier_name";
        public static final String CLAIM_VALIDATION_RULE_IS_VISIBLE = "claim_validation_rule_is_visible";
        public static final String CLAIM_VALIDATION_RULE_IS_REQUIRED = "claim_validation_rule_is_required";
    }

    //*************************************************************************
    //
    // Q U E S T I O N   C O N T R A C T
    //
    //*************************************************************************

    /**
     * The columns of Question object in a relation.
     */
    public final class Question {
        public static final String TABLE_NAME = "question";

        public static final String ID = _ID;
        public static final String QUESTION_REF_TEST_ID = "question_test_id";
        public static final String QUESTION_SAMPLE_TEST_ID = "question_sample_test_id";
        public static final String QUESTION_LAYOUT_ITEM_ID = "question_layout_item_id";
        public static final String QUESTION_ID = "question_id";
        public static final String QUESTION_TEXT = "question_text";
        public static final String QUESTION_ANSWER = "question_answer";
        public static final String QUESTION_STATUS = "question_status";
        public static final String QUESTION_ANSWER_TYPE = "question_answer_type";
        public static final String QUESTION_DATE_CREATED = "question_date_created";
        public static final String QUESTION_DATE_ANSWERED = "question_date_answered";
        public static final String QUESTION_IS_SENT = "question_is_sent";
        public static final String QUESTION_IS_ANSWERED = "question_is_answered";
        public static final String QUESTION_REQUIRE_ANSWER = "question_require_answer";
        public static final String QUESTION_LOCK_ANSWERED = "question_lock_answered";
    }

    //*************************************************************************
    //
    // S Y S T E M    M E S S A G E   C O N T R A C T
    //
    //*************************************************************************

    /**
     * The columns of System Message object in a relation.
     */
    public final class SystemMessage {
        public static final String TABLE_NAME = "system_message";

        public static final String ID = _ID;
        public static final String SYSTEM_MESSAGE_ID = "system_message_id";
        public static final String SYSTEM_MESSAGE_TEXT = "system_message_text";
        public static final String SYSTEM_MESSAGE_EXPIRED_DATE = "system_message_expired_date";
        public static final String SYSTEM_MESSAGE_IS_ACKNOWLEDGED = "system_message_is_acknowledged";
        public static final String SYSTEM_MESSAGE_IS_SENT = "system_message_is_sent";
    }

    //*************************************************************************
    //
    // P H O T O   C O N F I G U R A T I O N   M E T A D A T A   C O N T R A C T
    //
    //*************************************************************************

    /**
     * The columns of Photo Configuration Metadata object in a relation.
     */
    public final class PhotoConfigurationMetadata {
        public static final String TABLE_NAME = "photo_configuration_metadata";

        public static final String ID = _ID;
        public static final String PHOTO_CONFIGURATION_ID = "photo_configuration_id";
        public static final String PHOTO_CONFIGURATION_POSITION = "photo_configuration_position";
        public static final String PHOTO_CONFIGURATION_DISPLAY_NAME = "photo_configuration_display_name";
        public static final String PHOTO_CONFIGURATION_STAND_CONFIG_TEXT_PATH = "photo_configuration_stand_config_text_path";
        public static final String PHOTO_CONFIGURATION_HELP_TEXT_PATH = "photo_configuration_help_text_path";
        public static final String PHOTO_CONFIGURATION_ORIENTATION = "photo_configuration_orientation";
        public static final String PHOTO_CONFIGURATION_GUIDE_IMAGE_PATH = "photo_configuration_guide_image_path";
        public static final String PHOTO_CONFIGURATION_HELP_IMAGE_PATH = "photo_configuration_help_image_path";
        /**
         * The column string ends in "guide_movement", without the "_allowed" that the constant
         * name carries.
         */
        public static final String PHOTO_CONFIGURATION_GUIDE_MOVEMENT_ALLOWED = "photo_configuration_guide_movement";
        /**
         * The column string contains "metadata_", which the constant name does not. Both
         * differences mean raw SQL must use the literal, not a name built from the constant.
         */
        public static final String PHOTO_CONFIGURATION_MIRRORED = "photo_configuration_metadata_mirrored";
        public static final String PHOTO_CONFIGURATION_REFERENCE_POINT_OFFSET = "photo_configuration_reference_point_offset";
        public static final String PHOTO_CONFIGURATION_DEFAULT_GUIDE_POSITION = "photo_configuration_default_guide_position";
    }
    //*************************************************************************
    //
    // U S E R   C A M E R A   C O N F I G   C O N T R A C T
    //
    //*************************************************************************

    /**
     * The columns of User Camera Config object in a relation.
     */
    public final class UserCameraConfig {
        public static final String TABLE_NAME = "user_camera_config";

        public static final String ID = _ID;
        public static final String CAMERA_CONFIG_USER_ID = "user_camera_config_user_id"; // Used for association with User
        public static final String CAMERA_CONFIG_ID = "user_camera_config_id";
        public static final String CAMERA_CONFIG_POSITION = "user_camera_config_position";
        public static final String CAMERA_CONFIG_GUIDE_X = "user_camera_config_guide_x";
        public static final String CAMERA_CONFIG_GUIDE_Y = "user_camera_config_guide_y";
    }

    public static final Uri content(String table) {
        return BASE.buildUpon().appendPath(table).build();
    }

    /**
     * appendEncodedPath inserts the id as is, without encoding, so the id must already be
     * URI-encoded. A "/" in it produces extra path segments, so content("claim", "a/b") ends in
     * "/claim/a/b".
     */
    public static final Uri content(String table, String id) {
        return BASE.buildUpon().appendPath(table).appendEncodedPath(id).build();
    }

    /**
     * Long.toString gives plain decimal digits, so content("claim", 42) ends in "/claim/42". A
     * negative id yields a segment starting with "-".
     */
    public static final Uri content(String table, long id) {
        return BASE.buildUpon().appendPath(table).appendEncodedPath(Long.toString(id)).build();
    }

    /**
     * Adds "#skip-notify" as the URI fragment. The fragment is not a path segment, so UriMatcher
     * matches this URI the same as content(table); only code that reads getFragment() sees the
     * difference.
     */
    public static final Uri contentNoNotify(String table) {
        return BASE.buildUpon().appendPath(table).fragment(SKIP_NOTIFY).build();
    }

    /**
     * Same path as content(table, id) plus the SKIP_NOTIFY fragment, so contentNoNotify("claim",
     * 7) ends in "/claim/7#skip-notify".
     */
    public static final Uri contentNoNotify(String table, long id) {
        return BASE.buildUpon().appendPath(table).appendEncodedPath(Long.toString(id)).fragment(SKIP_NOTIFY).build();
    }

    /**
     * Control URI with no table segment. content(CLEAR_CONTENT_PATH) would produce the identical
     * URI, so no table or view may use that name.
     */
    public static final Uri clearContent() {
        return BASE.buildUpon().appendPath(CLEAR_CONTENT_PATH).build();
    }

}
