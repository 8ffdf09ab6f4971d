/*
 * Reads administrator UI customizations stored as JSON text in GlobalPersonalize rows and turns
 * theme settings into a CSS file. getAdminSetFontFamily reads the theme_settings key through
 * getUICustomization. applyCustomizedCssSettings writes each setting as a custom property that the
 * body rule then uses for its font.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.servicedesk.utils.CommonUtil;

import java.io.File;

import org.json.JSONObject;

/**
 * The UI customizations the administrator sets (GlobalPersonalize rows of JSON), and the theme CSS
 * made from them under the home folder.
 */
public class CSSUtil {

    private static final CSSUtil INSTANCE = new CSSUtil();

    private CSSUtil() {
    }

    public static CSSUtil getInstance() {
        return INSTANCE;
    }

    /** The font family of the theme, "Roboto, Arial" when none is set. */
    public String getAdminSetFontFamily() throws Exception {
        return getUICustomization("theme_settings").optString("font_family", "Roboto, Arial");
    }

    /** The stored customization of the key, empty when there is none. */
    public JSONObject getUICustomization(String key) throws Exception {
        Object data = DBUtilities.getInstance().getRows("GlobalPersonalize", new Criteria(Column.getColumn("GlobalPersonalize", "KEY"), key, Criteria.EQUAL))
                .getFirstValue("GlobalPersonalize", "DATA");
        // A missing row gives an empty object, but stored DATA that is not a JSON object text
        // makes the constructor throw.
        return data == null ? new JSONObject() : new JSONObject(data.toString());
    }

    /** Writes custom/style/custom_theme.css: each setting as a CSS variable (font_family as --font-family), the body in the font. */
    public void applyCustomizedCssSettings(JSONObject themeSettings) throws Exception {
        StringBuilder css = new StringBuilder(":root {");
        for (String key : themeSettings.keySet()) {
            // Underscores in keys become hyphens and values are written as they are, so
            // {"font_family":"Roboto"} gives --font-family: Roboto;.
            css.append(" --").append(key.replace('_', '-')).append(": ").append(themeSettings.get(key)).append(';');
        }
        // The body rule reads --font-family, so it takes effect only when the settings include
        // font_family.
        css.append(" }\nbody { font-family: var(--font-family); }\n");
        // The root directory string is joined directly to custom, so its value must already end
        // with a separator.
        String dir = SDDataManager.getInstance().getRootDir() + "custom" + File.separator + "style" + File.separator;
        CommonUtil.getInstance().writeFile(dir + "custom_theme.css", css.toString(), dir);
    }
}
