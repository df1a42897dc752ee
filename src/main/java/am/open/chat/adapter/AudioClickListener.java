package am.open.chat.adapter;

import am.open.chat.recorder.VoicePlayer;

import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.view.View;

/**
 * Click on a voice row: plays its file with the row's animation, or stops it when it is the one
 * playing. Only one voice plays at a time; the adapter remembers which.
 */
final class AudioClickListener implements View.OnClickListener, MediaPlayer.OnCompletionListener {
    private ChatMessageAdapter owner;
    private String key;
    private AnimationDrawable animation;

    AudioClickListener(ChatMessageAdapter owner, String key, AnimationDrawable animation) {
        this.owner = owner;
        this.key = key;
        this.animation = animation;
    }

    @Override
    public void onClick(View v) {
        // Read before stopPlaying clears playingKey; a click on the row that is playing only stops
        // it.
        boolean same = key.equals(owner.playingKey);
        stopPlaying();
        if (same) {
            return;
        }
        // One player per adapter, made on the first click.
        if (owner.voicePlayer == null) {
            owner.voicePlayer = new VoicePlayer();
        }
        owner.playingKey = key;
        owner.animation = animation;
        animation.start();
        try {
            // play stops any earlier file itself; this listener is told of the completion.
            owner.voicePlayer.play(key, this);
        } catch (Exception e) {
            e.printStackTrace();
            // A file that cannot be played resets the row and the adapter as if it had ended.
            stopPlaying();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        stopPlaying();
    }

    /**
     * Also puts the animation back on its first frame, and leaves the adapter with nothing
     * playing.
     */
    private void stopPlaying() {
        if (owner.voicePlayer != null) {
            owner.voicePlayer.stop();
        }
        if (owner.animation != null) {
            owner.animation.stop();
            owner.animation.selectDrawable(0);
        }
        owner.playingKey = null;
        owner.animation = null;
    }
}
