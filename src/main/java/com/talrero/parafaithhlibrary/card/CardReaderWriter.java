package com.talrero.parafaithhlibrary.card;

/**
 * A card reader that can also write to the cards it reads (the read-write function type): the
 * card in its field keeps its data (see ReadWriteCard) in its own memory.
 */
public abstract class CardReaderWriter extends CardReader {

	/** The data kept on the card now in the reader's field. */
	public abstract byte[] readCardData() throws Exception;

	/** Writes data onto the card now in the reader's field, in place of what it kept. */
	public abstract void writeCardData(byte[] data) throws Exception;
}
