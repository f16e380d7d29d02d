package com.dalrovel.russiac2c;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.*;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.dalrovel.russiac2c.tabs.MainActivity;
import com.dalrovel.russiac2c.tabs.NewsFragment;
import com.dalrovel.russiac2c.tabs.SendNewsFragment;
import com.dalrovel.russiac2c.utils.Prefs;
import com.dalrovel.russiac2c.utils.ServiceProvider;
import com.dalrovel.russiac2c.utils.response.News;
import com.facebook.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.*;

import java.io.*;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import server.PortalServer;

/** An admin signed in with Facebook sends news, with a photo or a video, and deletes news. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SendNewsTest extends RaceAppTest {

    /**
     * Read when JUnit creates the instance for a test, before adminFacebookAccount changes the
     * property, so restore can put the old value back.
     */
    private final String facebookToken = System.getProperty("facebook.token");
    /**
     * Id of the server's last post before the test; restore deletes every post with a larger id.
     */
    private int lastPost;
    private MainActivity main;
    /**
     * Static because Robolectric creates MediaStoreProvider itself, and its query reads this file.
     */
    private static File picked;

    @Before
    public void adminFacebookAccount() {
        System.setProperty("facebook.token", "admin-facebook-token");
        // Drops any session left by an earlier test, so it is not reused with a different token.
        Session.setActiveSession(null);
        Robolectric.buildContentProvider(MediaStoreProvider.class).create("media");
        List<PortalServer.Post> posts = server.posts();
        lastPost = posts.get(posts.size() - 1).id;
    }

    @After
    public void restore() {
        System.setProperty("facebook.token", facebookToken);
        Session.setActiveSession(null);
        for (PortalServer.Post p : server.posts()) {
            if (p.id > lastPost) ServiceProvider.getInstance().deleteNews(p.id);
        }
    }

    @Test
    public void onlyAnAdminSignedInWithFacebookSeesSendAndDelete() {
        main = startApp();
        final String newest = server.posts().get(server.posts().size() - 1).title;
        waitFor(() -> row(newest) != null);
        // Without admin rights the send item is missing from the menu, and a long press on a row
        // is not handled.
        assertNull(sendNewsItem());
        assertFalse(row(newest).performLongClick());

        Prefs.setAdmin(true);
        // The admin flag alone is not enough: with the VK service both stay hidden.
        Prefs.setUserService(ServiceProvider.SERVICE_VK);
        reopenNews(newest);
        assertNull(sendNewsItem());
        assertFalse(row(newest).performLongClick());

        main.checkLogin(uid -> { });
        // Picks the first entry of the sign-in dialog; the sign-in that follows sets the uid to 1,
        // which waitFor waits for.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor(() -> Prefs.getUID() == 1);
        reopenNews(newest);
        assertTrue(sendNewsItem().isVisible());
        assertTrue(row(newest).performLongClick());
        assertEquals(main.getString(R.string.delete_news_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void sendsNewsInItsLanguageAndToTheFacebookGroup() {
        SendNewsFragment form = openForm();
        // Counts taken first, so the checks below compare against this test's own toasts and
        // posts.
        int posts = server.posts().size(), toasts = ShadowToast.shownToastCount();
        fill(form, "", "A text without a title");
        fill(form, "A title without a text", "");
        // An empty title or an empty text each show one toast and send nothing to the server.
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        assertEquals(main.getString(R.string.send_post_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(posts, server.posts().size());

        // Chooses German, so the stored post must carry language de.
        view(form, R.id.textDe).performClick();
        String title = "Ferry to Sakhalin " + System.nanoTime();
        fill(form, title, "The team crossed at dawn.");
        waitFor(() -> shown(main) instanceof NewsFragment);
        assertEquals(main.getString(R.string.add_news_success), ShadowToast.getTextOfLatestToast());
        PortalServer.Post post = post(title);
        assertEquals("de", post.lang);
        assertEquals("The team crossed at dawn.", post.text);
        // The last Graph request must target 900100 with title and text joined by CRLF, and the id
        // it got back is stored as the post's facebookId.
        Map<String, String> feed = server.graph().get(server.graph().size() - 1);
        assertEquals("900100", feed.get("target"));
        assertEquals(title + "\r\nThe team crossed at dawn.", feed.get("message"));
        assertEquals(feed.get("id"), post.facebookId);
        waitFor(() -> row(title) != null);
    }

    @Test
    public void sendsAPhotoFromTheGallery() throws Exception {
        SendNewsFragment form = openForm();
        // The gallery pick returns this 800x600 file through MediaStoreProvider; the preview must
        // show it as 600x600.
        picked = jpeg(new File(main.getCacheDir(), "picked.jpg"), 800, 600);
        pickFromGallery(form);
        Bitmap preview = ((BitmapDrawable) ((ImageView) view(form, R.id.image)).getDrawable()).getBitmap();
        assertEquals(600, preview.getWidth());
        assertEquals(600, preview.getHeight());
        view(form, R.id.close).performClick();
        assertFalse(view(form, R.id.photo).isShown());
        assertTrue(view(form, R.id.add_photo).isShown());
        // Waits for the 1000-byte video upload to end before the next gallery pick.
        final ProgressDialog upload = record(form, new byte[1000]);
        waitFor(() -> !upload.isShowing());

        pickFromGallery(form); // a photo in place of the video: the video is not sent
        String title = "Sunrise over the Amur " + System.nanoTime();
        fill(form, title, "Picture from the road.");
        waitFor(() -> shown(main) instanceof NewsFragment);
        PortalServer.Post post = post(title);
        // Aspect is width over height: 800/600 = 1.333.
        assertEquals(800f / 600, post.imageAspect, 0.001);
        assertEquals("", post.video);
        assertEquals("", post.videoImage);
        assertEquals(title + "\r\nPicture from the road.", server.graph().get(server.graph().size() - 1).get("message"));
        waitFor(() -> row(title) != null);
        ListView list = (ListView) main.findViewById(android.R.id.list);
        News item = (News) list.getItemAtPosition(list.getPositionForView(row(title)));
        // The list item shows the stored image name under the server's images path.
        assertEquals(server.url() + "images/" + post.image, item.image);
    }

    @Test
    public void uploadsARecordedVideo() throws Exception {
        SendNewsFragment form = openForm();
        String title = "Descent into the valley " + System.nanoTime();
        ((EditText) view(form, R.id.title)).setText(title);
        // Robolectric answers this metadata and frame only for this path, so the recording must go
        // to it. The frame sits at 1000000 µs, the middle of the 2000 ms.
        String video = new File(Environment.getExternalStorageDirectory(), "video.mp4").getPath();
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "480");
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        ShadowMediaMetadataRetriever.addFrame(video, 1000000, Bitmap.createBitmap(480, 360, Bitmap.Config.ARGB_8888));

        // An empty recording makes the upload fail: the dialog closes with the error toast and no
        // preview shows.
        final ProgressDialog failed = record(form, new byte[0]);
        waitFor(() -> !failed.isShowing());
        assertEquals(main.getString(R.string.video_upload_error), ShadowToast.getTextOfLatestToast());
        assertFalse(view(form, R.id.photo).isShown());

        final ProgressDialog upload = record(form, new byte[300000]);
        // The progress dialog is open as soon as the result arrives and reaches 100 once all
        // 300000 bytes are sent.
        assertTrue(upload.isShowing());
        waitFor(() -> !upload.isShowing());
        assertEquals(100, upload.getProgress());
        assertTrue(view(form, R.id.photo).isShown());
        PortalServer.Upload uploaded = server.uploads().get(server.uploads().size() - 1);
        assertEquals(title, uploaded.title);
        assertEquals(300000, uploaded.data.length);

        fill(form, title, "Filmed from the support car.");
        waitFor(() -> shown(main) instanceof NewsFragment);
        PortalServer.Post post = post(title);
        assertEquals(uploaded.id, post.video);
        // The video's preview image is built from the uploaded id, and a post with a video carries
        // no image.
        assertEquals("http://i1.ytimg.com/vi/" + uploaded.id + "/hqdefault.jpg", post.videoImage);
        assertEquals("", post.image);
    }

    @Test
    public void deletesNewsOnALongPress() {
        final String title = "Posted by mistake " + System.nanoTime();
        final String later = "Also by mistake " + System.nanoTime();
        // Sent straight through ServiceProvider before the app starts, with no image or video, so
        // both come in the first list load.
        assertNotNull(ServiceProvider.getInstance().sendNews("en", title, "Wrong day.", null, null, null));
        assertNotNull(ServiceProvider.getInstance().sendNews("en", later, "Wrong again.", null, null, null));
        signInAsAdmin();
        waitFor(() -> row(title) != null);
        assertTrue(row(title).performLongClick());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for the success toast, since the deletion finishes in a background task.
        waitFor(() -> main.getString(R.string.delete_news_success).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(post(title));
        waitFor(() -> row(later) != null);
        assertNull(row(title));

        // the screen is gone by the time the server answers: the post is deleted all the same
        List<Runnable> held = new ArrayList<>();
        // From here on, AsyncTask work is held in this list instead of running, so the activity
        // can be destroyed before the request goes out.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        assertTrue(row(later).performLongClick());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        app.pause().stop().destroy();
        // Running the held tasks only after destroy shows the deletion does not need the screen to
        // still exist.
        held.forEach(Runnable::run);
        idle();
        assertNull(post(later));
    }

    @Test
    public void aFacebookFailureClosesTheLoadingDialogAndKeepsTheForm() {
        SendNewsFragment form = openForm();
        // no group for the user; no page token for the group; a token the Graph refuses
        String[][] failures = { { "100003", "admin-facebook-token" }, { "100001", "facebook-token" },
                { "100001", "expired-token" } };
        for (String[] failure : failures) {
            // Each case sets the service id and token a sign-in would have left, and clears the
            // session so the new token is read.
            Prefs.setUserServiceID(failure[0]);
            System.setProperty("facebook.token", failure[1]);
            Session.setActiveSession(null);
            String title = "Portal only " + System.nanoTime();
            fill(form, title, "Not on Facebook.");
            // The loading dialog opened by the send. It must close, the form must stay shown, and
            // the post is still saved on the portal, only without a facebookId.
            final ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
            waitFor(() -> !loading.isShowing());
            assertSame(form, shown(main));
            assertEquals("", post(title).facebookId);
        }
        // After the refused token, the toast shows the Graph's own error text.
        assertEquals("Invalid OAuth access token.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(shadows = CameraPicture.class)
    public void aPhotoIsScaledToAtMost1024AndNeverEnlarged() throws Exception {
        SendNewsFragment form = openForm();
        // Each row is input width and height, then expected width and height. 4096x3072 has its
        // longer side cut to 1024, factor 0.25, giving 1024x768. 600x2048 scales by 0.5 to
        // 300x1024. 800x600 is under 1024 and stays as it is.
        int[][] sizes = { { 4096, 3072, 1024, 768 }, { 600, 2048, 300, 1024 }, { 800, 600, 800, 600 } };
        for (int[] size : sizes) {
            IntentForResult camera = choose(form, 1);
            Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            jpeg(new File(output.getPath()), size[0], size[1]);
            shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
            BitmapFactory.Options sent = new BitmapFactory.Options();
            sent.inJustDecodeBounds = true;
            // inJustDecodeBounds reads only the size of the scaled copy the app writes to temp.jpg
            // in the external cache.
            BitmapFactory.decodeFile(main.getExternalCacheDir() + "/temp.jpg", sent);
            assertEquals(size[2], sent.outWidth);
            assertEquals(size[3], sent.outHeight);
            // Removes the photo so the next round starts again from the add_photo button.
            view(form, R.id.close).performClick();
        }
    }

    /** The uid, admin flag, service and service id the app's own Facebook sign-in keeps. */
    private void signInAsAdmin() {
        Prefs.setUID(1);
        Prefs.setAdmin(true);
        Prefs.setUserService(ServiceProvider.SERVICE_FACEBOOK);
        Prefs.setUserServiceID("100001");
        // The prefs are set before startApp, so the app starts already signed in as this admin.
        main = startApp();
    }

    private SendNewsFragment openForm() {
        signInAsAdmin();
        // The form opens only when the send news item is in the menu; idle lets the fragment
        // transaction run before the shown fragment is read.
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_send_news));
        idle();
        return (SendNewsFragment) shown(main);
    }

    /** Fills the form and taps "send". */
    private void fill(SendNewsFragment form, String title, String text) {
        ((EditText) view(form, R.id.title)).setText(title);
        ((EditText) view(form, R.id.message)).setText(text);
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_send));
    }

    private static View view(SendNewsFragment form, int id) {
        return form.getView().findViewById(id);
    }

    private MenuItem sendNewsItem() {
        // Null when the menu has no such item.
        return shadowOf(main).getOptionsMenu().findItem(R.id.action_send_news);
    }

    private void reopenNews(final String title) {
        // Switching to another tab and back shows the news tab anew with the prefs just changed.
        main.findViewById(R.id.tab_questions).performClick();
        idle();
        main.findViewById(R.id.tab_news).performClick();
        waitFor(() -> row(title) != null);
    }

    /** The news list row that shows the title, or null. */
    private View row(String title) {
        ListView list = (ListView) main.findViewById(android.R.id.list);
        // Only rows currently laid out are searched, so a title scrolled out of view counts as
        // absent; a missing list gives null.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(title)) return list.getChildAt(i);
        }
        return null;
    }

    private static PortalServer.Post post(String title) {
        return server.posts().stream().filter(p -> p.title.equals(title)).findFirst().orElse(null);
    }

    private IntentForResult choose(SendNewsFragment form, int which) {
        view(form, R.id.add_photo).performClick();
        // Items as the helpers use them: 0 opens the gallery, 1 the camera for a photo, 2 the
        // camera for a video.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        return shadowOf(main).getNextStartedActivityForResult();
    }

    private void pickFromGallery(SendNewsFragment form) {
        IntentForResult gallery = choose(form, 0);
        // Any content URI works here: MediaStoreProvider.query ignores it and answers with picked.
        Intent result = new Intent().setData(Uri.parse("content://media/external/images/media/7"));
        shadowOf(main).receiveResult(gallery.intent, Activity.RESULT_OK, result);
        idle();
    }

    /** Records a video of these bytes; returns the upload's progress dialog. */
    private ProgressDialog record(SendNewsFragment form, byte[] bytes) throws IOException {
        IntentForResult camera = choose(form, 2);
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The app reads the recording from the file it named in EXTRA_OUTPUT, so the bytes are
        // written there before the result is delivered.
        try (OutputStream out = new FileOutputStream(output.getPath())) {
            out.write(bytes);
        }
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().setData(output));
        // Assumes handling the result opens the upload's progress dialog at once.
        return (ProgressDialog) ShadowDialog.getLatestDialog();
    }

    private static File jpeg(File file, int width, int height) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** The phone's media store: a file is scanned as it is; a picked image is the picked file. */
    public static class MediaStoreProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }

        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle scanned = new Bundle();
            // Whatever the method, path is taken as a file path and returned as a file URI.
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return scanned;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            // One row, path then MIME type. MatrixCursor rejects a row whose length differs from
            // the columns asked for, so callers must ask for exactly two.
            cursor.addRow(new Object[] { picked.getPath(), "image/jpeg" });
            return cursor;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    /** Reads the camera's picture as the framework does; Robolectric answers a blank 100x100 one. */
    @Implements(MediaStore.Images.Media.class)
    public static class CameraPicture {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            // The stream is closed after decoding; data that cannot be decoded gives null.
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }
}
