/*
 * Holds a Path, its PathMeasure and five values kept between calls, exposed through getters and
 * setters. It computes nothing itself, so keeping the measure and values in step with the path is
 * up to its callers.
 */
package dev.exact.canvas;

import android.graphics.Path;
import android.graphics.PathMeasure;

/**
 * A path with its measure and the state that goes with it, kept between calls.
 */
public final class PathMemo {
    private final PathMeasure measure = new PathMeasure();
    private final Path path = new Path();
    private boolean closes;
    private int moves;
    /**
     * at starts at -1 and end at 0. Length starts at -1f, a value PathMeasure.getLength never
     * returns.
     */
    private int at = -1;
    private int end = 0;
    private float length = -1f;
    public Path getPath() {
        return path;
    }

    public PathMeasure getMeasure() {
        return measure;
    }

    public boolean getCloses() {
        return closes;
    }

    public void setCloses(boolean closes) {
        this.closes = closes;
    }

    public int getMoves() {
        return moves;
    }

    public void setMoves(int moves) {
        this.moves = moves;
    }

    public int getAt() {
        return at;
    }

    public void setAt(int at) {
        this.at = at;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public float getLength() {
        return length;
    }

    public void setLength(float length) {
        this.length = length;
    }

}
