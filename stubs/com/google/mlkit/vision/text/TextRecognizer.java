// Stand-in for ML Kit's on-device text recogniser: reads lower-case words printed dark on light in the
// 5x7 dot font GLYPHS, at any whole scale, one block per line.
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.List;

public class TextRecognizer {
    /** Letters a..z, 7 rows of 5 dots each, top row in the highest bits; every letter stands on row 7. */
    public static final long[] GLYPHS = {0x000E0BE2FL, 0x421E8C63EL, 0x000E8420EL, 0x042F8C62FL,
            0x000E8FE0EL, 0x191E42108L, 0x01F18BC2EL, 0x421E8C631L, 0x20184211CL, 0x080610A4CL,
            0x4212A6292L, 0x61084211CL, 0x001AAD6B5L, 0x001E8C631L, 0x000E8C62EL, 0x03D18FA10L,
            0x01F18BC21L, 0x0016CC210L, 0x000F8383EL, 0x211E42126L, 0x00118C66DL, 0x00118C544L,
            0x00118D6AAL, 0x001151151L, 0x02318BC2EL, 0x001F1111FL};

    /**
     * The image's rotation is ignored here, unlike ML Kit, which reads the picture turned by it,
     * and the task is already complete when returned.
     */
    public Task<Text> process(InputImage image) {
        List<Text.TextBlock> blocks = new ArrayList<>();
        for (String line : read(image.getBitmapInternal())) {
            blocks.add(new Text.TextBlock(line));
        }
        return Tasks.forResult(new Text(blocks));
    }

    private static List<String> read(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        boolean[][] ink = new boolean[h][w];
        // The thinnest run of dark dots across a row is one dot: the scale the text is printed at.
        int scale = Integer.MAX_VALUE;
        for (int y = 0; y < h; y++) {
            int run = 0;
            for (int x = 0; x <= w; x++) {
                if (x < w) {
                    int c = pixels[y * w + x];
                    ink[y][x] = Color.red(c) + Color.green(c) + Color.blue(c) < 384;
                }
                if (x < w && ink[y][x]) {
                    run++;
                } else if (run > 0) {
                    scale = Math.min(scale, run);
                    run = 0;
                }
            }
        }
        List<String> lines = new ArrayList<>();
        int y = 0;
        while (scale < Integer.MAX_VALUE && y < h) {
            if (!rowHasInk(ink[y])) {
                y++;
                continue;
            }
            // A line ends where more than one dot row stays blank; its last inked row is the baseline.
            int bottom = y, blank = 0;
            for (int r = y; r < h && blank <= scale; r++) {
                if (rowHasInk(ink[r])) {
                    bottom = r;
                    blank = 0;
                } else {
                    blank++;
                }
            }
            String line = readLine(ink, bottom - 7 * scale + 1, bottom, scale);
            if (!line.isEmpty()) lines.add(line);
            y = bottom + 1;
        }
        return lines;
    }

    private static boolean rowHasInk(boolean[] row) {
        for (boolean b : row) if (b) return true;
        return false;
    }

    private static String readLine(boolean[][] ink, int top, int bottom, int scale) {
        StringBuilder text = new StringBuilder();
        int w = ink[0].length, lastEnd = -1;
        for (int x = 0; x < w; ) {
            if (!columnHasInk(ink, x, top, bottom)) {
                x++;
                continue;
            }
            int start = x;
            while (x < w && columnHasInk(ink, x, top, bottom)) x++;
            if (lastEnd >= 0 && start - lastEnd >= 3 * scale) text.append(' ');
            lastEnd = x;
            text.append(match(ink, start, top, Math.round((x - start) / (float) scale), scale));
        }
        return text.toString();
    }

    private static boolean columnHasInk(boolean[][] ink, int x, int top, int bottom) {
        for (int y = Math.max(0, top); y <= bottom; y++) if (ink[y][x]) return true;
        return false;
    }

    /** The letter of that width whose dots differ least from the sampled ones. */
    private static char match(boolean[][] ink, int left, int top, int width, int scale) {
        char best = '?';
        int bestMiss = Integer.MAX_VALUE;
        for (int g = 0; g < GLYPHS.length; g++) {
            if (glyphWidth(GLYPHS[g]) != width) continue;
            int miss = 0;
            for (int r = 0; r < 7; r++) {
                for (int c = 0; c < width; c++) {
                    int y = top + r * scale + scale / 2, x = left + c * scale + scale / 2;
                    boolean dot = y >= 0 && y < ink.length && x < ink[0].length && ink[y][x];
                    if (dot != dot(GLYPHS[g], r, c)) miss++;
                }
            }
            if (miss < bestMiss) {
                bestMiss = miss;
                best = (char) ('a' + g);
            }
        }
        return best;
    }

    public static boolean dot(long glyph, int row, int col) {
        return (glyph >> ((6 - row) * 5 + (4 - col)) & 1) != 0;
    }

    public static int glyphWidth(long glyph) {
        int width = 0;
        for (int c = 0; c < 5; c++) for (int r = 0; r < 7; r++) if (dot(glyph, r, c)) width = c + 1;
        return width;
    }
}
