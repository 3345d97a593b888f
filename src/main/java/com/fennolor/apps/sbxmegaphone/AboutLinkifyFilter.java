/*
 * Linkify match filter tied to an AboutActivity; acceptMatch returns true, so every pattern match
 * Linkify finds is turned into a link.
 */
package com.fennolor.apps.sbxmegaphone;

import android.text.util.Linkify;

class AboutLinkifyFilter implements Linkify.MatchFilter {

    final AboutActivity activity;

    AboutLinkifyFilter(AboutActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean acceptMatch(CharSequence s, int start, int end) {
        // Accept every match
        return true;
    }
}
