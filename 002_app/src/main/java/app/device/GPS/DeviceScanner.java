/*
 * Finds nearby Bluetooth devices and picks one that offers the serial port service, to use as a
 * GPS source. startDiscovery runs a device inquiry, and its results fill the parallel devices and
 * deviceClasses vectors. When the inquiry ends or the user stops it, onInquiryDone starts
 * prepareSelection through a timer. prepareSelection marks candidates by device class.
 * advanceToSelected and searchNextServices then probe the candidates one at a time, starting a
 * GpsReader on each service found, and onConnectResult takes the outcome for the current device
 * and moves on. After the last device, promptSelection connects the only device left or offers a
 * menu, and connectDevice saves the chosen URL, name and address into RecordStorage.
 */
package app.device.GPS;

import app.device.RecordStorage;
import app.device.ScreenManager;
import app.device.Strings;
import app.device.TimerJob;
import app.device.TimerListener;
import app.device.UI.BitmapFont;
import app.device.UI.Dialog;
import app.device.UI.Menu;
import app.device.UI.MenuCommand;

import java.io.IOException;
import java.util.Timer;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class DeviceScanner implements TimerListener {
    /**
     * 4353 is 0x1101, the short UUID of the Bluetooth Serial Port service class. The static block
     * wraps it in serviceUuids as the only UUID each service search asks for.
     */
    public static UUID serialPortUuid = new UUID(4353L);
    public static UUID[] serviceUuids;
    private GpsTracker callback;
    /**
     * Holds the first record from the latest servicesDiscovered callback. searchNextServices
     * clears it before each search so that onServiceSearchResult can tell when none came back.
     */
    private ServiceRecord serviceRecord = null;
    /**
     * These are the current listeners, and callbacks from any other listener object are ignored.
     * Setting these fields to null or replacing them therefore silences stale callbacks.
     */
    private DiscoveryListener inquiryListener = null;
    private DiscoveryListener serviceListener = null;
    /**
     * Transaction id of the running service search, or -1 when none is running; cancelSearch
     * checks it before cancelling.
     */
    private int searchId = -1;
    public DiscoveryAgent discoveryAgent;
    private int deviceCount;
    /**
     * One-based cursor during the service walk. After searchNextServices increments it, the device
     * being probed is at currentIndex - 1.
     */
    private int currentIndex;
    /**
     * attemptCount counts finished service searches and connectedCount counts non-transient
     * connect results. prepareSelection resets both.
     */
    private int attemptCount;
    private int connectedCount;
    /**
     * devices and deviceClasses grow in step from deviceDiscovered, so one index addresses both a
     * device and its class. deviceNames, selected and records are later sized to deviceCount and
     * use the same indexing.
     */
    private Vector devices;
    private Vector deviceClasses;
    private ServiceRecord[] records;
    private String[] deviceNames;
    /**
     * Candidate flags. prepareSelection sets them by device class, and a failed service search or
     * connection clears them. Entries still true at the end are the devices offered to the user.
     */
    private boolean[] selected;
    private Timer inquiryTimer;
    private Timer serviceTimer;
    private Dialog waitDialog;
    private SearchScreen searchScreen;
    public LocalDevice localDevice;
    private GpsReader connectionThread;

    public DeviceScanner(GpsTracker tracker) {
        this.callback = tracker;
    }

    public static String getApiVersion() {
        return LocalDevice.getProperty("bluetooth.api.version");
    }

    /**
     * Passing false lets the stack return a cached name instead of always querying the remote
     * device. A failed lookup gives null, and SearchScreen then leaves the device out of its list.
     */
    public static String getDeviceName(RemoteDevice device) {
        try {
            return device.getFriendlyName(false);
        } catch (IOException ioException) {
            return null;
        }
    }

    /**
     * Same lookup as getDeviceName, but returns a fixed placeholder on failure, so menus and
     * RecordStorage always get a string.
     */
    private static String getDeviceNameOrDefault(RemoteDevice device) {
        try {
            return device.getFriendlyName(false);
        } catch (IOException ioException) {
            return "<no name>";
        }
    }

    /**
     * Catches Throwable so that a platform without the Bluetooth API yields null instead of an
     * error.
     */
    public static String getLocalAddress() {
        try {
            return LocalDevice.getLocalDevice().getBluetoothAddress();
        } catch (Throwable cannot_use_for_inquiry) {
            return null;
        }
    }

    /**
     * Any Throwable, including a missing Bluetooth API class, is reported as false. The local
     * device is made discoverable in general inquiry mode before its discovery agent is taken.
     */
    private boolean initLocalDevice() {
        try {
            this.localDevice = LocalDevice.getLocalDevice();
            this.localDevice.setDiscoverable(DiscoveryAgent.GIAC);
            this.discoveryAgent = this.localDevice.getDiscoveryAgent();
            return true;
        } catch (Throwable bluetooth_not_supported) {
            return false;
        }
    }

    /**
     * Initializes only once; later calls reuse localDevice.
     */
    public final boolean ensureLocalDevice() {
        if (this.localDevice != null) {
            return true;
        }
        return this.initLocalDevice();
    }

    /**
     * Clearing the fields after cancelling makes the identity checks in the listeners drop any
     * callback still delivered for the cancelled operations.
     */
    public final void cancelSearch() {
        if (this.discoveryAgent == null) {
            return;
        }
        if (this.inquiryListener != null) {
            this.discoveryAgent.cancelInquiry(this.inquiryListener);
        }
        if (this.searchId != -1) {
            this.discoveryAgent.cancelServiceSearch(this.searchId);
        }
        this.inquiryListener = null;
        this.serviceListener = null;
        this.searchId = -1;
    }

    /**
     * selectedIndex is a device index, not a menu position. records has an entry only for devices
     * whose service search succeeded, so any other device ends in the error dialog.
     */
    public final void connectDevice(int selectedIndex) {
        RemoteDevice device = (RemoteDevice)this.devices.elementAt(selectedIndex);
        ServiceRecord record = this.records[selectedIndex];
        if (device == null || record == null) {
            Dialog.showDialog(Strings.getLabel(134), this.callback);
            return;
        }
        // The connection URL asks for no authentication or encryption and does not require the
        // master role.
        RecordStorage.accountA = record.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
        RecordStorage.accountB = DeviceScanner.getDeviceNameOrDefault(device);
        RecordStorage.accountC = device.getBluetoothAddress();
        RecordStorage.accountD = "";
        this.callback.showStatus();
    }

    /**
     * Drops every per-scan array so the next scan starts empty, and closes the progress dialog if
     * one is open.
     */
    public final void reset() {
        this.devices = null;
        this.deviceClasses = null;
        this.deviceNames = null;
        this.selected = null;
        this.records = null;
        if (this.waitDialog != null) {
            this.waitDialog.close();
            this.waitDialog = null;
        }
    }

    /**
     * Counts the devices still flagged. Zero shows one of two messages, one device is connected
     * directly, and two or more are listed in a menu.
     */
    private void promptSelection() {
        this.currentIndex = -1;
        int lastSelected = 0;
        int selectedCount = 0;
        for (int i = 0; i < this.deviceCount; ++i) {
            if (!this.selected[i]) continue;
            ++selectedCount;
            lastSelected = i;
        }
        if (selectedCount == 0) {
            // A different message is shown when every attempt was counted in connectedCount.
            if (this.connectedCount > 0 && this.connectedCount == this.attemptCount) {
                Dialog.showDialog(Strings.getLabel(130), this.callback);
            } else {
                Dialog.showDialog(Strings.getLabel(129), this.callback);
            }
            return;
        }
        if (selectedCount == 1) {
            this.connectDevice(lastSelected);
            return;
        }
        Menu menu = new Menu(139, this.callback);
        for (int i = 0; i < this.deviceCount; ++i) {
            if (!this.selected[i]) continue;
            // Each item's command id is 9000 plus the device index, so device 2 gets 9002 and the
            // index can be recovered by subtracting 9000.
            menu.addItem(new MenuCommand(9000 + i, this.deviceNames[i]));
        }
        menu.setFlag(1, true);
        menu.show();
    }

    /**
     * Skips unflagged entries from the cursor. Reaching deviceCount ends the walk; otherwise the
     * next search starts from a timer callback. Example with selected {false, true, true}: from 0
     * the loop stops at 1, and searchNextServices probes device 1 and leaves the cursor at 2.
     * Device 2 is probed next, and with the cursor at 3 the prompt is shown.
     */
    private void advanceToSelected() {
        while (this.currentIndex < this.deviceCount && !this.selected[this.currentIndex]) {
            ++this.currentIndex;
        }
        if (this.currentIndex == this.deviceCount) {
            this.promptSelection();
            return;
        }
        this.serviceTimer = TimerJob.scheduleOnce(this, 100);
    }

    private void onServiceSearchResult(int responseCode) {
        // Every completed search is counted, failed ones included, and promptSelection compares
        // this count with connectedCount.
        ++this.attemptCount;
        // A search that completed but returned no record counts as a failure, so the device is
        // unflagged.
        if (this.serviceRecord == null || responseCode != DiscoveryListener.SERVICE_SEARCH_COMPLETED) {
            this.selected[this.currentIndex - 1] = false;
            this.advanceToSelected();
            return;
        }
        this.records[this.currentIndex - 1] = this.serviceRecord;
        String url = this.serviceRecord.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
        // The device stays flagged while the reader runs, and this path does not advance the walk;
        // it moves on only when onConnectResult is called.
        this.connectionThread = new GpsReader(url, new GpsFix());
        this.connectionThread.start();
    }

    protected final void onConnectResult(boolean succeeded, boolean transientFailure) {
        boolean[] flags = this.selected;
        int index = this.currentIndex - 1;
        // A failed connection clears the flag; a success leaves the flag as it was.
        flags[index] = flags[index] & succeeded;
        // connectedCount counts results reported as not transient; promptSelection compares it with
        // attemptCount.
        if (!transientFailure) {
            ++this.connectedCount;
        }
        this.advanceToSelected();
    }

    /**
     * Recreating the vectors here discards results from any earlier scan. The method returns false
     * when Bluetooth cannot be initialized or the inquiry cannot start, and each case shows its
     * own dialog.
     */
    public final boolean startDiscovery() {
        this.searchScreen = new SearchScreen();
        ScreenManager.show(this.searchScreen);
        this.devices = new Vector();
        this.deviceClasses = new Vector();
        if (!this.initLocalDevice()) {
            Dialog.showDialog(Strings.getLabel(127), this.callback);
            return false;
        }
        this.inquiryListener = new DiscoveryListener(){

            public final void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass deviceClass) {
                // Ignores callbacks once this listener is no longer the current one.
                if (this != DeviceScanner.this.inquiryListener) return;
                DeviceScanner.this.devices.addElement(remoteDevice);
                DeviceScanner.this.deviceClasses.addElement(deviceClass);
                DeviceScanner.this.searchScreen.addDevice(remoteDevice);
            }

            public final void inquiryCompleted(int discType) {
                if (this != DeviceScanner.this.inquiryListener) return;
                // Cleared before onInquiryDone runs, so its cancelSearch does not try to cancel an
                // inquiry that has already ended.
                DeviceScanner.this.inquiryListener = null;
                // Any other completion type falls through with no action.
                switch (discType) {
                    case DiscoveryListener.INQUIRY_COMPLETED: {
                        DeviceScanner.this.onInquiryDone();
                        return;
                    }
                    case DiscoveryListener.INQUIRY_ERROR: {
                        Dialog.showDialog(Strings.getLabel(132), DeviceScanner.this.callback);
                        return;
                    }
                }
            }

            public final void serviceSearchCompleted(int transId, int respCode) {
                if (this != DeviceScanner.this.serviceListener) return;
                DeviceScanner.this.onServiceSearchResult(respCode);
            }

            public final void servicesDiscovered(int transId, ServiceRecord[] serviceRecords) {
                if (this != DeviceScanner.this.serviceListener) return;
                // Keeps only the first record of each batch, and a later batch in the same search
                // overwrites it.
                DeviceScanner.this.serviceRecord = serviceRecords[0];
            }

        };
        try {
            this.discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this.inquiryListener);
            return true;
        }
        catch (Throwable bluetooth_not_supported) {
            Dialog.showDialog(Strings.getLabel(128), this.callback);
            return false;
        }
    }

    /**
     * Reached both from inquiryCompleted and when the search screen is closed, so it first cancels
     * any inquiry still running. With no devices found, only the not-found dialog is shown.
     */
    public final void onInquiryDone() {
        this.cancelSearch();
        this.deviceCount = this.devices.size();
        if (this.deviceCount > 0) {
            this.waitDialog = Dialog.open(Strings.getLabel(133), Strings.getLabel(120), 354, this.callback);
            this.inquiryTimer = TimerJob.scheduleOnce(this, 500);
            return;
        }
        Dialog.showDialog(Strings.getLabel(129), this.callback);
    }

    /**
     * Routes by timer identity: inquiryTimer starts the selection pass and serviceTimer probes the
     * next device. Any other timer is ignored.
     */
    public final void onTimer(Timer timer) {
        if (timer == this.inquiryTimer) {
            this.prepareSelection();
            return;
        }
        if (timer == this.serviceTimer) {
            this.searchNextServices();
        }
    }

    /**
     * Fills the names first, then the flags, and resets the cursor and both counters before
     * starting the walk.
     */
    private void prepareSelection() {
        this.deviceNames = new String[this.deviceCount];
        this.selected = new boolean[this.deviceCount];
        this.records = new ServiceRecord[this.deviceCount];
        int i = 0;
        while (i < this.deviceCount) {
            this.deviceNames[i] = DeviceScanner.getDeviceNameOrDefault((RemoteDevice)this.devices.elementAt(i));
            ++i;
        }
        i = 0;
        while (i < this.deviceCount) {
            DeviceClass deviceClass = (DeviceClass)this.deviceClasses.elementAt(i);
            int majorClass = deviceClass.getMajorDeviceClass();
            int minorClass = deviceClass.getMinorDeviceClass();
            // only devices of major class 0x1F00 or 0 with minor class 0 are probed for services
            this.selected[i] = (majorClass == 7936 || majorClass == 0) && minorClass == 0;
            ++i;
        }
        this.currentIndex = 0;
        this.attemptCount = 0;
        this.connectedCount = 0;
        this.advanceToSelected();
    }

    private void searchNextServices() {
        ++this.currentIndex;
        // Progress is shown as the devices passed so far out of deviceCount, including the
        // unflagged ones that were skipped.
        this.waitDialog.setProgress(this.currentIndex, this.deviceCount);
        this.serviceRecord = null;
        RemoteDevice device = (RemoteDevice)this.devices.elementAt(this.currentIndex - 1);
        this.serviceListener = new DiscoveryListener(){

            public final void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass deviceClass) {
                if (this != DeviceScanner.this.inquiryListener) return;
                DeviceScanner.this.devices.addElement(remoteDevice);
                DeviceScanner.this.deviceClasses.addElement(deviceClass);
                DeviceScanner.this.searchScreen.addDevice(remoteDevice);
            }

            public final void inquiryCompleted(int discType) {
                if (this != DeviceScanner.this.inquiryListener) return;
                DeviceScanner.this.inquiryListener = null;
                switch (discType) {
                    case DiscoveryListener.INQUIRY_COMPLETED: {
                        DeviceScanner.this.onInquiryDone();
                        return;
                    }
                    case DiscoveryListener.INQUIRY_ERROR: {
                        Dialog.showDialog(Strings.getLabel(132), DeviceScanner.this.callback);
                        return;
                    }
                }
            }

            public final void serviceSearchCompleted(int transId, int respCode) {
                if (this != DeviceScanner.this.serviceListener) return;
                DeviceScanner.this.onServiceSearchResult(respCode);
            }

            public final void servicesDiscovered(int transId, ServiceRecord[] serviceRecords) {
                if (this != DeviceScanner.this.serviceListener) return;
                DeviceScanner.this.serviceRecord = serviceRecords[0];
            }

        };
        try {
            // A null attribute set requests only the default attributes, and the search looks for
            // serviceUuids on this one device.
            this.searchId = this.discoveryAgent.searchServices(null, serviceUuids, device, this.serviceListener);
            return;
        }
        catch (BluetoothStateException cannot_search_for_services) {
            this.searchId = -1;
            this.serviceListener = null;
            this.onServiceSearchResult(DiscoveryListener.SERVICE_SEARCH_ERROR);
            return;
        }
    }

    // screen shown while the inquiry runs, listing the names of devices found so far
    private final class SearchScreen extends Dialog {
        private Vector foundNames;
        private int foundCount;
        {
            this.subtitle = Strings.getLabel(136);
            this.text = "";
            this.flags = 0;
            this.rightCmd = 0;
            this.leftCmd = 9;
            this.foundNames = new Vector();
            this.setCommandListener(null);
        }

        /**
         * foundCount counts every device, but only devices with a readable name are listed, so the
         * count can exceed the length of the list.
         */
        public final void addDevice(RemoteDevice device) {
            ++this.foundCount;
            String name = DeviceScanner.getDeviceName(device);
            if (name != null) {
                this.foundNames.addElement(name);
            }
            this.repaint();
        }

        /**
         * Closing the screen with any command ends the inquiry early and starts the service walk
         * with the devices found so far.
         */
        protected final void closeWithResult(int command) {
            DeviceScanner.this.onInquiryDone();
        }

        protected final void paintContent(Graphics g) {
            super.paintContent(g);
            Font font = BitmapFont.getSmallPlainFont();
            int lineHeight = font.getHeight();
            g.setColor(0);
            g.setFont(font);
            // The counter text starts two lines below an 8-pixel top margin. Names begin three
            // lines further down, one per line, at x 12.
            int y = 8 + 2 * lineHeight;
            g.drawString(String.valueOf(this.foundCount) + " " + Strings.getLabel(137), this.getWidth() / 2, y, Graphics.HCENTER | Graphics.TOP);
            g.drawString(Strings.getLabel(138), this.getWidth() / 2, y + lineHeight, Graphics.HCENTER | Graphics.TOP);
            y += 3 * lineHeight;
            int i = 0;
            while (i < this.foundNames.size()) {
                String name = (String)this.foundNames.elementAt(i);
                g.drawString(name, 12, y, Graphics.LEFT | Graphics.TOP);
                ++i;
                y += lineHeight;
            }
        }
    }

    static {
        DeviceScanner.serviceUuids = new UUID[]{serialPortUuid};
    }
}
