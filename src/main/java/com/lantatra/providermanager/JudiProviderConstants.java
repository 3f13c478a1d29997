/*
 * Holds shared string constants: allowed package prefixes, a table and column name, a URI scheme
 * and an authority template.
 */
package com.lantatra.providermanager;

public class JudiProviderConstants {

    public static final String[] VALID_PACKAGE_PREFIX = {"com.lantatra.", "com.belbeza.", "com.tinyco."};
    public static final String TABLE = "judi";
    public static final String SCHEME = "content";
    public static final String COLUMN = "judi";
    /**
     * Formatted with a package name, "com.lantatra.app" becomes "com.lantatra.app.judi".
     */
    public static final String AUTHORITY_FORMAT = "%s.judi";
}
