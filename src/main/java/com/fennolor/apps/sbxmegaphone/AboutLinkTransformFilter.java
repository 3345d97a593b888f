/*
 * A Linkify transform filter that ignores the match and the matched text and returns an empty
 * string as the URL for every link.
 */
package com.fennolor.apps.sbxmegaphone;

import android.text.util.Linkify;

import java.util.regex.Matcher;

class AboutLinkTransformFilter implements Linkify.TransformFilter {
    final AboutActivity activity;

    AboutLinkTransformFilter(AboutActivity parentActivity) {
        this.activity = parentActivity;
    }

    @Override
    public String transformUrl(Matcher match, String url) {
        return "";
    }
}
