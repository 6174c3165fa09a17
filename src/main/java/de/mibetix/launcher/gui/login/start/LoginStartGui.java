/*
 * First step of the login flow: a header with a launcher image and welcome text sits above a form
 * for the user's email address. Submitting asks the launcher's client to send a code. A send or
 * resend success moves on to LoginSecureGui with the typed address; every other outcome shows one
 * of two error popups and stays here. The cancelAble flag decides whether a back button is built,
 * and that button calls the launcher's init. The flag is also passed to LoginSecureGui, which
 * hands it back when the user returns here.
 */
package de.mibetix.launcher.gui.login.start;

import de.mibetix.launcher.client.api.WebappCode;
import de.mibetix.launcher.exception.LauncherException;
import de.mibetix.launcher.gui.login.secure.LoginSecureGui;
import de.mibetix.launcher.utils.ActionButton;
import de.mibetix.launcher.utils.EmailField;
import de.mibetix.launcher.utils.Gui;
import de.mibetix.launcher.utils.Plate;
import de.mibetix.launcher.utils.Popup;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

public class LoginStartGui extends Gui {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Read by SouthPanel's constructor and forwarded to LoginSecureGui.
     */
    private boolean cancelAble;
    
    
    // *****************************************************************************************

    public LoginStartGui(Plate plate, boolean cancelAble) {
        super(plate, null);
        // Must be set before SouthPanel is constructed two lines below, because its constructor
        // reads the flag to decide whether to build the back button.
        this.cancelAble = cancelAble;
        super.add(new NorthPanel(plate));
        super.add(new SouthPanel(plate));
        super.setFocusable(false);
    }
    

    // *****************************************************************************************
    // Nested Classes
    //
    class NorthPanel extends Gui {
        
        private static final long serialVersionUID = 1L;

        /**
         * Kept at its original size because paint scales it while drawing; null if loading failed.
         */
        private java.awt.Image iLauncher;
        

        // *****************************************************************************************
        
        public NorthPanel(Plate plate) {
            super(plate, null);
            super.setFocusable(false);
            
            try {       
                // A missing resource gives a null URL, which ImageIO.read rejects with
                // IllegalArgumentException. That error and I/O errors are logged, so the screen
                // still appears without the image.
                this.iLauncher = ImageIO.read(LoginStartGui.class.getResource("launcher.jpg"));
            } catch (IllegalArgumentException iaex) {
                plate.getLauncher().getLogger().log(iaex);
            } catch (IOException ioex) {
                plate.getLauncher().getLogger().log(ioex);
            }
            
            // Upper 300 pixels of the screen; SouthPanel starts at y 300.
            super.setBounds(0, 0, 440, 300);
            super.setBackground(new Color(255, 255, 255));           
        }
        

        // *****************************************************************************************
        
        /**
         * {@inheritDoc}
         */
        @Override
        public void paint(Graphics g) {
            super.paint(g);
            
            // The image is drawn on a copy of the context so the scaling below does not affect the
            // text drawn afterwards on g.
            if (iLauncher != null && g instanceof Graphics2D) {
                Graphics2D g2draw = (Graphics2D)g.create();
                // Shrinks by 0.37 horizontally and 0.4 vertically; for example, an image 1200 wide
                // and 750 high would cover 444 by 300, close to the panel's size.
                g2draw.scale(0.37, 0.4);
                g2draw.drawImage(iLauncher, 0, 0, iLauncher.getWidth(this), 
                        iLauncher.getHeight(this), this);
                g2draw.dispose();
            }
            
            // Drawn on the unscaled g, so these coordinates are plain panel pixels and the text
            // lies over the image.
            g.setColor(new Color(236, 236, 236));
            g.setFont(new Font("SansSerif", Font.PLAIN, 18));
            g.drawString("Willkommen", 160, 55);
            g.drawString("im Time Globe Launcher", 110, 80);  
        }
        
    }
    
    /**
     * Email form with a submit button and, only when cancelAble is set, a back button; all of them
     * report to this panel's actionPerformed.
     */
    class SouthPanel extends Gui implements ActionListener {
        
        private static final long serialVersionUID = 1L;

        /**
         * Scaled to 19×17 and painted beside the email field; null if loading fails.
         */
        private java.awt.Image iEnvelope;
        /**
         * Scaled to 64×64 to serve as the back button's icon.
         */
        private java.awt.Image iBack;
        
        private EmailField fEmail;
        private ActionButton bSubmit;
        private ActionButton bCancel;
        

        // *****************************************************************************************
        
        public SouthPanel(Plate plate) {
            super(plate, null);
            super.setFocusable(false);
            
            try {
                // Same loading pattern as the launcher image. A failure is logged and leaves the
                // field null, so paint skips the envelope.
                java.awt.Image image = ImageIO.read(LoginStartGui.class.getResource("envelope.png"));
                if (image != null) {
                    this.iEnvelope = image.getScaledInstance(19, 17, java.awt.Image.SCALE_SMOOTH);
                }
            } catch (IllegalArgumentException iaex) {
                plate.getLauncher().getLogger().log(iaex);
            } catch (IOException ioex) {
                plate.getLauncher().getLogger().log(ioex);
            }
            
            try {
                java.awt.Image image = ImageIO.read(LoginStartGui.class.getResource("back.png"));
                if (image != null) {
                    this.iBack = image.getScaledInstance(64, 64, java.awt.Image.SCALE_SMOOTH);
                }
            } catch (IllegalArgumentException iaex) {
                plate.getLauncher().getLogger().log(iaex);
            } catch (IOException ioex) {
                plate.getLauncher().getLogger().log(ioex);
            }
            
            this.fEmail = new EmailField();
            this.fEmail.setFocusable(true);
            this.fEmail.addActionListener(this);
            // Enter in the field sends the same "submit" command as the button.
            this.fEmail.setActionCommand("submit");
            this.fEmail.setOpaque(true);
            // Caret and text are set light so they show on the dark field background.
            this.fEmail.setCaretColor(new Color(255, 255, 255));
            this.fEmail.setDisabledTextColor(new Color(80, 80, 80));
            this.fEmail.setPlaceholder("E-Mail-Adresse");
            this.fEmail.setForeground(new Color(255, 255, 255));
            this.fEmail.setBackground(new Color(38, 38, 38));            
            this.fEmail.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, new Color(255, 255, 255)));
            // Starts at x 75, leaving room for the envelope icon that paint draws at x 43.
            this.fEmail.setBounds(75, 55, 300, 25);
            super.add(this.fEmail);
            
            this.bSubmit = new ActionButton("Weiter");
            this.bSubmit.setFocusable(false);
            this.bSubmit.setOpaque(true);
            this.bSubmit.addActionListener(this);
            this.bSubmit.setActionCommand("submit");
            this.bSubmit.setForeground(new Color(255, 255, 255));
            this.bSubmit.setBackground(new Color(38, 38, 38));
            this.bSubmit.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, new Color(255, 255, 255)));
            this.bSubmit.setBounds(110, 100, 200, 40);
            super.add(this.bSubmit);
            
            // The back button exists only when cancelAble is true. Otherwise bCancel stays null,
            // and nothing can send "cancel".
            if (LoginStartGui.this.cancelAble) {
                this.bCancel = new ActionButton(new ImageIcon(this.iBack));
                this.bCancel.setFocusable(false);
                this.bCancel.setOpaque(true);
                this.bCancel.addActionListener(this);
                this.bCancel.setActionCommand("cancel");
                this.bCancel.setForeground(new Color(38, 38, 38));
                this.bCancel.setBackground(new Color(38, 38, 38));
                this.bCancel.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, new Color(255, 255, 255)));
                this.bCancel.setBounds(40, 100, 40, 40);
                super.add(this.bCancel);
            }
            
            // Lower band, 195 pixels high, directly below the 300-pixel north panel.
            super.setBounds(0, 300, 440, 195);
            super.setBackground(new Color(38, 38, 38));
            
            // Deferred so focus is requested after the panel is shown; during construction the
            // field cannot yet take focus.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    fEmail.requestFocus();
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
                if (fEmail.getText().isEmpty()) {
                    return;
                }

                // Stays null when the client throws; the exception is logged and then handled the
                // same way as a null answer.
                WebappCode code = null;
                try {
                    code = plate.getLauncher().getClient().getWebappCode(fEmail.getText());                    
                } catch (LauncherException lex) {
                    plate.getLauncher().getLogger().log(lex);
                }
                
                // A thrown exception or a null result shows the connection popup, and the screen
                // stays in place.
                if (code == null) {
                    Popup popup = new Popup(plate) {
                        private static final long serialVersionUID = 1L;
                        @Override
                        public void paint(Graphics g) {
                            super.paint(g);
                            g.setColor(new Color(116, 116, 116));
                            g.setFont(new Font("SansSerif", Font.BOLD, 12));
                            g.drawString("Internet verbindung", 100, 50);
                            g.setColor(new Color(116, 116, 116));
                            g.setFont(new Font("SansSerif", Font.PLAIN, 12));
                            g.drawString("Bitte achten Sie darauf, dass Sie mit dem Internet", 25, 85);
                            g.drawString("verbunden sind.", 110, 102);
                        }
                    };
                    popup.setVisible(true);
                } else if (code.getCode() == WebappCode.SUCCESS_SEND ||
                           code.getCode() == WebappCode.SUCCESS_RESEND) {
                    // Reached only for SUCCESS_SEND or SUCCESS_RESEND. The text passed on is the
                    // field's content at this moment, so it is the same address the request used.
                    plate.show(new LoginSecureGui(plate, fEmail.getText(), LoginStartGui.this.cancelAble));
                } else {
                    // Any other code value gets the unknown-address popup, and the typed address
                    // stays in the field for correction.
                    Popup popup = new Popup(plate) {
                        private static final long serialVersionUID = 1L;
                        @Override
                        public void paint(Graphics g) {
                            super.paint(g);
                            g.setColor(new Color(116, 116, 116));
                            g.setFont(new Font("SansSerif", Font.BOLD, 12));
                            g.drawString("E-Mailadresse unbekannt", 100, 50);
                            g.setColor(new Color(116, 116, 116));
                            g.setFont(new Font("SansSerif", Font.PLAIN, 12));
                            g.drawString("Bitte achten Sie darauf, die Adresse einzugeben, die Sie", 25, 85);
                            g.drawString("uns mitgeteilt haben.", 110, 102);
                        }
                    };
                    popup.setVisible(true);
                }              
            } else if (e.getActionCommand().equals("cancel")) {
                // Only reachable when cancelAble built the back button. Instead of showing another
                // login screen, control goes to the launcher's init.
                super.getPlate().getLauncher().init();
            }
        }
        

        // *****************************************************************************************
        
        /**
         * {@inheritDoc}
         */
        @Override
        public void paint(Graphics g) {
            super.paint(g);
            
            // The envelope is drawn on a copy of the context, which is disposed afterwards. At y
            // 60 the 17-pixel icon sits within the field's y 55–80 span.
            if (iEnvelope != null && g instanceof Graphics2D) {
                Graphics2D g2draw = (Graphics2D)g.create();
                g2draw.drawImage(iEnvelope, 43, 60, iEnvelope.getWidth(this),
                        iEnvelope.getHeight(this), this);
                g2draw.dispose();
            }
            
            // Instruction text is drawn above the field, which starts at y 55, after the icon so
            // nothing overlaps it.
            g.setColor(new Color(236, 236, 236));
            g.setFont(new Font("SansSerif", Font.PLAIN, 12));
            g.drawString("Bitte geben Sie die E-Mail-Adresse an", 100, 20);
            g.drawString("mit der Sie registriert sind", 130, 40);
        }

    }

}
