/*
 * Works out the host's network identity as text for the packager. A `packager.hostname` system
 * property wins outright. Otherwise it scans network interfaces that are up and not loopback for
 * IPv4 addresses. It returns the chosen address as a dotted quad, or as its host name when
 * `packager.use.hostname.not.ip` is set. Socket errors are printed, and the method falls back to
 * loopback text when nothing was picked.
 */
package com.syvevio.packager.api;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostnameUtil {

    private static final Logger log = LoggerFactory.getLogger(HostnameUtil.class);

    public static String getHostname() throws UnknownHostException {

        if (System.getProperty("packager.hostname") != null) {
            return System.getProperty("packager.hostname");
        }

        // Only the presence of this property matters; any value, even an empty one, switches the
        // result to a host name.
        boolean useHostname = System.getProperty("packager.use.hostname.not.ip") != null;

        // Starts true so the first qualifying address is taken; once a non site-local address is
        // taken it turns false, which freezes the choice.
        boolean siteLocal = true;

        Inet4Address bestMatch = null;

        //Pick a non-loopback IPv4 address of an interface that is up
        try {
            Enumeration<NetworkInterface> nicList = NetworkInterface.getNetworkInterfaces();
            while (nicList.hasMoreElements()) {
                NetworkInterface nic = nicList.nextElement();

                if (!nic.isLoopback() && nic.isUp()) {
                    Enumeration<InetAddress> nicAddrList = nic.getInetAddresses();
                    while (nicAddrList.hasMoreElements()) {
                        InetAddress nicAddr = nicAddrList.nextElement();

                        if (nicAddr instanceof Inet4Address) {
                            try {
                                Inet4Address nicAddrIPv4 = (Inet4Address) nicAddr;

                                //Keep replacing the candidate until a non site local address has been taken
                                if (!nicAddrIPv4.isLoopbackAddress() &&
                                        siteLocal) {


                                    // The result is therefore the first non site-local address in
                                    // enumeration order, or else the last site-local one seen.
                                    bestMatch = nicAddrIPv4;

                                    log.debug("Candidate " + nicAddrIPv4);

                                    siteLocal = nicAddrIPv4.isSiteLocalAddress();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        } catch (SocketException e1) {
            e1.printStackTrace();
        }

        // Reached when no interface qualifies or enumeration threw.
        if (bestMatch == null) {
            return "127.0.0.1";
        }

        if (useHostname) {
            // Resolves the name through `InetAddress.getHostName`, which may perform a reverse
            // lookup.
            return bestMatch.getHostName();
        }

        // Masking with 0xFF turns each signed byte into 0 to 255; for example, byte -64 becomes
        // 192.
        return (bestMatch.getAddress()[0] & 0xFF) + "." +
                (bestMatch.getAddress()[1] & 0xFF) + "." +
                (bestMatch.getAddress()[2] & 0xFF) + "." +
                (bestMatch.getAddress()[3] & 0xFF);

    }
}
