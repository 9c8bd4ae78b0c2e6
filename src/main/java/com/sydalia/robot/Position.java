/*
 * A mutable holder with no checks; GsTest reads desk back as grid x 140, y 120 and angle 90.
 */
package com.sydalia.robot;

/**
 * One named point of the chassis map, as getPosList reads it from the positions list.
 */
public class Position {
    public String posName;
    public int x;
    public int y;
    public int angle;

    @Override
    public String toString() {
        return "Position{posName=" + posName + ", x=" + x + ", y=" + y + ", angle=" + angle + "}";
    }
}
