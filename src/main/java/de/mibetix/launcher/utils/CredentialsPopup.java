/*
 * Popup for entering a username and password that stores them in a file through LocalStore. The
 * constructor fills in the username from any stored credentials and focuses that field. The submit
 * action and the Enter key apply the same rules: both fields empty deletes the file, one field
 * empty refocuses it, both filled saves. Escape closes without changes. The optional listener is
 * told after a clear or a successful save, and is always passed null.
 */
package de.mibetix.launcher.utils;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.SwingUtilities;

public class CredentialsPopup extends Popup {

	private static final long serialVersionUID = 1L;

	private File file;
	private ICredentialsListener listener = null;

	private PlaceholderField fUsername;
	private PlaceholderPasswordField fPassword;

	public CredentialsPopup(Plate plate, File file) {
		super(plate);
		this.file = file;
		Credentials credentials = null;
		try {
			// An IOException is only printed, leaving credentials null so the username starts
			// empty.
			credentials = LocalStore.loadCredentials(file);
		} catch (IOException ioex) {
			ioex.printStackTrace();
		}

		fUsername = new PlaceholderField();
		fUsername.setPlaceholder("Benutzername");
		fUsername.setOpaque(true);
		fUsername.setActionCommand("submit");
		fUsername.setDisabledTextColor(new Color(80, 80, 80));
		fUsername.setForeground(new Color(0, 0, 0));
		fUsername.setBackground(new Color(255, 255, 255));
		fUsername.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, new Color(38, 38, 38)));
		if (credentials != null) {
			fUsername.setText(credentials.getUsername());
		}
		fUsername.addKeyListener(this);
		fUsername.setBounds(70, 10, 200, 25);
		super.add(fUsername);

		// The password is never pre-filled; only the username comes from the stored file.
		fPassword = new PlaceholderPasswordField();
		fPassword.setPlaceholder("Passwort");
		fPassword.setOpaque(true);
		fPassword.setActionCommand("submit");
		fPassword.setDisabledTextColor(new Color(80, 80, 80));
		fPassword.setForeground(new Color(0, 0, 0));
		fPassword.setBackground(new Color(255, 255, 255));
		fPassword.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, new Color(38, 38, 38)));
		fPassword.addKeyListener(this);
		fPassword.setBounds(70, 50, 200, 25);
		super.add(fPassword);

		super.bSubmit.setText("Speichern");

		// The focus request is queued on the event thread, so it runs after the constructor has
		// finished building the popup.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				fUsername.requestFocus();
			}
		});
	}

	public CredentialsPopup(Plate plate, File file, ICredentialsListener listener) {
		// The listener is assigned after the delegated constructor, so it is still null while that
		// constructor runs.
		this(plate, file);
		this.listener = listener;
	}

	public void actionPerformed(ActionEvent ev) {
		if (ev.getActionCommand().equals("submit")) {
			// both fields empty: forget the stored credentials
			if (fUsername.getText().length() == 0 && fPassword.getPassword().length == 0) {
				if (this.file != null) {
					this.file.delete();
				}
				if (this.listener != null) {
					this.listener.credentialsChanged(null);
				}
				super.dispose();
				return;
			} else if (fUsername.getText().length() == 0) {
				fUsername.requestFocus();
				return;
			} else if (fPassword.getPassword().length == 0) {
				fPassword.requestFocus();
				return;
			}
			// Without a file, filled fields are discarded and the popup just closes.
			if (this.file != null) {
				Credentials credentials = new Credentials(fUsername.getText(), new String(fPassword.getPassword()));
				try {
					LocalStore.saveCredentials(this.file, credentials);
					if (this.listener != null) {
						this.listener.credentialsChanged(null);
					}
					super.dispose();
					return;
				} catch (IOException ioex) {
					return;
				}
			}
			super.dispose();
		}
	}

	public void keyPressed(KeyEvent ev) {
		switch (ev.getKeyCode()) {

		case KeyEvent.VK_ESCAPE:
			// Escape closes without saving or deleting anything.
			super.dispose();
			break;

		case KeyEvent.VK_ENTER:
			// both fields empty: forget the stored credentials
			if (fUsername.getText().length() == 0 && fPassword.getPassword().length == 0) {
				if (this.file != null) {
					this.file.delete();
				}
				super.dispose();
				if (this.listener != null) {
					this.listener.credentialsChanged(null);
				}
				return;
			} else if (fUsername.getText().length() == 0) {
				fUsername.requestFocus();
				return;
			} else if (fPassword.getPassword().length == 0) {
				fPassword.requestFocus();
				return;
			}
			if (this.file != null) {
				Credentials credentials = new Credentials(fUsername.getText(), new String(fPassword.getPassword()));
				try {
					LocalStore.saveCredentials(this.file, credentials);
					if (this.listener != null) {
						this.listener.credentialsChanged(null);
					}
					super.dispose();
				} catch (IOException ioex) {
					return;
				}
			}
			super.dispose();
			break;

		}
	}

}
