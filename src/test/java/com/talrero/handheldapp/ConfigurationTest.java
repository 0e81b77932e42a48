package com.talrero.handheldapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TabHost;

import com.talrero.parafaithhlibrary.framework.EncryptedPreferencesHandler;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.stubserver.StubServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Job 1: the configuration screen and its App, POS, Game and Peripherals tabs. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {

    private StubServer server;
    private PreferencesHandler prefs;
    private Thread.UncaughtExceptionHandler crashHandler;

    @Before
    public void startServer() throws Exception {
        crashHandler = Thread.getDefaultUncaughtExceptionHandler();
        server = StandIn.start(RuntimeEnvironment.getApplication());
        prefs = new PreferencesHandler(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() {
        server.stop();
        // Foundation screens install a handler that ends the process; keep it out of later tests
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
    }

    /** Splash, launch screen, header Config, OK: the configuration screen as the program opens it. */
    static ConfigurationActivity openConfigurationFromStart() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        splash.findViewById(R.id.clientImageView).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        launch.findViewById(R.id.iconFoundationConfig).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(launch).getNextStartedActivity();
        assertEquals(ConfigurationActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(ConfigurationActivity.class, next).setup().get();
    }

    /** Starts a tab's activity from the tab's own intent, hosted by the configuration screen. */
    static <T extends Activity> T openTab(ConfigurationActivity config, String tag, Class<T> screen) {
        TabHost tabs = config.findViewById(R.id.tabhost);
        Intent content = shadowOf(shadowOf(tabs).getSpecByTag(tag)).getContentAsIntent();
        assertEquals(screen.getName(), content.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, content);
        shadowOf(controller.get()).setParent(config);
        return controller.setup().get();
    }

    /** Waits for an alert (not a progress dialog) shown after the given dialog. */
    static AlertDialog alertAfter(Dialog before) {
        StandIn.waitFor(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            return latest != before && latest instanceof AlertDialog && !(latest instanceof ProgressDialog) && latest.isShowing();
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String title(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /** The one view of the screen showing the given text (for buttons without an id). */
    static View viewWithText(Activity screen, int textId) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, screen.getString(textId), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        return found.get(0);
    }

    private static String text(Activity screen, int id) {
        return ((EditText) screen.findViewById(id)).getText().toString();
    }

    private static void type(Activity screen, int id, String value) {
        ((EditText) screen.findViewById(id)).setText(value);
    }

    private String pref(int key) throws Exception {
        return prefs.getSharedPreferenceValue(key);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void configureFromTheHeaderSavesTheAppSettingsAndLogsTheSystemUserIn() throws Exception {
        prefs.saveSharedPrefProperty(6, "Y");
        String soapAddress = pref(2);
        ConfigurationActivity config = openConfigurationFromStart();

        TabHost tabs = config.findViewById(R.id.tabhost);
        assertEquals(config.getString(R.string.ConfigurationAppCaption), shadowOf(shadowOf(tabs).getSpecByTag("Application")).getIndicatorLabel());
        assertEquals(config.getString(R.string.ConfigurationPOSCaption), shadowOf(shadowOf(tabs).getSpecByTag("POS")).getIndicatorLabel());
        assertEquals(config.getString(R.string.ConfigurationGameCaption), shadowOf(shadowOf(tabs).getSpecByTag("Game")).getIndicatorLabel());
        assertEquals(config.getString(R.string.ConfigurationPeripheralsCaption), shadowOf(shadowOf(tabs).getSpecByTag("Peripherals")).getIndicatorLabel());

        AppConfigurationActivity app = openTab(config, "Application", AppConfigurationActivity.class);
        assertEquals(soapAddress, text(app, R.id.ipAddressEntryField));
        type(app, R.id.systemUserIdEntryField, "system");
        type(app, R.id.systemUserPasswordEntryField, "system1");
        type(app, R.id.dbServerCheckEntryField, "30");
        ((Spinner) app.findViewById(R.id.functionTypeListBox)).setSelection(1);
        Dialog before = ShadowDialog.getLatestDialog();
        app.findViewById(R.id.saveAppConfigDetails).performClick();

        AlertDialog saved = alertAfter(before);
        assertEquals("App Configuration Save", title(saved));
        assertEquals(soapAddress, pref(2));
        assertEquals(StubServer.LOOPBACK, pref(191));
        assertEquals("-1", pref(188));
        assertEquals("Game", pref(100));
        assertEquals("30", pref(179));
        assertEquals("system", EncryptedPreferencesHandler.getPreferences("SystemUserId", app));
        assertEquals("system1", EncryptedPreferencesHandler.getPreferences("SystemUserPassword", app));
        String token = pref(184);
        synchronized (server.getState()) {
            assertEquals("system", server.getState().tokens.get(token));
        }

        viewWithText(app, R.string.exitButtonText).performClick();
        Intent exit = shadowOf(app).getNextStartedActivity();
        assertEquals(LaunchActivity.class.getName(), exit.getComponent().getClassName());
        assertTrue((exit.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void systemLoginRefusalsAreShownAndTheSettingsStaySaved() throws Exception {
        ConfigurationActivity config = openConfigurationFromStart();
        AppConfigurationActivity app = openTab(config, "Application", AppConfigurationActivity.class);
        type(app, R.id.systemUserIdEntryField, "system");
        type(app, R.id.systemUserPasswordEntryField, "wrong");
        type(app, R.id.refreshFrequencyEntryField, "15");
        Dialog before = ShadowDialog.getLatestDialog();
        app.findViewById(R.id.saveAppConfigDetails).performClick();

        AlertDialog refused = alertAfter(before);
        assertEquals("System Id/Password Validation", title(refused));
        assertEquals("Invalid system user id or password", message(refused));
        assertEquals("", pref(184));
        assertEquals("15", pref(189));

        // without a network no login is tried; the dialog says so
        type(app, R.id.systemUserPasswordEntryField, "system1");
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        before = ShadowDialog.getLatestDialog();
        app.findViewById(R.id.saveAppConfigDetails).performClick();
        AlertDialog offline = alertAfter(before);
        assertEquals("System Id/Password Validation", title(offline));
        assertTrue(message(offline).startsWith("Login has expired and network"));
        assertEquals("", pref(184));
    }

    @Test
    public void appTabLocksSettingsForNonManagersAndNeedsBothCredentials() throws Exception {
        prefs.saveSharedPrefProperty(6, "N");
        prefs.saveSharedPrefProperty(100, "Legacy"); // not in the list: the spinner shows its first entry
        prefs.saveSharedPrefProperty(188, "-1");
        ConfigurationActivity config = openConfigurationFromStart();
        AppConfigurationActivity app = openTab(config, "Application", AppConfigurationActivity.class);

        assertEquals("", text(app, R.id.siteIdEntryField));
        assertFalse(app.findViewById(R.id.functionTypeListBox).isEnabled());
        assertFalse(app.findViewById(R.id.kioskModeCheckbox).isEnabled());
        assertFalse(app.findViewById(R.id.saveAppConfigDetails).isEnabled());
        type(app, R.id.systemUserIdEntryField, "system");
        assertFalse(app.findViewById(R.id.saveAppConfigDetails).isEnabled());
        type(app, R.id.systemUserPasswordEntryField, "system1");
        assertTrue(app.findViewById(R.id.saveAppConfigDetails).isEnabled());

        type(app, R.id.siteIdEntryField, "1");
        Dialog before = ShadowDialog.getLatestDialog();
        app.findViewById(R.id.saveAppConfigDetails).performClick();
        assertEquals("App Configuration Save", title(alertAfter(before)));
        assertEquals("Legacy", pref(100));
        assertEquals("", pref(117));
        assertEquals("1", pref(188));

        // a manager's save writes what the spinner shows
        prefs.saveSharedPrefProperty(6, "Y");
        AppConfigurationActivity managerApp = openTab(config, "Application", AppConfigurationActivity.class);
        assertEquals("1", text(managerApp, R.id.siteIdEntryField));
        before = ShadowDialog.getLatestDialog();
        managerApp.findViewById(R.id.saveAppConfigDetails).performClick();
        alertAfter(before);
        assertEquals("POS", pref(100));
        assertEquals("N", pref(117));
    }

    @Test
    public void posTabFormatsTheLimitsAndAppliesTheUsageModeRules() throws Exception {
        prefs.saveSharedPrefProperty(6, "Y");
        prefs.saveSharedPrefProperty(23, "1500");
        prefs.saveSharedPrefProperty(108, "Customer");
        prefs.saveSharedPrefProperty(152, "{\"tableId\":4,\"tableName\":\"T4\"}");
        ConfigurationActivity config = openConfigurationFromStart();
        POSConfigurationActivity pos = openTab(config, "POS", POSConfigurationActivity.class);

        assertEquals("1,500.00", text(pos, R.id.maxLoadBonusEntryField));
        assertEquals("T4", text(pos, R.id.configuredTableEntryField));
        CheckBox singleTable = pos.findViewById(R.id.singleTableModeSelectionField);
        assertTrue(singleTable.isEnabled());
        singleTable.setChecked(true);
        type(pos, R.id.maxLoadTicketsEntryField, "2,000.50");
        Dialog before = ShadowDialog.getLatestDialog();
        pos.findViewById(R.id.savePOSConfigDetails).performClick();
        AlertDialog saved = alertAfter(before);
        assertEquals(pos.getString(R.string.PosConfigSuccessMsg), message(saved));
        assertEquals("1500.0", pref(23));
        assertEquals("2000.5", pref(24));
        assertEquals("", pref(25));
        assertEquals("true", pref(112));

        // POS user mode turns the customer options off and forgets the table
        ((Spinner) pos.findViewById(R.id.posUsageTypeListBox)).setSelection(0);
        before = ShadowDialog.getLatestDialog();
        pos.findViewById(R.id.savePOSConfigDetails).performClick();
        alertAfter(before);
        assertEquals("POS User", pref(108));
        assertEquals("false", pref(112));
        assertEquals("false", pref(111));
        assertEquals("", pref(152));

        // a limit that is not an amount stops the save before anything is written
        type(pos, R.id.maxLoadBonusEntryField, "12abc");
        type(pos, R.id.maxLoadTicketsEntryField, "99");
        before = ShadowDialog.getLatestDialog();
        pos.findViewById(R.id.savePOSConfigDetails).performClick();
        AlertDialog notANumber = alertAfter(before);
        assertEquals(pos.getString(R.string.LoadBonusNotNumericMsg), title(notANumber));
        assertTrue(message(notANumber).contains("12abc"));
        assertEquals("1500.0", pref(23));
        assertEquals("2000.5", pref(24));

        // only managers may change the POS settings
        prefs.saveSharedPrefProperty(6, "N");
        POSConfigurationActivity cashierPos = openTab(config, "POS", POSConfigurationActivity.class);
        assertFalse(cashierPos.findViewById(R.id.savePOSConfigDetails).isEnabled());
        assertFalse(cashierPos.findViewById(R.id.maxLoadBonusEntryField).isEnabled());
    }

    @Test
    public void gameTabListsTheSitesMachinesAndFetchesTheChosenMachinesPrice() throws Exception {
        prefs.saveSharedPrefProperty(6, "Y");
        prefs.saveSharedPrefProperty(12, "102");
        ConfigurationActivity config = openConfigurationFromStart();
        GameConfigurationActivity game = openTab(config, "Game", GameConfigurationActivity.class);
        Spinner machines = game.findViewById(R.id.gameMachineListBox);
        StandIn.waitFor(() -> machines.getAdapter() != null);

        assertEquals(3, machines.getAdapter().getCount());
        assertEquals("Air Hockey", machines.getAdapter().getItem(0));
        assertEquals("Car Racer", machines.getAdapter().getItem(2));
        assertEquals("Basketball", machines.getSelectedItem());
        assertTrue(machines.isEnabled());

        machines.setSelection(2);
        Dialog before = ShadowDialog.getLatestDialog();
        game.findViewById(R.id.saveGameConfigDetails).performClick();
        assertFalse(game.findViewById(R.id.exitGameConfigDetails).isEnabled());
        AlertDialog saved = alertAfter(before);
        assertEquals(game.getString(R.string.SavegamedetailsSuccessMsg), message(saved));
        assertEquals("4.00", text(game, R.id.gamePriceEntryField));
        assertEquals("3.00", text(game, R.id.vipGamePriceEntryField));
        assertEquals("13", text(game, R.id.gameIdEntryField));
        assertEquals("4", text(game, R.id.gameProfileIdEntryField));
        assertEquals("103", pref(12));
        assertEquals("4.0", pref(13));
        assertEquals("Car Racer", pref(16));
        assertTrue(game.findViewById(R.id.exitGameConfigDetails).isEnabled());

        // the same machine again: the typed prices are kept, nothing is fetched
        type(game, R.id.gamePriceEntryField, "4.50");
        before = ShadowDialog.getLatestDialog();
        game.findViewById(R.id.saveGameConfigDetails).performClick();
        assertEquals(game.getString(R.string.SavegamedetailsSuccessMsg), message(alertAfter(before)));
        assertEquals("4.5", pref(13));
    }

    @Test
    public void gameTabReportsMachineListAndPriceFailures() throws Exception {
        prefs.saveSharedPrefProperty(6, "Y");
        prefs.saveSharedPrefProperty(12, "101");
        prefs.saveSharedPrefProperty(188, "99");
        ConfigurationActivity config = openConfigurationFromStart();
        Dialog before = ShadowDialog.getLatestDialog();
        GameConfigurationActivity unknownSite = openTab(config, "Game", GameConfigurationActivity.class);
        AlertDialog listFailed = alertAfter(before);
        assertEquals(unknownSite.getString(R.string.MachineNameCaption), title(listFailed));
        assertEquals("Site 99 not found", message(listFailed));
        assertFalse(unknownSite.findViewById(R.id.gameMachineListBox).isEnabled());

        prefs.saveSharedPrefProperty(188, "1");
        GameConfigurationActivity game = openTab(config, "Game", GameConfigurationActivity.class);
        Spinner machines = game.findViewById(R.id.gameMachineListBox);
        StandIn.waitFor(() -> machines.getAdapter() != null);

        // a price that is not an amount stops the save
        type(game, R.id.gamePriceEntryField, "two");
        before = ShadowDialog.getLatestDialog();
        game.findViewById(R.id.saveGameConfigDetails).performClick();
        assertEquals(game.getString(R.string.GamePriceSetupErrorCaption), title(alertAfter(before)));
        assertEquals("101", pref(12));

        // the chosen machine is gone from the server by the time its price is fetched
        synchronized (server.getState()) {
            server.getState().gameMachines.removeIf(machine -> machine.id == 103);
        }
        type(game, R.id.gamePriceEntryField, "");
        machines.setSelection(2);
        before = ShadowDialog.getLatestDialog();
        game.findViewById(R.id.saveGameConfigDetails).performClick();
        AlertDialog fetchFailed = alertAfter(before);
        assertEquals(game.getString(R.string.GameDetailsCaption), title(fetchFailed));
        assertTrue(message(fetchFailed).endsWith("Machine 103 not found"));
        assertEquals("103", pref(12));
        assertEquals("-1", pref(13));
        assertTrue(game.findViewById(R.id.saveGameConfigDetails).isEnabled());
    }

    /** Scan as the user does; the test plays the radio and reports the given device found. */
    private static void scanAndFind(PeripheralConfigurationActivity screen, BluetoothDevice device) {
        viewWithText(screen, R.string.scanButtonText).performClick();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        AlertDialog scanning = (AlertDialog) ShadowDialog.getLatestDialog();
        screen.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle();
        scanning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
    }

    private static void bondStateChanged(Activity screen, BluetoothDevice device, int state) {
        screen.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
        idle();
    }

    @Test
    public void peripheralsTabScansAndPairsABluetoothPrinter() throws Exception {
        ConfigurationActivity config = openConfigurationFromStart();
        PeripheralConfigurationActivity peripherals = openTab(config, "Peripherals", PeripheralConfigurationActivity.class);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        BluetoothDevice printer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(printer).setName("ZQ520");
        shadowOf(printer).setCreatedBond(true);

        ((Spinner) peripherals.findViewById(R.id.deviceTypesList)).setSelection(1);
        scanAndFind(peripherals, printer);
        Spinner devices = peripherals.findViewById(R.id.bluetoothDevicesList);
        assertEquals(2, devices.getAdapter().getCount());
        assertEquals("ZQ520 - 00:11:22:33:44:55", devices.getAdapter().getItem(1));
        devices.setSelection(1);
        idle();
        viewWithText(peripherals, R.string.pairButtonText).performClick();
        assertEquals(BluetoothDevice.BOND_BONDED, printer.getBondState());

        Dialog before = ShadowDialog.getLatestDialog();
        bondStateChanged(peripherals, printer, BluetoothDevice.BOND_BONDED);
        assertEquals(peripherals.getString(R.string.devicePairingSuccessCaption), title(alertAfter(before)));
        assertEquals("00:11:22:33:44:55", pref(60));
        assertEquals("ZQ520", pref(69));
        assertEquals("ZQ520 - 00:11:22:33:44:55", text(peripherals, R.id.labelConfiguredPrinterValue));
    }

    @Test
    public void peripheralsTabNeedsATypeRepairsABondedReaderAndClearsWithNone() throws Exception {
        ConfigurationActivity config = openConfigurationFromStart();
        PeripheralConfigurationActivity peripherals = openTab(config, "Peripherals", PeripheralConfigurationActivity.class);

        Dialog before = ShadowDialog.getLatestDialog();
        viewWithText(peripherals, R.string.scanButtonText).performClick();
        assertEquals(peripherals.getString(R.string.selectDeviceType), message(alertAfter(before)));
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());

        // a scan that finds nothing says so when it times out
        ((Spinner) peripherals.findViewById(R.id.deviceTypesList)).setSelection(2);
        viewWithText(peripherals, R.string.scanButtonText).performClick();
        before = ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(peripherals.getString(R.string.printerScanNoDevicesFoundMsg), message(alertAfter(before)));

        // a reader that is already bonded is unbonded and bonded again
        BluetoothDevice reader = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:AA:BB:CC:DD:EE");
        shadowOf(reader).setName("ISMP4");
        shadowOf(reader).setCreatedBond(true);
        shadowOf(reader).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(reader));
        scanAndFind(peripherals, reader);
        ((Spinner) peripherals.findViewById(R.id.bluetoothDevicesList)).setSelection(1);
        idle();
        viewWithText(peripherals, R.string.pairButtonText).performClick();
        assertEquals(BluetoothDevice.BOND_NONE, reader.getBondState());
        shadowOf(reader).setCreatedBond(true);
        bondStateChanged(peripherals, reader, BluetoothDevice.BOND_NONE);
        assertEquals(BluetoothDevice.BOND_BONDED, reader.getBondState());
        bondStateChanged(peripherals, reader, BluetoothDevice.BOND_BONDED);
        assertEquals("00:AA:BB:CC:DD:EE", pref(143));
        assertEquals("ISMP4", pref(144));

        // reopened, the tab shows the stored reader; pairing NONE clears it
        PeripheralConfigurationActivity reopened = openTab(config, "Peripherals", PeripheralConfigurationActivity.class);
        assertEquals("ISMP4 - 00:AA:BB:CC:DD:EE", text(reopened, R.id.labelConfiguredCCReaderValue));
        ((Spinner) reopened.findViewById(R.id.deviceTypesList)).setSelection(2);
        idle();
        viewWithText(reopened, R.string.pairButtonText).performClick();
        assertEquals("", pref(143));
        assertEquals("", pref(144));
        assertEquals("", text(reopened, R.id.labelConfiguredCCReaderValue));
    }
}
