/*
 * Sends text SMS messages and, in a separate receive mode, listens for incoming ones on a fixed
 * port. It extends HttpTask to use start, which runs this class's run on a new thread, and the
 * aborted flag. run either loops on the receiving connection or sends one message per address and
 * reports the outcome through the ConnectionListener. Incoming text is split by TokenReader. The
 * first token decides whether a position goes into the history, updates the live position, or
 * replaces the user profile.
 */
package app.device.IO;

import app.device.ADR.Address;
import app.device.Settings;
import app.device.RecordStorage;
import app.device.TokenReader;
import app.device.Utils;
import math.ProjectedPoint;

import javax.microedition.io.Connector;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsMessenger extends HttpTask implements Runnable{
    private String address;
    private String[] addresses;
    public static String phoneNumber = "+31600000000"; 
    private String message;
    private ConnectionListener listener;
    private boolean withPort;
    private int sendResult;
    private int errorCount;
    /**
     * The receiver created by startReceiver; sender objects are not stored here.
     */
    private static SmsMessenger instance;
    private MessageConnection messageConnection;
    /**
     * Set only by the no-argument constructor; selects receiving in run.
     */
    private boolean receiveMode;
    /**
     * True while receiveLoop runs with an open connection; other threads read it through
     * isReceiving.
     */
    private boolean receiving;
    /**
     * Port used both for listening and, when withPort is set, as the destination port of sent
     * messages.
     */
    public static int smsPort = 50301;
    /**
     * Last position from an N4AFM message, updated in place; positionCount counts how many have
     * arrived.
     */
    public ProjectedPoint position;

    public int positionCount;
    
    public SmsMessenger() {
        super();
        receiveMode = true;
    }    
    
    public SmsMessenger(String[] addresses, 
    String message, 
    boolean withPort, 
    ConnectionListener listener) {
        super();
        this.addresses = addresses;
        this.message = message;
        this.withPort = withPort;
        this.listener = listener;
    }

    public SmsMessenger(String address, 
    String message, 
    boolean withPort, 
    ConnectionListener listener) {
        super();
        this.address = address;
        this.message = message;
        this.withPort = withPort;
        this.listener = listener;
    }    
    
    public static SmsMessenger getInstance() {
        return instance;
    }    
    
    /**
     * Replaces any earlier receiver reference without stopping that receiver.
     */
    public static void startReceiver() {
        instance = new SmsMessenger();        
        instance.start();      
    }

    public static boolean isReceiving() {
        if (instance != null) {
            return instance.receiving;
        }
        return false;
    }    
    
    /**
     * Takes longitude, then latitude, as integers from the next two tokens.
     */
    private void handleFmMessage(TokenReader tr)
    {
           if (position == null) {
                position = new ProjectedPoint();
           }
           position.setLongitude(Utils.parseInt(tr.nextToken()));
           position.setLatitude(Utils.parseInt(tr.nextToken()));
           positionCount++;
    }


    
    /**
     * A message that fails Address.parse leaves the stored profile unchanged; a valid one replaces
     * it and is saved.
     */
    private static void handleOwnMessage(TokenReader tr)
    {
        Address address;
               address = new Address();
               if (!address.parse(tr)) {
                   return;
               }
               RecordStorage.userProfile = address;
               RecordStorage.saveStartItem();
    }
    
    /**
     * Messages with any other header are ignored.
     */
    private void dispatch(String sender, String text)
    {    
        TokenReader tr = new TokenReader(text);
        String header;
        header = tr.nextToken();        
        if (header.equals("N4APOS")) {
            handlePosition(sender, tr);
        } else if (header.equals("N4AFM")) {
            handleFmMessage(tr);            
        } else if (header.equals("N4AOWN")) {
            handleOwnMessage(tr);
        }        
    }
    
    /**
     * Builds a history entry of kind 5 from the longitude, latitude and city tokens, in that
     * order, tagged with the sender address.
     */
    private static void handlePosition(String sender, TokenReader tr)
    {
        Address address = new Address();
        address.sender = sender;
        address.point.setLongitude(Utils.parseInt(tr.nextToken()));
        address.point.setLatitude(Utils.parseInt(tr.nextToken()));
        address.city = tr.nextToken();
        address.kind = 5;
        RecordStorage.addToHistory(address);
    }

    /**
     * Opens a server connection on smsPort and receives one message per pass until aborted is set,
     * waiting a second between passes. If the port cannot be opened, the loop ends at once. Binary
     * messages are read and discarded, and errors only increase errorCount.
     */
    private void receiveLoop() {
        String dstAddr;
        
        dstAddr = "sms://:" + smsPort;
        
            try {
                messageConnection = (MessageConnection) Connector.open(dstAddr);                            
        
            } catch (Throwable e) {    
                messageConnection = null;        
            }
        
        while (!aborted) {
            if (messageConnection == null) {
                break;            
            }
            receiving = true;
            this.errorCount = 0;
            try {    
            
                // receive blocks until a message arrives, so aborted is seen only after the next
                // message or error.
                Message msg = messageConnection.receive();
                if (msg != null) {
                   String addr = msg.getAddress();
                   if (msg instanceof TextMessage) {
                       String text = ((TextMessage)msg).getPayloadText();
                       dispatch(addr, text);
                   } else {
                       ((BinaryMessage)msg).getPayloadData();
                   }
                }

            } catch (Throwable e) {        
                this.errorCount++;
            }
            Utils.sleep(1000);

        }        
        try {
            if (messageConnection != null) {
                messageConnection.close();
            }
        } catch (Throwable e) {
        }
        receiving = false;        
    }

    /**
     * In receive mode nothing is reported to a listener. In send mode a list skips null and empty
     * entries and stops once aborted is set. sendResult stays 10001 once any address fails, even
     * if later ones succeed, and the listener gets 10002 instead when the task was aborted.
     */
    public final void run() {
        if (receiveMode) {
            Settings.detectSms();
            if (Settings.hasSmsApi) {
                receiveLoop();
            }
            return;
        }
        this.sendResult = 0;
        if (addresses != null) {
            for (int i = 0; i < addresses.length; i++) {
                if (aborted) break;
                address = addresses[i];
                if (address != null) {
                    if (address.length() > 0) {
                        sendMessage();
                    }
                }
            }
        } else {
            sendMessage();
        }        
        
        if (listener != null) {
            listener.onResult(this, aborted ? 10002 : sendResult);
        }
    }
    
    /**
     * Opens a client connection to the address, adding smsPort when withPort is set, sends message
     * as one text message and closes the connection; any failure sets sendResult to 10001.
     */
    private void sendMessage() {
        String dstAddr;
        
        Message msg;
        TextMessage msgText;
        
        dstAddr = "sms://" + this.address;
        if (withPort) {
            dstAddr += ":" + smsPort;
        }
        
        System.out.println(dstAddr);
            try {
                messageConnection = (MessageConnection) Connector.open(dstAddr);                            
                msg = messageConnection.newMessage(MessageConnection.TEXT_MESSAGE);
                msgText = (TextMessage) msg;
                msgText.setAddress(dstAddr);
                msgText.setPayloadText(this.message);
                messageConnection.send(msg);
        
            } catch (Throwable e) {    
                System.out.println("ERR " + e + " " + e.getMessage());
                sendResult = 10001;
            }    
        
        try {
            if (messageConnection != null) {
                messageConnection.close();
            }
        } catch (Throwable e) {            
        }        
    }


}
