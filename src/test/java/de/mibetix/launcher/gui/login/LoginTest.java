/*
 * Walks the login window of a launcher started on a fresh home through e-mail, code and product
 * choice, and through the popups of the failed steps. enter waits for a field of the wanted type,
 * fills it on the event thread and clicks the submit button. The successful run is checked through
 * the main window that follows and through profile.json.
 */
package de.mibetix.launcher.gui.login;

import static de.mibetix.launcher.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

import de.mibetix.launcher.client.api.Profile;
import de.mibetix.launcher.client.api.WebappInstanceToken;
import de.mibetix.launcher.gui.app.AppPlate;
import de.mibetix.launcher.utils.CodeField;
import de.mibetix.launcher.utils.EmailField;
import de.mibetix.launcher.utils.LocalStore;

import java.awt.Window;
import java.io.File;
import java.util.stream.Collectors;

import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LoginTest {

    private LoginPlate plate;

    @BeforeEach
    void open() throws Exception {
        // Started before the launch, so the login begins with the service up even after a test
        // that stopped it.
        startService();
        File home = home();
        launch(home);
        this.plate = plate(home, LoginPlate.class);
    }

    @AfterEach
    void close() throws Exception {
        startService();
        closeAll();
    }

    private void enter(Class<? extends JTextField> field, String text, String submit) throws Exception {
        // The field is awaited because the next screen may not exist yet right after the previous
        // submit.
        JTextField f = await(() -> find(this.plate, field, x -> true), field.getSimpleName());
        onEdt(() -> f.setText(text));
        click(button(this.plate, submit));
    }

    private void dismiss(Window popup) throws Exception {
        // Popups are disposed on the event thread rather than clicked, so every popup closes the
        // same way.
        onEdt(popup::dispose);
    }

    @Test
    void signInWithEmailCodeAndProducts() throws Exception {
        enter(EmailField.class, EMAIL, "Weiter");
        enter(CodeField.class, CODE, "Produkte anzeigen");
        // the third product, "(sued) CRS Filiale Süd", is deselected
        click(button(this.plate, "token-2"));
        // "Ausführen" (run) finishes the login with the products still selected.
        click(button(this.plate, "Ausführen"));

        AppPlate app = plate(new File(this.plate.getLauncher().getHomeDirectory()), AppPlate.class);
        assertNotNull(app);
        Profile profile = LocalStore.loadProfile(new File(this.plate.getLauncher().getHomeDirectory(), "profile.json"));
        assertEquals(EMAIL, profile.getProfile());
        // The sorted descriptions of the saved tokens show that only the first two products were
        // stored and the deselected one was not.
        assertEquals("[Auswertung Zentrale, CRS Filiale Nord]", profile.getCustomers().get(EMAIL).getTokens().values().stream()
                .map(WebappInstanceToken::getWebappInstanceDesc).sorted().collect(Collectors.toList()).toString());
    }

    @Test
    void failedStepsShowTheirPopups() throws Exception {
        // An address the service does not know gives the unknown-e-mail popup.
        enter(EmailField.class, "unbekannt@example.com", "Weiter");
        dismiss(popup("E-Mailadresse unbekannt"));

        // With the service stopped, the same step shows the connection popup instead.
        stopService();
        enter(EmailField.class, EMAIL, "Weiter");
        dismiss(popup("Internet verbindung"));

        // An empty address must keep the e-mail screen and show no popup. Since there is no
        // condition to wait for, a fixed one-second sleep gives a popup time to appear.
        enter(EmailField.class, "", "Weiter");
        Thread.sleep(1000);
        assertTrue(find(this.plate, EmailField.class, x -> true) != null);
        for (Window window : Window.getWindows()) {
            assertFalse(window.isVisible() && !(window instanceof LoginPlate), "no popup for an empty field");
        }

        startService();
        enter(EmailField.class, EMAIL, "Weiter");
        // "0000" is expected to be rejected as a code.
        enter(CodeField.class, "0000", "Produkte anzeigen");
        dismiss(popup("Codeeingabe fehlgeschlagen"));
        // "Zurück" (back) returns from the code screen to the e-mail screen.
        click(button(this.plate, "Zurück"));
        await(() -> find(this.plate, EmailField.class, x -> true), "e-mail screen");
    }
}
