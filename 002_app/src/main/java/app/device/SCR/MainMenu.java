/*
 * Builds the root menu from numeric command ids, nesting some of them in submenus, and sends each
 * selected id in onCommand to a screen, a navigation action or a stored setting. updateCommands
 * runs on every show: it enables entries from the current navigation state and stored data and
 * marks the saved route type. The route-type ids double as values, since the id minus 439 is the
 * routeType that is stored. Exit is confirmed through a dialog before the app shuts down.
 */
package app.device.SCR;

import app.device.CMidlet;
import app.device.RecordStorage;
import app.device.ScreenManager;
import app.device.Strings;
import app.device.ADR.AddressService;
import app.device.NAV.Navigator;
import app.device.UI.CommandHandler;
import app.device.UI.Dialog;
import app.device.UI.DialogListener;
import app.device.UI.Menu;
import app.device.UI.MenuCommand;

/**
 * Root menu of the app. Command ids added in buildMenu are dispatched in onCommand, and the exit
 * dialog reports back through onResult.
 */
public final class MainMenu extends Menu implements CommandHandler, DialogListener {

    public MainMenu() {
        super(Strings.getLabel(1));
        setFlag(1 << 22, true);
        setFlag(3, true);
        setFlag(4, false);
        // The menu is its own command handler, so every selection arrives in onCommand.
        setCommandHandler(this);
        buildMenu();
    }

    public final void onCommand(MenuCommand cmd) {
        // Each case acts on the id alone, and ids with no case do nothing here.
        switch (cmd.type) {
        case 1:
            ScreenManager.updateOverview();
            break;
        case 2:
            confirmExit();
            break;
        case 10:
            ScreenManager.showDeviceInfo();
            break;
        case 51:
            ScreenManager.updateStatus(0, 1);
            break;
        case 60:
            Navigator.getInstance().reloadRoute();
            break;
        case 61:
            break;
        case 124:
            ScreenManager.updateStatus(0, 4);
            break;
        case 131:
            ScreenManager.updateStatus(13, 5);
            break;
        case 216:
            Navigator.getInstance().onRouteButton();
            break;
        case 224:
            ScreenManager.showComingSoon();
            break;
        case 225:
            ScreenManager.updateStatus(13, 8);
            break;
        case 227:
            ScreenManager.getMainScreen().sendSecondaryAlarm();
            break;
        case 228:
            // Ids 228 and 416 both share an address from the main screen and differ only in the
            // second argument, 0 or 1.
            ScreenManager.getMainScreen().shareAddress(null, 0);
            break;
        case 229:
            ScreenManager.getMainScreen().sendPrimaryAlarm();
            break;
        case 230:
            ScreenManager.getMainScreen().showFollowMeForm();
            break;
        case 231:
            ScreenManager.updateStatus(13, 1);
            break;
        case 236:
            ScreenManager.updateStatus(0, 3);
            break;
        case 239:
            ScreenManager.updateStatus(9, 21);
            break;
        case 245:
            ScreenManager.updateStatus(17, 1);
            break;
        case 300:
            ScreenManager.showOptionsMenu();
            break;
        case 308:
            ScreenManager.showSatelliteScreen();
            break;
        case 359:
            ScreenManager.getMainScreen().showMap();
            break;
        case 379:
            ScreenManager.getMainScreen().showRoutePlanner();
            break;
        case 410:
            ScreenManager.showCurrentRoute();
            break;
        case 411:
            ScreenManager.showAddress(RecordStorage.lastDestination, true);
            break;
        case 416:
            ScreenManager.getMainScreen().shareAddress(null, 1);
            break;
        // The nine route-type commands map to routeType 0..8 by their offset from 439, e.g. 443
        // gives 4. updateCommands uses the same base, so both must change together.
        case 439:
        case 440:
        case 441:
        case 442:
        case 443:
        case 444:
        case 445:
        case 446:
        case 447:
            RecordStorage.routeType = cmd.type - 439;
            // The choice is saved at once, so it persists without a further step.
            RecordStorage.saveSettings();
            break;
        case 591:
            ScreenManager.showDestination();
            break;
        case 902:
            Strings.showDisclaimer();
            break;
        }

    }

    private void buildMenu() {
        addCommand(new MenuCommand(216));
        addCommand(new MenuCommand(236));
        addCommand(new MenuCommand(60, 1 << 6));

        Menu showOnMapGroup;
        Menu smsGroup;

        // showOnMapGroup collects seven commands and is added as a single entry after 60.
        showOnMapGroup  = new Menu(211);
        showOnMapGroup.addCommand(new MenuCommand(410));
        showOnMapGroup.addCommand(new MenuCommand(591));
        showOnMapGroup.addCommand(new MenuCommand(231));
        showOnMapGroup.addCommand(new MenuCommand(411));
        showOnMapGroup.addCommand(new MenuCommand(51));
        showOnMapGroup.addCommand(new MenuCommand(61));
        
        showOnMapGroup.addCommand(new MenuCommand(1));
        addCommand(new MenuCommand(showOnMapGroup));
        addCommand(new MenuCommand(359));
        addCommand(new MenuCommand(239));
        addCommand(new MenuCommand(300, 1 << 6));
        addCommand(new MenuCommand(379));
        addCommand(new MenuCommand(124));
        addCommand(new MenuCommand(308));
        addCommand(new MenuCommand(131));
        addCommand(new MenuCommand(225));
        // When helpShown is set, 224 is a single entry that opens the coming-soon screen through
        // onCommand; otherwise it becomes smsGroup, a submenu holding 227, 228, 416, 229 and 230.
        if (RecordStorage.helpShown) {
            addCommand(new MenuCommand(224, 1 << 6));
        } else {
            (smsGroup = new Menu(224)).addCommand(new MenuCommand(227));
            smsGroup.addCommand(new MenuCommand(228));
            smsGroup.addCommand(new MenuCommand(416));
            smsGroup.addCommand(new MenuCommand(229));
            smsGroup.addCommand(new MenuCommand(230));
            addCommand(new MenuCommand(smsGroup));
        }

        Menu routeTypeGroup;
        (routeTypeGroup = new Menu(426)).addCommand(new MenuCommand(439, 32770));
        routeTypeGroup.addCommand(new MenuCommand(440, 32770));
        routeTypeGroup.addCommand(new MenuCommand(441, 32770));
        routeTypeGroup.addCommand(new MenuCommand(442, 32770));
        routeTypeGroup.addCommand(new MenuCommand(443, 32770));
        routeTypeGroup.addCommand(new MenuCommand(444, 32770));
        routeTypeGroup.addCommand(new MenuCommand(445, 32770));
        routeTypeGroup.addCommand(new MenuCommand(446, 32770));
        routeTypeGroup.addCommand(new MenuCommand(447, 32770));
        addCommand(new MenuCommand(routeTypeGroup));
        addCommand(new MenuCommand(245));
        // Id 2 comes last in the menu and leads to confirmExit.
        addCommand(new MenuCommand(2));
    }

    private void confirmExit() {
        // Passing this menu as listener is what routes the dialog's answer to onResult.
        Dialog.open(Strings.getLabel(481), Strings.getLabel(480), 65, this);
    }

    public final void onResult(Dialog dialog, int result) {
        // Only result 22 shuts the app down; any other answer leaves it running.
        if (result == 22) {
            CMidlet.requestShutdown();
        }
    }

    protected final void onShow() {
        // Refreshing on each show keeps the enabled states current after navigation or stored data
        // changed elsewhere.
        updateCommands();
    }

    public final void updateCommands() {
        // navActive is 1 only for real, non-simulated navigation. For example, during a simulated
        // route with no homeItem, 216 and 60 are disabled, while 410 stays enabled because it
        // checks isActive alone.
        int navActive = Navigator.getInstance().isActive() && !Navigator.getInstance().simulated ? 1
                : 0;
        setItemEnabled(216, navActive != 0 || RecordStorage.homeItem != null);
        setItemEnabled(60, navActive != 0 || RecordStorage.homeItem != null);
        setItemEnabled(410, Navigator.getInstance().isActive());
        // 591 needs points of interest from AddressService, 231 needs an account, and 411 needs a
        // stored last destination, which onCommand passes to showAddress.
        setItemEnabled(591, AddressService.getInstance().hasPois);
        setItemEnabled(231, RecordStorage.hasAccount);
        setItemEnabled(411, RecordStorage.lastDestination != null);
        // Marks the entry for the stored mode, e.g. routeType 2 selects 441.
        findMenuContaining(439).selectItem(439 + RecordStorage.routeType, true);
    }

}
