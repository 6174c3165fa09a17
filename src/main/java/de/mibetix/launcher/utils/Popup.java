/*
 * Modal dialog with a white background and a single OK button, centred over a Plate. The button
 * and the keys Enter, Escape and Space all dispose the dialog. The button is not focusable, so key
 * presses reach the dialog's own listener.
 */
package de.mibetix.launcher.utils;

import de.mibetix.launcher.gui.app.AppPlate;

import java.awt.Color;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.WindowConstants;

public class Popup extends JDialog implements ActionListener, KeyListener {
  private static final long serialVersionUID = 1L;

  /**
   * Positioned by absolute bounds because the dialog uses no layout manager.
   */
  protected ActionButton bSubmit;

  /**
   * Constructor
   * @param plate the plate
   */
  public Popup(Plate plate) {
    super(plate);
    super.setFocusable(true);
    super.addKeyListener(this);
    // Being modal, setVisible(true) blocks the caller until the dialog is disposed.
    super.setModal(true);
    super.setLayout(null);
    super.setTitle(null);

    /**
     * SIZE
     */
    super.setSize(350, 185);

    /**
     * ICON
     */
    Image icon = null;
    try {
      // A missing resource makes getResource return null, which ImageIO.read rejects with
      // IllegalArgumentException; only its message is printed and the dialog keeps the default
      // icon.
      icon = ImageIO.read(AppPlate.class.getResource("icon.png"));
    } catch (IllegalArgumentException iaex) {
      System.err.println(iaex.getMessage());
    } catch (IOException ioex) {
      ioex.printStackTrace();
    }
    if (icon != null) {
      super.setIconImage(icon);
    }

    /**
     * SUBMIT BUTTON
     */
    this.bSubmit = new ActionButton("OK");
    this.bSubmit.setFocusable(false);
    this.bSubmit.setOpaque(true);
    this.bSubmit.addActionListener(this);
    this.bSubmit.setActionCommand("submit");
    this.bSubmit.setForeground(new Color(255, 255, 255));
    this.bSubmit.setBackground(new Color(38, 38, 38));
    this.bSubmit.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, new Color(255, 255, 255)));
    // In the 350 by 185 dialog, the 200-pixel button starts at x 70 and spans y 100 to 140.
    this.bSubmit.setBounds(70, 100, 200, 40);
    super.add(this.bSubmit);

    /**
     * LAYOUT
     */
    super.getContentPane().setBackground(new Color(255, 255, 255));
    super.setResizable(false);

    /**
     * LOCATION
     */
    super.setLocationRelativeTo(plate);

    /**
     * CLOSE OPERATION
     */
    super.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
  }

  /**
   * Interface: ActionListener
   */
  @Override
  public void actionPerformed(ActionEvent e) {
    if (e.getActionCommand().equals("submit")) {
      super.dispose();
    }
  }

  /**
   * Interface: KeyListener
   */
  @Override
  public void keyTyped(KeyEvent e) {
  }

  /**
   * Interface: KeyListener
   */
  @Override
  public void keyPressed(KeyEvent e) {
    // Any of these three keys closes the dialog as the OK button does.
    switch (e.getKeyCode()) {
      case KeyEvent.VK_ENTER:
      case KeyEvent.VK_ESCAPE:
      case KeyEvent.VK_SPACE: {
        super.dispose();
        break;
      }
    }
  }

  /**
   * Interface: KeyListener
   */
  @Override
  public void keyReleased(KeyEvent e) {

  }
}
