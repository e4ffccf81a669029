/*
 * Enumerates three list layout choices: linear, grid and staggered grid.
 */
package com.meldevo.tool;

public enum LayoutManagerType {
    LINEAR_LAYOUT,
    GRID_LAYOUT,
    STAGGERED_GRID_LAYOUT
}
