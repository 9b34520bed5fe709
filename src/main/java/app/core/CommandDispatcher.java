/*
 * Runs a command from authentication headers and arguments, returning a StatusInfo.
 */
package app.core;

public interface CommandDispatcher {

    StatusInfo execute(Headers authentication, String[] args);

}
