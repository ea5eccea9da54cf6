package org.bukkit.util;
/* Stand-in for the Paper API: only what FrozenOrders calls, doing the real work. Not the real server. */

public class Vector {
    private double x, y, z;

    public Vector(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vector setY(double y) { this.y = y; return this; }
    public Vector multiply(double m) { x *= m; y *= m; z *= m; return this; }

    public Vector normalize() {
        double len = Math.sqrt(x * x + y * y + z * z);
        return len == 0 ? this : multiply(1 / len);
    }
}
