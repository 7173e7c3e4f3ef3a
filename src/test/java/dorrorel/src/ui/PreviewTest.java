/*
 * Runs a local HTTP image host as a separate java process and makes the tracker use it by setting
 * this JVM's http proxy properties to the port the process prints. The first test opens a marker's
 * image dialog with a right click and waits for both tabs to load. It closes the dialog with a
 * click, polls data/images.zip until every image file is stored, and reads the images back with
 * the proxy cleared. It then checks that an image the host cannot serve leaves no tab. The second
 * test checks that a cancelled download adds nothing, and that the menu action fills the cache to
 * 24 entries.
 */
package dorrorel.src.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Container;
import java.awt.Panel;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import dorrorel.src.data.Collectable;
import dorrorel.src.data.Registry;
import dorrorel.src.data.TaggedImage;

// Jobs 9 and 10: Show Location and Download all Previews, served by the image-host stand-in through the proxy setting.
// Show Location goes first, while its images are not cached yet.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PreviewTest extends Tracker
{
	/**
	 * Used both to point the proxy at the host and to restore proxyHost after the cache check
	 * clears it.
	 */
	static final String LOOPBACK = InetAddress.getLoopbackAddress().getHostAddress();
	static Process host;
	
	@BeforeAll
	static void startImageHost() throws Exception
	{
		// Starts the host's source file with this JDK's own java launcher and port 0, using a path
		// relative to the working directory; stderr is merged so that one stream carries the
		// startup line.
		host = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "../stubs/ImageHost.java", "0").redirectErrorStream(true).start();
		// Blocks until the host's first line, whose last word after a space is the port it bound.
		String started = new BufferedReader(new InputStreamReader(host.getInputStream())).readLine();
		// From here on, the tracker's plain HTTP requests in this JVM go to the host, whatever
		// address they name.
		System.setProperty("http.proxyHost", LOOPBACK);
		System.setProperty("http.proxyPort", started.substring(started.lastIndexOf(' ') + 1));
	}
	
	@AfterAll
	static void stopImageHost()
	{
		host.destroy();
	}
	
	@Test
	@Order(1)
	void showLocationShowsDownloadedImagesAndCachesThem() throws Exception
	{
		Collectable medal = Registry.INSTANCE.get(marker("Medal 3").id());
		mouse(MouseEvent.MOUSE_CLICKED, onScreen(marker("Medal 3")), MouseEvent.BUTTON3);
		JDialog dialog = await(JDialog.class, found -> found.getTitle().equals("Medal 3 Images"));
		await(JTabbedPane.class, tabs -> tabs.getTabCount() == 2 && loaded(tabs, 0) && loaded(tabs, 1));
		// A left click at (5, 5) on the dialog's first AWT Panel has to close the dialog.
		onEdt(() -> find(dialog, Panel.class, image -> true).dispatchEvent(new MouseEvent(dialog, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1)));
		assertFalse(dialog.isShowing());
		
		// Cache entries are named after each image's file id, with dashes turned into underscores,
		// plus .jpg.
		Set<String> files = medal.images().values().stream().map(image -> image.fileId().toString().replace("-", "_") + ".jpg").collect(Collectors.toSet());
		// The files are stored by a separate loop, so this polls up to 100 times, 100 ms apart,
		// for about 10 s.
		for(int i = 0; i < 100 && !cached().containsAll(files); i++) Thread.sleep(100);
		assertTrue(cached().containsAll(files), "stored by the main loop's processQueue");
		// With the proxy host cleared, the images cannot come from the local host, so non-null
		// results must come from the zip; finally puts the proxy back for the next test.
		System.clearProperty("http.proxyHost");
		try
		{
			for(TaggedImage image : medal.images().values()) assertNotNull(Registry.INSTANCE.getImage(image), "read from the cache");
		}
		finally
		{
			System.setProperty("http.proxyHost", LOOPBACK);
		}
		
		// The random file id can't be cached, and the path ends in .png, which the host answers
		// with 404.
		TaggedImage missing = new TaggedImage(UUID.randomUUID(), "http://mkw.techtangents.net/images/missing.png", "missing");
		onEdt(() -> new LocationDisplay(frame, "Broken", Map.of("location", medal.images().get("location"), "missing", missing)));
		JTabbedPane tabs = await(JTabbedPane.class, found -> found.getTabCount() == 1 && loaded(found, 0));
		assertEquals("Location", tabs.getTitleAt(0));
		// Disposes the dialog that holds the tabs, so later await calls don't find it.
		onEdt(((JDialog)tabs.getTopLevelAncestor())::dispose);
	}
	
	@Test
	@Order(2)
	void downloadAllPreviewsFillsTheCacheUnlessCancelled() throws Exception
	{
		Set<String> before = cached();
		AtomicBoolean completed = new AtomicBoolean();
		// The cancel flag is already set; the callback is asserted right after the call with no
		// waiting, so it must run before downloadMissingIcons returns.
		Registry.INSTANCE.downloadMissingIcons(progress -> {}, new AtomicBoolean(true), () -> completed.set(true));
		assertTrue(completed.get());
		assertEquals(before, cached());
		
		// Run with later because the menu item opens a modal confirmation that blocks until OK is
		// clicked.
		CountDownLatch done = later(() -> menuItem("Download all Previews").doClick());
		JButton ok = await(JButton.class, button -> "OK".equals(button.getText()));
		onEdt(ok::doClick);
		JProgressBar bar = await(JProgressBar.class, found -> true);
		finish(done);
		assertEquals(24, cached().size());
		// The progress bar counts only the files that were missing; e.g. 2 cached before gives "22
		// / 22".
		int missing = 24 - before.size();
		assertEquals(missing + " / " + missing, bar.getString());
	}
	
	private static boolean loaded(JTabbedPane tabs, int tab)
	{
		// A tab counts as loaded once its content container holds exactly one child.
		return ((Container)tabs.getComponentAt(tab)).getComponentCount() == 1;
	}
	
	private static Set<String> cached() throws Exception
	{
		// Entry names are read from the zip, which is closed again so it isn't held open while the
		// tracker writes to it.
		try(ZipFile zip = new ZipFile("data/images.zip"))
		{
			return zip.stream().map(entry -> entry.getName()).collect(Collectors.toSet());
		}
	}
}
