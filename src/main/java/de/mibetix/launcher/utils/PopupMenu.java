/*
 * JPopupMenu subtype with no own members, installed by the placeholder fields.
 */
package de.mibetix.launcher.utils;

import javax.swing.JPopupMenu;

public class PopupMenu extends JPopupMenu {
  private static final long serialVersionUID = 1L;
}
