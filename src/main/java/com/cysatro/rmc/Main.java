/*
 * Chooses between a command-line action, found by name through reflection, and the Swing main
 * window.
 */
package com.cysatro.rmc;

import com.cysatro.rmc.actions.Action;
import com.cysatro.rmc.ui.MainFrame;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Starts the client: with <code>-c NAME</code> or <code>--cmd NAME</code> it runs the action
 * com.cysatro.rmc.actions.NAMEAction, otherwise it opens the main window.
 */
public final class Main {

    private Main() {
    }

    public static void main(String[] args) throws ReflectiveOperationException {
        // Stops before the last argument so a flag always has a name after it; a trailing -c alone
        // opens the window.
        for (int i = 0; i < args.length - 1; i++) {
            if ("-c".equals(args[i]) || "--cmd".equals(args[i])) {
                // For example, -c Login loads com.cysatro.rmc.actions.LoginAction.
                String name = Main.class.getPackage().getName() + ".actions." + args[i + 1] + "Action";
                // An unknown name, or a class without an accessible no-argument constructor, ends
                // main with a reflection exception.
                Action action = (Action) Class.forName(name).getDeclaredConstructor().newInstance();
                action.execute(args);
                return;
            }
        }
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                MainFrame frame = new MainFrame();
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                frame.setVisible(true);
            }
        });
    }
}
