/*
 * PlaceholderField subtype that adds only a serial version ID.
 */
package de.mibetix.launcher.utils;

public class SearchField extends PlaceholderField {
  private static final long serialVersionUID = 1L;
}
