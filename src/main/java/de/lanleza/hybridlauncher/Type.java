/*
 * Holds one typelist entry: its name, a target path split into package and activity after a
 * leading "./#" is dropped, and a MIME string read from preferences under a key built from the
 * name.
 */
package de.lanleza.hybridlauncher;

public class Type {
    String name;
    String path;

    String package_name;
    String activity_name;
    String mime;

    Type(String type_name, String type_path) {
        name       = type_name;
        path       = type_path;

        if (path.startsWith("./#"))
            path = path.substring("./#".length());

        // Splits only on unescaped slashes, so "com.app/.Main" gives package "com.app" and
        // activity ".Main"; with no slash, activity_name stays null.
        String[] tokens = path.split("(?<!\\\\)(?:\\\\\\\\)*(\\/)");

        if (tokens.length > 1) {
            package_name = tokens[0];
            activity_name = tokens[1];
        }
        else
            package_name = path;

        mime = Utilities.ReadPreference(String.class, "layout_item_mime_" + name);
    }
}
