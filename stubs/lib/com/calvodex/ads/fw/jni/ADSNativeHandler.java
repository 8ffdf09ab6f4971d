package com.calvodex.ads.fw.jni;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.BasicControl;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;

/**
 * Stand-in for the AD sync framework's native directory access: LDAP searches over JNDI against the
 * domain controller of a domain's credential values (SERVER_NAME, PORT_NO, USER_NAME, PASSWORD,
 * NAMING_CONTEXT). Each object found comes as Properties of attribute name to the ArrayList of its
 * values, objectGUID in its string form.
 */
public class ADSNativeHandler {

    private static final String SHOW_DELETED = "1.2.840.113556.1.4.417";

    /** The deleted objects (tombstones) that match the filter; their GUIDs in braces, as the native API writes them. */
    public static ArrayList<Properties> GetDeletedObjectsWithOutListener(Properties domain, ArrayList<String> attributes, String filter) throws Exception {
        ArrayList<Properties> objects = search(domain, "CN=Deleted Objects," + domain.getProperty("NAMING_CONTEXT"), SearchControls.SUBTREE_SCOPE, filter, null, attributes, true);
        for (Properties object : objects) {
            List<String> guids = (List<String>) object.get("objectGUID");
            guids.replaceAll(guid -> "{" + guid + "}");
        }
        return objects;
    }

    /** Searches under the base; filterArgs (may be null) fill the filter's {n}, escaped. */
    public static ArrayList<Properties> search(Properties domain, String base, int scope, String filter, Object[] filterArgs,
                                               List<String> attributes, boolean showDeleted) throws NamingException {
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, "ldap://" + domain.getProperty("SERVER_NAME") + ":" + domain.getProperty("PORT_NO"));
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, domain.getProperty("USER_NAME"));
        env.put(Context.SECURITY_CREDENTIALS, domain.getProperty("PASSWORD"));
        env.put("java.naming.ldap.attributes.binary", "objectGUID");
        LdapContext context = new InitialLdapContext(env, null);
        try {
            if (showDeleted) {
                context.setRequestControls(new Control[]{new BasicControl(SHOW_DELETED)});
            }
            SearchControls controls = new SearchControls(scope, 0, 0, attributes == null ? null : attributes.toArray(new String[0]), false, false);
            NamingEnumeration<SearchResult> results = context.search(new LdapName(base), filter, filterArgs == null ? new Object[0] : filterArgs, controls);
            ArrayList<Properties> objects = new ArrayList<>();
            while (results.hasMore()) {
                Properties object = new Properties();
                NamingEnumeration<? extends Attribute> attrs = results.next().getAttributes().getAll();
                while (attrs.hasMore()) {
                    Attribute attr = attrs.next();
                    ArrayList<Object> values = new ArrayList<>();
                    for (NamingEnumeration<?> e = attr.getAll(); e.hasMore(); ) {
                        Object value = e.next();
                        values.add(value instanceof byte[] ? guid((byte[]) value) : value);
                    }
                    object.put(attr.getID(), values);
                }
                objects.add(object);
            }
            return objects;
        } finally {
            context.close();
        }
    }

    /** A GUID's string form: its first three fields are stored little-endian. */
    private static String guid(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        StringBuilder text = new StringBuilder(String.format("%08x-%04x-%04x-", buffer.getInt(), buffer.getShort(), buffer.getShort()));
        for (int i = 8; i < 16; i++) {
            text.append(i == 10 ? "-" : "").append(String.format("%02x", bytes[i]));
        }
        return text.toString();
    }
}
