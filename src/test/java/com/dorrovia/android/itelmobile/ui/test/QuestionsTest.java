/*
 * Takes a claim's reported test from Home to the questions the server holds for it. It answers one
 * question by picking an offered answer and one by typing, submits, and checks the answers the
 * server store then holds. The store is changed before sign-in so that the claim fetched at
 * sign-in already carries the cat code. Steps wait on the host (until or idle) because screens,
 * dialogs and server calls finish after the click that starts them.
 */
package com.dorrovia.android.itelmobile.ui.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dorrovia.android.itelmobile.AppHost;
import com.dorrovia.android.itelmobile.R;
import com.dorrovia.android.itelmobile.ui.home.HomeActivity;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.function.Predicate;

/** The questions the server holds for a reported test, answered and sent back. */
@RunWith(RobolectricTestRunner.class)
public class QuestionsTest {

    /**
     * Built in setUp and stopped in tearDown, so each test gets a fresh app host.
     */
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Taps the first question's button of that name and returns the answer dialog. */
    private AlertDialog answerDialog(ScreenActivity screen, String button) {
        // ScreenTest.text matches the whole text and takes the first match in layout order. Once
        // the first question's button reads Review, the next Answer found belongs to the following
        // question.
        ScreenTest.text(screen, button).performClick();
        // Idling lets the fragment transaction run, so the fragment can be found by its tag.
        host.idle(100);
        return (AlertDialog) ((QuestionAnswerEditingFragment) screen.getSupportFragmentManager()
                .findFragmentByTag(QuestionAnswerEditingFragment.TAG)).getDialog();
    }

    @Test
    public void answersTheServersQuestionsAndSendsThem() {
        // the claim's carrier requires a cat code, which this claim's sent test already had
        host.server.store.claims.get(2001L).addProperty("CatCode", "CAT-7");
        HomeActivity home = host.signIn("adjuster", "adjuster1");
        // A claims-list row is recognised by a Long tag and a descendant text ending in Questions.
        // The row is clicked, not the text inside it.
        Predicate<View> questionsRow = v -> v.getTag() instanceof Long && ScreenTest.find(v,
                t -> t instanceof TextView && ((TextView) t).getText().toString().endsWith("Questions")) != null;
        // Claims appear after Home opens, so the row is waited for before it is searched again and
        // clicked.
        host.until(() -> ScreenTest.find(home.getWindow().getDecorView(), questionsRow) != null);
        ScreenTest.find(home.getWindow().getDecorView(), questionsRow).performClick();

        host.until(() -> host.top() instanceof QuestionListActivity);
        QuestionListActivity list = host.top();
        // The title counts the questions held for this test. The list below puts the test name on
        // its own line, followed by each question.
        assertEquals("2 questions", ((TextView) list.findViewById(R.id.activity_question_list_title_text_view)).getText().toString());
        String questions = ((TextView) list.findViewById(R.id.activity_question_list_questions_text_view)).getText().toString();
        assertTrue(questions, questions.contains("Shingle\n") && questions.contains("Were the shingles taken from the same slope?")
                && questions.contains("Please describe where the shingles were cut from."));
        // View Answer opens the test's screen, titled Shingle, where each question has its own
        // Answer button.
        ScreenActivity screen = ScreenTest.leave(host, list, list.findViewById(R.id.activity_question_list_view_answer_button));
        assertEquals("Shingle", ScreenTest.title(screen));

        AlertDialog dialog = answerDialog(screen, "Answer");
        assertEquals("Were the shingles taken from the same slope?", ((TextView) dialog.findViewById(R.id.question_text_view)).getText().toString());
        // The first question offers fixed answers. Tapping the text of one selects it, and the
        // positive button confirms it.
        ScreenTest.find(dialog.getWindow().getDecorView(),
                v -> v instanceof TextView && "The sample was mailed today.".equals(((TextView) v).getText().toString())).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle(100);
        // The answered question's button now reads Review, which is what lets the next
        // answerDialog call reach the second question.
        assertTrue(ScreenTest.text(screen, "Review").isShown());
        dialog = answerDialog(screen, "Answer");
        ((EditText) dialog.findViewById(R.id.question_answer_view_answer_edit_text)).setText("From the north slope.");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle(100);

        SubmissionActivity submission = ScreenTest.leave(host, screen, screen.findViewById(R.id.navigation_panel_right_button));
        // Sign-in already sent an UpdateClaim. Only one at index from or later shows that this
        // submit reached the server.
        int from = host.server.calls.size();
        submission.findViewById(R.id.activity_submit_button).performClick();
        host.until(() -> host.server.calls.lastIndexOf("UpdateClaim") >= from);
        // The extra idle lets the rest of the submit finish before the held questions are read.
        host.idle(200);
        // The server keeps this test's questions in order under this key, so index 0 holds the
        // picked answer and index 1 the typed one.
        List<JsonObject> held = host.server.store.questions.get("3002");
        assertEquals("The sample was mailed today.", held.get(0).get("Answer").getAsString());
        assertEquals("From the north slope.", held.get(1).get("Answer").getAsString());
        assertTrue(held.get(0).get("IsAnswered").getAsBoolean() && held.get(1).get("IsAnswered").getAsBoolean());
    }
}
