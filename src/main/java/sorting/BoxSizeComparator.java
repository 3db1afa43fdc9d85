package sorting;

import com.jalnevia.app.OcrEngine;

import java.util.Comparator;

/**
 * Orders OCR text boxes largest first, so that OcrEngine keeps the biggest candidate regions
 * when it cuts the list down to four. kind is the case of the original merged comparator group;
 * only kind 5 (box area) is used by the code.
 */
public final class BoxSizeComparator implements Comparator<OcrEngine.TextRegion> {
    public final int kind;

    public BoxSizeComparator(int kind) {
        if (kind != 5) throw new IllegalArgumentException("unknown comparator kind " + kind);
        this.kind = kind;
    }

    @Override
    public final int compare(OcrEngine.TextRegion a, OcrEngine.TextRegion b) {
        // Areas fit a long: width and height are image sizes, and their product may pass int.
        int byArea = Long.compare((long) b.width * b.height, (long) a.width * a.height);
        if (byArea != 0) return byArea;
        // Equal areas keep a stable reading order, upper boxes first.
        int byTop = Integer.compare(a.top, b.top);
        return byTop != 0 ? byTop : Integer.compare(a.left, b.left);
    }
}
