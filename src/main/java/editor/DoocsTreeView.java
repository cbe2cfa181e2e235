/*
 * A tree of control-system addresses: facilities, their devices, locations and properties, each
 * level asked from the control system when it is first opened. The root is the address given
 * (empty: all facilities; in a panel its own address, not merged). The selected node's address is what it hands on (getDnDText). It is a
 * panel element too (element name DoocsTreeView).
 */
package editor;

import JalveZo.DOOCSComponentParameters;
import JalveZo.DOOCSParameterComponent;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import ttf.doocs.clnt.EqAdr;
import ttf.doocs.clnt.EqCall;
import ttf.doocs.clnt.EqData;

public class DoocsTreeView extends JTree implements DOOCSParameterComponent {

    private final DOOCSComponentParameters params = new DOOCSComponentParameters(this, "DoocsTreeView",
            "name", jddd.ParameterTypes.STRING, "",
            "adr", jddd.ParameterTypes.DOOCSADDRESS, "",
            "font", jddd.ParameterTypes.FONT, "Dialog,0,12");

    /** A node whose children are asked for when they are first needed. */
    private static class AddressNode extends DefaultMutableTreeNode {
        /** The address parts from the root down to this node. */
        final String[] parts;
        boolean loaded = false;

        AddressNode(String name, String[] parts) {
            super(name);
            this.parts = parts;
        }

        @Override
        public boolean isLeaf() {
            return parts.length >= 4;
        }

        @Override
        public int getChildCount() {
            if (!loaded) {
                loaded = true;
                EqData names = new EqCall().names(new EqAdr(String.join("/", parts) + (parts.length > 0 ? "/*" : "*")));
                for (int i = 0; names.error() == 0 && i < names.array_length(); i++) {
                    String[] sub = java.util.Arrays.copyOf(parts, parts.length + 1);
                    sub[parts.length] = names.get_string_arg(i).trim();
                    add(new AddressNode(sub[parts.length], sub));
                }
            }
            return super.getChildCount();
        }
    }

    public DoocsTreeView() {
        params.applyAll();
        setRootAddress("");
    }

    @Override
    public DOOCSComponentParameters doocsParameters() {
        return params;
    }

    @Override
    public String toString() {
        return getName();
    }

    /** Shows the tree below the address: "" all facilities, "F" its devices, and so on. */
    public void setRootAddress(String adr) {
        String[] parts = adr == null || adr.trim().length() == 0 ? new String[0] : adr.trim().split("/");
        setModel(new DefaultTreeModel(new AddressNode(parts.length == 0 ? "ENS" : adr.trim(), parts)));
    }

    @Override
    public void setRunMode(boolean bRun) {
        params.runMode = bRun;
        if (bRun) {
            setRootAddress(params.get("adr").replaceAll("/+$", ""));
        }
    }

    @Override
    public void reconnect() {
        setRunMode(isRunMode());
    }

    /** The address of the selected node, or null. */
    @Override
    public String getDnDText() {
        TreePath path = getSelectionPath();
        return path == null ? null : String.join("/", ((AddressNode) path.getLastPathComponent()).parts);
    }
}
