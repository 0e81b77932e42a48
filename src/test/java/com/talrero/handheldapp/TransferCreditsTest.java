package com.talrero.handheldapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Moving credits from the card shown on the card screen to another card, tapped on the transfer
 * screen (TransferBalanceToCard).
 */
@RunWith(RobolectricTestRunner.class)
public class TransferCreditsTest extends StandInTestBase {

    /** The card screen of an NFC device shows card 1A2B3C4D, whose Transfer opens the transfer screen. */
    private ActivityController<TransferCreditsActivity> openTransferFrom1A2B3C4D() throws Exception {
        ActivityController<CardActivity> cardController = CardLookupTest.cardScreen(server.getState(), "HF NFC", "");
        CardActivity cardScreen = cardController.get();
        cardController.newIntent(nfcTagDiscovered(new byte[] { 0x1A, 0x2B, 0x3C, 0x4D }));
        CardLookupTest.waitForCard(cardScreen, "Normal");

        cardScreen.findViewById(R.id.goToTransferTokensFromCardScreen).performClick();
        // Robolectric records the started intent instead of launching it, so the test builds the
        // activity itself from that same intent, keeping whatever extras the card screen put in
        // it.
        Intent next = shadowOf(cardScreen).getNextStartedActivity();
        assertEquals(TransferCreditsActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(TransferCreditsActivity.class, next).setup();
    }

    @Test
    public void creditsMoveToTheCardTappedNext() throws Exception {
        ActivityController<TransferCreditsActivity> controller = openTransferFrom1A2B3C4D();
        TransferCreditsActivity screen = controller.get();
        // The transferring card starts with 10 credits on the server (as the refusal test
        // confirms), shown here with two decimals.
        assertEquals("10.00", text(screen, R.id.labelTransfererAvailableTokensValue));

        // The cast is needed because 0x8B is 139, which is above the byte range of -128 to 127, so
        // Java will not narrow the int literal on its own.
        controller.newIntent(nfcTagDiscovered(new byte[] { 0x5E, 0x6F, 0x7A, (byte) 0x8B }));
        // The lookup's result shows up later, so the test polls the label instead of asserting
        // right away; the four tag bytes read back as the card number 5E6F7A8B.
        StandIn.waitFor(() -> "5E6F7A8B".equals(text(screen, R.id.labeltransfereeCardNumberValue)));
        assertEquals("1.00", text(screen, R.id.labeltransfereeAvailableTokensValue));

        set(screen, R.id.tokensToTransferEntryField, "3.5");
        // Worked numbers: 10.00 − 3.5 = 6.50 left on the first card, and 1.00 + 3.5 = 4.50 on the
        // second card, as the next asserts expect.
        AlertDialog done = clickForAlert(screen.findViewById(R.id.initiateTokenTransfer));
        assertEquals(screen.getString(R.string.transferTokensSuccessMsg), message(done));
        assertEquals("6.50", text(screen, R.id.labelTransfererAvailableTokensValue));
        assertEquals("4.50", text(screen, R.id.labeltransfereeAvailableTokensValue));
        synchronized (server.getState()) {
            // The doubles are compared with a 0.001 tolerance rather than exactly.
            assertEquals(6.5, server.getState().game.findCard("1A2B3C4D").credits, 0.001);
            assertEquals(4.5, server.getState().game.findCard("5E6F7A8B").credits, 0.001);
        }

        // OK goes back to the card screen
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(CardActivity.class.getName(), nextScreen(screen));
    }

    @Test
    public void theSameCardAnUnknownCardAndMoreThanTheCardHoldsAreRefused() throws Exception {
        ActivityController<TransferCreditsActivity> controller = openTransferFrom1A2B3C4D();
        TransferCreditsActivity screen = controller.get();

        controller.newIntent(nfcTagDiscovered(new byte[] { 0x1A, 0x2B, 0x3C, 0x4D }));
        // Only the start of the alert is checked, so the message may carry more text after the
        // string resource.
        StandIn.waitFor(() -> alert() != null && message(alert()).startsWith(screen.getString(R.string.sameCardsTappedForCreditTransfer)));
        // a card the server doesn't know
        controller.newIntent(nfcTagDiscovered(new byte[] { (byte) 0xDE, (byte) 0xAD, (byte) 0xBE, (byte) 0xEF }));
        StandIn.waitFor(() -> alert() != null && message(alert()).equals(screen.getString(R.string.tappedInvalidCardMsg)));
        // After a refused card, no transferee number is shown.
        assertEquals("", text(screen, R.id.labeltransfereeCardNumberValue));

        // A valid card is still accepted after the two refusals.
        controller.newIntent(nfcTagDiscovered(new byte[] { 0x5E, 0x6F, 0x7A, (byte) 0x8B }));
        StandIn.waitFor(() -> "5E6F7A8B".equals(text(screen, R.id.labeltransfereeCardNumberValue)));
        set(screen, R.id.tokensToTransferEntryField, "10.01");
        assertEquals(screen.getString(R.string.TokenToTransferGreaterThanTransfererAvailablePoints),
                message(clickForAlert(screen.findViewById(R.id.initiateTokenTransfer))));
        set(screen, R.id.tokensToTransferEntryField, "0");
        assertEquals(screen.getString(R.string.invalidTokensMsg), message(clickForAlert(screen.findViewById(R.id.initiateTokenTransfer))));
        synchronized (server.getState()) {
            // None of the refused attempts recorded a transfer or changed the balance.
            assertEquals(0, server.getState().cards.transfers.size());
            assertEquals(10.0, server.getState().game.findCard("1A2B3C4D").credits, 0.001);
        }
    }
}
