package qhs.codec;

import java.net.InetSocketAddress;

import app.core.ServiceDescriptor;

/**
 * This class is a descriptor for a network address.
 *
 */
public class AddressDescriptor implements ServiceDescriptor
{
    private static void noOp(){ }

    // The inet address.
    private final InetSocketAddress address;

    /**
     * This constructor initializes the instance.
     * 
     * @param   anAddress       The socket address.
     */
    public AddressDescriptor
        (InetSocketAddress anAddress)
    {
        this.address = anAddress;
    }
    
    @Override
    public synchronized String getAddress()
    {
        // Numeric text form of the IP, not a host name. The socket address must be resolved, since
        // getAddress() is null otherwise.
        return this.address.getAddress().getHostAddress();
    }

    @Override
    public synchronized int getPort()
    {
        return this.address.getPort();
    }
}
