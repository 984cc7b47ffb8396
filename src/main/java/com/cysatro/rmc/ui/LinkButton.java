package com.cysatro.rmc.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Insets;

import javax.swing.JButton;

/**
 * A button drawn as a hyperlink: blue text, no border, a hand cursor.
 */
public class LinkButton extends JButton {

    private static final long serialVersionUID = 1L;

    public LinkButton(String text) {
        super(text);
        setForeground(Color.BLUE);
        // With no border and no filled content area, only the text is drawn, so the button looks
        // like a link.
        setBorderPainted(false);
        setContentAreaFilled(false);
        setFocusPainted(false);
        setMargin(new Insets(0, 0, 0, 0));
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }
}
