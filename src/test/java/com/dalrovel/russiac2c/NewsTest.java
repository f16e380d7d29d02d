/*
 * Robolectric tests of the News tab against the stub PortalServer: paging of the news and comment
 * lists through EndlessAdapter, pull to refresh, the language filter kept in Prefs, a post's
 * screen, and commenting, liking, sharing and signing in through a Facebook session. Expected
 * content is derived from the server's own data, ordered as the app orders it (latest date first,
 * then higher id), rather than written into the tests. Each test starts signed out, and @After
 * lifts any refusals set on the server so later tests see it answering. until() idles the main
 * looper between polls so the lists can lay out.
 */
package com.dalrovel.russiac2c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.commonsware.cwac.endless.EndlessAdapter;
import com.dalrovel.russiac2c.adapters.NewsAdapter;
import com.dalrovel.russiac2c.tabs.MainActivity;
import com.dalrovel.russiac2c.tabs.NewsDetailFragment;
import com.dalrovel.russiac2c.utils.Prefs;
import com.dalrovel.russiac2c.utils.response.Comment;
import com.dalrovel.russiac2c.utils.response.News;
import com.facebook.Session;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import server.PortalServer;

/** The news list, a post and its comments, comment, like, share and sign-in. */
public class NewsTest extends RaceAppTest {

    /**
     * The activity the helpers act on. open() starts one only when none is set yet.
     */
    private MainActivity main;

    @Before
    public void signedOutOfFacebook() {
        // Clears any Facebook session left in the static active slot by an earlier test.
        Session.setActiveSession(null);
    }

    @After
    public void restore() {
        Session.setActiveSession(null);
        // A status of 0 lifts the refusal for that call.
        for (String call : new String[] { "login_user.php", "get_posts.php", "get_comments.php" }) {
            server.refuse(call, 0);
        }
    }

    @Test
    public void newsComeInPagesOfTwentyRefreshAndKeepTheChosenLanguages() {
        main = startApp();
        final ListView news = list(R.id.PullToRefreshListView);
        final List<Integer> all = serverIds("en", "ru", "de");
        // The first page holds 20 posts.
        until(() -> ids(news).size() == 20);
        assertEquals(all.subList(0, 20), ids(news));
        // Scrolling to the end brings the pending row into view, and that loads the next page.
        toEnd(news);
        until(() -> ids(news).size() == 40);
        assertEquals(all.subList(0, 40), ids(news));
        // Each page needs its own scroll. The loop ends when no pending row is left.
        until(() -> { toEnd(news); return !pending(news); }); // the short page is the last
        assertEquals(all, ids(news));

        // The pull reloads from the first page and drops the later pages.
        pull((PullToRefreshListView) main.findViewById(R.id.PullToRefreshListView));
        until(() -> all.subList(0, 20).equals(ids(news)));

        // Deselecting Russian reloads the list with English and German posts only.
        main.findViewById(R.id.textRu).performClick();
        final List<Integer> enDe = serverIds("en", "de").subList(0, 20);
        until(() -> enDe.equals(ids(news)));
        // A new app start reads the language choice back from Prefs.
        main = startApp();
        assertFalse(main.findViewById(R.id.textRu).isSelected());
        assertTrue(main.findViewById(R.id.textDe).isSelected());
        final ListView again = list(R.id.PullToRefreshListView);
        until(() -> enDe.equals(ids(again)));
    }

    @Test
    public void aPostOpensWithItsCommentsAndAVideoPictureOpensTheVideo() {
        // The video id is empty for posts without a video.
        PortalServer.Post video = post(p -> !p.video.isEmpty());
        open(video);
        main.findViewById(R.id.newsItemImage).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The picture of a video post opens the watch address built from the post's video id.
        assertEquals("http://www.youtube.com/watch?v=" + video.video, intent.getDataString());
        showComment(newestComment(video).message);
        ListView comments = list(R.id.listView);
        int first = comments.getHeaderViewsCount(); // the item of a row is the comment it shows
        assertEquals(((Comment) comments.getItemAtPosition(first)).message, ((TextView) comments.getAdapter()
                .getView(first, null, comments).findViewById(R.id.text_comment)).getText().toString());
    }

    @Test
    public void aPostWithAnAttachmentGoesIntoTheSavedStateOfItsScreen() {
        // JSON with nested media, photo and images, so Gson builds the whole object tree of the
        // attachment.
        News item = new Gson().fromJson("{\"post_id\": 7, \"attachment\": {\"media\": [{\"src\": \"a.jpg\", "
                + "\"photo\": {\"images\": [{\"src\": \"b.jpg\", \"width\": 2, \"height\": 1}]}}]}}", News.class);
        Parcel saved = Parcel.obtain(); // as when the system keeps the activity's state
        // Writing to a Parcel serialises the News argument, so every nested type must be
        // Serializable. Reading back then checks the deepest field.
        NewsDetailFragment.create(item).getArguments().writeToParcel(saved, 0);
        // Rewinds the parcel before reading it back.
        saved.setDataPosition(0);
        News kept = (News) saved.readBundle(News.class.getClassLoader()).getSerializable("news");
        assertEquals("b.jpg", kept.attachment.media.get(0).photo.images.get(0).src);
    }

    @Test
    public void aCommenterWithoutAPictureShowsNone() {
        // A post with more than 20 comments, so its comment list has a second page.
        open(post(p -> server.comments().stream().filter(c -> c.postId == p.id).count() > 20));
        final ListView comments = list(R.id.listView);
        until(() -> endless(comments).getWrappedAdapter().getCount() == 20); // the first page is in
        // Moves one row at a time until the known commenter's row shows no picture. It must happen
        // within the first page of 20.
        for (int top = 1; !showsNoPictureFor(comments, "Pavel Orlov"); top++) { // rows reuse the views of rows left
            assertTrue(top < 20);
            comments.setSelection(top);
        }
    }

    @Test
    public void aCommentNeedsTextSignsInAndIsStoredShownCountedAndSentToFacebook() {
        final PortalServer.Post post = post(p -> !p.facebookId.isEmpty());
        open(post);
        int comments = server.comments().size();
        // Sending empty text gives a toast and no sign-in dialog, and nothing reaches the server.
        main.findViewById(R.id.btn_send_comment).performClick();
        idle();
        assertEquals("Enter text", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(comments, server.comments().size());

        // Counted before sending, so the button can be checked to show one more.
        int count = (int) server.comments().stream().filter(c -> c.postId == post.id).count();
        // nanoTime makes the text unique, so it can be found among comments from earlier runs.
        final String text = "Well done " + System.nanoTime();
        send(text);
        final EditText box = (EditText) main.findViewById(R.id.comment);
        until(() -> box.getText().length() == 0); // sent and taken
        assertEquals(text, newestComment(post).message);
        assertEquals(facebookUser().uid, newestComment(post).uid);
        // The comment button shows the post's count through the comment_button format.
        assertEquals(main.getString(R.string.comment_button, count + 1),
                ((TextView) main.findViewById(R.id.newsCommentButton)).getText().toString());
        showComment(text);
        // The server records Graph writes. The comment must reach the post's Facebook id with the
        // same text.
        until(() -> graph("comment", post.facebookId, text) != null);
        String token = Session.getActiveSession().getAccessToken(); // kept out of the log
        // No log line may contain the access token.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains(token)));
    }

    @Test
    public void aLikeFollowsTheServerAndReachesFacebook() {
        final PortalServer.User user = facebookUser();
        final PortalServer.Post post = post(p -> !p.facebookId.isEmpty() && !p.likes.contains(user.uid));
        main = startApp();
        final ListView news = list(R.id.PullToRefreshListView);
        until(() -> ids(news).contains(post.id));
        // Adds 2 for the two list headers. Selecting puts the post at the top, so child 0 is its
        // row.
        news.setSelection(ids(news).indexOf(post.id) + 2);
        // Waits for the layout, so that getChildAt(0) is the post's row.
        until(() -> news.getFirstVisiblePosition() == ids(news).indexOf(post.id) + 2);
        final TextView like = (TextView) news.getChildAt(0).findViewById(R.id.newsLikeButton);
        final int count = post.likes.size();
        like.performClick();
        idle();
        // Item 0 of the sign-in dialog is Facebook, as in send.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        until(() -> like.getText().toString().equals(main.getString(R.string.like_button, count + 1)));
        // The server's like list now holds the user.
        assertTrue(post(p -> p.id == post.id).likes.contains(user.uid));
        // The active like icon is set as the left compound drawable.
        assertEquals(R.drawable.like_icon_active, shadowOf(like.getCompoundDrawables()[0]).getCreatedFromResId());
        until(() -> graph("like", post.facebookId, null) != null);

        // A second tap unlikes without a dialog, because the session is already open.
        like.performClick();
        until(() -> like.getText().toString().equals(main.getString(R.string.like_button, count)));
        assertFalse(post(p -> p.id == post.id).likes.contains(user.uid));
        assertEquals(R.drawable.like_icon, shadowOf(like.getCompoundDrawables()[0]).getCreatedFromResId());
        // The Graph like is removed, so graph() finds nothing.
        until(() -> graph("like", post.facebookId, null) == null);
    }

    @Test
    public void shareAsksForAServiceAndStoresTheShare() {
        PortalServer.Post post = post(p -> true);
        open(post);
        int shares = server.shares().size();
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_share));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // VK
        // Success is shown as a toast.
        until(() -> main.getString(R.string.share_success).equals(ShadowToast.getTextOfLatestToast()));
        // The new share is the first entry after those counted before.
        Map<String, String> share = server.shares().get(shares);
        assertEquals("vk", share.get("service"));
        // The token is the one the run sets in the vk.token system property.
        assertEquals(System.getProperty("vk.token"), share.get("token"));
        assertEquals(String.valueOf(post.id), share.get("post_id"));
    }

    @Test
    public void signInKeepsTheUserOrTellsWhyNot() {
        // Chooses which stub user the sign-in uses. facebookUser() finds that user by the same
        // property.
        System.setProperty("facebook.token", "admin-facebook-token");
        final PortalServer.Post post = post(p -> true);
        open(post);
        // A 200 answer that refuses the login must give the "Out of service" toast, while the 503
        // below gives the generic connection error.
        server.refuse("login_user.php", 200);
        send("Hello");
        until(() -> "Out of service".equals(ShadowToast.getTextOfLatestToast()));
        server.refuse("login_user.php", 503);
        send("Hello");
        until(() -> main.getString(R.string.toast_err_inet).equals(ShadowToast.getTextOfLatestToast()));
        // Neither failure stores a user id.
        assertEquals(0, Prefs.getUID());

        server.refuse("login_user.php", 0);
        final String text = "Signed in " + System.nanoTime();
        send(text);
        until(() -> text.equals(newestComment(post).message));
        PortalServer.User admin = facebookUser();
        assertEquals(admin.uid, Prefs.getUID());
        // The user found by the token is an admin, and the app keeps that flag.
        assertTrue(Prefs.isAdmin());
        assertEquals("facebook", Prefs.getUserService());
        assertEquals(admin.serviceId, Prefs.getUserServiceID());
    }

    @Test
    public void aFailedPageEndsPagingWithoutRepeatingThePageBefore() {
        main = startApp();
        final ListView news = list(R.id.PullToRefreshListView);
        until(() -> ids(news).size() == 20);
        List<Integer> first = ids(news);
        // From here on every page request fails.
        server.refuse("get_posts.php", 503);
        until(() -> { toEnd(news); return !pending(news); });
        // The failed page ends paging: the pending row goes away and the first 20 posts stay,
        // shown once.
        assertEquals(first, ids(news));

        open(post(p -> server.comments().stream().filter(c -> c.postId == p.id).count() > 20));
        final ListView comments = list(R.id.listView);
        // Scrolls past the post header so the comment list's end comes into play.
        comments.scrollListBy(comments.getHeight() - 1);
        until(() -> endless(comments).getWrappedAdapter().getCount() == 20);
        server.refuse("get_comments.php", 503);
        until(() -> { toEnd(comments); return !pending(comments); });
        // Still only the first page of comments: the failure neither adds nor repeats rows.
        assertEquals(20, endless(comments).getWrappedAdapter().getCount());
    }

    @Test
    public void allLanguagesAreChosenAtFirstAndAnEmptyChoiceIsKept() {
        main = startApp();
        // Fresh preferences start with all three languages chosen.
        assertEquals(Arrays.asList("en", "ru", "de"), Prefs.getLangNews());
        for (int id : new int[] { R.id.textEn, R.id.textRu, R.id.textDe }) {
            assertTrue(main.findViewById(id).isSelected());
            main.findViewById(id).performClick();
        }
        // Deselecting all three keeps an empty choice rather than falling back to the default.
        assertEquals(new ArrayList<String>(), Prefs.getLangNews());
        main = startApp();
        final ListView news = list(R.id.PullToRefreshListView);
        assertFalse(main.findViewById(R.id.textEn).isSelected());
        until(() -> !pending(news));
        // With no language chosen, loading finishes with no posts.
        assertTrue(ids(news).isEmpty());
    }

    // ---- helpers ----

    private static void until(final Callable<Boolean> condition) {
        waitFor(() -> {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS); // lets the lists lay out
            return condition.call();
        });
    }

    private ListView list(int id) {
        // The pull-to-refresh wrapper holds the ListView that does the work.
        return ((PullToRefreshListView) main.findViewById(id)).getRefreshableView();
    }

    private static EndlessAdapter endless(ListView list) {
        // The adapter chain runs from ListView to HeaderViewListAdapter (the headers) to
        // EndlessAdapter to the data adapter.
        return (EndlessAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    private static boolean pending(ListView list) {
        // EndlessAdapter adds one row while a page is pending. The counts are equal once paging
        // has ended.
        return endless(list).getCount() > endless(list).getWrappedAdapter().getCount();
    }

    private static List<Integer> ids(ListView list) {
        List<Integer> ids = new ArrayList<Integer>();
        // Casts to NewsAdapter, so this only fits the news list.
        for (News n : ((NewsAdapter) endless(list).getWrappedAdapter()).getData()) {
            ids.add(n.post_id);
        }
        return ids;
    }

    /** Scrolls to the last row, which brings the pending row into view. */
    private static void toEnd(ListView list) {
        int last = list.getCount() - 1;
        // Steps back over disabled trailing rows, so the selection lands on a row that can be
        // selected.
        while (!list.getAdapter().isEnabled(last)) {
            last--;
        }
        list.setSelection(last);
    }

    /** Scrolls a post's page below its header until the comment shows. */
    private void showComment(final String message) {
        final ListView comments = list(R.id.listView);
        // Scrolls by one pixel less than the list's height, which moves the post's header mostly
        // out of view.
        comments.scrollListBy(comments.getHeight() - 1);
        until(() -> texts(comments).contains(message));
    }

    /** A drag down from the top of the list, let go. */
    private static void pull(PullToRefreshListView ptr) {
        final ListView list = ptr.getRefreshableView();
        // Brings the list back to its top, where a downward drag counts as a pull.
        list.setSelection(1);
        until(() -> list.getFirstVisiblePosition() <= 1);
        long t = SystemClock.uptimeMillis();
        // All events share one timestamp. The drag runs from y 20 to y 600 in 60-pixel steps
        // before letting go.
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 60; y <= 600; y += 60) {
            ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 600, 0));
    }

    /** Starts the app and taps the post in the News list. */
    private void open(final PortalServer.Post post) {
        if (main == null) {
            main = startApp();
        }
        final ListView news = list(R.id.PullToRefreshListView);
        until(() -> ids(news).contains(post.id));
        int position = ids(news).indexOf(post.id) + 2; // after the two list headers
        news.performItemClick(null, position, position);
        idle();
        assertTrue(shown(main) instanceof NewsDetailFragment);
    }

    /** Sends the comment and signs in with Facebook. */
    private void send(String text) {
        ((EditText) main.findViewById(R.id.comment)).setText(text);
        main.findViewById(R.id.btn_send_comment).performClick();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    }

    /** The server's posts in the list's order, newest first, of the given languages. */
    private static List<Integer> serverIds(String... langs) {
        List<Integer> ids = new ArrayList<Integer>();
        server.posts().stream().filter(p -> Arrays.asList(langs).contains(p.lang))
                .sorted(Comparator.comparingInt((PortalServer.Post p) -> p.date).thenComparingInt(p -> p.id).reversed())
                .forEach(p -> ids.add(p.id));
        return ids;
    }

    /** The newest post of the first page that matches. */
    private static PortalServer.Post post(java.util.function.Predicate<PortalServer.Post> match) {
        // Only the first page is searched, so the post can be reached without paging.
        for (int id : serverIds("en", "ru", "de").subList(0, 20)) {
            PortalServer.Post p = server.posts().stream().filter(x -> x.id == id).findFirst().get();
            if (match.test(p)) {
                return p;
            }
        }
        throw new AssertionError("no such post");
    }

    private static PortalServer.Comment newestComment(PortalServer.Post post) {
        return server.comments().stream().filter(c -> c.postId == post.id)
                .max(Comparator.comparingInt((PortalServer.Comment c) -> c.date).thenComparingInt(c -> c.id)).get();
    }

    private static PortalServer.User facebookUser() {
        String token = System.getProperty("facebook.token");
        // Matched by service and by the token in the facebook.token property.
        return server.users().stream().filter(u -> u.service.equals("facebook") && u.token.equals(token)).findFirst().get();
    }

    /** The Graph write of that kind on the target (with that message), or null. */
    private static Map<String, String> graph(String kind, String target, String message) {
        return server.graph().stream().filter(g -> g.get("kind").equals(kind) && g.get("target").equals(target)
                && (message == null || message.equals(g.get("message")))).findFirst().orElse(null);
    }
}
