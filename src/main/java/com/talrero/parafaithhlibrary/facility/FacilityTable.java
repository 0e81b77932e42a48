package com.talrero.parafaithhlibrary.facility;

import com.google.gson.Gson;

/**
 * A table of a facility (e.g. a restaurant table). The table configured for this handheld is
 * kept as its JSON text in preference 152.
 */
public class FacilityTable {
    private int tableId = -1;
    private String tableName = "";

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
}
