/*
 * Holds one collectable's icon on the map: its map position, its pair of icons, a hover flag and a
 * completion flag. The completion flag mirrors the registry and writes back to it on every change.
 * Icon size is set in map units and shrinks as zoom grows, so drawing, hit testing and rectangle
 * tests all use the same size.
 */
package dorrorel.src.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.UUID;

import dorrorel.src.data.CollectableType;
import dorrorel.src.data.Registry;

public class Marker
{
	UUID id;
	CollectableType type;
	Point point;
	Image[] display;
	String name;
	/**
	 * True when the collectable is completed; it selects the second icon.
	 */
	boolean disabled;
	/**
	 * Nominal icon size in map pixels at zoom 1.
	 */
	int size = 32;
	
	boolean hovered;
	
	public Marker(UUID id, CollectableType type, String name, Point point, Image[] display) {
		this.id = id;
		this.type = type;
		this.point = point;
		this.display = display;
		this.name = name;
		disabled = Registry.INSTANCE.isCompleted(id);
	}
	
	public void toggle() {
		setCompletion(!disabled);
	}
	
	/**
	 * The local flag is set first, then the registry is updated to match.
	 */
	public void setCompletion(boolean value) {
		disabled = value;
		if(disabled)
			Registry.INSTANCE.markComplete(id);
		else
			Registry.INSTANCE.unmarkComplete(id);
	}
	
	public String name() {
		return name;
	}
	
	public UUID id() {
		return id;
	}
	
	public CollectableType type() {
		return type;
	}
	
	public boolean isHovered(Point point, float zoom) {
		// The box size is size / zoom clamped to 5..32, then halved. At zoom 2 that is 16, half 8.
		// At zoom 0.5, 64 is capped to 32, half 16. At zoom 10, 3 is raised to 5, half 2.
		int realSize = Math.clamp((int)(size / zoom), 5, size) >> 1;
		return point.x >= this.point.x - realSize && point.x <= this.point.x + realSize && point.y >= this.point.y - realSize && point.y <= this.point.y + realSize;
	}
	
	/**
	 * Uses the same half-size as isHovered, so rectangle selection matches hover hit-testing.
	 */
	public boolean collides(Rectangle rect, float zoom) {
		int realSize = Math.clamp((int)(size / zoom), 5, size) >> 1;
		return rect.intersects(point.x - realSize, point.y - realSize, realSize * 2, realSize * 2);
	}
	
	public boolean isHovered() {
		return hovered;
	}
	
	public void setHovered(boolean value) {
		hovered = value;
	}
	
	/**
	 * Re-reads completion from the registry without writing back.
	 */
	public void updateCompletion() {
		disabled = Registry.INSTANCE.isCompleted(id);
	}
	
	public void draw(Graphics2D g2, float zoom)
	{
		int realSize = Math.clamp((int)(size / zoom), 5, size);
		// The icon is centred on the marker's point.
		g2.drawImage(display[disabled ? 1 : 0], point.x - (realSize >> 1), point.y - (realSize >> 1), realSize, realSize, null);
	}
	
	public void drawHover(Graphics2D g2, float zoom)
	{
		int realSize = Math.clamp((int)(size / zoom), 5, size);
		if(hovered)
		{
			g2.setColor(Color.BLACK);
			// A stroke width of 2 / zoom keeps the outline about two screen pixels wide at any
			// zoom.
			g2.setStroke(new BasicStroke(1 / zoom * 2));
			g2.drawRect(point.x - (realSize >> 1), point.y - (realSize >> 1), realSize, realSize);
		}
	}
}
