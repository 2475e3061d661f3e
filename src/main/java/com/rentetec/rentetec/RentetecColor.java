/*
 * Stores a colour as red, green and blue integers, built either directly or from a point. In that
 * point, the angle of (x, y) gives hue, its distance from the axis gives saturation, and z sets
 * brightness. getHSVPoint maps channels back to such a point. getDisplayColor builds a colour from
 * a point through Android's HSVToColor instead of the local HSBtoRGB. getDefaultColors supplies
 * twelve colours built from fixed points.
 */
package com.rentetec.rentetec;

import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;

import com.rentetec.models.Point;

import java.io.Serializable;
import java.util.ArrayList;

public class RentetecColor implements Serializable {
    /**
     * Below this z, brightness is 2·z; at or above it, brightness is 1. For example, z = 0.1 gives
     * 0.2.
     */
    private static final double THRESH_FOR_3D = 0.17;
    /**
     * Alpha applied in the point constructor.
     */
    private static final int BUBBLE_ALPHA = 204;
    private static final int INACTIVE_ALPHA = 127;

    private int red;
    private int green;
    private int blue;

    public RentetecColor(int r, int g, int b) {
        red = r;
        green = g;
        blue = b;
    }

    /**
     * Hue is the atan2 angle moved into [0, 2π) and scaled to [0, 1), and saturation is √(x²+y²).
     * The point (0, 0.5, 0.5) gives hue 0.25, saturation 0.5 and brightness 1, which HSBtoRGB
     * turns into (191, 255, 128). Only the RGB channels are kept from the alpha-tagged result.
     */
    public RentetecColor(double x, double y, double z) {
        double hue = Math.atan2(y, x);
        if (hue < 0) {
            hue += 2 * Math.PI;
        }
        hue = hue / (2 * Math.PI);

        double sat = Math.pow((Math.pow(x, 2) + Math.pow(y, 2)), 0.5);

        double val = 1;
        if (z < RentetecColor.THRESH_FOR_3D) {
            val = Math.min(1, 2 * z);
        }

        int color = RentetecColor.HSBtoRGB(hue, sat, val);
        int alphaColor = ColorUtils.setAlphaComponent(color, RentetecColor.BUBBLE_ALPHA);
        red = Color.red(alphaColor);
        green = Color.green(alphaColor);
        blue = Color.blue(alphaColor);
    }

    /**
     * Converts hue in turns, with saturation and brightness in [0, 1], to a packed int by picking
     * one of six hue sectors. Each channel is rounded by adding 0.5 before truncating. Zero
     * saturation gives a grey at the brightness level.
     */
    public static int HSBtoRGB(double hue, double saturation, double brightness) {
        int r = 0, g = 0, b = 0;
        if (saturation == 0) {
            b = g = r = (int) (brightness * 255.0f + 0.5f);
        } else {
            // The fractional hue times 6 picks sector (int) h, and f is the position inside that
            // sector. Hue 0.25 gives h = 1.5, so sector 1 with f = 0.5.
            double h = (hue - Math.floor(hue)) * 6.0f;
            double f = h - Math.floor(h);
            double p = brightness * (1.0f - saturation);
            double q = brightness * (1.0f - saturation * f);
            double t = brightness * (1.0f - (saturation * (1.0f - f)));
            switch ((int) h) {
                case 0:
                    r = (int) (brightness * 255.0f + 0.5f);
                    g = (int) (t * 255.0f + 0.5f);
                    b = (int) (p * 255.0f + 0.5f);
                    break;
                case 1:
                    r = (int) (q * 255.0f + 0.5f);
                    g = (int) (brightness * 255.0f + 0.5f);
                    b = (int) (p * 255.0f + 0.5f);
                    break;
                case 2:
                    r = (int) (p * 255.0f + 0.5f);
                    g = (int) (brightness * 255.0f + 0.5f);
                    b = (int) (t * 255.0f + 0.5f);
                    break;
                case 3:
                    r = (int) (p * 255.0f + 0.5f);
                    g = (int) (q * 255.0f + 0.5f);
                    b = (int) (brightness * 255.0f + 0.5f);
                    break;
                case 4:
                    r = (int) (t * 255.0f + 0.5f);
                    g = (int) (p * 255.0f + 0.5f);
                    b = (int) (brightness * 255.0f + 0.5f);
                    break;
                case 5:
                    r = (int) (brightness * 255.0f + 0.5f);
                    g = (int) (p * 255.0f + 0.5f);
                    b = (int) (q * 255.0f + 0.5f);
                    break;
            }
        }
        // Alpha is always set to 0xff, with red, green and blue packed below it.
        return 0xff000000 | (r << 16) | (g << 8) | (b << 0);
    }

    /**
     * Goes the reverse way: it takes channels, finds their max and min, and works out the hue in
     * radians. It returns (sat·cos hue, sat·sin hue, max). z is the largest input unchanged, so
     * with the 0–255 channels passed by getPoint it lies in that range. For (255, 0, 0) it returns
     * (1, 0, 255).
     */
    public static Point getHSVPoint(float red, float green, float blue) {
        float cmax;
        // Strict comparisons send ties on to green or blue, which still hold the maximum value.
        if ((red > green) && (red > blue)) {
            cmax = red;
        } else if (green > blue) {
            cmax = green;
        } else {
            cmax = blue;
        }

        float cmin;
        if ((red < green) && (red < blue)) {
            cmin = red;
        } else if (green < blue) {
            cmin = green;
        } else {
            cmin = blue;
        }

        float delta = cmax - cmin;

        float hue;
        if (delta == 0) {
            hue = 0;
        } else {
            if (cmax == red) {
                hue = (green - blue)/delta;
            } else if (cmax == green) {
                hue = 2 + (blue - red)/delta;
            } else {
                hue = 4 + (red - green)/delta;
            }
            // The sector offset times π/3 gives radians. Red as max with green below blue gives a
            // negative angle, which is lifted by 2π below.
            hue = (float) (hue * (Math.PI / 3));
        }

        if (hue < 0) {
            hue = (float) (hue + 2*Math.PI);
        }

        float sat;
        if (cmax == 0) {
            sat = 0;
        } else {
            sat = delta / cmax;
        }

        float val = cmax;

        float x = (float) (sat * Math.cos(hue));
        float y = (float) (sat * Math.sin(hue));
        float z = val;

        return new Point(x, y, z);
    }

    /**
     * Shares the point-to-hue, saturation and brightness steps of the point constructor, with the
     * hue in degrees as Color.HSVToColor takes it. A null sample gives white, with alpha 216 set
     * but not kept.
     */
    public static RentetecColor getDisplayColor(Point sample) {
        RentetecColor color;
        if (sample != null) {
            double x = sample.getX();
            double y = sample.getY();
            double z = sample.getZ();

            double hue = Math.atan2(y, x);
            if (hue < 0) {
                hue += 2 * Math.PI;
            }

            hue = Math.toDegrees(hue);

            double sat = Math.pow((Math.pow(x, 2) + Math.pow(y, 2)), 0.5);
            double val = 1;
            if (z < THRESH_FOR_3D) {
                val = Math.min(1, 2 * z);
            }

            float[] hsv = {(float)hue, (float)sat, (float)val};
            int androidColor = Color.HSVToColor(hsv);
            // Only the channels are taken from the Android colour int.
            color = new RentetecColor(Color.red(androidColor), Color.green(androidColor), Color.blue(androidColor));
        } else {
            int alphaColor = ColorUtils.setAlphaComponent(Color.WHITE, 216);
            color = new RentetecColor(Color.red(alphaColor), Color.green(alphaColor), Color.blue(alphaColor));
        }
        return color;
    }

    /**
     * Passes the stored integer channels to getHSVPoint as floats.
     */
    public Point getPoint() {
        return RentetecColor.getHSVPoint(getRed(), getGreen(), getBlue());
    }

    public int getColor() {
        // Opaque Android colour built from the stored channels.
        return android.graphics.Color.rgb(getRed(), getGreen(), getBlue());
    }

    public int getRed() {
        return red;
    }

    public void setRed(int red) {
        this.red = red;
    }

    public int getGreen() {
        return green;
    }

    public void setGreen(int green) {
        this.green = green;
    }

    public int getBlue() {
        return blue;
    }

    public void setBlue(int blue) {
        this.blue = blue;
    }

    /**
     * Builds a new list on every call, with each of the twelve colours made through the point
     * constructor.
     */
    public static ArrayList<RentetecColor> getDefaultColors()  {
        ArrayList<RentetecColor> colors = new ArrayList<RentetecColor>();
        colors.add(new RentetecColor(0.7246800065040588, 0.010769999586045742, 0.4039500057697296));
        colors.add(new RentetecColor(0.6675000190734863, 0.12951000034809113, 0.475380003452301));
        colors.add(new RentetecColor(0.5371900200843811, 0.3332799971103668, 0.6082599759101868));
        colors.add(new RentetecColor(0.03706999868154526, 0.548229992389679, 0.6204900145530701));
        colors.add(new RentetecColor(-0.21205000579357147, 0.4384300112724304, 0.42719000577926636));
        colors.add(new RentetecColor(-0.38769999146461487, 0.2841799855232239, 0.5009099841117859));
        colors.add(new RentetecColor(-0.5495799779891968, -0.08747000247240067, 0.6729199886322021));
        colors.add(new RentetecColor(-0.5459700226783752, -0.4538300037384033, 0.2992599904537201));
        colors.add(new RentetecColor(-0.2832399904727936, -0.40158000588417053, 0.2637900114059448));
        colors.add(new RentetecColor(0.026930000633001328, -0.37874001264572144, 0.35888999700546265));
        colors.add(new RentetecColor(0.4473100006580353, -0.28753000497817993, 0.37057000398635864));
        colors.add(new RentetecColor(0.6672000288963318, -0.16755999624729156, 0.41446998715400696));
        return colors;
    }
}
