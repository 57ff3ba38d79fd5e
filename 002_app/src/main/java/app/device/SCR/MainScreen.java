package app.device.SCR;

import app.device.ADR.Address;
import app.device.ADR.AddressService;
import app.device.ADR.HelpEntry;
import app.device.ADR.StringEntry;
import app.device.CMidlet;
import app.device.GPS.GpsFix;
import app.device.GPS.GpsTracker;
import app.device.IO.ConnectionListener;
import app.device.IO.HttpTask;
import app.device.IO.SmsMessenger;
import app.device.NAV.Navigator;
import app.device.RecordStorage;
import app.device.ScreenManager;
import app.device.Settings;
import app.device.Strings;
import app.device.UI.CommandForm;
import app.device.UI.CommandHandler;
import app.device.UI.Dialog;
import app.device.UI.DialogListener;
import app.device.UI.Menu;
import app.device.UI.EntryForm;
import app.device.UI.MenuCommand;
import app.device.UI.OptionMenu;
import app.device.Utils;
import math.GeoPoint;
import math.ProjectedPoint;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.TextField;

public final class MainScreen
        implements CommandHandler, DialogListener, ConnectionListener {

    private AddressService session;
    private Address routeEnd;
    private Address routeStart;
    private Address selectedAddress;
    private int slotMode;
    private CommandForm standstillForm;
    private TextField zoneField1;
    private TextField zoneField2;
    private TextField zoneField3;
    private TextField zoneField4;
    private TextField standstillField;
    private Gauge[] gauges;
    private TextField groupField1;
    private TextField groupField2;
    private TextField groupField3;
    private TextField groupField4;
    private TextField flushField;
    private TextField pageField;
    private TextField rewardField;
    private TextField minSignalField;
    private ProjectedPoint projection;
    private int pendingView;
    private int pendingDialog;
    private int screenState;
    private String houseNumberHint;
    private String cityHint;
    private String streetHint;
    private Menu positionMenu;
    private Address editAddress;
    private Menu favoritesMenu;
    private Menu favoriteOptions;
    private Menu historyMenu;
    private Menu historyOptions;
    private TextField intervalField;
    private ChoiceGroup enableGroup;
    private TextField numberField;
    private TextField urlField;
    private TextField serverField;
    private boolean noCitySelected;
    private boolean noStreetSelected;
    private EntryForm paramMenu;
    private GeoPoint pendingPoint;
    private boolean awaitingGps;
    private GpsFix currentFix;
    private Dialog activeDialog;
    private CommandForm navCalcForm;
    private Address pendingAddress;
    private CommandForm zoneForm;
    private int savedMode;
    private OptionMenu categoryChecklist;
    private OptionMenu registrationInput;
    private HttpTask registrationTask;
    private EntryForm dmsForm;
    private EntryForm addressLinesForm;
    private OptionMenu nameInput;
    private CommandForm followMeForm;
    private OptionMenu categoryList;
    private OptionMenu subCategoryList;
    private OptionMenu distanceList;
    private OptionMenu poiResultList;
    private OptionMenu poiActionMenu;
    private OptionMenu smsNumberForm;
    private OptionMenu nav4allForm;
    private CommandForm serverForm;
    private OptionMenu countryList;
    private OptionMenu regionList;
    private OptionMenu cityInput;
    private OptionMenu candidateList;
    private OptionMenu cityVariantList;
    private OptionMenu houseNumberInput;
    private OptionMenu streetInput;
    private OptionMenu streetList;
    private OptionMenu streetVariantList;
    private OptionMenu streetPlaceList;
    private OptionMenu namedList;
    private OptionMenu nearbyList;
    private OptionMenu houseNumberForm;
    private OptionMenu textSearchInput;
    private Address sharedAddress;
    private int sharedKind;
    private SmsMessenger smsTask;
    private boolean allCategories;
    private int savedMenuMode;
    private int savedAction;
    private CommandForm gaugeForm;
    private Menu[] menuCache = new Menu[24];
    private int pendingAction;
    private CommandForm pageForm;
    private CommandForm groupForm;
    private HttpTask versionTask;
    private int savedRouteMode;
    private int savedRouteAction;
    private CommandForm flushForm;

    public MainScreen() {
        projection = new ProjectedPoint();
        gauges = new Gauge[7];
        cityHint = null;
        houseNumberHint = null;
        streetHint = null;
        session = AddressService.getInstance();
    }

    private void editFavorite(Address address, int type) {
        if (address == null) {
            return;
        }
        editAddress = new Address(address);
        editAddress.kind = type;
        editAddress.recordId = -1;
        switch (type) {
            case 1:
                saveFavorite(Strings.getLabel(217), true);
                return;
            case 2:
                saveFavorite(Strings.getLabel(233), true);
                return;
            case 3:
                saveFavorite(Strings.getLabel(523), true);
                return;
            case 4:
                saveFavorite(Strings.getLabel(524), true);
                return;
            default:
                showNameInput(true);
                return;
        }
    }

    private void overwriteFavorite(Address address) {
        editAddress = new Address(address);
        editAddress.recordId = -1;

        // overwrite if it exists
        int slot;
        if ((slot = RecordStorage.findFavoriteId(editAddress.label)) >= 0) {
            RecordStorage.removeFavorite(editAddress.recordId);
            editAddress.recordId = slot;
        }
        RecordStorage.saveFavorite(editAddress);
    }

    public final void refresh() {
        String text;

        switch (session.resultKind) {
            case 25:
            case 30:
            case 55:
                text = describeAddressSearch();
                break;
            default:
                switch (screenState) {
                    case 2:
                        text = describeCitySearch();
                        break;
                    case 4:
                        text = describeStreetSearch();
                        break;
                    case 90:
                        text = describePositionAddress();
                        break;
                    case 91:
                        confirmPositionUse();
                        showMessageIfAny(null);
                        return;
                    case 92:
                        text = describePositionToSave();
                        break;
                    case 102:
                        text = describePoiResult();
                        break;
                    case 191:
                        text = describeTextSearchResult();
                        break;
                    default:
                        text = "Unknown error";
                        break;
                }
                break;
        }
        showMessageIfAny(text);
    }

    private void showNameInput(boolean fill) {
        screenState = 50;
        if (nameInput == null) {
            nameInput = new OptionMenu(105, this);
            nameInput.setInput(Strings.getLabel(106), false);
            nameInput.setFlag(32768, true);
            nameInput.setFlag(65536, true);
            nameInput.setHint(Strings.getLabel(525));
        }
        if (fill) {
            nameInput.setText(editAddress.label != null ? editAddress.label : "");
        }
        nameInput.show();
    }

    public final boolean dialPhone(Address address) {
        String url = new StringBuffer().append("tel:").append(digitsOnly(address.phone)).toString();
        try {
            CMidlet.instance.platformRequest(url);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private void showResultDetails() {
        MenuCommand item;
        if ((item = poiResultList.getSelected()) == null) {
            return;
        }
        session.selected = session.results[item.value];
        setPendingDialog(528, Dialog.open(session.selected.poiDetail(), Strings.getLabel(510), 2059, this));
    }

    private void handleDetailsCommand() {
        switch (screenState) {
            case 103: // result list
                showResultDetails();
                break;
            default:
                break;
        }
    }

    private void goBack() {
        if (screenState == 71) {
            CMidlet.requestShutdown();
            return;
        }

        switch (session.mode) {
            case 14:
                goBackOrExit();
                return;
            case 15:
                GpsTracker.getInstance().onClose(true);
                return;
            case 17:
                setSearchCenter(null);
                return;
            default:
                ScreenManager.restoreLast();
                return;
        }
    }

    private void resetAndGoBack() {
        session.reset();
        goBack();
    }

    private void handleBackKey() {
        switch (pendingView) {
            case 1: // route entry menu
                goBackOrExit();
                break;
            default:
                break;
        }
    }

    private void cancelRegistration() {
        registrationTask.cancel();
        Dialog.showInfo(Strings.getLabel(547));
    }

    private void cancelSms() {
        if (smsTask != null) {
            smsTask.cancel();
        }
    }

    private void goBackOrExit() {
        if (session.mode == 14) {
            session.mode = 13;
            showRouteStart();
            return;
        }
        ScreenManager.updateOverview();
    }

    private void cancelVersionCheck() {
        versionTask.cancel();
    }

    // keep only '+' and digits
    private static String digitsOnly(String s) {
        char[] chars = s.toCharArray();
        int n = 0;
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == '+' || chars[i] >= '0' && chars[i] <= '9') {
                chars[n++] = chars[i];
            }
        }
        return new String(chars, 0, n);
    }

    private void confirmClearHistory() {
        setPendingDialog(506, Dialog.open(Strings.getLabel(529), Strings.getLabel(222), 2113, this));
    }

    public final void onCommand(MenuCommand item) {
        switch (item.type) {
            case 3:
                handleBack();
                return;
            case 4:
                handleSelect();
                return;
            case 15:
                handleOKCommand();
                return;
            case 19:
                handleDetailsCommand();
                return;
            case 21:
                goBack();
                return;
            case 112:
                markFavorite(selectedFavorite(), 3);
                return;
            case 113:
                markFavorite(selectedFavorite(), 4);
                return;
            case 114:
                showAddressDetailsPrompt(selectedFavorite());
                return;
            case 115:
                return;
            case 116:
                markFavorite(selectedFavorite(), 1);
                return;
            case 117:
                return;
            case 176:
                markFavorite(selectedFavorite(), 2);
                return;
            case 184:
                showAddressDetailsPrompt(selectedHistoryItem());
                return;
            case 185:
                confirmClearHistory();
                return;
            case 207:
                dispatchAction(18);
                return;
            case 217:
                dispatchAction(15);
                return;
            case 218:
                dispatchAction(1);
                return;
            case 219:
                dispatchAction(3);
                return;
            case 221:
                dispatchAction(13);
                return;
            case 222:
                dispatchAction(4);
                return;
            case 223:
                ScreenManager.clearNavigation();
                return;
            case 233:
                dispatchAction(16);
                return;
            case 234:
                dispatchAction(14);
                return;
            case 235:
                dispatchAction(11);
                return;
            case 237:
                dispatchAction(5);
                return;
            case 238:
                dispatchAction(6);
                return;
            case 239:
                dispatchAction(9);
                return;
            case 240:
                dispatchAction(12);
                return;
            case 242:
                dispatchAction(8);
                return;
            case 245:
                dispatchAction(17);
                return;
            case 288:
                chooseSearchCenter(13);
                return;
            case 289:
                chooseSearchCenter(14);
                return;
            case 290:
                chooseSearchCenter(0);
                return;
            case 293:
                setModeAndNavigate(5);
                return;
            case 294:
                setModeAndNavigate(3);
                return;
            case 295:
                setModeAndNavigate(13);
                return;
            case 296:
                setModeAndNavigate(2);
                return;
            case 297:
                setModeAndNavigate(19);
                return;
            case 298:
                setModeAndNavigate(18);
                return;
            case 415:
                dispatchAction(10);
                return;
            case 512:
                setModeAndNavigate(20);
                return;
            case 592:
                ScreenManager.showCurrentRoute();
                return;
            case 9000:
                handleFavoriteChoice(session.mode);
                return;
            case 9100:
                handleHistoryChoice(session.mode);
                return;
            case 9200:
                handlePresetChoice(session.mode);
                return;
            case 16001:
                handleBackKey();
                return;
            case 16003:
                handleListSearch();
                return;
            case 16004:
                handleSubMenuCommand();
                return;
            default:
                if (item.type > 8000 && item.type < 8100) { // distance corridor selection
                    RecordStorage.corridorKm = item.type - 8000;
                    RecordStorage.saveSettings();
                }
                return;
        }
    }

    private void setSlotAddress(Address address, int type) {
        pendingAction = savedAction;
        session.mode = savedMenuMode;
        editFavorite(address, type);
        processAddress(RecordStorage.findFavoriteByKey(type));
    }

    private void handleSlotPrompt(boolean selected) {
        if (selected) {
            showRouteOptionsFor(1, slotMode);
        }
    }

    private void saveStandstillMinutes() {
        RecordStorage.standstillMinutes = Utils.parseInt(standstillField.getString());
    }

    private void clearHistory() {
        RecordStorage.clearHistory();
        refreshHistory();
    }

    private void submitCoordinates() {
        if (!readDms(7000, false)) {
            Dialog.open(Strings.getLabel(348), Strings.getLabel(347), 16, null);
            return;
        }
        if (!readDms(7010, true)) {
            Dialog.open(Strings.getLabel(349), Strings.getLabel(347), 16, null);
            return;
        }
        processAddress(new Address(projection.getLongitude(), projection.getLatitude()));
    }

    private void deleteSelectedAddress() {
        switch (pendingAction) {
            case 3:
                RecordStorage.removeFavorite(selectedAddress.recordId);
                refreshFavorites();
                return;
            case 4:
                RecordStorage.removeHistory(selectedAddress.recordId);
                refreshHistory();
                break;
            default:
                break;
        }
    }

    private void saveSearchPrefixes() {
        String[] numbers = new String[6];
        for (int i = 0; i < 5; i++) {
            numbers[i] = addressLinesForm.getString(5200 + i);
            if (numbers[i].length() > 0 && !Address.isValidPhone(numbers[i])) {
                Dialog.showInfo(Strings.getLabel(196));
                return;
            }
        }
        String name = addressLinesForm.getString(5299);

        if (screenState == 53) {
            RecordStorage.primaryNumbers = numbers;
            RecordStorage.licenseKeyA = name;
        } else {
            RecordStorage.secondaryNumbers = numbers;
            RecordStorage.licenseKeyB = name;
        }

        RecordStorage.saveLabels();
        ScreenManager.restoreLast();
    }

    private void saveFavorite(String newName, boolean overwrite) {
        if (newName.length() < 1) {
            Dialog.open(Strings.getLabel(108), Strings.getLabel(219), 16, null);
            return;
        }

        // overwrite if it exists
        int slot;
        if ((slot = RecordStorage.findFavoriteId(newName)) >= 0) {
            if (editAddress.recordId != slot && !overwrite) {
                setPendingDialog(503, Dialog.open(Strings.getLabel(109), Strings.getLabel(219), 76, this));
                return;
            }
            RecordStorage.removeFavorite(editAddress.recordId);
            editAddress.recordId = slot;
        }
        editAddress.label = newName;
        RecordStorage.saveFavorite(editAddress);
        refreshFavorites();

        String msg;
        switch (editAddress.kind) {
            case 1:
                msg = Strings.getLabel(574);
                break;
            case 2:
                msg = Strings.getLabel(575);
                break;
            case 3:
                msg = Strings.getLabel(576);
                break;
            case 4:
                msg = Strings.getLabel(577);
                break;
            default:
                msg = new StringBuffer().append(Strings.getLabel(527)).append("\n\u0005").append(newName).append("\u0006").toString();
                break;
        }
        setPendingDialog(532, Dialog.open(msg, Strings.getLabel(219), 48, this));
    }

    private void submitFavoriteName(boolean overwrite) {
        saveFavorite(nameInput.getText().trim(), overwrite);
    }

    private void saveFollowMeSettings() {
        String number = numberField.getString().trim();
        String url = urlField.getString().trim();
        int timeStep = Utils.parseIntOr(intervalField.getString(), 0);

        boolean enabled;
        RecordStorage.followMeEnabled = enabled = enableGroup.isSelected(0);
        if (enabled) {
            // read the settings and validate
            if (number.length() == 0 && url.length() == 0) {
                Dialog.showInfo(Strings.getLabel(535));
                return;
            }
            if (number.length() > 0 && !Address.isValidPhone(number)) {
                Dialog.showInfo(Strings.getLabel(196));
                return;
            }
            if (url.length() > 0) {
                // append the page if only a host was given
                if ((url = Address.normalizeUrl(url)).indexOf('/', 7) == -1) {
                    url = new StringBuffer().append(url).append("/followme.asp").toString();
                }
                if (!Address.isValidUrl(url)) {
                    Dialog.showInfo(Strings.getLabel(530));
                    return;
                }
            }
            if (timeStep < 1) {
                Dialog.showInfo(Strings.getLabel(260));
                return;
            }
            RecordStorage.followMeNumber = number;
            RecordStorage.followMeUrl = url;
            RecordStorage.followMeInterval = timeStep;
        }
        GpsTracker.getInstance().start();
    }

    private void navigateToPoint(GeoPoint geoPoint) {
        processAddress(new Address(geoPoint.getLongitude(), geoPoint.getLatitude()));
    }

    private void navigatePendingOrBack(boolean navigate) {
        if (navigate) {
            navigateToPoint(pendingPoint);
            return;
        }
        goBack();
    }

    private void navigatePendingOrGps(boolean navigate) {
        if (navigate) {
            navigateToPoint(pendingPoint);
            return;
        }
        showLastDestination();
    }

    private void useFoundPosition() {
        String prefix = null;

        switch (session.mode) {
            case 5:
                prefix = "L ";
                break;
            case 8:
                prefix = "P ";
                break;
            default:
                break;
        }
        if (prefix != null) {
            String first = Utils.prefixSafe(session.detail.city, 10);
            String second = Utils.prefixSafe(session.detail.street, 10);
            session.detail.label = new StringBuffer().append(prefix).append(first).append(", ").append(second).toString();
        }

        if (session.mode == 8) {
            RecordStorage.lastPoint = session.detail;
            RecordStorage.saveLastPoint();
            overwriteFavorite(session.detail);
            setPendingDialog(526, Dialog.open(new StringBuffer().append(Strings.getLabel(542)).append("\n\n").append(session.detail.summary()).toString(),
                    Strings.getLabel(383), 0, this));
        }
        processAddress(session.detail);
    }

    private void saveRouteParameters() {
        RecordStorage.routePercent = paramMenu.getInt(561);
        RecordStorage.routePercentAlt = paramMenu.getInt(562);
        RecordStorage.routeValue = paramMenu.getInt(563);
        RecordStorage.routeValueAlt = paramMenu.getInt(564);
        RecordStorage.routeEnabled = paramMenu.getBoolean(565);
    }

    private void dispatchAction(int action) {
        this.pendingAction = action;
        switch (this.pendingAction) {
            case 1:
                startNewAddress();
                return;
            case 3:
                showFavoritesMenu();
                return;
            case 4:
                showHistoryMenu();
                return;
            case 5:
                return;
            case 6:
                return;
            case 8:
                return;
            case 9:
                startPoiSearch();
                return;
            case 10:
                showTextSearchInput();
                return;
            case 11:
                showCoordinateForm();
                return;
            case 12:
                prepareWaypoint();
                return;
            case 13:
                if (session.mode != 5 && session.mode != 8 && session.mode != 17) {
                    startFromCurrentPosition();
                    return;
                }
                useCurrentPosition(true);
                return;
            case 14:
                processAddress(Navigator.getInstance().destination);
                return;
            case 15:
                handleSlotChoice(1);
                return;
            case 16:
                handleSlotChoice(2);
                return;
            case 17:
                showPositionMenu();
                return;
            case 18:
                processAddress(RecordStorage.lastPoint);
                return;
            default:
                return;
        }
    }

    private void confirmRouteEnd(Address address) {
        int userAction;
        String text;
        String title;
        int softkey;

        // same position as the saved start address
        if (routeStart.comparePosition(address) == 0) {
            userAction = 518;
            text = Strings.getLabel(522);
            title = Strings.getLabel(213);
            softkey = 2071;
        } else {
            if (routeEnd == null) {
                routeEnd = new Address();
            }
            routeEnd.copyFrom(address);
            StringBuffer buffer = new StringBuffer();
            buffer.append("\u0002");
            buffer.append(new StringBuffer().append(Strings.getLabel(169)).append(" ").append(routeStart.summary()).append("\n\n").toString());
            buffer.append(new StringBuffer().append(Strings.getLabel(170)).append(" ").append(routeEnd.summary()).toString());
            buffer.append("\u0004");
            userAction = 517;
            text = buffer.toString();
            title = Strings.getLabel(213);
            softkey = 2054;
        }

        setPendingDialog(userAction, Dialog.open(text, title, softkey, this));
    }

    private void handleRouteEndChoice(boolean accepted) {
        if (accepted) {
            ScreenManager.navigateBetween(routeStart, routeEnd, false);
            return;
        }
        showRouteStart();
    }

    private void saveMinSignal() {
        RecordStorage.minSignalStrength = Utils.parseInt(minSignalField.getString());
    }

    private void handleAlarmConfirm(boolean accepted) {
        if (!accepted) {
            Dialog.showInfo(Strings.getLabel(192));
            return;
        }
        requestPosition();
    }

    private void useSelectedPoi() {
        if (session.mode == 21) {
            showPoiActions();
            return;
        }
        processAddress(session.selected);
    }

    private void startRegistration() {
        String code;
        if ((code = registrationInput.getText().toUpperCase()).equals("-")) {
            CMidlet.advanceStartup();
            return;
        }
        String alphaCode;
        if ((alphaCode = Utils.filterAlphaNum(code)).length() < 1) {
            Dialog.showInfo(Strings.getLabel(545));
            return;
        }
        setPendingDialog(510, Dialog.open(Strings.getLabel(546), Strings.getLabel(543), 4178, this));

        registrationTask = new HttpTask("/j2me/J2MEReg.asp",
                new StringBuffer().append("rc=").append(alphaCode).append("&imei=").append(Settings.imei).toString(),
                true, this);
        registrationTask.start();
    }

    private void saveUploadServer() {
        String server;
        if (!Address.isValidUrl(server = serverField.getString().trim())) {
            Dialog.showInfo(Strings.getLabel(531));
            return;
        }
        RecordStorage.uploadServer = server;
        RecordStorage.saveSettings();
        Navigator.getInstance().uploadRouteTo(server);
    }

    private void saveCategoryChecklist() {
        int count = Strings.categories.length;
        for (int i = 0; i < count; i++) {
            Strings.categories[i].shown = categoryChecklist.isChecked(i);
        }
        RecordStorage.saveCategoryStates();
    }

    private void saveGauges() {
        for (int i = 0; i < 6; i++) {
            RecordStorage.levelStars[i] = gauges[i].getValue();
        }
        RecordStorage.maxLevel = 10 * gauges[6].getValue();
    }

    private void handleAddressPrompt(boolean resume) {
        if (resume) {
            processAddressDirect(RecordStorage.lastDestination);
            return;
        }
        showCountryList();
    }

    private void savePageSettings() {
        RecordStorage.mapSizePercent = Utils.parseInt(pageField.getString());
        RecordStorage.sideWidthPercent = Utils.parseInt(rewardField.getString());
    }

    private static void handleNewRouteChoice(boolean map) {
        if (map) {
            ScreenManager.updateStatus(0, 13);
            return;
        }
        ScreenManager.showRouteScreen();
    }

    private void confirmRouteStart(Address address) {
        if (routeStart == null) {
            routeStart = new Address();
        }
        routeStart.copyFrom(address);

        session.mode = 14;
        StringBuffer buffer = new StringBuffer();
        buffer.append("\u0002");
        buffer.append(new StringBuffer().append(Strings.getLabel(169)).append(" ").append(routeStart.summary()).toString());
        buffer.append("\u0004");

        setPendingDialog(516, Dialog.open(buffer.toString(), Strings.getLabel(212), 2054, this));
    }

    private void handleModeChoice(boolean routeMode) {
        if (!routeMode) {
            session.mode = 13;
        }
        showRouteStart();
    }

    private void saveGroupSettings() {
        RecordStorage.chainDistanceJunction = Utils.parseInt(groupField1.getString());
        RecordStorage.chainLengthJunction = Utils.parseInt(groupField2.getString());
        RecordStorage.chainDistance = Utils.parseInt(groupField3.getString());
        RecordStorage.chainLength = Utils.parseInt(groupField4.getString());
    }

    private void saveZoneSettings() {
        RecordStorage.previewLengthJunction = Utils.parseInt(zoneField1.getString());
        RecordStorage.previewLength = Utils.parseInt(zoneField2.getString());
        RecordStorage.previewLengthJunctionSigned = Utils.parseInt(zoneField3.getString());
        RecordStorage.previewLengthRoundabout = Utils.parseInt(zoneField4.getString());
    }

    public final void onPointSelected(GeoPoint point) {
        processAddress(new Address(point.getLongitude(), point.getLatitude()));
    }

    private void handleNavigationChoice(boolean saveNavigation) {
        if (saveNavigation) {
            showRouteOptionsFor(0, 16);
            return;
        }
        goBack();
    }

    private void handleRouteChoice(boolean useDestination) {
        if (useDestination) {
            addWaypoint(Navigator.getInstance().destination);
            return;
        }
        askWaypoint();
    }

    private void saveFlushInterval() {
        RecordStorage.flushInterval = Utils.parseInt(flushField.getString());
    }

    // degrees, minutes, seconds and hemisphere fields
    private void addDmsFields(int start, String what) {
        dmsForm.addItem(new MenuCommand(-1, what, 133));
        dmsForm.addItem(new MenuCommand(start + 0, "", 3));
        dmsForm.addItem(new MenuCommand(-1, "\u00b0", 5));
        dmsForm.addItem(new MenuCommand(start + 1, "", 3));
        dmsForm.addItem(new MenuCommand(-1, "\"", 5));
        dmsForm.addItem(new MenuCommand(start + 2, "", 3));
        dmsForm.addItem(new MenuCommand(-1, "  ", 5));
        dmsForm.addItem(new MenuCommand(start + 3, "", 132));
        dmsForm.findItem(start + 0).setChars(3, 3);
        dmsForm.findItem(start + 1).setChars(2, 2);
        dmsForm.findItem(start + 2).setChars(2, 2);
    }

    private void showAddressDetailsPrompt(Address address) {
        this.selectedAddress = address;
        setPendingDialog(505, Dialog.open(this.selectedAddress.detail(), Strings.getLabel(244), 2113, this));
    }

    private void handleListSearch() {
        switch (screenState) {
            case 2:
                filterCities();
                return;
            case 3:
                filterHouseNumbers();
                return;
            case 4:
                filterStreets();
                break;
            default:
                break;
        }
    }

    private void filterCities() {
        StringBuffer buffer = new StringBuffer();
        if (cityInput.size() > 1) {
            noCitySelected = cityInput.getSelectedValue() < 0;
        }
        cityInput.clear(false);
        cityInput.addItem(Strings.getLabel(484), -1);
        Vector list;
        int n = (list = AddressService.getHistory()).size();
        if (RecordStorage.demoMode) {
            n = 0;
        }
        String filter = cityInput.getText().trim().toLowerCase();
        int zoneId = session.inputCountry;
        int cityCount = 0;
        int matchCount = 0;
        Address previous = null;
        for (int slot = 0; slot < n; slot++) {
            Address address = (Address) list.elementAt(slot);
            // skip entries with the same name
            if (previous == null || previous.compareTo(address) != 0) {
                previous = address;
                if (address.city != null && (zoneId == 0 || zoneId == address.country)) {
                    cityCount++;
                    if (address.city.startsWith(filter) || address.municipality.startsWith(filter)) {
                        formatAddressLine(address, buffer);
                        cityInput.addItem(buffer.toString(), slot);
                        matchCount++;
                    }
                }
            }
        }

        // show the following section if nothing starts with the typed letter
        if (matchCount == 0 && cityCount > 0 && filter.length() == 1) {
            Address last = null;
            for (int slot = 0; slot < n; slot++) {
                Address address = (Address) list.elementAt(slot);
                if (last == null || last.compareTo(address) != 0) {
                    last = address;
                    if (address.city != null && (zoneId == 0 || zoneId == address.country)
                            && (address.city.compareTo(filter) >= 0 || address.municipality.compareTo(filter) >= 0)) {
                        formatAddressLine(address, buffer);
                        cityInput.addItem(buffer.toString(), slot);
                        matchCount++;
                    }
                }
            }
        }
        cityInput.setSelectedIndex(!noCitySelected && matchCount > 0 ? 1 : 0);
    }

    private void filterHouseNumbers() {
        StringBuffer buffer = new StringBuffer();
        houseNumberInput.clear(false);
        houseNumberInput.addItem(Strings.getLabel(484), -1);
        Vector list;
        int n = (list = AddressService.getHistory()).size();
        if (RecordStorage.demoMode) {
            n = 0;
        }
        int first = session.streetHistoryIndex;
        int count = 0;
        String part = houseNumberInput.getText().trim().toLowerCase();
        if (first > 0) {
            int index = -1;
            Address previous = (Address) list.elementAt(first);
            // house numbers of the selected street
            for (int slot = first; slot < n; slot++) {
                Address entry = (Address) list.elementAt(slot);
                if (previous.compareTo(entry) != 0) {
                    break;
                }
                if (previous.street != null && previous.street.length() != 0 && entry.houseNumber != null && entry.houseNumber.length() != 0) {
                    if (!previous.street.equals(entry.street) || !previous.area.equals(entry.area)) {
                        break;
                    }
                    if (slot == first || !previous.houseNumber.equals(entry.houseNumber)) {
                        previous = entry;
                        if (entry.houseNumber.equals(part)) {
                            index = slot;
                        }
                        buffer.setLength(0);
                        buffer.append(entry.houseNumber);
                        houseNumberInput.addItem(buffer.toString(), slot);
                        count++;
                    }
                }
            }
            houseNumberInput.selectValue(index);
        }
        if (count == 0) {
            houseNumberInput.clear(false);
        }
        if (count == 0 && part.length() == 0) {
            houseNumberInput.setHint(Strings.getLabel(487));
            houseNumberInput.setFlag(2048, true);
            return;
        }
        houseNumberInput.setHint(null);
        houseNumberInput.setFlag(2048, false);
    }

    private void filterStreets() {
        StringBuffer buffer = new StringBuffer();
        if (streetInput.size() > 1) {
            noStreetSelected = streetInput.getSelectedValue() < 0;
        }
        streetInput.clear(false);
        streetInput.addItem(Strings.getLabel(484), -1);
        Vector list;
        int listLength = (list = AddressService.getHistory()).size();
        if (RecordStorage.demoMode) {
            listLength = 0;
        }
        // skip if no city selected
        int first;
        if ((first = session.historyIndex) < 0) {
            return;
        }
        String part = streetInput.getText().trim().toLowerCase();
        int count = 0;
        int matchCount = 0;
        Address previous = (Address) list.elementAt(first);
        for (int slot = first; slot < listLength; slot++) {
            Address entry = (Address) list.elementAt(slot);
            if (previous.compareTo(entry) != 0) {
                break;
            }
            if (previous.street != null && previous.street.length() != 0) {
                if (entry.street != null && entry.street.length() != 0) {
                    if (slot == first || !previous.street.equals(entry.street) || !previous.area.equals(entry.area)) {
                        previous = entry;
                        count++;
                        if (entry.street.startsWith(part)) {
                            boolean hasSub = false;
                            if (slot + 1 < listLength) {
                                Address next;
                                hasSub = (next = (Address) list.elementAt(slot + 1)).street != null && next.street.equals(entry.street);
                            }
                            buffer.setLength(0);
                            buffer.append(entry.street);
                            if (!hasSub && entry.houseNumber != null) {
                                buffer.append(new StringBuffer().append("\t").append(entry.houseNumber).toString());
                            }
                            streetInput.addItem(buffer.toString(), slot);
                            matchCount++;
                        }
                    }
                } else {
                    previous = entry;
                }
            } else {
                previous = entry;
            }
        }

        // show the following section if nothing starts with the typed letter
        if (matchCount == 0 && count > 0 && part.length() == 1) {
            Address last = (Address) list.elementAt(first);
            for (int slot = first; slot < listLength; slot++) {
                Address entry = (Address) list.elementAt(slot);
                if (last.compareTo(entry) != 0) {
                    break;
                }
                if (last.street != null && last.street.length() != 0) {
                    if (entry.street != null && entry.street.length() != 0) {
                        if (slot == first || !last.street.equals(entry.street) || !last.area.equals(entry.area)) {
                            last = entry;
                            if (entry.street.compareTo(part) >= 0) {
                                boolean hasSub = false;
                                if (slot + 1 < listLength) {
                                    Address next;
                                    hasSub = (next = (Address) list.elementAt(slot + 1)).street != null && next.street.equals(entry.street);
                                }
                                buffer.setLength(0);
                                buffer.append(entry.street);
                                if (!hasSub && entry.houseNumber != null) {
                                    buffer.append(new StringBuffer().append("\t").append(entry.houseNumber).toString());
                                }
                                streetInput.addItem(buffer.toString(), slot);
                                matchCount++;
                            }
                        }
                    } else {
                        last = entry;
                    }
                } else {
                    last = entry;
                }
            }
        }
        streetInput.setSelectedIndex(!noStreetSelected && matchCount > 0 ? 1 : 0);
    }

    private void handleRetry() {
        if (pendingAction != 9 && pendingAction != 10) {
            ScreenManager.restoreLast();
            return;
        }
        showPoiActions();
    }

    private void handleLocationFix(boolean cancelled) {
        if (awaitingGps) {
            GpsTracker.getInstance();
            GpsTracker.stopRequest();
        }
        awaitingGps = false;

        switch (screenState) {
            case 51:
            case 52:
                sendAlarm(cancelled);
                return;
            case 60:
                sharePosition(cancelled);
                return;
            case 63:
                showPositionOnMap(cancelled);
                return;
            case 90:
                handleFixOrNavigate(cancelled);
                return;
            case 91:
                handleOpenRoute(cancelled);
                return;
            case 92:
            case 93:
                handleFixResult(cancelled);
                return;
            default:
                return;
        }
    }

    private void handleVersionResult(int response) {
        if (response == 0) {
            Dialog.open(Strings.getLabel(597), Strings.getLabel(595), 48, this);
            return;
        }
        Dialog.showInfo(Strings.getLabel(203));
    }

    private String describePositionAddress() {
        if (!session.hasResult) {
            return Strings.getLabel(377);
        }
        setPendingDialog(524, Dialog.open(session.detail.detail(), Strings.getLabel(378), 2057, this));
        return null;
    }

    private void confirmPositionUse() {
        String text = Strings.getLabel(538);
        if (session.hasResult) {
            text = new StringBuffer().append(text).append("\n").append(Strings.getLabel(539)).append(" ").append(session.detail.detail()).toString();
        }
        setPendingDialog(520, Dialog.open(text, "", 65, this));
    }

    private String describePositionToSave() {
        if (!session.hasResult) {
            setPendingDialog(531, Dialog.showDialog(Strings.getLabel(377), this));
            return null;
        }
        if (session.mode != 8 && session.mode != 17) {
            setPendingDialog(525, Dialog.open(new StringBuffer().append(Strings.getLabel(541)).append("\n\n").append(session.detail.detail()).toString(), "",
                    8, this));
        } else {
            useFoundPosition();
        }
        return null;
    }

    private void startStoredNavigation() {
        RecordStorage.storedCityRef = session.placeXs[session.inputPlaceIndex];
        RecordStorage.storedCityOffset = session.placeYs[session.inputPlaceIndex];
        RecordStorage.storedStreetIndex = 0;
        RecordStorage.storedCityValid = true;
        RecordStorage.saveStoredCity();
        GpsTracker.getInstance().onClose(false);
    }

    private String describePoiResult() {
        if (session.results == null) {
            return Strings.getLabel(203);
        }
        if (session.results.length != 0) {
            showPoiResults(true);
            return null;
        }
        return new StringBuffer().append("\u0005").append(session.describe(true)).append("\u0006\n\n").append(Strings.getLabel(509))
                .append("\n").append(session.target.summary()).toString();
    }

    private void handleRegistrationResult(int response) {
        registrationTask = null;
        if (response == 0) {
            screenState = 72;
            RecordStorage.storeRegistration();
            RecordStorage.saveStartItem();
            setPendingDialog(511, Dialog.open(Strings.getLabel(548), Strings.getLabel(543), 48, this));
            return;
        }
        if (response != 48 && response != 47) {
            Dialog.showDialog(Strings.getLabel(550), this);
            return;
        }
        Dialog.showDialog(Strings.getLabel(549), this);
    }

    private void handleSmsResult(int response) {
        smsTask = null;
        if (response == 0) {
            setPendingDialog(533, Dialog.open(Strings.getLabel(272), Strings.getLabel(271), 48, this));
            return;
        }
        Dialog.showDialog(Strings.getLabel(273), this);
    }

    private String describeCitySearch() {
        switch (session.resultKind) {
            case 20:
                return describeStreetResult();
            case 23:
                return describeNearbyResult();
            default:
                return describeCityResult();
        }
    }

    private String describeCityResult() {
        if (session.placeStatus != 0) {
            return errorText(session.placeStatus);
        }
        if (session.placeNames.length == 0) {
            return Strings.getLabel(86);
        }
        if (session.placeNames.length == 1) {
            session.setAddress(session.placeNames[0], session.placeCountries[0], session.inputRegion, 0);
            session.selectArea(0);
            if (session.mode == 15) {
                startStoredNavigation();
                return null;
            }
            if (session.placeFlag1) {
                setPendingDialog(601, Dialog.open(Strings.getLabel(485), Strings.getLabel(84), 37, this));
                return null;
            }
            showHouseNumberInput();
            return null;
        }
        int groups = 0;
        for (int i = 0; i < session.placeNames.length; i++) {
            if (session.placeGroups[i] == -1 || session.placeGroups[i] == i) {
                groups++;
            }
        }
        if (groups == 1) {
            session.setAddress(session.placeNames[0], session.placeCountries[0], session.inputRegion, 0);
            showCityVariants();
            return null;
        }
        showCandidateList();
        return null;
    }

    private void continueWithStreets() {
        if (session.inputPostcode != null) {
            requestPostcodeAddress();
            return;
        }
        showStreetInput();
    }

    private String describeStreetSearch() {
        if (session.resultKind == 23) {
            return describeNearbyResult();
        }
        return describeStreetResult();
    }

    private String describeNearbyResult() {
        if (session.optionStatus != 0) {
            return errorText(session.optionStatus);
        }
        if (session.optionNames.length != 0) {
            showStreetPlaces();
            return null;
        }
        return Strings.getLabel(95);
    }

    private String describeStreetResult() {
        if (session.streetStatus != 0) {
            return errorText(session.streetStatus);
        }
        if (session.streetNames.length == 0) {
            return Strings.getLabel(95);
        }
        if (session.streetNames.length == 1) {
            session.setStreet(session.streetNames[0], 0);
            session.setStreetCode("");
            if (session.streetFlag1) {
                setPendingDialog(601, Dialog.open(Strings.getLabel(489), Strings.getLabel(96), 37, this));
                return null;
            }
            requestAddress();
            return null;
        }
        int groups = 0;
        for (int i = 0; i < session.streetNames.length; i++) {
            if (session.streetGroups[i] == -1 || session.streetGroups[i] == i) {
                groups++;
            }
        }
        if (groups == 1) {
            session.setStreet(session.streetNames[0], 0);
            showStreetVariants();
            return null;
        }
        showStreetList();
        return null;
    }

    private String describeAddressSearch() {
        if (session.resultKind == 25) {
            return describeNumberResult();
        }
        if (session.segments != null) {
            return describeNearbyAddresses();
        }
        return describeAddressResult();
    }

    private String describeAddressResult() {
        String text = null;
        if (session.resolveStatus == 0) {
            if (session.kind != 0) {
                StringBuffer buffer;
                String name;
                if (session.kind == 1) {
                    buffer = new StringBuffer().append(Strings.getLabel(494)).append(" (");
                    name = session.city;
                } else {
                    buffer = new StringBuffer().append(Strings.getLabel(495)).append(" (");
                    name = session.area;
                }
                String header = buffer.append(name).append(")\n\n").toString();
                setPendingDialog(535, Dialog.open(new StringBuffer().append(header).append("\n\n").append(Strings.getLabel(496)).append(" ")
                        .append(Utils.formatKilometers(session.distanceM)).append(" km").toString(), Strings.getLabel(96), 37, this));
            } else if (session.level == 2) {
                showHouseNumberForm();
            } else {
                processAddress(session);
            }
        } else {
            text = errorText(session.resolveStatus);
        }
        return text;
    }

    private String describeNumberResult() {
        String text = null;
        if (session.choiceStatus == 0) {
            if (session.requestHouseNumber.length() > 0 && session.level > 0) {
                showHouseNumberForm();
            } else {
                showNamedList();
            }
        } else {
            text = errorText(session.choiceStatus);
        }
        return text;
    }

    private String describeNearbyAddresses() {
        showNearbyList();
        return null;
    }

    private String describeTextSearchResult() {
        if (session.results == null) {
            return Strings.getLabel(203);
        }
        if (session.results.length != 0) {
            session.selected = session.results[0];
            session.category = null;
            showPoiDetails();
            return null;
        }
        return Strings.getLabel(517);
    }

    private void formatAddressLine(Address address, StringBuffer buffer) {
        buffer.setLength(0);
        if (session.inputCountry == 0) {
            buffer.append(new StringBuffer().append("[").append(Strings.getStringByIndex(address.country, true)).append("] ").toString());
        }
        buffer.append(address.city);
        if (address.municipality.length() > 0) {
            buffer.append(new StringBuffer().append(" (").append(address.municipality).append(")").toString());
        }
        if (address.area.length() > 0) {
            buffer.append(new StringBuffer().append(" [").append(address.area).append("]").toString());
        }
    }

    private boolean readDms(int start, boolean longitude) {
        String degrees = dmsForm.findItem(start + 0).label;
        String minutes = dmsForm.findItem(start + 1).label;
        String seconds = dmsForm.findItem(start + 2).label;
        String hemisphere = dmsForm.findItem(start + 3).label;
        if (degrees.length() != 0 && minutes.length() != 0 && seconds.length() != 0 && hemisphere.length() != 0) {
            int deg = Utils.parseIntOr(degrees, 9999);
            int min = Utils.parseIntOr(minutes, 9999);
            int sec = Utils.parseIntOr(seconds, 9999);
            char side = hemisphere.charAt(0);
            if (deg >= 0 && deg <= (longitude ? 180 : 90) && min >= 0 && min <= 59 && sec >= 0 && sec <= 59) {
                if (longitude) {
                    projection.setLongitudeDms(deg, min, sec, side);
                } else {
                    projection.setLatitudeDms(deg, min, sec, side);
                }
                return true;
            }
            return false;
        }
        return false;
    }

    private static String errorText(int code) {
        switch (code) {
            case 99:
                return Strings.getLabel(103);
            default:
                return Strings.getLabel(203);
        }
    }

    public final void showCurrentPosition() {
        screenState = 90;
        requestPosition();
    }

    private Address selectedFavorite() {
        return (Address) favoritesMenu.getSelectedData();
    }

    private Address selectedHistoryItem() {
        return (Address) historyMenu.getSelectedData();
    }

    private Address selectedPosition() {
        return (Address) positionMenu.getSelectedData();
    }

    private void showDetailAddress() {
        ScreenManager.showAddress(session.detail, true);
    }

    private void handleFixOrNavigate(boolean cancelled) {
        if (cancelled) {
            return;
        }
        lookUpAddress(currentFix.position);
    }

    private void handleOpenRoute(boolean cancelled) {
        if (cancelled) {
            goBack();
            return;
        }
        navigateToPoint(currentFix.position);
    }

    private void handleFixResult(boolean cancelled) {
        if (cancelled) {
            goBack();
            return;
        }
        if (screenState == 92) {
            lookUpAddress(currentFix.position);
            return;
        }
        navigateToPoint(currentFix.position);
    }

    private void sendAlarm(boolean cancelled) {
        StringBuffer buffer = new StringBuffer();
        if (cancelled) {
            return;
        }
        String label;
        String[] numbers;
        if (screenState == 51) {
            label = Strings.getLabel(193);
            numbers = RecordStorage.primaryNumbers;
        } else {
            label = Strings.getLabel(194);
            numbers = RecordStorage.secondaryNumbers;
        }
        buffer.append(new StringBuffer().append(label).append("\n").append("Lon=").append(currentFix.position.getLongitudeString()).append(",")
                .append("Lat=").append(currentFix.position.getLatitudeString()).append(",").append(currentFix.getSpeedText()).append(",")
                .append(currentFix.getTimeText()).toString());
        if (RecordStorage.userProfile != null) {
            buffer.append(new StringBuffer().append("\n").append(RecordStorage.userProfile.serialize()).toString());
        }
        numbers[5] = SmsMessenger.phoneNumber;
        startSending(new SmsMessenger(numbers, buffer.toString(), false, this));
    }

    private void sharePosition(boolean cancelled) {
        if (!cancelled) {
            if (sharedKind == 0) {
                sendPositionText();
                return;
            }
            sendPositionMessage();
        }
    }

    private void showPositionOnMap(boolean cancelled) {
        if (cancelled) {
            return;
        }
        ScreenManager.showRouteOnMap(currentFix.position, null, true);
    }

    private static void showMessageIfAny(String msg) {
        if (msg != null) {
            Dialog.showInfo(msg);
        }
    }

    public final boolean isPoiActionMenu() {
        if (screenState == 104) {
            return true;
        }
        return false;
    }

    public final void onResult(Dialog dialog, int button) {
        if (dialog != activeDialog) {
            return;
        }
        int command = this.pendingDialog;
        Dialog current = activeDialog;
        activeDialog = null;
        this.pendingDialog = 0;
        switch (command) {
            case 500:
                if (button == 21) {
                    session.reset();
                }
                break;
            case 503:
                switch (button) {
                    case 21:
                        handleRetry();
                        current.close();
                        return;
                    case 22:
                        submitFavoriteName(true);
                        current.close();
                        return;
                    case 23:
                        showNameInput(false);
                        current.close();
                        return;
                    default:
                        current.close();
                        return;
                }
            case 504:
                handleSlotPrompt(button == 22);
                break;
            case 505:
                if (button == 22) {
                    deleteSelectedAddress();
                }
                break;
            case 506:
                if (button == 22) {
                    clearHistory();
                }
                break;
            case 507:
                if (button != 21) {
                    handleAlarmConfirm(button == 20);
                }
                break;
            case 508:
                if (button == 21) {
                    handleLocationFix(true);
                }
                break;
            case 509:
                if (button == 21) {
                    cancelSms();
                }
                break;
            case 510:
                if (button == 21) {
                    cancelRegistration();
                }
                break;
            case 511:
                CMidlet.advanceStartup();
                break;
            case 512:
                handleRouteChoice(button == 22);
                break;
            case 513:
                handleNavigationChoice(true);
                break;
            case 514:
                historyMenu.show();
                break;
            case 515:
                favoritesMenu.show();
                break;
            case 516:
                handleModeChoice(button == 4);
                break;
            case 517:
                handleRouteEndChoice(button == 4);
                break;
            case 518:
                showRouteStart();
                break;
            case 519:
                handleNewRouteChoice(button == 22);
                break;
            case 520:
                navigatePendingOrGps(button == 22);
                break;
            case 521:
                navigatePendingOrBack(button == 22);
                break;
            case 522:
                if (button == 21) {
                    resetAndGoBack();
                }
                break;
            case 523:
                handleAddressPrompt(button == 22);
                break;
            case 524:
                if (button == 16) {
                    showDetailAddress();
                }
                break;
            case 525:
                if (button == 22) {
                    useFoundPosition();
                }
                break;
            case 527:
                if (button == 4) {
                    useSelectedPoi();
                    break;
                }
                showPoiResults(false);
                break;
            case 528:
                if (button == 19) {
                    dialPhone(session.selected);
                }
                break;
            case 529:
                applyAddress(button == 22);
                break;
            case 530:
                handleSearchConfirm(button == 22);
                break;
            case 531:
                goBack();
                break;
            case 532:
                handleRetry();
                break;
            case 533:
                goBack();
                break;
            case 534:
                handleLocationFix(true);
                break;
            case 535:
                if (button != 4 && button != 22) {
                    break;
                }
                processAddress(session);
                break;
            case 536:
                if (button == 22) {
                    showTopCategories();
                    break;
                }
                showPoiResults(false);
                break;
            case 537:
                if (button == 21) {
                    cancelVersionCheck();
                }
                break;
            case 600:
            case 601:
            case 602:
            case 603:
            case 604:
                if (button != 4 && button != 22) {
                    break;
                }
                showPendingList();
                break;
            default:
                if (screenState != 71) {
                    goBack();
                }
                break;
        }
        current.close();
    }

    private void processAddress(Address address) {
        if (address == null) {
            return;
        }
        pendingAddress = address;
        RecordStorage.rememberAddress(address);
        boolean unknown = address.typeCode == 9999 && RecordStorage.autoSaveHistory;
        if (session.mode != 3 && RecordStorage.autoSaveHistory) {
            boolean entryMode = session.mode == 0 || session.mode == 1 || session.mode == 2 || session.mode == 4
                    || session.mode == 13 || session.mode == 14 || session.mode == 16 || session.mode == 17;
            // ask once whether a new address should be kept
            if (entryMode && address.recordId < 0 && address.kind != 8 && !address.savePrompted && !unknown
                    && !RecordStorage.demoMode) {
                address.savePrompted = true;
                setPendingDialog(529, Dialog.open(new StringBuffer().append(Strings.getLabel(482)).append("\n\n").append(address.summary()).toString(), "",
                        1, this));
                return;
            }
            applyAddress(false);
            return;
        }
        applyAddress(!unknown);
    }

    private void applyAddress(boolean save) {
        Address address = pendingAddress;
        if (save) {
            RecordStorage.addToHistory(new Address(address));
        }
        switch (session.mode) {
            case 0:
            case 1:
                ScreenManager.showAddress(address, true);
                return;
            case 2:
                ScreenManager.showOnMap(address);
                return;
            case 3:
                ScreenManager.navigateBetween(null, address, false);
                return;
            case 4:
                ScreenManager.navigateBetween(null, address, true);
                return;
            case 5:
                editFavorite(address, 0);
                return;
            case 6:
                setSlotAddress(address, 1);
                return;
            case 7:
                setSlotAddress(address, 2);
                return;
            case 9:
                setSlotAddress(address, 3);
                return;
            case 10:
                setSlotAddress(address, 4);
                return;
            case 11:
                showAddressDetailsPrompt(address);
                return;
            case 13:
                confirmRouteStart(address);
                return;
            case 14:
                confirmRouteEnd(address);
                return;
            case 16:
                addWaypoint(address);
                return;
            case 17:
                setSearchCenter(address);
                return;
            case 18:
                dialPhone(address);
                return;
            case 19:
                shareAddress(address, 0);
                return;
            case 20:
                shareAddress(address, 1);
                return;
            default:
                return;
        }
    }

    private void processAddressDirect(Address address) {
        if (address == null) {
            return;
        }
        pendingAddress = address;
        RecordStorage.rememberAddress(address);
        applyAddress(!RecordStorage.autoSaveHistory);
    }

    private void handleCategoryChoice() {
        MenuCommand item;
        if ((item = categoryList.getSelected()) == null) {
            return;
        }
        if (item.value < 0) {
            showAllCategories();
            return;
        }
        session.categoryId = item.value;
        session.subcategoryId = 0;
        session.category = Strings.getCategory(session.categoryId);
        if (session.category.count > 0) {
            showSubCategoryList();
            return;
        }
        showDistanceOptions();
    }

    private void handleSubCategoryChoice() {
        MenuCommand item;
        if ((item = subCategoryList.getSelected()) == null) {
            return;
        }
        session.subcategoryId = item.value;
        showDistanceOptions();
    }

    private void chooseSearchCenter(int action) {
        savedMode = session.mode;
        showRouteOptionsFor(action, 17);
    }

    private void setSearchCenter(Address address) {
        screenState = 102;
        session.mode = savedMode;
        pendingAction = 9;
        if (address == null) {
            showDistanceOptions();
            return;
        }
        session.target = new Address(address);
        session.target.kind = 0;
        setPendingDialog(530, Dialog.open(new StringBuffer().append(Strings.getLabel(506)).append("\n").append(session.target.summary()).toString(),
                session.describe(false), 8193, this));
    }

    private void handleSearchConfirm(boolean confirmed) {
        if (confirmed) {
            setPendingDialog(500, Dialog.open(new StringBuffer().append(Strings.getLabel(508)).append("\n\u0005").append(session.describe(true))
                    .append("\u0006").toString(), Strings.getLabel(507), 4178, this));
            session.requestPoi();
            return;
        }
        showDistanceOptions();
    }

    private void selectPoi() {
        MenuCommand item;
        if ((item = poiResultList.getSelected()) == null) {
            return;
        }
        session.selected = session.results[item.value];
        RecordStorage.countCategoryUse(session.categoryId);
        showPoiDetails();
    }

    private void setModeAndNavigate(int mode) {
        if (mode < 0) {
            return;
        }
        session.mode = mode;
        processAddress(session.selected);
    }

    private void submitSmsRecipient() {
        String number;
        if (!Address.isValidPhone(number = smsNumberForm.getText().trim())) {
            Dialog.showInfo(Strings.getLabel(196));
            return;
        }
        RecordStorage.smsRecipient = number;
        RecordStorage.saveSettings();
        StringBuffer buffer = new StringBuffer(new StringBuffer().append("nav4all,").append(number).toString());
        if (RecordStorage.userProfile != null && RecordStorage.userProfile.label != null) {
            buffer.append(new StringBuffer().append(",").append(RecordStorage.userProfile.label).toString());
        }
        startSending(new SmsMessenger(RecordStorage.smsRecipient, buffer.toString(), false, this));
    }

    private void sendAddressMessage() {
        StringBuffer buffer = new StringBuffer(new StringBuffer().append("N4AADR,").append(sharedAddress.serialize()).toString());
        startSending(new SmsMessenger(RecordStorage.smsRecipient, buffer.toString(), true, this));
    }

    private void sendAddressPlainText() {
        StringBuffer text = new StringBuffer(new StringBuffer().append(Strings.getLabel(532)).append("\n").toString());
        text.append(sharedAddress.formatField(1, false));
        text.append(new StringBuffer().append("\nLon: ").append(sharedAddress.point.getLongitudeString()).append("\nLat: ")
                .append(sharedAddress.point.getLatitudeString()).toString());
        startSending(new SmsMessenger(RecordStorage.smsRecipient, text.toString(), false, this));
    }

    private void sendPositionMessage() {
        StringBuffer buffer = new StringBuffer(new StringBuffer().append("N4APOS,").append(currentFix.position.getLongitude()).append(",")
                .append(currentFix.position.getLatitude()).append(",").append(currentFix.position.getLongitudeString()).append(",")
                .append(currentFix.position.getLatitudeString()).toString());
        if (RecordStorage.userProfile != null && RecordStorage.userProfile.label != null) {
            buffer.append(new StringBuffer().append(",").append(RecordStorage.userProfile.label).toString());
        }
        startSending(new SmsMessenger(RecordStorage.smsRecipient, buffer.toString(), true, this));
    }

    private void sendPositionText() {
        StringBuffer text = new StringBuffer(new StringBuffer().append(Strings.getLabel(533)).append("\n").toString());
        text.append(new StringBuffer().append("Lon: ").append(currentFix.position.getLongitudeString()).append("\n").append("Lat: ")
                .append(currentFix.position.getLatitudeString()).toString());
        if (RecordStorage.userProfile != null && RecordStorage.userProfile.label != null) {
            text.append(new StringBuffer().append(RecordStorage.userProfile.label).append("\n").toString());
        }
        startSending(new SmsMessenger(RecordStorage.smsRecipient, text.toString(), false, this));
    }

    private void submitSharedAddress() {
        String number;
        if (!Address.isValidPhone(number = nav4allForm.getText().trim())) {
            Dialog.showInfo(Strings.getLabel(196));
            return;
        }
        RecordStorage.smsRecipient = number;
        RecordStorage.saveSettings();

        // no address given: share the current position
        if (sharedAddress == null) {
            requestPosition();
            return;
        }
        if (sharedKind == 0) {
            sendAddressPlainText();
            return;
        }
        sendAddressMessage();
    }

    private void handleSelect() {
        switch (screenState) {
            case 1:
                handleCountryChoice();
                return;
            case 2:
                handleCitySelect();
                return;
            case 3:
                handleNumberSelect();
                return;
            case 4:
                handleStreetSelect();
                return;
            case 11:
                handleRegionChoice();
                return;
            case 12:
                handleCandidateChoice();
                return;
            case 14:
                handleStreetChoice();
                return;
            case 22:
                handleCityVariantChoice();
                return;
            case 24:
                handleStreetDetailChoice();
                return;
            case 25:
                handleNumberChoice();
                return;
            case 34:
                handleStreetPlaceChoice();
                return;
            case 35:
                handleNearbyChoice();
                return;
            case 45:
                handleNumberInput();
                return;
            case 50:
                submitFavoriteName(false);
                return;
            case 60:
                submitSharedAddress();
                return;
            case 61:
                submitSmsRecipient();
                return;
            case 64:
                saveUploadServer();
                return;
            case 71:
                startRegistration();
                return;
            case 80:
                submitCoordinates();
                return;
            case 101:
                handleCategoryChoice();
                return;
            case 103:
                selectPoi();
                return;
            case 111:
                handleSubCategoryChoice();
                return;
            case 191:
                submitTextSearch();
                break;
            default:
                break;
        }
    }

    private void handleCountryChoice() {
        MenuCommand item;
        if ((item = countryList.getSelected()) == null) {
            return;
        }
        session.setCountry(item.value);
        RecordStorage.zoneSelection = item.value;
        RecordStorage.saveSettings();
        StringEntry region = Strings.getEntry(session.inputCountry);
        if (session.inputCountry > 0 && region.altCount > 1 && ((region.value & 2) != 0 || RecordStorage.showSubZones)) {
            showRegionList();
            return;
        }
        session.setRegion(0);
        showCityInput();
    }

    private void handleRegionChoice() {
        MenuCommand item;
        if ((item = regionList.getSelected()) == null) {
            return;
        }
        session.setRegion(item.value);
        showCityInput();
    }

    private void handleCitySelect() {
        int index;
        if ((index = cityInput.getSelectedValue()) >= 0) {
            session.useHistoryPlace(index);
            showStreetInput();
            return;
        }
        String text;
        if ((text = cityInput.getText().trim()).length() < 1) {
            Dialog.showInfo(Strings.getLabel(83));
            return;
        }
        // the last word may be a street
        int split;
        String city;
        String rest;
        if ((split = text.lastIndexOf(' ')) >= 0) {
            city = text.substring(0, split).trim();
            rest = text.substring(split).trim();
        } else {
            city = text;
            rest = "";
        }
        switch (AddressService.typeOf(city)) {
            case 12:
                if (session.hasPlaceResult(text)) {
                    showMessageIfAny(describeCitySearch());
                    return;
                }
                setPendingDialog(500, Dialog.open(Strings.getLabel(85), Strings.getLabel(84), 4178, this));
                session.requestPlaces(text);
                return;
            case 55:
                session.setPostcode(city);
                if (rest.length() > 0) {
                    session.setHouseNumber(rest);
                    continueWithStreets();
                    return;
                }
                showHouseNumberInput();
                break;
            default:
                break;
        }
    }

    private void handleCandidateChoice() {
        MenuCommand item;
        if ((item = candidateList.getSelected()) == null) {
            return;
        }
        int index = item.value;
        session.setAddress(session.placeNames[index], session.placeCountries[index], session.inputRegion, index);
        if (session.placeGroups[index] != -1) {
            showCityVariants();
            return;
        }
        session.selectArea(0);
        if (session.mode == 15) {
            startStoredNavigation();
            return;
        }
        showHouseNumberInput();
    }

    private void handleCityVariantChoice() {
        MenuCommand item;
        if ((item = cityVariantList.getSelected()) == null) {
            return;
        }
        int index = item.value;
        session.selectArea(index);
        if (session.mode == 15) {
            startStoredNavigation();
            return;
        }
        showHouseNumberInput();
    }

    private void handleNumberSelect() {
        int index;
        if ((index = houseNumberInput.getSelectedValue()) >= 0) {
            session.useHistoryAddress(index);
            showMessageIfAny(describeAddressSearch());
            return;
        }
        String text = houseNumberInput.getText().trim();
        session.setHouseNumber(text);
        if (session.streetHistoryIndex >= 0) {
            requestAddress();
            return;
        }
        if (session.historyIndex >= 0) {
            screenState = 4;
            setPendingDialog(500, Dialog.open(Strings.getLabel(94), Strings.getLabel(93), 4178, this));
            session.requestStreets(session.inputStreet);
            return;
        }
        continueWithStreets();
    }

    private void handleStreetSelect() {
        int index;
        if ((index = streetInput.getSelectedValue()) >= 0) {
            session.useHistoryStreet(index);
            // entries with a tab carry their own house number
            if (streetInput.getSelectedText().indexOf('\t') > 0) {
                session.useHistoryAddress(index);
                showMessageIfAny(describeAddressSearch());
                return;
            }
            showHouseNumberInput();
            return;
        }
        String text = streetInput.getText().trim();
        if (session.hasStreetResult(text)) {
            showMessageIfAny(describeStreetSearch());
            return;
        }
        if (text.length() == 0) {
            session.setHouseNumber("");
            session.setStreet("", -1);
            session.setStreetCode("");
            setPendingDialog(604, Dialog.open(Strings.getLabel(488), Strings.getLabel(93), 72, this));
            return;
        }
        if (session.historyIndex >= 0) {
            session.setHouseNumber("");
            session.setStreet(text, -1);
            session.setStreetCode(text);
            showHouseNumberInput();
            return;
        }
        setPendingDialog(500, Dialog.open(Strings.getLabel(94), Strings.getLabel(93), 4178, this));
        session.requestStreets(text);
    }

    private void handleStreetChoice() {
        MenuCommand item;
        if ((item = streetList.getSelected()) == null) {
            return;
        }
        int index = item.value;
        if (session.streetNames != null && index >= 0 && index < session.streetNames.length) {
            session.setStreet(session.streetNames[index], index);
            if (session.streetGroups[index] != -1) {
                showStreetVariants();
                return;
            }
            session.setStreetCode("");
            requestAddress();
            return;
        }
    }

    private void handleStreetDetailChoice() {
        MenuCommand item;
        if ((item = streetVariantList.getSelected()) == null) {
            return;
        }
        session.setStreetCode(item.hint);
        requestAddress();
    }

    private void handleStreetPlaceChoice() {
        MenuCommand item;
        if ((item = streetPlaceList.getSelected()) == null) {
            return;
        }
        int index = item.value;
        if (session.optionNames != null && index >= 0 && index < session.optionNames.length) {
            String street = session.streetQuery;
            String number = session.inputHouseNumber;
            session.setAddress(session.optionNames[index], session.inputPlaceCountry, session.inputPlaceRegion, -1);
            session.selectArea(-1);
            session.setHouseNumber(number);
            screenState = 4;
            setPendingDialog(500, Dialog.open(Strings.getLabel(94), Strings.getLabel(93), 4178, this));
            session.requestStreets(street);
            return;
        }
    }

    private void handleNumberChoice() {
        MenuCommand item;
        if ((item = namedList.getSelected()) == null) {
            return;
        }
        int index = item.value;
        if (session.choiceNames != null && index >= 0 && index < session.choiceNames.length) {
            session.selectChoice(index);
            processAddress(session);
            return;
        }
    }

    private void handleNearbyChoice() {
        MenuCommand item;
        if ((item = nearbyList.getSelected()) == null) {
            return;
        }
        int index = item.value;
        if (session.segments != null && index >= 0 && index < session.segments.length) {
            session.copyFrom(session.segments[index]);
            processAddress(session);
            return;
        }
    }

    private void handleNumberInput() {
        String text;
        if ((text = houseNumberForm.getText().trim()).equals(session.requestHouseNumber)) {
            if (session.resultKind == 25 && session.choiceNames.length > 0) {
                showNamedList();
                return;
            }
            if (session.level == 2) {
                processAddress(session);
                return;
            }
        }
        session.inputHouseNumber = text;
        requestAddress();
    }

    private void submitTextSearch() {
        String text;
        if ((text = textSearchInput.getText().trim()).length() < 1) {
            Dialog.showInfo(Strings.getLabel(514));
            return;
        }
        session.query = text;
        setPendingDialog(500, Dialog.open(Strings.getLabel(516), Strings.getLabel(515), 4178, this));
        session.requestPoiByName();
    }

    public final void onGpsStatus(boolean ready) {
        if (ready && awaitingGps) {
            currentFix = GpsTracker.getInstance().getFix();
            if (currentFix != null) {
                handleLocationFix(false);
            }
            return;
        }
    }

    private void handleBack() {
        // the favourites, history and preset lists set no screenState: back to the address sources
        if (ScreenManager.getCurrent() == favoritesMenu || ScreenManager.getCurrent() == historyMenu || ScreenManager.getCurrent() == positionMenu) {
            showRouteStart();
            return;
        }
        switch (screenState) {
            case 1:
                goBack();
                return;
            case 2:
                showCountryList();
                return;
            case 3:
                if (session.historyIndex < 0) {
                    showCityInput();
                    return;
                }
                showStreetInput();
                return;
            case 4:
                if (session.historyIndex < 0) {
                    showHouseNumberInput();
                    return;
                }
                showCityInput();
                return;
            case 11:
                showCountryList();
                return;
            case 12:
                showCityInput();
                return;
            case 14:
                showStreetInput();
                return;
            case 22:
                showCityInput();
                return;
            case 24:
                showStreetInput();
                return;
            case 25:
            case 35:
            case 45:
                if (session.historyIndex < 0) {
                    showStreetInput();
                    return;
                }
                showHouseNumberInput();
                return;
            case 34:
                showStreetInput();
                return;
            case 50:
                handleRetry();
                break;
            case 60:
                goBack();
                return;
            case 101:
                if (allCategories) {
                    showTopCategories();
                    return;
                }
                goBack();
                return;
            case 102:
                showCategoryList();
                return;
            case 103:
                showDistanceOptions();
                return;
            case 104:
                showPoiResults(false);
                return;
            case 111:
                showCategoryList();
                return;
            case 191:
                goBack();
                return;
            default:
                break;
        }
    }

    private static boolean readRegistration(HttpTask task) {
        RecordStorage.cryptSuffix = task.readLine();
        RecordStorage.registeredImei = Settings.imei;
        if (RecordStorage.cryptSuffix != null && RecordStorage.cryptSuffix.length() != 0) {
            RecordStorage.userProfile = new Address();
            RecordStorage.userProfile.readFrom(task);
            return true;
        }
        return false;
    }

    public final void showRegistration() {
        screenState = 71;
        registrationInput = new OptionMenu(543, this);
        registrationInput.setInput(Strings.getLabel(544), false);
        registrationInput.show();
    }

    private void handleOKCommand() {
        switch (screenState) {
            case 53:
            case 54:
                saveSearchPrefixes();
                break;
            case 62:
                saveFollowMeSettings();
                break;
            case 73:
                savePageSettings();
                break;
            case 74:
                saveRouteParameters();
                break;
            case 75:
                saveZoneSettings();
                break;
            case 76:
                saveStandstillMinutes();
                break;
            case 77:
                saveGauges();
                break;
            case 78:
                saveGroupSettings();
                break;
            case 79:
                saveFlushInterval();
                break;
            case 170:
                saveMinSignal();
                break;
            case 171:
                saveCategoryChecklist();
                break;
            default:
                break;
        }
        RecordStorage.saveSettings();
        ScreenManager.restoreLast();
    }

    public final void sendSecondaryAlarm() {
        showPinPrompt(52);
    }

    public final void shareAddress(Address address, int kind) {
        this.sharedAddress = address;
        this.sharedKind = kind;
        showNav4All();
    }

    public final void sendPrimaryAlarm() {
        showPinPrompt(51);
    }

    private void startSending(SmsMessenger sender) {
        if (!Settings.hasSmsApi) {
            handleSmsResult(-1);
            return;
        }
        if (this.smsTask != null) {
            this.smsTask.cancel();
        }
        this.smsTask = sender;
        setPendingDialog(509, Dialog.open(Strings.getLabel(270), Strings.getLabel(271), 4434, this));
        this.smsTask.start();
    }

    private void showPinPrompt(int mode) {
        this.screenState = mode;
        Dialog dialog;
        (dialog = Dialog.open(Strings.getLabel(190), Strings.getLabel(191), 130, this)).setExpected("19");
        setPendingDialog(507, dialog);
    }

    public final void showUploadServerForm() {
        screenState = 64;
        if (serverForm == null) {
            serverForm = new CommandForm(536, 1, this);
            serverForm.append(serverField = new TextField(Strings.getLabel(537), "", 64, 1));
            serverField.setString(RecordStorage.uploadServer);
        }
        ScreenManager.show(serverForm);
    }

    public final void showFollowMeForm() {
        screenState = 62;
        if (followMeForm == null) {
            followMeForm = new CommandForm(Strings.getLabel(255), 3, this);
            followMeForm.append(enableGroup = new ChoiceGroup(null, 2));
            enableGroup.append(Strings.getLabel(256), null);
            followMeForm.append(urlField = new TextField(Strings.getLabel(534), "", 128, 4));
            followMeForm.append(numberField = new TextField(Strings.getLabel(257), "", 20, 3));
            followMeForm.append(intervalField = new TextField(Strings.getLabel(258), "", 20, 5));
        }
        enableGroup.setSelectedIndex(0, RecordStorage.followMeEnabled);
        if (RecordStorage.followMeUrl != null) {
            urlField.setString(RecordStorage.followMeUrl);
        }
        if (RecordStorage.followMeNumber != null) {
            numberField.setString(RecordStorage.followMeNumber);
        }
        if (RecordStorage.followMeInterval > 0) {
            intervalField.setString(new StringBuffer().append(RecordStorage.followMeInterval).append("").toString());
        }
        ScreenManager.show(followMeForm);
    }

    private void markFavorite(Address address, int slot) {
        if (address == null) {
            return;
        }
        RecordStorage.assignSlot(address.recordId, slot);
        refreshFavorites();
    }

    public final void showStandstillForm() {
        screenState = 76;
        if (standstillForm == null) {
            standstillForm = new CommandForm(Strings.getLabel(368), 3, this);
            standstillForm.append(standstillField = new TextField(Strings.getLabel(369), "", 20, 2));
        }
        standstillField.setString(new StringBuffer().append("").append(RecordStorage.standstillMinutes).toString());
        ScreenManager.show(standstillForm);
    }

    public final void showPhoneForm() {
        showFormFor(54);
    }

    public final void showRouteForm() {
        screenState = 74;
        if (paramMenu == null) {
            paramMenu = new EntryForm(560, true, this);
            paramMenu.addNumber(561);
            paramMenu.addNumber(562);
            paramMenu.addNumber(563);
            paramMenu.addNumber(564);
            paramMenu.addCheckbox(565);
            paramMenu.setNumber(561, RecordStorage.routePercent, 0, 100, 10);
            paramMenu.setNumber(562, RecordStorage.routePercentAlt, 0, 100, 10);
            paramMenu.setNumber(563, RecordStorage.routeValue, 10);
            paramMenu.setNumber(564, RecordStorage.routeValueAlt, 10);
            paramMenu.setCheckbox(565, RecordStorage.routeEnabled);
        }
        ScreenManager.show(paramMenu);
    }

    public final void showEmailForm() {
        showFormFor(53);
    }

    public final void showNavCalcForm() {
        screenState = 170;
        if (navCalcForm == null) {
            navCalcForm = new CommandForm("NavCalc Param", 3, this);
            navCalcForm.append(minSignalField = new TextField("MinSignStrength:", "", 20, 2));
        }
        minSignalField.setString(new StringBuffer().append("").append(RecordStorage.minSignalStrength).toString());
        ScreenManager.show(navCalcForm);
    }

    public final void showProfile() {
        screenState = 70;
        Dialog.open(RecordStorage.userProfile != null ? RecordStorage.userProfile.serialize() : Strings.getLabel(552),
                Strings.getLabel(551), 48, this);
    }

    public final void showCategoryChecklist() {
        screenState = 171;
        HelpEntry[] helpList;
        HelpEntry.sortByTitle(helpList = Strings.categories);
        if (categoryChecklist == null) {
            categoryChecklist = new OptionMenu(431, this);
            categoryChecklist.setTextInput(true);
            categoryChecklist.setFlag(8, true);
        }
        categoryChecklist.removeAll();
        for (int i = 0; i < helpList.length; i++) {
            categoryChecklist.addItem(new MenuCommand(0, 0, helpList[i].title, 32769));
        }
        for (int i = 0; i < helpList.length; i++) {
            categoryChecklist.setChecked(i, Strings.categories[i].shown);
        }
        categoryChecklist.show();
    }

    private void showFormFor(int mode) {
        this.screenState = mode;
        if (addressLinesForm == null) {
            addressLinesForm = new EntryForm(195, true, this);
            for (int i = 0; i < 5; i++) {
                addressLinesForm.addLabeledItem(5200 + i,
                        new StringBuffer().append(Strings.getLabel(553)).append(" ").append(i + 1).append(":").toString());
            }
            addressLinesForm.addLabeledItem(5299, new StringBuffer().append(Strings.getLabel(554)).append(":").toString());
        }
        String[] prefixes;
        String cityName;
        if (this.screenState == 53) {
            prefixes = RecordStorage.primaryNumbers;
            cityName = RecordStorage.licenseKeyA;
        } else {
            prefixes = RecordStorage.secondaryNumbers;
            cityName = RecordStorage.licenseKeyB;
        }
        for (int i = 0; i < 5; i++) {
            addressLinesForm.setTextField(5200 + i, prefixes[i], 10, 20);
        }
        addressLinesForm.setTextField(5299, cityName, 10, 20);
        ScreenManager.show(addressLinesForm);
    }

    public final void showSpeedForm() {
        screenState = 77;
        if (gaugeForm == null) {
            gaugeForm = new CommandForm(Strings.getLabel(370), 3, this);
            gaugeForm.append(gauges[6] = new Gauge(Strings.getLabel(555), true, 10, 0));
            gaugeForm.append(gauges[0] = new Gauge("< 50 kmh", true, 9, 0));
            gaugeForm.append(gauges[1] = new Gauge("50-75 kmh", true, 9, 0));
            gaugeForm.append(gauges[2] = new Gauge("75-100 kmh", true, 9, 0));
            gaugeForm.append(gauges[3] = new Gauge("100-125 kmh", true, 9, 0));
            gaugeForm.append(gauges[4] = new Gauge("125-150 kmh", true, 9, 0));
            gaugeForm.append(gauges[5] = new Gauge(">150 kmh", true, 9, 0));
        }
        for (int i = 0; i < 6; i++) {
            gauges[i].setValue(RecordStorage.levelStars[i]);
        }
        gauges[6].setValue(RecordStorage.maxLevel / 10);
        ScreenManager.show(gaugeForm);
    }

    public final void showPageForm() {
        screenState = 73;
        if (pageForm == null) {
            pageForm = new CommandForm(Strings.getLabel(566), 3, this);
            pageForm.append(pageField = new TextField(Strings.getLabel(567), "", 20, 2));
            pageForm.append(rewardField = new TextField(Strings.getLabel(568), "", 20, 2));
        }
        pageField.setString(new StringBuffer().append("").append(RecordStorage.mapSizePercent).toString());
        rewardField.setString(new StringBuffer().append("").append(RecordStorage.sideWidthPercent).toString());
        ScreenManager.show(pageForm);
    }

    public final void showGroupForm() {
        screenState = 78;
        if (groupForm == null) {
            groupForm = new CommandForm(Strings.getLabel(363), 3, this);
            groupForm.append(groupField1 = new TextField(Strings.getLabel(364), "", 20, 2));
            groupForm.append(groupField2 = new TextField(Strings.getLabel(365), "", 20, 2));
            groupForm.append(groupField3 = new TextField(Strings.getLabel(366), "", 20, 2));
            groupForm.append(groupField4 = new TextField(Strings.getLabel(367), "", 20, 2));
        }
        groupField1.setString(new StringBuffer().append("").append(RecordStorage.chainDistanceJunction).toString());
        groupField2.setString(new StringBuffer().append("").append(RecordStorage.chainLengthJunction).toString());
        groupField3.setString(new StringBuffer().append("").append(RecordStorage.chainDistance).toString());
        groupField4.setString(new StringBuffer().append("").append(RecordStorage.chainLength).toString());
        ScreenManager.show(groupForm);
    }

    public final void showZoneForm() {
        screenState = 75;
        if (zoneForm == null) {
            zoneForm = new CommandForm(Strings.getLabel(360), 3, this);
            zoneForm.append(zoneField1 = new TextField(Strings.getLabel(361), "", 20, 2));
            zoneForm.append(zoneField2 = new TextField(Strings.getLabel(362), "", 20, 2));
            zoneForm.append(zoneField3 = new TextField(Strings.getLabel(556), "", 20, 2));
            zoneForm.append(zoneField4 = new TextField(Strings.getLabel(557), "", 20, 2));
        }
        zoneField1.setString(new StringBuffer().append("").append(RecordStorage.previewLengthJunction).toString());
        zoneField2.setString(new StringBuffer().append("").append(RecordStorage.previewLength).toString());
        zoneField3.setString(new StringBuffer().append("").append(RecordStorage.previewLengthJunctionSigned).toString());
        zoneField4.setString(new StringBuffer().append("").append(RecordStorage.previewLengthRoundabout).toString());
        ScreenManager.show(zoneForm);
    }

    public final void showFlushForm() {
        screenState = 79;
        if (flushForm == null) {
            flushForm = new CommandForm(Strings.getLabel(558), 3, this);
            flushForm.append(flushField = new TextField(Strings.getLabel(559), "", 20, 2));
        }
        flushField.setString(new StringBuffer().append("").append(RecordStorage.flushInterval).toString());
        ScreenManager.show(flushForm);
    }

    private void showFavoritesMenu() {
        if (favoritesMenu == null) {
            favoriteOptions = new Menu(111, this);
            favoriteOptions.addItem(new MenuCommand(9000, 9000, Strings.getLabel(4), 32));
            favoriteOptions.addItem(new MenuCommand(114));
            favoriteOptions.addItem(new MenuCommand(115));
            favoriteOptions.addItem(new MenuCommand(116));
            favoriteOptions.addItem(new MenuCommand(176));
            favoriteOptions.addItem(new MenuCommand(112));
            favoriteOptions.addItem(new MenuCommand(113));
            favoriteOptions.addItem(new MenuCommand(117));
            favoritesMenu = new Menu(219, this);
            favoritesMenu.init();
            favoritesMenu.setFlag(262144, true);
        }
        favoritesMenu.setSubmenu(null);
        switch (session.mode) {
            case 5:
            case 6:
            case 7:
            case 9:
            case 10:
            case 11:
                favoritesMenu.setFlag(4194304, false);
                break;
            default:
                if (RecordStorage.extendedMenus) {
                    favoritesMenu.setSubmenu(favoriteOptions);
                }
                favoritesMenu.setFlag(4194304, true);
                break;
        }
        favoritesMenu.setFlag(1, session.mode == 11);
        favoriteOptions.setDefaultCommand(9000);
        if (RecordStorage.lowMemory) {
            favoritesMenu.refresh();
        }
        refreshFavorites();
        pendingView = 2;
        if (RecordStorage.favoriteCount() == 0) {
            setPendingDialog(515, Dialog.open(Strings.getLabel(526), Strings.getLabel(219), 53, this));
            return;
        }
        favoritesMenu.show();
    }

    private void showHistoryMenu() {
        if (historyMenu == null) {
            historyOptions = new Menu(181, this);
            historyOptions.addItem(new MenuCommand(9100, 9100, Strings.getLabel(4), 32));
            historyOptions.addItem(new MenuCommand(184));
            historyOptions.addItem(new MenuCommand(185));
            historyMenu = new Menu(222, this);
            historyMenu.init();
            historyMenu.setFlag(786432, true);
        }
        historyMenu.setSubmenu(null);
        switch (session.mode) {
            case 5:
            case 6:
            case 7:
            case 11:
                historyMenu.setFlag(4194304, false);
                break;
            default:
                if (RecordStorage.extendedMenus) {
                    historyMenu.setSubmenu(historyOptions);
                }
                historyMenu.setFlag(4194304, true);
                break;
        }
        historyMenu.setFlag(1, session.mode == 11);
        historyOptions.setDefaultCommand(9100);
        if (RecordStorage.lowMemory) {
            historyMenu.refresh();
        }
        refreshHistory();
        pendingView = 3;
        if (RecordStorage.historyCount() == 0) {
            setPendingDialog(514, Dialog.open(Strings.getLabel(528), Strings.getLabel(222), 53, this));
            return;
        }
        historyMenu.show();
    }

    public final void showMap() {
        screenState = 63;
        requestPosition();
    }

    private void setPendingDialog(int command, Dialog dialog) {
        activeDialog = dialog;
        this.pendingDialog = command;
    }

    private void showCategoryList() {
        screenState = 101;
        if (categoryList == null) {
            categoryList = new OptionMenu(286, this);
            categoryList.setTextInput(true);
            categoryList.setImages(Strings.categoryIcons);
        }
        fillCategoryList();
        categoryList.show();
    }

    private void showSubCategoryList() {
        screenState = 111;
        if (subCategoryList == null) {
            subCategoryList = new OptionMenu(504, this);
            subCategoryList.setTextInput(true);
            subCategoryList.setImages(Strings.subCategoryIcons);
        }
        HelpEntry category = session.category;
        subCategoryList.clear(true);
        subCategoryList.addItem(Strings.getLabel(505), 0);
        for (int i = 0; i < category.count; i++) {
            subCategoryList.addEntry(category.titles[i], category.altIds[i], category.altFlags[i]);
        }
        subCategoryList.selectValue(session.subcategoryId);
        subCategoryList.show();
    }

    private void showAllCategories() {
        allCategories = true;
        showCategoryList();
    }

    private void showTopCategories() {
        allCategories = false;
        showCategoryList();
    }

    private void showDistanceOptions() {
        screenState = 102;
        if (distanceList == null) {
            distanceList = new OptionMenu(287, this);
            distanceList.addItem(new MenuCommand(288));
            distanceList.addItem(new MenuCommand(289));
            distanceList.addItem(new MenuCommand(290));
            Menu group;
            (group = new Menu(594)).addItem(new MenuCommand(8010, 8010, "10", 32770));
            group.addItem(new MenuCommand(8020, 8020, "20", 32770));
            group.addItem(new MenuCommand(8030, 8030, "30", 32770));
            group.addItem(new MenuCommand(8040, 8040, "40", 32770));
            group.addItem(new MenuCommand(8050, 8050, "50", 32770));
            group.addItem(new MenuCommand(8060, 8060, "60", 32770));
            distanceList.addItem(new MenuCommand(group));
        }
        distanceList.selectItem(8000 + RecordStorage.corridorKm, true);
        distanceList.setItemEnabled(289, Navigator.getInstance().destination != null);
        distanceList.show();
    }

    private void showPoiResults(boolean refresh) {
        screenState = 103;
        if (poiResultList == null) {
            poiResultList = new OptionMenu(291, this);
            poiResultList.setFlag(262144, true);
        }
        if (refresh) {
            refreshPoiResults();
        }
        poiResultList.show();
    }

    private void showPoiDetails() {
        StringBuffer buffer = new StringBuffer();
        screenState = 113;
        String title;
        if ((title = session.category == null ? session.selected.title : session.describe(false)) == null || title.length() == 0) {
            title = Strings.getLabel(511);
        }
        buffer.append(session.selected.summary());
        String[] lines;
        if ((lines = session.selected.infoLines) != null) {
            for (int i = 0; i < lines.length; i++) {
                if (lines[i] != null) {
                    if (i == 0) {
                        buffer.append(new StringBuffer().append("\n\u0007").append(lines[i]).append("\u0006").toString());
                    } else {
                        buffer.append(new StringBuffer().append("\n").append(lines[i]).toString());
                    }
                }
            }
        }
        setPendingDialog(527, Dialog.open(buffer.toString(), title, 8198, this));
    }

    public final void showPoiActions() {
        screenState = 104;
        if (poiActionMenu == null) {
            poiActionMenu = new OptionMenu(292, this);
            poiActionMenu.addItem(new MenuCommand(293));
            poiActionMenu.addItem(new MenuCommand(294));
            poiActionMenu.addItem(new MenuCommand(296));
            poiActionMenu.addItem(new MenuCommand(297));
            poiActionMenu.addItem(new MenuCommand(512));
            poiActionMenu.addItem(new MenuCommand(298, 32));
            poiActionMenu.addItem(new MenuCommand(592));
            poiActionMenu.setFlag(16, true);
        }
        poiActionMenu.setItemEnabled(298, session.selected.phone.length() > 0);
        poiActionMenu.show();
    }

    private void showNav4All() {
        screenState = 60;
        if (nav4allForm == null) {
            nav4allForm = new OptionMenu(197, this);
            nav4allForm.setInput(Strings.getLabel(198), true);
            nav4allForm.setFlag(65536, true);
            nav4allForm.setupInput();
        }
        nav4allForm.setText(RecordStorage.smsRecipient);
        nav4allForm.show();
    }

    private void showRouteStart() {
        int title;

        switch (session.mode) {
            case 1:
                title = 51;
                break;
            case 3:
                title = 236;
                break;
            case 4:
                title = 124;
                break;
            case 5:
            case 6:
            case 7:
            case 9:
            case 10:
                title = 569;
                break;
            case 11:
                title = 394;
                break;
            case 13:
                title = 212;
                break;
            case 14:
                title = 213;
                break;
            case 16:
                title = 240;
                break;
            case 17:
                title = 299;
                break;
            default:
                return;
        }

        // one cached menu per mode
        Menu menu;
        if ((menu = menuCache[session.mode]) == null) {
            boolean simpleMenu = session.mode == 11;
            boolean tripMode = session.mode == 3;

            (menu = new Menu(title, this)).setFlag(4194304, true);
            menu.setFlag(1, true);
            if (!simpleMenu) {
                menu.addItem(new MenuCommand(217));
                menu.addItem(new MenuCommand(233));
                menu.addItem(new MenuCommand(218));
            }
            menu.addItem(new MenuCommand(219));
            menu.addItem(new MenuCommand(222));
            if (!simpleMenu) {
                menu.addItem(new MenuCommand(239));
                menu.addItem(new MenuCommand(235));
                menu.addItem(new MenuCommand(240));
                menu.addItem(new MenuCommand(221));
                menu.addItem(new MenuCommand(245));
                menu.addItem(new MenuCommand(207));
                menu.addItem(new MenuCommand(415));
                if (!tripMode) {
                    menu.addItem(new MenuCommand(234));
                }
                if (tripMode) {
                    menu.addItem(new MenuCommand(223));
                }
            }
            menuCache[session.mode] = menu;
        }

        menu.setHidden(223, !RecordStorage.updateInstalled);
        menu.setItemEnabled(234, Navigator.getInstance().destination != null);
        menu.setItemEnabled(240, session.mode != 16);
        menu.setItemEnabled(239, session.mode != 17);
        menu.setItemEnabled(219, RecordStorage.hasFavorites());
        menu.setItemEnabled(222, RecordStorage.hasHistory());
        menu.setItemEnabled(245, Strings.hasPositions());
        menu.setItemEnabled(207, RecordStorage.lastPoint != null);
        menu.setItemEnabled(415, RecordStorage.tripLogEnabled);
        pendingView = 1;
        menu.show();
    }

    private void showCountryList() {
        screenState = 1;
        if (countryList == null) {
            countryList = new OptionMenu(80, this);
            countryList.setTextInput(true);
            countryList.setImages(Strings.flagIcons);
            StringEntry[] regions = Strings.getEntries();
            countryList.addItem(Strings.getLabel(73), 0);
            for (int i = 0; i < regions.length; i++) {
                countryList.addEntry(regions[i].alias, regions[i].id, regions[i].iconIndex);
            }
        }
        if (RecordStorage.demoMode) {
            RecordStorage.zoneSelection = 0;
        }
        countryList.selectValue(RecordStorage.zoneSelection);
        countryList.show();
    }

    private void showRegionList() {
        screenState = 11;
        if (regionList == null) {
            regionList = new OptionMenu(71, this);
            regionList.setTextInput(true);
        }
        regionList.clear(true);
        StringEntry region = Strings.getEntry(session.inputCountry);
        regionList.addItem(Strings.getLabel(72), 0);
        for (int i = 0; i < region.altTexts.length; i++) {
            regionList.addEntry(region.altTexts[i], region.altIds[i], region.altFlags[i]);
        }
        regionList.selectValue(session.inputRegion);
        regionList.show();
    }

    private void showCityInput() {
        StringBuffer buffer = new StringBuffer();
        screenState = 2;
        if (cityInput == null) {
            cityInput = new OptionMenu(81, this);
            cityInput.setInput(Strings.getLabel(82), false);
        }
        noCitySelected = false;
        if (cityHint != null) {
            cityInput.setText(cityHint);
        }
        if (session.inputCountry != 0) {
            buffer.append(Strings.getStringByIndex(session.inputCountry, false));
        }
        if (session.inputRegion != 0) {
            buffer.append(new StringBuffer().append(", ").append(Strings.getAltText(session.inputCountry, session.inputRegion, false)).toString());
        }
        cityInput.setPrompt(buffer.toString());
        filterCities();
        cityInput.show();
    }

    private void showCandidateList() {
        String select = null;
        StringBuffer buffer = new StringBuffer();
        screenState = 12;
        if (candidateList == null) {
            candidateList = new OptionMenu(87, this);
        }
        candidateList.clear(true);
        for (int i = 0; i < session.placeNames.length; i++) {
            // main or only entry of a group
            if (session.placeGroups[i] == -1 || session.placeGroups[i] == i) {
                buffer.setLength(0);
                if (session.inputCountry == 0 || session.inputCountry != session.placeCountries[i]) {
                    buffer.append(new StringBuffer().append("[").append(Strings.getStringByIndex(session.placeCountries[i], true)).append("] ")
                            .toString());
                }
                buffer.append(session.placeNames[i]);
                if (session.placeMunicipalities[i].length() > 0) {
                    buffer.append(new StringBuffer().append(" (").append(session.placeMunicipalities[i]).append(")").toString());
                }
                candidateList.addItem(buffer.toString(), i);
                if (select == null && session.inputPlace != null && session.placeNames[i].equals(session.inputPlace)
                        && session.placeCountries[i] == session.inputPlaceCountry) {
                    select = buffer.toString();
                }
            }
        }
        if (select != null) {
            candidateList.selectText(select);
        }
        if (session.placeFlag2) {
            setPendingDialog(603, Dialog.open(Strings.getLabel(492), Strings.getLabel(87), 37, this));
            return;
        }
        if (session.placeFlag4) {
            setPendingDialog(602, Dialog.open(Strings.getLabel(486), Strings.getLabel(87), 37, this));
            return;
        }
        candidateList.show();
    }

    private void showCityVariants() {
        screenState = 22;
        if (cityVariantList == null) {
            cityVariantList = new OptionMenu(87, this);
            cityVariantList.setFlag(1835008, true);
        }
        cityVariantList.clear(true);
        for (int index = session.inputPlaceIndex; index < session.placeNames.length && session.placeGroups[index] == session.inputPlaceIndex; index++) {
            MenuCommand item;
            (item = cityVariantList.addItem(session.inputPlace, index)).hint = session.placeAreas[index];
        }
        cityVariantList.markText(session.inputArea);
        cityVariantList.show();
    }

    private void showHouseNumberInput() {
        StringBuffer buffer = new StringBuffer();
        screenState = 3;
        if (houseNumberInput == null) {
            houseNumberInput = new OptionMenu(88, this);
            houseNumberInput.setInput(Strings.getLabel(89), false);
        }
        if (houseNumberHint != null) {
            houseNumberInput.setText(houseNumberHint);
        }
        if (session.inputPostcode != null) {
            buffer.append(new StringBuffer().append(session.inputPostcode).append(", ").toString());
        } else {
            buffer.append(new StringBuffer().append(session.inputPlace).append(", ").toString());
        }
        buffer.append(Strings.getStringByIndex(session.inputPlaceCountry, true));
        if (session.inputPlaceRegion != 0) {
            buffer.append(new StringBuffer().append(", ").append(Strings.getAltText(session.inputPlaceCountry, session.inputPlaceRegion, false)).toString());
        }
        if (session.inputArea.length() > 0) {
            buffer.append(new StringBuffer().append(", ").append(session.inputArea).toString());
        }
        if (session.historyIndex >= 0) {
            if (session.streetHistoryIndex >= 0) {
                buffer.append(new StringBuffer().append(", ").append(session.inputStreet).toString());
            } else {
                buffer.append(new StringBuffer().append(" [").append(session.inputStreet).append("]").toString());
            }
        }
        houseNumberInput.setPrompt(buffer.toString());
        filterHouseNumbers();
        houseNumberInput.show();
    }

    private void showStreetInput() {
        StringBuffer buffer = new StringBuffer();
        screenState = 4;
        if (streetInput == null) {
            streetInput = new OptionMenu(90, this);
            streetInput.setInput(Strings.getLabel(91), false);
        }
        noStreetSelected = false;
        if (streetHint != null) {
            streetInput.setText(streetHint);
        }
        if (session.inputPostcode != null) {
            buffer.append(new StringBuffer().append(session.inputPostcode).append(", ").toString());
        } else {
            buffer.append(new StringBuffer().append(session.inputPlace).append(", ").toString());
        }
        buffer.append(Strings.getStringByIndex(session.inputPlaceCountry, true));
        if (session.inputPlaceRegion != 0) {
            buffer.append(new StringBuffer().append(", ").append(Strings.getAltText(session.inputPlaceCountry, session.inputPlaceRegion, false)).toString());
        }
        if (session.inputArea.length() > 0) {
            buffer.append(new StringBuffer().append(", ").append(session.inputArea).toString());
        }
        if (session.historyIndex < 0) {
            buffer.append(new StringBuffer().append(" [").append(session.inputHouseNumber).append("]").toString());
        }
        streetInput.setPrompt(buffer.toString());
        filterStreets();
        streetInput.show();
    }

    private void showStreetList() {
        StringBuffer buffer = new StringBuffer();
        screenState = 14;
        if (streetList == null) {
            streetList = new OptionMenu(96, this);
        }
        streetList.clear(true);
        for (int i = 0; i < session.streetNames.length; i++) {
            if (session.streetGroups[i] == -1 || session.streetGroups[i] == i) {
                buffer.setLength(0);
                buffer.append(session.streetNames[i]);
                if (session.streetAreas[i].length() > 0) {
                    buffer.append(new StringBuffer().append(" (").append(session.streetAreas[i]).append(")").toString());
                }
                streetList.addItem(buffer.toString(), i);
            }
        }
        streetList.selectText(session.inputStreet);
        if (session.streetFlag2) {
            setPendingDialog(603, Dialog.open(Strings.getLabel(490), Strings.getLabel(96), 37, this));
            return;
        }
        if (session.streetFlag4) {
            setPendingDialog(602, Dialog.open(Strings.getLabel(491), Strings.getLabel(96), 37, this));
            return;
        }
        streetList.show();
    }

    private void showStreetVariants() {
        screenState = 24;
        if (streetVariantList == null) {
            streetVariantList = new OptionMenu(100, this);
            streetVariantList.setFlag(1835008, true);
        }
        streetVariantList.clear(true);
        for (int index = session.inputStreetIndex; index < session.streetNames.length && session.streetGroups[index] == session.inputStreetIndex; index++) {
            MenuCommand item;
            (item = streetVariantList.addItem(session.inputStreet, index)).hint = session.streetCodes[index];
        }
        streetVariantList.markText(session.inputStreetCode);
        streetVariantList.show();
    }

    private void showStreetPlaces() {
        screenState = 34;
        if (streetPlaceList == null) {
            streetPlaceList = new OptionMenu(189, this);
        }
        streetPlaceList.clear(true);
        int count = session.optionNames.length > 10 ? 10 : session.optionNames.length;
        for (int i = 0; i < count; i++) {
            if (session.optionTexts.length > 0) {
                int km = (session.optionCodes[i] + 500) / 1000;
                String distance = new StringBuffer().append(km < 10 ? "0" : "").append(km).append(" ").append(session.optionNames[i])
                        .toString();
                streetPlaceList.addItem(distance, i);
            } else {
                streetPlaceList.addItem(session.optionNames[i], i);
            }
        }
        streetPlaceList.selectText(session.inputPlace);
        setPendingDialog(600, Dialog.open(new StringBuffer().append("\u0005").append(session.city).append(", ").append(session.street)
                .append("\u0006\n").append(Strings.getLabel(493)).toString(), Strings.getLabel(189), 37, this));
    }

    private void requestAddress() {
        if (session.isResolved() && session.mode != 1) {
            showMessageIfAny(describeAddressSearch());
            return;
        }
        setPendingDialog(500, Dialog.open(Strings.getLabel(102), Strings.getLabel(101), 4178, null));
        session.requestDetail();
    }

    private void requestPostcodeAddress() {
        setPendingDialog(500, Dialog.open(Strings.getLabel(102), Strings.getLabel(101), 4178, null));
        session.requestByPostcode();
    }

    private void showNamedList() {
        screenState = 25;
        if (namedList == null) {
            namedList = new OptionMenu(497, this);
        }
        namedList.clear(true);
        session.choiceNames[0] = Strings.getLabel(499);
        namedList.setItems(session.choiceNames);
        namedList.selectText(session.choiceName);
        if (session.inputHouseNumber.length() > 0) {
            setPendingDialog(600, Dialog.open(new StringBuffer().append("\u0005").append(session.city).append(", ").append(session.street)
                    .append("\u0006\n").append(Strings.getLabel(498)).toString(), Strings.getLabel(497), 37, this));
            return;
        }
        namedList.show();
    }

    private void showNearbyList() {
        screenState = 35;
        if (nearbyList == null) {
            nearbyList = new OptionMenu(500, this);
        }
        nearbyList.clear(true);
        for (int i = 0; i < session.segments.length; i++) {
            int km = (session.segments[i].distanceM + 500) / 1000;
            String name = session.segments[i].kind == 1 ? session.segments[i].city : session.segments[i].area;
            String distance = new StringBuffer().append(km < 10 ? "0" : "").append(km).append(" ").append(name).toString();
            nearbyList.addItem(distance, i);
        }
        setPendingDialog(600, Dialog.open(new StringBuffer().append("\u0005").append(session.city).append(", ").append(session.street)
                .append("\u0006\n").append(Strings.getLabel(501)).toString(), Strings.getLabel(500), 37, this));
    }

    private void showHouseNumberForm() {
        screenState = 45;
        if (houseNumberForm == null) {
            houseNumberForm = new OptionMenu(88, this);
            houseNumberForm.setInput(Strings.getLabel(89), false);
        }
        StringBuffer buffer = new StringBuffer();
        int firstFrom = session.firstScale;
        int firstTo = session.firstZoom;
        int secondFrom = session.secondScale;
        int secondTo = session.secondZoom;
        int thirdFrom = session.thirdScale;
        int thirdTo = session.thirdZoom;

        // known house number ranges
        if (firstFrom > 0) {
            buffer.append(new StringBuffer().append(firstFrom).append("-").append(firstTo).toString());
        }
        if (secondFrom > 0) {
            if (buffer.length() > 0) {
                buffer.append(" +++ ");
            }
            buffer.append(new StringBuffer().append(secondFrom).append("-").append(secondTo).toString());
        }
        if (thirdFrom > 0) {
            if (buffer.length() > 0) {
                buffer.append(" +++ ");
            }
            buffer.append(new StringBuffer().append(thirdFrom).append("-").append(thirdTo).toString());
        }
        buffer.insert(0, new StringBuffer().append(Strings.getLabel(502)).append("\n").toString());
        houseNumberForm.setHint(buffer.toString());
        houseNumberForm.setText(session.requestHouseNumber);
        houseNumberForm.show();
    }

    private void showTextSearchInput() {
        screenState = 191;
        if (textSearchInput == null) {
            textSearchInput = new OptionMenu(513, this);
            textSearchInput.setInput(Strings.getLabel(513), false);
        }
        textSearchInput.show();
    }

    private void showPositionMenu() {
        if (positionMenu == null) {
            positionMenu = new Menu(245, this);
            positionMenu.init();
            positionMenu.setFlag(262144, true);
            positionMenu.setFlag(4194304, true);
            fillPositionMenu();
        }
        if (RecordStorage.lowMemory) {
            positionMenu.refresh();
        }
        pendingView = 4;
        positionMenu.show();
    }

    private void handleSubMenuCommand() {
        switch (screenState) {
            case 103:
                togglePoiSort();
                break;
            default:
                break;
        }
    }

    private void startNewAddress() {
        if (!RecordStorage.keepCache) {
            session.cancelRequest();
        }
        if (RecordStorage.lowMemory) {
            if (countryList != null) {
                countryList.clearText();
            }
            if (regionList != null) {
                regionList.clearText();
            }
            if (cityInput != null) {
                cityInput.clearText();
            }
            if (candidateList != null) {
                candidateList.clearText();
            }
            if (cityVariantList != null) {
                cityVariantList.clearText();
            }
            if (houseNumberInput != null) {
                houseNumberInput.clearText();
            }
            if (streetInput != null) {
                streetInput.clearText();
            }
            if (streetList != null) {
                streetList.clearText();
            }
            if (streetVariantList != null) {
                streetVariantList.clearText();
            }
            if (streetPlaceList != null) {
                streetPlaceList.clearText();
            }
            if (namedList != null) {
                namedList.clearText();
            }
            if (nearbyList != null) {
                nearbyList.clearText();
            }
            if (houseNumberForm != null) {
                houseNumberForm.clearText();
            }
        }
        if (RecordStorage.lastDestination == null) {
            showCountryList();
            return;
        }
        if (session.mode == 14 && routeStart.comparePosition(RecordStorage.lastDestination) == 0 || session.mode == 13
                || session.mode >= 5 && session.mode <= 10 || !RecordStorage.askResume || RecordStorage.demoMode) {
            showCountryList();
            return;
        }
        setPendingDialog(523, Dialog.open(new StringBuffer().append(Strings.getLabel(483)).append("\n").append(RecordStorage.lastDestination.summary())
                .toString(), "", 1, this));
    }

    private void showCoordinateForm() {
        screenState = 80;
        if (dmsForm == null) {
            dmsForm = new EntryForm(340, false, this);
            addDmsFields(7000, new StringBuffer().append(Strings.getLabel(384)).append(":").toString());
            addDmsFields(7010, new StringBuffer().append(Strings.getLabel(385)).append(":").toString());
            String[] firstSides = {Strings.getLabel(343), Strings.getLabel(344)};
            String[] secondSides = {Strings.getLabel(345), Strings.getLabel(346)};
            dmsForm.findItem(7003).setOptions(firstSides, Strings.getLabel(343));
            dmsForm.findItem(7013).setOptions(secondSides, Strings.getLabel(345));
        }
        ScreenManager.show(dmsForm);
    }

    public final void chooseSlotAddress(int type, boolean ask) {
        switch (type) {
            case 1:
                slotMode = 6;
                break;
            case 2:
                slotMode = 7;
                break;
            case 3:
                slotMode = 9;
                break;
            case 4:
                slotMode = 10;
                break;
            default:
                break;
        }
        if (ask) {
            savedAction = pendingAction;
            savedMenuMode = session.mode;
            setPendingDialog(504, Dialog.open(Strings.getLabel(type == 1 ? 159 : 177), null, 65, this));
            return;
        }
        savedAction = -1;
        savedMenuMode = -1;
        Address address;
        if ((address = RecordStorage.findFavoriteByKey(type)) != null) {
            setPendingDialog(504, Dialog.open(new StringBuffer().append(Strings.getLabel(107)).append("\n").append(address.summary()).toString(), null, 65,
                    this));
            return;
        }
        showRouteOptionsFor(1, slotMode);
    }

    private void handleFavoriteChoice(int mode) {
        Address address;
        if ((address = selectedFavorite()) == null) {
            return;
        }
        session.mode = mode;
        processAddress(address);
    }

    private void handleSlotChoice(int type) {
        Address address;
        if ((address = RecordStorage.findFavoriteByKey(type)) == null) {
            chooseSlotAddress(type, true);
            return;
        }
        processAddress(address);
    }

    private void startFromCurrentPosition() {
        screenState = 91;
        GpsTracker.getInstance().requestFix();
        GpsFix fix;
        if ((fix = GpsTracker.getInstance().gpsState).hasFix()) {
            navigateToPoint(fix.position);
            return;
        }
        useLastKnownPosition();
    }

    private void showLastDestination() {
        Address destination;
        if ((destination = Navigator.getInstance().destination) == null) {
            requestPosition();
            return;
        }
        pendingPoint = destination.point;
        setPendingDialog(521, Dialog.open(new StringBuffer().append(Strings.getLabel(540)).append(" ").append(destination.summary()).toString(), "", 1, this));
    }

    private void useLastKnownPosition() {
        GpsTracker.getInstance();
        pendingPoint = GpsTracker.lastPosition();
        if (pendingPoint == null) {
            showLastDestination();
            return;
        }
        lookUpAddress(pendingPoint);
    }

    private void useCurrentPosition(boolean withAddress) {
        screenState = withAddress ? 92 : 93;
        requestPosition();
    }

    private void handleHistoryChoice(int mode) {
        Address address;
        if ((address = selectedHistoryItem()) == null) {
            return;
        }
        session.mode = mode;
        processAddress(address);
    }

    private void lookUpAddress(GeoPoint geoPoint) {
        setPendingDialog(522, Dialog.open(Strings.getLabel(375), Strings.getLabel(376), 4178, this));
        session.requestInfo(geoPoint.getLongitude(), geoPoint.getLatitude(), 90);
    }

    public final void showRouteOptionsFor(int action, int mode) {
        session.mode = mode;
        this.pendingAction = action;
        if (this.pendingAction != 0) {
            dispatchAction(action);
            return;
        }
        showRouteStart();
    }

    private void startPoiSearch() {
        if (session.hasPois) {
            setPendingDialog(536, Dialog.open(Strings.getLabel(593), "", 1, this));
            return;
        }
        if (!RecordStorage.corridorSet) {
            RecordStorage.corridorKm = 30;
        }
        showTopCategories();
    }

    public final void showRoutePlanner() {
        if (Navigator.getInstance().isActive()) {
            setPendingDialog(519, Dialog.open(Strings.getLabel(521), Strings.getLabel(212), 2113, this));
            return;
        }
        ScreenManager.updateStatus(0, 13);
    }

    public final void checkVersion() {
        setPendingDialog(537, Dialog.open(Strings.getLabel(596), Strings.getLabel(595), 4178, this));
        versionTask = new HttpTask("/j2me/J2MEVersion.asp", "check=1", true, this);
        versionTask.start();
    }

    private void prepareWaypoint() {
        screenState = 81;
        savedRouteAction = pendingAction;
        savedRouteMode = session.mode;
        Navigator navigator;
        if ((navigator = Navigator.getInstance()).isRouteReady()) {
            setPendingDialog(512, Dialog.open(new StringBuffer().append(Strings.getLabel(519)).append("\n").append(navigator.destination.detail()).toString(),
                    Strings.getLabel(518), 65, this));
            return;
        }
        askWaypoint();
    }

    private void addWaypoint(Address address) {
        pendingAction = savedRouteAction;
        session.mode = savedRouteMode;
        ScreenManager.addWaypoint(address);
    }

    private void askWaypoint() {
        setPendingDialog(513, Dialog.open(Strings.getLabel(520), Strings.getLabel(518), 53, this));
    }

    private void handlePresetChoice(int mode) {
        Address address;
        if ((address = selectedPosition()) == null) {
            return;
        }
        session.mode = mode;
        processAddress(address);
    }

    private void togglePoiSort() {
        RecordStorage.sortPoisByName = !RecordStorage.sortPoisByName;
        RecordStorage.saveSettings();
        refreshPoiResults();
    }

    private void refreshFavorites() {
        if (favoritesMenu == null) {
            return;
        }
        int index = favoritesMenu.getSelectedIndex();
        favoritesMenu.removeAll();
        RecordStorage.sortFavorites();
        Vector list;
        int count;
        boolean empty;
        if (!(empty = (count = (list = RecordStorage.favorites()).size()) == 0)) {
            for (int i = 0; i < count; i++) {
                Address address;
                String text;
                switch ((address = (Address) list.elementAt(i)).kind) {
                    case 1:
                        text = new StringBuffer().append(address.label).append(" ").append(Strings.getLabel(119)).toString();
                        break;
                    case 2:
                        text = new StringBuffer().append(address.label).append(" ").append(Strings.getLabel(175)).toString();
                        break;
                    case 3:
                        text = new StringBuffer().append(address.label).append(" ").append(Strings.getLabel(178)).toString();
                        break;
                    case 4:
                        text = new StringBuffer().append(address.label).append(" ").append(Strings.getLabel(179)).toString();
                        break;
                    default:
                        text = address.label;
                        break;
                }
                MenuCommand item;
                (item = favoritesMenu.addItem(new MenuCommand(9000, text, address))).hint = address.subtitle();
                if (address.phone.length() > 0) {
                    item.flags |= 0x800;
                }
            }
        } else {
            favoritesMenu.addItem(new MenuCommand(8999, Strings.getLabel(118), null));
        }
        favoritesMenu.refresh();
        favoritesMenu.setSelectedIndex(index);
        favoriteOptions.setItemEnabled(9000, !empty);
        favoriteOptions.setItemEnabled(114, !empty);
        favoriteOptions.setItemEnabled(115, !empty);
        favoriteOptions.setItemEnabled(116, !empty);
        favoriteOptions.setItemEnabled(176, !empty);
    }

    private void refreshHistory() {
        StringBuffer buffer = new StringBuffer();
        if (historyMenu == null) {
            return;
        }
        int index = historyMenu.getSelectedIndex();
        historyMenu.removeAll();
        RecordStorage.sortHistory();
        Vector list;
        int count;
        boolean empty;
        if (!(empty = (count = (list = RecordStorage.history()).size()) == 0)) {
            for (int i = 0; i < count; i++) {
                Address address;
                if ((address = (Address) list.elementAt(i)).city != null && address.city.length() != 0) {
                    buffer.setLength(0);
                    if (address.kind == 5) {
                        buffer.append("[SMS] ");
                    }
                    if (address.country != 0) {
                        buffer.append(new StringBuffer().append(address.zoneName()).append(", ").toString());
                    }
                    buffer.append(address.nameLine());
                    MenuCommand item;
                    (item = historyMenu.addItem(new MenuCommand(9100, buffer.toString(), address))).matchStart = item.label.indexOf(' ') + 1;
                    buffer.setLength(0);
                    buffer.append(address.detailLine());
                    if (address.label != null && address.label.length() > 0) {
                        buffer.append(new StringBuffer().append(", ").append(address.label).toString());
                    }
                    item.hint = buffer.toString();
                    if (address.phone.length() > 0) {
                        item.flags |= 0x800;
                    }
                }
            }
        } else {
            historyMenu.addItem(new MenuCommand(8999, Strings.getLabel(118), null));
        }
        historyMenu.refresh();
        historyMenu.setSelectedIndex(index);
        historyOptions.setItemEnabled(9100, !empty);
        historyOptions.setItemEnabled(184, !empty);
    }

    private void fillCategoryList() {
        HelpEntry[] categories = Strings.categories;
        categoryList.clear(true);
        int count;
        if (allCategories) {
            HelpEntry.sortByTitle(categories);
            count = categories.length;
            categoryList.setFlag(2097152, false);
        } else {
            // only the most used entries
            categoryList.addItem(Strings.getLabel(503), -1);
            HelpEntry.sortByLastUse(categories);
            count = 8;
            categoryList.setFlag(2097152, true);
        }
        for (int i = 0; i < categories.length; i++) {
            if (categories[i].shown && (allCategories || categories[i].lastUsed != 0)) {
                categoryList.addEntry(categories[i].title, categories[i].id, categories[i].iconIndex);
                if (--count <= 0) {
                    break;
                }
            }
        }
        categoryList.selectValue(session.categoryId);
    }

    private void refreshPoiResults() {
        StringBuffer buffer = new StringBuffer();
        if (RecordStorage.sortPoisByName) {
            Address.sortByName(session.results);
        } else {
            Address.sortByDistance(session.results);
        }
        int index = poiResultList.getSelectedIndex();
        poiResultList.setHeader(session.describe(false), 16711680);
        poiResultList.clear(true);
        for (int i = 0; i < session.results.length; i++) {
            buffer.setLength(0);
            Address poi;
            int km = (poi = session.results[i]).distanceM / 1000;
            buffer.append(new StringBuffer().append(km < 10 ? "0" : "").append(km).append(" ").toString());
            buffer.append(poi.label);
            MenuCommand item;
            (item = poiResultList.addItem(buffer.toString(), i)).hint = poi.subtitle();
            if (poi.phone.length() > 0) {
                item.flags |= 0x800;
            }
        }
        if (index >= 0) {
            poiResultList.setSelectedIndex(index);
        }
    }

    private void fillPositionMenu() {
        Address[] positions;
        int count = (positions = Strings.positions()).length;
        for (int i = 0; i < count; i++) {
            Address address = positions[i];
            MenuCommand item;
            (item = positionMenu.addItem(new MenuCommand(9200, address.label, address))).hint = address.subtitle();
            if (address.phone.length() > 0) {
                item.flags |= 0x800;
            }
        }
    }

    private void requestPosition() {
        currentFix = GpsTracker.getInstance().getFix();
        if (currentFix == null) {
            if (!RecordStorage.hasAccount) {
                setPendingDialog(534, Dialog.showDialog(Strings.getLabel(104), this));
                return;
            }
            // wait for a fix, continued in onGpsStatus
            setPendingDialog(508, Dialog.open(Strings.getLabel(265), null, 4434, this));
            awaitingGps = true;
            GpsTracker.getInstance().requestFix();
            return;
        }
        handleLocationFix(false);
    }

    private void showPendingList() {
        OptionMenu list;
        switch (screenState) {
            case 2:
                showHouseNumberInput();
                return;
            case 4:
                requestAddress();
                return;
            case 12:
                list = candidateList;
                break;
            case 14:
                list = streetList;
                break;
            case 25:
                list = namedList;
                break;
            case 34:
                list = streetPlaceList;
                break;
            case 35:
                list = nearbyList;
                break;
            default:
                return;
        }
        list.show();
    }

    public final void onResult(HttpTask task, int result) {
        if (task == smsTask) {
            handleSmsResult(result);
        }
        if (task == registrationTask) {
            handleRegistrationResult(result);
        }
        if (task == versionTask) {
            handleVersionResult(result);
        }
    }

    public final boolean onReady(HttpTask task) {
        if (task == registrationTask) {
            return readRegistration(task);
        }
        return true;
    }

    public final boolean onProgress(HttpTask task, int state, int bytes) {
        return true;
    }
}
