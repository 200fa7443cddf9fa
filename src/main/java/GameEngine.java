import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;

public class GameEngine {

    static int scrollOffset         =   0;
    static boolean[] keyPressed     =   new boolean[7];
    static boolean[] keyHeld        =   new boolean[7];
    static int lastKeyCode          =   Integer.MIN_VALUE;
    private static int packedState  =   0;
    static int idleTicks            =   0;
    static int leftSoftKey          =   0;
    static int rightSoftKey         =   0;
    static int maxIndex             =   0;
    static int selectedIndex        =   0;
    static int itemCount            =   0;
    static int[] itemOffsets        =   new int[5];
    static byte[] scriptData        =   null;
    private static int scriptStart  =   -1;
    private static int scriptEnd    =   -1;
    static int stateCode            =   -1;
    static int screenId             =   126;
    static int nextScreenId         =   126;
    static int previousScreenId     =   0;
    static byte transitionStep      =   8;
    static boolean transitioning    =   true;
    private static boolean slideOutDisabled   =   false;
    private static boolean slideInDisabled    =   false;
    static int pendingScreen        =   Integer.MIN_VALUE;
    static boolean loggedIn         =   false;
    static long balance             =   200000;
    static int[] chipValues         =   Engine.defaultChipValues;
    static int minStake             =   10;
    static int maxStake             =   30000;
    static int flags                =   5;
    static String linkUrl           =   null;
    private static Random random    =   new Random();
    private static byte[] randomBytes   =   new byte[4];

    /**
     * Requests a screen transition to the given screen ID.
     * Resets the soft key state and triggers the fade transition if conditions are met.
     */
    public static final void requestScreen(int targetScreen) {
        for (int i = 0x4; i < keyHeld.length; i++) {
            keyHeld[i] = false;
            keyPressed[i] = false;
        }

        if (transitioning || targetScreen == screenId || targetScreen == 0) {
            return;
        }

        if ((nextScreenId = targetScreen) == -49 || nextScreenId == -48) {
            if (stateCode != -15) {
                flags |= 0x2000;
            }
        } else if (nextScreenId > 32 && screenId <= 32) {
            flags |= 0x2000;
        }

        transitioning = true;
        transitionStep = 0;
    }

    /*
     * This is the main state machine that handles user input,
     * widget interaction, scrolling, and navigation for every screen type.
     */
    public static final void updateState() {
        if (stateCode == -1) {
            SyncThread.seed(Engine.frameDeadline);
            if (pendingScreen < 0x7F) {
                Engine.needsRedraw = true;
                return;
            }
        }

        if ((flags & 0x40000) != 0) {
            Engine.needsRedraw = true;
            flags &= ~0x40000;
        }

        if (stateCode != -2 && stateCode != -3 && MenuView.scrollOffset != MenuView.scrollPos) {
            if ((flags & 0x2) != 0) {
                MenuView.scrollOffset = MenuView.scrollPos;
            } else {
                int scrollDelta = MenuView.scrollPos - MenuView.scrollOffset;
                if (scrollDelta < 0) {
                    if (scrollDelta < -0x3) {
                        MenuView.scrollOffset -= (MenuView.scrollOffset - MenuView.scrollPos) / 3;
                    } else {
                        MenuView.scrollOffset--;
                    }
                } else if (scrollDelta > 0x3) {
                    MenuView.scrollOffset += scrollDelta / 3;
                } else {
                    MenuView.scrollOffset++;
                }
            }
            Engine.needsRedraw = true;
        }

        switch (stateCode) {
            case -1: {
                if (pendingScreen >= 0x7F && !transitioning) {
                    if (idleTicks > 0x50) {
                        requestScreen(leftSoftKey);
                        return;
                    }
                    handleSoftKeys();
                    Engine.needsRedraw = true;
                    return;
                }
                return;
            }

            case -15: /* fall through */
            case -16: {
                break;
            }

            case -34: {
                if (!transitioning) {
                    previousScreenId = 0;
                }

                Engine.needsRedraw = true;
                if (lastKeyCode == Canvas.KEY_NUM1 ? keyPressed[0x0] : keyPressed[0x2]) {
                    selectedIndex = 0;
                }
                if (lastKeyCode == Canvas.KEY_NUM2 ? keyPressed[0x1] : keyPressed[0x3]) {
                    selectedIndex = 1;
                }

                leftSoftKey = selectedIndex == 0 ? -62 : -48;
                handleSoftKeys();

                if (itemOffsets[0] > selectedIndex << 2) {
                    itemOffsets[0]--;
                    return;
                }
                if (itemOffsets[0] < selectedIndex << 2) {
                    itemOffsets[0]++;
                }
                return;
            }

            case -19:
            case -18: {
                if (MenuView.baseY > MenuView.clipWidth) {
                    if (keyPressed[0x2]) {
                        MenuView.scrollX += MenuView.clipWidth >> 2;
                        if (MenuView.scrollX > 0x0) {
                            MenuView.scrollX = 0;
                        }
                        Engine.needsRedraw = true;
                    }
                    if (keyPressed[0x3]) {
                        MenuView.scrollX -= MenuView.clipWidth >> 2;
                        if (MenuView.scrollX < MenuView.clipWidth - MenuView.baseY) {
                            MenuView.scrollX = MenuView.clipWidth - MenuView.baseY;
                        }
                        Engine.needsRedraw = true;
                    }
                }

                if (stateCode == -18) {
                    handleSoftKeys();
                    if ((keyPressed[0x0]) && (selectedIndex > 1)) {
                        selectedIndex--;
                        Engine.needsRedraw = true;
                    }
                    if ((keyPressed[0x1]) && (selectedIndex < maxIndex / itemCount)) {
                        selectedIndex++;
                        Engine.needsRedraw = true;
                    }
                    if (MenuView.contentHeight >= MenuView.clipHeight - Engine.overlayHeight) {
                        int renderedSelected;
                        if ((renderedSelected = selectedIndex * MenuView.itemSize) + MenuView.scrollPos < MenuView.itemSize) {
                            MenuView.scrollPos = MenuView.itemSize - renderedSelected;
                        }
                        if (renderedSelected + MenuView.scrollPos > MenuView.clipHeight - Engine.overlayHeight) {
                            MenuView.scrollPos = MenuView.clipHeight - Engine.overlayHeight - renderedSelected;
                        }
                        if (MenuView.scrollPos > 0x0) {
                            MenuView.scrollPos = 0;
                        }
                        if (MenuView.scrollPos < MenuView.clipHeight - MenuView.contentHeight) {
                            MenuView.scrollPos = MenuView.clipHeight - MenuView.contentHeight;
                        }
                    }
                    return;
                }
                break;
            }

            case -65: {
                if (keyPressed[0x5] && rightSoftKey != 0) {
                    requestScreen(rightSoftKey);
                    return;
                }
                MenuView.items[selectedIndex].handleKey(lastKeyCode);
                return;
            }

            case -33: {
                if (keyPressed[0x0]) {
                    selectedIndex--;
                    scrollOffset = 0;
                }
                if (keyPressed[0x1]) {
                    selectedIndex++;
                    scrollOffset = 0;
                }
                if (keyPressed[0x2]) {
                    scrollOffset += 20;
                } else if (keyPressed[0x3]) {
                    scrollOffset -= 10;
                }

                if (selectedIndex > maxIndex) {
                    selectedIndex = 0;
                } else if (selectedIndex < 0) {
                    selectedIndex = maxIndex;
                }

                lastKeyCode -= Canvas.KEY_NUM0;
                if ((lastKeyCode > 0) && (lastKeyCode <= 9)) {
                    if (maxIndex >= 7) {
                        for (selectedIndex = maxIndex; selectedIndex > 0; selectedIndex--) {
                            char existingKey = MenuView.labels[selectedIndex].charAt(0);
                            if (existingKey < 'a') {
                                existingKey += 32;
                            }
                            if (existingKey < Widget.keyTable[lastKeyCode][0]) {
                                break;
                            }
                        }
                    } else {
                        selectedIndex = lastKeyCode - 1;
                    }
                }
                if (itemOffsets != null) {
                    int i = 0;
                    do {
                        int itemOffset = itemOffsets[i];
                        if (selectedIndex == i && !transitioning) {
                            if (itemOffset < 0x100 && (flags & 0x2) == 0) {
                                itemOffsets[i] += 32;
                            } else {
                                itemOffsets[i] = 256;
                            }
                        } else if (itemOffset > 0 && (flags & 0x2) == 0) {
                            itemOffsets[i] -= 16;
                        } else {
                            itemOffsets[i] = 0;
                        }
                        if (itemOffset != itemOffsets[i]) {
                            Engine.needsRedraw = true;
                        }
                    } while (++i < itemOffsets.length);
                }

                if ((leftSoftKey == 0 || screenId == 0x36) && keyPressed[0x4] || rightSoftKey == 0 && keyPressed[0x5] || keyPressed[0x6]) {
                    if (screenId == 0x36) {
                        if (MenuView.labels[selectedIndex + (MenuView.labels.length >> 1)] != null && MenuView.labels[selectedIndex + (MenuView.labels.length >> 1)].length() > 1) {
                            do {
                                try {
                                    GameMidlet.instance.platformRequest(MenuView.labels[selectedIndex + (MenuView.labels.length >> 1) + 1]);
                                    return;
                                } catch (Exception e) {
                                    break;
                                }
                            } while (false);
                        }
                        DataRecord request = new DataRecord(0x10000, (byte) (packedState >>> 24), null);
                        request.appendLong(0x40042, selectedIndex);
                        SyncThread.enqueue(request);
                        requestScreen(58);
                        return;
                    }
                    // look up the screen list (opcode 1) in this screen's script
                    int i = 1;
                    int matchIndex = -1;
                    int j = scriptStart;
                    int scriptEndBound = scriptEnd;
                    if (scriptStart >= 0 && j <= scriptData.length) {
                        if (scriptEndBound < j || scriptEndBound > scriptData.length) {
                            scriptEndBound = scriptData.length;
                        }
                        while (j < scriptEndBound && scriptData[j + 1] != i) {
                            j += (scriptData[j] & 0xff);
                        }
                        if (j < scriptEndBound) {
                            matchIndex = j;
                        }
                    }
                    if (matchIndex > 0) {
                        if (selectedIndex < scriptData[matchIndex] - 3) {
                            scriptData[matchIndex + 2] = (byte) selectedIndex;
                            requestScreen(scriptData[matchIndex + 3 + selectedIndex]);
                        }
                    } else if (leftSoftKey != 0) {
                        requestScreen(leftSoftKey);
                    }
                    return;
                }
                if (keyPressed[0x4]) {
                    requestScreen(leftSoftKey);
                    return;
                }
                if (keyPressed[0x5]) {
                    requestScreen(rightSoftKey);
                }
                return;
            }

            case -48: {
                if (screenId < 0x20) {
                    Board.processInput();
                }
                Engine.needsRedraw = true;
                if (transitioning) {
                    return;
                }
                if (GameEngine.nextScreenId != 0) {
                    requestScreen(GameEngine.nextScreenId);
                    return;
                }
                if (idleTicks == selectedIndex) {
                    SyncThread.cancel();
                }
                if (idleTicks == selectedIndex + 3750 >> 1) {
                    SyncThread.stop(true);
                }
                return;
            }

            case -97: {
                Engine.needsRedraw = true;
                if (lastKeyCode != Integer.MIN_VALUE) {
                    SyncThread.seed(System.currentTimeMillis() << 8 ^ lastKeyCode);
                    selectedIndex++;
                }
                if (selectedIndex > 10) {
                    requestScreen(leftSoftKey);
                }
                return;
            }
            default:
                Board.processInput();
                return;
        }

        int newScroll = MenuView.scrollPos;
        if (keyPressed[0x0]) {
            newScroll += MenuView.clipHeight - MenuView.fontHeight;
        }
        if (keyPressed[0x1]) {
            newScroll -= MenuView.clipHeight - MenuView.fontHeight - Engine.overlayHeight;
        }
        if (stateCode == -16) {
            if (keyPressed[0x3]) {
                newScroll -= MenuView.clipHeight - MenuView.fontHeight;
            }
            if (keyPressed[0x2]) {
                newScroll += MenuView.clipHeight - MenuView.fontHeight;
            }
        }
        if (MenuView.clipHeight < MenuView.contentHeight && ((lastKeyCode -= Canvas.KEY_NUM1) > -1) && (lastKeyCode < 9)) {
            newScroll = ((MenuView.clipHeight - MenuView.contentHeight) * lastKeyCode) / 8;
        }
        if (MenuView.contentHeight > MenuView.clipHeight && newScroll != MenuView.scrollPos) {
            MenuView.scrollPos = newScroll;
            Engine.needsRedraw = MenuView.contentHeight > MenuView.clipHeight;
            if (MenuView.scrollPos > 0x0) {
                MenuView.scrollPos = 0;
            }
            if (MenuView.scrollPos < MenuView.clipHeight - MenuView.contentHeight) {
                MenuView.scrollPos = MenuView.clipHeight - MenuView.contentHeight;
            }
        }

        handleSoftKeys();
    }

    /**
     * Advances the screen transition and, once it is complete, resolves the
     * requested screen and runs its script to set up the new screen.
     */
    static final void advanceScreen() {
        if (screenId == nextScreenId) {
            transitionStep--;
        } else {
            if (slideOutDisabled || (((flags & 0x2) != 0) && (stateCode != -1))) {
                transitionStep = 8;
            }
            transitionStep++;
        }
        clearKeys();

        if (transitionStep > 0x8) {
            MenuView.resetState();
            Board.leaveState();
            DataRecord record = SyncThread.takeResult();
            if (stateCode == -97) {
                flags |= 0x1000;
                GameMidlet.saveRecord(0x3, SyncThread.digestBlock);
            }
            if (stateCode == -48 && record != null) {
                Widget.attach(record);

                int labelTag = 0x1C0000;
                DataRecord dataRecord = record.findTag(0x1C0000);
                if (dataRecord == null) {
                    labelTag = 0x1C0001;
                    dataRecord = record.findTag(0x1C0001);
                }
                if (dataRecord == null) {
                    labelTag = 0x1C0002;
                    dataRecord = record.findTag(0x1C0002);
                }
                if (dataRecord != null && dataRecord.value instanceof String[]) {
                    MenuView.labels = (String[]) dataRecord.value;
                }
                if (GameEngine.nextScreenId == -73) {
                    GameEngine.nextScreenId = labelTag == 0x1C0000 ? 63 : 73;
                }
            }

            if (stateCode == -65 && MenuView.items != null) {
                if (screenId == 0x72) {
                    int selectedNumber = MenuView.items[0].values[2];
                    if ((flags & 0xFF) != (selectedNumber & 0xFF)) {
                        flags &= ~0xFF;
                        flags |= (selectedNumber & 0xFF);
                        byte[] flagContent = {(byte) flags};
                        GameMidlet.saveRecord(2, flagContent);
                    }
                }
                MenuView.items = null;
            }

            if (screenId == 0x73) {
                SyncThread.enqueue(new DataRecord(0x10000, (GameEngine.nextScreenId == leftSoftKey) ? 115L : 114L, null));
            }

            if (screenId == 0x76 && (SyncThread.flags & 0x4) != 0) {
                pendingScreen = 124;
            }

            if (screenId == 0x7C && (flags & 0x8000) != 0) {
                GameEngine.nextScreenId = -120;
                flags &= ~0x8000;
            }

            // negative ids are actions; resolve them until a real screen id is reached
            while (true) {
                if (GameEngine.nextScreenId >= 0x0) {
                    if (stateCode == -48 && screenId < 0x20 && record != null && record.numValue == 0L && record.findTag(0x1C0000) != null) {
                        pendingScreen = GameEngine.nextScreenId;
                        GameEngine.nextScreenId = 32;
                    }
                    break;
                }
                if (GameEngine.nextScreenId == -110) {
                    pendingScreen = 110;
                    GameEngine.nextScreenId = GameEngine.loggedIn ? 55 : -62;
                    if (GameEngine.nextScreenId == 0x37) {
                        if (MenuView.accountLabels == null || MenuView.accountLabels.length == 0) {
                            GameEngine.nextScreenId = -71;
                        } else {
                            flags |= 0x10000;
                            MenuView.labels = MenuView.accountLabels;
                        }
                    }
                }
                if (GameEngine.nextScreenId == -62) {
                    GameEngine.nextScreenId = (flags & 0x1000) != 0 ? 0x7C : 0x3D;
                }

                if (GameEngine.nextScreenId == -115) {
                    if (record.findTag(0x8) == null) {
                        GameEngine.nextScreenId = MenuView.items != null ? 0x78 : MenuView.labels != null ? 0x73 : 0x7A;
                        break;
                    }
                    GameEngine.nextScreenId = (SyncThread.flags & 0x1) == 0 ? 0x7C : -123;
                }

                if (GameEngine.nextScreenId == -121) {
                    GameEngine.nextScreenId = previousScreenId;
                    break;
                }

                if (GameEngine.nextScreenId == -122) {
                    GameEngine.nextScreenId = record.numValue == -0x45 ? (SyncThread.flags & 0x4) == 0 ? 0x4C : 0x4D : 0x7A;
                    break;
                }

                if (GameEngine.nextScreenId == -123) {
                    if (linkUrl != null && (SyncThread.flags & 0x1) != 0) {
                        GameMidlet.saveRecord(1, linkUrl.getBytes());
                        flags |= 0x80000;
                    }
                    DataRecord temp = record.findTag(0xC0005);
                    if (temp != null) {
                        linkUrl = (String) temp.value;
                        GameEngine.nextScreenId = 33;
                        break;
                    }
                    if ((SyncThread.flags & 0x1) == 0) {
                        GameEngine.nextScreenId = 122;
                        pendingScreen = 127;
                    } else {
                        loggedIn = true;
                    }
                    if (MenuView.items != null) {
                        pendingScreen = 127;
                        GameEngine.nextScreenId = 120;
                        break;
                    }
                    if ((temp = record.findTag(0x10045)) != null) {
                        Board.restoreState(temp);
                        GameEngine.nextScreenId = 109;
                        break;
                    }
                    GameEngine.nextScreenId = MenuView.labels != null ? 62 : -48;
                }

                if (GameEngine.nextScreenId == -116) {
                    if (linkUrl != null && linkUrl.length() > 0) {
                        try {
                            GameMidlet.instance.platformRequest(linkUrl);
                            GameEngine.nextScreenId = 127;
                            break;
                        } catch (Exception e) {
                        }
                    }
                    linkUrl = null;
                    GameMidlet.loadState();
                    GameEngine.nextScreenId = 116;
                    SyncThread.enqueue(new DataRecord(0x10000, 0x74L, null));
                    pendingScreen = 127;
                }

                if (GameEngine.nextScreenId == -117) {
                    GameEngine.nextScreenId = (SyncThread.flags & 1) != 0 ? -48 : 127;
                    if ((SyncThread.flags & 1) != 0) {
                        linkUrl = null;
                        GameMidlet.loadState();
                    }
                }

                if ((GameEngine.nextScreenId == -74 && record != null)) {
                    packedState = (record.findTag(0x40041).getInt());
                    GameEngine.nextScreenId = (int) record.findTag(0x10042).numValue;
                    GameEngine.nextScreenId = GameEngine.nextScreenId == 4 ? 60 : GameEngine.nextScreenId == 0 ? 56 : GameEngine.nextScreenId == 1 ? 65 : GameEngine.nextScreenId == 2 ? 64 : GameEngine.nextScreenId == 3 ? 59 : GameEngine.nextScreenId == 5 ? 0x36 : 0x6E;
                }

                if ((GameEngine.nextScreenId == -75 || GameEngine.nextScreenId == -77)) {
                    if (((packedState >>> (GameEngine.nextScreenId == -75 ? 0 : 16)) & 0xFF) == 2) {
                        record = new DataRecord(0x10000, (byte) (packedState >>> (GameEngine.nextScreenId == -75 ? 8 : 24)), null);
                        if (GameEngine.nextScreenId == -77 && (stateCode == -33 || screenId == 0x3C)) {
                            record.appendLong(0x40042, screenId != 0x3C ? selectedIndex : selectedIndex - 1);
                        }
                        GameEngine.nextScreenId = 58;
                        SyncThread.enqueue(record);
                    } else {
                        GameEngine.nextScreenId = (byte) (packedState >>> (GameEngine.nextScreenId == -75 ? 8 : 24));
                        pendingScreen = 0;
                        flags &= ~0x10000;
                    }
                }

                if (GameEngine.nextScreenId == -71) {
                    pendingScreen = -71;
                    GameEngine.nextScreenId = 58;
                    record = new DataRecord(0x10000, 0x4FL, null);
                    record.appendLong(0x40040, (int) (SyncThread.serverBalance - balance));
                    if ((flags & 0x400) != 0) {
                        record.appendLong(0x43, 0L);
                    }
                    if (stateCode == -33) {
                        record.appendLong(0x40042, selectedIndex);
                    }
                    SyncThread.enqueue(record);
                }
                if (GameEngine.nextScreenId == -51) {
                    pendingScreen = -51;
                    GameEngine.nextScreenId = 58;
                    SyncThread.enqueue(record = new DataRecord(0x10000, 0x51L, null));
                }
                if (GameEngine.nextScreenId == -52) {
                    pendingScreen = -52;
                    GameEngine.nextScreenId = 58;
                    SyncThread.enqueue(record = new DataRecord(0x10000, 0x55L, null));
                }
                if (GameEngine.nextScreenId == -119) {
                    pendingScreen = -119;
                    GameEngine.nextScreenId = 58;
                    SyncThread.enqueue(record = new DataRecord(0x10000, 0x5CL, null));
                }
                if (GameEngine.nextScreenId == -120) {
                    pendingScreen = -120;
                    GameEngine.nextScreenId = 58;
                    SyncThread.enqueue(record = new DataRecord(0x10000, 0x4CL, null));
                }
                if (GameEngine.nextScreenId == -127) {
                    GameEngine.nextScreenId = pendingScreen;
                }
                if (GameEngine.nextScreenId == -48) {
                    loggedIn = (SyncThread.flags & 0x1) != 0;
                    MenuView.skinImages[1] = null;
                    MenuView.skinImages[0] = null;
                }
                if (GameEngine.nextScreenId == -50) {
                    if (loggedIn) {
                        GameEngine.nextScreenId = -110;
                    } else {
                        GameEngine.nextScreenId = 105;
                        balance = 200000;
                    }
                }
                if (GameEngine.nextScreenId < 0x0) {
                    Board.updateState(record);
                }
            }

            previousScreenId = screenId;
            System.gc();
            screenId = GameEngine.nextScreenId;
            if (screenId == 127) {
                return;
            }
            stateCode = 0;
            idleTicks = 0;
            rightSoftKey = 0;
            leftSoftKey = 0;
            clearKeys();
            slideOutDisabled = false;
            GameEngine.slideInDisabled = false;

            int offset;
            for (offset = 0; offset < scriptData.length && scriptData[offset] < screenId; offset += 3) {
                /* advance */
            }
            if (offset < scriptData.length - 2 && scriptData[offset] == screenId && (GameEngine.scriptStart = readScriptShort(offset + 1, 2)) >= 0) {
                GameEngine.scriptEnd = readScriptShort(offset + 4, 2);

                stateCode = scriptData[GameEngine.scriptStart++];
                if (GameEngine.scriptStart >= GameEngine.scriptEnd || GameEngine.scriptEnd > scriptData.length) {
                    /* script has no bytecodes to execute */
                } else {
                    int nextPosition = GameEngine.scriptStart;
                    while (nextPosition < GameEngine.scriptEnd) {
                        int previousPosition = nextPosition;
                        nextPosition += (scriptData[nextPosition] & 0xFF);

                        byte opcodeByte = scriptData[previousPosition + 1];

                        int argOffset = previousPosition + 2;
                        switch (opcodeByte) {
                            case 0x20: {
                                MenuView.offsetX = scaleByByte(MenuView.screenWidth, scriptData[argOffset++]);
                                MenuView.offsetY = scaleByByte(MenuView.screenHeight, scriptData[argOffset++]);
                                MenuView.clipWidth = scaleByByte(MenuView.screenWidth, scriptData[argOffset++]);
                                MenuView.clipHeight = scaleByByte(MenuView.screenHeight, scriptData[argOffset]);
                                break;
                            }
                            case 0x40: {
                                if (MenuView.labels == null) {
                                    GameMidlet.loadStrings(scriptData[argOffset]);
                                }
                                break;
                            }
                            case 3: {
                                slideOutDisabled = (scriptData[argOffset] & 1) == 0;
                                GameEngine.slideInDisabled = (scriptData[argOffset] & 2) == 0;
                                break;
                            }
                            case 1: {
                                setItemRange(scriptData[argOffset], nextPosition - argOffset - 1);
                                break;
                            }
                            case 0: {
                                leftSoftKey = scriptData[argOffset];
                                rightSoftKey = scriptData[argOffset + 2];
                                Engine.setOverlays(scriptData[argOffset + 1], scriptData[argOffset + 3]);
                                break;
                            }
                            case -18: {
                                itemCount = scriptData[argOffset];
                                maxIndex = -1;
                                break;
                            }
                            case 0x23: {
                                MenuView.anchorIndex = argOffset;
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                }
            } else {
                GameEngine.scriptStart = -1;
            }
            if (screenId == 0x6E) {
                pendingScreen = 0;
            }
            if (((stateCode == -16) || (stateCode == -15) || (stateCode == -97)) && (MenuView.labels != null) && (MenuView.labels.length == 2)) {
                MenuView.labels = GameMidlet.wrapText(MenuView.labels[1], MenuView.labels[0]);
            }
            if (stateCode == -48) {
                selectedIndex = Integer.MAX_VALUE;
            }
            if (stateCode == -34) {
                selectedIndex = 0;
            }
            if (stateCode == -18) {
                selectedIndex = 1;
                maxIndex = 0;
            }
            if (stateCode == -19) {
                selectedIndex = -1;
                maxIndex = 0;
            }
            if (stateCode == -33 && leftSoftKey != 0) {
                setItemRange(0, screenId == 0x36 ? MenuView.labels.length >> 1 : MenuView.labels.length - 1);
            }
            Widget.focused = null;
            if (stateCode == -65) {
                selectedIndex = 0;
                if (GameEngine.screenId == 0x7C) {
                    if ((SyncThread.flags & 0x4) != 0) {
                        rightSoftKey = 0;
                        Engine.setOverlays(-1, -1);
                    } else {
                        pendingScreen = MenuView.skinImages[0] == null ? 110 : 0x7D;
                    }
                    if (MenuView.items == null) {
                        if ((linkUrl == null || (linkUrl = linkUrl.trim()).length() == 0) && (linkUrl = GameMidlet.instance.getAppProperty("U")) != null) {
                            linkUrl = linkUrl.trim();
                        }
                        if (linkUrl != null && linkUrl.length() == 0) {
                            linkUrl = null;
                        }
                        MenuView.items = new Widget[(flags & 0x80000) == 0 ? 4 : 3];
                        int index = 0;
                        if ((flags & 0x80000) == 0) {
                            MenuView.items[index++] = Widget.create(0x10000, 0x4C, MenuView.labels[1]);
                            selectedIndex = 1;
                        }
                        MenuView.items[index++] = Widget.create(0xC0001, MenuView.labels[2], linkUrl, null, 20, 7, '\u0000');
                        MenuView.items[index++] = Widget.create(0xC0002, MenuView.labels[3], null, null, 20, 7, '*');
                        MenuView.items[index] = Widget.create(0x10000, 0x0, MenuView.labels[5]);

                        if (linkUrl != null) {
                            selectedIndex++;
                        }
                    } else if ((SyncThread.flags & 0x4) == 0) {
                        linkUrl = null;
                        GameMidlet.loadState();
                    }
                }
                if (screenId == 0x72) {
                    MenuView.items = new Widget[]{Widget.create(-1, null, new String[]{MenuView.labels[1], MenuView.labels[2], MenuView.labels[3]}, true, flags)};
                }
                if (MenuView.items != null) {
                    for (int i = MenuView.items.length; --i > -1; ) {
                        if (MenuView.items[i].texts != null && MenuView.items[i].texts.length > 1) {
                            selectedIndex = i;
                        }
                    }
                }
            }
            if (GameEngine.screenId == 0x7D) {
                pendingScreen = 0x7D;
            }
            if (screenId == 0x7A && pendingScreen == 127) {
                Engine.setOverlays(-2, 2);
            }
            if (screenId == 0x6E) {
                flags &= ~0x10000;
                if (!loggedIn) {
                    MenuView.labels[1] = MenuView.labels[MenuView.labels.length - 1];
                }
                if ((flags & 0x400) != 0) {
                    maxIndex--;
                }
            }
            if ((GameEngine.screenId == 0x71) && ((flags & 0x100000) == 0)) {
                itemCount--;
                maxIndex--;
            }
            if ((screenId == 0x21) && ((SyncThread.flags & 1) != 0)) {
                Engine.setOverlays(-2, 0);
            }
            if (screenId == 0x41 || screenId == 0x40 || screenId == 0x3C || screenId == 0x38 || screenId == 0x3B || screenId == 0x36) {
                if ((packedState & 0xff) == 0) {
                    Engine.setOverlays(-2, -1);
                    rightSoftKey = 0;
                }
                if (((packedState >>> 16) & 0xFF) == 0) {
                    Engine.setOverlays(-1, -2);
                    leftSoftKey = 0;
                }
            }
            if (GameEngine.screenId == 0x3A) {
                flags &= ~0x10000;
                if (pendingScreen == -120) {
                    rightSoftKey = 0x76;
                }
            }
            Board.enterState();
            MenuView.layoutItems();
            Engine.frameDeadline = System.currentTimeMillis();
            transitionStep = !GameEngine.slideInDisabled && (flags & 0x2) == 0 ? (byte) 8 : (byte) 0;
        }

        if (transitionStep > 0x0) {
            return;
        }
        GameEngine.nextScreenId = 0;
        transitioning = false;
        Engine.needsRedraw = true;
        if (screenId == 126) {
            new Thread(GameMidlet.instance).start();
        }
        if (stateCode == -48) {
            SyncThread.kick();
        }
        flags &= ~0x2000;
    }

    /**
     * Handles the soft key presses by moving to the screen bound to the pressed key.
     */
    static final void handleSoftKeys() {
        if (rightSoftKey != 0) {
            if (keyPressed[0x5] || keyPressed[0x6] && leftSoftKey == 0) {
                requestScreen(rightSoftKey);
                return;
            }
        }
        if ((keyPressed[0x4]) || (keyPressed[0x6])) {
            requestScreen(leftSoftKey);
        }
    }

    /**
     * Clears all key state.
     */
    private static void clearKeys() {
        for (int i = 0; i < keyHeld.length; i++) {
            keyHeld[i] = false;
            keyPressed[i] = false;
        }
        lastKeyCode = Integer.MIN_VALUE;
    }

    /**
     * Produces a non-negative random int in the range [0, bound).
     * Uses the bytes filled in by SyncThread when loggedIn is false; uses local
     * java.util.Random when loggedIn is true.
     */
    static int nextRandom(int dummy, int bound) {
        if (!loggedIn) {
            SyncThread.fillRandom(randomBytes);
        }
        int value = loggedIn ? random.nextInt() & 0x7FFFFFFF : ((((randomBytes[3] & 0xFF) << 24) & 0x7FFFFFFF) | ((randomBytes[2] & 0xFF) << 16) | ((randomBytes[1] & 0xFF) << 8) | (randomBytes[0] & 0xFF));
        return value % bound;
    }

    /**
     * Loads the binary game script and initialisation data from
     * the JAR resource file "/e". The stored URL is also constructed here:
     * it takes the app's JAR download URL and replaces the filename component
     * with "p", unless the "M" property supplies a URL.
     */
    static final void loadScript() {
        DataInputStream dIn = null;
        try {
            dIn = new DataInputStream(GameMidlet.instance.getClass().getResourceAsStream("/e"));
            leftSoftKey = dIn.readByte();
            scriptData = new byte[dIn.readShort()];
            dIn.readShort();
            dIn.readFully(scriptData);
            SyncThread.urls = new String[1];
            for (int pos = 0x0; pos < 0x20; pos++) {
                SyncThread.modulus[pos] = dIn.readInt();
            }
            SyncThread.modulusInverse = dIn.readLong();
            dIn.readFully(SyncThread.sbox);
            dIn.readFully(SyncThread.inverseSbox);
            SyncThread.urls[0] = GameMidlet.instance.getAppProperty("MIDlet-Jar-URL");
            if (SyncThread.urls[0] != null) {
                SyncThread.urls[0] = SyncThread.urls[0].substring(0x0, SyncThread.urls[0].lastIndexOf('/') + 1) + 'p';
            }

            if (GameMidlet.instance.getAppProperty("M") != null) {
                SyncThread.urls[0] = GameMidlet.instance.getAppProperty("M");
            }
        } catch (Exception ignored) {
        }
        try {
            dIn.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Sets the selected index and item count of a list screen and
     * grows itemOffsets to hold every item.
     */
    private static void setItemRange(int start, int count) {
        selectedIndex = start;
        itemCount = count;
        maxIndex = count - 1;
        if ((itemOffsets == null) || (itemOffsets.length < count)) {
            itemOffsets = new int[count];
        }
    }

    /**
     * Scales an integer value by a byte factor in 128ths; 127 keeps the value, factors below 1 give 0.
     */
    private static final int scaleByByte(int value, byte scale) {
        if (scale == 0x7F) {
            return value;
        }
        if (scale < 0x1) {
            return 0;
        }
        return ((value * scale) >> 0x7);
    }

    /**
     * Reads a big-endian unsigned short from the given position in the scriptData array.
     */
    private static final int readScriptShort(int pos, int dummy) {
        int result = 0;
        for (int endIndex = pos + 2; pos < endIndex; pos++) {
            result <<= 8;
            result |= (scriptData[pos] & 0xFF);
        }
        return result;
    }
}
