/*
 * Static helpers that build add-on file paths by appending to AppUtils.getCacheDirectory(), which
 * must end with a separator because none is added. A further helper reads one value from manifest
 * bytes with java.util.Properties.
 */
package com.fennolor.logic.sbxapplogic;

import java.io.ByteArrayInputStream;
import java.util.Properties;

/**
 * Where the speaker's add-ons are saved, under the cache directory, and what their manifests say.
 * A manifest is text of key=value lines.
 */
class AddonFiles {
    static String getAddonManifestPath(int id, int version) {
        // Example: id 7 and version 2 give the cache directory plus addons/7_2.manifest; the
        // package path differs only in ending with .spa.
        return AppUtils.getCacheDirectory() + "addons/" + id + "_" + version + ".manifest";
    }

    static String getAddonPackagePath(int id, int version) {
        return AppUtils.getCacheDirectory() + "addons/" + id + "_" + version + ".spa";
    }

    static String getPackagePathForApp(String appId, String version) {
        // App packages sit in one folder per appId, with one file per version.
        return AppUtils.getCacheDirectory() + "addons/" + appId + "/" + version + ".spa";
    }

    /** @return the manifest's value for key, or null when there is no manifest or no such key */
    static String getManifestValue(byte[] manifest, String key) {
        if (manifest == null) {
            return null;
        }
        Properties properties = new Properties();
        try {
            // Properties.load reads the bytes as ISO-8859-1, and a load error returns null, just
            // as a missing key does.
            properties.load(new ByteArrayInputStream(manifest));
        } catch (Exception e) {
            return null;
        }
        return properties.getProperty(key);
    }
}
