/*
 * Finishes attachment handling after a database write. It first works out which parent record the
 * attachment request belongs to, then hands that parent, the operation and the event to
 * AttachmentAPIUtil.afterDBEventHandling. Any failure is logged at SEVERE and not rethrown, so the
 * write that raised the event still stands.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AttachmentListener implements EntityListener{

	private static Logger logger = Logger.getLogger(AttachmentListener.class.getName());

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        try {
            Entity parentEntity = null;
            Long parentEntityId = null;
            EntityBeanObject parentBean = null;
            // A sub-request takes its parent from the enclosing request, and a request reached by
            // navigation takes it from navigationInfo. Otherwise the three parent values stay null
            // and are passed on as null.
            if (event.request.isSubRequest()) {
                APIRequest parentRequest = ((APIRequest.SubApiRequest) event.request).getParentRequest();
                parentEntity = parentRequest.entity;
                parentBean = parentRequest.inputData.getCurrentBeanObject();
                // Prefers the parent request's entityId and falls back to the id of the parent's
                // current input bean.
                parentEntityId = parentRequest.entityId != null ? parentRequest.entityId : parentBean.getId();
            } else if (event.request.navigationInfo != null) {
                parentEntity = event.request.navigationInfo.getParentEntity();
                parentEntityId = event.request.navigationInfo.getParentId();
                parentBean = event.request.navigationInfo.getParentBean();
            }
            AttachmentAPIUtil.afterDBEventHandling(parentEntity, parentEntityId, parentBean, event.request.operation, null, event);
        } catch (Exception exception) {
            logger.log(Level.SEVERE, "Error occurred in after db event listener while updating the hasAttachments field.", exception);
        }
    }
    
    
}
