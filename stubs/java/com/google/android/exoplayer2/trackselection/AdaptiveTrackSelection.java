package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.BandwidthMeter;

/*
 * Stand-in of ExoPlayer r2.5's AdaptiveTrackSelection (ExoPlayer r2.5 is not served): only its
 * Factory, which the code builds; it keeps the bandwidth meter and selects nothing.
 */
public final class AdaptiveTrackSelection {

    private AdaptiveTrackSelection() {
    }

    public static final class Factory implements TrackSelection.Factory {

        private final BandwidthMeter bandwidthMeter;

        public Factory(BandwidthMeter bandwidthMeter) {
            this.bandwidthMeter = bandwidthMeter;
        }
    }
}
