/*
 * Text field that paints grey hint text while it is empty and installs a PopupMenu as its context
 * menu. setPlaceholder, setWidth and setHeigth store a value and repaint, and paintComponent draws
 * the hint over the normal painting, shifted by width and heigth.
 */
package de.mibetix.launcher.utils;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JTextField;

public class PlaceholderField extends JTextField {
	private static final long serialVersionUID = 1L;

	protected PopupMenu menu;
	protected String placeholder;
	/**
	 * Extra horizontal offset in pixels, added to the left inset.
	 */
	protected int width = 0;
	/**
	 * Extra vertical offset in pixels; at 0 the hint sits one pixel higher.
	 */
	protected int heigth = 0;

	/**
	 * Constructor
	 */
	public PlaceholderField() {
		super.setComponentPopupMenu(this.menu = new PopupMenu());
	}

	/**
	 * Constructor
	 * @param text
	 */
	public PlaceholderField(String text) {
		super(text);
		super.setComponentPopupMenu(this.menu = new PopupMenu());
	}

	/**
	 * @param placeholder
	 */
	public void setPlaceholder(String placeholder) {
		this.placeholder = placeholder;
		super.repaint();
	}

	/**
	 * @param width
	 */
	public void setWidth(int width) {
		this.width = width;
		super.repaint();
	}

	/**
	 * @param heigth
	 */
	public void setHeigth(int heigth) {
		this.heigth = heigth;
		super.repaint();
	}

	/**
	 * Getter for placeholder
	 * @return
	 */
	public String getPlaceholder() {
		return this.placeholder;
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (this.placeholder != null) {
			if (this.placeholder.length() == 0 || super.getText().length() > 0) {
				return;
			}
			if (g instanceof Graphics2D) {
				Graphics2D g2d = (Graphics2D) g;
				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2d.setColor(super.getDisabledTextColor());
				// Example: height 30, max ascent 12, top inset 4 and heigth 0 give a baseline at
				// 15 + 8 - 1 = 22.
				g2d.drawString(this.placeholder,
					super.getInsets().left + this.width,
					super.getHeight() / 2
						+ (g.getFontMetrics().getMaxAscent() + super.getInsets().top) / 2
						+ (this.heigth - 1));
			}
		}
	}
}
