package ordering;

import com.jalnevia.app.OcrEngine;

import java.util.Comparator;

/**
 * Puts the OCR text boxes kept for recognition into reading order: top to bottom, then left to
 * right, so that the recognized lines are joined in the order a viewer reads them. kind is the
 * case of the original merged comparator group; only kind 10 is used by the code.
 */
public final class BoxScoreComparator implements Comparator<OcrEngine.TextRegion> {
    public final int kind;

    public BoxScoreComparator(int kind) {
        if (kind != 10) throw new IllegalArgumentException("unknown comparator kind " + kind);
        this.kind = kind;
    }

    @Override
    public final int compare(OcrEngine.TextRegion a, OcrEngine.TextRegion b) {
        int byTop = Integer.compare(a.top, b.top);
        return byTop != 0 ? byTop : Integer.compare(a.left, b.left);
    }
}
