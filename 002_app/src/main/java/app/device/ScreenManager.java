/*
 * Routes screen changes through show and keeps the app's screens in static fields, most of them
 * created on first use. show records the screen as current and remembers map screens, route
 * screens and screen-keeping menus for restoreLast. It then hands the screen to the display,
 * resets the backlight and turns on full-screen mode for MIDP 2 canvases. Map requests go through
 * prepareMapScreen before setting what to show, refreshAll passes GPS updates to whichever screens
 * exist, and reset drops every reference before rebuilding.
 */
package app.device;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import app.device.NAV.Navigator;
import app.device.UI.Dialog;
import app.device.UI.Menu;
import app.device.UI.ScreenCanvas;
import app.device.ADR.Address;
import app.device.ADR.AddressService;
import app.device.SCR.DeviceInfoScreen;
import app.device.SCR.MainMenu;
import app.device.SCR.MainScreen;
import app.device.SCR.MapScreen;
import app.device.SCR.OptionsMenu;
import app.device.SCR.RouteScreen;
import app.device.SCR.SatelliteScreen;
import math.GeoPoint;

public final class ScreenManager {
	public static Menu voiceMenu;
	/**
	 * Last screen passed to show; null before the first show and after reset.
	 */
	private static Displayable current;
	/**
	 * Screen restoreLast returns to: the last map screen, route screen or menu whose keepsScreen
	 * returned true.
	 */
	private static Displayable rememberedScreen;
	private static MainScreen mainScreen;
	public static Menu languageMenu;
	private static SatelliteScreen satelliteScreen;
	private static MapScreen mapScreen;
	private static MainMenu mainMenu;
	private static RouteScreen routeScreen;
	private static OptionsMenu optionsMenu;

	public static void showMessage(String message) {
		// Messages are dropped unless the current screen is a ScreenCanvas.
		if (current == null || !(current instanceof ScreenCanvas)) 
			return;
		((ScreenCanvas) current).addMessage(message);
	}
	



	private static boolean isFullscreenCapable(final Displayable d) {
		// setFullScreenMode exists only from MIDP 2.0 on, so the settings flag gates it, and only
		// Canvas screens have it.
		if (!Settings.supportsMidp2) return false;
		return d != null && d instanceof Canvas;
	}

	
	
	
	public static void refreshSatelliteScreen() {
		if (satelliteScreen != null) satelliteScreen.reload();
	}

	public static Displayable getCurrent() {
		return current;
	}

	public static boolean showComingSoon() {
		// Returns false without a dialog until helpShown is set, so callers can tell whether the
		// notice was given.
		if (!RecordStorage.helpShown) return false;
		Dialog.showInfo("Comming soon");
		return true;
	}
	
	public static MapScreen getMapScreen() {
		if (mapScreen == null)
			mapScreen = new MapScreen();
		
		return mapScreen;
	}
	
	public static MainScreen getMainScreen() {
		if (mainScreen == null)
			mainScreen = new MainScreen();
		
		return mainScreen;
	}
	
	public static boolean isFormShowing() {
		if (current == null) return false;
		return (current instanceof Form) || (current instanceof Menu) || (current instanceof Dialog);
	}

	/**
	 * Shared setup for every map request: it creates the screen if needed, marks it for reload and
	 * hides places; showDestination and showOnMap turn places back on afterwards.
	 */
	private static void prepareMapScreen() {
		getMapScreen();
		mapScreen.markNeedsReload();
		mapScreen.setShowPlaces(false);
	}
	
	
	
	
	public static void createOverview() {
		mainMenu = new MainMenu();
	}
	
	private static void ensureRouteScreen() {
		if (routeScreen == null) routeScreen = new RouteScreen();
	}
	
	public static void refreshOverview() {
		updateOverview();
	}

	/**
	 * Returns message unchanged so the call can wrap a value inline while leaving full-screen
	 * mode.
	 */
	public static String clearFullscreen(String message) {
		if (isFullscreenCapable(current)) {
			((Canvas) current).setFullScreenMode(false);
		}
		return message;
	}

	/**
	 * Map places update only on a location or heading change, and the satellite screen ticks on
	 * every call. The route screen gets only the location flag, while the navigator and the main
	 * screen get either flag.
	 */
	public static void refreshAll(boolean locationChanged, boolean directionChanged) {
		if (mapScreen != null && (locationChanged || directionChanged))
			mapScreen.requestPlaceUpdate(directionChanged);
		if (satelliteScreen != null) {
			satelliteScreen.tick();
		}
		Navigator.getInstance().updatePosition(locationChanged || directionChanged);
		
		if (routeScreen != null )
			routeScreen.onShownChanged(locationChanged);
		if (mainScreen != null)
			mainScreen.onGpsStatus(locationChanged || directionChanged);
	}


	public static void notifyRouteScreen(int events) {
		if (routeScreen != null) 
			routeScreen.onFlags(events);
	}

	public static void refreshInfo() {
		getMainScreen().showRegistration();
	}

	/**
	 * With restart true the display setup runs again through initDisplay. Otherwise records are
	 * reloaded and a fresh main menu is built, and the other screens are rebuilt on next use.
	 */
	public static void reset(boolean restart) {
		mainMenu = null;
		optionsMenu = null;
		satelliteScreen = null;
		mapScreen = null;
		routeScreen = null;
		mainScreen = null;
		voiceMenu = null;
		languageMenu = null;
		current = null;
		rememberedScreen = null;
		if (restart) {
			CMidlet.instance.initDisplay();
			return;
		}
		RecordStorage.loadAll();
		createOverview();
	}

	private static void enableFullscreen() {
		if (isFullscreenCapable(current)) {
			((Canvas) current).setFullScreenMode(true);
		}
	}

	public static void restoreLast() {
		if (rememberedScreen != null) show(rememberedScreen);
	}

	public static void show(Displayable nextScreen) {
		current = nextScreen;
		// A menu replaces the remembered screen only when its keepsScreen returns true.
		boolean updateRemembered = nextScreen instanceof Menu
				&& ((Menu) nextScreen).keepsScreen();
		
		if ((nextScreen instanceof MapScreen) 
				|| (nextScreen instanceof RouteScreen)
				|| updateRemembered)   
		{
			rememberedScreen = nextScreen;
		}
		CMidlet.display.setCurrent(nextScreen);
		BacklightController.applyLevel(0,0);

		
			// Runs after setCurrent, so current already names the new screen.
			enableFullscreen();
		
	}

	public static void showDeviceInfo() {
		show(new DeviceInfoScreen());	
	}

	public static void showSatelliteScreen() {
		// Without an account an info dialog with string 104 is shown instead.
		if (!RecordStorage.hasAccount) {
			Dialog.showInfo(Strings.getLabel(104));
			return;
        }
		if (satelliteScreen == null)
			satelliteScreen = new SatelliteScreen();
		show(satelliteScreen);
	}

	public static void showAddress(Address address, boolean centerAtPlace) {
		prepareMapScreen();
		mapScreen.setSelectedPlace(address, centerAtPlace);
		show(mapScreen);		
	}

	public static void showLocation(GeoPoint coordinates, int zoomLevel) {
		prepareMapScreen();
		// Longitude goes before latitude here.
		mapScreen.showLocation(coordinates.getLongitude(), coordinates.getLatitude(), zoomLevel, 8);
		
		show(mapScreen);		
	}

	public static void showRouteOnMap(GeoPoint from, GeoPoint to, boolean gpsEnabled) {
		prepareMapScreen();
		mapScreen.showRoute(from, to);
		mapScreen.setGpsEnabled(gpsEnabled);
		show(mapScreen);		
	}

	public static void showDestination() {
		AddressService svc = AddressService.getInstance();
		// The address service's southWest and northEast points are passed as the route corners;
		// without southWest nothing is shown.
		if (svc.southWest == null) return;
		prepareMapScreen();
		mapScreen.showRoute(svc.southWest, svc.northEast);
		mapScreen.setShowPlaces(true);
		show(mapScreen);	
	}

	public static void showCurrentPosition() {
		getMainScreen().showCurrentPosition();
	}
	
	public static void showOnMap(Address address) {
		prepareMapScreen();
		mapScreen.setSelectedPlace(address, true);
		mapScreen.setShowPlaces(true);
		show(mapScreen);
	}

	public static void showCurrentRoute() {
		Navigator navigator = Navigator.getInstance();
		GeoPoint destination = navigator.getDestination();
		GeoPoint origin = navigator.getOrigin();
		// The destination is passed as the from point and the origin as the to point, with GPS
		// off; nothing happens without a destination.
		if (destination != null) showRouteOnMap(destination, origin, false);
	}

	public static void addWaypoint(Address address) {
		prepareMapScreen();
		mapScreen.setSelectedPlace(address, true);
		mapScreen.navigating = true;
		show(mapScreen);
	}
	
	public static void updateOverview() {
		if (mainMenu != null) mainMenu.show();
	}

	public static void setOverviewMode(int mode) {
		// Needs createOverview to have run first, since mainMenu is used without a null check.
		mainMenu.openSubmenu(mode);
	}

	public static void showRouteMainMenu() {
		// The route screen is created on first use and shared by showRouteMainMenu,
		// showRouteSecondaryMenu and showRouteScreen.
		ensureRouteScreen();
		routeScreen.showMainMenu();
	}

	public static void showRouteSecondaryMenu() {
		ensureRouteScreen();
		routeScreen.showSecondaryMenu();
	}

	public static void navigateBetween(Address startPoint, Address destination, boolean restricted) {
		// The last argument is true only when a start point is given.
		Navigator.getInstance().calculateRoute(startPoint, destination, false, restricted, startPoint != null);
	}

	public static void showRouteScreen() {
		ensureRouteScreen();
		routeScreen.resetScreen();
		show(routeScreen);
	}

	public static void clearNavigation() {
		Navigator.getInstance().startDefaultRoute();	
	}

	public static void showOptionsMenu() {
		if (optionsMenu == null) optionsMenu = new OptionsMenu();
		optionsMenu.show();
	}

	
	public static void updateStatus(int field, int value) {
		getMainScreen().showRouteOptionsFor(field, value);
	}

	public static void refreshOverviewCommands() {
		if (mainMenu != null ) mainMenu.updateCommands();
	}



}
