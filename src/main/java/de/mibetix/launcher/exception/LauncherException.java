package de.mibetix.launcher.exception;

/**
 * Checked failure of a launcher call; the cause, if any, is kept.
 */
public class LauncherException extends Exception {

    private static final long serialVersionUID = 1L;

    public LauncherException() {
        super();
    }

    /**
     * The message becomes the cause's toString, or null when the cause is null.
     */
    public LauncherException(final Throwable cause) {
        super(cause);
    }

}
