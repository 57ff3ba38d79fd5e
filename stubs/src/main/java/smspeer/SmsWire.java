// Stand-in SMS network, the wire: each message is one loopback TCP connection carrying three
// UTF strings (sender address, destination address "sms://number[:port]", text). Used by the
// emulated phones (SmsConnection) and the plain peer (SmsPeer).
package smspeer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.Consumer;

final class SmsWire {
    record Msg(String from, String to, String text) {}

    /** Receives on a loopback port in a daemon thread, handing each message on; failures are printed. */
    static Thread listen(int port, String name, Consumer<Msg> each) throws IOException {
        ServerSocket server = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    each.accept(read(server));
                } catch (IOException e) {
                    System.out.println(name + ": " + e);
                }
            }
        }, name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    private static Msg read(ServerSocket server) throws IOException {
        try (Socket s = server.accept(); DataInputStream in = new DataInputStream(s.getInputStream())) {
            return new Msg(in.readUTF(), in.readUTF(), in.readUTF());
        }
    }

    static void write(int tcpPort, String from, String to, String text) throws IOException {
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), tcpPort);
             DataOutputStream out = new DataOutputStream(s.getOutputStream())) {
            out.writeUTF(from);
            out.writeUTF(to);
            out.writeUTF(text == null ? "" : text);
        }
    }

    /** The SMS port of an address "sms://number:port", or -1. */
    static int portOf(String address) {
        int colon = address.lastIndexOf(':');
        return colon > "sms:".length() ? Integer.parseInt(address.substring(colon + 1)) : -1;
    }
}
