/*
 * Second step of the login flow: a header asks for the verification code that was mailed, and a
 * form below takes that code. The email and cancelAble values passed in are kept on the outer
 * instance, and the inner panel's handlers read them when events arrive. Submitting asks the
 * launcher's client for the web app instances that match the email and code. A result moves on to
 * LoginProductGui; a null result keeps this screen and shows an error popup. The back button and
 * the Escape key both return to LoginStartGui and pass cancelAble along unchanged.
 */
package de.mibetix.launcher.gui.login.secure;

import de.mibetix.launcher.client.api.WebappInstanceToken;
import de.mibetix.launcher.exception.LauncherException;
import de.mibetix.launcher.gui.login.product.LoginProductGui;
import de.mibetix.launcher.gui.login.start.LoginStartGui;
import de.mibetix.launcher.utils.ActionButton;
import de.mibetix.launcher.utils.CodeField;
import de.mibetix.launcher.utils.Gui;
import de.mibetix.launcher.utils.Plate;
import de.mibetix.launcher.utils.Popup;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;
import java.util.Collection;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.SwingUtilities;

public class LoginSecureGui extends Gui {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Address the code was sent to; it is sent to the client together with the typed code and then
     * forwarded to LoginProductGui.
     */
    private String email;
    
    /**
     * Only forwarded to the next screen, whichever it is, so the choice made on the start screen
     * survives the round trip.
     */
    private boolean cancelAble;
    
    
    // *****************************************************************************************

    public LoginSecureGui(Plate plate, String email, boolean cancelAble) {
        // With a null layout each child is placed by the absolute bounds it sets itself: the north
        // panel covers y 0–160 and the south panel y 160–480, both 440 pixels wide.
        super(plate, null);
        this.email = email;
        this.cancelAble = cancelAble;
        super.add(new NorthPanel(plate));
        super.add(new SouthPanel(plate));
        // Focus is meant to land on the code field, which SouthPanel requests itself.
        super.setFocusable(false);
    }
    

    // *****************************************************************************************
    // Nested Classes
    //
    class NorthPanel extends Gui {
        
        private static final long serialVersionUID = 1L;
        
        
        // *****************************************************************************************
        
        public NorthPanel(Plate plate) {
            super(plate, null);
            super.setFocusable(false);
            super.setBounds(0, 0, 440, 160);
            super.setBackground(new Color(71, 135, 127));
        }
        
        
        // *****************************************************************************************
        
        /**
         * {@inheritDoc}
         */
        @Override
        public void paint(Graphics g) {
            // Text is drawn after super.paint so it sits on top of the filled background. The x
            // offsets are fixed per line to roughly centre each string in the 440-pixel width.
            super.paint(g);
            
            g.setColor(new Color(236, 236, 236));
            g.setFont(new Font("SansSerif", Font.PLAIN, 12));
            g.drawString("Vielen Dank.", 170, 40);
            
            g.setColor(new Color(236, 236, 236));
            g.setFont(new Font("SansSerif", Font.BOLD, 12));
            g.drawString("Wir haben Ihnen einen Code zur Verifikation", 79, 60);
            g.drawString("an die eingegebene E-Mail-Adresse geschickt.", 75, 75);
            
            g.setColor(new Color(236, 236, 236));
            g.setFont(new Font("SansSerif", Font.PLAIN, 12));
            g.drawString("Bitte überprüfen Sie Ihr Postfach", 116, 120);
            g.drawString("und geben Sie den Code hier ein.", 114, 135);
        }
        
    }

    /**
     * Listens to its own field and buttons, so Enter in the field and a click on the submit button
     * reach actionPerformed as the same "submit" command.
     */
    class SouthPanel extends Gui implements ActionListener, KeyListener {
        
        private static final long serialVersionUID = 1L;

        /**
         * Lock icon scaled to 20×20; stays null if loading fails, and paint then skips it.
         */
        private java.awt.Image iLock;
        
        private CodeField fCode;
        private ActionButton bSubmit;
        private ActionButton bCancel;
        

        // *****************************************************************************************
        
        public SouthPanel(Plate plate) {
            super(plate, null);
            super.setFocusable(false);
            
            try {
                // A missing resource gives a null URL, which ImageIO.read rejects with
                // IllegalArgumentException. That error and I/O errors are only logged, so the form
                // still builds without the icon. ImageIO.read returns null when no reader fits the
                // file, hence the null check.
                java.awt.Image image = ImageIO.read(LoginSecureGui.class.getResource("lock.png"));
                if (image != null) {
                    this.iLock = image.getScaledInstance(20, 20, java.awt.Image.SCALE_SMOOTH);
                }
            } catch (IllegalArgumentException iaex) {
                plate.getLauncher().getLogger().log(iaex);
            } catch (IOException ioex) {
                plate.getLauncher().getLogger().log(ioex);
            }
            
            this.fCode = new CodeField();
            // The field is the only focusable child because both buttons are made unfocusable, so
            // key presses such as Escape reach keyPressed through the field's listener.
            this.fCode.setFocusable(true);
            this.fCode.setOpaque(true);
            this.fCode.addActionListener(this);
            this.fCode.addKeyListener(this);
            // Same command as bSubmit, so pressing Enter in the field submits.
            this.fCode.setActionCommand("submit");
            this.fCode.setDisabledTextColor(new Color(80, 80, 80));
            this.fCode.setPlaceholder("Code");
            this.fCode.setForeground(new Color(0, 0, 0));
            this.fCode.setBackground(new Color(255, 255, 255));
            this.fCode.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, new Color(38, 38, 38)));
            // Starts at x 75, leaving room on its left for the lock icon that paint draws at x 43.
            this.fCode.setBounds(75, 50, 300, 25);
            super.add(this.fCode);
            
            this.bSubmit = new ActionButton("Produkte anzeigen");
            this.bSubmit.setFocusable(false);
            this.bSubmit.setOpaque(true);
            this.bSubmit.addActionListener(this);
            this.bSubmit.setActionCommand("submit");
            this.bSubmit.setForeground(new Color(255, 255, 255));
            this.bSubmit.setBackground(new Color(38, 38, 38));
            this.bSubmit.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, new Color(255, 255, 255)));
            this.bSubmit.setBounds(110, 115, 200, 40);
            super.add(this.bSubmit);
            
            this.bCancel = new ActionButton("Zurück");
            this.bCancel.setFocusable(false);
            this.bCancel.setOpaque(true);
            this.bCancel.addActionListener(this);
            this.bCancel.setActionCommand("cancel");
            this.bCancel.setForeground(new Color(38, 38, 38));
            this.bCancel.setBackground(new Color(255, 255, 255));
            this.bCancel.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, new Color(38, 38, 38)));
            this.bCancel.setBounds(150, 180, 120, 40);
            super.add(this.bCancel);
            
            // Sits directly below the 160-pixel north panel.
            super.setBounds(0, 160, 440, 320);
            super.setBackground(new Color(255, 255, 255));
            
            // Deferred to the event queue so the request runs after the panel has been added and
            // shown; during construction the field is not yet displayable and cannot take focus.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    fCode.requestFocus();
                }
            });
        }
        

        // *****************************************************************************************

        /**
         * {@inheritDoc}
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            if (e.getActionCommand().equals("submit")) {
                // Empty input sends no request and shows no message.
                if (fCode.getText().isEmpty()) {
                    return;
                }
                
                // Stays null when the client throws; the exception is logged and then handled the
                // same way as a null answer.
                Collection<WebappInstanceToken> tokens = null;
                try {
                    tokens = plate.getLauncher().getClient().getWebappInstances(
                            LoginSecureGui.this.email, fCode.getText());
                } catch (LauncherException lex) {
                    LoginSecureGui.this.plate.getLauncher().getLogger().log(lex);
                }
                // A thrown exception and a null result both end here. The screen stays in place
                // and the typed code is kept for another try.
                if (tokens == null) {
                    Popup popup = new Popup(plate) {
                        private static final long serialVersionUID = 1L;
                        @Override
                        public void paint(Graphics g) {
                            super.paint(g);
                            g.setColor(new Color(116, 116, 116));
                            g.setFont(new Font("SansSerif", Font.BOLD, 12));
                            g.drawString("Codeeingabe fehlgeschlagen", 80, 50);
                            g.setColor(new Color(116, 116, 116));
                            g.setFont(new Font("SansSerif", Font.PLAIN, 12));
                            g.drawString("Bitten achten Sie darauf, den Code richtig einzugeben.", 25, 85);
                        }
                    };
                    popup.setVisible(true);
                } else {
                    // Replaces this screen and hands forward the email, the returned tokens and
                    // cancelAble.
                    plate.show(new LoginProductGui(plate, LoginSecureGui.this.email, tokens, 
                            LoginSecureGui.this.cancelAble));
                }
            } else if (e.getActionCommand().equals("cancel")) {
                // Returns to the first step; the code typed here is discarded.
                plate.show(new LoginStartGui(plate, LoginSecureGui.this.cancelAble));
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void keyTyped(KeyEvent e) {
            // Do nothing
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void keyPressed(KeyEvent e) {
            // Escape does the same as the "cancel" command. Other keys are ignored here and
            // handled by the field as usual.
            switch (e.getKeyCode()) {
                case KeyEvent.VK_ESCAPE:
                    plate.show(new LoginStartGui(plate, LoginSecureGui.this.cancelAble));
                break;
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void keyReleased(KeyEvent e) {
            // Do nothing
        }
        
        
        // *****************************************************************************************
        
        /**
         * {@inheritDoc}
         */
        @Override
        public void paint(Graphics g) {
            super.paint(g);
            
            // Draws on a copy of the graphics context so its state does not carry into later
            // painting, and the copy is disposed afterwards. At y 55 the 20-pixel icon lines up
            // with the field, which spans y 50–75.
            if (this.iLock != null && g instanceof java.awt.Graphics2D) {
                java.awt.Graphics2D g2draw = (java.awt.Graphics2D)g.create();
                g2draw.drawImage(this.iLock, 43, 55, this.iLock.getWidth(this),
                    this.iLock.getHeight(this), this);
                g2draw.dispose();
            }

        }
    }

}
