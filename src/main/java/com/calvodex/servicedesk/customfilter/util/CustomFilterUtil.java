/*
 * Resolves custom-filter date placeholders to their display labels through one shared stateless
 * instance, looking each up in the resource bundle of the user bound to the current thread.
 */
package com.calvodex.servicedesk.customfilter.util;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.mdh.MDHThreadLocal;

/**
 * Custom filters: the labels of their date placeholders.
 */
public class CustomFilterUtil {

    private static final CustomFilterUtil INSTANCE = new CustomFilterUtil();

    private CustomFilterUtil() {
    }

    public static CustomFilterUtil getInstance() {
        return INSTANCE;
    }

    /** The label of a placeholder (today, yesterday) in the current user's language. */
    public String getI18NValueForPlaceHolders(String placeHolder) {
        // The key is the fixed prefix plus the placeholder as given, so today reads
        // sdp.customfilter.today.
        return new SDResourceBundle(MDHThreadLocal.getUserId()).getString("sdp.customfilter." + placeHolder);
    }
}
