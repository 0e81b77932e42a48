package com.talrero.handheldapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.talrero.parafaithhlibrary.card.Card;
import com.talrero.parafaithhlibrary.card.HFI2CCardReaderWriter;
import com.talrero.parafaithhlibrary.card.ReadOnlyCard;
import com.talrero.parafaithhlibrary.card.ReadWriteCard;
import com.talrero.parafaithhlibrary.card.gameplay.GamePlayList;
import com.talrero.parafaithhlibrary.card.loadvalue.LoadBonusDataSource;
import com.talrero.parafaithhlibrary.card.purchase.PurchaseList;
import com.talrero.parafaithhlibrary.facility.FacilityMapDTO;
import com.talrero.parafaithhlibrary.framework.DataManager;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.ServerCallHandler;
import com.talrero.parafaithhlibrary.lookups.LookupValuesDTO;
import com.talrero.parafaithhlibrary.user.User;
import com.talrero.parafaithhlibrary.weeklycollection.WeeklyCollectionPOSReportDTO;
import com.talrero.stubserver.GameCalls;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.serialization.SoapObject;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The card classes of the library against the stand-in server (and the I2C reader/writer's
 * stand-in), called as the card screens call them.
 */
@RunWith(RobolectricTestRunner.class)
public class CardLibraryTest extends StandInTestBase {

    private Server server() throws Exception {
        return new Server(RuntimeEnvironment.getApplication());
    }

    private GameCalls.Card stateCard(String cardNumber) {
        synchronized (server.getState()) {
            return server.getState().game.findCard(cardNumber);
        }
    }

    @Test
    public void aCardKeptOnTheServerShowsItsDetailsAndLoadsValue() throws Exception {
        ReadOnlyCard card = new ReadOnlyCard(server(), "manager", "1A2B3C4D");
        assertEquals("1", card.getCardId());
        assertEquals("Normal", card.getStatus());
        assertEquals(1, card.getCustomerId());
        assertEquals("John Smith", card.getCustomerName());
        assertEquals("Silver", card.getMembership());
        assertEquals("2023-11-04T14:20:00", card.getIssueDate());
        assertEquals("5.00", card.getDeposit());
        assertEquals("120.00", card.getTickets());
        assertEquals("42.50", card.getCreditsPlayed());
        assertTrue(card.hasFingerPrint());
        assertFalse(card.isTechCard());
        assertEquals("0", card.getCardTime());

        card.loadValue(RuntimeEnvironment.getApplication(), server(), "manager", "02:00:00:00:00:00", "BONUS", "2.5");
        assertEquals("4.50", card.getBonus());
        assertEquals(4.5, stateCard("1A2B3C4D").bonus, 0.001);
        card.loadValue(RuntimeEnvironment.getApplication(), server(), "manager", "02:00:00:00:00:00", "LOYALTY", "10.0");
        assertEquals("45.00", new ReadOnlyCard(server(), "manager", "1A2B3C4D").getLoyaltyPoints());
        try {
            card.loadValue(RuntimeEnvironment.getApplication(), server(), "manager", "02:00:00:00:00:00", "GAMES", "1");
            fail("an unknown load type is refused");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Unknown load type"));
        }
    }

    @Test
    public void aCardIsRefundedWholeOrByTheGamesOfATransaction() throws Exception {
        ReadOnlyCard card = new ReadOnlyCard(server(), "manager", "1A2B3C4D");
        card.getRefundDetails(server(), "manager", "1A2B3C4D", "02:00:00:00:00:00");
        card.getRefundGamesDetails(server(), "manager", "1A2B3C4D", "02:00:00:00:00:00");
        assertEquals(5.0, card.getRefundableDeposit(), 0.001);
        assertEquals(10.0, card.getRefundableCredits(), 0.001);
        assertEquals(0.5, card.getRefundableCreditPlus(), 0.001);
        assertEquals(15.5, card.getTotalRefund(), 0.001);
        assertTrue(card.isPartialRefundAllowed());
        assertTrue(card.gamesToRefundExists());
        List<ReadOnlyCard.CardGames> games = card.cardGamesToRefund();
        assertEquals(2, games.size());
        assertEquals(5001, games.get(0).getCardGamesId());
        assertEquals(1001, games.get(0).getTransactionId());
        assertEquals("Air Hockey Game", games.get(0).getGameProfileName());
        assertEquals("Air Hockey", games.get(0).getGameName());
        assertEquals(1, games.get(0).getGamesBalance());

        String games1001 = card.refundCardGames(server(), "1A2B3C4D", "manager", "02:00:00:00:00:00", 12.5, 1001, "");
        assertTrue(games1001, games1001.contains("SUCCESS"));
        for (GameCalls.CardGame game : stateCard("1A2B3C4D").games)
            assertEquals(0, game.remaining);

        try {
            card.refundCard(server(), "1A2B3C4D", "manager", "02:00:00:00:00:00", 3, 0, 0, "");
            fail("a part of the deposit is refused");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("whole"));
        }
        String refund = card.refundCard(server(), "1A2B3C4D", "manager", "02:00:00:00:00:00", 0, 4, 0.5, "partly");
        assertTrue(refund, refund.contains("SUCCESS"));
        assertEquals(6.0, stateCard("1A2B3C4D").credits, 0.001);
        assertEquals(0.0, stateCard("1A2B3C4D").creditPlus, 0.001);
        refund = card.refundCard(server(), "1A2B3C4D", "manager", "02:00:00:00:00:00", 5, 6, 0, "returned");
        assertTrue(refund, refund.contains("SUCCESS"));
        assertEquals("Refunded", new ReadOnlyCard(server(), "manager", "1A2B3C4D").getStatus());
        try {
            card.getRefundDetails(server(), "manager", "1A2B3C4D", "02:00:00:00:00:00");
            fail("a returned card is not refunded again");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("not found"));
        }
    }

    @Test
    public void purchasesAndGamePlaysOfACard() throws Exception {
        PurchaseList purchases = new PurchaseList();
        purchases.FetchPurchaseList(server(), "1A2B3C4D", "manager");
        assertEquals(3, purchases.size());
        assertEquals("Credits 10", purchases.getPurchase(2).getProductName());
        assertEquals("10.00", purchases.getPurchase(2).getAmount());
        assertEquals("2.00", purchases.getPurchase(2).getBonus());
        try {
            new PurchaseList().FetchPurchaseList(server(), "99999999", "manager");
            fail("a card without purchases says so");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("No purchases"));
        }

        GamePlayList plays = new GamePlayList();
        plays.FetchGamePlayList(server(), "1A2B3C4D", "manager");
        assertEquals(2, plays.size());
        assertEquals("Basketball", plays.getGamePlay(1).getGameName());
        assertEquals("35.00", plays.getGamePlay(1).getTickets());
    }

    @Test
    public void creditsMoveBetweenCardsAndFingerprintsAreDeactivated() throws Exception {
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("sourceCardId", "1"));
        params.add(new BasicNameValuePair("destinationCardId", "2"));
        params.add(new BasicNameValuePair("credits", "3.5"));
        params.add(new BasicNameValuePair("bonus", "0.0"));
        params.add(new BasicNameValuePair("courtesy", "0.0"));
        params.add(new BasicNameValuePair("tickets", "0.0"));
        params.add(new BasicNameValuePair("remarks", ""));
        params.add(new BasicNameValuePair("message", ""));
        SoapObject reply = ServerCallHandler.performServerWSCall(server(), "TransferBalanceToCard", "http://service.example/TransferBalanceToCard", params);
        assertEquals("SUCCESS", ((SoapObject) reply.getProperty(0)).getProperty(0).toString());
        assertEquals(6.5, stateCard("1A2B3C4D").credits, 0.001);
        assertEquals(4.5, stateCard("5E6F7A8B").credits, 0.001);
        params.set(2, new BasicNameValuePair("credits", "100"));
        reply = ServerCallHandler.performServerWSCall(server(), "TransferBalanceToCard", "http://service.example/TransferBalanceToCard", params);
        assertTrue(((SoapObject) reply.getProperty(0)).getProperty(0).toString().contains("holds only"));

        params = new ArrayList<>();
        params.add(new BasicNameValuePair("cardId", "1"));
        params.add(new BasicNameValuePair("userId", "manager"));
        reply = ServerCallHandler.performServerWSCall(server(), "DeactivateFingerprint", "http://vendor.example/DeactivateFingerprint", params);
        assertEquals("true", reply.getPrimitivePropertyAsString("DeactivateFingerprintResult"));
        assertFalse(new ReadOnlyCard(server(), "manager", "1A2B3C4D").hasFingerPrint());
    }

    @Test
    public void todaysCollectionOfThePosMachine() throws Exception {
        synchronized (server.getState()) {
            GameCalls.Transaction trx = new GameCalls.Transaction();
            trx.id = 1100;
            trx.date = java.time.LocalDate.now() + "T09:00:00";
            trx.netAmount = 25.75;
            server.getState().game.transactions.add(trx);
        }
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("siteId", "-1"));
        params.add(new BasicNameValuePair("posMachine", server.getState().posMachines.get(0).name));
        SoapObject reply = ServerCallHandler.performServerWSCall(server(), "GetWeeklyCollectionPOS", "http://vendor.example/GetWeeklyCollectionPOS", params);
        assertEquals(25, new WeeklyCollectionPOSReportDTO((SoapObject) reply.getProperty(0)).getCollectionToday());
    }

    @Test
    public void aCardWriterKeepsTheBalancesOnTheCardAndSendsTheLoadsLater() throws Exception {
        File devices = Files.createTempDirectory("i2c").toFile();
        System.setProperty("stub.devices", devices.getPath());
        try {
            // the chip's answers: the card's memory (customer code 7, credits 12.00, bonus 1.00,
            // 2 games), then the status of the write
            ByteBuffer memory = ByteBuffer.allocate(32).putInt(7).putInt(1200).putInt(100).putInt(0).putInt(0).putInt(0).putInt(0).putInt(2);
            try (FileOutputStream chip = new FileOutputStream(new File(devices, "i2c-1"))) {
                chip.write(32);
                chip.write(memory.array());
                chip.write(0);
            }
            HFI2CCardReaderWriter writer = new HFI2CCardReaderWriter();
            ReadWriteCard card = new ReadWriteCard(RuntimeEnvironment.getApplication(), writer, "1A2B3C4D", 7);
            assertEquals("Normal", card.getStatus());
            assertEquals("12.00", card.getCredits());
            assertEquals("2", card.getGames());
            card.loadValue(RuntimeEnvironment.getApplication(), server(), "manager", "02:00:00:00:00:00", "BONUS", "5.0");
            assertEquals("6.00", card.getBonus());

            byte[] sent = Files.readAllBytes(new File(devices, "i2c-1.out").toPath());
            ByteBuffer written = ByteBuffer.allocate(32).putInt(7).putInt(1200).putInt(600).putInt(0).putInt(0).putInt(0).putInt(0).putInt(2);
            ByteBuffer expected = ByteBuffer.allocate(35).put((byte) 0x30).put((byte) 0xA0).put((byte) 32).put(written.array());
            assertArrayEquals(expected.array(), sent);

            LoadBonusDataSource queue = new LoadBonusDataSource(RuntimeEnvironment.getApplication());
            queue.open();
            assertEquals(1, queue.TotalLoadBonusToTransmit());
            queue.close();
            ReadWriteCard sender = new ReadWriteCard(RuntimeEnvironment.getApplication());
            long id = sender.retrieveLoadBonus(RuntimeEnvironment.getApplication(), -1);
            sender.transmitLoadBonus(RuntimeEnvironment.getApplication(), server(), "02:00:00:00:00:00", 1);
            assertEquals(7.0, stateCard("1A2B3C4D").bonus, 0.001);
            queue.open();
            assertEquals(0, queue.TotalLoadBonusToTransmit());
            assertEquals(1, queue.purgeLoadBonusRecords());
            queue.close();
            try {
                sender.retrieveLoadBonus(RuntimeEnvironment.getApplication(), id);
                fail("nothing is left to send");
            } catch (Exception e) {
                assertTrue(e.getMessage(), e.getMessage().contains("No load bonus"));
            }
            try {
                new ReadWriteCard(RuntimeEnvironment.getApplication(), writer, "1A2B3C4D", 8);
                fail("no answer from the chip");
            } catch (Exception e) {
                assertTrue(e.getMessage(), e.getMessage().contains("No answer"));
            }
        } finally {
            System.clearProperty("stub.devices");
        }
    }

    @Test
    public void reportsPrintedBeforeAreListedShownAndPrintedAgain() throws Exception {
        prefs.saveSharedPrefProperty(0, "supervisor");
        String mac = "02:00:00:00:00:00";
        new User(RuntimeEnvironment.getApplication()).endOfDay(server(), mac, "395.5", "34", "14");
        String today = new java.text.SimpleDateFormat("dd-MM-yyyy").format(new java.util.Date());

        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("loginId", "supervisor"));
        params.add(new BasicNameValuePair("macAddressPassed", mac));
        params.add(new BasicNameValuePair("givenDate", today));
        params.add(new BasicNameValuePair("reportKey", "POSZ"));
        SoapObject list = ServerCallHandler.performServerWSCall(server(), "GetPOSPrintedReportsList", "http://service.example/GetPOSPrintedReportsList", params);
        assertEquals(1, list.getPropertyCount());
        String logId = ((SoapObject) list.getProperty(0)).getPrimitivePropertyAsString("Id");

        params = new ArrayList<>();
        params.add(new BasicNameValuePair("loginId", "supervisor"));
        params.add(new BasicNameValuePair("macAddressPassed", mac));
        params.add(new BasicNameValuePair("tabletPrinterMac", ""));
        params.add(new BasicNameValuePair("reportName", "POSZ"));
        params.add(new BasicNameValuePair("posMachineReportLogId", logId));
        params.add(new BasicNameValuePair("printExistingReport", "False"));
        SoapObject report = ServerCallHandler.performServerWSCall(server(), "GenerateAndPrintShiftReports", "http://service.example/GenerateAndPrintShiftReports", params);
        assertEquals("POSZ", ((SoapObject) report.getProperty(0)).getProperty(0).toString());
        assertTrue(((SoapObject) report.getProperty(0)).getProperty(1).toString().startsWith("iVBOR"));
        params.set(5, new BasicNameValuePair("printExistingReport", "True"));
        report = ServerCallHandler.performServerWSCall(server(), "GenerateAndPrintShiftReports", "http://service.example/GenerateAndPrintShiftReports", params);
        assertEquals("POSZ_PRINTED", ((SoapObject) report.getProperty(0)).getProperty(0).toString());
        assertEquals("True", ((SoapObject) report.getProperty(0)).getProperty(1).toString());
    }

    @Test
    public void childCardsAreLookedUpAndLinked() throws Exception {
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("cardNumber", "5E6F7A8B"));
        params.add(new BasicNameValuePair("loginId", "manager"));
        SoapObject details = ServerCallHandler.performServerWSCall(server(), "GetCardDetails", "http://cardservice.example/GetCardDetails", params);
        assertEquals("CardID", ((SoapObject) details.getProperty(0)).getProperty(0).toString());
        assertEquals("2", ((SoapObject) details.getProperty(0)).getProperty(1).toString());
        params.set(0, new BasicNameValuePair("cardNumber", "99999999"));
        details = ServerCallHandler.performServerWSCall(server(), "GetCardDetails", "http://cardservice.example/GetCardDetails", params);
        assertEquals("-1", ((SoapObject) details.getProperty(0)).getProperty(1).toString());

        Server server = server();
        SoapObject children = new SoapObject(server.getWsdlTargetNamespace(), "ChildCardId");
        children.addProperty("int", 2);
        java.util.LinkedHashMap<String, Object> link = new java.util.LinkedHashMap<>();
        link.put("parentCardID", "1");
        link.put("ChildCardId", children);
        SoapObject linked = (SoapObject) ServerCallHandler.performGenericComplexParamsWSCall(server, "linkParentToChild",
                "http://cardservice.example/linkParentToChild", link, null);
        assertEquals("1 child card(s) linked to card 1A2B3C4D", linked.getProperty("linkParentToChildResult").toString());
        synchronized (this.server.getState()) {
            assertEquals(Integer.valueOf(1), this.server.getState().cards.parents.get(2));
        }
    }

    @Test
    public void theCardScreensLayoutsHoldTheViewsTheScreensLookUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        android.view.LayoutInflater inflater = android.view.LayoutInflater.from(activity);
        android.view.View card = inflater.inflate(R.layout.cardscreen, null);
        assertTrue(card.findViewById(R.id.gamePlayCardDetailsLayout) instanceof android.widget.RelativeLayout);
        assertTrue(card.findViewById(R.id.relativeLayoutCardAddDetails) instanceof android.widget.RelativeLayout);
        assertTrue(card.findViewById(R.id.tapCardIcon) instanceof android.widget.ImageButton);
        assertTrue(card.findViewById(R.id.labelUsedCreditsValue) instanceof android.widget.TextView);
        assertTrue(card.findViewById(R.id.withoutCardButtonLyt) instanceof android.widget.RelativeLayout);
        assertTrue(inflater.inflate(R.layout.loadpointsscreen, null).findViewById(R.id.loadPointsEntryField) instanceof android.widget.EditText);
        assertTrue(inflater.inflate(R.layout.transfertokensscreen, null).findViewById(R.id.labeltransfereeCardNumberValue) instanceof android.widget.EditText);
        assertTrue(inflater.inflate(R.layout.linkcardscreen, null).findViewById(R.id.childCardDetailsEntryTableInLinkCardScreen) instanceof android.widget.TableLayout);
        assertTrue(inflater.inflate(R.layout.viewactivitiesscreen, null).findViewById(R.id.GameInfoTableInViewActivities) instanceof android.widget.TableLayout);
        assertTrue(inflater.inflate(R.layout.gameplayscreen, null).findViewById(R.id.tableLayoutGamePlayGrid) instanceof android.widget.TableLayout);
        assertTrue(inflater.inflate(R.layout.purchasescreen, null).findViewById(R.id.tableLayoutPurchaseGrid) instanceof android.widget.TableLayout);
        android.view.View refund = inflater.inflate(R.layout.refundscreen, null);
        assertTrue(refund.findViewById(R.id.relativeLayoutRefundFields) instanceof android.widget.RelativeLayout);
        assertTrue(refund.findViewById(R.id.labelRefundCardValue) instanceof android.widget.EditText);
        assertTrue(inflater.inflate(R.layout.reportscreen, null).findViewById(R.id.reportWebView) instanceof android.webkit.WebView);
        assertTrue(inflater.inflate(R.layout.previousreportsdialog, null).findViewById(R.id.spReportList) instanceof android.widget.Spinner);
    }

    @Test
    public void aPlainCardHoldsAChildToLink() {
        Card child = new Card();
        child.setCardId("2");
        child.setCardNumber("5E6F7A8B");
        child.setCustomerName("Mary");
        child.setCustomerAge("9");
        assertEquals("2", child.getCardId());
        assertEquals("5E6F7A8B", child.getCardNumber());
        assertEquals("Mary", child.getCustomerName());
    }

    @Test
    public void colourCodesFacilityMapsAndReports() throws Exception {
        // a web API token the REST login issued to the system user
        synchronized (server.getState()) {
            server.getState().tokens.put("card-test-token", "system");
        }
        prefs.saveSharedPrefProperty(184, "card-test-token");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DataManager data = new DataManager(RuntimeEnvironment.getApplication(), activity).getDataManager();
        ArrayList<LookupValuesDTO> colours = data.getLookupValue("ATTRACTION_SCHEDULE_COLOR_CODE");
        assertEquals(7, colours.size());
        assertEquals("OPEN", colours.get(0).getLookupValue());
        ArrayList<FacilityMapDTO> maps = data.getFacilityMapList();
        assertEquals(2, maps.size());
        assertEquals("Laser Arena", maps.get(0).getFacilityMapName());

        prefs.saveSharedPrefProperty(178, "Y");
        assertEquals("[POSX, POSZ]", new User(RuntimeEnvironment.getApplication()).getPOSEnabledReports().toString());
        prefs.saveSharedPrefProperty(178, "N");
        assertEquals("[POSX]", new User(RuntimeEnvironment.getApplication()).getPOSEnabledReports().toString());
    }
}
