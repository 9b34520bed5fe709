/*
 * Declares six public integer constants with values 0 to 2 and 8 to 10, leaving 3 to 7 unassigned.
 */
package qhs.codec;

public class NodeKinds {
	
	public static final int KIND_ZERO = 0;
	
	public static final int KIND_FIRST = 1;
	
	public static final int KIND_SECOND = 2;
	
	public static final int KIND_EIGHTH = 8;
	
	public static final int KIND_NINTH = 9;
	
	public static final int KIND_TENTH = 10;
	
	public NodeKinds() {
	}
}
