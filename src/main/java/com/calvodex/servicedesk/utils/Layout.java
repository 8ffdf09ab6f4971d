/*
 * Flattens a layout JSON into one ordered list of LayoutField wrappers, section after section, so
 * the section grouping and the layout and section names are not kept.
 */
package com.calvodex.servicedesk.utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A layout of a custom module: {name, sections: [{name, fields: [{name, type, display_type, id}]}]}.
 */
public class Layout {

    private final List<LayoutField> fields = new ArrayList<>();

    public static Layout parse(JSONObject layoutJson) {
        Layout layout = new Layout();
        // A missing sections or fields array adds nothing instead of failing, so {} parses to an
        // empty layout. An array element that is not an object makes getJSONObject throw.
        JSONArray sections = layoutJson.optJSONArray("sections");
        for (int i = 0; sections != null && i < sections.length(); i++) {
            JSONArray fields = sections.getJSONObject(i).optJSONArray("fields");
            for (int j = 0; fields != null && j < fields.length(); j++) {
                layout.fields.add(new LayoutField(fields.getJSONObject(j)));
            }
        }
        return layout;
    }

    /** The fields of all sections, in order. */
    public List<LayoutField> getFields() {
        // The list itself is returned, so callers share it and any change they make shows in this
        // layout.
        return fields;
    }
}
