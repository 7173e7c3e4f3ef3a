/*
 * Builds the tracker window around a map panel, with a File menu for importing, exporting and
 * downloading, bulk-action and view-reset menus, and a side panel of filter checkboxes and
 * per-type progress counts. The four static checkboxes are shared state: each filter change reads
 * all of them and passes the resulting set to the panel's filter update. The panel reports
 * progress through a listener that recomputes all four counts from the registry. After the window
 * is shown, the main thread never returns and instead polls the registry's download queue every 50
 * ms.
 */
package dorrorel.src;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.awt.BorderLayout;
import java.awt.Checkbox;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.io.BufferedReader;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import dorrorel.src.data.CollectableType;
import dorrorel.src.data.Registry;
import dorrorel.src.ui.DownloadTask;
import dorrorel.src.ui.MapPanel;
import dorrorel.src.ui.VerticalFlowLayout;

public class MarioKartWorldTracker {
	/**
	 * The starting folder comes from the "Last Folder" preference under the node named after the
	 * map panel class, falling back to the current directory; import and export both write that
	 * preference back.
	 */
	private static final JFileChooser CHOOSER = new JFileChooser(new File(Preferences.userRoot().node(MapPanel.class.getName()).get("Last Folder", new File(".").getAbsolutePath())));
	
	/**
	 * Assigned in main before the window is shown, and read by onFilterChanged, so they must be
	 * set before any checkbox event can fire.
	 */
	private static Checkbox P_SWITCH;
	private static Checkbox MEDALS;
	private static Checkbox PANEL;
	private static Checkbox CHUCKS;
	
	public static void main(String... args) {
		Toolkit.getDefaultToolkit().setDynamicLayout(false);
		JFrame frame = new JFrame();
		frame.setIconImage(new ImageIcon(MapPanel.class.getResource("/assets/images/icon.png")).getImage());
		frame.setLayout(new BorderLayout());
		frame.setBounds(0,0, 800,600);
		frame.setTitle("Mario Kart World Progress Tracker");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setLocationRelativeTo(null);
		MapPanel panel = new MapPanel(frame);
		frame.add(panel, BorderLayout.CENTER);
		JMenuBar bar = new JMenuBar();
		frame.setJMenuBar(bar);
		JMenu menu = bar.add(new JMenu("File"));
		menu.add(item("Import Save", event -> {
			final Preferences prefs = Preferences.userRoot().node(MapPanel.class.getName());
			if(CHOOSER.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION) {
				File file = CHOOSER.getSelectedFile();
				// Any name not ending in ".json" is silently ignored, and the last folder is not
				// remembered.
				if(!file.getName().endsWith(".json")) return;
				try(BufferedReader reader = Files.newBufferedReader(file.toPath())) {
					List<UUID> ids = new ArrayList<>();
					// Every id is parsed before the registry is touched, so a malformed UUID
					// string throws here and leaves the current completion set unchanged.
					for(JsonElement element : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("completed")) {
						ids.add(UUID.fromString(element.getAsString()));
					}
					Registry.INSTANCE.importSave(ids);
					panel.onImported();
				}
				catch (Exception e) {
					e.printStackTrace();
					JOptionPane.showMessageDialog(frame, "Importing caused an error \n" + e.toString(), "Importing Error", JOptionPane.ERROR_MESSAGE);
				}
				// Runs after the try block, so the folder is remembered even when the import
				// failed.
				prefs.put("Last Folder", file.getParent());
			}
		}, null));
		menu.add(item("Export Save", event -> {
			final Preferences prefs = Preferences.userRoot().node(MapPanel.class.getName());
			if(CHOOSER.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION) {
				File file = CHOOSER.getSelectedFile();
				String name = file.getName();
				int index = name.lastIndexOf(".");
				// Any extension is replaced with ".json": "backup.txt" and "backup" both become
				// "backup.json", and "my.save.json" becomes "my.save.json" again.
				if(index > -1) name = name.substring(0, index);
				name = name + ".json";
				Path save = Registry.getOrigin().resolve("data/save.json");
				// With no save file yet there is nothing to copy, so the dialog closes without an
				// error and without remembering the folder.
				if(Files.notExists(save)) return;
				try {
					// The copy lands in the chosen file's folder under the adjusted name,
					// overwriting any existing file.
					Files.copy(save, file.toPath().getParent().resolve(name), StandardCopyOption.REPLACE_EXISTING);
				}
				catch (Exception e) {
					e.printStackTrace();
					JOptionPane.showMessageDialog(frame, "Exporting caused an error \n" + e.toString(), "Exporting Error", JOptionPane.ERROR_MESSAGE);
				}
				prefs.put("Last Folder", file.getParent());
			}
		}, null));
		menu.add(item("Download all Previews", event -> {
			if(JOptionPane.showConfirmDialog(frame, "Are you sure you want to download all missing images?", "Download Images", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.OK_OPTION) new DownloadTask(frame);
		}, null));
		menu.add(item("Credits", event -> {
			JOptionPane.showMessageDialog(frame, "Credits Go to:\nhttps://mkw.techtangents.net and\nhttps://www.gamerguides.com/mario-kart-world/maps/world \nwhich are used as Resource Providers", "Credits", JOptionPane.INFORMATION_MESSAGE);
		}, null));
		JMenu controls = new JMenu("Controls");
		controls.add("Left Button: Toggle Completion/Finish Bulk Action");
		controls.add("Right Button: Show Location");
		controls.add("Left Button Dragging: Move Map");
		controls.add("Mouse Scrolling: Zoom");
		controls.add("Press 'm' when mouse is on map to start bulk action");
		JMenu bulk = new JMenu("Bulk Actions");
		bulk.add(item("Complete Visible", event -> panel.setCompletionState(true), null));
		bulk.add(item("Uncomplete Visible", event -> panel.setCompletionState(false), null));
		// Passes the pointer position, which Swing reports as null when the pointer is not over
		// the panel.
		bulk.add(item("Bulk Mark", event -> panel.startBulkMarking(panel.getMousePosition()), KeyStroke.getKeyStroke('m')));
		bar.add(bulk);
		JMenu fuckups = new JMenu("I Fucked up");
		fuckups.add(item("Reset Zoom", event -> panel.resetZoom(), KeyStroke.getKeyStroke('z')));
		fuckups.add(item("Reset Offset", event -> panel.resetMap(), KeyStroke.getKeyStroke('r')));
		bar.add(fuckups);
		bar.add(controls);
		
		JPanel sideMenu = new JPanel();
		sideMenu.setLayout(new VerticalFlowLayout(0, 5, 0));
		sideMenu.add(new JLabel("Filter"));
		// Every checkbox starts checked, so all four types are shown at first; unchecking Medals
		// sends the set of P-Switches, Panels and Chucks.
		P_SWITCH = (Checkbox)sideMenu.add(box("P-Switches", event -> onFilterChanged(panel::updateFilter)));
		MEDALS = (Checkbox)sideMenu.add(box("Medals", event -> onFilterChanged(panel::updateFilter)));
		PANEL = (Checkbox)sideMenu.add(box("Panels", event -> onFilterChanged(panel::updateFilter)));
		CHUCKS = (Checkbox)sideMenu.add(box("Chucks", event -> onFilterChanged(panel::updateFilter)));
		
		// Each label reads "completed / total" for its type, for example "3 / 20" when 3 of 20
		// medals are done.
		JLabel PSwitchProgress = new JLabel(Registry.INSTANCE.completed(CollectableType.PSWITCH) + " / " + Registry.INSTANCE.total(CollectableType.PSWITCH));
		JLabel MedalsProgress = new JLabel(Registry.INSTANCE.completed(CollectableType.MEDAL) + " / " + Registry.INSTANCE.total(CollectableType.MEDAL));
		JLabel PanelProgress = new JLabel(Registry.INSTANCE.completed(CollectableType.PANEL) + " / " + Registry.INSTANCE.total(CollectableType.PANEL));
		JLabel ChucksProgress = new JLabel(Registry.INSTANCE.completed(CollectableType.CHUCKS) + " / " + Registry.INSTANCE.total(CollectableType.CHUCKS));
		panel.setProgressListener(() -> {
			PSwitchProgress.setText(Registry.INSTANCE.completed(CollectableType.PSWITCH) + " / " + Registry.INSTANCE.total(CollectableType.PSWITCH));
			MedalsProgress.setText(Registry.INSTANCE.completed(CollectableType.MEDAL) + " / " + Registry.INSTANCE.total(CollectableType.MEDAL));
			PanelProgress.setText(Registry.INSTANCE.completed(CollectableType.PANEL) + " / " + Registry.INSTANCE.total(CollectableType.PANEL));
			ChucksProgress.setText(Registry.INSTANCE.completed(CollectableType.CHUCKS) + " / " + Registry.INSTANCE.total(CollectableType.CHUCKS));
			// The labels are updated first and the repaint is queued on the event thread, so the
			// side panel redraws with the new text.
			EventQueue.invokeLater(sideMenu::repaint);
		});
		
		sideMenu.add(new JLabel("P-Switches:"));
		sideMenu.add(PSwitchProgress);
		sideMenu.add(new JLabel("Medals:"));
		sideMenu.add(MedalsProgress);
		sideMenu.add(new JLabel("Panels:"));
		sideMenu.add(PanelProgress);
		sideMenu.add(new JLabel("Chucks:"));
		sideMenu.add(ChucksProgress);
		frame.add(sideMenu, BorderLayout.WEST);
		panel.resetMap();
		frame.setVisible(true);
		// The main thread stays here for the life of the program, moving finished background
		// downloads into the image archive; exceptions are printed so the loop keeps running.
		while(true) {
			try {
				Registry.INSTANCE.processQueue();
				Thread.sleep(Duration.ofMillis(50));
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private static Checkbox box(String name, ItemListener listener) {
		Checkbox box = new Checkbox(name, true);
		box.addItemListener(listener);
		return box;
	}
	
	/**
	 * Builds the set from the current state of all four checkboxes rather than the one that
	 * changed, so the panel always receives the complete filter.
	 */
	private static void onFilterChanged(Consumer<EnumSet<CollectableType>> consumer) {
		EnumSet<CollectableType> types = EnumSet.noneOf(CollectableType.class);
		if(P_SWITCH.getState()) types.add(CollectableType.PSWITCH);
		if(MEDALS.getState()) types.add(CollectableType.MEDAL);
		if(PANEL.getState()) types.add(CollectableType.PANEL);
		if(CHUCKS.getState()) types.add(CollectableType.CHUCKS);
		consumer.accept(types);
	}
	
	/**
	 * A null stroke leaves the item without a keyboard shortcut.
	 */
	private static JMenuItem item(String name, ActionListener action, KeyStroke stroke) {
		JMenuItem item = new JMenuItem(name);
		item.addActionListener(action);
		item.setAccelerator(stroke);
		return item;
	}
}
