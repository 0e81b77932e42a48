package com.talrero.parafaithhlibrary.card;

/**
 * A card reader that can also write to the cards it reads (the read-write function type).
 */
public abstract class CardReaderWriter extends CardReader {
}
