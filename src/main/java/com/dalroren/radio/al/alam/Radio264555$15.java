/*
 * Relays the outcome of a stream-info lookup for one audio item back to the owning Radio264555
 * instance, keeping the error HTML only for response codes -3 and -1.
 */
package com.dalroren.radio.al.alam;

final class Radio264555$15 implements StreamInfoTask2.Callback {
    final Radio264555 this$0;
    final AudioItem val$a;

    Radio264555$15(Radio264555 paramRadio264555, AudioItem paramAudioItem) {
        this$0 = paramRadio264555;
        val$a = paramAudioItem;
    }

    @Override
    public final void onResult(TrackInfo2 info) {
        Radio264555.access$3100(this$0, val$a, info);
    }

    @Override
    public final void onError(String html, int responseCode) {
        if (responseCode != -3 && responseCode != -1) {
            return;
        }
        this$0.lastBadHtml = html;
    }
}
