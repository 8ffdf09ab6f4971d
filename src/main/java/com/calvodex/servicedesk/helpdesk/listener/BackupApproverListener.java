/*
 * Guards and follows saves of backup-approver windows. Before the write it rejects callers without
 * configuration rights and windows that clash with an existing one. After the write it may move
 * pending approvals and then notifies the users. Deletes skip both phases, and both phases read
 * the window's bounds through time().
 */
package com.calvodex.servicedesk.helpdesk.listener;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EntityListener;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.servicedesk.helpdesk.util.BackupApproverUtil;

import org.json.JSONObject;

/**
 * Backup approvers: a window is saved only by those who may configure backups and when it overlaps
 * none of the approver's or the backup's; once saved, the approver's pending approvals move to the
 * backup when the window starts today (and they are to move), and the approver and the backup are told.
 */
public class BackupApproverListener implements EntityListener {

    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception {
        if (event.getType() == EventType.DELETE) {
            return;
        }
        BackupApproverUtil util = BackupApproverUtil.getInstance();
        // showConfigPage is asked with null, and a false result aborts the save with code 4002
        // before the overlap query runs.
        if (!util.showConfigPage(null)) {
            throw new SDPAPIException("sdp.api.unauthorized", 4002);
        }
        EntityBeanObject bean = event.new_beanobj;
        // Any row returned for this range, approver, backup and entity id counts as a clash, and
        // the error is tied to the from field.
        if (!util.getBackupApproverDO(time(bean, "from"), time(bean, "to"), EntityBeanObject.toLong(bean.opt("user")),
                EntityBeanObject.toLong(bean.opt("backup_approver")), event.request.entityId).isEmpty()) {
            throw new SDPAPIException("sdp.backup.approver.overlap.error", 4001, "from");
        }
    }

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        if (event.getType() == EventType.DELETE) {
            return;
        }
        EntityBeanObject bean = event.new_beanobj;
        BackupApproverUtil util = BackupApproverUtil.getInstance();
        // The move runs only when the bean asks for it and its is_pending_moved flag is not
        // already set.
        if (bean.optBoolean("move_pending_approvals") && !bean.optBoolean("is_pending_moved")) {
            util.movePendingIfRequired(bean.getId(), EntityBeanObject.toLong(bean.opt("user")), time(bean, "from"));
        }
        // Notification happens on every non-delete save, whether or not approvals were moved.
        util.notifyUsersForBackupConfig(bean);
    }

    private static Long time(EntityBeanObject bean, String field) {
        Object value = bean.opt(field);
        // A bound may arrive as {"value": 5000} or as 5000 itself, and both give the Long 5000.
        return EntityBeanObject.toLong(value instanceof JSONObject ? ((JSONObject) value).opt("value") : value);
    }
}
