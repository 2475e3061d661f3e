package com.rentetec.models;

import com.rentetec.rentetec.ClusterManager;
import com.rentetec.rentetec.RentetecColor;

import java.util.ArrayList;

/**
 * A mean in the colour space of ClusterManager.convertrgbtoxyz and the points gathered around it.
 */
public class Cluster {
    private Point mean;
    private final ArrayList<Point> points = new ArrayList<>();

    public Cluster(Point mean) {
        this.mean = mean;
    }

    public static Point convertrgbtoxyz(RentetecColor color) {
        return ClusterManager.convertrgbtoxyz(color.getRed(), color.getGreen(), color.getBlue());
    }

    /**
     * Euclidean distance from the mean.
     */
    public double distance(double x, double y, double z) {
        double dx = x - mean.getX();
        double dy = y - mean.getY();
        double dz = z - mean.getZ();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    public double distance(Point point) {
        return distance(point.getX(), point.getY(), point.getZ());
    }

    public ArrayList<Point> getPoints() {
        return points;
    }

    /**
     * Moves the mean to the average of the points. An empty cluster keeps its mean.
     */
    public void updatemean() {
        if (points.isEmpty()) {
            return;
        }
        double x = 0, y = 0, z = 0;
        for (Point point : points) {
            x += point.getX();
            y += point.getY();
            z += point.getZ();
        }
        int n = points.size();
        mean = new Point(x / n, y / n, z / n);
    }
}
