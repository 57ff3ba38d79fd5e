// Stand-in for the phone network's SMS delivery: MicroEmulator's jsr-120 library
// (org.microemu:microemu-jsr-120:2.0.3) ships only empty shells (its sms Connection opens to null
// and sends nothing), so this MessageConnection carries text messages between emulated phones
// and the plain peer (SmsPeer) over loopback TCP (SmsWire). Settings (JVM properties) of a phone:
// sms.number (own number), sms.inbox (TCP port its messages arrive on, default 50401) and
// sms.outbox (TCP port of the other side's inbox, default 50402).
package smspeer;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

public final class SmsConnection implements MessageConnection {
    static final String NUMBER = System.getProperty("sms.number", "+31600000001");
    static final int INBOX = Integer.getInteger("sms.inbox", 50401);
    static final int OUTBOX = Integer.getInteger("sms.outbox", 50402);
    private static final Map<Integer, BlockingQueue<Text>> QUEUES = new ConcurrentHashMap<>();

    private final String address;
    private final int port;
    private volatile boolean closed;

    /** "sms://:port" receives on that port, "sms://number[:port]" sends. */
    SmsConnection(String name) {
        address = name;
        String rest = name.substring("sms://".length());
        port = rest.startsWith(":") ? Integer.parseInt(rest.substring(1)) : -1;
    }

    /** Starts this phone's inbox: messages for an SMS port wait for receive(), others are shown. */
    static void startInbox() throws IOException {
        SmsWire.listen(INBOX, "sms inbox", m -> {
            int p = SmsWire.portOf(m.to());
            if (p < 0) {
                System.out.println("[sms to " + NUMBER + "] from " + m.from() + ": " + m.text());
            } else {
                Text msg = new Text(m.from());
                msg.text = m.text();
                queue(p).add(msg);
            }
        });
    }

    private static BlockingQueue<Text> queue(int p) {
        return QUEUES.computeIfAbsent(p, k -> new LinkedBlockingQueue<>());
    }

    public Message newMessage(String type) {
        return newMessage(type, port < 0 ? address : null);
    }

    public Message newMessage(String type, String to) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("only text messages are carried: " + type);
        }
        Text m = new Text(to);
        m.text = "";
        return m;
    }

    public int numberOfSegments(Message msg) {
        return 1;
    }

    public Message receive() throws IOException {
        if (port < 0) {
            throw new IOException("not a receiving connection: " + address);
        }
        try {
            while (!closed) {
                Text m = queue(port).poll(500, TimeUnit.MILLISECONDS);
                if (m != null) {
                    return m;
                }
            }
        } catch (InterruptedException e) {
            throw new InterruptedIOException();
        }
        throw new IOException("closed");
    }

    public void send(Message msg) throws IOException {
        String to = msg.getAddress() != null ? msg.getAddress() : address;
        SmsWire.write(OUTBOX, "sms://" + NUMBER, to, ((Text) msg).text);
    }

    public void setMessageListener(MessageListener listener) throws IOException {
        throw new IOException("message listeners are not carried");
    }

    public void close() {
        closed = true;
    }

    /** A text message; the address is the destination of a sent one, the sender of a received one. */
    static final class Text implements TextMessage {
        String address, text;
        private final Date time = new Date();

        Text(String address) {
            this.address = address;
        }

        public String getAddress() { return address; }
        public void setAddress(String a) { address = a; }
        public Date getTimestamp() { return time; }
        public String getPayloadText() { return text; }
        public void setPayloadText(String t) { text = t; }
    }
}
