/*
 * Tests CloudAccountDbHelper under Robolectric against the app's SQLite database. It covers one
 * account row per user and provider with a new Quota row per save, and files saved by FileID with
 * their parent links. It also covers children of one folder or of every account root, fixDebt
 * repointing parents, and saveFileThumbs storing icon URLs. Before each test, setUp saves a Drive
 * account and then a Dropbox account for the same user. The helpers build accounts and files, and
 * count rows straight from SQL.
 */
package com.dalnovan.cloud.gravity.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CloudAccountDbHelperTest {
    private CloudAccountDbHelper helper;
    private CloudAccount drive;
    private CloudAccount dropbox;

    @Before
    public void setUp() {
        helper = new CloudAccountDbHelper(RuntimeEnvironment.getApplication());
        drive = account("alice@example.com", "google_drive", "drive-root", 100);
        dropbox = account("alice@example.com", "dropbox", "root", 200);
        helper.save(drive);
        helper.save(dropbox);
    }

    private static CloudAccount account(String user, String provider, String root, long given) {
        CloudAccount account = new CloudAccount(user, provider);
        account.setRootFolderId(root);
        account.setQuotaGiven(given);
        account.setStatus(SyncStatus.PENDING);
        return account;
    }

    /**
     * Every file gets size 10, the epoch as its date, and deleted false; only folders get the
     * folder MIME type, and the varargs become its parent folder ids.
     */
    static File file(CloudAccount account, String id, String name, FsObjectType type, String... parents) {
        File f = new File();
        f.setAccount(account);
        f.setRemoteFileID(id);
        f.setFilename(name);
        f.setType(type);
        f.setSize(10L);
        f.setMimeType(type == FsObjectType.Folder ? "application/vnd.google-apps.folder" : "text/plain");
        f.setDeleted(false);
        f.setModifiedDate(new Date(0));
        f.setParentFolderId(Arrays.asList(parents));
        return f;
    }

    /**
     * Counts rows with raw SQL, bypassing the helper's own queries; the table name comes only from
     * these tests.
     */
    private int count(String table) {
        try (Cursor cur = helper.getReadableDatabase().rawQuery("select count(*) from " + table, null)) {
            cur.moveToFirst();
            return cur.getInt(0);
        }
    }

    private static List<String> names(List<File> files) {
        List<String> names = new ArrayList<>();
        for (File f : files) {
            names.add(f.getFilename());
        }
        return names;
    }

    @Test
    public void saveInsertsOncePerUserAndProviderThenUpdatesAndAddsAQuotaRow() {
        // Same user and provider as drive, so save updates drive's row instead of inserting: two
        // accounts remain, and drive keeps id 1 with the new root, quota and status.
        CloudAccount again = account("alice@example.com", "google_drive", "new-root", 300);
        again.setQuotaUsed(42);
        again.setStatus(SyncStatus.SYNCED);
        helper.save(again);

        List<CloudAccount> accounts = helper.getAccounts();
        assertEquals(2, accounts.size());
        CloudAccount stored = accounts.get(0);
        assertEquals("google_drive", stored.getProviderName());
        assertEquals(1, stored.getAccountId());
        assertEquals("new-root", stored.getRootFolderId());
        assertEquals(300, stored.getQuotaGiven());
        assertEquals(42, stored.getQuotaUsed());
        assertEquals(SyncStatus.SYNCED, stored.getStatus());
        // Quota rows are appended, not updated: two from setUp plus one from this save give 3.
        assertEquals(3, count("Quota"));
    }

    @Test
    public void saveFilesInsertsThenUpdatesByFileIdAndLinksParents() throws Exception {
        helper.saveFiles(Arrays.asList(file(drive, "f1", "a.txt", FsObjectType.File, "drive-root", "folder")), false);
        File renamed = file(drive, "f1", "b.txt", FsObjectType.File, "drive-root", "folder");
        helper.saveFiles(Collections.singletonList(renamed), true);

        // One Files row, since the second save matched f1 by FileID, and two Folders rows for its
        // two parents, so resaving did not duplicate the links.
        assertEquals(1, count("Files"));
        assertEquals(2, count("Folders"));
        assertEquals(Collections.singletonList("b.txt"), names(helper.getChildren("folder")));
    }

    @Test
    public void childrenOfTheRootsAndOfOneFolderFoldersFirstWithoutDeletedFiles() throws Exception {
        File deleted = file(drive, "d1", "a-deleted.txt", FsObjectType.File, "drive-root");
        deleted.setDeleted(true);
        helper.saveFiles(Arrays.asList(
                file(drive, "f1", "a.txt", FsObjectType.File, "drive-root"),
                file(drive, "p1", "z-folder", FsObjectType.Folder, "drive-root"),
                file(drive, "f2", "inside.txt", FsObjectType.File, "p1"),
                deleted), false);
        helper.saveFiles(Collections.singletonList(file(dropbox, "x1", "b.txt", FsObjectType.File, "root")), false);

        // Null lists the children of every account's root. The expected order puts z-folder before
        // a.txt because folders come first, leaves out the deleted file, and ends with the Dropbox
        // file; inside.txt sits under p1.
        List<File> roots = helper.getChildren(null);
        assertEquals(Arrays.asList("z-folder", "a.txt", "b.txt"), names(roots));
        assertEquals("dropbox", roots.get(2).getAccount().getProviderName());
        assertEquals(Collections.singletonList("inside.txt"), names(helper.getChildren("p1")));
    }

    @Test
    public void fixDebtRepointsParentsAndSaveFileThumbsUpdatesIconUrl() throws Exception {
        helper.saveFiles(Collections.singletonList(file(dropbox, "x1", "b.txt", FsObjectType.File, "debt-id")), false);
        // Moves the parent link from debt-id to real-id, as the two getChildren checks below
        // confirm.
        helper.fixDebt("debt-id", "real-id");

        // Carries only a FileID and an icon URL, so saveFileThumbs must find x1's row by FileID
        // alone.
        File thumb = new File();
        thumb.setRemoteFileID("x1");
        thumb.setIconUrl("https://thumbs/x1");
        helper.saveFileThumbs(Collections.singletonList(thumb), false);

        assertTrue(helper.getChildren("debt-id").isEmpty());
        List<File> children = helper.getChildren("real-id");
        assertEquals(1, children.size());
        assertEquals("https://thumbs/x1", children.get(0).getIconUrl());
    }
}
