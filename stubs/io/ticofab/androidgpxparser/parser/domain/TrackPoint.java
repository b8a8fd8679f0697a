// Stand-in for android-gpx-parser (io.ticofab.androidgpxparser.parser.domain.TrackPoint), which is
// not served: one trkpt of a segment; a missing coordinate is null.
package io.ticofab.androidgpxparser.parser.domain;

public class TrackPoint {
    private final Double latitude;
    private final Double longitude;

    /** Made by GPXParser. */
    public TrackPoint(Double latitude, Double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }
}
