/*
 * Resolves settings afresh on every call. The file is loaded once into SETTINGS when the class is
 * first used, system properties are checked first on each lookup, and references are expanded
 * recursively through get.
 */
package com.adventnet.servicedesk.server.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The settings of conf/server.properties. A system property of the same name overrides a value, and
 * ${name} in a value stands for another setting.
 */
public class ServerConfiguration {

    private static final Pattern REFERENCE = Pattern.compile("\\$\\{([^}]+)}");

    private static final Properties SETTINGS = new Properties();

    static {
        try (InputStream in = ServerConfiguration.class.getResourceAsStream("/conf/server.properties")) {
            // A missing file leaves SETTINGS empty, so only system properties and the callers'
            // defaults apply.
            if (in != null) {
                SETTINGS.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read conf/server.properties", e);
        }
    }

    private ServerConfiguration() {
    }

    /** The setting's value, or null. */
    public static String get(String name) {
        String value = System.getProperty(name, SETTINGS.getProperty(name));
        if (value == null) {
            return null;
        }
        Matcher m = REFERENCE.matcher(value);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            // app.home is taken from getHomeDir, so a reference to it is always absolute, and an
            // unknown name becomes empty text. For example, log.dir=${app.home}/logs with home
            // /opt/app gives /opt/app/logs.
            String replacement = "app.home".equals(m.group(1)) ? getHomeDir().getPath() : get(m.group(1));
            // quoteReplacement stops the backslashes and dollar signs in paths or values from
            // being read as group references.
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement == null ? "" : replacement));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    public static String get(String name, String defaultValue) {
        String value = get(name);
        return value == null ? defaultValue : value;
    }

    /** The application home folder, as an absolute path. */
    public static File getHomeDir() {
        return new File(System.getProperty("app.home", SETTINGS.getProperty("app.home", "target/app-home"))).getAbsoluteFile();
    }
}
