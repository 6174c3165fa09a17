package de.mibetix.launcher.gui.app.news;

import de.mibetix.launcher.gui.app.AppGui;
import de.mibetix.launcher.utils.Gui;
import de.mibetix.launcher.utils.Plate;

import java.awt.BorderLayout;
import java.awt.Color;

/**
 * Panel for the news app view, laid out with a BorderLayout on a white background; it only keeps a
 * reference to its owning AppGui.
 */
public class AppNewsGui extends Gui {

  private static final long serialVersionUID = 1L;

  private AppGui            appGui;

  public AppNewsGui(Plate plate, AppGui appGui) {
    super(plate, new BorderLayout());
    this.appGui = appGui;
    // Opaque white, 0xff on each channel.
    super.setBackground(new Color(0xff, 0xff, 0xff));
  }

  /**
   * The AppGui given at construction; it is never replaced.
   */
  public AppGui getAppGui() {
    return this.appGui;
  }

}
