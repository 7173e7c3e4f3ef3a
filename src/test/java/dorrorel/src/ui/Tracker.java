/*
 * Starts the tracker once for each test class and lets tests drive it from their own thread.
 * Events are dispatched on the event thread, and tests read labels, save.json and screen pixels.
 * start deletes the save and image cache before main runs, then keeps the frame and map panel in
 * static fields that the class's tests share. Actions that open modal dialogs use later and
 * finish. await polls all showing windows for a component, which find looks for depth-first.
 */
package dorrorel.src.ui;

import com.google.gson.JsonParser;

import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;

import dorrorel.src.MarioKartWorldTracker;

// Base of the tests: starts the tracker through its main() once in this JVM (surefire forks one a test class)
// on a fresh data/ folder, and leaves every kind shown and nothing completed after each test.
abstract class Tracker
{
	/**
	 * Relative to the working directory, like the data folder the tracker uses.
	 */
	static final Path SAVE = Path.of("data/save.json");
	static JFrame frame;
	static MapPanel panel;
	
	@BeforeAll
	static void start() throws Exception
	{
		Files.deleteIfExists(SAVE);
		Files.deleteIfExists(Path.of("data/images.zip"));
		// A daemon thread, so it never keeps the JVM alive once the tests end.
		Thread.ofPlatform().daemon().start(() -> MarioKartWorldTracker.main());
		frame = (JFrame)await(Frame.class, window -> window.getTitle().equals("Mario Kart World Progress Tracker"));
		panel = find(frame, MapPanel.class, map -> true);
		// An empty invokeAndWait returns only after all events queued so far have run, including
		// startup work.
		onEdt(() -> {});
	}
	
	static void onEdt(Runnable run) throws Exception
	{
		EventQueue.invokeAndWait(run);
	}
	
	// Runs on the event thread without waiting, for actions that open a modal dialog.
	static CountDownLatch later(Runnable run)
	{
		CountDownLatch done = new CountDownLatch(1);
		// The latch counts down only after run returns, which for a modal dialog means after it
		// has closed.
		EventQueue.invokeLater(() -> {
			run.run();
			done.countDown();
		});
		return done;
	}
	
	static void finish(CountDownLatch done) throws Exception
	{
		// Waits up to 20 s and fails the test instead of hanging.
		if(!done.await(20, TimeUnit.SECONDS)) throw new AssertionError("action did not finish");
	}
	
	@AfterEach
	void reset() throws Exception
	{
		for(String kind : new String[] {"P-Switches", "Medals", "Panels", "Chucks"}) filter(kind, true);
		// Runs after every kind is shown again, so clearing the visible markers clears all of
		// them.
		onEdt(() -> panel.setCompletionState(false));
	}
	
	static Set<String> saved() throws Exception
	{
		Set<String> ids = new HashSet<>();
		// Expects a top-level "completed" array of id strings.
		JsonParser.parseString(Files.readString(SAVE)).getAsJsonObject().getAsJsonArray("completed").forEach(id -> ids.add(id.getAsString()));
		return ids;
	}
	
	static Marker marker(String name)
	{
		// Takes the first marker with that name and throws if none exists.
		return panel.markers.stream().filter(marker -> marker.name().equals(name)).findFirst().orElseThrow();
	}
	
	static Point onScreen(Marker marker)
	{
		// Map point to panel pixels: offset plus point times zoom, rounded; e.g. offset (100, 50),
		// point (200, 300), zoom 1.1 gives (320, 380).
		return new Point(panel.offset.x + Math.round(marker.point.x * panel.zoom), panel.offset.y + Math.round(marker.point.y * panel.zoom));
	}
	
	static MouseEvent event(int id, Point at, int button)
	{
		return new MouseEvent(panel, id, System.currentTimeMillis(), 0, at.x, at.y, 1, false, button);
	}
	
	static void mouse(int id, Point at, int button) throws Exception
	{
		onEdt(() -> panel.dispatchEvent(event(id, at, button)));
	}
	
	static void click(Marker marker) throws Exception
	{
		mouse(MouseEvent.MOUSE_CLICKED, onScreen(marker), MouseEvent.BUTTON1);
	}
	
	// What the screen shows at a point of the map, once painting has caught up.
	static void assertShows(Color expected, Point at) throws Exception
	{
		// Robot reads real screen pixels, so panel coordinates are moved by the panel's screen
		// origin.
		Robot robot = new Robot();
		Point origin = panel.getLocationOnScreen();
		Color shown = null;
		// Up to 40 tries 50 ms apart, flushing the event queue each time so that pending repaints
		// run; the last color read is asserted.
		for(int i = 0; i < 40 && !expected.equals(shown); i++)
		{
			Thread.sleep(50);
			onEdt(() -> {});
			shown = robot.getPixelColor(origin.x + at.x, origin.y + at.y);
		}
		Assertions.assertEquals(expected, shown);
	}
	
	static String counter(String kind)
	{
		// A counter is the label right after its "Kind:" title in the same parent.
		JLabel title = find(frame, JLabel.class, label -> label.getText().equals(kind + ":"));
		List<Component> side = List.of(title.getParent().getComponents());
		return ((JLabel)side.get(side.indexOf(title) + 1)).getText();
	}
	
	static String counters()
	{
		return counter("P-Switches") + ", " + counter("Medals") + ", " + counter("Panels") + ", " + counter("Chucks");
	}
	
	static JMenuItem menuItem(String name)
	{
		// Searches only the direct items of each menu bar entry, cast to JMenu.
		for(MenuElement menu : frame.getJMenuBar().getSubElements())
			for(Component item : ((JMenu)menu).getMenuComponents())
				if(item instanceof JMenuItem found && name.equals(found.getText())) return found;
		throw new AssertionError(name);
	}
	
	static void filter(String kind, boolean shown) throws Exception
	{
		Checkbox box = find(frame, Checkbox.class, check -> check.getLabel().equals(kind));
		onEdt(() -> {
			box.setState(shown);
			// setState does not notify listeners, so the item event is dispatched by hand.
			box.dispatchEvent(new ItemEvent(box, ItemEvent.ITEM_STATE_CHANGED, kind, shown ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
		});
	}
	
	static <T extends Component> T await(Class<T> type, Predicate<T> test) throws Exception
	{
		// 200 polls, 100 ms apart, give about 20 s before failing.
		for(int i = 0; i < 200; i++)
		{
			for(Window window : Window.getWindows())
			{
				T found = window.isShowing() ? find(window, type, test) : null;
				if(found != null) return found;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no " + type.getSimpleName() + " shown");
	}
	
	static <T extends Component> T find(Component component, Class<T> type, Predicate<T> test)
	{
		// Pre-order, depth-first: the component itself is tested before its children, and the
		// first match wins.
		if(type.isInstance(component) && test.test(type.cast(component))) return type.cast(component);
		if(component instanceof Container parent)
		{
			for(Component child : parent.getComponents())
			{
				T found = find(child, type, test);
				if(found != null) return found;
			}
		}
		return null;
	}
}
