// Stand-in for android-youtubeExtractor's stream file (not served).
package at.huber.youtubeExtractor;

public class YtFile {
    private String url;

    /**
     * Always null in this stub, since nothing sets url.
     */
    public String getUrl() { return url; }
}
