import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
  public static MainClass midlet;
  public static String userId;
  public static int bonusFlag;
  private static int cheatEnabled;

  private static void buildMenuItems() {
    int numMenus = 1;
    // bestScores[4] is the fifth score, so a second entry appears only for a top-five score with a
    // userId present and outside the submenu.
    if (userId != null && score >= bestScores[4] && !inSubmenu) numMenus++;
    // Starts on the last entry, which is the second one when there are two.
    carouselIndex = (byte) (numMenus-1);
    String[] menuStrings = new String[numMenus];
    if (inSubmenu) {
      menuStrings[0] = getString(textData, 20, 0);
    } else {
      menuStrings[0] = "<" + getString(textData, 5, 0) + ">";
    }
    if (numMenus > 1) {
      menuStrings[1] = "<" + getString(textData, 12, 0) + ">";
    }
    // Each entry is rendered twice, with currentMap 1 and then 0. Entry i sits at i and
    // numMenus+i, and currentMap ends back at 0.
    carouselImages = new Image[numMenus*2];
    carouselSize = numMenus;
    levelCoords = new int[numMenus];
    for (int i = 0; i < numMenus; i++) {
      levelCoords[i] = i;
      currentMap = 1;
      carouselImages[i] = renderTextColor(menuStrings[i], palette[2]);
      currentMap = 0;
      carouselImages[numMenus + i] = renderTextColor(menuStrings[i], palette[2]);
    }
    scrollState = 3;
  }

  private static void loadLevelImages() {
    stopSong();
    fadeTarget = 0;
    fadeSpeed = 0;

    loadScreen(7, 0);
    int numTexts = 0;
    for (int i = 0; i < 10; i ++) {
      numTexts += letterWidths[i];
    }
    bossFrames = new Image[numTexts];
    String tmp;
    int id = 0;
    // One image per text: the count is the sum of the first ten letterWidths.
    for (int i = 0; i < bossFrames.length; i ++) {
      tmp = getString(textData, (byte) i, 2);
      // Entries written as "$n$" stand for a sprite image
      if (tmp.startsWith("$")) {
        // Entries must close with a second '$'; "$12$" gives sprite id 12.
        id = Integer.parseInt(tmp.substring(1, tmp.indexOf('$', 1)));
        bossFrames[i] = createSpriteImage(3, id);
      } else {
        bossFrames[i] = renderText(tmp);
      }
    }
    carouselImages = null;
    System.gc();
    displayState = 0;
    itemCount = 1;
  }

  private static void loadPromoImages() {
    stopSong();
    fadeTarget = 0;
    fadeSpeed = 0;

    loadScreen(11, 0);
    int numTexts = 0;
    for (int i = 0; i < 4; i ++) {
      numTexts += digitWidths[i];
    }
    // The count is the sum of the first four digitWidths.
    bossFrames = new Image[numTexts];
    String tmp;
    int id = 0;
    for (int i = 0; i < bossFrames.length; i ++) {
      tmp = getString(textData, (byte) i, 4);
      if (tmp.startsWith("$")) {
        id = Integer.parseInt(tmp.substring(1, tmp.indexOf('$', 1)));
        bossFrames[i] = loadImage("/promo" + id);
      } else {
        bossFrames[i] = renderText(tmp);
      }
    }
    carouselImages = null;
    System.gc();
    displayState = 0;
    itemCount = 1;
  }

  private static void loadDifficultyImages() {
    loadScreen(22, 0);
    int numTexts = 2;
    // Text ranges: 23-24 by default, 25-27 for difficulty 1, 28-29 for difficulty 2.
    int firstText = 23;
    if (nextDifficulty == 1) {
      numTexts = 3;
      firstText = 25;
    } else if(nextDifficulty == 2) {
      numTexts = 2;
      firstText = 28;
    }
    bossFrames = new Image[numTexts];
    String[] tmpStr = new String[numTexts];
    for (int i = 0; i < tmpStr.length; i ++) {
      tmpStr[i] = getString(textData, (byte) (firstText + i), 0);
      // Missing texts render as empty strings, so the array never holds a null string.
      if (tmpStr[i] == null) {
        tmpStr[i] = "";
      }
    }
    for (int i = 0; i < bossFrames.length; i ++) {
      bossFrames[i] = renderText(tmpStr[i]);
    }
    menuType = -1;
    displayState = 1;
    if (nextDifficulty == 2) {
      displayState = 0;
    }
    itemCount = 1;
    currentMenuItem = 0;
  }

  private static void loadStoryScene(byte nHis) {
    introState = 0;
    layoutValues = new short[8];
    cursorData = new byte [4];
    loadSpriteSet(6, "/His_Transformacion", 4, hitBoxesC);

    if (nHis == 0) {
      backgroundImage = loadImage("/His_Fondo");

      loadSpriteSet(7, "/intro", 9, hitBoxesA);
      // Head and body sets are loaded only if their slot is still empty.
      if (spriteDefs[2] == null) {
        loadSpriteSet(2, "/toki_cabezas", 14, headData);
      }
      if (spriteDefs[1] == null) {
        loadSpriteSet(1, "/toki_cuerpos", 12, animFrames);
      }
      layoutValues[0] = 130;
      layoutValues[1] = 143;
      layoutValues[4] = -50;
    } else if (nHis == 1) {
      backgroundImage = loadImage("/His_Fondo_Fin");

      loadSpriteSet(7, "/final", 6, finalSprites);
      playSong(6, 1);

      layoutValues[4] = 176;
      layoutValues[5] = layoutValues[7] = 135;
      layoutValues[6] = 44;
      // Same as frameDelays[6]*8; the ending counts it down to 0, so it has to fit in a byte.
      cursorData[3] = (byte) (frameDelays[6] << 3);
    }
    markStartTime();
  }

  private static void updateMenuScroll() {
    int numItems = carouselSize;
    // Stays true for the whole slide, from the key press until scrollState returns to 0.
    busy = (scrollState != 0);
    if (scrollState == 0) {
      highlightIndex = (byte) carouselIndex;
      if (keyCode == -6) {
        // Selection is refused on locked levels and, in menu 4, while the panel is away from x 88.
        if (menuType == 0
            || menuType == 2
            || (menuType == 1 && carouselIndex < unlockedLevels)
            || (menuType == 4 && bossX == 88)
            || menuType == 3) {
          scrollState = 4;
          currentMenuItem = 1;
        }
        keyCode = 0;
        return;
      } else if (keyCode == -7) {
        if (menuType != 4 || (menuType == 4 && bossX == 88)) {
          scrollState = 4;
          currentMenuItem = 2;
        }
        keyCode = 0;
        return;
      } else if (keyCode == KEY_NUM4 && numItems > 1) {
        isDebugMode = (menuType == 1);
        // Adding numItems before the modulo avoids a negative index; with 3 items, 0 goes to 2.
        int next = (carouselIndex+numItems-1)%numItems;
        highlightIndex = (byte) next;
        // The new target is half the sum of both widths away, so the incoming item ends where the
        // current one was centred.
        carouselCenterX = (short) ((carouselX+(carouselImages[next].getWidth()+carouselImages[carouselIndex].getWidth())/2));
        scrollState = 1;
        keyCode = 0;
        return;
      } else if (keyCode == KEY_NUM6 && numItems > 1) {
        isDebugMode = (menuType == 1);
        int next = (carouselIndex+1)%numItems;
        highlightIndex = (byte) next;
        carouselCenterX = (short) ((carouselX-(carouselImages[next].getWidth()+carouselImages[carouselIndex].getWidth())/2));
        scrollState = 2;
        keyCode = 0;
        return;
      }
    } else if (scrollState == 1) {
      if (carouselX == carouselCenterX) {
        carouselIndex = (byte) ((carouselIndex+numItems-1)%numItems);
        // Once the slide is done the index changes and x snaps back to the centre of the 176-wide
        // field.
        carouselX = 88;
        scrollState = 0;
        return;
      }
      // Moves half the remaining distance but at least 1 pixel, so it lands exactly on the target.
      // From 88 to 148: 118, 133, 140, 144, ... 148.
      carouselX += Math.max((carouselCenterX-carouselX)/2, 1);
      return;
    } else if (scrollState == 2) {
      if (carouselX == carouselCenterX) {
        carouselIndex = (byte) ((carouselIndex+1)%numItems);
        carouselX = 88;
        scrollState = 0;
        return;
      }
      carouselX -= Math.max((carouselX-carouselCenterX)/2, 1);
      return;
    } else if (scrollState == 3) {
      // Slides up 5 pixels a step and then snaps to 191, whatever the start height.
      if (carouselY > 196) {
        carouselY -= 5;
        return;
      }
      carouselY = 191;
      scrollState = 0;
      return;
    } else if (scrollState == 4) {
      // Slides down to 208, and only then runs the chosen action.
      if (carouselY < 208) {
        carouselY += 5;
        return;
      }
      carouselY = 208;
      handleMenuSelection();
      return;
    }
  }

  private static void checkCheatSequence(int k) {
    // Matches typed keys against the cheat key sequences
    if (cheatEnabled == 1 && menuType == 0) {
      // With no sequence active cheatStep is 0, so this matches the first key and takes the
      // lowest-numbered sequence that fits.
      if (cheatIndex == -1) {
        for (byte i = 0; i < cheatSequences.length && cheatIndex == -1; i++) {
          if (k == cheatSequences[i][cheatStep]) {
            cheatIndex = i;
            cheatStep++;
          }
        }
        if (cheatIndex == -1) {
          cheatStep = 0;
          return;
        }
      } else if (k == cheatSequences[cheatIndex][cheatStep]) {
        cheatStep++;
        if (cheatStep == cheatSequences[cheatIndex].length) {
          if (cheatIndex == 0) {
            cheatState = 0;
          } else if (cheatIndex == 1) {
            // Completing sequence 1 unlocks five levels and saves at once.
            unlockedLevels = 5;
            saveHighScores();
          }
          cheatIndex = -1;
          cheatStep = 0;
          return;
        }
      } else {
        cheatIndex = -1;
        cheatStep = 0;
      }
    }
  }

  private static void handleMenuSelection() {
    int val = levelCoords[carouselIndex];
    if (menuType == 0) {
      mainMenuItem = carouselIndex;
      // The key code -7 choice and entry 5 both go to map 14 with difficulty 0.
      if (currentMenuItem != 2 && val != 5) {
        if (val == 0) {
          nextMap = 8;
          score = 0;
        } else if (val == 1) {
          nextMap = 9;
        } else if (val == 2) {
          // bonusFlag swaps the roles of entries 2 and 3.
          if (bonusFlag != 0) {
            nextMap = 14;
            nextDifficulty = 1;
          } else {
            highlightIndex = 0;
            loadingGraphics = 0;
            setMenuType(1);
          }
        } else if (val == 3) {
          if (bonusFlag == 0) {
            nextMap = 14;
            nextDifficulty = 2;
          } else {
            loadingGraphics = 1;
            nextMap = 4;
          }
        } else if (val == 4) {
          setMenuType(2);
        } else if (val == 5) {
          exitGame();
        } else if (val == 6) {
          nextMap = 13;
        } else if (val == 7) {
          nextMap = 10;
        }
      } else {
        nextMap = 14;
        nextDifficulty = 0;
      }
    } else if (menuType == 1) {
      if (currentMenuItem == 2) {
        animTick = 0;
        stopSong();
        setMenuType(0);
      } else if (val < unlockedLevels) {
        nextLevel = val;
        bonusFlag = 1;
        nextMap = 127;
      } else {
        // A locked level only replays the slide-in; the menu stays open.
        scrollState = 3;
      }
    } else if (menuType == 2) {
      if (currentMenuItem == 2) {
        saveHighScores();
        setMenuType(0);
      } else if (val == 0) {
        // (x+1)&1 flips between 0 and 1.
        animTicks = (animTicks+1)&1;
        setCarouselIndex((byte) 127);
      } else if (val == 1) {
        bestRank = (bestRank+1)&1;
        setCarouselIndex((byte) 127);
      } else if (val == 2) {
        setMenuType(3);
      } else if (val == 3) {
        cameraMinX = (byte) ((cameraMinX+1) & 1);
        if (cameraMinX == 1) {
          // Clears the third byte of each of nine 4-byte records, bytes 2, 6, ... 34.
          for (int i = 0; i < 36; i += 4) {
            gridBuffer[i+2] = 0;
          }
        }
        setCarouselIndex((byte) 127);
      }
    } else if (menuType == 3) {
      if (currentMenuItem == 2) {
        setMenuType(2);
        // Returns early, so currentMenuItem is not cleared on this path.
        return;
      } else if (currentMenuItem == 1) {
        showScreen(1);
        // Finds the val-th unlocked level
        int filtered = -1;
        for (byte i = 0; i < levelUnlocked.length; i++) {
          if (levelUnlocked[i] == 1) filtered++;
          if (filtered == val) {
            currentLevel = i;
            break;
          }
        }
        prepareLevelSelect();
        loadMenuItemImages();
        labels = loadStringArray(10, 6, 0);
        saveHighScores();
      }

      // The first pass through this screen goes back to the main menu, later passes go to menu 2.
      if (levelSelectDone == 0) {
        levelSelectDone = 1;
        setMenuType(0);
      } else {
        setMenuType(2);
      }
    } else if (menuType == 4) {
      if (inSubmenu) {
        if (currentMenuItem == 1) {
          // Resets all five slots to the defaults; bestScores and nameBytes hold at least five
          // entries.
          for (int i = 0; i < 5; i++) {
            bestScores[i] = defaultIds[i];
            nameBytes[i] = defaultNames[i].getBytes();
          }
          saveHighScores();
          bossX = 88;
          bossSpeed = -11*16;
          scrollState = 3;
          score = 0;
        }
        inSubmenu = false;
        buildMenuItems();
      } else if (currentMenuItem == 2) {
        nextMap = 1;
        nextInput = 0;
      } else if (val == 0) {
        inSubmenu = true;
        buildMenuItems();
      } else if (val == 1) {
        nextMap = 12;
      }
    }
    // Every branch except menu 3's early return clears the pending choice.
    currentMenuItem = 0;
  }

  private static void loadMenuItemImages() {
    int numItems = 0;
    for (int i = 0; i < menuImageCounts.length; i++) {
      numItems += menuImageCounts[i];
    }
    // Two texts more than the menuImageCounts sum, each rendered in both currentMap variants like
    // the carousel.
    numItems += 2;
    enemyFrames = new Image[numItems];
    itemFrames = new Image[numItems];
    String text;
    for (int i = 0; i < numItems; i++) {
      text = getString(textData, (byte) i, 1);
      currentMap = 1;
      enemyFrames[i] = renderTextColor(text, palette[2]);
      currentMap = 0;
      itemFrames[i] = renderTextColor(text, palette[2]);
    }
  }

  private static void updateMenuTransition() {
    animateList();
    updateMenuScroll();

    // When the panel reaches a target other than 88, the boss sprites are reloaded and the panel
    // re-enters from 352 toward 88.
    if (bossX == bossSpeed && bossX != 88) {
      bossFrames = null;
      System.gc();
      loadBossSprites();

      bossSpeed = 88;
      bossX = 352;
    }
  }

  private static void updateCounterInput() {
    pageMoving = false;
    animateList();

    if (bossX == bossSpeed) {
      // The page number changes only after the panel has left at -176, then the panel comes back
      // in from 352.
      if (bossX == -176) {
        fadeTarget += fadeSpeed;
        fadeSpeed = 0;
        bossX = 352;
        bossSpeed = 88;
        return;
      }
      if (keyCode == -7) {
        currentMenuItem = 2;
        nextMap = 1;
        nextInput = 0;
        keyCode = 0;
        return;
      } else if (keyCode == KEY_NUM4 && fadeTarget != 0) {
        fadeSpeed = -1;
        bossX = 88;
        bossSpeed = -11*16;
        keyCode = 0;
        return;
      } else if (keyCode == KEY_NUM6 && fadeTarget < 9) {
        fadeSpeed = 1;
        bossX = 88;
        bossSpeed = -11*16;
        keyCode = 0;
        return;
      }
    } else {
      pageMoving = true;
      return;
    }
  }

  private static void updateSubmitInput() {
    animateList();
    // displayState is 1 only on page 3, the last page.
    displayState = (byte) (fadeTarget/3);

    if (bossX == bossSpeed) {
      if (bossX == -176) {
        fadeTarget += fadeSpeed;
        fadeSpeed = 0;
        bossX = 352;
        bossSpeed = 88;
        return;
      }
      if (keyCode == -6 && fadeTarget == 3) {
        currentMenuItem = 1;
        keyCode = 0;
        openPromoUrl();
        return;
      } else if (keyCode == -7) {
        currentMenuItem = 2;
        nextMap = 1;
        nextInput = 0;
        keyCode = 0;
        return;
      } else if (keyCode == KEY_NUM4 && fadeTarget != 0) {
        fadeSpeed = -1;
        bossX = 88;
        bossSpeed = -11*16;
        keyCode = 0;
        return;
      } else if (keyCode == KEY_NUM6 && fadeTarget < 3) {
        fadeSpeed = 1;
        bossX = 88;
        bossSpeed = -11*16;
        keyCode = 0;
        return;
      }
    }
  }

  private static void openPromoUrl() {
    // A failed platformRequest is ignored; the game exits either way.
    try {
      midlet.platformRequest("http://mobile.studio.example/index.php?dsd=TLT&idg=47");
    } catch (Exception _ex) {
    }
    exitGame();
  }

  private static void updateNameEntry() {
    animateList();

    if (keyCode == -6) {
      animTick = 10;
      // This assigns the array, not a copy, so later edits to nameChars also change
      // playerInitials.
      playerInitials = nameChars;
      saveHighScores();
      currentMenuItem = 1;
      nextMap = 8;
    } else if (keyCode == -7) {
      currentMenuItem = 2;
      nextMap = 1;
      nextInput = 0;
    } else if (keyCode == KEY_NUM4) {
      // Adding 5 before the modulo keeps the result non-negative, so position 0 moves to 4.
      nameCursor = (byte) ((nameCursor+5-1)%5);
    } else if (keyCode == KEY_NUM6) {
      nameCursor = (byte) ((nameCursor+1)%5);
    } else if (keyCode == KEY_NUM2) {
      // Letters cycle A..Z, then '-'
      nameChars[nameCursor]--;
      if (nameChars[nameCursor] == 'A'-1) {
        nameChars[nameCursor] = '-';
      } else if (nameChars[nameCursor] == '-'-1) {
        nameChars[nameCursor] = 'Z';
      }
    } else if (keyCode == KEY_NUM8) {
      // Up steps A..Z, then '-', then back to A; down runs the same cycle backwards. '-'+1 and
      // 'A'-1 are the wrap points.
      nameChars[nameCursor]++;
      if (nameChars[nameCursor] == 'Z'+1) {
        nameChars[nameCursor] = '-';
      } else if (nameChars[nameCursor] == '-'+1) {
        nameChars[nameCursor] = 'A';
      }
    }
    keyCode = 0;
  }

  /**
   * Score upload as a small state machine on nextMenu: 5 or 7 prompt (7 after a failure), 3 sends,
   * 6 shows the server reply. Any exception ends in state 7 with images cleared.
   */
  private void updateScoreSubmit() {
    try {
      mainLoop();
      // Images are built lazily, five texts from the group numbered by nextMenu, so setting
      // bossFrames to null forces a rebuild for the new state.
      if (bossFrames == null) {
        bossFrames = new Image[5];
        for (int i = 0; i < 5; i++) {
          bossFrames[i] = renderText(getString(textData, i, nextMenu));
        }
        imagesReady = true;
      }

      if (nextMenu == 5 || nextMenu == 7) {
        displayState = 1;
        itemCount = 1;
        if (keyCode == -6) {
          bossFrames = new Image[1];
          bossFrames[0] = renderText(getString(textData, 16, 0));
          currentMenuItem = 1;
          nextMenu = 3;
          keyCode = 0;
          return;
        } else if (keyCode == -7) {
          currentMenuItem = 2;
          nextMap = 1;
          nextInput = 0;
          keyCode = 0;
          return;
        }
      } else if (nextMenu == 3) {
        // A connection left from an earlier attempt is closed before a new one is opened.
        if (connection != null) {
          connection.close();
          connection = null;
        }
        animTick = 10;
        currentMenuItem = 0;
        displayState = 0;
        itemCount = 0;
        // Bookkeeping data
        StringBuffer booko = new StringBuffer();
        booko.append("9,");
        String version;
        if ((version = midlet.getAppProperty("MIDlet-Version")) != null) {
          // Only the part after the last dot is sent; "1.0.7" gives "7".
          booko.append(version.substring(version.lastIndexOf('.') + 1, version.length()) + ",");
        } else {
          booko.append(Integer.toString(levelVisits[0]) + "," + Integer.toString(levelVisits[1]));
        }
        for (int i = 0; i < levelCounters.length; i++) {
          for (int j = 0; j < levelCounters[i].length; j++) {
            booko.append("," + Integer.toString(levelCounters[i][j]));
          }
        }

        // Request body
        String request = "userid=" + userId
            + "&alias=" + new String(playerInitials)
            + "&puntuacion=" + score
            + "&bookkeeping=" + booko.toString();

        // Connects
        connection = (HttpConnection) Connector.open("http://mobile.studio.example/puntos/toki/anota.php", Connector.READ_WRITE);
        connection.setRequestMethod(HttpConnection.POST);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        requestStream = connection.openDataOutputStream();
        requestStream.write(request.getBytes());
        requestStream.close();
        requestStream = null;

        // Gets answer: "alias;value;rank"
        if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
          keyCode = 0;
          // A reported length of -1 makes this allocation throw, so the catch below moves to state
          // 7.
          byte[] content = new byte[(int) ((ContentConnection) connection).getLength()];
          responseStream = connection.openInputStream();
          responseStream.read(content);
          responseStream.close();
          responseStream = null;
          String response = new String(content);
          // The reply must be five alias characters, one separator, then "best;rank". For example
          // "ABCDE;1200;3" gives alias ABCDE, best 1200 and rank 3.
          serverAlias = response.substring(0, 5);
          String values = response.substring(6, response.length());
          serverBest = Integer.parseInt(values.substring(0, values.indexOf(';')));
          serverRank = Integer.parseInt(values.substring(values.indexOf(';') + 1, values.length()));
          nextMenu = 6;
          bossFrames = null;
          animTick = 10;
          return;
        } else {
          bossFrames = null;
          nextMenu = 7;
          displayState = 1;
          itemCount = 1;
          return;
        }
      } else if (nextMenu == 6) {
        if (connection != null) {
          displayState = 1;
          // Runs once: the next call arrives with bossFrames rebuilt from text group 6, and
          // closing the connection below stops entries 2 and 4 from being rendered again.
          bossFrames[2] = renderText(serverAlias + " (" + serverBest + ")");
          bossFrames[4] = renderText(serverRank + ". " + score);
          connection.close();
          connection = null;
        }
        if (keyCode == -6) {
          currentMenuItem = 1;
          nextMap = 1;
          nextInput = 0;
          keyCode = 0;
          return;
        }
      }
      return;
    } catch (Exception ex) {
      bossFrames = null;
      nextMenu = 7;
      displayState = 1;
      itemCount = 1;
      return;
    }
  }

  private static void updateCharacterAnim(byte level) {
    if (level == 0) {
      // Any key skips the intro.
      if (keyCode != 0) {
        nextMap = 4;
      }
      if (introState == 0) {
        // Vuela en zigzag
        cursorData[2] = (byte) (3 + animTick % 2);
        layoutValues[4] += 6;
        // The product is shifted right by 14, so a table entry of 16384 puts y at 106+20 = 126.
        // shortTable needs at least 40 entries.
        layoutValues[5] = (byte) (106 + (shortTable[animTick % 40] * 20 >> 14));
        if (layoutValues[4] > 176) {
          introState++;
          layoutValues[6] = -54;
          layoutValues[2] = 130;
          layoutValues[3] = layoutValues[7] = 143;
          cursorData[0] = 1;
          cursorData[1] = 2;
        }
      } else if (introState == 1) {
        // Da el mensazo
        cursorData[3] = (byte) (5 + animTick % 4);
        layoutValues[2] -= 6;
        layoutValues[6] += 11;
        if (abs(layoutValues[6] - layoutValues[2]) <= 33) {
          cursorData[3] = 0;
          introState++;
        }
      } else if (introState == 2) {
        // Quieto mientras se lee
        cursorData[3]++;
        // cursorData is a byte, so this is reached only while frameDelays[6]*8 stays below 128.
        if (cursorData[3] == frameDelays[6] * 8) {
          introState++;
        }
      } else if (introState == 3) {
        nextMap = 4;
        return;
      }
    } else if (level == 1) {
      if (introState == 0) {
        // Vuela
        cursorData[3]--;
        if (cursorData[3] == 0) {
          introState++;
          cursorData[2] = 0;
          cursorData[3] = 4;
        }
      } else if (introState == 1) {
        // Pasa bajo las cuerdas
        cursorData[2] = (byte) (animTick % 4);
        layoutValues[4] -= 6;
        if (abs(layoutValues[6] - layoutValues[4]) <= 22) {
          cursorData[3] = 5;
          cursorData[0] = 0;
          introState++;
        }
      } else if (introState == 2) {
        // Explota
        cursorData[0]++;
        // Level 1 stops after the explosion; introState 3 has no handling there.
        if (cursorData[0] == 40) {
          introState++;
        }
      }
    }
  }

  public final synchronized void paint(Graphics g) {
    // Draws only when canPaint is set, and clears it at the end, so each request paints one frame.
    if (!canPaint) {
      return;
    }
    bufferGraphics = g;
    canvasGraphics = g;
    if (cursorState >= 0) {
      paintScreen();
    } else {
      drawFrame();
    }
    // Fills the area below the 176x208 play field
    if (getHeight() > 208) {
      // On screens taller than 208 the strip below is filled with palette[0], then the clip
      // returns to 176x208.
      g.setClip(0, 208, getWidth(), getHeight() - 208);
      g.setColor(palette[0]);
      g.fillRect(0, 208, getWidth(), getHeight() - 208);
      g.setClip(0, 0, 176, 208);
    }
    canvasGraphics = null;
    bufferGraphics = null;
    canPaint = false;
  }

  public static boolean isRunning;
  public static boolean busy;
  public static boolean imagesReady;
  public static boolean isDebugMode;
  public static boolean pageMoving;
  public static int mainMenuItem;
  public static boolean drawState;
  public static int carouselSize;
  public static int[] levelCoords;
  public static String[] labels;
  public static byte[] nameChars;
  public static String serverAlias;
  public static int nameCursor;
  public static short[] shortTable;
  public static short[] animFrames;
  public static short[] headData;
  public static int score;
  private static int state;
  private static int facingDir;
  private static short bonusPoints;
  private static int cameraMinX;
  public static Image backgroundImage;
  public static short[] layoutValues;
  public static byte[] cursorData;
  public static byte introState;
  public static int currentMap;
  public static int keyCode;
  public static int nextLevel;
  public static int loadingGraphics;
  private static int cheatState;
  public static int highlightIndex;
  public static int cheatIndex;
  public static int cheatStep;
  public static int currentLevel;
  public static byte[] levelUnlocked;
  public static int levelSelectDone;
  public static String textData;
  private static int nextMap;
  private static int nextMenu;
  private static HttpConnection connection;
  private static InputStream responseStream;
  private static DataOutputStream requestStream;
  private static int serverBest;
  private static int serverRank;
  public static int animTick;
  private static int carouselIndex;
  private static int menuType;
  private static int nextInput;
  private static int scrollState;
  private static int currentMenuItem;
  private static short carouselX;
  private static short carouselY;
  private static short carouselCenterX;
  private static Image[] carouselImages;
  private static Image[] enemyFrames;
  private static Image[] itemFrames;
  private static int displayState;
  private static int itemCount;
  private static short bossX;
  private static short bossSpeed;
  private static Image[] bossFrames;
  private static int nextDifficulty;
  private static int fadeTarget;
  private static int fadeSpeed;
  private static boolean inSubmenu;
  public static int[] bestScores;
  public static byte[][] nameBytes;
  public static int unlockedLevels;
  public static int fieldHeight;
  public static byte[] playerInitials;
  public static short[] levelVisits;
  public static short[][] levelCounters;
  public static int bestRank;
  public static int animTicks;
  public static Graphics canvasGraphics;
  public static Graphics bufferGraphics;
  public static boolean canPaint;
  public static int cursorState;
  public int posX;
  public int posY;
  public static int workX;
  public static int workY;
  public static int workW;
  public static int workH;
  public static int workDx;
  public static int workDy;
  public static int workStep;
  public static int workIndex;
  public static int workCount;
  public static int workLimit;
  public static int boxX;
  public static int boxWidth;
  public static int workFrame;
  public static int workTimer;
  public static int currentSong;
  public static short[][] spriteDefs;
  public static int[] frameDelays;
  public static final byte[] letterWidths;
  public static final byte[] digitWidths;
  public static final int[] defaultIds;
  public static final String[] defaultNames;
  public static final byte[][] cheatSequences;
  public static final short[] hitBoxesA;
  public static final short[] finalSprites;
  public static final short[] hitBoxesC;
  public static final byte[] menuImageCounts;
  public static byte[] gridBuffer;
  public static final int[] palette;
}
