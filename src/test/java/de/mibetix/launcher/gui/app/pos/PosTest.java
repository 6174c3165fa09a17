/*
 * Checks the POS page. With a PosStandIn listening on port 9980, the page finds the POS, installs
 * its update and starts it; without one, the search ends on the connection-failure message. The
 * POS server is created only in the test that needs it and stopped after all windows are closed.
 */
package de.mibetix.launcher.gui.app.pos;

import static de.mibetix.launcher.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

import de.mibetix.launcher.gui.app.AppPlate;
import de.mibetix.launcher.gui.app.pos.handler.PosUpdateHandler;

import java.io.File;
import java.lang.reflect.Field;

import javax.swing.JLabel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.PosStandIn;

class PosTest {

    /**
     * Null in tests that run without a POS server, which close checks for.
     */
    private PosStandIn pos;

    @AfterEach
    void close() throws Exception {
        closeAll();
        if (this.pos != null) {
            this.pos.stop();
        }
    }

    private AppPlate openPosPage() throws Exception {
        File home = signedInHome();
        launch(home);
        AppPlate app = plate(home, AppPlate.class);
        click(button(app, "pos"));
        return app;
    }

    private static void awaitLabel(AppPlate app, String text) {
        await(() -> find(app, JLabel.class, label -> text.equals(label.getText())), text);
    }

    @Test
    void findsThePosThenInstallsItsUpdateAndStartsIt() throws Exception {
        // Started before the page opens, so the page's first search can reach it.
        this.pos = new PosStandIn(9980);
        AppPlate app = openPosPage();
        click(button(app, "Update installieren"));
        // "Update wird installiert" (update being installed) and then "Kasse wird gestartet" (till
        // being started) must both appear.
        awaitLabel(app, "Update wird installiert...");
        awaitLabel(app, "Kasse wird gestartet...");

        // posUpdateHandler is private, so reflection reads it from the page to check the URL that
        // the page built.
        Field handler = AppPosGui.class.getDeclaredField("posUpdateHandler");
        handler.setAccessible(true);
        PosUpdateHandler update = (PosUpdateHandler) handler.get(find(app, AppPosGui.class, page -> true));
        assertEquals("http://127.0.0.1:8080/" + PosStandIn.URL, update.getPosUrlString());
    }

    @Test
    void searchWithoutAServiceEndsOnKasseSuchen() throws Exception {
        AppPlate app = openPosPage();
        // With no service answering, the "Kasse suchen" (search till) button is expected, and the
        // page must end on the no-connection message.
        button(app, "Kasse suchen");
        awaitLabel(app, "Es konnte keine Verbindung mit der Kasse hergestellt werden.");
    }
}
