// Stand-in for the Connect SDK (not served by any registry here): only the members that this project calls.
package com.connectsdk.core;

/**
 * What a TV is asked to play.
 */
public class MediaInfo {
    public final String url;
    public final String mimeType;
    public String title;
    public String description;
    public String icon;
    public SubtitleInfo subtitle;

    MediaInfo(String url, String mimeType) {
        this.url = url;
        this.mimeType = mimeType;
    }

    public static class Builder {
        private final MediaInfo info;

        public Builder(String url, String mimeType) {
            info = new MediaInfo(url, mimeType);
        }

        public Builder setTitle(String title) {
            info.title = title;
            return this;
        }

        public Builder setDescription(String description) {
            info.description = description;
            return this;
        }

        public Builder setIcon(String icon) {
            info.icon = icon;
            return this;
        }

        public Builder setSubtitleInfo(SubtitleInfo subtitle) {
            info.subtitle = subtitle;
            return this;
        }

        public MediaInfo build() {
            return info;
        }
    }
}
