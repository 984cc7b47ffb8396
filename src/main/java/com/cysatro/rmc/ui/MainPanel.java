/*
 * Tabbed panel showing one ClientSimulatorPanel per client data directory under .rmc in the user's
 * home. On construction it lists the matching directories and opens at most five of them as tabs.
 * Later, addClient creates a tab for the first numbered slot that has no directory. Each panel
 * goes into the clients list as well as into its tab.
 */
package com.cysatro.rmc.ui;

import com.jalmenia.common.io.file.FileFilter;
import com.cysatro.rmc.client.ClientConfig;
import com.cysatro.rmc.ui.simulator.ClientSimulatorPanel;
import com.cysatro.rmc.ui.simulator.Simulator;

import java.awt.BorderLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public final class MainPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private BorderLayout borderLayout1 = new BorderLayout();

    private JTabbedPane tabbedPane = new JTabbedPane();

    private List<ClientSimulatorPanel> clients;

    public MainPanel() {
        this.clients = new ArrayList<ClientSimulatorPanel>();
        jbInit();
    }

    private void jbInit() {
        this.setLayout(this.borderLayout1);

        File home = new File(System.getProperty("user.home"), ".rmc");
        File[] dirs = home.listFiles(new FileFilter("client_.*", FileFilter.DIRECTORIES_ONLY));
        // listFiles returns null when .rmc is missing or unreadable. In that case, or when nothing
        // matches, a single client_0001 entry is used even though that directory may not exist
        // yet.
        if (dirs == null || dirs.length == 0) {
            dirs = new File[] { new File(home, "client_0001") };
        }

        int count = 0;
        for (File dataDir: dirs) {
            // The post-increment lets counts 0 through 4 pass and breaks on the sixth directory.
            // listFiles guarantees no order, so which five directories are opened is not fixed.
            if (count++ >= 5) {
                break;
            }
            String clientId = dataDir.getName();
            ClientConfig config = Simulator.loadConfig(dataDir);
            ClientSimulatorPanel panel = new ClientSimulatorPanel(config);
            this.clients.add(panel);
            this.tabbedPane.addTab(clientId, panel);
        }

        this.add(this.tabbedPane, BorderLayout.CENTER);
    }

    public void addClient() {
        File home = new File(System.getProperty("user.home"), ".rmc");
        // Tries client_0001 through client_0005 and takes the first one whose directory does not
        // exist. For example, with client_0001 and client_0003 on disk, i=1 gives client_0002.
        for (int i = 0; i < 5; i++) {
            String clientId = String.format("client_%04d", i+1);
            File dataDir = new File(home, clientId);
            if (!dataDir.exists()) {
                ClientConfig config = Simulator.loadConfig(dataDir);
                ClientSimulatorPanel panel = new ClientSimulatorPanel(config);
                this.clients.add(panel);
                this.tabbedPane.addTab(clientId, panel);
                // Brings the new tab to the front so it is shown at once.
                this.tabbedPane.setSelectedComponent(panel);
                break;
            }
        }
    }
}
