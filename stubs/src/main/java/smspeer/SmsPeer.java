// Stand-in SMS peer: a plain phone on the other end of the app's SMS. It prints every message the
// emulated phone sends (inbox port, default 50402) and sends each typed line "<number>[:<port>] <text>"
// to the emulated phone (outbox port, default 50401); port 50301 reaches the app's listener.
//   java -cp stubs/target/classes smspeer.SmsPeer [inbox] [outbox] [own number]
package smspeer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public final class SmsPeer {
    public static void main(String[] args) throws IOException {
        int inbox = args.length > 0 ? Integer.parseInt(args[0]) : 50402;
        int outbox = args.length > 1 ? Integer.parseInt(args[1]) : 50401;
        String number = args.length > 2 ? args[2] : "+31600000002";
        Thread t = SmsWire.listen(inbox, "receive failed", m -> System.out.println("received from " + m.from() + " to " + m.to() + ": " + m.text()));
        System.out.println("sms peer " + number + ": inbox 127.0.0.1:" + inbox + ", sending to 127.0.0.1:" + outbox);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            int sp = line.indexOf(' ');
            if (sp > 0) {
                SmsWire.write(outbox, "sms://" + number, "sms://" + line.substring(0, sp), line.substring(sp + 1));
                System.out.println("sent to " + line.substring(0, sp));
            }
        }
        // stdin closed (e.g. started in the background): keep receiving
        try {
            t.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
