package com.mathworks.jmi.bean;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * A <code>TreeModel</code> implementation whose nodes are
 * <code>UDDObject</code> objects.
 * <p>
 * The model registers UDD listeners on the nodes it hands out so that
 * children added to or removed from the UDD tree are reported to the
 * model's <code>TreeModelListener</code>s.
 *
 * @see javax.swing.tree.TreeModel
 */
@SuppressWarnings("unchecked")
public class UDDObjectTreeModel implements TreeModel
{
    //===============================================================
    //                   Protected Data Members   
    //===============================================================

    /** The root of the tree */ 
    protected UDDObject fRoot = null;
    /**
     * The event list is the structure containing the listeners for this
     * model. 
     */ 
    protected EventListenerList fListenerList = new EventListenerList();

    /**
     * Cache of the UDD listeners that are registered for each node
     * for the purpose of tree synchronization. 
     * [k,v] = [UDDObject, UDDListenerAggregate] 
     */
    protected Hashtable fUDDListeners = new Hashtable();
   

    
    /**  List of leaf node class names 
     */
    protected Vector fLeafClasses       = new Vector();    
    
    /**
     * Construct an instance of <code>UDDObjectTreeModel</code> for the given
     * root <code>UDDObject</code>.
     *
     * @param root <code>UDDObject</code> root of tree model
     * @see     IllegalArgumentException
     */

    public UDDObjectTreeModel(UDDObject root)
    {
        // The root must exist because every path and getRoot call starts from it.
        if(root==null) {
            throw new IllegalArgumentException("root is null");
        }
        fRoot = root;
        // Put the nodes listeners on the root.
        addAsListener(fRoot);
    }
    
    /**
     * Construct an instance of <code>UDDObjectTreeModel</code> for the given
     * root <code>UDDObject</code>.
     *
     * @param root <code>UDDObject</code> root of tree model
     * @param leafClassNames a list of class names for nodes
     *                       that should be treated as leaf nodes.
     * @see     IllegalArgumentException
     */
    public UDDObjectTreeModel(UDDObject root, String [] leafClassNames)
    {
        if(root==null) {
            throw new IllegalArgumentException("root is null");
        }
        fRoot = root;
        // Put the nodes listeners on the root.
        addAsListener(fRoot);

        // build the array of class names for leaf nodes.
        for(int i=0; i<leafClassNames.length; i++) {
            fLeafClasses.addElement(leafClassNames[i]);
        }
    }
    

    /**
     * Notifies the tree model listeners that children were inserted
     * under the given parent node.
     *
     * @param parentNode the parent of the inserted children
     * @param childIndices the indices of the inserted children
     * @param children the inserted children
     */
    protected void nodesWereInserted(UDDObject parentNode,
				     int[] childIndices, Object[] children) {
	fireTreeNodesInserted(this, getPathToRoot(parentNode), 
			      childIndices, children);
    }
    /**
     * Notifies the tree model listeners that children were removed
     * from the given parent node.
     *
     * @param parentNode the parent of the removed children
     * @param childIndices the indices of the removed children
     * @param children the removed children
     */
    protected void nodesWereRemoved(UDDObject parentNode,
				    int[] childIndices, Object[] children) {
	fireTreeNodesRemoved(this, getPathToRoot(parentNode), 
			     childIndices, children);
    }
    /* 
     * This method updates all the child indices for all child node. This
     * equivalent to mark all children as dirty 
     * @param parentNode the parent node for which we are calculating child
     *        indices
     */ 
    protected void updateChildIndices(UDDObject parentNode) {
	this.updateChildIndices(parentNode, 0);
    }

    /**
     * Only the first child whose cached index equals childIndex and its right siblings are
     * refreshed. If no child currently has that index, nothing is updated.
     */
    protected void updateChildIndices(UDDObject parentNode, int childIndex) {
	for(UDDObject child = parentNode.firstDown(); 
	    child != null; 
	    child = child.right()) {
	    if (child.getIndex() == childIndex) {
		// for optimization, we only find the first child node that
		// has the given child index and update it and the rest of
		// its right siblings
		while (child != null) {
		    child.updateIndex();
		    child = child.right();
		}
		break;
	    }
	}
    }
   
    /* 
     *	PRIVATE METHODS FOR MANAGING TREEModels for UDD Objects.
     */    
     
     /* 
      * Adds the model (registers the NodesInsertedListener and the 
      * NodesRemovedListener) as a {@link UDDListener}, to the UDD
      * node represented by the given UDDObject.
      * @param aNode the given UDDObject node.
      */
     private void addAsListener(UDDObject aNode) {

	 // getChild calls this every time a child is handed out, so the key check keeps each node to
	 // one pair of UDD listeners.
	 if (fUDDListeners.containsKey(aNode) == false) {
	     // Create the pairs of listeners
	     NodesInsertedListener nil = new NodesInsertedListener(
								   this, aNode);
	     NodesRemovedListener   nrl = new NodesRemovedListener(this, 
								   aNode);
	     UDDListenerAggregate agg = new UDDListenerAggregate(nil, nrl);

	     // The pair is stored together so removeAsListener can dispose both; a node missing from
	     // this table is treated as unregistered.
	     fUDDListeners.put(aNode, agg);
	 }
     }
     
     /* 
      * Removes the model (deregisters the NodesInsertedListener and the 
      * NodesRemovedListener) as a {@link UDDListener}, to the UDD
      * node represented by the given UDDObject.
      * @param aNode the given UDDObject node.
      */
     @SuppressWarnings("unchecked")
	    private void removeAsListener(UDDObject aNode) {

	 if (fUDDListeners.containsKey(aNode)) {
	     // Both listeners are disposed before the entry is dropped; an unknown node is a no-op.
	     UDDListenerAggregate agg = (UDDListenerAggregate)fUDDListeners.get(aNode);
	    
	     agg.getNodesInsertedListener().dispose();
	     agg.getNodesRemovedListener().dispose();
	     fUDDListeners.remove(aNode);
	     // Descendants handed out earlier go with the node.
	     for (UDDObject child = aNode.firstDown(); child != null; child = child.right())
		 removeAsListener(child);
	 }
     }
     
      
    /**
     * Given a UDDObject, this method builds an array of UDDObject
     * from the root to the given node (that is return the path
     * to root for the given UDDObject node).
     *
     * @param aNode an UDDObject node
     * @return an array of UDDOBject objects giving a path from the
     *		root to the given node.
     *
     */
    public UDDObject[] getPathToRoot(UDDObject aNode) {
	return getPathToRoot(aNode, 0);
    }

    /**
     * Builds the parents of node up to and including the root node,
     * where the original node is the last element in the array.
     * <I>depth</I> is the number of nodes already collected below
     * <I>aNode</I>.
     */
    protected UDDObject[] getPathToRoot(UDDObject aNode, int depth) {
	UDDObject[]              retNodes;
	/* Check for null, in case someone passed in a null node, or
	 * they passed in an element that isn't rooted at root.
	 */
	if (aNode == null) {
	    if (depth == 0)
		return null;
	    else
		retNodes = new UDDObject[depth];
	}
	else {
	    depth++;
	    if (aNode == fRoot)
		retNodes = new UDDObject[depth];
	    else
		retNodes = getPathToRoot(aNode.up(), depth);
	    // Each frame writes its own node on the way back out, so nodes nearer the root land at
	    // lower indices.
	    retNodes[retNodes.length - depth] = aNode;
	}
	return retNodes;
    }


    /**
     * Returns the child of <I>parent</I> at index <I>index</I> and
     * registers this model's listeners on it.
     *
     * @param parent a node in the UDDObjectTreeModel
     * @param index an index of a child node
     * @return the child of parent at index, which is an object of type UDDObject.
     */
    public Object getChild(Object parent, int index) {
        UDDObject c = ((UDDObject)parent).getChildAt(index);
	
	// Registering here means UDD child changes are tracked only for nodes the tree has already
	// asked for, plus the root.
	addAsListener(c);
	return c;
    }
    
    /**
     * Returns the number of children of parent.
     *
     * @param parent a node in the UDDObjectTreeModel
     * @return an int giving the number of children of the node
     */
    public int getChildCount(Object parent) { 
	return ((UDDObject) parent).getChildCount();
    }
    
    /**
     * Returns the index of child in parent.
     *
     * @param parent a node in the UDDObjectTreeModel
     * @param child  a UDDObject which is a child of parent
     * @return an int giving the index of child in parent. -1 is
     * returned if either of the parameters are null.
     */
    public int getIndexOfChild(Object parent, Object child) {
	// A null parent or child yields -1 instead of a cast failure.
	if (parent == null || child == null)
            return -1;
	return ((UDDObject)parent).getIndexOfChild((UDDObject)child);
    }
          
     /**
     * Returns the root of the tree
     * @return the root of the tree
     */
    public Object getRoot() {
	return fRoot;
    }
    
    /**
     * Checks to see if the node is a leaf node
     *
     * @param aNode an object containing a UDDObject
     * @return boolean whether or not aNode is a leaf node
     */
    public boolean isLeaf(Object aNode) {
	/* A node is treated as a leaf if its class name equals or contains
	 * one of the configured leaf class names; otherwise the node itself
	 * decides.
	 */
	Enumeration e = fLeafClasses.elements();
	String l;
	String s = ((UDDObject)aNode).getClassName();
	
	while(e.hasMoreElements()) {
	    l = (String) e.nextElement();
	    
	    // This is a substring match, so a configured name also marks any class whose name merely
	    // contains it; the equals test is already covered by indexOf.
	    if ( (s.equals(l)) || (s.indexOf(l) != -1) ) {
		return true;
	    }
	}
	// Falls back to the node's own answer only when no configured leaf name matched.
	return (((UDDObject) aNode).isLeaf());
    }
    
    /**
     * Adds a listener for the TreeModelEvent posted after the tree changes.
     *
     * @param   l               the TreeModelListener to add
     */
    public void addTreeModelListener(TreeModelListener l) { 
	fListenerList.add(TreeModelListener.class,l); 
    }
    
    /**
     * Removes a listener previously added with addTreeModelListener().
     *
     * @see     #addTreeModelListener
     * @param   l               the TreeModelListener to remove
     */
    public void removeTreeModelListener(TreeModelListener l) { 
	fListenerList.remove(TreeModelListener.class,l); 
    }
    
     /**
     * Messaged when the user has altered the value for the item identified
     * by <I>path</I> to <I>newvalue</I>.
     * In this UDDObjectTreeModel no edit capabilities have been implemented,
     * no edits are allowed.
     *
     * @param path the path to the changed node
     * @param newValue the new value to this node, this parameter is ignored
     */
    public void valueForPathChanged(TreePath path, Object newValue) { 
    }
    
    //===============================================================
    //		Changes in events from the UDD Tree Model
    //===============================================================
    
    /* Notify all listeners that are interested in nodesChanged
     */
    protected void fireTreeNodesChanged(Object source, Object[] path,  
					int[] childIndices,
					Object[] children)
    {
	// Guaranteed to return a non-null array
	Object[] listeners = fListenerList.getListenerList();
	// The list holds [type, listener] pairs, hence the step of 2 from length-2; one event object
	// is built lazily and shared by all matching listeners.
	TreeModelEvent e = null;
	// Process the listeners last to first, notifying
	// those that are interested in this event
	for (int i = listeners.length-2; i>=0; i-=2) {
	    if (listeners[i]==TreeModelListener.class) {
		if (e == null)
		    e = new TreeModelEvent(source, path, 
					   childIndices, children);
		((TreeModelListener)listeners[i+1]).treeNodesChanged(e);
	    }
	}
    }
    
    /* Notify all listeners that are interested that we have
     * inserted a new node.
     */
    protected void fireTreeNodesInserted(Object source, Object[] path,
					 int[] childIndices,
					 Object[] children) 
    {
	// Guaranteed to return a non-null array
	Object[] listeners = fListenerList.getListenerList();
	// Same pair layout as the other fire methods; no event is created when no TreeModelListener is
	// registered.
	TreeModelEvent e = null;
	// Process the listeners last to first, notifying
	// those that are interested in this event
	for (int i = listeners.length-2; i>=0; i-=2) {
	    if (listeners[i]==TreeModelListener.class) {
		
		if (e == null)
		    e = new TreeModelEvent(source, path, 
					   childIndices, children);
		((TreeModelListener)listeners[i+1]).treeNodesInserted(e);
	    }
	}
    }
    
    /* Notify all listeners that are interested that we have
     * removed a node.
     */
    protected void fireTreeNodesRemoved(Object source, Object[] path,
					int[] childIndices, Object[] children)
    {
	// Guaranteed to return a non-null array
	Object[] listeners = fListenerList.getListenerList();
	// Same pair layout as the other fire methods; no event is created when no TreeModelListener is
	// registered.
	TreeModelEvent e = null;
	// Process the listeners last to first, notifying
	// those that are interested in this event
	for (int i = listeners.length-2; i>=0; i-=2) {
	    if (listeners[i]==TreeModelListener.class) {
		if (e == null)
		    e = new TreeModelEvent(source, path, 
					   childIndices, children);
		((TreeModelListener)listeners[i+1]).treeNodesRemoved(e);
	    }
	}
    }
    
    /* Notify all listeners that are interested that the structure
     * below a node has changed.
     */
    
    protected void fireTreeStructureChanged(Object source, Object[] path,
					    int[] childIndices, Object[] children)
    {
	// Guaranteed to return a non-null array
	Object[] listeners = fListenerList.getListenerList();
	// Same pair layout as the other fire methods; no event is created when no TreeModelListener is
	// registered.
	TreeModelEvent e = null;
	// Process the listeners last to first, notifying
	// those that are interested in this event
	for (int i = listeners.length-2; i>=0; i-=2) {
	    if (listeners[i]==TreeModelListener.class) {
		if (e == null)
		    e = new TreeModelEvent(source,path, 
					   childIndices, children);
		((TreeModelListener)listeners[i+1]).treeStructureChanged(e);
	    }
	}
    }
       
    //=======================================================================     
    // 		Inner classes
    //=======================================================================  
    
    /*
     * This inner class contains the references to both the add and the remove
     * listeners to be used to register a UDDTreeModel as a EventListener to
     * a node.
     */ 
    class UDDListenerAggregate {
	/**
	 * Kept as a pair so one lookup in fUDDListeners yields both listeners to dispose.
	 */
	private NodesInsertedListener insertedListener = null;
	private NodesRemovedListener  removedListener  = null;

	UDDListenerAggregate(NodesInsertedListener nil,
			  NodesRemovedListener nrl) {
	    insertedListener = nil;
	    removedListener  = nrl;
	}
	
	NodesInsertedListener getNodesInsertedListener() {
	    return insertedListener;
	}

	NodesRemovedListener getNodesRemovedListener() {
	    return removedListener;
	}
    }

    /* This class is responsible to create synchronization GT events
     * for UDD when a child is added to the tree.
     */
     
    static class NodesInsertedListener extends UDDListener {
	
	/**
	 * Flag used to determine whether or not this listener was created from
	 * within the Event Dispatch Thread.
	 */
	private boolean fCreatedFromEventDispatchThread;
	
	final UDDObjectTreeModel model;

	/**
	 * Constructor
	 * @param model the model
	 * @param subjectNode a UDDObject node subject listener
	 */
	public NodesInsertedListener(UDDObjectTreeModel model,
	    UDDObject subjectNode)
	{
	    super(subjectNode, "ObjectChildAdded");
		// The thread is sampled once, at construction, and decides for every later event how
		// notification is delivered.
		this.model = model;

	    //Check and set if the listener should try to excecute on the AWT queue
	    this.fCreatedFromEventDispatchThread = SwingUtilities.isEventDispatchThread();
	}
	
	/**
	 * Executes code when the listener is invoked
	 * @param subject UDDObject
	 * @param event UDDObject
	 */
	public void execute(final UDDObject subject, final UDDObject event)
	{
	    //Get information from the event node
	    final UDDObject parent   = (UDDObject) event.getPropertyValue("Source");
	    final UDDObject newChild = (UDDObject) event.getPropertyValue("Child");

	    final int[] newIndexs = new int [1];
	    final Object[] children = new Object[1];


	    // The count must be refreshed before the indices, and the indices before
	    // newChild.getIndex() is read, or the reported index would be stale.
	    parent.updateChildCount();  // updates the new child count

	    // update the new ChildIndices due to the addition
	    // we are marking all children dirty 
	    model.updateChildIndices(parent);

	    // Note we should have updated all the child indices
	    newIndexs[0] = newChild.getIndex();
	    // Index and child are captured in final arrays now so a deferred Runnable reports the
	    // values computed at event time.
	    children[0] = newChild;

	    // Add the appropriate set of listeners to the newChild.
	    model.addAsListener(newChild);
	    
	    //Code to be added to the event queue
	    final Runnable nodesInsertedChange = new Runnable() {
            public void run() {
                model.nodesWereInserted(parent, newIndexs, children);
            }
        };

        //Runs on the event dispatch thread
		if(fCreatedFromEventDispatchThread) {
	         // A listener built on the event dispatch thread defers the Swing notification;
	         // otherwise listeners are notified synchronously on the thread that delivered the UDD
	         // event.
	         SwingUtilities.invokeLater( nodesInsertedChange );
	    }
		//Run on the current thread
	    else {
	     	nodesInsertedChange.run();
	    }

	} // execute
	}
   
    /* This class is responsible to create synchronization GT events
     * for UDD when a child is removed from the tree.
     */
     
    static class NodesRemovedListener extends UDDListener {
	
	/** Flag used to determine whether or not this listener was created from within the Event Dispatch Thread */
	private boolean fCreatedFromEventDispatchThread;
	
	final UDDObjectTreeModel model;
		
	/**
	 * Constructor
	 * @param model pointer to the model
	 * @param subjectNode to be listen
	 */
	public NodesRemovedListener(UDDObjectTreeModel model, UDDObject subjectNode) {
	    super(subjectNode, "ObjectChildRemoved");
		this.model = model;

	    //Check and set if the listener should try to execute on the AWT queue
	    this.fCreatedFromEventDispatchThread = SwingUtilities.isEventDispatchThread();
	}
	
	public void execute(final UDDObject subject, final UDDObject event) {
	    
	    //Get information from the event node.
	    final UDDObject parent   = (UDDObject) event.getPropertyValue("Source");
	    final UDDObject oldChild = (UDDObject) event.getPropertyValue("Child");
	
	    final int[] removedIndexs = new int[1];
	    final Object[] removedNode = new Object[1];

	    // Count first, then indices, then the child's index is read, in the same order as the
	    // insert listener.
	    parent.updateChildCount();

	    // recompute all child indices for this node
	    model.updateChildIndices(parent);

	    // Captured before dispatch so the deferred notification carries the index computed here.
	    removedIndexs[0] = oldChild.getIndex();
	    removedNode[0]   = oldChild;

	    // mark the parent node as dirty, see UDDObject.setDirtyFlag method
	    parent.setDirtyFlag();

	    //Remove listeners from this node.
	    model.removeAsListener(oldChild);

	    //Code to be added to the event queue
	    final Runnable nodesRemovedChange = new Runnable() {
	        public void run() {
	            //Fire event to update tree
	            model.nodesWereRemoved(parent, removedIndexs , removedNode);
	        }
	        };

        //We can run on the event dispatch thread
	    if(fCreatedFromEventDispatchThread) {
			// Same threading rule as the insert listener: deferred when created on the event
			// dispatch thread, otherwise run inline.
			SwingUtilities.invokeLater( nodesRemovedChange );
	    }
	    //Otherwise run on the current thread
		else {
    		nodesRemovedChange.run();
		}
	}
    }
}
