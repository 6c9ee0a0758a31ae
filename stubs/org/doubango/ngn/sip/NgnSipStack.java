/* Stand-in for the Doubango NGN stack (no registry serves it): the members that YourCall calls. */
package org.doubango.ngn.sip;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.doubango.ngn.utils.NgnConfigurationEntry;

/** Sends plain-text SIP requests over UDP to the configured P-CSCF and reads the status code of the answer. */
public class NgnSipStack {
    private final Map<String, Object> config;

    public NgnSipStack(Map<String, Object> config) {
        this.config = config;
    }

    /** The answer's status code, or -1 when none comes within three seconds. */
    public int request(String method, String uri) {
        // Only From, plus the password as Authorization on REGISTER, is sent, unlike Doubango's
        // stack, which sends full SIP requests with Via, Call-ID and CSeq and digest credentials.
        String message = method + " " + uri + " SIP/2.0\r\nFrom: " + config.get(NgnConfigurationEntry.IDENTITY_IMPU) + "\r\n"
                + (method.equals("REGISTER") ? "Authorization: " + config.get(NgnConfigurationEntry.IDENTITY_PASSWORD) + "\r\n" : "")
                + "\r\n";
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(3000);
            byte[] out = message.getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(out, out.length,
                    InetAddress.getByName((String) config.get(NgnConfigurationEntry.NETWORK_PCSCF_HOST)),
                    (Integer) config.get(NgnConfigurationEntry.NETWORK_PCSCF_PORT)));
            DatagramPacket answer = new DatagramPacket(new byte[1500], 1500);
            socket.receive(answer);
            return Integer.parseInt(new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8).split(" ")[1]);
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }
}
