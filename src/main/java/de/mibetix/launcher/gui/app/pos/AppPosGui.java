/*
 * Launcher panel that finds the point-of-sale system on the network, reports whether it is up to
 * date, and lets the user install an update, search again or open it in a browser. Two daemon
 * handler threads drive it. The search handler reports addresses through searchFinish and the end
 * of a search through searchNotify, which pokes the update handler. The update handler then
 * reports status through the update and service callbacks. Each callback rewrites the three info
 * labels and shows one of three overlapping buttons, while stateSearch and stateStart decide which
 * callbacks may change the display.
 */
package de.mibetix.launcher.gui.app.pos;

import de.mibetix.launcher.client.RestClient;
import de.mibetix.launcher.exception.LauncherException;
import de.mibetix.launcher.gui.app.AppGui;
import de.mibetix.launcher.gui.app.crs.AppCrsGui;
import de.mibetix.launcher.gui.app.pos.handler.IPosSearchHandler;
import de.mibetix.launcher.gui.app.pos.handler.IPosUpdateHandler;
import de.mibetix.launcher.gui.app.pos.handler.PosSearchHandler;
import de.mibetix.launcher.gui.app.pos.handler.PosUpdateHandler;
import de.mibetix.launcher.utils.ActionButton;
import de.mibetix.launcher.utils.Gui;
import de.mibetix.launcher.utils.Plate;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class AppPosGui extends Gui implements ActionListener, IPosSearchHandler, IPosUpdateHandler {

  private static final long   serialVersionUID = 1L;

  private AppGui              appGui;
  private PosSearchHandler    posSearchHandler;
  private PosUpdateHandler    posUpdateHandler;

  private Image               iLoading;

  private ActionButton        bUpdatePos;
  private ActionButton        bSearchPos;
  private ActionButton        bOpenPos;

  /**
   * One label per text row, at y 29, 46 and 63. Every state change sets all three rows, so no text
   * from an earlier state is left behind, and an empty string clears a row.
   */
  private JLabel[]            lInfos           = new JLabel[3];

  private int                 stateSearch      = 0;                // 0 - show search button, 1 - searching now
  private int                 stateStart       = 0;                // 0 - nothing to do, 1 - do start, 2 - waiting for starter
  /**
   * Time in milliseconds when stateStart became 2. serviceAlive compares it with the clock to end
   * the wait after 60 seconds.
   */
  private long                timeoutStart     = 0;

  public AppPosGui(Plate plate, AppGui appGui) {
    // Passes null for the layout, and every child below is placed with absolute setBounds
    // coordinates.
    super(plate, null);
    this.appGui = appGui;
    super.setFocusable(false);

    // loading gif is used for both the update and the search button
    Image loading = Toolkit.getDefaultToolkit().createImage(AppCrsGui.class.getResource("loading.gif"));
    if (loading != null) {
      this.iLoading = loading;
    }

    // this displays either "update available", "installing update" or error message
    this.lInfos[0] = new JLabel();
    this.lInfos[0].setBounds(270, 29, 500, 25);
    this.lInfos[1] = new JLabel();
    this.lInfos[1].setBounds(270, 46, 500, 25);
    this.lInfos[2] = new JLabel();
    this.lInfos[2].setBounds(270, 63, 500, 25);
    for (JLabel l : this.lInfos) {
      l.setFont(new Font("SansSerif", Font.BOLD, 12));
      l.setOpaque(true);
      l.setFocusable(false);
      l.setForeground(new Color(0x26, 0x26, 0x26));
      l.setBackground(new Color(0xff, 0xff, 0xff));
      super.add(l);
    }

    // this is displayed if an update for the pos is available
    this.bUpdatePos = new ActionButton();
    this.bUpdatePos.setOpaque(true);
    this.bUpdatePos.setVisible(false);
    this.bUpdatePos.setActionCommand("update-pos");
    this.bUpdatePos.setText("Update installieren");
    this.bUpdatePos.addActionListener(this);
    this.bUpdatePos.setFocusable(false);
    this.bUpdatePos.setForeground(new Color(0xff, 0xff, 0xff));
    this.bUpdatePos.setBackground(new Color(0x26, 0x26, 0x26));
    this.bUpdatePos.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, new Color(0xff, 0xff, 0xff)));
    // All three buttons share the same 190x40 rectangle at (40, 30). The callbacks keep just one
    // of them visible at a time.
    this.bUpdatePos.setBounds(40, 30, 190, 40);
    super.add(this.bUpdatePos);

    // this is displayed if searching for the pos
    this.bSearchPos = new ActionButton();
    this.bSearchPos.setOpaque(true);
    this.bSearchPos.setVisible(false);
    this.bSearchPos.setActionCommand("search-pos");
    this.bSearchPos.setText("Kasse suchen");
    this.bSearchPos.addActionListener(this);
    this.bSearchPos.setFocusable(false);
    this.bSearchPos.setForeground(new Color(0xff, 0xff, 0xff));
    this.bSearchPos.setBackground(new Color(0x26, 0x26, 0x26));
    this.bSearchPos.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, new Color(0xff, 0xff, 0xff)));
    this.bSearchPos.setBounds(40, 30, 190, 40);
    super.add(this.bSearchPos);

    // this is displayed after successful search or no update available or after update finished
    this.bOpenPos = new ActionButton();
    this.bOpenPos.setOpaque(true);
    this.bOpenPos.setVisible(false);
    this.bOpenPos.setActionCommand("open-pos");
    this.bOpenPos.setText("Kasse starten");
    this.bOpenPos.addActionListener(this);
    this.bOpenPos.setFocusable(false);
    this.bOpenPos.setForeground(new Color(0xff, 0xff, 0xff));
    this.bOpenPos.setBackground(new Color(0x26, 0x26, 0x26));
    this.bOpenPos.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, new Color(0xff, 0xff, 0xff)));
    this.bOpenPos.setBounds(40, 30, 190, 40);
    super.add(this.bOpenPos);

    // this thread checks if the pos is running and if an update is available
    this.posUpdateHandler = new PosUpdateHandler();
    this.posUpdateHandler.setDaemon(true);
    this.posUpdateHandler.start();
    // Registering this panel makes it receive updateIdle, updateAvailable, updateInstall,
    // serviceDown and serviceAlive.
    this.posUpdateHandler.addListener(this);

    // this thread finds the pos on the network
    this.posSearchHandler = new PosSearchHandler(plate.getLauncher().getLogger());
    this.posSearchHandler.setDaemon(true);
    this.posSearchHandler.start();
    this.posSearchHandler.addListener(this);

    this.setUiState();

    super.setBackground(new Color(0xff, 0xff, 0xff));

    // The search handler was just created and stateSearch is 0, so this branch runs on every
    // construction. The panel starts in the searching state, the search button is restyled as a
    // disabled loading indicator, and poke asks the search thread to start looking.
    if (this.posSearchHandler != null && this.stateSearch == 0) {
      this.stateSearch = 1;
      this.lInfos[0].setText("Kasse wird gesucht...");
      this.lInfos[1].setText("Bitte haben Sie ein wenig Geduld, die Kasse wird gleich gefunden.");
      this.lInfos[2].setText("Bitte kontaktieren Sie bei Problemen den Support.");
      this.bSearchPos.setEnabled(false);
      this.bSearchPos.setText(null);
      this.bSearchPos.setIcon(new ImageIcon(this.iLoading));
      this.bSearchPos.setForeground(new Color(0xff, 0xff, 0xff));
      this.bSearchPos.setBackground(new Color(0xff, 0xff, 0xff));
      this.bSearchPos.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, new Color(0xff, 0xff, 0xff)));
      // Height grows from 40 to 70 so the loading image fits. The white background and border
      // blend with the panel's white background.
      this.bSearchPos.setBounds(40, 30, 190, 70);
      posSearchHandler.poke();
    }
  }

  private void setUiState() {
  }

  /********************** POS SEARCH HANDLER METHODS **********************/

  @Override
  public void searchFinish(String urlString, String posUrlString) {
    // Addresses are handed over only while a search is running. Results arriving at stateSearch 0
    // are dropped, and the update handler later returns them through getUrlString and
    // getPosUrlString.
    if (this.stateSearch == 1 &&  posUpdateHandler != null) {
      this.posUpdateHandler.setUrlString(urlString);
      this.posUpdateHandler.setPosUrlString(posUrlString);
    }
  }

  @Override
  public void searchNotify() {
    // Ends the search by clearing stateSearch, so the status callbacks may update the display
    // again. It then restores the search button to its clickable 190x40 form and shows it. Finally
    // it pokes the update handler, whose next report can replace the search button.
    if (this.stateSearch == 1) {
      this.stateSearch = 0;
      if ( this.posUpdateHandler != null ) {
        this.bSearchPos.setEnabled(true);
        this.bSearchPos.setText("Kasse suchen");
        this.bSearchPos.setIcon(null);
        this.bSearchPos.setForeground(new Color(0xff, 0xff, 0xff));
        this.bSearchPos.setBackground(new Color(0x26, 0x26, 0x26));
        this.bSearchPos.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, new Color(0xff, 0xff, 0xff)));
        this.bSearchPos.setBounds(40, 30, 190, 40);
        this.bSearchPos.setVisible(true);
        this.posUpdateHandler.poke();
      }
    }
  }

  /********************** POS UPDATE HANDLER METHODS **********************/
  
  @Override
  public synchronized void updateIdle() {
    // Ignored while searching or while waiting for the started POS. If an update had been
    // announced (stateStart 1), an idle report means it finished, so the wait state 2 begins and
    // the time is noted. The open button is still shown on this call, but later idle, available
    // and install reports are ignored until serviceAlive clears the wait.
    if (this.stateSearch != 1 && this.stateStart != 2) {
      if ( this.stateStart == 1 ) {
        this.stateStart = 2;
        this.timeoutStart = System.currentTimeMillis();
      }
      this.lInfos[0].setText("Die Kasse ist auf dem neuesten Stand.");
      this.lInfos[1].setText("Sie werden rechtzeitig über Neuerungen informiert.");
      this.lInfos[2].setText("");
      this.bUpdatePos.setVisible(false);
      this.bSearchPos.setVisible(false);
      this.bOpenPos.setVisible(true);
    }
  }

  @Override
  public synchronized void updateAvailable() {
    if (this.stateSearch != 1 && this.stateStart != 2) {
      // Marks that a start must follow, so the next updateIdle moves into the waiting state.
      this.stateStart = 1;
      this.lInfos[0].setText("Es ist ein neues Kassenupdate verfügbar.");
      this.lInfos[1].setText("Um alle Neuerungen nutzen zu können, installieren Sie bitte das Update.");
      this.lInfos[2].setText("");
      this.bUpdatePos.setEnabled(true);
      this.bUpdatePos.setText("Update installieren");
      this.bUpdatePos.setIcon(null);
      this.bUpdatePos.setForeground(new Color(0xff, 0xff, 0xff));
      this.bUpdatePos.setBackground(new Color(0x26, 0x26, 0x26));
      this.bUpdatePos.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, new Color(0xff, 0xff, 0xff)));
      this.bUpdatePos.setBounds(40, 30, 190, 40);
      this.bUpdatePos.setVisible(true);
      this.bSearchPos.setVisible(false);
      this.bOpenPos.setVisible(false);
    }
  }

  @Override
  public synchronized void updateInstall() {
    // Shows the update button as a disabled loading indicator. stateStart keeps the value set by
    // updateAvailable.
    if (this.stateSearch != 1 && this.stateStart != 2) {
      this.lInfos[0].setText("Update wird installiert...");
      this.lInfos[1].setText("Bitte haben Sie ein wenig Geduld, das Update ist in wenigen Minuten fertig.");
      this.lInfos[2].setText("Bitte kontaktieren Sie bei Problemen den Support.");
      this.bUpdatePos.setEnabled(false);
      this.bUpdatePos.setText(null);
      this.bUpdatePos.setIcon(new ImageIcon(this.iLoading));
      this.bUpdatePos.setForeground(new Color(0xff, 0xff, 0xff));
      this.bUpdatePos.setBackground(new Color(0xff, 0xff, 0xff));
      this.bUpdatePos.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, new Color(0xff, 0xff, 0xff)));
      this.bUpdatePos.setBounds(40, 30, 190, 70);
      this.bUpdatePos.setVisible(true);
      this.bSearchPos.setVisible(false);
      this.bOpenPos.setVisible(false);
    }
  }
  
  @Override
  public synchronized void serviceDown() {
    // Unlike the other status callbacks, this one ignores stateStart, so a lost connection during
    // the wait still offers a new search. stateStart itself is left unchanged.
    if (this.stateSearch != 1) {
      this.lInfos[0].setText("Es konnte keine Verbindung mit der Kasse hergestellt werden.");
      this.lInfos[1].setText("Bitte starten Sie die Suche nach Ihrer Kasse.");
      this.lInfos[2].setText("");
      this.bUpdatePos.setVisible(false);
      this.bSearchPos.setVisible(true);
      this.bOpenPos.setVisible(false);
    }
  }

  @Override
  public synchronized void serviceAlive() {
    // Acts only during the wait after an update. Once more than 60000 ms have passed since
    // timeoutStart, stateStart drops to 0: for example, a wait started at 10000 and checked at
    // 70001 gives 60001. This call still shows the starting message, and the next updateIdle shows
    // the open button again.
    if (this.stateSearch != 1 && this.stateStart == 2) {
      if ( System.currentTimeMillis() - this.timeoutStart > 60000 ) {
        this.stateStart = 0;
      }
      this.lInfos[0].setText("Kasse wird gestartet...");
      this.lInfos[1].setText("Bitte haben Sie ein wenig Geduld, die Kasse ist gleich wieder einsatzbereit.");
      this.lInfos[2].setText("Bitte kontaktieren Sie bei Problemen den Support.");
      this.bUpdatePos.setEnabled(false);
      this.bUpdatePos.setText(null);
      this.bUpdatePos.setIcon(new ImageIcon(this.iLoading));
      this.bUpdatePos.setForeground(new Color(0xff, 0xff, 0xff));
      this.bUpdatePos.setBackground(new Color(0xff, 0xff, 0xff));
      this.bUpdatePos.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, new Color(0xff, 0xff, 0xff)));
      this.bUpdatePos.setBounds(40, 30, 190, 70);
      this.bUpdatePos.setVisible(true);
      this.bSearchPos.setVisible(false);
      this.bOpenPos.setVisible(false);
    }
  }
  
  
  /************************* GUI ACTIONS *****************************/

  @Override
  public void actionPerformed(ActionEvent e) {
    // The action commands match those set on the three buttons in the constructor.
    if (e.getActionCommand().equals("update-pos")) {
      // Needs an address from a finished search, so before one arrives the click does nothing.
      if ( this.posUpdateHandler != null && this.posUpdateHandler.getUrlString() != null) {
        // The request runs on the async agent, so a slow or unreachable service does not block
        // the event thread.
        this.plate.getLauncher().getAsyncAgent().post(new Runnable() {
          @Override
          public void run() {
            JSONObject invokeResponse = null;
            try {
              RestClient client = new RestClient(posUpdateHandler.getUrlString());
              List<NameValuePair> parameters = new ArrayList<NameValuePair>();
              // The empty parameter list posts the invoke request without form values. A
              // LauncherException leaves invokeResponse null, which the branch below logs.
              invokeResponse = client.postJson("mibetix/update/pos/invoke", parameters);
            } catch (LauncherException e1) {
            }
            if (invokeResponse == null) {
              plate.getLauncher().getLogger().log("Update can not checked.");
            }
            else {
              // Pokes the update handler so its next report, such as updateInstall, reflects the
              // started update.
              posUpdateHandler.poke();
            }
          }
        });
      }
    }
    else if (e.getActionCommand().equals("search-pos")) {
      // Same transition as at the end of the constructor. The stateSearch check ignores clicks
      // while a search is already running.
      if (this.posSearchHandler != null && this.stateSearch == 0) {
        this.stateSearch = 1;
        this.lInfos[0].setText("Kasse wird gesucht...");
        this.lInfos[1].setText("Bitte haben Sie ein wenig Geduld, die Kasse wird gleich gefunden.");
        this.lInfos[2].setText("Bitte kontaktieren Sie bei Problemen den Support.");
        this.bSearchPos.setEnabled(false);
        this.bSearchPos.setText(null);
        this.bSearchPos.setIcon(new ImageIcon(this.iLoading));
        this.bSearchPos.setForeground(new Color(0xff, 0xff, 0xff));
        this.bSearchPos.setBackground(new Color(0xff, 0xff, 0xff));
        this.bSearchPos.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, new Color(0xff, 0xff, 0xff)));
        this.bSearchPos.setBounds(40, 30, 190, 70);
        posSearchHandler.poke();
      }
    }
    else if (e.getActionCommand().equals("open-pos")) {
      // Opens the POS address in the default browser when the platform supports browsing. Without
      // browse support, or with an invalid URI, the click has no visible effect.
      if ( this.posUpdateHandler != null && this.posUpdateHandler.getPosUrlString() != null) {
        if (Desktop.isDesktopSupported()) {
          Desktop desktop = Desktop.getDesktop();
          if (desktop.isSupported(Desktop.Action.BROWSE)) {
            try {
              desktop.browse(new URI(this.posUpdateHandler.getPosUrlString()));
            } catch (IOException | URISyntaxException e1) {
            }
          }
        }
      }
    }
  }

  public AppGui getAppGui() {
    return this.appGui;
  }

}
