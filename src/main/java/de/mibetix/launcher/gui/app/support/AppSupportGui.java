/*
 * Support panel that downloads a remote-support program into the launcher home directory and then
 * starts it. The buttons call into a TransferClient, which reports back through the
 * DownloadProgressListener methods. Those callbacks set downloadActive, move a finished download
 * into place and queue setUiState on the Swing event thread. setUiState derives all visibility
 * from whether the target file exists and whether a download runs, so the install, progress and
 * launch controls take turns in the same area.
 */
package de.mibetix.launcher.gui.app.support;

import de.mibetix.launcher.client.TransferClient;
import de.mibetix.launcher.client.download.DownloadProgressListener;
import de.mibetix.launcher.gui.app.AppGui;
import de.mibetix.launcher.utils.ActionButton;
import de.mibetix.launcher.utils.Gui;
import de.mibetix.launcher.utils.LocalStore;
import de.mibetix.launcher.utils.OperatingSystem;
import de.mibetix.launcher.utils.Plate;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class AppSupportGui extends Gui implements ActionListener, DownloadProgressListener {

	private static final long serialVersionUID = 1L;

	private AppGui appGui;

	private TransferClient downloadClient;

	/**
	 * Target program file; it stays null on other systems, which makes isInstalled return false.
	 */
	private File file = null;
	/**
	 * The download is written here first and only becomes file once it has the reported size.
	 */
	private File tempFile = null;

	private String url = null;

	/**
	 * Set by the download callbacks, not by the button, so the controls switch only once the
	 * client reports a start.
	 */
	private boolean downloadActive = false;
	private boolean installed = false;

	private ActionButton bInstall;
	private JLabel lMessage;
	private JProgressBar pbProgressTotal;
	private ActionButton bAbort;
	private ActionButton bLaunch;
	private JLabel[] lInfos = new JLabel[2];
	private JLabel[] lHotlines = new JLabel[3];

	public AppSupportGui(Plate plate, AppGui appGui) {
		super(plate, null);

		this.appGui = appGui;

		this.downloadClient = new TransferClient();

		// Each supported system gets its own file name in the home directory and a matching
		// download address; any other system gets neither.
		switch (OperatingSystem.getOperatingSystem()) {
			case WINDOWS:
				this.file = new File(plate.getLauncher().getHomeDirectory(), "support.exe");
				this.url = "https://downloads.vendor.example/remote/Remote_Support.exe";
				break;
			case MAC:
				this.file = new File(plate.getLauncher().getHomeDirectory(), "support.dmg");
				this.url = "https://downloads.vendor.example/remote/Remote_Support.dmg";
				break;
			default:
				break;
		}
		
		// The install and launch buttons share the same bounds; setUiState never shows both,
		// because one needs installed false and the other true.
		this.bInstall = new ActionButton();
		this.bInstall.setOpaque(true);
		this.bInstall.setFont(new Font("SansSerif", Font.BOLD, 12));
		this.bInstall.setActionCommand("install");
		this.bInstall.setText("Installieren");
		this.bInstall.addActionListener(this);
		this.bInstall.setFocusable(false);
		this.bInstall.setForeground(new Color(0xffffff));
		this.bInstall.setBackground(new Color(0x262626));
		this.bInstall.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, new Color(0xececec)));
		this.bInstall.setBounds(40, 30, 190, 40);
		super.add(this.bInstall);

		this.lMessage = new JLabel("Die Anwendung wird installiert.");
		this.lMessage.setFont(new Font("SansSerif", Font.PLAIN, 12));
		this.lMessage.setForeground(new Color(0x262626));
		this.lMessage.setBackground(new Color(0xececec));
		this.lMessage.setBounds(20, 15, 345, 20);
		super.add(this.lMessage);

		this.pbProgressTotal = new JProgressBar();
		this.pbProgressTotal.setBorderPainted(false);
		this.pbProgressTotal.setStringPainted(false);
		this.pbProgressTotal.setForeground(new Color(0x2665aa));
		this.pbProgressTotal.setBackground(new Color(0xffffff));
		this.pbProgressTotal.setBounds(20, 50, 345, 10);
		super.add(this.pbProgressTotal);

		this.bAbort = new ActionButton();
		this.bAbort.setOpaque(true);
		this.bAbort.setFont(new Font("SansSerif", Font.BOLD, 12));
		this.bAbort.setActionCommand("abort");
		this.bAbort.setText("Abbrechen");
		this.bAbort.addActionListener(this);
		this.bAbort.setFocusable(false);
		this.bAbort.setForeground(new Color(0x262626));
		this.bAbort.setBackground(new Color(0xececec));
		this.bAbort.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, new Color(0x262626)));
		this.bAbort.setBounds(120, 90, 150, 40);
		super.add(this.bAbort);

		this.bLaunch = new ActionButton();
		this.bLaunch.setOpaque(true);
		this.bLaunch.setFont(new Font("SansSerif", Font.BOLD, 12));
		this.bLaunch.setActionCommand("launch");
		this.bLaunch.setText("AnyDesk starten");
		this.bLaunch.addActionListener(this);
		this.bLaunch.setFocusable(false);
		this.bLaunch.setForeground(new Color(0xffffff));
		this.bLaunch.setBackground(new Color(0x262626));
		this.bLaunch.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, new Color(0xececec)));
		this.bLaunch.setBounds(40, 30, 190, 40);
		super.add(this.bLaunch);

		this.lInfos[0] = new JLabel("Starten Sie hier die Fernwartungssoftware AnyDesk");
		this.lInfos[0].setBounds(270, 29, 500, 25);
		this.lInfos[1] = new JLabel("um uns bei einer Supportanfrage zu unterstützen.");
		this.lInfos[1].setBounds(270, 46, 500, 25);
		this.lHotlines[0] = new JLabel("Bitte kontaktieren Sie den Support per E-Mail unter");
		this.lHotlines[0].setBounds(270, 85, 500, 25);
		this.lHotlines[1] = new JLabel("support@vendor.example. Für unsere Telefon-Gold-Support Kunden ist die");
		this.lHotlines[1].setBounds(270, 102, 500, 25);
		this.lHotlines[2] = new JLabel("Support-Hotline unter +49 (0)000 0000000 zu erreichen.");
		this.lHotlines[2].setBounds(270, 119, 500, 25);
		for (JLabel l : this.lInfos) {
			l.setFont(new Font("SansSerif", Font.BOLD, 12));
			l.setOpaque(true);
			l.setFocusable(false);
			l.setForeground(new Color(0x262626));
			l.setBackground(new Color(0xffffff));
			super.add(l);
		}
		for (JLabel l : this.lHotlines) {
			l.setFont(new Font("SansSerif", Font.BOLD, 12));
			l.setOpaque(true);
			l.setFocusable(false);
			l.setForeground(new Color(0x262626));
			l.setBackground(new Color(0xffffff));
			super.add(l);
		}

		this.setUiState();
		super.setBackground(new Color(0xffffff));
	}

	private void setUiState() {
		// Checks whether the file exists each time, so a file added or removed outside the panel
		// is picked up at the next refresh.
		this.installed = this.isInstalled();
		// Install also needs a network connection; offline with nothing installed, neither action
		// button shows.
		this.bInstall.setEnabled(super.getPlate().getLauncher().getNetworkCheck().isConnected() && !this.installed && !this.downloadActive);
		this.bInstall.setVisible(super.getPlate().getLauncher().getNetworkCheck().isConnected() && !this.installed && !this.downloadActive);
		// The message, the bar and the abort button appear together, only while a download runs
		// for a file that is not yet installed.
		this.lMessage.setVisible(!this.installed && this.downloadActive);
		this.pbProgressTotal.setVisible(!this.installed && this.downloadActive);
		this.bAbort.setVisible(!this.installed && this.downloadActive);
		this.bLaunch.setEnabled(this.installed && !this.downloadActive);
		this.bLaunch.setVisible(this.installed && !this.downloadActive);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals("install")) {
			if (!this.installed && !this.downloadActive) {
				// Cancels any earlier transfer on the shared client before starting a new one.
				this.downloadClient.cancelDownload();
				try {
					// A fresh temp file is made for each attempt in the home directory, the same
					// directory as file, so renameTo stays within one directory; deleteOnExit
					// removes a leftover one on exit.
					this.tempFile = File.createTempFile("support", "temp", new File(super.getPlate().getLauncher().getHomeDirectory()));
					this.tempFile.deleteOnExit();
				} catch (IOException ioex) {
					this.plate.getLauncher().getLogger().log(ioex);
				}
				this.downloadClient.storeDownload(this, this.tempFile, this.url);
			}
		} else if (e.getActionCommand().equals("launch")) {
			if (this.installed && !this.downloadActive) {
				try {
					// Started through LocalStore with the launcher's runtime directory; failures
					// are only logged.
					LocalStore.start(this.file, new File(super.getPlate().getLauncher().getRuntimeDirectory()));
				} catch (IOException ioex) {
					this.plate.getLauncher().getLogger().log(ioex);
				}
			}
		} else if (e.getActionCommand().equals("abort")) {
			if (!this.installed && this.downloadActive) {
				this.downloadClient.cancelDownload();
			}
		}
	}

	public void clean() {
		this.downloadClient.cancelDownload();
	}

	@Override
	public void downloadStarted() {
		// Set before the refresh is queued, so the queued setUiState sees the download as active.
		this.downloadActive = true;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				AppSupportGui.this.setUiState();
			}
		});
	}

	private boolean isInstalled() {
		if (this.file != null) {
			return this.file.exists();
		} else {
			return false;
		}

	}

	@Override
	public void progressMade(String state, int percentTotal) {
		// Each call queues its own invoker holding that call's percent, so queued updates apply in
		// order with their own values.
		SwingUtilities.invokeLater(new UpdateStatusInvoker(percentTotal));
	}

	@Override
	public void downloadEnded(boolean successful, long size) {
		// Cleared before the refresh is queued, so the refresh shows the install or launch button
		// again.
		this.downloadActive = false;
		// Swing components are changed on the event thread only.
		SwingUtilities.invokeLater(new UpdateStatusInvoker(0));
		if (successful) {
			// Only a temp file whose length equals the reported size replaces file: for example,
			// 2,000,000 reported against 1,999,000 on disk leaves the old file untouched, and the
			// temp file stays until exit.
			if (this.tempFile != null && (this.tempFile.length() == size)) {
				if (this.file.exists()) {
					// Removed first because renameTo onto an existing file does not succeed on
					// every platform.
					this.file.delete();
				}
				this.tempFile.renameTo(this.file);
			}
		} else {
			// A failed transfer deletes its partial temp file.
			if (this.tempFile != null) {
				this.tempFile.delete();
			}
		}
		// Queued after the rename, so setUiState finds the new file and shows the launch button.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				AppSupportGui.this.setUiState();
			}
		});
	}

	@Override
	public boolean stopRequested() {
		// Always false; stopping goes through cancelDownload in actionPerformed and clean instead.
		return false;
	}

	public AppGui getAppGui() {
		return this.appGui;
	}

	/**
	 * Carries one percent value to the event thread, where the bar is changed.
	 */
	private class UpdateStatusInvoker implements Runnable {
		private int percentTotal;

		public UpdateStatusInvoker(int percentTotal) {
			this.percentTotal = percentTotal;
		}

		@Override
		public void run() {
			AppSupportGui.this.pbProgressTotal.setValue(this.percentTotal);
		}
	}
}
