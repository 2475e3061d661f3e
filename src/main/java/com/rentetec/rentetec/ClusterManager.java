/*
 * Groups 3D points into clusters by nearest mean, and converts RGB colors into points in a
 * cone-shaped hue-saturation-value space. selectadd places one point in the nearest cluster of
 * clist, and selectrecluster then moves points between clist's clusters until a pass changes
 * nothing or three passes have run; cyclerecluster does the same over the clusters held in cdict,
 * with its own flag and counter. Each pass compares every point with every cluster's current mean,
 * applies all moves together, and only then recomputes the means.
 */
package com.rentetec.rentetec;

import android.app.Activity;

import com.rentetec.models.Cluster;
import com.rentetec.models.Point;

import java.util.ArrayList;
import java.util.HashMap;

public class ClusterManager extends Activity {
    /**
     * Clusters used by selectadd and selectrecluster; selectadd needs it non-empty.
     */
    ArrayList<Cluster> clist = new ArrayList<>();
    /**
     * Clusters used by cyclerecluster; only its values are read here, so the integer keys play no
     * part in reassignment.
     */
    HashMap<Integer,Cluster> cdict=new HashMap<Integer,Cluster>();
    int clustercounter=0;
    int maxc=3;
    HashMap<Integer, Integer> colordict =new HashMap<Integer, Integer>();
    /**
     * Starts false, so selectrecluster runs no pass until a caller sets it true.
     */
    boolean selectchanges;
    int selectreclustercounter;
    /**
     * Same flag and counter pair for cyclerecluster; they start false and 0, so no pass runs until
     * the flag is set.
     */
    boolean cyclechanges;
    int cyclereclustercounter;

    // adds the point to the nearest cluster in clist
    public void selectadd(double x,double y,double z) {

        // Throws IndexOutOfBoundsException on an empty clist. Ties keep the earlier cluster in
        // list order, since only a strictly smaller distance replaces the current choice.
        Cluster minc = clist.get(0);
        double mind = minc.distance(x, y, z);
        for (Cluster cluster : clist) {
            if (cluster.distance(x, y,z) < mind) {
                minc = cluster;
                mind = cluster.distance(x, y,z);
            }
        }
        minc.getPoints().add(new Point(x,y, z));
        // The mean is refreshed at once, so the next selectadd measures against a mean that
        // includes this point.
        minc.updatemean();

    }

    /**
     * Runs while selectchanges is set and fewer than 3 passes have been made in total. The flag is
     * cleared at the start of each pass, so a pass that moves nothing ends the loop. The counter
     * is never reset here, so the caller must reset it to allow another 3 passes.
     */
    public void selectrecluster() {

        while ((selectchanges) && (selectreclustercounter < 3)) {

            selectchanges = false;
            selectreclustercounter += 1;

            // Moves are collected here and applied after the scan, so no cluster's point list
            // changes while it is being walked and every distance in a pass uses the means from
            // the pass start.
            HashMap<Cluster, ArrayList<Point>> rdict = new HashMap<>();
            HashMap<Cluster, ArrayList<Point>> adict = new HashMap<>();

            for (Cluster clust : clist) {
                rdict.put(clust, new ArrayList<>());
                adict.put(clust, new ArrayList<>());
            }

            for (Cluster clust : clist) {
                for (Point point : clust.getPoints()) {
                    // Starting from the point's own cluster means a tie never moves a point; only
                    // a strictly closer mean does.
                    Cluster minc = clust;
                    double mind = clust.distance(point.getX(),point.getY(),point.getZ());
                    for (Cluster c : clist) {
                        if (c.distance(point.getX(),point.getY(),point.getZ()) < mind) {
                            minc = c;
                            mind = c.distance(point.getX(),point.getY(),point.getZ());
                        }
                    }
                    if (clust != minc) {
                        selectchanges = true;
                        rdict.get(clust).add(point);
                        adict.get(minc).add(point);
                    }
                }
            }

            // Removals run before additions, so a point moved from cluster A to B is taken out of
            // A and added to B once each.
            for (Cluster rp : rdict.keySet()) {
                for (Point prp : rdict.get(rp)) {
                    rp.getPoints().remove(prp);
                }
            }
            for (Cluster ap : adict.keySet()) {
                for (Point prp : adict.get(ap)) {
                    ap.getPoints().add(prp);
                }
            }

            for (Cluster clust : clist) {
                clust.updatemean();
            }
        }
    }

    //cluster functions for the main cluster cycle

        public void cyclerecluster()
        {

            // Same rules as selectrecluster but over cdict's clusters; the caller must set
            // cyclechanges and reset cyclereclustercounter to get up to 3 more passes.
            while ((cyclechanges) && (cyclereclustercounter<3))
            {

                cyclechanges = false;
                cyclereclustercounter += 1;

                HashMap<Cluster, ArrayList<Point>> rdict = new HashMap<>();
                HashMap<Cluster, ArrayList<Point>> adict = new HashMap<>();

                for (Cluster clust : cdict.values()) {
                    rdict.put(clust, new ArrayList<>());
                    adict.put(clust, new ArrayList<>());
                }

                for (Cluster clust : cdict.values()) {
                    for (Point point : clust.getPoints()) {
                        Cluster minc = clust;
                        double mind = clust.distance(point.getX(),point.getY(),point.getZ());
                        for (Cluster c : cdict.values()) {
                            if (c.distance(point.getX(),point.getY(),point.getZ()) < mind) {
                                minc = c;
                                mind = c.distance(point.getX(),point.getY(),point.getZ());
                            }
                        }
                        if (clust != minc) {
                            cyclechanges = true;
                            rdict.get(clust).add(point);
                            adict.get(minc).add(point);
                        }
                    }
                }

                for (Cluster rp : rdict.keySet()) {
                    for (Point prp : rdict.get(rp)) {
                        rp.getPoints().remove(prp);
                    }
                }
                for (Cluster ap : adict.keySet()) {
                    for (Point prp : adict.get(ap)) {
                        ap.getPoints().add(prp);
                    }
                }

                for (Cluster clust : cdict.values()) {
                    clust.updatemean();
                }
            }
        }


    public static Point convertrgbtoxyz(double r, double g, double b)
    {
        // Scales 0 to 255 channels into the 0 to 1 range.
        r = r / 255;
        g = g / 255;
        b = b / 255;

        // h, s, v = hue, saturation, value
        double max = Math.max(r, Math.max(g, b)); // maximum of r, g, b
        double min = Math.min(r, Math.min(g, b)); // minimum of r, g, b
        double deltamax = max - min; // diff of cmax and cmin

        // Gray, white and black have no hue; returning early also avoids dividing by a zero
        // deltamax below, and by a zero max for black.
        if(max==min){
            return new Point(0,0,max);
        }

        //compute hue from the smallest component
        double d;
        if(r==min){
            d=g-b;
        }
        else if(b==min){
            // When g and b tie as the minimum, this branch is taken because b is checked before
            // the else.
            d=r-g;
        }
        else{
            d=b-r;
        }

        // Example, pure red (255,0,0): b is the minimum, d = r - g = 1, h = 60*(1-1) = 0; pure
        // green gives 60*(3-1) = 120; pure blue gives d = -1 and 60*(3+1) = 240.
        double h=60*((r==min ? 3 : b==min ? 1 : 5)-d/deltamax);

        //compute saturation
        double s=deltamax/max;

        //compute value
        double v=max;

        // Hue becomes an angle and saturation a radius, so hues near 0 and 360 land close
        // together; red maps to (1, 0, 1) and green to about (-0.5, 0.866, 1).
        Point p=new Point(s*Math.cos((Math.toRadians(h))), s*Math.sin((Math.toRadians(h))), v);
        return p;

    }
}
