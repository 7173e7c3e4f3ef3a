/*
 * An end location on the map, with a flag marking whether it is flying.
 */
package dorrorel.src.data;

import java.awt.Point;

public record EndPoint(Point location, boolean isFlying) {}
