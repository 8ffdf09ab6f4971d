/*
 * Keeps a parent record's has_attachments flag in step with its attachments after one is added or
 * removed. It works out the new value, writes it straight to the flag's table with an update
 * query, and copies it into the parent bean when the caller passes one. The event's request entity
 * picks which of the parent's collection fields hold the attachments to count.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.listener.EntityEvent;

import org.json.JSONObject;

/**
 * Attachment work on the records attachments belong to.
 */
public class AttachmentAPIUtil {

    private AttachmentAPIUtil() {
    }

    /**
     * After an attachment is written under a parent record: sets the parent's has_attachments from
     * whether it has attachments left (an add always leaves one). Nothing without a parent, or for a
     * parent without has_attachments.
     */
    public static void afterDBEventHandling(Entity parentEntity, Long parentEntityId, EntityBeanObject parentBean, EntityOperation operation,
                                            JSONObject attachmentDetails, EntityEvent event) throws Exception {
        Field hasAttachments = parentEntity == null ? null : parentEntity.getFieldByName("has_attachments");
        if (hasAttachments == null || parentEntityId == null) {
            return;
        }
        // An add needs no count. For any other operation the flag starts false and becomes true
        // only if a matching collection still has rows.
        boolean has = operation == EntityOperation.ADD;
        for (Field field : parentEntity.getFields()) {
            // Once has is true, no more counting is done. For example, a delete that leaves one
            // row in the first matching collection gives true without querying any later one.
            if (!has && field.getFieldType() == FieldType.COLLECTION && event.request.entity.equals(field.getRefEntity())) {
                // The parent's handler is cast to DefaultEntityHandler to get the collection's
                // select query, so that handler type is required here.
                has = DataAccess.getCount(((DefaultEntityHandler) parentEntity.getHandlerInstance()).getSelectQueryForCollectionField(field, parentEntityId)) > 0;
            }
        }
        UpdateQuery query = new UpdateQueryImpl(hasAttachments.getTableName());
        query.setUpdateColumn(hasAttachments.getColumnName(), has);
        // The row is matched on the parent's identifier column, looked up in the table that holds
        // has_attachments.
        query.setCriteria(new Criteria(Column.getColumn(hasAttachments.getTableName(), parentEntity.getIdentifierField().getColumnName()), parentEntityId, Criteria.EQUAL));
        DataAccess.update(query);
        // Without this, the bean the caller still holds would keep the old flag while the database
        // has the new one.
        if (parentBean != null) {
            parentBean.put("has_attachments", has);
        }
    }
}
