// Stand-in for android-gpx-parser (io.ticofab.androidgpxparser.parser.domain.TrackSegment), which is
// not served: one trkseg of a track.
package io.ticofab.androidgpxparser.parser.domain;

import java.util.List;

public class TrackSegment {
    private final List<TrackPoint> trackPoints;

    /** Made by GPXParser. */
    public TrackSegment(List<TrackPoint> trackPoints) {
        this.trackPoints = trackPoints;
    }

    public List<TrackPoint> getTrackPoints() {
        return trackPoints;
    }
}
