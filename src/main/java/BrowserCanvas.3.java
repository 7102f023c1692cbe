import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

/**
 * Holds one view's navigation state: the back history, the scroll offset cursorX and the focused
 * item. The statics hold state shared by all views. cursorX is 0 at the top of the page and grows
 * more negative further down, never below viewHeight - contentHeight.
 */
public final class BrowserCanvas {
   public MainCanvas canvas;
   public static HintTask hintTask;
   public static boolean checked;
   public PageLoader currentPage;
   public static boolean[] expandedFlags;
   public static byte[] cacheBytes;
   public static Image splashImage;
   public static long timestamp;
   public static long startTime;
   public static BrowserCanvas mainView;
   public static boolean isPaused;
   public static final String[] menuLabels;
   public static Vector screens;
   public static Vector searchEntries;
   public static long lastRequestTime;
   public static int tickCount;
   public static byte[] readBuffer;
   public static int stepCount;
   public static byte[] writeBuffer;
   public static int dragThreshold;
   public static int canvasIndex;
   public static boolean sendSupported;
   public static String[] textLines;
   public static int currentKey;
   public static int blockSize;
   public static boolean hasFocus;
   public static int chunkSize;
   public static boolean focusPending;
   public static boolean busy;
   public static boolean secureMode;
   public static boolean pendingLoad;
   public static boolean needsLayout;
   public static boolean forceRedraw;
   public static boolean isMenuOpen;
   public static boolean restoreNormalScreen;
   public static boolean featureEnabled;
   public static int depth;
   public static boolean statusFlag;
   public static boolean resourceLoaded;
   public static boolean compactMode;
   public static int pendingCount;
   public static long lastKeyTime;
   public static int directionDown;
   public static String currentSelection;
   public String pageTitle;
   public static long lastActivityTime;
   public static boolean fullScreen;
   public static int lastKeyCode;
   public static byte[] imageBuf;
   public static int retryCount;
   public static int searchIndex;
   public static char[] charBuffer;
   public static int scale;
   public static Object lastObject;
   public static final int[] offsets;
   public Vector history;
   public boolean flagged;
   public static DataOutputStream output;
   public static DataBuffer dataBuffer;
   public int focusedItem;
   public int cursorX;
   public Object[] itemData;
   public int pendingIndex;
   public int lineStep;
   public int loadCounter;
   public int viewHeight;
   public int bottomIndex;
   public int currentIndex;
   public int currentItem;
   public int pageStep;
   public static String homeUrl;
   public PageBlock pageBlock;
   public PageLoader loader;
   public Attribute currentAttribute;
   public Vector historyStack;
   public static int[] foldLevels;
   public boolean dirty2;
   public int lastSelected;
   public boolean cachedValid;
   public boolean skipHistory;
   public static int nextLevel;
   public static int nextScore;

   public final void loadUrl(String url, boolean reload, boolean submit, String baseUrl, String query, byte[] postData) {
      if (schemeType(url) != -1  &&  schemeType(url) != 65) {
         loadCounter = 0;
      }
      StringBuffer buffer = new StringBuffer(url);
      // feed: subscribe, unsubscribe and reload links, and any feed: link on reload, go out
      // unchanged. They set flagged, so neither saveCurrentItem nor updateHistory records them.
      if (!PageLoader.normalize(url).startsWith("feed:unsubscribe")  &&  !PageLoader.normalize(url).startsWith("feed:subscribe")
          &&  !PageLoader.normalize(url).startsWith("feed:reload")  &&  (!PageLoader.normalize(url).startsWith("feed:")  ||  !reload)) {
         // Each search entry adds its encoded first element followed by "=s&". With entries a and
         // b the result is "se:?a=s&b=s&", keeping the trailing '&'.
         if (url.equals("se:")) {
            buffer.append('?');
            for (int i = 0; i < searchEntries.size(); i++) {
               buffer.append(encodeUrl((String) ((Object[]) searchEntries.elementAt(i))[0], true, true));
               buffer.append("=s&");
            }
         } else {
            // This is handled locally. It returns before any request and before the current entry
            // is saved.
            if (url.startsWith("setsrh:///")) {
               searchIndex = parseIndex(url);
               applySettings();
               activateCurrent(false);
               moveFocus(0, bottomIndex);
               return;
            }
            if (url.equals("sk:select")) {
               flagged = true;
               buffer.append("?current=");
               buffer.append(encodeUrl(currentSelection, true, true));
            }
         }
      } else {
         flagged = true;
      }
      String requestUrl = buffer.toString();
      // Saved before the request replaces the loader, so the entry being left keeps its selection
      // and scroll offset.
      saveCurrentItem();
      boolean loaded = false;
      // The request is tried at most 4 times (i = 0..3). reportStatus gets the index of each
      // failed attempt, including the last one.
      for (int i = 0; i <= 3  &&  !(loaded = requestPage(requestUrl, reload, submit, baseUrl, query, postData)); i++) {
         canvas.reportStatus(i);
      }
      if (!loaded) {
         canvas.cancelLoading();
         canvas.showAlert(messageText(63));
         if (!resourceLoaded) {
            canvas.showView();
         }
      }
   }

   /**
    * Keeps two lists. historyStack is the recent-pages list: newest first, one entry per page, at
    * most 30. history is the back history addressed by currentIndex. flagged and skipHistory are
    * cleared at the end, so they affect a single load only.
    */
   public final void updateHistory(boolean skipRecent) {
      if (loader != null  &&  loader.storable  &&  loader.hasContent()  &&  !skipRecent) {
         PageLoader page = loader;
         if (page != null  &&  page.entry != null  &&  page.getUrl() != null) {
            int index;
            // Matches on the location first and falls back to the URL.
            if ((index = indexOfUrl(page.getLocation(false), historyStack, 0)) == -1) {
               index = indexOfUrl(page.getUrl(), historyStack, 0);
            }
            if (index == -1) {
               historyStack.insertElementAt(page.entry, 0);
            } else {
               // A page already listed keeps its existing entry object and moves to the front.
               Object[] entry = (Object[]) historyStack.elementAt(index);
               historyStack.removeElementAt(index);
               historyStack.insertElementAt(entry, 0);
            }
            // keep at most 30 recent pages
            if (historyStack.size() > 30) {
               // At most one element is added per call, so removing one keeps the list at 30.
               historyStack.removeElement(historyStack.lastElement());
            }
         }
      }
      if (loader != null  &&  !flagged) {
         String location = loader.getLocation(true);
         if (location != null  &&  (loader == null  ||  loader.mode != 2)) {
            // A pendingIndex that differs from currentIndex moves within the history without
            // appending. When pendingIndex is -1 and currentIndex is not, nothing is recorded.
            if (pendingIndex != -1  &&  (pendingIndex < currentIndex  ||  pendingIndex > currentIndex)) {
               currentIndex = pendingIndex;
            } else if (pendingIndex == currentIndex) {
               String stored;
               // Reloading the page already stored at this index only refreshes its saved state.
               if ((stored = historyUrl(currentIndex)) != null  &&  location.equals(stored)) {
                  saveCurrentItem();
               } else if (!skipHistory  &&  !PageLoader.normalize(location).startsWith("eula:")) {
                  appendHistory(location);
               }
            }
         }
      }
      // Reset here so the next load starts without them.
      flagged = false;
      skipHistory = false;
   }

   /**
    * Only scrolls when the content is taller than the view. For view 200 and content 500, cursorX
    * becomes -300.
    */
   public final void scrollToBottom() {
      dirty2 = false;
      if (loader != null  &&  loader.contentHeight > viewHeight) {
         cursorX = viewHeight - loader.contentHeight;
         setCurrentItem(findNextOffset());
         canvas.refresh();
      }
   }

   /**
    * anchor is 1-based: anchor 3 with itemEnds[2] = 120 gives cursorX = -120. The item is expanded
    * before its offset is read.
    */
   private void scrollToItem(int anchor) {
      dirty2 = false;
      if (loader != null  &&  loader.contentHeight > viewHeight  &&
          loader.itemEnds != null  &&  anchor > 0  &&  anchor <= loader.itemCount) {
         if (!loader.isExpanded(anchor)) {
            loader.setExpanded(anchor, true);
         }
         cursorX = -loader.itemEnds[anchor - 1];
         setCurrentItem(findNextOffset());
         canvas.refresh();
      }
   }

   /**
    * Scrolls the least needed to show the current item whole, then clamps to the page. Returns
    * true only when cursorX changed.
    */
   private boolean adjustScrollOffset() {
      if (loader != null  &&  loader.itemHeights != null  &&  loader.itemEnds != null) {
         int line;
         if ((line = loader.lineOf(currentItem)) >= 0  &&  line <= loader.itemHeights.length) {
            int height = lookupWidth(currentItem);
            if (line == -1) {
               return false;
            }
            int top;
            // Example: view 200, cursorX -100, item top 350 and height 30 give bottom 380. That is
            // past 300, so cursorX becomes -(380 - 200) = -180.
            int bottom = (top = loader.itemEnds[line] - loader.itemHeights[line]) + height;
            int offset = Math.abs(cursorX);
            int previous = cursorX;
            if (top < offset  &&  line != -1) {
               cursorX = -top;
            } else if (bottom > offset + viewHeight  &&  line != -1) {
               cursorX = -(bottom - viewHeight);
            }
            if (loader.contentHeight > viewHeight) {
               // Clamps cursorX to viewHeight - contentHeight..0. With content 500 and view 200
               // that is -300..0.
               cursorX = Math.min(0, Math.max(cursorX, viewHeight - loader.contentHeight));
            }
            if (previous != cursorX) {
               return true;
            }
            return false;
         }
         return false;
      }
      return false;
   }

   /**
    * direction 0 moves up and directionDown moves down. step is the scroll distance used when
    * focus cannot move within the view.
    */
   private void moveFocus(int direction, int step) {
      if (loader == null) {
         return;
      }
      dirty2 = false;
      focusedItem = -2;
      // A selection scrolled out of view is dropped, so the search starts from what is shown.
      if (!isTagVisible(currentItem, 1)) {
         currentItem = -1;
      }
      int next = findPosition(direction);
      // At the top or bottom with no further item and no wrapping, the key does nothing.
      if (!loader.wraps  &&  next == -1  &&  (direction == 0  &&  cursorX == 0  ||
          direction == directionDown  &&  cursorX == viewHeight - loader.contentHeight)) {
         return;
      }
      boolean scrolled = false;
      boolean adjusted = false;
      // wrap around at the top or the bottom of the page
      if (loader.wraps  &&  !isTagVisible(next, 1)  &&  (cursorX == 0  &&  direction == 0  ||
          cursorX == viewHeight - loader.contentHeight  &&  direction == directionDown)) {
         // Moving up past the top jumps to the bottom, and moving down past the bottom jumps to
         // the top.
         if (direction == 0) {
            scrollToBottom();
         } else {
            scrollToTop();
         }
         setCurrentItem(next);
         scrolled = true;
      }
      int height = lookupWidth(next);
      if (isTagVisible(next, 0)) {
         setCurrentItem(next);
      } else if (isTagVisible(next, 1)) {
         setCurrentItem(next);
         if (height > viewHeight) {
            // The || skips the scroll when wrapping already moved the view. An item taller than
            // the view is scrolled through step by step rather than aligned.
            scrolled = scrolled  ||  scrollBy(direction, step, false);
         } else {
            adjusted = adjustScrollOffset();
         }
      } else {
         scrolled = scrolled  ||  scrollBy(direction, step, false);
      }
      paintSelection(scrolled  ||  adjusted);
   }

   /**
    * Only tag 90 items get an indent, of 19.
    */
   private int indentForItem() {
      if (loader.tagType(currentItem) == 90) {
         return 19;
      }
      return 0;
   }

   /**
    * Only an existing history slot is updated. Pages in mode 2, flagged loads and eula: pages are
    * never saved.
    */
   private void saveCurrentItem() {
      if (loader != null  &&  loader.mode != 2  &&  !flagged  &&
          currentIndex > -1  &&  currentIndex < history.size()) {
         String location;
         if ((location = loader.getLocation(true)) == null) {
            return;
         }
         if (PageLoader.normalize(location).startsWith("eula:")) {
            return;
         }
         // entry layout: selected item, scroll offset, url length, encoded url
         char[] chars;
         byte[] entry;
         // The first writeChars call has a null target, and its result is used only to size the
         // array. The array is 6 header bytes plus the encoded characters, with the characters
         // starting at offset 6.
         if ((entry = new byte[4 + writeChars(chars = location.toCharArray(), 0, location.length(), null, 6, true) + 2]) != null
             &&  entry.length >= 4) {
            // Both values are stored as shorts, so a selection or scroll offset outside
            // -32768..32767 wraps when saved.
            writeShort((short) lastSelected, entry, 0);
            writeShort((short) cursorX, entry, 2);
            writeChars(chars, 0, location.length(), entry, 6, false);
            // This is the length in characters, not encoded bytes. For "a.b" bytes 4-5 hold 3.
            writeShort((short) location.length(), entry, 4);
            // This only overwrites the slot at currentIndex and never grows the history.
            history.setElementAt(entry, currentIndex);
         }
      }
   }

   public final void handleKey(int action, int keyCode) {
      boolean isPositive = keyCode > 0;
      boolean largeStep = keyCode > dragThreshold  &&  !loader.wraps;
      try {
         // Actions 1, 2, 5 and 6 keep the menu open in the menu view. Any other action closes it.
         if (canvas.menuVisible) {
            if (this != canvas.menuView  ||  action != 1  &&  action != 6  &&  action != 2  &&  action != 5) {
               canvas.menuVisible = false;
               if (canvas.menuDrawn) {
                  canvas.hideMenu();
               }
            }
            boolean unhandled = false;
            canvas.menuHandled = true;
            canvas.lastMenuKey = (byte) action;
            // Action values are character codes: 35 '#', 42 '*', 48..56 '0'..'8'. '*' is handled
            // but only closes the menu.
            switch (action) {
               case 35:
                  canvas.currentView.g();
                  break;
               case 42:
                  break;
               case 48:
                  canvas.navigate(internalUrl(84));
                  break;
               case 49:
                  canvas.showGoto(null);
                  break;
               case 50:
                  canvas.navigate(internalUrl(97));
                  break;
               // Each press cycles the view: from the bottom to the top; past the current anchor
               // to the bottom; otherwise to the anchor, or to the bottom when there is none.
               case 51: {
                  int offset = Math.abs(canvas.currentView.cursorX);
                  if (canvas.currentView.loader != null  &&  canvas.currentView.loader.itemEnds != null) {
                     int anchor = canvas.currentView.loader.currentAnchor;
                     if (offset == canvas.currentView.loader.contentHeight - canvas.currentView.viewHeight) {
                        canvas.currentView.scrollToTop();
                        break;
                     }
                     if (anchor > 0  &&  offset >= canvas.currentView.loader.itemEnds[anchor - 1]) {
                        canvas.currentView.scrollToBottom();
                        break;
                     }
                     if (anchor > 0  &&  offset >= 0) {
                        canvas.currentView.scrollToItem(anchor);
                        break;
                     }
                     if (anchor <= 0  &&  offset >= 0) {
                        canvas.currentView.scrollToBottom();
                     }
                  }
                  break;
               }
               case 52:
                  canvas.navigate(homeUrl);
                  break;
               case 53:
                  canvas.navigate(internalUrl(87));
                  break;
               case 54:
                  if (loader != null  &&  !canvas.currentView.loader.isLoading()) {
                     canvas.navigate(internalUrl(77));
                  }
                  break;
               case 55:
                  if (loader != null  &&  !canvas.currentView.loader.isLoading()) {
                     canvas.navigate(internalUrl(90));
                  }
                  break;
               case 56:
                  canvas.navigate(internalUrl(73));
                  break;
               default:
                  unhandled = true;
                  break;
            }
            // Unhandled actions fall through to normal key handling below. Handled ones repaint,
            // schedule HintTask 22 after 50 ms and stop.
            canvas.menuHandled = !unhandled;
            if (!unhandled) {
               if (canvas.menuDrawn) {
                  canvas.hideMenu();
               }
               ((Canvas) canvas).repaint();
               canvas.timer.schedule(new HintTask(canvas, 22), 50);
               return;
            }
         }

         // digit keys open the input of a focused text field
         if (action >= 48  &&  action <= 57  &&
             (loader.tagType(currentItem) == 120  ||  loader.tagType(currentItem) == 112)) {
            // Remapped after the menu block, so while the menu is open digits act as menu
            // shortcuts first.
            action = 8;
         }
         switch (action) {
            case 1:
               // At the top of the page a large step is ignored and focus moves instead.
               if (cursorX == 0) {
                  largeStep = false;
               }
               if (largeStep) {
                  scrollBy(0, bottomIndex, true);
                  return;
               }
               moveFocus(0, lineStep);
               return;
            case 2:
               // Smooth scrolling is used only for non-positive key codes in full-screen mode.
               if (!isPositive  &&  fullScreen) {
                  smoothScroll(0, pageStep);
                  return;
               }
               scrollBy(0, pageStep, true);
               return;
            case 5:
               if (!isPositive  &&  fullScreen) {
                  smoothScroll(directionDown, pageStep);
                  return;
               }
               scrollBy(directionDown, pageStep, true);
               return;
            case 6:
               // At the bottom of the page a large step is ignored and focus moves instead.
               if (loader != null  &&  loader.contentHeight <= Math.abs(cursorX) + viewHeight) {
                  largeStep = false;
               }
               if (largeStep) {
                  scrollBy(directionDown, bottomIndex, true);
                  return;
               }
               moveFocus(directionDown, lineStep);
               return;
            case 8: {
               if (loader == null) {
                  return;
               }
               if (!isTagVisible(currentItem, 1)) {
                  return;
               }
               int tag = loader.tagType(currentItem);
               if (currentItem < 0) {
                  return;
               }
               if (tag == 76  ||  tag == 90) {
                  String link = loader.linkTarget(currentItem);
                  // For tag 90 the target is the text after the first '\0'.
                  if (tag == 90) {
                     link = link.substring(link.indexOf(0) + 1);
                  }
                  String query = null;
                  if (link != null) {
                     if (PageLoader.normalize(link).startsWith("javascript:")) {
                        query = buildQuery(loader.attributes, null);
                     }
                     // A secure request is set only for links of scheme 81.
                     canvas.secureRequest = secureMode  &&  action == 8  &&  schemeType(link) == 81;
                     // A fragment link loads nothing. It saves the current entry, scrolls to the
                     // anchor, repaints at once and records the fragment in history.
                     if (link.startsWith("#")) {
                        saveCurrentItem();
                        scrollToItem(loader.anchorIndex(link.substring(1)));
                        ((Canvas) canvas).serviceRepaints();
                        appendHistory(link);
                        return;
                     }
                     // Clears every fold level and expanded flag before reapplying settings.
                     if (schemeType(link) == 80) {
                        for (int k = 0; k < foldLevels.length; k++) {
                           foldLevels[k] = 0;
                           expandedFlags[k] = false;
                        }
                        nextScore = 0;
                        nextLevel = 0;
                        applySettings();
                        runTask(new HintTask(canvas, 9));
                        return;
                     }
                     // The link is "0/togglefold:<n>" or "0/togglefold:<opened>,<closed>". 13 is
                     // the length of the prefix, so "0/togglefold:2,5" gives opened 2 and closed
                     // 5. In the two-number form, focus always ends on the item found downward,
                     // and when closed > opened the step up is taken before opening the fold.
                     if (link.startsWith("0/togglefold:")) {
                        int indexOf;
                        if ((indexOf = link.indexOf(44)) >= 1) {
                           int opened = Integer.parseInt(link.substring(13, indexOf));
                           int closed;
                           int target;
                           if ((closed = Integer.parseInt(link.substring(indexOf + 1))) > opened) {
                              loader.setExpanded(loader.foldItems[closed], false);
                              target = findPosition(0);
                              loader.setExpanded(loader.foldItems[opened], true);
                              if (target >= 0) {
                                 setCurrentItem(target);
                                 target = findPosition(directionDown);
                              }
                           } else {
                              loader.setExpanded(loader.foldItems[closed], false);
                              loader.setExpanded(loader.foldItems[opened], true);
                              target = findPosition(directionDown);
                           }
                           setCurrentItem(target);
                           if (target >= 0  &&  isTagVisible(target, 1)) {
                              adjustScrollOffset();
                              paintSelection(false);
                              return;
                           }
                           return;
                        }
                        int fold = Integer.parseInt(link.substring(13));
                        int foldItem = loader.foldItems[fold];
                        loader.setExpanded(foldItem, !loader.isExpanded(foldItem));
                        return;
                     }
                     // On the page reached through tag 115 items, links leaving that page act on
                     // currentPage's field instead of loading.
                     if (link != null  &&  loader.getUrl() != null  &&  loader.getUrl().startsWith(internalUrl(118))
                         &&  !link.startsWith(internalUrl(118))) {
                        Attribute target = null;
                        PageLoader parentDoc = currentPage;
                        if (link.startsWith("fcb://")) {
                           int start = link.indexOf("//") + 2;
                           int lastIndexOf = link.lastIndexOf(47);
                           int attributeIndex = Integer.parseInt(link.substring(start, lastIndexOf));
                           int choice = Integer.parseInt(link.substring(lastIndexOf + 1));
                           (target = parentDoc.attributes[attributeIndex]).reset();
                           target.choices[choice] = true;
                           target.selections = target.choices;
                           target.cachedText = null;
                        }
                        currentAttribute = null;
                        activateCurrent(false);
                        onFieldChanged(target, parentDoc);
                        return;
                     }
                     // Pending work is aborted before the new link loads.
                     abortPending(false);
                     canvas.followLink(link, loader.baseUrl, query);
                     return;
                  }
                  return;
               } else if (tag == 87  ||  tag == 80) {
                  String link;
                  if ((link = loader.linkTarget(currentItem)) != null) {
                     canvas.pendingLink = link;
                     loadUrl(internalUrl(104), false, false, null, null, null);
                  }
                  return;
               } else if (tag == 94) {
                  String link;
                  if ((link = loader.linkTarget(currentItem)) != null) {
                     canvas.pendingLink = link;
                     runTask(new HintTask(canvas, 7));
                  }
                  return;
               } else if (tag == 109) {
                  String link;
                  if ((link = loader.linkTarget(currentItem)) != null) {
                     if (sendSupported) {
                        // three parts separated by '\0'
                        canvas.composeTo = link.substring(0, link.indexOf(0));
                        // A link with fewer than two '\0' separators throws here and ends in the
                        // alert of the catch below.
                        String rest = link.substring(canvas.composeTo.length() + 1);
                        canvas.composeSubject = rest.substring(0, rest.indexOf(0));
                        canvas.composeText = rest.substring(canvas.composeSubject.length() + 1);
                        loadUrl(internalUrl(105), false, false, null, null, null);
                        return;
                     }
                     canvas.showAlert(messageText(92));
                  }
                  return;
               } else if (tag == 117  ||  tag == 105) {
                  Attribute field = attributeAt(currentItem);
                  String formAction = null;
                  if (field != null) {
                     formAction = field.action;
                  }
                  String query = buildQuery(loader.attributes, field);
                  byte[] postData = buildPostData(loader.attributes);
                  loadUrl(formAction != null ? formAction : loader.baseUrl, false, true, loader.baseUrl, query, postData);
                  return;
               } else if (tag == 120  ||  tag == 112) {
                  Attribute field;
                  if ((field = attributeAt(currentItem)) != null  &&  !field.readOnly) {
                     // Full-screen mode is left before the text box is shown.
                     if (restoreNormalScreen) {
                        ((Canvas) canvas).setFullScreenMode(false);
                     }
                     String text = field.value != null ? field.value : "";
                     if (field.action != null  &&  field.action.equals("goto:///")) {
                        canvas.secureRequest = secureMode  &&  action == 8;
                        canvas.gotoAttribute = field;
                        canvas.showGoto(text.equals("") ? "www." : text);
                        return;
                     }
                     InputBox inputBox = null;
                     // The default is 5524. A positive MainCanvas.maxInputSize replaces it;
                     // otherwise a longer existing text raises it to the text length.
                     int maxLength = 5524;
                     if (MainCanvas.maxInputSize > 0) {
                        maxLength = MainCanvas.maxInputSize;
                     } else if (text.length() > 5524) {
                        maxLength = text.length();
                     }
                     // shrink the size until the platform accepts the input box
                     while (maxLength > 255) {
                        if (text.length() > maxLength) {
                           text = text.substring(0, maxLength);
                        }
                        try {
                           inputBox = new InputBox(field.getLabel(), text, maxLength, field.constraints, field);
                        } catch (Throwable e) {
                        }
                        // The title shows the size the platform granted, as "Label (4972)".
                        if (inputBox != null) {
                           ((TextBox) inputBox)
                                 .setTitle(new StringBuffer().append(field.getLabel()).append(" (")
                                 .append(((TextBox) inputBox).getMaxSize()).append(")").toString());
                           ((Displayable) inputBox).addCommand(MainCanvas.commands[10]);
                           ((Displayable) inputBox).addCommand(MainCanvas.commands[11]);
                           attachScreen(inputBox);
                           canvas.secureRequest = secureMode  &&  action == 8;
                           ((Displayable) inputBox).setCommandListener(canvas);
                           canvas.display.setCurrent(inputBox);
                           return;
                        }
                        // Each failed attempt drops 10%: 5524, 4972, 4475, and so on. Once the
                        // size is 255 or less, no input box is shown.
                        maxLength -= maxLength / 10;
                     }
                  }
                  return;
               } else if (tag == 115) {
                  Attribute field = attributeAt(currentItem);
                  loader.reserve(field.optionCount * 6);
                  currentPage = loader;
                  currentAttribute = field;
                  canvas.navigate(internalUrl(118));
                  return;
               } else if (tag == 37) {
                  canvas.navigate(internalUrl(114));
                  return;
               } else if (tag == 99  ||  tag == 114) {
                  Attribute field;
                  if ((field = attributeAt(currentItem)) != null) {
                     // A checkbox toggle is mirrored into currentAttribute.selections at the
                     // field's index.
                     if (field.inputType == 99) {
                        field.checked = !field.checked;
                        if (currentAttribute != null) {
                           currentAttribute.selections[field.index] = field.checked;
                        }
                        cachedValid = false;
                        canvas.refresh();
                     } else if (field.inputType == 114  &&  !field.checked) {
                        // A radio button already checked stays checked.
                        field.checked = true;
                        // uncheck the other radio buttons of the same group
                        if (loader != null  &&  loader.attributes != null) {
                           // instanceof also skips null slots in the attributes array.
                           int length = loader.attributes.length;
                           for (int k = 0; k < length; k++) {
                              Attribute other;
                              if ((other = loader.attributes[k]) instanceof Attribute
                                  &&  other != field  &&  other.inputType == 114
                                  &&  other.name.equals(field.name)) {
                                 other.checked = false;
                              }
                           }
                        }
                        cachedValid = false;
                        canvas.refresh();
                     }
                     // Called for both checkboxes and radio buttons, even when the radio button
                     // was already checked.
                     onFieldChanged(field, loader);
                  }
                  return;
               } else if (tag == 85) {
                  Attribute field;
                  if ((field = attributeAt(currentItem)) != null) {
                     currentPage = loader;
                     canvas.selectScreen = new SelectScreen(canvas, field);
                     canvas.navigate(internalUrl(117));
                  }
                  return;
               }
               return;
            }
            default:
               return;
         }
      } catch (Throwable e) {
         // Out of memory only reports status 2, leaving the view state unchanged.
         if (e instanceof OutOfMemoryError) {
            canvas.reportStatus(2);
            return;
         }
         // Any other failure alerts, resets the state and falls back to the view when no resource
         // is loaded.
         canvas.showAlert(messageText(63));
         canvas.resetState();
         if (!resourceLoaded) {
            canvas.showView();
         }
      }
   }
}
