/*
 * Lets the user choose which product instances of an account stay listed, then turns the choices
 * into stored access tokens. The outer panel copies the e-mail, token list and cancel flag before
 * adding its two child panels, because the product panel builds one toggle button per token in its
 * own constructor. Every button starts selected, and each click toggles its index in a shared set.
 * Submitting locks the view and, on the launcher's async agent, fetches an access token per
 * selected product, replaces the profile entry for the e-mail, reinitialises the launcher, and
 * finally restores the view on the Swing thread.
 */
package de.mibetix.launcher.gui.login.product;

import de.mibetix.launcher.client.api.Customer;
import de.mibetix.launcher.client.api.Profile;
import de.mibetix.launcher.client.api.WebappInstanceToken;
import de.mibetix.launcher.exception.LauncherException;
import de.mibetix.launcher.gui.app.crs.AppCrsGui;
import de.mibetix.launcher.gui.login.start.LoginStartGui;
import de.mibetix.launcher.utils.ActionButton;
import de.mibetix.launcher.utils.CustomScrollBarUI;
import de.mibetix.launcher.utils.Gui;
import de.mibetix.launcher.utils.LocalStore;
import de.mibetix.launcher.utils.Plate;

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
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class LoginProductGui extends Gui {
  private static final long serialVersionUID = 1L;
  private String email;
  /**
   * List positions double as the button ids in ProductPanel, so the order fixed here is the order
   * used for display, selection and saving.
   */
  private List<WebappInstanceToken> tokens = new ArrayList<WebappInstanceToken>();
  private boolean cancelAble;

  class NorthPanel extends Gui {
    private static final long serialVersionUID = 1L;

    /**
     * ctor
     * 
     * @param plate
     */
    public NorthPanel(Plate plate) {
      super(plate, null);

      super.setFocusable(false);
      // A 90-pixel band at the top; SouthPanel starts at y = 90 directly below it.
      super.setBounds(0, 0, 440, 90);
      super.setBackground(new Color(71, 135, 127));
    }

    /**
     * @see de.mibetix.launcher.utils.Gui#paint(Graphics)
     */
    @Override
    public void paint(Graphics g) {
      super.paint(g);

      g.setColor(new Color(236, 236, 236));
      g.setFont(new Font("SansSerif", Font.BOLD, 12));
      // The hint text is painted directly after the background, so it is redrawn on every repaint
      // instead of being held in labels.
      g.drawString("Alle grün markierten Produkte werden im Launcher angezeigt.", 35, 40);
      g.drawString("Mit einem Klick auf das Produkt entfernen Sie es aus der Liste.", 34, 56);
    }

  }

  class SouthPanel extends Gui implements ActionListener {
    private static final long serialVersionUID = 1L;
    private Image iLoading;
    private ProductPanel pProduct;
    private ActionButton bSubmit;
    private ActionButton bCancel;

    /**
     * ctor
     * 
     * @param plate
     */
    public SouthPanel(Plate plate) {
      super(plate, null);
      
      super.setFocusable(false);
      // This animation replaces the submit button's text while the save runs on the async agent.
      Image image = Toolkit.getDefaultToolkit().createImage(AppCrsGui.class.getResource("loading.gif"));
      if (image != null) {
        this.iLoading = image;
      }

      this.pProduct = new ProductPanel(plate);
      JScrollPane scrollPane = new JScrollPane(this.pProduct);
      scrollPane.setFocusable(false);
      // The viewport is 220 pixels high minus the 2-pixel top and bottom border, so with 50-pixel
      // rows five products (250 pixels) are enough to bring up the vertical scrollbar.
      scrollPane.setBounds(0, 0, 420, 220);
      scrollPane.getVerticalScrollBar().setUI(new CustomScrollBarUI());
      scrollPane.getVerticalScrollBar().setUnitIncrement(16);
      scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
      scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
      scrollPane.setBorder(BorderFactory.createMatteBorder(2, 0, 2, 0, new Color(38, 38, 38)));
      super.add(scrollPane);

      this.bSubmit = new ActionButton("Ausführen");
      this.bSubmit.setFocusable(false);
      this.bSubmit.setOpaque(true);
      this.bSubmit.addActionListener(this);
      this.bSubmit.setActionCommand("submit");
      this.bSubmit.setForeground(new Color(255, 255, 255));
      this.bSubmit.setBackground(new Color(38, 38, 38));
      this.bSubmit.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, new Color(255, 255, 255)));
      this.bSubmit.setBounds(110, 245, 200, 40);
      super.add(this.bSubmit);

      this.bCancel = new ActionButton("Zurück");
      this.bCancel.setFocusable(false);
      this.bCancel.setOpaque(true);
      this.bCancel.addActionListener(this);
      this.bCancel.setActionCommand("cancel");
      this.bCancel.setForeground(new Color(38, 38, 38));
      this.bCancel.setBackground(new Color(255, 255, 255));
      this.bCancel.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, new Color(38, 38, 38)));
      this.bCancel.setBounds(150, 310, 120, 40);
      super.add(this.bCancel);

      super.setBounds(0, 90, 440, 400);
      super.setBackground(new Color(255, 255, 255));

      // Focus is requested later on the event thread, after construction has finished, because
      // ProductPanel's key listener only receives Enter and Escape while it holds focus.
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          pProduct.requestFocus();
        }
      });
    }

    class ProductPanel extends Gui implements ActionListener, KeyListener {
      private static final long serialVersionUID = 1L;
      /**
       * Maps each token index to its button in insertion order; selected holds the indices
       * currently shown green and is what paint, the toggle handler and getSelectedTokens all
       * read.
       */
      private Map<Integer, ActionButton> control = new LinkedHashMap<Integer, ActionButton>();
      private Set<Integer> selected = new HashSet<Integer>();
      private Image iCheck;

      /**
       * ctor
       * 
       * @param plate
       */
      public ProductPanel(Plate plate) {
        super(plate, null);
        
        super.setFocusable(true);
        super.addKeyListener(this);

        try {
          Image image = ImageIO.read(ProductPanel.class.getResource("check.png"));
          if (image != null) this.iCheck = image.getScaledInstance(20, 20, Image.SCALE_SMOOTH);
        } catch (IllegalArgumentException iaex) {
          plate.getLauncher().getLogger().log(iaex);
        } catch (IOException ioex) {
          plate.getLauncher().getLogger().log(ioex);
        }

        // Starting at -50 lets the +50 step put the first row at y = 0; three tokens give rows at
        // 0, 50 and 100 and a preferred height of 50 + 100 = 150.
        int y = -50;
        for (int i = 0; i < tokens.size(); i++) {
          final Integer id = i;
          final WebappInstanceToken token = tokens.get(i);

          // The leading spaces keep the label clear of the check mark, which paint draws at x = 20
          // whenever this index is in selected.
          ActionButton box = new ActionButton("                    " + token.toString()) {
            private static final long serialVersionUID = 1L;

            @Override
            public void paint(Graphics g) {
              super.paint(g);
              if (selected.contains(id) && iCheck != null) {
                // Vertically centred for the 20-pixel image: a 50-pixel row puts it at 50 / 2 - 10
                // = 15.
                g.drawImage(iCheck, 20, (super.getHeight() / 2) - 10, iCheck.getWidth(this), iCheck.getHeight(this), this);
              }
            }

          };
          box.setOpaque(true);
          box.setFocusable(false);
          box.setHorizontalAlignment(SwingConstants.LEFT);
          box.addActionListener(this);
          // The index is encoded in the command so actionPerformed can read it back after the
          // six-character prefix.
          box.setActionCommand("token-" + i);
          box.setForeground(new Color(116, 116, 116));
          box.setBackground(new Color(195, 227, 171));
          box.setBorder(BorderFactory.createMatteBorder(2, 0, 2, 0, new Color(255, 255, 255)));
          y = y + 50;
          box.setBounds(0, y, 420, 50);
          super.add(box);
          this.control.put(id, box);

          // Every product starts selected, which matches the green background set above.
          this.selected.add(id);
        }

        super.setPreferredSize(new Dimension(400, 50 + y));
        super.setBackground(new Color(255, 255, 255));
      }

      /**
       * Fetches access tokens for the selected products and stores them in the local profile.
       * 
       * @throws IOException
       */
      public void saveTokens() throws IOException {
        // An existing profile is extended; only when none can be loaded does a fresh one start.
        Profile profile = LocalStore.loadProfile(new File(this.plate.getLauncher().getHomeDirectory(), "profile.json"));
        if (profile == null) profile = new Profile();

        profile.setProfile(email);
        
        Customer customer = new Customer(email);
        for (WebappInstanceToken webappInstanceToken : getSelectedTokens()) {
          try {
            // The requested name joins customer code, webapp name, instance name and client name
            // with dots; a null answer skips that product, while a LauncherException is rethrown
            // as IOException so the whole save stops before the profile file is written.
            String token = this.plate.getLauncher().getClient().getAccessToken(email, new StringBuilder()
                .append(webappInstanceToken.getCustomerCd())
                .append(".")
                .append(webappInstanceToken.getWebappNm())
                .append(".")
                .append(webappInstanceToken.getWebappInstanceNm())
                .append(".")
                .append(webappInstanceToken.getWebappClientNm())
                .toString());
  
            if (token != null) {
              customer.getTokens().put(token, webappInstanceToken);
            }
          } catch (LauncherException lex) {
            throw new IOException(lex);
          }
        }

        // The entry for this e-mail is replaced as a whole, so products left unselected now are
        // not kept from an earlier save.
        if (profile.getCustomers().containsKey(email)) {
          profile.getCustomers().remove(email);
        }
        profile.getCustomers().put(email, customer);

        // Reached only when every token request above has passed without an exception.
        LocalStore.saveProfile(new File(this.plate.getLauncher().getHomeDirectory(), "profile.json"), profile);
      }

      /**
       * @return the selectedTokens
       */
      public Collection<WebappInstanceToken> getSelectedTokens() {
        // Fills an index-to-token map from the full list, then removes each index missing from
        // selected, so list order survives; tokens A, B, C with {0, 2} selected yield A, C.
        Map<Integer, WebappInstanceToken> tokens = new LinkedHashMap<Integer, WebappInstanceToken>();
        
        for (int i = 0; i < LoginProductGui.this.tokens.size(); i++) {
          tokens.put(i, LoginProductGui.this.tokens.get(i));
        }
        
        for (Integer i : this.control.keySet()) {
          if (!this.selected.contains(i)) tokens.remove(i);
        }
        
        return tokens.values();
      }

      /**
       * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
       */
      @Override
      public void actionPerformed(ActionEvent e) {
        if (e.getActionCommand().startsWith("token-")) {
          // Strips the "token-" prefix; "token-3" gives index 3.
          Integer id = Integer.valueOf(e.getActionCommand().substring(6));
          // A selected row turns grey and leaves the set, an unselected one turns green and
          // rejoins it; the check mark follows because paint consults the same set.
          if (this.selected.contains(id)) {
            this.control.get(id).setForeground(new Color(116, 116, 116));
            this.control.get(id).setBackground(new Color(236, 236, 236));
            this.selected.remove(id);
          } else {
            this.control.get(id).setForeground(new Color(116, 116, 116));
            this.control.get(id).setBackground(new Color(195, 227, 171));
            this.selected.add(id);
          }
        }
      }

      /**
       * @see java.awt.event.KeyListener#keyTyped(java.awt.event.KeyEvent)
       */
      @Override
      public void keyTyped(KeyEvent e) {

      }

      /**
       * @see java.awt.event.KeyListener#keyPressed(java.awt.event.KeyEvent)
       */
      @Override
      public void keyPressed(KeyEvent e) {
        switch (e.getKeyCode()) {
        case KeyEvent.VK_ENTER:
          // Enter clicks the submit button, which shows the loading state and posts the save and
          // init to the async agent.
          bSubmit.doClick();
          break;

        case KeyEvent.VK_ESCAPE:
          // Escape leaves like the back button, handing the same cancel flag to a new start
          // screen.
          this.plate.show(new LoginStartGui(this.plate, cancelAble));
          break;

        default:
          break;
        }

      }

      /**
       * @see java.awt.event.KeyListener#keyReleased(java.awt.event.KeyEvent)
       */
      @Override
      public void keyReleased(KeyEvent e) {

      }

      /**
       * @see de.mibetix.launcher.utils.Gui#setEnabled(boolean)
       */
      @Override
      public void setEnabled(boolean enabled) {
        // Each product button is switched as well, so the selection cannot change while a save is
        // running.
        for (ActionButton b : this.control.values()) {
          b.setEnabled(enabled);
        }
        super.setEnabled(enabled);
      }

    }

    /**
     * @see java.awt.event.ActionListener#actionPerformed(ActionEvent)
     */
    @Override
    public void actionPerformed(ActionEvent e) {
      if (e.getActionCommand().equals("submit")) {
        if (this.pProduct != null) {

          // Everything is locked and the submit button becomes a loading icon before the work is
          // posted, so no second submit or selection change can start meanwhile.
          this.pProduct.setEnabled(false);
          this.bCancel.setEnabled(false);
          this.bSubmit.setEnabled(false);
          this.bSubmit.setText("");
          this.bSubmit.setIcon(new ImageIcon(this.iLoading));
          this.bSubmit.setForeground(new Color(38, 38, 38));
          this.bSubmit.setBackground(new Color(255, 255, 255));
          this.bSubmit.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, new Color(255, 255, 255)));
          this.bSubmit.setBounds(170, 235, 80, 55);

          // The network requests, file write and launcher init run on the async agent, keeping the
          // event thread free to animate the loading icon.
          this.plate.getLauncher().getAsyncAgent().post(new Runnable() {
            @Override
            public void run() {
              
              try {
                pProduct.saveTokens();
                plate.getLauncher().init();
              } catch (IOException ioex) {
                // A failed save is only logged; the return still runs the finally block, so the
                // view is unlocked and the user can try again.
                plate.getLauncher().getLogger().log(ioex);
                return;
              } finally {
                // The Swing components are restored via invokeLater because this code runs on the
                // async agent's thread; it runs after success and failure alike.
                SwingUtilities.invokeLater(new Runnable() {
                  
                  @Override
                  public void run() {
                    bSubmit.setText("Ausführen");
                    bSubmit.setIcon(null);
                    bSubmit.setForeground(new Color(255, 255, 255));
                    bSubmit.setBackground(new Color(38, 38, 38));
                    bSubmit.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, new Color(255, 255, 255)));
                    bSubmit.setBounds(110, 245, 200, 40);

                    bSubmit.setEnabled(true);
                    bCancel.setEnabled(true);
                    pProduct.setEnabled(true);
                  }
                });

              }
            }
          });
        }
      } else
      if (e.getActionCommand().equals("cancel")) {
        // Going back drops this screen and rebuilds the start screen with the same cancel flag.
        this.plate.show(new LoginStartGui(this.plate, cancelAble));
      }
    }

    /**
     * @see de.mibetix.launcher.utils.Gui#paint(Graphics)
     */
    @Override
    public void paint(Graphics g) {
      super.paint(g);
    }

  }

  /**
   * ctor
   * 
   * @param plate
   * @param email
   * @param tokens
   * @param cancelAble
   */
  public LoginProductGui(Plate plate, String email, Collection<WebappInstanceToken> tokens, boolean cancelAble) {
    super(plate, null);

    this.email = email;
    // Must happen before SouthPanel is created, because ProductPanel's constructor reads this list
    // to build its buttons.
    this.tokens.addAll(tokens);
    this.cancelAble = cancelAble;

    super.add(new NorthPanel(plate));
    super.add(new SouthPanel(plate));

    super.setFocusable(false);
  }

}
