/*
 * Loads the resized sizes configured for an image field. getModule reads the ImageUploadDimensions
 * rows for the field's key and wraps their width and height pairs in an UploadEntity.
 */
package com.calvodex.servicedesk.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Uploaded images.
 */
public class ImageUtil {

    /**
     * An image field of a module whose uploads are also kept in resized copies, one per dimension
     * (table ImageUploadDimensions, keyed by "&lt;entity&gt;_&lt;field&gt;").
     */
    public static class UploadEntity {

        /**
         * One Dimension per ImageUploadDimensions row, in the order the rows were returned; never
         * empty for an instance that getModule made.
         */
        public final Dimension[] dimensions;

        private UploadEntity(Dimension[] dimensions) {
            this.dimensions = dimensions;
        }

        /** The image field "&lt;entity&gt;_&lt;field&gt;", or null when it keeps no resized copies. */
        public static UploadEntity getModule(String module) throws Exception {
            // The key is matched exactly against UPLOAD_MODULE.
            DataObject dob = DataAccessUtil.getInstance().get("ImageUploadDimensions", new Criteria(Column.getColumn("ImageUploadDimensions", "UPLOAD_MODULE"), module, Criteria.EQUAL));
            // No rows means the field keeps no resized copies, and the caller gets null rather
            // than an empty entity.
            if (dob.isEmpty()) {
                return null;
            }
            List<Dimension> dimensions = new ArrayList<>();
            Iterator<Row> rows = dob.getRows("ImageUploadDimensions");
            while (rows.hasNext()) {
                Row row = rows.next();
                dimensions.add(new Dimension(row.getInt("WIDTH"), row.getInt("HEIGHT")));
            }
            return new UploadEntity(dimensions.toArray(new Dimension[0]));
        }
    }
}
