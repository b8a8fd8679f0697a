// Stand-in for android-gpx-parser (io.ticofab.androidgpxparser.parser.domain.Gpx), which is not
// served: a parsed GPX file.
package io.ticofab.androidgpxparser.parser.domain;

import java.util.List;

public class Gpx {
    private final List<Track> tracks;

    /** Made by GPXParser. */
    public Gpx(List<Track> tracks) {
        this.tracks = tracks;
    }

    public List<Track> getTracks() {
        return tracks;
    }
}
