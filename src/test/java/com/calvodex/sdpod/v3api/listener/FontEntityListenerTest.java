/*
 * Exercises the font listener end to end through the running test app. Fonts are created and
 * changed over the REST API; uploaded fonts first post an attachment and then point at it. The
 * tests then inspect the files under the app home, the generated custom_font.css and
 * custom_theme.css, and the theme_settings row of GlobalPersonalize. Request bodies are built by
 * string concatenation, so names must not contain quotes. All tests share one database and home
 * folder, so fonts and files from one test remain visible to the next.
 */
package com.calvodex.sdpod.v3api.listener;

import static com.calvodex.servicedesk.testsupport.TestApp.api;
import static com.calvodex.servicedesk.testsupport.TestData.exec;
import static com.calvodex.servicedesk.testsupport.TestData.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.testsupport.TestApp;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FontEntityListenerTest {

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
    }

    private static JSONObject font(String json) throws Exception {
        // Wraps the input under the "fonts" key and returns the "fonts" object of the reply, whose
        // "id" the tests keep.
        return api("POST", "/fonts", "administrator", "{\"fonts\":" + json + "}").getJSONObject("fonts");
    }

    private static JSONObject uploaded(String name, String style, String file) throws Exception {
        String content = Base64.getEncoder().encodeToString(("data of " + file).getBytes());
        String attachment = api("POST", "/attachments", "administrator", "{\"attachment\":{\"name\":\"" + file + "\",\"content\":\"" + content + "\"}}")
                .getJSONObject("attachment").getString("id");
        // Type newfontfile ties the font to the uploaded attachment by id, and filename becomes
        // the file's name under custom/font/<id>/.
        return font("{\"name\":\"" + name + "\",\"style\":\"" + style + "\",\"type\":\"newfontfile\",\"filename\":\"" + file
                + "\",\"font_file\":{\"id\":\"" + attachment + "\"}}");
    }

    private static void update(String id, String json) throws Exception {
        // Fails at the update itself when the reply status is not success, rather than at a later
        // file check.
        assertEquals("success", api("PUT", "/fonts/" + id, "administrator", "{\"fonts\":" + json + "}").getJSONObject("response_status").getString("status"));
    }

    private static void setTheme(String style) throws Exception {
        // Replaces the whole DATA value with a JSON holding only font_family, so any other theme
        // settings in the row are dropped.
        exec("UPDATE GlobalPersonalize SET DATA = ? WHERE \"KEY\" = 'theme_settings'", new JSONObject().put("font_family", style).toString());
    }

    private static String theme() throws Exception {
        return new JSONObject(value("SELECT CAST(DATA AS VARCHAR) FROM GlobalPersonalize WHERE \"KEY\" = 'theme_settings'").toString()).getString("font_family");
    }

    private static String file(String path) throws Exception {
        // Throws when the file is missing, which is why absence of the font folder is checked with
        // File.exists instead.
        return Files.readString(new File(TestApp.home(), path).toPath());
    }

    @Test
    void addingAnUploadedFontCopiesItsFile() throws Exception {
        String id = uploaded("Copied", "Copied", "copied.ttf").getString("id");
        assertEquals("data of copied.ttf", file("custom/font/" + id + "/copied.ttf"));
    }

    @Test
    void fontFilesAndTheCssAreServedUnderCustom() throws Exception {
        String one = uploaded("Served", "Served", "served.ttf").getString("id");
        String two = uploaded("Served Two", "Served Two", "served.woff").getString("id");
        update(two, "{\"name\":\"Served 2\"}");
        assertTrue(TestApp.send("GET", "/custom/style/custom_font.css", null, null).body().contains("url('/custom/font/" + two + "/served.woff')"));
        assertEquals("data of served.ttf", TestApp.send("GET", "/custom/font/" + one + "/served.ttf", null, null).body());
        assertEquals("data of served.woff", TestApp.send("GET", "/custom/font/" + two + "/served.woff", null, null).body());
        // A name that is not the font's own file gives 404 even though the font id exists.
        assertEquals(404, TestApp.send("GET", "/custom/font/" + one + "/missing.ttf", null, null).statusCode());
    }

    @Test
    void updatingRebuildsTheCssAndMovesTheThemeOnARenameWithANewStyle() throws Exception {
        String id = uploaded("Face", "Face One", "face.woff").getString("id");
        setTheme("Face One");
        // A rename that keeps the style rebuilds the @font-face rule under the new family name,
        // but the theme keeps "Face One" because the style did not change.
        update(id, "{\"name\":\"Face Renamed\"}");
        assertTrue(file("custom/style/custom_font.css").contains(
                "@font-face { font-family: 'Face Renamed'; src: url('/custom/font/" + id + "/face.woff') format('woff');"));
        assertEquals("Face One", theme());

        // Changing the style to one the theme uses moves the theme, the rta font-family entry of
        // GlobalConfig and the --font-family variable of custom_theme.css to the new style.
        update(id, "{\"name\":\"Face Two\",\"style\":\"Face Two, serif\"}");
        assertEquals("Face Two, serif", theme());
        assertEquals("Face Two, serif", value("SELECT PARAMVALUE FROM GlobalConfig WHERE PARAMETER = 'font-family' AND CATEGORY = 'rta'"));
        assertTrue(file("custom/style/custom_theme.css").contains("--font-family: Face Two, serif;"));

        // An osfonts font has no file; its style matches the current theme, so changing that style
        // moves the theme too, while no @font-face rule is written for it.
        String os = font("{\"name\":\"Georgia\",\"style\":\"Face Two, serif\",\"type\":\"osfonts\"}").getString("id");
        update(os, "{\"name\":\"Georgia Web\",\"style\":\"Georgia, serif\"}");
        assertEquals("Georgia, serif", theme());
        assertFalse(file("custom/style/custom_font.css").contains("Georgia"));
    }

    @Test
    void deletingTheThemeFontRemovesItsFilesAndCssAndResetsTheTheme() throws Exception {
        String id = uploaded("Gone", "Gone Face", "gone.otf").getString("id");
        // The update rebuilds the CSS, where an .otf file is declared with format('opentype').
        update(id, "{\"name\":\"Gone\"}");
        assertTrue(file("custom/style/custom_font.css").contains("format('opentype')"));
        setTheme("Gone Face");
        // The reply is not checked; the assertions after it show the font folder gone, the CSS no
        // longer naming the file, and the theme reset to "Roboto, Arial".
        api("DELETE", "/fonts/" + id, "administrator", null);
        assertFalse(new File(TestApp.home(), "custom/font/" + id).exists());
        assertFalse(file("custom/style/custom_font.css").contains("gone.otf"));
        assertEquals("Roboto, Arial", theme());
    }
}
