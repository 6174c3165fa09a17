/*
 * Starts the launcher from five command-line values. The constructor stores them, builds the
 * service client and starts three daemon background threads (logger, async task runner, network
 * check). main then asks Utils.lockInstance for permission before init chooses the first screen.
 * Screens are Plate objects, and show keeps at most one current plate, replacing it on login and
 * logout and clearing it on exit.
 */
package de.mibetix.launcher;

import de.mibetix.launcher.async.AsyncAgent;
import de.mibetix.launcher.client.LauncherClient;
import de.mibetix.launcher.client.api.Customer;
import de.mibetix.launcher.client.api.Profile;
import de.mibetix.launcher.exception.LauncherException;
import de.mibetix.launcher.gui.app.AppPlate;
import de.mibetix.launcher.gui.login.LoginPlate;
import de.mibetix.launcher.logging.Logger;
import de.mibetix.launcher.network.NetworkCheck;
import de.mibetix.launcher.utils.LocalStore;
import de.mibetix.launcher.utils.Plate;
import de.mibetix.launcher.utils.Utils;

import java.io.File;

public class Launcher {

    private Plate plate = null;

    private LauncherClient client = null;

    private final String envirtonment;

    private final int runtimeBit;

    private final String runtimeDirectory;

    private final String homeDirectory;

    private final String launcherStatus;

    private final Logger logger;

    private final AsyncAgent asyncAgent;

    private final NetworkCheck networkCheck;


    /**
     * Stores the values and then creates the service client. If that constructor throws, the
     * exception is dropped, client stays null and getClient() returns null. Each thread is marked
     * daemon before start(), because setDaemon on a started thread throws
     * IllegalThreadStateException. As daemons they do not keep the JVM alive once the other
     * threads end.
     */
    public Launcher(final String pEnvirtonment, final int pRuntimeBit, final String pRuntimeDirectory, final String pHomeDirectory,
            final String pLauncherStatus) {
        super();
        this.envirtonment = pEnvirtonment;
        this.runtimeBit = pRuntimeBit;
        this.runtimeDirectory = pRuntimeDirectory;
        this.homeDirectory = pHomeDirectory;
        this.launcherStatus = pLauncherStatus;

        try {
            this.client = new LauncherClient("https://service.example/api/web", "USER_PLACEHOLDER", "PASSWORD_PLACEHOLDER");
        } catch (LauncherException e) {
        }

        this.logger = new Logger(new File(this.homeDirectory, "logs"), "launcher");
        this.logger.setDaemon(true);
        this.logger.start();

        this.asyncAgent = new AsyncAgent();
        this.asyncAgent.setDaemon(true);
        this.asyncAgent.start();

        this.networkCheck = new NetworkCheck(this.logger, "service.example", 443);
        this.networkCheck.setDaemon(true);
        this.networkCheck.start();
    }

    /**
     * Reads profile.json from the home directory and opens the app screen for the customer stored
     * under the key profile.getProfile(). A missing profile, or a profile whose selected key has
     * no customer, falls through to LoginPlate(this, false).
     */
    public void init() {
        final Profile profile = LocalStore.loadProfile(new File(this.homeDirectory, "profile.json"));
        if (profile != null) {
            Customer cust = profile.getCustomers().get(profile.getProfile());
            if (cust != null) {
                show(new AppPlate(this, cust, profile));
                return;
            }
        }
        show(new LoginPlate(this, false));
    }

    /**
     * Replaces the current plate with a login screen, passing true where init passes false.
     */
    public void logout() {
        show(new LoginPlate(this, true));
    }

    /**
     * The new plate is initialised before the old one exits, so if init() throws, the current
     * plate is neither exited nor replaced.
     */
    private void show(final Plate pPlate) {
        pPlate.init();
        if (this.plate != null) {
            this.plate.exit();
            this.plate = null;
        }
        this.plate = pPlate;
    }

    /**
     * Clears the field after exiting the plate, so a second call does nothing.
     */
    public void exit() {
        if (this.plate != null) {
            this.plate.exit();
            this.plate = null;
        }
    }

    public String getEnvirtonment() {
        return this.envirtonment;
    }

    public int getRuntimeBit() {
        return this.runtimeBit;
    }

    public String getRuntimeDirectory() {
        return this.runtimeDirectory;
    }

    public String getHomeDirectory() {
        return this.homeDirectory;
    }

    public String getLauncherStatus() {
        return this.launcherStatus;
    }

    public LauncherClient getClient() {
        return this.client;
    }

    public Plate getPlate() {
        return this.plate;
    }

    public Logger getLogger() {
        return this.logger;
    }

    public AsyncAgent getAsyncAgent() {
        return this.asyncAgent;
    }

    public NetworkCheck getNetworkCheck() {
        return this.networkCheck;
    }

    /**
     * Needs at least five arguments, args[0] to args[4], which feed envirtonment, runtimeBit,
     * runtimeDirectory, homeDirectory and launcherStatus; with fewer it returns without doing
     * anything. A non-numeric args[1] makes Integer.valueOf throw NumberFormatException before any
     * Launcher is built.
     */
    public static void main(String[] args) {
        if (args.length > 4) {
            final String envirotment = args[0];
            final int runtimeBit = Integer.valueOf(args[1]);
            final String runtimeDirectory = args[2];
            final String homeDirectory = args[3];
            final String launcherStatus = args[4];
            final Launcher launcher = new Launcher(envirotment, runtimeBit, runtimeDirectory, homeDirectory, launcherStatus);
	        // init runs only when Utils.lockInstance returns true; by then the constructor has
	        // already started the background threads.
	        if (Utils.lockInstance(launcher)) {
	            launcher.init();
	        }
        }
    }

}
