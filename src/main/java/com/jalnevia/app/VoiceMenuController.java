/*
 * Key-driven pause menu with seven entries; the labels and command keys share index order. While
 * the menu is active, menu, exit and back emit "resume", and confirm emits the key of the selected
 * entry. In directional mode the arrow keys move the selection with wraparound. Emitting sets
 * active to false before calling onCommand.
 */
package com.jalnevia.app;

import java.util.function.Consumer;

public final class VoiceMenuController {
    public static final String[] menuLabels = {"\u7ee7\u7eed\u6e38\u620f", "\u4e2a\u4eba\u4e2d\u5fc3", "\u64cd\u4f5c\u8bf4\u660e", "\u80cc\u666f\u97f3\u4e50\u5f00\u5173", "\u97f3\u6548\u5f00\u5173", "\u5207\u6362\u770b\u724c\u6216\u8bed\u97f3\u64cd\u4f5c", "\u9000\u51fa\u6e38\u620f"};
    public static final String[] menuKeys = {"continue", "profile", "help", "music", "effects", "visual", "exit"};
    public boolean directional;
    public final Consumer<String> onAnnounce;
    public final Consumer<String> onCommand;
    public boolean active;
    public int selectedIndex;
    public VoiceMenuController(Consumer<String> announce, Consumer<String> command) {
        onAnnounce = announce;
        onCommand = command;
    }
    /**
     * Returns false only while inactive; while active, every key is consumed.
     */
    public final boolean handleKey(String key) {
        if (!active) {
            return false;
        }
        if (key.equals("menu") || key.equals("exit") || key.equals("back")) {
            emit("resume");
            return true;
        }
        if (key.equals("confirm")) {
            emit(menuKeys[selectedIndex]);
            return true;
        }
        if (directional && (key.equals("up") || key.equals("down") || key.equals("left") || key.equals("right"))) {
            // Adding 6 modulo 7 steps back by one. From index 0, up gives (0+6)%7 = 6, the last
            // entry; from 6, down gives 0.
            selectedIndex = (selectedIndex + (!key.equals("up") && !key.equals("left") ? 1 : 6)) % 7;
        } else if (!key.equals("turn") && !key.equals("status") && !key.equals("lastplay")) {
            return true;
        }
        announceCurrent();
        return true;
    }
    public final void emit(String key) {
        // active is cleared first, so announceCurrent stays silent afterwards unless active is set
        // again.
        active = false;
        onCommand.accept(key);
    }
    public final void announceCurrent() {
        if (active) {
            onAnnounce.accept(menuLabels[selectedIndex] + "\u3002");
        }
    }
}
