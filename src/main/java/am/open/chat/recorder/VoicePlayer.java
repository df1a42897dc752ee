/*
 * Holds at most one MediaPlayer: play releases the previous one, then synchronously prepares and
 * starts the file, and stop releases it.
 */
package am.open.chat.recorder;

import android.media.MediaPlayer;

/**
 * Plays one recorded voice file at a time.
 */
public final class VoicePlayer {
    private MediaPlayer player;

    public void play(String path, MediaPlayer.OnCompletionListener listener) throws Exception {
        stop();
        player = new MediaPlayer();
        player.setOnCompletionListener(listener);
        player.setDataSource(path);
        player.prepare();
        player.start();
    }

    public void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
