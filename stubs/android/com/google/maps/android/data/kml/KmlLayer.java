/*
 * Stand-in for android-maps-utils' KmlLayer (com.google.maps.android.data.kml). It reads the KML
 * for real: Document and Folder containers with their text properties, Placemarks with a Point,
 * LineString or Polygon (outer boundary), and GroundOverlays with a LatLonBox. A placemark with
 * any other geometry, or an overlay without a box, is left out. Styles are not read and overlay
 * images not fetched. addLayerToMap puts markers, polylines, polygons and ground overlays on the
 * stand-in map.
 */
package com.google.maps.android.data.kml;

import android.content.Context;
import android.util.Xml;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.data.Geometry;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KmlLayer {

    private final GoogleMap map;
    /** What lies directly in the kml element: its containers, placemarks and ground overlays. */
    private final KmlContainer top = new KmlContainer();
    private final List<Object> shapes = new ArrayList<>();
    private boolean onMap = false;

    public KmlLayer(GoogleMap map, InputStream stream, Context context)
            throws XmlPullParserException, IOException {
        // The context argument is ignored here, unlike in the library's layer, which hands it to
        // its renderer.
        this.map = map;
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(stream, null);
        parser.nextTag();
        readContainer(parser, top);
    }

    public void addLayerToMap() throws IOException, XmlPullParserException {
        addContainer(top);
        onMap = true;
    }

    public boolean isLayerOnMap() {
        return onMap;
    }

    public void removeLayerFromMap() {
        for (Object shape : shapes) {
            if (shape instanceof Marker) {
                ((Marker) shape).remove();
            } else if (shape instanceof Polyline) {
                ((Polyline) shape).remove();
            } else if (shape instanceof Polygon) {
                ((Polygon) shape).remove();
            } else {
                ((GroundOverlay) shape).remove();
            }
        }
        shapes.clear();
        onMap = false;
    }

    public boolean hasContainers() {
        return !top.containers.isEmpty();
    }

    public Iterable<KmlContainer> getContainers() {
        return top.containers;
    }

    public Iterable<KmlPlacemark> getPlacemarks() {
        return top.placemarks;
    }

    public Iterable<KmlGroundOverlay> getGroundOverlays() {
        return top.groundOverlays;
    }

    private void addContainer(KmlContainer container) {
        for (KmlPlacemark placemark : container.placemarks) {
            shapes.add(addGeometry(placemark));
        }
        for (KmlGroundOverlay overlay : container.groundOverlays) {
            shapes.add(map.addGroundOverlay(new GroundOverlayOptions().positionFromBounds(overlay.getLatLngBox())));
        }
        for (KmlContainer child : container.containers) {
            addContainer(child);
        }
    }

    private Object addGeometry(KmlPlacemark placemark) {
        Geometry<?> geometry = placemark.getGeometry();
        if (geometry instanceof KmlPoint) {
            return map.addMarker(new MarkerOptions().position(((KmlPoint) geometry).getGeometryObject())
                    .title(placemark.name).snippet(placemark.description));
        }
        if (geometry instanceof KmlLineString) {
            PolylineOptions options = new PolylineOptions();
            for (LatLng point : ((KmlLineString) geometry).getGeometryObject()) {
                options.add(point);
            }
            return map.addPolyline(options);
        }
        List<LatLng> outline = ((KmlPolygon) geometry).getOuterBoundaryCoordinates();
        return map.addPolygon(new PolygonOptions().add(outline.toArray(new LatLng[0])));
    }

    /** Reads the children of the element the parser is on into the container. */
    private static void readContainer(XmlPullParser parser, KmlContainer container)
            throws XmlPullParserException, IOException {
        int depth = parser.getDepth();
        while (nextChild(parser, depth)) {
            String name = localName(parser);
            if (name.equals("Document") || name.equals("Folder")) {
                KmlContainer child = new KmlContainer();
                readContainer(parser, child);
                container.containers.add(child);
            } else if (name.equals("Placemark")) {
                KmlPlacemark placemark = readPlacemark(parser);
                // The library's parser keeps a placemark that has no geometry, with getGeometry()
                // giving null; here it is dropped, as is one whose Point has no coordinates.
                if (placemark.getGeometry() != null) {
                    container.placemarks.add(placemark);
                }
            } else if (name.equals("GroundOverlay")) {
                LatLngBounds box = readLatLonBox(parser);
                if (box != null) {
                    container.groundOverlays.add(new KmlGroundOverlay(box));
                }
            } else {
                String text = readText(parser);
                if (text != null) {
                    // The library's parser keeps only a fixed set of container properties, such as
                    // name and description; here every child element that holds only text becomes
                    // one.
                    container.properties.put(name, text);
                }
            }
        }
    }

    private static KmlPlacemark readPlacemark(XmlPullParser parser) throws XmlPullParserException, IOException {
        Geometry<?> geometry = null;
        Map<String, String> texts = new HashMap<>();
        int depth = parser.getDepth();
        while (nextChild(parser, depth)) {
            String name = localName(parser);
            if (name.equals("Point")) {
                List<LatLng> points = readCoordinates(parser);
                geometry = points.isEmpty() ? null : new KmlPoint(points.get(0));
            } else if (name.equals("LineString")) {
                geometry = new KmlLineString(readCoordinates(parser));
            } else if (name.equals("Polygon")) {
                geometry = new KmlPolygon(readOuterBoundary(parser));
            } else {
                texts.put(name, readText(parser));
            }
        }
        return new KmlPlacemark(geometry, texts.get("name"), texts.get("description"));
    }

    private static List<LatLng> readOuterBoundary(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<LatLng> outline = new ArrayList<>();
        int depth = parser.getDepth();
        while (nextChild(parser, depth)) {
            if (localName(parser).equals("outerBoundaryIs")) {
                outline = readCoordinates(parser);
            }
        }
        return outline;
    }

    /** The points of the coordinates element inside the current one, looking into a LinearRing. */
    private static List<LatLng> readCoordinates(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<LatLng> points = new ArrayList<>();
        int depth = parser.getDepth();
        while (nextChild(parser, depth)) {
            String name = localName(parser);
            if (name.equals("coordinates")) {
                points.addAll(parseCoordinates(readText(parser)));
            } else if (name.equals("LinearRing")) {
                points.addAll(readCoordinates(parser));
            }
        }
        return points;
    }

    private static double parseDegrees(String text) throws XmlPullParserException {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            throw new XmlPullParserException("Bad KML LatLonBox value: " + text);
        }
    }

    /** Tuples "longitude,latitude[,altitude]" apart by white space. */
    private static List<LatLng> parseCoordinates(String text) throws XmlPullParserException {
        List<LatLng> points = new ArrayList<>();
        if (text == null || text.isEmpty()) {
            return points;
        }
        for (String tuple : text.split("\\s+")) {
            String[] values = tuple.split(",");
            try {
                points.add(new LatLng(Double.parseDouble(values[1]), Double.parseDouble(values[0])));
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                throw new XmlPullParserException("Bad KML coordinates: " + tuple);
            }
        }
        return points;
    }

    /** The LatLonBox of a GroundOverlay, or null when it has none. */
    private static LatLngBounds readLatLonBox(XmlPullParser parser) throws XmlPullParserException, IOException {
        LatLngBounds box = null;
        int depth = parser.getDepth();
        while (nextChild(parser, depth)) {
            if (localName(parser).equals("LatLonBox")) {
                Map<String, String> edges = new HashMap<>();
                int boxDepth = parser.getDepth();
                while (nextChild(parser, boxDepth)) {
                    edges.put(localName(parser), readText(parser));
                }
                if (edges.get("north") != null && edges.get("south") != null
                        && edges.get("east") != null && edges.get("west") != null) {
                    box = new LatLngBounds(new LatLng(parseDegrees(edges.get("south")), parseDegrees(edges.get("west"))),
                            new LatLng(parseDegrees(edges.get("north")), parseDegrees(edges.get("east"))));
                }
            }
        }
        return box;
    }

    /**
     * Moves to the next child element of the element at depth, skipping deeper ones; false once
     * that element ends.
     */
    private static boolean nextChild(XmlPullParser parser, int depth) throws XmlPullParserException, IOException {
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("KML ends inside an element");
            }
            if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                return false;
            }
            if (event == XmlPullParser.START_TAG && parser.getDepth() == depth + 1) {
                return true;
            }
        }
    }

    /** The trimmed text of the current element, or null when it holds elements; reads past its end. */
    private static String readText(XmlPullParser parser) throws XmlPullParserException, IOException {
        int depth = parser.getDepth();
        StringBuilder text = new StringBuilder();
        boolean plain = true;
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("KML ends inside an element");
            }
            if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                return plain ? text.toString().trim() : null;
            }
            if (event == XmlPullParser.START_TAG) {
                plain = false;
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            }
        }
    }

    /** The element's name without a namespace prefix. */
    private static String localName(XmlPullParser parser) {
        String name = parser.getName();
        return name.substring(name.indexOf(':') + 1);
    }
}
