/*
 * Handles every HTTP method in service. The method picks the operation, SDPAPIUtil builds an
 * APIRequest from the path and parameters, and the request's result is written back. Any exception
 * along the way becomes a failed response with one message, so the client always receives JSON.
 */
package com.calvodex.sdpod.v3api.servlet;

import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON API: /api/v3/&lt;plural&gt;[/&lt;id&gt;][/&lt;child&gt;[/&lt;id&gt;]][/_&lt;operation&gt;] with the input in the
 * input_data parameter. POST adds, GET reads or lists, PUT updates, DELETE deletes (the ids of a bulk
 * delete in the ids parameter). The result is written as JSON; a failed call answers 400, or 403 when
 * the user may not make it.
 */
public class APIServlet extends HttpServlet {

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        EntityOperation operation;
        switch (req.getMethod()) {
            case "POST":
                operation = EntityOperation.ADD;
                break;
            case "PUT":
                operation = EntityOperation.UPDATE;
                break;
            case "DELETE":
                operation = EntityOperation.DELETE;
                break;
            default:
                // GET and any other method, such as HEAD or PATCH, are treated as reads.
                operation = EntityOperation.GET;
        }
        EntityOrRelationshipResponse response;
        try {
            String inputData = req.getParameter("input_data");
            // A missing or blank input_data means no input. Malformed JSON throws JSONException,
            // which the catch block reports as invalid input_data.
            JSONObject input = inputData == null || inputData.trim().isEmpty() ? null : new JSONObject(inputData);
            // An empty path becomes /, and the user id comes from the thread-local context.
            APIRequest request = SDPAPIUtil.createRequest(req.getPathInfo() == null ? "/" : req.getPathInfo(), operation, input, MDHThreadLocal.getUserId());
            String ids = req.getParameter("ids");
            // ids are used only when the path names no single entity; for example, ids=3, 7 gives
            // the entity ids [3, 7].
            if (ids != null && request.entityId == null) {
                List<Long> list = new ArrayList<>();
                for (String id : ids.split(",")) {
                    list.add(Long.valueOf(id.trim()));
                }
                request.inputData.setEntityIDs(list.toArray(new Long[0]));
            }
            SDPAPIUtil.execute(request);
            response = request.result.er;
        } catch (Exception e) {
            EntityMessages messages = new EntityMessages();
            // Bad JSON or a bad id becomes 4001 on input_data. Other exceptions are passed on as
            // they are, so unknown ones become 4004.
            messages.addFailure(e instanceof JSONException || e instanceof NumberFormatException ? new SDPAPIException(4001, "input_data") : e);
            response = new EntityOrRelationshipResponse("response");
            response.addMessages(messages);
        }
        int code = response.getStatusCode();
        // Only 2000 maps to 200 and only 4002 maps to 403; every other code, 4001 or 4004 alike,
        // answers 400.
        resp.setStatus(code == 2000 ? 200 : code == 4002 ? 403 : 400);
        resp.setContentType("application/json");
        resp.setCharacterEncoding("UTF-8");
        resp.getWriter().write(response.getResultJSON(operation).toString());
    }
}
