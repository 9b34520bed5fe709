package qhs.codec;

import app.core.ClientChannel;
import qhs.core.Visitor;

/**
 * The ForwardingVisitor forwards each visit to a specified delegate visitor.
 */
public class ForwardingVisitor implements Visitor {
	/* --- variables */
	
	private final Visitor delegate;

	/**
	 * Initialize the forwarding visitor.
	 */
	public ForwardingVisitor(Visitor delegate) {
		this.delegate = delegate;
	}

	/* --- Visitor implementation */
	
	/**
	 * Pass the client connection to the delegate.
	 */
	public synchronized void visit(ClientChannel client) throws Throwable {
		delegate.visit(client);
	}

}
