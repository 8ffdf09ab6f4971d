/*
 * Handles attachment files on disk and the secure-attachment settings. Paths stored relative to
 * the attachment storage folder become absolute through getAbsolutePath. Protected copies sit
 * beside the file with a .zip suffix, and unzipPasswordProtectedAttachment unpacks one using the
 * password of the credential that getAuthenticationIDForHelpDesk finds for the current help desk.
 * That lookup reads the cached ESMSecureAttachmentConfig rows. Other methods clear out old files,
 * move folder contents, and record whether the storage folder can be written.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.lingala.zip4j.ZipFile;
import org.apache.commons.io.FileUtils;

/**
 * Attachment files: their folders under the home folder and the attachment storage folder, and the
 * secure-attachment settings of the help desks.
 */
public class AttachmentUtil {

    private static final Logger LOGGER = Logger.getLogger(AttachmentUtil.class.getName());

    private static final AttachmentUtil INSTANCE = new AttachmentUtil();

    private AttachmentUtil() {
    }

    public static AttachmentUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Deletes the files under the folder last modified before the time, and the folders under it that
     * were as old and are left empty; the folder itself stays.
     */
    public void deleteDirectoryContents(File directory, long before) {
        // listFiles gives null when the path is not a folder or cannot be read, and the call then
        // ends without error.
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // The time is read before recursing, because deleting entries inside a folder updates
            // that folder's own modification time and would make an old folder look new.
            long modified = file.lastModified();
            if (file.isDirectory()) {
                deleteDirectoryContents(file, before);
                String[] left = file.list();
                // A subfolder is removed only when it was old and nothing is left in it. With
                // before set to a day ago, a folder holding one file written an hour ago keeps
                // that file and stays.
                if (modified < before && left != null && left.length == 0) {
                    file.delete();
                }
            } else if (modified < before) {
                file.delete();
            }
        }
    }

    /** The folder uploads wait in before they are attached: temp under the home folder. */
    public static String getAttachmentTempDirectory() {
        // The path is only built here; the folder is neither created nor checked.
        return ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator + "temp";
    }

    /**
     * Whether the attachment storage folder is there and writable; the answer is kept in the
     * ATTACHMENT_PATH_AVAILABLE setting.
     */
    public boolean checkAndUpdateStorageFlag() throws Exception {
        File storage = new File(ServiceDeskUtil.getInstance().getAttachmentPath());
        // Both tests must pass, so a missing folder, a file in its place, or a folder without
        // write permission all give false.
        boolean available = storage.isDirectory() && storage.canWrite();
        if (!available) {
            LOGGER.log(Level.SEVERE, "The attachment storage folder {0} cannot be written", storage);
        }
        UpdateQuery update = new UpdateQueryImpl("AttachmentConfigParams");
        // The setting is stored as the text "true" or "false" and is written on every call, not
        // only when it changes.
        update.setUpdateColumn("PARAM_VALUE", String.valueOf(available));
        update.setCriteria(new Criteria(Column.getColumn("AttachmentConfigParams", "PARAM_NAME"), "ATTACHMENT_PATH_AVAILABLE", Criteria.EQUAL));
        DataAccessUtil.getInstance().update(update);
        return available;
    }

    /** Moves the folder's contents into the destination folder, merged with what is there; false when that fails. */
    public boolean copyAttachmentDirectory(File source, File destination) {
        try {
            // The copy runs first and the source is emptied afterwards. If copying throws, the
            // source is untouched; if cleaning throws after a full copy, the method returns false
            // although the destination already holds the files.
            FileUtils.copyDirectory(source, destination);
            FileUtils.cleanDirectory(source);
            return true;
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Moving " + source + " to " + destination + " failed", e);
            return false;
        }
    }

    /** The absolute path of an attachment path stored relative to the attachment storage folder. */
    public String getAbsolutePath(String path) throws Exception {
        // The stored path is appended after a separator without normalising, so it must be
        // relative. For example "a/b.txt" under storage folder S gives S, a separator, then
        // "a/b.txt".
        return ServiceDeskUtil.getInstance().getAttachmentPath() + File.separator + path;
    }

    /** The name of the password-protected (zipped) copy of the file. */
    public String getPasswordProtectedFileName(String fullPath) {
        // The suffix is added to the whole name, so "x.pdf" gives "x.pdf.zip".
        return fullPath + ".zip";
    }

    /** The ESMSecureAttachmentConfig rows, cached until the table changes. */
    public DataObject getSecureAttachmentConfigCacheDO() throws Exception {
        List<String> tables = Collections.singletonList("ESMSecureAttachmentConfig");
        // The same key and table list are used for reading and storing, so a miss here is filled
        // by the add below.
        DataObject dob = (DataObject) CacheManager.getCacheRepository().getFromCache("ESMSecureAttachmentConfig", tables, true);
        if (dob == null) {
            // On a miss every row is read once and cached, so later calls filter in memory.
            dob = DataAccessUtil.getInstance().get("ESMSecureAttachmentConfig", null);
            CacheManager.getCacheRepository().addToCache("ESMSecureAttachmentConfig", dob, tables);
        }
        return dob;
    }

    /** The credential whose password protects the current help desk's zipped attachments, or null. */
    public Long getAuthenticationIDForHelpDesk() throws Exception {
        // The help desk comes from the current thread, so the answer depends on which request
        // thread calls it. The filter runs on the cached object, not on the database.
        Row row = getSecureAttachmentConfigCacheDO().getRow("ESMSecureAttachmentConfig",
                new Criteria(Column.getColumn("ESMSecureAttachmentConfig", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), Criteria.EQUAL));
        return row == null ? null : row.getLong("AUTHENTICATIONID");
    }

    /** Whether the password-protected (zipped) copy of the file is there. */
    public boolean isPasswordProtectedZipFileExist(String absPath) {
        // isFile is false both for a missing path and for a folder with that name.
        return new File(getPasswordProtectedFileName(absPath)).isFile();
    }

    /** Unpacks the file beside its password-protected copy with the credential's password; false when that fails. */
    public Boolean unzipPasswordProtectedAttachment(String absPath, Long authenticationId) {
        File file = new File(absPath);
        try {
            Object password = DataAccessUtil.getInstance().get("Credentials",
                    new Criteria(Column.getColumn("Credentials", "CREDENTIALID"), authenticationId, Criteria.EQUAL)).getFirstValue("Credentials", "PASSWORD");
            // The entry extracted is the one named like the file, into the file's own folder, so
            // the plain file reappears at absPath. A missing credential password is passed as
            // null.
            try (ZipFile zip = new ZipFile(getPasswordProtectedFileName(absPath), password == null ? null : password.toString().toCharArray())) {
                zip.extractFile(file.getName(), file.getParent());
            }
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unpacking " + absPath + " failed", e);
            return false;
        }
    }

    /** Deletes the attachment's file. */
    public void deleteAttachmentFile(String absPath) throws IOException {
        // deleteIfExists returns quietly when the file is already gone, but still throws when an
        // existing file cannot be deleted.
        Files.deleteIfExists(Paths.get(absPath));
    }
}
