/*
 * Exercises the CRS page of a signed-in launcher on the product whose instance name is "nord":
 * installing and starting its client, an update after the version in the service's data file is
 * raised, an offline start, the credentials popup, and the product search. open selects the
 * product and finds its install directory under webapp/ from the saved profile. The tests then
 * read info.json and credentials.store, which the launcher writes in that directory, and
 * started.txt, where the started client writes its arguments one per line. The data file is saved
 * before each test and written back after it, because the update test edits it.
 */
package de.mibetix.launcher.gui.app.crs;

import static de.mibetix.launcher.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

import de.mibetix.launcher.client.api.WebappInfo;
import de.mibetix.launcher.client.api.WebappInstanceToken;
import de.mibetix.launcher.gui.app.AppPlate;
import de.mibetix.launcher.utils.Credentials;
import de.mibetix.launcher.utils.CredentialsPopup;
import de.mibetix.launcher.utils.LocalStore;
import de.mibetix.launcher.utils.PlaceholderField;
import de.mibetix.launcher.utils.PlaceholderPasswordField;
import de.mibetix.launcher.utils.SearchField;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The CRS page, on "(nord) CRS Filiale Nord", the second product in description order.
 */
class CrsTest {

    private String data;
    private File home;
    private AppPlate app;
    /**
     * The product's directory, home/webapp/<token key>. It stays null if no token of the signed-in
     * customer has the instance name "nord"; if several match, the last one wins.
     */
    private File directory;

    @BeforeEach
    void open() throws Exception {
        this.data = Files.readString(data().toPath());
        this.home = signedInHome();
        launch(this.home);
        this.app = plate(this.home, AppPlate.class);
        click(button(this.app, "crs"));
        // The map key names the directory, while the token's instance name picks the product.
        for (Map.Entry<String, WebappInstanceToken> token : LocalStore.loadProfile(new File(this.home, "profile.json")).getCustomers()
                .get(EMAIL).getTokens().entrySet()) {
            if (token.getValue().getWebappInstanceNm().equals("nord")) {
                this.directory = new File(this.home, "webapp/" + token.getKey());
            }
        }
        // select waits for the selection colour, so every test starts with this product's page
        // shown.
        select("token-1");
    }

    private void select(String product) {
        AbstractButton button = button(this.app, product);
        click(button);
        // RGB 195,227,171 is the light green of a selected product; waiting on it confirms that
        // the click took effect.
        await(() -> new Color(195, 227, 171).equals(button.getBackground()), product + " selected");
    }

    @AfterEach
    void close() throws Exception {
        // The data file is restored before the service restarts, so the next test sees the
        // original versions and a running service.
        Files.writeString(data().toPath(), this.data);
        startService();
        closeAll();
    }

    private WebappInfo install() throws Exception {
        // The "Starten" (start) button is looked up after the install click, so info.json is read
        // only once that button is there.
        click(button(this.app, "Installieren"));
        button(this.app, "Starten");
        return LocalStore.loadInfo(new File(this.directory, "info.json"));
    }

    private String startedWith(String button) throws Exception {
        // Deleted before the click, so that the file can only appear because of this start and not
        // an earlier one.
        File started = new File(this.directory, "started.txt");
        started.delete();
        click(button(this.app, button));
        await(started::exists, "the client to start");
        return Files.readString(started.toPath());
    }

    @Test
    void installAndStartAClient() throws Exception {
        WebappInfo info = install();
        assertEquals("crs-nord.jar", info.getName());
        // The hash recorded in info.json must equal the hash of the jar on disk, which shows the
        // download arrived whole.
        assertEquals(info.getHash(), LocalStore.calcHash(new File(this.directory, "crs-nord.jar")));
        assertEquals(List.of("filiale-nord", "kasse-1"), info.getParameters());

        // Saved credentials follow the two parameters, so the client gets four arguments. "ge
        // heim" arrives as one line, so the space does not split the password.
        LocalStore.saveCredentials(new File(this.directory, "credentials.store"), new Credentials("Anna Meier", "ge heim"));
        assertEquals("filiale-nord\nkasse-1\nAnna Meier\nge heim", startedWith("Starten"));
    }

    @Test
    void updateAppearsForANewVersion() throws Exception {
        install();
        // Version 1 becomes 2 only where it directly follows the file name in exactly this text.
        // The service builds the jar with the version in its manifest, so the new jar has
        // different bytes and a different hash.
        Files.writeString(data().toPath(), this.data.replace("\"crs-nord.jar\", \"version\": 1", "\"crs-nord.jar\", \"version\": 2"));
        // Selecting another product and then this one again rebuilds the page, so it sees the
        // newer version.
        select("token-0");
        select("token-1");

        click(button(this.app, "Update"));
        // No credentials are saved in this test, so only the two parameters reach the client.
        assertEquals("filiale-nord\nkasse-1", startedWith("Starten"));
        // info.json records version 2, so the update was written.
        assertEquals(2, LocalStore.loadInfo(new File(this.directory, "info.json")).getVersion());
    }

    @Test
    void offlineStartsAnInstalledClientWhileTheServiceIsDown() throws Exception {
        install();
        // With the service down, the "Offline" button still starts the installed client with the
        // parameters saved at install time.
        stopService();
        assertEquals("filiale-nord\nkasse-1", startedWith("Offline"));
    }

    @Test
    void credentialsPopupSavesAndDeletes() throws Exception {
        install();
        File store = new File(this.directory, "credentials.store");
        AbstractButton credentials = button(this.app, "Anmeldedaten eingeben");
        // Red marks a product without saved credentials, and black marks one with them.
        assertEquals(Color.RED, credentials.getForeground());

        fillCredentials("anna", "geheim");
        await(store::exists, "credentials.store");
        Credentials saved = LocalStore.loadCredentials(store);
        assertEquals("anna geheim", saved.getUsername() + " " + saved.getPassword());
        await(() -> Color.BLACK.equals(credentials.getForeground()), "black credentials button");

        // Saving two empty fields deletes the store rather than saving empty credentials.
        fillCredentials("", "");
        await(() -> !store.exists(), "credentials.store deleted");
        await(() -> Color.RED.equals(credentials.getForeground()), "red credentials button");
    }

    private void fillCredentials(String username, String password) throws Exception {
        click(button(this.app, "Anmeldedaten eingeben"));
        // The popup is a window of its own, so it is found among all windows; the first visible
        // CredentialsPopup is taken.
        CredentialsPopup popup = await(() -> Arrays.stream(Window.getWindows()).filter(w -> w instanceof CredentialsPopup && w.isVisible())
                .map(CredentialsPopup.class::cast).findFirst().orElse(null), "credentials popup");
        // The text is set on the event thread; the first field of each kind holds the user name
        // and the password.
        onEdt(() -> {
            all(popup, PlaceholderField.class).get(0).setText(username);
            all(popup, PlaceholderPasswordField.class).get(0).setText(password);
        });
        click(button(popup, "Speichern"));
        await(() -> !popup.isVisible(), "popup closed");
    }

    @Test
    void searchFiltersTheListAndDropsAHiddenSelection() throws Exception {
        SearchField search = await(() -> find(this.app, SearchField.class, x -> true), "search field");
        // Upper-case "SÜD" finds "(sued) CRS Filiale Süd", so the match ignores case. The entry
        // text carries five leading spaces as the button shows it.
        type(search, "SÜD");
        assertEquals(List.of("     (sued) CRS Filiale Süd"), products());
        // Filtering out the selected "nord" product also removes its detail panel.
        assertNull(find(this.app, AppCrsGui.CenterPanel.class, x -> true), "the hidden selection is dropped");

        type(search, "");
        // Clearing the search shows all three products again, but the dropped selection does not
        // come back.
        assertEquals(3, products().size());
        assertNull(find(this.app, AppCrsGui.CenterPanel.class, x -> true));
    }

    private void type(SearchField search, String text) throws Exception {
        onEdt(() -> {
            // setText fires no key event, and the search reacts to a key release, so one is
            // dispatched after the text is set.
            search.setText(text);
            search.dispatchEvent(new KeyEvent(search, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_D, 'd'));
        });
    }

    private List<String> products() {
        // Only showing buttons whose action command starts with "token-" count as entries, so
        // filtered-out products are left out even though they may still be in the component tree.
        return all(this.app, AbstractButton.class).stream().filter(b -> b.isShowing() && b.getActionCommand().startsWith("token-"))
                .map(AbstractButton::getText).collect(Collectors.toList());
    }
}
