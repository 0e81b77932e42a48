/*
 * Holds one POS printer assignment as thirteen values that its constructor fixes. Nothing here
 * changes them afterwards, and only the assignment's own id, its printer id and its order type
 * group id can be read back.
 */
package com.talrero.parafaithhlibrary.posprinteroverride.posprinter;

/**
 * A printer assigned to a POS machine, for the orders of one order type group.
 */
public class PosPrinterDTO {

    /**
     * The id of this assignment, which differs from printerId, the printer that it assigns.
     */
    private int posPrinterId;
    private int printerId;
    private int secondaryPrinterId;
    private int orderTypeGroupId;
    private int posMachineId;
    private int posTypeId;
    private int printTemplateId;
    private String printerName;
    private String printerLocation;
    private boolean isActive;
    private String guid;
    private int siteId;
    private int printerTypeId;

    /**
     * Takes every field in declaration order. Nine of the arguments are int ids, so two of them
     * passed in swapped order still compile without notice.
     */
    public PosPrinterDTO(int posPrinterId, int printerId, int secondaryPrinterId, int orderTypeGroupId, int posMachineId, int posTypeId, int printTemplateId, String printerName, String printerLocation, boolean isActive, String guid, int siteId, int printerTypeId) {
        this.posPrinterId = posPrinterId;
        this.printerId = printerId;
        this.secondaryPrinterId = secondaryPrinterId;
        this.orderTypeGroupId = orderTypeGroupId;
        this.posMachineId = posMachineId;
        this.posTypeId = posTypeId;
        this.printTemplateId = printTemplateId;
        this.printerName = printerName;
        this.printerLocation = printerLocation;
        this.isActive = isActive;
        this.guid = guid;
        this.siteId = siteId;
        this.printerTypeId = printerTypeId;
    }

    public int getPosPrinterId() {
        return posPrinterId;
    }

    public int getPrinterId() {
        return printerId;
    }

    /**
     * The order type group whose orders this printer takes on its POS machine.
     */
    public int getOrderTypeGroupId() {
        return orderTypeGroupId;
    }
}
