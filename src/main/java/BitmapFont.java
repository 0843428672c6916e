/*
 * Renders text from a compact vector font held in one byte array. The constructor scans the array
 * once, reading the header metrics and recording, for each character code below the limit, where
 * its drawing commands start and how far it advances. drawString then replays those commands as
 * filled rectangles and lines through MIDP Graphics, while measureWidth and getHeight supply the
 * sizes used to honour the anchor. The array reference is kept and read again on every draw, so
 * its contents must not change after construction.
 */
import javax.microedition.lcdui.Graphics;

public final class BitmapFont {
    private byte[] glyphData;
    /**
     * Per character code, the index of the first vector of its glyph in glyphData, with the
     * glyph's vector count in the byte just before it; -1 marks a code with no glyph.
     */
    private short[] glyphOffsets;
    /**
     * Horizontal advance per character code, taken from the fourth byte of the glyph record.
     */
    private short[] glyphWidths;

    private int ascent;
    private int descent;
    private int leading;

    /**
     * Size of both tables; 256 unless the header overrides it, and codes at or above it are never
     * drawn.
     */
    private int charLimit = 256;

    /**
     * measureWidth, getHeight and drawString produce output only while this is 1.
     */
    private int ready = 1;

    public BitmapFont(byte[] glyphData, int index, int length) {
        this.glyphData = glyphData;
        try {
            int pos = 0;
            // A nonzero first byte announces a 3-byte header whose next two bytes give charLimit
            // big-endian, so bytes 0x01 0x01 0x00 yield 256 and shift the metrics block to offset
            // 3.
            if (this.glyphData[0] != 0x00) {
                pos++;
                charLimit = (this.glyphData[pos++] & 0xff) << 8;
                charLimit |= this.glyphData[pos++] & 0xff;
            }
            glyphWidths = new short[charLimit];
            glyphOffsets = new short[charLimit];

            this.ascent = this.glyphData[pos + 3];
            this.descent = this.glyphData[pos + 5];
            this.leading = this.glyphData[pos + 7];

            // Every code starts as missing, so codes absent from the data are drawn as a space.
            for (int i = 0; i < charLimit; i++) {
                this.glyphOffsets[i] = -1;
            }

            pos += 8;
            while (pos < this.glyphData.length) {
                int charCode;

                // Each record holds a two-byte big-endian code, one byte, the width, one byte, the
                // vector count, then the vectors; pos is left on the code's low byte, so pos + 5
                // is the first vector and pos + 2 the width.
                charCode = (this.glyphData[pos++] & 0xff) << 8;
                charCode |= this.glyphData[pos] & 0xff;

                // Records for codes at or above charLimit are still walked below so that later
                // records stay aligned.
                if (charCode < charLimit) {
                    this.glyphOffsets[charCode] = (short) (pos + 5);
                    this.glyphWidths[charCode] = (short) this.glyphData[pos + 2];
                }

                pos += 3;
                int vectorCount = this.glyphData[pos + 1];
                pos += 2;

                // Vectors are skipped by size, 3 bytes for a point and 4 for anything else,
                // matching the stepping in drawString.
                while (vectorCount > 0) {
                    if (this.glyphData[pos] == 0x50) {
                        pos += 3;
                    } else {
                        pos += 4;
                    }
                    vectorCount--;
                }
            }
        } catch (Exception e) {
            // truncated or malformed data is ignored
        }
    }

    private int measureWidth(String s) {
        int width = 0;

        if (this.ready == 1) {
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                // Spaces, control characters and codes with no glyph advance by half the ascent, so
                // ascent 10 gives 5.
                short glyphWidth = (short) (this.ascent >> 1);

                // The charLimit test guards the table index, and c > ' ' sends every control
                // character to the default advance.
                if (c > ' ' && c < charLimit && this.glyphOffsets[c] != -1) {
                    glyphWidth = this.glyphWidths[c];
                }

                width += glyphWidth;
            }
        }

        return width;
    }

    public final int getHeight() {
        int h = 0;

        if (this.ready == 1) {
            // For example, ascent 10, descent 3 and leading 2 give a line height of 15.
            h = this.descent + this.ascent + this.leading;
        }

        return h;
    }

    /**
     * Anchor bits follow Graphics: BOTTOM (0x20) lifts y by the full height, RIGHT (8) moves x
     * left by the text width, and HCENTER (1) and VCENTER (2) shift by half of each.
     */
    public final void drawString(Graphics g, String s, int x, int y, int anchor) {
        if ((anchor & 0x20) != 0) {
            y -= getHeight();
        }
        if ((anchor & 8) != 0) {
            x -= measureWidth(s);
        }
        if ((anchor & 1) != 0) {
            x -= measureWidth(s) >> 1;
        }
        if ((anchor & 2) != 0) {
            y -= getHeight() >> 1;
        }

        if (this.ready == 1) {

            short spaceWidth = (short) (this.ascent >> 1);
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                short glyphWidth = spaceWidth;

                if ((c > ' ' && c < this.charLimit) && (this.glyphOffsets[c] != -1)) {
                    int glyphOffset = this.glyphOffsets[c];
                    int vectorCount = this.glyphData[glyphOffset - 1];

                    for (int q = 0; q < vectorCount; q++) {
                        switch (glyphData[glyphOffset]) {
                            case 0x50: // point, one byte shorter than the other vectors
                                g.fillRect(x + glyphData[glyphOffset + 1], y + glyphData[glyphOffset + 2], 1, 1);
                                // Cancels one of the 4 bytes added below, since a point record is
                                // 3 bytes long.
                                glyphOffset--;
                                break;

                            case 0x48: // horizontal line
                                // Lengths are inclusive, so a length byte of 3 at column offset 2
                                // fills 4 pixels, from x + 2 to x + 5.
                                g.fillRect(x + glyphData[glyphOffset + 1], y + glyphData[glyphOffset + 2], glyphData[glyphOffset + 3] + 1, 1);
                                break;

                            case 0x56: // vertical line
                                g.fillRect(x + glyphData[glyphOffset + 1], y + glyphData[glyphOffset + 2], 1, glyphData[glyphOffset + 3] + 1);
                                break;

                            case 0x5c: // diagonal line, down to the right
                                // Runs from (dx + len, dy + len) back to (dx, dy), so a len of 2
                                // covers 3 diagonal pixels.
                                g.drawLine(x + glyphData[glyphOffset + 1] + glyphData[glyphOffset + 3], y + glyphData[glyphOffset + 2] + glyphData[glyphOffset + 3], x + glyphData[glyphOffset + 1], y + glyphData[glyphOffset + 2]);
                                break;

                            case 0x2f: // diagonal line, down to the left
                                g.drawLine(x + glyphData[glyphOffset + 1] - glyphData[glyphOffset + 3], y + glyphData[glyphOffset + 2] + glyphData[glyphOffset + 3], x + glyphData[glyphOffset + 1], y + glyphData[glyphOffset + 2]);
                                break;
                        }
                        // Unknown opcodes draw nothing but still consume 4 bytes.
                        glyphOffset += 4;
                    }

                    glyphWidth = this.glyphWidths[c];
                }

                // The advance comes from the glyph record, not from the drawn extent of its
                // vectors.
                x += glyphWidth;
            }
        }

    }

}
