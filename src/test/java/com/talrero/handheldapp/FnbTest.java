package com.talrero.handheldapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import com.talrero.parafaithhlibrary.attraction.AttractionBookingDTO;
import com.talrero.parafaithhlibrary.attraction.AttractionBookingView;
import com.talrero.parafaithhlibrary.attraction.AttractionScheduleDTO;
import com.talrero.parafaithhlibrary.attraction.AttractionScheduleView;
import com.talrero.parafaithhlibrary.attraction.DayAttractionScheduleDTO;
import com.talrero.parafaithhlibrary.attraction.ScheduleDetails;
import com.talrero.parafaithhlibrary.facility.FacilityTablesList;
import com.talrero.parafaithhlibrary.framework.DataManager;
import com.talrero.parafaithhlibrary.framework.EncryptedPreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.ServerCallHandler;
import com.talrero.parafaithhlibrary.restservice.transaction.Transaction;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.serialization.SoapObject;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Food and beverage tables and attraction schedules against the stand-in: a facility's tables in
 * their grid with their status, and the slots of a day, their bookings, blocks and moves.
 */
@RunWith(RobolectricTestRunner.class)
public class FnbTest extends StandInTestBase {

    private static final String MAC = "02:00:00:00:00:00";

    @Test
    public void facilityTablesComeWithTheirPlaceAndStatus() throws Exception {
        FacilityTablesList tables = new FacilityTablesList(new Server(RuntimeEnvironment.getApplication()), "manager", MAC, "1");
        assertEquals(4, tables.size());
        assertEquals(3, tables.getMaxRowIndexes());
        assertEquals(4, tables.getMaxColumnIndexes());
        assertEquals("Occupied", tables.getObjectAt(0, 1).getTableStatus());
        assertEquals("1002", tables.getObjectAt(0, 1).getTrxId());
        assertEquals("Vacant", tables.getObjectAt(0, 0).getTableStatus());
        assertNull(tables.getObjectAt(1, 1));
        assertEquals("Patio12", tables.getTableWithId(104).getTableName());
        // the order screen's check of a table, as it reads the reply
        SoapObject availability = ServerCallHandler.performServerWSCall(new Server(RuntimeEnvironment.getApplication()),
                "CheckTableAvailability", "http://vendor.example/CheckTableAvailability",
                Arrays.<NameValuePair>asList(new BasicNameValuePair("tableId", "102")));
        SoapObject status = (SoapObject) availability.getProperty("KeyValueStruct");
        assertEquals("TableStatus", status.getPropertyAsString("Key"));
        assertEquals("Occupied", status.getPropertyAsString("Value"));
        try {
            new FacilityTablesList(new Server(RuntimeEnvironment.getApplication()), "manager", MAC, "2");
            fail("the facility is not this machine's");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("not served"));
        }
    }

    /** The REST client as a screen makes it, after the app's start (the splash screen) and with its system user set. */
    private DataManager dataManager() throws Exception {
        Activity activity = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        EncryptedPreferencesHandler.savePreferences("SystemUserId", "system", activity);
        EncryptedPreferencesHandler.savePreferences("SystemUserPassword", "system1", activity);
        return new DataManager(RuntimeEnvironment.getApplication(), activity).getDataManager();
    }

    private static AttractionScheduleView slot(List<AttractionScheduleView> views, int scheduleId) {
        for (AttractionScheduleView view : views)
            if (view.ScheduleDetailsDTO.getScheduleId() == scheduleId)
                return view;
        throw new AssertionError("no slot " + scheduleId);
    }

    @Test
    public void slotsShowTheirBookingsAndBlocksAndBookingsMove() throws Exception {
        DataManager data = dataManager();
        String tomorrow = LocalDate.now().plusDays(1).toString();
        List<AttractionScheduleView> views = data.getAttractionScheduleView(tomorrow, false, "-1", null, null, null, true, true);
        assertEquals(6, views.size());
        AttractionScheduleView blocked = slot(views, 3);
        assertEquals("BLOCKED", blocked.DayAttractionScheduleDTO.getScheduleStatus());
        assertEquals(0, blocked.ScheduleDetailsDTO.getAvailableUnits());
        assertEquals("220,20,60", blocked.BackColor);
        assertEquals(2, slot(views, 4).ScheduleDetailsDTO.getBookedUnits());
        assertEquals("Laser Arena", slot(views, 4).ScheduleDetailsDTO.getFacilityMapName());
        assertEquals(2, data.getAttractionScheduleView(tomorrow, false, "2", null, null, "32", true, false).size());

        List<AttractionBookingView> bookings = data.getAttractionList(tomorrow, -1, -1, -1, "5E6F7A8B");
        assertEquals(1, bookings.size());
        assertEquals("Birthday", bookings.get(0).Remarks);
        assertEquals("1003", bookings.get(0).TrxNo);

        // booking 1 (2 units at 22:00) is given up for 2 units at 14:00
        AttractionBookingDTO old = data.getAttractionList(tomorrow, -1, -1, -1, "1A2B3C4D").get(0).AttractionBookingDTO;
        old.setExpired(true);
        AttractionScheduleDTO target = slot(views, 2).ScheduleDetailsDTO;
        AttractionBookingDTO moved = new AttractionBookingDTO();
        moved.setAttractionScheduleId(target.getScheduleId());
        moved.setAttractionProductId(target.getProductId());
        moved.setScheduleFromDate(target.getScheduleFromDate());
        moved.setBookedUnits(2);
        moved.setTrxId(old.getTrxId());
        moved.setLineId(old.getLineId());
        moved.setCardNumber(old.getCardNumber());
        assertTrue(data.updateAttractionBooking(Arrays.asList(old, moved)));
        views = data.getAttractionScheduleView(tomorrow, false, "-1", null, null, null, true, true);
        assertEquals(0, slot(views, 4).ScheduleDetailsDTO.getBookedUnits());
        assertEquals(2, slot(views, 2).ScheduleDetailsDTO.getBookedUnits());
        assertEquals(8, slot(views, 2).ScheduleDetailsDTO.getAvailableUnits());

        // the 14:00 slot moves, with its bookings, to 10:00
        AttractionScheduleDTO from = slot(views, 2).ScheduleDetailsDTO;
        AttractionScheduleDTO to = slot(views, 1).ScheduleDetailsDTO;
        assertEquals(1, data.getImapctedSchedules(from.getScheduleFromDate(), 1, to.getScheduleId(), from.getScheduleId()).size());
        List<DayAttractionScheduleDTO> move = new ArrayList<DayAttractionScheduleDTO>();
        move.add(record(from, "OPEN", true));
        move.add(record(to, "OPEN", true));
        assertTrue(data.moveAttractionSchedule(move));
        views = data.getAttractionScheduleView(tomorrow, false, "-1", null, null, null, true, true);
        assertEquals(0, slot(views, 2).ScheduleDetailsDTO.getBookedUnits());
        assertEquals(2, slot(views, 1).ScheduleDetailsDTO.getBookedUnits());

        // the 22:00 slot is blocked, then released
        AttractionScheduleDTO late = slot(views, 4).ScheduleDetailsDTO;
        assertTrue(data.postAttractionSchedule(Arrays.asList(record(late, "BLOCKED", true)), "BLOCKED"));
        views = data.getAttractionScheduleView(tomorrow, false, "-1", null, null, null, true, true);
        DayAttractionScheduleDTO block = slot(views, 4).DayAttractionScheduleDTO;
        assertEquals("BLOCKED", block.getScheduleStatus());
        assertEquals(2, data.getDayAttractionList(LocalDate.now().plusDays(1).format(java.time.format.DateTimeFormatter.ofPattern("dd-MM-yyyy"))).size());
        block.setActive(false);
        assertTrue(data.postAttractionSchedule(Arrays.asList(block), "OPEN"));
        views = data.getAttractionScheduleView(tomorrow, false, "-1", null, null, null, true, true);
        assertNull(slot(views, 4).DayAttractionScheduleDTO);
        assertEquals("144,238,144", slot(views, 4).BackColor);
    }

    /**
     * A single reschedule as the booking and slot screens make it: the picked line's booking is
     * given up and its units booked on another slot, with the same card and line.
     */
    @Test
    public void aRescheduledBookingGoesToTheServerAsANewOneAndAnExpiredOne() throws Exception {
        DataManager data = dataManager();
        String tomorrow = LocalDate.now().plusDays(1).toString();
        AttractionBookingView picked = data.getAttractionList(tomorrow, -1, -1, -1, "1A2B3C4D").get(0);
        // the transaction as the REST API reports it, its line with the booking made with it
        List<Transaction> transactions = new Gson().fromJson("[{\"TransactionId\":1003,\"TransactionLinesDTOList\":[{\"TransactionId\":1003,"
                + "\"LineId\":5004,\"ProductId\":31,\"ProductName\":\"Laser Tag Session\",\"CardNumber\":\"1A2B3C4D\",\"AttractionBookingDTO\":"
                + new Gson().toJson(picked.AttractionBookingDTO) + "}]}]", new TypeToken<List<Transaction>>() {}.getType());

        ScheduleDetails details = new ScheduleDetails();
        details.setIsGroupReschedule(false);
        details.selectedTrxIdCard(picked.CardNumber, picked.AttractionBookingDTO.getTrxId(), picked.AttractionBookingDTO.getLineId());
        details.saveTransaction(transactions);
        details.createProductQtyMap();
        details.saveAttractionScheduleView(data.getAttractionScheduleView(tomorrow, false, "-1", null, null, details.createProductListString(), false, false));
        // handed to the slot screen through preference 194
        details.convertListToGson();
        details = new Gson().fromJson(new Gson().toJson(details), ScheduleDetails.class);
        details.convertGsonToList();
        assertEquals("2", details.getProductList().get(0).getPurchasedQty());
        assertEquals(1, details.getSelectedAttractionBooking().size());
        assertEquals(4, details.getAttractionScheduleViewList().size());

        AttractionBookingDTO old = details.getSelectedAttractionBooking().get(0);
        details.removeAttractionBooking(old);
        details.updateProductQty(31, "2", ScheduleDetails.Operation.DECREMENT);
        details.updateAttractionScheduleView(old, true, 2);
        AttractionScheduleDTO target = slot(details.getAttractionScheduleViewList(), 2).ScheduleDetailsDTO;
        for (int i = 0; i < 2; i++) {
            AttractionBookingDTO booking = new AttractionBookingDTO();
            booking.setAttractionProductId(target.getProductId());
            booking.setAttractionScheduleId(target.getScheduleId());
            booking.setScheduleFromDate(target.getScheduleFromDate());
            booking.setBookedUnits(1);
            details.addBookingIntoList(booking);
            details.updateAttractionScheduleView(booking, false, 1);
        }
        details.updateProductQty(31, "2", ScheduleDetails.Operation.INCREMENT);
        assertEquals(details.getProductQtyMap().get(31), details.getProductList().get(0).getPurchasedQty());
        assertEquals(2, target.getBookedUnits());

        details.updateBookingWithTransaction();
        details.generateFinalBookingList();
        assertEquals(3, details.getNewAttractionBookings().size());
        assertTrue(data.updateAttractionBooking(details.getNewAttractionBookings()));
        List<AttractionBookingView> bookings = data.getAttractionList(tomorrow, -1, 1003, -1, "1A2B3C4D");
        assertEquals(2, bookings.size());
        for (AttractionBookingView booking : bookings) {
            assertEquals(2, booking.AttractionBookingDTO.getAttractionScheduleId());
            assertEquals(5004, booking.AttractionBookingDTO.getLineId());
            assertEquals("John Smith", booking.CustomerName);
        }
    }

    private static DayAttractionScheduleDTO record(AttractionScheduleDTO schedule, String status, boolean active) {
        return new DayAttractionScheduleDTO(-1, schedule.getScheduleId(), schedule.getFacilityMapId(), schedule.getScheduleFromDate(),
                status, "", active, "", schedule.getScheduleFromDate(), schedule.getSiteId(), status.equals("BLOCKED"), -1,
                schedule.getScheduleToDate(), schedule.getAttractionPlayId(), schedule.getAttractionPlayName(), schedule.getScheduleName(),
                schedule.getScheduleFromTime(), schedule.getScheduleToTime(), "", true);
    }
}
