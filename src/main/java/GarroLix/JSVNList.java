/*
 * Shows a Subversion repository as a lazily filled Swing tree and lets the user create folders and
 * add, change, delete and move files through SVNKit commit editors. A constructor opens the
 * repository from a URL, and initTree builds the root node and registers the listeners. Each
 * expansion or selection then calls listEntries or reads a file, and hands the result to the
 * owning GarroLix_2 through fileInfo, fileSelected and updateLabels. getSVNPath turns tree
 * paths into repository paths by dropping the root node, so every write method acts on the current
 * selection. Writes first call authenticate, and an authentication or forbidden failure clears the
 * stored password so that the next write prompts again.
 */
package GarroLix;

import JalveZo.ShowException;

import editor.StartParameters;
import editor.dialogs.AuthenticationEditor;
import editor.jddd;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import jdddUtils.mqtt.mqttClient;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.io.diff.SVNDeltaGenerator;

/**
 * JSVNList
 *
 * A repository browser based on SVNKit.
 * The JSVNList class extends the JTree component.
 */
public class JSVNList extends JTree implements
    TreeExpansionListener, TreeSelectionListener, MouseListener,
    DragSourceListener, DropTargetListener, DragGestureListener {

    /**
     * Assigned only by initTree. Methods that call nodeStructureChanged on it need initTree to
     * have run, because the constructors install a separate placeholder model.
     */
    private DefaultTreeModel m_tmTreeModel;  //The tree model
    /**
     * Left null when getRepository can't open the URL. In that case getFileList and fileOpen
     * return null.
     */
    public SVNRepository repository=null;
    /**
     * The owning dialog, which receives file info, selection changes and labels. It stays null
     * with the no-argument constructor.
     */
    private GarroLix_2 browser=null;
    /**
     * Set only by the constructor that takes an explicit repository URL.
     */
    private String repositoryPath = null;
    /**
     * HTML notice shown whenever a commit or read fails with an authentication or forbidden
     * message.
     */
    private static final String AUTH_TEXT = "<html>Authentication exception:<br>"
            + "Please use you standard Examplelab Kerberos username and password.<br>"
            + "In case of problems please contact <font color=\"blue\">helpdesk@examplelab.example</font></html>";
    
   /**
    * JVM-local object flavor, so the dragged TreeNode instance itself travels within this VM and
    * is not serialized.
    */
   static DataFlavor localObjectFlavor;
   static DataFlavor[] supportedFlavors;
   static {
        try {
            // The MIME type comes from DataFlavor's constant for objects that stay inside one JVM.
            String mimeType     = DataFlavor.javaJVMLocalObjectMimeType;
            localObjectFlavor   = new DataFlavor(mimeType);
        } catch (ClassNotFoundException e) {}
        // RJLTransferable offers exactly this one flavor.
        supportedFlavors = new DataFlavor[] {localObjectFlavor};
    } 

   /**
    * Created by the DnD-capable constructors, and used to start a drag from dragGestureRecognized.
    */
   DragSource  dragSource;
   /**
    * Registers this tree as its own drop listener, so drags can only move items within the
    * repository view.
    */
   DropTarget  dropTarget;
	/**
	 * Node under the pointer during a drag. dragOver sets it, the renderer outlines it, and
	 * dragDropEnd clears it.
	 */
	TreeNode dropTargetNode = null;
	/**
	 * Node picked up in dragGestureRecognized and cleared when the drag ends.
	 */
	TreeNode draggedNode = null;
	/**
	 * Repository path of the dragged node, as computed by getSVNPath. drop reads it to choose the
	 * source of fileMove.
	 */
	String from = null;
	/**
	 * Read by fileMove's notification threads to decide whether the moved path gets a trailing
	 * slash.
	 */
	private boolean draggedFileIsLeaf = true;
    /**
     * Last log message confirmed in getLogMessage, used to prefill the next prompt.
     */
    private String oldLogMessage;
    
    /**
     * Opens the repository from the start parameters only. There is no renderer, drag support or
     * selection mode, and browser stays null.
     */
    public JSVNList() {
		StartParameters startParams = StartParameters.getInstance();
		getRepository(startParams.getSvnRepository());
    }

	/**
	 * Main constructor: opens the repository from the start parameters and wires up drag and drop.
	 */
	public JSVNList(GarroLix_2 jsvn) {

		this.browser=jsvn;
        // Single selection, because every write operation acts on the one path returned by
        // getSelectionPath.
        getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

		StartParameters startParams = StartParameters.getInstance();
		getRepository(startParams.getSvnRepository());
        // Override the default cell renderer. -- begin drag/drop
        setCellRenderer(new DnDTreeCellRenderer());
        // Placeholder model until initTree installs the real one with its "svn" root.
        setModel(new DefaultTreeModel(new DefaultMutableTreeNode("default")));
        dragSource = new DragSource();
        // A move gesture on this tree calls back dragGestureRecognized with this object as the
        // listener.
        dragSource.createDefaultDragGestureRecognizer(this,DnDConstants.ACTION_MOVE,this);
        dropTarget = new DropTarget(this,this);
        // -- end drag/drop
	}

    /**
     * Same setup as the browser-only constructor, but takes the repository URL as an argument
     * instead of from the start parameters.
     */
    public JSVNList(GarroLix_2 jsvn, String path) {

        this.browser=jsvn;
        repositoryPath = path;
        this.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

        getRepository(repositoryPath);
        // Override the default cell renderer. -- begin drag/drop
        setCellRenderer(new DnDTreeCellRenderer());
        setModel(new DefaultTreeModel(new DefaultMutableTreeNode("default")));
        dragSource = new DragSource();
        dragSource.createDefaultDragGestureRecognizer(this,DnDConstants.ACTION_MOVE,this);
        dropTarget = new DropTarget(this,this);
        // -- end drag/drop
    }

    /**
     * Opens the repository at the given URL and leaves it in the field, or sets the field to null
     * on an SVNException. A null path prints nothing.
     */
    private void getRepository(String repositoryPath){
		// Registers the http/https (DAV) protocol with SVNKit; create can't parse such URLs
		// without it.
		DAVRepositoryFactory.setup();
		try {
			repository = SVNRepositoryFactory.create(SVNURL.parseURIEncoded(repositoryPath));
			// Forces a round trip to the server, so an unreachable or wrong URL fails here instead
			// of on the first listing.
			repository.getRepositoryRoot(true);
		} catch (SVNException svne) {
            if(repositoryPath!=null) {
                System.err.println("SVNException in JSVNList.getRepository: " + svne);
                System.out.println("Repos=" + repositoryPath);
            }
			repository = null;
		}
    }
    
    /** Opens a new session in place of the current one, which is closed; it stays when none opens. */
    private void reopen() {
        SVNRepository old = repository;
        getRepository(old.getLocation().toString());
        old.closeSession();
        if (repository == null) {
            repository = old;
        }
    }

    /**
     * Installs credentials on repository before a commit. The name and password come from
     * StartParameters, and AuthenticationEditor prompts when either one is missing, for example
     * when a failed commit has cleared the password but kept the name. A password of "CANCEL" in
     * any case means the dialog was cancelled and returns false without storing anything.
     * Otherwise the entered values are stored back for later calls, and the method returns true.
     */
    private boolean authenticate() {
    	boolean OK = true;
		StartParameters startParams = StartParameters.getInstance();
		String name = startParams.getSvnName();
		String password = startParams.getSvnPassword();
		if (name==null || password==null) {
			AuthenticationEditor aeditor = new AuthenticationEditor(name,password,"SVN Authentication");
			String[] tmp = aeditor.showDialog(browser);
			name = tmp[0];
			password = tmp[1];
			if (password.equalsIgnoreCase("CANCEL")) return !OK;
			startParams.setSvnName(name);
			startParams.setSvnPassword(password);
		}
		ISVNAuthenticationManager authManager = BasicAuthenticationManager.newInstance(name, password.toCharArray());
		repository.setAuthenticationManager(authManager);
		return(OK);
    }

	/**
	 * Root "svn" stands for the repository root; getSVNPath skips it, so it adds nothing to any
	 * path.
	 */
	public void initTree() {
		String rootName = "svn";
		DefaultMutableTreeNode root = new DefaultMutableTreeNode(rootName);
		m_tmTreeModel = new DefaultTreeModel(root);
		this.setModel(m_tmTreeModel);
		// With asksAllowsChildren, an empty directory still shows as a folder, and file nodes
		// (allowsChildren false) show as leaves.
		m_tmTreeModel.setAsksAllowsChildren(true);
		listEntries("",root);
		// The root is expanded before the expansion listener is added, so treeExpanded does not
		// run for this first expansion.
		this.expandRow(0);
		this.addTreeExpansionListener(this);
		this.addTreeSelectionListener(this);
		this.addMouseListener(this);
	}

	/**
	 * Returns the names of the immediate subdirectories of path at HEAD (-1), each with a trailing
	 * slash, e.g. "panels/". Files are skipped. An SVN failure is reported and gives an empty or
	 * partial list, and a null repository also ends in an empty list.
	 */
	public ArrayList getDirectories(String path) {
		ArrayList<String> directories = new ArrayList<>();
		try {
			Collection entries = repository.getDir(path, -1, null, (Collection) null);
			for (Iterator iterator = entries.iterator(); iterator.hasNext();) {
				SVNDirEntry entry = (SVNDirEntry) iterator.next();
				if (entry.getKind()==SVNNodeKind.DIR) {
					directories.add(entry.getName()+"/");
				}
			}
		} catch (SVNException svne) {
			ShowException.show(null, "JSVNList.getDirectories(String path)",svne.getMessage());
		} catch (java.lang.NullPointerException e) { }
		return directories;
	}
	
	/**
	 * Rebuilds the children of root from the HEAD listing of path: directories first, then files,
	 * each group sorted case-insensitively. Files are filtered by browser.selectedFileType. Each
	 * new node goes in front of the first existing child that compares greater, so with children
	 * [Beta, delta] an entry "alpha" lands at index 0 and "gamma" at index 1.
	 */
	private void listEntries(String path, DefaultMutableTreeNode root) {
		try {
			Collection entries = repository.getDir(path, -1, null, (Collection) null);
			// Children are cleared only after getDir succeeds, so a failed listing leaves the old
			// children in place.
			root.removeAllChildren();
			int directoryCounter = 0;
			for (Iterator iterator = entries.iterator(); iterator.hasNext();) {
				SVNDirEntry entry = (SVNDirEntry) iterator.next();
				// Node labels are the bare entry names; getSVNPath rebuilds full paths from them.
				DefaultMutableTreeNode element=new DefaultMutableTreeNode(entry.getName());
				if (entry.getKind()==SVNNodeKind.DIR) {
					boolean inserted = false;
					for(int i=0;i<root.getChildCount();i++) {
						DefaultMutableTreeNode node = (DefaultMutableTreeNode)root.getChildAt(i);
						String nt = node.getUserObject().toString();
						if(nt.compareToIgnoreCase(entry.getName())>0) {
							root.insert(element,i);
							inserted=true;
							break;
						}
					}
					if(inserted==false) {
						root.add(element);
					}
					// Counts the directories, so the file pass below starts comparing only after
					// them and files always stay behind folders.
					directoryCounter++;
				}
			}
			// Second pass over the same collection adds the files.
			for (Iterator iterator = entries.iterator(); iterator.hasNext();) {
				SVNDirEntry entry = (SVNDirEntry) iterator.next();
				DefaultMutableTreeNode element=new DefaultMutableTreeNode(entry.getName());
				if (entry.getKind()==SVNNodeKind.FILE) {
					// allowsChildren false marks a node as a file for the rest of the class:
					// fileSave, newDir, drop and valueChanged all test it.
					element.setAllowsChildren(false);
					// Show only files that match the selected file type
					if(browser.selectedFileType.equalsIgnoreCase("All Files (*.*)")
							|| (browser.selectedFileType.equalsIgnoreCase("xml Files") && entry.getName().endsWith(".xml"))
							|| (browser.selectedFileType.equalsIgnoreCase("Images") && (entry.getName().endsWith(".gif") || entry.getName().endsWith(".jpg") || entry.getName().endsWith(".JPG") || entry.getName().endsWith("jpeg") || entry.getName().endsWith("png") || entry.getName().endsWith("bmp")))
						) {
						// The extension tests above are case-sensitive, except that both "jpg" and
						// "JPG" are listed.
						boolean inserted = false;
						for(int i=directoryCounter;i<root.getChildCount();i++) {
							DefaultMutableTreeNode node = (DefaultMutableTreeNode)root.getChildAt(i);
							String nt = node.getUserObject().toString();
							if(nt.compareToIgnoreCase(entry.getName())>0) {
								root.insert(element,i);
								inserted=true;
								break;
							}
						}
						if(inserted==false) {
							// A file that sorts last is appended only when the parent node accepts
							// children.
							if(root.getAllowsChildren()) {
								root.add(element);
							}
						}
					}
				}
			}
		} catch (SVNException svne) {
			ShowException.show(null, "JSVNList.listEntries()",svne.getMessage());
		}
	}

		/**
		 * Expects a path with a five-character prefix such as "/svn/", which it strips before
		 * listing: "/svn/templates" lists "templates". Returns the raw SVNDirEntry collection at
		 * HEAD, or null when there is no repository or the listing fails. A missing templates
		 * folder gets its own hint message.
		 */
		public Collection getFileList(String path) {
    	if (repository==null) {
    		return null;
    	}
		try {
			Collection entries = repository.getDir(path.substring(5), -1, null, (Collection) null);
			return entries;
		} catch (SVNException ex) {
			if (path.equalsIgnoreCase("/svn/templates")) {
				ShowException.show(null, "JSVNList.getFileList(String path)","Please create a \"templates\" folder with panel templates in your SVN repository if you want to use this dialog.");
			} else {
				ShowException.show(null, "JSVNList.getFileList(String path)",ex.getMessage());
			}
		}
		return null;
	}

    /**
     * Creates a folder under the selected folder in one commit. The folder name is prompted for,
     * and its spaces are removed. If a file or nothing is selected, it returns before any prompt.
     */
    public void newDir() {
        TreePath selPath=this.getSelectionPath();
        if(selPath==null) return;
        if(!((DefaultMutableTreeNode)selPath.getLastPathComponent()).getAllowsChildren()) {
        	return;
        }
	// Credentials are settled before the name prompt, so a cancelled login never asks for a name.
	if(authenticate() == false) return;
        String path = getSVNPath(selPath);
        String folderName = JOptionPane.showInputDialog(browser, "Folder Name:");
        if(folderName==null || folderName.length()<=0) return;
        folderName = folderName.replaceAll(" ","");
        try {
            // Opens the commit with a fixed log message; no log-message prompt is shown for
            // folders.
            ISVNEditor editor = repository.getCommitEditor("directory added",null);
            editor.openRoot(-1);
            // Opens one directory level per tree component below the root, so selection svn/a/b
            // opens "a" then "b" before addDir("a/b/name").
            for (int i=1;i<selPath.getPathCount();i++){
            		editor.openDir(selPath.getPathComponent(i).toString(), -1);
            }
            editor.addDir(path + "/" + folderName, null, -1);
            // Closes the new directory, then each opened level, then the root. The closes must
            // match the opens, or closeEdit rejects the edit.
            editor.closeDir();
            for (int i=1;i<selPath.getPathCount();i++){
            		editor.closeDir();
            }
            editor.closeDir();
            SVNCommitInfo info=editor.closeEdit();
            System.out.println("The directory was added: "+info);
            DefaultMutableTreeNode node=(DefaultMutableTreeNode) selPath.getLastPathComponent();
            // Relists the selected node so the new folder appears, then tells the model its
            // structure changed and keeps it expanded.
            listEntries(path, node);
            m_tmTreeModel.nodeStructureChanged(node);
            expandPath(selPath);
        } catch (SVNException svne) {
            reopen(); // a failed commit leaves the repository locked
            // On an authentication or forbidden error, shows AUTH_TEXT and clears the stored
            // password so the next authenticate call prompts again.
            if(svne.getMessage().contains("Authentication") || svne.getMessage().contains("Forbidden")) {
				JOptionPane.showMessageDialog(browser, AUTH_TEXT);
				StartParameters startParams = StartParameters.getInstance();
				startParams.setSvnPassword(null);
            } else ShowException.show(null, "JSVNList.newDir()",svne.getMessage());
        }
    }

    /**
     * Saves contents under the name that browser.getFileName derives from them, into the selected
     * folder or the folder of the selected file. A name not yet in the repository is added in a
     * new commit; an existing file is handed to fileSaveTo; a directory of that name is refused.
     * Returns true after a successful commit on the add or change branch and false on every refusal,
     * cancel or error.
     */
    public boolean fileSave(byte[] contents) {
    	boolean OK = true;
        TreePath selPath=this.getSelectionPath();
        String fileName=null;
        fileName=browser.getFileName(contents);
        if((selPath==null || fileName==null)) {
        	String em = "Please select correct file path first.";
            JOptionPane.showMessageDialog(browser, em);
            return !OK;
            }
        String path;
        if(((DefaultMutableTreeNode)selPath.getLastPathComponent()).getAllowsChildren()) {
                path = getSVNPath(selPath);
        } else {
            // With a file selected, the save goes next to it, and the selection moves to the
            // parent so later relisting and expansion target the folder.
            selPath=selPath.getParentPath();
            path = getSVNPath(selPath);
            this.setSelectionPath(selPath);
        }
        
        // Names of four characters or fewer are rejected, as are names with "?": "a.xm" is
        // refused, "p.xml" is accepted.
        if(fileName.length()<=4 || fileName.contains("?")) {
        	String em = "Please enter correct file name.";
            JOptionPane.showMessageDialog(browser, em);
            return !OK;
        }

        try {
        	String filePath = path + "/" + fileName; 
            // The node kind at HEAD chooses the branch: NONE adds the file, FILE changes it, DIR
            // or UNKNOWN refuses.
            SVNNodeKind nodeKind = repository.checkPath(filePath,-1); 
            // A cancelled login or a cancelled log-message dialog returns false without
            // committing.
            if(nodeKind == SVNNodeKind.NONE && authenticate() == true) {
            	String logMessage = getLogMessage();
	            if (logMessage != null) {
	            	ISVNEditor editor = repository.getCommitEditor(logMessage,null); 
	                editor.openRoot(-1);
	                for (int i=1;i<selPath.getPathCount();i++){
	                        editor.openDir(selPath.getPathComponent(i).toString(), -1);
	                }
	                editor.addFile(filePath, null, -1);
	                // The null base checksum marks the delta as applying to an empty file.
	                editor.applyTextDelta(filePath, null);
	                SVNDeltaGenerator deltaGenerator = new SVNDeltaGenerator ();
	                // With no base stream, sendDelta sends the whole contents as new text and
	                // returns its MD5, which closeFile passes to the server to check.
	                String checksum = deltaGenerator.sendDelta(filePath, new ByteArrayInputStream(contents), editor, true);
	                editor.closeFile(filePath,checksum);
	                for (int i=1;i<selPath.getPathCount();i++){
	                        editor.closeDir();
	                }
	                editor.closeDir();
	                SVNCommitInfo info = editor.closeEdit();
	                System.out.println(fileName+" file was added: "+info);
	                DefaultMutableTreeNode node=(DefaultMutableTreeNode) selPath.getLastPathComponent();
	                listEntries(path, node);
	                m_tmTreeModel.nodeStructureChanged(node);
	                expandPath(selPath);
	                
                    SVNDirEntry entry = repository.info(filePath, -1);
                    // browser.fileInfo records the "/svn/"-prefixed path of the saved file for the
                    // caller.
                    browser.fileInfo = new JSVNFileInfo("/svn/"+filePath,
                    		entry.getAuthor(),
                    		entry.getDate(),
                    		entry.getSize(),
                    		entry.getRevision(),
                    		null, null);
	                // When jddd's site flag is set, an Add notification goes out on a daemon
	                // thread, so a slow broker neither blocks the UI nor keeps the JVM alive.
	                if (jddd.isAtDesy ) {
		                Runnable runnable = ()-> mqttClient.getInstance().sendUpdateNotification( mqttClient.updateType.Add, "/svn/"+filePath );
		                Thread t = new Thread( runnable, "Send update notification: Add file to SVN" );
		                t.setDaemon( true );
		                t.start();
	                }
	                return OK;
		  } else return !OK;
            }else
            if(nodeKind == SVNNodeKind.DIR || nodeKind == SVNNodeKind.UNKNOWN) {
                JOptionPane.showMessageDialog(browser, "Can't save to a directory.");
            }
            if(nodeKind == SVNNodeKind.FILE) {
            	// An existing file is decoded as UTF-8 and committed as a change by fileSaveTo;
            	// true is returned only when that call reports a saved file.
            	return this.fileSaveTo(new String(contents, StandardCharsets.UTF_8), filePath, null) != null ? OK : !OK;
            }
        } catch (Exception svne) {
            reopen(); // a failed commit leaves the repository locked
            if(svne.getMessage().contains("Authentication") || svne.getMessage().contains("Forbidden")) {
				JOptionPane.showMessageDialog(browser, AUTH_TEXT);
				StartParameters startParams = StartParameters.getInstance();
				startParams.setSvnPassword(null);
            } else ShowException.show(null, "JSVNList.fileSave()",svne.getMessage());
        }
       	return !OK;
    }
    
    /**
     * Commits new contents for a file that already exists and returns fresh info for it, or null
     * after any cancel or failure. versionDate is the date string of the version being edited:
     * when it differs from HEAD's date, the user must confirm, and a null versionDate skips this
     * check. The current HEAD contents, read through fileOpen, serve as the delta base, so only
     * the difference is sent.
     */
    public JSVNFileInfo fileSaveTo(String xmlstr, String filePath, String versionDate ) {
        if(xmlstr!=null && filePath!=null) {
            try {
                SVNDirEntry entry = repository.info(filePath, -1);
                // The comparison uses Date.toString of the HEAD entry, so callers must pass the
                // date in that same text form.
                if(versionDate!=null && entry!=null && !entry.getDate().toString().equalsIgnoreCase(versionDate)) {
                    int option = JOptionPane.showConfirmDialog(browser,"<html>Edited version is older than version in SVN.<br>Do you really want to save?</html>",
                        "Please Confirm", JOptionPane.YES_NO_OPTION);
                    if(option!=JOptionPane.YES_OPTION) return null;
                }
            } catch (Exception svne) {
                ShowException.show(null, "JSVNList.fileSaveTo()",svne.getMessage());
            }
            // The text is encoded as UTF-8, the charset fileSave decodes it with.
            byte[] contents = xmlstr.getBytes(StandardCharsets.UTF_8);
            String path = "";
            String fileName = filePath;
            // Splits the path at the last slash: "a/b/c.xml" gives path "a/b" and fileName
            // "c.xml". Without a slash, path stays "".
            if(filePath.contains("/")) {
                path = filePath.substring(0,filePath.lastIndexOf('/'));
                fileName=filePath.substring(filePath.lastIndexOf('/')+1);
            }
	    	if(authenticate() == false) return null;
            String logMessage = getLogMessage();
            if (logMessage == null) return null;
            JSVNFileInfo fInfo = fileOpen(filePath, -1);
            // There is no commit without a base; a file that can't be read returns null.
            if(fInfo==null || fInfo.buf==null) return null;
            try (ByteArrayInputStream oldData = new ByteArrayInputStream(fInfo.buf) ) { 
            	ISVNEditor editor = repository.getCommitEditor(logMessage, null);
                editor.openRoot(-1);
                // The whole parent path is opened as one directory, which is why exactly two
                // closeDir calls follow.
                editor.openDir(path, -1);
                editor.openFile(filePath, -1);
                editor.applyTextDelta(filePath, null);
                SVNDeltaGenerator deltaGenerator = new SVNDeltaGenerator ();
                // Delta from the old contents (offset 0) to the new text; the returned checksum is
                // for the new text.
                String checksum = deltaGenerator.sendDelta(filePath, oldData, 0,	new ByteArrayInputStream(contents), editor, true);
                editor.closeFile(filePath,checksum);
                editor.closeDir();
                editor.closeDir();
                SVNCommitInfo info = editor.closeEdit();
                System.out.println(fileName+" file contents changed: "+info);
            
                // Reads HEAD info again so the returned JSVNFileInfo carries the new revision,
                // author and date.
                SVNDirEntry entry = repository.info(filePath, -1);
                fInfo = new JSVNFileInfo("/svn/"+filePath,
                		entry.getAuthor(),
                		entry.getDate(),
                		entry.getSize(),
                		entry.getRevision(),
                		null, null);
                browser.fileInfo = fInfo;
                if (jddd.isAtDesy ) {
                	// The lambda needs an effectively final copy of filePath.
                	final String fpath = filePath;
	                Runnable runnable = ()-> mqttClient.getInstance().sendUpdateNotification( mqttClient.updateType.Change, "/svn/"+fpath );
	                Thread t = new Thread( runnable, "Send update notification: Changed file in SVN" );
	                t.setDaemon( true );
	                t.start();
                }
                return fInfo;
            } catch (SVNException | IOException svne ) {
                reopen(); // a failed commit leaves the repository locked
                if(svne.getMessage().contains("Authentication") || svne.getMessage().contains("Forbidden")) {
            		JOptionPane.showMessageDialog(browser, AUTH_TEXT);
    				StartParameters startParams = StartParameters.getInstance();
    				startParams.setSvnPassword(null);
                } else ShowException.show(null, "JSVNList.fileSaveTo()",svne.getMessage());
                return null;
            }
        }
        return null;
    }

	/**
	 * Shows a modal OK/Cancel dialog with a text area prefilled with the last message. Returns the
	 * text on OK, which may be empty, and null on cancel or close. Only a confirmed message is
	 * remembered for next time.
	 */
	private String getLogMessage() {
		String logMessage = null;
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        JLabel label = new JLabel("Log Message:");
        JTextArea textArea = new JTextArea();
        // Focus is requested once the text area is in a showing window. invokeLater defers the
        // request until the dialog is up, because an earlier request is ignored.
        textArea.addAncestorListener(new AncestorListener() {
        	@Override
        	public void ancestorAdded( AncestorEvent event ) {
        		SwingUtilities.invokeLater( ( ) -> {
        			JComponent component = event.getComponent( );
        			component.requestFocusInWindow( );
        		} );
        	}

        	@Override
        	public void ancestorRemoved( AncestorEvent event ) {}

        	@Override
        	public void ancestorMoved( AncestorEvent event ) {}
        } );
        textArea.setText(oldLogMessage);
        // The old message is selected, so typing replaces it while OK keeps it.
        textArea.selectAll();
        JScrollPane sp = new JScrollPane(textArea);
        sp.setPreferredSize(new Dimension(300,100));
        panel.add(label,BorderLayout.NORTH);
        panel.add(sp,BorderLayout.CENTER);
        int ok = JOptionPane.showConfirmDialog(browser, panel, "Save File",
     		   JOptionPane.OK_CANCEL_OPTION);
        if(ok==JOptionPane.OK_OPTION) {
        	logMessage = textArea.getText();
        	oldLogMessage = logMessage;
        }
		return logMessage;
	}
        
    /**
     * Reads a file at the given revision (-1 for HEAD) into memory and wraps it in JSVNFileInfo
     * with a "/svn/" prefix and no log. Content that starts with "link " names another file in the
     * same folder, which is read once at HEAD: "panels/a.xml" holding "link b.xml" gives
     * "panels/b.xml". Failures are swallowed, so the result is null or the info from the first
     * read.
     */
    public JSVNFileInfo fileOpen(String filePath, long revision) {
    	if (repository==null) return null;
        long starttime = System.currentTimeMillis();
        
        JSVNFileInfo fInfo = null;
        SVNProperties fileProperties = new SVNProperties();
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
        	
			repository.getFile(filePath, revision, fileProperties, baos);
            SVNDirEntry entry = repository.info(filePath, revision);
            
	        byte[] buf = baos.toByteArray();
            fInfo=new JSVNFileInfo("/svn/"+filePath,
            	entry.getAuthor(),
            	entry.getDate(),
            	entry.getSize(),
            	entry.getRevision(),
            	buf, null);
            
            if (new String(fInfo.buf, StandardCharsets.UTF_8).startsWith("link ")) {
            	String link = new String(fInfo.buf, StandardCharsets.UTF_8).substring(5);
            	filePath = filePath.substring(0, filePath.lastIndexOf('/')+1) + link;
                fileProperties = new SVNProperties();
                // The stream is reused for the link target, so it is emptied first; otherwise the
                // target bytes would follow the link text.
                baos.reset();
    			repository.getFile(filePath, -1, fileProperties, baos);
                entry = repository.info(filePath, -1);
		        buf = baos.toByteArray();
                fInfo=new JSVNFileInfo("/svn/"+filePath,
                	entry.getAuthor(),
                	entry.getDate(),
                	entry.getSize(),
                	entry.getRevision(),
                	buf, null);
            }
        } catch (SVNException | IOException e) {
        }
        
        long timeToOpenFile = System.currentTimeMillis()-starttime;
        // Reads taking over 500 ms are logged with their path and duration.
        if( timeToOpenFile>500 ) {
        	System.out.println("WARNING: Time to read "+filePath+" from SVN respository takes "+timeToOpenFile+" ms.");
        }
        
        return fInfo;
    }

    /**
     * Deletes the selected file or folder in one commit after a confirmation, then relists the
     * parent node. The repository path comes from getSVNPath, e.g. selection svn/a/x.xml deletes
     * "a/x.xml", and the parent relisted is "a".
     */
    public void fileDelete() {
        TreePath selPath=this.getSelectionPath();
        String em=null;
        if(selPath!=null) {
            int option = JOptionPane.showConfirmDialog(browser,"Do you really want to delete " + getSVNPath(selPath) + "?",
                "Please Confirm", JOptionPane.YES_NO_OPTION);
            if(option!=JOptionPane.YES_OPTION) return;
            if(authenticate() == false) return;
            try {
                String filePath = getSVNPath(selPath);
                String path = "";
                String fileName = filePath;
                if(filePath.contains("/")) {
                	path = filePath.substring(0,filePath.lastIndexOf('/'));
                	fileName=filePath.substring(filePath.lastIndexOf('/')+1);
                }
                ISVNEditor editor = repository.getCommitEditor("file removed",null);
                editor.openRoot(-1);
                // deleteEntry takes the full path from the root, so no intermediate directories
                // are opened.
                editor.deleteEntry(filePath,-1);
                if(filePath.contains("/")) {
                	editor.closeDir();
                }
                SVNCommitInfo info = editor.closeEdit();
                System.out.println(fileName+" file was removed: "+info);
                if (jddd.isAtDesy ) {
                	Runnable runnable = ()-> {
                		// Folders are announced with a trailing slash and files without one,
                		// judged by whether the selected node is a file.
                		if (!((TreeNode)selPath.getLastPathComponent()).getAllowsChildren()) {
                			mqttClient.getInstance().sendUpdateNotification( mqttClient.updateType.Delete, "/svn/"+filePath );
                		} else {
                			mqttClient.getInstance().sendUpdateNotification( mqttClient.updateType.Delete, "/svn/"+filePath+"/" );
                		}
                };
	                Thread t = new Thread( runnable, "Send update notification: Delete file from SVN" );
	                t.setDaemon( true );
	                t.start();
                }
                // Relists the parent of the deleted node so that node disappears from the tree.
                DefaultMutableTreeNode node=(DefaultMutableTreeNode) selPath.getParentPath().getLastPathComponent();
                listEntries(path, node);
                m_tmTreeModel.nodeStructureChanged(node);
            } catch (SVNException svne) {
                reopen(); // a failed commit leaves the repository locked
                if(svne.getMessage().contains("Authentication") || svne.getMessage().contains("Forbidden")) {
            		JOptionPane.showMessageDialog(browser, AUTH_TEXT);
    				StartParameters startParams = StartParameters.getInstance();
    				startParams.setSvnPassword(null);
                } else ShowException.show(null, "JSVNList.fileDelete()",svne.getMessage());
            }
        } else {
            em = "No file selected.";
            JOptionPane.showMessageDialog(browser, em);
        }
    }

    /**
     * Collapses and re-expands the root. The root has children, so treeExpanded does not relist
     * it, but it does select the root.
     */
    public void goHome() {
        this.collapseRow(0);
        this.expandRow(0);
    }

    public void reloadTree() {
    }

    /**
     * Joins the node names below the root with "/", with no leading or trailing slash: [svn, a,
     * b.xml] gives "a/b.xml". The root alone or a null path gives "".
     */
    private String getSVNPath(TreePath treePath) {
        String path="";
        if(treePath!=null) {
            for (int i=1;i<treePath.getPathCount();i++){
                path+=treePath.getPathComponent(i);
                if(i+1<treePath.getPathCount()) {
                    path+="/";
                }
            }
        }
        return path;
    }

    /**
     * Walks from the root along slash-separated segments, matching child names case-insensitively.
     * Each matched folder is relisted and expanded, and the last segment is selected, which fires
     * valueChanged. "a/b/c.xml" lists "a/" and "a/b/" on the way, then selects "a/b/c.xml". A
     * segment with no match is skipped, and later segments are matched against the last node
     * found.
     */
    public void openPath(String path) {
        String fullPath="";
        TreePath root = this.getPathForRow(0);
        DefaultMutableTreeNode node=(DefaultMutableTreeNode)root.getLastPathComponent();
        // navigate through the sub direcories
        while(path.contains("/")) {
            for(int i=0;i<node.getChildCount();i++) {
                // check for matching folder
            	if(node.getChildAt(i).toString().equalsIgnoreCase(path.substring(0,path.indexOf('/')))) {
                    fullPath+=path.substring(0,path.indexOf('/')+1);
                    node=(DefaultMutableTreeNode) node.getChildAt(i);
                    listEntries(fullPath,node);
                    m_tmTreeModel.nodeStructureChanged(node);
                    TreeNode[] nodes=m_tmTreeModel.getPathToRoot(node);
                    this.expandPath(new TreePath(nodes));
                }
            }
            // Drops the segment just handled, whether or not it matched, so the loop always ends.
            path=path.substring(path.indexOf('/')+1);
        }
        for(int i=0;i<node.getChildCount();i++) {
        	if(node.getChildAt(i).toString().equalsIgnoreCase(path)) {
                fullPath+=path;
                node=(DefaultMutableTreeNode) node.getChildAt(i);
                listEntries(fullPath,node);
                m_tmTreeModel.nodeStructureChanged(node);
                TreeNode[] nodes=m_tmTreeModel.getPathToRoot(node);
                //select and expand given path
                this.expandPath(new TreePath(nodes));
                this.setSelectionPath(new TreePath(nodes));
            }
        }
    }
    
    /**
     * Moves from into the folder to in one commit, as a delete plus an add-with-history. The
     * destination keeps the last segment of from: ("a/x.xml", "b") gives "b/x.xml", and ("x.xml",
     * "b") also gives "b/x.xml". The user confirms first, and then credentials are settled.
     */
    private void fileMove(String from, String to) {
    	if(from==null || to==null) return;
    	String destination;
    	if(from.contains("/")) {
    		destination = to+from.substring(from.lastIndexOf('/'));
    	} else {
    		destination = to+"/"+from;
    	}
        int option = JOptionPane.showConfirmDialog(browser,
        	"Do you really want to move file from: "+from+" to: "+to+"?",
            "Please Confirm", JOptionPane.YES_NO_OPTION);
        if(option!=JOptionPane.YES_OPTION) return;
        if(authenticate() == false) return;
        try {
            Collection logEntries = null;
            // The log from revision 0 to HEAD comes back in ascending order, so its last entry is
            // the newest revision that touched from; that revision is the copy source.
            logEntries = repository.log(new String[] { from }, null, 0, -1, true, true );
            Object[] leArray = logEntries.toArray();
            String logMessage = "Move file from "+from+" to "+destination;
            long sRev= ((SVNLogEntry)leArray[leArray.length-1]).getRevision();
            long headRev=repository.getLatestRevision();
            ISVNEditor editor = repository.getCommitEditor(logMessage,null); 
            // Root and delete are based on the latest revision, so the commit fails if from
            // changed after that revision.
            editor.openRoot(headRev);
            editor.deleteEntry(from, headRev);
            editor.openDir(to, -1);
            editor.addFile(destination, from,sRev);
            // No text delta was sent, so closeFile needs no checksum.
            editor.closeFile(destination,null);
            // Closes the target folder and then the root, matching openDir and openRoot.
            editor.closeDir();
            editor.closeDir();
            SVNCommitInfo info = editor.closeEdit();
            System.out.println(from + " moved to " + to + ": "+info);
            if (jddd.isAtDesy ) {
            	final String fpath = from;
		        Runnable runnable = ()-> {
		        	if (draggedFileIsLeaf) {
		        		mqttClient.getInstance().sendUpdateNotification( mqttClient.updateType.Delete, "/svn/"+fpath );
		        	} else {
		        		mqttClient.getInstance().sendUpdateNotification( mqttClient.updateType.Delete, "/svn/"+fpath+"/" );
		        	}
		        };
		                Thread t = new Thread( runnable, "Send update notification: Delete file from SVN" );
		                t.setDaemon( true );
		                t.start();
            }
            
            if (jddd.isAtDesy ) {
        		final String fpath2 = destination;
		        Runnable runnable2 = ()-> {
		        	try {
						// The Add notification waits 500 ms, so it follows the Delete notification
						// sent by the other thread.
						Thread.sleep(500);
			        	if (draggedFileIsLeaf) {
			        		mqttClient.getInstance().sendUpdateNotification( mqttClient.updateType.Add, "/svn/"+fpath2 );
			        	} else {
			        		mqttClient.getInstance().sendUpdateNotification( mqttClient.updateType.Add, "/svn/"+fpath2+"/" );
			        	}
					} catch (InterruptedException e) {}
		        };
		        Thread t2 = new Thread( runnable2, "Send update notification: Add file to SVN" );
		        t2.setDaemon( true );
		        t2.start();
            }
            
            return;
        }
        catch (SVNException svne) {
            reopen(); // a failed commit leaves the repository locked
            if(svne.getMessage().contains("Authentication") || svne.getMessage().contains("Forbidden")) {
        		JOptionPane.showMessageDialog(browser, AUTH_TEXT);
				StartParameters startParams = StartParameters.getInstance();
				startParams.setSvnPassword(null);
            } else ShowException.show(null, "JSVNList.fileMove()",svne.getMessage());
        }
    }

    /**
     * For a selected file, reads its contents, HEAD info and full log and passes them to
     * browser.fileSelected. A "link " file is followed once to its target in the same folder. For
     * a folder or an empty selection, it clears the file and shows the folder path in the labels.
     * isSelectionEmpty is checked because e.getPath() can be a path that was just deselected.
     */
    @Override
    public void valueChanged(TreeSelectionEvent e) {
        String path=getSVNPath(e.getPath());
        if(!isSelectionEmpty() && ((DefaultMutableTreeNode)e.getPath().getLastPathComponent()).getAllowsChildren()==false) {
	    	SVNProperties fileProperties = new SVNProperties();
            	try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
	 		repository.getFile(path, -1, fileProperties, baos);
	 		SVNDirEntry entry = repository.info(path, -1);
	 		// The first log call does not stop at copies (strictNode false); the link target's log
	 		// below does (true).
	 		Collection logEntries = repository.log(new String[] {path}, null, 0, -1, true, false);
		        byte[] buf = baos.toByteArray();
	            JSVNFileInfo fInfo = new JSVNFileInfo("/svn/"+path,
	            	entry.getAuthor(),
	            	entry.getDate(),
	            	entry.getSize(),
	            	entry.getRevision(),
	            	buf, logEntries);
	            
	            if (new String(fInfo.buf, StandardCharsets.UTF_8).startsWith("link ")) {
	            	String link = new String(fInfo.buf, StandardCharsets.UTF_8).substring(5);
	            	path = path.substring(0, path.lastIndexOf('/')+1) + link;
	    	 		fileProperties = new SVNProperties();
	    	 		baos.reset();
	    	 		repository.getFile(path, -1, fileProperties, baos);
	    	 		entry = repository.info(path, -1);
	    	 		logEntries = repository.log(new String[] {path}, null, 0, -1, true, true);
	    		    buf = baos.toByteArray();
	    	        fInfo = new JSVNFileInfo("/svn/"+path,
		                	entry.getAuthor(),
		                	entry.getDate(),
		                	entry.getSize(),
		                	entry.getRevision(),
		                	buf, logEntries);
	            }
	            
	 		browser.fileSelected(fInfo);
			} catch (SVNException | IOException svne) {
				ShowException.show(null, "JSVNList.valueChanged()",svne.getMessage());
			}
        } else {
            browser.fileSelected(null);
            browser.updateLabels(path);
        }
    }

    /**
     * Lists a folder only when its node has no children yet, so folders that are already filled
     * keep their cached children. Expanding also selects the folder, which fires valueChanged, and
     * the model is always told to redraw the node.
     */
    @Override
    public void treeExpanded(TreeExpansionEvent e) {
       DefaultMutableTreeNode node=(DefaultMutableTreeNode) e.getPath().getLastPathComponent(); 
       String path=getSVNPath(e.getPath());
       if(node.isLeaf()) {
          listEntries(path, node);
       }
       this.setSelectionPath(e.getPath());
       m_tmTreeModel.nodeStructureChanged(node);
    }

    @Override
    public void treeCollapsed(TreeExpansionEvent e) {}

    @Override
    public void mouseClicked(MouseEvent e) {
        if(browser.dialogType==0 && e.getClickCount()==2 && this.getSelectionPath()!=null) {
            DefaultMutableTreeNode node=(DefaultMutableTreeNode) this.getSelectionPath().getLastPathComponent();
            String path = getSVNPath(this.getSelectionPath());
            if(!node.getAllowsChildren() && path.endsWith(".xml")) {
                JSVNFileInfo fInfo = fileOpen(path, -1);
                browser.fileInfo = fInfo;
                if(fInfo!=null) {
                	browser.dispose();
                }
            }
        }
    }

    @Override
    public void mousePressed(MouseEvent e) {}

    @Override
    public void mouseReleased(MouseEvent e) {}

    @Override
    public void mouseEntered(MouseEvent e) {}

    @Override
    public void mouseExited(MouseEvent e) {}

    // Implementing DragGestureListener
    /** A Drag gesture has been initiated. */
    public void dragGestureRecognized(DragGestureEvent dge) {

      // Get the selected node
      Point clickPoint = dge.getDragOrigin();
      // Uses the tree path under the drag origin. When it is null, getSVNPath returns "" and the
      // drag is ignored.
      TreePath path = getPathForLocation(clickPoint.x, clickPoint.y);
      from = getSVNPath(path);
      if(path == null)
         return;

      // Keeps the node and records whether it is a file; fileMove uses that to add a slash to
      // folder notifications.
      draggedNode = (TreeNode)path.getLastPathComponent();
      if(!draggedNode.getAllowsChildren()) {
    	  draggedFileIsLeaf = true;
      } else {
    	  draggedFileIsLeaf = false;
      }

      // Get the Transferable Object
      Transferable trans = new RJLTransferable(draggedNode);

      // We start Dragging
      dragSource.startDrag(dge, Cursor.getDefaultCursor(), trans, this);
   }

	/**
	 * Carries the dragged node as-is, in the JVM-local flavor only.
	 */
	static class RJLTransferable implements Transferable {
		Object object;
	
	        public RJLTransferable(Object o) {
	           object = o;
	        }
	
	        public Object getTransferData(DataFlavor df) throws UnsupportedFlavorException, IOException {
	           // Any flavor other than localObjectFlavor throws UnsupportedFlavorException.
	           if(isDataFlavorSupported(df))
	              return object;
	           else
	              throw new UnsupportedFlavorException(df);
	        }
	
	        public boolean isDataFlavorSupported(DataFlavor df) {
	           return (df.equals(localObjectFlavor));
	        }
	
	        public DataFlavor[] getTransferDataFlavors() {
	           return supportedFlavors;
	        }
    }
 
    /**
     * Drag Source Listener methods.
     */
    public void dragDropEnd(DragSourceDropEvent dsde) {
       // Clears all drag state and repaints, so the renderer stops outlining the former drop
       // target.
       dropTargetNode = null;
       draggedNode = null;
       from = null;
       repaint();
    }
 
    public void dragEnter(DragSourceDragEvent dsde) {
    }
 
    public void dragExit(DragSourceEvent dse) {
    }
 
    public void dragOver(DragSourceDragEvent dsde) {
    }
 
    public void dropActionChanged(DragSourceDragEvent dsde) {}
 
    /**
     * Drop Target Listener methods.
     */
    public void dragEnter(DropTargetDragEvent dtde) {
       // Accepts copy or move anywhere on the tree; where to drop is decided in drop.
       dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
    }
 
    public void dragExit(DropTargetEvent dte) {
    }
 
    /**
     * Scrolls automatically while dragging: a 1x1 rectangle 50 px below the pointer is made
     * visible, or 50 px above when the component's y plus the pointer's y is under 50. With the
     * tree at y 0 and the pointer at y 30, the rectangle sits at y -20, so the view scrolls up.
     */
    public void dragOver(DropTargetDragEvent dtde) {
		// Autoscroll
		Point dragPoint = dtde.getLocation();
		Point treePoint = dtde.getDropTargetContext().getComponent().getLocation();
		double obereSchranke = treePoint.getY()+dragPoint.getY();
		int dif = 50;
		if (obereSchranke<50) dif = -50;
		Rectangle r = new Rectangle((int)dtde.getLocation().getX(),(int)dtde.getLocation().getY()+dif,1,1);
		((JTree)dtde.getDropTargetContext().getComponent()).scrollRectToVisible(r);
		
        // Records the node under the pointer, then repaints so the renderer outlines it.
        TreePath path = getPathForLocation(dragPoint.x, dragPoint.y);
        if(path == null)
           dropTargetNode = null;
        else
           dropTargetNode = (TreeNode)path.getLastPathComponent();
		repaint();

    }
 
    /**
     * Resolves the drop folder: a file node stands for its parent folder, a folder for itself. The
     * drop is refused when that folder is the dragged item's current folder or the item itself:
     * dragging "a/x.xml" onto any node in "a" does nothing. Otherwise the node is moved in the
     * model, fileMove commits, and openPath relists the target.
     */
    public void drop(DropTargetDropEvent dtde) {
	Point dropPoint = dtde.getLocation();
    TreePath path = getPathForLocation(dropPoint.x, dropPoint.y);
    if(path == null)
	    return;
 
       boolean dropped = false;
       try {
	  // The drop must be accepted before the transferable's data can be read.
	  dtde.acceptDrop(DnDConstants.ACTION_MOVE);
	  Object droppedObject = dtde.getTransferable().getTransferData(localObjectFlavor);
	// Get new parent node
	  DefaultMutableTreeNode dropNode = (DefaultMutableTreeNode)path.getLastPathComponent();
	  String to;
	  if(!dropNode.getAllowsChildren()) {
		  to = getSVNPath(path.getParentPath());
	  } else {
		  to = getSVNPath(path);
	  }
	// Do not allow drop on same path!
	  String compare = "";
	  if(from.contains("/")) {
		  // compare is the dragged item's parent folder, or "" (the root) at top level.
		  compare = from.substring(0, from.lastIndexOf('/'));
	  }
	  if(!compare.equals(to)&&!from.equals(to)) {
	    MutableTreeNode droppedNode;
	    // Verify that this is a valid drop action.
	    if (droppedObject instanceof MutableTreeNode) {
	      droppedNode = (MutableTreeNode)droppedObject;
	      // Remove from old parent node.
	      ((DefaultTreeModel)getModel()).removeNodeFromParent(droppedNode);
	    } else {
	      // Make a new node to hold the non MutableTreeNode object.
	      droppedNode = new DefaultMutableTreeNode(droppedObject);
	    }
	    if(!dropNode.getAllowsChildren()) {
	      DefaultMutableTreeNode parent = (DefaultMutableTreeNode)dropNode.getParent();
	      int index = parent.getIndex(dropNode);
	      ((DefaultTreeModel)getModel()).insertNodeInto(droppedNode, parent, index);
	      fileMove(from,to);
	    } else {
	      ((DefaultTreeModel)getModel()).insertNodeInto(droppedNode, dropNode, dropNode.getChildCount());
	      fileMove(from,to);
	    }
	    openPath(to);
	    dropped = true;
	  }
      } catch(UnsupportedFlavorException | IOException e) {
      }
      // Reports whether the drop took place. It is false for a refused target or an unreadable
      // flavor.
      dtde.dropComplete(dropped);
    }
 
    public void dropActionChanged(DropTargetDragEvent dtde) {}
 
    /**
     * DnDTreeCellRenderer
     * 
     * Custom renderer
     */
   // Custom renderer for the target drop node.
   class DnDTreeCellRenderer extends DefaultTreeCellRenderer {
	  boolean isTargetNode;
	  boolean isTargetNodeLeaf;
	  boolean isLastItem;
	  int BOTTOM_PAD = 30;

	  /**
	   * Both fonts are created once per renderer instead of on every cell.
	   */
	  private final Font defaultFont = new Font( "Dialog", Font.PLAIN, 12 );
	  private final Font mainPanelFont = new Font( defaultFont.getFontName( ), Font.BOLD, defaultFont.getSize( ) );

	  public DnDTreeCellRenderer() {}
 
      public Component getTreeCellRendererComponent(JTree tree, Object value,
         boolean isSelected, boolean isExpanded, boolean isLeaf, int row,
                 boolean hasFocus) {
          // Compared by identity with the node that dragOver stored.
          isTargetNode = (value == dropTargetNode);
          // A line is drawn instead of a box only for targets that can't hold children.
          isTargetNodeLeaf = (isTargetNode && !((TreeNode)value).getAllowsChildren());
          super.getTreeCellRendererComponent(
            tree, value, isSelected, isExpanded, isLeaf, row, hasFocus);
        if ( value.toString( ).toLowerCase( ).contains( "main" )
        		&& !value.toString( ).toLowerCase( ).contains( "domain" )
        		&& isLeaf ) {
        	this.setFont( mainPanelFont );
        } else {
        	this.setFont( defaultFont );
        }
        return this;
      }
 
      public void paintComponent(Graphics g) {
         // The outline is drawn after the standard painting, so it appears on top of the label.
         super.paintComponent(g);
 
         if(isTargetNode) {
            g.setColor(Color.black);
            if(isTargetNodeLeaf) {
               g.drawLine(0, 0, getSize().width, 0);
            } else {
               g.drawRect(0, 0, getSize().width - 1, getSize().height - 1);
            }
         }
      }
   }
   // -- E n d    D r a g & D r o p
}
