/*
 * Plays one of three raw sound clips for snapshot start, completion and failure. Each call creates
 * its own MediaPlayer, which releases itself in its completion listener, so overlapping calls play
 * independently.
 */
package com.ixsaza.leicaair.utils;

import android.content.Context;
import android.media.MediaPlayer;

import com.ixsaza.leicaair.R;

public class PlayMediaUtils {

    public static void startPlayMedia(Context context) {
        MediaPlayer player = MediaPlayer.create(context, R.raw.snapstart);
        player.start();
        // release once playback has finished
        player.setOnCompletionListener(mp -> mp.release());
    }

    public static void completePlayMedia(Context context){
        MediaPlayer player = MediaPlayer.create(context, R.raw.snapdone);
        player.start();
        player.setOnCompletionListener(mp -> mp.release());
    }

    public static void playFailMedia(Context context){
        MediaPlayer player = MediaPlayer.create(context, R.raw.snapfail);
        player.start();
        player.setOnCompletionListener(mp -> mp.release());
    }
}
