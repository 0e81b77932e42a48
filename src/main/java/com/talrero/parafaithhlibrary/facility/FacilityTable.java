package com.talrero.parafaithhlibrary.facility;

import com.google.gson.Gson;

/**
 * A table of a facility (e.g. a restaurant table). The table configured for this handheld is
 * kept as its JSON text in preference 152.
 */
public class FacilityTable {
    private int tableId = -1;
    private String tableName = "";
    private int rowIndex;
    private int columnIndex;
    private String tableStatus = "";
    private String trxId = "-1";

    /**
     * A table as the server lists it: its place in the facility's grid (row and column from 0),
     * its status (Vacant or Occupied) and the transaction open at it ("-1" for none).
     */
    public FacilityTable(int tableId, String tableName, int rowIndex, int columnIndex, String tableStatus, String trxId) {
        this.tableId = tableId;
        this.tableName = tableName;
        this.rowIndex = rowIndex;
        this.columnIndex = columnIndex;
        this.tableStatus = tableStatus;
        this.trxId = trxId;
    }

    /**
     * The table stored as JSON by convertToGSON, or null when the text is empty.
     */
    public static FacilityTable convertFromGSON(String gsonString) {
        return new Gson().fromJson(gsonString, FacilityTable.class);
    }

    public String convertToGSON() {
        return new Gson().toJson(this);
    }

    /**
     * -1 when no table is set.
     */
    public int getTableId() {
        return tableId;
    }

    public String getTableName() {
        return tableName;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public int getColumnIndex() {
        return columnIndex;
    }

    /** Vacant or Occupied. */
    public String getTableStatus() {
        return tableStatus;
    }

    /** The transaction open at the table, "-1" when none is. */
    public String getTrxId() {
        return trxId;
    }
}
