/*
 * Swing panel that drives one simulated client and shows its traffic. A Simulator built from the
 * ClientConfig does the protocol work, and the panel, as that Simulator's Client.Log, gets request
 * and response objects back and appends them to a text pane. Login and registration go through a
 * LoginDialog that calls back into doLogin or doRegister; success enables Send and writes the
 * config to disk. Send runs the command picked in the combo box, asking for membership, file or
 * recipients first. The panel's index among the tabs decides whether the left button only resets
 * keys or also removes the tab.
 */
package com.cysatro.rmc.ui.simulator;

import com.jalmenia.common.io.IoHelper;
import com.jalmenia.common.io.file.FileUtils;
import com.jalmenia.common.logging.Logger;
import com.jalmenia.common.util.StringUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cysatro.common.shared.HeartbeatItem;
import com.cysatro.common.shared.JsonMembership;
import com.cysatro.common.shared.JsonSharing;
import com.cysatro.common.shared.JsonUser;
import com.cysatro.common.shared.JsonWraper;
import com.cysatro.common.util.GsonUtils;
import com.cysatro.nxl.NxlException;
import com.cysatro.nxl.NxlFile;
import com.cysatro.nxl.Rights;
import com.cysatro.rmc.client.Client;
import com.cysatro.rmc.client.ClientConfig;
import com.cysatro.rmc.ui.DefaultFileFilter;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

public class ClientSimulatorPanel extends JPanel implements ActionListener, FocusListener, Client.Log {

    private static final long serialVersionUID = 1L;

    /**
     * Pretty-printed and without HTML escaping, so characters such as < > & show literally in the
     * log; JsonWraper values go through their own adapter.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping()
                                                     .registerTypeAdapter(JsonWraper.class, new GsonUtils.WraperAdapter())
                                                     .create();

    private GridBagLayout gridBagLayout1 = new GridBagLayout();
    private GridBagLayout gridBagLayout2 = new GridBagLayout();
    private JLabel tenantLabel = new JLabel("Tenant:");
    private JLabel actionLabel = new JLabel("Action:");
    private JTextField tenantField = new JTextField();
    /**
     * Filled from CommandType.values() in the constructor, so the enum's order is the menu order
     * and its first constant starts selected.
     */
    private JComboBox<CommandType> actionCombo = new JComboBox<>();
    private JPanel resultPanel = new JPanel();
    private JTextPane respTextPane = new JTextPane();
    private JScrollPane respScrollPanel = new JScrollPane();
    private JPanel buttonPanel = new JPanel();
    private JButton delBtn = new JButton("Reset keys");
    private JButton loginBtn = new JButton("Login");
    private JButton logoutBtn = new JButton("Logout");
    private JButton sendBtn = new JButton("Send");
    private JButton clearBtn = new JButton("Clear");
    private JFileChooser chooser = new JFileChooser();

    /**
     * Owns all protocol state for this tab; the panel only reads its config and login user and
     * calls its request methods.
     */
    private transient Simulator simulator;
    /**
     * Zero-based position of this client among the tabs, derived from the client id; 0 marks the
     * tab that can't be deleted and also the slot left out of default share recipients.
     */
    private int tabIndex;

    public ClientSimulatorPanel(ClientConfig config) {
        simulator = new Simulator(config, this);
        try {
            jbInit();
            String clientId = config.getClientId();
            // The id must have at least eight leading characters followed by a number; for example
            // a remaining "3" gives tabIndex 2.
            tabIndex = Integer.parseInt(clientId.substring(8)) - 1;
            if (tabIndex > 0) {
                delBtn.setText("Delete client");
            }
            // Set after jbInit so the model replaces the empty one built with the field.
            actionCombo.setModel(new DefaultComboBoxModel<>(CommandType.values()));

            // If the simulator already holds a login, the buttons flip to the logged-in state
            // right away instead of waiting for the dialog.
            if (simulator.hasLogin()) {
                loginBtn.setEnabled(false);
                logoutBtn.setEnabled(true);
                sendBtn.setEnabled(true);
            }
        } catch (GeneralSecurityException e) {
            Logger.error(e);
        } catch (IOException e) {
            Logger.error(e);
        }
    }

    /**
     * initialize UI components
     */
    private void jbInit() {
        // Rows: tenant, then action with Send, then the request/response area that takes all extra
        // space, then the login button row.
        this.setLayout(gridBagLayout1);
        this.setSize(new Dimension(508, 458));
        tenantField.setText(simulator.getConfig().getTenant());
        tenantField.addFocusListener(this);

        respScrollPanel.getViewport().add(respTextPane, null);
        resultPanel.setBorder(BorderFactory.createTitledBorder("Request / Response"));
        resultPanel.setLayout(gridBagLayout2);
        resultPanel.add(clearBtn, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH,
                GridBagConstraints.HORIZONTAL, new Insets(8, 10, 0, 10), 0, 0));
        // The scroll pane spans two rows in column 0 so Clear sits alone in its top-right cell.
        resultPanel.add(respScrollPanel, new GridBagConstraints(0, 0, 1, 2, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(8, 0, 0, 0), 0, 0));

        this.add(tenantLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(20, 20, 0, 10), 0, 0));
        this.add(tenantField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(20, 0, 0, 10), 0, 0));
        this.add(actionLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(10, 20, 0, 10), 0, 0));
        this.add(actionCombo, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(10, 0, 0, 10), 0, 0));
        this.add(sendBtn, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(10, 0, 5, 30), 0, 0));
        this.add(resultPanel, new GridBagConstraints(0, 2, 3, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(10, 20, 0, 20), 0, 0));
        this.add(buttonPanel, new GridBagConstraints(0, 3, 3, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));

        sendBtn.addActionListener(this);
        delBtn.addActionListener(this);
        clearBtn.addActionListener(this);
        loginBtn.addActionListener(this);
        logoutBtn.addActionListener(this);
        buttonPanel.add(delBtn, null);
        buttonPanel.add(loginBtn, null);
        buttonPanel.add(logoutBtn, null);

        // Nothing can be sent until a login or registration succeeds or the simulator reports an
        // existing login.
        logoutBtn.setEnabled(false);
        sendBtn.setEnabled(false);
    }

    @Override
    public void focusGained(FocusEvent e) {
    }

    /**
     * Pushes the trimmed tenant into the shared config whenever the field loses focus, so later
     * requests use the edited value even before saveConfig runs.
     */
    @Override
    public void focusLost(FocusEvent e) {
        simulator.getConfig().setTenant(tenantField.getText().trim());
    }

    /**
     * Strings are written as they are; any other object is rendered as pretty JSON, each entry
     * ending in a newline.
     */
    @Override
    public void log(Object json) {
        if (json instanceof String) {
            append((String) json + '\n');
        } else {
            append(GSON.toJson(json) + '\n');
        }
    }

    /**
     * Marks direction before the body: "<<<" when in is true, ">>>" otherwise.
     */
    @Override
    public void log(Object json, boolean in) {
        if (in) {
            append("<<<\n");
        } else {
            append(">>>\n");
        }
        log(json);
    }

    /**
     * Posts the insert to the event dispatch thread, so log callbacks may arrive from any thread;
     * text always goes at the current end of the document.
     */
    private void append(final String text) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    Document doc = respTextPane.getDocument();
                    doc.insertString(doc.getLength(), text, null);
                } catch (BadLocationException e) {
                    Logger.error(e);
                }
            }
        });
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();
        if (src == loginBtn) {
            login();
        } else if (src == logoutBtn) {
            logout(false);
        } else if (src == delBtn) {
            // Only non-zero tabs are removed; the cast assumes this panel sits directly in a
            // JTabbedPane. Both paths then reset the simulator.
            if (tabIndex > 0) {
                JTabbedPane parent = (JTabbedPane) getParent();
                parent.remove(this);
            }
            logout(true);
        } else if (src == clearBtn) {
            respTextPane.setText("");
        } else if (src == sendBtn) {
            send();
        }
    }

    public ClientConfig getConfig() {
        return simulator.getConfig();
    }

    /**
     * Called by LoginDialog; false keeps the dialog open. The simulator is initialised before
     * every attempt.
     */
    public boolean doLogin(String email, String password) {
        try {
            simulator.init();
        } catch (IOException e) {
            Logger.error(e);
            JOptionPane.showMessageDialog(null, "Failed to initialize simulator", "Error", JOptionPane.ERROR_MESSAGE);
            return false;
        } catch (GeneralSecurityException e) {
            Logger.error(e);
            JOptionPane.showMessageDialog(null, "Failed to initialize simulator", "Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        try {
            if (simulator.login(email, password)) {
                loginBtn.setEnabled(false);
                logoutBtn.setEnabled(true);
                sendBtn.setEnabled(true);
                // Passing null for the user name keeps whatever name the config already holds.
                saveConfig(email, password, null);
                return true;
            } else {
                JOptionPane.showMessageDialog(null, "Login failed.", "Error", JOptionPane.ERROR_MESSAGE);
                return false;
            }
        } catch (IOException e) {
            Logger.error(e);
        } catch (GeneralSecurityException e) {
            Logger.error(e);
        }
        // Reached only when login threw, as opposed to returning false.
        JOptionPane.showMessageDialog(null, "Failed to connect to RMS Server", "Error", JOptionPane.ERROR_MESSAGE);
        return false;
    }

    /**
     * Same flow as doLogin, but the HTTP status picks the outcome: 200 logs the user in and saves
     * the display name, 304 means the user already exists, anything else is a failure.
     */
    public boolean doRegister(String email, String password, String displayName) {
        try {
            simulator.init();
        } catch (IOException e) {
            Logger.error(e);
            JOptionPane.showMessageDialog(null, "Failed to initialize simulator", "Error", JOptionPane.ERROR_MESSAGE);
            return false;
        } catch (GeneralSecurityException e) {
            Logger.error(e);
            JOptionPane.showMessageDialog(null, "Failed to initialize simulator", "Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        try {
            int code = simulator.register(email, password, displayName);
            if (code == HttpURLConnection.HTTP_OK) {
                loginBtn.setEnabled(false);
                logoutBtn.setEnabled(true);
                sendBtn.setEnabled(true);
                saveConfig(email, password, displayName);
                return true;
            } else if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                JOptionPane.showMessageDialog(null, "User already exist.", "Error", JOptionPane.ERROR_MESSAGE);
                return false;
            } else {
                JOptionPane.showMessageDialog(null, "Registered failed.", "Error", JOptionPane.ERROR_MESSAGE);
                return false;
            }
        } catch (IOException e) {
            Logger.error(e);
        } catch (GeneralSecurityException e) {
            Logger.error(e);
        }
        JOptionPane.showMessageDialog(null, "Failed to connect to RMS Server", "Error", JOptionPane.ERROR_MESSAGE);
        return false;
    }

    private void login() {
        // The dialog is modal, so this call returns only after it is disposed.
        Frame frame = (Frame) SwingUtilities.getRoot(this);
        LoginDialog dlg = new LoginDialog(frame, "Login", this);
        dlg.setVisible(true);
    }

    /**
     * A reset clears the simulator through reset(); a plain logout calls logout(); in both cases
     * the buttons return to the logged-out state.
     */
    private void logout(boolean reset) {
        if (reset) {
            simulator.reset();
        } else {
            simulator.logout();
        }
        loginBtn.setEnabled(true);
        logoutBtn.setEnabled(false);
        sendBtn.setEnabled(false);
    }

    /**
     * Runs the selected command synchronously on the event thread, so the UI waits for each
     * request to finish.
     */
    private void send() {
        CommandType cmd = (CommandType) actionCombo.getSelectedItem();
        if (cmd == null) {
            JOptionPane.showMessageDialog(null, "Please select a command.", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }

        switch (cmd) {
        case HEARTBEAT:
            try {
                // Four items, each with an empty second value.
                List<HeartbeatItem> items = new ArrayList<HeartbeatItem>(4);
                items.add(new HeartbeatItem("policyBundle", ""));
                items.add(new HeartbeatItem("clientConfig", ""));
                items.add(new HeartbeatItem("classifyConfig", ""));
                items.add(new HeartbeatItem("watermarkConfig", ""));
                simulator.heartbeat(items);
            } catch (IOException e) {
                JOptionPane.showMessageDialog(null, "Heartbeat failed.", "Error", JOptionPane.ERROR_MESSAGE);
            }
            break;
        case CHECK_UPDATE:
            try {
                // Fixed platform, number and version arguments are sent on every check.
                simulator.checkupdate("x64", 200, "9.1.0");
            } catch (IOException e) {
                JOptionPane.showMessageDialog(null, "Check update failed.", "Error", JOptionPane.ERROR_MESSAGE);
            }
            break;
        case ENCRYPT: {
            // Cancelling either the membership or the file prompt ends the command without a
            // request.
            JsonMembership membership = selectMembership();
            if (membership == null) {
                return;
            }
            File file = selectFile(false);
            if (file == null) {
                return;
            }
            // The output is written next to the source as its full name plus ".nxl", e.g.
            // report.pdf becomes report.pdf.nxl.
            File dest = new File(file.getParent(), file.getName() + ".nxl");
            try {
                // Every encryption grants the same four rights and passes "{}" as the final
                // argument.
                Rights[] rights = new Rights[] { Rights.VIEW, Rights.DOWNLOAD, Rights.WATERMARK, Rights.SHARE };
                simulator.encrypt(membership, file, dest, rights, "{}");
            } catch (IOException e) {
                JOptionPane.showMessageDialog(null, "Request new tokens failed.", "Error", JOptionPane.ERROR_MESSAGE);
            } catch (GeneralSecurityException e) {
                Logger.error(e);
                JOptionPane.showMessageDialog(null, "Request new tokens failed.", "Error", JOptionPane.ERROR_MESSAGE);
            } catch (NxlException e) {
                Logger.error(e);
                JOptionPane.showMessageDialog(null, "Request new tokens failed.", "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
            break;
        case DECRYPT: {
            File file = selectFile(true);
            if (file == null) {
                return;
            }
            try {
                // The output goes beside the input, named from FileUtils.getFileNamePart of the
                // source plus ".dec".
                File dest = new File(file.getParent(), FileUtils.getFileNamePart(file) + ".dec");
                simulator.decrypt(file, dest);
            } catch (IOException e) {
                JOptionPane.showMessageDialog(null, "Request new tokens failed.", "Error", JOptionPane.ERROR_MESSAGE);
            } catch (GeneralSecurityException e) {
                Logger.error(e);
                JOptionPane.showMessageDialog(null, "Request new tokens failed.", "Error", JOptionPane.ERROR_MESSAGE);
            } catch (NxlException e) {
                Logger.error(e);
                JOptionPane.showMessageDialog(null, "Request new tokens failed.", "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
            break;
        case SHARE: {
            File file = selectFile(true);
            if (file == null) {
                return;
            }
            // Prefills the recipient prompt with an address for each of slots 1 to 5 except this
            // tab's own, joined by ";"; for tabIndex 1 it lists slots 1, 3, 4 and 5.
            StringBuilder sb = new StringBuilder();
            boolean first = true;
            for (int i = 0; i < 5; ++i) {
                if (i != tabIndex) {
                    if (first) {
                        first = false;
                    } else {
                        sb.append(";");
                    }
                    sb.append("client_000" + (i + 1) + "@vendor.example");
                }
            }
            // A null result means the prompt was cancelled, so nothing is parsed or sent.
            String recipients = JOptionPane.showInputDialog(null, "Enter recipients:", sb.toString());
            if (recipients == null) {
                return;
            }
            NxlFile nxl = null;
            try {
                nxl = NxlFile.parse(file);
                String[] recipientArray = recipients.split(";");
                List<JsonSharing.JsonRecipient> jsonRecipients = new ArrayList<>(recipientArray.length);
                for (String email : recipientArray) {
                    // Blank entries are skipped, so "a;;b" yields two recipients.
                    if (!StringUtils.isEmpty(email)) {
                        JsonSharing.JsonRecipient recipient = new JsonSharing.JsonRecipient();
                        recipient.setEmail(email);
                        jsonRecipients.add(recipient);
                    }
                }
                JsonSharing info = new JsonSharing();
                info.setFileName(file.getName());
                info.setRecipients(jsonRecipients);
                simulator.share(nxl, info);
            } catch (IOException e) {
                JOptionPane.showMessageDialog(null, "Share document failed.", "Error", JOptionPane.ERROR_MESSAGE);
            } catch (GeneralSecurityException e) {
                Logger.error(e);
                JOptionPane.showMessageDialog(null, "Share document failed.", "Error", JOptionPane.ERROR_MESSAGE);
            } catch (NxlException e) {
                Logger.error(e);
                JOptionPane.showMessageDialog(null, "Request new tokens failed.", "Error", JOptionPane.ERROR_MESSAGE);
            } finally {
                // Runs on success and on every error so the parsed file is always released.
                IoHelper.closeQuietly(nxl);
            }
            break;
        }
        case CONVERT_FILE: {
            File file = selectFile(false);
            if (file == null) {
                return;
            }
            try {
                // Any file may be chosen; success is reported only to the logger, not in the text
                // pane.
                simulator.convertFile(file);
                Logger.info("Convert file success.");
            } catch (IOException e) {
                Logger.error(e);
                JOptionPane.showMessageDialog(null, "Convert file failed.", "Error", JOptionPane.ERROR_MESSAGE);
            }
            break;
        }
        default:
            break;
        }
    }

    /**
     * Returns null when the user has no memberships or cancels the prompt; the first membership is
     * preselected.
     */
    private JsonMembership selectMembership() {
        // select protect membership
        JsonUser user = simulator.getLoginUser();
        List<JsonMembership> list = user.getMemberships();
        if (list.isEmpty()) {
            return null;
        }
        JsonMembership[] options = list.toArray(new JsonMembership[list.size()]);
        return (JsonMembership) JOptionPane.showInputDialog(null, "Please select a membership:", "Membership",
                JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
    }

    /**
     * Copies the trimmed tenant, email and password, plus the name when one is given, into the
     * shared config and writes it as config.json in the data directory. If the directory can't be
     * created the method returns without writing; I/O errors are only logged.
     */
    private void saveConfig(String email, String password, String userName) {
        Writer writer = null;
        try {
            String tenantId = tenantField.getText().trim();
            ClientConfig config = simulator.getConfig();
            config.setTenant(tenantId);
            config.setEmail(email);
            config.setPassword(password);
            if (userName != null) {
                config.setUserName(userName);
            }

            File dataDir = new File(config.getDataDir());
            if (!dataDir.exists() && !dataDir.mkdirs()) {
                return;
            }

            File configFile = new File(dataDir, "config.json");
            writer = FileUtils.getWriter(configFile);
            writer.write(GsonUtils.GSON.toJson(config));
        } catch (IOException e) {
            Logger.error(e);
        } finally {
            IoHelper.closeQuietly(writer);
        }
    }

    /**
     * The chooser is a field shared across calls, so each branch both adds one filter and removes
     * the other. NXL mode hides the accept-all filter; the dialog always opens in the simulator's
     * data directory and returns null on cancel.
     */
    private File selectFile(boolean nxlFile) {
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.setCurrentDirectory(simulator.getDataDir());
        DefaultFileFilter nxlFilter = new DefaultFileFilter("nxl", "NXL Files");
        if (nxlFile) {
            chooser.addChoosableFileFilter(nxlFilter);
            chooser.removeChoosableFileFilter(chooser.getAcceptAllFileFilter());
        } else {
            chooser.addChoosableFileFilter(chooser.getAcceptAllFileFilter());
            chooser.removeChoosableFileFilter(nxlFilter);
        }
        if (chooser.showOpenDialog(JOptionPane.getRootFrame()) == JFileChooser.APPROVE_OPTION) {
            return chooser.getSelectedFile();
        }
        return null;
    }

    /**
     * Declaration order sets the order of the Action combo box.
     */
    public enum CommandType {
        HEARTBEAT, CHECK_UPDATE, ENCRYPT, DECRYPT, SHARE, CONVERT_FILE
    }
}
