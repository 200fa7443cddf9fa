import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * One item of a form screen (state -65): a text field (type 1), radio options (2), checkbox
 * options (3) or a button (4). MenuView.layoutItems measures it, MenuView.paint draws it and
 * GameEngine hands it the keys of its screen.
 */
final class Widget {

    /** Characters of the phone keys 0 to 9 in lower case, the digit last */
    static final char[][] keyTable = {
        " 0".toCharArray(), ".,?!'-@:/1".toCharArray(), "abc2".toCharArray(), "def3".toCharArray(),
        "ghi4".toCharArray(), "jkl5".toCharArray(), "mno6".toCharArray(), "pqrs7".toCharArray(),
        "tuv8".toCharArray(), "wxyz9".toCharArray()
    };

    /** Current entry mode: 1 upper case letters, 2 lower case letters, 4 digits */
    static int entryMode = 2;

    /** The text field being typed in */
    static Widget focused = null;

    /** Characters of the key being pressed repeatedly, drawn beside the caret; null otherwise */
    static char[] keyChars = null;
    static final Font keyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    static int keyWidth;
    static int keyHeight;

    /** Which character of keyChars the press is on, and the tick it was last pressed */
    private static int pressIndex;
    private static int pressTick;

    int type;

    /** [1] height, [2] flags or state, [3] a button's x, [4] caret index, [5] first visible character */
    int[] values = new int[6];

    /** [0] the label's lines, [1] the note's lines */
    String[][] texts;

    /** A text field's char[][] {text, what is drawn}, or the options' String[] */
    Object data;

    /** The DataRecord tag the value is sent under; -1 is never sent */
    private int tag;
    private int value;
    private String label;
    private String note;
    private int maxLength;
    private char mask;

    /** A button that sends the form with its tag and value */
    static final Widget create(int tag, int value, String label) {
        Widget item = new Widget(4, tag, label, null);
        item.value = value;
        item.measure();
        return item;
    }

    /** A text field holding at most maxLength characters, drawn as mask characters unless mask is 0 */
    static final Widget create(int tag, String label, String text, String note, int maxLength, int flags, char mask) {
        Widget item = new Widget(1, tag, label, note);
        item.maxLength = maxLength;
        item.mask = mask;
        item.values[2] = flags;
        char[] chars = text == null ? new char[0] : text.toCharArray();
        item.data = new char[][] { chars, null };
        item.values[4] = chars.length;
        item.refresh();
        item.measure();
        return item;
    }

    /** Checkboxes when multiple (state holds a bit per option), else radio options (state is the index) */
    static final Widget create(int tag, String label, String[] options, boolean multiple, int state) {
        Widget item = new Widget(multiple ? 3 : 2, tag, label, null);
        item.data = options;
        item.values[2] = state;
        item.measure();
        return item;
    }

    private Widget(int type, int tag, String label, String note) {
        this.type = type;
        this.tag = tag;
        this.label = label;
        this.note = note;
    }

    /**
     * Builds MenuView.items from the form records of a reply, in their order, and leaves items
     * alone when there are none. Each item is a string array record tagged 0x1C0100, numbers in
     * decimal and "" for none:
     * {"1", tag, label, text, note, maxLength, flags, mask} a text field,
     * {"2" radio or "3" checkboxes, tag, label, state, option, option...},
     * {"4", tag, label, value} a button.
     */
    static final void attach(DataRecord reply) {
        Vector list = new Vector();
        for (DataRecord record = reply.findTag(0x1C0100); record != null; record = record.next == null ? null : record.next.findTag(0x1C0100)) {
            String[] s = (String[]) record.value;
            int kind = Integer.parseInt(s[0]);
            int tag = Integer.parseInt(s[1]);
            String label = s[2].length() > 0 ? s[2] : null;
            if (kind == 1) {
                list.addElement(create(tag, label, s[3], s[4].length() > 0 ? s[4] : null, Integer.parseInt(s[5]), Integer.parseInt(s[6]), s[7].length() > 0 ? s[7].charAt(0) : '\u0000'));
            } else if (kind == 4) {
                list.addElement(create(tag, Integer.parseInt(s[3]), label));
            } else {
                String[] options = new String[s.length - 4];
                System.arraycopy(s, 4, options, 0, options.length);
                list.addElement(create(tag, label, options, kind == 3, Integer.parseInt(s[3])));
            }
        }
        if (list.size() > 0) {
            MenuView.items = new Widget[list.size()];
            list.copyInto(MenuView.items);
        }
    }

    /** Wraps the label and note and sets values[1] to the height paint draws */
    final void measure() {
        texts = note == null ? new String[1][] : new String[][] { null, GameMidlet.wrapText(note, null) };
        texts[0] = type == 4 ? new String[] { label } : GameMidlet.wrapText(label, null);
        int height = 0;
        for (int i = 0; i < texts.length; i++) {
            if (texts[i] != null && type != 4) {
                height += texts[i].length * MenuView.fontHeight + 2;
            }
        }
        values[1] = height + (type == 1 ? MenuView.scrollX : type == 4 ? 32 : ((String[]) data).length * MenuView.animPhase);
        values[3] = MenuView.clipWidth >> 3;
    }

    /** Ends a pending press, the caret moving past its character; unless keep, no field is focused */
    static final void setFocused(boolean keep) {
        if (keyChars != null && focused != null) {
            keyChars = null;
            focused.values[4]++;
            focused.refresh();
        }
        keyChars = null;
        if (!keep) {
            focused = null;
        }
    }

    /** Rebuilds what is drawn: the mask for each character but the one being pressed, and a spare place */
    private void refresh() {
        char[] text = ((char[][]) data)[0];
        char[] shown = new char[text.length + 1];
        for (int i = 0; i < text.length; i++) {
            shown[i] = mask == 0 || keyChars != null && focused == this && i == values[4] ? text[i] : mask;
        }
        shown[text.length] = ' ';
        ((char[][]) data)[1] = shown;
    }

    /** Inserts a character at the caret, if the field has room */
    private boolean insert(char c) {
        char[] text = ((char[][]) data)[0];
        if (text.length >= maxLength) {
            return false;
        }
        char[] longer = new char[text.length + 1];
        System.arraycopy(text, 0, longer, 0, values[4]);
        System.arraycopy(text, values[4], longer, values[4] + 1, text.length - values[4]);
        longer[values[4]] = c;
        ((char[][]) data)[0] = longer;
        return true;
    }

    /** Handles the key of this tick (GameEngine.lastKeyCode) and the select keys */
    final void handleKey(int keyCode) {
        if (keyChars != null && focused == this) {
            // A digit key held down types its digit; a pause ends the press
            if (Engine.digitKeyFlag && GameEngine.idleTicks - pressTick > 12) {
                ((char[][]) data)[0][values[4]] = keyChars[keyChars.length - 1];
                setFocused(true);
            } else if (GameEngine.idleTicks - pressTick > 25) {
                setFocused(true);
            }
            Engine.needsRedraw = true;
        }
        if (GameEngine.keyPressed[4] || GameEngine.keyPressed[6]) {
            setFocused(false);
            if (type == 3) {
                values[2] ^= 1 << GameEngine.maxIndex;
            } else if (type == 2) {
                values[2] = GameEngine.maxIndex;
            } else if (type == 1) {
                keyCode = 1;
            } else {
                DataRecord form = new DataRecord(tag, value, null);
                for (int i = 0; i < MenuView.items.length; i++) {
                    Widget item = MenuView.items[i];
                    if (item.tag != -1 && item.type == 1) {
                        form.appendObject(item.tag, new String(((char[][]) item.data)[0]));
                    } else if (item.tag != -1 && item.type != 4) {
                        form.appendLong(item.tag, item.values[2]);
                    }
                }
                SyncThread.enqueue(form);
                GameEngine.requestScreen(GameEngine.leftSoftKey);
            }
            Engine.needsRedraw = true;
        }
        if (type == 2 || type == 3) {
            if (GameEngine.maxIndex < 0 || GameEngine.maxIndex >= ((String[]) data).length) {
                GameEngine.maxIndex = 0;
            }
        }
        if (keyCode == 0 || keyCode == 1) {
            setFocused(false);
            int step = keyCode == 1 ? 1 : -1;
            if ((type == 2 || type == 3) && GameEngine.maxIndex + step >= 0 && GameEngine.maxIndex + step < ((String[]) data).length) {
                GameEngine.maxIndex += step;
            } else if (GameEngine.selectedIndex + step >= 0 && GameEngine.selectedIndex + step < MenuView.items.length) {
                Widget next = MenuView.items[GameEngine.selectedIndex += step];
                GameEngine.maxIndex = step > 0 || next.type == 1 || next.type == 4 ? 0 : ((String[]) next.data).length - 1;
                if (next.type == 1 && (next.values[2] & entryMode) == 0) {
                    entryMode = (next.values[2] & 2) != 0 ? 2 : (next.values[2] & 1) != 0 ? 1 : 4;
                }
            }
            Engine.needsRedraw = true;
        }
        // Keep the selected item, or the option under the cursor, in view
        Widget item = MenuView.items[GameEngine.selectedIndex];
        int top = MenuView.headerHeight;
        for (int i = 0; i < GameEngine.selectedIndex; i++) {
            top += MenuView.items[i].values[1];
        }
        int bottom = top + item.values[1];
        if (item.type == 2 || item.type == 3) {
            bottom -= (((String[]) item.data).length - 1 - GameEngine.maxIndex) * MenuView.animPhase;
        }
        if (bottom + MenuView.scrollPos > MenuView.clipHeight - Engine.overlayHeight) {
            MenuView.scrollPos = MenuView.clipHeight - Engine.overlayHeight - bottom;
        }
        if (top + MenuView.scrollPos < 0 && bottom - top < MenuView.clipHeight) {
            MenuView.scrollPos = -top;
        }
        if (MenuView.scrollPos > 0) {
            MenuView.scrollPos = 0;
        }
        if (type != 1 || keyCode < 2) {
            return;
        }
        char[] text = ((char[][]) data)[0];
        if (keyCode == 2 || keyCode == 3) {
            setFocused(true);
            if (keyCode == 2 && values[4] > 0) {
                values[4]--;
            }
            if (keyCode == 3 && values[4] < text.length) {
                values[4]++;
            }
        } else if (keyCode == '\n') {
            // The clear key deletes the character being pressed, else the one before the caret
            if (keyChars == null || focused != this) {
                if (values[4] == 0) {
                    return;
                }
                values[4]--;
            }
            keyChars = null;
            char[] shorter = new char[text.length - 1];
            System.arraycopy(text, 0, shorter, 0, values[4]);
            System.arraycopy(text, values[4] + 1, shorter, values[4], shorter.length - values[4]);
            ((char[][]) data)[0] = shorter;
        } else if (keyCode == '#' && (values[2] & 7) != 0) {
            setFocused(true);
            do {
                entryMode = entryMode == 4 ? 1 : entryMode << 1;
            } while ((values[2] & entryMode) == 0);
        } else if (keyCode >= '0' && keyCode <= '9' && entryMode != 4) {
            char[] keys = keyTable[keyCode - '0'];
            if (keyChars == keys && focused == this) {
                pressIndex = (pressIndex + 1) % keys.length;
            } else {
                setFocused(true);
                if (!insert(keys[0])) {
                    return;
                }
                pressIndex = 0;
                focused = this;
                keyChars = keys;
                keyWidth = keyFont.charsWidth(keys, 0, keys.length) + 8;
                keyHeight = keyFont.getHeight() + 4;
            }
            pressTick = GameEngine.idleTicks;
            ((char[][]) data)[0][values[4]] = entryMode == 1 ? Character.toUpperCase(keys[pressIndex]) : keys[pressIndex];
        } else if (keyCode > 31 && keyCode < 128) {
            setFocused(true);
            if (insert((char) keyCode)) {
                values[4]++;
            }
        } else {
            return;
        }
        refresh();
        // Keep the caret in view
        char[] shown = ((char[][]) data)[1];
        if (values[5] > values[4]) {
            values[5] = values[4];
        }
        while (values[5] < values[4] && MenuView.font.charsWidth(shown, values[5], values[4] - values[5] + 1) > MenuView.itemSize - 8) {
            values[5]++;
        }
        Engine.needsRedraw = true;
    }
}
