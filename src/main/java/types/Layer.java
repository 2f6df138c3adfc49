/*
 * Each constant bundles a request key, a display title, a frame count and a legend prefix. Region
 * builds one frame array per layer, sized by the count, and skips none both there and when
 * loading.
 */
package types;

/**
 * Forecast layers of the weather map. The key names the layer in the region frame requests and in
 * Region.getFrames(); the legend drawable is the prefix followed by the units name.
 */
public enum Layer {

    /**
     * Its prefix is a complete drawable name on its own, unlike the others, which end in an
     * underscore.
     */
    none("none", "None", 24, "legend"),
    snow("snow", "Snow", 24, "legend_snow_"),
    cloud("cloud", "Cloud", 24, "legend_cloud_"),
    /**
     * The only layer with 8 frames, so Region gives it 8 slots and ignores server indexes from 8
     * up.
     */
    accum("accum", "Accumulation", 8, "legend_accum_"),
    temp("temp", "Temperature", 24, "legend_temp_"),
    wind("wind", "Wind", 24, "legend_wind_");

    private final String key;
    private final String title;
    private final int frameCount;
    private final String legendPrefix;

    Layer(String key, String title, int frameCount, String legendPrefix) {
        this.key = key;
        this.title = title;
        this.frameCount = frameCount;
        this.legendPrefix = legendPrefix;
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public int getFrameCount() {
        return frameCount;
    }

    public String getLegendPrefix() {
        return legendPrefix;
    }
}
