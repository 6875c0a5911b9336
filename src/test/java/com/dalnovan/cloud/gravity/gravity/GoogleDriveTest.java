/*
 * Adds a Google Drive account through the app's own screens and checks the result. Before each
 * test, the setup writes a small folder tree into a temporary folder and serves it over HTTPS with
 * CloudStandIn under one bearer token. It also puts a matching Google account on the shadow
 * AccountManager. Each test then taps through CloudProviderActivity, answers the account picker,
 * and polls with Waits.until while background work runs. It then inspects CloudAccountModel and
 * the screens. The static availability in ShadowGoogleApiAvailability decides whether Play
 * services count as present, so each test sets it before opening the screen.
 */
package com.dalnovan.cloud.gravity.gravity;

import static com.dalnovan.cloud.gravity.gravity.CloudProviderActivityTest.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dalnovan.cloud.gravity.core.AndroidUrls;
import com.dalnovan.cloud.gravity.core.CloudAccount;
import com.dalnovan.cloud.gravity.core.CloudAccountModel;
import com.dalnovan.cloud.gravity.core.File;
import com.dalnovan.cloud.gravity.core.SyncStatus;
import com.google.android.gms.common.ConnectionResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import standin.CloudStandIn;
import standin.ShadowGoogleApiAvailability;
import standin.ShadowGoogleAuthUtil;

/**
 * Google Drive through the stand-ins of stubs/ for the Drive API, Play services' availability and
 * Google sign-in's tokens; the test answers the account picker as the device would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp", shadows = {ShadowGoogleApiAvailability.class, ShadowGoogleAuthUtil.class})
public class GoogleDriveTest {
    private static final String EMAIL = "gina@example.com";
    // The server answers 401 to any request whose Authorization header is not "Bearer " followed
    // by this value, and the first test expects the stored account to carry it as its access
    // token.
    private static final String TOKEN = "drive-token-1";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private CloudStandIn server;
    private final Application app = RuntimeEnvironment.getApplication();
    // Built on the same application the activities run in, so its reads are expected to show what
    // the app's sync saved.
    private final CloudAccountModel model = new CloudAccountModel(app);

    @Before
    public void startTheStandIn() throws Exception {
        AndroidUrls.install();
        java.io.File tree = folder.newFolder("drive");
        java.io.File docs = new java.io.File(tree, "Docs");
        docs.mkdirs();
        Files.write(new java.io.File(docs, "plan.txt").toPath(), "plan".getBytes(StandardCharsets.UTF_8));
        Files.write(new java.io.File(docs, "todo.txt").toPath(), "todo".getBytes(StandardCharsets.UTF_8));
        // The PNG is the only file ImageIO can read, so it alone gets a thumbnail link and image
        // metadata from the server; the tests expect it at index 2 of the root's children, after
        // Docs and clip.mp4.
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", new java.io.File(tree, "photo.png"));
        Files.write(new java.io.File(tree, "readme.txt").toPath(), "readme".getBytes(StandardCharsets.UTF_8));
        // A video that Drive made no thumbnail of: its row has no thumbnail link.
        Files.write(new java.io.File(tree, "clip.mp4").toPath(), new byte[5000]);
        System.setProperty("standin.token", TOKEN);
        // 15L << 30 is 16106127360 bytes of quota. A page size of 2 splits the six listed entries
        // (the Docs folder, its two files and three root files) into three file-list pages.
        server = new CloudStandIn(tree.toPath(), TOKEN, EMAIL, "Gina", 15L << 30, 2).start();

        shadowOf(AccountManager.get(app)).addAccount(new Account(EMAIL, "com.google"));
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
    }

    @After
    public void stopTheStandIn() {
        server.stop();
    }

    /** Add Google Drive, answering the account picker with the device's account. */
    private CloudProviderActivity addGoogleDriveAccount() {
        // SUCCESS lets the add flow go on to the account picker; the last test sets
        // SERVICE_MISSING instead to reach the dialog.
        ShadowGoogleApiAvailability.setAvailability(ConnectionResult.SUCCESS);
        CloudProviderActivity activity = Robolectric.buildActivity(CloudProviderActivity.class).setup().get();
        activity.findViewById(R.id.fab).performClick();
        activity.findViewById(R.id.fab_action_1).performClick();
        // The picker is never run; receiveResult hands back RESULT_OK with the account name, as
        // choosing the device's account would.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, EMAIL));
        return activity;
    }

    // True only once the first account reports SYNCED and the root, asked for with null, holds all
    // four top-level entries; the tests read those files right after it.
    private boolean synced() {
        return !model.getAccounts().isEmpty() && model.getAccounts().get(0).getStatus() == SyncStatus.SYNCED
                && model.getChildren(null).size() == 4;
    }

    @Test
    public void addAGoogleDriveAccountSyncsItsTree() {
        CloudProviderActivity activity = addGoogleDriveAccount();
        RecyclerView list = activity.findViewById(R.id.rvAccounts);
        // The account row appears while syncing is still under way, with its progress holder
        // visible.
        Waits.until(() -> list.getChildCount() == 1);
        assertNotNull(findText(list, EMAIL));
        assertEquals(View.VISIBLE, CloudProviderActivityTest.findProgressHolder(list.getChildAt(0)).getVisibility());

        Waits.until(this::synced);
        CloudAccount account = model.getAccounts().get(0);
        assertEquals(15L << 30, account.getQuotaGiven());
        assertEquals(4 + 4 + 6 + 5000 + new java.io.File(folder.getRoot(), "drive/photo.png").length(), account.getQuotaUsed());
        assertEquals(TOKEN, account.getAccessToken());
        // Tracker writes each hit to the GAv4 log as a sorted map, so an event with category
        // Account Management and label google_drive shows as "&ec=Account Management" and
        // "&el=google_drive" in the message.
        Waits.until(() -> ShadowLog.getLogsForTag("GAv4").stream().anyMatch(log ->
                log.msg.contains("&ec=Account Management") && log.msg.contains("&el=google_drive")));

        // A fresh MainActivity lists the synced root: the Docs folder, then clip.mp4, photo.png
        // and readme.txt.
        RecyclerView files = MainActivityTest.files(MainActivityTest.start(new Intent()));
        assertEquals(4, files.getChildCount());
        assertNotNull(findText(files.getChildAt(0), "Docs"));
        assertNotNull(findText(files.getChildAt(1), "clip.mp4"));
        assertNotNull(findText(files.getChildAt(2), "photo.png"));
        assertNotNull(findText(files.getChildAt(3), "readme.txt"));
        List<File> docs = model.getChildren(model.getChildren(null).get(0).getRemoteFileID());
        assertEquals(2, docs.size());
        assertEquals("plan.txt", docs.get(0).getFilename());
    }

    @Test
    public void aPageThatTheServerFailsIsFetchedAgainBeforeTheAccountCountsAsLoaded() {
        server.outage(2, 2);
        addGoogleDriveAccount();

        // The counts checked after this log line hold only if the failed page was fetched again
        // before loading was reported done.
        Waits.until(() -> ShadowLog.getLogsForTag("AddAccount").stream()
                .anyMatch(log -> log.msg.startsWith("Received MetadataLoadedEvent")));
        assertEquals(4, model.getChildren(null).size());
        assertEquals(2, model.getChildren(model.getChildren(null).get(0).getRemoteFileID()).size());
    }

    @Test
    public void theThumbnailsJobOfTheMainScreenStoresNewIconUrls() {
        addGoogleDriveAccount();
        Waits.until(this::synced);
        // Index 2 is photo.png, and its link ends with the size suffix that the server writes.
        String synced = model.getChildren(null).get(2).getIconUrl();
        assertTrue(synced.endsWith("=s220"));

        // Each file-list request raises the /vN part of the thumbnail link. A new listing
        // therefore hands out a different URL for the same image, and the test waits for the
        // stored one to change.
        Robolectric.buildActivity(MainActivity.class).setup();
        Waits.until(() -> !synced.equals(model.getChildren(null).get(2).getIconUrl()));
        assertNotEquals(null, model.getChildren(null).get(2).getIconUrl());
    }

    @Test
    public void withoutPlayServicesAddGoogleDriveShowsTheAvailabilityDialog() {
        ShadowGoogleApiAvailability.setAvailability(ConnectionResult.SERVICE_MISSING);
        CloudProviderActivity activity = Robolectric.buildActivity(CloudProviderActivity.class).setup().get();

        activity.findViewById(R.id.fab).performClick();
        activity.findViewById(R.id.fab_action_1).performClick();

        // The dialog names Google Play services and no account is saved, so the add flow stops at
        // the availability check.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Google Play services"));
        assertTrue(model.getAccounts().isEmpty());
    }
}
