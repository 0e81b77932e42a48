package com.talrero.parafaithhlibrary.transaction;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A modifier set of a purchased product, with the modifiers chosen from it. The first
 * minSelectable modifiers chosen are the mandatory ones.
 */
public class TrxModifierSet implements Serializable {
    private static final long serialVersionUID = 1L;

    private String showInPos;
    private int minSelectableModsCount;
    private ArrayList<TrxLineWithModifier> selectedModifiers;

    public TrxModifierSet(String modifierSetName, String modifierSetId, String showInPos, int minSelectableModsCount,
                          int maxSelectableModsCount, int freeModsCount, ArrayList<TrxLineWithModifier> selectedModifiers) {
        this.showInPos = showInPos;
        this.minSelectableModsCount = minSelectableModsCount;
        this.selectedModifiers = selectedModifiers;
    }

    public ArrayList<TrxLineWithModifier> getSelectedModifiers() {
        return selectedModifiers;
    }

    /**
     * Whether the index-th modifier chosen is one of the set's mandatory selections, which can't
     * be removed on its own.
     */
    public boolean isMandatoryModifier(int index) {
        return index < minSelectableModsCount;
    }
}
