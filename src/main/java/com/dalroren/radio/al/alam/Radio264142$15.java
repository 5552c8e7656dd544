/*
 * Receives stream info for one AudioItem on behalf of a Radio264142 instance. A result is passed
 * to access$3100 with the item, and error codes -1 and -3 store the message in streamError.
 */
package com.dalroren.radio.al.alam;

final class Radio264142$15  implements StreamInfoLoader.Listener {

    final Radio264142 this$0;
    final AudioItem val$item;

    Radio264142$15(Radio264142 radio, AudioItem item) {
        this$0 = radio;
        val$item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo) {
        Radio264142.access$3100(this$0, val$item, streaminfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Any other code is ignored, so streamError keeps its previous value.
        switch (i) {
        case -1:
        case -3:
            this$0.streamError = s;
            return;

        default:
            return;
        }
    }
}
