/*
 * Runs the game screen set up as a read-only HF NFC game machine against the server state. Each
 * test taps cards by delivering NFC intents, reads the result label, and then checks card balances
 * and recorded plays on the server and the plays still waiting to be sent in the local game-play
 * store. The @Before step writes the machine preferences every test shares. openGameScreen builds
 * the screen, and play clears the result label before each tap so the wait sees only the new
 * answer. Every read of server state is synchronized on the state object.
 */
package com.talrero.handheldapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.talrero.parafaithhlibrary.card.gameplay.GamePlayDataSource;
import com.talrero.stubserver.GameCalls;
import com.talrero.stubserver.State;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GameTest extends StandInTestBase {

    @Before
    public void setUpGameMachine() throws Exception {
        // Key 0 is the logged-in user, later asserted as the user on the recorded play.
        prefs.saveSharedPrefProperty(0, "manager");
        prefs.saveSharedPrefProperty(100, "Game");
        prefs.saveSharedPrefProperty(101, "HF NFC");
        prefs.saveSharedPrefProperty(102, "Read Only");
        // Keys 12, 13 and 14 carry the machine id and the regular and VIP prices that the tests
        // assert (101, 2.50 and 2.00); key 16 is the name shown in the machine label.
        prefs.saveSharedPrefProperty(12, "101");
        prefs.saveSharedPrefProperty(13, "2.5");
        prefs.saveSharedPrefProperty(14, "2.0");
        prefs.saveSharedPrefProperty(16, "Air Hockey");
    }

    /** The game screen as login and the landing page open it. */
    private ActivityController<GameActivity> openGameScreen() {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setClassName("com.talrero.handheldapp", "com.talrero.handheldapp.GameActivity");
        return Robolectric.buildActivity(GameActivity.class, intent).setup();
    }

    /** An NFC tap of a card whose tag id starts with the card number's bytes. */
    private static void tap(ActivityController<GameActivity> game, String cardNumber) {
        // The tag id is 7 bytes, and only the first four are filled, each from two hex digits of
        // the card number: "1A2B3C4D" gives 0x1A 0x2B 0x3C 0x4D followed by three zero bytes. The
        // number must have at least eight hex digits, or substring or parseInt throws.
        byte[] id = new byte[7];
        for (int i = 0; i < 4; i++)
            id[i] = (byte) Integer.parseInt(cardNumber.substring(2 * i, 2 * i + 2), 16);
        // Delivers the intent built by nfcTagDiscovered to the running screen, the way a tap
        // reaches it.
        game.newIntent(nfcTagDiscovered(id));
    }

    /** Taps the card and waits for the screen's answer. */
    private static String play(ActivityController<GameActivity> game, String cardNumber) throws Exception {
        TextView result = game.get().findViewById(R.id.labelGameResult);
        // Clearing the label first makes the wait fire only on this tap's answer, not on the
        // previous one.
        result.setText("");
        tap(game, cardNumber);
        StandIn.waitFor(() -> result.getText().length() > 0);
        return result.getText().toString();
    }

    private GameCalls.Card card(String cardNumber) {
        // Reads through the same lock the tests hold for every access to server state.
        synchronized (server.getState()) {
            return server.getState().game.findCard(cardNumber);
        }
    }

    private long playsToSend() {
        GamePlayDataSource plays = new GamePlayDataSource(RuntimeEnvironment.getApplication());
        plays.open();
        // Counts plays saved locally but not yet transmitted; the store is opened and closed on
        // each call so every check reads the current database.
        long count = plays.TotalGPToTransmit();
        plays.close();
        return count;
    }

    @Test
    public void aTappedCardPaysOnePlayAndCheckBalanceOpensItsGamePlays() throws Exception {
        prefs.saveSharedPrefProperty(17, "Y");
        prefs.saveSharedPrefProperty(19, "Y");
        ActivityController<GameActivity> game = openGameScreen();
        GameActivity screen = game.get();
        assertEquals(screen.getString(R.string.labelGameMachine) + " Air Hockey", text(screen, R.id.labelGameMachineName));

        // Worked: key 17 "Y" takes the whole 2.50 price from credits, so the card's credits drop
        // from 10.00 to 7.50 and bonus stays at 2.00. The message arguments after the card number
        // are the price, then credits used, then bonus used.
        assertEquals(screen.getString(R.string.gamePlayedMessage, "1A2B3C4D", "2.50", "2.50", "0.00", "0.00", "0.00"), play(game, "1A2B3C4D"));
        assertEquals(7.5, card("1A2B3C4D").credits, 0.001);
        assertEquals(2.0, card("1A2B3C4D").bonus, 0.001);
        synchronized (server.getState()) {
            GameCalls.GamePlay play = server.getState().game.gamePlays.get(0);
            assertEquals(101, play.machineId);
            assertEquals(250, play.gamePrice);
            assertEquals("manager", play.user);
        }
        // Zero means the play was saved and then sent right away.
        assertEquals(0, playsToSend()); // saved and sent

        // With check balance pressed, the next tap opens the card's game-play list instead of
        // charging. The single play counted below proves no second play was taken.
        screen.findViewById(R.id.checkBalanceButton).performClick();
        tap(game, "1A2B3C4D");
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.talrero.handheldapp.GamePlayActivity", next.getComponent().getClassName());
        assertEquals(GameActivity.class.getName(), next.getStringExtra(FoundationActivity.CALLER));
        assertTrue(next.getBooleanExtra(FoundationActivity.checkBalanceIntentExtra, false));
        // Key 5 holds the tapped card number for the screen that opens next.
        assertEquals("1A2B3C4D", prefs.getSharedPreferenceValue(5));
        synchronized (server.getState()) {
            assertEquals(1, server.getState().game.gamePlays.size());
        }
    }

    @Test
    public void aPlayTheServerDoesNotTakeIsKeptAndSentAtTheNextSync() throws Exception {
        // Key 29 sets the wait before the resend that the test later covers by advancing the clock
        // 60 s.
        prefs.saveSharedPrefProperty(29, "60");
        State.GameMachine machine;
        synchronized (server.getState()) {
            // Removing machine 101 makes the server refuse the play; the machine object is kept so
            // it can be added back.
            machine = server.getState().findGameMachine("101");
            server.getState().gameMachines.remove(machine);
        }
        ActivityController<GameActivity> game = openGameScreen();
        String result = play(game, "1A2B3C4D");
        // The screen still reports the play, followed by the not-sent line. The server's credits
        // stay at 10.00, and one play is queued locally.
        assertTrue(result, result.startsWith(game.get().getString(R.string.gamePlayedMessage, "1A2B3C4D", "2.50", "2.50", "0.00", "0.00", "0.00")
                + "\n" + game.get().getString(R.string.gamePlayNotSentMsg)));
        assertEquals(1, playsToSend());
        assertEquals(10.0, card("1A2B3C4D").credits, 0.001);

        synchronized (server.getState()) {
            server.getState().gameMachines.add(machine);
        }
        // Advancing the main looper 60 s lets the scheduled sync run. The test then waits until
        // the queue is empty and the server has charged the 2.50.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        StandIn.waitFor(() -> playsToSend() == 0);
        assertEquals(7.5, card("1A2B3C4D").credits, 0.001);
    }

    @Test
    public void balancesAreTakenInTheSetOrderWithinTheAllowancesAtTheCardsPrice() throws Exception {
        prefs.saveSharedPrefProperty(17, "N"); // bonus before credits
        prefs.saveSharedPrefProperty(19, "Y");
        prefs.saveSharedPrefProperty(20, "N"); // no courtesy
        prefs.saveSharedPrefProperty(21, "Y");
        // Balances chosen so that the 2.50 price must come from two balances.
        synchronized (server.getState()) {
            GameCalls.Card card = server.getState().game.findCard("1A2B3C4D");
            card.credits = 1.0;
            card.bonus = 2.0;
            card.courtesy = 5.0;
            card.creditPlus = 0.5;
            server.getState().game.findCard("5E6F7A8B").credits = 2.0;
        }
        ActivityController<GameActivity> game = openGameScreen();
        GameActivity screen = game.get();

        // Worked: bonus goes first and gives all 2.00, then credits give 0.50 of their 1.00, which
        // makes 2.50.
        assertEquals(screen.getString(R.string.gamePlayedMessage, "1A2B3C4D", "2.50", "0.50", "2.00", "0.00", "0.00"), play(game, "1A2B3C4D"));

        // left: credits 0.50, credit plus 0.50 and courtesy 5.00, which this machine doesn't take
        String refused = play(game, "1A2B3C4D");
        // The available total shown is 1.00 (0.50 credits plus 0.50 credit plus) against the 2.50
        // price.
        assertEquals(screen.getString(R.string.gameRefusedMessage, "1A2B3C4D",
                screen.getString(R.string.gameInsufficientBalanceMsg, "2.50", "1.00")), refused);
        // A refused play leaves courtesy untouched.
        assertEquals(5.0, card("1A2B3C4D").courtesy, 0.001);

        // a VIP card pays the VIP price (2.00), which its 2.00 credits cover
        assertEquals(screen.getString(R.string.gamePlayedMessage, "5E6F7A8B", "2.00", "2.00", "0.00", "0.00", "0.00"), play(game, "5E6F7A8B"));

        // a number the server doesn't know is a new card, with nothing on it
        assertEquals(screen.getString(R.string.gameRefusedMessage, "DEADBEEF",
                screen.getString(R.string.gameInsufficientBalanceMsg, "2.50", "0.00")), play(game, "DEADBEEF"));
        synchronized (server.getState()) {
            // Only the first 1A2B3C4D play and the VIP play are recorded; neither refusal adds a
            // play.
            assertEquals(2, server.getState().game.gamePlays.size());
        }
    }
}
