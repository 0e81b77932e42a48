/*
 * Exercises the load screen opened from the card screen along two paths. On a read-only reader,
 * the load is sent to the server and checked in the server's card record and load list. On HF I2C,
 * the test plays the chip through a device file the app reads and a .out file it writes: it
 * answers each READ byte with a 32-byte memory image and checks the 34-byte write. The last test
 * calls ReadWriteCard directly with an in-memory CardReaderWriter, to check that a retry after a
 * failed write adds the value once.
 */
package com.talrero.handheldapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.talrero.parafaithhlibrary.card.CardReaderWriter;
import com.talrero.parafaithhlibrary.card.ReadWriteCard;
import com.talrero.stubserver.CardCalls;
import com.talrero.stubserver.GameCalls;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Loading bonus, tickets or loyalty points onto the card shown on the card screen: a read-only
 * device has the server load them; a read-write device (HF I2C) writes them on the card and
 * queues them in LoadBonus.db, which the card screen's timer sends to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadPointsTest extends StandInTestBase {

    @Before
    public void setUpTheDevices() throws Exception {
        // the I2C reader/writer's device, as the I2C stand-in finds it
        useDevices();
    }

    /**
     * Looks the card up under the server's monitor. The tests then read its bonus, tickets and
     * loyalty fields after their loads.
     */
    private GameCalls.Card card(String cardNumber) {
        synchronized (server.getState()) {
            return server.getState().game.findCard(cardNumber);
        }
    }

    /** Load on the card screen opens the load screen. */
    private static LoadPointsActivity openLoadPoints(CardActivity cardScreen) {
        // Under Robolectric the click only records an intent, so the intent is taken from the
        // shadow and the load screen is built from it by hand.
        cardScreen.findViewById(R.id.loadItemsButton).performClick();
        Intent next = shadowOf(cardScreen).getNextStartedActivity();
        assertEquals(LoadPointsActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(LoadPointsActivity.class, next).setup().get();
    }

    /** Fills the bonus, tickets and loyalty fields, presses Load and returns the answer shown. */
    private static String load(LoadPointsActivity screen, String bonus, String tickets, String loyalty) {
        set(screen, R.id.loadBonusEntryField, bonus);
        set(screen, R.id.loadTicketsEntryField, tickets);
        set(screen, R.id.loadPointsEntryField, loyalty);
        // Each call overwrites all three fields, so a kind left blank is empty in that load. The
        // alert text is what the screen showed after Load.
        return message(clickForAlert(viewWithText(screen, R.string.loadButtonText)));
    }

    @Test
    public void theServerLoadsTheCardOfAReadOnlyDevice() throws Exception {
        // LF Wedge does not write cards, so the load is carried out by the server.
        CardActivity cardScreen = CardLookupTest.cardScreen(server.getState(), "LF Wedge", "").get();
        CardLookupTest.typeAndGo(cardScreen, "1A2B3C4D");
        CardLookupTest.waitForCard(cardScreen, "Normal");
        LoadPointsActivity screen = openLoadPoints(cardScreen);
        String loaded = screen.getString(R.string.LoadSuccessfulMsg);

        // Three separate loads, one kind each. Subtracting the amounts from the final values shows
        // the card started at bonus 2.00, 120 tickets and 35 loyalty points.
        assertEquals(loaded, load(screen, "2.5", "", ""));
        assertEquals(loaded, load(screen, "", "10", ""));
        assertEquals(loaded, load(screen, "", "", "5"));
        GameCalls.Card card = card("1A2B3C4D");
        synchronized (server.getState()) {
            assertEquals(4.5, card.bonus, 0.001);
            assertEquals(130.0, card.tickets, 0.001);
            assertEquals(40.0, card.loyaltyPoints, 0.001);
            // The first recorded load is the bonus one, carrying the user name and this device's
            // MAC.
            CardCalls.Load load = server.getState().cards.loads.get(0);
            assertEquals("BONUS manager 02:00:00:00:00:00", load.type + " " + load.user + " " + load.macAddress);
        }
    }

    @Test
    public void aWriteEnabledDeviceWithoutAWritingReaderHasTheServerLoad() throws Exception {
        // Key 102 marks the device Read Write, but with the LF Wedge reader nothing is written, so
        // the server still loads: 120 + 10 = 130 tickets.
        prefs.saveSharedPrefProperty(102, "Read Write");
        CardActivity cardScreen = CardLookupTest.cardScreen(server.getState(), "LF Wedge", "").get();
        CardLookupTest.typeAndGo(cardScreen, "1A2B3C4D");
        CardLookupTest.waitForCard(cardScreen, "Normal");
        LoadPointsActivity screen = openLoadPoints(cardScreen);

        assertEquals(screen.getString(R.string.LoadSuccessfulMsg), load(screen, "", "10", ""));
        assertEquals(130.0, card("1A2B3C4D").tickets, 0.001);
    }

    @Test
    public void onlyOneKindWithinItsLimitIsLoaded() throws Exception {
        CardActivity cardScreen = CardLookupTest.cardScreen(server.getState(), "LF Wedge", "").get();
        CardLookupTest.typeAndGo(cardScreen, "1A2B3C4D");
        CardLookupTest.waitForCard(cardScreen, "Normal");
        // Key 23 sets the bonus limit to 50.
        prefs.saveSharedPrefProperty(23, "50");
        LoadPointsActivity screen = openLoadPoints(cardScreen);

        // Two kinds at once, a bonus of 50.01 and the ticket value 1x are each refused, and none
        // of them reaches the server's load list.
        assertEquals(screen.getString(R.string.MultipleItemLoadedMsg), load(screen, "10", "5", ""));
        assertEquals(screen.getString(R.string.BonusValueExceedsMsg), load(screen, "50.01", "", ""));
        assertEquals(screen.getString(R.string.TicketsValueIncorrectFormatMsg) + " " + screen.getString(R.string.InvalidValueMsg) + " 1x",
                load(screen, "", "1x", ""));
        synchronized (server.getState()) {
            assertEquals(0, server.getState().cards.loads.size());
        }
        // the limit itself may be loaded
        assertEquals(screen.getString(R.string.LoadSuccessfulMsg), load(screen, "50", "", ""));
        assertEquals(52.0, card("1A2B3C4D").bonus, 0.001);
    }

    @Test
    public void aReadWriteDeviceWritesTheCardAndItsCardScreenSendsTheLoad() throws Exception {
        prefs.saveSharedPrefProperty(102, "Read Write");
        // Key 15 is set to 7, the same value as the customer code in the memory image's first
        // word.
        prefs.saveSharedPrefProperty(15, "7");
        File chip = new File(devices, "i2c-1");
        File sent = new File(devices, "i2c-1.out");
        chip.createNewFile();
        // the card's memory: customer code 7, credits 12.00, bonus 1.00, 2 games
        byte[] memory = ByteBuffer.allocate(32).putInt(7).putInt(1200).putInt(100).putInt(0).putInt(0).putInt(0).putInt(0).putInt(2).array();
        // What the chip file gives when the card is presented: a length of 4 followed by the four
        // bytes of card 1A2B3C4D.
        byte[] cardId = { 4, 0x1A, 0x2B, 0x3C, 0x4D };

        ActivityController<CardActivity> cardController = CardLookupTest.cardScreen(server.getState(), "HF I2C", "");
        CardActivity cardScreen = cardController.get();
        // The app reads the id and sends one READ byte. answerTheRead waits for that byte in the
        // .out file before appending the memory.
        append(chip, cardId);
        answerTheRead(chip, sent, 1, memory);
        CardLookupTest.waitForCard(cardScreen, "Normal");
        // Credits 1200 and bonus 100 are hundredths, shown as 12.00 and 1.00.
        assertEquals("12.00", text(cardScreen, R.id.labelCardCreditsValue));
        assertEquals("1.00", text(cardScreen, R.id.labelCardBonusValue));

        LoadPointsActivity screen = openLoadPoints(cardScreen);
        cardController.pause();
        assertEquals(screen.getString(R.string.CardReaderInstantiatedMsg), message(alert()));
        // the card is presented again to the reader/writer
        append(chip, cardId);
        // cardRead is the screen's own flag, set once the presented card has been read; Load is
        // pressed only after it.
        StandIn.waitFor(() -> ReflectionHelpers.<Boolean>getField(screen, "cardRead"));
        set(screen, R.id.loadBonusEntryField, "5");
        viewWithText(screen, R.string.loadButtonText).performClick();
        // Load reads the memory again first, so the .out file now holds its second READ byte.
        answerTheRead(chip, sent, 2, memory);
        // The write follows the two READ bytes as 34 bytes: a command byte, the length 32 and the
        // new memory image.
        StandIn.waitFor(() -> sent.length() == 2 + 34);
        // The chip's one-byte answer to the write, zero here. Only after it does the screen report
        // success.
        append(chip, new byte[] { 0 });
        StandIn.waitFor(() -> alert() != null && message(alert()).equals(screen.getString(R.string.LoadSuccessfulMsg)));
        // Only the bonus word at offset 8 changes: 100 + 500 = 600, that is 1.00 plus the 5
        // loaded, in hundredths.
        byte[] written = ByteBuffer.allocate(34).put((byte) 0xA0).put((byte) 32)
                .putInt(7).putInt(1200).putInt(600).putInt(0).putInt(0).putInt(0).putInt(0).putInt(2).array();
        assertArrayEquals(written, java.util.Arrays.copyOfRange(Files.readAllBytes(sent.toPath()), 2, 36));
        // The server still holds bonus 2.00, because the load is only queued in LoadBonus.db at
        // this point.
        assertEquals(2.0, card("1A2B3C4D").bonus, 0.001);

        // back on the card screen, its timer sends the queued load to the server
        viewWithText(screen, R.string.goBack).performClick();
        Intent back = shadowOf(screen).getNextStartedActivity();
        ActivityController<CardActivity> again = Robolectric.buildActivity(CardActivity.class, back).setup();
        // The card screen's timer runs on its own schedule, so the test sleeps 30 seconds before
        // polling for the sent load.
        Thread.sleep(30000);
        StandIn.waitFor(() -> {
            synchronized (server.getState()) {
                return server.getState().cards.loads.size() == 1;
            }
        });
        again.pause();
        synchronized (server.getState()) {
            // Once the queued load reaches the server, the bonus is 2.00 + 5 = 7.00, recorded
            // under the manager user.
            assertEquals(7.0, card("1A2B3C4D").bonus, 0.001);
            assertEquals("manager", server.getState().cards.loads.get(0).user);
        }
    }

    @Test
    public void aLoadRetriedAfterAFailedWriteAddsTheValueOnce() throws Exception {
        // the card's memory: customer code 7, bonus 1.00; the first write fails (card pulled away)
        byte[] memory = ByteBuffer.allocate(32).putInt(7).putInt(0).putInt(100).putInt(0).putInt(0).putInt(0).putInt(0).putInt(0).array();
        // Keeps every write attempt, the failed first one included, so the second attempt can be
        // inspected.
        final java.util.List<byte[]> written = new java.util.ArrayList<>();
        CardReaderWriter writer = new CardReaderWriter() {
            @Override
            public int getCardNumberLength() {
                return 8;
            }

            @Override
            public byte[] readCardData() {
                return memory;
            }

            @Override
            public void writeCardData(byte[] data) throws Exception {
                // add on an ArrayList returns true, so only the first write throws.
                if (written.add(data) && written.size() == 1)
                    throw new Exception("The card was not written");
            }
        };
        // Card 1A2B3C4D with customer code 7, built on the in-memory writer so no device file is
        // involved.
        ReadWriteCard card = new ReadWriteCard(RuntimeEnvironment.getApplication(), writer, "1A2B3C4D", 7);
        try {
            card.loadValue(RuntimeEnvironment.getApplication(), null, "manager", "", "BONUS", "5");
        } catch (Exception e) {
            assertEquals("The card was not written", e.getMessage());
        }
        card.loadValue(RuntimeEnvironment.getApplication(), null, "manager", "", "BONUS", "5");
        // 600 is the original 100 plus 500. 1100 would mean the failed attempt's 5 had been added
        // again.
        assertEquals(600, ByteBuffer.wrap(written.get(1)).getInt(8));
    }

    private static void append(File device, byte[] bytes) throws Exception {
        // Opening in append mode keeps the earlier bytes, so the chip file grows as a stream of
        // answers.
        try (FileOutputStream out = new FileOutputStream(device, true)) {
            out.write(bytes);
        }
    }

    /** When the chip has been sent its count'th byte, the READ command, it answers the card's memory. */
    private static void answerTheRead(File chip, File sent, int count, byte[] memory) throws Exception {
        // count is the number of bytes the app has written to the .out file so far, one per READ.
        // The answer is a length byte followed by the memory.
        StandIn.waitFor(() -> sent.length() == count);
        append(chip, new byte[] { (byte) memory.length });
        append(chip, memory);
    }
}
