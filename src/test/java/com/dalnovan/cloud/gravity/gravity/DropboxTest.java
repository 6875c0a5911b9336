/*
 * Tests the Dropbox account flow end to end against CloudStandIn. That server is started per test
 * over a temporary folder tree with a fixed token, user, display name and 2 GB quota.
 * addDropboxAccount drives the sign-in: it clicks the second action and runs Dropbox's
 * AuthActivity. It then delivers the browser redirect with the token and the state found in the
 * browser URL, and resumes the accounts screen. The tests check the synced account and tree,
 * token-authorised thumbnails and full-screen images, and recycled rows. They also check per-token
 * caching, a mid-tree failure, a refused token, an empty tree, MD5 of a served file, and
 * AuthorisedDropboxPicasso thumbnails.
 */
package com.dalnovan.cloud.gravity.gravity;

import static com.dalnovan.cloud.gravity.gravity.CloudProviderActivityTest.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.dalnovan.cloud.gravity.core.AndroidUrls;
import com.dalnovan.cloud.gravity.core.CloudAccount;
import com.dalnovan.cloud.gravity.core.CloudAccountModel;
import com.dalnovan.cloud.gravity.core.MD5;
import com.dalnovan.cloud.gravity.core.SyncStatus;
import com.dropbox.core.android.AuthActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import standin.CloudStandIn;

/**
 * Dropbox through the stand-in of stubs/: the sign-in's redirect is delivered as the browser
 * would deliver it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class DropboxTest {
    /**
     * The token the server accepts; the tests using "wrong-token" and "another-token" expect
     * refusals.
     */
    private static final String TOKEN = "dropbox-token-1";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private CloudStandIn server;
    private File tree;
    private final CloudAccountModel model = new CloudAccountModel(RuntimeEnvironment.getApplication());

    @Before
    public void startTheStandIn() throws Exception {
        // Installed before the server starts, so the app's connections use OkHttp's URL handler.
        AndroidUrls.install();
        tree = folder.newFolder("dropbox");
        // 2L << 30 is the 2 GB quota that the synced account must report.
        server = new CloudStandIn(tree.toPath(), TOKEN, "dropbox.user@example.com", "Dropbox User", 2L << 30, 2).start();
    }

    @After
    public void stopTheStandIn() {
        server.stop();
    }

    private void writeTree() throws Exception {
        // Four files in two folders plus the root: Photos/a.png (a 4×3 PNG), Photos/b.txt (11
        // bytes), notes.txt (5 bytes) and Music/m.txt (5 bytes).
        File photos = new File(tree, "Photos");
        photos.mkdirs();
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", new File(photos, "a.png"));
        Files.write(new File(photos, "b.txt").toPath(), "hello world".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(tree, "notes.txt").toPath(), "notes".getBytes(StandardCharsets.UTF_8));
        File music = new File(tree, "Music");
        music.mkdirs();
        Files.write(new File(music, "m.txt").toPath(), "music".getBytes(StandardCharsets.UTF_8));
    }

    /** Add Dropbox: the sign-in starts from the action; the browser's redirect comes back. */
    private CloudProviderActivity addDropboxAccount(String token) {
        // setup() brings the screen to resumed; the pause below mirrors it going behind
        // AuthActivity, and resume() brings it back once the redirect is delivered.
        ActivityController<CloudProviderActivity> accounts = Robolectric.buildActivity(CloudProviderActivity.class).setup();
        accounts.get().findViewById(R.id.fab).performClick();
        accounts.get().findViewById(R.id.fab_action_2).performClick();
        // The intent started by the Dropbox action is handed to a real AuthActivity.
        Intent signIn = shadowOf(accounts.get()).getNextStartedActivity();
        accounts.pause();

        ActivityController<AuthActivity> auth = Robolectric.buildActivity(AuthActivity.class, signIn).setup();
        // Idling the main looper lets AuthActivity start the browser intent, whose URL carries the
        // state read below.
        shadowOf(Looper.getMainLooper()).idle();
        Uri browser = shadowOf(auth.get()).getNextStartedActivity().getData();
        // The redirect gives the token as oauth_token_secret and echoes the browser URL's state,
        // as a browser returning from sign-in would.
        auth.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("db-gravityappkey://1/connect?oauth_token=oauth2:"
                + "&oauth_token_secret=" + token + "&uid=1&state=" + browser.getQueryParameter("state"))));
        // Delivering the redirect ends the sign-in, so AuthActivity must be finishing.
        assertTrue(auth.get().isFinishing());

        accounts.resume();
        return accounts.get();
    }

    @Test
    public void addADropboxAccountSyncsItsTree() throws Exception {
        writeTree();
        CloudProviderActivity activity = addDropboxAccount(TOKEN);

        RecyclerView list = activity.findViewById(R.id.rvAccounts);
        // Waits until the only row shows the user and its progress holder is hidden, that is,
        // until the sync has ended.
        Waits.until(() -> list.getChildCount() == 1 && findText(list, "dropbox.user@example.com") != null
                && CloudProviderActivityTest.findProgressHolder(list.getChildAt(0)).getVisibility() == View.GONE);
        CloudAccount account = model.getAccounts().get(0);
        assertEquals("Dropbox User", account.getDisplayName());
        assertEquals("root", account.getRootFolderId());
        assertEquals(2L << 30, account.getQuotaGiven());
        // Used quota is the sum of the file sizes: the PNG's length plus 11 + 5 + 5 bytes of the
        // three text files.
        assertEquals(new File(tree, "Photos/a.png").length() + 11 + 5 + 5, account.getQuotaUsed());
        assertEquals(SyncStatus.SYNCED, account.getStatus());
        // The expected text is in bytes, so the used total is expected to stay below 1 KB.
        assertNotNull(findText(list, account.getQuotaUsed() + " B used from 2 GB"));

        // Pages of two, each folder after its files: [m.txt, Music] [a.png, b.txt] [Photos, notes.txt]
        RecyclerView files = MainActivityTest.files(MainActivityTest.start(new Intent()));
        // Three roots, in the order Music, Photos, notes.txt, although the test's page comment
        // lists them in another order.
        assertEquals(3, files.getChildCount());
        assertNotNull(findText(files.getChildAt(0), "Music"));
        assertNotNull(findText(files.getChildAt(1), "Photos"));
        assertNotNull(findText(files.getChildAt(2), "notes.txt"));
        List<com.dalnovan.cloud.gravity.core.File> top = model.getChildren(null);
        // top.get(0) is Music, whose first child must be m.txt.
        assertEquals("m.txt", model.getChildren(top.get(0).getRemoteFileID()).get(0).getFilename());
        List<com.dalnovan.cloud.gravity.core.File> photos = model.getChildren(top.get(1).getRemoteFileID());
        assertEquals(2, photos.size());
        assertEquals("a.png", photos.get(0).getFilename());
        assertEquals("b.txt", photos.get(1).getFilename());
    }

    /** Picasso shows its own drawable only for a loaded image; a refused request shows the error one. */
    private static boolean showsALoadedImage(android.widget.ImageView view) {
        // Checks the drawable's simple class name rather than its type.
        return view.getDrawable() != null && view.getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
    }

    /** Syncs the tree into a new account and opens its Photos folder: a.png, b.txt. */
    private MainActivity openPhotos() throws Exception {
        writeTree();
        addDropboxAccount(TOKEN);
        Waits.until(() -> !model.getAccounts().isEmpty() && model.getAccounts().get(0).getStatus() == SyncStatus.SYNCED);
        // Index 1 of the roots is Photos, after Music.
        String photosId = model.getChildren(null).get(1).getRemoteFileID();
        return Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra(MainActivity.EXTRA_FOLDER_ID, photosId)).setup().get();
    }

    @Test
    public void theListsThumbnailAndTheViewersImageComeWithTheAccountsToken() throws Exception {
        MainActivity photos = openPhotos();
        RecyclerView list = photos.findViewById(R.id.rvFiles);
        // Waits for both rows and for a.png's thumbnail to load in the first one.
        Waits.until(() -> list.getChildCount() == 2
                && showsALoadedImage((android.widget.ImageView) list.getChildAt(0).findViewById(R.id.imageView2)));

        // Clicking a.png starts the full-screen viewer; the started intent is replayed into a new
        // viewer activity.
        list.getChildAt(0).performClick();
        FullscreenImageViewActivity viewer = Robolectric.buildActivity(FullscreenImageViewActivity.class,
                shadowOf(photos).getNextStartedActivity()).setup().get();
        Waits.until(() -> showsALoadedImage((TouchImageView) viewer.findViewById(R.id.imgDisplay)));
    }

    @Test
    public void aRecycledRowShowsNoThumbnailOfTheFileThatItShowedBefore() throws Exception {
        RecyclerView list = openPhotos().findViewById(R.id.rvFiles);
        Waits.until(() -> list.getChildCount() == 2);

        // Before a.png's thumbnail comes, the rows swap files, as rows are recycled when scrolling.
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        RecyclerView.ViewHolder second = list.findViewHolderForAdapterPosition(1);
        // Binds row 0 to b.txt and row 1 to a.png, as scrolling would recycle them.
        list.getAdapter().onBindViewHolder(first, 1);
        list.getAdapter().onBindViewHolder(second, 0);
        Waits.until(() -> showsALoadedImage((ImageView) second.itemView.findViewById(R.id.imageView2)));
        // Runs any pending main-thread work, so a late thumbnail for the first binding would show
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(showsALoadedImage((ImageView) first.itemView.findViewById(R.id.imageView2)));
    }

    /** Loads the image with Picasso's get(), which must not run on the main thread. */
    private static android.graphics.Bitmap load(com.squareup.picasso.Picasso picasso, String url) throws Exception {
        // Picasso's get() blocks, so it runs on a single-thread executor; the outer get waits and
        // wraps any failure in ExecutionException.
        return java.util.concurrent.Executors.newSingleThreadExecutor().submit(() -> picasso.load(url).get()).get();
    }

    @Test
    public void aThumbnailCachedForOneTokenIsNotServedToAnother() throws Exception {
        writeTree();
        String thumbnail = "https://content.dropboxapi.com/1/thumbnails/auto/photos/a.png";
        // The 4×3 PNG comes back at width 4 with the accepted token.
        assertEquals(4, load(AuthorisedPicasso.with(RuntimeEnvironment.getApplication(), TOKEN), thumbnail).getWidth());

        try {
            // Same URL with another token: if the cache served it by URL alone, this call would
            // succeed and fail the test.
            load(AuthorisedPicasso.with(RuntimeEnvironment.getApplication(), "another-token"), thumbnail);
            throw new AssertionError("the other token got the first one's thumbnail");
        } catch (java.util.concurrent.ExecutionException refused) {
            // The refusal must reach the caller as an IOException wrapped by the executor.
            assertTrue(refused.getCause() instanceof java.io.IOException);
        }
    }

    @Test
    public void aSyncWhoseServerFailsMidTreeStopsInsteadOfSavingTheSamePageAgainAndAgain() throws Exception {
        writeTree();
        // The outage is set before the account is added, so the sync meets the failure while
        // walking the tree.
        server.outage(2, Integer.MAX_VALUE);
        addDropboxAccount(TOKEN);

        Waits.until(() -> ShadowLog.getLogsForTag("DropboxMetaData").stream().anyMatch(log -> log.msg.equals("An error occurred")));
        // Allows two seconds for a repeated page save; the wait ends early if a second page is
        // logged.
        long end = System.currentTimeMillis() + 2000;
        Waits.until(() -> System.currentTimeMillis() > end || pagesSaved() > 1);
        // Exactly one page was saved, so the sync stopped after the error instead of repeating the
        // page.
        assertEquals(1, pagesSaved());
        assertNotEquals(SyncStatus.SYNCED, model.getAccounts().get(0).getStatus());
    }

    private static long pagesSaved() {
        // A page save is counted by its log line starting "processing dropbox sync".
        return ShadowLog.getLogsForTag("DropboxMetaData").stream()
                .filter(log -> log.msg.startsWith("processing dropbox sync")).count();
    }

    @Test
    public void aTokenThatTheServerRefusesAddsNoAccount() {
        CloudProviderActivity activity = addDropboxAccount("wrong-token");

        Waits.until(() -> ShadowLog.getLogsForTag("AddAccount").stream()
                .anyMatch(log -> log.msg.equals("Failed to obtain dropbox account info.")));
        // Runs pending main-thread work so the list reflects the refused account before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(model.getAccounts().isEmpty());
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.rvAccounts)).getChildCount());
    }

    @Test
    public void anAccountWithAnEmptyTreeSyncsAndEnds() {
        // No writeTree here, so the account's tree is empty.
        addDropboxAccount(TOKEN);

        Waits.until(() -> !model.getAccounts().isEmpty() && model.getAccounts().get(0).getStatus() == SyncStatus.SYNCED);
        assertTrue(model.getChildren(null).isEmpty());
    }

    @Test
    public void md5OfTheServedFileAndTheThumbnailOfAuthorisedDropboxPicasso() throws Exception {
        writeTree();
        // The digest of "hello world", b.txt's content; the authorisation value is "Bearer " plus
        // the token.
        assertEquals("5eb63bbbe01eeed093cb22bb8f5acdc3", MD5.calculateMD5onDropbox("Bearer " + TOKEN, "/photos/b.txt"));

        com.squareup.picasso.Picasso picasso = AuthorisedDropboxPicasso.with(RuntimeEnvironment.getApplication(), TOKEN, "/photos/a.png", "w64h64");
        android.graphics.Bitmap thumb = load(picasso, "https://content.dropboxapi.com/2/files/get_thumbnail");
        assertEquals(4, thumb.getWidth());
        assertEquals(3, thumb.getHeight());
        // The same token, path and "w64h64" give back the same Picasso instance.
        assertSame(picasso, AuthorisedDropboxPicasso.with(RuntimeEnvironment.getApplication(), TOKEN, "/photos/a.png", "w64h64"));
    }
}
