/*
 * Checks whether an address string falls inside one network, given either as "address/prefix" or
 * as a bare address. The constructor splits off the prefix and resolves the network address once.
 * Each call to matches resolves the candidate, rejects the other IP family, compares the whole
 * prefix bytes and then the masked high bits of the next byte.
 */
package app.net2;

import com.velronia.commons.util.logging.LoggingFW;

import java.net.InetAddress;
import java.net.UnknownHostException;

import app.util.DelimitedTokens;

public final class CidrMatcher
{
    // Initialized in the constructor; -1 means an exact address match
    private final int             prefixLength;
    private final InetAddress     networkAddress;

    public CidrMatcher(String cidrAddress)
    {
        // A slash at index 0 is not split on. A non-numeric prefix throws NumberFormatException,
        // and an unparsable address throws IllegalArgumentException from parseAddress.
        if (cidrAddress.indexOf('/') > 0)
        {
            DelimitedTokens tHolder = new DelimitedTokens(cidrAddress, "/");
            cidrAddress = tHolder.getToken(0);
            prefixLength = Integer.parseInt(tHolder.getToken(1));
        }
        else
        {
            prefixLength = -1;
        }
        networkAddress = parseAddress(cidrAddress);
    }

    public boolean matches(String address)
    {
        try
        {
            InetAddress remoteAddress = parseAddress(address);
            // Inet4Address and Inet6Address are different classes, so an IPv4 candidate never
            // matches an IPv6 network, and the reverse.
            if (!this.networkAddress.getClass().equals(remoteAddress.getClass()))
            {
                return false;
            }
            if (this.prefixLength < 0)
            {
                return remoteAddress.equals(networkAddress);
            }

            byte[] remAddr = remoteAddress.getAddress();
            byte[] reqAddr = networkAddress.getAddress();

            int nMaskFullBytes = this.prefixLength / 8;
            // Prefix 20 gives 2 full bytes and 0xFF00 >> 4 = 0x0FF0, which casts to byte 0xF0, the
            // top four bits. Prefix 32 gives 4 full bytes and 0xFF00, which casts to 0, so the
            // partial check is skipped and no byte past the array is read.
            byte finalByte = (byte) (0xFF00 >> (this.prefixLength & 0x7));

            // Compare the bytes that should be entirely equal
            for (int i = 0; i < nMaskFullBytes; i++)
            {
                if (remAddr[i] != reqAddr[i])
                {
                    return false;
                }
            }

            // Compare the bits in the last partial byte
            if (finalByte != 0)
            {
                if ((remAddr[nMaskFullBytes] & finalByte) == (reqAddr[nMaskFullBytes] & finalByte))
                {
                    return true;
                }
                return false; // Mismatch!
            }
            return true;
        }
        catch (IllegalArgumentException e)
        {
            // Invalid IP address. Treat as a non-match
            LoggingFW.log(10000, this, "Invalid IP address: " + address);
            return false;
        }
    }

    private InetAddress parseAddress(String address)
    {
        try
        {
            // getByName accepts literals and host names alike. A failure here becomes
            // IllegalArgumentException, which matches logs and treats as a non-match.
            return InetAddress.getByName(address);
        }
        catch (UnknownHostException e)
        {
            throw new IllegalArgumentException("Failed to parse address: " + address, e);
        }
    }
}
