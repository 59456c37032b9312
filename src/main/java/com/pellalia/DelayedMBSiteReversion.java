/*
 * When the timer fires, sets MusicBrainz.MBSITE to MusicBrainz.MB1.
 */
package com.pellalia;

import java.util.TimerTask;

class DelayedMBSiteReversion extends TimerTask
{
    @Override
    public void run()
    {
        MusicBrainz.MBSITE = MusicBrainz.MB1;
    }
}
