package de.mibetix.launcher.gui.app;

import de.mibetix.launcher.Launcher;
import de.mibetix.launcher.client.api.Customer;
import de.mibetix.launcher.client.api.Profile;
import de.mibetix.launcher.utils.Plate;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.WindowConstants;

/**
 * App window of a signed-in customer, showing the AppGui pages; its icon stays null when the
 * resource is missing or unreadable.
 */
public class AppPlate extends Plate {
  private static final long serialVersionUID = 1L;
  protected Image icon = null;

  /**
   * ctor
   * 
   * @param launcher
   * @param customer
   * @param profile
   */
  public AppPlate(Launcher launcher, Customer customer, Profile profile) {
    super(launcher, "Time Globe Launcher");
    
    try {
      // getResource gives null when icon.png is missing, and ImageIO.read throws
      // IllegalArgumentException on null. Both failures are logged and the window opens without an
      // icon.
      this.icon = ImageIO.read(AppPlate.class.getResource("icon.png"));
      // ImageIO.read returns null for an image it cannot decode. Otherwise the icon is scaled to
      // 32 by 32.
      if (this.icon != null) { this.icon = this.icon.getScaledInstance(32, 32, Image.SCALE_SMOOTH); }
    } catch (IllegalArgumentException iaex) {
      launcher.getLogger().log(iaex);
    } catch (IOException ioex) {
      launcher.getLogger().log(ioex);
    }
    
    super.setLayout(new BorderLayout());
    super.setMinimumSize(new Dimension(900, 560));
    super.setSize(900, 560);
    super.setIconImage(this.icon);
    super.setLocationRelativeTo(null);
  
    super.show(new AppGui(this, customer, profile));
    
    // Closing disposes only this window.
    super.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
  }
  
}
