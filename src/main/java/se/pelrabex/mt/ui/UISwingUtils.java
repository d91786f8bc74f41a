package se.pelrabex.mt.ui;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

public final class UISwingUtils {

    private UISwingUtils() {
    }

    /**
     * Lets the user choose a file.
     *
     * @param dialogType JFileChooser.OPEN_DIALOG or JFileChooser.SAVE_DIALOG
     * @param extensions the extensions shown, with their dot (".png"); a file
     * saved without one gets the first
     * @return the chosen file, or null when the user cancelled
     */
    public static File selectFile(Component parent, int dialogType, File directory, String fileName,
            String approveText, String description, String[] extensions) {
        JFileChooser chooser = new JFileChooser(directory);
        chooser.setDialogType(dialogType);
        String[] withoutDot = new String[extensions.length];
        for (int i = 0; i < extensions.length; i++) {
            withoutDot[i] = extensions[i].substring(1);
        }
        chooser.setFileFilter(new FileNameExtensionFilter(description, withoutDot));
        if (!fileName.isEmpty()) {
            chooser.setSelectedFile(new File(fileName));
        }
        if (chooser.showDialog(parent, approveText) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        File file = chooser.getSelectedFile();
        if (dialogType == JFileChooser.SAVE_DIALOG && !chooser.getFileFilter().accept(file)) {
            file = new File(file.getPath() + extensions[0]);
        }
        return file;
    }
}
