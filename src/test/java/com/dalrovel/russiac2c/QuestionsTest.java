/*
 * Robolectric tests that drive the app's Questions screens against the `server` fake and compare
 * what the lists show with what that fake holds. Each test seeds questions through
 * ServiceProvider, then opens the tab or the admin's all-questions list via `openQuestions`. It
 * then waits by polling the list's data through the adapter chain (`HeaderViewListAdapter` around
 * `EndlessAdapter` around `QuestionAdapter`) and checks ids against `serverIds`, which gives the
 * order the lists are expected to show. `openQuestions` sets the shared `main` activity that
 * `list`, `waitForShown`, `longPressYes` and `sendAndWaitForToast` read, so it must run before any
 * of them. List positions count the leading rows: in the tab the first question sits at position
 * 2, in the all-questions list at position 1.
 */
package com.dalrovel.russiac2c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.commonsware.cwac.endless.EndlessAdapter;
import com.dalrovel.russiac2c.adapters.QuestionAdapter;
import com.dalrovel.russiac2c.tabs.AnswerFragment;
import com.dalrovel.russiac2c.tabs.AskQuestionFragment;
import com.dalrovel.russiac2c.tabs.MainActivity;
import com.dalrovel.russiac2c.tabs.QuestionsAllFragment;
import com.dalrovel.russiac2c.tabs.QuestionsFragment;
import com.dalrovel.russiac2c.utils.Prefs;
import com.dalrovel.russiac2c.utils.ServiceProvider;
import com.dalrovel.russiac2c.utils.response.Question;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import server.PortalServer;

/** The Questions tab, asking, all questions, answering and deleting questions. */
public class QuestionsTest extends RaceAppTest {

    /**
     * Set only by `openQuestions`; it stays null until then, so the helpers that read it need that
     * call first.
     */
    private MainActivity main;

    @Test
    public void questionsTabListsAnsweredQuestionsPagedByTwentyWithPullToRefresh() {
        // Makes sure more than 20 answered questions exist, so a second page must be fetched; with
        // 5 answered on the server, the loop adds 16 to reach 21.
        while (serverIds(true).size() <= 20) {
            addQuestion("Paging question", "Paging answer");
        }
        ListView list = openQuestions(false);
        waitForData(list, 20);
        assertEquals(serverIds(true).subList(0, 20), ids(list));
        // Position header count + 19 is the 20th data row, the last one of the first page.
        list.setSelection(list.getHeaderViewsCount() + 19); // the last row: the next page loads
        waitForData(list, serverIds(true).size());
        assertEquals(serverIds(true), ids(list));

        // Keeps the last question, in `server.questions()` order, whose answer has a non-empty
        // video.
        PortalServer.Question video = null;
        for (PortalServer.Question q : server.questions()) {
            video = q.answer != null && !q.answer.video.isEmpty() ? q : video;
        }
        // The tab has two rows before its data, so data index i is list position i + 2.
        View row = row(list, ids(list).indexOf(video.id) + 2);
        assertTrue(texts(row).contains(video.answer.text));
        assertEquals(View.VISIBLE, row.findViewById(R.id.answerLayoutImage).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.videoImage).getVisibility());
        assertTrue(showsNoPictureFor(list, "Pavel Orlov")); // the asker of that question

        // This question is added after the list loaded, so only the pull below can bring it in;
        // newest first puts it at index 0 and row 2.
        PortalServer.Question added = addQuestion("Asked after the list loaded", "Answered after it loaded");
        pull(list);
        assertEquals(added.id, ids(list).get(0).intValue());
        assertTrue(texts(row(list, 2)).contains("Answered after it loaded"));

        ((QuestionsFragment) shown(main)).onChange(new ArrayList<String>(Arrays.asList("de"))); // kept by the reload
        // Waits for the reload that the language change starts; afterwards the list must hold
        // exactly the questions answered in German.
        waitForData(list, 1);
        for (PortalServer.Question q : server.questions()) {
            // Checks both directions: every German-answered question is listed, and no other
            // question is.
            assertEquals(q.answer != null && q.answer.lang.equals("de"), ids(list).contains(q.id));
        }
    }

    @Test
    public void aFailedPageEndsPagingWithoutRepeatingThePageBefore() {
        while (serverIds(true).size() <= 20) {
            addQuestion("Paging question", "Paging answer");
        }
        ListView tab = openQuestions(true);
        // The tab serves answered questions only, so its expected first page comes from
        // `serverIds(true)`.
        failNextPage(tab, "get_questions.php", serverIds(true));
        shadowOf(main).clickMenuItem(R.id.action_questions);
        idle();
        // The all-questions list also serves unanswered questions, so the expected ids come from
        // `serverIds(false)`.
        failNextPage(list(), "get_all_questions.php", serverIds(false));
    }

    @Test
    public void askNeedsSignInRefusesEmptyTextAndStoresTheQuestion() {
        ListView list = openQuestions(false);
        // A plain user gets neither the admin menu entry nor a long-press listener, so no delete
        // dialog can open.
        assertNull(shadowOf(main).getOptionsMenu().findItem(R.id.action_questions)); // admins only
        assertNull(list.getOnItemLongClickListener());
        int before = server.questions().size();
        main.findViewById(R.id.btn_ask).performClick();
        idle();
        // Choosing this sign-in option from the dialog leads on to the ask screen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // VK
        waitForShown(AskQuestionFragment.class);
        shadowOf(main).clickMenuItem(R.id.action_send);
        // An empty message is refused on the device; the unchanged question count shows that
        // nothing reached the server.
        assertEquals(main.getString(R.string.send_text_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(before, server.questions().size());

        ((EditText) main.findViewById(R.id.message)).setText("Will the route pass Lake Baikal?");
        shadowOf(main).clickMenuItem(R.id.action_send);
        waitForShown(QuestionsFragment.class);
        PortalServer.Question asked = last();
        assertEquals("Will the route pass Lake Baikal?", asked.text);
        // The stored question carries the uid that the sign-in put into Prefs.
        assertEquals(Prefs.getUID(), asked.uid);
        assertEquals(main.getString(R.string.add_question_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text measures: the question's lines
    public void adminAnswersFromAllQuestionsWithLanguageAndPicture() throws Exception {
        // The text is long enough to wrap, which the line-count check below needs; it is left
        // unanswered so only the all-questions list shows it.
        PortalServer.Question q = addQuestion("Which tyres does the rider use on the gravel roads of Siberia, and how often are they changed?", null);
        ListView all = openAllQuestionsAsAdmin();
        // Only the first page of at most 20 is loaded, so fewer questions on the server mean a
        // smaller target.
        waitForData(all, Math.min(20, server.questions().size()));
        assertEquals(serverIds(false).subList(0, ids(all).size()), ids(all)); // answered or not

        // Position 1 is the first question in this list, the newest one, which is `q`.
        all.performItemClick(row(all, 1), 1, 1);
        idle();
        assertTrue(shown(main) instanceof AnswerFragment);
        TextView question = (TextView) main.findViewById(R.id.title);
        assertEquals(q.text, question.getText().toString());
        // Lets the main looper run for 20 ms so the title is laid out and has a line count.
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS); // lays it out
        assertTrue(question.getLineCount() > 1); // the whole question
        ((EditText) main.findViewById(R.id.message)).setText("Wide ones, for the gravel roads.");
        main.findViewById(R.id.textDe).performClick();
        // Registers the media provider under the "media" authority, so the app's scan of the
        // recorded file has somewhere to go.
        Robolectric.buildContentProvider(SendNewsTest.MediaStoreProvider.class).create("media"); // scans the recording
        main.findViewById(R.id.add_photo).performClick();
        // Item 2 records a video. The camera intent's EXTRA_OUTPUT names the file, which the test
        // fills with 1000 bytes before returning the result.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // a video first
        IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(Paths.get(output.getPath()), new byte[1000]);
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().setData(output));
        // The upload dialog is shown while the video is sent; the wait ends once it is dismissed.
        final Dialog upload = ShadowDialog.getLatestDialog();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !upload.isShowing();
            }
        });
        main.findViewById(R.id.add_photo).performClick();
        idle();
        // Picking a gallery photo after the video must replace it, which is why the video fields
        // are empty in the saved answer below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // gallery: a photo in place of the video
        File picture = new File(main.getCacheDir(), "tyres.png");
        // A 300 x 150 image gives an aspect of 300 / 150 = 2, the value checked in the answer.
        ImageIO.write(new BufferedImage(300, 150, BufferedImage.TYPE_INT_RGB), "png", picture);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        assertEquals(View.VISIBLE, main.findViewById(R.id.photo).getVisibility());
        shadowOf(main).clickMenuItem(R.id.action_send);
        waitForShown(QuestionsAllFragment.class);
        PortalServer.Answer answer = last().answer;
        assertEquals("Wide ones, for the gravel roads.", answer.text);
        assertEquals("de", answer.lang);
        assertEquals(2f, answer.imageAspect, 0.001f); // the picture's 300 x 150
        assertEquals("", answer.video);
        assertEquals("", answer.videoImage);

        // back in the list: reloaded, with the answer and its picture
        final ListView reloaded = list();
        // Sending returns to the all-questions list, which reloads. The answered question is the
        // newest, so index 0 gains an answer once the reload is done.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return data(reloaded).size() > 0 && data(reloaded).get(0).answer != null;
            }
        });
        View row = row(reloaded, 1);
        assertTrue(texts(row).contains("Wide ones, for the gravel roads."));
        // The answer's picture loads after the row is bound, so the test waits until the view is
        // shown and has a drawable.
        final ImageView image = (ImageView) row.findViewById(R.id.answerItemImage);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return image.isShown() && image.getDrawable() != null;
            }
        });

        // Going back returns to the tab. The pull reloads it, and the newly answered question now
        // heads it at row 2.
        main.onBackPressed();
        idle();
        ListView tab = list();
        pull(tab);
        assertEquals(q.id, ids(tab).get(0).intValue());
        assertTrue(texts(row(tab, 2)).contains("Wide ones, for the gravel roads."));
    }

    @Test
    public void adminDeletesQuestionsFromEitherList() {
        PortalServer.Question answered = addQuestion("Delete me from the tab", "Answer to delete");
        ListView tab = openQuestions(true);
        waitForData(tab, 1);
        assertEquals(answered.id, ids(tab).get(0).intValue());
        // Position 2 is the tab's first question; confirming deletes it on the server and shows
        // the success toast.
        longPressYes(tab, 2);
        assertEquals(main.getString(R.string.delete_question_success), ShadowToast.getTextOfLatestToast());
        assertFalse(serverIds(false).contains(answered.id));
        // After the delete the list reloads; the wait needs one row, and the reloaded rows must no
        // longer hold the id.
        waitForData(tab, 1);
        assertFalse(ids(tab).contains(answered.id));

        PortalServer.Question open = addQuestion("Delete me from all questions", null);
        shadowOf(main).clickMenuItem(R.id.action_questions);
        idle();
        ListView all = list();
        waitForData(all, 1);
        assertEquals(open.id, ids(all).get(0).intValue());
        // In the all-questions list the first question is at position 1, one row earlier than in
        // the tab.
        longPressYes(all, 1);
        assertEquals(main.getString(R.string.delete_question_success), ShadowToast.getTextOfLatestToast());
        assertFalse(serverIds(false).contains(open.id));
        waitForData(all, 1);
        assertFalse(ids(all).contains(open.id));
    }

    @Test
    public void headerRowsOfBothListsAreNoQuestions() {
        ListView tab = openQuestions(true);
        waitForData(tab, 1);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // Position 1 in the tab is the ask button. A long press there must open no dialog, so the
        // latest dialog stays the same object.
        tab.getOnItemLongClickListener().onItemLongClick(tab, row(tab, 1), 1, 1); // the ask button
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());

        shadowOf(main).clickMenuItem(R.id.action_questions);
        idle();
        ListView all = list();
        waitForData(all, 1);
        // Position 0 of the all-questions list is no question: the long press returns false, and
        // the click below leaves the same fragment shown.
        assertFalse(all.getOnItemLongClickListener().onItemLongClick(all, all.getChildAt(0), 0, 0));
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        all.performItemClick(all.getChildAt(0), 0, 0);
        idle();
        assertTrue(shown(main) instanceof QuestionsAllFragment);
    }

    @Test
    public void errorAnswersAreShownAndNothingElseHappens() {
        PortalServer.Question gone = addQuestion("Deleted behind the app's back", null);
        ListView all = openAllQuestionsAsAdmin();
        waitForData(all, 1);
        // Deletes the question on the server directly, so the app still lists it and its own
        // delete then gets the server's error.
        ServiceProvider.getInstance().deleteQuestion(gone.id);
        longPressYes(all, 1);
        assertEquals("Unknown question " + gone.id, ShadowToast.getTextOfLatestToast());
        // On an error answer the list is not reloaded, so the deleted question still heads it.
        assertEquals(gone.id, ids(all).get(0).intValue()); // not reloaded

        all.performItemClick(row(all, 1), 1, 1);
        idle();
        // The empty-text check runs before anything is sent, even for a question the server no
        // longer has.
        shadowOf(main).clickMenuItem(R.id.action_send);
        assertEquals(main.getString(R.string.send_text_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) main.findViewById(R.id.message)).setText("Too late");
        sendAndWaitForToast("Unknown question " + gone.id);
        // The answer screen stays open after the error, so the admin can still change or resend.
        assertTrue(shown(main) instanceof AnswerFragment);

        // Two back presses leave the answer screen and then the all-questions list, reaching the
        // tab with its ask button.
        main.onBackPressed();
        main.onBackPressed();
        idle();
        // A uid the server has no user for, so asking gets the server's error toast.
        Prefs.setUID(999); // an account the portal does not know
        main.findViewById(R.id.btn_ask).performClick();
        idle();
        ((EditText) main.findViewById(R.id.message)).setText("Who am I?");
        int before = server.questions().size();
        // The ask screen stays shown and the count is unchanged: the refused question was not
        // stored.
        sendAndWaitForToast("Unknown user 999");
        assertTrue(shown(main) instanceof AskQuestionFragment);
        assertEquals(before, server.questions().size());
    }

    // ---- helpers ----

    /** Starts the app, signed in as the data file's admin if asked, and opens the Questions tab. */
    private ListView openQuestions(boolean admin) {
        // Prefs are set before `startApp`, so the activity starts already signed in as admin.
        if (admin) {
            Prefs.setUID(1);
            Prefs.setAdmin(true);
        }
        main = startApp();
        main.findViewById(R.id.tab_questions).performClick();
        idle();
        return list();
    }

    private ListView openAllQuestionsAsAdmin() {
        openQuestions(true);
        // For the admin the menu entry exists and is visible, unlike the null found for a plain
        // user.
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.action_questions).isVisible());
        shadowOf(main).clickMenuItem(R.id.action_questions);
        idle();
        return list();
    }

    private ListView list() {
        // Reads the list from the fragment shown at the time of the call, so after any navigation
        // it must be fetched again.
        return ((PullToRefreshListView) shown(main).getView().findViewById(R.id.PullToRefreshListView))
                .getRefreshableView();
    }

    private static List<Question> data(ListView list) {
        // Unwraps the header adapter, then the endless adapter, to reach `QuestionAdapter`'s data;
        // the pending row and headers are never part of it.
        EndlessAdapter endless = (EndlessAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        return ((QuestionAdapter) endless.getWrappedAdapter()).getData();
    }

    private static List<Integer> ids(ListView list) {
        List<Integer> ids = new ArrayList<Integer>();
        for (Question q : data(list)) {
            ids.add(q.id);
        }
        return ids;
    }

    /** After the first page, the server refuses the next one: the list stays as it was. */
    private static void failNextPage(final ListView list, String call, List<Integer> served) {
        // Needs the full first page before the refusal, so that only the second request fails.
        waitForData(list, 20);
        server.refuse(call, 503);
        final EndlessAdapter endless = (EndlessAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Scrolling to the last row each poll asks for the next page. Once the failed load
                // ends, the endless adapter adds no pending row, and its count equals the data
                // size.
                row(list, list.getHeaderViewsCount() + 19); // the last row: the next page is asked for
                return endless.getCount() == data(list).size();
            }
        });
        // Runs before the assertion, so it happens whether or not the assertion then fails.
        server.refuse(call, 0);
        // After the failure the list must still hold exactly the first 20, with no copy of the
        // first page appended.
        assertEquals(served.subList(0, 20), ids(list));
    }

    private static void waitForData(final ListView list, final int size) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // At least `size`, not exactly, so a list that loaded more also passes.
                return data(list).size() >= size;
            }
        });
    }

    private void waitForShown(final Class<?> fragment) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return fragment.isInstance(shown(main));
            }
        });
    }

    private static View row(ListView list, int position) {
        list.setSelection(position);
        idle();
        // `getChildAt` indexes visible children only, so the position is made relative to the
        // first visible one.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Pulls the list down by touch. */
    private static void pull(ListView list) {
        // The list sits two levels inside the PullToRefreshListView, which takes the touch events.
        final PullToRefreshListView ptr = (PullToRefreshListView) list.getParent().getParent();
        // Scrolls to the top first, since a pull gesture is only expected to start there.
        row(list, 0);
        long t = SystemClock.uptimeMillis();
        // The finger goes down at y 10, moves in steps of 20 px to y 410 and lifts 500 ms later: a
        // 400 px drag down.
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 20; y <= 400; y += 20) {
            ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, 10 + y, 0));
        }
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 410, 0));
        // The gesture must have started a refresh; the wait then lasts until it ends and the list
        // has at least one row.
        assertTrue(ptr.isRefreshing());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !ptr.isRefreshing();
            }
        });
        waitForData(list, 1);
    }

    private void longPressYes(ListView list, int position) {
        // Kept so that `assertNotSame` proves the long press opened a new dialog.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position, position);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(before, dialog);
        assertEquals(main.getString(R.string.delete_question_message), shadowOf(dialog).getMessage().toString());
        // Clears old toasts, so the wait below stops only on the toast for this delete.
        ShadowToast.reset();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
    }

    private void sendAndWaitForToast(final String text) {
        // Resetting first means an earlier toast with the same text cannot end the wait.
        ShadowToast.reset();
        shadowOf(main).clickMenuItem(R.id.action_send);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** A plain user's question put on the server; answered by the admin in English if given. */
    private static PortalServer.Question addQuestion(String text, String answer) {
        // The question comes from user 2, a plain user; a null error means the server took it.
        assertNull(ServiceProvider.getInstance().addQuestion(2, text).error);
        if (answer != null) {
            // The admin, uid 1, answers in English with no picture or video.
            assertNull(ServiceProvider.getInstance().addAnswer(1, last().id, answer, "en", null, null, null).error);
        }
        return last();
    }

    private static PortalServer.Question last() {
        // Returns the entry at the end of `server.questions()`, in whatever order the list holds
        // at that moment.
        return server.questions().get(server.questions().size() - 1);
    }

    /** Ids of the server's questions (only the answered ones if asked), newest first as served. */
    private static List<Integer> serverIds(boolean answered) {
        List<PortalServer.Question> all = server.questions();
        // Sorts by date, then id, and reverses: newest first, and on equal dates the higher id
        // first. For example, (date 5, id 3), (date 5, id 4), (date 7, id 1) give [1, 4, 3].
        all.sort(Comparator.comparingInt((PortalServer.Question q) -> q.date).thenComparingInt(q -> q.id).reversed());
        List<Integer> ids = new ArrayList<Integer>();
        for (PortalServer.Question q : all) {
            // With `answered` false, every question is kept; with it true, only those with an
            // answer.
            if (!answered || q.answer != null) {
                ids.add(q.id);
            }
        }
        return ids;
    }
}
