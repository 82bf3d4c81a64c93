/*
 * Sends two datagrams over loopback and checks that receiveBroadcastMessage returns each packet
 * with its payload parsed as JSON. A payload that is not JSON still gives a message, with a null
 * jsonObject. After the socket is closed, the call returns null.
 */
package com.ixsaza.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Test;

public class UdpUtilsTest {

    @Test
    public void receivesParsesAndEndsOnClose() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        // Port 0 lets the system pick a free port for each socket.
        DatagramSocket receiver = new DatagramSocket(0, loopback);
        DatagramSocket sender = new DatagramSocket(0, loopback);
        UdpUtils.sendBroadcastMessage(sender, loopback, receiver.getLocalPort(), CommunicationUtils.serialize(11));
        UdpUtils.sendBroadcastMessage(sender, loopback, receiver.getLocalPort(), "junk".getBytes("UTF-8"));

        UdpUtils.UdpDataPacket message = UdpUtils.receiveBroadcastMessage(receiver);
        assertEquals(11, message.jsonObject.getInt("commandID"));
        // The raw packet is kept, so the sender's port and address can be read from it.
        assertEquals(sender.getLocalPort(), message.packet.getPort());
        message = UdpUtils.receiveBroadcastMessage(receiver);
        assertEquals(loopback, message.packet.getAddress());
        assertNull(message.jsonObject);

        receiver.close();
        sender.close();
        // A receive on the closed socket gives null rather than an exception.
        assertNull(UdpUtils.receiveBroadcastMessage(receiver));
    }
}
