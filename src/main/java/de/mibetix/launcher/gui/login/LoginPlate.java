/*
 * Builds the fixed-size login window: it loads and scales an optional icon, sizes and centres the
 * frame, then shows the start screen in it. The scaled icon is kept in a field so other screens
 * can read it through the getter.
 */
package de.mibetix.launcher.gui.login;

import de.mibetix.launcher.Launcher;
import de.mibetix.launcher.gui.login.start.LoginStartGui;
import de.mibetix.launcher.utils.Plate;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.WindowConstants;

public class LoginPlate extends Plate {
  private static final long serialVersionUID = 1L;
  protected Image icon = null;

  /**
   * ctor
   * 
   * @param launcher
   * @param cancelable
   */
  public LoginPlate(Launcher launcher, boolean cancelable) {
    super(launcher, "Time Globe Launcher");
    
    try {
      // A missing resource makes ImageIO throw IllegalArgumentException, and an unreadable format
      // makes it return null; either way the icon stays null and the window opens without one.
      this.icon = ImageIO.read(LoginPlate.class.getResource("icon.png"));
      if (this.icon != null) { this.icon = this.icon.getScaledInstance(32, 32, Image.SCALE_SMOOTH); }
    } catch (IllegalArgumentException iaex) {
      launcher.getLogger().log(iaex);
    } catch (IOException ioex) {
      launcher.getLogger().log(ioex);
    }
    
    super.setLayout(new BorderLayout());
    super.setMinimumSize(new Dimension(425, 500));
    super.setSize(425, 500);
    super.setIconImage(this.icon);
    super.setResizable(false);
    super.setLocationRelativeTo(null);
  
    super.show(new LoginStartGui(this, cancelable));
    
    super.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
  }
  
  /**
   * @return the icon
   */
  public Image getIcon() {
    return icon;
  }
  
}
