/*
 * Decodes a QR symbol from an 8-bit grayscale buffer and returns its text only when the text
 * starts with one of the accepted share prefixes and ShareChecker.parseShare completes without
 * throwing. decode binarizes the image twice, first with one Otsu threshold and then with a
 * local-mean threshold, and searches each binarized copy on its own. findFinderPatterns and
 * checkVerticalPattern locate the corner finders, and decodeSymbol tries candidate triples with
 * several version guesses and sampling modes. sampleMatrix maps modules to pixels, and
 * decodeMatrix reads the format bits, de-interleaves and corrects the Reed-Solomon blocks, and
 * parses one byte-mode segment. The GF(256) tables are static and filled once; the binarized grid
 * is the only per-instance state.
 */
package com.lanvevio.jiplus;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Instances are created only by decode, one per thresholding mode, and are not changed after
 * construction.
 */
final class QrCodeDecoder {
    /**
     * Upper bound on both image sides, checked in decode; the lower bound of 21 there matches the
     * side of a version 1 symbol in modules.
     */
    private static final int MAX_QR_DIMENSION = 2048;
    /**
     * Sized 512 so gfMultiply can index with logTable[a] + logTable[b], at most 254 + 254 = 508,
     * without a modulo.
     */
    private static final int[] expTable = new int[512];
    /**
     * logTable[0] is never a real logarithm; gfMultiply and gfDivide handle zero before looking it
     * up.
     */
    private static final int[] logTable = new int[256];

    // GF(256) exponent and log tables for the QR generator polynomial 0x11D
    static {
        // Starts at alpha^0 = 1 and doubles each step, reducing whenever the value passes 8 bits;
        // 128 * 2 = 256 becomes 256 ^ 0x11D = 29, so expTable[8] is 29.
        int x = 1;
        for (int i = 0; i < 255; i++) {
            expTable[i] = x;
            logTable[x] = i;
            x <<= 1;
            if (x > 255) x ^= 0x11D;
        }
        // The second copy lets indexes 255 to 511 wrap back to the same powers, since alpha^255 =
        // 1.
        for (int i = 255; i < 512; i++) expTable[i] = expTable[i - 255];
    }

    private final int width;
    private final int height;
    /**
     * Row-major, indexed by y * width + x, with true meaning a dark pixel.
     */
    private final boolean[] binarized;

    private QrCodeDecoder(byte[] luminance, int width, int height, boolean adaptive) {
        this.width = width;
        this.height = height;
        binarized = new boolean[width * height];
        // Computed in both modes but only used when adaptive is false.
        int globalThreshold = otsuThreshold(luminance, binarized.length);
        long[] integral = null;
        // The integral image has a leading row and column of zeros, so rows hold width + 1 entries
        // and lookups at left = 0 or top = 0 need no special case.
        int stride = width + 1;
        if (adaptive) {
            integral = new long[(height + 1) * stride];
            for (int y = 0; y < height; y++) {
                long rowSum = 0;
                for (int x = 0; x < width; x++) {
                    rowSum += luminance[y * width + x] & 0xFF;
                    // Entry (y+1, x+1) is the sum of all pixels in rows 0..y and columns 0..x: the
                    // entry above plus the running sum of the current row.
                    integral[(y + 1) * stride + x + 1] = integral[y * stride + x + 1] + rowSum;
                }
            }
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int threshold = globalThreshold;
                if (adaptive) {
                    // The window half-size is 12 pixels or a thirty-second of the shorter side,
                    // whichever is larger; a 1024x768 image gets 768 / 32 = 24.
                    int radius = Math.max(12, Math.min(width, height) / 32);
                    int left = Math.max(0, x - radius);
                    // right and bottom are exclusive and all bounds are clamped, so windows shrink
                    // near the edges and the mean covers fewer pixels.
                    int right = Math.min(width, x + radius + 1);
                    int top = Math.max(0, y - radius);
                    int bottom = Math.min(height, y + radius + 1);
                    // Rectangle sum from four integral corners: the bottom-right total minus the
                    // strips above and to the left, plus the top-left block subtracted twice.
                    long sum = integral[bottom * stride + right] - integral[top * stride + right] - integral[bottom * stride + left] + integral[top * stride + left];
                    // A pixel must be at least 7 levels below its local mean to count as dark, so
                    // in a flat area with mean 200 the 200-valued pixels stay light instead of
                    // splitting on noise.
                    threshold = (int) (sum / ((right - left) * (bottom - top))) - 7;
                }
                int index = y * width + x;
                binarized[index] = (luminance[index] & 0xFF) <= threshold;
            }
        }
    }

    /**
     * Coordinates outside the image read as light, so scans and samples that run past an edge need
     * no separate bounds checks.
     */
    private boolean isBlack(int x, int y) {
        return x >= 0 && y >= 0 && x < width && y < height && binarized[y * width + x];
    }

    /**
     * Returns the first text that passes the share checks, or null when nothing decodes or the
     * thread is interrupted. With at most 12 candidates there are at most 220 triples, each tried
     * with up to 5 versions, 2 sampling modes and 2 orientations.
     */
    private String decodeSymbol() {
        List<FinderPattern> candidates = findFinderPatterns();
        for (int i = 0; i < candidates.size(); i++) {
            for (int j = i + 1; j < candidates.size(); j++) {
                for (int k = j + 1; k < candidates.size(); k++) {
                    // Checked once per triple so a caller can cancel a long search; the interrupt
                    // flag is left set.
                    if (Thread.currentThread().isInterrupted()) return null;
                    FinderPattern a = candidates.get(i);
                    FinderPattern b = candidates.get(j);
                    FinderPattern c = candidates.get(k);
                    FinderPattern topLeft;
                    FinderPattern topRight;
                    FinderPattern bottomLeft;
                    double ab = distance(a, b);
                    double ac = distance(a, c);
                    double bc = distance(b, c);
                    // The corner opposite the longest side is the top-left finder
                    if (ab > ac && ab > bc) {
                        topLeft = c;
                        topRight = b;
                        bottomLeft = a;
                    } else if (ac > ab && ac > bc) {
                        topLeft = b;
                        topRight = a;
                        bottomLeft = c;
                    } else {
                        // When bc is the longest side, or no side is strictly longest, a is taken
                        // as the corner.
                        topLeft = a;
                        topRight = b;
                        bottomLeft = c;
                    }
                    // z component of the cross product of the two edges; with y growing downward,
                    // a top-right to the right and a bottom-left below give a positive value, so a
                    // negative one means the outer finders were assigned the wrong way round.
                    double cross = (topRight.x - topLeft.x) * (bottomLeft.y - topLeft.y) - (topRight.y - topLeft.y) * (bottomLeft.x - topLeft.x);
                    if (cross < 0) {
                        FinderPattern swap = topRight;
                        topRight = bottomLeft;
                        bottomLeft = swap;
                    }
                    double top = distance(topLeft, topRight);
                    double side = distance(topLeft, bottomLeft);
                    double modulePixels = topLeft.moduleSize;
                    // Finder centers sit size - 7 modules apart, 14 for the smallest symbol, so
                    // edges shorter than 12 modules of the top-left finder are rejected.
                    if (top < modulePixels * 12 || side < modulePixels * 12) continue;
                    double ratio = top / side;
                    if (ratio < 0.45 || ratio > 2.2) continue;
                    double vx1 = topRight.x - topLeft.x;
                    double vy1 = topRight.y - topLeft.y;
                    double vx2 = bottomLeft.x - topLeft.x;
                    double vy2 = bottomLeft.y - topLeft.y;
                    // The normalized dot product is the cosine of the corner angle; a magnitude
                    // above 0.45 means the angle lies outside roughly 63 to 117 degrees.
                    if (Math.abs((vx1 * vx2 + vy1 * vy2) / (top * side)) > 0.45) continue;
                    // Each edge divided by the mean module size of its two finders gives size - 7
                    // modules; adding 7 gives the side and (side - 17) / 4 the version. Edges of
                    // 260 pixels at 10 pixels per module give 26 + 7 = 33, so version 4.
                    int estimatedVersion = (int) Math.round((((top / ((topLeft.moduleSize + topRight.moduleSize) / 2.0)) + (side / ((topLeft.moduleSize + bottomLeft.moduleSize) / 2.0))) / 2.0 + 7 - 17) / 4.0);
                    // Tries the estimate first, then its neighbors in order of distance, since
                    // edge lengths and module sizes are measured with error.
                    int[] versionCandidates = new int[]{estimatedVersion, estimatedVersion - 1, estimatedVersion + 1, estimatedVersion - 2, estimatedVersion + 2};
                    for (int version : versionCandidates) {
                        if (version < 1 || version > 40) continue;
                        // Here the flag selects affine sampling first and perspective sampling
                        // second; it is unrelated to the constructor's thresholding flag.
                        for (boolean adaptive : new boolean[]{false, true}) {
                            // The mirror pass swaps the two outer finders, so the grid is read
                            // transposed.
                            for (boolean mirror : new boolean[]{false, true}) {
                                FinderPattern pivot = mirror ? bottomLeft : topRight;
                                FinderPattern axis = mirror ? topRight : bottomLeft;
                                try {
                                    // decodeMatrix throws for any unreadable grid, and the catch
                                    // below turns that into trying the next combination.
                                    String text = decodeMatrix(sampleMatrix(topLeft, pivot, axis, version, adaptive), version);
                                    if (text.startsWith("jiplus://share/v1/") || text.startsWith("SX1.") || text.trim().startsWith("{\"kind\":\"startx-function-share\"")) {
                                        // Serves only as validation: if it throws, the text is
                                        // dropped and the search continues.
                                        ShareChecker.parseShare(text);
                                        return text;
                                    }
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns a size x size grid of module colors, sampling one pixel per module at the floor of
     * its mapped position.
     */
    private boolean[][] sampleMatrix(FinderPattern topLeft, FinderPattern topRight, FinderPattern bottomLeft, int version, boolean perspective) {
        int size = 17 + 4 * version;
        // Perspective needs the bottom-right alignment pattern, which version 1 lacks, so a
        // perspective request for version 1 or a failed alignment search throws and ends that
        // attempt.
        double[] transform = perspective && version > 1 ? computePerspectiveTransform(topLeft, topRight, bottomLeft, size) : null;
        if (perspective && transform == null) throw new IllegalArgumentException();
        boolean[][] matrix = new boolean[size][size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // Finder centers lie at modules 3 and size - 4, so u and v are 0 at the top-left
                // center and 1 at the other two; in a 21-module grid x = 17 gives (17 - 3) / 14 =
                // 1.
                double u = (x - 3.0) / (size - 7.0);
                double v = (y - 3.0) / (size - 7.0);
                double imageX = topLeft.x + u * (topRight.x - topLeft.x) + v * (bottomLeft.x - topLeft.x);
                double imageY = topLeft.y + u * (topRight.y - topLeft.y) + v * (bottomLeft.y - topLeft.y);
                if (transform != null) {
                    // Projective mapping with the solved coefficients h0 to h7 and the ninth fixed
                    // at 1; it replaces the affine point computed above.
                    double denom = transform[6] * x + transform[7] * y + 1;
                    imageX = (transform[0] * x + transform[1] * y + transform[2]) / denom;
                    imageY = (transform[3] * x + transform[4] * y + transform[5]) / denom;
                }
                matrix[y][x] = isBlack((int) Math.floor(imageX), (int) Math.floor(imageY));
            }
        }
        return matrix;
    }

    // Locates the alignment pattern near the bottom-right corner and solves the homography from four point pairs
    private double[] computePerspectiveTransform(FinderPattern topLeft, FinderPattern topRight, FinderPattern bottomLeft, int size) {
        // One module step along the top edge (dx, dy) and along the left edge (ex, ey), since the
        // finder centers are size - 7 modules apart.
        double dx = (topRight.x - topLeft.x) / (size - 7.0);
        double dy = (topRight.y - topLeft.y) / (size - 7.0);
        double ex = (bottomLeft.x - topLeft.x) / (size - 7.0);
        double ey = (bottomLeft.y - topLeft.y) / (size - 7.0);
        // Predicted alignment center at module (size - 7, size - 7): the top-left center at module
        // 3 plus size - 10 steps along both edges.
        double originX = topLeft.x + (dx + ex) * (size - 10);
        double originY = topLeft.y + (dy + ey) * (size - 10);
        double modulePixels = (Math.hypot(dx, dy) + Math.hypot(ex, ey)) / 2.0;
        // Searches within 9 modules of the prediction, in steps of about a third of a module.
        int searchRadius = (int) (modulePixels * 9);
        int step = Math.max(1, (int) (modulePixels / 3.0));
        double bestScore = Double.MAX_VALUE;
        double bestX = 0;
        double bestY = 0;
        for (int oy = -searchRadius; oy <= searchRadius; oy += step) {
            for (int ox = -searchRadius; ox <= searchRadius; ox += step) {
                double px = originX + ox;
                double py = originY + oy;
                int errors = 0;
                // Compares a 5x5 module patch with the alignment shape: dark center, light ring at
                // distance 1, dark outer ring.
                for (int alignY = -2; alignY <= 2; alignY++) {
                    for (int alignX = -2; alignX <= 2; alignX++) {
                        boolean actual = isBlack((int) (px + alignX * dx + alignY * ex), (int) (py + alignX * dy + alignY * ey));
                        boolean expected = Math.max(Math.abs(alignX), Math.abs(alignY)) != 1;
                        if (actual != expected) errors++;
                    }
                }
                if (errors > 2) continue;
                // Errors dominate the score; among equal error counts, the position closest to the
                // prediction in modules wins.
                double score = errors * 1000 + Math.hypot(ox, oy) / modulePixels;
                if (score < bestScore) {
                    bestScore = score;
                    bestX = px;
                    bestY = py;
                }
            }
        }
        if (bestScore == Double.MAX_VALUE) return null;
        double[][] source = {{3, 3}, {size - 4, 3}, {3, size - 4}, {size - 7.0, size - 7.0}};
        double[][] target = {{topLeft.x, topLeft.y}, {topRight.x, topRight.y}, {bottomLeft.x, bottomLeft.y}, {bestX, bestY}};
        double[][] matrix = new double[8][9];
        for (int i = 0; i < 4; i++) {
            double sx = source[i][0];
            double sy = source[i][1];
            double tx = target[i][0];
            double ty = target[i][1];
            // Each point pair gives two linear equations in h0 to h7, from tx * (h6 sx + h7 sy +
            // 1) = h0 sx + h1 sy + h2, and the same for ty with h3 to h5.
            matrix[i * 2] = new double[]{sx, sy, 1, 0, 0, 0, -tx * sx, -tx * sy, tx};
            matrix[i * 2 + 1] = new double[]{0, 0, 0, sx, sy, 1, -ty * sx, -ty * sy, ty};
        }
        // Gauss-Jordan elimination with partial pivoting on the 8x9 augmented matrix; a near-zero
        // pivot means the points are degenerate, and null is returned.
        for (int col = 0; col < 8; col++) {
            int pivot = col;
            for (int row = col + 1; row < 8; row++) {
                if (Math.abs(matrix[row][col]) > Math.abs(matrix[pivot][col])) pivot = row;
            }
            if (Math.abs(matrix[pivot][col]) < 1e-9) return null;
            double[] swap = matrix[col];
            matrix[col] = matrix[pivot];
            matrix[pivot] = swap;
            double divisor = matrix[col][col];
            for (int i = col; i <= 8; i++) matrix[col][i] /= divisor;
            for (int row = 0; row < 8; row++) {
                if (row == col) continue;
                double factor = matrix[row][col];
                for (int i = col; i <= 8; i++) matrix[row][i] -= factor * matrix[col][i];
            }
        }
        double[] result = new double[8];
        for (int i = 0; i < 8; i++) result[i] = matrix[i][8];
        return result;
    }

    // Returns the vertical center of a finder pattern crossing the given column, or -1 if none
    private double checkVerticalPattern(int centerX, int centerY, double modulePixels) {
        // Runs from top to bottom are dark, light, dark middle, light, dark; the middle run
        // collects pixels from both the upward and downward walks.
        int[] runs = new int[5];
        // Each walk stops once its run passes about five horizontal modules, so long dark areas do
        // not count as a finder.
        int maxRun = Math.max(4, (int) (modulePixels * 5));
        int y = centerY;
        while (y >= 0 && isBlack(centerX, y) && runs[2] <= maxRun) {
            runs[2]++;
            y--;
        }
        while (y >= 0 && !isBlack(centerX, y) && runs[1] <= maxRun) {
            runs[1]++;
            y--;
        }
        while (y >= 0 && isBlack(centerX, y) && runs[0] <= maxRun) {
            runs[0]++;
            y--;
        }
        int top = y + 1;
        y = centerY + 1;
        while (y < height && isBlack(centerX, y) && runs[2] <= maxRun) {
            runs[2]++;
            y++;
        }
        while (y < height && !isBlack(centerX, y) && runs[3] <= maxRun) {
            runs[3]++;
            y++;
        }
        while (y < height && isBlack(centerX, y) && runs[4] <= maxRun) {
            runs[4]++;
            y++;
        }
        int bottom = y;
        // Needs 1:1:3:1:1 vertically and a vertical module size within 70% of the horizontal one;
        // the result is the middle of the center dark run.
        if (!isFinderRatio(runs)) return -1;
        double verticalModule = (bottom - top) / 7.0;
        return Math.abs(verticalModule - modulePixels) < modulePixels * 0.7 ? top + runs[0] + runs[1] + runs[2] / 2.0 : -1;
    }

    /**
     * Scans every row and tracks the last five run lengths; each window with finder proportions is
     * confirmed vertically, and nearby hits are averaged into one candidate.
     */
    private List<FinderPattern> findFinderPatterns() {
        List<FinderPattern> patterns = new ArrayList<>();
        for (int y = 0; y < height; y++) {
            boolean active = isBlack(0, y);
            int[] states = new int[5];
            int transition = 0;
            // x runs up to width so that the run touching the right edge is closed and checked
            // too.
            for (int x = 1; x <= width; x++) {
                boolean value = x < width && isBlack(x, y);
                if (x != width && value == active) continue;
                for (int i = 0; i < 4; i++) states[i] = states[i + 1];
                states[4] = x - transition;
                // Only a run that was dark can end a dark-light-dark-light-dark window.
                if (active && isFinderRatio(states)) {
                    double modulePixels = (states[0] + states[1] + states[2] + states[3] + states[4]) / 7.0;
                    double centerX = x - states[4] - states[3] - states[2] / 2.0;
                    double centerY = checkVerticalPattern((int) centerX, y, modulePixels);
                    if (centerY >= 0) {
                        FinderPattern existing = null;
                        for (FinderPattern pattern : patterns) {
                            // A hit within 2 modules of an existing candidate, whose module size
                            // differs by less than one module, is merged instead of added.
                            if (Math.abs(pattern.x - centerX) < modulePixels * 2
                                    && Math.abs(pattern.y - centerY) < modulePixels * 2
                                    && Math.abs(pattern.moduleSize - modulePixels) < modulePixels) {
                                existing = pattern;
                                break;
                            }
                        }
                        if (existing == null) patterns.add(new FinderPattern(centerX, centerY, modulePixels));
                        else existing.merge(centerX, centerY, modulePixels);
                    }
                }
                active = !active;
                transition = x;
            }
        }
        // Candidates confirmed on the most rows come first, and only the first 12 are kept, which
        // bounds the triple search.
        Collections.sort(patterns, new Comparator<FinderPattern>() {
            @Override
            public int compare(FinderPattern a, FinderPattern b) {
                return b.count - a.count;
            }
        });
        return patterns.subList(0, Math.min(12, patterns.size()));
    }

    // Checks the 1:1:3:1:1 run proportions of a finder pattern
    private static boolean isFinderRatio(int[] states) {
        int total = 0;
        for (int state : states) {
            // A zero run, as happens before five runs have been seen, fails the check.
            if (state == 0) return false;
            total += state;
        }
        // One module is a seventh of the total; outer runs must be within 0.85 of a module, the
        // middle within 1.4 of three. Runs 3, 3, 9, 3, 3 total 21, so module 3, and pass exactly.
        double module = total / 7.0;
        if (module < 1) return false;
        return Math.abs(states[0] - module) < module * 0.85
                && Math.abs(states[1] - module) < module * 0.85
                && Math.abs(states[2] - module * 3) < module * 1.4
                && Math.abs(states[3] - module) < module * 0.85
                && Math.abs(states[4] - module) < module * 0.85;
    }

    /**
     * Picks the value that maximizes between-class variance when pixels at or below it form one
     * class and the rest form the other.
     */
    private static int otsuThreshold(byte[] values, int pixelCount) {
        int[] hist = new int[256];
        for (int index = 0; index < pixelCount; index++) hist[values[index] & 0xFF]++;
        long sum = 0;
        for (int index = 0; index < 256; index++) sum += (long) index * hist[index];
        long backgroundSum = 0;
        long backgroundCount = 0;
        double bestVariance = -1;
        int threshold = 127;
        for (int index = 0; index < 255; index++) {
            backgroundCount += hist[index];
            if (backgroundCount == 0) continue;
            long foregroundCount = pixelCount - backgroundCount;
            // Once every pixel falls in the lower class no split is left, so an image of one flat
            // value keeps the default of 127.
            if (foregroundCount == 0) break;
            backgroundSum += (long) index * hist[index];
            double backgroundMean = backgroundSum / (double) backgroundCount;
            double foregroundMean = (sum - backgroundSum) / (double) foregroundCount;
            // Between-class variance up to a constant factor: count_low * count_high * (mean_low -
            // mean_high)^2.
            double variance = backgroundCount * (double) foregroundCount * (backgroundMean - foregroundMean) * (backgroundMean - foregroundMean);
            if (variance > bestVariance) {
                bestVariance = variance;
                threshold = index;
            }
        }
        return threshold;
    }

    private static double distance(FinderPattern a, FinderPattern b) {
        return Math.hypot(a.x - b.x, a.y - b.y);
    }

    /**
     * A finder candidate whose center and module size are the running means of all row hits merged
     * into it.
     */
    private static final class FinderPattern {
        double x;
        double y;
        double moduleSize;
        int count = 1;

        FinderPattern(double x, double y, double moduleSize) {
            this.x = x;
            this.y = y;
            this.moduleSize = moduleSize;
        }

        /**
         * Incremental mean: with count 2 and x 10, a hit at 13 gives (20 + 13) / 3 = 11.
         */
        void merge(double nextX, double nextY, double nextModule) {
            x = (x * count + nextX) / (count + 1);
            y = (y * count + nextY) / (count + 1);
            moduleSize = (moduleSize * count + nextModule) / (count + 1);
            count++;
        }
    }

    /**
     * Rejects images under 21 or over 2048 pixels per side or with too few bytes, then tries the
     * global threshold before the local one; it never returns null and ends in an exception with a
     * user-facing message.
     */
    static String decode(byte[] gray, int width, int height) throws Exception {
        if (width < 21 || height < 21 || width > MAX_QR_DIMENSION || height > MAX_QR_DIMENSION || gray == null || gray.length < width * height)
            throw new IllegalArgumentException("图片尺寸不适合识别");
        for (boolean adaptive : new boolean[]{false, true}) {
            String text = new QrCodeDecoder(gray, width, height, adaptive).decodeSymbol();
            if (text != null) return text;
        }
        throw new IllegalArgumentException("未识别到吉+ 功能二维码，请正对二维码、保留四周白边，或选择清晰的原图。");
    }

    private static String decodeMatrix(boolean[][] source, int version) throws Exception {
        int size = 17 + 4 * version;
        int format = 0;
        // Format bits come from the copy around the top-left finder: column 8 downward, skipping
        // timing row 6, then row 8 leftward, skipping column 6.
        for (int i = 0; i <= 5; i++) if (source[i][8]) format |= 1 << i;
        if (source[7][8]) format |= 1 << 6;
        if (source[8][8]) format |= 1 << 7;
        if (source[8][7]) format |= 1 << 8;
        for (int i = 9; i < 15; i++) if (source[8][14 - i]) format |= 1 << i;
        // Match the read format bits against the BCH-encoded low error correction formats for every mask
        int best = -1;
        // Starting at 4 accepts a match with at most 3 differing bits, the most this 15-bit code
        // corrects.
        int bestDistance = 4;
        for (int mask = 0; mask < 8; mask++) {
            int data = 8 | mask;
            int rem = data;
            // 10-bit BCH remainder of data * x^10 modulo generator 0x537; XOR with 0x5412 below
            // applies the format mask, and the bit count is the Hamming distance.
            for (int i = 0; i < 10; i++) rem = (rem << 1) ^ (((rem >>> 9) & 1) * 0x537);
            int distance = Integer.bitCount(((data << 10) | rem) ^ 0x5412 ^ format);
            if (distance < bestDistance) {
                best = mask;
                bestDistance = distance;
            }
        }
        if (best < 0) throw new IllegalArgumentException("不是支持的功能二维码");
        boolean[][] reserved = QrCodeEncoder.createFunctionPatternMap(version);
        int codewordCount = QrCodeEncoder.totalCodewords(version);
        byte[] codewords = new byte[codewordCount];
        int bitIndex = 0;
        // Reads column pairs from right to left in a zigzag; column 6 is the vertical timing
        // pattern, so the pair that would start there starts at 5.
        for (int right = size - 1; right >= 1; right -= 2) {
            if (right == 6) right = 5;
            for (int vertical = 0; vertical < size; vertical++) {
                // The direction alternates per pair; the first pair, at the right edge, is read
                // from bottom to top.
                int y = (((right + 1) & 2) == 0) ? size - 1 - vertical : vertical;
                for (int j = 0; j < 2; j++) {
                    int x = right - j;
                    // Remainder modules after the last codeword are ignored.
                    if (reserved[y][x] || bitIndex >= codewordCount * 8) continue;
                    boolean bit = source[y][x];
                    if (isMaskBitSet(best, x, y)) bit = !bit;
                    // Bits fill each codeword from the most significant bit.
                    if (bit) codewords[bitIndex >>> 3] |= (byte) (1 << (7 - (bitIndex & 7)));
                    bitIndex++;
                }
            }
        }
        int blocks = QrCodeEncoder.numBlocks(version);
        int eccPerBlock = QrCodeEncoder.getEccCodewordsPerBlock(version);
        // The first blocks - codewordCount % blocks blocks get shortBlockLength codewords and the
        // rest one more; 101 codewords in 4 blocks give 25, 25, 25, 26.
        int shortBlockLength = codewordCount / blocks;
        int longBlocks = blocks - codewordCount % blocks;
        int[][] blockData = new int[blocks][];
        int[] dataPerBlock = new int[blocks];
        for (int index = 0; index < blocks; index++) {
            blockData[index] = new int[shortBlockLength + (index < longBlocks ? 0 : 1)];
            dataPerBlock[index] = blockData[index].length - eccPerBlock;
        }
        int offset = 0;
        // Data bytes are interleaved, byte i of each block in turn, running one index further to
        // pick up the extra byte of the longer blocks; ECC bytes follow in the same way.
        for (int index = 0; index <= shortBlockLength - eccPerBlock; index++) for (int block = 0; block < blocks; block++) if (index < dataPerBlock[block]) blockData[block][index] = codewords[offset++] & 0xFF;
        for (int index = 0; index < eccPerBlock; index++) for (int block = 0; block < blocks; block++) blockData[block][dataPerBlock[block] + index] = codewords[offset++] & 0xFF;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        for (int block = 0; block < blocks; block++) {
            // Corrects the block in place and keeps only its data part.
            correctErrors(blockData[block], eccPerBlock);
            for (int index = 0; index < dataPerBlock[block]; index++) output.write(blockData[block][index]);
        }
        BitSource bits = new BitSource(output.toByteArray());
        // Mode 0100 is byte mode; any other mode is rejected, and the character count is 8 bits up
        // to version 9 and 16 above.
        if (bits.readBits(4) != 0x4) throw new IllegalArgumentException("不支持的二维码内容");
        int length = bits.readBits(version <= 9 ? 8 : 16);
        if (length < 4 || length > 3000) throw new IllegalArgumentException("二维码长度无效");
        byte[] text = new byte[length];
        for (int index = 0; index < length; index++) text[index] = (byte) bits.readBits(8);
        return new String(text, "UTF-8");
    }

    /**
     * The eight QR data mask conditions; any value other than 0 to 6 uses the last one.
     */
    static boolean isMaskBitSet(int mask, int x, int y) {
        switch (mask) {
            case 0: return (x + y) % 2 == 0;
            case 1: return y % 2 == 0;
            case 2: return x % 3 == 0;
            case 3: return (x + y) % 3 == 0;
            case 4: return (x / 3 + y / 2) % 2 == 0;
            case 5: return (x * y) % 2 + (x * y) % 3 == 0;
            case 6: return ((x * y) % 2 + (x * y) % 3) % 2 == 0;
            default: return ((x + y) % 2 + (x * y) % 3) % 2 == 0;
        }
    }

    private static int gfMultiply(int a, int b) {
        return a == 0 || b == 0 ? 0 : expTable[logTable[a] + logTable[b]];
    }

    private static int gfDivide(int a, int b) {
        if (b == 0) throw new IllegalArgumentException();
        // Adding 255 keeps the exponent difference non-negative before the modulo.
        return a == 0 ? 0 : expTable[(logTable[a] - logTable[b] + 255) % 255];
    }

    private static int polyEvaluate(int[] coefficients, int x) {
        int result = 0;
        // Horner's rule over GF(256), where XOR is addition; coefficients run from the highest
        // degree down, so received[0] is the highest power.
        for (int coefficient : coefficients) result = gfMultiply(result, x) ^ coefficient;
        return result;
    }

    // Reed-Solomon correction: Berlekamp-Massey locator, Chien search, then solving for the error values
    private static void correctErrors(int[] received, int eccCount) {
        // Syndrome i is the block evaluated at alpha^i, starting at alpha^0; all zero means no
        // errors.
        int[] syndromes = new int[eccCount];
        boolean clean = true;
        for (int index = 0; index < eccCount; index++) {
            syndromes[index] = polyEvaluate(received, expTable[index]);
            clean &= syndromes[index] == 0;
        }
        if (clean) return;
        // locator and previous are the current and last saved connection polynomials, errorCount
        // is the current length, and lastDiscrepancy and shift record the discrepancy and the step
        // distance at the last save.
        int[] locator = new int[eccCount + 1];
        int[] previous = new int[eccCount + 1];
        locator[0] = previous[0] = 1;
        int errorCount = 0;
        int lastDiscrepancy = 1;
        int shift = 1;
        for (int step = 0; step < eccCount; step++) {
            int discrepancy = syndromes[step];
            for (int index = 1; index <= errorCount; index++) discrepancy ^= gfMultiply(locator[index], syndromes[step - index]);
            if (discrepancy == 0) {
                shift++;
                continue;
            }
            int[] next = locator.clone();
            int scale = gfDivide(discrepancy, lastDiscrepancy);
            // Subtracts (d / b) * x^shift * previous; the copy taken before becomes the new
            // reference when the length grows below.
            for (int index = 0; index + shift < locator.length; index++) locator[index + shift] ^= gfMultiply(scale, previous[index]);
            if (errorCount * 2 <= step) {
                errorCount = step + 1 - errorCount;
                lastDiscrepancy = discrepancy;
                previous = next;
                shift = 1;
            } else shift++;
        }
        // Nonzero syndromes with an empty locator, or more errors than eccCount / 2, cannot be
        // corrected.
        if (errorCount == 0 || errorCount * 2 > eccCount) throw new IllegalArgumentException("二维码纠错失败");
        int[] positions = new int[errorCount];
        int[] powers = new int[errorCount];
        int found = 0;
        // Chien search: index i holds the coefficient of x^(length - 1 - i), and it is an error
        // position when the locator vanishes at the inverse of alpha to that power.
        for (int index = 0; index < received.length; index++) {
            int powerPosition = received.length - 1 - index;
            int inverse = gfDivide(1, expTable[powerPosition]);
            int value = 0;
            for (int power = errorCount; power >= 0; power--) value = gfMultiply(value, inverse) ^ locator[power];
            if (value == 0) {
                if (found == errorCount) throw new IllegalArgumentException();
                positions[found] = index;
                powers[found] = expTable[powerPosition];
                found++;
            }
        }
        if (found != errorCount) throw new IllegalArgumentException("二维码损坏过多");
        // Builds the system in which the sum of e_j * X_j^row equals S_row for each row, X_j being
        // alpha to the error's power; row 0 is all ones because the syndromes start at alpha^0.
        int[][] equations = new int[errorCount][errorCount + 1];
        for (int row = 0; row < errorCount; row++) {
            for (int column = 0; column < errorCount; column++) equations[row][column] = row == 0 ? 1 : expTable[(logTable[powers[column]] * row) % 255];
            equations[row][errorCount] = syndromes[row];
        }
        // Gauss-Jordan elimination over GF(256), where subtraction is XOR; a column with no
        // nonzero pivot fails.
        for (int pivotIndex = 0; pivotIndex < errorCount; pivotIndex++) {
            int pivot = pivotIndex;
            while (pivot < errorCount && equations[pivot][pivotIndex] == 0) pivot++;
            if (pivot == errorCount) throw new IllegalArgumentException();
            int[] swap = equations[pivotIndex];
            equations[pivotIndex] = equations[pivot];
            equations[pivot] = swap;
            int divisor = equations[pivotIndex][pivotIndex];
            for (int column = pivotIndex; column <= errorCount; column++) equations[pivotIndex][column] = gfDivide(equations[pivotIndex][column], divisor);
            for (int row = 0; row < errorCount; row++) {
                if (row == pivotIndex) continue;
                int factor = equations[row][pivotIndex];
                for (int column = pivotIndex; column <= errorCount; column++) equations[row][column] ^= gfMultiply(factor, equations[pivotIndex][column]);
            }
        }
        for (int index = 0; index < errorCount; index++) received[positions[index]] ^= equations[index][errorCount];
        // Recomputes every syndrome; any nonzero one means the correction did not produce a valid
        // codeword.
        for (int index = 0; index < eccCount; index++) if (polyEvaluate(received, expTable[index]) != 0) throw new IllegalArgumentException("二维码校验失败");
    }

    private static final class BitSource {
        private final byte[] bytes;
        private int bitOffset;

        BitSource(byte[] bytes) {
            this.bytes = bytes;
        }

        /**
         * Reads count bits most significant first and advances the cursor; a request past the end
         * throws instead of padding with zeros.
         */
        int readBits(int count) {
            if (bitOffset + count > bytes.length * 8) throw new IllegalArgumentException();
            int result = 0;
            while (count-- > 0) {
                int bit = (bytes[bitOffset >>> 3] >>> (7 - (bitOffset & 7))) & 1;
                result = (result << 1) | bit;
                bitOffset++;
            }
            return result;
        }
    }

}
