package com.talrero.parafaithhlibrary.isActive;

/**
 * Which of the records the server sends are kept: the active ones.
 */
public class IsActive {

    public static boolean checkItemIsActiveOrInactive(boolean isActive) {
        return isActive;
    }
}
