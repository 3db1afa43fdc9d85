/*
 * Reads text out of a packed-int image with two ONNX models. The detection model scores a
 * downscaled copy of the image. Connected runs of cells at or above the threshold become padded
 * boxes in source pixels, and those boxes are filtered and ranked. Up to four boxes are cropped,
 * resized and decoded by the recognition model, using the character table loaded in the
 * constructor. Accepted lines are then joined. Both sessions and the table are built once, shared
 * by every call, and released by close().
 */
package com.jalnevia.app;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ordering.BoxScoreComparator;
import sorting.BoxSizeComparator;

/** ONNX text detection and recognition over packed pixel data. */
public final class OcrEngine implements AutoCloseable {
    /**
     * A detection cell scoring at least this value starts or joins a component; lower cells count
     * as background.
     */
    private static final float DET_THRESHOLD = 0.3f;
    public final OrtEnvironment environment = OrtEnvironment.getEnvironment();
    public final OrtSession detSession;
    public final OrtSession recSession;
    /**
     * Indexed like the recognition classes: index 0 is the empty string for class 0, which
     * decoding skips; indices 1..n are the lines of characters.txt; index n+1 is a single space.
     */
    public final ArrayList<String> characters = new ArrayList<>();

    /**
     * Expects det.onnx, rec.onnx and characters.txt in modelDir. On any failure it closes
     * whichever sessions were created and rethrows the original exception unchecked, so an
     * OrtException can escape even though only IOException is declared.
     */
    public OcrEngine(File modelDir) throws IOException {
        OrtSession createdDet = null;
        OrtSession createdRec = null;
        try {
            // The options are only needed while the sessions are created, so try-with-resources
            // closes them right after.
            try (OrtSession.SessionOptions options = new OrtSession.SessionOptions()) {
                options.setIntraOpNumThreads(2);
                options.setInterOpNumThreads(1);
                createdDet = environment.createSession(new File(modelDir, "det.onnx").getPath(), options);
                createdRec = environment.createSession(new File(modelDir, "rec.onnx").getPath(), options);
            }
            characters.add("");
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(new File(modelDir, "characters.txt")), "UTF-8"))) {
                // The loop body is empty because each line, empty lines included, is added in the
                // update clause.
                for (String line; (line = reader.readLine()) != null; characters.add(line)) {
                }
            }
            characters.add(" ");
        } catch (Exception error) {
            // Release whichever sessions were created before the failure
            if (createdDet != null) {
                try {
                    createdDet.close();
                } catch (Exception ignored) {
                }
            }
            if (createdRec != null) {
                try {
                    createdRec.close();
                } catch (Exception ignored) {
                }
            }
            throw sneakyThrow(error);
        }
        // The final fields are assigned only after every step has succeeded.
        detSession = createdDet;
        recSession = createdRec;
    }

    /**
     * Pixels are row-major, width*height packed ints. Returns the accepted lines joined together,
     * or an empty string when none pass.
     */
    public final String recognizeText(int width, int height, int[] pixels) throws OrtException {
        // For example, 2560x1440 gives scale 0.5, then 1280 wide and rint(22.5)=22 rows of 32, so
        // 704 high. A 20x10 image keeps scale 1 and each side rounds to 0 or 1 blocks, clamped up
        // to 32.
        double scale = Math.min(1.0, 1280.0 / Math.max(width, height));
        int detWidth = Math.max(32, (int) Math.rint(width * scale / 32.0) * 32);
        int detHeight = Math.max(32, (int) Math.rint(height * scale / 32.0) * 32);
        // The tensor row length equals detWidth, so the detection input carries no padding
        // columns.
        float[] input = resampleToTensor(pixels, width, 0, 0, width, height, detWidth, detHeight, detWidth);
        TensorResult detection = runModel(detSession, input, detWidth, detHeight);
        // Takes the last two shape dimensions as width and height, and reads only the first
        // width*height values of the output.
        int detOutputWidth = (int) detection.shape[detection.shape.length - 1];
        int detOutputHeight = (int) detection.shape[detection.shape.length - 2];
        // Cells are marked visited when queued, so each enters the queue at most once, and a queue
        // the size of the map can never overflow.
        boolean[] visited = new boolean[detOutputWidth * detOutputHeight];
        int[] queue = new int[visited.length];
        ArrayList<TextRegion> regions = new ArrayList<>();
        // An 8-connected breadth-first fill tracks each component's bounding box, its cell count
        // (tail) and its score sum.
        for (int index = 0; index < visited.length; index++) {
            if (visited[index] || detection.data[index] < DET_THRESHOLD) {
                continue;
            }
            int head = 0;
            int tail = 0;
            queue[tail++] = index;
            visited[index] = true;
            int minX = detOutputWidth;
            int maxX = 0;
            int minY = detOutputHeight;
            int maxY = 0;
            float scoreSum = 0.0f;
            while (head < tail) {
                int current = queue[head++];
                int x = current % detOutputWidth;
                int y = current / detOutputWidth;
                minX = Math.min(minX, x);
                maxX = Math.max(maxX, x);
                minY = Math.min(minY, y);
                maxY = Math.max(maxY, y);
                scoreSum += detection.data[current];
                int yStart = Math.max(0, y - 1);
                int yEnd = Math.min(detOutputHeight - 1, y + 1);
                int xStart = Math.max(0, x - 1);
                int xEnd = Math.min(detOutputWidth - 1, x + 1);
                for (int ny = yStart; ny <= yEnd; ny++) {
                    for (int nx = xStart; nx <= xEnd; nx++) {
                        int neighbor = ny * detOutputWidth + nx;
                        if (!visited[neighbor]
                                && detection.data[neighbor] >= DET_THRESHOLD) {
                            visited[neighbor] = true;
                            queue[tail++] = neighbor;
                        }
                    }
                }
            }
            int componentWidth = maxX - minX + 1;
            int componentHeight = maxY - minY + 1;
            // Rejects components under 3 rows, taller than wide, with fewer than 8 cells, or with
            // a mean score below 0.5.
            if (componentHeight < 3 || componentWidth < componentHeight
                    || tail < 8 || (scoreSum / tail) < 0.5f) {
                continue;
            }
            // The pad is area*1.6 divided by the perimeter. For a 40x10 component that is
            // 400*1.6/100 = 6.4 cells on every side.
            double pad = componentWidth * componentHeight * 1.6
                    / (2 * (componentWidth + componentHeight));
            // Scales map cells to source pixels. With a 2560-wide image and a 1280-wide map, minX
            // 100 gives (100-6.4)*2 = 187. Left and top truncate, right and bottom take the
            // ceiling, and all four are clamped to the image.
            int left = Math.max(0, (int) ((minX - pad) * width / detOutputWidth));
            int top = Math.max(0, (int) ((minY - pad) * height / detOutputHeight));
            int right = Math.min(width, (int) Math.ceil((maxX + 1 + pad) * width / detOutputWidth));
            int bottom = Math.min(height, (int) Math.ceil((maxY + 1 + pad) * height / detOutputHeight));
            // Drops boxes that lie wholly in the left or right quarter of the image.
            if (right < width * 0.25 || left > width * 0.75) {
                continue;
            }
            int boxWidth = right - left;
            int boxHeight = bottom - top;
            if (boxWidth >= boxHeight) {
                regions.add(new TextRegion(left, top, boxWidth, boxHeight));
            }
        }
        // Orders with BoxSizeComparator(5), keeps at most the first four in a copy, and reorders
        // those with BoxScoreComparator(10) so lines are read in that order.
        Collections.sort(regions, new BoxSizeComparator(5));
        List<TextRegion> selected = regions.size() > 4 ? new ArrayList<>(regions.subList(0, 4)) : regions;
        Collections.sort(selected, new BoxScoreComparator(10));

        ArrayList<String> lines = new ArrayList<>();
        for (TextRegion region : selected) {
            // A 200x40 region becomes 240x48, placed in a 320-wide tensor. The width is capped at
            // 1536, and columns past the target width stay zero.
            int targetHeight = 48;
            int targetWidth = Math.min(1536, Math.max(1,
                    (int) Math.ceil(region.width * targetHeight / (double) region.height)));
            int tensorWidth = Math.max(320, targetWidth);
            float[] recInput = resampleToTensor(pixels, width, region.left, region.top,
                    region.width, region.height, targetWidth, targetHeight, tensorWidth);
            TensorResult recognition = runModel(recSession, recInput, tensorWidth, targetHeight);
            // Takes the last dimension as the class count and the one before it as the frame
            // count.
            int classCount = (int) recognition.shape[recognition.shape.length - 1];
            int frames = (int) recognition.shape[recognition.shape.length - 2];
            StringBuilder text = new StringBuilder();
            int previous = -1;
            int decoded = 0;
            float confidence = 0.0f;
            // Greedy decoding drops class 0 and collapses repeats. Frame winners 5,5,0,5,7 yield
            // classes 5,5,7, because the blank frame separates the two 5s.
            for (int frame = 0; frame < frames; frame++) {
                int offset = frame * classCount;
                int best = 0;
                // A strict comparison resolves ties to the lower class index.
                for (int cls = 1; cls < classCount; cls++) {
                    if (recognition.data[offset + cls] > recognition.data[offset + best]) best = cls;
                }
                // Class indices past the table's end produce no character.
                if (best != 0 && best != previous && best < characters.size()) {
                    text.append(characters.get(best));
                    confidence += recognition.data[offset + best];
                    decoded++;
                }
                previous = best;
            }
            // Trimming removes leading and trailing spaces, including ones from the final space
            // class.
            String line = text.toString().trim();
            float averageConfidence = decoded == 0 ? 0.0f : confidence / decoded;
            int readable = 0;
            for (int i = 0; i < line.length(); i++) {
                if (Character.isLetterOrDigit(line.charAt(i))) readable++;
            }
            // Set by any character in U+3400..U+9FFF or any lowercase letter.
            boolean hasCjkLetter = false;
            for (int i = 0; i < line.length(); i++) {
                char value = line.charAt(i);
                if ((value >= 0x3400 && value <= 0x9fff)
                        || Character.isLowerCase(value)) hasCjkLetter = true;
            }
            // Keeps a line only if it has at least two letters or digits, at most 160 characters,
            // a mean winning output of at least 0.8, and the flag above.
            boolean accepted = readable >= 2 && line.length() <= 160
                    && averageConfidence >= 0.8f && hasCjkLetter;
            if (accepted) {
                lines.add(line);
            }
        }
        // If any accepted line contains a character in U+3400..U+9FFF, lines without one are
        // dropped. Otherwise every accepted line is kept.
        boolean preferLanguage = false;
        for (String line : lines) preferLanguage |= containsChinese(line);
        StringBuilder output = new StringBuilder();
        for (String line : lines) {
            if (preferLanguage && !containsChinese(line)) continue;
            // Lines are separated by a fullwidth comma, and no separator comes before the first
            // line.
            if (output.length() > 0) output.append('，');
            output.append(line);
        }
        return output.toString();
    }

    /**
     * The input length must equal 3*height*width, in NCHW order, and it is bound to the session's
     * first input name. The first output is copied into a new array, so the data remains valid
     * after the result is closed.
     */
    public final TensorResult runModel(OrtSession session, float[] input, int width, int height)
            throws OrtException {
        FloatBuffer inputBuffer = FloatBuffer.wrap(input);
        long[] shape = {1, 3, height, width};
        try (OnnxTensor tensor = OnnxTensor.createTensor(environment, inputBuffer, shape);
             OrtSession.Result result = session.run(Collections.singletonMap(
                     session.getInputNames().iterator().next(), tensor))) {
            OnnxTensor output = (OnnxTensor) result.get(0);
            FloatBuffer buffer = output.getFloatBuffer();
            float[] data = new float[buffer.remaining()];
            buffer.get(data);
            return new TensorResult(data, output.getInfo().getShape());
        }
    }

    /**
     * Crops the box at left/top, with pixelWidth as the row stride, and bilinearly resizes it to
     * target size. It writes three planar channels, each with a row stride of tensorWidth.
     */
    public static float[] resampleToTensor(int[] pixels, int pixelWidth, int left, int top,
            int sourceWidth, int sourceHeight, int targetWidth, int targetHeight, int tensorWidth) {
        float[] output = new float[3 * targetHeight * tensorWidth];
        int channelSize = targetHeight * tensorWidth;
        for (int y = 0; y < targetHeight; y++) {
            // Uses half-pixel centres, clamped to the crop. Scaling 96 rows to 48 maps y=0 to 0.5,
            // blending rows 0 and 1 equally.
            double sourceY = (y + 0.5) * sourceHeight / targetHeight - 0.5;
            sourceY = Math.max(0, Math.min(sourceHeight - 1, sourceY));
            int y0 = (int) sourceY;
            int y1 = Math.min(y0 + 1, sourceHeight - 1);
            float wy = (float) (sourceY - y0);
            for (int x = 0; x < targetWidth; x++) {
                double sourceX = (x + 0.5) * sourceWidth / targetWidth - 0.5;
                sourceX = Math.max(0, Math.min(sourceWidth - 1, sourceX));
                int x0 = (int) sourceX;
                int x1 = Math.min(x0 + 1, sourceWidth - 1);
                float wx = (float) (sourceX - x0);
                int p00 = pixels[(top + y0) * pixelWidth + left + x0];
                int p01 = pixels[(top + y0) * pixelWidth + left + x1];
                int p10 = pixels[(top + y1) * pixelWidth + left + x0];
                int p11 = pixels[(top + y1) * pixelWidth + left + x1];
                for (int channel = 0; channel < 3; channel++) {
                    // Channel 0 reads bits 0-7, channel 1 bits 8-15 and channel 2 bits 16-23, so
                    // the top byte never enters the tensor.
                    int shift = channel * 8;
                    float top0 = ((p00 >> shift) & 0xff) * (1 - wx) + ((p01 >> shift) & 0xff) * wx;
                    float top1 = ((p10 >> shift) & 0xff) * (1 - wx) + ((p11 >> shift) & 0xff) * wx;
                    float value = top0 * (1 - wy) + top1 * wy;
                    // Maps 0..255 to -1..+1, so 0 becomes -1.0 and 255 becomes +1.0.
                    output[channel * channelSize + y * tensorWidth + x] = (value / 127.5f) - 1.0f;
                }
            }
        }
        return output;
    }

    /**
     * True when any character is in U+3400..U+9FFF. False for an empty string.
     */
    public static boolean containsChinese(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) >= 0x3400 && text.charAt(i) <= 0x9fff) return true;
        }
        return false;
    }

    @Override
    public final void close() {
        try {
            try { detSession.close(); } catch (OrtException e) { throw sneakyThrow(e); }
        } finally {
            try { recSession.close(); } catch (OrtException e) { throw sneakyThrow(e); }
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * A box in source-image pixels, built from a padded detection component.
     */
    public static final class TextRegion {
        public final int left;
        public final int top;
        public final int width;
        public final int height;

        public TextRegion(int left, int top, int width, int height) {
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * A flat copy of one model output, in the order given by its shape.
     */
    public static final class TensorResult {
        public final float[] data;
        public final long[] shape;

        public TensorResult(float[] data, long[] shape) {
            this.data = data;
            this.shape = shape;
        }
    }
}
