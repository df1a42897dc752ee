package am.open.chat.emotion;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes every frame of a GIF into full-size bitmaps. read returns 0 for a decoded GIF, 1 for
 * data that is not a GIF and 2 for a stream that cannot be read (null included); it closes the
 * stream.
 */
final class GifDecoder {
    static final int STATUS_OK = 0;
    static final int STATUS_FORMAT_ERROR = 1;
    static final int STATUS_OPEN_ERROR = 2;
    private static final int DEFAULT_DELAY = 100;
    private static final int MAX_CODES = 4096;

    private byte[] data;
    private int pos;
    private int width;
    private int height;
    private int[] canvas;
    private int[] globalTable;
    private final List<Bitmap> frames = new ArrayList<Bitmap>();
    private final List<Integer> delays = new ArrayList<Integer>();
    private int current;

    // graphic control of the next image
    private int disposal;
    private boolean transparent;
    private int transIndex;
    private int delay;

    int read(InputStream in) {
        if (in == null) {
            return STATUS_OPEN_ERROR;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            data = out.toByteArray();
        } catch (IOException e) {
            return STATUS_OPEN_ERROR;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
        try {
            decode();
        } catch (RuntimeException e) {
            frames.clear();
            delays.clear();
        }
        data = null;
        return frames.isEmpty() ? STATUS_FORMAT_ERROR : STATUS_OK;
    }

    int getFrameCount() {
        return frames.size();
    }

    int getDelay(int n) {
        return n >= 0 && n < delays.size() ? delays.get(n) : -1;
    }

    Bitmap getFrame(int n) {
        if (n < 0 || n >= frames.size()) {
            return null;
        }
        current = n;
        return frames.get(n);
    }

    Bitmap nextFrame() {
        if (frames.isEmpty()) {
            return null;
        }
        current = (current + 1) % frames.size();
        return frames.get(current);
    }

    private void decode() {
        String header = new String(data, 0, 6);
        if (!header.startsWith("GIF")) {
            return;
        }
        pos = 6;
        width = readShort();
        height = readShort();
        int packed = readByte();
        pos += 2; // background colour index, pixel aspect ratio
        if ((packed & 0x80) != 0) {
            globalTable = readColorTable(2 << (packed & 7));
        }
        canvas = new int[width * height];
        while (pos < data.length) {
            int code = readByte();
            if (code == 0x2C) {
                readImage();
            } else if (code == 0x21) {
                if (readByte() == 0xF9) {
                    readByte(); // block size
                    int flags = readByte();
                    disposal = (flags >> 2) & 7;
                    transparent = (flags & 1) != 0;
                    delay = readShort() * 10;
                    transIndex = readByte();
                    readByte(); // terminator
                } else {
                    skipBlocks();
                }
            } else {
                return; // trailer or unknown
            }
        }
    }

    private void readImage() {
        int left = readShort();
        int top = readShort();
        int w = readShort();
        int h = readShort();
        int packed = readByte();
        int[] table = (packed & 0x80) != 0 ? readColorTable(2 << (packed & 7)) : globalTable;
        boolean interlaced = (packed & 0x40) != 0;
        int minCodeSize = readByte();
        ByteArrayOutputStream blocks = new ByteArrayOutputStream();
        int size;
        while ((size = readByte()) > 0) {
            blocks.write(data, pos, size);
            pos += size;
        }
        byte[] pixels = decodeLzw(blocks.toByteArray(), minCodeSize, w * h);

        int[] saved = disposal == 3 ? canvas.clone() : null;
        int pass = 0;
        int step = interlaced ? 8 : 1;
        int row = 0;
        for (int i = 0; i < h; i++) {
            int line = i;
            if (interlaced) {
                if (row >= h) {
                    pass++;
                    row = pass == 1 ? 4 : pass == 2 ? 2 : 1;
                    step = pass == 1 ? 8 : pass == 2 ? 4 : 2;
                }
                line = row;
                row += step;
            }
            int y = top + line;
            if (y >= height) {
                continue;
            }
            for (int x = 0; x < w && left + x < width; x++) {
                int index = pixels[i * w + x] & 0xFF;
                if (transparent && index == transIndex) {
                    continue;
                }
                canvas[y * width + left + x] = index < table.length ? table[index] : 0;
            }
        }
        frames.add(Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888));
        delays.add(delay > 0 ? delay : DEFAULT_DELAY);

        // dispose before the next frame: 2 clears the area, 3 restores what was there
        if (disposal == 2) {
            for (int y = top; y < top + h && y < height; y++) {
                for (int x = left; x < left + w && x < width; x++) {
                    canvas[y * width + x] = 0;
                }
            }
        } else if (saved != null) {
            canvas = saved;
        }
        disposal = 0;
        transparent = false;
        delay = 0;
    }

    private byte[] decodeLzw(byte[] block, int minCodeSize, int count) {
        byte[] pixels = new byte[count];
        short[] prefix = new short[MAX_CODES];
        byte[] suffix = new byte[MAX_CODES];
        byte[] stack = new byte[MAX_CODES + 1];
        int clear = 1 << minCodeSize;
        int end = clear + 1;
        int codeSize = minCodeSize + 1;
        int codeMask = (1 << codeSize) - 1;
        int available = clear + 2;
        int old = -1;
        int first = 0;
        for (int c = 0; c < clear; c++) {
            suffix[c] = (byte) c;
        }
        int datum = 0;
        int bits = 0;
        int in = 0;
        int top = 0;
        int out = 0;
        while (out < count) {
            if (top == 0) {
                while (bits < codeSize) {
                    if (in >= block.length) {
                        return pixels;
                    }
                    datum |= (block[in++] & 0xFF) << bits;
                    bits += 8;
                }
                int code = datum & codeMask;
                datum >>= codeSize;
                bits -= codeSize;
                if (code == clear) {
                    codeSize = minCodeSize + 1;
                    codeMask = (1 << codeSize) - 1;
                    available = clear + 2;
                    old = -1;
                    continue;
                }
                if (code == end || code > available) {
                    return pixels;
                }
                if (old == -1) {
                    stack[top++] = suffix[code];
                    old = code;
                    first = code;
                    continue;
                }
                int newCode = code;
                if (code == available) {
                    stack[top++] = (byte) first;
                    code = old;
                }
                while (code > clear) {
                    stack[top++] = suffix[code];
                    code = prefix[code];
                }
                first = suffix[code] & 0xFF;
                stack[top++] = (byte) first;
                if (available < MAX_CODES) {
                    prefix[available] = (short) old;
                    suffix[available] = (byte) first;
                    available++;
                    if ((available & codeMask) == 0 && available < MAX_CODES) {
                        codeSize++;
                        codeMask += available;
                    }
                }
                old = newCode;
            }
            pixels[out++] = stack[--top];
        }
        return pixels;
    }

    private int[] readColorTable(int size) {
        int[] table = new int[size];
        for (int i = 0; i < size; i++) {
            table[i] = 0xFF000000 | (readByte() << 16) | (readByte() << 8) | readByte();
        }
        return table;
    }

    private void skipBlocks() {
        int size;
        while ((size = readByte()) > 0) {
            pos += size;
        }
    }

    private int readByte() {
        return data[pos++] & 0xFF;
    }

    private int readShort() {
        return readByte() | (readByte() << 8);
    }
}
