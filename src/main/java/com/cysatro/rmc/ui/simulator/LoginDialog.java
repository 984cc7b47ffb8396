/*
 * Modal dialog that collects an email and password, plus a confirmation and full name in register
 * mode, and hands them to the owning ClientSimulatorPanel. Fields start with the values saved in
 * the panel's config. OK validates the input, then calls doLogin or doRegister and closes only
 * when that returns true; the link button toggles register mode.
 */
package com.cysatro.rmc.ui.simulator;

import com.cysatro.rmc.client.ClientConfig;
import com.cysatro.rmc.ui.LinkButton;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class LoginDialog extends JDialog implements ActionListener {

    private static final long serialVersionUID = 1L;

    private BorderLayout borderLayout1 = new BorderLayout();
    private GridBagLayout gridBagLayout1 = new GridBagLayout();
    private JPanel centerPanel = new JPanel();
    private JPanel buttonPanel = new JPanel();
    private JButton okBtn = new JButton("OK");
    private JButton cancelBtn = new JButton("Cancel");
    private JLabel emailLabel = new JLabel("Email:");
    private JLabel pwdLabel = new JLabel("Password:");
    private JLabel confirmLabel = new JLabel("Confirm password:");
    private JLabel fullNameLabel = new JLabel("Full name:");
    private JTextField emailField = new JTextField();
    private JPasswordField pwdField = new JPasswordField();
    private JPasswordField confirmField = new JPasswordField();
    private JTextField fullNameField = new JTextField();
    private JButton newUserBtn = new LinkButton("Register a new user");

    /**
     * True while the confirm and full-name rows are shown; it selects doRegister over doLogin on
     * OK.
     */
    private boolean register;
    /**
     * Source of the saved config and receiver of the login or register call.
     */
    private ClientSimulatorPanel simulator;

    public LoginDialog(Frame parent, String title, ClientSimulatorPanel simulator) {
        // Modal, so the panel's setVisible call blocks until dispose.
        super(parent, title, true);
        this.simulator = simulator;
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        jbInit();
        // Width is half the parent's; height is the packed height, computed while the register
        // rows were still visible, so the dialog fits both modes.
        setSize(new Dimension(parent.getWidth() / 2, getHeight()));
        setLocationRelativeTo(parent);
        // Opens in login mode with the register rows hidden.
        showRegister(false);
    }

    /**
     * initialize UI components
     */
    private void jbInit() {
        this.getContentPane().setLayout(borderLayout1);

        ClientConfig config = simulator.getConfig();
        emailField.setText(config.getEmail());
        pwdField.setText(config.getPassword());
        // The confirm field is prefilled with the saved password so a saved user can switch to
        // register mode without retyping it.
        confirmField.setText(config.getPassword());
        fullNameField.setText(config.getUserName());

        okBtn.addActionListener(this);
        cancelBtn.addActionListener(this);
        newUserBtn.addActionListener(this);

        buttonPanel.add(okBtn, null);
        buttonPanel.add(cancelBtn, null);

        centerPanel.setLayout(gridBagLayout1);
        centerPanel.add(emailLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(10, 30, 0, 0), 0, 0));
        centerPanel.add(emailField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 30), 0, 0));

        centerPanel.add(pwdLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(10, 30, 0, 0), 0, 0));
        centerPanel.add(pwdField, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 30), 0, 0));

        centerPanel.add(confirmLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(10, 30, 0, 0), 0, 0));
        centerPanel.add(confirmField, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 30), 0, 0));

        centerPanel.add(fullNameLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(10, 30, 0, 0), 0, 0));
        centerPanel.add(fullNameField, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 30), 0, 0));

        centerPanel.add(newUserBtn, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(10, 10, 0, 0), 0, 0));

        this.getContentPane().add(centerPanel, BorderLayout.CENTER);
        this.getContentPane().add(buttonPanel, BorderLayout.SOUTH);

        this.pack();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();
        if (src == okBtn) {
            okBtnActionPerformed();
        } else if (src == cancelBtn) {
            this.dispose();
        } else if (src == newUserBtn) {
            // Flips between login and register mode on each click.
            showRegister(!register);
        }
    }

    /**
     * Shows or hides the two register-only rows and relabels the link to match the mode.
     */
    private void showRegister(boolean register) {
        this.register = register;
        confirmLabel.setVisible(register);
        fullNameLabel.setVisible(register);
        confirmField.setVisible(register);
        fullNameField.setVisible(register);
        if (register) {
            newUserBtn.setText("Back");
        } else {
            newUserBtn.setText("Register a new user");
        }
    }

    /**
     * Checks run in order: empty email, empty password, then in register mode the confirmation
     * match; each failure shows a message, focuses the bad field and keeps the dialog open. The
     * full name is not checked and may be empty.
     */
    private void okBtnActionPerformed() {
        String email = emailField.getText().trim();
        String password = new String(pwdField.getPassword());
        if (email.isEmpty()) {
            JOptionPane.showMessageDialog(this, "User Name can't be empty!", "Error", JOptionPane.ERROR_MESSAGE);
            emailField.requestFocus();
            return;
        }

        if (password.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Password can't be empty!", "Error", JOptionPane.ERROR_MESSAGE);
            pwdField.requestFocus();
            return;
        }
        if (register) {
            String confirm = new String(confirmField.getPassword());
            String displayName = fullNameField.getText().trim();
            if (!password.equals(confirm)) {
                JOptionPane.showMessageDialog(this, "Confirm password missmatch!", "Error", JOptionPane.ERROR_MESSAGE);
                confirmField.requestFocus();
                return;
            }
            // On false the panel has already shown its own error, so the dialog stays open for
            // another try.
            if (!simulator.doRegister(email, password, displayName)) {
                return;
            }
        } else if (!simulator.doLogin(email, password)) {
            return;
        }
        // Reached only after a successful login or registration.
        this.dispose();
    }

}
