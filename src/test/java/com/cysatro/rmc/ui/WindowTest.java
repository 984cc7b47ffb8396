/*
 * Builds a MainFrame and reaches into its private Swing fields by reflection to click buttons and
 * menu items as a user would. It then checks the tabs, the preferences, the client folders under
 * .rmc in the home folder, and the response pane. One test runs the whole sequence in order:
 * settings, a new client, register, a heartbeat send, a failing update check, logout and login,
 * then deleting clients. Clicks go through invokeAndWait so each handler has finished before the
 * next check.
 */
package com.cysatro.rmc.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysatro.rmc.StandIn;
import com.cysatro.rmc.UserPrefs;
import com.cysatro.rmc.ui.simulator.ClientSimulatorPanel;
import com.cysatro.rmc.ui.simulator.Simulator;
import com.jalmenia.common.io.file.FileUtils;

import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The window's jobs, driven through its own buttons and menu items; needs a display. */
class WindowTest {

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    private static void click(Object owner, String button) throws Exception {
        AbstractButton b = field(owner, button);
        // doClick runs on the event dispatch thread, and the call waits until the handler returns.
        SwingUtilities.invokeAndWait(b::doClick);
    }

    private static String pane(ClientSimulatorPanel panel) throws Exception {
        // The empty task waits for the events queued before it, so text appended by earlier events
        // is in the pane when it is read.
        SwingUtilities.invokeAndWait(() -> { });
        return ((JTextPane) field(panel, "respTextPane")).getText();
    }

    @Test
    void settingsNewClientLoginLogoutAndDelete() throws Exception {
        File home = new File(System.getProperty("user.home"), ".rmc");
        // start from no client folders, whatever an earlier run left
        File[] left = home.listFiles((dir, name) -> name.startsWith("client_"));
        for (File dir : left == null ? new File[0] : left) {
            FileUtils.deleteFile(dir);
        }
        MainFrame frame = new MainFrame();
        JTabbedPane tabs = field(field(frame, "mainPanel"), "tabbedPane");
        // With no client folders left, the frame opens exactly one tab, named client_0001.
        assertEquals(1, tabs.getTabCount());
        assertEquals("client_0001", tabs.getTitleAt(0));

        // File > Settings: with none stored it shows the router that new clients use, and a valid
        // router URL is saved in the preferences
        String router = StandIn.router();
        ((Properties) field(UserPrefs.getInstance(), "props")).remove("router");
        SettingsDialog settings = new SettingsDialog(frame, "Settings", false);
        assertEquals(Simulator.loadConfig(new File(home, "none")).getRouter(), ((JTextField) field(settings, "routerField")).getText());
        ((JTextField) field(settings, "routerField")).setText(" " + router + " ");
        click(settings, "okBtn");
        assertEquals(router, UserPrefs.getInstance().getString("router", null));
        assertTrue(new File(home, "preferences.properties").exists());

        // File > New client opens the next free client, which uses the saved router
        click(frame, "menuFileNew");
        assertEquals(2, tabs.getTabCount());
        // The new tab is selected and numbered 0002, after the existing client_0001.
        assertEquals("client_0002", tabs.getTitleAt(tabs.getSelectedIndex()));
        ClientSimulatorPanel panel = (ClientSimulatorPanel) tabs.getComponentAt(1);
        assertEquals(router, panel.getConfig().getRouter());

        File dataDir = new File(home, "client_0002");
        assertTrue(panel.doRegister("client_0002@vendor.example", "pw2", "Second"));
        // Once register succeeds, the login button is disabled.
        assertFalse(((AbstractButton) field(panel, "loginBtn")).isEnabled());
        assertTrue(new File(dataDir, "config.json").exists());
        assertTrue(pane(panel).contains("/rs/usr/register"));
        click(panel, "clearBtn");
        // Clear must empty the pane; the send that follows must then put a response holding
        // policyBundle in it.
        assertEquals("", pane(panel));
        click(panel, "sendBtn");
        assertTrue(pane(panel).contains("policyBundle"), pane(panel));

        // Check update that can't reach a server says so
        String tenant = panel.getConfig().getTenant();
        panel.getConfig().setTenant("down.example");
        // The tenant and router point to an unreachable path so that the update check fails; both
        // are restored after the dialog.
        panel.getConfig().setRouter(router + "/down");
        JComboBox<?> actions = field(panel, "actionCombo");
        SwingUtilities.invokeAndWait(() -> actions.setSelectedItem(ClientSimulatorPanel.CommandType.CHECK_UPDATE));
        // The click is queued with invokeLater because the failure shows a JOptionPane dialog, and
        // waiting for the handler would block until that dialog closed.
        SwingUtilities.invokeLater(((AbstractButton) field(panel, "sendBtn"))::doClick);
        Object shown = null;
        // The loop polls up to 200 times at 50 ms, about ten seconds, for a showing dialog whose
        // first component is a JOptionPane. It takes that dialog's message and disposes the window
        // so the handler can return.
        for (int i = 0; i < 200 && shown == null; i++) {
            Thread.sleep(50);
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
                    shown = ((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).getMessage();
                    w.dispose();
                }
            }
        }
        assertEquals("Check update failed.", shown);
        panel.getConfig().setTenant(tenant);
        panel.getConfig().setRouter(router);

        click(panel, "logoutBtn");
        assertTrue(((AbstractButton) field(panel, "loginBtn")).isEnabled());
        // Logout must delete user.json from the client folder.
        assertFalse(new File(dataDir, "user.json").exists());
        assertTrue(panel.doLogin("client_0002@vendor.example", "pw2"));

        // Delete client closes its own tab, whichever tabs went before, and wipes its folder;
        // Reset keys on the first tab wipes its folder
        click(frame, "menuFileNew");
        ClientSimulatorPanel third = (ClientSimulatorPanel) tabs.getComponentAt(2);
        // The second tab's client is deleted while the third tab still follows it, and its folder
        // client_0002 must be gone afterwards.
        click(panel, "delBtn");
        assertFalse(dataDir.exists());
        click(third, "delBtn");
        assertEquals(1, tabs.getTabCount());
        click(tabs.getComponentAt(0), "delBtn");
        assertFalse(new File(home, "client_0001").exists());
        frame.dispose();
    }
}
