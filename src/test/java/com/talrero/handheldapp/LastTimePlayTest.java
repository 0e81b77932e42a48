package com.talrero.handheldapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.talrero.stubserver.CardCalls;
import com.talrero.stubserver.GameCalls;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Last Time Play on the card screen: the card's credit plus time (REST: the credit plus summary,
 * the business day, the site's time). Card 1A2B3C4D is given 30 minutes of time, its first play
 * on it 10 minutes ago on a game machine (another 5 minutes ago), in a business day that started
 * about 12 hours ago. A card a write-capable device reads from the card itself has none.
 */
@RunWith(RobolectricTestRunner.class)
public class LastTimePlayTest extends StandInTestBase {

    @Test
    public void theTimePlayStartedAndWhatIsLeftOfItAreShown() throws Exception {
        LocalDateTime started = LocalDateTime.now().withSecond(0).withNano(0).minusMinutes(10);
        synchronized (server.getState()) {
            server.getState().shifts.businessDayStartHour = (started.getHour() + 12) % 24;
            server.getState().game.findCard("1A2B3C4D").timeMinutes = 30;
            CardCalls.PlayedGame play = new CardCalls.PlayedGame();
            play.cardNumber = "1A2B3C4D";
            play.date = started.plusMinutes(5).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
            play.gameName = "Laser Tag";
            play.minutes = 30;
            server.getState().cards.gamePlays.add(play);
            GameCalls.GamePlay machinePlay = new GameCalls.GamePlay();
            machinePlay.cardNumber = "1A2B3C4D";
            machinePlay.playTime = started.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
            server.getState().game.gamePlays.add(machinePlay);
        }
        CardActivity screen = LinkCardsTest.cardShown("1A2B3C4D").get();
        // the card's time left, from its account summary
        StandIn.waitFor(() -> "30.00 Mins".equals(text(screen, R.id.labelTimeValue)));

        AlertDialog details = clickForAlert(screen.findViewById(R.id.lastTimePlay));
        android.widget.LinearLayout heading = (android.widget.LinearLayout) org.robolectric.Shadows.shadowOf(details).getCustomTitleView();
        assertEquals("Last Time Play Details", ((android.widget.TextView) heading.getChildAt(0)).getText().toString());
        DateTimeFormatter shown = DateTimeFormatter.ofPattern("dd-MMM-yyyy hh:mm a");
        String expected = "Play Start  : " + started.format(shown) + "\n\nValid Till    : " + started.plusMinutes(30).format(shown)
                + "\n\nTime Left   : ";
        assertTrue(message(details), message(details).startsWith(expected));
        assertTrue(message(details), message(details).substring(expected.length()).matches("(19|20) Mins\\. left"));
    }

    @Test
    public void aCardOfAWriteCapableDeviceHasNoLastTimePlay() throws Exception {
        try (FileOutputStream chip = new FileOutputStream(new File(useDevices(), "i2c-1"), true)) {
            CardActivity screen = CardNavigationTest.cardScreen("101", "HF I2C", "102", "Read Write", "15", "7").get();
            // the HF I2C chip: card 1A2B3C4D in the field, then its memory (customer code 7,
            // credits 12.00, bonus 1.00) when the screen reads it
            chip.write(new byte[] { 4, 0x1A, 0x2B, 0x3C, 0x4D });
            chip.flush();
            StandIn.waitFor(() -> "1A2B3C4D".equals(text(screen, R.id.cardNumberEntryField)));
            chip.write(32);
            chip.write(ByteBuffer.allocate(32).putInt(7).putInt(1200).putInt(100).array());
            chip.flush();
            StandIn.waitFor(() -> "12.00".equals(text(screen, R.id.labelCardCreditsValue)));

            AlertDialog answer = clickForAlert(screen.findViewById(R.id.lastTimePlay));
            assertEquals("Data Not Found", title(answer));
            assertEquals("Last Time Play information is not available.", message(answer));
        }
    }
}
