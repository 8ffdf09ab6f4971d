package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * Helpers of the JSON API: the client's address and the audit of file reads and writes.
 */
public class SDPAPIUtil {

    /** Records a file read or write (upload when isUpload) in FileIOAudit. */
    public static void logFileIO(String requestPath, String fileName, long fileSize, String filePath, Long userId, String operation, String clientIP, boolean isUpload) throws Exception {
        Row row = new Row("FileIOAudit");
        row.set("REQUESTPATH", requestPath);
        row.set("FILENAME", fileName);
        row.set("FILESIZE", fileSize);
        row.set("FILEPATH", filePath);
        row.set("USERID", userId);
        row.set("OPERATION", operation);
        row.set("CLIENTIP", clientIP);
        row.set("ISUPLOAD", isUpload);
        row.set("AUDITTIME", System.currentTimeMillis());
        DataObject dob = DataAccessUtil.getInstance().constructDataObject();
        dob.addRow(row);
        DataAccessUtil.getInstance().add(dob);
    }

    /** The address of the client that sent the request. */
    public static String getClientIP(HttpServletRequest request) {
        return request.getRemoteAddr();
    }
}
