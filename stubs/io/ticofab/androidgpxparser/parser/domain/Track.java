// Stand-in for android-gpx-parser (io.ticofab.androidgpxparser.parser.domain.Track), which is not
// served: one trk of a GPX file.
package io.ticofab.androidgpxparser.parser.domain;

import java.util.List;

public class Track {
    private final List<TrackSegment> trackSegments;

    /** Made by GPXParser. */
    public Track(List<TrackSegment> trackSegments) {
        this.trackSegments = trackSegments;
    }

    public List<TrackSegment> getTrackSegments() {
        return trackSegments;
    }
}
