/*
 * Drag and drop of addresses as text: a drag carries the component's getDnDText(), a drop of
 * text is handed to its setDnDText.
 */
package JalveZo;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * Offers only copying; a component that is not a DOOCSComponent neither starts a drag nor accepts
 * a drop.
 */
public class StringTransferHandler extends TransferHandler {

    public StringTransferHandler() {
    }

    @Override
    public int getSourceActions(JComponent c) {
        return COPY;
    }

    @Override
    protected Transferable createTransferable(JComponent c) {
        String text = c instanceof DOOCSComponent ? ((DOOCSComponent) c).getDnDText() : null;
        // A null text, as from a text field with no full address, returns null, so no drag starts.
        return text == null ? null : new StringSelection(text);
    }

    @Override
    public boolean canImport(TransferSupport support) {
        return support.getComponent() instanceof DOOCSComponent && support.isDataFlavorSupported(DataFlavor.stringFlavor);
    }

    @Override
    public boolean importData(TransferSupport support) {
        // Checked again so a drop that canImport would refuse is still refused here.
        if (!canImport(support)) {
            return false;
        }
        try {
            ((DOOCSComponent) support.getComponent()).setDnDText((String) support.getTransferable().getTransferData(DataFlavor.stringFlavor));
            return true;
        } catch (UnsupportedFlavorException | IOException e) {
            return false;
        }
    }
}
