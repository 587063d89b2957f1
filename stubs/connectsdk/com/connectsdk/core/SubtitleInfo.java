// Stand-in for the Connect SDK (not served by any registry here): only the members that this project calls.
package com.connectsdk.core;

/**
 * A subtitle track that a TV loads from its URL.
 */
public class SubtitleInfo {
    public final String url;

    public SubtitleInfo(String url) {
        this.url = url;
    }
}
