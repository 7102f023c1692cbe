import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Engine carries two unrelated roles: the page painter and a word-based block hash. In the hash
 * role, viewWidth, leftMargin and contentWidth hold state words, so one instance must never do
 * both jobs.
 */
public final class Engine {
    public BrowserCanvas canvas;
    public static HintTask activeHint;
    public Attribute currentElement;
    public PageLoader previousPage;
    public static boolean[] switches;
    public byte[] data;
    public static byte[] sharedData;
    public static Image screenImage;
    public static long startTime;
    public static int stage;
    public static byte[] buffer;
    public static Engine instance;
    public static int level;
    public static byte[] payload;
    public static int status;
    public static int position;
    public static byte[] packet;
    public static int total;
    public static boolean ready;
    public static boolean started;
    public static Image[] images;
    public static boolean paused;
    public static boolean closed;
    public static boolean loading;
    public static boolean forceRedraw;
    public static boolean flushed;
    public static boolean useDrawString;
    public static int step;
    public static long lastTime;
    public String label;
    public static int count;
    public static int scrollbarWidth;
    public static boolean glyphCacheEnabled;
    public static byte[] cache;
    public static int spacing;
    public static int baseline;
    public static int ascent;
    public static int[] colorTable;
    public static char[] charBuffer;
    public static Object lock;
    public int h1;
    public int h0;
    private static int[] secondaryKeys;
    public static DataBlock dataBlock;
    public int scrollOffset;
    public int hoverIndex;
    public int drawX;
    public int h5;
    public int bufferedBytes;
    public int wordOffset;
    public int bytesCount;
    public int contentWidth;
    public int leftMargin;
    public int viewWidth;
    public int h3;
    public boolean hasHit;
    public int previousIndex;
    public int currentItem;
    public byte[] innerKey;
    public boolean flagOn;
    public byte[] cellBuffer;
    public CacheSlot cacheSlot;
    public Engine innerDigest;
    public static int[] rgbBuffer;
    public PageLoader pageLoader;
    public boolean hasScrollbar;
    public int[] recentValues;
    public Vector hitRegions;
    public int h2;
    public int drawY;
    public int drawColor;
    public int activeLink;
    public boolean pendingMark;
    public static Font plainFont;
    public static Font boldFont;

    // Pointer hit-region for the innermost enclosing link at (x, y, w, h) so a
    // touch can resolve to the same link as the OK key. Skipped when the phone
    // has no pointer events and when only the selection is being painted.
    private void recordHit(int x, int y, int w, int h, boolean selectionOnly) {
        int link = -1;
        for (int i = hoverIndex; i >= 0; i--) {
            int tag = recentValues[i];
            // Entries whose tag is 80 or 90 are passed over, unless they are at the bottom of the
            // stack (index 0), which is always accepted.
            if (i != 0 && (pageLoader.tagAt(tag) == 80 || pageLoader.tagAt(tag) == 90)) {
                continue;
            }
            link = tag;
            break;
        }
        if (link != -1 && !selectionOnly && ((Canvas) canvas).hasPointerEvents()) {
            // 5-int layout: x, y, w, h, link
            int[] region = { x, y, w, h, link };
            hitRegions.addElement(region);
        }
    }

    // Reduces value modulo divisor in place.
    public static void shiftSubtract(int[] value, int[] divisor) {
        // Numbers are big-endian int arrays read as unsigned words, most significant word at index
        // 0.
        int valueStart = value.length - magnitudeLength(0, value);
        int divisorStart = divisor.length - magnitudeLength(0, divisor);
        // shift is how many more words value has than divisor. If value is shorter, the bit loop
        // never runs and value is left as it is.
        int shift = value.length - valueStart - (divisor.length - divisorStart);
        int[] shifted = new int[divisor.length - divisorStart + shift];
        // Tries every alignment of divisor, from shift*32 bits down to 0. At each alignment it
        // subtracts as many times as fits, like long division in base 2.
        for (int bit = shift << 5; bit >= 0; bit--) {
            // shifted = divisor << bit
            int wordShift = bit >>> 5;
            int bitShift = bit & 0x1f;
            int length = divisor.length - divisorStart;
            if (bitShift == 0) {
                // word aligned case, use arraycopy
                System.arraycopy(divisor, divisorStart, shifted, shifted.length - length - wordShift, length);
            } else {
                int rShift = 32 - bitShift;
                int carry;
                // Bits pushed out of the leading divisor word spill into one extra leading word,
                // so the shifted copy starts one word earlier.
                if ((carry = divisor[divisorStart] >>> rShift) != 0) {
                    wordShift++;
                }
                int out = shifted.length - length - wordShift;
                if (carry != 0) {
                    shifted[out++] = carry;
                }
                int accum = divisor[divisorStart];
                for (int j = divisorStart + 1; j < length; j++) {
                    int next = divisor[j];
                    shifted[out++] = accum << bitShift | next >>> rShift;
                    accum = next;
                }
                // The last word only moves left; nothing comes in from the right.
                shifted[out] = divisor[length + divisorStart - 1] << bitShift;
            }
            int shiftedStart = shifted.length - length - wordShift;
            while (true) {
                // stop once value < shifted
                int valueIndex = value.length - magnitudeLength(valueStart, value);
                int shiftedIndex = shifted.length - magnitudeLength(shiftedStart, shifted);
                if (value.length - valueIndex != shifted.length - shiftedIndex) {
                    if (value.length - valueIndex - (shifted.length - shiftedIndex) < 0) {
                        break;
                    }
                } else {
                    // Skips equal leading words but stops at the last word, so the test below
                    // always compares a real pair.
                    for (; valueIndex < value.length - 1 && value[valueIndex] == shifted[shiftedIndex]; valueIndex++, shiftedIndex++) {}
                    // Widening to long and taking the sign of the difference gives an unsigned
                    // word comparison: a result below 0 means value < shifted.
                    if ((int) ((value[valueIndex] & 0xffffffffL) - (shifted[shiftedIndex] & 0xffffffffL) >> 63) < 0) {
                        break;
                    }
                }
                // value -= shifted
                int vi = value.length - 1;
                int si = shifted.length - 1;
                int borrow = 0;
                long difference;
                do {
                    difference = (value[vi] & 0xffffffffL) - (shifted[si--] & 0xffffffffL) + borrow;
                    value[vi--] = (int) difference;
                    // The sign of the 64-bit difference becomes the next borrow, either -1 or 0.
                    borrow = (int) (difference >> 63);
                } while (si >= shiftedStart);
                // Carries a remaining borrow past the top of shifted into the higher words of
                // value.
                while (vi >= valueStart && difference < 0L) {
                    difference = (value[vi] & 0xffffffffL) + borrow;
                    value[vi--] = (int) difference;
                }
            }
        }
    }

    /**
     * Schoolbook product of big2 and big3, big-endian, written into big1. big1 needs at least
     * big2.length + big3.length words. Its words 0..big3.length-1 are overwritten, not added to,
     * and the higher words are added in. Example: zeroed big1 of length 2, big2={0xFFFFFFFF},
     * big3={2} gives big1={1, 0xFFFFFFFE}.
     */
    public static int[] multiplyAccumulate(int[] big1, int[] big2, int[] big3) {
        for (int i = big3.length - 1; i >= 0; i--) {
            long xBig3 = big3[i] & 0xffffffffL;
            long carry = 0L;
            for (int j = big2.length - 1; j >= 0; j--) {
                long product = carry + (xBig3 * (big2[j] & 0xffffffffL) + (big1[i + j + 1] & 0xffffffffL));
                big1[i + j + 1] = (int) product;
                carry = product >>> 32;
            }
            big1[i] = (int) carry;
        }
        return big1;
    }

    /**
     * Repaints only the band covering both the old link (previousIndex) and the new one
     * (currentItem), so the old highlight is erased and the new one is drawn in a single pass.
     */
    private synchronized void paintSelection(boolean mutated) {
        if (pageLoader == null || pageLoader.lineHeights == null || pageLoader.lineBottoms == null) {
            return;
        }
        // A changed page, or a touch phone whose hit regions must all be rebuilt, needs a full
        // repaint.
        if (mutated || ((Canvas) canvas).hasPointerEvents()) {
            canvas.repaintAll();
            return;
        }
        int start = pageLoader.linkIndexAt(currentItem);
        int end = pageLoader.linkIndexAt(previousIndex);
        int startY = Math.min(pageLoader.firstLineOf(start), pageLoader.firstLineOf(end));
        int endY = Math.max(pageLoader.lastLineOf(start), pageLoader.lastLineOf(end));
        // A negative line means one of the links has no line on the page.
        if (startY < 0 || endY < 0) {
            canvas.repaintAll(); // full paint!
            return;
        }
        // Inline selection gets 3 pixels of padding above and below. Block selection gets none.
        int paddingY = (!pageLoader.blockSelection ? 1 : 0) * 3;
        int pixelsAbove = pageLoader.lineBottoms[startY] - pageLoader.lineHeights[startY] - paddingY;
        int pixelsBelow = pageLoader.lineBottoms[endY] + paddingY;
        int w = viewWidth;
        int x = (hasScrollbar ? scrollbarWidth : 0);
        canvas.repaintRegion(drawX, drawY + pixelsAbove + scrollOffset, w - x, pixelsBelow - pixelsAbove);
    }

    /**
     * Fills the line background across the view width, less the scrollbar. It also records the
     * colour in drawColor, because the glyph cache uses drawColor as the background (see setColors
     * below).
     */
    private void paintItem(int newBackColor, Graphics g, int newLeft, int y, int start) {
        int width = viewWidth;
        if (hasScrollbar) {
            width -= scrollbarWidth;
        }

        // Clamped to the clip, so the fill never runs past the area being repainted.
        int newBottom = Math.min(pageLoader.lineHeights[start], g.getClipY() + g.getClipHeight() - y);

        // paint the background
        this.drawColor = newBackColor;
        fillBox(g, newLeft, y, width, newBottom, newBackColor);
    }

    /**
     * Paints one laid-out line by walking its tagged byte stream. The walk runs from
     * lineStarts[line] up to lineStarts[line + 1], so lineStarts needs an entry past the last
     * line. recentValues works as a stack of open link offsets, with hoverIndex as its top.
     */
    private void paintElements(Graphics g, int line, int xWindows, int y, boolean partialPaint, boolean focused) {
        PageLoader page;
        if ((page = pageLoader) == null || page.content == null || page.lineStarts == null) {
            return;
        }

        // Cancel any pending hint if the link it belongs to is no longer the
        // current selection.
        if (canvas.hintTask != null && canvas.hintTask.key != currentItem) {
            canvas.hintTask.cancel();
            canvas.hintTask = null;
            canvas.hintPending = false;
        }

        int lineLeft = xWindows;
        int fontIndex = -1;
        int pos = page.lineStarts[line];

        // A full paint clears the line to white first, unless depthFlag is set.
        if (!partialPaint && !page.depthFlag) {
            paintItem(0xFFFFFF, g, xWindows, y, line);
        }

        int x = xWindows + (leftMargin + page.lineIndents[line]);

        do {
            char tag = (char) page.content[pos];
            pos++;

            // Inline selection tests the byte offset against the link's range. Block selection
            // tests the line number against the link's lines.
            if (activeLink >= 0
                    && (!page.blockSelection && activeLink < pageLoader.linkStarts.length
                    && pos >= pageLoader.linkStarts[activeLink]
                    && pos <= pageLoader.linkEnds[activeLink]
                    || page.blockSelection && line >= page.linkFirstLines[activeLink]
                    && line <= page.linkLastLines[activeLink])) {
                this.hasHit = true;
                flagOn = true;
            } else {
                flagOn = false;
            }

            switch (tag) {
                case '%':
                case 'U':
                case 'c':
                case 'i':
                case 'p':
                case 'r':
                case 's':
                case 'u':
                case 'x': {
                    // form input
                    if (page.blockSelection && flagOn) {
                        paintItem(page.selectionColor, g, x - leftMargin, y, line);
                    }
                    // A two-byte index into page.attributes follows the tag.
                    int inputId = readShort(page.content, pos);
                    pos += 2;
                    Attribute ia = page.attributes[inputId];
                    if (tag == '%') {
                        x++;
                    }
                    if (partialPaint) {
                        if (flagOn && focused) {
                            // The 'i' input is drawn by the image that follows it, so its focus
                            // frame is deferred through pendingMark.
                            if (tag == 'i') {
                                pendingMark = true;
                            } else {
                                drawFocusRect(g, x + 2, y + 2 + ia.offsetY, ia.width(true) - 4, ia.height() - 4, 0);
                            }
                        }
                    } else {
                        ia.draw(g, x, y, page.lineHeights[line]);
                    }
                    // This slot is popped right below, except for 'i', which leaves it open until
                    // the following 'I', 'K' or 'J' pops it.
                    recentValues[++hoverIndex] = page.linkStarts[ia.linkIndex];
                    if (tag == 'i') {
                        // the following image renders this input
                        currentElement = ia;
                        break;
                    }
                    recordHit(x, y, ia.width(false), page.lineHeights[line], partialPaint);
                    hoverIndex--;
                    x += ia.width(false);
                    flagOn = false;
                    break;
                }

                case 'D':
                    // background color
                    if (!partialPaint && !page.depthFlag) {
                        paintItem(readInt(page.content, pos), g, drawX, y, line);
                    }
                    pos += 4;
                    break;

                case 'E':
                    flagOn = false;
                    // pop the hint stack so a sibling anchor after this one
                    // does not inherit our hint offset.
                    hoverIndex--;
                    if (hoverIndex < -1) {
                        hoverIndex = -1;
                    }
                    break;

                case 'F':
                    // Skips a two-byte length, that many bytes, and one more byte.
                    pos += readShort(page.content, pos) + 2 + 1;
                    break;

                case 'I':
                case 'K': {
                    // (src), width, height, align
                    pos += 2;
                    pos += 2;

                    int frameId = readShort(page.content, pos);
                    pos += 2;

                    byte align = page.content[pos];
                    pos++;

                    if (tag == 'I') {
                        // skip the map name and its areas
                        int k = readShort(page.content, pos);
                        pos += 2;
                        int areas = pos + k;
                        // The map name is a short length plus its bytes. It is followed by a
                        // four-byte length and the area data.
                        int l = readInt(page.content, areas);
                        areas += 4;
                        pos = areas + l;
                    }

                    // now render the image (if found)
                    Image image;
                    if ((image = page.imageFor(frameId)) != null) {
                        if ((align & 1) != 0) {
                            // Centred in the content width. Example: contentWidth 176 and an image
                            // 100 wide give lineLeft + 38.
                            x = lineLeft + (contentWidth - image.getWidth() >> 1);
                        } else if ((align & 2) != 0) {
                            x -= leftMargin;
                        }

                        // With bit 4 set, the image is skipped while selected; with bit 8 set, it
                        // is skipped while not selected, so a pair of images can swap on
                        // selection. Skipping also skips the advance of x and the hit region.
                        if ((align & 4) != 0 ? flagOn : (align & 8) != 0 && !flagOn) {
                            break;
                        }

                        if ((align & 0x10) != 0) {
                            x = lineLeft + viewWidth - image.getWidth();
                        } else if ((align & 0x20) != 0) {
                            x = lineLeft + leftMargin;
                        }

                        int yWithoutExtra = y;
                        int yFinal = y + (page.lineHeights[line] - image.getHeight() >> 1);

                        if (partialPaint && !page.blockSelection) {
                            if (flagOn && focused || focused && pendingMark) {
                                drawFocusRect(g, x - 1, yFinal - 1, image.getWidth() + 2, image.getHeight() + 2,
                                        focusColor());
                                pendingMark = false;

                                // The hint is scheduled 2500 ms later and keyed to currentItem, so
                                // paintElements cancels it once the selection moves.
                                if (canvas.hintTask == null && page.tagAt(currentItem) == 90) {
                                    canvas.hintTask = new HintTask(canvas, 13);
                                    canvas.hintTask.key = currentItem;
                                    canvas.hintPending = true;
                                    canvas.timer.schedule(canvas.hintTask, 2500);
                                }
                                if (canvas.hintPending && !canvas.hintSuppressed && page.tagAt(currentItem) == 90) {
                                    try {
                                        String title = text(120);
                                        String hint;
                                        // The sub-title is the looked-up text up to its first NUL
                                        // character. Without a NUL, substring throws and the catch
                                        // drops the whole box.
                                        String title2 = (hint = page.lookupText(currentItem)).substring(0,
                                                hint.indexOf(0));
                                        int w = textWidth(plainFont, title, true);
                                        int w2;
                                        if ((w2 = textWidth(plainFont, title2, true)) > w) {
                                            w = w2;
                                        }
                                        int left = x + image.getWidth() - w;
                                        // two lines: the title and the sub-title
                                        int topY = yFinal + image.getHeight() - (textHeight(plainFont, true) << 1);
                                        // Midpoint between the box's left edge and the image's
                                        // right edge. Example: left 40, x 60 and width 50 give (40
                                        // + 110) >> 1 = 75.
                                        int centerX = left + x + image.getWidth() >> 1;
                                        int oldColor = g.getColor();
                                        int boxColor = colorTable[35];
                                        int textColor = colorTable[36];
                                        if (boxColor == textColor) {
                                            // Prevent printing in the same color
                                            boxColor = 0xFFFFFF;
                                            textColor = 0x000000;
                                        }
                                        fillBox(g, left, topY, w + 1, (textHeight(plainFont, true) << 1) + 1, boxColor);
                                        g.setColor(textColor);
                                        // Anchor 17 is HCENTER | TOP, so both lines centre on
                                        // centerX.
                                        drawText(g, plainFont, title, centerX, topY, 17, 11277844, true, true);
                                        drawText(g, plainFont, title2, centerX, topY + textHeight(plainFont, true), 17,
                                                11277844, true, false);

                                        // restore the color to its actual value
                                        g.setColor(oldColor);
                                    } catch (Throwable ignored) {
                                    }
                                }
                            }
                        } else if (image != null) {
                            g.drawImage(image, x, yFinal, 20);
                        }

                        // An image standing in for an 'i' input takes the input's size for its hit
                        // region and closes the slot the input left open.
                        if (currentElement != null) {
                            flagOn = false;
                            recordHit(x, yFinal, currentElement.width(false), currentElement.height(), partialPaint);
                            // pop the hint slot opened for this input.
                            hoverIndex--;
                            currentElement = null;
                        } else if (!page.blockSelection) {
                            recordHit(x, yFinal, image.getWidth(), image.getHeight(), partialPaint);
                        }

                        x += image.getWidth();
                        y = yWithoutExtra;
                    }
                    break;
                }

                case 'J': {
                    // placeholder frame for an image that is not available
                    int boxWidth = readShort(page.content, pos);
                    pos += 2;
                    int boxHeight = readShort(page.content, pos);
                    pos += 2;
                    // Placeholders larger than 38 in either dimension are centred in the content
                    // width instead of flowing inline.
                    if (boxWidth > 38 || boxHeight > 38) {
                        x = lineLeft + (contentWidth - boxWidth >> 1);
                    }
                    g.setColor(colorTable[25]);
                    g.drawRect(x, y, boxWidth - 1, boxHeight - 1);
                    if (partialPaint && !page.blockSelection && (flagOn && focused || focused && pendingMark)) {
                        drawFocusRect(g, x - 1, y - 1, boxWidth + 2, boxHeight + 2, focusColor());
                        pendingMark = false;
                    }
                    if (currentElement != null) {
                        flagOn = false;
                        recordHit(x, y, currentElement.width(false), currentElement.height(), partialPaint);
                        hoverIndex--;
                        currentElement = null;
                    } else if (!page.blockSelection) {
                        recordHit(x, y, boxWidth, boxHeight, partialPaint);
                    }
                    x += boxWidth;
                    break;
                }

                case 'L':
                case 'P':
                case 'W':
                case 'Z':
                case '^':
                case 'm': {
                    // the tag opened here becomes the active hint source for
                    // anything nested inside it
                    recentValues[++hoverIndex] = pos - 1;

                    if (page.blockSelection) {
                        int index = page.linkIndexAt(pos - 1);

                        // calculate the tag height
                        int calculatedTagHeight = 0;
                        if (index >= 0) {
                            // Sums the heights of all lines the link spans, so the block frame
                            // covers the whole link.
                            for (int k = page.linkFirstLines[index]; k <= page.linkLastLines[index]; k++) {
                                calculatedTagHeight += page.lineHeights[k];
                            }
                        }

                        recordHit(x - leftMargin, y, viewWidth, calculatedTagHeight, partialPaint);

                        if (flagOn) {
                            if (page.depthFlag) {
                                int tagWidth = viewWidth;
                                if (hasScrollbar) {
                                    tagWidth -= scrollbarWidth;
                                }
                                drawFrame(g, x - leftMargin, y, tagWidth, calculatedTagHeight, colorTable[7],
                                        colorTable[8]);
                            } else {
                                paintItem(page.selectionColor, g, x - leftMargin, y, line);
                            }
                        }
                    }

                    // Skips the tag's two-byte-length payload.
                    pos += readShort(page.content, pos) + 2;
                    break;
                }

                case 'R': {
                    // horizontal rule
                    int color = readInt(page.content, pos);
                    pos += 4;
                    g.setColor(color);
                    // The rule stops 2 pixels short of the right edge, or of the scrollbar when
                    // one is shown.
                    g.drawLine(x, y + 1, hasScrollbar ? viewWidth - scrollbarWidth - 2 : viewWidth - 2, y + 1);
                    break;
                }

                case 'T': {
                    // text: width, byte length, characters
                    int width = readShort(page.content, pos);
                    pos += 2;

                    int k = readShort(page.content, pos);
                    pos += 2;

                    // read into the shared temporary array
                    int len = decodeChars(page.content, pos, k, charBuffer);
                    pos += k;

                    // Without a selected font the text is neither drawn nor advanced past.
                    if (fontIndex != -1 && page.fonts != null && page.fonts[fontIndex] != null) {
                        g.setFont(page.fonts[fontIndex]);
                        g.setColor(page.fontColors[fontIndex]);
                        int txtHeight = textHeight(page.fonts[fontIndex], page.systemFonts);

                        // A stored width of 255 or more means the text is measured at paint time.
                        if (width >= 255) {
                            width = charsWidth(page.fonts[fontIndex], charBuffer, 0, len, page.systemFonts);
                        }

                        // text is centered to the line, not to the font
                        int yWithoutExtra = y;
                        int yFinal = y + (page.lineHeights[line] - txtHeight >> 1);

                        // Outside block mode, a full paint draws only unselected text and a
                        // partial paint draws only selected text, in both cases only when not
                        // focused. Block mode always draws.
                        if (partialPaint == flagOn && !focused || page.blockSelection) {
                            // save the drawColor as it can change in paintItem.
                            int dcolor = this.drawColor;
                            if (flagOn) {
                                if (!page.blockSelection) {
                                    if (page.tagAt(currentItem) == 80) {
                                        this.drawColor = colorTable[11];
                                        fillBox(g, x - 1, yFinal, width + 2, txtHeight, colorTable[11]);
                                        g.setColor(colorTable[12]);
                                    } else {
                                        this.drawColor = colorTable[10];
                                        fillBox(g, x - 1, yFinal, width + 2, txtHeight, colorTable[10]);
                                        g.setColor(colorTable[12]);
                                    }
                                } else {
                                    if (!page.depthFlag) {
                                        paintItem(page.selectionColor, g, x - leftMargin, yFinal, line);
                                    }
                                    g.setColor(page.selectedTextColor);
                                }
                            }

                            if (glyphCacheEnabled && !page.systemFonts) {
                                // use cached glyphs
                                Engine cc = glyphCacheFor(page.fonts[fontIndex]);
                                int glyphX = x;
                                // Foreground comes from the current colour and background from
                                // drawColor, which a selection fill may just have changed.
                                cc.setColors(g.getColor(), this.drawColor);
                                for (int i = 0; i < len; i++) {
                                    glyphX += cc.drawGlyph(g, charBuffer[i], glyphX, yFinal);
                                }
                            } else if (useDrawString) {
                                g.drawString(new String(charBuffer, 0, len), x,
                                        yFinal + (page.fonts[fontIndex] == boldFont ? ascent : baseline), 20);
                            } else {
                                g.drawChars(charBuffer, 0, len, x,
                                        yFinal + (page.fonts[fontIndex] == boldFont ? ascent : baseline), 20);
                            }
                            if (flagOn) {
                                // restore the drawColor to its original value
                                this.drawColor = dcolor;
                            }
                        }
                        if (!page.blockSelection) {
                            recordHit(x, yFinal, width, txtHeight, partialPaint);
                        }

                        x += width;
                        y = yWithoutExtra;
                    }
                    break;
                }

                case 'Y':
                    // 'Y' carries a one-byte font index and 'y' a two-byte one.
                    fontIndex = page.content[pos] & 0xff;
                    pos++;
                    break;

                case 'h':
                    pos += 2;
                    break;

                case 'y':
                    fontIndex = readShort(page.content, pos);
                    pos += 2;
                    break;

                case 'z':
                    // spacing
                    x += readShort(page.content, pos);
                    pos += 2;
                    break;

                default:
                    break;
            }
        } while (page != null && page.lineStarts != null && pos < page.lineStarts[line + 1]);
    }

    /**
     * Packs 4 bytes big-endian into the next word. The 16th word triggers processBlock.
     */
    private void processWord(byte[] in, int inOff) {
        recentValues[wordOffset++] = (in[inOff] & 0xff) << 24 | (in[inOff + 1] & 0xff) << 16
                | (in[inOff + 2] & 0xff) << 8 | in[inOff + 3] & 0xff;
        if (wordOffset == 16) {
            processBlock();
        }
    }

    /**
     * Writes the 32-byte result and resets, so the instance can start a new message.
     */
    private void finish(byte[] out, int outOff) {
        // The bit count is captured before padding adds bytes. Example: 3 bytes give 24.
        int bitLength = bufferedBytes << 3;

        // add the pad bytes.
        updateByte(-128);

        while (bytesCount != 0) {
            updateByte(0);
        }

        // If word 14 or 15 is already used, an extra block is needed so the length can go in word
        // 15.
        if (wordOffset > 14) {
            processBlock();
        }

        recentValues[15] = bitLength;

        processBlock();

        // The output order is h0, h1, h2, h3, viewWidth, h5, leftMargin, contentWidth, so those
        // three layout fields act as hash state here.
        writeInt(h0, out, outOff);
        writeInt(h1, out, outOff + 4);
        writeInt(h2, out, outOff + 8);
        writeInt(h3, out, outOff + 12);
        writeInt(viewWidth, out, outOff + 16);
        writeInt(h5, out, outOff + 20);
        writeInt(leftMargin, out, outOff + 24);
        writeInt(contentWidth, out, outOff + 28);

        resetState();
    }

    private void createInnerDigest(byte[] salt, int length) {
        innerDigest = new Engine(salt, length);
    }

    private void setKey(byte[] key, int length) {
        // Zero-fills past the key. A key longer than 64 bytes is cut to its first 64.
        for (int i = length; i < 64; i++) {
            cellBuffer[i] = 0;
        }

        System.arraycopy(key, 0, cellBuffer, 0, Math.min(64, length));
        // innerKey receives the hash of the padded 64-byte key block.
        innerDigest.update(cellBuffer, 0, 64);
        innerDigest.doFinal(innerKey, 0);
    }

    /**
     * out (32 bytes from outOff) receives the hash of innerKey followed by the 64-byte block
     * setKey left in cellBuffer. innerKey is then replaced by its own hash, so a repeated call
     * yields a new value. cellBuffer must not be changed between setKey and this call.
     */
    private void finalizeMac(byte[] out, int outOff) {
        innerDigest.update(innerKey, 0, 32);
        innerDigest.update(cellBuffer, 0, 64);
        innerDigest.doFinal(out, outOff);
        innerDigest.update(innerKey, 0, 32);
        innerDigest.doFinal(innerKey, 0);
    }

    /**
     * reset the internal state to the initial hash values
     */
    private void resetState() {
        bufferedBytes = 0;

        bytesCount = 0;

        for (int i = 0; i < cellBuffer.length; i++) {
            // clear the data buffer
            cellBuffer[i] = 0;
        }

        wordOffset = 0;

        for (int i = 0; i < recentValues.length; i++) {
            // clear the word buffer
            recentValues[i] = 0;
        }

        h0 = 1779033703;
        h1 = -1150833019;
        h2 = 1013904242;
        h3 = -1521486534;
        // Assigning these state words overwrites viewWidth, leftMargin and contentWidth.
        viewWidth = 1359893119;
        h5 = -1694144372;
        leftMargin = 528734635;
        contentWidth = 1541459225;
    }

    /**
     * Buffering mechanism with the information that must be encoded.
     *
     * @param bytes
     *            input data
     * @param bytesOffset
     *            offset of the first byte
     * @param len
     *            number of bytes
     */
    private void updateData(byte[] bytes, int bytesOffset, int len) {
        // Feeds bytes one at a time until a partly filled word is complete.
        while (bytesCount != 0 && len > 0) {
            updateByte(bytes[bytesOffset]);
            bytesOffset++;
            len--;
        }

        while (len > cellBuffer.length) {
            processWord(bytes, bytesOffset);
            bytesOffset += cellBuffer.length;
            len -= cellBuffer.length;
            bufferedBytes += cellBuffer.length;
        }

        while (len > 0) {
            updateByte(bytes[bytesOffset]);
            bytesOffset++;
            len--;
        }
    }
}
