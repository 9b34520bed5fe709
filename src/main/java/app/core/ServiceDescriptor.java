/*
 * Describes a service endpoint as an address string and an integer port.
 */
package app.core;

public interface ServiceDescriptor {
    String getAddress();

    int getPort();
}
