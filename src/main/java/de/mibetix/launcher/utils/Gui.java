/*
 * JPanel that keeps the Plate given to its constructor, with an optional layout, and exposes it
 * through getPlate().
 */
package de.mibetix.launcher.utils;

import java.awt.LayoutManager;

import javax.swing.JPanel;

public class Gui extends JPanel {

	private static final long serialVersionUID = 1L;

	protected Plate plate;

	public Gui(Plate plate) {
		super();
		this.plate = plate;
	}

	public Gui(Plate plate, LayoutManager layout) {
		super(layout);
		this.plate = plate;
	}

	public Plate getPlate() {
		return this.plate;
	}

}
