/*
 * Called by CredentialsPopup after stored credentials are saved or cleared, with null.
 */
package de.mibetix.launcher.utils;

public interface ICredentialsListener {

	public void credentialsChanged(Credentials credentials);

}
