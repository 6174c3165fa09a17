/*
 * Builds a two-pane Swing screen for the customer's webapp instance tokens: a filterable list of
 * buttons on the left and, on the right, a panel per token that installs, updates, launches or
 * asks for credentials for that webapp. The outer class keeps one CenterPanel per list index in
 * controlGui and swaps the shown one into BorderLayout.CENTER through show. WestPanel turns clicks
 * and typing into use or show calls with that index, and showing a panel calls populate with the
 * matching customer map key. populate fetches WebappInfo on the async agent and then recomputes
 * all button states on the event thread through setUiState, which download callbacks and network
 * events also reach. The list index i is the shared key across tokens, controlGui, control and the
 * action command "token-i".
 */
package de.mibetix.launcher.gui.app.crs;

import de.mibetix.launcher.client.api.WebappInfo;
import de.mibetix.launcher.client.api.WebappInstanceToken;
import de.mibetix.launcher.client.download.DownloadClient;
import de.mibetix.launcher.client.download.DownloadProgressListener;
import de.mibetix.launcher.exception.LauncherException;
import de.mibetix.launcher.gui.app.AppGui;
import de.mibetix.launcher.network.NetworkCheckListener;
import de.mibetix.launcher.utils.ActionButton;
import de.mibetix.launcher.utils.Credentials;
import de.mibetix.launcher.utils.CredentialsPopup;
import de.mibetix.launcher.utils.CustomScrollBarUI;
import de.mibetix.launcher.utils.Gui;
import de.mibetix.launcher.utils.ICredentialsListener;
import de.mibetix.launcher.utils.LocalStore;
import de.mibetix.launcher.utils.Plate;
import de.mibetix.launcher.utils.SearchField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Outer screen that owns the sorted token list and the per-token right-hand panels, and swaps
 * which panel sits in the center slot.
 */
public class AppCrsGui extends Gui {

    private static final long         serialVersionUID = 1L;

    private AppGui                    appGui;

    /**
     * Tokens in description order; a token's position here is its id in controlGui, in
     * WestPanel.control and in the "token-" action commands.
     */
    private List<WebappInstanceToken> tokens           = new ArrayList<WebappInstanceToken>();

    /**
     * Index to panel, filled once in the constructor; each panel is reused on every later
     * selection, so its download state and fetched info stay while other tokens are viewed.
     */
    private Map<Integer, Gui>         controlGui       = new LinkedHashMap<Integer, Gui>();
    /**
     * Panel currently placed in the CENTER slot, or null when none is shown.
     */
    private Gui                       gui              = null;

    public AppCrsGui(Plate plate, AppGui appGui) {
        super(plate, new BorderLayout());

        this.appGui = appGui;

        // The TreeMap orders tokens by description using String's natural, case-sensitive order;
        // two tokens with an equal description keep only the later one put, so the list can be
        // shorter than the customer's map.
        Map<String, WebappInstanceToken> sort = new TreeMap<String, WebappInstanceToken>();
        for (WebappInstanceToken webappInstanceToken : appGui.getCustomer().getTokens().values()) {
            sort.put(webappInstanceToken.getWebappInstanceDesc(), webappInstanceToken);
        }
        // The list must be filled before WestPanel is built, because its constructor reads this
        // field to create one button per entry.
        this.tokens.addAll(sort.values());

        // WestPanel is created before controlGui has panels, so it only builds buttons here;
        // showing a panel waits for pane.use below.
        WestPanel pane = new WestPanel(plate);
        super.add(pane, BorderLayout.WEST);

        // tokenId is set only on the first loop pass, so it ends as 0 when there is at least one
        // token and stays null when there is none.
        Integer tokenId = null;
        /* fill list */
        for (int i = 0; i < this.tokens.size(); i++) {
            WebappInstanceToken token = this.tokens.get(i);

            // Each CenterPanel builds an ApplicationPanel that registers itself as a network
            // listener, so every token panel reacts to connection changes even while hidden.
            this.controlGui.put(i, new CenterPanel(plate, token));

            if (tokenId == null) {
                tokenId = i;
            }
        }
        // With no tokens nothing is selected and the center stays empty; otherwise the first token
        // (index 0) is highlighted and its panel shown and populated.
        if (tokenId != null) {
            pane.use(tokenId);
        }

        super.setBackground(new Color(255, 255, 255));
    }

    /**
     * Shows the panel for a list index, or removes the current one for null; an id without a
     * panel, or the panel already shown, changes nothing.
     */
    private void show(Integer id) {
        if (id == null) {
            if (this.gui != null) {
                this.gui.setVisible(false);
                super.remove(this.gui);
                this.gui = null;
            }
            // Revalidate even when nothing was shown, so the layout settles after the removal.
            super.revalidate();
            return;
        }

        if (this.controlGui.containsKey(id)) {
            Gui gui = this.controlGui.get(id);

            // Re-showing the same panel is skipped, so populate runs only when the visible panel
            // actually changes; callers that want a refresh call show(null) first.
            if (this.gui != gui) {
                // The new panel takes the CENTER slot before the old one is removed; BorderLayout
                // then holds the new panel, and removing the old one only detaches it from the
                // container.
                super.add(gui, BorderLayout.CENTER);

                if (this.gui != null) {
                    this.gui.setVisible(false);
                    super.remove(this.gui);
                    this.gui = null;
                }

                // Finds the customer map key whose value is the very same token object (==
                // identity, not equals) and hands that key to populate, which uses it for the
                // server query and the local webapp folder name.
                if (gui instanceof CenterPanel) {
                    for (String token : this.appGui.getCustomer().getTokens().keySet()) {
                        if (this.appGui.getCustomer().getTokens().get(token) == this.tokens.get(id)) {
                            ((CenterPanel) gui).populate(token);
                            break;
                        }
                    }
                }

                gui.setVisible(true);
                super.revalidate();

                // Recorded last, so the next call compares against this panel and can hide it.
                this.gui = gui;
            }
        }
    }

    /**
     * Left column: a search button and field on top, and below them a scroll pane of null-layout
     * buttons, one per token that matches the filter text.
     */
    class WestPanel extends Gui implements ActionListener, KeyListener {

        private static final long         serialVersionUID = 1L;

        private JPanel                    northPanel       = new JPanel(null);
        private JPanel                    centerPanel      = new JPanel(null);

        /**
         * Only the buttons currently on screen, keyed by their index in tokens; every filter pass
         * clears and refills it, so a filtered-out index is absent.
         */
        private Map<Integer, ActionButton> control          = new LinkedHashMap<Integer, ActionButton>();
        private Image                     iSearch;
        private ActionButton              bSearch;
        private SearchField               fSearch;

        /**
         * Index of the highlighted token, kept across filter passes while its button still
         * matches; null when nothing is selected.
         */
        private Integer                   selectedId       = null;

        public WestPanel(Plate plate) {
            super(plate, new BorderLayout());

            try {
                // A missing resource gives a null URL, and ImageIO.read then throws
                // IllegalArgumentException, which is why that exception is caught alongside
                // IOException; iSearch stays null and the button paints no icon.
                Image image = ImageIO.read(AppCrsGui.class.getResource("search.png"));
                if (image != null) {
                    // Scaled to 20 by 20 pixels; the paint override below positions it using these
                    // dimensions.
                    this.iSearch = image.getScaledInstance(20, 20, Image.SCALE_SMOOTH);
                }
            } catch (IllegalArgumentException iaex) {
                super.getPlate().getLauncher().getLogger().log(iaex);
            } catch (IOException ioex) {
                super.getPlate().getLauncher().getLogger().log(ioex);
            }

            this.bSearch = new ActionButton() {
                private static final long serialVersionUID = 1L;

                /**
                 * @see javax.swing.JComponent#paint(java.awt.Graphics)
                 */
                @Override
                public void paint(Graphics g) {
                    super.paint(g);
                    if (iSearch != null) {
                        // The icon is drawn at x = icon width minus 5 and vertically centered;
                        // with the 20-pixel icon on a 49-pixel button that gives x = 15 and y = 24
                        // - 10 = 14.
                        g.drawImage(iSearch, iSearch.getWidth(null) - 5, (super.getHeight() / 2) - (iSearch.getHeight(null) / 2),
                                iSearch.getWidth(null), iSearch.getHeight(null), null);
                    }
                }
            };
            this.bSearch.setOpaque(true);
            this.bSearch.setFocusable(false);
            this.bSearch.addActionListener(this);
            this.bSearch.setActionCommand("search");
            this.bSearch.setForeground(new Color(116, 116, 116));
            this.bSearch.setBackground(new Color(236, 236, 236));
            this.bSearch.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 0, new Color(255, 255, 255)));
            // northPanel uses a null layout, so every child needs explicit bounds as well as a
            // preferred size.
            this.bSearch.setBounds(0, 0, 50, 49);
            this.bSearch.setPreferredSize(new Dimension(50, 49));

            this.fSearch = new SearchField();
            this.fSearch.setFont(new Font("SansSerif", Font.PLAIN, 15));
            this.fSearch.setCaretColor(new Color(38, 38, 38));
            this.fSearch.setFocusable(true);
            this.fSearch.addKeyListener(this);
            this.fSearch.setOpaque(true);
            this.fSearch.addActionListener(this);
            this.fSearch.setActionCommand("search");
            this.fSearch.setDisabledTextColor(new Color(80, 80, 80));
            this.fSearch.setPlaceholder("Suche");
            this.fSearch.setForeground(new Color(0, 0, 0));
            this.fSearch.setBackground(new Color(255, 255, 255));
            this.fSearch.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, new Color(236, 236, 236)));
            // The field starts at x = 70, leaving a 20-pixel gap after the 50-pixel-wide search
            // button.
            this.fSearch.setBounds(70, 0, 255, 49);
            this.fSearch.setPreferredSize(new Dimension(255, 49));

            this.northPanel.setFocusable(false);
            this.northPanel.setPreferredSize(new Dimension(0, 50));
            this.northPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, new Color(116, 116, 116)));
            this.northPanel.setBackground(new Color(255, 255, 255));
            this.northPanel.add(this.bSearch);
            this.northPanel.add(this.fSearch);

            // y starts at -50 so the first button lands at y = 0; after n buttons y = 50(n - 1)
            // and 50 + y = 50n, for example 3 tokens give y = 100 and a list height of 150, and no
            // tokens give height 0.
            int y = -50;
            for (int i = 0; i < tokens.size(); i++) {
                WebappInstanceToken token = tokens.get(i);

                ActionButton box = new ActionButton("     " + token.toString());
                box.setOpaque(true);
                box.addActionListener(this);
                // The action command carries the token index, which actionPerformed parses back to
                // select the token.
                box.setActionCommand("token-" + i);
                box.setFocusable(false);
                box.setHorizontalAlignment(SwingConstants.LEFT);
                box.setForeground(new Color(116, 116, 116));
                box.setBackground(new Color(255, 255, 255));
                box.setBorder(BorderFactory.createMatteBorder(0, 0, 2, 0, new Color(236, 236, 236)));
                y += 50;
                // Buttons are 324 wide so they do not cover the 1-pixel right border of the
                // 325-wide scroll pane.
                box.setBounds(0, y, 324, 50);
                this.centerPanel.add(box);
                control.put(i, box);
            }
            this.centerPanel.setFocusable(false);
            this.centerPanel.setBackground(new Color(255, 255, 255));

            JScrollPane scrollPane = new JScrollPane(this.centerPanel);
            scrollPane.setFocusable(false);
            scrollPane.getVerticalScrollBar().setUI(new CustomScrollBarUI());
            scrollPane.getVerticalScrollBar().setUnitIncrement(16);
            scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
            scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
            scrollPane.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, new Color(236, 236, 236)));
            // Only this second border stays on the scroll pane, since it replaces the one set just
            // before.
            scrollPane.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, new Color(236, 236, 236)));
            // The preferred height follows the button count; the zero-height bounds are replaced
            // once BorderLayout lays out the CENTER area.
            scrollPane.setPreferredSize(new Dimension(325, 50 + y));
            scrollPane.setBounds(0, 0, 325, 0);
            scrollPane.setBackground(new Color(255, 255, 255));
            // A null-layout panel reports no useful preferred size by itself, so the scroll pane
            // needs this explicit size to know when to show its vertical scroll bar.
            this.centerPanel.setPreferredSize(new Dimension(325, 50 + y));

            super.add(this.northPanel, BorderLayout.NORTH);
            super.add(scrollPane, BorderLayout.CENTER);
            super.setBackground(new Color(255, 255, 255));

            // Deferred to a later event, so the focus request runs after this constructor returns
            // and the panel has been added to the screen.
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    fSearch.requestFocus();
                }
            });

        }

        /**
         * Handles the search command (from the search button or the field's own action event) and
         * clicks on token buttons.
         */
        public void actionPerformed(ActionEvent e) {
            if (e.getActionCommand().equals("search")) {
                // The old buttons are removed from the panel before the map is cleared, since once
                // cleared they could no longer be found to remove.
                for (Integer id : this.control.keySet()) {
                    this.centerPanel.remove(this.control.get(id));
                }
                this.control.clear();

                // Hides the current panel first; when the selection is restored below, show sees a
                // change and populates it again.
                AppCrsGui.this.show(null);

                if (this.fSearch.getText().isEmpty()) {
                    int y = -50;
                    for (int i = 0; i < tokens.size(); i++) {
                        WebappInstanceToken token = tokens.get(i);

                        ActionButton box = new ActionButton("     " + token.toString());
                        box.setOpaque(true);
                        box.addActionListener(this);
                        box.setActionCommand("token-" + i);
                        box.setFocusable(false);
                        box.setHorizontalAlignment(SwingConstants.LEFT);
                        box.setForeground(new Color(116, 116, 116));
                        box.setBackground(new Color(255, 255, 255));
                        box.setBorder(BorderFactory.createMatteBorder(0, 0, 2, 0, new Color(236, 236, 236)));
                        y += 50;
                        box.setBounds(0, y, 324, 50);
                        this.centerPanel.add(box);
                        control.put(i, box);
                    }
                    this.centerPanel.setPreferredSize(new Dimension(325, 50 + y));

                    this.centerPanel.repaint();
                    this.centerPanel.revalidate();
                }
                else {
                    int y = -50;
                    for (int i = 0; i < tokens.size(); i++) {
                        WebappInstanceToken token = tokens.get(i);
                        // Matching is a case-insensitive substring test on the token's text; for
                        // tokens "Alpha", "Beta" and "Gamma" and the text "ta", only "Beta"
                        // matches, its button lands at y = 0 with command "token-1", and the list
                        // height becomes 50.
                        if (token.toString().toLowerCase().contains(this.fSearch.getText().toLowerCase())) {
                            ActionButton box = new ActionButton("     " + token.toString());
                            box.setOpaque(true);
                            box.addActionListener(this);
                            box.setActionCommand("token-" + i);
                            box.setFocusable(false);
                            box.setHorizontalAlignment(SwingConstants.LEFT);
                            box.setForeground(new Color(116, 116, 116));
                            box.setBackground(new Color(255, 255, 255));
                            box.setBorder(BorderFactory.createMatteBorder(0, 0, 2, 0, new Color(236, 236, 236)));
                            y += 50;
                            box.setBounds(0, y, 324, 50);
                            this.centerPanel.add(box);
                            // The key stays the original index i, not the position in the filtered
                            // list, so a filtered button still maps to the right entry in tokens
                            // and controlGui.
                            control.put(i, box);
                        }
                    }
                    this.centerPanel.setPreferredSize(new Dimension(325, 50 + y));

                    this.centerPanel.repaint();
                    this.centerPanel.revalidate();
                }

                // Restores the highlight and the panel for the selected token when it still
                // matches; when it does not, the selection is dropped and the center stays empty.
                if (this.selectedId != null) {
                    for (ActionButton button : this.control.values()) {
                        button.setForeground(new Color(116, 116, 116));
                        button.setBackground(new Color(255, 255, 255));
                    }
                    if (this.control.containsKey(this.selectedId)) {
                        this.control.get(this.selectedId).setForeground(new Color(38, 101, 170));
                        this.control.get(this.selectedId).setBackground(new Color(195, 227, 171));
                        AppCrsGui.this.show(this.selectedId);
                    }
                    else {
                        this.selectedId = null;
                    }
                }
            }
            else if (e.getActionCommand().startsWith("token-")) {
                // substring(6) removes the six-character "token-" prefix, leaving the index, for
                // example "token-2" gives 2.
                Integer id = Integer.valueOf(e.getActionCommand().substring(6));
                // Clicking the token that is already selected does nothing, so its panel is not
                // repopulated.
                if (this.selectedId == null || this.selectedId.intValue() != id.intValue()) {
                    this.use(id);
                }
            }
        }

        /**
         * Highlights one button and shows its panel; id must be a key in control, since get(id) on
         * a missing key returns null and the next call would throw NullPointerException.
         */
        public void use(Integer id) {
            // All buttons go back to the plain colors first, so at most one stays highlighted.
            for (ActionButton button : this.control.values()) {
                button.setForeground(new Color(116, 116, 116));
                button.setBackground(new Color(255, 255, 255));
            }
            this.control.get(id).setForeground(new Color(38, 101, 170));
            this.control.get(id).setBackground(new Color(195, 227, 171));
            AppCrsGui.this.show(id);

            // Stored after show, so actionPerformed and keyReleased compare later clicks against
            // this token.
            this.selectedId = id;
        }

        /**
         * @see java.awt.event.KeyListener#keyPressed(java.awt.event.KeyEvent)
         */
        public void keyPressed(KeyEvent e) {
        }

        /**
         * @see java.awt.event.KeyListener#keyTyped(java.awt.event.KeyEvent)
         */
        public void keyTyped(KeyEvent e) {
        }

        /**
         * @see java.awt.event.KeyListener#keyReleased(java.awt.event.KeyEvent)
         */
        public void keyReleased(KeyEvent e) {
            // Escape clears the selection; every other released key, including arrows and
            // modifiers, reruns the filter on the field's current text.
            switch (e.getKeyCode()) {
                case KeyEvent.VK_ESCAPE:
                    if (this.selectedId != null) {
                        for (ActionButton button : this.control.values()) {
                            button.setForeground(new Color(116, 116, 116));
                            button.setBackground(new Color(255, 255, 255));
                        }
                        // Both branches clear the selection; the panel is hidden only when the
                        // selected button is still in the list, because otherwise the earlier
                        // filter pass already hid it.
                        if (this.control.containsKey(this.selectedId)) {
                            AppCrsGui.this.show(null);
                            this.selectedId = null;
                        }
                        else {
                            this.selectedId = null;
                        }
                    }
                    break;
                default: {
                    // Same rebuild as the search command: all buttons removed, the panel hidden,
                    // buttons recreated for the matching tokens with their original indices.
                    for (Integer id : this.control.keySet()) {
                        this.centerPanel.remove(this.control.get(id));
                    }
                    this.control.clear();

                    AppCrsGui.this.show(null);

                    if (this.fSearch.getText().isEmpty()) {
                        int y = -50;
                        for (int i = 0; i < tokens.size(); i++) {
                            WebappInstanceToken token = tokens.get(i);

                            ActionButton box = new ActionButton("     " + token.toString());
                            box.setOpaque(true);
                            box.addActionListener(this);
                            box.setActionCommand("token-" + i);
                            box.setFocusable(false);
                            box.setHorizontalAlignment(SwingConstants.LEFT);
                            box.setForeground(new Color(116, 116, 116));
                            box.setBackground(new Color(255, 255, 255));
                            box.setBorder(BorderFactory.createMatteBorder(0, 0, 2, 0, new Color(236, 236, 236)));
                            y += 50;
                            box.setBounds(0, y, 324, 50);
                            this.centerPanel.add(box);
                            control.put(i, box);
                        }
                        this.centerPanel.setPreferredSize(new Dimension(325, 50 + y));

                        this.centerPanel.repaint();
                        this.centerPanel.revalidate();
                    }
                    else {
                        int y = -50;
                        for (int i = 0; i < tokens.size(); i++) {
                            WebappInstanceToken token = tokens.get(i);
                            if (token.toString().toLowerCase().contains(this.fSearch.getText().toLowerCase())) {
                                ActionButton box = new ActionButton("     " + token.toString());
                                box.setOpaque(true);
                                box.addActionListener(this);
                                box.setActionCommand("token-" + i);
                                box.setFocusable(false);
                                box.setHorizontalAlignment(SwingConstants.LEFT);
                                box.setForeground(new Color(116, 116, 116));
                                box.setBackground(new Color(255, 255, 255));
                                box.setBorder(BorderFactory.createMatteBorder(0, 0, 2, 0, new Color(236, 236, 236)));
                                y += 50;
                                box.setBounds(0, y, 324, 50);
                                this.centerPanel.add(box);
                                control.put(i, box);
                            }
                        }
                        this.centerPanel.setPreferredSize(new Dimension(325, 50 + y));

                        this.centerPanel.repaint();
                        this.centerPanel.revalidate();
                    }

                    // After a key, the selected token keeps its highlight and panel only if it
                    // still matches the text; otherwise the selection is dropped.
                    if (this.selectedId != null) {
                        for (ActionButton button : this.control.values()) {
                            button.setForeground(new Color(116, 116, 116));
                            button.setBackground(new Color(255, 255, 255));
                        }
                        if (this.control.containsKey(this.selectedId)) {
                            this.control.get(this.selectedId).setForeground(new Color(38, 101, 170));
                            this.control.get(this.selectedId).setBackground(new Color(195, 227, 171));
                            AppCrsGui.this.show(this.selectedId);
                        }
                        else {
                            this.selectedId = null;
                        }
                    }
                }
            }
        }

    }

    /**
     * Right-hand wrapper that holds one token's ApplicationPanel and passes populate calls
     * through.
     */
    class CenterPanel extends Gui {

        private static final long serialVersionUID = 1L;

        /**
         * The only child, filling the CENTER area.
         */
        private ApplicationPanel  pApplication;

        public CenterPanel(Plate plate, WebappInstanceToken token) {
            super(plate, new BorderLayout());

            this.pApplication = new ApplicationPanel(plate, token);
            super.add(this.pApplication, BorderLayout.CENTER);
            super.setBackground(new Color(236, 236, 236));
        }

        /**
         * token is the customer map key found in AppCrsGui.show.
         */
        public void populate(String token) {
            this.pApplication.populate(token);
        }

        /**
         * Per-token control panel with a null layout; button visibility follows the flags below
         * and is recomputed only in setUiState.
         */
        class ApplicationPanel extends Gui implements NetworkCheckListener, ActionListener, DownloadProgressListener {

            private static final long serialVersionUID = 1L;

            /**
             * Each panel owns its own DownloadClient, and the install, update, abort and clean
             * paths call only this one.
             */
            private DownloadClient    downloadClient;

            /**
             * False until the first background fetch finishes; while false, paint covers the panel
             * with the loading image and setUiState hides every control.
             */
            private boolean           populated        = false;
            /**
             * Set from the download callbacks, which may run off the event thread; setUiState
             * reads it on the event thread.
             */
            private boolean           downloadActive   = false;
            /**
             * Customer map key for this token; it names the folder home/webapp/<token>/, and
             * before the first populate it is null, so paths use the segment "null".
             */
            private String            accessToken      = null;
            private boolean           installed        = false;
            private boolean           update           = false;
            /**
             * Starts 5 seconds in the past so the first launch is allowed at once; later launches
             * need 5 seconds since the previous one.
             */
            private long              launched         = System.currentTimeMillis() - 5000;

            /**
             * Info fetched from the server; a failed or skipped fetch leaves the earlier value in
             * place.
             */
            private WebappInfo        webappInfo       = null;
            private Credentials       credentials      = null;

            private Image             iLoading;

            private ActionButton      bInstall;
            private ActionButton      bUpdate;
            private JLabel            lMessage;

            private JProgressBar      pbProgressTotal;

            private ActionButton      bAbort;

            private ActionButton      bLaunch;
            private ActionButton      bOffline;
            private ActionButton      bCredentials;

            public ApplicationPanel(Plate plate, WebappInstanceToken token) {
                super(plate, null);

                // Created with the launcher client's base URL.
                this.downloadClient = new DownloadClient(plate.getLauncher().getClient().getUrlString(), "<username>", "<password>");

                // The image loads in the background; paint passes this panel as the image
                // observer, so it is repainted as the image arrives.
                Image image = Toolkit.getDefaultToolkit().createImage(AppCrsGui.class.getResource("loading.gif"));
                if (image != null) {
                    this.iLoading = image;
                }

                this.bInstall = new ActionButton();
                this.bInstall.setOpaque(true);
                this.bInstall.setActionCommand("install");
                this.bInstall.setText("Installieren");
                this.bInstall.addActionListener(this);
                this.bInstall.setFocusable(false);
                this.bInstall.setForeground(new Color(255, 255, 255));
                this.bInstall.setBackground(new Color(38, 38, 38));
                this.bInstall.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, new Color(236, 236, 236)));
                // Install, update and launch share the same bounds; setUiState needs !installed
                // for install, installed && update for update and installed && !update for launch,
                // so at most one of them is visible.
                this.bInstall.setBounds(100, 50, 200, 40);
                super.add(this.bInstall);

                this.bUpdate = new ActionButton();
                this.bUpdate.setOpaque(true);
                this.bUpdate.setActionCommand("update");
                this.bUpdate.setText("Update");
                this.bUpdate.addActionListener(this);
                this.bUpdate.setFocusable(false);
                this.bUpdate.setForeground(new Color(255, 255, 255));
                this.bUpdate.setBackground(new Color(38, 38, 38));
                this.bUpdate.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, new Color(236, 236, 236)));
                this.bUpdate.setBounds(100, 50, 200, 40);
                super.add(this.bUpdate);

                // Message, progress bar and abort button are shown only while a download runs.
                this.lMessage = new JLabel("Anwendung wird installiert.");
                this.lMessage.setFont(new Font("SansSerif", Font.PLAIN, 12));
                this.lMessage.setForeground(new Color(38, 38, 38));
                this.lMessage.setBackground(new Color(236, 236, 236));
                this.lMessage.setBounds(20, 15, 345, 20);
                super.add(this.lMessage);

                this.pbProgressTotal = new JProgressBar();
                this.pbProgressTotal.setBorderPainted(false);
                this.pbProgressTotal.setStringPainted(false);
                this.pbProgressTotal.setForeground(new Color(38, 101, 170));
                this.pbProgressTotal.setBackground(new Color(255, 255, 255));
                this.pbProgressTotal.setBounds(20, 50, 345, 10);
                super.add(this.pbProgressTotal);

                this.bAbort = new ActionButton();
                this.bAbort.setOpaque(true);
                this.bAbort.setActionCommand("abort");
                this.bAbort.setText("Abbrechen");
                this.bAbort.addActionListener(this);
                this.bAbort.setFocusable(false);
                this.bAbort.setForeground(new Color(38, 38, 38));
                this.bAbort.setBackground(new Color(236, 236, 236));
                this.bAbort.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, new Color(38, 38, 38)));
                this.bAbort.setBounds(120, 90, 150, 40);
                super.add(this.bAbort);

                this.bLaunch = new ActionButton() {
                    private static final long serialVersionUID = 1L;

                    /**
                     * @see javax.swing.JComponent#paint(java.awt.Graphics)
                     */
                    @Override
                    public void paint(Graphics g) {
                        super.paint(g);
                        // d = launched - (now - 5000) is 5000 minus the elapsed time since launch:
                        // under 1 s d > 4000 gives one dot, 1 to 2 s gives two, 2 to 5 s gives
                        // three, and after 5 s the text returns to the normal label.
                        if (launched < (System.currentTimeMillis() - 5000)) {
                            // The text is set after super.paint, so the change shows on the next
                            // paint.
                            super.setText("Starten");
                        }
                        else if (launched - (System.currentTimeMillis() - 5000) > 4000) {
                            super.setText("Anwendung wird gestartet.");
                        }
                        else if (launched - (System.currentTimeMillis() - 5000) > 3000) {
                            super.setText("Anwendung wird gestartet..");
                        }
                        else {
                            super.setText("Anwendung wird gestartet...");
                        }
                    }
                };
                this.bLaunch.setOpaque(true);
                this.bLaunch.setActionCommand("launch");
                this.bLaunch.setText("Starten");
                this.bLaunch.addActionListener(this);
                this.bLaunch.setFocusable(false);
                this.bLaunch.setForeground(new Color(255, 255, 255));
                this.bLaunch.setBackground(new Color(38, 38, 38));
                this.bLaunch.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, new Color(236, 236, 236)));
                this.bLaunch.setBounds(100, 50, 200, 40);
                super.add(this.bLaunch);

                this.bOffline = new ActionButton();
                this.bOffline.setOpaque(true);
                // Offline uses the "launch" command too, so it starts the installed copy through
                // the same handler and the same 5-second guard.
                this.bOffline.setActionCommand("launch");
                this.bOffline.setText("Offline");
                this.bOffline.addActionListener(this);
                this.bOffline.setFocusable(false);
                this.bOffline.setForeground(new Color(38, 38, 38));
                this.bOffline.setBackground(new Color(236, 236, 236));
                this.bOffline.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, new Color(38, 38, 38)));
                // Offline and credentials overlap in space, but given installed and no download,
                // credentials needs online, info present and no update while offline needs the
                // opposite of that, so the two are never visible together.
                this.bOffline.setBounds(125, 100, 150, 40);
                super.add(this.bOffline);

                this.bCredentials = new ActionButton();
                this.bCredentials.setOpaque(true);
                this.bCredentials.setActionCommand("credentials");
                this.bCredentials.setText("Anmeldedaten eingeben");
                this.bCredentials.addActionListener(this);
                this.bCredentials.setFocusable(false);
                this.bCredentials.setForeground(new Color(38, 38, 38));
                this.bCredentials.setBackground(new Color(236, 236, 236));
                this.bCredentials.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, new Color(38, 38, 38)));
                this.bCredentials.setBounds(100, 100, 200, 40);
                super.add(this.bCredentials);

                // Called before any populate, so every control starts hidden because populated is
                // false.
                this.setUiState();

                super.setBackground(new Color(236, 236, 236));

                // Registered for good; connected and disconnected later rerun populate with the
                // current token.
                plate.getLauncher().getNetworkCheck().addListener(this);
            }

            /**
             * Recomputes the visible and enabled state of every control from disk and fields; it
             * reads info.json and the credentials store on each call, so it must run on the event
             * thread after anything that changes them.
             */
            private void setUiState() {
                File file = new File(super.getPlate().getLauncher().getHomeDirectory(), "webapp/" + this.accessToken + "/info.json");

                // Installed and update state come from the local info.json in the token's folder;
                // update compares that file with webappInfo, which may still be null.
                this.installed = LocalStore.isInstalled(file);

                try {
                    // A failed load is logged and credentials keeps its previous value.
                    this.credentials = LocalStore.loadCredentials(new File(super.getPlate().getLauncher().getHomeDirectory(), "webapp/"
                            + this.accessToken + "/credentials.store"));
                } catch (IOException ioex) {
                    super.getPlate().getLauncher().getLogger().log(ioex);
                }

                this.update = LocalStore.isUpdate(file, this.webappInfo);

                // Install needs: panel populated, network connected, info fetched, not installed
                // and no download running.
                this.bInstall.setEnabled(this.populated && super.getPlate().getLauncher().getNetworkCheck().isConnected()
                        && this.webappInfo != null && !this.installed && !this.downloadActive);
                this.bInstall.setVisible(this.populated && super.getPlate().getLauncher().getNetworkCheck().isConnected()
                        && this.webappInfo != null && !this.installed && !this.downloadActive);

                // Update needs the same as install, except the webapp must already be installed
                // and LocalStore must report an update.
                this.bUpdate.setEnabled(this.populated && super.getPlate().getLauncher().getNetworkCheck().isConnected()
                        && this.webappInfo != null && this.installed && this.update && !this.downloadActive);
                this.bUpdate.setVisible(this.populated && super.getPlate().getLauncher().getNetworkCheck().isConnected()
                        && this.webappInfo != null && this.installed && this.update && !this.downloadActive);

                this.lMessage.setVisible(this.populated && this.downloadActive);

                this.pbProgressTotal.setVisible(this.populated && this.downloadActive);

                this.bAbort.setVisible(this.populated && this.downloadActive);

                // Launch is offered only online with fetched info, an installed copy and no
                // pending update.
                this.bLaunch.setEnabled(this.populated && super.getPlate().getLauncher().getNetworkCheck().isConnected()
                        && this.webappInfo != null && this.installed && !this.update && !this.downloadActive);
                this.bLaunch.setVisible(this.populated && super.getPlate().getLauncher().getNetworkCheck().isConnected()
                        && this.webappInfo != null && this.installed && !this.update && !this.downloadActive);

                // Offline launch is offered for an installed copy when the network is down, no
                // info was fetched or an update is pending; for example installed with an update
                // pending and online shows Update and Offline together.
                this.bOffline.setEnabled(this.populated
                        && (!super.getPlate().getLauncher().getNetworkCheck().isConnected() || this.webappInfo == null || this.update)
                        && this.installed && !this.downloadActive);
                this.bOffline.setVisible(this.populated
                        && (!super.getPlate().getLauncher().getNetworkCheck().isConnected() || this.webappInfo == null || this.update)
                        && this.installed && !this.downloadActive);

                this.bCredentials.setEnabled(this.populated && super.getPlate().getLauncher().getNetworkCheck().isConnected()
                        && this.webappInfo != null && this.installed && !this.update && !this.downloadActive);
                this.bCredentials.setVisible(this.populated && super.getPlate().getLauncher().getNetworkCheck().isConnected()
                        && this.webappInfo != null && this.installed && !this.update && !this.downloadActive);
                // Red text marks a token with no stored credentials.
                this.bCredentials.setForeground(this.credentials != null ? Color.BLACK : Color.RED);
            }

            /**
             * Stores the token, refreshes the controls at once, and in the background fetches the
             * server info and then refreshes them again.
             */
            public void populate(String token) {
                // A panel never opened has no token yet and waits for its first populate.
                if (token == null) {
                    return;
                }
                // Set before the background task so the immediate setUiState below already uses
                // the new token's folder.
                this.accessToken = token;

                super.getPlate().getLauncher().getAsyncAgent().post(new Runnable() {

                    public void run() {
                        // Without a connection or a client no fetch is made, and webappInfo keeps
                        // whatever it held before.
                        if (ApplicationPanel.this.getPlate().getLauncher().getNetworkCheck().isConnected()
                                && ApplicationPanel.this.getPlate().getLauncher().getClient() != null) {
                            try {
                                ApplicationPanel.this.webappInfo = ApplicationPanel.this.getPlate().getLauncher().getClient()
                                        .getClientInfo(token);
                            } catch (LauncherException lex) {
                                AppCrsGui.this.getPlate().getLauncher().getLogger().log(lex);
                            }
                        }
                        // Set even when nothing was fetched, so the loading overlay goes away when
                        // offline too; it is written on the agent thread and read by paint on the
                        // event thread.
                        populated = true;
                        // Controls are touched only on the event thread, so the refresh after the
                        // fetch is queued there.
                        SwingUtilities.invokeLater(new Runnable() {

                            public void run() {
                                ApplicationPanel.this.setUiState();
                                ApplicationPanel.this.repaint();
                            }
                        });
                    }
                });

                // Runs before the fetch completes, using the old webappInfo and, on a first call,
                // populated still false.
                this.setUiState();
            }

            /**
             * @see javax.swing.JComponent#paint(java.awt.Graphics)
             */
            @Override
            public void paint(Graphics g) {
                // The overlay is drawn after the children, so it covers them until populated turns
                // true.
                super.paint(g);
                if (!this.populated) {
                    if (this.iLoading != null) {
                        g.setColor(Color.WHITE);
                        g.fillRect(0, 0, super.getWidth(), super.getHeight());
                        // The image is centered by its natural size but drawn at 60 by 60; a
                        // 60-pixel image on a 400 by 300 panel lands at x = 170, y = 120.
                        g.drawImage(this.iLoading,
                                (super.getWidth() / 2)
                                        - (this.iLoading.getWidth(null) / 2),
                                (super.getHeight() / 2)
                                        - (this.iLoading.getHeight(null) / 2),
                                60, 60, new Color(255, 255, 255), this);
                    }
                }
            }

            /**
             * @see de.mibetix.launcher.network.NetworkCheckListener#connected()
             */
            public void connected() {
                // Reruns populate for the current token so info and controls follow the connection
                // state; before the first populate the token is null and nothing happens.
                this.populate(this.accessToken);
            }

            /**
             * @see de.mibetix.launcher.network.NetworkCheckListener#disconnected()
             */
            public void disconnected() {
                this.populate(this.accessToken);
            }

            /**
             * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
             */
            public void actionPerformed(ActionEvent e) {
                // Install and update both cancel any earlier transfer and store the webapp file as
                // home/webapp/<token>/<info name>, with this panel receiving progress callbacks.
                if (e.getActionCommand().equals("install")) {
                    if (this.webappInfo != null && !this.installed && !this.downloadActive) {
                        this.downloadClient.cancelDownload();
                        this.downloadClient.storeDownload(this, new File(super.getPlate().getLauncher().getHomeDirectory(), "webapp/"
                                + this.accessToken + "/" + this.webappInfo.getName()), this.accessToken, this.webappInfo);
                    }
                }
                else if (e.getActionCommand().equals("update")) {
                    if (this.webappInfo != null && this.installed && this.update && !this.downloadActive) {
                        this.downloadClient.cancelDownload();
                        this.downloadClient.storeDownload(this, new File(super.getPlate().getLauncher().getHomeDirectory(), "webapp/"
                                + this.accessToken + "/" + this.webappInfo.getName()), this.accessToken, this.webappInfo);
                    }
                }
                else if (e.getActionCommand().equals("launch")) {
                    // The 5-second guard blocks repeated launches; launched is updated even when
                    // start throws, so the guard applies after a failed start too.
                    if (this.installed && !this.downloadActive && this.launched < (System.currentTimeMillis() - 5000)) {
                        File file = new File(super.getPlate().getLauncher().getHomeDirectory(), "webapp/" + this.accessToken + "/info.json");
                        try {
                            LocalStore.start(file, new File(super.getPlate().getLauncher().getRuntimeDirectory()));
                        } catch (IOException ioex) {
                            super.getPlate().getLauncher().getLogger().log(ioex);
                        }

                        this.launched = System.currentTimeMillis();
                    }
                }
                else if (e.getActionCommand().equals("abort")) {
                    // Abort only cancels; the controls change again when the client reports
                    // downloadEnded.
                    if (this.webappInfo != null && this.downloadActive) {
                        this.downloadClient.cancelDownload();
                    }
                }
                else if (e.getActionCommand().equals("credentials")) {
                    // The popup edits the token's credentials.store, and its change callback
                    // reruns setUiState so the credentials button color updates.
                    CredentialsPopup popup = new CredentialsPopup(super.getPlate(), new File(super.getPlate().getLauncher().getHomeDirectory(),
                            "webapp/" + this.accessToken + "/credentials.store"), new ICredentialsListener() {

                        public void credentialsChanged(Credentials credentials) {
                            ApplicationPanel.this.setUiState();
                        }
                    });

                    popup.setVisible(true);

                }
            }

            /**
             * Cancels any transfer running on this panel's client.
             */
            public void clean() {
                this.downloadClient.cancelDownload();
            }

            /**
             * Carries one progress value to the event thread, since progress callbacks arrive from
             * the download side.
             */
            private class UpdateStatusInvoker implements Runnable {

                private int percentTotal;

                public UpdateStatusInvoker(int percentTotal) {
                    this.percentTotal = percentTotal;
                }

                public void run() {
                    pbProgressTotal.setValue(this.percentTotal);
                }
            }

            /**
             * @see de.mibetix.launcher.client.download.DownloadProgressListener#downloadStarted()
             */
            public void downloadStarted() {
                // The flag is set before the refresh is queued, so the queued setUiState sees the
                // download as active.
                this.downloadActive = true;
                SwingUtilities.invokeLater(new Runnable() {

                    public void run() {
                        ApplicationPanel.this.setUiState();
                    }
                });
            }

            /**
             * @see de.mibetix.launcher.client.download.DownloadProgressListener#progressMade(String,
             *      int)
             */
            public void progressMade(String state, int percentTotal) {
                // Only the overall percentage is shown; the state text is not used.
                SwingUtilities.invokeLater(new UpdateStatusInvoker(percentTotal));
            }

            /**
             * @see de.mibetix.launcher.client.download.DownloadProgressListener#downloadEnded(boolean,
             *      long)
             */
            public void downloadEnded(boolean successful, long size) {
                // pbProgressTotal is reset on the event thread, after the progress updates queued
                // before it.
                this.downloadActive = false;
                // Queued after any earlier progress updates, so the bar ends at 0 instead of a
                // late percentage.
                SwingUtilities.invokeLater(new UpdateStatusInvoker(0));

                // Only a successful download writes info.json, which makes setUiState report the
                // webapp as installed; a failed or canceled one leaves the folder's info
                // unchanged.
                if (successful && this.webappInfo != null) {
                    File file = new File(super.getPlate().getLauncher().getHomeDirectory(), "webapp/" + this.accessToken + "/info.json");
                    try {
                        LocalStore.saveWebappInfo(file, this.webappInfo);
                    } catch (IOException ioex) {
                        super.getPlate().getLauncher().getLogger().log(ioex);
                    }
                }

                // Refresh queued after the info.json write, so installed and update are read from
                // the new file.
                SwingUtilities.invokeLater(new Runnable() {

                    public void run() {
                        ApplicationPanel.this.setUiState();
                    }
                });
            }

            /**
             * @see de.mibetix.launcher.client.download.DownloadProgressListener#stopRequested()
             */
            public boolean stopRequested() {
                // Always answers false, so this listener itself never asks the download to stop.
                return false;
            }
        }

    }

    /**
     * Returns the AppGui given to the constructor.
     */
    public AppGui getAppGui() {
        return this.appGui;
    }

}
