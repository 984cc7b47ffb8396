/*
 * Dialog for editing the single router URL preference. jbInit fills the field from UserPrefs and
 * packs the dialog. The constructor then sets its width to half the parent's and centres it over
 * the parent. OK tests the trimmed text against URL_PATTERN: on failure it shows an error and
 * leaves the dialog open, and on success it stores the text under "router", saves the preferences
 * and closes. Cancel and the close button only dispose the dialog.
 */
package com.cysatro.rmc.ui;

import com.cysatro.rmc.UserPrefs;
import com.cysatro.rmc.ui.simulator.Simulator;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

public class SettingsDialog
        extends JDialog
        implements ActionListener {
    private static final String URL_PATTERN = "^https?://[^:/?#]+(:\\d+)?(/.*)?$";

    private BorderLayout borderLayout1 = new BorderLayout();
    private GridBagLayout gridBagLayout1 = new GridBagLayout();
    private JPanel centerPanel = new JPanel();
    private JPanel buttonPanel = new JPanel();
    private JLabel routerLabel = new JLabel();
    private JTextField routerField = new JTextField();
    private JButton okBtn = new JButton();
    private JButton cancelBtn = new JButton();

    public SettingsDialog(Frame parent, String title, boolean modal) {
        super(parent, title, modal);

        this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        jbInit();
        // This must come after jbInit, whose pack sets the height kept here while the width
        // becomes half the parent's, for example 440 for the 880-wide main frame. parent must be
        // non-null because its width is read.
        this.setSize(new Dimension(parent.getWidth()/2, this.getHeight()));
        this.setLocationRelativeTo(parent);
    }

    private void jbInit() {
        this.getContentPane().setLayout(this.borderLayout1);
        this.centerPanel.setLayout(this.gridBagLayout1);
        this.routerLabel.setText("Router URL:");

        UserPrefs pref = UserPrefs.getInstance();
        // Shows the stored "router" preference, or the clients' own fallback when none is stored.
        this.routerField.setText(pref.getString("router", Simulator.DEFAULT_ROUTER));

        this.centerPanel.add(this.routerLabel, new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 10, 0, 0), 0, 0));
        this.centerPanel.add(this.routerField, new GridBagConstraints(1, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 3, 0, 10), 0, 0));

        this.okBtn.setText("OK");
        this.okBtn.addActionListener(this);
        this.cancelBtn.setText("Cancel");
        this.cancelBtn.addActionListener(this);

        this.buttonPanel.add(this.okBtn, null);
        this.buttonPanel.add(this.cancelBtn, null);

        this.getContentPane().add(this.centerPanel, BorderLayout.CENTER);
        this.getContentPane().add(this.buttonPanel, BorderLayout.SOUTH);

        // pack sizes the dialog to the preferred size of the label, the field and the buttons,
        // which gives the constructor its height.
        this.pack();
    }

    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();
        if (src == okBtn) {
            okBtnActionPerformed();
        } else if (src == cancelBtn) {
            this.dispose();
        }
    }

    private void okBtnActionPerformed() {
        // Trimming makes leading and trailing spaces harmless, and an empty field fails the
        // pattern.
        String routerUrl = this.routerField.getText().trim();
        if (!Pattern.matches(URL_PATTERN, routerUrl)) {
            JOptionPane.showMessageDialog(this, "Invalid Router URL!", "Error", JOptionPane.ERROR_MESSAGE);
            // Focus goes back to the field so the entry can be corrected while the dialog stays
            // open.
            this.routerField.requestFocus();
        } else {
            UserPrefs pref = UserPrefs.getInstance();

            pref.put("router", routerUrl);
            pref.savePreferences();
            this.dispose();
        }
    }
}
