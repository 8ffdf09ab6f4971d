/*
 * Helpers for inline images. A shared instance picks out the entity fields flagged for inline
 * images. Static methods find a file's FileInfo row inside an already loaded data object, and turn
 * a stored attachment path into an absolute one through the knowledge-base AttachmentUtil.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;
import java.util.List;

/**
 * Images placed inline in entities' rich-text fields (MediaDetails rows with their FileInfo files).
 */
public class InlineImageUtil {

    private static final InlineImageUtil INSTANCE = new InlineImageUtil();

    private InlineImageUtil() {
    }

    public static InlineImageUtil getInstance() {
        return INSTANCE;
    }

    /** The FileInfo row of the file in the data object, or null. */
    public static Row getFileRow(DataObject dob, Long fileId) throws Exception {
        // Searches the rows already held in dob for a FILEID match, so the FileInfo rows must have
        // been loaded into it first.
        return dob.getRow("FileInfo", new Criteria(Column.getColumn("FileInfo", "FILEID"), fileId, Criteria.EQUAL));
    }

    /** The file's absolute path under the attachment storage. */
    public static String getAbsolutePath(String path) throws Exception {
        return AttachmentUtil.getInstance().getAbsolutePath(path);
    }

    /** The fields of the entity that may hold inline images ("inline_images" in its metadata); none for no entity. */
    public List<Field> getImageTypeFields(Entity entity) {
        List<Field> fields = new ArrayList<>();
        // A null entity gives an empty, modifiable list, not null, so callers can loop over the
        // result directly.
        if (entity != null) {
            for (Field field : entity.getFields()) {
                // A field counts only when its definition has inline_images set; a missing key
                // counts as false. Matching fields keep the entity's field order.
                if (field.getDefinition().optBoolean("inline_images", false)) {
                    fields.add(field);
                }
            }
        }
        return fields;
    }
}
