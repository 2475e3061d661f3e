/*
 * Checks the colour clustering: RGB colours become points in a cone, with hue as the angle,
 * saturation as the radius and value as the height, and a display colour is taken back from a
 * point's angle. It also checks that selectadd puts points into the nearest cluster and updates
 * its mean, and that both recluster loops move points between clusters until a pass moves nothing.
 * JUnit builds a new instance for each test, so the manager and clusters start empty every time.
 */
package com.rentetec.rentetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.rentetec.models.Cluster;
import com.rentetec.models.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * ClusterManager groups colour points around Cluster means.
 */
@RunWith(RobolectricTestRunner.class)
public class ClusterManagerTest {
    /**
     * red sits at hue 0° and blue at hue 240°, both on the rim at full value.
     */
    private final ClusterManager manager = new ClusterManager();
    private final Cluster red = new Cluster(new Point(1, 0, 1));
    private final Cluster blue = new Cluster(new Point(-0.5, -0.866, 1));

    /**
     * A tolerance of 1e-3 is needed because 0.866 is a rounded value.
     */
    private static void assertPoint(double x, double y, double z, Point p) {
        assertEquals(x, p.getX(), 1e-3);
        assertEquals(y, p.getY(), 1e-3);
        assertEquals(z, p.getZ(), 1e-3);
    }

    /**
     * Green has hue 120°, so cos gives -0.5 and sin gives 0.866. Grey 128 has no saturation, so x
     * and y are 0 and z is 128/255, about 0.502.
     */
    @Test
    public void convertrgbtoxyzPlacesHueAndSaturationOnTheCircleAndValueAbove() {
        assertPoint(1, 0, 1, ClusterManager.convertrgbtoxyz(255, 0, 0));
        assertPoint(-0.5, 0.866, 1, ClusterManager.convertrgbtoxyz(0, 255, 0));
        assertPoint(-0.5, -0.866, 1, Cluster.convertrgbtoxyz(new RentetecColor(0, 0, 255)));
        assertPoint(0, 0, 0.502, Cluster.convertrgbtoxyz(new RentetecColor(128, 128, 128)));
    }

    /**
     * The point's angle of 120° gives pure green; red and blue may be off by one from rounding.
     */
    @Test
    public void displayColorTakesItsHueFromTheAngleOfThePoint() {
        RentetecColor green = RentetecColor.getDisplayColor(new Point(-0.5, 0.866, 1));
        assertEquals(0, green.getRed(), 1);
        assertEquals(255, green.getGreen());
        assertEquals(0, green.getBlue(), 1);
    }

    /**
     * Both points lie nearer red. Red's mean becomes (0.8+0.6)/2 = 0.7 from its points alone, not
     * its seed, while blue, which has no points, keeps its seed.
     */
    @Test
    public void selectaddAddsToTheNearestClusterAndMovesItsMean() {
        manager.clist.add(red);
        manager.clist.add(blue);
        manager.selectadd(0.8, 0, 1);
        manager.selectadd(0.6, 0, 1);
        assertEquals(2, red.getPoints().size());
        assertEquals(0, blue.getPoints().size());
        assertEquals(0, red.distance(0.7, 0, 1), 1e-9);
        assertEquals(0, blue.distance(new Point(-0.5, -0.866, 1)), 1e-9);
    }

    /**
     * Blue holds (0.9,0,1), which lies nearer red, so it moves and red's mean becomes that point.
     * The counter ends at 2.
     */
    @Test
    public void selectreclusterMovesPointsToTheNearestMean() {
        manager.clist.add(red);
        manager.clist.add(blue);
        blue.getPoints().add(new Point(0.9, 0, 1));
        blue.getPoints().add(new Point(-0.5, -0.8, 1));
        manager.selectchanges = true;
        manager.selectrecluster();
        assertEquals(1, red.getPoints().size());
        assertEquals(1, blue.getPoints().size());
        assertEquals(0, red.distance(0.9, 0, 1), 1e-9);
        assertEquals(2, manager.selectreclustercounter);
    }

    /**
     * This loop works on cdict instead of clist. Red's point (-0.4,-0.9,1) lies nearer blue and
     * moves, leaving red's mean at (1,0.1,1). Two passes run, and the quiet second pass clears
     * cyclechanges.
     */
    @Test
    public void cyclereclusterStopsAfterAPassThatMovesNothing() {
        manager.cdict.put(0, red);
        manager.cdict.put(1, blue);
        red.getPoints().add(new Point(-0.4, -0.9, 1));
        red.getPoints().add(new Point(1, 0.1, 1));
        manager.cyclechanges = true;
        manager.cyclerecluster();
        assertEquals(1, blue.getPoints().size());
        assertEquals(0, red.distance(1, 0.1, 1), 1e-9);
        assertEquals(2, manager.cyclereclustercounter);
        assertFalse(manager.cyclechanges);
    }
}
