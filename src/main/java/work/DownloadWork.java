package work;

import com.jalnevia.app.AccountStore;
import com.jalnevia.app.ClockTimerData;

import java.util.function.BooleanSupplier;

/**
 * Puts an imported timer sound (a file TimerSoundPlayer.importSound wrote) into one of the three
 * sound slots. Once the state refers to the file, fileKept tells the importing task not to delete
 * it on a later failure.
 */
public final class DownloadWork implements AccountStore.StateEditor {
    public final BooleanSupplier stillCurrent;
    public final int slot;
    public final String fileName;
    public final boolean[] fileKept;

    public DownloadWork(BooleanSupplier stillCurrent, int slot, String fileName, boolean[] fileKept) {
        this.stillCurrent = stillCurrent;
        this.slot = slot;
        this.fileName = fileName;
        this.fileKept = fileKept;
    }

    @Override
    public final void edit3(ClockTimerData state) {
        // An import finished after the user or page changed must not land in the new state.
        AccountStore.ensureActive(stillCurrent);
        if (slot < 0 || slot >= state.sounds.length) throw new IllegalArgumentException("音效位置无效。");
        state.sounds[slot] = fileName;
        fileKept[0] = true;
    }
}
