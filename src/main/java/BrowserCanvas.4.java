import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BrowserCanvas {
    public Display display;
    public PageLoader pendingPage;
    public byte[] dataBytes;
    public static long startTime;
    public static int pendingCount;
    public static byte[] scratchBytes;
    public static BrowserCanvas instance;
    public static final String[] messages;
    public static Vector cacheList;
    public static long lastActionTime;
    public static int screenMode;
    public static byte[] keyBuffer;
    public static int requestCount;
    public static byte[] headerBytes;
    public static int defaultOffset;
    public static int layoutMode;
    public static boolean started;
    public static String[] labels;
    public static byte[] responseBytes;
    public static int lineHeight;
    public boolean dirty;
    public static boolean paused;
    public static Image[] images;
    public static String statusText;
    public static boolean busy;
    public static boolean secureMode;
    public static boolean lightOn;
    public static boolean vibrate;
    public static boolean soundOn;
    public static int noSelection;
    public static boolean frozen;
    public static boolean suppressed;
    public static boolean forceRedraw;
    public static boolean checked;
    public static int pendingEvent;
    public static int directionDown;
    public static String lastError;
    public String currentTitle;
    /* width of the scrollbar */
    public static int margin;
    public static int menuIndex;
    public static int[] colorTable;
    public static char[] inputChars;
    public static char[] keyChars;
    public int cachedScrollY;
    public int cachedSelected;
    public static final int[] lookupTable;
    public Vector history;
    public static byte[] cacheBytes;
    public boolean flagged;
    public static int focusIndex;
    public static DataOutputStream output;
    public int focusedItem;
    /* vertical scroll offset of the page, zero or negative */
    public int cursorX;
    public int hoverIndex;
    public int drawX;
    /* height of the scrollbar thumb */
    public int minHeight;
    /* position of the scrollbar thumb */
    public int itemCount;
    public int dragStartY;
    public int lastSelected;
    public int anchorIndex;
    public int bufferedBytes;
    public int viewWidth;
    public int viewHeight;
    public int maxFlingOffset;
    public boolean hasHit;
    public int currentIndex;
    public int currentItem;
    public int flingSpeed;
    public String currentUrl;
    public boolean flagOn;
    public static String homeUrl;
    public Controller controller;
    public PageLoader page;
    public Attribute selectedAttribute;
    public boolean hasScrollbar;
    /* rectangles of the drawn links: x, y, width, height, link */
    public Vector hitRegions;
    public boolean dirty2;
    public static int pressMode;
    public int lastPointerY;
    public int drawY;
    public int activeLink;
    public boolean animating;
    public boolean cacheValid;
    public boolean pendingRedraw;
    public static Graphics scratchGraphics;
    public static String lastMessage;

    public final void showAttribute(Attribute a, PageLoader l) {
        if ((a != null) && (l != null) && a.visible) {
            // Only visible attributes are drawn, at the loader position on both axes.
            String val = formatLink(l.attributes, a);
            this.display.drawText(l.position, l.position, val);
        }
    }

    public final Attribute attributeAt(int i) {
        // The attribute index is read from the bytecode just after the byte at i.
        i = readInt(page.bytecode, i + 1);
        return page.attributes[i];
    }

    /**
     * Animates a scroll as several partial steps with a repaint after each. The fractions add up
     * to the full distance: 1/6+1/3+1/6+1/6+1/12+1/12 in fast mode and 1/4+1/3+1/3+1/12 otherwise.
     * Integer division can fall short, e.g. distance 10 moves 1+3+1+1+0+0 = 6 in fast mode and
     * 2+3+3+0 = 8 otherwise. With a load pending it jumps in one step.
     */
    private void smoothScroll(int amount, int distance) {
        if (checked && hasPendingLoad()) {
            scroll(amount, distance, true);
            return;
        }
        if (fastMode()) {
            scroll(amount, distance / 6, true);
            ((Canvas)this.display).serviceRepaints();
            scroll(amount, distance / 3, true);
            ((Canvas)this.display).serviceRepaints();
            scroll(amount, distance / 6, true);
            ((Canvas)this.display).serviceRepaints();
            scroll(amount, distance / 6, true);
            ((Canvas)this.display).serviceRepaints();
            scroll(amount, distance / 12, true);
            ((Canvas)this.display).serviceRepaints();
            scroll(amount, distance / 12, true);
            ((Canvas)this.display).serviceRepaints();
        } else {
            scroll(amount, distance >> 2, true);
            ((Canvas)this.display).serviceRepaints();
            scroll(amount, distance / 3, true);
            ((Canvas)this.display).serviceRepaints();
            scroll(amount, distance / 3, true);
            ((Canvas)this.display).serviceRepaints();
            scroll(amount, distance / 12, true);
            ((Canvas)this.display).serviceRepaints();
        }
        if (BrowserCanvas.checked) {
            this.display.display.setCurrent(this.display);
        }
    }

    public final boolean hasPrevious() {
        if (!history.isEmpty() && currentIndex > 0) return true;
        else return false;
    }

    public final boolean hasNext() {
        if (!history.isEmpty() && currentIndex + 1 < history.size()) return true;
        else return false;
    }

    public final void activateCurrent(boolean isForward) {
        String l = null;
        lastSelected = currentIndex;
        // Pages with keys 98 to 102 navigate to message 97 instead of the history.
        if ((page != null) && (parseNumber(page.getKey()) >= 98) && (parseNumber(page.getKey()) <= 102)) {
            l = getMessage(97);
        } else if (page != null && page.kind == 2) {
            flagged = true;
            l = urlAt(currentIndex);
        } else if (!history.isEmpty()) {
            String url = "";
            if (page != null) {
                url = page.getLabel(true);
            }
            // Unless the current page resolves to an sk:select URL, the target is one entry before
            // the last selection. Without any target, home is loaded.
            if (!PageLoader.resolveUrl(url).startsWith("sk:select"))
                lastSelected--;
            l = urlAt(lastSelected);
        }
        pendingRedraw = true;
        display.leftAligned = isForward;
        if (l != null) {
            navigate(l, false, false, null, null, null);
            return;
        }
        navigate(homeUrl, false, false, null, null, null);
    }

    public final void goNext() {
        if (hasNext()) {
            lastSelected = currentIndex;
            lastSelected++;
            pendingRedraw = true;
            navigate(urlAt(lastSelected), false, false, null, null, null);
        }
    }

    public final void reloadPage() {
        // Cached page images are dropped only for pages of kinds other than 2.
        if (page != null && page.kind != 2) {
            images[2] = null;
            Display.pageImage = null;
        }
        display.clear();
        selectFocused();
        focusedItem = -1;
        cacheValid = false;
        ((Canvas)display).repaint();
        // A hint is scheduled 4 s after reload, and a second after 50 ms when the last drag
        // exceeded 64 pixels.
        if (checked && (display.display != null) && (display.timer != null)) {
            HintTask task = new HintTask(display, 17);
            display.timer.schedule(task, 4000);
        }
        if (display.animate && display.dragDistance > 64) {
            display.timer.schedule(new HintTask(display, 22), 50);
            ((Canvas)display).repaint();
        }
    }

    private void selectFocused() {
        // A focused link is restored only when its index is in range and a selection is pending.
        // Otherwise the next item is chosen only if none is current.
        if (page != null && page.linkTargets != null && focusedItem > -1 && focusedItem < page.linkTargets.length && bufferedBytes != noSelection) {
            setCurrentItem(page.linkTargets[focusedItem]);
            return;
        }
        if (currentItem == -1) {
            setCurrentItem(findNextOffset());
        }
    }

    public final void resetScroll() {
        dirty2 = false;
        if (page != null && page.contentHeight > viewHeight) {
            cursorX = 0;
            setCurrentItem(findNextOffset());
            display.update();
        }
    }

    /**
     * Keeps cursorX within [viewHeight - contentHeight, 0]. Offset 0 scrolls toward the top, any
     * other value toward the bottom. Returns true only if cursorX changed, and false when already
     * at the limit or when a short page sits at the top.
     */
    private boolean scroll(int offset, int distance, boolean reportChange) {
        int previous = cursorX;
        dirty2 = false;
        focusedItem = -2;
        if (page != null) {
            int i = page.contentHeight;
            if (i < viewHeight && cursorX == 0) {
                return false;
            }
            if (offset == 0) {
                if (cursorX == 0) return false;
                cursorX = Math.min(cursorX + distance, 0);
            } else {
                if (cursorX == viewHeight - i) return false;
                // With view 100, content 300, offset -150 and distance 80, 150+100+80 >= 300, so
                // the offset clamps to -200.
                if ((Math.abs(cursorX) + viewHeight + distance) < i) cursorX -= distance;
                else cursorX = viewHeight - i;
            }
        }
        // A press on the track above or below the thumb keeps scrolling until the thumb passes the
        // pressed y, then switches to thumb dragging.
        if (dragStartY >= 0) {
            int i = display.top + itemCount;
            if (((dragStartY > i) && (offset == 0) || (dragStartY < i + minHeight) && (offset == directionDown))) {
                dragStartY = -1;
                display.refresh();
                animating = true;
            }
        }
        flagOn = false;
        if (reportChange) { display.update(); }
        if (previous != cursorX) {
            return true;
        } else return false;
    }

    private boolean isTagVisible(int value, int mode) {
        if ((page == null) || (page.bytecode == null) || (page.itemHeights == null) || (page.itemOffsets == null) || (page.pageStarts == null) ||
        (value < 0) || (value > page.bytecode.length)) {
            return false;
        }
        int rangeStart = page.lineOf(value);
        if (!page.isVisible(rangeStart)) return false;
        if (page.bytecode[value] == 76 || page.bytecode[value] == 87
                || page.bytecode[value] == 94
                || page.bytecode[value] == 80 || page.bytecode[value] == 109 || page.bytecode[value] == 90) {
            // For these tag bytes, a tag whose alternate form ends one byte before the next line
            // starts counts as part of that next line.
            int alternateFormOffset = value + readInt(page.bytecode, value + 1) + 2;
            if ((rangeStart < page.count) && (alternateFormOffset == page.pageStarts[rangeStart + 1] - 1)) {
                rangeStart++;
            }
        }
        if (rangeStart == -1) return false;
        int tagEndOffset = lookupWidth(value);
        // itemOffsets holds the cumulative bottom of each line, so subtracting the line height
        // gives its top.
        int l1 = page.itemOffsets[rangeStart] - page.itemHeights[rangeStart];
        int l2 = tagEndOffset + l1;
        int l3 = Math.abs(cursorX);

        boolean startAfterViewport = (l1 >= l3);
        boolean startPastBottom = (l1 < l3 + viewHeight);
        boolean endAfterViewport = (l2 >= l3);
        boolean endPastBottom = (l2 < l3 + viewHeight);
        // Mode 0 requires the tag to lie wholly inside the viewport. Mode 1 accepts any overlap.
        // Other modes return false.
        switch (mode) {
            case 0:
                return startAfterViewport && startPastBottom && endAfterViewport && endPastBottom;
            case 1:
                return startPastBottom && endAfterViewport;
        }
        return false;
    }

    public final void handlePointerPress(int x, int y) {
        animating = false;
        this.lastPointerY = y;
        int regionIdx = findRegion(x, y);
        // Presses right of the content width minus the scrollbar go to the scrollbar. The thumb
        // top on screen is its track position plus the view top.
        if (x > drawX + viewWidth - (hasScrollbar ? margin : 0)) {
            int l = display.top + itemCount;
            if (((y > l) && (y < l + minHeight))) animating = true;
            else if (y < l) {
                // dragStartY lets scroll stop paging once the thumb reaches the pointer.
                dragStartY = y;
                this.display.setState(2);
                scroll(0, flingSpeed, true);
            } else if (y > l + minHeight) {
                dragStartY = y;
                this.display.setState(5);
                scroll(directionDown, flingSpeed, true);
            }
        } else {
            if (regionIdx != -1) {
                // Element 4 of a hit region is its link. -2 marks a press that hit no link.
                setCurrentItem(((int[])hitRegions.elementAt(regionIdx))[4]);
            } else {
                setCurrentItem(-2);
            }
            if (!suppressed) {
                ((Canvas)this.display).repaint();
            }
        }
    }

    private int findRegion(int x, int y) {
        int n = 0;
        while (n < hitRegions.size()) {
            int r[] = (int[])hitRegions.elementAt(n);
            if ((y >= r[1]) && (y <= r[1] + r[3])) {
                // Rows match on y first. On pointer devices a togglefold link accepts any x in its
                // row. Regions whose link has no position are skipped, and the first match in
                // insertion order wins.
                if (((x >= r[0]) && (x <= r[0] + r[2])) || (((Canvas)display).hasPointerEvents() && (76 == page.linkKind(r[4])) && page.getLinkText(r[4]).startsWith("0/togglefold:"))) {
                    if (page.linkPosition(r[4]) != -1) {
                        return n;
                    }
                }
            }
            n++;
        }
        return -1;
    }

    public final void paint(Graphics g) {
        if (display.rightToLeft) {
            dirty = true;
            drawX = display.originX;
            if (!display.leftAligned) drawX -= ((Displayable)display).getWidth();
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int clipRight = clipX + clipW;
        int clipBottom = clipY + clipH;
        PageLoader L = page;
        int drawClipX = drawX;
        try {
            int xs = Math.max(clipX, drawClipX);
            int ys = Math.max(drawY, clipY);
            int xe = Math.min(clipRight, viewWidth + drawX);
            int ye = Math.min(clipBottom, viewHeight + drawY);

            // An empty intersection of the clip and the view draws nothing. The finally block
            // still restores the caller's clip.
            if (xs < xe && ys < ye) {
                g.setClip(xs, ys, xe - xs, ye - ys);
            } else {
                return;
            }
            Graphics g2 = g;
            BrowserCanvas b = this;
            // White background fill. It also invalidates the line cache so every line is redrawn
            // over it.
            if ((page != null && g2 != null && b.dirty && !b.page.noBackground) || (b.page == null && g2 != null && b.dirty)) {
                int sx = g2.getClipX();
                int sy = g2.getClipY();
                int sw = g2.getClipWidth();
                int sh = g2.getClipHeight();
                g2.setClip(b.drawX, b.drawY, b.viewWidth, b.viewHeight);
                int sc = g2.getColor();
                fillArea(g2, b.drawX, b.drawY, b.viewWidth, b.viewHeight, 16777215);
                g2.setColor(sc);
                g2.setClip(sx, sy, sw, sh);
                b.cacheValid = false;
            }
            b.dirty = false;
            if (dirty2 && (anchorIndex > 1) && (L != null) && (L.contentHeight > viewHeight) && (L.contentHeight - viewHeight > L.itemOffsets[anchorIndex]) && (bufferedBytes == pressMode)) {
                if (!L.isVisible(anchorIndex)) {
                    L.setFolded(anchorIndex, true);
                }
                // Scrolls so the anchor line sits at the top, using the bottom of the previous
                // line. The anchor state is then consumed so this happens once.
                cursorX = -L.itemOffsets[anchorIndex - 1];
                dirty2 = false;
                bufferedBytes = 0;
                anchorIndex = -1;
                currentItem = -1;
                focusedItem = -2;
            } else if (dirty2 && !frozen && bufferedBytes == defaultOffset && L != null && L.pageId == focusIndex && (viewHeight - L.contentHeight <= maxFlingOffset || -maxFlingOffset <= viewHeight) && L.linkTargets != null) {
                // Restores the saved offset, clamped into the valid scroll range.
                cursorX = Math.min(0, Math.max(viewHeight - L.contentHeight, maxFlingOffset));
                dirty2 = false;
                bufferedBytes = 0;
            }
            if (!display.hidden) {
                Graphics g3 = g;
                BrowserCanvas b3 = this;
                if (page != null && b3.page.contentHeight > b3.viewHeight && b3.page.contentHeight > 0) {
                    b3.hasScrollbar = true;
                    int sc = g3.getColor();
                    int sx = g3.getClipX();
                    int sy = g3.getClipY();
                    int trackHeight = b3.viewHeight;
                    int trackX = Math.max(sx, b3.viewWidth + b3.drawX - margin);
                    int trackY = Math.max(sy, b3.drawY);
                    int innerHeight = trackHeight - 2;
                    // Thumb length is the visible share of the page applied to the inner track, in
                    // 10-bit fixed point so the ratio survives integer math, plus 3. On
                    // pointer-motion devices it is at least an eighth of the view to stay
                    // grabbable. For view 200 and content 800: 1024*200/800 = 256, 256*198 >> 10 =
                    // 49, thumb 52.
                    int thumbHeight = Math.max((1024 * trackHeight / b3.page.contentHeight * innerHeight >> 10) + 3,
                            ((Canvas)b3.display).hasPointerMotionEvents() ? b3.viewHeight >> 3 : 0);
                    int scrollbarY;
                    // At the very bottom the thumb is pinned to the track end so rounding cannot
                    // leave a gap. Otherwise, with view 200, content 800, thumb 52 and offset
                    // -300: 1024*300/600 = 512, 512*148 >> 10 = 74.
                    if ((Math.abs(b3.cursorX) + b3.viewHeight) >= b3.page.contentHeight) {
                        scrollbarY = innerHeight - thumbHeight + 1;
                    } else {
                        scrollbarY = Math.min(1024 * Math.abs(b3.cursorX) / (b3.page.contentHeight - trackHeight) * (trackHeight - thumbHeight) >> 10, innerHeight - thumbHeight + 1);
                    }
                    //Draw scrollbar track
                    g3.setColor(colorTable[16]);
                    g3.drawLine(trackX, trackY, trackX, trackY + trackHeight - 1);
                    g3.drawLine(trackX + margin - 1, trackY, trackX + margin - 1, trackY + trackHeight - 1);
                    int sbShadow[] = new int[4];
                    sbShadow[0] = colorTable[21];
                    sbShadow[1] = colorTable[22];
                    sbShadow[2] = colorTable[23];
                    sbShadow[3] = colorTable[24];
                    for (int n = 0; n < 4; n++) {
                        g3.setColor(sbShadow[n]);
                        g3.drawLine(trackX + 1 + n, trackY, trackX + 1 + n, trackY + trackHeight - 1);
                    }
                    fillArea(g3, trackX + 1 + 4, trackY, margin - 6, trackHeight, g3.getColor());
                    int left = trackX + 1;
                    int top = scrollbarY + b3.drawY;
                    int right = left + margin - 3;
                    int bottom = scrollbarY + b3.drawY + Math.max(thumbHeight, 4);
                    //Draw scrollbar slider
                    g3.setColor(colorTable[16]);
                    g3.drawLine(left - 1, top, right + 1, top);
                    g3.drawLine(left - 1, bottom, right + 1, bottom);
                    g3.setColor(colorTable[17]);
                    g3.drawLine(left, top + 1, left, bottom - 1);
                    g3.drawLine(left, top + 1, right, top + 1);
                    g3.setColor(colorTable[18]);
                    g3.drawLine(left + 1, bottom - 1, right, bottom - 1);
                    g3.drawLine(right, bottom - 1, right, top + 2);
                    fillArea(g3, left + 1, top + 2, right - left - 1, bottom - top - 3, colorTable[19]);
                    g3.setColor(colorTable[20]);
                    g3.drawLine(right - 1, top + 3, right - 1, bottom - 2);
                    g3.setColor(sc);
                    // handlePointerPress and scroll hit-test the thumb against these two values,
                    // so they must follow every paint.
                    b3.minHeight = thumbHeight;
                    b3.itemCount = scrollbarY;
                } else b3.hasScrollbar = false;
            }
            // Lines are redrawn unless scroll offset and selection match the last full draw. Empty
            // or failed pages always redraw.
            if (L != null && (L.noContent || L.failed)) {
                cacheValid = false;
            } else if (!forceRedraw && cacheValid && cachedScrollY == cursorX && cachedSelected == currentItem) {
                cacheValid = true;
            } else {
                cacheValid = false;
            }
            Graphics g4 = g;
            BrowserCanvas b4 = this;
            PageLoader p = page;
            b4.hasHit = false;
            if ((p != null) && (p.bytecode != null) && (p.itemHeights != null) && (p.itemOffsets != null) && (g4 != null)
                    && p.count > 0 && !b4.cacheValid) {
                int startWidth = g4.getClipX();
                int startHeight = g4.getClipY();
                int secondBoldStart = g4.getClipWidth();
                int boldEnd = g4.getClipHeight();
                if (p.contentHeight > b4.viewHeight) {
                    int rightX = b4.viewWidth - margin;
                    int sbWidth = margin;
                    int viewH = b4.viewHeight;
                    // When the clip reaches the scrollbar column, the width is shrunk so lines do
                    // not paint over the scrollbar.
                    if (startWidth + secondBoldStart >= rightX && startHeight + boldEnd >= 0 && rightX + sbWidth >= startWidth && viewH >= startHeight) {
                        secondBoldStart = b4.drawX + b4.viewWidth - startWidth - margin;
                    }
                    // Clamps the offset before drawing, since the content height may have changed
                    // since the last scroll.
                    b4.cursorX = Math.min(0, Math.max(b4.cursorX, b4.viewHeight - p.contentHeight));
                }
                // Finds the lines at the top and bottom of the clip. -1 for the bottom means
                // drawing runs to the last line.
                int startBufIdx = p.findLine(b4.cursorX - (startHeight - b4.drawY));
                int endBufIdx = p.findLine(b4.cursorX - (startHeight - b4.drawY) - boldEnd);
                int firstLine = startBufIdx;
                int lastLine = endBufIdx;
                if (startBufIdx != -1) {
                    if (endBufIdx == -1) {
                        endBufIdx = p.count;
                    }
                    int val = b4.cursorX;
                    if (startBufIdx > 0) {
                        val += p.itemOffsets[startBufIdx - 1];
                    }
                    b4.hitRegions.removeAllElements();
                    b4.hoverIndex = -1;
                    if (p.pageId == focusIndex) b4.selectFocused();

                    //Draw all visible lines from top to bottom
                    g4.setClip(startWidth, startHeight, secondBoldStart, boldEnd);
                    int ty = val + b4.drawY;
                    int n = startBufIdx;
                    while (n <= endBufIdx) {
                        // Folded lines are skipped and take no vertical space.
                        if (!p.isVisible(n)) {
                            n++;
                            continue;
                        }
                        b4.drawItem(g4, n, b4.drawX, ty, false, false);
                        ty += p.itemHeights[n];
                        n++;
                    }
                    //Clear the rest of the clip below the last line
                    if (ty < boldEnd + startHeight) {
                        fillArea(g4, 0, ty, b4.viewWidth, boldEnd + startHeight - ty, 16777215);
                    }
                    // The cache is marked valid only when the drawn lines fill the view, and never
                    // in right-to-left layout.
                    if (ty > b4.viewHeight) {
                        if (!b4.display.rightToLeft) b4.cacheValid = true;
                        b4.cachedScrollY = b4.cursorX;
                        b4.cachedSelected = b4.currentItem;
                    }
                    int rangeLast = lastLine >= 0 ? lastLine : endBufIdx;
                    int rangeFirst = firstLine;
                    //Mark the visible ranges in the left margin
                    for (int r = 0; r < b4.page.rangeCount; r++) {
                        // Draws a bracket in the left margin for each active, unfinished range
                        // that overlaps the visible lines.
                        if (b4.page.rangeActive[r] && !b4.page.rangeDone[r] && b4.page.rangeStart[r] >= 0 && b4.page.rangeStart[r] < b4.page.itemHeights.length && b4.page.rangeEnd[r] < b4.page.itemHeights.length && ((b4.page.rangeStart[r] >= rangeFirst && b4.page.rangeStart[r] <= rangeLast) || (b4.page.rangeEnd[r] >= rangeFirst && b4.page.rangeEnd[r] <= rangeLast) || (b4.page.rangeStart[r] <= rangeFirst && b4.page.rangeEnd[r] >= rangeLast))) {
                            int y5 = b4.cursorX + b4.drawY + b4.page.itemOffsets[b4.page.rangeStart[r] + 1] - b4.page.itemHeights[b4.page.rangeStart[r] + 1];
                            int y6 = b4.cursorX + b4.drawY + b4.page.itemOffsets[b4.page.rangeEnd[r]];
                            fillArea(g4, 1, y5 + 2, 2, y6 - y5 - 2, 0);
                            fillArea(g4, 1, y5 + 1, 4, 2, 0);
                            fillArea(g4, 1, y6 - 1, 4, 2, 0);
                        }
                    }

                    //Update active link
                    if (!p.complete && b4.activeLink != -1) {
                        int activeStart = Math.max(startBufIdx, p.linkStarts[b4.activeLink]);
                        int activeEnd = Math.min(endBufIdx, p.linkEnds[b4.activeLink]);
                        int ty2 = b4.cursorX + b4.drawY;

                        if (activeStart > 0) {
                            ty2 += p.itemOffsets[activeStart - 1];
                        }
                        int addr2 = ty2;
                        int line = activeStart;
                        while (line <= activeEnd) {
                            if (!p.isVisible(line)) {
                                line++;
                                continue;
                            }
                            b4.drawItem(g4, line, b4.drawX, addr2, true, true);
                            addr2 += p.itemHeights[line];
                            line++;
                        }
                        while (activeStart <= activeEnd) {
                            if (!p.isVisible(activeStart)) {
                                activeStart++;
                                continue;
                            }
                            b4.drawItem(g4, activeStart, b4.drawX, ty2, true, false);
                            ty2 += p.itemHeights[activeStart];
                            activeStart++;
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // Drawing errors are swallowed so one bad line does not abort the frame. Out-of-memory
            // errors are rethrown.
            if (e instanceof OutOfMemoryError) throw new OutOfMemoryError();
        } finally {
            g.setClip(clipX, clipY, clipW, clipH);
        }
    }
}
