/*
 * Immutable pair of user name and password: both fields are final, set once by the constructor and
 * returned unchanged by the getters.
 */
package de.mibetix.launcher.utils;

/**
 * User name and password kept in credentials.store.
 */
public class Credentials {

	private final String username;
	private final String password;

	public Credentials(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public String getUsername() {
		return this.username;
	}

	public String getPassword() {
		return this.password;
	}

}
