/*
 * Uses one shared instance to write text files as UTF-8, creating the target folder first. It also
 * deletes a file or an empty folder, logging a warning instead of throwing when the delete is
 * refused.
 */
package com.calvodex.servicedesk.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

/**
 * Files the application writes and removes under its home folder.
 */
public class CommonUtil {

    private static final Logger LOGGER = Logger.getLogger(CommonUtil.class.getName());

    private static final CommonUtil INSTANCE = new CommonUtil();

    private CommonUtil() {
    }

    public static CommonUtil getInstance() {
        return INSTANCE;
    }

    /** Writes the content to the file (replacing it), making its folder first. */
    public void writeFile(String filePath, String content, String directoryPath) throws IOException {
        // The result of mkdirs is not checked; it is also false when the folder already exists, so
        // an existing folder is not an error.
        new File(directoryPath).mkdirs();
        FileUtils.writeStringToFile(new File(filePath), content, StandardCharsets.UTF_8);
    }

    /** Deletes the file, or the folder when it is empty. */
    public void deleteFile(String path) {
        File file = new File(path);
        // A path that does not exist is skipped silently. Only an existing entry that File.delete
        // refuses, such as a folder that still has entries, is logged.
        if (file.exists() && !file.delete()) {
            LOGGER.warning("Cannot delete " + path);
        }
    }
}
