/*
 * Listener bound to one AudioItem: it passes stream info with that item to
 * Radio264113.access$3100, and for an error flagged -3 or -1 it stores the HTML in lastBadHtml;
 * other flags are ignored.
 */
package com.dalroren.radio.al.alam;

final class Radio264113$15 implements StreamInfoTask.TrackListener {
    final Radio264113 this$0;
    final AudioItem item;

    Radio264113$15(Radio264113 paramRadio264113, AudioItem paramAudioItem) {
        this$0 = paramRadio264113;
        item = paramAudioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        Radio264113.access$3100(this$0, item, streamInfo);
    }

    @Override
    public final void onError(String html, int flag) {
        if (flag != -3 && flag != -1) {
            return;
        }
        this$0.lastBadHtml = html;
    }
}
