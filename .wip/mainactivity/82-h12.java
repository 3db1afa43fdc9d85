    // ---- H12: the 疯狂幸运抽 switch of the account menu list (ToggleListCallback)

    /**
     * Set by the code that (re)builds the account menu list (screen 4, section 0, contentList)
     * when the list should take the focus once its first 疯狂幸运抽 check has answered: the
     * entry may appear or go with that answer, so focusing earlier could land on a row that
     * moves. ToggleListCallback clears it and focuses the entry (or the first row).
     */
    public boolean restoreListFocus;
