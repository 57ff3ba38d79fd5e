/*
 * Runs one HTTP request on its own thread and hands the response to a ConnectionListener, and also
 * offers static helpers for server selection, URL encoding and little-endian byte access. start
 * launches run, which calls fetch. fetch folds params into the URL and picks a server base from
 * RecordStorage. It then sends headers, the shared session cookie and any POST body. After that it
 * either lets the listener read the body through readLine, readFully and the related readers, or
 * reads the whole body into data itself. A one-second timer calls onTimer on another thread, which
 * compares the time since markActivity with a limit for the stage set by setState and ends an idle
 * request with a timeout code. fetch skips its own notification once the timer has set finished or
 * aborted.
 */
package app.device.IO;

import app.device.CMidlet;
import app.device.Settings;
import app.device.RecordStorage;
import app.device.RunnableThread;
import app.device.Strings;
import app.device.TimerJob;
import app.device.TimerListener;
import app.device.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Timer;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpTask implements Runnable, TimerListener {
    
    /**
     * Set by the first selectServer call, so the reset of server 4 happens once per run of the
     * application.
     */
    private static boolean firstRunDone;
    /**
     * Server base URLs indexed by RecordStorage.lastServer or serverChoice; index 0 is null and
     * stands for no server picked, which tryServers skips and selectServer replaces.
     */
    public static String serverUrls[] = {
        null, 
        "http://server1.maps.example:80", 
        "http://server2.maps.example:80", 
        "http://server3.maps.example:80", 
        "http://www.backup.example:8080", 
        "http://www.backup.example:8088", 
        "http://192.168.50.61",
        "http://192.168.0.63"                        
    };
    private HttpConnection connection;
    private InputStream input;
    /**
     * toString of the last caught exception, shown by getStatusText when errorMessage is null.
     */
    private String exceptionText;
    /**
     * Set by onTimer on a timeout; the read and write loops stop on it and fetch then does not
     * notify the listener again.
     */
    protected boolean finished;
    /**
     * Query string without a leading separator; buildUrl moves it into url and then sets it to
     * null.
     */
    private String params;
    /**
     * Whole response body, filled by fetch only when no listener is set.
     */
    public byte data[];    
    /**
     * Length reported by the connection, which HttpConnection.getLength gives as -1 when unknown.
     */
    public int contentLength;
    /**
     * Counts every body byte consumed by readLine and readFully, line breaks included, so
     * getRemaining tracks what is left.
     */
    public int bytesRead;
    public int startTime;
    /**
     * Time of the last progress report in readFully; 0 means none has been sent yet, which
     * triggers the initial 0-of-length report.
     */
    private int lastProgress;
    /**
     * True while tryServers pings servers; onTimer skips its idle check meanwhile, so the pings do
     * not count against the request.
     */
    protected boolean checking;
    private boolean skipParams;
    private int resultCode;
    private ConnectionListener listenerRef;
    /**
     * When true, the first body line is a numeric status that is read into errorCode before the
     * listener sees the body.
     */
    private boolean hasStatusLine;
    /**
     * Raw POST body; only its first postOffset bytes are sent.
     */
    private byte[] postData;
    private int postOffset;


    
    public HttpTask(String url, String params, boolean hasStatusLine, ConnectionListener listener) {
        super();
        this.url = url;
        this.params = params; 
        this.listenerRef = listener;
        this.hasStatusLine = hasStatusLine;        
    }
    
    public HttpTask() {
        super();
    }

    /**
     * Appends params to url, together with the common id, version, language and IMEI parameters
     * unless skipParams was called. Example: url /a.asp with params x=1 gives /a.asp?x=1&id=...,
     * while a url that already holds a '?' past its first character gets '&' instead. Clearing
     * params makes a second call leave url unchanged.
     */
    private void buildUrl() {
        if (params != null) {
            if (!skipParams) {
            params += "&" + buildCommonParams();
            }
        }
        if (params != null) {
            if (url.indexOf("?") > 0) {
                url = url + "&" + params;
            } else {
                url = url + "?" + params;            
            }    
            params = null;
        }
    }    
    
	/**
	 * Sends the session cookie that readCookie captured from an earlier response; cookie is
	 * static, so one session is shared by every task.
	 */
	private boolean applyCookie() {
		if (cookie != null) {
			try {
				connection.setRequestProperty("Cookie", cookie);
			} catch (IOException e) {
				return false;
			}
		}
		return true;
	}    
    
    /**
     * Only raises a flag. The read and write loops check it between chunks, and onTimer reports
     * code 10002 on its next tick, so a call blocked in the network layer is not interrupted.
     */
    public final void cancel() {
        cancelled = true;
    }
    
    /**
     * Exceptions thrown by the listener are swallowed so they do not escape into the fetch or
     * timer thread; in RecordStorage.fastMode the callback is delayed by two seconds.
     */
    private void notifyListener(int code) {
        if (this.listenerRef != null) {
            if (RecordStorage.fastMode) {
                Utils.sleep(2000);
            }
            try {
                this.listenerRef.onResult(this, code);
            } catch (Throwable e) {
                // Ignore
            }
        }        
    }    
    
    /**
     * Guards timerState, which the fetch thread writes and the timer thread reads.
     */
    private Object lock = new Object();
    /**
     * Request stage: 0 connecting or uploading, 1 waiting for the response, 2 reading the body;
     * onTimer maps it to a timeout limit.
     */
    private int timerState;
    private Timer timer;
    /**
     * Set by onTimer once a cancel has been reported; fetch then returns without notifying the
     * listener.
     */
    protected boolean aborted;

    /**
     * Also counts as activity, so each new stage starts with its full timeout.
     */
    private void setState(int stageIndex) {
        markActivity();
        synchronized (lock) {
            timerState = stageIndex;
        }
    }
    
    /**
     * True when the fixed server-list address answers with HTTP 200, taken as a sign that the
     * network works at all.
     */
    public static boolean checkConnectivity() {
        return HttpTask.pingUrl("http://www.maps.example/serverlist/serverlist.txt");        
    }
    
    /**
     * Opens the URL and checks only the response code. Any exception, including a permission
     * refusal, yields false, and the connection is closed either way.
     */
    public static boolean pingUrl(String pingUrl) {
        boolean online = false;
        HttpConnection connection = null;
        System.out.println(pingUrl);            
        try {
            connection = (HttpConnection) Connector.open(pingUrl, Connector.READ_WRITE);    
            if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
                online = true;
            }
        } catch (Throwable e) {
            // Ignore
        }
        try {
            if (connection != null) {
                connection.close();            
            }        
        } catch (Throwable e) {            
            // Ignore
        } 
        return online;                
    }    
    
    public static boolean pingServer(int serverIndex) {
        return HttpTask.pingUrl(serverUrls[serverIndex] + "/j2me/ISCMD001.asp");
    }    

    
    /**
     * Looks for a working server after a failure, but only when the user has not fixed one
     * (serverChoice 0) and the general connectivity check passes. The last working server is tried
     * first, then indices 1 to 4 with that one skipped; for lastServer 2 the order is 2, 1, 3, 4.
     * The search stops at the first server that answers, which is recorded in lastServer and
     * saved, or after about 60 seconds, or on a cancel.
     */
    private void tryServers() {
        int i, t;
        int sv;
        
        if (RecordStorage.serverChoice != 0) return;
        
        this.checking = true;
        if (HttpTask.checkConnectivity()) {
            if (!this.cancelled) {
                // last working server first, then the remaining ones
                t = Utils.timeStamp();
                for (i = 0; !cancelled && i <= 4 && Utils.timeStamp() - t <= 60*1000; i++) {
                    // For i equal to lastServer, sv becomes 0 and the sv > 0 test skips it, so no
                    // server is pinged twice.
                    sv = i == 0 ? 
                        RecordStorage.lastServer 
                                : (i != RecordStorage.lastServer ? i : 0);
                    if (sv > 0 && HttpTask.pingServer(sv)) {
                        RecordStorage.lastServer = sv;
                        RecordStorage.saveSettings();
                        break;
                    }
                }
            }            
        }
        // The pings may have run long; resetting the activity time gives the request a fresh
        // timeout once checking is cleared.
        markActivity();
        this.checking = false;    
    }
    
    /**
     * Letters and digits pass through, a space becomes '+', and any other char becomes '%' plus
     * the upper-case hex of its code, zero-padded below 16. Example: "a b&" gives "a+b%26", and a
     * tab gives "%09".
     */
    public static String urlEncode(String text) {
        // a stored destination without a street (entered as coordinates) has none to send
        if (text == null) return "";
        StringBuffer sb = new StringBuffer();
        char[] chars = text.toCharArray();
        char c;
        String hex;
        for (int i = 0; i < chars.length; i++) {
            c = chars[i];
            if (c == ' ') {
                sb.append('+');
            } else if ((c >= 'a' && c <= 'z') 
                        || (c >= 'A' && c <= 'Z') 
                        || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                hex = Integer.toHexString(c).toUpperCase();
                if (c < 16) {
                    sb.append("%0" + hex);
                } else {
                    sb.append("%" + hex);
                }
            }
        }
        return sb.toString();
    }
        
    
    protected boolean cancelled;
    
    private String url;
    
    private String errorMessage;
    
    private int errorCode;

    private boolean slowMode;
    
   
    /**
     * Returns -1 when the length is unknown or more bytes were consumed than were announced.
     * Example: a length of 1000 after 300 bytes read gives 700.
     */
    public final int getRemaining() {
        if (this.contentLength < 0) {
            return -1;
        } else {
            int result = this.contentLength - this.bytesRead;
            if (result < 0) {
                return -1;
            } else {
                return result;
            }
        }
    }

    /**
     * Only the IMEI is URL-encoded; the other values are inserted as they are.
     */
    private static String buildCommonParams() {
        String params = 
                "id=" + RecordStorage.cryptSuffix 
                    + '&' + "ver=" + Settings.appVersion
                        + '&' + "lan=" + Strings.getDataVersion()
                            + "&imei=" + HttpTask.urlEncode(Settings.imei);
        return params;
    }
    
    /**
     * A listener may call this from onReady; a nonzero value then replaces the result code that
     * fetch reports.
     */
    public final void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

	/**
	 * Little-endian 32-bit read: bytes 01 02 03 04 give 0x04030201, and a last byte of 0x80 or
	 * above yields a negative int.
	 */
	public static int readIntLE(byte[] data, int i) {
		int b1 = readUnsignedByte(data, i + 0);
		int b2 = readUnsignedByte(data, i + 1);
		int b3 = readUnsignedByte(data, i + 2);
		int b4 = readUnsignedByte(data, i + 3);
		return (b4 << 24) + (b3 << 16) + (b2 << 8) + b1;
	}

	/**
	 * Returns the byte sign-extended, from -128 to 127, unlike readUnsignedByte.
	 */
	public static int readByte(byte[] data, int i) {
		return data[i];
	}

	/**
	 * Unsigned 24-bit little-endian read, 0 to 16777215: bytes 10 00 01 give 0x010010.
	 */
	public static int readInt24LE(byte[] data, int i) {
		int b1 = readUnsignedByte(data, i + 0);
		int b2 = readUnsignedByte(data, i + 1);
		int b3 = readUnsignedByte(data, i + 2);
		return ((b3 << 16) + (b2 << 8) + b1);            
	}
    
	/**
	 * Reads three bytes with the first one highest, so FF 80 00 gives 0xFF8000, with the top byte
	 * zero.
	 */
	public static int readColor(byte[] data, int i) {
		int b1 = readUnsignedByte(data, i + 0);
		int b2 = readUnsignedByte(data, i + 1);
		int b3 = readUnsignedByte(data, i + 2);
		return ((b1 << 16) + (b2 << 8) + b3);            
	}

	/**
	 * Inverse of readIntLE: the lowest byte is stored first.
	 */
	public static void writeIntLE(byte[] data, int offset, int value) {
		data[offset + 0] = (byte)((value >>  0) & 0xFF);
		data[offset + 1] = (byte)((value >>  8) & 0xFF);
		data[offset + 2] = (byte)((value >> 16) & 0xFF);
		data[offset + 3] = (byte)((value >> 24) & 0xFF);
	}    
    
	/**
	 * Sign-extends the little-endian 16-bit value: FE FF reads as 65534, which becomes -2.
	 */
	public static int readShort(byte[] data, int i) {
		int res = readUnsignedShort(data, i);
		if (res >= 32768) {
			res -= 65536;
		}
		return res;
	}

	/**
	 * Stores the low 16 bits, low byte first, for readShort or readUnsignedShort to read back.
	 */
	public static void writeShort(byte[] data, int i, int value) {
		data[i + 0] = (byte)((value >>  0) & 0xFF);
		data[i + 1] = (byte)((value >>  8) & 0xFF);
	}
	
	/**
	 * Decodes count bytes with the platform default encoding after trimming trailing zero bytes
	 * from the field.
	 */
	public static String readString(byte[] buf, int i, int count) {
		// Strip trailing zero bytes
		int start = i;
		int end = i + count - 1;
		while (end >= start && buf[end] == 0) {
			end--;
		}
		return new String(buf, i, end - start + 1);
	}

	/**
	 * Copies at most maxCount bytes of the default-encoded value; bytes of the field after the
	 * copied ones keep their earlier values.
	 */
	public static void writeString(byte[] data, int i, String value, int maxCount) {
		byte[] buf = value.getBytes();
		if (maxCount > buf.length) {
			maxCount = buf.length;
		}
		System.arraycopy(buf, 0, data, i, maxCount);
	}

    
    public static int readUnsignedByte(byte[] data, int i) {
        return data[i] & 0xFF;
    }
    
	/**
	 * Little-endian read: bytes 34 12 give 0x1234.
	 */
	public static int readUnsignedShort(byte[] data, int i) {
		int b1 = readUnsignedByte(data, i + 0);
		int b2 = readUnsignedByte(data, i + 1);
		return (b2 << 8) + b1;
	}    
    
    /**
     * Maps resultCode to a localized label prefixed with two newlines, for appending to a message.
     * 0 gives an empty string, codes 500 and 10003 get a trailing '*', and any unlisted code uses
     * label 275.
     */
    public final String getErrorText() {
        if (resultCode == 0) {
            return "";
        } else {
            String text;
            switch (resultCode) {
                case 100:
                    text = Strings.getLabel(77);
                    break;
                case 500:
                    text = Strings.getLabel(276) + "*";
                    break;
                case 10001:
                    text = Strings.getLabel(76);
                    break;
                case 10003:
                    text = Strings.getLabel(274) + "*";
                    break;
                case 10004:
                    text = Strings.getLabel(209);
                    break;
                case 10005:
                    text = Strings.getLabel(259);
                    break;
                case 10006:
                    text = Strings.getLabel(264);
                    break;
                case 10007:
                    text = Strings.getLabel(267);
                    break;
                case 10008:
                    text = Strings.getLabel(274);
                    break;
                case 10009:
                    text = Strings.getLabel(276);
                    break;
                case 10010:
                    text = Strings.getLabel(585);
                    break;
                case 10011:
                    text = Strings.getLabel(586);
                    break;
                case 10012:
                    text = Strings.getLabel(584);
                    break;
                default:
                    text = Strings.getLabel(275);
                    break;

            }
            return "\n\n" + text;
        }    
    }
    
		
	/**
	 * Status returned by getResponseCode, 0 until a response arrives.
	 */
	private int httpStatus;
    
	/**
	 * Walks the response headers by index until a key is null or 100 have been seen. From the
	 * first set-cookie value that contains ASPSESSIONID, it returns the text from that name up to
	 * the next ';'. Example: ASPSESSIONIDAB=XYZ; path=/ gives ASPSESSIONIDAB=XYZ. A set-cookie
	 * header without that name is passed over.
	 */
	private String findSessionCookie() {
        int i;
        String key;
        
		try {
			for (i = 0; i < 100; i++) {
				key = connection.getHeaderFieldKey(i);
				if (key == null) {
                    return null;
                }
				if (key.equals("set-cookie")) {
					String value = connection.getHeaderField(i);
					if (value == null) {
                        return null;
                    }
					int p1 = value.indexOf("ASPSESSIONID");
					if (p1 >= 0) {
						int p2 = value.indexOf(';', p1);
						return (p2 >= 0) ? 
							value.substring(p1, p2) : value.substring(p1);
					}
				}				
			}
		} catch (IOException e) {
			// Ignore			
		}
		return null;
	}    
    
    /**
     * Picks one diagnostic suffix in priority order: a server error code (C), then a non-200 HTTP
     * status (H), then the result code (P) followed by the exception message or text on a new
     * line.
     */
    public final String getStatusText() {
        if (errorCode != 0) {
            return " (C:" + errorCode + ")";
        } else if (httpStatus != 0 && httpStatus != HttpConnection.HTTP_OK) {
            return " (H:" + httpStatus + ")";
        } else if (resultCode != 0) {
            if (errorMessage != null) {
                return " (P:" + resultCode + ")" + "\n" + errorMessage;
                } else if (exceptionText != null) {
                    return " (P:" + resultCode + ")" + "\n" + exceptionText;
                } else {                    
                    return " (P:" + resultCode + ")";
                }
        }
        return "";
    }
    
	/**
	 * Returns false if the connection refuses a header; fetch ignores the return value and
	 * continues.
	 */
	private boolean setHeaders() {
		try {
			connection.setRequestProperty("Connection", "Keep-Alive");
			String xUserAgent = 
                "MapMobile (" 
                    + Settings.appVersion 
                    + ") (" 
                    + Settings.deviceCode 
                    + ")"
            ;
			connection.setRequestProperty("X-User-Agent", xUserAgent);
			connection.setRequestProperty("Content-Language", "en-US");
			
			connection.setRequestProperty("Accept", "application/octet-stream,application/geoversum,*/*");
			return true;
		} catch (IOException e) {
			return false;
		}
	}
    
    /**
     * Sends postData, or else params as a form body, in chunks of one twentieth of the length but
     * at least 4 KB. Example: 200000 bytes go out as 20 writes of 10000, and 10000 bytes as writes
     * of 4096, 4096 and 1808. Returns false on a stream error, or when cancelled or finished stops
     * the loop. Once opened, the output stream is closed in every case.
     */
    private boolean writePayload() {
		OutputStream out;
		byte[] buf;
		int len;
        boolean ok = true;
        
        len = 0;
		try {
            if (postData != null) {
                buf = postData;
                len = this.postOffset;
                connection.setRequestProperty("Content-Type", "application/octet-stream");    
            } else {            
                ByteArrayOutputStream bos = new ByteArrayOutputStream(512);
                PrintStream output = new PrintStream(bos);
                output.print(this.params);
                output.flush();
                buf = bos.toByteArray();
                len = buf.length;
                output.close();
                bos.close();
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");    
            }
			connection.setRequestProperty("XContent-Length", len + "");
			out = connection.openOutputStream();
		} catch (IOException e) {
			return false;
		}
		try {
            final int blockSize = 4 * 1024;
            int maxPos = len;
            int lastReport, now;
            int interval = 200;
            
            int count;

            
            lastReport = Utils.timeStamp();
            // A binary upload starts with a progress report of 0 out of the total.
            if (listenerRef != null && postData != null) {
                listenerRef.onProgress(this, 0, maxPos);
            }
            int dynChunk = maxPos / 20 > blockSize ? maxPos / 20 : blockSize;
            
            int pos = 0;
                        
            while (pos < maxPos) {            
                
                if (cancelled || finished) {
                    ok = false;
                    break;
                }
                // Each chunk counts as activity, so a slow but moving upload does not trip the
                // stage timeout.
                markActivity();
                
                count = (maxPos - pos);
                if (count > dynChunk) {
                    count = dynChunk;
                }
                // Progress is reported only for a postData upload, at most every 200 ms; a
                // listener answering false sets cancelled, which ends the loop before the next
                // chunk.
                if (listenerRef != null && postData != null) {
                    now = Utils.timeStamp();
                    if (now - lastReport >= interval) {
                        if (!listenerRef.onProgress(this, pos, maxPos)) {
                            cancelled = true;
                        }
                        lastReport = now;
                    }
                }                        
                
                out.write(buf, pos, count);
                pos += dynChunk;
            }
            if (listenerRef != null) {
                listenerRef.onProgress(this, maxPos, maxPos);
            }
        } catch (IOException e) {
			ok = false;
		}

		try {
			out.close();
		} catch (IOException e) {
			// Ignore
		}        
        
		return ok;
    }    
    
    /**
     * Performs the whole request on the calling thread and returns true only for result code 0.
     * err starts at 10001 and is overwritten where a step fails in a known way: 10008 for a
     * non-200 status, 10010 for a SecurityException, the server's own code from the status line,
     * 10003 when the listener declines the body or it cannot be read whole, and 10004 when a
     * reader throws. After the stream and connection are closed, code 100 opens the install page
     * instead of notifying anyone.
     */
    public final boolean fetch() {
        int err;
        
        buildUrl();
        
        selectServer();
        String fullUrl;
        if (url.startsWith("http://")) {
            fullUrl = url;
        } else {
            // Relative paths are resolved against the base that selectServer picked just above.
            fullUrl = serverUrls[RecordStorage.lastServer] + url;
        }
        System.out.println(
            fullUrl 
                + (params != null ? ("/" + params) : "")
        );
        err = 10001;
        
        setState(0);
        // Ticks every second on the timer thread until cancelled below; onTimer ignores ticks from
        // any other timer.
        timer = TimerJob.scheduleRepeating(this, 1000, 1000); 
        
        try {
            connection = (HttpConnection) Connector.open(fullUrl, Connector.READ_WRITE);    
            
            // An upload stays in stage 0, with its 60-second limit, until the body is written; a
            // plain request moves straight to stage 1.
            setState(this.postData == null ? 1 : 0);
            setHeaders();
			applyCookie();                
            
            // buildUrl has already set params to null, so a POST is made here when setPostData
            // supplied a body.
            if (params != null || postData != null) {        
                connection.setRequestMethod(HttpConnection.POST);
                // A failed or cancelled upload is turned into an exception so that the outer catch
                // records it.
                if (!writePayload()) {
                    throw new IOException("Write POST");
                }
            }    	                
            setState(1);
             
            this.httpStatus = connection.getResponseCode();

            if (this.httpStatus != HttpConnection.HTTP_OK) {
                err = 10008;
                // The exception sends control to the outer catch, which keeps err at 10008 and
                // starts a server search.
                throw new IOException("Response: " + httpStatus);
            }
            markActivity();
            setState(2);            
            // A session cookie in a successful response replaces the shared one for later
            // requests.
            readCookie();            
            input = connection.openInputStream();    
            contentLength = (int)connection.getLength();
            bytesRead = 0;
            
           
            if (!cancelled && !finished) {
                markActivity();
        
                try {

                    if (listenerRef != null) {
                        if (this.hasStatusLine) {
                            errorCode = readLineAsInt(-1); // First line of body
                        }    
                        // A nonzero status line becomes the result and the listener never sees the
                        // body; code 1000 also triggers a server search.
                        if (errorCode != 0) {
                            err = this.errorCode;
                            if (errorCode == 1000) {
                                tryServers();
                            }
                        } else {
                            // The listener reads the body itself through the reader methods; after
                            // it returns, a code it set with setErrorCode takes precedence over
                            // its return value.
                            err = listenerRef.onReady(this) ? 0 : 10003; 
                            if (this.errorCode != 0) {
                                err = this.errorCode;
                            }
                        }
                    } else {
                        // Without a listener, the whole remaining body goes into data, which
                        // requires a known content length.
                        data = readPayload();
                        if (this.data != null) {
                            err = 0;
                        } else {
                            err = 10003;
                        }
                    }
                } catch (Throwable e) {
                    err = 10004;
                    errorMessage = e.getMessage();
                    exceptionText = e.toString();
                }
            }	                
        } catch (Throwable e) {            
            errorMessage = e.getMessage();
            exceptionText = e.toString();
            if (e instanceof SecurityException) {
                err = 10010;
            }
            // Every exception caught here, from a failed connection or a non-200 status, starts a
            // search for another server before the result is reported.
            tryServers();            
        } 
        // Stops the timeout checks before the cleanup below.
        timer.cancel();
        timer = null;
        
        try {
            if (input != null) {
                input.close();
            }
        } catch (Throwable e) {
            // Ignore
        }
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Throwable e) {            
            // Ignore
        }   
        
        resultCode = err;        
        // The timer has already reported a timeout or a cancel, so the listener is not called a
        // second time.
        if (aborted || finished) {
            return err == 0;
        } else if (err == 100) {
            // Code 100 leaves the application through the install page instead of reaching the
            // listener.
            openInstallPage();
        }
        else {
            notifyListener(err);
        }    
            
        return err == 0;
    }    
    
    
	/**
	 * Reads a bundled resource whose size is taken from available(); a short read, an error or a
	 * missing resource yields null.
	 */
	public static byte[] readResource(String name) {
		InputStream res = openResource(name);
		if (res == null) {
            return null;
        }
		byte[] buf = null;
		try {
			int avail = res.available();
			buf = new byte[avail];
			int count = avail;
			int pos = 0;
			while (count > 0) {
				int n = res.read(buf, pos, count);
				if (n <= 0) {
					buf = null;
					break;
				}
				count -= n;
				pos += n;
			}
		} catch (Throwable e) {
			buf = null;
		}
		try {
			res.close();
		} catch (Throwable e) {
			// Ignore
		}
		return buf;
	}
    

	/**
	 * Looks the name up relative to the midlet's class, so a leading '/' refers to the root of the
	 * application archive.
	 */
	public static InputStream openResource(String name) {
		return CMidlet.instance.getClass().getResourceAsStream(name);
	}    
    
    /**
     * Fixes the server index for this request in RecordStorage.lastServer. A positive serverChoice
     * takes precedence. Otherwise, once per run, a remembered server 4 is dropped, and an unset
     * server (0) becomes 2 and is saved. Example: serverChoice 0 with lastServer 0 gives 2.
     */
    private static void selectServer() {
        int serverIndex;
        if (RecordStorage.serverChoice > 0) {
            serverIndex = RecordStorage.serverChoice;
        } else {
            if (!firstRunDone) {
                firstRunDone = true;
                if (RecordStorage.lastServer == 4) {
                    RecordStorage.lastServer = 0;
                }
            }
            if (RecordStorage.lastServer == 0) {
                RecordStorage.lastServer = 2;
                RecordStorage.saveSettings();
            }
            serverIndex = RecordStorage.lastServer;
        }
        RecordStorage.lastServer = serverIndex;
    }

    /**
     * Keeps buildUrl from adding the common parameters; it has an effect only when params is not
     * null and start has not yet run.
     */
    public final void skipParams() {
        skipParams = true;
    }
    
    /**
     * First character of the next body line, or 0 at end of stream or for an empty line.
     */
    public final char readChar() {
        final String line;
        return ((line = readLine()) != null && line.length() >= 1) ? 
            line.charAt(0) : 0;
    }
    
    /**
     * Blocks until length bytes are read into buf at offset, and returns false on end of stream,
     * an error or a cancel. Reads go in chunks of length/20 but at least 4 KB, and progress is
     * reported at most every 200 ms, or every 500 ms for bodies over 30000 bytes. A listener
     * returning false sets cancelled, and the next pass returns false.
     */
    public final boolean readFully(byte[] buf, int offset, int length) {
		int count;
		int didRead;
		int p, readOffset;
		final int interval;
		final int blockSize = 4 * 1024;
        int dynChunk;
        
        // lastProgress is 0 only before the first report, so the 0-of-length report is sent once
        // per task even across several reads.
        if (lastProgress == 0) {
            lastProgress = Utils.timeStamp();
	        if (listenerRef != null) {
                listenerRef.onProgress(this, 0, length);
            }
		}
        try {
        
        dynChunk = ((length) / 20) > blockSize ? (length) / 20 : blockSize;
        interval = contentLength > 30 * 1000 ? 500 : 200;        
        
		didRead = 0;
		while (didRead < (length)) {
            if (cancelled || finished) return false;

            markActivity();
            
            count = ((length) - didRead);
            if (count > dynChunk) {
                count = dynChunk;
            }
            readOffset = offset + didRead;
            if (listenerRef != null) {
                p = Utils.timeStamp();
                if (p - lastProgress >= interval) {
                    if (!listenerRef.onProgress(this, didRead, length)) {
                        cancelled = true;
                    }
                    lastProgress = Utils.timeStamp();
                }
            }
            p = input.read(buf, readOffset, count);
			if (p < 0) {
                return false;
            }
			didRead += p;
			bytesRead += p;
		}
        } catch (Throwable e) {
            return false;
        }
    	// The completion report is sent only once the whole announced body has been consumed, not
    	// at the end of each partial read.
    	if (this.listenerRef != null && this.bytesRead == this.contentLength) {
            listenerRef.onProgress(this, length, length);                
        }
        return true;
	}

	/**
	 * Returns null rather than a partly filled array when readFully fails.
	 */
	public final byte[] readBytes(int count) {
		byte[] buf = new byte[count];
		if (!readFully(buf, 0, buf.length)) {
            return null;
        }
		return buf;
	}
	
	/**
	 * The line and defaultValue go to Utils.parseIntOr; a missing line reaches it as null.
	 */
	public final int readLineAsInt(int defaultValue) {
		String line = readLine();
		return Utils.parseIntOr(line, defaultValue);
	}    
    
    /**
     * Reads exactly the announced remaining bytes; an unknown length gives null, so a response
     * without a length cannot be loaded this way.
     */
    public final byte[] readPayload() {
        int length = this.getRemaining();
        if (this.getRemaining() < 0) {
            return null;
        }
        return readBytes(length);
    }
	
    
    /**
     * Reads byte by byte up to a line feed, drops carriage returns, and maps each byte to the char
     * of the same value, so multi-byte text is not decoded. Each byte, line feed included, is
     * added to bytesRead. Returns null at once on end of stream or an error, and returns a final
     * line without a line feed as it is.
     */
    public final String readLine() {
        StringBuffer sb;
        String line;
        
        int ch;
		try {
            sb = new StringBuffer();
            ch = input.read();
			if (ch == -1) {
                return null;
            }
			while (true) {
				bytesRead++;
				if (ch == '\n') {
					break;
				}
				if (ch != '\r') {
                    sb.append((char)ch);
				}
                ch = input.read();
				if (ch == -1) {
                    break;
                }
			}

			line = sb.toString();
		} catch (Throwable e) {
			return null;
		}
        
        return line;
    }
    
    /**
     * Runs on the thread created by start; the listener receives the result, so the return value
     * of fetch is not needed here.
     */
    public void run() {
        fetch();            
    }
    
    /**
     * Clears the cancel and timeout flags before running fetch on a new thread.
     */
    public final void start() {
        cancelled = false;
        aborted = false;
        finished = false;        
        startTime = Utils.timeStamp();
        (RunnableThread.newThread(this)).start();
    }
    
	/**
	 * Called each second on the timer thread. A pending cancel is reported as 10002. Unless a
	 * server search is running, the idle time since markActivity is then compared with the stage
	 * limit: 60 s while connecting or uploading, 30 s while waiting for the response, 20 s while
	 * reading, or 120 s for the first two stages in slow mode. Past that limit, the request is
	 * marked finished and 10005, 10006 or 10007 goes to the listener, according to the stage.
	 */
	public final void onTimer(Timer timer) {
        int timeout;
        int err;
        
        if (timer != this.timer) return;
		if (aborted || finished) {
            return;
        }

		if (cancelled) {			
			aborted = true;
			notifyListener(10002);
		}

		if (checking) {
            return;
        }
		synchronized (lock) {

			switch (timerState) {
			case 0:
				timeout = 60000;
				break;
			case 1:
				timeout = 30000;
				break;
			default:
				timeout = 20000;
				break;
			}
			if (slowMode && timerState < 2) {				
                timeout = 120000;	
            }
			if (Utils.timeStamp() - lastActivity < timeout) {
                return;
            }
			timer.cancel();
			finished = true;
			switch (timerState) {
			case 0:
				err = 10005;
				break;
			case 1:
				err = 10006;
				break;
			default:
				err = 10007;
				break;
			}
			notifyListener(err);
		}
	
    }
    
    
    /**
     * Stores the session cookie of the current response in the static cookie; returns false and
     * keeps the old cookie when none is found.
     */
    private boolean readCookie() {
		String value = findSessionCookie();
		if (value == null) {
            return false;
        }
		cookie = value;
		return true;
    }
    
    /**
     * postOffset is the number of bytes of postData to send; a non-null body makes fetch use POST
     * with an octet-stream content type.
     */
    public final void setPostData(byte[] postData, int postOffset) {
        this.postData = postData; 
        this.postOffset = postOffset;
        
    }
    
    /**
     * Raises the limit for the connect and response stages to 120 s; the reading limit stays at 20
     * s.
     */
    public final void setSlowMode() {
        this.slowMode = true;
    }
	
    /**
     * Hands an update URL carrying the common parameters to the platform, then shuts the
     * application down even if that request failed.
     */
    public final void openInstallPage() {
        try {
            String urlInstall = "http://www.maps.example/install/update?" 
                    + buildCommonParams();
            System.out.println(urlInstall);
            CMidlet.instance.platformRequest(urlInstall);
        } catch (Throwable t) {
            // Ignore
        }
        CMidlet.destroyIfRunning();
        
    }    

    /**
     * A listener can call this while it processes the body, to hold off the timeout.
     */
    public final void markActivity() {
        lastActivity = Utils.timeStamp();
    }    
    
    /**
     * Timestamp that onTimer compares with the stage limit.
     */
    private int lastActivity;
    
    /**
     * Static, so a session started by one task is sent by every later task in the process.
     */
    private static String cookie;

}
