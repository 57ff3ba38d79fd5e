// Stand-in wiring for SMS in MicroEmulator: started with "--impl smspeer.SmsImplementation", it
// registers SmsConnection for sms:// URLs (MicroEmulator's ImplFactory.registerGCF) in place of
// the empty shell of microemu-jsr-120, and opens this phone's inbox.
package smspeer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorDelegate;

/**
 * Starts the inbox before registering the sms scheme, so a port that cannot be bound aborts with
 * IllegalStateException and nothing is registered; every open ignores mode and timeouts, and
 * stream opens always throw ConnectionNotFoundException.
 */
public final class SmsImplementation implements ImplementationInitialization, ConnectorDelegate {
    public void registerImplementation(Map parameters) {
        try {
            SmsConnection.startInbox();
        } catch (IOException e) {
            throw new IllegalStateException("sms inbox port " + SmsConnection.INBOX, e);
        }
        ImplFactory.registerGCF("sms", this);
        System.out.println("[sms] phone " + SmsConnection.NUMBER + ": inbox 127.0.0.1:" + SmsConnection.INBOX
                + ", outbox 127.0.0.1:" + SmsConnection.OUTBOX);
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    public Connection open(String name) {
        return new SmsConnection(name);
    }

    public Connection open(String name, int mode) {
        return open(name);
    }

    public Connection open(String name, int mode, boolean timeouts) {
        return open(name);
    }

    public DataInputStream openDataInputStream(String name) throws IOException {
        throw new ConnectionNotFoundException(name);
    }

    public DataOutputStream openDataOutputStream(String name) throws IOException {
        throw new ConnectionNotFoundException(name);
    }

    public InputStream openInputStream(String name) throws IOException {
        throw new ConnectionNotFoundException(name);
    }

    public OutputStream openOutputStream(String name) throws IOException {
        throw new ConnectionNotFoundException(name);
    }
}
