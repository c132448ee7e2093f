/*
 * Routes an orthogonal connector between a source rectangle and a target rectangle. route first
 * picks a horizontal or vertical axis, then returns either a single elbow through the midpoint of
 * the gap or a detour lane around both rectangles. RoutedPath holds the corner points as a flat
 * x,y array and a unit step (dx, dy) that points from the end back along the final segment. It
 * also holds the start index of the longest segment, for example to place a label.
 */
package com.lanvevio.jiplus;

final class ConnectorRouter {

    static final class RoutedPath {
        final float[] points;
        final int dx;
        final int dy;
        // Start index (into points) of the longest segment
        final int longestSegment;

        RoutedPath(int dx, int dy, float... points) {
            this.points = points;
            this.dx = dx;
            this.dy = dy;
            float best = -1f;
            int bestIndex = 0;
            // Each step reads one pair of consecutive points. Manhattan length equals true length
            // for axis-aligned segments, and ties keep the earlier segment. Fewer than two points
            // leave index 0.
            for (int i = 0; i < points.length - 2; i += 2) {
                float len = Math.abs(points[i + 2] - points[i])
                        + Math.abs(points[i + 3] - points[i + 1]);
                if (len > best) {
                    best = len;
                    bestIndex = i;
                }
            }
            longestSegment = bestIndex;
        }
    }

    // Builds an orthogonal polyline from the source rectangle to the target rectangle,
    // going around both via a detour lane when they overlap on the chosen axis.
    static RoutedPath route(
            float sx, float sy, float sw, float sh,
            float tx, float ty, float tw, float th,
            float sourceFraction, boolean horizontalFirst, float detour
    ) {
        float tCenterX = tx + tw / 2f;
        float tCenterY = ty + th / 2f;
        float centerDx = tCenterX - sx - sw / 2f;
        float centerDy = tCenterY - sy - sh / 2f;
        // Each overlap value is the gap between the rectangles on that axis and is negative when
        // their projections overlap. For example, sx=0, sw=100, tx=150, tw=100 gives centerDx=150
        // and xOverlap=50.
        float xOverlap = Math.abs(centerDx) - (sw + tw) / 2f;
        float yOverlap = Math.abs(centerDy) - (sh + th) / 2f;
        boolean vertical;
        // A gap on only one axis decides the axis directly, and concentric rectangles fall back to
        // horizontalFirst. Otherwise each center offset is scaled by half the summed sizes and the
        // larger one wins, with the divisor kept at 1 or more to avoid dividing by zero.
        if (xOverlap >= 0f && yOverlap < 0f) {
            vertical = false;
        } else if (yOverlap >= 0f && xOverlap < 0f) {
            vertical = true;
        } else if (centerDx == 0f && centerDy == 0f) {
            vertical = !horizontalFirst;
        } else {
            vertical = !(Math.abs(centerDx) / Math.max(1f, (sw + tw) / 2f)
                    > Math.abs(centerDy) / Math.max(1f, (sh + th) / 2f));
        }
        // The fraction is clamped to 0.1–0.9, so the start point never sits on a corner of the
        // source edge.
        float ratio = Math.max(0.1f, Math.min(0.9f, sourceFraction));
        if (!vertical) {
            int direction = centerDx >= 0f ? 1 : -1;
            float startX = sx + (direction > 0 ? sw : 0f);
            float startY = sy + sh * ratio;
            float endX = tx + (direction < 0 ? tw : 0f);
            float endY = tCenterY;
            // When there is a real gap, the path bends once at the gap's midpoint. Otherwise it
            // steps out by detour, runs along a lane detour above both tops, and comes back in.
            if (xOverlap >= 0f) {
                float midX = (startX + endX) / 2f;
                return new RoutedPath(-direction, 0,
                        startX, startY, midX, startY, midX, endY, endX, endY);
            }
            float laneY = Math.min(sy, ty) - detour;
            return new RoutedPath(-direction, 0,
                    startX, startY, startX + direction * detour, startY,
                    startX + direction * detour, laneY,
                    endX - direction * detour, laneY,
                    endX - direction * detour, endY, endX, endY);
        }
        int direction = centerDy >= 0f ? 1 : -1;
        float startX = sx + sw * ratio;
        float startY = sy + (direction > 0 ? sh : 0f);
        float endX = tCenterX;
        float endY = ty + (direction < 0 ? th : 0f);
        if (yOverlap >= 0f) {
            float midY = (startY + endY) / 2f;
            return new RoutedPath(0, -direction,
                    startX, startY, startX, midY, endX, midY, endX, endY);
        }
        // The vertical case mirrors the horizontal one, with the detour lane placed detour to the
        // left of both rectangles' left edges.
        float laneX = Math.min(sx, tx) - detour;
        return new RoutedPath(0, -direction,
                startX, startY, startX, startY + direction * detour,
                laneX, startY + direction * detour,
                laneX, endY - direction * detour,
                endX, endY - direction * detour, endX, endY);
    }

}
