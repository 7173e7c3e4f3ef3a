/*
 * Shows a progress dialog while a background platform thread runs the registry's missing-icon
 * download. The worker reports progress as a two-element array, read as done count then total.
 * Each update is moved onto the event thread before it touches the progress bar. A shared cancel
 * flag lets the Cancel button stop the work, and a completion callback closes the dialog.
 */
package dorrorel.src.ui;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.EmptyBorder;

import dorrorel.src.data.Registry;

public class DownloadTask extends JDialog
{
	private static final long serialVersionUID = 142921231931795121L;
	
	public DownloadTask(JFrame frame)
	{
		// The dialog is modal only when an owner frame is given.
		super(frame, frame != null);
		setTitle("Downloading Images");
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setBounds(100, 100, 326, 153);
		setLocationRelativeTo(frame);
		getContentPane().setLayout(new BorderLayout());
		JPanel contentPanel = new JPanel(null);
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		JLabel progressLabel = new JLabel("Downloading location Images");
		progressLabel.setBounds(10, 11, 210, 14);
		contentPanel.add(progressLabel);
		JProgressBar progressBar = new JProgressBar();
		progressBar.setStringPainted(true);
		progressBar.setString("0 / 0");
		progressBar.setBounds(10, 38, 284, 25);
		contentPanel.add(progressBar);
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		JPanel popupButtonPane = new JPanel();
		popupButtonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(popupButtonPane, BorderLayout.SOUTH);
		// This flag is shared between the Cancel button and the worker, which checks it from
		// another thread.
		AtomicBoolean cancelled = new AtomicBoolean();
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(e -> {
			cancelled.set(true);
			dispose();
		});
		popupButtonPane.add(cancel);
		// The worker must start before setVisible, because showing a modal dialog blocks this
		// constructor until it is disposed. For example, a progress of {3, 10} shows "3 / 10" and
		// fills the bar to 30%.
		Thread.ofPlatform().start(() -> Registry.INSTANCE.downloadMissingIcons(progress -> EventQueue.invokeLater(() -> {
			progressBar.setString(progress[0] + " / " + progress[1]);
			progressBar.setMaximum(progress[1]);
			progressBar.setValue(progress[0]);
			repaint();
		}), cancelled, () -> EventQueue.invokeLater(this::dispose)));
		setVisible(true);
	}
}
