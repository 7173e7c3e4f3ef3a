/*
 * Draws the world map with one icon per collectable and handles panning, zooming, hover
 * highlighting and completion marking. Markers are built once from the registry; a filtered subset
 * is kept for drawing and hit tests. Screen points become map coordinates through the shared
 * offset and zoom, which paint applies as a transform. Completion changes go through each Marker
 * to the registry, and an optional progress callback runs after user-driven changes. Bulk marking
 * starts through startBulkMarking, follows the mouse as a rubber-band rectangle, and ends with a
 * left click that asks whether to complete or uncomplete the enclosed markers.
 */
package dorrorel.src.ui;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import dorrorel.src.data.Collectable;
import dorrorel.src.data.CollectableType;
import dorrorel.src.data.Registry;

public class MapPanel extends JPanel
{
	private static final long serialVersionUID = 7639401429824622357L;
	
	JFrame owner;
	Runnable progressUpdate;
	
	/**
	 * Scale factor from map pixels to screen pixels.
	 */
	float zoom = 1;

	/**
	 * Screen position of the map image's top-left corner, before scaling.
	 */
	Point offset = new Point(-568, -271);
	/**
	 * Last press or drag point in screen coordinates, used to compute pan deltas.
	 */
	Point lastDrag = null;
	
	/**
	 * Corners of the bulk-selection rectangle in map coordinates. A non-null startPos means bulk
	 * marking is active; lastPos tracks the mouse.
	 */
	Point startPos, lastPos;
	
	Image map = new ImageIcon(MapPanel.class.getResource("/assets/images/map.png")).getImage();
	/**
	 * In each icon pair, index 0 is the normal icon and index 1 the completed one, matching
	 * Marker.draw.
	 */
	Image[] medal = new Image[] {
			new ImageIcon(MapPanel.class.getResource("/assets/images/medal.png")).getImage(),
			new ImageIcon(MapPanel.class.getResource("/assets/images/medal_disabled.png")).getImage()
			};
	Image[] panel = new Image[] {
			new ImageIcon(MapPanel.class.getResource("/assets/images/panel.png")).getImage(),
			new ImageIcon(MapPanel.class.getResource("/assets/images/panel_disabled.png")).getImage()
			};
	Image[] pswitch = new Image[] {
			new ImageIcon(MapPanel.class.getResource("/assets/images/pswitch.png")).getImage(),
			new ImageIcon(MapPanel.class.getResource("/assets/images/pswitch_disabled.png")).getImage()
			};
	Image[] chuck = new Image[] {
			new ImageIcon(MapPanel.class.getResource("/assets/images/chucks.png")).getImage(),
			new ImageIcon(MapPanel.class.getResource("/assets/images/chucks_disabled.png")).getImage()
			};
	
	/**
	 * markers holds every collectable, while visibleMarkers holds only those that pass the current
	 * type filter.
	 */
	List<Marker> markers = new ArrayList<>();
	List<Marker> visibleMarkers = new ArrayList<>();
	
	/**
	 * The marker currently flagged as hovered, kept so only one highlight is active at a time.
	 */
	Marker lastMarker = null;
	
	private Image[] fromType(CollectableType type)
	{
		return switch(type)
		{
			case MEDAL -> medal;
			case PANEL -> panel;
			case PSWITCH -> pswitch;
			case CHUCKS -> chuck;
			// Any type without its own icons falls back to the P-switch icons.
			default -> pswitch;
		};
	}
	
	public MapPanel(JFrame frame)
	{
		owner = frame;
		Registry.INSTANCE.load();
		for(Collectable entry : Registry.INSTANCE.collectables())
		{
			Marker marker = new Marker(entry.id(), entry.type(), entry.name(), entry.position(), fromType(entry.type()));
			markers.add(marker);
			visibleMarkers.add(marker);
		}
		
		
		MouseAdapter adapter = new MouseAdapter() {
			
			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				// Zoom changes by a factor of 1.1 per wheel event, whatever the rotation size. The
				// offset is then scaled about the cursor so the map point under it stays put. For
				// example, with zoom 1, offset.x -568 and mouse.x 100, zooming in gives offset.x =
				// (int)(100 - 1.1 * 668) = -634.
				double oldZoom = zoom;
		        zoom = e.getPreciseWheelRotation() < 0 ?
		            zoom * 1.1f :
		            zoom / 1.1f;
				// Mouse position in screen coordinates
		        Point mouse = e.getPoint();
		        double scaleRatio = zoom / oldZoom;
	            offset.x = (int)(mouse.x - scaleRatio * (mouse.x - offset.x));
	            offset.y = (int)(mouse.y - scaleRatio * (mouse.y - offset.y));
		        repaint();
			}
			
			@Override
			public void mousePressed(MouseEvent e) {
				lastDrag = e.getPoint();
			}
			
			@Override
			public void mouseMoved(MouseEvent e) {
				// lastPos updates on every move so the selection rectangle follows the cursor.
				lastPos = screenToMap(e.getPoint());
				if(startPos != null) repaint();
				Marker marker = findMarker(lastPos, zoom);
				// Repaint only when the hovered marker changes, and clear the old highlight first.
				if(marker == lastMarker) return;
				if(lastMarker != null)
				{
					lastMarker.setHovered(false);
				}
				lastMarker = marker;
				repaint();
				if(marker == null) return;
				marker.setHovered(true);
			}
			
			@Override
			public void mouseDragged(MouseEvent e) {
				// A drag with no recorded press point is ignored.
				if(lastDrag == null) return;
				offset.translate(e.getX() - lastDrag.x, e.getY() - lastDrag.y);
				lastDrag = e.getPoint();
				repaint();
			}
			
			@Override
			public void mouseClicked(MouseEvent e) {
				// While bulk marking is active, clicks never toggle single markers.
				if(startPos != null)
				{
					if(e.getButton() == MouseEvent.BUTTON1)
					{
						int result =JOptionPane.showOptionDialog(
								frame,                             // the parent that the dialog blocks
								"What do you want to do?", // the dialog message
								"Bulk Marking", // the title of the dialog window
								JOptionPane.DEFAULT_OPTION, // option type
								JOptionPane.QUESTION_MESSAGE, // message type
								null,                               // optional icon, use null to use the default icon
								new Object[] {"Complete", "Uncomplete", "Cancel"},  // options string array, will be made into buttons
								"Complete"                      // option that should be made into a default button
								);
						// Option indexes follow the array: 0 is Complete, 1 is Uncomplete and 2 is
						// Cancel. Cancelling, closing the dialog or selecting no markers returns
						// without clearing startPos, so the selection stays active.
						if(result == 2 || result == JOptionPane.CLOSED_OPTION) return;
						// getMarkedArea reads lastPos, which is set only by mouse moves.
						List<Marker> markers = getMarkers(getMarkedArea(), zoom);
						if(markers.isEmpty()) return;
						boolean completion = result == 0;
						// The bulk flag is raised around the per-marker registry updates and
						// lowered right after.
						Registry.INSTANCE.setBulkOperation(true);
						markers.forEach(marker -> marker.setCompletion(completion));
						Registry.INSTANCE.setBulkOperation(false);
						startPos = null;
						repaint();
						if(progressUpdate != null)
							progressUpdate.run();
					}
					return;
				}
				Point mapPoint = screenToMap(e.getPoint());
				Marker marker = findMarker(mapPoint, zoom);
				if(marker == null) return;
				
				// A left click toggles completion; a right click opens the location's image
				// dialog.
				if(e.getButton() == MouseEvent.BUTTON1)
				{
					marker.toggle();
					repaint();
					if(progressUpdate != null)
						progressUpdate.run();
				}
				else if(e.getButton() == MouseEvent.BUTTON3){
					Collectable entry = Registry.INSTANCE.get(marker.id());
					new LocationDisplay(owner, entry.name(), entry.images());
				}
			}
		};
		
		addMouseListener(adapter);
		addMouseWheelListener(adapter);
		addMouseMotionListener(adapter);
	}
	
	public void setProgressListener(Runnable run) {
		progressUpdate = run;
	}
	
	/**
	 * Converts a screen point to map coordinates as the anchor corner of the selection.
	 */
	public void startBulkMarking(Point point) {
		startPos = screenToMap(point);
	}
	
	/**
	 * Reloads each marker's completion state from the registry after an import.
	 */
	public void onImported() {
		markers.forEach(Marker::updateCompletion);
		EventQueue.invokeLater(this::repaint);
		if(progressUpdate != null)
			progressUpdate.run();
	}
	
	/**
	 * Only the zoom is reset; the offset stays, so the view shifts relative to the map.
	 */
	public void resetZoom() {
		zoom = 1;
		EventQueue.invokeLater(this::repaint);
	}
	
	/**
	 * Centres the map at the current zoom. Nothing moves while the image or panel size is unknown
	 * or zero. For example, an 800-wide panel with a 1000-wide image at zoom 1 gives offset.x =
	 * -100.
	 */
	public void resetMap() {
		int imageWidth = map.getWidth(this);
        int imageHeight = map.getHeight(this);
        int panelWidth = getWidth();
        int panelHeight = getHeight();
        if(imageWidth > 0 && imageHeight > 0 && panelWidth > 0 && panelHeight > 0)
        {
        	offset.setLocation((panelWidth - (int)(imageWidth * zoom)) / 2, (panelHeight - (int)(imageHeight * zoom)) / 2);
        }
		EventQueue.invokeLater(this::repaint);
	}
	
	/**
	 * Rebuilds the visible list in the original marker order. Hidden markers keep their completion
	 * state.
	 */
	public void updateFilter(EnumSet<CollectableType> types)
	{
		visibleMarkers.clear();
		markers.forEach(marker -> {
			if(types.contains(marker.type()))
			{
				visibleMarkers.add(marker);
			}
		});
		EventQueue.invokeLater(this::repaint);
	}
	
	/**
	 * Applies the completion value to visible markers only, inside one bulk operation.
	 */
	public void setCompletionState(boolean value) {
		Registry.INSTANCE.setBulkOperation(true);
		visibleMarkers.forEach(marker -> marker.setCompletion(value));
		Registry.INSTANCE.setBulkOperation(false);
		EventQueue.invokeLater(this::repaint);
		if(progressUpdate != null)
			progressUpdate.run();
	}
	
	
	@Override
	public void paint(Graphics g) {
		super.paint(g);
		
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		
        // Translating before scaling maps a map point p to offset + p * zoom, the inverse of
        // screenToMap.
        AffineTransform at = new AffineTransform();
        at.translate(offset.x, offset.y);
        at.scale(zoom, zoom);
        
        // Apply the transform only for map-related drawing
        g2.transform(at);
        g2.drawImage(map, 0, 0, this);
        for(Marker marker : visibleMarkers)
        {
        	marker.draw(g2, zoom);
        }
        // Hover outlines are drawn in a second pass so they sit above every icon.
        for(Marker marker : visibleMarkers)
        {
        	marker.drawHover(g2, zoom);
        }
        if(startPos != null && lastPos != null)
        {
        	Point start = new Point(startPos);
        	Point end = new Point(lastPos);
        	// The corners are swapped so the rectangle has non-negative width and height whichever
        	// way the mouse moved.
        	if(start.x > end.x)
        	{
        		int sub = start.x;
        		start.x = end.x;
        		end.x = sub;
        	}
        	if(start.y > end.y)
        	{
        		int sub = start.y;
        		start.y = end.y;
        		end.y = sub;
        	}
        	g2.setColor(Color.BLUE);
        	g2.drawRect(start.x, start.y, end.x - start.x, end.y - start.y);
        }
	}
	
	/**
	 * Builds the same normalised rectangle that paint draws, in map coordinates.
	 */
	private Rectangle getMarkedArea() {
    	Point start = new Point(startPos);
    	Point end = new Point(lastPos);
    	if(start.x > end.x)
    	{
    		int sub = start.x;
    		start.x = end.x;
    		end.x = sub;
    	}
    	if(start.y > end.y)
    	{
    		int sub = start.y;
    		start.y = end.y;
    		end.y = sub;
    	}
    	return new Rectangle(start.x, start.y, end.x - start.x, end.y - start.y);	
	}
	
	/**
	 * Collects the visible markers whose zoom-adjusted icon box intersects the rectangle.
	 */
	private List<Marker> getMarkers(Rectangle rect, float zoom) {
		List<Marker> markers = new ArrayList<>();
		for(int i = 0,m=visibleMarkers.size();i<m;i++) {
			Marker marker = visibleMarkers.get(i);
			if(marker.collides(rect, zoom))
				markers.add(marker);
		}
		return markers;
	}
	
	/**
	 * Returns the first visible marker in list order whose icon box contains the point, or null.
	 */
	private Marker findMarker(Point point, float zoom) {
		for(int i = 0,m=visibleMarkers.size();i<m;i++) {
			Marker marker = visibleMarkers.get(i);
			if(marker.isHovered(point, zoom))
				return marker;
		}
		return null;
	}
	
	/**
	 * Undoes the paint transform, truncating toward zero. For example, with offset.x -568, zoom 1
	 * and screen x 32, this gives map x 600.
	 */
	private Point screenToMap(Point screenPoint)
	{
		int mapX = (int)((screenPoint.x - offset.x) / zoom);
	    int mapY = (int)((screenPoint.y - offset.y) / zoom);
	   return new Point(mapX, mapY);
	}
}
