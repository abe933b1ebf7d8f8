/*
 * Represents one question attached to a test, with its answer state, and keeps it in the content
 * provider's question table. create inserts a row at once and takes its id from the last segment
 * of the returned URI; load and forSampleTest rebuild instances from rows, and save writes the
 * current fields back over the row. setAnswer, setAnswered and setLockAnswered together decide the
 * answered flag and its timestamp: a lock stops the flag from being cleared. The class also acts
 * as its own validation issue and control descriptor, keyed by the layout item id and failing
 * while unanswered.
 */
package com.dorrovia.android.itelmobile.questions;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.dorrovia.android.itelmobile.db.ItelContract;
import com.dorrovia.android.itelmobile.model.ItelDatabaseEntity;
import com.dorrovia.android.itelmobile.utils.DateUtils;
import com.dorrovia.android.itelmobile.validation.InputValidationControlDescriptor;
import com.dorrovia.android.itelmobile.validation.InputValidationIssue;
import com.dorrovia.android.itelmobile.validation.InputValidationIssueType;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class Question extends ItelDatabaseEntity implements InputValidationIssue, InputValidationControlDescriptor {

    /**
     * Compared case-insensitively against answerType in requireAnswer, so "text" and "TEXT" also
     * count.
     */
    public static final String QUESTION_TYPE_ALL = "All";
    public static final String QUESTION_TYPE_IMAGE = "InputItem";
    public static final String QUESTION_TYPE_TEXT = "Text";
    public static final String QUESTION_TYPE_NONE = "None";

    @SerializedName("SampleId")
    private String sampleTestId;
    @SerializedName("Id")
    private long questionId;
    @SerializedName("Text")
    private String text;
    @SerializedName("Answer")
    private String answer;
    @SerializedName("IsAnswered")
    private boolean answered;
    @SerializedName("UtcDateAnswered")
    private Date dateAnswered;
    @SerializedName("UtcDateCreated")
    private Date dateCreated;
    @SerializedName("FieldId")
    private String layoutItemId;
    @SerializedName("QuestionStatus")
    private String status;
    @SerializedName("AnswerType")
    private String answerType;
    /**
     * Transient fields are skipped by Gson and live only in memory and in the database columns.
     */
    private transient Long testId;
    private transient boolean sent;
    /**
     * While true, setAnswered(false) and therefore setAnswer with an empty value keep the question
     * answered.
     */
    private transient boolean lockAnswered;

    public Question() {
        this(null);
    }

    protected Question(Context ctx) {
        super(ctx);
    }

    public String getSampleTestId() {
        return sampleTestId;
    }

    public long getQuestionId() {
        return questionId;
    }

    public String getText() {
        return text;
    }

    public String getAnswer() {
        return answer;
    }

    public boolean isAnswered() {
        return answered;
    }

    public String getStatus() {
        return status;
    }

    public Date getDateAnswered() {
        return dateAnswered;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public String getLayoutItemId() {
        return layoutItemId;
    }

    public boolean isSent() {
        return sent;
    }

    public void setSent(boolean sent) {
        this.sent = sent;
    }

    /**
     * Each non-empty answer re-stamps dateAnswered to now; an empty or null answer clears the flag
     * and date unless the answer is locked.
     */
    public void setAnswer(String answer) {
        this.answer = answer;
        setAnswered(!TextUtils.isEmpty(answer));
    }

    /**
     * Looks only at the text, so it can differ from isAnswered: after setLockAnswered(true),
     * setAnswer("") leaves isAnswered true but hasAnswer false.
     */
    public boolean hasAnswer() {
        return !TextUtils.isEmpty(answer);
    }

    public Long getTestId() {
        return testId;
    }

    /**
     * Marking as answered always succeeds and refreshes the date; clearing is ignored while
     * locked.
     */
    protected void setAnswered(boolean answered) {
        if (answered) {
            this.answered = true;
            dateAnswered = new Date();
        } else if (!lockAnswered) {
            this.answered = false;
            dateAnswered = null;
        }
    }

    public void setLockAnswered(boolean lockAnswered) {
        // Locking first marks the question answered; unlocking only lifts the lock and leaves
        // answered and its date as they are.
        if (lockAnswered) {
            setAnswered(true);
        }

        this.lockAnswered = lockAnswered;
    }

    /**
     * Checks whether the answer type of this question calls for a text answer.
     *
     * @return true if the answer type is "All" or "Text"
     */
    public boolean requireAnswer() {
        // answerType must be non-null here; for example "all" or "Text" return true, while
        // "InputItem" or "None" return false.
        return answerType.equalsIgnoreCase(Question.QUESTION_TYPE_ALL) || answerType.equalsIgnoreCase(Question.QUESTION_TYPE_TEXT);
    }

    /**
     * This method return answerType for this question
     *
     * @return the answer type
     */
    public String answerType() {
        return answerType;
    }

    public void setAnswerType(String answerType) {
        this.answerType = answerType;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        // Dates are written as text in the default format, and fromCursor parses them with the
        // same format, so both sides must keep agreeing on it.
        DateFormat dateFormat = DateUtils.getDefaultDateFormat();
        if (id != null) {
            values.put("_id", id);
        }

        // testId is left out when unset, so values for a question not yet tied to a test carry no
        // test column.
        if (testId != null) {
            values.put("question_test_id", testId);
        }
        values.put("question_sample_test_id", sampleTestId);
        values.put("question_id", questionId);
        values.put("question_answer", answer);
        values.put("question_date_answered", dateAnswered != null ? dateFormat.format(dateAnswered) : null);
        values.put("question_date_created", dateCreated != null ? dateFormat.format(dateCreated) : null);
        // Booleans are put as Boolean values and read back in fromCursor as integers, with
        // anything above 0 meaning true.
        values.put("question_is_answered", answered);
        values.put("question_layout_item_id", layoutItemId);
        values.put("question_status", status);
        values.put("question_text", text);
        values.put("question_is_sent", sent);
        values.put("question_lock_answered", lockAnswered);
        values.put("question_answer_type", answerType);
        return values;
    }

    private static Question fromCursor(Context ctx, Cursor cursor) {
        Question entity = new Question(ctx);
        DateFormat dateFormat = DateUtils.getDefaultDateFormat();
        entity.id = cursor.getLong(cursor.getColumnIndex("_id"));
        entity.answer = cursor.getString(cursor.getColumnIndex("question_answer"));
        entity.answered = cursor.getInt(cursor.getColumnIndex("question_is_answered")) > 0;
        entity.sent = cursor.getInt(cursor.getColumnIndex("question_is_sent")) > 0;
        entity.lockAnswered = cursor.getInt(cursor.getColumnIndex("question_lock_answered")) > 0;
        String answeredDateString = cursor.getString(cursor.getColumnIndex("question_date_answered"));
        // A missing or unparsable date leaves the field null and logs the failure instead of
        // failing the whole load.
        if (answeredDateString != null) {
            try {
                entity.dateAnswered = dateFormat.parse(answeredDateString);
            } catch (ParseException e) {
                log.e(e, "Failed to parse answered date");
            }
        }
        String createdDateString = cursor.getString(cursor.getColumnIndex("question_date_created"));
        if (createdDateString != null) {
            try {
                entity.dateCreated = dateFormat.parse(createdDateString);
            } catch (ParseException e) {
                log.e(e, "Failed to parse created date");
            }
        }
        entity.layoutItemId = cursor.getString(cursor.getColumnIndex("question_layout_item_id"));
        entity.questionId = cursor.getLong(cursor.getColumnIndex("question_id"));
        entity.status = cursor.getString(cursor.getColumnIndex("question_status"));
        entity.testId = cursor.getLong(cursor.getColumnIndex("question_test_id"));
        entity.text = cursor.getString(cursor.getColumnIndex("question_text"));
        entity.sampleTestId = cursor.getString(cursor.getColumnIndex("question_sample_test_id"));
        entity.answerType = cursor.getString(cursor.getColumnIndex("question_answer_type"));
        return entity;
    }

    public static void deleteForSampleTest(Context ctx, long sampleTestId) {
        ContentResolver cr = ctx.getContentResolver();
        Uri uri = ItelContract.content("question");
        // Removes every question whose test id equals the given value, passed as its decimal
        // string.
        cr.delete(uri, "question_test_id = ?", new String[]{sampleTestId + ""});
    }

    public static List<Question> forSampleTest(Context ctx, long sampleTestId) {
        ContentResolver cr = ctx.getContentResolver();
        Cursor cursor = cr.query(ItelContract.content("question"), null, "question_test_id = ?", new String[]{sampleTestId + ""}, null);
        List<Question> questions;
        // A null cursor gives an empty immutable list; otherwise each row becomes a Question bound
        // to ctx.
        if (cursor != null) {
            questions = new ArrayList<Question>(cursor.getCount());
            if (cursor.moveToFirst()) {
                do {
                    Question cfg = fromCursor(ctx, cursor);
                    questions.add(cfg);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } else {
            questions = Collections.<Question>emptyList();
        }

        return questions;
    }

    /**
     * Returns null and logs when there is no cursor or no row for the id.
     */
    public static Question load(Context ctx, long id) {
        ContentResolver cr = ctx.getContentResolver();
        Cursor cursor = cr.query(ItelContract.content("question", id), null, null, null, null);
        Question cfg = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                cfg = Question.fromCursor(ctx, cursor);
            } else {
                log.e("Failed to question with id: " + id);
            }

            cursor.close();
        } else {
            log.e("Failed to find wuestion with id: " + id);
        }

        return cfg;
    }

    @Override
    public void save() {
        ContentResolver cr = context.getContentResolver();
        Uri uri = ItelContract.content("question", id);
        cr.update(uri, getContentValues(), null, null);
    }

    @Override
    public void delete() {
        if (id == null) {
            throw new IllegalStateException("Entity doesn't have a db id");
        }

        ContentResolver cr = context.getContentResolver();
        Uri uri = ItelContract.content("question", id);
        cr.delete(uri, null, null);
    }

    /**
     * Inserts at once with only the test id, layout item id, text and creation time, so answer,
     * status and answer type are stored empty until a later save. The new id is parsed from the
     * last path segment of the URI the provider returns.
     */
    public static Question create(Context context, long testId, String layoutItemId, String question) {
        Question entity = new Question(context);
        entity.testId = testId;
        entity.layoutItemId = layoutItemId;
        entity.text = question;
        entity.dateCreated = new Date();

        ContentResolver cr = context.getContentResolver();
        Uri uri = cr.insert(ItelContract.content("question"), entity.getContentValues());
        entity.id = Long.parseLong(uri.getLastPathSegment());
        return entity;
    }

    /**
     * The new row is inserted by create before the answer, answered flag, date, question id, sent
     * flag, status and answer type are copied. Those copies live only in memory until save is
     * called. The creation date is new, and sampleTestId and lockAnswered are not carried over.
     */
    public static Question copy(Context context, long testId, Question cpy) {
        Question newQuestion = create(context, testId, cpy.getLayoutItemId(), cpy.getText());
        newQuestion.answer = cpy.getAnswer();
        newQuestion.answered = cpy.isAnswered();
        newQuestion.dateAnswered = cpy.getDateAnswered();
        newQuestion.questionId = cpy.getQuestionId();
        newQuestion.sent = cpy.isSent();
        newQuestion.status = cpy.status;
        newQuestion.answerType = cpy.answerType;
        return newQuestion;
    }

    @Override
    public String getValidatedControlIdentifier() {
        return layoutItemId;
    }

    @Override
    public String getIssueMessage() {
        return text;
    }

    @Override
    public InputValidationIssueType getIssueType() {
        return InputValidationIssueType.QUESTION;
    }

    @Override
    public InputValidationControlDescriptor getValidatedControlDescriptor() {
        return this;
    }

    @Override
    public boolean isValidationFailureReason() {
        return !isAnswered();
    }
}
