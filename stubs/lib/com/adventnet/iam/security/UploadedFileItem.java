package com.adventnet.iam.security;

import java.io.File;

/**
 * Stand-in for the security framework's uploaded file: a file of a multipart request, saved by
 * {@link SecurityFilter} to a temporary file, with the name the client gave it (without any folder).
 */
public class UploadedFileItem {

    private final String fileName;
    private final File uploadedFile;

    public UploadedFileItem(String fileName, File uploadedFile) {
        this.fileName = fileName;
        this.uploadedFile = uploadedFile;
    }

    public String getFileName() {
        return fileName;
    }

    public File getUploadedFile() {
        return uploadedFile;
    }
}
