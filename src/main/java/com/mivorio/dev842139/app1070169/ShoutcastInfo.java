package com.mivorio.dev842139.app1070169;

/**
 * A Shoutcast server's status line (its 7.html page): current listeners, stream status, peak
 * listeners, maximum listeners, unique listeners, bitrate and the song title. none() is the one
 * shared "no data" value and is compared by identity.
 */
public class ShoutcastInfo {

    private static final ShoutcastInfo NONE = new ShoutcastInfo();

    public int currentListeners;
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String streamName = "";

    public static ShoutcastInfo none() {
        return NONE;
    }

    /**
     * Parses the text inside the page's body: seven comma-separated fields, the first six whole
     * numbers; the song title is the rest and may itself hold commas. Returns null when the text
     * does not have that form.
     */
    static ShoutcastInfo parse(String line) {
        if (line == null) {
            return null;
        }
        String[] fields = line.trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        }
        catch (NumberFormatException e) {
            return null;
        }
        info.streamName = fields[6].trim();
        return info;
    }

    public String getStreamName() {
        return streamName;
    }
}
