/*
 * Two constants without fields, one for each tile set.
 */
package types;

/**
 * Map tile sets served under /tiles/<name>/: the base map and the piste overlay.
 */
public enum TileSource {
    osm_tiles,
    piste_tiles
}
