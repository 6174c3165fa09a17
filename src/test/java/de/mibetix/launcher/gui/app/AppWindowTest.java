/*
 * Drives the signed-in main window through its column buttons, its connection bar, logout and the
 * support download. Each test opens the window from a fresh signed-in home and clicks buttons
 * found by their text or action name. It then waits for the expected page or label instead of
 * asserting at once.
 */
package de.mibetix.launcher.gui.app;

import static de.mibetix.launcher.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

import de.mibetix.launcher.gui.app.crs.AppCrsGui;
import de.mibetix.launcher.gui.app.news.AppNewsGui;
import de.mibetix.launcher.gui.app.pos.AppPosGui;
import de.mibetix.launcher.gui.app.settings.AppSettingsGui;
import de.mibetix.launcher.gui.app.support.AppSupportGui;
import de.mibetix.launcher.gui.login.LoginPlate;
import de.mibetix.launcher.utils.Gui;

import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AppWindowTest {

    /**
     * The service is restarted before the windows close, so a test that stopped it and then failed
     * still leaves a running service for the next test.
     */
    @AfterEach
    void close() throws Exception {
        startService();
        closeAll();
    }

    /**
     * Callers pass signedInHome(), whose launch ends on the main window rather than on the login
     * window that LoginTest gets from home().
     */
    private static AppPlate open(File home) throws Exception {
        launch(home);
        return plate(home, AppPlate.class);
    }

    @Test
    void columnButtonsShowTheirPages() throws Exception {
        AppPlate app = open(signedInHome());
        // The news page is already shown after launch, before any button is clicked.
        assertNotNull(find(app, AppNewsGui.class, page -> true));
        // Map.of gives no fixed iteration order, so each button is checked on its own rather than
        // as a sequence. News is in the map so that switching back to it is covered too.
        for (Map.Entry<String, Class<? extends Gui>> page : Map.of("crs", AppCrsGui.class, "pos", AppPosGui.class, "support",
                AppSupportGui.class, "settings", AppSettingsGui.class, "news", AppNewsGui.class).entrySet()) {
            click(button(app, page.getKey()));
            await(() -> find(app, page.getValue(), p -> true), page.getValue().getSimpleName());
        }

        // the button left behind repaints, so it drops its highlight
        AbstractButton news = button(app, "news");
        click(news);
        await(() -> find(app, AppNewsGui.class, p -> true), "the news page");
        // Running an empty task through onEdt lets the events queued by the click settle before
        // repaints start to be recorded.
        onEdt(() -> {
        });
        // Filled from the event thread and read from the test thread, so it is a concurrent list.
        List<Rectangle> dirty = new CopyOnWriteArrayList<>();
        // Kept so the finally block can put it back, since the current RepaintManager is shared by
        // everything that runs later in the same JVM.
        RepaintManager manager = RepaintManager.currentManager(app);
        onEdt(() -> RepaintManager.setCurrentManager(new RepaintManager() {
            @Override
            public void addDirtyRegion(JComponent component, int x, int y, int width, int height) {
                // Each dirty region is converted into the news button's coordinates. A rectangle
                // of the button's size at origin 0,0 then covers exactly the button, which is what
                // the assertion below intersects with.
                dirty.add(SwingUtilities.convertRectangle(component, new Rectangle(x, y, width, height), news));
                super.addDirtyRegion(component, x, y, width, height);
            }
        }));
        try {
            click(button(app, "crs"));
            await(() -> find(app, AppCrsGui.class, p -> true), "the CRS page");
            onEdt(() -> {
            });
            // Passes if any region recorded during the switch to CRS overlaps the news button.
            assertTrue(dirty.stream().anyMatch(r -> r.intersects(new Rectangle(news.getSize()))), "news repainted");
        } finally {
            // Restored on the event thread, the same thread on which it was replaced.
            onEdt(() -> RepaintManager.setCurrentManager(manager));
        }
    }

    @Test
    void connectionBarFollowsTheServiceHost() throws Exception {
        AppPlate app = open(signedInHome());
        // The bar is found by its German text, which says there is currently no internet
        // connection.
        String message = "Es besteht zurzeit keine Internetverbindung.";
        assertNull(find(app, JLabel.class, label -> message.equals(label.getText())));
        // Stopping the service is what shows the bar, and restarting it hides the bar again; the
        // restart in close covers a failure in between.
        stopService();
        await(() -> find(app, JLabel.class, label -> message.equals(label.getText())), "the red bar");
        startService();
        await(() -> find(app, JLabel.class, label -> message.equals(label.getText())) == null, "the red bar to hide");
    }

    @Test
    void logoutOpensTheLoginWithABackButton() throws Exception {
        File home = signedInHome();
        AppPlate app = open(home);
        click(button(app, "settings"));
        // The settings page's "Instanzen bearbeiten" (edit instances) button opens the login
        // window for this home and closes the app window.
        click(button(app, "Instanzen bearbeiten"));
        LoginPlate login = plate(home, LoginPlate.class);
        await(() -> !app.isVisible(), "the app window to close");
        // Cancelling the login leads to a new main window, not the hidden old one, which
        // assertNotSame checks.
        click(button(login, "cancel"));
        AppPlate back = plate(home, AppPlate.class);
        assertNotSame(app, back);
    }

    @Test
    void supportDownloadsTheRemoteToolOnWindows() throws Exception {
        File home = signedInHome();
        // The default Toolkit is created while os.name still holds the real system's name.
        Toolkit.getDefaultToolkit();
        String os = System.getProperty("os.name");
        AppPlate app;
        try {
            // Only the launch sees a Windows os.name. The finally block restores the real name
            // even if the launch throws, because system properties are global to the JVM.
            System.setProperty("os.name", "Windows 10");
            app = open(home);
        } finally {
            System.setProperty("os.name", os);
        }
        click(button(app, "support"));
        // The file size is checked only after the start button has been found. The test treats
        // finding that button as the end of the download.
        click(button(app, "Installieren"));
        button(app, "AnyDesk starten");
        // 256 KiB is 262144 bytes, the size of the file that the service's /remote/ path serves.
        // It is saved as support.exe in the home directory.
        assertEquals(256 * 1024, new File(home, "support.exe").length());
    }
}
