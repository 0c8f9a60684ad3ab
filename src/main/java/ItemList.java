/*
 * Shows a vertical list screen of Widget items, with up to two header widgets on top, soft-key
 * labels or icons at the bottom, scroll arrows and an optional scroll bar. Items are appended
 * through createItem, addItem, addItemWithKey and addContent, which wraps text with wrapText.
 * reset then sets the visible window, the first focus and scrollStep, so it must run before
 * handleKey or paint rely on selectedIndex. handleKey moves the selection, either as a grid or
 * through scroll, and passes chosen commands to the static controller. paint reads the shared
 * window state (firstVisible, visibleCount, selectedIndex, scrollOffset), and bits of flags switch
 * between line and pixel scrolling, grid mode and single-item mode.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemList {
    int extraHeight;
    /**
     * Horizontal origin for all list drawing; paint translates by it before headers and items.
     */
    int marginX;
    int posY;
    /**
     * Width used both for wrapping text in addContent and for the selection highlight bar in
     * paint.
     */
    int itemWidth;
    /**
     * Full screen height given to the constructor; layout subtracts the headers and soft-key row
     * from it, and paint places the soft keys relative to it.
     */
    private int height;
    /**
     * Vertical space taken by leftHeader, including its padding; 0 when there is none.
     */
    private int titleHeight;
    /**
     * Vertical space of the second header drawn under leftHeader; layout keeps any non-zero value
     * already set here.
     */
    int footerHeight;
    /**
     * Pixel height available for items; it limits visibleCount and the line-mode drawing loop, and
     * sets the scroll-bar track length.
     */
    int viewHeight;
    /**
     * Behaviour bits read across the class: 1 and 128 stop wrap-around in scroll, 4 shows only the
     * selected item, 32 is grid navigation, 64 disables up/down scrolling, 128 also forwards keys
     * and enables the scroll bar, 256 is pixel scrolling, 512 paints only when dirty, 1024 hides
     * the arrows.
     */
    int flags;
    /**
     * Command fired by keys -6, -5 or 53 when the focused item does not claim the key.
     */
    Widget leftCommand;
    /**
     * Command fired by keys -7 or -11.
     */
    Widget rightCommand;
    private String leftLabel;
    private String rightLabel;
    private Image leftIcon;
    private Image rightIcon;
    Widget leftHeader;
    Widget rightHeader;
    Vector items;
    Widget focusedItem;
    /**
     * Stays -1 until reset or grid navigation sets it; handleKey in grid mode reads the element at
     * this index, so reset must run first.
     */
    int selectedIndex = -1;
    /**
     * In line mode this counts rows scrolled and is capped at lastIndex minus visibleCount; with
     * flag 256 it is a pixel offset capped at contentHeight minus viewHeight.
     */
    private int scrollOffset = -1;
    /**
     * Index of the first item drawn; visibleCount items from here fit in viewHeight.
     */
    private int firstVisible;
    private int visibleCount;
    int contentHeight;
    /**
     * Row length for grid mode: up and down move selectedIndex by this amount, so with 0 they
     * leave it where it is.
     */
    int columns = 0;
    /**
     * Offset applied to the window edges in scroll; handleKey resets it to 1 before each line-mode
     * move.
     */
    private int edgeGap = 1;
    boolean busy = false;
    boolean closed;
    public boolean dirty;
    /**
     * Pixel step for flag 256 scrolling and for the pixel-mode thumb size; static, so every list
     * shares it, and reset sets it to the font height.
     */
    private static int scrollStep = 10;
    public static GameCanvas controller;
    /**
     * Anchor passed to item painting and drawFocusBox; 17 is the MIDP Graphics TOP | HCENTER
     * combination.
     */
    public int anchor = 17;

    /**
     * header1 is drawn at the top and header2 beneath it; for example w 240 gives itemWidth 204,
     * and layout runs at once so viewHeight is ready before items are added.
     */
    public ItemList(int w, int h, Widget header1, Widget header2) {
        this.leftHeader = header1;
        this.rightHeader = header2;
        this.marginX = 36;
        this.posY = 2;
        this.itemWidth = w - 18 - 18;
        this.height = h;
        System.out.println("posY :" + this.posY);
        this.items = new Vector();
        this.layout();
    }

    /**
     * Derives titleHeight, footerHeight and viewHeight from the headers. For example, with
     * leftHeader 20 high, rightHeader 10 high, height 320 and posY 2: titleHeight is 20+1+34 = 55,
     * footerHeight 10+4 = 14, and viewHeight is 320-2-55-14-3-23 = 223. The final 23 is the
     * soft-key row that paint draws at the bottom.
     */
    public final void layout() {
        if (this.leftHeader == null) {
            this.titleHeight = 0;
        } else {
            this.titleHeight = this.leftHeader.getHeight() + 1 + 40 - 6;
        }

        // A footerHeight set before layout runs is kept; only 0 is recomputed.
        if (this.footerHeight == 0) {
            if (this.rightHeader == null) {
                this.footerHeight = 0;
            } else {
                this.footerHeight = this.rightHeader.getHeight() + 2 + 2;
            }
        }

        this.viewHeight = this.height - this.posY - this.titleHeight - this.footerHeight - 3;
        this.viewHeight -= 23;
    }

    /**
     * Appends a Widget built from an int value, as opposed to addContent, which passes a null int
     * array.
     */
    final Widget createItem(int type, int value, Object content) {
        Widget item = new Widget(type, value, content);
        this.items.addElement(item);
        return item;
    }

    public final void addItemWithKey(Widget item, int key) {
        // The key is stored in the item's linked field before it is appended.
        item.linked = key;
        this.addItem(item);
    }

    public final void addItem(Widget item) {
        this.items.addElement(item);
    }

    // Type 3 text is split on newlines (and optionally on '|') and wrapped into type 2 lines.
    public final Widget addContent(int type, Object content, boolean splitOnBar) {
        // The first segment ends at the first newline; only when there is no newline and
        // splitOnBar is set does the first '|' end it instead.
        if (type == 3 && content != null) {
            if (content instanceof String) {
                String text = (String) content;
                int start = 0;
                int end;
                if ((end = text.indexOf("\n")) < 0) {
                    end = text.length();
                    if (splitOnBar && (end = text.indexOf("|")) < 0) {
                        end = text.length();
                    }
                }

                if (end == 0) {
                    this.items.addElement(new Widget(2, (int[]) null, text));
                } else {
                    while (start < end) {
                        System.out.println("widthwidth :" + this.itemWidth);
                        // Each segment is wrapped to itemWidth - 10, which wrapText widens by 18,
                        // so lines may be up to itemWidth + 8 pixels wide; every wrapped line
                        // becomes a type 2 item offset by y 3.
                        String[] lines = wrapText(text.substring(start, end), this.itemWidth - 10);

                        for (int i = 0; i < lines.length; ++i) {
                            Widget line;
                            (line = new Widget(2, (int[]) null, lines[i])).y = 3;
                            this.items.addElement(line);
                        }

                        // Skips the separator and finds the next segment end with the same
                        // newline-then-bar rule.
                        start = end + 1;
                        if ((end = text.indexOf("\n", start)) < 0) {
                            end = text.length();
                            if (splitOnBar && (end = text.indexOf("|", start)) < 0) {
                                end = text.length();
                            }
                        }
                    }
                }
            } else {
                // A String array is handled by adding each element as its own type 3 text, so each
                // element starts on a fresh line.
                int count = ((String[]) content).length;

                for (int i = 0; i < count; ++i) {
                    this.addContent(3, ((String[]) content)[i], splitOnBar);
                }
            }

            // Text input can produce many items, so no single Widget is returned for it.
            return null;
        } else {
            Widget item = new Widget(type, (int[]) null, content);
            this.items.addElement(item);
            return item;
        }
    }

    /**
     * Splits text into lines whose BitmapFont width stays within maxWidth + 18, breaking between
     * any two characters rather than at spaces. The line count is first estimated by rounding the
     * total width up: a width of 250 with an effective maxWidth of 100 gives 2, then 3 because
     * 2*100 < 250.
     */
    public static String[] wrapText(String text, int maxWidth) {
        maxWidth += 18;
        int textWidth = BitmapFont.font.stringWidth(text);
        int remainder = textWidth % maxWidth;
        int lineCount;
        if ((lineCount = textWidth / maxWidth) == 0) {
            ++lineCount;
        }

        if (lineCount * maxWidth < textWidth) {
            ++lineCount;
        }

        // A single estimated line returns the text whole, with no character measuring.
        String[] lines = new String[lineCount];

        try {
            if (lineCount == 1) {
                lines[0] = text;
            } else {
                int lineStart = 0;
                int pos = 0;
                int lineWidth = 0;
                int line = 0;

                do {
                    // When adding a character overflows the line, the line ends just before it;
                    // resetting lineWidth and stepping pos back makes that character start and be
                    // measured on the next line.
                    if ((lineWidth += BitmapFont.font.charWidth(text.charAt(pos))) > maxWidth) {
                        lines[line] = text.substring(lineStart, pos);
                        ++line;
                        // Breaks fall between characters, so the text can need one line more.
                        if (line == lines.length) {
                            String[] longer = new String[line + 1];
                            System.arraycopy(lines, 0, longer, 0, line);
                            lines = longer;
                        }
                        lineWidth = 0;
                        lineStart = pos;
                        --pos;
                    }
                    ++pos;
                } while (pos < text.length());

                // The characters after the last break form the final line.
                if (lineWidth != 0) {
                    lines[line] = text.substring(lineStart, text.length());
                }
            }
        } catch (Exception e) {
        }

        return lines;
    }

    // Key codes: -1/-2/-3/-4 are the arrow keys, 50/56/52/54 the keypad keys 2/8/4/6.
    public final void handleKey(int keyCode) {
        Widget command = null;
        // With flag 128 every key is also recorded in the controller's pendingKey.
        if ((this.flags & 128) != 0) {
            controller.pendingKey = keyCode;
        }
        this.dirty = true;

        // Grid mode: up and down step by columns and stay put past either end, while left and
        // right step by one and wrap. With 7 items, 3 columns and index 5, down gives 8, which is
        // out of range, so the index stays at 5; right from 6 wraps to 0.
        if ((this.flags & 32) != 0) {
            this.focusedItem = (Widget) this.items.elementAt(this.selectedIndex);
            if (this.focusedItem != null) {
                int previousIndex = this.selectedIndex;
                if (keyCode == -2 || keyCode == 56) {
                    System.out.println("GRorm KEY_DOWN_ARROW KEY_NUM8");
                    this.selectedIndex += this.columns;
                    System.out.println("selectedItemIndex :" + this.selectedIndex + "  items.size() :" + this.items.size());
                    if (this.selectedIndex >= this.items.size()) {
                        this.selectedIndex = previousIndex;
                    }
                }

                if (keyCode == -1 || keyCode == 50) {
                    System.out.println("GRorm KEY_UP_ARROW KEY_NUM2");
                    this.selectedIndex -= this.columns;
                    if (this.selectedIndex < 0) {
                        this.selectedIndex = previousIndex;
                    }

                    System.out.println("selectedItemIndex :" + this.selectedIndex + "  matrixColumnsCnt :" + this.columns);
                }

                if ((keyCode == -4 || keyCode == 54) && ++this.selectedIndex >= this.items.size()) {
                    this.selectedIndex = 0;
                }

                if ((keyCode == -3 || keyCode == 52) && --this.selectedIndex < 0) {
                    this.selectedIndex = this.items.size() - 1;
                }

                this.focusedItem = (Widget) this.items.elementAt(this.selectedIndex);
            }
        } else {
            // In single-item mode left and right are turned into up and down, so they step through
            // items via scroll.
            if ((this.flags & 4) != 0) {
                if (keyCode != -3 && keyCode != 52) {
                    if (keyCode == -4 || keyCode == 54) {
                        keyCode = -2;
                    }
                } else {
                    keyCode = -1;
                }
            }

            this.edgeGap = 1;
            if (keyCode != -2 && keyCode != 56) {
                if (keyCode != -1 && keyCode != 50) {
                    // Other keys act only on a focused item of type 0 or 1. Left, right, 0, -6, -5
                    // and 53 select it as the command, and for a type 0 item with an Object[]
                    // content or several imageIndices, left and right also cycle its index with
                    // wrap: with 3 choices at index 2, right gives 3, which wraps to 0.
                    if (this.focusedItem != null && (this.focusedItem.type == 0 || this.focusedItem.type == 1)) {
                        if (keyCode == -3 || keyCode == -4 || keyCode == 0 || keyCode == -6 || keyCode == -5 || keyCode == 53) {
                            command = this.focusedItem;
                            if (this.focusedItem.content instanceof Object[] && this.focusedItem.type == 0) {
                                if (keyCode == -3) {
                                    if (--this.focusedItem.index < 0) {
                                        this.focusedItem.index = ((Object[]) this.focusedItem.content).length - 1;
                                    }
                                } else if (++this.focusedItem.index == ((Object[]) this.focusedItem.content).length) {
                                    this.focusedItem.index = 0;
                                }
                            } else if (this.focusedItem.imageIndices != null && this.focusedItem.imageIndices.length > 1 && this.focusedItem.type == 0) {
                                if (keyCode == -3) {
                                    if (--this.focusedItem.index < 0) {
                                        this.focusedItem.index = this.focusedItem.imageIndices.length - 1;
                                    }
                                } else if (++this.focusedItem.index >= this.focusedItem.imageIndices.length) {
                                    this.focusedItem.index = 0;
                                }
                            } else if (keyCode == -3 || keyCode == -4) {
                                command = null;
                            }
                        }

                        controller.requestRepaint();
                    }
                } else if ((this.flags & 64) == 0) {
                    this.scroll(true);
                    controller.requestRepaint();
                }
            } else if ((this.flags & 64) == 0) {
                this.scroll(false);
                controller.requestRepaint();
            }
        }

        // The soft keys fall back to the list's own commands only when the focused item did not
        // take the key.
        if (command == null && (keyCode == -6 || keyCode == -5 || keyCode == 53) && this.leftCommand != null) {
            command = this.leftCommand;
        }

        if (command == null && keyCode == -7 && this.rightCommand != null || command == null && keyCode == -11 && this.rightCommand != null) {
            command = this.rightCommand;
        }

        // A type 10 command carries another ItemList as content: after handleCommand that list is
        // passed to onScreenShown, pendingKey is cleared, and the command is dropped so it is not
        // handled twice.
        if (command != null && command.type == 10) {
            controller.handleCommand(command, this);
            controller.onScreenShown((ItemList) command.content);
            command = null;
            GameCanvas.instance.pendingKey = 0;
        }

        if (command != null) {
            controller.handleCommand(command, this);
        }
    }

    /**
     * Moves the selection one step in line mode, or the pixel offset by scrollStep when flag 256
     * is set, and keeps firstVisible and visibleCount in step. Unless flag 1 or 128 is set,
     * reaching the top edge jumps to the last item and reaching the bottom edge jumps to the
     * first.
     */
    private void scroll(boolean up) {
        // lastIndexOf finds the final occurrence of the last element, so this is size - 1 for a
        // non-empty list.
        int lastIndex = this.items.size() > 0 ? this.items.lastIndexOf(this.items.lastElement()) : -1;
        if (this.items.size() > 0) {
            if (up) {
                // The top edge is one item above the window, clamped to 0.
                int limit = Math.max(0, this.firstVisible - this.edgeGap);
                if (this.selectedIndex == limit && (this.flags & 1) == 0 && (this.flags & 128) == 0) {
                    this.selectedIndex = this.items.size() - 1;
                    this.focusedItem = (Widget) this.items.elementAt(this.selectedIndex);
                    this.firstVisible = this.items.size() - this.visibleCount;
                    this.updateVisibleCount();
                    this.updateSoftKeys();
                    return;
                }

                if ((this.flags & 256) == 0) {
                    if (--this.scrollOffset < 0) {
                        this.scrollOffset = 0;
                    }

                    // Steps back one item at a time and stops at the first interactive item, or at
                    // the edge when none is found.
                    while (this.selectedIndex > limit) {
                        --this.selectedIndex;
                        if ((this.flags & 32) == 0 && ((Widget) this.items.elementAt(this.selectedIndex)).isInteractive()) {
                            break;
                        }
                    }

                    // Pulls the window up until the new selection is inside it, recounting
                    // visibleCount each time because item heights differ.
                    while (this.selectedIndex < this.firstVisible) {
                        --this.firstVisible;
                        this.updateVisibleCount();
                    }
                } else {
                    this.scrollOffset -= scrollStep;
                    if (this.scrollOffset < 0) {
                        this.scrollOffset = 0;
                    }
                }
            } else {
                // The bottom edge is the end of the window or size - edgeGap, whichever is
                // smaller. With 10 items, firstVisible 0 and visibleCount 5, this is 5.
                int limit = Math.min(this.items.size() - this.edgeGap, this.firstVisible + this.visibleCount);
                if (this.selectedIndex > limit) {
                    return;
                }

                if (this.selectedIndex == limit && (this.flags & 1) == 0 && (this.flags & 128) == 0) {
                    this.selectedIndex = 0;
                    this.focusedItem = (Widget) this.items.elementAt(this.selectedIndex);
                    this.firstVisible = 0;
                    this.updateVisibleCount();
                    this.updateSoftKeys();
                    return;
                }

                if ((this.flags & 256) == 0) {
                    // The row offset cannot pass lastIndex - visibleCount, for example 9 - 5 = 4
                    // with 10 items and 5 visible.
                    if (++this.scrollOffset > lastIndex - this.visibleCount) {
                        this.scrollOffset = lastIndex - this.visibleCount;
                    }

                    // Advances to the next interactive item, but not past the edge.
                    do {
                        if (this.selectedIndex >= limit) {
                            break;
                        }
                        ++this.selectedIndex;
                    } while ((this.flags & 32) != 0 || !((Widget) this.items.elementAt(this.selectedIndex)).isInteractive());
                } else {
                    // Pixel scrolling is clamped to 0..contentHeight - viewHeight; the lower clamp
                    // covers content shorter than the view.
                    this.scrollOffset += scrollStep;
                    if (this.scrollOffset > this.contentHeight - this.viewHeight) {
                        this.scrollOffset = this.contentHeight - this.viewHeight;
                    }
                    if (this.scrollOffset < 0) {
                        this.scrollOffset = 0;
                    }
                }

                if ((this.flags & 256) == 0) {
                    // Pushes the window down until the selection is inside it; pixel mode leaves
                    // the window alone.
                    while (this.selectedIndex >= this.firstVisible + this.visibleCount) {
                        ++this.firstVisible;
                        this.updateVisibleCount();
                    }
                }
            }

            if (this.selectedIndex < this.items.size()) {
                this.focusedItem = (Widget) this.items.elementAt(this.selectedIndex);
            }

            this.updateSoftKeys();
        }
    }

    /**
     * Command icons are not cleared here, only labels; a focused item without a left command
     * sets the left icon. Labels come from textTable: iconIndex picks the text, 15 is the
     * fallback, and spare is an index into ImageRenderer.images, with -1 meaning none.
     */
    public final void updateSoftKeys() {
        this.leftLabel = this.rightLabel = null;
        this.dirty = true;
        if (this.focusedItem != null) {
            if (this.rightCommand != null) {
                if (this.rightCommand.type == 4) {
                    this.rightIcon = (Image) this.rightCommand.content;
                    this.rightLabel = GameCanvas.textTable[this.rightCommand.iconIndex];
                } else if (this.rightCommand.spare > -1) {
                    this.rightIcon = ImageRenderer.images[this.rightCommand.spare];
                    if (this.rightCommand.iconIndex >= 0) {
                        this.rightLabel = GameCanvas.textTable[this.rightCommand.iconIndex];
                    } else {
                        this.rightLabel = GameCanvas.textTable[15];
                    }
                }
            }

            if (this.leftCommand != null) {
                if (this.leftCommand.type == 4) {
                    this.leftLabel = GameCanvas.textTable[this.leftCommand.iconIndex];
                    this.leftIcon = (Image) this.leftCommand.content;
                } else if (this.leftCommand.spare > -1) {
                    this.leftIcon = ImageRenderer.images[this.leftCommand.spare];
                    if (this.leftCommand.iconIndex >= 0) {
                        this.leftLabel = GameCanvas.textTable[this.leftCommand.iconIndex];
                    } else {
                        this.leftLabel = GameCanvas.textTable[15];
                    }
                }
            } else if (this.focusedItem.type == 0) {
                if (!(this.focusedItem.content instanceof String) && !(this.focusedItem.content instanceof Widget) && this.focusedItem.imageIndices == null || this.focusedItem.iconIndex != -1) {
                    this.leftLabel = GameCanvas.textTable[16];
                } else {
                    this.leftLabel = GameCanvas.textTable[15];
                }

                this.leftIcon = this.focusedItem.spare >= 0 ? ImageRenderer.images[this.focusedItem.spare] : null;
            } else if (this.focusedItem.type == 1) {
                this.leftLabel = GameCanvas.textTable[15];
                this.leftIcon = null;
            }
        }

        if (this.leftLabel == null) {
            this.leftLabel = softKeyLabel(this.leftCommand);
        }

        if (this.rightLabel == null) {
            this.rightLabel = softKeyLabel(this.rightCommand);
        }
    }

    /**
     * Gives a command's text: a type 0 String content is used as is, otherwise type 0 and type 10
     * look up textTable at imageIndices[0]; any other type or null yields null.
     */
    private static String softKeyLabel(Widget w) {
        if (w != null) {
            if (w.type == 0) {
                if (w.content instanceof String) {
                    return (String) w.content;
                }
                return GameCanvas.textTable[w.imageIndices[0]];
            }
            else if (w.type == 10) {
                return GameCanvas.textTable[w.imageIndices[0]];
            }
        }
        return null;
    }

    /**
     * The total is used by the pixel-scroll clamp and by the scroll-bar test and thumb size in
     * paint.
     */
    public final void computeContentHeight() {
        int total = 0;
        int size = this.items.size();

        for (int i = 0; i < size; ++i) {
            total += ((Widget) this.items.elementAt(i)).getHeight();
        }

        this.contentHeight = total;
    }

    /**
     * Counts the items, starting at firstVisible, whose heights add up to no more than viewHeight.
     * With viewHeight 100 and items 30 high, the totals 30, 60 and 90 fit and 120 does not, so
     * visibleCount is 3.
     */
    private void updateVisibleCount() {
        this.computeContentHeight();
        int total = 0;
        int size = this.items.size();
        int limit = this.viewHeight;
        int index = this.firstVisible;

        while (index < size && (total += ((Widget) this.items.elementAt(index)).getHeight()) <= limit) {
            ++index;
        }

        this.visibleCount = index - this.firstVisible;
    }

    /**
     * Rewinds to the top and focuses the first interactive item inside the first window.
     */
    public final void reset() {
        this.firstVisible = 0;
        this.updateVisibleCount();
        int limit = Math.min(this.visibleCount, this.items.size());

        // If no visible item is interactive, the loop leaves selectedIndex at the window size, and
        // that item is focused below only when nothing was focused before.
        for (this.selectedIndex = 0; this.selectedIndex < limit; ++this.selectedIndex) {
            if (((Widget) this.items.elementAt(this.selectedIndex)).isInteractive()) {
                this.focusedItem = (Widget) this.items.elementAt(this.selectedIndex);
                break;
            }
        }

        this.scrollOffset = 0;
        this.dirty = true;
        if (this.focusedItem == null && this.selectedIndex >= 0 && this.selectedIndex < this.items.size()) {
            this.focusedItem = (Widget) this.items.elementAt(this.selectedIndex);
        }

        this.updateSoftKeys();
        // scrollStep is set only here, so pixel scrolling and the pixel thumb size use the font
        // height only after reset.
        scrollStep = BitmapFont.getFontHeight();
    }

    public final void paint(Graphics g) {
        // With flag 512 the screen is redrawn only after something has set dirty.
        if ((this.flags & 512) == 0 || this.dirty) {
            int centerX = GameCanvas.screenWidth >> 1;
            int translateX = g.getTranslateX();
            int translateY = g.getTranslateY();
            g.translate(this.marginX, this.posY);
            if (this.leftHeader != null) {
                // Headers are centred on the screen with anchor 17, and each one moves the origin
                // down by its reserved height so items start below both.
                g.translate(centerX - this.marginX, 1);
                this.leftHeader.paint(g, 17);
                g.translate(-(centerX - this.marginX), this.titleHeight - 1);
            }

            if (this.rightHeader != null) {
                g.translate(centerX - this.marginX, 2);
                this.rightHeader.paint(g, 17);
                g.translate(-(centerX - this.marginX), this.footerHeight - 2);
            } else if (this.footerHeight != 0) {
                g.translate(0, this.footerHeight);
            }

            if (this.leftLabel != null || this.rightLabel != null) {
                // Subtracting the current translation puts the soft keys at absolute y height -
                // 21, whatever the headers moved; left is anchored TOP | LEFT (20) and right TOP |
                // RIGHT (24), and an icon is drawn instead of its label.
                int labelY = this.height - g.getTranslateY() - 23 + 2;
                int leftX = -g.getTranslateX() + 2;
                int rightX = -g.getTranslateX() + GameCanvas.screenWidth - 2;
                if (this.leftIcon != null) {
                    g.drawImage(this.leftIcon, leftX, labelY, 20);
                } else if (this.leftLabel != null) {
                    BitmapFont.drawString(2, this.leftLabel, leftX, labelY, 20);
                }

                if (this.rightIcon != null) {
                    g.drawImage(this.rightIcon, rightX, labelY, 24);
                } else if (this.rightLabel != null) {
                    BitmapFont.drawString(2, this.rightLabel, rightX, labelY, 24);
                }
            }

            boolean moreBelow = this.firstVisible + this.visibleCount < this.items.size();
            boolean moreAbove = this.firstVisible > 0;
            // Arrows show only when items lie outside the window and neither flag 1024 nor 128 is
            // set.
            if ((this.flags & 1024) == 0 && (this.flags & 128) == 0 && (moreBelow || moreAbove)) {
                int arrowTranslateX = g.getTranslateX();
                int arrowTranslateY = g.getTranslateY();
                Image arrow = ImageRenderer.images[3];
                int arrowWidth = arrow.getWidth();
                int arrowHeight = arrow.getHeight();
                int arrowY = this.viewHeight + (arrowHeight >> 1);
                // The arrow image holds both directions; each half is shown by clipping.
                if (moreBelow) {
                    // The lower half of the arrow image marks more items below.
                    ImageRenderer.graphics.setClip(-arrowWidth, arrowY + (arrowHeight >> 1), arrowWidth << 1, arrowHeight);
                    ImageRenderer.drawImage(arrow, 0, arrowY, 17);
                }

                if (moreAbove) {
                    ImageRenderer.graphics.setClip(-arrowWidth, arrowY, arrowWidth << 1, arrowHeight >> 1);
                    ImageRenderer.drawImage(arrow, 0, arrowY, 17);
                }

                // These four translations cancel out, leaving g's origin unchanged, while the
                // ImageRenderer clip goes back to the full screen.
                g.translate(-arrowTranslateX, -arrowTranslateY);
                g.translate(translateX, translateY);
                ImageRenderer.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.translate(-translateX, -translateY);
                g.translate(arrowTranslateX, arrowTranslateY);
            }

            if ((this.flags & 4) == 0) {
                int size = this.items.size();
                int drawnHeight = 0;
                // Pixel mode clips to the item area and shifts everything up by scrollOffset
                // instead of starting at a later item.
                if ((this.flags & 256) != 0) {
                    g.setClip(-g.getTranslateX(), 0, GameCanvas.screenWidth, this.viewHeight + this.footerHeight);
                    g.translate(0, -this.scrollOffset);
                }

                for (int index = this.firstVisible; index < size; ++index) {
                    Widget item = (Widget) this.items.elementAt(index);
                    boolean focused = this.focusedItem != null && item == this.focusedItem && (this.focusedItem.type == 0 || this.focusedItem.type == 1 || this.focusedItem.type == 7);
                    boolean selected = false;
                    // Selectable items are drawn in font 3 when selected and font 2 otherwise.
                    if (item.type == 0 || item.type == 1) {
                        if (index == this.selectedIndex) {
                            item.fontId = 3;
                            selected = true;
                        } else {
                            item.fontId = 2;
                            selected = false;
                        }
                    }

                    int itemHeight = item.getHeight();
                    drawnHeight += itemHeight;
                    // In line mode drawing stops before the first item that would pass viewHeight,
                    // so a partly fitting item is not drawn.
                    if ((this.flags & 256) == 0 && drawnHeight > this.viewHeight) {
                        break;
                    }

                    if ((this.flags & 256) == 0) {
                        g.setClip(-g.getTranslateX(), -g.getTranslateY(), GameCanvas.screenWidth, GameCanvas.screenHeight);
                    }

                    GameCanvas.instance.drawFocusBox(g, this.anchor, this, item, focused);
                    if (selected) {
                        g.setColor(10485760);
                        // The highlight bar spans itemWidth, starting 18 pixels right of the
                        // list's left edge before marginX, and covers the item plus one pixel
                        // above and below.
                        g.fillRect(-this.marginX + 18, -1, this.itemWidth, itemHeight + 2);
                    }

                    item.paint(g, this.anchor);
                    g.translate(0, itemHeight);
                }
            } else {
                // Single-item mode draws only the selected item, always focused.
                Widget item = (Widget) this.items.elementAt(this.selectedIndex);
                GameCanvas.instance.drawFocusBox(g, this.anchor, this, item, true);
                item.paint(g, this.anchor);
            }

            // Back to the screen origin, so the scroll bar uses absolute coordinates.
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            int lastIndex;
            // The bar needs flag 128 and either, in line mode, more rows than fit, or, in pixel
            // mode, content taller than the view; this also keeps the divisors below above zero.
            if ((this.flags & 128) != 0 && ((lastIndex = this.items.lastIndexOf(this.items.lastElement())) > this.visibleCount && (this.flags & 256) == 0
                    || this.contentHeight > this.viewHeight && (this.flags & 256) != 0)) {
                g.setColor(16777215);
                int trackHeight = this.viewHeight;
                g.fillRect(GameCanvas.screenWidth - 5, this.posY + this.titleHeight + this.footerHeight, 3, trackHeight);
                int thumbHeight;
                int thumbY;
                if ((this.flags & 256) != 0) {
                    // Pixel thumb: with track 200, content 400 and scrollStep 10, the height is
                    // 4*10*200/200+1 = 41 (capped at 3/4 of the track), and scrollOffset 100 puts
                    // it 159*100/200 = 79 pixels down.
                    if ((thumbHeight = 4 * scrollStep * trackHeight / (this.contentHeight - trackHeight) + 1) >= trackHeight) {
                        thumbHeight = trackHeight * 3 / 4;
                    }

                    thumbY = this.posY + this.titleHeight + this.footerHeight + (trackHeight - thumbHeight) * this.scrollOffset / (this.contentHeight - this.viewHeight);
                } else {
                    // Row thumb: with lastIndex 9 and 5 visible there are 4 steps, so a 200 track
                    // gives height 51, and scrollOffset 2 gives a position 2*(200-50)/4 = 75
                    // pixels down.
                    thumbHeight = trackHeight / (lastIndex - this.visibleCount) + 1;
                    thumbY = this.posY + this.titleHeight + this.footerHeight + this.scrollOffset * (trackHeight - trackHeight / (lastIndex - this.visibleCount)) / (lastIndex - this.visibleCount);
                }

                g.setColor(7960953);
                g.fillRect(GameCanvas.screenWidth - 5, thumbY, 3, thumbHeight);
            }

            if ((this.flags & 256) != 0) {
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            }

            // Cleared only after a full draw, so a flag 512 list stays static until handleKey,
            // updateSoftKeys or reset sets dirty again.
            this.dirty = false;
        }
    }
}
