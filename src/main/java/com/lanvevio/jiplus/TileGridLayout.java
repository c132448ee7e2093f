/*
 * Splits an area into a grid of cells, with margins and gaps scaled by density. When all items fit
 * on one page, it picks the column count that gives the largest cells. Otherwise it uses a full
 * page of fixed-size cells, placed at an offset so the selected item falls near the middle.
 * computeTileCount sizes a tile from the cell, and computeScale gives a limited ratio between an
 * area and a reference size.
 */
package com.lanvevio.jiplus;

/** Computes the tile grid for the available area, item count and density. */
final class TileGridLayout {
    static final int MIN_COLUMN_PX = 16;

    static final int MAX_COLUMNS = 36;

    static final int ROW_SCALE = 26;

    static final class GridSpec {
        final int columns;
        final int rows;
        final int cellWidth;
        final int cellHeight;
        final int tileSize;
        final int pageOffset;
        final int itemCount;
        final int gap;
        final int margin;

        GridSpec(int columns, int rows, int cellWidth, int cellHeight, int tileSize,
                int pageOffset, int itemCount, int gap, int margin) {
            this.columns = columns;
            this.rows = rows;
            this.cellWidth = cellWidth;
            this.cellHeight = cellHeight;
            this.tileSize = tileSize;
            this.pageOffset = pageOffset;
            this.itemCount = itemCount;
            this.gap = gap;
            this.margin = margin;
        }
    }

    static GridSpec createGridSpec(int width, int height, int itemCount, int page, float density) {
        int count = Math.max(0, itemCount);
        int margin = Math.max(1, Math.round(10 * density));
        int gap = Math.max(1, Math.round(8 * density));
        int baseTile = Math.round(140 * density);
        int baseHeight = Math.round(64 * density);
        int availableWidth = Math.max(1, width - margin * 2);
        int availableHeight = Math.max(1, height - margin * 2);
        int columns = Math.max(1, (availableWidth + gap) / (baseTile + gap));
        int rows = Math.max(1, (availableHeight + gap) / (baseHeight + gap));
        int pageSize = columns * rows;

        // With no items, a single cell fills the whole available area and the tile size is at its
        // minimum.
        if (count <= 0) {
            return new GridSpec(1, 1, availableWidth, availableHeight, MIN_COLUMN_PX, 0, 0, gap, margin);
        }
        if (count <= pageSize) {
            GridSpec best = null;
            // Each column count that fits the rows is tried. Example at density 1, area 360x200, 3
            // items: margin 10, gap 8, so the usable area is 340x180, giving 2 columns and 2 rows.
            // One column would need 3 rows and is skipped; two columns give 2 rows of 166x86
            // cells.
            for (int currentColumns = 1; currentColumns <= columns; currentColumns++) {
                int currentRows = (count + currentColumns - 1) / currentColumns;
                if (currentRows <= rows) {
                    int currentWidth = Math.max(1,
                            (availableWidth - gap * (currentColumns - 1)) / currentColumns);
                    int currentHeight = Math.max(1,
                            (availableHeight - gap * (currentRows - 1)) / currentRows);
                    int currentTile = computeTileCount(currentWidth, currentHeight, density);
                    // Larger cell area wins, then a larger tile size. Equal results keep the
                    // earlier, narrower layout. The areas are compared as long values so the
                    // products cannot overflow.
                    if (best == null
                            || (long) currentWidth * currentHeight
                            > (long) best.cellWidth * best.cellHeight
                            || ((long) currentWidth * currentHeight
                            == (long) best.cellWidth * best.cellHeight
                            && currentTile > best.tileSize)) {
                        best = new GridSpec(currentColumns, currentRows, currentWidth,
                                currentHeight, currentTile, 0, count, gap, margin);
                    }
                }
            }
            if (best != null) {
                return best;
            }
        }

        // Items beyond one page are shown a page at a time. For example, with 10 items, a page of
        // 4 and item 9 selected, the offset is 9 - 2 = 7, clamped to 6, so items 6 to 9 are shown.
        int cellWidth = Math.max(1, (availableWidth - gap * (columns - 1)) / columns);
        int cellHeight = Math.max(1, (availableHeight - gap * (rows - 1)) / rows);
        int pageOffset = computeOffset(count, pageSize, page);
        return new GridSpec(columns, rows, cellWidth, cellHeight,
                computeTileCount(cellWidth, cellHeight, density), pageOffset,
                Math.min(pageSize, count - pageOffset), gap, margin);
    }

    /**
     * The result is always between 16 and 36. The height limit is the cell height in dp times
     * 0.42, and the scale is measured against a 160x64 dp cell. For a 166x86 cell at density 1:
     * the limit is 36, the scale is min(1.0375, 1.34) times 26, which rounds to 27, so the result
     * is 27.
     */
    static int computeTileCount(int cellWidth, int cellHeight, float density) {
        int wide = Math.min(MAX_COLUMNS, Math.max(MIN_COLUMN_PX,
                Math.round(cellHeight / density * 0.42f)));
        float normalScale = Math.min(cellWidth / (160f * Math.max(0.1f, density)),
                cellHeight / (64f * Math.max(0.1f, density)));
        return Math.min(wide, Math.round(Math.max(16f, normalScale * ROW_SCALE)));
    }

    /**
     * The size ratio is kept between 0.75 and 1.6. Reference sizes below 1 are raised to 1 so the
     * division cannot be by zero.
     */
    static float computeScale(int width, int height, int referenceWidth, int referenceHeight) {
        return Math.min(1.6f, Math.max(0.75f,
                Math.min((float) width / Math.max(1, referenceWidth),
                        (float) height / Math.max(1, referenceHeight))));
    }

    static int computeOffset(int count, int pageSize, int selected) {
        if (count <= pageSize) {
            return 0;
        }
        int focused = BasisPointMath.clamp(selected, 0, count - 1);
        return BasisPointMath.clamp(focused - pageSize / 2, 0, count - pageSize);
    }
}
