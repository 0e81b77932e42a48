package com.talrero.parafaithhlibrary.attraction;

import java.io.Serializable;

/**
 * A slot as the schedule screens show it (GET Attraction/AttractionScheduleViews): the schedule,
 * the day's record of it (null when it has none), whether its time has passed, and its colour
 * ("r,g,b") for its state. The fields are named as the REST API names them.
 */
public class AttractionScheduleView implements Serializable {
    private static final long serialVersionUID = 1L;

    public AttractionScheduleDTO ScheduleDetailsDTO;
    public DayAttractionScheduleDTO DayAttractionScheduleDTO;
    public boolean PastSchedule;
    public String BackColor = "";
}
