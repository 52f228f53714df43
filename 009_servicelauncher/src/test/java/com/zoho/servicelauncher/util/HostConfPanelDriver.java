/*
 * A stand-alone main that drives the Swing HostConfPanel with no person present. It builds the
 * panel on the event thread, types args[0] into the first text field and args[1] into the
 * second-to-last, then clicks the button. A daemon thread polls every 50 ms for visible JDialogs.
 * For each JOptionPane it finds, it prints "DIALOG title: message" and answers YES, and
 * HostConfTest matches those printed lines.
 */
package com.zoho.servicelauncher.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Test-side main: types the URL and server port into HostConfPanel, presses Save and answers every
 * dialog with Yes/OK, printing its title and message.
 */
public class HostConfPanelDriver {

    public static void main(String[] args) throws Exception {
        // The answering thread must already be running, because the click can open a modal dialog
        // that blocks inside invokeAndWait until someone answers it. Making it a daemon keeps it
        // from holding the JVM open.
        Thread answers = new Thread(HostConfPanelDriver::answerDialogs);
        answers.setDaemon(true);
        answers.start();
        SwingUtilities.invokeAndWait(() -> {
            HostConfPanel panel = new HostConfPanel();
            panel.setVisible(true);
            List<JTextField> fields = new ArrayList<>();
            JButton save = null;
            for (Component c : components(panel.getContentPane())) {
                if (c instanceof JTextField) {
                    fields.add((JTextField) c);
                } else if (c instanceof JButton) {
                    // The last JButton met in depth-first order is the one that gets clicked.
                    save = (JButton) c;
                }
            }
            fields.get(0).setText(args[0]);
            // The second-to-last text field is taken as the server-port field.
            fields.get(fields.size() - 2).setText(args[1]);
            save.doClick();
            panel.dispose();
        });
        // Swing's threads would keep the JVM alive, so the driver exits explicitly.
        System.exit(0);
    }

    /**
     * Collects components depth-first, each parent before its children, so the list order follows
     * the layout tree.
     */
    static List<Component> components(Container container) {
        List<Component> all = new ArrayList<>();
        for (Component c : container.getComponents()) {
            all.add(c);
            if (c instanceof Container) {
                all.addAll(components((Container) c));
            }
        }
        return all;
    }

    static void answerDialogs() {
        try {
            while (true) {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isVisible()) {
                        for (Component c : components(((JDialog) w).getContentPane())) {
                            if (c instanceof JOptionPane) {
                                JOptionPane pane = (JOptionPane) c;
                                System.out.println("DIALOG " + ((JDialog) w).getTitle() + ": " + pane.getMessage());
                                // setValue runs on the event thread and closes the option pane
                                // with YES.
                                SwingUtilities.invokeLater(() -> pane.setValue(JOptionPane.YES_OPTION));
                            }
                        }
                        // The loop waits until this dialog hides, so the same dialog is not
                        // printed and answered twice.
                        while (w.isVisible()) {
                            Thread.sleep(50);
                        }
                    }
                }
                Thread.sleep(50);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag before the thread ends.
            Thread.currentThread().interrupt();
        }
    }
}
