/*
 * Main window that holds a Launcher and shows one Gui panel at a time in its content pane. init
 * makes the frame visible, show replaces whatever was there with the given Gui, and exit hides and
 * disposes it. getLauncher hands the stored Launcher to callers.
 */
package de.mibetix.launcher.utils;

import de.mibetix.launcher.Launcher;

import javax.swing.JFrame;

public class Plate extends JFrame {
  private static final long serialVersionUID = 1L;

  private Launcher launcher;

  /**
   * Constructor
   */
  public Plate(Launcher launcher) {
    this.launcher = launcher;
  }

  /**
   * Constructor
   * @param title the title
   */
  public Plate(Launcher launcher, String title) {
    super(title);
    this.launcher = launcher;
  }

  /**
   ***************************************************************************
   * START GUI
   ***************************************************************************
   */

  /**
   * Init
   */
  public void init() {
    super.setVisible(true);
  }
  
  /**
   * Show Gui
   * @param gui
   */
  public void show(Gui gui) {
	  super.getContentPane().removeAll();
	  super.getContentPane().add(gui);
	  // Needed after changing the children of a shown frame so the new panel gets laid out.
	  super.revalidate();
  }

  /**
   ***************************************************************************
   * SHUTDOWN
   ***************************************************************************
   */

  /**
   * Internal shutdown
   */
  public void exit() {
    super.setVisible(false);
    super.dispose();
  }

  /**
   * Getter for launcher
   * @return
   */
  public Launcher getLauncher() {
    return this.launcher;
  }
}
