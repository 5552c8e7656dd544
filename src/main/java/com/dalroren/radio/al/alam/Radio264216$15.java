/*
 * Metadata listener bound to one Radio264216 and AudioItem. It passes each metadata, with the
 * item, to Radio264216.access$3100, keeps the status string in lastBadHtml for codes -3 and -1,
 * and ignores other codes.
 */
package com.dalroren.radio.al.alam;

final class Radio264216$15
    implements MetadataReader.Listener
{
	
	Radio264216$15(Radio264216 radio264216, AudioItem audioitem)
    {
        radio = radio264216;
        item = audioitem;
    }

    @Override
    public final void onMetadata(Metadata metadata)
    {
        Radio264216.access$3100(radio, item, metadata);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        switch (i)
        {
        default:
            return;

        case -3: 
        case -1: 
            radio.lastBadHtml = s;
            break;
        }
    }

    final Radio264216 radio;
    final AudioItem item;
}
