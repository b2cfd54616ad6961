/*
 * Resolves a hostname for OkHttp through the system resolver and reorders the results so IPv4
 * addresses come before IPv6 ones, turning a NullPointerException from the resolver into an
 * UnknownHostException that keeps it as the cause.
 */
package com.ralritor.smartschool.http;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Dns;

public class ApiDns implements Dns {

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        if (hostname == null) {
            throw new UnknownHostException("hostname == null");
        }
        try {
            // IPv4地址优先
            List<InetAddress> inets = new ArrayList<>();
            for (InetAddress address : InetAddress.getAllByName(hostname)) {
                if (address instanceof Inet4Address) {
                    // Inserting at index 0 moves each IPv4 address ahead of all others but
                    // reverses their relative order, e.g. resolver order A1, B6, A2 becomes A2,
                    // A1, B6.
                    inets.add(0, address);
                } else {
                    inets.add(address);
                }
            }
            return inets;
        } catch (NullPointerException e) {
            UnknownHostException unknownHostException =
                    new UnknownHostException("Broken system behaviour");
            unknownHostException.initCause(e);
            throw unknownHostException;
        }
    }
}
