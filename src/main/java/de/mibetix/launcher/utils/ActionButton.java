/*
 * JButton subclass whose three constructors pass straight to JButton's empty, text and icon forms
 * and add no behavior.
 */
package de.mibetix.launcher.utils;

import javax.swing.Icon;
import javax.swing.JButton;

public class ActionButton extends JButton {
  private static final long serialVersionUID = 1L;

  public ActionButton() {
    super();
  }

  public ActionButton(String text) {
    super(text);
  }

  public ActionButton(Icon icon) {
    super(icon);
  }
}
