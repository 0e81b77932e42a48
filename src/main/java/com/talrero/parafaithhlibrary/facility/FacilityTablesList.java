package com.talrero.parafaithhlibrary.facility;

import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.ServerCallHandler;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.ksoap2.serialization.SoapObject;

/**
 * The tables of a facility with their status and their place in the facility's grid, from the
 * GetFacilityTables web service.
 */
public class FacilityTablesList extends ArrayList<FacilityTable> {
	private static final long serialVersionUID = 1L;

	/**
	 * Fetches the tables of facilityId for loginId on the POS machine with this MAC address; a
	 * failed call throws with the server's message.
	 */
	public FacilityTablesList(Server server, String loginId, String macAddress, String facilityId) throws Exception {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("loginId", loginId));
		params.add(new BasicNameValuePair("macAddress", macAddress));
		params.add(new BasicNameValuePair("facilityId", facilityId));
		SoapObject response = ServerCallHandler.performServerWSCall(server, "GetFacilityTables", "http://vendor.example/GetFacilityTables", params);
		// Property 0 is GetFacilityTablesResult, one FacilityTable element per table.
		SoapObject result = (SoapObject) response.getProperty(0);
		for (int i = 0; i < result.getPropertyCount(); i++) {
			SoapObject table = (SoapObject) result.getProperty(i);
			add(new FacilityTable(Integer.parseInt(table.getPrimitivePropertyAsString("TableId")), table.getPrimitivePropertyAsString("TableName"),
					Integer.parseInt(table.getPrimitivePropertyAsString("RowIndex")), Integer.parseInt(table.getPrimitivePropertyAsString("ColumnIndex")),
					table.getPrimitivePropertyAsString("TableStatus"), table.getPrimitivePropertyAsString("TrxId")));
		}
	}

	/** The rows the tables take: the highest row index plus one (0 without tables). */
	public int getMaxRowIndexes() {
		int rows = 0;
		for (FacilityTable table : this)
			rows = Math.max(rows, table.getRowIndex() + 1);
		return rows;
	}

	/** The columns the tables take: the highest column index plus one (0 without tables). */
	public int getMaxColumnIndexes() {
		int columns = 0;
		for (FacilityTable table : this)
			columns = Math.max(columns, table.getColumnIndex() + 1);
		return columns;
	}

	/** The table at this place of the grid, null when there is none. */
	public FacilityTable getObjectAt(int rowIndex, int columnIndex) {
		for (FacilityTable table : this)
			if (table.getRowIndex() == rowIndex && table.getColumnIndex() == columnIndex)
				return table;
		return null;
	}

	/** The table with this id, null when the list has none. */
	public FacilityTable getTableWithId(int tableId) {
		for (FacilityTable table : this)
			if (table.getTableId() == tableId)
				return table;
		return null;
	}
}
