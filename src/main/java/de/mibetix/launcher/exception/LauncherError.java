package de.mibetix.launcher.exception;

/**
 * Wraps an Error raised inside a launcher call.
 */
public class LauncherError extends Error {

    private static final long serialVersionUID = 1L;

    /**
     * Keeps the Error as cause; the message becomes the cause's toString.
     */
    public LauncherError(final Error cause) {
        super(cause);
    }

}
