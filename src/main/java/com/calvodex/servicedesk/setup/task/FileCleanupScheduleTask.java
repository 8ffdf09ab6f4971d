/*
 * Periodically frees disk space and database rows held by temporary and orphaned files, in two
 * separately guarded phases. The first deletes aged files from the server attachment and temp
 * directories. When attachment storage lives outside the server home and is available, it also
 * copies the default "fileAttachments" and "mediaFiles" folders into that storage. The second
 * phase, again only when storage is available, removes one batch of SDeskAttachment rows and their
 * files, then one batch of MediaDetails rows with their FileInfo files and resized image copies.
 * Each phase catches its own exceptions, so a failure in the first does not stop the database
 * cleanup.
 */
package com.calvodex.servicedesk.setup.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.servicedesk.common.ImageUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileCleanupScheduleTask implements Task {
    Logger logger = Logger.getLogger(FileCleanupScheduleTask.class.getName());
    /**
     * 8 hours is 28,800,000 ms, well within int range; it is subtracted from the current time to
     * get the ATTACHEDON and ADDEDON cutoff.
     */
    private final int expiryTime = 8*60*60*1000; //unassociated attachments older than 8 hours are deleted
    public void executeTask(TaskContext taskCtx) {
        
		logger.log(Level.INFO, "Thread name is : {0}", Thread.currentThread().getName());
        logger.log(Level.INFO, "FileCleanupSchedule start...");
        try {
            String attachmentDirectory = ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator + "bin" + File.separator + "Attachments";
            // The configured value is in minutes; for 30, the cutoff is now minus 1,800,000 ms. A
            // non-numeric value throws here and skips the rest of the first phase.
            Long time = Long.parseLong(ServiceDeskUtil.getInstance().getAttachmentConfigParamValue("RETAINING_TIME_FOR_TEMPORARY_FILES"));
            Long timeInMilliSeconds = System.currentTimeMillis() - time * 60 * 1000;
            this.logger.log(Level.INFO, "Deleting files that are added before -" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(timeInMilliSeconds));
            AttachmentUtil.getInstance().deleteDirectoryContents(new File(attachmentDirectory), timeInMilliSeconds);
            // The temp directory uses a fixed one-hour cutoff instead of the configured one.
            AttachmentUtil.getInstance().deleteDirectoryContents(new File(AttachmentUtil.getAttachmentTempDirectory()), System.currentTimeMillis()- 60 * 60 * 1000);
            
	   // Both paths are canonicalized so that equivalent spellings compare equal; the storage path
	   // is left as configured when it does not exist.
	   String homeDir= new File(ServiceDeskUtil.getInstance().getServerHomeDir()).getCanonicalPath();
            String attachmentStoragePath = ServiceDeskUtil.getInstance().getAttachmentPath();
            if(new File(attachmentStoragePath).exists())
                attachmentStoragePath = new File(attachmentStoragePath).getCanonicalPath();
             
           if(!homeDir.equals(attachmentStoragePath))
           {
            boolean attachment_path_available=AttachmentUtil.getInstance().checkAndUpdateStorageFlag();
              if(attachment_path_available)
              {
            File defaultAttachmentPath = new File(homeDir+File.separator+"fileAttachments");
            File defaultMediaPath = new File(homeDir+File.separator + "mediaFiles");
            // Both start true, so a default folder that is empty or missing counts as success in
            // the check below.
            boolean attachmentsMoved =true,mediaMoved=true;

            // listFiles returns null when the path is not a readable directory, so that case is
            // skipped along with an empty folder.
            if (defaultAttachmentPath.listFiles()!=null &&defaultAttachmentPath.listFiles().length != 0) {
                logger.log(Level.INFO, "Moving Attachment Files from DefaultPath to AttachmentPath");
                attachmentsMoved=AttachmentUtil.getInstance().copyAttachmentDirectory(defaultAttachmentPath, new File(attachmentStoragePath + File.separator + "fileAttachments"));
                logger.log(Level.INFO, "Attachment movement status - "+attachmentsMoved);
            }
            if (defaultMediaPath.listFiles()!=null &&defaultMediaPath.listFiles().length != 0) {
                logger.log(Level.INFO, "Moving media Files from DefaultPath to AttachmentPath");
                mediaMoved=AttachmentUtil.getInstance().copyAttachmentDirectory(defaultMediaPath, new File(attachmentStoragePath + File.separator + "mediaFiles"));
                logger.log(Level.INFO, "Media movement status - "+mediaMoved);
            }
            
                // A failed copy is only logged; the database cleanup below runs regardless.
                if(!attachmentsMoved||!mediaMoved)
                    logger.log(Level.SEVERE, "Moving  Files from DefaultPath to AttachmentPath getting failed");

              }
           }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unexpected error occurred in FileCleanupSchedule", e);
        }

        try {
        // Checked again here because the first phase may have thrown before reaching its own
        // check.
        boolean attachment_path_available=AttachmentUtil.getInstance().checkAndUpdateStorageFlag();
        if(attachment_path_available)
        {
            // The batch count caps each query below; rows beyond it wait for a later run.
            Integer batchCount = Integer.parseInt(ServiceDeskUtil.getInstance().getAttachmentConfigParamValue("File_Cleanup_Batch_Count"));
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SDeskAttachment"));
            sql.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTID"));
            sql.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTPATH"));
	    sql.addSelectColumn(Column.getColumn("SDeskAttachment", "HELPDESKID"));
            // The OR is applied to the already combined AND, so rows flagged ISDELETED are picked
            // regardless of age or association, alongside unassociated rows older than the expiry
            // time.
            Criteria crit = new Criteria(Column.getColumn("SDeskAttachment", "IS_ENTITY_ASSOCIATED"), false, Criteria.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("SDeskAttachment", "ATTACHEDON"), System.currentTimeMillis()-expiryTime, Criteria.LESS_THAN));
            crit = crit.or(new Criteria(Column.getColumn("SDeskAttachment", "ISDELETED"), true, Criteria.EQUAL));
            sql.setCriteria(crit);
            sql.setRange(new Range(0, batchCount));
            DataObject dObj = DataAccessUtil.getInstance().get(sql);
	    // The portal flags are read once per run and looked up per row below.
	    Map<Long,Boolean> passwordProtectedPortalWise = getIsPasswordProtectedPortalWise();
            if (dObj != null && !dObj.isEmpty()) {
                // Sized to the number of fetched rows; each row fills one slot at the end of the
                // loop.
                Long[] ids = new Long[dObj.size("SDeskAttachment")];
                int i = 0;
                Iterator iter = dObj.getRows("SDeskAttachment");
                while(iter.hasNext()) {
                    Row row = (Row)iter.next();
                    String path=(String)row.get("ATTACHMENTPATH");
                    // Errors for one row are logged and recorded in the system log without
                    // stopping the loop. The row's ID is still collected, so its database row is
                    // deleted even when its file is not.
                    try {
                        String fullPath = AttachmentUtil.getInstance().getAbsolutePath(path);
			// Asset builds always use the plain name. Otherwise, a row with no HELPDESKID is
			// treated as password-protected, and its file is looked up under the protected file
			// name; a portal with no config row is not password-protected.
			if(!MDHSettings.getInstance().isAssetBuild()&&(row.get("HELPDESKID") == null || Boolean.TRUE.equals(passwordProtectedPortalWise.get(row.getLong("HELPDESKID"))))) {
			    fullPath = AttachmentUtil.getInstance().getPasswordProtectedFileName(fullPath);
                        }
                        File file = new File(fullPath);
                        if (file.exists()) {
                            boolean isDeleted = file.delete();
                            if (isDeleted) {
                                // After a successful delete, the parent directory is removed too
                                // if it is now empty.
                                file = file.getParentFile();
                                if (file.isDirectory() && file.list().length == 0) {
                                    file.delete();
                                }
                            }
                        }
                    }
                    catch (Exception e) {
                        logger.log(Level.SEVERE, "Unexpected error occurred in deleting the unassociated attachment files", e);
                        ServiceDeskUtil.getInstance().populateSystemLog("Attachment", "FileCleanupSchedule", "Attachment delete failure.\n Path is " + path, e.getMessage(), 1, 3);
                    }
                    ids[i++] = (Long) row.get("ATTACHMENTID");
                }
                Criteria criteria = new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), ids,  Criteria.IN);
                // All rows of the batch are deleted in one call by ATTACHMENTID.
                DataAccessUtil.getInstance().delete(criteria);
            }
            
            SelectQueryImpl sqImage=new SelectQueryImpl(Table.getTable("MediaDetails"));
            sqImage.addSelectColumn(Column.getColumn("MediaDetails","*"));
            sqImage.addSelectColumn(Column.getColumn("FileInfo","*"));

            Criteria imageCrit = new Criteria(Column.getColumn("MediaDetails", "IS_ENTITY_ASSOCIATED"), false, Criteria.EQUAL);
            imageCrit = imageCrit.and(new Criteria(Column.getColumn("MediaDetails", "ADDEDON"), System.currentTimeMillis()-expiryTime, Criteria.LESS_THAN));
            imageCrit = imageCrit.or(new Criteria(Column.getColumn("MediaDetails", "ISDELETED"), true, Criteria.EQUAL));
            sqImage.setCriteria(imageCrit);
            
            // A left join keeps media rows even when no matching FileInfo row exists.
            Join join = new Join("MediaDetails", "FileInfo", new String[] { "FILEID" }, new String[] { "FILEID" }, Join.LEFT_JOIN);
            sqImage.addJoin(join);
            sqImage.setRange(new Range(0, batchCount));
            DataObject imgDobj = DataAccessUtil.getInstance().get(sqImage);
            
            if (imgDobj != null && !imgDobj.isEmpty()) {
                // mediaIds collects every fetched media row for deletion, fileIdTmp records
                // FILEIDs already handled in this batch, and fileIds holds only the FileInfo rows
                // whose files were removed.
                List<Long> mediaIds = new ArrayList();
                List<Long> fileIdTmp = new ArrayList();
                List<Long> fileIds = new ArrayList();
                // Caches image-type fields per module, so each module's fields are looked up once
                // per batch.
                HashMap<String,List> entityFields = new HashMap<>();
                Iterator iter = imgDobj.getRows("MediaDetails");
                while(iter.hasNext()) {
                    Row row = (Row)iter.next();
                    // The file row is found by FILEID in the joined result set.
                    Row fileRow = InlineImageUtil.getFileRow(imgDobj, row.getLong("FILEID"));
                    // A file shared by several media rows is handled only for the first of them;
                    // later rows with the same FILEID just add their MEDIAID.
                    if(!fileIdTmp.contains(row.getLong("FILEID"))) {
                            // An associated row is here only because it is flagged deleted; its
                            // file is removed only when no other live associated row uses it.
                            if(!row.getBoolean("IS_ENTITY_ASSOCIATED") || isUnUsedFiles(row.getLong("FILEID"))) {
                                String path=fileRow.getString("PATH");
                                String entity = row.getString("MODULE");
                                String fullPath = InlineImageUtil.getAbsolutePath(path);
                                List imageFields = null;
                                if (entityFields.containsKey(entity)) {
                                    imageFields = entityFields.get(entity);
                                } else {
                                    imageFields = InlineImageUtil.getInstance().getImageTypeFields(Entity.getByName(entity));
                                    entityFields.put(entity, imageFields);
                                }
                                Iterator fieldIT=imageFields.iterator();
                                while (fieldIT.hasNext()) {
                                    Field f = (Field)fieldIT.next();
                                    // Upload entities are looked up by module name plus "_" plus
                                    // field name; a null result means that field has no resized
                                    // copies to remove.
                                    ImageUtil.UploadEntity uploadEntity = ImageUtil.UploadEntity.getModule(entity + "_" + f.getName());
                                    if (uploadEntity != null) {
                                        // Resized copies are derived from the path split at
                                        // the file name's last dot. For example, "/x/img.png"
                                        // with 100x50 becomes "/x/img_100x50.png", and "/x/img"
                                        // becomes "/x/img_100x50".
                                        String[] strings = fullPath.split("\\.(?=[^.\\\\/]*$)");
                                        for(int d=0; uploadEntity.dimensions != null && d < uploadEntity.dimensions.length; d++) {
                                            int width = uploadEntity.dimensions[d].width;
                                            int height = uploadEntity.dimensions[d].height;
                                            String resFilePath = strings[0]+"_"+width+"x"+height+(strings.length > 1 ? "."+strings[1] : "");
                                            File resFile = new File(resFilePath);
                                            if (resFile.exists()) {
                                                resFile.delete();
                                            }
                                        }
                                    }
                                }                                
                                File file = new File(fullPath);
                                if (file.exists()) {
                                    file.delete();
                                }
                                fileIds.add(row.getLong("FILEID"));
                            }
                            // The media row is deleted even when its file was kept because another
                            // row still uses it.
                            mediaIds.add(row.getLong("MEDIAID"));
                            fileIdTmp.add(row.getLong("FILEID"));
                    } else {
                        mediaIds.add(row.getLong("MEDIAID"));
                    }
                }
                Criteria mediaCriteria = new Criteria(Column.getColumn("MediaDetails", "MEDIAID"), mediaIds.toArray(), Criteria.IN);
                Criteria fileCriteria = new Criteria(Column.getColumn("FileInfo", "FILEID"), fileIds.toArray(), Criteria.IN);
                // Media rows are deleted before FileInfo rows, and only FileInfo rows whose files
                // were removed are deleted.
                DataAccessUtil.getInstance().delete(mediaCriteria);
                DataAccessUtil.getInstance().delete(fileCriteria);
            }
         }   
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Unexpected error occurred in deleting the unassociated attachment flow", e);
        }
        logger.log(Level.INFO, "FileCleanupSchedule end...");
    }

    /**
     * Counts media rows for the file that are associated and not deleted; zero means nothing live
     * still uses it. For example, a deleted row whose file is shared with one live associated row
     * gets a count of 1, so the file is kept.
     */
    private boolean isUnUsedFiles(Long fileId) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("MediaDetails"));
        sq.addSelectColumn(Column.getColumn("MediaDetails", "MEDIAID").count());
        Criteria c = new Criteria(Column.getColumn("MediaDetails", "ISDELETED"), false, Criteria.EQUAL);
        c = c.and(new Criteria(Column.getColumn("MediaDetails", "IS_ENTITY_ASSOCIATED"), true, Criteria.EQUAL));
        c = c.and(new Criteria(Column.getColumn("MediaDetails", "FILEID"), fileId, Criteria.EQUAL));
        sq.setCriteria(c);
        long count = DButilities.getInstance().executeAndGetCountFromDB(sq, 1);
        if (count == 0L) {
            return true;
        }
        return false;
    }

    public void stopTask() {
    }

    /**
     * Maps each portal's HELPDESKID to its ISPASSWORDPROTECTED flag from the cached secure
     * attachment config; a HELPDESKID that appears twice keeps the last row's flag.
     */
    private Map<Long,Boolean> getIsPasswordProtectedPortalWise() throws Exception {
	DataObject dob = AttachmentUtil.getInstance().getSecureAttachmentConfigCacheDO();
	Map<Long,Boolean> passwordProtectedPortalWise = new HashMap();
	Iterator i = dob.getRows("ESMSecureAttachmentConfig");
	while (i.hasNext()) {
		Row row = (Row)i.next();
		passwordProtectedPortalWise.put(row.getLong("HELPDESKID"),row.getBoolean("ISPASSWORDPROTECTED"));
	}
	return passwordProtectedPortalWise;
}
}
