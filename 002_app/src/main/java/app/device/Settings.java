/*
 * Gathers device identity and capabilities into static fields during two startup stages.
 * initStageOne reads MIDlet properties, maps microedition.platform to deviceCode and derives
 * vendor flags and soft-key codes from it. initStageTwo refines a generic deviceCode using
 * screenHeight, then probes comm ports, the GPS and location APIs, media, PIM, file access and the
 * IMEI, in an order where later probes depend on earlier ones. Both stages record timestamps in
 * CMidlet.timestamps slots 0 to 8.
 */
package app.device;

import app.device.GPS.DeviceScanner;

public final class Settings {

    /**
     * The hundreds digit selects the vendor family in applyDeviceFlags; 0 means an unknown
     * platform and 50 a plain "j2me" platform.
     */
    public static int deviceCode = 0;
    public static String imei;
    /**
     * The IMEI in upper case, passed through Utils.filterAlphaNum.
     */
    public static String imeiHash;
    public static String appVersion;
    public static String appName;
    /**
     * Set to 16 for code 102 and to 24 for other isNokia devices; otherwise left at 0.
     */
    public static int cornerWidth;
    public static int cornerHeight;
    public static boolean isSiemens = false;
    public static boolean isNokia = false;
    public static boolean isSonyEricsson = false;
    public static boolean isSamsung = false;
    public static boolean isSeries5 = false;
    public static boolean isSymbian = false;
    public static boolean supportsMidp2 = false;
    public static boolean hasGpsApi = false;
    public static boolean hasLocationApi = false;
    public static boolean hasCommPorts = false;
    public static boolean hasSmsApi = false;
    public static boolean hasPimApi = false;
    public static boolean hasFileConnection = false;
    public static boolean hasMediaVersion = false;
    public static boolean hasMediaApi = false;
    public static int mediaCapabilities = 0;
    public static boolean wideScreen;
    public static int screenWidth;
    public static boolean supportsFullScreen;
    public static boolean isNokia6600 = false;
    public static boolean isNokia6230 = false;
    /**
     * -99999 is the value left when a device family does not set that key.
     */
    public static int leftSoftKey = -99999;
    public static int middleSoftKey = -99999;
    public static int rightSoftKey = -99999;
    public static int clearKey = -99999;
    public static int callKey = -99999;
    public static int screenDpi;
    public static int backKey = -99999;
    public static int screenHeight;
    /**
     * Licence flag: nothing in this program grants it, so it stays false; without it RecordStorage
     * drops the stored GPS receiver at load.
     */
    public static boolean hasLicense;
    // Audio switches read by AudioPlayer; no device sets them, so they keep their defaults.
    public static boolean muteVolume;
    public static boolean promptDownload;
    public static boolean useLongExt;
    // Guidance switches read by RouteGuide; nothing sets them.
    public static boolean suppressNearReference;
    public static boolean suppressNearLanes;

    /**
     * AudioPlayer is only queried when the media version property exists; otherwise hasMediaApi
     * stays false and mediaCapabilities stays 0.
     */
    private static void detectMedia() {
        hasMediaVersion = (System.getProperty("microedition.media.version") != null);
        if (hasMediaVersion) {
            hasMediaApi = AudioPlayer.getInstance().supportsAudio();
            mediaCapabilities = AudioPlayer.getInstance().getCapabilities();
        }
    }

    private static void detectCommPorts() {
        // The listed codes skip the GPS API probe. Any other code tries it, and a thrown error
        // leaves hasGpsApi false.
        switch (deviceCode) {
            case 0: // none
            case 50: // j2me
            case 105: // Nokia7650
            case 106: // Nokia3650
            case 201: // CX65
            case 202: // M65
            case 301: // sonK700
            case 302: // sonT630
            case 303: // sonT610
            case 304: // sonS700
            case 306: // sonZ800
            case 400: // SEC-SGHD
            case 901: // intent JTE
            case 902: // Palm OS
                break;
            default:
                try {
                    Settings.hasGpsApi = (DeviceScanner.getApiVersion() != null);
                } catch (final Throwable t) {
                }
        }
        // Comm ports and location support depend only on whether the system property is present.
        if (System.getProperty("microedition.commports") != null) {
            Settings.hasCommPorts = true;
        }
        else {
            Settings.hasCommPorts = false;
        }
        if (System.getProperty("microedition.location.version") != null) {
            Settings.hasLocationApi = true;
        }
        else {
            Settings.hasLocationApi = false;
        }
    }

    /**
     * System properties are tried in a fixed order, then the scanner's local address if hasGpsApi
     * is set, then an empty string, so imei is never null afterwards. This needs detectCommPorts
     * to have set hasGpsApi first.
     */
    private static void detectImei() {
        String imei = System.getProperty("com.sonyericsson.imei");
        if (imei == null) {
            imei = System.getProperty("com.sonyericsson.IMEI");
        }
        if (imei == null) {
            imei = System.getProperty("com.siemens.IMEI");
        }
        if (imei == null) {
            imei = System.getProperty("phone.imei");
        }
        if (imei == null) {
            imei = System.getProperty("IMEI");
        }
        if (imei == null && Settings.hasGpsApi) {
            imei = DeviceScanner.getLocalAddress();
        }
        if (imei == null) {
            imei = "";
        }
        Settings.imei = imei;
        Settings.imeiHash = Utils.filterAlphaNum(Settings.imei.toUpperCase());
    }

    private static void detectProfiles() {
        final String property = System.getProperty("microedition.profiles");
        if (property != null) {
            // MIDP 2 support means a substring match in the profiles list. If the property is
            // missing, the flag stays false.
            Settings.supportsMidp2 = (property.indexOf("MIDP-2.0") >= 0);
        }
    }

    private static void applyDeviceFlags() {
        // Integer division picks the family, for example 305/100 = 3 sets isSonyEricsson. Flags
        // are only ever set to true, so the second call from refineDevice adds isSamsung for 400
        // or isSeries5 for 500. Those get no conflicting flag, because code 50 matched case 0 on
        // the first call.
        switch (deviceCode / 100) {
            case 1: // Nokia
                isNokia = true;
                break;
            case 2: // Siemens
                isSiemens = true;
                break;
            case 3: // SonyEricsson
                isSonyEricsson = true;
                break;
            case 4: // Samsung
                isSamsung = true;
                break;
            case 5:
                isSeries5 = true;
                break;
            case 9:
                isSymbian = true;
                break;
            // All other J2ME devices.
            case 0:
                break;
        }
        isNokia6230 = (deviceCode == 102 || deviceCode == 110);
        isNokia6600 = deviceCode == 101;
        // Full screen is allowed for every device that is not isSiemens, and for code 204.
        supportsFullScreen = (!isSiemens || deviceCode == 204);
        if (deviceCode == 102) {
            cornerWidth = cornerHeight = 16;
        }
        else if (isNokia) {
            cornerWidth = cornerHeight = 24;
        }
        if (isSiemens) {
            leftSoftKey = -1;
            middleSoftKey = -26;
            rightSoftKey = -4;
            // Code 204 uses a different clear key from other isSiemens devices.
            clearKey = ((deviceCode == 204) ? -17 : -9);
            callKey = -11;
        }
        else {
            // Codes 900 and 903 return early, leaving the clearKey, callKey and backKey at -99999.
            if (deviceCode == 900) {
                leftSoftKey = -6;
                middleSoftKey = -5;
                rightSoftKey = -8;
                return;
            }
            if (deviceCode == 903) {
                leftSoftKey = -7;
                middleSoftKey = -5;
                rightSoftKey = -6;
                return;
            }
            // The series-5 branch sets clearKey back to -99999 and gives backKey a value.
            if (isSeries5) {
                leftSoftKey = -21;
                middleSoftKey = -20;
                rightSoftKey = -22;
                clearKey = -99999;
                callKey = -10;
                backKey = -23;
            }
            else {
                leftSoftKey = -6;
                middleSoftKey = -5;
                rightSoftKey = -7;
                // The 6230 variants (102, 110) and code 111 keep clearKey at -99999.
                if (!isNokia6230 && deviceCode != 111) {
                    clearKey = -8;
                }
                callKey = -10;
                if (isSonyEricsson) {
                    backKey = -11;
                }
            }
        }
    }

    /**
     * More specific substrings come before the shorter ones they contain: "Nokia6230i" before
     * "Nokia6230", "SEC-SGHD720" before "SEC-SGHD", and "sonP900" before "SonyEricsson". A bare
     * "Nokia" comes last and gives 100. A null property leaves deviceCode unchanged.
     */
    private static void detectPlatform() {
        int code;
        final String property = System.getProperty("microedition.platform");
        if (property == null) {
            return;
        }
        if (property.indexOf("Nokia6600") >= 0) {
            code = 101;
        }
        else if (property.indexOf("Nokia6230i") >= 0) {
            code = 110;
        }
        else if (property.indexOf("Nokia6230") >= 0) {
            code = 102;
        }
        else if (property.indexOf("Nokia7610") >= 0) {
            code = 104;
        }
        else if (property.indexOf("Nokia7650") >= 0) {
            code = 105;
        }
        else if (property.indexOf("Nokia3650") >= 0) {
            code = 106;
        }
        else if (property.indexOf("Nokia6630") >= 0) {
            code = 107;
        }
        else if (property.indexOf("Nokia6260") >= 0) {
            code = 108;
        }
        else if (property.indexOf("Nokia6670") >= 0) {
            code = 109;
        }
        else if (property.indexOf("Nokia8800") >= 0) {
            code = 111;
        }
        else if (property.indexOf("CX65") >= 0) {
            code = 201;
        }
        else if (property.indexOf("M65") >= 0) {
            code = 202;
        }
        else if (property.indexOf("S65") >= 0) {
            code = 203;
        }
        else if (property.indexOf("CX75") >= 0) {
            code = 204;
        }
        else if (property.indexOf("sonK700") >= 0) {
            code = 301;
        }
        else if (property.indexOf("sonT630") >= 0) {
            code = 302;
        }
        else if (property.indexOf("sonT610") >= 0) {
            code = 303;
        }
        else if (property.indexOf("sonS700") >= 0) {
            code = 304;
        }
        else if (property.indexOf("sonK750") >= 0) {
            code = 305;
        }
        else if (property.indexOf("sonZ800") >= 0) {
            code = 306;
        }
        else if (property.indexOf("sonP900") >= 0) {
            code = 903;
        }
        else if (property.indexOf("SonyEricsson") >= 0) {
            code = 300;
        }
        else if (property.indexOf("SEC-SGHD720") >= 0) {
            code = 401;
        }
        else if (property.indexOf("SEC-SGHD") >= 0) {
            code = 400;
        }
        else if (property.indexOf("Symbian") >= 0) {
            code = 900;
        }
        else if (property.indexOf("intent JTE") >= 0) {
            code = 901;
        }
        else if (property.indexOf("Palm OS") >= 0) {
            code = 902;
        }
        else if (property.indexOf("Nokia") >= 0) {
            code = 100;
        }
        else {
            // Only an exact "j2me" gives code 50; any other unmatched platform string gives 0.
            if (!property.equals("j2me")) {
                Settings.deviceCode = 0;
                return;
            }
            code = 50;
        }
        Settings.deviceCode = code;
    }

    private static void detectDevice() {
        detectPlatform();
        applyDeviceFlags();
    }

    /**
     * Only code 50 is refined using screenHeight, which must be set before initStageTwo. Flags are
     * then applied again for the new code.
     */
    private static void refineDevice() {
        if (deviceCode == 50) { // j2me
            // Heights 204 and 149 give code 500, and 320 gives 400; any other height keeps 50, and
            // the flags are applied again with the same result.
            if (screenHeight == 204 || screenHeight == 149) {
                deviceCode = 500;
            }
            if (screenHeight == 320) {
                deviceCode = 400;
            }
            applyDeviceFlags();
        }
    }

    public static void detectSms() {
        Settings.hasSmsApi = (System.getProperty("wireless.messaging.sms.smsc") != null);
    }

    private static void readAppProperties() {
        appVersion = CMidlet.instance.getAppProperty("MIDlet-Version");
        appName = CMidlet.instance.getAppProperty("MIDlet-Name");
    }

    /**
     * BacklightController's constructor reads the vendor flags set here, so it only sees the flags
     * from stages that ran before init.
     */
    public static void initStageOne() {
        CMidlet.timestamps[0] = Utils.timeStamp();
        readAppProperties();
        detectDevice();
        CMidlet.timestamps[1] = Utils.timeStamp();
        detectProfiles();
        CMidlet.timestamps[2] = Utils.timeStamp();
    }

    public static void initStageTwo() {
        CMidlet.timestamps[3] = Utils.timeStamp();
        // refineDevice has to run before detectCommPorts, because a code changed to 400 joins the
        // list that skips the GPS probe, while 500 does not. detectImei comes last because it
        // reads hasGpsApi.
        refineDevice();
        detectCommPorts();
        CMidlet.timestamps[4] = Utils.timeStamp();
        detectMedia();
        CMidlet.timestamps[5] = Utils.timeStamp();
        Settings.hasPimApi = (System.getProperty("microedition.pim.version") != null);
        CMidlet.timestamps[6] = Utils.timeStamp();
        Settings.hasFileConnection = (System.getProperty("microedition.io.file.FileConnection.version") != null);
        CMidlet.timestamps[7] = Utils.timeStamp();
        detectImei();
        CMidlet.timestamps[8] = Utils.timeStamp();
    }
}
