package net.pelmera.usearch;

/**
 * Build-time settings of the app, read from the application's meta-data in the manifest.
 */
public final class Settings {

    public static final String META_ENABLE_LOCAL_DATASTORE = "net.pelmera.usearch.ENABLE_LOCAL_DATASTORE";

    /**
     * This is false when the entry is missing or the meta-data cannot be read.
     */
    public static boolean getEnableLocalDatastore() {
        return UsearchApplication.getMetaData().getBoolean(META_ENABLE_LOCAL_DATASTORE, false);
    }
}
