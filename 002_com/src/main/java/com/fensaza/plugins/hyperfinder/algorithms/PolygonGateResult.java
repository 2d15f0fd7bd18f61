/*
 * Holds one fitted polygon gate as the data needed to rebuild it: two column indices and names, a
 * centroid, the ray vectors and one weight per ray. The java.awt Polygon is derived from these
 * through PolygonGateFitter.createPolygonRadial, both in the constructor and in
 * changePolygonShape.
 */
package com.fensaza.plugins.hyperfinder.algorithms;

import java.awt.Color;
import java.awt.Polygon;
import java.util.Arrays;

public class PolygonGateResult {
    final int colX;
    final int colY;

    public String paramName1;
    public String paramName2;

    // transient: Gson cannot reach into java.awt on Java 17; the polygon is rebuilt from the rays
    private transient Color polygonColor;
    private transient Polygon polygon;
    private transient Polygon oldPolygon;

    private double[] centroid;

    /**
     * The field is final, but the arrays are stored and returned by reference, so changing their
     * contents does not rebuild the polygon.
     */
    private final double[][] unityLenVec;
    private double[] vecLenWeights;

    public double[][] getUnityLenVec() {
        return unityLenVec;
    }

    public double[] getVecLenWeights() {
        return vecLenWeights;
    }

    public Polygon getPolygon() {
        return polygon;
    }

    public double[] getCentroid() {
        return centroid;
    }

    /**
     * Keeps the given array itself as the new weights and rebuilds the polygon from it; oldPolygon
     * is left unchanged.
     */
    public void changePolygonShape(double[] vecLenWeights) {
        this.vecLenWeights = vecLenWeights;
        this.polygon = PolygonGateFitter.createPolygonRadial(this.centroid, this.unityLenVec, vecLenWeights);
    }

    public Polygon getOldPolygon() {
        return oldPolygon;
    }

    public int getColX() {
        return colX;
    }

    public int getColY() {
        return colY;
    }

    public void setOldPolygon(Polygon polygon) {
        this.oldPolygon = polygon;
    }

    /**
     * Copies the ray matrix row by row, plus the centroid and weights, so the copy shares no
     * arrays with this object. The constructor rebuilds the polygon, the colour is carried over,
     * and oldPolygon is not copied.
     */
    public PolygonGateResult copy() {
        double[][] ulvCopy = Arrays.copyOf(unityLenVec, unityLenVec.length);
        for (int i = 0; i < ulvCopy.length; i++) {
            ulvCopy[i] = Arrays.copyOf(unityLenVec[i], unityLenVec[i].length);
        }
        PolygonGateResult pg = new PolygonGateResult(colX, colY, this.paramName1, this.paramName2, Arrays.copyOf(centroid, centroid.length), ulvCopy, Arrays.copyOf(vecLenWeights, vecLenWeights.length));
        pg.polygonColor = this.polygonColor;
        return pg;

    }

    /**
     * The arrays are stored without copying, and the polygon is built from them at once.
     */
    public PolygonGateResult(int colX, int colY, String paramName1, String paramName2, double[] centroid, double[][] unityLenVec, double[] vecLenWeights) {
        this.colX = colX;
        this.colY = colY;
        this.paramName1 = paramName1;
        this.paramName2 = paramName2;
        this.centroid = centroid;
        this.unityLenVec = unityLenVec;
        this.vecLenWeights = vecLenWeights;
        this.polygon = PolygonGateFitter.createPolygonRadial(centroid, unityLenVec, vecLenWeights);
    }
}
