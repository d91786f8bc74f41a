/*
 * Stacks two text lines, a progress bar and a hidden close button in one column. The setters let
 * the caller report progress, and showCloseButton reveals the button, whose click only hides the
 * dialog.
 */
package se.pelrabex.extender.update.gui;

import consilium.language.Babel;

import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Shows how the installation or update of extensions goes.
 */
public class ExtensionUpdateDialog extends JDialog {

    private final JLabel text = new JLabel(" ");
    private final JLabel secondText = new JLabel(" ");
    private final JProgressBar progressBar = new JProgressBar();
    private final JButton closeButton = new JButton(Babel.getInstance().getLanguageBundle().getString("Close"));

    public ExtensionUpdateDialog(Frame parent, boolean modal) {
        super(parent, modal);
        // Zero rows with one column makes GridLayout put every added component in its own row, 6
        // pixels apart.
        JPanel panel = new JPanel(new GridLayout(0, 1, 0, 6));
        panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        panel.add(text);
        panel.add(secondText);
        panel.add(progressBar);
        panel.add(closeButton);
        // The button stays hidden until showCloseButton is called.
        closeButton.setVisible(false);
        // Hiding leaves the dialog undisposed, so the same instance can be shown again.
        closeButton.addActionListener(e -> setVisible(false));
        setContentPane(panel);
        setSize(520, 190);
    }

    public void setText(String text) {
        this.text.setText(text);
    }

    public void setSecondText(String text) {
        secondText.setText(text);
    }

    /**
     * Indeterminate mode shows activity without a known end; setProgressMax and setValue matter
     * only once it is switched off.
     */
    public void setIndeterminate(boolean indeterminate) {
        progressBar.setIndeterminate(indeterminate);
    }

    public void setProgressBarVisible(boolean visible) {
        progressBar.setVisible(visible);
    }

    public void setProgressMax(int max) {
        progressBar.setMaximum(max);
    }

    public void setValue(int value) {
        progressBar.setValue(value);
    }

    public void showCloseButton() {
        closeButton.setVisible(true);
    }
}
