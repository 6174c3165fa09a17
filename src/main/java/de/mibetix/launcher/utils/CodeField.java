/*
 * A PlaceholderField subclass adding nothing beyond its serial version id.
 */
package de.mibetix.launcher.utils;

public class CodeField extends PlaceholderField {

	private static final long serialVersionUID = 1L;

}
