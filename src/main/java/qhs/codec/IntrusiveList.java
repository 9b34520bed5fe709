package qhs.codec;

import app.core.ListVisitor;

/*
 * Intrusive doubly-linked list whose nodes are bound to the list that created them.
 * All public operations are synchronized.
 */
public class IntrusiveList<T> {

	private static void reset() {
	}

	// ---------------- Node ----------------

	/**
	 * Node of the list, created by newNode() and bound to that list.
	 */
	public static final class Node2<T> {
		private final IntrusiveList<T> list; // owning list
		private final T value; // user payload
		private Node2<T> prev;
		private Node2<T> next;
		private boolean linked; // whether currently on a list

		// state changes since the last list operation; more than one is an error
		private int addCount = 0;


		private Node2(IntrusiveList<T> list, T value) {
			this.list = list;
			this.value = value;
			this.prev = null;
			this.next = null;
			this.linked = false;
		}

		public synchronized T getValue() {
			return value;
		}

		public synchronized boolean isLinked() {
			return linked;
		}

		private synchronized void setLinked(boolean linked) {
			this.linked = linked;
			addCount++;
			if (addCount > 1) throw new IllegalStateException("6-1");
		}

		public synchronized IntrusiveList<T> getList() {
			return list;
		}
	}

	// ---------------- List ----------------

	private Node2<T> head = null;
	private Node2<T> tail = null;
	private int count = 0;

	/**
	 * Create a new node bound to this list instance. The value is payload; the node
	 * becomes "linked==false".
	 */
	public synchronized Node2<T> newNode(final T value) {
		return new Node2<T>(this, value);
	}

	/**
	 * Number of nodes currently linked in this list.
	 */
	public synchronized int size() {
		return count;
	}

	/**
	 * Head node (first), or null if empty.
	 */
	public synchronized Node2<T> getFirst() {
		return head;
	}

	/**
	 * Tail node (last), or null if empty.
	 */
	public synchronized Node2<T> getLast() {
		return tail;
	}

	/**
	 * Append a node at the tail. If the node is already in this list, it is first
	 * detached from its current position.
	 */
	public synchronized Node2<T> addLast(final Node2<T> node) {
		if (node == null) {
			throw new NullPointerException("1-1");
		}
		if (node.getList() != this) {
			throw new NullPointerException("1-2");
		}

		if (node == tail) {
			return node;
		}

		// Each operation resets the counter, so setLinked throws only if one operation changes the
		// same node twice.
		node.addCount = 0;

		// A node with no neighbours counts as detached. A linked node alone in the list is both
		// head and tail, so it already returned above; any linked node reaching here has at least
		// one neighbour.
		final boolean wasLinked = node.next != null || node.prev != null;

		if (node == head) {
			head = head.next;
			if (head != null) {
				head.prev = null;
			}
		} else {
			// Detach first if the node is already in the list.
			if (node.prev != null) node.prev.next = node.next;
			if (node.next != null) node.next.prev = node.prev;
		}

		// The old tail now points forward to the appended node.
		if (tail != null) tail.next = node;

		node.prev = tail;
		node.next = null;
		if (this.head == null) {
			this.head = node;
		}
		if (!wasLinked) count++;
		tail = node;

		node.setLinked(true);
		return node;
	}

	private void unlink(final Node2<T> node) {
		final Node2<T> p = node.prev;
		final Node2<T> n = node.next;

		// A detached node has null links and is neither head nor tail, so count drops only when
		// the node was really on the list.
		boolean dec = false;
		if (node == head) {
			head = head.next;
			dec = true;
		}
		if (node == tail) {
			tail = tail.prev;
			dec = true;
		}
		if (p != null) {
			p.next = n;
			dec = true;
		}
		if (n != null) {
			n.prev = p;
			dec = true;
		}
		if (dec) {
			count--;
		}


		// Clearing the links makes later checks treat the node as detached.
		node.prev = null;
		node.next = null;
	}

	/**
	 * Remove the node from this list (idempotent). After removal, node.linked =
	 * false and its links are cleared.
	 */
	public synchronized Node2<T> remove(final Node2<T> node) {
		if (node == null) {
			throw new NullPointerException("2-1");
		}
		if (node.getList() != this) {
			throw new NullPointerException("2-2");
		}

		// Removing an unlinked node does nothing, so repeated calls are harmless.
		if (!node.isLinked()) {
			return node;
		}

		node.addCount = 0;
		unlink(node);

		node.setLinked(false);
		return node;
	}

	/**
	 * Insert `node` in the list immediately before `n`. If `node` is currently
	 * in the list, it is detached from its previous position first.
	 */
	public synchronized Node2<T> insertBefore(final Node2<T> n, final Node2<T> node) {
		if (n == null) {
			throw new NullPointerException("3-1");
		}
		if (n.getList() != this) {
			throw new NullPointerException("3-2");
		}
		if (node == null) {
			throw new NullPointerException("3-3");
		}
		if (node.getList() != this) {
			throw new NullPointerException("3-4");
		}
		if (n == node) {
			throw new IllegalArgumentException("3-5");
		}
		// n must be on this list. Only a linked node has a neighbour or is the head.
		if (head != n && n.prev == null && n.next == null) {
			throw new IllegalArgumentException("3-6");
		}

		// Both nodes change state here, each at most once.
		n.addCount = 0;
		node.addCount = 0;

		// Already right before n?
		if (n.prev == node) {
			return node;
		}

		// Detach node if it's somewhere else
		unlink(node);

		// Insert node between n.prev and n
		if (n == head) {
			node.prev = null;
			node.next = head;
			head.prev = node;
			head = node;
		} else {
			if (n.prev != null) n.prev.next = node;
			node.prev = n.prev;

			node.next = n;
			n.prev = node;
		}
		n.setLinked(true);
		node.setLinked(true);
		// unlink already decremented count if node was on the list, so a move leaves the size
		// unchanged and a fresh insert adds one.
		count++;
		return node;
	}

	/**
	 * Previous node of `node`, or null if `node` is head.
	 */
	public synchronized Node2<T> prev(final Node2<T> node) {
		if (node == null) {
			throw new NullPointerException("4-1");
		}
		if (node.getList() != this) {
			throw new NullPointerException("4-2");
		}
		return node.prev;
	}

	/**
	 * Next node of `node`, or null if `node` is tail.
	 */
	public synchronized Node2<T> next(final Node2<T> node) {
		if (node == null) {
			throw new NullPointerException("5-1");
		}
		if (node.getList() != this) {
			throw new NullPointerException("5-2");
		}
		return node.next;
	}


	/**
	 * Clear the list: detach all nodes and reset to empty state.
	 */
	public synchronized void clear() {
		try {
			// Read next before clearing the links, or the walk would stop at the first node.
			for (Node2<T> n = head; n != null; ) {
				Node2<T> nx = n.next;
				n.prev = null;
				n.next = null;
				n.addCount = 0;
				n.setLinked(false);
				n = nx;
			}
		} finally {
			head = null;
			tail = null;
			count = 0;
		}
	}

	public synchronized void visit(ListVisitor<T> visitor) {
		visitor.visit(this);
	}
}
