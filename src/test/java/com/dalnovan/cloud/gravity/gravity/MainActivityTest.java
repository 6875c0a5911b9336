/*
 * Tests the main file list screen, MainActivity, on rows saved straight into CloudAccountModel
 * before each test: two Dropbox accounts, one with three root entries plus a file inside a folder,
 * the other with one root image. start builds the activity and waits until the list has a view for
 * every adapter item; files returns that list. GoogleDriveTest reuses both. The tests cover the
 * root list's rows and order, opening a folder and going back, the image viewer's pages and its
 * recreation from saved state, and the offline path.
 */
package com.dalnovan.cloud.gravity.gravity;

import static com.dalnovan.cloud.gravity.gravity.CloudProviderActivityTest.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dalnovan.cloud.gravity.core.CloudAccount;
import com.dalnovan.cloud.gravity.core.CloudAccountModel;
import com.dalnovan.cloud.gravity.core.File;
import com.dalnovan.cloud.gravity.core.FsObjectType;
import com.dalnovan.cloud.gravity.core.SyncStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Date;

/**
 * A screen 1000dp tall leaves room for every row, so the RecyclerView can lay out a view per item
 * and start can wait for the child count to reach the item count.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class MainActivityTest {
    /**
     * Every file gets this modified date, so the test can build the expected "Modified:" text with
     * File.readableDate.
     */
    private static final Date MODIFIED = new Date(1500000000000L);

    /**
     * Builds a non-deleted file row. A MIME type ending in "folder", such as
     * application/vnd.dropbox.folder, makes it a Folder; the download URL is "/" plus the name,
     * and parent is the only entry of its parent list.
     */
    static File file(CloudAccount account, String id, String name, String mime, long size, String parent) {
        File f = new File();
        f.setAccount(account);
        f.setRemoteFileID(id);
        f.setFilename(name);
        f.setMimeType(mime);
        f.setType(mime.endsWith("folder") ? FsObjectType.Folder : FsObjectType.File);
        f.setSize(size);
        f.setDeleted(false);
        f.setModifiedDate(MODIFIED);
        f.setDownloadUrl("/" + name);
        f.setParentFolderId(Arrays.asList(parent));
        return f;
    }

    /**
     * Carol's root gets report.pdf (2L << 20 = 2097152 bytes), the Photos folder and beach.jpg
     * (1048576 bytes), with inside.txt under Photos (parent c2). Dave's root gets cat.jpg (3L <<
     * 10 = 3072 bytes).
     */
    @Before
    public void saveTwoAccounts() throws Exception {
        CloudAccountModel model = new CloudAccountModel(RuntimeEnvironment.getApplication());
        CloudAccount carol = new CloudAccount("carol@example.com", "dropbox");
        carol.setRootFolderId("root");
        carol.setIconColor("#3F51B5");
        carol.setStatus(SyncStatus.SYNCED);
        CloudAccount dave = new CloudAccount("dave@example.com", "dropbox");
        dave.setRootFolderId("root");
        dave.setIconColor("#009688");
        dave.setStatus(SyncStatus.SYNCED);
        model.save(carol);
        model.save(dave);
        model.saveFiles(Arrays.asList(
                file(carol, "c1", "report.pdf", "application/pdf", 2L << 20, "root"),
                file(carol, "c2", "Photos", "application/vnd.dropbox.folder", 0, "root"),
                file(carol, "c3", "beach.jpg", "image/jpeg", 1L << 20, "root"),
                file(carol, "c4", "inside.txt", "text/plain", 10, "c2")), false);
        model.saveFiles(Arrays.asList(
                file(dave, "d1", "cat.jpg", "image/jpeg", 3L << 10, "root")), false);
    }

    /** Opens the main screen and waits until it shows every row of its list. */
    static MainActivity start(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.rvFiles);
        // Waits until the adapter is set and there is a child view for each of its items; while
        // there is no adapter, the check fails instead of throwing.
        Waits.until(() -> list.getAdapter() != null && list.getChildCount() == list.getAdapter().getItemCount());
        return activity;
    }

    static RecyclerView files(MainActivity activity) {
        return activity.findViewById(R.id.rvFiles);
    }

    @Test
    public void theRootListsEveryAccountsTopFilesFoldersFirst() {
        RecyclerView list = files(start(new Intent()));

        // Four rows from both accounts' roots: Photos first as the only folder, then beach.jpg,
        // cat.jpg and report.pdf by name; inside.txt is not at the root.
        assertEquals(4, list.getChildCount());
        String modified = "Modified: " + new File().readableDate(MODIFIED);
        View folder = list.getChildAt(0);
        assertNotNull(findText(folder, "Photos"));
        assertNotNull(findText(folder, ""));
        assertNotNull(findText(folder, modified));
        View cat = list.getChildAt(2);
        assertNotNull(findText(cat, "cat.jpg"));
        assertNotNull(findText(cat, "da"));
        // cat.jpg's 3072 bytes read as 3 KB; report.pdf's 2097152 bytes below read as 2 MB.
        assertNotNull(findText(cat, "Size: 3 KB"));
        View report = list.getChildAt(3);
        assertNotNull(findText(report, "report.pdf"));
        assertNotNull(findText(report, "ca"));
        assertNotNull(findText(report, "Size: 2 MB"));
        assertNotNull(findText(report, modified));
    }

    @Test
    public void aFolderOpensItsChildrenAndBackReturns() {
        MainActivity root = start(new Intent());
        // Row 0 is the Photos folder; clicking it starts another MainActivity rather than changing
        // this one's list.
        files(root).getChildAt(0).performClick();

        Intent opened = shadowOf(root).getNextStartedActivity();
        assertEquals("c2", opened.getStringExtra(MainActivity.EXTRA_FOLDER_ID));
        // Opened with that intent, the list holds only inside.txt, the one file whose parent is
        // c2.
        MainActivity folder = start(opened);
        assertEquals(1, files(folder).getChildCount());
        assertNotNull(findText(files(folder).getChildAt(0), "inside.txt"));

        // Back finishes the folder screen.
        folder.onBackPressed();
        assertTrue(folder.isFinishing());
    }

    @Test
    public void anImageOpensTheViewerOnTheShownImagesOnly() {
        MainActivity root = start(new Intent());
        // Row 2 is cat.jpg.
        files(root).getChildAt(2).performClick();

        Intent viewer = shadowOf(root).getNextStartedActivity();
        assertEquals(FullscreenImageViewActivity.class.getName(), viewer.getComponent().getClassName());
        ActivityController<FullscreenImageViewActivity> controller =
                Robolectric.buildActivity(FullscreenImageViewActivity.class, viewer).setup();
        FullscreenImageViewActivity activity = controller.get();
        ViewPager pager = activity.findViewById(R.id.pager);
        // The viewer pages over the shown list's images, beach.jpg and cat.jpg, and starts on
        // cat.jpg at position 1; the folder and report.pdf get no page.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        Waits.until(() -> findText(pager, "cat.jpg") != null);
        TextView caption = findText(pager, "cat.jpg");
        assertEquals(R.id.FullScreenImageCaption, caption.getId());

        // After the process was killed, the system recreates the viewer from its saved state.
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // With the application's static list gone, the viewer built from the saved bundle is
        // expected to finish itself rather than show pages.
        GravityApplication.setFilesList(null);
        assertTrue(Robolectric.buildActivity(FullscreenImageViewActivity.class, viewer).create(state).get().isFinishing());
    }

    @Test
    public void offlineItShowsTheToastOpensWifiSettingsAndQueuesNoJob() {
        Application app = RuntimeEnvironment.getApplication();
        // No active network makes the app see the device as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        start(new Intent());

        assertEquals(app.getString(R.string.wifi_unavailable_error_message), ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // The job manager is expected to hold no job while offline.
        assertEquals(0, ((GravityApplication) app).getJobManager().count());
    }
}
