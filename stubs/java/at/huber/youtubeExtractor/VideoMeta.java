// Stand-in for android-youtubeExtractor's video metadata (not served).
package at.huber.youtubeExtractor;

public class VideoMeta { }
