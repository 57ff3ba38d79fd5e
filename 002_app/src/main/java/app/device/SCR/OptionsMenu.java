/*
 * Builds the options menu tree, turns each item selection into an action or a stored preference,
 * and shows the stored preferences as check and selection state. The constructor assembles the
 * submenus from the create methods and then calls loadSettings, which reads RecordStorage statics
 * and marks the matching items by id. Selections arrive in onCommand: ids that start screens,
 * services or confirmations are handled there, and every other id goes to applySetting, which
 * writes the RecordStorage field and saves the settings. Reset confirmations pass through Dialog,
 * with dialogAction carrying the chosen action into onResult. The server check runs on its own
 * thread and writes its results into a shared static canvas.
 */
package app.device.SCR;

import app.device.AudioPlayer;
import app.device.BacklightController;
import app.device.Settings;
import app.device.RecordStorage;
import app.device.RunnableThread;
import app.device.ScreenManager;
import app.device.Strings;
import app.device.GPS.GpsTracker;
import app.device.IO.HttpTask;
import app.device.NAV.Navigator;
import app.device.UI.CommandHandler;
import app.device.UI.Dialog;
import app.device.UI.DialogListener;
import app.device.UI.FontTestScreen;
import app.device.UI.Menu;
import app.device.UI.MenuCommand;
import app.device.UI.ScreenCanvas;

/**
 * Acts as its own command handler and dialog listener, so item selections and dialog results both
 * come back into this object.
 */
public final class OptionsMenu
        extends Menu
        implements CommandHandler, DialogListener {

    /**
     * Records which confirmation is pending, 100 for resetting all data and 101 for resetting the
     * distance flags. It must be set before Dialog.open so that onResult runs the matching action.
     */
    private int dialogAction;
    /**
     * Shared by all instances and non-null only while a server check is running; startServerCheck
     * uses it as a guard, so a second request during a check is ignored.
     */
    private static ScreenCanvas statusLog;

    public OptionsMenu() {
        super(Strings.getLabel(300));
        setFlag(1, true);
        // The handler is registered before the items are added, so every item built by buildMenus
        // reports to onCommand.
        setCommandHandler(this);
        buildMenus();
        // Must run after buildMenus, because it finds items and groups by id and those items only
        // exist once the tree is built.
        loadSettings();
    }

    /**
     * Maps one selected item to one RecordStorage field and then persists and refreshes. Every
     * storing case sets changed to 1, the default case sets it to 0 so unknown ids change nothing,
     * and only 710 returns early, so a server check never triggers a save.
     */
    private void applySetting(MenuCommand command) {
        // Stays null unless one of the announcement cases picks an array; the array write itself
        // happens after the switch, using index.
        boolean[] flags = null;
        int index = 0;
        // A local copy of the item's check state, so the 322/323 cases can replace it without
        // touching the command.
        boolean checked = command.checked;
        int changed;
        switch (command.type) {
            case 220 -> {
                changed = 1;
                RecordStorage.adsDisabled = checked;
            }
            case 261, 262, 263 -> {
                changed = 1;
                // The three coordinate items store their offset from 261: 261 stores 0, 262 stores
                // 1 and 263 stores 2, which loadSettings turns back into 261 + coordinateFormat.
                RecordStorage.coordinateFormat = command.type - 261;
            }
            // Every vehicleType value is a single bit. loadSettings maps each one back to its item
            // and shows any other stored value as 314, which stores 1.
            case 304 -> {
                changed = 1;
                RecordStorage.helpOn = checked;
            }
            case 313 -> {
                changed = 1;
                // loadSettings maps 128 back to 313, so this item is the only way to store that
                // value.
                RecordStorage.vehicleType = 128;
            }
            case 314 -> {
                changed = 1;
                RecordStorage.vehicleType = 1;
            }
            case 315 -> {
                changed = 1;
                RecordStorage.vehicleType = 8;
            }
            case 316 -> {
                changed = 1;
                RecordStorage.vehicleType = 16;
            }
            case 317 -> {
                changed = 1;
                RecordStorage.vehicleType = 32;
            }
            case 318 -> {
                changed = 1;
                RecordStorage.vehicleType = 64;
            }
            case 319 -> {
                changed = 1;
                RecordStorage.vehicleType = 2;
            }
            case 320 -> {
                changed = 1;
                RecordStorage.vehicleType = 4;
            }
            case 325, 326, 327, 328, 324, 322, 323 -> {
                changed = 1;
                // each of these items controls one bit of avoidFlags
                int mask;
                switch (command.type) {
                    case 322 -> {
                        mask = 2;
                        // 322 always clears bit 2 and 323 always sets it, whatever the item's own
                        // check state was.
                        checked = false;
                    }
                    case 323 -> {
                        mask = 2;
                        checked = true;
                    }
                    case 324 -> mask = 2048;
                    case 325 -> mask = 512;
                    case 326 -> mask = 1024;
                    case 327 -> mask = 256;
                    case 328 -> mask = 4096;
                    default -> mask = 0;
                }
                // Only the bit in mask changes. For example, with avoidFlags 2560 (2048 + 512) and
                // item 325 unchecked, mask is 512, cleared is 2048, setBits is 0 and the stored
                // value becomes 2048.
                int cleared = RecordStorage.avoidFlags & ~mask;
                int setBits;
                if (checked) {
                    setBits = mask;
                } else {
                    setBits = 0;
                }

                RecordStorage.avoidFlags = cleared | setBits;
            }
            case 331, 330 -> {
                changed = 1;
                // A pair of items share one boolean: 331 stores true and 330 stores false, and
                // loadSettings picks the item from the stored value the same way.
                RecordStorage.reducedFx = command.type == 331;
            }
            case 333, 332 -> {
                changed = 1;
                // Same pair pattern: 333 stores true and 332 stores false.
                RecordStorage.guestHome = command.type == 333;
            }
            case 334 -> {
                changed = 1;
                RecordStorage.showDialCounts = checked;
            }
            // Stores 0 to 8 as the offset from 439. loadSettings selects 439 + routeType, so the
            // nine ids must stay consecutive.
            case 443, 444, 442, 445, 446, 447, 441, 440, 439 -> {
                changed = 1;
                // For example, item 443 stores 4 and item 439 stores 0.
                RecordStorage.routeType = command.type - 439;
            }
            // The ids for backlightSetting are not in value order: 960 stores 0, 453 stores 1, 451
            // stores 2 and 452 stores 3. loadSettings has the reverse mapping, and both must
            // change together. Each case also calls BacklightController.applyLevel(0, 0).
            case 453 -> {
                changed = 1;
                RecordStorage.backlightSetting = 1;
                // The new level is stored first and then BacklightController.applyLevel(0, 0) is
                // called, so the controller can read the stored setting.
                BacklightController.applyLevel(0, 0);
            }
            case 451 -> {
                changed = 1;
                RecordStorage.backlightSetting = 2;
                BacklightController.applyLevel(0, 0);
            }
            case 452 -> {
                changed = 1;
                RecordStorage.backlightSetting = 3;
                BacklightController.applyLevel(0, 0);
            }
            case 454 -> {
                changed = 1;
                RecordStorage.lightOnInForms = checked;
            }
            case 456 -> {
                changed = 1;
                // badgeMode is 1 for 456, 0 for 457 and 2 for 458; loadSettings shows any other
                // stored value as 457.
                RecordStorage.badgeMode = 1;
            }
            case 457 -> {
                changed = 1;
                RecordStorage.badgeMode = 0;
            }
            case 458 -> {
                changed = 1;
                RecordStorage.badgeMode = 2;
            }
            case 459 -> {
                changed = 1;
                RecordStorage.vibrate = checked;
            }
            case 470 -> {
                changed = 1;
                // This field is stored inverted: a checked item means tips are off, and
                // loadSettings checks the item with !tipsEnabled to match.
                RecordStorage.tipsEnabled = !checked;
            }
            case 471 -> {
                changed = 1;
                RecordStorage.strictMode = checked;
                // Only this setting repaints the menu right away.
                repaint();
            }
            case 472 -> {
                changed = 1;
                RecordStorage.bannerEnabled = checked;
            }
            case 473 -> {
                changed = 1;
                RecordStorage.showCatalogPrompt = checked;
            }
            case 474 -> {
                changed = 1;
                RecordStorage.trafficEnabled = checked;
            }
            case 590 -> {
                changed = 1;
                RecordStorage.shadowEnabled = checked;
            }
            // Stores 0 to 7 as the offset from 700. loadSettings selects 700 + serverChoice, so the ids
            // must stay consecutive.
            case 700 -> {
                changed = 1;
                // For example, item 703 stores 3; the eight items 700 to 707 cover 0 to 7.
                RecordStorage.serverChoice = 0;
            }
            case 701 -> {
                changed = 1;
                RecordStorage.serverChoice = 1;
            }
            case 702 -> {
                changed = 1;
                RecordStorage.serverChoice = 2;
            }
            case 703 -> {
                changed = 1;
                RecordStorage.serverChoice = 3;
            }
            case 704 -> {
                changed = 1;
                RecordStorage.serverChoice = 4;
            }
            case 705 -> {
                changed = 1;
                RecordStorage.serverChoice = 5;
            }
            case 706 -> {
                changed = 1;
                RecordStorage.serverChoice = 6;
            }
            case 707 -> {
                changed = 1;
                RecordStorage.serverChoice = 7;
            }
            case 710 -> {
                // Runs the check without saving; changed is never read on this path because the
                // method returns here.
                startServerCheck();
                return;
            }
            // Stores 0 to 4. loadSettings selects 800 + audioFormat.
            case 800 -> {
                changed = 1;
                // For example, item 804 stores 4, which loadSettings turns back into 800 + 4.
                RecordStorage.audioFormat = 0;
            }
            case 801 -> {
                changed = 1;
                RecordStorage.audioFormat = 1;
            }
            case 802 -> {
                changed = 1;
                RecordStorage.audioFormat = 2;
            }
            case 803 -> {
                changed = 1;
                RecordStorage.audioFormat = 3;
            }
            case 804 -> {
                changed = 1;
                RecordStorage.audioFormat = 4;
            }
            case 960 -> {
                changed = 1;
                // The "Default" item stores 0 and, like the other backlight items, applies the
                // level right after storing it.
                RecordStorage.backlightSetting = 0;
                BacklightController.applyLevel(0, 0);
            }
            case 961 -> {
                changed = 1;
                RecordStorage.blinkPlaces = checked;
            }
            case 962 -> {
                changed = 1;
                RecordStorage.fullPlaceLabels = checked;
            }
            case 964 -> {
                changed = 1;
                RecordStorage.autoSaveHistory = checked;
            }
            case 965 -> {
                changed = 1;
                RecordStorage.askResume = checked;
            }
            case 966 -> {
                changed = 1;
                RecordStorage.extendedMenus = checked;
            }
            case 972 -> {
                changed = 1;
                RecordStorage.debugFlag = checked;
            }
            case 975 -> {
                changed = 1;
                RecordStorage.showSubZones = checked;
            }
            case 976 -> {
                changed = 1;
                RecordStorage.audioPrefetch = checked;
            }
            case 977 -> {
                changed = 1;
                RecordStorage.bannerShown = checked;
            }
            case 978 -> {
                changed = 1;
                RecordStorage.progressEnabled = checked;
            }
            case 985 -> {
                changed = 1;
                RecordStorage.alignCells = checked;
            }
            case 998 -> {
                changed = 1;
                RecordStorage.bonusUnlocked = checked;
            }
            case 1000 -> {
                changed = 1;
                // Only the array and position are chosen here; the item's check state is written
                // into the array after the switch. turnAnnouncements, laneTurnAnnouncements,
                // junctionTurnAnnouncements and specialAnnouncements use indexes 0 to 4.
                flags = RecordStorage.turnAnnouncements;
                index = 0;
            }
            case 1001 -> {
                changed = 1;
                flags = RecordStorage.turnAnnouncements;
                index = 1;
            }
            case 1002 -> {
                changed = 1;
                flags = RecordStorage.turnAnnouncements;
                index = 2;
            }
            case 1003 -> {
                changed = 1;
                flags = RecordStorage.turnAnnouncements;
                index = 3;
            }
            case 1004 -> {
                changed = 1;
                flags = RecordStorage.turnAnnouncements;
                index = 4;
            }
            case 1010 -> {
                changed = 1;
                flags = RecordStorage.laneTurnAnnouncements;
                index = 0;
            }
            case 1011 -> {
                changed = 1;
                flags = RecordStorage.laneTurnAnnouncements;
                index = 1;
            }
            case 1012 -> {
                changed = 1;
                flags = RecordStorage.laneTurnAnnouncements;
                index = 2;
            }
            case 1013 -> {
                changed = 1;
                flags = RecordStorage.laneTurnAnnouncements;
                index = 3;
            }
            case 1014 -> {
                changed = 1;
                flags = RecordStorage.laneTurnAnnouncements;
                index = 4;
            }
            case 1020 -> {
                changed = 1;
                flags = RecordStorage.junctionTurnAnnouncements;
                index = 0;
            }
            case 1021 -> {
                changed = 1;
                flags = RecordStorage.junctionTurnAnnouncements;
                index = 1;
            }
            case 1022 -> {
                changed = 1;
                flags = RecordStorage.junctionTurnAnnouncements;
                index = 2;
            }
            case 1023 -> {
                changed = 1;
                flags = RecordStorage.junctionTurnAnnouncements;
                index = 3;
            }
            case 1024 -> {
                changed = 1;
                flags = RecordStorage.junctionTurnAnnouncements;
                index = 4;
            }
            case 1030 -> {
                changed = 1;
                // motorwayAnnouncements, forkAnnouncements, exitAnnouncements and
                // signedExitAnnouncements use indexes 0 to 3, matching the four items in each of
                // their submenus.
                flags = RecordStorage.motorwayAnnouncements;
                index = 0;
            }
            case 1031 -> {
                changed = 1;
                flags = RecordStorage.motorwayAnnouncements;
                index = 1;
            }
            case 1032 -> {
                changed = 1;
                flags = RecordStorage.motorwayAnnouncements;
                index = 2;
            }
            case 1033 -> {
                changed = 1;
                flags = RecordStorage.motorwayAnnouncements;
                index = 3;
            }
            case 1040 -> {
                changed = 1;
                flags = RecordStorage.forkAnnouncements;
                index = 0;
            }
            case 1041 -> {
                changed = 1;
                flags = RecordStorage.forkAnnouncements;
                index = 1;
            }
            case 1042 -> {
                changed = 1;
                flags = RecordStorage.forkAnnouncements;
                index = 2;
            }
            case 1043 -> {
                changed = 1;
                flags = RecordStorage.forkAnnouncements;
                index = 3;
            }
            case 1050 -> {
                changed = 1;
                flags = RecordStorage.exitAnnouncements;
                index = 0;
            }
            case 1051 -> {
                changed = 1;
                flags = RecordStorage.exitAnnouncements;
                index = 1;
            }
            case 1052 -> {
                changed = 1;
                flags = RecordStorage.exitAnnouncements;
                index = 2;
            }
            case 1053 -> {
                changed = 1;
                flags = RecordStorage.exitAnnouncements;
                index = 3;
            }
            case 1060 -> {
                changed = 1;
                flags = RecordStorage.specialAnnouncements;
                index = 0;
            }
            case 1061 -> {
                changed = 1;
                flags = RecordStorage.specialAnnouncements;
                index = 1;
            }
            case 1062 -> {
                changed = 1;
                flags = RecordStorage.specialAnnouncements;
                index = 2;
            }
            case 1063 -> {
                changed = 1;
                flags = RecordStorage.specialAnnouncements;
                index = 3;
            }
            case 1064 -> {
                changed = 1;
                flags = RecordStorage.specialAnnouncements;
                index = 4;
            }
            case 1070 -> {
                changed = 1;
                flags = RecordStorage.signedExitAnnouncements;
                index = 0;
            }
            case 1071 -> {
                changed = 1;
                flags = RecordStorage.signedExitAnnouncements;
                index = 1;
            }
            case 1072 -> {
                changed = 1;
                flags = RecordStorage.signedExitAnnouncements;
                index = 2;
            }
            case 1073 -> {
                changed = 1;
                flags = RecordStorage.signedExitAnnouncements;
                index = 3;
            }
            // recalcDistance takes one of four values. loadSettings maps any other stored value to the
            // 8100 item.
            case 8100 -> {
                changed = 1;
                // The stored distance matches the item label, for example 8102 labelled "2000 m"
                // stores 2000.
                RecordStorage.recalcDistance = 100;
            }
            case 8101 -> {
                changed = 1;
                RecordStorage.recalcDistance = 200;
            }
            case 8102 -> {
                changed = 1;
                RecordStorage.recalcDistance = 2000;
            }
            case 8103 -> {
                changed = 1;
                RecordStorage.recalcDistance = 5000;
            }
            default -> {
                // Ids with no stored setting, such as submenu entries, leave changed at 0 so
                // nothing is saved.
                changed = 0;
            }
        }

        if (flags != null) {
            changed = 1;
            // The write lands directly in the RecordStorage array that the case picked, at the
            // position set in index.
            flags[index] = checked;
        }

        if (changed != 0) {
            // Settings are saved on every single change, and sendRefresh then resyncs item 123
            // with hasAccount.
            RecordStorage.saveSettings();
            sendRefresh();
        }

    }

    /**
     * Handles ids that trigger an action rather than store a value: opening forms, starting GPS
     * sources, downloads, tests and reset confirmations. Any id not listed here falls to
     * applySetting, so a new preference item needs only a case there, while a new action needs a
     * case here.
     */
    public final void onCommand(MenuCommand command) {

        switch (command.type) {
            case 10 ->
                ScreenManager.showDeviceInfo();
            case 123 ->
                GpsTracker.getInstance().startBluetooth(false);
            case 125 ->
                GpsTracker.getInstance().replay(false);
            case 126 ->
                GpsTracker.getInstance().startComPort(false);
            case 248 ->
                ScreenManager.getMainScreen().showSpeedForm();
            case 249 ->
                ScreenManager.getMainScreen().showNavCalcForm();
            case 301 ->
                Strings.getInstance().onRetry();
            case 302 ->
                AudioPlayer.getInstance().reopenMenu();
            case 309 ->
                ScreenManager.getMainScreen().showPhoneForm();
            case 310 ->
                ScreenManager.getMainScreen().showEmailForm();
            case 311 ->
                ScreenManager.getMainScreen().showProfile();
            case 337 ->
                ScreenManager.getMainScreen().showStandstillForm();
            case 338 ->
                ScreenManager.getMainScreen().showRouteForm();
            // The command id itself is passed as the help id.
            case 341, 342 ->
                Dialog.showHelp(command.type);
            case 393 ->
                ScreenManager.updateStatus(0, 5);
            case 394 ->
                ScreenManager.updateStatus(0, 11);
            case 418 ->
                ScreenManager.getMainScreen().showUploadServerForm();
            case 419 ->
                Navigator.getInstance().uploadRouteTo((String) null);
            // 420 and 421 call the same download and differ only in the boolean, false for 420 and
            // true for 421.
            case 420 ->
                Navigator.getInstance().downloadTrack(false);
            case 421 ->
                Navigator.getInstance().downloadTrack(true);
            case 422 ->
                Navigator.getInstance().startSimulation();
            case 431 ->
                ScreenManager.getMainScreen().showCategoryChecklist();
            case 434 ->
                confirmResetAll();
            case 435 ->
                ScreenManager.getMainScreen().chooseSlotAddress(1, false);
            case 436 ->
                ScreenManager.getMainScreen().chooseSlotAddress(2, false);
            case 437 ->
                ScreenManager.getMainScreen().chooseSlotAddress(3, false);
            case 438 ->
                ScreenManager.getMainScreen().chooseSlotAddress(4, false);
            case 450 ->
                AudioPlayer.getInstance().playStartSound();
            case 455 -> {
                // The flush form is shown only when showComingSoon returns false.
                if (!ScreenManager.showComingSoon()) {
                    ScreenManager.getMainScreen().showFlushForm();
                }
            }
            case 468 ->
                confirmResetDistances();
            case 475 ->
                ScreenManager.getMainScreen().showPageForm();
            case 476 ->
                ScreenManager.getMainScreen().showGroupForm();
            case 477 ->
                ScreenManager.getMainScreen().showZoneForm();
            case 900 ->
                RecordStorage.purgeForeignStores(true);
            case 901 ->
                RecordStorage.clearRecord(6, 0);
            case 902 ->
                Strings.showDisclaimer();
            case 968 ->
                showRouteStats();
            case 969 ->
                RecordStorage.resetRouteStats();
            case 970 ->
                ScreenCanvas.enableDebug();
            case 971 ->
                BacklightController.startSelfTest();
            case 973 ->
                FontTestScreen.show();
            // 975 is also the debug check item that stores showSubZones; only the plain item checks.
            case 975 -> {
                // The debug item is built with 32769 and the plain one with 0, so 32769 & 3 gives
                // 1 and stores the setting, while 0 & 3 gives 0 and runs the version check.
                if ((command.flags & 3) != 0) applySetting(command);
                else ScreenManager.getMainScreen().checkVersion();
            }
            case 980 ->
                ScreenManager.refreshInfo();
            case 981 ->
                AudioPlayer.getInstance().testRemotePlayer();
            case 982 ->
                AudioPlayer.getInstance().nextTrack();
            // Everything not matched above, including all check and group items and 710, is
            // treated as a setting.
            default ->
                applySetting(command);
        }

    }

    /**
     * Builds the address submenu; items are added in display order, with 394 placed before 393.
     */
    private static Menu createAddressMenu() {
        Menu menu = new Menu(423);
        menu.addCommand(new MenuCommand(394));
        menu.addCommand(new MenuCommand(393));
        menu.addCommand(new MenuCommand(435));
        menu.addCommand(new MenuCommand(436));
        menu.addCommand(new MenuCommand(437));
        menu.addCommand(new MenuCommand(438));
        menu.addCommand(new MenuCommand(310));
        menu.addCommand(new MenuCommand(311));
        menu.addCommand(new MenuCommand(309));
        return menu;
    }

    /**
     * Each of the five items uses the same id as both of its first two arguments, and the ids 800
     * to 804 must stay consecutive because loadSettings selects 800 + audioFormat.
     */
    private static Menu createAudioFormatMenu() {
        Menu menu = new Menu("Audio formaat");
        menu.addCommand(new MenuCommand(800, 800, "Automatisch", 32770));
        menu.addCommand(new MenuCommand(801, 801, "MP3-Lo", 32770));
        menu.addCommand(new MenuCommand(802, 802, "MP3-Hi", 32770));
        menu.addCommand(new MenuCommand(803, 803, "AMR", 32770));
        menu.addCommand(new MenuCommand(804, 804, "PCM", 32786));
        return menu;
    }

    /**
     * Holds three groups read back by loadSettings: 330/331, 332/333 and 261 to 263. In each group
     * the last item carries 32786 instead of 32770; 334 to 336 carry 32769 like the other check
     * items in this class.
     */
    private static Menu createNavigationMenu() {
        Menu menu = new Menu(329);
        menu.addCommand(new MenuCommand(330, 32770));
        menu.addCommand(new MenuCommand(331, 32786));
        menu.addCommand(new MenuCommand(332, 32770));
        menu.addCommand(new MenuCommand(333, 32786));
        menu.addCommand(new MenuCommand(261, 32770));
        menu.addCommand(new MenuCommand(262, 32770));
        menu.addCommand(new MenuCommand(263, 32786));
        menu.addCommand(new MenuCommand(334, 32769));
        menu.addCommand(new MenuCommand(335, 32769));
        menu.addCommand(new MenuCommand(336, 32769));
        return menu;
    }

    /**
     * Lists the three GPS source items that onCommand dispatches; 125 is added without a second
     * argument and the other two with 1.
     */
    private static Menu createGpsMenu() {
        Menu menu = new Menu(303);
        menu.addCommand(new MenuCommand(125));
        menu.addCommand(new MenuCommand(126, 1));
        menu.addCommand(new MenuCommand(123, 1));
        return menu;
    }

    /**
     * The four level items map to backlightSetting 0 to 3 as noted in applySetting; 454 is a check
     * item and 455 opens the flush form through onCommand.
     */
    private static Menu createBacklightMenu() {
        Menu menu = new Menu(428);
        menu.addCommand(new MenuCommand(960, 960, "Default", 32770));
        menu.addCommand(new MenuCommand(453, 32770));
        menu.addCommand(new MenuCommand(451, 32770));
        menu.addCommand(new MenuCommand(452, 32770));
        menu.addCommand(new MenuCommand(454, 32769));
        menu.addCommand(new MenuCommand(455));
        return menu;
    }

    /**
     * Adds the top-level entries in the order they appear. Submenu entries are wrapped in a
     * MenuCommand built from the Menu, while 431, 434 and 10 are plain action items handled in
     * onCommand.
     */
    private void buildMenus() {
        addCommand(new MenuCommand(createAddressMenu()));
        addCommand(new MenuCommand(createDownloadMenu()));
        addCommand(new MenuCommand(createRouteOptionsMenu()));
        addCommand(new MenuCommand(createDistanceMenu()));
        addCommand(new MenuCommand(createSoundMenu()));
        addCommand(new MenuCommand(createBacklightMenu()));
        addCommand(new MenuCommand(createSpeedLimitMenu()));
        addCommand(new MenuCommand(431, 64));
        addCommand(new MenuCommand(createGpsMenu()));
        addCommand(new MenuCommand(createNavigationMenu()));
        addCommand(new MenuCommand(createAdvancedMenu()));
        addCommand(new MenuCommand(createDebugMenu()));
        // The advanced and debug submenus are hidden when showInfo is set. This must come after both
        // are added, since it looks them up by id.
        setHidden(247, RecordStorage.showInfo);
        // setHidden takes the id passed to the Menu constructor, 247 for the advanced menu and 433
        // for the debug menu.
        setHidden(433, RecordStorage.showInfo);
        addCommand(new MenuCommand(434));
        addCommand(new MenuCommand(10));
    }

    /**
     * 448 and 449 carry check flags but have no case in applySetting, so selecting them stores
     * nothing here; 450 plays the start sound and 248 opens the speed form.
     */
    private static Menu createSoundMenu() {
        Menu menu = new Menu(427);
        menu.addCommand(new MenuCommand(448, 32769));
        menu.addCommand(new MenuCommand(449, 32785));
        menu.addCommand(new MenuCommand(450));
        menu.addCommand(new MenuCommand(248));
        return menu;
    }

    /**
     * loadSettings finds the route type group by id 439 and the vehicle type group by id 314.
     * Removing those items would break that lookup.
     */
    private static Menu createRouteOptionsMenu() {
        // Holds three nested submenus; each is built fully before being wrapped and added, so the
        // nested ids are present when loadSettings searches for them.
        Menu menu = new Menu(425);
        Menu routeTypeMenu = new Menu(426);
        routeTypeMenu.addCommand(new MenuCommand(439, 32770));
        routeTypeMenu.addCommand(new MenuCommand(440, 32770));
        routeTypeMenu.addCommand(new MenuCommand(441, 32770));
        routeTypeMenu.addCommand(new MenuCommand(442, 32770));
        routeTypeMenu.addCommand(new MenuCommand(443, 32770));
        routeTypeMenu.addCommand(new MenuCommand(444, 32770));
        routeTypeMenu.addCommand(new MenuCommand(445, 32770));
        routeTypeMenu.addCommand(new MenuCommand(446, 32770));
        routeTypeMenu.addCommand(new MenuCommand(447, 32770));
        menu.addCommand(new MenuCommand(routeTypeMenu));
        Menu avoidMenu = new Menu(321);
        // Each of these five items maps to one bit of avoidFlags in applySetting: 324 to 2048, 325
        // to 512, 326 to 1024, 327 to 256 and 328 to 4096.
        avoidMenu.addCommand(new MenuCommand(324, 32769));
        avoidMenu.addCommand(new MenuCommand(325, 32769));
        avoidMenu.addCommand(new MenuCommand(326, 32769));
        avoidMenu.addCommand(new MenuCommand(327, 32769));
        avoidMenu.addCommand(new MenuCommand(328, 32769));
        menu.addCommand(new MenuCommand(avoidMenu));
        Menu vehicleTypeMenu = new Menu(312);
        vehicleTypeMenu.addCommand(new MenuCommand(314, 32770));
        vehicleTypeMenu.addCommand(new MenuCommand(315, 32770));
        vehicleTypeMenu.addCommand(new MenuCommand(316, 32770));
        vehicleTypeMenu.addCommand(new MenuCommand(317, 32770));
        vehicleTypeMenu.addCommand(new MenuCommand(318, 32770));
        vehicleTypeMenu.addCommand(new MenuCommand(319, 32770));
        vehicleTypeMenu.addCommand(new MenuCommand(320, 32770));
        menu.addCommand(new MenuCommand(vehicleTypeMenu));
        return menu;
    }

    /**
     * Each label matches the distance that applySetting stores for that id, and loadSettings looks
     * up the group through whichever of the four ids it selects.
     */
    private static Menu createDistanceMenu() {
        Menu menu = new Menu(232);
        menu.addCommand(new MenuCommand(8100, 8100, "100 m", 32770));
        menu.addCommand(new MenuCommand(8101, 8101, "200 m", 32770));
        menu.addCommand(new MenuCommand(8102, 8102, "2000 m", 32770));
        menu.addCommand(new MenuCommand(8103, 8103, "5000 m", 32770));
        return menu;
    }

    /**
     * Items 700 to 707 select the stored server; 710 is an action item with flags 0 that
     * applySetting routes to startServerCheck.
     */
    private static Menu createServerMenu() {
        Menu menu = new Menu("Server");
        menu.addCommand(new MenuCommand(700, 700, "Automatisch", 32770));
        menu.addCommand(new MenuCommand(701, 701, "Server 1", 32770));
        menu.addCommand(new MenuCommand(702, 702, "Server 2", 32770));
        menu.addCommand(new MenuCommand(703, 703, "Server 3", 32770));
        menu.addCommand(new MenuCommand(704, 704, "Backup server", 32770));
        menu.addCommand(new MenuCommand(705, 705, "Test server (ext)", 32770));
        menu.addCommand(new MenuCommand(706, 706, "Test server (int)", 32770));
        menu.addCommand(new MenuCommand(707, 707, "Local server", 32786));
        menu.addCommand(new MenuCommand(710, 710, "Controleer de servers", 0));
        return menu;
    }

    /**
     * 456 to 458 form the badgeMode group and 459 is the vibrate check item.
     */
    private static Menu createSpeedLimitMenu() {
        Menu menu = new Menu(430);
        menu.addCommand(new MenuCommand(456, 32770));
        menu.addCommand(new MenuCommand(457, 32770));
        menu.addCommand(new MenuCommand(458, 32770));
        menu.addCommand(new MenuCommand(459, 32769));
        return menu;
    }

    /**
     * Both items are built with 64, the same value as item 431 in buildMenus; 302 is enabled or
     * disabled by loadSettings from Settings.hasMediaApi.
     */
    private static Menu createDownloadMenu() {
        Menu menu = new Menu(424);
        menu.addCommand(new MenuCommand(301, 64));
        menu.addCommand(new MenuCommand(302, 64));
        return menu;
    }

    /**
     * Not static, unlike most builders, though it uses no instance state; the ids inside map to
     * check settings in applySetting (470 to 474, 590) or to actions in onCommand (475 to 477,
     * 579, 975, 418 to 422).
     */
    private Menu createAdvancedMenu() {
        Menu menu = new Menu(247);
        menu.addCommand(new MenuCommand(470, 32769));
        menu.addCommand(new MenuCommand(471, 32769));
        menu.addCommand(new MenuCommand(472, 32769));
        menu.addCommand(new MenuCommand(473, 32769));
        menu.addCommand(new MenuCommand(474, 32769));
        menu.addCommand(new MenuCommand(590, 32769));
        menu.addCommand(new MenuCommand(475));
        menu.addCommand(new MenuCommand(476));
        menu.addCommand(new MenuCommand(477));
        menu.addCommand(new MenuCommand(createRouteMenu()));
        menu.addCommand(new MenuCommand(createDistanceSettingsMenu()));
        menu.addCommand(new MenuCommand(579));
        // This 975 item is built with flags 0, which onCommand uses to tell it apart from the
        // debug check item with the same id.
        menu.addCommand(new MenuCommand(975, 975, "Versiecontrole", 0));
        Menu navigatorMenu = new Menu(417);
        navigatorMenu.addCommand(new MenuCommand(418));
        navigatorMenu.addCommand(new MenuCommand(419));
        navigatorMenu.addCommand(new MenuCommand(420));
        navigatorMenu.addCommand(new MenuCommand(421));
        navigatorMenu.addCommand(new MenuCommand(422));
        menu.addCommand(new MenuCommand(navigatorMenu));
        return menu;
    }

    /**
     * Mixes action items with flags 0, which onCommand dispatches, and check items with 32769,
     * which applySetting stores and loadSettings checks by id.
     */
    private Menu createDebugMenu() {
        Menu menu = new Menu(433);
        menu.addCommand(new MenuCommand(createServerMenu()));
        menu.addCommand(new MenuCommand(createAudioFormatMenu()));
        menu.addCommand(new MenuCommand(980, 980, "Registreren", 0));
        menu.addCommand(new MenuCommand(982, 982, "Test audio", 0));
        menu.addCommand(new MenuCommand(981, 981, "Download test-audio", 0));
        menu.addCommand(new MenuCommand(971, 971, "Test light", 0));
        menu.addCommand(new MenuCommand(970, 970, "Test keys", 0));
        menu.addCommand(new MenuCommand(973, 973, "Test fonts", 0));
        menu.addCommand(new MenuCommand(304, 32769));
        menu.addCommand(new MenuCommand(998, 998, "Test GPS", 32769));
        menu.addCommand(new MenuCommand(220, 32769));
        menu.addCommand(new MenuCommand(978, 978, "Vraag nieuwe kaart", 32769));
        menu.addCommand(new MenuCommand(972, 972, "Opstartscherm sluiten", 32769));
        // Same id as the version check item in the advanced menu; the 32769 flags make onCommand
        // send it to applySetting, which stores showSubZones.
        menu.addCommand(new MenuCommand(975, 975, "Altijd state-keuze", 32769));
        menu.addCommand(new MenuCommand(977, 977, "Substringsearch in lijsten", 32769));
        menu.addCommand(new MenuCommand(966, 966, "Toon fav/his optiemenu", 32769));
        menu.addCommand(new MenuCommand(965, 965, "Adresinvoer historyadres vragen", 32769));
        menu.addCommand(new MenuCommand(964, 964, "History alleen nav-adressen", 32769));
        menu.addCommand(new MenuCommand(985, 985, "Autosend GPS SRF-init", 32769));
        menu.addCommand(new MenuCommand(976, 976, "Audio prefetch", 32769));
        menu.addCommand(new MenuCommand(961, 961, "Flash POI in map", 32769));
        menu.addCommand(new MenuCommand(962, 962, "Alle adres info kaart", 32769));
        menu.addCommand(new MenuCommand(249));
        menu.addCommand(new MenuCommand(968, 968, "Nav-SendStat", 0));
        menu.addCommand(new MenuCommand(969, 969, "Reset Nav-SendStat", 0));
        menu.addCommand(new MenuCommand(900, 900, "Cleanup storage", 0));
        menu.addCommand(new MenuCommand(901, 901, "Delete splash", 0));
        menu.addCommand(new MenuCommand(902, 902, "Toon disclaimer", 0));
        return menu;
    }

    /**
     * Builds one submenu per announcement array. Each item id maps to an array slot in
     * applySetting and loadDistanceSettings, for example 1042 to forkAnnouncements[2], so ids,
     * array lengths and those two methods must change together.
     */
    private static Menu createDistanceSettingsMenu() {
        Menu menu = new Menu(429);
        // One label is fetched once and reused as the last item of the five submenus that have a
        // final catch-all entry.
        String lastLabel = Strings.getLabel(469);
        Menu flagsEMenu = new Menu(460);
        flagsEMenu.addCommand(new MenuCommand(1040, 1040, "200 m", 32769));
        flagsEMenu.addCommand(new MenuCommand(1041, 1041, "400 m", 32769));
        flagsEMenu.addCommand(new MenuCommand(1042, 1042, "600 m", 32769));
        flagsEMenu.addCommand(new MenuCommand(1043, 1043, lastLabel, 32769));
        menu.addCommand(new MenuCommand(flagsEMenu));
        Menu flagsAMenu = new Menu(461);
        flagsAMenu.addCommand(new MenuCommand(1030, 1030, "300 m", 32769));
        flagsAMenu.addCommand(new MenuCommand(1031, 1031, "700 m", 32769));
        flagsAMenu.addCommand(new MenuCommand(1032, 1032, "1500 m", 32769));
        flagsAMenu.addCommand(new MenuCommand(1033, 1033, "3000 m", 32769));
        menu.addCommand(new MenuCommand(flagsAMenu));
        Menu flagsHMenu = new Menu(462);
        flagsHMenu.addCommand(new MenuCommand(1020, 1020, "<50 m", 32769));
        flagsHMenu.addCommand(new MenuCommand(1021, 1021, "100 m", 32769));
        flagsHMenu.addCommand(new MenuCommand(1022, 1022, "300 m", 32769));
        flagsHMenu.addCommand(new MenuCommand(1023, 1023, "400/500/600 m", 32769));
        flagsHMenu.addCommand(new MenuCommand(1024, 1024, lastLabel, 32769));
        menu.addCommand(new MenuCommand(flagsHMenu));
        Menu flagsFMenu = new Menu(463);
        flagsFMenu.addCommand(new MenuCommand(1010, 1010, "100 m", 32769));
        flagsFMenu.addCommand(new MenuCommand(1011, 1011, "200 m", 32769));
        flagsFMenu.addCommand(new MenuCommand(1012, 1012, "400 m", 32769));
        flagsFMenu.addCommand(new MenuCommand(1013, 1013, "600 m", 32769));
        flagsFMenu.addCommand(new MenuCommand(1014, 1014, lastLabel, 32769));
        menu.addCommand(new MenuCommand(flagsFMenu));
        Menu flagsDMenu = new Menu(464);
        flagsDMenu.addCommand(new MenuCommand(1000, 1000, "<50 m", 32769));
        flagsDMenu.addCommand(new MenuCommand(1001, 1001, "200 m", 32769));
        flagsDMenu.addCommand(new MenuCommand(1002, 1002, "400 m", 32769));
        flagsDMenu.addCommand(new MenuCommand(1003, 1003, "600 m", 32769));
        flagsDMenu.addCommand(new MenuCommand(1004, 1004, lastLabel, 32769));
        menu.addCommand(new MenuCommand(flagsDMenu));
        Menu flagsGMenu = new Menu(465);
        flagsGMenu.addCommand(new MenuCommand(1050, 1050, "300 m (> 500 m)", 32769));
        flagsGMenu.addCommand(new MenuCommand(1051, 1051, "700 m", 32769));
        flagsGMenu.addCommand(new MenuCommand(1052, 1052, "1500 m", 32769));
        flagsGMenu.addCommand(new MenuCommand(1053, 1053, "3000 m", 32769));
        menu.addCommand(new MenuCommand(flagsGMenu));
        Menu flagsCMenu = new Menu(466);
        flagsCMenu.addCommand(new MenuCommand(1070, 1070, "100 m", 32769));
        flagsCMenu.addCommand(new MenuCommand(1071, 1071, "300 m", 32769));
        flagsCMenu.addCommand(new MenuCommand(1072, 1072, "400/500/600 m", 32769));
        flagsCMenu.addCommand(new MenuCommand(1073, 1073, lastLabel, 32769));
        menu.addCommand(new MenuCommand(flagsCMenu));
        Menu flagsBMenu = new Menu(467);
        flagsBMenu.addCommand(new MenuCommand(1060, 1060, "100 m", 32769));
        flagsBMenu.addCommand(new MenuCommand(1061, 1061, "200 m", 32769));
        flagsBMenu.addCommand(new MenuCommand(1062, 1062, "400 m", 32769));
        flagsBMenu.addCommand(new MenuCommand(1063, 1063, "600 m", 32769));
        flagsBMenu.addCommand(new MenuCommand(1064, 1064, lastLabel, 32769));
        menu.addCommand(new MenuCommand(flagsBMenu));
        // Ends with the reset item, which onCommand turns into the distance reset confirmation.
        menu.addCommand(new MenuCommand(468));
        return menu;
    }

    private static Menu createRouteMenu() {
        Menu menu = new Menu(432);
        menu.addCommand(new MenuCommand(337));
        menu.addCommand(new MenuCommand(338));
        return menu;
    }

    /**
     * Runs the action chosen by the confirm method that opened the dialog. Only result 22 does
     * anything; any other result leaves the stores untouched. dialogAction is not cleared
     * afterwards, so it keeps the last value until the next confirmation sets it.
     */
    public final void onResult(Dialog dialog, int cmd) {
        if (cmd == 22) {
            switch (dialogAction) {
                case 100 ->
                    RecordStorage.resetAllStores();
                case 101 -> {
                    // The defaults are saved before the checkmarks are reloaded, so the persisted
                    // flags and the shown flags agree.
                    RecordStorage.initDefaultFlags();
                    RecordStorage.saveSettings();
                    loadDistanceSettings();
                }
            }
        }

    }

    private void confirmResetAll() {
        dialogAction = 100;
        // The pending action is set before the dialog opens because onResult reads it when the
        // dialog returns; label 300 is the same title the menu uses.
        Dialog.open(Strings.getLabel(478), Strings.getLabel(300), 65, this);
    }

    /**
     * Same pattern as confirmResetAll, with action 101.
     */
    private void confirmResetDistances() {
        dialogAction = 101;
        Dialog.open(Strings.getLabel(479), Strings.getLabel(300), 65, this);
    }

    /**
     * Delegates to sendRefresh, so a view refresh updates only item 123.
     */
    protected final void refreshView() {
        sendRefresh();
    }

    /**
     * Builds one text from three groups of counters: a count and a size, then five pairs of
     * timings each shaped as " (a,b)", followed by the part-two failure count. Each loop reads
     * indexes 0 to 4, so every timing array it reads must hold at least five entries.
     */
    private static void showRouteStats() {
        StringBuffer text = new StringBuffer();
        text.append("Normale berekening:\n");
        text.append("" + RecordStorage.headerCount + " " + RecordStorage.headerBytes);

        for (int i = 0; i < 5; i++) {
            text.append(" (" + RecordStorage.headerTimes[i] + "," + RecordStorage.routeTimes[i] + ")");
        }

        text.append("\nGebruikte herberekening:\n");
        text.append("" + RecordStorage.rerouteHeaderCount + " " + RecordStorage.rerouteHeaderBytes);

        for (int i = 0; i < 5; i++) {
            text.append(" (" + RecordStorage.rerouteHeaderTimes[i] + "," + RecordStorage.rerouteTimes[i] + ")");
        }

        text.append("\nNiet-gebruikte berekening:\n");
        text.append("" + RecordStorage.cancelledCount + " " + RecordStorage.bufferSize);

        for (int i = 0; i < 5; i++) {
            text.append(" (" + RecordStorage.cancelledTimes[i] + "," + RecordStorage.cancelledRouteTimes[i] + ")");
        }

        text.append("\nDeel 2 mislukt:\n" + RecordStorage.partTwoFailures);
        // The whole text is shown in one message dialog.
        Dialog.showMessage(text.toString());
    }

    /**
     * Only one check runs at a time: the canvas is created and shown on the calling thread, the
     * checks run on a new thread, and statusLog is set back to null when they return so a later
     * request can start another check.
     */
    private void startServerCheck() {
        if (statusLog != null) {
            return;
        }

        statusLog = new ScreenCanvas();
        ScreenManager.show(statusLog);
        RunnableThread.newThread(new Runnable() {
            public final void run() {
                checkServers();
                statusLog = null;
            }
        }).start();
    }

    /**
     * Writes eleven hint lines into statusLog: a header and a result for the main connectivity
     * test, the same two lines for servers 1 to 4, then "DONE!". statusLog must be set before this
     * runs; startServerCheck assigns it before starting the thread.
     */
    public static void checkServers() {
        statusLog.addHint("MainServer:");
        statusLog.addHint(HttpTask.checkConnectivity() ? "  OK" : "  FAILED");

        for (int server = 1; server <= 4; server++) {
            statusLog.addHint("Server" + server + ":");
            // Each server is tested by its number, 1 to 4, so the result lines follow the same
            // order as the headers.
            statusLog.addHint(HttpTask.pingServer(server) ? "  OK" : "  FAILED");
        }

        statusLog.addHint("DONE!");
    }

    /**
     * This only syncs the check state of item 123 with hasAccount. The other items are
     * not updated here.
     */
    public final void sendRefresh() {
        updateChecked(123, RecordStorage.hasAccount);
    }

    /**
     * Pushes stored RecordStorage values into the menu. Group settings go through
     * findMenuContaining with a known member id and then selectItem with the chosen id; check
     * settings go through updateChecked with the item id. Every lookup depends on the ids built by
     * buildMenus.
     */
    private void loadSettings() {
        // Item 302 is enabled only when Settings.hasMediaApi is true.
        setItemEnabled(302, Settings.hasMediaApi);
        int stageItem;
        // The reverse of the vehicleType cases in applySetting; for example, a stored 16 selects
        // 316.
        switch (RecordStorage.vehicleType) {
            case 2 ->
                stageItem = 319;
            case 4 ->
                stageItem = 320;
            case 8 ->
                stageItem = 315;
            case 16 ->
                stageItem = 316;
            case 32 ->
                stageItem = 317;
            case 64 ->
                stageItem = 318;
            case 128 ->
                stageItem = 313;
            default ->
                stageItem = 314;
        }

        // selectItem is called on the group found by one of its member ids, with the chosen
        // item's id.
        findMenuContaining(314).selectItem(stageItem, true);
        // Bit 2 of avoidFlags is shown as the 322/323 pair: 323 when the bit is set and 322
        // when it is clear.
        boolean bitSet = (RecordStorage.avoidFlags & 2) != 0;
        int bitItem;
        if (bitSet) {
            bitItem = 323;
        } else {
            bitItem = 322;
        }

        // Unlike the other groups, this selection is made on this menu directly instead of through
        // findMenuContaining.
        selectItem(bitItem, false);
        // For example, routeType 4 selects item 443. A stored value above 8 would point to an id
        // outside the group.
        int routeTypeItem = 439 + RecordStorage.routeType;
        findMenuContaining(439).selectItem(routeTypeItem, true);
        updateChecked(324, (RecordStorage.avoidFlags & 2048) != 0);
        updateChecked(325, (RecordStorage.avoidFlags & 512) != 0);
        updateChecked(326, (RecordStorage.avoidFlags & 1024) != 0);
        updateChecked(327, (RecordStorage.avoidFlags & 256) != 0);
        updateChecked(328, (RecordStorage.avoidFlags & 4096) != 0);
        int thumbnailItem;
        if (RecordStorage.reducedFx) {
            thumbnailItem = 331;
        } else {
            thumbnailItem = 330;
        }

        // reducedFx true selects 331 and false selects 330, mirroring the pair in applySetting.
        findMenuContaining(331).selectItem(thumbnailItem, false);
        int gridItem;
        if (RecordStorage.guestHome) {
            gridItem = 333;
        } else {
            gridItem = 332;
        }

        findMenuContaining(332).selectItem(gridItem, false);
        // For example, coordinateFormat 2 selects item 263.
        int lastSelectedItem = 261 + RecordStorage.coordinateFormat;
        findMenuContaining(261).selectItem(lastSelectedItem, false);
        updateChecked(334, RecordStorage.showDialCounts);
        updateChecked(304, RecordStorage.helpOn);
        updateChecked(998, RecordStorage.bonusUnlocked);
        updateChecked(220, RecordStorage.adsDisabled);
        updateChecked(975, RecordStorage.showSubZones);
        // Inverted to match applySetting, which stores tipsEnabled as the opposite of the item's
        // check state.
        updateChecked(470, !RecordStorage.tipsEnabled);
        updateChecked(985, RecordStorage.alignCells);
        updateChecked(972, RecordStorage.debugFlag);
        updateChecked(978, RecordStorage.progressEnabled);
        updateChecked(976, RecordStorage.audioPrefetch);
        updateChecked(471, RecordStorage.strictMode);
        updateChecked(472, RecordStorage.bannerEnabled);
        updateChecked(473, RecordStorage.showCatalogPrompt);
        updateChecked(977, RecordStorage.bannerShown);
        updateChecked(474, RecordStorage.trafficEnabled);
        updateChecked(590, RecordStorage.shadowEnabled);
        updateChecked(966, RecordStorage.extendedMenus);
        updateChecked(965, RecordStorage.askResume);
        updateChecked(964, RecordStorage.autoSaveHistory);
        updateChecked(961, RecordStorage.blinkPlaces);
        updateChecked(962, RecordStorage.fullPlaceLabels);
        // For example, serverChoice 3 selects item 703.
        int phaseItem = 700 + RecordStorage.serverChoice;
        findMenuContaining(700).selectItem(phaseItem, false);
        // For example, audioFormat 4 selects item 804.
        int cursorItem = 800 + RecordStorage.audioFormat;
        findMenuContaining(800).selectItem(cursorItem, false);
        int idleItem;
        // The reverse of the recalcDistance cases in applySetting; a stored 150, for example,
        // matches no case and selects 8100.
        switch (RecordStorage.recalcDistance) {
            case 200 ->
                idleItem = 8101;
            case 2000 ->
                idleItem = 8102;
            case 5000 ->
                idleItem = 8103;
            default ->
                idleItem = 8100;
        }

        // The group is looked up through the chosen id itself, which works because all four
        // distance ids sit in the same submenu.
        findMenuContaining(idleItem).selectItem(idleItem, true);
        int pendingItem;
        switch (RecordStorage.backlightSetting) {
            case 1 ->
                pendingItem = 453;
            case 2 ->
                pendingItem = 451;
            case 3 ->
                pendingItem = 452;
            // A backlightSetting outside 1 to 3 is shown as the "Default" item, which stores 0.
            default ->
                pendingItem = 960;
        }

        findMenuContaining(pendingItem).selectItem(pendingItem, false);
        updateChecked(454, RecordStorage.lightOnInForms);
        int rowsItem;
        // A badgeMode of 0 or any value other than 1 and 2 selects 457, the item that stores 0.
        switch (RecordStorage.badgeMode) {
            case 1 ->
                rowsItem = 456;
            case 2 ->
                rowsItem = 458;
            default ->
                rowsItem = 457;
        }

        selectItem(rowsItem, false);
        updateChecked(459, RecordStorage.vibrate);
        // The announcement checkmarks are loaded last, through the same method onResult calls
        // after a distance reset.
        loadDistanceSettings();
    }

    /**
     * Sets one check item per announcement array slot, using the same id-to-slot mapping as
     * applySetting: ids ending in 0 to 4 map to indexes 0 to 4. The four-item arrays stop at index
     * 3.
     */
    private void loadDistanceSettings() {
        updateChecked(1000, RecordStorage.turnAnnouncements[0]);
        updateChecked(1001, RecordStorage.turnAnnouncements[1]);
        updateChecked(1002, RecordStorage.turnAnnouncements[2]);
        updateChecked(1003, RecordStorage.turnAnnouncements[3]);
        updateChecked(1004, RecordStorage.turnAnnouncements[4]);
        updateChecked(1010, RecordStorage.laneTurnAnnouncements[0]);
        updateChecked(1011, RecordStorage.laneTurnAnnouncements[1]);
        updateChecked(1012, RecordStorage.laneTurnAnnouncements[2]);
        updateChecked(1013, RecordStorage.laneTurnAnnouncements[3]);
        updateChecked(1014, RecordStorage.laneTurnAnnouncements[4]);
        updateChecked(1020, RecordStorage.junctionTurnAnnouncements[0]);
        updateChecked(1021, RecordStorage.junctionTurnAnnouncements[1]);
        updateChecked(1022, RecordStorage.junctionTurnAnnouncements[2]);
        updateChecked(1023, RecordStorage.junctionTurnAnnouncements[3]);
        updateChecked(1024, RecordStorage.junctionTurnAnnouncements[4]);
        updateChecked(1030, RecordStorage.motorwayAnnouncements[0]);
        updateChecked(1031, RecordStorage.motorwayAnnouncements[1]);
        updateChecked(1032, RecordStorage.motorwayAnnouncements[2]);
        updateChecked(1033, RecordStorage.motorwayAnnouncements[3]);
        updateChecked(1040, RecordStorage.forkAnnouncements[0]);
        updateChecked(1041, RecordStorage.forkAnnouncements[1]);
        updateChecked(1042, RecordStorage.forkAnnouncements[2]);
        updateChecked(1043, RecordStorage.forkAnnouncements[3]);
        updateChecked(1050, RecordStorage.exitAnnouncements[0]);
        updateChecked(1051, RecordStorage.exitAnnouncements[1]);
        updateChecked(1052, RecordStorage.exitAnnouncements[2]);
        updateChecked(1053, RecordStorage.exitAnnouncements[3]);
        updateChecked(1070, RecordStorage.signedExitAnnouncements[0]);
        updateChecked(1071, RecordStorage.signedExitAnnouncements[1]);
        updateChecked(1072, RecordStorage.signedExitAnnouncements[2]);
        updateChecked(1073, RecordStorage.signedExitAnnouncements[3]);
        updateChecked(1060, RecordStorage.specialAnnouncements[0]);
        updateChecked(1061, RecordStorage.specialAnnouncements[1]);
        updateChecked(1062, RecordStorage.specialAnnouncements[2]);
        updateChecked(1063, RecordStorage.specialAnnouncements[3]);
        updateChecked(1064, RecordStorage.specialAnnouncements[4]);
    }
}
