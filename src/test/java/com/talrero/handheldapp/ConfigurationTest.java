/*
 * Drives the configuration screen the way a user reaches it (splash, launch screen, header Config
 * button, OK) and then starts each tab's activity by hand from the intent its TabHost spec
 * carries, parented to the configuration screen. Each test seeds numbered preference keys, edits
 * fields, presses a save button, and checks the dialog shown and what was written to preferences,
 * the encrypted store or the stub server. After a key is changed, a test opens the tab again to
 * see the effect. The Peripherals tests play the Bluetooth radio's part themselves by sending
 * found-device and bond-state broadcasts to the screen.
 */
package com.talrero.handheldapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TabHost;

import com.talrero.parafaithhlibrary.framework.EncryptedPreferencesHandler;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Job 1: the configuration screen and its App, POS, Game and Peripherals tabs. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest extends StandInTestBase {

    /** Splash, launch screen, header Config, OK: the configuration screen as the program opens it. */
    static ConfigurationActivity openConfigurationFromStart() {
        // The Config header button shows a confirmation, and its positive button starts the
        // configuration screen.
        LaunchActivity launch = openLaunchFromSplash();
        pressHeaderButton(launch, R.id.iconFoundationConfig, DialogInterface.BUTTON_POSITIVE);
        // Under Robolectric the launch screen only records the intent it started, so the
        // configuration activity is built from that intent here.
        Intent next = shadowOf(launch).getNextStartedActivity();
        assertEquals(ConfigurationActivity.class.getName(), next.getComponent().getClassName());
        // setup() carries the activity through create, start and resume to visible, so its TabHost
        // and tab specs exist when this returns.
        return Robolectric.buildActivity(ConfigurationActivity.class, next).setup().get();
    }

    /** Starts a tab's activity from the tab's own intent, hosted by the configuration screen. */
    static <T extends Activity> T openTab(ConfigurationActivity config, String tag, Class<T> screen) {
        TabHost tabs = config.findViewById(R.id.tabhost);
        // Using the spec's own content intent starts the tab's activity with exactly the component
        // and extras the configuration screen put there.
        Intent content = shadowOf(shadowOf(tabs).getSpecByTag(tag)).getContentAsIntent();
        assertEquals(screen.getName(), content.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, content);
        // Setting the parent before setup lets tab code that calls getParent() reach the
        // configuration screen, as it would inside the TabHost.
        shadowOf(controller.get()).setParent(config);
        return controller.setup().get();
    }

    @Test
    public void configureFromTheHeaderSavesTheAppSettingsAndLogsTheSystemUserIn() throws Exception {
        // Key 6 is Y here. Later tests set it to N, which disables saving and several fields.
        prefs.saveSharedPrefProperty(6, "Y");
        // The SOAP address already stored under key 2 must appear unchanged in the IP field.
        String soapAddress = pref(2);
        ConfigurationActivity config = openConfigurationFromStart();

        TabHost tabs = config.findViewById(R.id.tabhost);
        // Each tag is matched to its caption; openTab relies on these same tags.
        assertEquals(config.getString(R.string.ConfigurationAppCaption), shadowOf(shadowOf(tabs).getSpecByTag("Application")).getIndicatorLabel());
        assertEquals(config.getString(R.string.ConfigurationPOSCaption), shadowOf(shadowOf(tabs).getSpecByTag("POS")).getIndicatorLabel());
        assertEquals(config.getString(R.string.ConfigurationGameCaption), shadowOf(shadowOf(tabs).getSpecByTag("Game")).getIndicatorLabel());
        assertEquals(config.getString(R.string.ConfigurationPeripheralsCaption), shadowOf(shadowOf(tabs).getSpecByTag("Peripherals")).getIndicatorLabel());

        AppConfigurationActivity app = openTab(config, "Application", AppConfigurationActivity.class);
        assertEquals(soapAddress, text(app, R.id.ipAddressEntryField));
        set(app, R.id.systemUserIdEntryField, "system");
        set(app, R.id.systemUserPasswordEntryField, "system1");
        set(app, R.id.dbServerCheckEntryField, "30");
        ((Spinner) app.findViewById(R.id.functionTypeListBox)).setSelection(1);
        AlertDialog saved = clickForAlert(app.findViewById(R.id.saveAppConfigDetails));
        assertEquals("App Configuration Save", title(saved));
        // The site id field was left alone, and -1 is written for it under key 188.
        assertEquals("-1", pref(188));
        assertEquals("Game", pref(100));
        assertEquals("30", pref(179));
        // The credentials go to the encrypted store rather than to plain preferences.
        assertEquals("system", EncryptedPreferencesHandler.getPreferences("SystemUserId", app));
        assertEquals("system1", EncryptedPreferencesHandler.getPreferences("SystemUserPassword", app));
        // Key 184 holds the token from the login; the server's token map ties it back to the
        // system user.
        String token = pref(184);
        synchronized (server.getState()) {
            assertEquals("system", server.getState().tokens.get(token));
        }

        // Exit restarts the launch screen with CLEAR_TOP, so the configuration screens above it
        // leave the back stack.
        viewWithText(app, R.string.exitButtonText).performClick();
        Intent exit = shadowOf(app).getNextStartedActivity();
        assertEquals(LaunchActivity.class.getName(), exit.getComponent().getClassName());
        assertTrue((exit.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void systemLoginRefusalsAreShownAndTheSettingsStaySaved() throws Exception {
        ConfigurationActivity config = openConfigurationFromStart();
        AppConfigurationActivity app = openTab(config, "Application", AppConfigurationActivity.class);
        set(app, R.id.systemUserIdEntryField, "system");
        set(app, R.id.systemUserPasswordEntryField, "wrong");
        set(app, R.id.refreshFrequencyEntryField, "15");
        // A wrong password brings the validation alert and stores no token. The refresh frequency
        // typed before the save is still written under 189, so settings are kept even when the
        // login fails.
        AlertDialog refused = clickForAlert(app.findViewById(R.id.saveAppConfigDetails));
        assertEquals("System Id/Password Validation", title(refused));
        assertEquals("Invalid system user id or password", message(refused));
        assertEquals("", pref(184));
        assertEquals("15", pref(189));

        // without a network no login is tried; the dialog says so
        set(app, R.id.systemUserPasswordEntryField, "system1");
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the screen does not try the login and reports the expired-login
        // message instead.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        AlertDialog offline = clickForAlert(app.findViewById(R.id.saveAppConfigDetails));
        assertEquals("System Id/Password Validation", title(offline));
        assertTrue(message(offline).startsWith("Login has expired and network"));
        // Still no token, even though the password is now correct.
        assertEquals("", pref(184));
    }

    @Test
    public void appTabLocksSettingsForNonManagersAndNeedsBothCredentials() throws Exception {
        prefs.saveSharedPrefProperty(6, "N");
        prefs.saveSharedPrefProperty(100, "Legacy"); // not in the list: the spinner shows its first entry
        prefs.saveSharedPrefProperty(188, "-1");
        ConfigurationActivity config = openConfigurationFromStart();
        AppConfigurationActivity app = openTab(config, "Application", AppConfigurationActivity.class);

        // A stored site id of -1 is shown as an empty field.
        assertEquals("", text(app, R.id.siteIdEntryField));
        assertFalse(app.findViewById(R.id.functionTypeListBox).isEnabled());
        assertFalse(app.findViewById(R.id.kioskModeCheckbox).isEnabled());
        // With key 6 set to N, the function type, kiosk mode and save controls start disabled.
        // Save turns on only once both the user id and the password fields hold text, as the next
        // two checks show.
        assertFalse(app.findViewById(R.id.saveAppConfigDetails).isEnabled());
        set(app, R.id.systemUserIdEntryField, "system");
        assertFalse(app.findViewById(R.id.saveAppConfigDetails).isEnabled());
        set(app, R.id.systemUserPasswordEntryField, "system1");
        assertTrue(app.findViewById(R.id.saveAppConfigDetails).isEnabled());

        set(app, R.id.siteIdEntryField, "1");
        assertEquals("App Configuration Save", title(clickForAlert(app.findViewById(R.id.saveAppConfigDetails))));
        // The non-manager save keeps Legacy under 100 instead of the spinner's shown entry, and
        // leaves key 117 empty.
        assertEquals("Legacy", pref(100));
        assertEquals("", pref(117));
        assertEquals("1", pref(188));

        // a manager's save writes what the spinner shows
        prefs.saveSharedPrefProperty(6, "Y");
        AppConfigurationActivity managerApp = openTab(config, "Application", AppConfigurationActivity.class);
        assertEquals("1", text(managerApp, R.id.siteIdEntryField));
        clickForAlert(managerApp.findViewById(R.id.saveAppConfigDetails));
        // The manager's save replaces Legacy with POS, the entry the spinner was showing, and
        // writes N under 117.
        assertEquals("POS", pref(100));
        assertEquals("N", pref(117));
    }

    @Test
    public void posTabFormatsTheLimitsAndAppliesTheUsageModeRules() throws Exception {
        prefs.saveSharedPrefProperty(6, "Y");
        // Stored as a plain number, it is shown with grouping and two decimals: 1500 becomes
        // 1,500.00.
        prefs.saveSharedPrefProperty(23, "1500");
        prefs.saveSharedPrefProperty(108, "Customer");
        // The configured table is kept as JSON; only its tableName is displayed.
        prefs.saveSharedPrefProperty(152, "{\"tableId\":4,\"tableName\":\"T4\"}");
        ConfigurationActivity config = openConfigurationFromStart();
        POSConfigurationActivity pos = openTab(config, "POS", POSConfigurationActivity.class);

        assertEquals("1,500.00", text(pos, R.id.maxLoadBonusEntryField));
        assertEquals("T4", text(pos, R.id.configuredTableEntryField));
        CheckBox singleTable = pos.findViewById(R.id.singleTableModeSelectionField);
        // With usage mode Customer under key 108, single-table mode can be ticked.
        assertTrue(singleTable.isEnabled());
        singleTable.setChecked(true);
        set(pos, R.id.maxLoadTicketsEntryField, "2,000.50");
        AlertDialog saved = clickForAlert(pos.findViewById(R.id.savePOSConfigDetails));
        assertEquals(pos.getString(R.string.PosConfigSuccessMsg), message(saved));
        // Amounts are written in Java double form, so 1,500.00 becomes 1500.0. Key 25's field was
        // empty and stays empty, and the ticked single-table box is saved as true under 112.
        assertEquals("1500.0", pref(23));
        assertEquals("2000.5", pref(24));
        assertEquals("", pref(25));
        assertEquals("true", pref(112));

        // POS user mode turns the customer options off and forgets the table
        ((Spinner) pos.findViewById(R.id.posUsageTypeListBox)).setSelection(0);
        clickForAlert(pos.findViewById(R.id.savePOSConfigDetails));
        assertEquals("POS User", pref(108));
        assertEquals("false", pref(112));
        assertEquals("false", pref(111));
        // Saving in POS User mode writes false under both 111 and 112 and clears the JSON table
        // under 152.
        assertEquals("", pref(152));

        // a limit that is not an amount stops the save before anything is written
        set(pos, R.id.maxLoadBonusEntryField, "12abc");
        set(pos, R.id.maxLoadTicketsEntryField, "99");
        // 12abc is refused, and the bad text is quoted in the message. Neither 23 nor 24 changes,
        // not even to the valid 99, so validation runs before any key is written.
        AlertDialog notANumber = clickForAlert(pos.findViewById(R.id.savePOSConfigDetails));
        assertEquals(pos.getString(R.string.LoadBonusNotNumericMsg), title(notANumber));
        assertTrue(message(notANumber).contains("12abc"));
        assertEquals("1500.0", pref(23));
        assertEquals("2000.5", pref(24));

        // only managers may change the POS settings
        prefs.saveSharedPrefProperty(6, "N");
        POSConfigurationActivity cashierPos = openTab(config, "POS", POSConfigurationActivity.class);
        // With key 6 set to N, the tab opens with save and the limit fields disabled.
        assertFalse(cashierPos.findViewById(R.id.savePOSConfigDetails).isEnabled());
        assertFalse(cashierPos.findViewById(R.id.maxLoadBonusEntryField).isEnabled());
    }

    @Test
    public void gameTabListsTheSitesMachinesAndFetchesTheChosenMachinesPrice() throws Exception {
        prefs.saveSharedPrefProperty(6, "Y");
        // Key 12 holds the configured machine id; 102 makes Basketball the preselected entry.
        prefs.saveSharedPrefProperty(12, "102");
        ConfigurationActivity config = openConfigurationFromStart();
        GameConfigurationActivity game = openTab(config, "Game", GameConfigurationActivity.class);
        Spinner machines = game.findViewById(R.id.gameMachineListBox);
        // The machine list comes from the server asynchronously, and the adapter stays null until
        // it arrives.
        StandIn.waitFor(() -> machines.getAdapter() != null);

        // Three machines, in adapter order: Air Hockey first, Car Racer last.
        assertEquals(3, machines.getAdapter().getCount());
        assertEquals("Air Hockey", machines.getAdapter().getItem(0));
        assertEquals("Car Racer", machines.getAdapter().getItem(2));
        assertEquals("Basketball", machines.getSelectedItem());
        assertTrue(machines.isEnabled());

        // Choosing a different machine makes the save fetch that machine's prices before storing
        // anything.
        machines.setSelection(2);
        Dialog before = ShadowDialog.getLatestDialog();
        game.findViewById(R.id.saveGameConfigDetails).performClick();
        // Exit is disabled while the fetch runs and is enabled again after the success alert.
        assertFalse(game.findViewById(R.id.exitGameConfigDetails).isEnabled());
        // The dialog noted before the click is passed along so the new alert is not confused with
        // it.
        AlertDialog saved = alertAfter(before);
        assertEquals(game.getString(R.string.SavegamedetailsSuccessMsg), message(saved));
        // The fetched prices fill the fields with two decimals, next to the machine's game and
        // profile ids. Key 12 moves to 103, 13 becomes 4.0 and 16 the machine name.
        assertEquals("4.00", text(game, R.id.gamePriceEntryField));
        assertEquals("3.00", text(game, R.id.vipGamePriceEntryField));
        assertEquals("13", text(game, R.id.gameIdEntryField));
        assertEquals("4", text(game, R.id.gameProfileIdEntryField));
        assertEquals("103", pref(12));
        assertEquals("4.0", pref(13));
        assertEquals("Car Racer", pref(16));
        assertTrue(game.findViewById(R.id.exitGameConfigDetails).isEnabled());

        // the same machine again: the typed prices are kept, nothing is fetched
        set(game, R.id.gamePriceEntryField, "4.50");
        // The selection is unchanged, so no fetch overwrites the typed 4.50, which is saved as
        // 4.5.
        assertEquals(game.getString(R.string.SavegamedetailsSuccessMsg), message(clickForAlert(game.findViewById(R.id.saveGameConfigDetails))));
        assertEquals("4.5", pref(13));
    }

    @Test
    public void gameTabReportsMachineListAndPriceFailures() throws Exception {
        prefs.saveSharedPrefProperty(6, "Y");
        prefs.saveSharedPrefProperty(12, "101");
        // Site 99 is unknown to the stub server, so the machine-list request fails as the tab
        // opens.
        prefs.saveSharedPrefProperty(188, "99");
        ConfigurationActivity config = openConfigurationFromStart();
        // Noted before openTab, because the failure alert appears while the tab is being set up.
        Dialog before = ShadowDialog.getLatestDialog();
        GameConfigurationActivity unknownSite = openTab(config, "Game", GameConfigurationActivity.class);
        AlertDialog listFailed = alertAfter(before);
        assertEquals(unknownSite.getString(R.string.MachineNameCaption), title(listFailed));
        assertEquals("Site 99 not found", message(listFailed));
        // Without a list, the machine spinner stays disabled.
        assertFalse(unknownSite.findViewById(R.id.gameMachineListBox).isEnabled());

        prefs.saveSharedPrefProperty(188, "1");
        GameConfigurationActivity game = openTab(config, "Game", GameConfigurationActivity.class);
        Spinner machines = game.findViewById(R.id.gameMachineListBox);
        StandIn.waitFor(() -> machines.getAdapter() != null);

        // a price that is not an amount stops the save
        set(game, R.id.gamePriceEntryField, "two");
        // A non-numeric price stops the save under the price error caption, and key 12 keeps 101.
        assertEquals(game.getString(R.string.GamePriceSetupErrorCaption), title(clickForAlert(game.findViewById(R.id.saveGameConfigDetails))));
        assertEquals("101", pref(12));

        // the chosen machine is gone from the server by the time its price is fetched
        synchronized (server.getState()) {
            // Machine 103 stays in the list already loaded but is gone on the server, so the price
            // fetch that follows fails.
            server.getState().gameMachines.removeIf(machine -> machine.id == 103);
        }
        set(game, R.id.gamePriceEntryField, "");
        machines.setSelection(2);
        AlertDialog fetchFailed = clickForAlert(game.findViewById(R.id.saveGameConfigDetails));
        assertEquals(game.getString(R.string.GameDetailsCaption), title(fetchFailed));
        assertTrue(message(fetchFailed).endsWith("Machine 103 not found"));
        // The new machine id is stored even though its price fetch failed. Key 13 gets -1, and
        // save stays enabled for another try.
        assertEquals("103", pref(12));
        assertEquals("-1", pref(13));
        assertTrue(game.findViewById(R.id.saveGameConfigDetails).isEnabled());
    }

    /** Scan as the user does; the test plays the radio and reports the given device found. */
    private static void scanAndFind(PeripheralConfigurationActivity screen, BluetoothDevice device) {
        // The scan button starts discovery on the default adapter and shows a scanning dialog.
        viewWithText(screen, R.string.scanButtonText).performClick();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        AlertDialog scanning = (AlertDialog) ShadowDialog.getLatestDialog();
        // An ACTION_FOUND broadcast carrying the device plays the radio's part; idle delivers it
        // to the screen's receiver.
        screen.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle();
        // The scanning dialog's negative button ends the scan, so discovery must be off
        // afterwards.
        scanning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
    }

    private static void bondStateChanged(Activity screen, BluetoothDevice device, int state) {
        // Sends the bond-state broadcast the system would send after a bond changes; idle lets the
        // receiver run.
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
        // With createBond set to succeed, pressing Pair leaves the device BONDED, as checked
        // below.
        shadowOf(printer).setCreatedBond(true);

        ((Spinner) peripherals.findViewById(R.id.deviceTypesList)).setSelection(1);
        // Type index 1 fills the printer slot, whose result is shown in the printer label.
        scanAndFind(peripherals, printer);
        Spinner devices = peripherals.findViewById(R.id.bluetoothDevicesList);
        // A first entry comes before the found device, which is listed as name, dash, address.
        assertEquals(2, devices.getAdapter().getCount());
        assertEquals("ZQ520 - 00:11:22:33:44:55", devices.getAdapter().getItem(1));
        devices.setSelection(1);
        idle();
        viewWithText(peripherals, R.string.pairButtonText).performClick();
        assertEquals(BluetoothDevice.BOND_BONDED, printer.getBondState());

        Dialog before = ShadowDialog.getLatestDialog();
        // The BONDED broadcast is what brings the success alert and stores the address under 60
        // and the name under 69.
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

        // Scanning with no device type chosen shows selectDeviceType and never starts discovery.
        assertEquals(peripherals.getString(R.string.selectDeviceType), message(clickForAlert(viewWithText(peripherals, R.string.scanButtonText))));
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());

        // a scan that finds nothing says so when it times out
        ((Spinner) peripherals.findViewById(R.id.deviceTypesList)).setSelection(2);
        viewWithText(peripherals, R.string.scanButtonText).performClick();
        Dialog scanning = ShadowDialog.getLatestDialog();
        // Idling the main looper for 15 seconds runs the scan's timeout; with no device found, the
        // no-devices message follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(peripherals.getString(R.string.printerScanNoDevicesFoundMsg), message(alertAfter(scanning)));

        // a reader that is already bonded is unbonded and bonded again
        BluetoothDevice reader = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:AA:BB:CC:DD:EE");
        shadowOf(reader).setName("ISMP4");
        shadowOf(reader).setCreatedBond(true);
        shadowOf(reader).setBondState(BluetoothDevice.BOND_BONDED);
        // The reader is both bonded and listed among the adapter's bonded devices, so Pair first
        // removes the bond.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(reader));
        scanAndFind(peripherals, reader);
        ((Spinner) peripherals.findViewById(R.id.bluetoothDevicesList)).setSelection(1);
        idle();
        viewWithText(peripherals, R.string.pairButtonText).performClick();
        assertEquals(BluetoothDevice.BOND_NONE, reader.getBondState());
        shadowOf(reader).setCreatedBond(true);
        // The NONE broadcast after the unbond makes the screen bond again, which succeeds because
        // createBond was set to succeed.
        bondStateChanged(peripherals, reader, BluetoothDevice.BOND_NONE);
        assertEquals(BluetoothDevice.BOND_BONDED, reader.getBondState());
        // Only after BONDED are the reader's address and name stored under 143 and 144.
        bondStateChanged(peripherals, reader, BluetoothDevice.BOND_BONDED);
        assertEquals("00:AA:BB:CC:DD:EE", pref(143));
        assertEquals("ISMP4", pref(144));

        // reopened, the tab shows the stored reader; pairing NONE clears it
        PeripheralConfigurationActivity reopened = openTab(config, "Peripherals", PeripheralConfigurationActivity.class);
        // A newly opened tab reads keys 143 and 144 back into the reader label.
        assertEquals("ISMP4 - 00:AA:BB:CC:DD:EE", text(reopened, R.id.labelConfiguredCCReaderValue));
        ((Spinner) reopened.findViewById(R.id.deviceTypesList)).setSelection(2);
        idle();
        // With type index 2 and the device list left on its first entry, Pair clears both keys and
        // the label.
        viewWithText(reopened, R.string.pairButtonText).performClick();
        assertEquals("", pref(143));
        assertEquals("", pref(144));
        assertEquals("", text(reopened, R.id.labelConfiguredCCReaderValue));
    }
}
