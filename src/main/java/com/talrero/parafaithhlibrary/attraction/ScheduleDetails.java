package com.talrero.parafaithhlibrary.attraction;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talrero.parafaithhlibrary.facility.FacilityMapDTO;
import com.talrero.parafaithhlibrary.lookups.LookupValuesDTO;
import com.talrero.parafaithhlibrary.restservice.transaction.Transaction;
import com.talrero.parafaithhlibrary.restservice.transaction.TransactionLinesDTO;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * What the attraction screens hand each other (as JSON in preference 194 or as an intent extra):
 * the facility maps and the slot colours, the slots of the day, and for a reschedule the
 * transaction, its attraction products with the units they hold, the bookings being given up and
 * the new ones, and for a group reschedule the cards the new bookings go to.
 * <p>
 * The slots and the transactions travel as JSON text: convertListToGson before handing the
 * details on, convertGsonToList after taking them.
 */
public class ScheduleDetails implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The lookup whose values are the slot states and whose descriptions their colours ("r,g,b"). */
    public static final String LOOKUP_NAME = "ATTRACTION_SCHEDULE_COLOR_CODE";

    /** 0: a new booking, 1: a reschedule. */
    public static final List<String> flowType = Arrays.asList("NEW", "RESCHEDULE");

    /** The slot states with a colour: 1 marks the slot picked first, 2 the slot it goes to. */
    public static final List<String> statusType = Arrays.asList("OPEN", "SELECTED", "TARGET", "BOOKED", "BLOCKED", "RESERVED", "PAST");

    /** The facility-map choice that stands for all of them. */
    private static final String ALL_FACILITIES = "- All -";

    public enum Operation {
        NONE, INCREMENT, DECREMENT, MOVE_SCHEDULE, MOVE_BOOKING, BLOCK_SCHEDULE, UNBLOCK_SCHEDULE, RESERVE_SCHEDULE, RELEASE_SCHEDULE
    }

    /** Slot state -> colour "r,g,b". */
    private LinkedHashMap<String, String> colorCodes = new LinkedHashMap<String, String>();
    private ArrayList<FacilityMapDTO> facilityMapList = new ArrayList<FacilityMapDTO>();
    /** Facility map id -> name, with -1 for all of them. */
    private HashMap<Integer, String> hashMap = new HashMap<Integer, String>();
    private ArrayList<AttractionScheduleDTO> scheduleList = new ArrayList<AttractionScheduleDTO>();
    private ArrayList<DayAttractionScheduleDTO> dayAttractionList = new ArrayList<DayAttractionScheduleDTO>();

    private transient ArrayList<AttractionScheduleView> attractionScheduleViewList = new ArrayList<AttractionScheduleView>();
    private String attractionScheduleViewJson;
    private transient ArrayList<Transaction> transactions = new ArrayList<Transaction>();
    private String transactionsJson;

    private boolean isGroupReschedule;
    private String selectedCardNumber = "";
    private int selectedTrxId = -1;
    private int selectedLineId = -1;

    private ArrayList<Product> productList = new ArrayList<Product>();
    /** Product id -> the units of it the bookings being rescheduled hold (as text). */
    private LinkedHashMap<Integer, String> productQtyMap = new LinkedHashMap<Integer, String>();
    /** The bookings being rescheduled, as they were. */
    private ArrayList<AttractionBookingDTO> originalBookings = new ArrayList<AttractionBookingDTO>();
    /** The bookings as the reschedule stands: the old ones still kept and the new ones (id -1). */
    private ArrayList<AttractionBookingDTO> attractionBooking = new ArrayList<AttractionBookingDTO>();
    /** What goes to the server: the new bookings and the old ones given up (expired). */
    private ArrayList<AttractionBookingDTO> newAttractionBookings = new ArrayList<AttractionBookingDTO>();
    private ArrayList<ProductATBTrxDTO> productATBTrxDTOs = new ArrayList<ProductATBTrxDTO>();

    /*
     * Colours and facility maps
     */

    public void saveColorCode(ArrayList<LookupValuesDTO> lookupValues) {
        colorCodes.clear();
        for (LookupValuesDTO value : lookupValues)
            colorCodes.put(value.getLookupValue(), value.getDescription());
    }

    /** The colour "r,g,b" of a slot state, "" when it has none. */
    public String getColorCode(String status) {
        String color = colorCodes.get(status);
        return color == null ? "" : color;
    }

    public List<String> getAllStatus() {
        return new ArrayList<String>(colorCodes.keySet());
    }

    public void saveFacilityMapList(ArrayList<FacilityMapDTO> facilityMaps) {
        facilityMapList = facilityMaps;
    }

    /** The facility map with this id, null when it is not known. */
    public FacilityMapDTO getFacilityById(int facilityMapId) {
        for (FacilityMapDTO facilityMap : facilityMapList)
            if (facilityMap.getFacilityMapId() == facilityMapId)
                return facilityMap;
        return null;
    }

    /**
     * Maps the id of each known facility map (from the facility map list, the schedules and the
     * slots) to its name, and -1 to "- All -".
     */
    public void createFacilityNameIdMapping() {
        hashMap.clear();
        hashMap.put(-1, ALL_FACILITIES);
        for (FacilityMapDTO facilityMap : facilityMapList)
            hashMap.put(facilityMap.getFacilityMapId(), facilityMap.getFacilityMapName());
        for (AttractionScheduleDTO schedule : scheduleList)
            hashMap.put(schedule.getFacilityMapId(), schedule.getFacilityMapName());
        for (AttractionScheduleView view : attractionScheduleViewList)
            hashMap.put(view.ScheduleDetailsDTO.getFacilityMapId(), view.ScheduleDetailsDTO.getFacilityMapName());
    }

    /** Facility map id -> name, with -1 for "- All -". */
    public HashMap<Integer, String> getHashMap() {
        return hashMap;
    }

    public String getFacilityNameById(int facilityMapId) {
        return hashMap.get(facilityMapId);
    }

    /** The id of the facility map with this name; -1 for "- All -" or a name not known. */
    public int getFacilityByName(String facilityMapName) {
        for (Integer facilityMapId : hashMap.keySet())
            if (hashMap.get(facilityMapId).equals(facilityMapName))
                return facilityMapId;
        return -1;
    }

    /** Keeps only the facility maps that have slots (those of the products being rescheduled). */
    public void filterFacilityOnProduct() {
        HashMap<Integer, String> filtered = new HashMap<Integer, String>();
        filtered.put(-1, ALL_FACILITIES);
        for (AttractionScheduleView view : attractionScheduleViewList) {
            int facilityMapId = view.ScheduleDetailsDTO.getFacilityMapId();
            String name = hashMap.containsKey(facilityMapId) ? hashMap.get(facilityMapId) : view.ScheduleDetailsDTO.getFacilityMapName();
            filtered.put(facilityMapId, name);
        }
        hashMap = filtered;
    }

    /*
     * Schedules and slots
     */

    public void saveScheduleDetails(List<AttractionScheduleDTO> schedules) {
        scheduleList = new ArrayList<AttractionScheduleDTO>(schedules);
    }

    public void saveDayAttractionList(List<DayAttractionScheduleDTO> dayAttractions) {
        dayAttractionList = new ArrayList<DayAttractionScheduleDTO>(dayAttractions);
    }

    /** The day's record with this id (from the day's records or the slots), null when none has it. */
    public DayAttractionScheduleDTO getDayAttractionForId(int dayAttractionScheduleId) {
        for (DayAttractionScheduleDTO dayAttraction : dayAttractionList)
            if (dayAttraction.getDayAttractionScheduleId() == dayAttractionScheduleId)
                return dayAttraction;
        for (AttractionScheduleView view : attractionScheduleViewList)
            if (view.DayAttractionScheduleDTO != null && view.DayAttractionScheduleDTO.getDayAttractionScheduleId() == dayAttractionScheduleId)
                return view.DayAttractionScheduleDTO;
        return null;
    }

    public void saveAttractionScheduleView(List<AttractionScheduleView> views) {
        attractionScheduleViewList.clear();
        attractionScheduleViewList.addAll(views);
    }

    public List<AttractionScheduleView> getAttractionScheduleViewList() {
        return attractionScheduleViewList;
    }

    public void clearScheduleDeatils() {
        attractionScheduleViewList.clear();
    }

    /**
     * The slots by facility map name; "- All -" holds the slot list itself, so clearing the slots
     * empties it too.
     */
    public HashMap<String, List<AttractionScheduleView>> generateFilterAttraction() {
        HashMap<String, List<AttractionScheduleView>> filtered = new LinkedHashMap<String, List<AttractionScheduleView>>();
        filtered.put(ALL_FACILITIES, attractionScheduleViewList);
        for (AttractionScheduleView view : attractionScheduleViewList) {
            int facilityMapId = view.ScheduleDetailsDTO.getFacilityMapId();
            String name = hashMap.containsKey(facilityMapId) ? hashMap.get(facilityMapId) : view.ScheduleDetailsDTO.getFacilityMapName();
            if (!filtered.containsKey(name))
                filtered.put(name, new ArrayList<AttractionScheduleView>());
            filtered.get(name).add(view);
        }
        return filtered;
    }

    /**
     * Counts units of the booking's slot as free again (release) or as taken.
     */
    public void updateAttractionScheduleView(AttractionBookingDTO booking, boolean release, int units) {
        for (AttractionScheduleView view : attractionScheduleViewList) {
            AttractionScheduleDTO schedule = view.ScheduleDetailsDTO;
            if (schedule.getScheduleId() == booking.getAttractionScheduleId()
                    && schedule.getScheduleFromDate().equals(booking.getScheduleFromDate())) {
                int change = release ? -units : units;
                schedule.setBookedUnits(schedule.getBookedUnits() + change);
                schedule.setAvailableUnits(schedule.getAvailableUnits() - change);
            }
        }
    }

    /*
     * The reschedule
     */

    public void saveTransaction(List<Transaction> transactionList) {
        transactions = new ArrayList<Transaction>(transactionList);
    }

    public void setIsGroupReschedule(boolean isGroupReschedule) {
        this.isGroupReschedule = isGroupReschedule;
    }

    public boolean isRescheduleGroup() {
        return isGroupReschedule;
    }

    /** The booking picked for the reschedule: its card, transaction and transaction line. */
    public void selectedTrxIdCard(String cardNumber, int trxId, int lineId) {
        selectedCardNumber = cardNumber;
        selectedTrxId = trxId;
        selectedLineId = lineId;
    }

    /**
     * From the transaction: the bookings being rescheduled (those of the picked line, or of all
     * its lines for a group), the products they were made with and the units each holds. The
     * first product is the selected one.
     */
    public void createProductQtyMap() {
        productQtyMap.clear();
        productList.clear();
        originalBookings.clear();
        attractionBooking.clear();
        for (Transaction transaction : transactions) {
            if (transaction.getTransactionId() != selectedTrxId)
                continue;
            for (TransactionLinesDTO line : transaction.getTransactionLinesDTOList()) {
                AttractionBookingDTO booking = line.getAttrBookingDTO();
                if (booking == null || (!isGroupReschedule && line.getLineId() != selectedLineId))
                    continue;
                int productId = line.getProductId();
                int units = booking.getBookedUnits();
                if (productQtyMap.containsKey(productId)) {
                    units += Integer.parseInt(productQtyMap.get(productId));
                } else {
                    productList.add(new Product(productId, line.getProductName(), "0", productList.isEmpty()));
                }
                productQtyMap.put(productId, String.valueOf(units));
                originalBookings.add(booking);
                attractionBooking.add(booking);
            }
        }
        for (Product product : productList)
            product.setPurchasedQty(productQtyMap.get(product.getProductId()));
    }

    /** The ids of the products being rescheduled, comma separated. */
    public String createProductListString() {
        StringBuilder ids = new StringBuilder();
        for (Product product : productList) {
            if (ids.length() > 0)
                ids.append(',');
            ids.append(product.getProductId());
        }
        return ids.toString();
    }

    public ArrayList<Product> getProductList() {
        return productList;
    }

    public LinkedHashMap<Integer, String> getProductQtyMap() {
        return productQtyMap;
    }

    /** The units of the product the reschedule has to place. */
    public int getPurchasableProductQty(int productId) {
        return Integer.parseInt(productQtyMap.get(productId));
    }

    public void updateSelectedProduct(int productId) {
        for (Product product : productList)
            product.setSelectedFlag(product.getProductId() == productId);
    }

    /** Adds (INCREMENT) or takes away (DECREMENT) units of the product the bookings hold. */
    public void updateProductQty(int productId, String qty, Operation operation) {
        for (Product product : productList) {
            if (product.getProductId() != productId)
                continue;
            int purchased = Integer.parseInt(product.getPurchasedQty());
            if (operation == Operation.INCREMENT)
                purchased += Integer.parseInt(qty);
            else if (operation == Operation.DECREMENT)
                purchased -= Integer.parseInt(qty);
            product.setPurchasedQty(String.valueOf(purchased));
        }
    }

    /** The bookings being rescheduled that are still kept. */
    public ArrayList<AttractionBookingDTO> getSelectedAttractionBooking() {
        ArrayList<AttractionBookingDTO> kept = new ArrayList<AttractionBookingDTO>();
        for (AttractionBookingDTO booking : attractionBooking)
            if (booking.getBookingId() != -1)
                kept.add(booking);
        return kept;
    }

    public ArrayList<AttractionBookingDTO> getAttractionBooking() {
        return attractionBooking;
    }

    public void addBookingIntoList(AttractionBookingDTO booking) {
        attractionBooking.add(booking);
    }

    public void removeAttractionBooking(AttractionBookingDTO booking) {
        attractionBooking.remove(booking);
    }

    /** The new bookings of a single reschedule stay with the picked card and transaction line. */
    public void updateBookingWithTransaction() {
        for (AttractionBookingDTO booking : attractionBooking) {
            if (booking.getBookingId() != -1)
                continue;
            booking.setTrxId(selectedTrxId);
            booking.setLineId(selectedLineId);
            booking.setCardNumber(selectedCardNumber);
        }
    }

    /**
     * What goes to the server: the new bookings, and the old ones given up, marked expired. An old
     * booking is known by its id, as the lists are separate copies once read back from JSON.
     */
    public void generateFinalBookingList() {
        newAttractionBookings.clear();
        for (AttractionBookingDTO original : originalBookings) {
            boolean kept = false;
            for (AttractionBookingDTO booking : attractionBooking)
                if (booking.getBookingId() == original.getBookingId())
                    kept = true;
            if (!kept) {
                original.setExpired(true);
                newAttractionBookings.add(original);
            }
        }
        for (AttractionBookingDTO booking : attractionBooking)
            if (booking.getBookingId() == -1)
                newAttractionBookings.add(booking);
    }

    public List<AttractionBookingDTO> getNewAttractionBookings() {
        return newAttractionBookings;
    }

    /*
     * Cards of a group reschedule
     */

    /**
     * One entry per product: its new bookings, and the transaction's cards with their lines of
     * the product.
     */
    public void createProductAtbTrxDto() {
        productATBTrxDTOs.clear();
        for (Product product : productList) {
            ProductATBTrxDTO productATBTrxDTO = new ProductATBTrxDTO(product);
            for (AttractionBookingDTO booking : attractionBooking)
                if (booking.getBookingId() == -1 && booking.getAttractionProductId() == product.getProductId())
                    productATBTrxDTO.getAtbList().add(booking);
            for (TransactionLinesDTO line : transactionLines(product.getProductId())) {
                TrxCardLine cardLine = null;
                for (TrxCardLine existing : productATBTrxDTO.getTrxCardLines())
                    if (existing.getCardNumber().equals(line.getCardNumber()))
                        cardLine = existing;
                if (cardLine == null) {
                    cardLine = new TrxCardLine(line.getCardNumber());
                    productATBTrxDTO.getTrxCardLines().add(cardLine);
                }
                cardLine.getTrxLineDTO().add(line);
            }
            productATBTrxDTOs.add(productATBTrxDTO);
        }
    }

    public ArrayList<ProductATBTrxDTO> getProductATBTrxDTOs() {
        return productATBTrxDTOs;
    }

    /** The booking goes to the card picked from the transaction's cards. */
    public void attachCardIntoProduct(TrxCardLine card, ProductATBTrxDTO product, AttractionBookingDTO booking) {
        for (AttractionBookingDTO productBooking : product.getAtbList())
            if (productBooking == booking)
                productBooking.setCardNumber(card.getCardNumber());
    }

    /** A tapped card goes to the product's first new booking without a card. */
    public void updateTappedCard(String cardNumber, ProductATBTrxDTO product) {
        for (AttractionBookingDTO booking : product.getAtbList()) {
            if (booking.getCardNumber().equals("")) {
                booking.setCardNumber(cardNumber);
                return;
            }
        }
    }

    /**
     * Gives each new booking a line of the transaction with its product, a line holding as many
     * units as its quantity: a line on the booking's card with units left when there is one, else
     * the next line with units left; then makes the list for the server.
     */
    public void assignTrxIntoATB() {
        for (ProductATBTrxDTO product : productATBTrxDTOs) {
            ArrayList<TransactionLinesDTO> lines = transactionLines(product.getProduct().getProductId());
            HashMap<TransactionLinesDTO, Integer> unitsLeft = new HashMap<TransactionLinesDTO, Integer>();
            for (TransactionLinesDTO line : lines) {
                int left = (int) Math.round(line.getQuantity());
                for (AttractionBookingDTO kept : getSelectedAttractionBooking())
                    if (line.getAttrBookingDTO() != null && kept.getBookingId() == line.getAttrBookingDTO().getBookingId())
                        left -= kept.getBookedUnits();
                unitsLeft.put(line, left);
            }
            for (AttractionBookingDTO booking : product.getAtbList()) {
                TransactionLinesDTO line = null;
                for (TransactionLinesDTO freeLine : lines)
                    if (line == null && unitsLeft.get(freeLine) >= booking.getBookedUnits() && booking.getCardNumber().equals(freeLine.getCardNumber()))
                        line = freeLine;
                for (TransactionLinesDTO freeLine : lines)
                    if (line == null && unitsLeft.get(freeLine) >= booking.getBookedUnits())
                        line = freeLine;
                booking.setTrxId(selectedTrxId);
                if (line != null) {
                    booking.setLineId(line.getLineId());
                    unitsLeft.put(line, unitsLeft.get(line) - booking.getBookedUnits());
                }
            }
        }
        generateFinalBookingList();
    }

    /** The lines of the picked transaction with this product. */
    private ArrayList<TransactionLinesDTO> transactionLines(int productId) {
        ArrayList<TransactionLinesDTO> lines = new ArrayList<TransactionLinesDTO>();
        for (Transaction transaction : transactions)
            if (transaction.getTransactionId() == selectedTrxId)
                for (TransactionLinesDTO line : transaction.getTransactionLinesDTOList())
                    if (line.getProductId() == productId)
                        lines.add(line);
        return lines;
    }

    /*
     * Handing the details on
     */

    /** Keeps the slots and the transactions as JSON text, which travels with the details. */
    public void convertListToGson() {
        Gson gson = new Gson();
        attractionScheduleViewJson = gson.toJson(attractionScheduleViewList);
        transactionsJson = gson.toJson(transactions);
    }

    /** Taken from an intent: the slots and the transactions come back from their JSON text. */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        convertGsonToList();
    }

    /** Reads back the slots and the transactions that convertListToGson kept. */
    public void convertGsonToList() {
        Gson gson = new Gson();
        attractionScheduleViewList = new ArrayList<AttractionScheduleView>();
        if (attractionScheduleViewJson != null)
            attractionScheduleViewList = gson.fromJson(attractionScheduleViewJson, new TypeToken<ArrayList<AttractionScheduleView>>() {}.getType());
        transactions = new ArrayList<Transaction>();
        if (transactionsJson != null)
            transactions = gson.fromJson(transactionsJson, new TypeToken<ArrayList<Transaction>>() {}.getType());
    }
}
