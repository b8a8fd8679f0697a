// Stand-in for android-gpx-parser (io.ticofab.androidgpxparser.parser.GPXParser), which is not
// served: reads the tracks of a GPX file (trk / trkseg / trkpt with lat and lon) with Android's
// XmlPullParser. Waypoints, routes and point details are not read.
package io.ticofab.androidgpxparser.parser;

import android.util.Xml;

import io.ticofab.androidgpxparser.parser.domain.Gpx;
import io.ticofab.androidgpxparser.parser.domain.Track;
import io.ticofab.androidgpxparser.parser.domain.TrackPoint;
import io.ticofab.androidgpxparser.parser.domain.TrackSegment;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class GPXParser {

    public GPXParser() {
    }

    public Gpx parse(InputStream in) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            List<Track> tracks = new ArrayList<>();
            List<TrackSegment> segments = null;
            List<TrackPoint> points = null;
            // Any XML is accepted here and trk elements are collected wherever they appear, so a
            // document with no gpx root yields a Gpx with an empty track list; the library's
            // parser requires a gpx root element and throws XmlPullParserException otherwise.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String name = localName(parser.getName());
                    if (name.equals("trk")) {
                        segments = new ArrayList<>();
                    } else if (name.equals("trkseg") && segments != null) {
                        points = new ArrayList<>();
                    } else if (name.equals("trkpt") && points != null) {
                        points.add(new TrackPoint(number(parser.getAttributeValue(null, "lat")),
                                number(parser.getAttributeValue(null, "lon"))));
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    String name = localName(parser.getName());
                    if (name.equals("trkseg") && segments != null && points != null) {
                        segments.add(new TrackSegment(points));
                        points = null;
                    } else if (name.equals("trk") && segments != null) {
                        tracks.add(new Track(segments));
                        segments = null;
                    }
                }
            }
            return new Gpx(tracks);
        } finally {
            in.close();
        }
    }

    private static String localName(String name) {
        return name.substring(name.indexOf(':') + 1);
    }

    private static Double number(String value) {
        return value == null ? null : Double.valueOf(value.trim());
    }
}
