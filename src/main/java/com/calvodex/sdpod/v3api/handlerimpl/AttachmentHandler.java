/*
 * Stores attachment content on disk during an add. The input's base64 content is decoded and
 * written under the attachment storage. The row from the base conversion then gets the stored
 * path, byte size, time, helpdesk and association flag. A delete only flags the row ISDELETED.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

/**
 * The handler of attachments (SDeskAttachment): an added attachment's content (base64) is written to
 * fileAttachments/&lt;id&gt;/&lt;name&gt; in the attachment storage, associated when it was added under a
 * record; a deleted one is marked deleted, its file left to the clean-up schedule.
 */
public class AttachmentHandler extends DefaultEntityHandler {

    public AttachmentHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();
        // Path, size and attached_on are dropped from the input before conversion, so only the
        // values set below for an add reach the row.
        for (String key : new String[]{"path", "size", "attached_on"}) {
            bean.remove(key);
        }
        // Conversion comes first because the file path uses the ATTACHMENTID of the converted row.
        DataObject dob = super.convertToDO(apiRequest);
        if (apiRequest.operation == EntityOperation.ADD) {
            byte[] content;
            try {
                content = Base64.getDecoder().decode(bean.getString("content"));
            } catch (IllegalArgumentException e) {
                throw new SDPAPIException(4001, "content");
            }
            Row row = dob.getRow(entity.getTableName());
            // Only the last element of the given name is kept: name docs/a.pdf with id 12 gives
            // fileAttachments/12/a.pdf, with the platform's separator.
            String path = "fileAttachments" + File.separator + row.get("ATTACHMENTID") + File.separator + new File(bean.getString("name")).getName();
            File file = new File(AttachmentUtil.getInstance().getAbsolutePath(path));
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), content);
            row.set("ATTACHMENTPATH", path);
            // The size is the decoded byte count, so 8 base64 characters store as 6 bytes.
            row.set("FILESIZE", (long) content.length);
            row.set("ATTACHEDON", System.currentTimeMillis());
            row.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
            // The attachment is marked associated when added through a parent path or when the
            // input already names a RECORDID.
            row.set("IS_ENTITY_ASSOCIATED", apiRequest.navigationInfo != null || row.get("RECORDID") != null);
        }
        return dob;
    }

    @Override
    protected void handleDelete(DataObject entityDO, APIRequest apiReq, EntityBeanObject entityJSON) throws Exception {
        UpdateQuery query = new UpdateQueryImpl(entity.getTableName());
        query.setUpdateColumn("ISDELETED", true);
        query.setCriteria(idCriteria(entityJSON.getId()));
        DataAccess.update(query);
    }
}
