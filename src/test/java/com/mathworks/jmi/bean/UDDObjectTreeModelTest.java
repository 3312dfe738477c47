/*
 * Checks UDDObjectTreeModel, a Swing tree model over engine objects, against children added and
 * removed on the engine side through EngineObjects. The model keeps UDD listeners for its nodes,
 * and those listeners are made on the engine thread, so the tests call engineIdle before changing
 * the tree. Recorder keeps each TreeModelEvent as plain lists, so the expected events can be
 * written with event and compared by content. Further tests cover enabling, disabling and
 * disposing the listeners, null arguments, and a model made on the event dispatch thread, which
 * delivers its events there.
 */
package com.mathworks.jmi.bean;

import static org.junit.jupiter.api.Assertions.*;

import com.mathworks.jmi.Host;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.Engine;
import standin.EngineObjects;

public class UDDObjectTreeModelTest {
    /** Each event as [kind, path, indices, children], with the thread it came on. */
    static class Recorder implements TreeModelListener {
        /**
         * The first two tests read this at once after a change. The third waits on one first,
         * because its events come on the event dispatch thread.
         */
        final List<List<Object>> events = new ArrayList<>();
        /**
         * Released by the first event of any kind.
         */
        final CountDownLatch one = new CountDownLatch(1);
        /**
         * Volatile, because the notifying thread writes it and the test thread reads it.
         */
        volatile boolean onEdt;
        void add(String kind, TreeModelEvent e) {
            // Arrays become lists so that assertEquals compares contents; a path of root then c
            // becomes List.of(root, c). List.of throws on a null element, so an event with a null
            // child fails right here.
            events.add(List.of(kind, List.of(e.getPath()), Arrays.stream(e.getChildIndices()).boxed().toList(),
                               List.of(e.getChildren())));
            onEdt = SwingUtilities.isEventDispatchThread();
            one.countDown();
        }
        public void treeNodesChanged(TreeModelEvent e) { add("changed", e); }
        public void treeNodesInserted(TreeModelEvent e) { add("inserted", e); }
        public void treeNodesRemoved(TreeModelEvent e) { add("removed", e); }
        public void treeStructureChanged(TreeModelEvent e) { add("structure", e); }
    }

    static List<Object> event(String kind, List<UDDObject> path, int index, UDDObject child) {
        // The expected form of an event about a single child at one index.
        return List.of(kind, path, List.of(index), List.of(child));
    }

    static UDDObject node(String className) {
        return EngineObjects.create(className, null);
    }

    /** Waits until the listeners queued off the engine thread are made. */
    static void engineIdle() {
        // The engine thread runs its queue in order, so once this empty task has run, everything
        // queued before it has run too.
        Engine.invokeAndWait(() -> { });
    }

    @BeforeAll
    static void host() {
        Host.start();
    }

    @Test
    void treeFollowsChildrenAddedAndRemovedOnTheHostSide() {
        UDDObject root = node("root"), a = node("axes"), b = node("uicontrol");
        EngineObjects.addChild(root, a);
        EngineObjects.addChild(root, b);
        // The second argument names leaf classes: uicontrol nodes are reported as leaves whatever
        // children they have.
        UDDObjectTreeModel model = new UDDObjectTreeModel(root, new String[] { "uicontrol" });
        Recorder rec = new Recorder();
        model.addTreeModelListener(rec);
        engineIdle();

        assertSame(root, model.getRoot());
        assertEquals(2, model.getChildCount(root));
        // Children keep the order they were added in: a at 0 and b at 1.
        assertSame(b, model.getChild(root, 1));
        assertEquals(1, model.getIndexOfChild(root, b));
        // A null child is not found, giving -1.
        assertEquals(-1, model.getIndexOfChild(root, null));
        assertTrue(model.isLeaf(b), "a leaf class");
        assertTrue(model.isLeaf(a), "no children");
        // Lets any listener set-up queued by the calls above finish before the tree changes.
        engineIdle();

        UDDObject c = node("uicontrolgroup"), d = node("line");
        // c lands at index 2 after a and b, and d at index 0 under c, so d's event carries the
        // path root, c.
        EngineObjects.addChild(root, c);
        EngineObjects.addChild(c, d);
        assertEquals(event("inserted", List.of(root), 2, c), rec.events.get(0));
        assertEquals(event("inserted", List.of(root, c), 0, d), rec.events.get(1));
        // c counts as a leaf even though it now holds d, because its class name contains a leaf
        // class name.
        assertTrue(model.isLeaf(c), "a class name holding a leaf class name");
        assertFalse(model.isLeaf(root));
        // The path runs from the root down to the node.
        assertArrayEquals(new UDDObject[] { root, c, d }, model.getPathToRoot(d));
        assertNull(model.getPathToRoot(null));

        EngineObjects.addChild(a, node("line"));
        assertEquals(2, rec.events.size(), "a node the tree never handed out has no listeners");

        EngineObjects.removeChild(root, b);
        // b was at index 1. Once it is removed, c moves up from 2 to 1.
        assertEquals(event("removed", List.of(root), 1, b), rec.events.get(2));
        assertEquals(2, model.getChildCount(root));
        assertSame(c, model.getChild(root, 1));
        // A change under the removed b must add no event, so the count stays at 3.
        EngineObjects.addChild(b, node("line"));
        engineIdle();
        assertEquals(3, rec.events.size(), "the removed child's listeners are gone");
        // b has no parent any more, so its path is only itself.
        assertArrayEquals(new UDDObject[] { b }, model.getPathToRoot(b), "no longer under the root");

        model.removeTreeModelListener(rec);
        EngineObjects.addChild(root, node("line"));
        assertEquals(3, rec.events.size());
    }

    @Test
    void listenersCanBeDisabledAndDisposed() {
        UDDObject root = node("root");
        UDDObjectTreeModel model = new UDDObjectTreeModel(root);
        Recorder rec = new Recorder();
        model.addTreeModelListener(rec);
        engineIdle();
        // fUDDListeners is reached directly and is keyed by node. Root's entry holds the insertion
        // listener.
        UDDObjectTreeModel.NodesInsertedListener inserted =
            ((UDDObjectTreeModel.UDDListenerAggregate) model.fUDDListeners.get(root)).getNodesInsertedListener();
        assertTrue(inserted.isEnabled());
        inserted.setEnabled(false);
        assertFalse(inserted.isEnabled());
        // A disabled listener drops the change instead of keeping it: after re-enabling, the only
        // event is for y, and y sits at index 1 behind the node added while disabled.
        EngineObjects.addChild(root, node("line"));
        assertEquals(0, rec.events.size());
        inserted.setEnabled(true);
        UDDObject y = node("line");
        EngineObjects.addChild(root, y);
        assertEquals(List.of(event("inserted", List.of(root), 1, y)), rec.events);
        inserted.dispose();
        // The dispose finishes on the engine thread, so the test waits before checking the state.
        engineIdle();
        assertFalse(inserted.isEnabled());
        EngineObjects.addChild(root, node("line"));
        assertEquals(1, rec.events.size());

        // execute does nothing here; only the enabled state is checked.
        UDDListener made = new UDDListener(root, "ObjectChildAdded") {
            public void execute(UDDObject container, UDDObject event) { }
        };
        assertTrue(made.isEnabled(), "made before the constructor returns");
        made.dispose();
        assertFalse(made.isEnabled(), "gone before dispose returns");

        // A null model or a null event name gives NullPointerException, while a null root is
        // refused with IllegalArgumentException.
        assertThrows(NullPointerException.class, () -> new UDDObjectTreeModel.NodesInsertedListener(model, null));
        assertThrows(NullPointerException.class, () -> new UDDListener(root, (String) null) {
            public void execute(UDDObject container, UDDObject event) { }
        });
        assertThrows(IllegalArgumentException.class, () -> new UDDObjectTreeModel(null));

        UDDObjectEditor editor = new UDDObjectEditor();
        assertTrue(editor.canExpand());
        assertFalse(editor.isTopLevelEditable());
    }

    @Test
    void aModelMadeOnTheEventThreadNotifiesThere() throws Exception {
        UDDObject root = node("root");
        Recorder rec = new Recorder();
        // The model is made on the event dispatch thread, and only the listener is kept.
        SwingUtilities.invokeAndWait(() -> new UDDObjectTreeModel(root).addTreeModelListener(rec));
        engineIdle();
        UDDObject w = node("line");
        EngineObjects.addChild(root, w);
        // Waits up to five seconds, because the event is delivered later on the event dispatch
        // thread.
        assertTrue(rec.one.await(5, TimeUnit.SECONDS));
        assertTrue(rec.onEdt);
        assertEquals(List.of(event("inserted", List.of(root), 0, w)), rec.events);
    }
}
