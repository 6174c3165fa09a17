/*
 * Builds the launcher's main screen as a border layout with three regions: a status strip across
 * the top, a column of navigation buttons on the left and one content gui in the centre. The
 * constructor creates six content guis up front, but only the one last passed to show is attached,
 * and the gui field records which one that is. A button click sends its action command to
 * WestPanel.actionPerformed, which maps it to a content gui and calls show. show swaps the centre
 * child and asks for a repaint, and each button's paint method reads the gui field at paint time
 * to choose its normal or selected image. The top strip follows the launcher's network check and
 * shows a red offline banner only while there is no connection.
 */
package de.mibetix.launcher.gui.app;

import de.mibetix.launcher.client.api.Customer;
import de.mibetix.launcher.client.api.Profile;
import de.mibetix.launcher.gui.app.crs.AppCrsGui;
import de.mibetix.launcher.gui.app.news.AppNewsGui;
import de.mibetix.launcher.gui.app.planet.AppPlanetGui;
import de.mibetix.launcher.gui.app.pos.AppPosGui;
import de.mibetix.launcher.gui.app.settings.AppSettingsGui;
import de.mibetix.launcher.gui.app.support.AppSupportGui;
import de.mibetix.launcher.network.NetworkCheckListener;
import de.mibetix.launcher.utils.ActionButton;
import de.mibetix.launcher.utils.Gui;
import de.mibetix.launcher.utils.Plate;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * NorthPanel and WestPanel are non-static inner classes, so they reach this instance's gui field
 * and show method through AppGui.this and have to be created from an AppGui instance, as the
 * constructor does.
 */
public class AppGui extends Gui {

    
    
    /** serialVersionUID. */
    private static final long serialVersionUID = 1;
    
    /** customer. */
    private Customer customer;
    
    /** profile. */
    private Profile profile;
    
    /** news gui. */
    private AppNewsGui newsGui;
    
    /** crs gui. */
    private AppCrsGui crsGui;

    /** pos gui. */
    private AppPosGui posGui;
    
    /** planet gui. */
    private AppPlanetGui planetGui;
    
    /** support gui. */
    private AppSupportGui supportGui;

    /** settings gui. */
    private AppSettingsGui settingsGui;
    
    /** content gui. */
    private Gui gui = null;
    

    
    /**
     * Constructs the AppGui.
     * @param plate
     *            plate
     * @param customer
     *            customer
     * @param profile
     *            profile
     */
    public AppGui(final Plate plate, final Customer customer, final Profile profile) {
        // show relies on the border layout set here: NorthPanel goes to NORTH, WestPanel to WEST,
        // and the active content gui to CENTER.
        super(plate, new BorderLayout());
        // customer and profile are stored before any content gui is constructed, so the getters
        // already return them if a content gui constructor reads them through the AppGui it is
        // handed.
        this.customer = customer;
        this.profile = profile;
        // Both side panels are built while the gui field is still null; the buttons treat null as
        // no selection, so they can paint at any time without a content gui being shown.
        super.add(new NorthPanel(plate), BorderLayout.NORTH);
        super.add(new WestPanel(plate), BorderLayout.WEST);
        
        // All six content guis are created here and kept in fields for the life of this panel.
        // Switching between them only attaches and detaches the same objects, so each keeps
        // whatever state it holds between visits. Each one receives this AppGui as its parent
        // reference.
        this.newsGui = new AppNewsGui(plate, this);
        this.crsGui = new AppCrsGui(plate, this);
        this.posGui = new AppPosGui(plate, this);
        this.planetGui = new AppPlanetGui(plate, this);
        this.supportGui = new AppSupportGui(plate, this);
        this.settingsGui = new AppSettingsGui(plate, this);
        
        // default news gui
        this.show(this.newsGui);
    }
    
    
    
    /**
     * NorthPanel.
     */
    class NorthPanel extends Gui implements NetworkCheckListener {
        
        
        
        /** serialVersionUID. */
        private static final long serialVersionUID = 1;
        
        /** center panel. */
        private JPanel centerPanel = new JPanel();

        /** south panel. */
        private JPanel southPanel = new JPanel();
        
        /** no connection label. */
        private JLabel lMessage;
        
        
        
        /**
         * Constructs the NorthPanel.
         * @param plate
         *            plate
         */
        public NorthPanel(final Plate plate) {
            // The strip is two stacked panels: a 5 pixel blue bar at the top and, below it, a 30
            // pixel red banner that holds the offline message. The field southPanel is the one
            // placed at NORTH, and centerPanel sits at CENTER beneath it.
            super(plate, new BorderLayout());
            
            // The strip, its panels and the label all refuse focus, so keyboard focus traversal
            // never stops on them.
            super.setFocusable(false);
            
            this.centerPanel.setFocusable(false);
            this.southPanel.setFocusable(false);
            
            super.add(this.centerPanel, BorderLayout.CENTER);
            super.add(this.southPanel, BorderLayout.NORTH);
            
            // The label text states that there is currently no internet connection. It is the
            // banner's only child and is positioned by the panel's default flow layout.
            this.lMessage = new JLabel("Es besteht zurzeit keine Internetverbindung.");
            this.lMessage.setFocusable(false);
            this.lMessage.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 15));
            // The label draws white bold 15 point text over the red background that centerPanel
            // gets below.
            this.lMessage.setForeground(new Color(255,255,255));
            this.lMessage.setBackground(new Color(236,236,236));
            this.lMessage.setBounds(5, 5, 345, 20);
            this.centerPanel.add(this.lMessage);
            
            // Only the heights of these preferred sizes matter, because a border layout stretches
            // NORTH and CENTER children to the container's width. While the banner is visible the
            // strip asks for 5 + 30 = 35 pixels. While it is hidden the border layout skips it,
            // and the strip asks for only 5.
            this.centerPanel.setPreferredSize(new Dimension(0, 30));
            this.centerPanel.setBounds(0, 0, 0, 30);
            this.centerPanel.setBackground(new Color(214,87,87));

            this.southPanel.setPreferredSize(new Dimension(0, 5));
            this.southPanel.setBounds(0, 0, 0, 5);
            // The blue bar stays visible in both network states; only the red banner is toggled.
            this.southPanel.setBackground(new Color(38,101,170));
            
            // The initial banner state comes from a single query made before the listener is
            // registered, so the strip is already correct at construction time and the callbacks
            // only have to track later changes.
            if (plate.getLauncher().getNetworkCheck().isConnected()) {
                this.connected();
            } else {
                this.disconnected();
            }
            
            // From here on the network check drives the banner through connected and disconnected
            // on this panel.
            plate.getLauncher().getNetworkCheck().addListener(this);
        }

        
        
        /** 
         * @see de.mibetix.launcher.network.NetworkCheckListener#connected()
         */
        @Override
        public void connected() {
            // Hiding the banner removes it from the border layout's size calculation. revalidate
            // then marks the strip invalid, so the enclosing AppGui lays out again and the content
            // below moves up by the banner's 30 pixels.
            this.centerPanel.setVisible(false);
            super.revalidate();
        }
        

        
        /** 
         * @see de.mibetix.launcher.network.NetworkCheckListener#disconnected()
         */
        @Override
        public void disconnected() {
            // Showing the banner restores the 35 pixel strip height on the layout pass that
            // revalidate schedules. If the banner is already visible, the call only triggers a
            // redundant layout.
            this.centerPanel.setVisible(true);
            super.revalidate();
        }

    }
    
    
    
    /**
     * WestPanel.
     */
    class WestPanel extends Gui implements ActionListener {
        
        
        
        /** serialVersionUID. */
        private static final long serialVersionUID = 1;
        
        /** north panel. */
        private JPanel northPanel = new JPanel(new BorderLayout());

        /** north center panel. */
        private JPanel northCenterPanel = new JPanel(new BorderLayout());

        /** south panel. */
        private JPanel southPanel = new JPanel(new BorderLayout());

        /** news image. */
        private Image iNews;
        
        /** crs image. */
        private Image iCrs;

        /** pos image. */
        private Image iPos;

        /** planet image. */
        private Image iPlanet;

        /** support image. */
        private Image iSupport;
        
        /** settings image. */
        private Image iSettings;

        /** news selected image. */
        private Image iNewsSelected;

        /** crs selected image. */
        private Image iCrsSelected;

        /** pos selected image. */
        private Image iPosSelected;

        /** planet selected image. */
        private Image iPlanetSelected;

        /** support selected image. */
        private Image iSupportSelected;

        /** settings selected image. */
        private Image iSettingsSelected;
        
        /** news button. */
        private ActionButton bNews;
        
        /** crs button. */
        private ActionButton bCrs;
        
        /** pos button. */
        private ActionButton bPos;

        /** planet button. */
        private ActionButton bPlanet;
        
        /** support button. */
        private ActionButton bSupport;
        
        /** settings button. */
        private ActionButton bSettings;
        
        
        
        /**
         * Constructs the WestPanel.
         * @param plate
         *            plate
         */
        public WestPanel(final Plate plate) {
            // Builds the navigation column. For each section it loads a normal and a selected
            // image, then creates a custom-painted button and stacks the buttons in nested
            // border-layout panels.
            super(plate, new BorderLayout());
            
            super.setFocusable(false);
            
            try {
                // Each image is read from a resource named relative to this class's package. If
                // the resource is missing, getResource returns null and ImageIO.read rejects it
                // with IllegalArgumentException. If no reader can decode the file, ImageIO.read
                // returns null. In every such case the field stays null, any exception is logged,
                // and the button later draws no image instead of failing.
                Image image = ImageIO.read(WestPanel.class.getResource("news.png"));
                if (image != null) {
                    // Images are scaled once here so paint does not resample them on every
                    // repaint. News, planet and support use 116 by 96, crs and pos use 116 by 116,
                    // and settings uses 174 by 96. These sizes drive the centring arithmetic in
                    // each paint method.
                    this.iNews = image.getScaledInstance(116, 96, Image.SCALE_SMOOTH);
                }
            } catch (IllegalArgumentException iaex) {
                // Logging and carrying on means one bad image cannot abort the panel; the
                // remaining images are still tried.
                plate.getLauncher().getLogger().log(iaex);
            } catch (IOException ioex) {
                plate.getLauncher().getLogger().log(ioex);
            }

            try {
                Image image = ImageIO.read(WestPanel.class.getResource("crs.png"));
                if (image != null) {
                    // The crs and pos images are square, so their drawn height and vertical offset
                    // differ from those of the 96 pixel high images.
                    this.iCrs = image.getScaledInstance(116, 116, Image.SCALE_SMOOTH);
                }
            } catch (IllegalArgumentException iaex) {
                plate.getLauncher().getLogger().log(iaex);
            } catch (IOException ioex) {
                plate.getLauncher().getLogger().log(ioex);
            }

            try {
                Image image = ImageIO.read(WestPanel.class.getResource("pos.png"));
                if (image != null) {
                    this.iPos = image.getScaledInstance(116, 116, Image.SCALE_SMOOTH);
                }
            } catch (IllegalArgumentException iaex) {
                plate.getLauncher().getLogger().log(iaex);
            } catch (IOException ioex) {
                plate.getLauncher().getLogger().log(ioex);
            }

            try {
                Image image = ImageIO.read(WestPanel.class.getResource("planet.png"));
                if (image != null) {
                    this.iPlanet = image.getScaledInstance(116, 96, Image.SCALE_SMOOTH);
                }
            } catch (IllegalArgumentException iaex) {
                plate.getLauncher().getLogger().log(iaex);
            } catch (IOException ioex) {
                plate.getLauncher().getLogger().log(ioex);
            }

            try {
                Image image = ImageIO.read(WestPanel.class.getResource("support.png"));
                if (image != null) {
                    this.iSupport = image.getScaledInstance(116, 96, Image.SCALE_SMOOTH);
                }
            } catch (IllegalArgumentException iaex) {
                plate.getLauncher().getLogger().log(iaex);
            } catch (IOException ioex) {
                plate.getLauncher().getLogger().log(ioex);
            }
            
            try {
                Image image = ImageIO.read(WestPanel.class.getResource("settings.png"));
                if (image != null) {
                    // The settings images are wider than the rest, so the settings button's paint
                    // divides the width by 4 instead of 8 when it computes the x offset.
                    this.iSettings = image.getScaledInstance(174, 96, Image.SCALE_SMOOTH);
                }
            } catch (IllegalArgumentException iaex) {
                plate.getLauncher().getLogger().log(iaex);
            } catch (IOException ioex) {
                plate.getLauncher().getLogger().log(ioex);
            }

            try {
                // Each selected variant uses the same target size as its normal counterpart, and
                // paint places both with the same arithmetic, so the icon does not move when the
                // button becomes selected.
                Image image = ImageIO.read(WestPanel.class.getResource("news-selected.png"));
                if (image != null) {
                    this.iNewsSelected = image.getScaledInstance(116, 96, Image.SCALE_SMOOTH);
                }
            } catch (IllegalArgumentException iaex) {
                plate.getLauncher().getLogger().log(iaex);
            } catch (IOException ioex) {
                plate.getLauncher().getLogger().log(ioex);
            }

            try {
                Image image = ImageIO.read(WestPanel.class.getResource("crs-selected.png"));
                if (image != null) {
                    this.iCrsSelected = image.getScaledInstance(116, 116, Image.SCALE_SMOOTH);
                }
            } catch (IllegalArgumentException iaex) {
                plate.getLauncher().getLogger().log(iaex);
            } catch (IOException ioex) {
                plate.getLauncher().getLogger().log(ioex);
            }

            try {
                Image image = ImageIO.read(WestPanel.class.getResource("pos-selected.png"));
                if (image != null) {
                    this.iPosSelected = image.getScaledInstance(116, 116, Image.SCALE_SMOOTH);
                }
            } catch (IllegalArgumentException iaex) {
                plate.getLauncher().getLogger().log(iaex);
            } catch (IOException ioex) {
                plate.getLauncher().getLogger().log(ioex);
            }

            try {
                Image image = ImageIO.read(WestPanel.class.getResource("planet-selected.png"));
                if (image != null) {
                    this.iPlanetSelected = image.getScaledInstance(116, 96, Image.SCALE_SMOOTH);
                }
            } catch (IllegalArgumentException iaex) {
                plate.getLauncher().getLogger().log(iaex);
            } catch (IOException ioex) {
                plate.getLauncher().getLogger().log(ioex);
            }

            try {
                Image image = ImageIO.read(WestPanel.class.getResource("support-selected.png"));
                if (image != null) {
                    this.iSupportSelected = image.getScaledInstance(116, 96, Image.SCALE_SMOOTH);
                }
            } catch (IllegalArgumentException iaex) {
                plate.getLauncher().getLogger().log(iaex);
            } catch (IOException ioex) {
                plate.getLauncher().getLogger().log(ioex);
            }
            
            try {
                Image image = ImageIO.read(WestPanel.class.getResource("settings-selected.png"));
                if (image != null) {
                    this.iSettingsSelected = image.getScaledInstance(174, 96, Image.SCALE_SMOOTH);
                }
            } catch (IllegalArgumentException iaex) {
                plate.getLauncher().getLogger().log(iaex);
            } catch (IOException ioex) {
                plate.getLauncher().getLogger().log(ioex);
            }

            // The button does not store its highlight. Each paint checks AppGui.this.gui to see
            // which content gui is shown and picks the matching image, so the highlight follows
            // show without extra bookkeeping.
            this.bNews = new ActionButton() {
                
                /** serialVersionUID. */
                private static final long serialVersionUID = 1;
                
                /** 
                 * @see de.mibetix.launcher.utils.ActionButton#paint(java.awt.Graphics)
                 */
                @Override
                public void paint(final Graphics g) {
                    // The base button is painted first so the icon ends up on top of whatever it
                    // draws.
                    super.paint(g);
                    
                    boolean selected = false;
                    // The state is decided by the concrete content type, so any AppNewsGui counts
                    // as selected for this button. A null gui, as before the first show, leaves
                    // the button unselected.
                    if (AppGui.this.gui != null && AppGui.this.gui instanceof AppNewsGui) {
                        selected = true;
                    }
                    
                    if (selected) {
                        
                        if (WestPanel.this.iNewsSelected != null) {
                            // Drawing happens on a copy of the graphics, so the hints and the 0.5
                            // scale do not leak into the Graphics object Swing passes on to later
                            // painting. The copy is disposed after drawing.
                            Graphics2D g2draw = (Graphics2D) g.create();
                            
                            g2draw.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                            g2draw.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                            g2draw.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
    
                            // After scaling by 0.5, every coordinate passed to drawImage is halved
                            // on screen. Take a button 100 wide and 75 high with a 116 by 96
                            // image: x = 50 - 116/8 = 50 - 14 = 36 and y = 37 - 96/8 = 37 - 12 =
                            // 25. These land at 18 and 12.5 on screen, and the image is drawn 58
                            // by 48, spanning 18 to 76 across and 12.5 to 60.5 down.
                            g2draw.scale(0.5, 0.5);
                            
                            g2draw.drawImage(WestPanel.this.iNewsSelected, super.getWidth() / 2 - WestPanel.this.iNewsSelected.getWidth(null) / 8, 
                                    super.getHeight() / 2 - WestPanel.this.iNewsSelected.getHeight(null) / 8, 
                                    WestPanel.this.iNewsSelected.getWidth(null), WestPanel.this.iNewsSelected.getHeight(null), null);
                            g2draw.dispose();
                            
                        }
                        
                    } else {
                        
                        // The unselected branch repeats the same steps with the normal image, so
                        // both states occupy the same spot on the button.
                        if (WestPanel.this.iNews != null) {
                            Graphics2D g2draw = (Graphics2D) g.create();
                            
                            g2draw.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                            g2draw.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                            g2draw.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
    
                            g2draw.scale(0.5, 0.5);
                            
                            g2draw.drawImage(WestPanel.this.iNews, super.getWidth() / 2 - WestPanel.this.iNews.getWidth(null) / 8, 
                                    super.getHeight() / 2 - WestPanel.this.iNews.getHeight(null) / 8, 
                                    WestPanel.this.iNews.getWidth(null), WestPanel.this.iNews.getHeight(null), null);
                            
                            g2draw.dispose();
                            
                        }
                        
                    }
                }
            };
            
            // The opaque flag, the identical dark foreground and background, and the 1 pixel
            // border in the same colour make the button a plain dark tile; the picture comes only
            // from the paint override. The border layouts use the 75 pixel preferred height, and
            // they stretch the zero width to the column's width.
            this.bNews.setOpaque(true);
            this.bNews.setFocusable(false);
            // Every button shares this WestPanel as its listener, and the buttons are told apart
            // only by their action command string, which must match a branch in actionPerformed.
            this.bNews.addActionListener(this);
            this.bNews.setActionCommand("news");
            this.bNews.setForeground(new Color(38, 38, 38));
            this.bNews.setBackground(new Color(38, 38, 38));
            this.bNews.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, new Color(38, 38, 38)));
            this.bNews.setPreferredSize(new Dimension(0, 75));
            // News sits at the top of the upper stack, and northCenterPanel, which holds crs and
            // pos, is placed below it.
            this.northPanel.add(this.bNews, BorderLayout.NORTH);
            
            this.bCrs = new ActionButton() {
                
                /** serialVersionUID. */
                private static final long serialVersionUID = 1;
                
                /** 
                 * @see de.mibetix.launcher.utils.ActionButton#paint(java.awt.Graphics)
                 */
                @Override
                public void paint(final Graphics g) {
                    super.paint(g);
                    
                    boolean selected = false;
                    // This uses the same state test as the news button, keyed on AppCrsGui.
                    if (AppGui.this.gui != null && AppGui.this.gui instanceof AppCrsGui) {
                        selected = true;
                    }
                    
                    if (selected) {
                        
                        if (WestPanel.this.iCrsSelected != null) {
                            Graphics2D g2draw = (Graphics2D) g.create();
                            
                            g2draw.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                            g2draw.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                            g2draw.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
    
                            g2draw.scale(0.5, 0.5);
                            
                            // With a square 116 by 116 image in a 100 by 75 button, y = 37 - 14 =
                            // 23, which is 11.5 on screen. The image is drawn 58 high, spanning
                            // 11.5 to 69.5, so it reaches lower than the 96 pixel high icons.
                            g2draw.drawImage(WestPanel.this.iCrsSelected, super.getWidth() / 2 - WestPanel.this.iCrsSelected.getWidth(null) / 8, 
                                    super.getHeight() / 2 - WestPanel.this.iCrsSelected.getHeight(null) / 8, 
                                    WestPanel.this.iCrsSelected.getWidth(null), WestPanel.this.iCrsSelected.getHeight(null), null);
                            
                            g2draw.dispose();
                            
                        }
                        
                    } else {
                        
                        if (WestPanel.this.iCrs != null) {
                            Graphics2D g2draw = (Graphics2D) g.create();
                            
                            g2draw.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                            g2draw.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                            g2draw.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
    
                            g2draw.scale(0.5, 0.5);
                            
                            g2draw.drawImage(WestPanel.this.iCrs, super.getWidth() / 2 - WestPanel.this.iCrs.getWidth(null) / 8, 
                                    super.getHeight() / 2 - WestPanel.this.iCrs.getHeight(null) / 8, 
                                    WestPanel.this.iCrs.getWidth(null), WestPanel.this.iCrs.getHeight(null), null);
                            
                            g2draw.dispose();
                            
                        }
                        
                    }
                }
            };
            
            this.bCrs.setOpaque(true);
            this.bCrs.setFocusable(false);
            this.bCrs.addActionListener(this);
            this.bCrs.setActionCommand("crs");
            this.bCrs.setForeground(new Color(38, 38, 38));
            this.bCrs.setBackground(new Color(38, 38, 38));
            this.bCrs.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, new Color(38, 38, 38)));
            this.bCrs.setPreferredSize(new Dimension(0, 75));
            // crs takes the top slot of northCenterPanel, and pos fills the centre below it.
            this.northCenterPanel.add(this.bCrs, BorderLayout.NORTH);

            this.bPos = new ActionButton() {
                
                /** serialVersionUID. */
                private static final long serialVersionUID = 1;
                
                /** 
                 * @see de.mibetix.launcher.utils.ActionButton#paint(java.awt.Graphics)
                 */
                @Override
                public void paint(final Graphics g) {
                    super.paint(g);
                    
                    boolean selected = false;
                    // The pos button's test and drawing mirror crs, including the square image
                    // offsets.
                    if (AppGui.this.gui != null && AppGui.this.gui instanceof AppPosGui) {
                        selected = true;
                    }
                    
                    if (selected) {
                        
                        if (WestPanel.this.iPosSelected != null) {
                            Graphics2D g2draw = (Graphics2D) g.create();
                            
                            g2draw.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                            g2draw.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                            g2draw.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
    
                            g2draw.scale(0.5, 0.5);
                            
                            g2draw.drawImage(WestPanel.this.iPosSelected, super.getWidth() / 2 - WestPanel.this.iPosSelected.getWidth(null) / 8, 
                                    super.getHeight() / 2 - WestPanel.this.iPosSelected.getHeight(null) / 8, 
                                    WestPanel.this.iPosSelected.getWidth(null), WestPanel.this.iPosSelected.getHeight(null), null);
                            
                            g2draw.dispose();
                            
                        }
                        
                    } else {
                        
                        if (WestPanel.this.iPos != null) {
                            Graphics2D g2draw = (Graphics2D) g.create();
                            
                            g2draw.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                            g2draw.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                            g2draw.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
    
                            g2draw.scale(0.5, 0.5);
                            
                            g2draw.drawImage(WestPanel.this.iPos, super.getWidth() / 2 - WestPanel.this.iPos.getWidth(null) / 8, 
                                    super.getHeight() / 2 - WestPanel.this.iPos.getHeight(null) / 8, 
                                    WestPanel.this.iPos.getWidth(null), WestPanel.this.iPos.getHeight(null), null);
                            
                            g2draw.dispose();
                            
                        }
                        
                    }
                }
            };
            
            this.bPos.setOpaque(true);
            this.bPos.setFocusable(false);
            this.bPos.addActionListener(this);
            this.bPos.setActionCommand("pos");
            this.bPos.setForeground(new Color(38, 38, 38));
            this.bPos.setBackground(new Color(38, 38, 38));
            this.bPos.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, new Color(38, 38, 38)));
            this.bPos.setPreferredSize(new Dimension(0, 75));
            // northCenterPanel holds only NORTH and CENTER children, so its preferred height is 75
            // + 75 = 150. northPanel adds the news button's 75 on top, for a total of 225.
            this.northCenterPanel.add(this.bPos, BorderLayout.CENTER);

            this.bPlanet = new ActionButton() {
                
                /** serialVersionUID. */
                private static final long serialVersionUID = 1;
                
                /** 
                 * @see de.mibetix.launcher.utils.ActionButton#paint(java.awt.Graphics)
                 */
                @Override
                public void paint(final Graphics g) {
                    super.paint(g);
                    
                    boolean selected = false;
                    // This test is keyed on AppPlanetGui, so the button counts as selected while
                    // the planet content gui is the current one.
                    if (AppGui.this.gui != null && AppGui.this.gui instanceof AppPlanetGui) {
                        selected = true;
                    }
                    
                    if (selected) {
                        
                        if (WestPanel.this.iPlanetSelected != null) {
                            Graphics2D g2draw = (Graphics2D) g.create();
                            
                            g2draw.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                            g2draw.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                            g2draw.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
    
                            g2draw.scale(0.5, 0.5);
                            
                            g2draw.drawImage(WestPanel.this.iPlanetSelected, super.getWidth() / 2 - WestPanel.this.iPlanetSelected.getWidth(null) / 8, 
                                    super.getHeight() / 2 - WestPanel.this.iPlanetSelected.getHeight(null) / 8, 
                                    WestPanel.this.iPlanetSelected.getWidth(null), WestPanel.this.iPlanetSelected.getHeight(null), null);
                            
                            g2draw.dispose();
                            
                        }
                        
                    } else {
                        
                        if (WestPanel.this.iPlanet != null) {
                            Graphics2D g2draw = (Graphics2D) g.create();
                            
                            g2draw.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                            g2draw.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                            g2draw.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
    
                            g2draw.scale(0.5, 0.5);
                            
                            g2draw.drawImage(WestPanel.this.iPlanet, super.getWidth() / 2 - WestPanel.this.iPlanet.getWidth(null) / 8, 
                                    super.getHeight() / 2 - WestPanel.this.iPlanet.getHeight(null) / 8, 
                                    WestPanel.this.iPlanet.getWidth(null), WestPanel.this.iPlanet.getHeight(null), null);
                            
                            g2draw.dispose();
                            
                        }
                        
                    }
                }
            };
            
            this.bPlanet.setOpaque(true);
            this.bPlanet.setFocusable(false);
            this.bPlanet.addActionListener(this);
            this.bPlanet.setActionCommand("planet");
            this.bPlanet.setForeground(new Color(38, 38, 38));
            this.bPlanet.setBackground(new Color(38, 38, 38));
            this.bPlanet.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, new Color(38, 38, 38)));
            this.bPlanet.setPreferredSize(new Dimension(0, 75));

            this.bSupport = new ActionButton() {
                
                /** serialVersionUID. */
                private static final long serialVersionUID = 1;
                
                /** 
                 * @see de.mibetix.launcher.utils.ActionButton#paint(java.awt.Graphics)
                 */
                @Override
                public void paint(final Graphics g) {
                    super.paint(g);
                    
                    boolean selected = false;
                    // This test is keyed on AppSupportGui; the drawing that follows matches the
                    // news button's.
                    if (AppGui.this.gui != null && AppGui.this.gui instanceof AppSupportGui) {
                        selected = true;
                    }
                    
                    if (selected) {
                        
                        if (WestPanel.this.iSupportSelected != null) {
                            Graphics2D g2draw = (Graphics2D) g.create();
                            
                            g2draw.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                            g2draw.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                            g2draw.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
    
                            g2draw.scale(0.5, 0.5);
                            
                            g2draw.drawImage(WestPanel.this.iSupportSelected, super.getWidth() / 2 - WestPanel.this.iSupportSelected.getWidth(null) / 8, 
                                    super.getHeight() / 2 - WestPanel.this.iSupportSelected.getHeight(null) / 8, 
                                    WestPanel.this.iSupportSelected.getWidth(null), WestPanel.this.iSupportSelected.getHeight(null), null);
                            
                            g2draw.dispose();
                            
                        }
                        
                    } else {
                        
                        if (WestPanel.this.iSupport != null) {
                            Graphics2D g2draw = (Graphics2D) g.create();
                            
                            g2draw.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                            g2draw.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                            g2draw.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
    
                            g2draw.scale(0.5, 0.5);
                            
                            g2draw.drawImage(WestPanel.this.iSupport, super.getWidth() / 2 - WestPanel.this.iSupport.getWidth(null) / 8, 
                                    super.getHeight() / 2 - WestPanel.this.iSupport.getHeight(null) / 8, 
                                    WestPanel.this.iSupport.getWidth(null), WestPanel.this.iSupport.getHeight(null), null);
                            
                            g2draw.dispose();
                            
                        }
                        
                    }
                }
            };
            
            this.bSupport.setOpaque(true);
            this.bSupport.setFocusable(false);
            this.bSupport.addActionListener(this);
            this.bSupport.setActionCommand("support");
            this.bSupport.setForeground(new Color(38, 38, 38));
            this.bSupport.setBackground(new Color(38, 38, 38));
            this.bSupport.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, new Color(38, 38, 38)));
            this.bSupport.setPreferredSize(new Dimension(0, 75));
            // support and settings are stacked in southPanel, which the WestPanel places at its
            // SOUTH edge, so these two sit at the bottom of the column.
            this.southPanel.add(this.bSupport, BorderLayout.NORTH);

            this.bSettings = new ActionButton() {
                
                /** serialVersionUID. */
                private static final long serialVersionUID = 1;
                
                /** 
                 * @see de.mibetix.launcher.utils.ActionButton#paint(java.awt.Graphics)
                 */
                @Override
                public void paint(final Graphics g) {
                    super.paint(g);
                    
                    boolean selected = false;
                    // This test is keyed on AppSettingsGui, and the offsets below use the wider
                    // settings images.
                    if (AppGui.this.gui != null && AppGui.this.gui instanceof AppSettingsGui) {
                        selected = true;
                    }
                    
                    if (selected) {
                        
                        if (WestPanel.this.iSettingsSelected != null) {
                            Graphics2D g2draw = (Graphics2D) g.create();
                            
                            g2draw.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                            g2draw.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                            g2draw.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

                            g2draw.scale(0.5, 0.5);
                            
                            // The settings image is 174 wide, so the x offset subtracts a quarter
                            // of it: x = 50 - 174/4 = 50 - 43 = 7, which is 3.5 on screen, and the
                            // 87 pixel wide drawing spans 3.5 to 90.5. The y offset works as it
                            // does for the other 96 pixel high images.
                            g2draw.drawImage(WestPanel.this.iSettingsSelected, super.getWidth() / 2 - WestPanel.this.iSettingsSelected.getWidth(null) / 4, 
                                    super.getHeight() / 2 - WestPanel.this.iSettingsSelected.getHeight(null) / 8, 
                                    WestPanel.this.iSettingsSelected.getWidth(null), WestPanel.this.iSettingsSelected.getHeight(null), null);
                            g2draw.dispose();
                            
                        }
                        
                    } else {
                        
                        if (WestPanel.this.iSettings != null) {
                            Graphics2D g2draw = (Graphics2D) g.create();
                            
                            g2draw.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                            g2draw.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                            g2draw.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

                            g2draw.scale(0.5, 0.5);
                            
                            g2draw.drawImage(WestPanel.this.iSettings, super.getWidth() / 2 - WestPanel.this.iSettings.getWidth(null) / 4, 
                                    super.getHeight() / 2 - WestPanel.this.iSettings.getHeight(null) / 8, 
                                    WestPanel.this.iSettings.getWidth(null), WestPanel.this.iSettings.getHeight(null), null);
                            
                            g2draw.dispose();
                            
                        }
                        
                    }
                }
            };
            
            this.bSettings.setOpaque(true);
            this.bSettings.setFocusable(false);
            this.bSettings.addActionListener(this);
            this.bSettings.setActionCommand("settings");
            this.bSettings.setForeground(new Color(38, 38, 38));
            this.bSettings.setBackground(new Color(38, 38, 38));
            this.bSettings.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, new Color(38, 38, 38)));
            this.bSettings.setPreferredSize(new Dimension(0, 75));
            // settings becomes the lowest button in the column.
            this.southPanel.add(this.bSettings, BorderLayout.SOUTH);

            this.northPanel.setFocusable(false);
            this.northCenterPanel.setFocusable(false);
            this.southPanel.setFocusable(false);
            
            this.northPanel.setBackground(new Color(38, 38, 38));
            this.northCenterPanel.setBackground(new Color(38, 38, 38));
            this.southPanel.setBackground(new Color(38, 38, 38));
            
            // northPanel goes to the top and southPanel to the bottom, and the CENTER region is
            // left empty, so any height the two stacks do not use becomes a blank gap between
            // them.
            super.add(this.northPanel, BorderLayout.NORTH);
            this.northPanel.add(this.northCenterPanel, BorderLayout.CENTER);
            super.add(this.southPanel, BorderLayout.SOUTH);
            
            // AppGui's WEST region uses this preferred width of 100 for the column. The height of
            // 0 has no effect there, because WEST children are stretched to the available height.
            super.setPreferredSize(new Dimension(100, 0));
            super.setBounds(0, 0, 100, 0);
            super.setBackground(new Color(38, 38, 38));
        }

        
        
        /** 
         * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        @Override
        public void actionPerformed(final ActionEvent e) {
            
            // Each branch compares against a command set on a button, and a command matching no
            // branch changes nothing. Clicking the button of the gui already shown also does
            // nothing, because show ignores a gui that is already current.
            if (e.getActionCommand().equals("news")) {
                
                AppGui.this.show(AppGui.this.newsGui);
                
            } else if (e.getActionCommand().equals("crs")) {
                
                AppGui.this.show(AppGui.this.crsGui);
                
            } else if (e.getActionCommand().equals("pos")) {
                
                AppGui.this.show(AppGui.this.posGui);
                
            } else if (e.getActionCommand().equals("planet")) {
                
                AppGui.this.show(AppGui.this.planetGui);
                
            } else if (e.getActionCommand().equals("support")) {
                
                AppGui.this.show(AppGui.this.supportGui);
                
            } else if (e.getActionCommand().equals("settings")) {
                
                AppGui.this.show(AppGui.this.settingsGui);
                
            }
        }
    }
    
    
    
    /**
     * Gets the customer.
     * @return Returns the customer.
     */
    public Customer getCustomer() {
        // Returns the customer passed to the constructor; this class assigns the field nowhere
        // else.
        return this.customer;
    }
    
    
    
    /**
     * Gets the profile.
     * @return Returns the profile.
     */
    public Profile getProfile() {
        // Returns the profile passed to the constructor; this class assigns the field nowhere
        // else.
        return this.profile;
    }
    
    

    /**
     * Shows a gui.
     * @param gui
     *            gui
     */
    private void show(final Gui gui) {
        
        // The check compares references, so showing the current gui again skips the add, the
        // remove and the repaint.
        if (this.gui != gui) {
            // The new gui is added before the old one is removed. BorderLayout keeps one component
            // per region and points its CENTER entry at this gui. Removing the old gui afterwards
            // detaches it from the container without clearing that entry, because the layout
            // clears a region only when the removed component is the one it holds.
            super.add(gui, BorderLayout.CENTER);
            
            // On the first call, from the constructor, there is no previous gui, so only the add
            // takes place.
            if (this.gui != null) {
                // The old gui is hidden before it is removed, so it stays invisible while
                // detached; a later show of the same gui makes it visible again.
                this.gui.setVisible(false);
                super.remove(this.gui);
                this.gui = null;
            }
            
            gui.setVisible(true);
            super.revalidate();
            // This field is the single source of truth for the buttons' highlight. Each button
            // reads it on its next paint, so it must name the new gui before the queued repaint
            // runs.
            this.gui = gui;
            // The side buttons are repainted so the old one drops its highlight.
            super.repaint();
        }
    }

}
