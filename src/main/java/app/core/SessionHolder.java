/*
 * Declares access to a Session and whether the holder is enabled.
 */
package app.core;

public interface SessionHolder {

    Session getSession();

    boolean isEnabled();

}
