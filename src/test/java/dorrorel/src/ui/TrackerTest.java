/*
 * Exercises the main map interactions on the shared frame: startup state, toggling with a left
 * click and reloading the save, filtering, hover painting, dragging and wheel zoom, the reset menu
 * items, completing visible kinds, and the Credits dialog. Results are read back from the
 * registry, the side counters, save.json and screen pixels via assertShows. Each test starts from
 * the state that reset leaves.
 */
package dorrorel.src.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

import dorrorel.src.data.Registry;

// Jobs 1 to 5 and 11: start, toggle, filter, navigate, Complete / Uncomplete Visible, Credits and Controls.
class TrackerTest extends Tracker
{
	@Test
	void startShowsMapMarkersAndCounters() throws Exception
	{
		assertTrue(frame.isShowing());
		// Twelve markers, three for each of the four kinds, match the "0 / 3" counters.
		assertEquals(12, panel.markers.size());
		// Queues a repaint so assertShows reads a painted frame.
		onEdt(frame::repaint);
		assertShows(new Color(0xf2c12e), onScreen(marker("Medal 1")));
		assertEquals("0 / 3, 0 / 3, 0 / 3, 0 / 3", counters());
	}
	
	@Test
	void leftClickTogglesMarkerAndSaves() throws Exception
	{
		Marker medal = marker("Medal 2");
		click(medal);
		assertShows(new Color(0x8c8c8c), onScreen(medal));
		assertTrue(Registry.INSTANCE.isCompleted(medal.id()));
		assertEquals("1 / 3", counter("Medals"));
		assertTrue(Files.readString(SAVE).contains(medal.id().toString()));
		// Reloading from save.json must keep the marker completed.
		Registry.INSTANCE.load();
		assertTrue(Registry.INSTANCE.isCompleted(medal.id()), "save.json is read back");
		
		click(medal);
		assertFalse(Registry.INSTANCE.isCompleted(medal.id()));
		assertEquals("0 / 3", counter("Medals"));
		assertFalse(Files.readString(SAVE).contains(medal.id().toString()));
		
		// 60 px right and down from the medal, a click should hit no marker and leave all counters
		// unchanged.
		Point empty = onScreen(medal);
		empty.translate(60, 60);
		mouse(MouseEvent.MOUSE_CLICKED, empty, MouseEvent.BUTTON1);
		assertEquals("0 / 3, 0 / 3, 0 / 3, 0 / 3", counters());
	}
	
	@Test
	void filteredKindIsHiddenAndNotClickable() throws Exception
	{
		Marker chuck = marker("Chuck 1");
		filter("Chucks", false);
		assertFalse(panel.visibleMarkers.contains(chuck));
		click(chuck);
		assertFalse(Registry.INSTANCE.isCompleted(chuck.id()));
		filter("Chucks", true);
		click(chuck);
		assertTrue(Registry.INSTANCE.isCompleted(chuck.id()));
	}
	
	@Test
	void dragAndZoomMoveWhereMarkersAreHit() throws Exception
	{
		Marker panelMarker = marker("Panel 3");
		Point edge = onScreen(panelMarker);
		// A point 16 px left of the marker's center: black while the mouse is over the marker, the
		// other color once it moves 40 px away.
		edge.translate(-16, 0);
		mouse(MouseEvent.MOUSE_MOVED, onScreen(panelMarker), 0);
		assertShows(Color.BLACK, edge);
		mouse(MouseEvent.MOUSE_MOVED, new Point(edge.x - 40, edge.y), 0);
		assertShows(new Color(0x2e9e4f), edge);
		
		// Dragging from (10, 10) to (60, 40) pans the map; one wheel notch up at the marker then
		// zooms by 1.1.
		mouse(MouseEvent.MOUSE_PRESSED, new Point(10, 10), MouseEvent.BUTTON1);
		mouse(MouseEvent.MOUSE_DRAGGED, new Point(60, 40), MouseEvent.BUTTON1);
		Point at = onScreen(panelMarker);
		onEdt(() -> panel.dispatchEvent(new MouseWheelEvent(panel, MouseEvent.MOUSE_WHEEL, 0, 0, at.x, at.y, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -1)));
		assertEquals(1.1f, panel.zoom, 0.001f);
		// The click at the same point still hits the marker, so zooming keeps the point under the
		// cursor fixed.
		mouse(MouseEvent.MOUSE_CLICKED, at, MouseEvent.BUTTON1);
		assertTrue(Registry.INSTANCE.isCompleted(panelMarker.id()), "the marker stays under the mouse");
		
		onEdt(() -> menuItem("Reset Zoom").doClick());
		assertEquals(1f, panel.zoom);
		onEdt(() -> menuItem("Reset Offset").doClick());
		// Reset Offset centers 1800 by 1050 map pixels in the panel, with integer halving.
		assertEquals(new Point((panel.getWidth() - 1800) / 2, (panel.getHeight() - 1050) / 2), panel.offset);
	}
	
	@Test
	void completeAndUncompleteVisibleSkipHiddenKinds() throws Exception
	{
		// With Panels hidden, Complete Visible marks 9 of the 12 markers.
		filter("Panels", false);
		onEdt(() -> menuItem("Complete Visible").doClick());
		assertEquals("3 / 3, 3 / 3, 0 / 3, 3 / 3", counters());
		assertEquals(9, saved().size());
		onEdt(() -> menuItem("Uncomplete Visible").doClick());
		assertEquals("0 / 3, 0 / 3, 0 / 3, 0 / 3", counters());
	}
	
	@Test
	void creditsAndControlsShowTheirText() throws Exception
	{
		// Run with later because Credits opens a modal message dialog.
		CountDownLatch done = later(() -> menuItem("Credits").doClick());
		JDialog credits = await(JDialog.class, dialog -> dialog.getTitle().equals("Credits"));
		assertNotNull(find(credits, JOptionPane.class, pane -> pane.getMessage().toString().contains("used as Resource Providers")));
		onEdt(credits::dispose);
		finish(done);
		// The Controls menu lists the right button's action as an item.
		assertNotNull(menuItem("Right Button: Show Location"));
	}
}
