/*
 * Stand-in for com.sromku.polygon.Polygon (the library is served by no registry here): a closed
 * polygon with a point-in-polygon test. Written for this app from its call sites (db/Zone.java).
 */
package com.sromku.polygon;

import java.util.ArrayList;
import java.util.List;

/**
 * Built by {@code Polygon.Builder().addVertex(p)...build()}; the last vertex joins the first.
 */
public class Polygon {
    private final List<Point> mVertices;

    private Polygon(List<Point> vertices) {
        mVertices = vertices;
    }

    public static Builder Builder() {
        return new Builder();
    }

    /**
     * Even-odd rule: a horizontal ray from the point crosses the edges an odd number of times
     * when the point is inside. Fewer than three vertices contain nothing.
     */
    public boolean contains(Point point) {
        final int n = mVertices.size();
        if (n < 3) {
            return false;
        }
        boolean inside = false;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            final Point a = mVertices.get(i);
            final Point b = mVertices.get(j);
            if ((a.y > point.y) != (b.y > point.y)
                    && point.x < (b.x - a.x) * (point.y - a.y) / (b.y - a.y) + a.x) {
                inside = !inside;
            }
        }
        return inside;
    }

    /**
     * Collects the vertices in order.
     */
    public static class Builder {
        private final List<Point> mVertices = new ArrayList<>();

        private Builder() {
        }

        public Builder addVertex(Point point) {
            mVertices.add(point);
            return this;
        }

        public Polygon build() {
            // Builds from fewer than three vertices, where the library's build() throws;
            // contains() then gives false.
            return new Polygon(new ArrayList<>(mVertices));
        }
    }
}
