/*
 * Settings panel with one button whose click logs out of the launcher, next to a two-line label
 * saying the instances shown in the launcher are chosen here. Every component is placed at fixed
 * pixel bounds.
 */
package de.mibetix.launcher.gui.app.settings;

import de.mibetix.launcher.gui.app.AppGui;
import de.mibetix.launcher.utils.ActionButton;
import de.mibetix.launcher.utils.Gui;
import de.mibetix.launcher.utils.Plate;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

public class AppSettingsGui extends Gui implements ActionListener {

	private static final long serialVersionUID = 1L;

	private AppGui appGui;

	private ActionButton bLogout;
	/**
	 * Fixed size of two, one label per line of text.
	 */
	private JLabel[] lInfos = new JLabel[2];

	public AppSettingsGui(Plate plate, AppGui appGui) {
		super(plate, null);

		this.appGui = appGui;
		
		super.setFocusable(false);

		this.bLogout = new ActionButton();
		this.bLogout.setOpaque(true);
		this.bLogout.setFont(new Font("SansSerif", Font.BOLD, 12));
		// Must match the string compared in actionPerformed.
		this.bLogout.setActionCommand("logout");
		this.bLogout.setText("Instanzen bearbeiten");
		this.bLogout.addActionListener(this);
		this.bLogout.setFocusable(false);
		this.bLogout.setForeground(new Color(0xffffff));
		this.bLogout.setBackground(new Color(0x262626));
		this.bLogout.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, new Color(0xececec)));
		this.bLogout.setBounds(40, 30, 190, 40);
		super.add(this.bLogout);

		// The two lines sit 17 pixels apart at x 270, right of the button that ends at x 230, and
		// together span y 29 to 71 beside the button's 30 to 70.
		this.lInfos[0] = new JLabel("Legen Sie hier fest, welche Instanzen im");
		this.lInfos[0].setBounds(270, 29, 300, 25);
		this.lInfos[1] = new JLabel("Launcher angezeigt werden sollen.");
		this.lInfos[1].setBounds(270, 46, 300, 25);
		for (JLabel l : this.lInfos) {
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
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals("logout")) {
			// This logout call on the launcher, reached through the plate, is the button's only
			// effect.
			super.getPlate().getLauncher().logout();
		}
	}

	public AppGui getAppGui() {
		return this.appGui;
	}

}
