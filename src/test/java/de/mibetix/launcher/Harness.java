package de.mibetix.launcher;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import de.mibetix.launcher.client.LauncherClient;
import de.mibetix.launcher.client.api.Customer;
import de.mibetix.launcher.client.api.Profile;
import de.mibetix.launcher.client.api.WebappInstanceToken;
import de.mibetix.launcher.utils.LocalStore;
import de.mibetix.launcher.utils.Plate;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.DebugGraphics;
import javax.swing.SwingUtilities;

import standin.ServiceStandIn;

/**
 * Runs the launcher as its main method does, against the launcher service stand-in, and reads and
 * clicks its windows as a person would.
 */
public final class Harness {

    public static final String EMAIL = "kunde@example.com";
    public static final String CODE = "4711";

    private static ServiceStandIn service;
    private static File data;

    private Harness() {
    }

    /** A copy of stubs/service-data.json that the running stand-in reads. */
    public static synchronized File data() throws Exception {
        // One copy per run, made on first use and kept for the rest of the run.
        if (data == null) {
            data = Files.createTempFile("service-data", ".json").toFile();
            Files.copy(Path.of("stubs/service-data.json"), data.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return data;
    }

    public static synchronized void startService() throws Exception {
        if (service == null) {
            // Starts once on port 443 with the trust store set for this run; it is then shared
            // until stopService.
            service = new ServiceStandIn(data(), new File(System.getProperty("javax.net.ssl.trustStore")), 443);
        }
    }

    public static synchronized void stopService() {
        if (service != null) {
            service.stop();
            service = null;
        }
    }

    /** A new, empty home directory; its path holds a space. */
    public static File home() throws Exception {
        // The space in the prefix makes the tests check that such paths reach the launcher intact.
        return Files.createTempDirectory("launcher home").toFile();
    }

    /** A home directory whose profile holds every product of the customer, as a sign-in leaves it. */
    public static File signedInHome() throws Exception {
        startService();
        File home = home();
        LauncherClient client = new LauncherClient("https://service.example/api/web");
        Customer customer = new Customer(EMAIL);
        for (WebappInstanceToken product : client.getWebappInstances(EMAIL, CODE)) {
            // The product name joins customer, webapp, instance and client with dots, for example
            // K1.crs.a.desktop.
            String name = product.getCustomerCd() + "." + product.getWebappNm() + "." + product.getWebappInstanceNm() + "."
                    + product.getWebappClientNm();
            // Each access token maps to its product in the customer's tokens.
            customer.getTokens().put(client.getAccessToken(EMAIL, name), product);
        }
        Profile profile = new Profile();
        profile.setProfile(EMAIL);
        profile.getCustomers().put(EMAIL, customer);
        LocalStore.saveProfile(new File(home, "profile.json"), profile);
        return home;
    }

    /** Starts the launcher on the home directory through its main method, only where lo is the sole network. */
    public static void launch(File home) throws Exception {
        // Fails unless every interface is loopback, since the launcher's POS search would scan any
        // other network.
        for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            assertTrue(network.isLoopback(), "the POS search would scan " + network + ": run the tests through src/test/netns/bin/java");
        }
        // Passes this JVM's java.home and the home directory's path in the positions main reads
        // them from.
        Launcher.main(new String[] { "test", "64", System.getProperty("java.home"), home.getPath(), "release" });
    }

    /** The visible window of that type whose launcher uses the home directory. */
    public static <T extends Plate> T plate(File home, Class<T> type) {
        return await(() -> {
            for (Window window : Window.getWindows()) {
                // Matching on the home path lets several launchers run side by side in one test.
                if (type.isInstance(window) && window.isVisible() && ((Plate) window).getLauncher().getHomeDirectory().equals(home.getPath())) {
                    return type.cast(window);
                }
            }
            return null;
        }, type.getSimpleName() + " of " + home);
    }

    /** The first showing component of that type in the container that passes the test. */
    public static <T extends Component> T find(Container container, Class<T> type, Predicate<T> test) {
        // Returns null when nothing matches instead of failing, so callers wrap it in await.
        return all(container, type).stream().filter(c -> c.isShowing() && test.test(c)).findFirst().orElse(null);
    }

    /**
     * Depth first, and includes components that are not showing.
     */
    public static <T extends Component> List<T> all(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                found.add(type.cast(component));
            }
            if (component instanceof Container) {
                found.addAll(all((Container) component, type));
            }
        }
        return found;
    }

    /** Waits for the showing, enabled button with that text or action command. */
    public static AbstractButton button(Container container, String textOrCommand) {
        return await(() -> find(container, AbstractButton.class, b -> b.isEnabled()
                && (textOrCommand.equals(b.getText()) || textOrCommand.equals(b.getActionCommand()))), "button " + textOrCommand);
    }

    /** Clicks the button on the event thread without waiting, as a modal popup may open. */
    public static void click(AbstractButton button) {
        // Uses invokeLater rather than invokeAndWait, because a modal dialog opened by the click
        // would block the caller until it closed.
        SwingUtilities.invokeLater(button::doClick);
    }

    /**
     * Blocks until the runnable ends. invokeAndWait throws if called from the event thread itself.
     */
    public static void onEdt(Runnable runnable) throws Exception {
        SwingUtilities.invokeAndWait(runnable);
    }

    /** The texts the component draws itself when painted. */
    public static List<String> painted(Component component) throws Exception {
        List<String> texts = new ArrayList<>();
        // The image is only a drawing surface; the list collects the strings passed to drawString.
        BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = new DebugGraphics(image.createGraphics()) {
            @Override
            public void drawString(String text, int x, int y) {
                texts.add(text);
                super.drawString(text, x, y);
            }
        };
        // Painting happens on the event thread, as Swing requires.
        onEdt(() -> component.paint(graphics));
        return texts;
    }

    /** The visible popup window that draws the text. */
    public static Window popup(String text) {
        return await(() -> {
            for (Window window : Window.getWindows()) {
                try {
                    // Plates are skipped so only popups match. Every visible window is painted
                    // again on each poll.
                    if (window.isVisible() && !(window instanceof Plate) && painted(window).contains(text)) {
                        return window;
                    }
                } catch (Exception ex) {
                    // A painting failure aborts the wait at once rather than looking like a popup
                    // that never showed.
                    throw new IllegalStateException(ex);
                }
            }
            return null;
        }, "popup " + text);
    }

    /**
     * Polls every 100 ms for up to 20 s. Null and FALSE both mean "not yet". An interrupt ends the
     * wait, and then the test fails.
     */
    public static <T> T await(Supplier<T> condition, String what) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            T value = condition.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException iex) {
                break;
            }
        }
        fail("timed out waiting for " + what);
        // Never reached, because fail throws.
        return null;
    }

    /** Stops every launcher's threads and closes all windows. */
    public static void closeAll() throws Exception {
        onEdt(() -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof Plate) {
                    Launcher launcher = ((Plate) window).getLauncher();
                    // Shuts down the launcher's background threads before its windows go, so none
                    // outlives the test.
                    launcher.getNetworkCheck().shutdown();
                    launcher.getAsyncAgent().shutdown();
                    launcher.getLogger().shutdown();
                }
                window.dispose();
            }
        });
    }
}
