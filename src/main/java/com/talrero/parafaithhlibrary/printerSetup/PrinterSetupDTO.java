package com.talrero.parafaithhlibrary.printerSetup;

/**
 * A printer of the site: its id, the id of its paper size (a paper size lookup value) and where it is.
 */
public class PrinterSetupDTO {

    private int printerId;
    private int paperSizeId;
    private String printerLocation;

    public PrinterSetupDTO(int printerId, int paperSizeId, String printerLocation) {
        this.printerId = printerId;
        this.paperSizeId = paperSizeId;
        this.printerLocation = printerLocation;
    }

    public int gePrinterId() {
        return printerId;
    }

    public int getPaperSizeId() {
        return paperSizeId;
    }
}
