// Stand-in for the what3words wrapper's com.what3words.javawrapper.request.ConvertTo3WARequest (an
// address service): a small replacement that computes the address from the coordinates. The world is
// cut into cells of about 3 m by 3 m; a cell's row and column give a 21-bit code, mixed one-to-one and
// split into three words of the list below. The same point always gives the same words, and cells
// less than about 3 km apart never share them. The word list is English only.
package com.what3words.javawrapper.request;

import com.what3words.javawrapper.response.ConvertTo3WA;

public class ConvertTo3WARequest {

    /** Degrees of latitude in 3 m. */
    private static final double CELL_DEGREES = 3.0 / 111320.0;
    private static final int CODE_MASK = (1 << 21) - 1;

    private static final String[] WORDS = {
            "apple", "arrow", "badge", "baker", "beach", "berry", "blade", "bloom",
            "board", "brave", "brick", "bridge", "brook", "brush", "cabin", "camel",
            "candle", "canyon", "carbon", "cargo", "cedar", "chalk", "cherry", "cliff",
            "cloud", "clover", "cobalt", "comet", "copper", "coral", "cotton", "crane",
            "creek", "crown", "daisy", "delta", "desert", "dock", "dune", "eagle",
            "ember", "falcon", "fern", "field", "flame", "flint", "forest", "fossil",
            "frost", "garden", "glacier", "globe", "granite", "grape", "gravel", "harbor",
            "hazel", "hollow", "honey", "island", "ivory", "jacket", "jasmine", "jungle",
            "kettle", "lagoon", "lantern", "lemon", "lilac", "linen", "lotus", "magnet",
            "maple", "marble", "meadow", "melon", "mirror", "moss", "needle", "nectar",
            "oak", "ocean", "olive", "onyx", "orbit", "otter", "paddle", "panda",
            "pebble", "pepper", "pine", "planet", "plum", "pocket", "pony", "prairie",
            "quartz", "quill", "rabbit", "raven", "reef", "ribbon", "river", "robin",
            "saddle", "salmon", "shadow", "shell", "silver", "slope", "spruce", "stone",
            "storm", "summit", "swan", "thistle", "thunder", "tiger", "timber", "tulip",
            "valley", "velvet", "violet", "walnut", "willow", "window", "winter", "wolf"
    };

    /** The three words of the cell that holds the point. */
    static String words(double lat, double lng) {
        long row = (long) Math.floor((lat + 90.0) / CELL_DEGREES);
        // Columns are 3 m wide at the row's own latitude.
        double rowLat = (row + 0.5) * CELL_DEGREES - 90.0;
        double columnDegrees = CELL_DEGREES / Math.max(Math.cos(Math.toRadians(rowLat)), 1e-6);
        long column = (long) Math.floor((lng + 180.0) / columnDegrees);
        // 10 bits of the row and 11 of the column: cells closer than 1024 rows and 2048 columns
        // differ here. Each step below is one-to-one on 21 bits, so they still differ after it.
        int code = (int) (((row & 0x3FF) << 11) | (column & 0x7FF));
        code ^= code >>> 10;
        code = (code * 0x9E3779B1) & CODE_MASK;
        code ^= code >>> 11;
        return WORDS[code >>> 14] + "." + WORDS[(code >>> 7) & 0x7F] + "." + WORDS[code & 0x7F];
    }

    public static class Builder {

        private final String apiKey;
        private final Coordinates coordinates;
        private String language = "en";

        public Builder(String apiKey, Coordinates coordinates) {
            this.apiKey = apiKey;
            this.coordinates = coordinates;
        }

        public Builder language(String language) {
            this.language = language;
            return this;
        }

        /** Without a key, or in a language other than English, the answer has no words. */
        public ConvertTo3WA execute() {
            // Any non-empty key is accepted here, whereas the what3words service rejects keys it
            // does not know and answers in many languages, not English only.
            if (apiKey == null || apiKey.isEmpty() || !"en".equals(language)) {
                return new ConvertTo3WA(null);
            }
            // The words come from this small list, so they do not match the what3words address of
            // the same point.
            return new ConvertTo3WA(words(coordinates.getLat(), coordinates.getLng()));
        }
    }
}
