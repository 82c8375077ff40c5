package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;

import java.util.concurrent.CopyOnWriteArrayList;

/*
 * Stand-in of ExoPlayer r2.5's SimpleExoPlayer (ExoPlayer r2.5 is not served; decoding and
 * rendering are a device's). prepare reads the source through its DataSource on a thread of its
 * own: failure reports onPlayerError, success BUFFERING then READY. The duration is the source's
 * length at BYTES_PER_SECOND; the position follows SystemClock.uptimeMillis while playWhenReady
 * and READY, and ENDED comes at the duration. Listeners are told on the looper that created the
 * player: at once for the caller's own changes (as r2.5 does), through its Handler otherwise.
 */
public class SimpleExoPlayer implements ExoPlayer {

    // A source of n bytes plays for n * 1000 / BYTES_PER_SECOND milliseconds.
    public static final long BYTES_PER_SECOND = 16000;
    // The duration while no source is loaded (ExoPlayer's C.TIME_UNSET).
    private static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private final Handler handler;
    private final CopyOnWriteArrayList<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private long durationMs = TIME_UNSET;
    // The position was positionMs at the clock time positionTime.
    private long positionMs;
    private long positionTime;
    // Raised by prepare, stop and release, so a load that ends after them is dropped.
    private int generation;
    private boolean released;

    SimpleExoPlayer() {
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(Player.EventListener listener) {
        listeners.remove(listener);
    }

    public void prepare(final MediaSource mediaSource) {
        if (released) return;
        final int current = ++generation;
        durationMs = TIME_UNSET;
        moveTo(STATE_BUFFERING, 0);
        Thread loader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final long length = mediaSource.load();
                    post(current, new Runnable() {
                        @Override
                        public void run() {
                            durationMs = length * 1000 / BYTES_PER_SECOND;
                            for (Player.EventListener listener : listeners) {
                                listener.onTimelineChanged(new Timeline(), null);
                            }
                            moveTo(STATE_READY, Math.min(positionMs, durationMs));
                        }
                    });
                } catch (final Exception e) {
                    post(current, new Runnable() {
                        @Override
                        public void run() {
                            ExoPlaybackException error = new ExoPlaybackException(e);
                            for (Player.EventListener listener : listeners) {
                                listener.onPlayerError(error);
                            }
                            moveTo(STATE_IDLE, positionMs);
                        }
                    });
                }
            }
        }, "SimpleExoPlayer loader");
        loader.setDaemon(true);
        loader.start();
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (playWhenReady == this.playWhenReady) return;
        long position = position();
        this.playWhenReady = playWhenReady;
        moveTo(playbackState, position);
        notifyState();
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        return playbackState;
    }

    // A seek at the end plays on from the new position, as the source is still loaded.
    public void seekTo(long positionMs) {
        long position = Math.max(0, positionMs);
        if (durationMs != TIME_UNSET) position = Math.min(position, durationMs);
        moveTo(playbackState == STATE_ENDED ? STATE_READY : playbackState, position);
        for (Player.EventListener listener : listeners) {
            listener.onPositionDiscontinuity();
        }
    }

    public long getCurrentPosition() {
        return position();
    }

    public long getDuration() {
        return durationMs;
    }

    // The whole source is read before READY.
    public int getBufferedPercentage() {
        return playbackState == STATE_READY || playbackState == STATE_ENDED ? 100 : 0;
    }

    public void stop() {
        generation++;
        moveTo(STATE_IDLE, position());
    }

    // No listener is told anything after this, and prepare does nothing.
    public void release() {
        released = true;
        generation++;
        listeners.clear();
        handler.removeCallbacksAndMessages(null);
        playbackState = STATE_IDLE;
    }

    private long position() {
        long position = positionMs;
        if (playWhenReady && playbackState == STATE_READY) {
            position += SystemClock.uptimeMillis() - positionTime;
        }
        if (durationMs != TIME_UNSET && position > durationMs) position = durationMs;
        return position;
    }

    // Sets state and position, and plans the end while playing; the listeners hear of a new state.
    private void moveTo(int state, long position) {
        positionMs = position;
        positionTime = SystemClock.uptimeMillis();
        handler.removeCallbacks(endCheck);
        if (playWhenReady && state == STATE_READY) {
            handler.postDelayed(endCheck, durationMs - position);
        }
        if (state != playbackState) {
            playbackState = state;
            notifyState();
        }
    }

    private final Runnable endCheck = new Runnable() {
        @Override
        public void run() {
            if (playWhenReady && playbackState == STATE_READY) {
                long position = position();
                moveTo(position >= durationMs ? STATE_ENDED : STATE_READY, position);
            }
        }
    };

    private void notifyState() {
        for (Player.EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }

    // Runs r on the player's looper unless a later prepare, stop or release came first.
    private void post(final int current, final Runnable r) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (current == generation) r.run();
            }
        });
    }
}
