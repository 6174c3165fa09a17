/*
 * Scroll bar look that paints the thumb as a flat filled rectangle in dark grey over a light grey
 * track, and replaces both arrow buttons with zero-size buttons so that the track fills the whole
 * bar.
 */
package de.mibetix.launcher.utils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicScrollBarUI;

/**
 * Flat scroll bar in the launcher's greys, without arrow buttons.
 */
public class CustomScrollBarUI extends BasicScrollBarUI {

  @Override
  protected void configureScrollBarColors() {
    // The base colors are set first so the two assignments below override them, while the other
    // scroll bar colors keep their defaults.
    super.configureScrollBarColors();
    this.thumbColor = new Color(116, 116, 116);
    this.trackColor = new Color(236, 236, 236);
  }

  @Override
  protected void paintThumb(Graphics g, JComponent c, Rectangle thumbBounds) {
    g.setColor(this.thumbColor);
    g.fillRect(thumbBounds.x, thumbBounds.y, thumbBounds.width, thumbBounds.height);
  }

  @Override
  protected JButton createDecreaseButton(int orientation) {
    return createEmptyButton();
  }

  @Override
  protected JButton createIncreaseButton(int orientation) {
    return createEmptyButton();
  }

  private JButton createEmptyButton() {
    JButton button = new JButton();
    button.setPreferredSize(new Dimension(0, 0));
    return button;
  }
}
