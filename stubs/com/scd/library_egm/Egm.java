package com.scd.library_egm;

import android.location.Location;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;

/*
 * Stand-in for the app maker's EGM library, which no registry serves. It turns the WGS84
 * (ellipsoid) altitude of a location into height above mean sea level by subtracting the EGM96
 * geoid height at its latitude and longitude. The geoid heights come from the 15-minute EGM96 grid
 * that Debian's proj-data package installs (GTX format: a big-endian header of lower-left latitude,
 * lower-left longitude, latitude step, longitude step as doubles and rows, columns as ints, then
 * rows x columns big-endian floats in metres, row by row from the south). The system property
 * "egm.grid" may name another copy of the file.
 */
public class Egm {

    public static final String GRID_PATH = "/usr/share/proj/egm96_15.gtx";

    private static FloatBuffer grid;
    private static double lat0, lon0, dLat, dLon;
    private static int rows, cols;

    // The altitude becomes height above sea level. A location without altitude, or a grid that
    // cannot be read, is left as it is.
    public static void wgs84ToSeaLevel(Location loc) {
        if (!loc.hasAltitude() || !load()) {
            return;
        }
        loc.setAltitude(loc.getAltitude() - geoidHeight(loc.getLatitude(), loc.getLongitude()));
    }

    // Bilinear interpolation between the four grid points around lat/lon. Longitudes wrap round,
    // the grid's columns cover 360 degrees.
    private static double geoidHeight(double lat, double lon) {
        double y = Math.min(Math.max((lat - lat0) / dLat, 0), rows - 1);
        double x = ((lon - lon0) / dLon) % cols;
        if (x < 0) {
            x += cols;
        }
        int r0 = Math.min((int) y, rows - 2);
        int c0 = (int) x % cols;
        int c1 = (c0 + 1) % cols;
        double fy = y - r0;
        double fx = x - (int) x;
        double south = grid.get(r0 * cols + c0) * (1 - fx) + grid.get(r0 * cols + c1) * fx;
        double north = grid.get((r0 + 1) * cols + c0) * (1 - fx) + grid.get((r0 + 1) * cols + c1) * fx;
        return south * (1 - fy) + north * fy;
    }

    private static synchronized boolean load() {
        if (grid == null) {
            try {
                ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(Paths.get(System.getProperty("egm.grid", GRID_PATH))));
                lat0 = b.getDouble();
                lon0 = b.getDouble();
                dLat = b.getDouble();
                dLon = b.getDouble();
                rows = b.getInt();
                cols = b.getInt();
                grid = b.slice().asFloatBuffer();
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }
}
