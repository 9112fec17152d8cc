package net.pelmera.usearch.camera2.ics.app;

/**
 * Placeholders for photos that are still being loaded.
 */
public class PlaceholderManager {
    private static final String TAG = "PlaceholderManager";

    /**
     * A photo being loaded: its title, where it comes from and when it was taken.
     */
    public static class Session {
        private String mTitle;
        private String mPath;
        private long mTime;

        public Session(String title, String path, long time) {
            mTitle = title;
            mPath = path;
            mTime = time;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getPath() {
            return mPath;
        }

        public long getTime() {
            return mTime;
        }
    }
}
