/*
 * Tests the file clean-up task, both run once by the scheduler and run on its own period, by
 * setting up files on disk and matching database rows and then checking what was deleted, moved or
 * kept. Helpers write files with a chosen age and insert attachment and media rows with a chosen
 * age, returning their keys. Because the scheduler runs the task on another thread, await polls a
 * count query until it reaches the expected value. Settings changed for the run, the attachment
 * path and the schedule period, are reset in finally.
 */
package com.calvodex.servicedesk.setup.task;

import static com.calvodex.servicedesk.testsupport.TestData.exec;
import static com.calvodex.servicedesk.testsupport.TestData.sql;
import static com.calvodex.servicedesk.testsupport.TestData.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.server.utils.ServerConfiguration;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.servicedesk.testsupport.TestApp;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FileCleanupScheduleTaskTest {

    /**
     * One hour in milliseconds; ages in both tests are given as multiples of it.
     */
    private static final long HOUR = 3600_000L;
    private static File home;

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
        home = TestApp.home();
    }

    /**
     * Creates any missing parent folders, writes one byte and moves the modified time back by age
     * milliseconds; an age of 0 gives a file that is new.
     */
    private static File file(File dir, String path, long age) throws Exception {
        File f = new File(dir, path);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), "x");
        f.setLastModified(System.currentTimeMillis() - age);
        return f;
    }

    /**
     * ATTACHEDON is set to now minus age, so a 9-hour age counts as old and a 1-hour age as
     * recent; the new key is returned.
     */
    private static long attachment(String path, Long helpdesk, boolean associated, long age, boolean deleted) throws Exception {
        return sql("INSERT INTO SDeskAttachment (ATTACHMENTPATH, HELPDESKID, IS_ENTITY_ASSOCIATED, ATTACHEDON, ISDELETED) VALUES (?, ?, ?, ?, ?)",
                path, helpdesk, associated, System.currentTimeMillis() - age, deleted);
    }

    /**
     * Every media row has module custom_module, which ties it to the image size row inserted in
     * the first test.
     */
    private static long media(long fileId, boolean associated, long age, boolean deleted) throws Exception {
        return sql("INSERT INTO MediaDetails (FILEID, IS_ENTITY_ASSOCIATED, ADDEDON, ISDELETED, MODULE) VALUES (?, ?, ?, ?, 'custom_module')",
                fileId, associated, System.currentTimeMillis() - age, deleted);
    }

    /**
     * Polls up to 100 times with 100 ms between tries, about 10 seconds in all, then asserts once
     * more so a timeout fails with the last value.
     */
    private static void await(String countSql, long expected) throws Exception {
        for (int i = 0; i < 100 && !Long.valueOf(expected).equals(value(countSql)); i++) {
            Thread.sleep(100);
        }
        assertEquals(expected, value(countSql));
    }

    @Test
    void cleanUpRemovesOldTemporaryFilesStaleAttachmentsAndUnusedMedia() throws Exception {
        File store = Files.createTempDirectory("sd-store").toFile();
        // Points the attachment store at a fresh temporary folder, so the test's files do not mix
        // with others.
        exec("UPDATE AttachmentConfigParams SET PARAM_VALUE = ? WHERE PARAM_NAME = 'ATTACHMENT_PATH'", store.getPath());
        // Helpdesk 77 is marked password protected, which is why its deleted attachment is
        // expected to be stored as a zip; helpdesk 78 gets no such row.
        sql("INSERT INTO ESMSecureAttachmentConfig (HELPDESKID, ISPASSWORDPROTECTED) VALUES (77, TRUE)");
        // A 100 by 50 size for custom_module_description makes the clean-up also delete the
        // _100x50 copies of unused media.
        sql("INSERT INTO ImageUploadDimensions (UPLOAD_MODULE, WIDTH, HEIGHT) VALUES ('custom_module_description', 100, 50)");
        try {
            // The temp files are 2 days, 0 and 2 hours old: the first and last must go, and the
            // new one must stay.
            File oldTemp = file(new File(home, "bin/Attachments"), "old.txt", 2 * 24 * HOUR);
            File newTemp = file(new File(home, "bin/Attachments"), "new.txt", 0);
            File oldUpload = file(new File(home, "temp"), "up.txt", 2 * HOUR);
            // A file under the home's fileAttachments folder must be moved into the configured
            // store, not deleted.
            File toMove = file(new File(home, "fileAttachments"), "m/moved.txt", 0);
            File stale = file(store, "fileAttachments/a1/f.txt", 0);
            File zipped = file(store, "fileAttachments/a2/g.txt.zip", 0);
            File kept = file(store, "fileAttachments/a3/h.txt", 0);
            // An unlinked attachment 9 hours old is stale, while the one an hour old is kept, so
            // of the three rows only recentId remains.
            long staleId = attachment("fileAttachments/a1/f.txt", 1L, false, 9 * HOUR, false);
            long zippedId = attachment("fileAttachments/a2/g.txt", 77L, true, 0, true);
            long recentId = attachment("fileAttachments/a3/h.txt", 1L, false, HOUR, false);
            File noConfig = file(store, "fileAttachments/a4/k.txt", 0);
            // Helpdesk 78 has no protection config, so its deleted attachment is removed as a
            // plain file.
            attachment("fileAttachments/a4/k.txt", 78L, true, 0, true);
            File shared = file(store, "mediaFiles/s.png", 0);
            File unused = file(store, "mediaFiles/u.png", 0);
            File resized = file(store, "mediaFiles/u_100x50.png", 0);
            long sharedFile = sql("INSERT INTO FileInfo (PATH) VALUES ('mediaFiles/s.png')");
            long unusedFile = sql("INSERT INTO FileInfo (PATH) VALUES ('mediaFiles/u.png')");
            // The shared file has one deleted and one live media row, so the file and the live row
            // stay, while the unused file, its resized copy and its FileInfo row go.
            long sharedDeleted = media(sharedFile, true, 0, true);
            long liveMedia = media(sharedFile, true, 9 * HOUR, false);
            long deletedMedia = media(unusedFile, true, 0, true);
            File plain = file(store, "mediaFiles/plain", 0);
            // Checks that a name with no extension, and dots in both folder and file names, still
            // lead to the right copies being deleted.
            File dotted = file(store, "mediaFiles/v1.2/a.b_100x50.png", 0);
            media(sql("INSERT INTO FileInfo (PATH) VALUES ('mediaFiles/plain')"), false, 0, true);
            media(sql("INSERT INTO FileInfo (PATH) VALUES ('mediaFiles/v1.2/a.b.png')"), false, 0, true);

            // The task runs on the scheduler's thread, so the test waits until the deleted media
            // row is gone before checking the rest.
            Scheduler.getInstance().executeAsynchronously(FileCleanupScheduleTask.class.getName(), 0L, null, null, -1, null, "cleanup-test");
            await("SELECT COUNT(*) FROM MediaDetails WHERE MEDIAID = " + deletedMedia, 0L);

            assertFalse(oldTemp.exists());
            assertTrue(newTemp.exists());
            assertFalse(oldUpload.exists());
            assertTrue(new File(store, "fileAttachments/m/moved.txt").exists());
            assertFalse(toMove.exists());
            assertFalse(stale.exists());
            assertFalse(stale.getParentFile().exists());
            assertFalse(zipped.exists());
            assertTrue(kept.exists());
            assertFalse(noConfig.exists());
            // Of the stale, zipped and recent rows only one, the recent one, may remain.
            assertEquals(1L, value("SELECT COUNT(*) FROM SDeskAttachment WHERE ATTACHMENTID IN (?, ?, ?)", staleId, zippedId, recentId));
            assertTrue(shared.exists());
            assertFalse(unused.exists());
            assertFalse(resized.exists());
            assertFalse(plain.exists());
            assertFalse(dotted.exists());
            assertEquals(1L, value("SELECT COUNT(*) FROM MediaDetails WHERE MEDIAID IN (?, ?)", sharedDeleted, liveMedia));
            assertEquals(1L, value("SELECT COUNT(*) FROM FileInfo WHERE FILEID IN (?, ?)", sharedFile, unusedFile));
        } finally {
            // Resets the attachment path even when an assertion fails, so later tests do not use
            // the removed temporary store.
            exec("UPDATE AttachmentConfigParams SET PARAM_VALUE = '' WHERE PARAM_NAME = 'ATTACHMENT_PATH'");
        }
    }

    @Test
    void theScheduleRunsByItselfOnItsPeriod() throws Exception {
        Scheduler scheduler = Scheduler.getInstance();
        // The scheduler is stopped and started again so that it reads the shortened period
        // property at start.
        scheduler.stop();
        System.setProperty("schedule.FileCleanupSchedule.period", "1");
        try {
            scheduler.start(ServerConfiguration::get);
            long id = attachment("fileAttachments/p1/p.txt", 1L, false, 9 * HOUR, false);
            // The stale attachment must disappear without a direct call to the task, which proves
            // the periodic run fires.
            await("SELECT COUNT(*) FROM SDeskAttachment WHERE ATTACHMENTID = " + id, 0L);
        } finally {
            // Stops the scheduler, clears the property and starts it again, so later tests get the
            // normal period.
            scheduler.stop();
            System.clearProperty("schedule.FileCleanupSchedule.period");
            scheduler.start(ServerConfiguration::get);
        }
    }
}
