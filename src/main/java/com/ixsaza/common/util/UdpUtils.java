package com.ixsaza.common.util;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.ixsaza.leicaair.utils.CommDataPacket;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UdpUtils {
    /**
     * Largest payload a UDP datagram can carry.
     */
    static final int MAX_PACKET_SIZE = 65507;

    /**
     * A received datagram; jsonObject is its message, or null when the payload holds none.
     */
    public static class UdpDataPacket extends CommDataPacket {
        public DatagramPacket packet;
    }

    /**
     * Blocks until a datagram arrives. Returns null once the socket is closed (or gone).
     */
    public static UdpDataPacket receiveBroadcastMessage(DatagramSocket socket) {
        if (socket == null) {
            return null;
        }
        byte[] buffer = new byte[MAX_PACKET_SIZE];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        try {
            socket.receive(packet);
        } catch (IOException e) {
            return null;
        }
        UdpDataPacket message = new UdpDataPacket();
        message.packet = packet;
        message.jsonObject = CommunicationUtils.parse(packet.getData(), packet.getLength());
        return message;
    }

    public static void sendBroadcastMessage(DatagramSocket socket, InetAddress address, int port, byte[] data) throws IOException {
        socket.setBroadcast(true);
        socket.send(new DatagramPacket(data, data.length, address, port));
    }

    /**
     * The broadcast address of the Wi-Fi network, from the DHCP lease (255.255.255.255 when it
     * holds no address). Throws when Wi-Fi gives no DHCP information.
     */
    public static InetAddress getBroadcastAddress(Context context) throws IOException {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi.getDhcpInfo();
        if (dhcp == null) {
            throw new IOException("No DHCP information");
        }
        // DhcpInfo holds the address bytes in little-endian order.
        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++) {
            quads[k] = (byte) (broadcast >> (k * 8));
        }
        return InetAddress.getByAddress(quads);
    }
}
