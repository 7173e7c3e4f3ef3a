/*
 * Opens a resizable dialog with one tab per named image of a location. Each image is fetched from
 * the registry on its own platform thread, so slow loads do not block the event thread. When the
 * load finishes, the event thread either fills that tab with a stretched image panel or drops the
 * tab if no image came back. Clicking an image closes the dialog.
 */
package dorrorel.src.ui;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import dorrorel.src.data.Registry;
import dorrorel.src.data.TaggedImage;

public class LocationDisplay extends JDialog
{
	private static final long serialVersionUID = 3803744617604239360L;

	public LocationDisplay(JFrame frame, String name, Map<String, TaggedImage> images) {
		setTitle(name + " Images");
		setBounds(0, 0, 700, 700);
		setResizable(true);
		setLocationRelativeTo(frame);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout());
		JTabbedPane tabs = new JTabbedPane(JTabbedPane.TOP);
		getContentPane().add(tabs, BorderLayout.CENTER);
		// Tabs are added right away in map iteration order and filled in later, so a tab may sit
		// empty until its load finishes.
		images.forEach((key, value) -> {
			JPanel panel = new JPanel(new BorderLayout());
			tabs.addTab(firstLetterUppercase(key), panel);
			Thread.ofPlatform().name("Image Loader", 1L).start(() -> {
				var image = Registry.INSTANCE.getImage(value);
				if(image == null)
				{
					// A failed or missing image removes its tab rather than leaving it blank.
					EventQueue.invokeLater(() -> tabs.remove(panel));
					return;
				}
				EventQueue.invokeLater(() -> {
					panel.add(new ImagePanel(image, this), BorderLayout.CENTER);
					repaint();
				});
			});
		});
		setVisible(true);
		// The listener repaints on resize, so each ImagePanel redraws its image at the new size.
		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				repaint();
	        }
		});
	}
	
	/**
	 * Capitalises the first character by rewriting its first occurrence, so "night" becomes
	 * "Night". A null or empty input is returned unchanged.
	 */
	public static String firstLetterUppercase(String str) {
		if(str == null || str.isEmpty()) return str;
	    String first = Character.toString(str.charAt(0));
	    return str.replaceFirst(first, first.toUpperCase());
	}
	
	/**
	 * An AWT panel that stretches its image to the panel's current width and height, ignoring
	 * aspect ratio.
	 */
	private static class ImagePanel extends Panel
	{
		private static final long serialVersionUID = 5945747347624323542L;
		
		BufferedImage image;
		
		/**
		 * Any mouse click on the image closes the owning dialog.
		 */
		public ImagePanel(BufferedImage image, JDialog owner) {
			this.image = image;
			addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					owner.dispose();
				}
			});
		}
		
		public void paint(Graphics g) {
			super.paint(g);
			g.drawImage(image, 0, 0, getWidth(), getHeight(), this);
		}
		
	}
	
	
}
