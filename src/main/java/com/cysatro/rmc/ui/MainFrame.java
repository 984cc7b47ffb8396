/*
 * Main application window: a File menu above a central MainPanel of client tabs, with an empty
 * status bar along the bottom. The constructor creates the panel first, then jbInit lays out the
 * frame. The frame itself listens to all three menu items, and actionPerformed tells them apart by
 * comparing the event source with each item.
 */
package com.cysatro.rmc.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSeparator;

public final class MainFrame
        extends JFrame
        implements ActionListener {
    private static final long serialVersionUID = 1L;

    private BorderLayout layoutMain  = new BorderLayout();
    private BorderLayout borderLayout1 = new BorderLayout();
    private MainPanel mainPanel;
    private JMenuBar menuBar = new JMenuBar();
    private JMenu menuFile = new JMenu();
    private JMenuItem menuFileNew = new JMenuItem();
    private JMenuItem menuFileSettings = new JMenuItem();
    private JMenuItem menuFileExit = new JMenuItem();
    private JPanel statusBar = new JPanel();

    public MainFrame() {
        // The panel has to exist before jbInit runs, because jbInit adds it to the content pane;
        // swapping these two lines would hand a null component to add.
        this.mainPanel = new MainPanel();
        jbInit();
    }

    private void jbInit() {
        this.setJMenuBar(menuBar);
        this.getContentPane().setLayout(this.layoutMain);
        this.setSize(new Dimension(880, 640));
        this.setTitle("Contoso - RMC");

        this.menuFile.setText("File");
        this.menuFileNew.setText("New client");
        this.menuFileSettings.setText("Settings");
        this.menuFileExit.setText("Exit");
        this.menuFileNew.addActionListener(this);
        this.menuFileSettings.addActionListener(this);
        this.menuFileExit.addActionListener(this);
        this.menuFile.add(this.menuFileNew);
        this.menuFile.add(this.menuFileSettings);
        this.menuFile.add(new JSeparator());
        this.menuFile.add(this.menuFileExit);
        this.menuBar.add(this.menuFile);

        this.statusBar.setLayout(this.borderLayout1);
        // Empty border: 2 pixels at the top, left and bottom, and 20 on the right.
        this.statusBar.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 20));
        this.getContentPane().add(this.statusBar, BorderLayout.SOUTH);
        this.getContentPane().add(this.mainPanel, BorderLayout.CENTER);
    }

    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();
        if (src == menuFileExit) {
            // Ends the whole JVM at once with status 0.
            System.exit(0);
        } else if (src == menuFileNew) {
            // Adds at most one tab, and nothing at all when all five numbered client directories
            // already exist on disk.
            this.mainPanel.addClient();
        } else if (src == menuFileSettings) {
            // The dialog is modal, so setVisible blocks here until OK, Cancel or the close button
            // disposes it.
            SettingsDialog dlg = new SettingsDialog(this, "Settings", true);
            dlg.setVisible(true);
        }
    }
}
