/*
 * Tests bulk marking, importing and exporting a save through the real frame, answering modal
 * dialogs and file choosers from the test thread. Each choose overload starts its action with
 * later, waits for the dialog's component, answers it on the event thread, and waits on the latch
 * with finish, in the test itself or right inside choose. Results are checked against both the
 * side counters and the ids in save.json.
 */
package dorrorel.src.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dorrorel.src.data.Registry;

// Jobs 6 to 8: Bulk Mark, Import Save, Export Save.
class SaveTest extends Tracker
{
	/**
	 * JUnit gives each test a fresh directory, so the written files never carry over.
	 */
	@TempDir
	Path dir;
	
	@Test
	void bulkMarkAppliesChoiceToVisibleMarkersInRectangle() throws Exception
	{
		// With Panels hidden, the rectangle from Medal 1 to Panel 2 should only mark Medals 1 and
		// 2.
		filter("Panels", false);
		Point from = onScreen(marker("Medal 1"));
		Point to = onScreen(marker("Panel 2"));
		// The start moves 30 px up and left so that Medal 1 lies inside the rectangle, not on its
		// corner.
		from.translate(-30, -30);
		onEdt(() -> panel.startBulkMarking(from));
		mouse(MouseEvent.MOUSE_MOVED, to, 0);
		
		// Cancel leaves all counters at zero; Complete then marks the two medals inside.
		choose(to, "Cancel");
		assertEquals("0 / 3, 0 / 3, 0 / 3, 0 / 3", counters());
		choose(to, "Complete");
		assertEquals("0 / 3, 2 / 3, 0 / 3, 0 / 3", counters());
		assertEquals(Set.of(marker("Medal 1").id().toString(), marker("Medal 2").id().toString()), saved());
	}
	
	@Test
	void importSaveReplacesProgressOnlyFromGoodJsonFiles() throws Exception
	{
		// Medal 3 is completed first, so the final check shows an import replaces progress instead
		// of merging with it.
		click(marker("Medal 3"));
		Set<String> ids = Set.of(marker("Chuck 3").id().toString(), marker("P-Switch 1").id().toString());
		// Writes {"completed": ["id1", "id2"]} with the ids of Chuck 3 and P-Switch 1.
		Path file = Files.writeString(dir.resolve("progress.json"), "{\"completed\": [\"" + String.join("\", \"", ids) + "\"]}");
		finish(choose("Import Save", file));
		assertEquals("1 / 3, 0 / 3, 0 / 3, 1 / 3", counters());
		assertTrue(marker("Chuck 3").disabled);
		assertEquals(ids, saved());
		
		// A .txt file changes nothing, even with valid content, and no dialog has to be answered.
		finish(choose("Import Save", Files.writeString(dir.resolve("progress.txt"), "{\"completed\": []}")));
		// A .json file whose only entry is the text medal instead of a marker id brings up the
		// Importing Error dialog; progress and save stay as the first import left them.
		CountDownLatch broken = choose("Import Save", Files.writeString(dir.resolve("broken.json"), "{\"completed\": [\"medal\"]}"));
		JDialog error = await(JDialog.class, dialog -> dialog.getTitle().equals("Importing Error"));
		onEdt(error::dispose);
		finish(broken);
		assertEquals("1 / 3, 0 / 3, 0 / 3, 1 / 3", counters());
		assertEquals(ids, saved());
		assertFalse(Registry.INSTANCE.isCompleted(marker("Medal 3").id()));
	}
	
	@Test
	void exportSaveCopiesSaveWithJsonExtension() throws Exception
	{
		click(marker("Panel 3"));
		// The chosen path has no extension; the export writes backup.json with the same content as
		// the save.
		finish(choose("Export Save", dir.resolve("backup")));
		assertEquals(Files.readString(SAVE), Files.readString(dir.resolve("backup.json")));
	}
	
	// A left click on the map while bulk marking, answered with one of the dialog's options.
	private static void choose(Point at, String option) throws Exception
	{
		// Run with later because the click opens a modal dialog and returns only after it is
		// answered.
		CountDownLatch done = later(() -> panel.dispatchEvent(event(MouseEvent.MOUSE_CLICKED, at, MouseEvent.BUTTON1)));
		JButton button = await(JButton.class, found -> option.equals(found.getText()));
		onEdt(button::doClick);
		finish(done);
	}
	
	// A File menu item whose file chooser is answered with the given file.
	private static CountDownLatch choose(String item, Path file) throws Exception
	{
		CountDownLatch done = later(() -> menuItem(item).doClick());
		// The chooser is found by type alone, as it is the only one shown.
		JFileChooser chooser = await(JFileChooser.class, found -> true);
		onEdt(() -> {
			chooser.setSelectedFile(file.toFile());
			chooser.approveSelection();
		});
		return done;
	}
}
