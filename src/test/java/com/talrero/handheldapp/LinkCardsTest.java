package com.talrero.handheldapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * A parent card's child cards, from the card screen of a POS device: Link Cards links the child
 * cards read with the LF ESW reader to the parent on the server; Child Activities shows the game
 * plays of a child card read there (cards 1A2B3C4D and 5E6F7A8B of game.json).
 */
@RunWith(RobolectricTestRunner.class)
public class LinkCardsTest extends StandInTestBase {

    @Before
    public void setUpTheReader() throws Exception {
        // the LF ESW reader's serial device, as the serial port stand-in finds it
        new File(useDevices(), "ttyS1").createNewFile();
    }

    /** The manager's card screen showing the card typed with Go. */
    static ActivityController<CardActivity> cardShown(String cardNumber) throws Exception {
        ActivityController<CardActivity> controller = CardNavigationTest.cardScreen();
        CardActivity screen = controller.get();
        set(screen, R.id.cardNumberEntryField, cardNumber);
        screen.findViewById(R.id.fetchCardDetails).performClick();
        StandIn.waitFor(() -> screen.findViewById(R.id.gamePlayDetailsLayout).getVisibility() == View.VISIBLE);
        return controller;
    }

    /**
     * Clicks the view of the card screen and opens the screen it starts; the card screen is
     * paused, as a screen opened over it leaves it.
     */
    static <T extends Activity> T open(ActivityController<CardActivity> card, View button, Class<T> screenClass) {
        button.performClick();
        Intent next = shadowOf(card.get()).getNextStartedActivity();
        assertEquals(screenClass.getName(), next.getComponent().getClassName());
        card.pause();
        return Robolectric.buildActivity(screenClass, next).setup().get();
    }

    /** The parent card shown; the screens the card screen opens read cards with the LF ESW reader. */
    private ActivityController<CardActivity> parentCardShown(String cardNumber) throws Exception {
        ActivityController<CardActivity> controller = cardShown(cardNumber);
        prefs.saveSharedPrefProperty(101, "LF ESW");
        return controller;
    }

    private void cardRead(String cardNumber) throws Exception {
        appendTo("ttyS1", (cardNumber + "\r\n").getBytes(StandardCharsets.US_ASCII));
    }

    @Test
    public void childCardsReadOnTheLinkScreenAreLinkedToTheParent() throws Exception {
        ActivityController<CardActivity> card = parentCardShown("1A2B3C4D");
        LinkCardsActivity screen = open(card, viewWithText(card.get(), R.string.linkCardsButtonText), LinkCardsActivity.class);
        assertEquals("1", screen.getIntent().getStringExtra("parentCardId"));
        TableLayout children = screen.findViewById(R.id.childCardDetailsEntryTableInLinkCardScreen);

        cardRead("5E6F7A8B");
        StandIn.waitFor(() -> "5E6F7A8B".equals(cell(children, 1, 2)));
        assertEquals("2", ((TableRow) children.getChildAt(1)).getChildAt(2).getTag());
        ((android.widget.EditText) ((TableRow) children.getChildAt(1)).getChildAt(0)).setText("Mary");

        assertEquals("1 child card(s) linked to card 1A2B3C4D",
                message(clickForAlert(screen.findViewById(R.id.initiateParentChildCardLinking))));
        synchronized (server.getState()) {
            assertEquals(Integer.valueOf(1), server.getState().cards.parents.get(2));
        }
    }

    @Test
    public void theReaderKeepsReadingAfterAChildCardWasAdded() throws Exception {
        ActivityController<CardActivity> card = parentCardShown("1A2B3C4D");
        LinkCardsActivity screen = open(card, viewWithText(card.get(), R.string.linkCardsButtonText), LinkCardsActivity.class);
        TableLayout children = screen.findViewById(R.id.childCardDetailsEntryTableInLinkCardScreen);

        cardRead("5E6F7A8B");
        StandIn.waitFor(() -> "5E6F7A8B".equals(cell(children, 1, 2)));
        cardRead("5E6F7A8B");
        StandIn.waitFor(() -> alert() != null);
        assertEquals(screen.getString(R.string.ChildCardNumberAlreadyEnteredMsg), message(alert()));
    }

    @Test
    public void aChildCardReadOnTheActivitiesScreenShowsItsGamePlays() throws Exception {
        ActivityController<CardActivity> card = parentCardShown("5E6F7A8B");
        ViewActivities screen = open(card, viewWithText(card.get(), R.string.childActivitiesButtonText), ViewActivities.class);
        assertEquals("2", screen.getIntent().getStringExtra("parentCardId"));
        TableLayout plays = screen.findViewById(R.id.GameInfoTableInViewActivities);

        cardRead("1A2B3C4D");
        StandIn.waitFor(() -> plays.getChildCount() == 3);
        assertEquals("1A2B3C4D", text(screen, R.id.labelChildNameValueInViewActivities));
        assertEquals("Air Hockey", cell(plays, 1, 0));
        assertEquals("2.50", cell(plays, 1, 1));
        assertEquals("2024-02-21T18:20:00", cell(plays, 2, 2));
    }
}
