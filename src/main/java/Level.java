/*
 * Tracks one game object's five slots, its score and its progress through a static table of
 * stages, plus per-tag counts and an array of digit codes. Each slot holds a row index into
 * stageTable, and generation 0 or 1 picks which half of every row is read. addScore spends points
 * against stageProgress and calls advanceToNextStage, which skips rows without a name and counts
 * each finished stage in pendingStages for collectPendingNames and markPendingUsed. State moves
 * through saveState and loadState streams or writeToMap and readFromMap tables. Two instances are
 * combined with prepareMerge, mergeFrom, mergeScore and mergeStages, and paint draws eight sprite
 * layers timed by addTime.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * cachedHeight, cacheFlags and bitmask are static, so every Level shares them.
 */
public final class Level {
  /**
   * Must be set before addScore or getActiveStage reach a stage, because both read
   * game.playerLevel.
   */
  public GameContext game;
  public String title;
  /**
   * 0 or 1: it selects columns 2 to 5 or 6 to 9 of stageTable and the middle index of slotOffsets;
   * readFromMap clears valid for any other value.
   */
  public int generation;
  /**
   * Row index per slot 0..4; the constructor fills each with the first row whose slot-code column
   * equals that slot number.
   */
  private int[] slots;
  /**
   * Snapshot taken by saveSlots; it stays null until that first call.
   */
  private int[] savedSlots;
  /**
   * Row being scored toward, or -1 once advanceToNextStage has run past the last row.
   */
  private int currentStage;
  /**
   * Points still needed to reach currentStage; advanceToNextStage sets it to the summed cost of
   * every row it stepped over.
   */
  public int stageProgress;
  /**
   * Result of computeCarry; getPendingWeight returns it in preference whenever it is positive.
   */
  public int stageCarry;
  /**
   * Stages finished by addScore since the last clearPending.
   */
  private int pendingStages;
  /**
   * Cleared by readFromMap on out-of-range input; paint draws nothing while it is false.
   */
  private boolean valid = true;
  public static final int[] tileIds = {611, 612, 613, 614, 615, 571, 573,
                                       575, 577, 579, 581, 583, 585, 587, 589,
                                       591, 593, 595, 597, 599, 601, 603, 605,
                                       607, 609};
  /**
   * Entries 0..4 are set to 1 or 2 by computeCodes, entries from 5 on hold single decimal digits
   * for codesToString and parseCodes, and 0 means unset.
   */
  private int[] codes;
  public String note;
  public int reserved;
  /**
   * totalScore adds lastScore, score and bonus, while getDisplayScore leaves lastScore out.
   */
  public int lastScore;
  public int score;
  public int bonus;
  private boolean visible;
  /**
   * Milliseconds summed by addTime; paint divides it by flapPeriod and blinkPeriod to time the
   * part-5 layer.
   */
  private long tick;
  private int flapPeriod;
  private int blinkPeriod;
  private int frame;
  private int offsetX;
  private int offsetY;
  public int variant;
  public Sprite[] sprites;
  private short anchorX;
  private short anchorY;
  /**
   * Indexed [layer][generation][variant] to the sprite id paint uses for parts 0, 3 and 5; id + 1
   * is drawn when mirrored.
   */
  private static final int[][][] slotOffsets =
    {{{63, 65}, {155, 157}}, {{59, 61}, {151, 153}},
     {{55, 57}, {147, 149}}};
  /**
   * Filled once by getHeight and shared by all instances.
   */
  private static int cachedHeight;
  /**
   * Text key per slot for getSlotName.
   */
  private static final int[] stringKeys = {293, 294, 291, 292, 295};
  /**
   * Maps an Integer tag to its Integer count.
   */
  private Hashtable counts;
  public int reserved2;
  /**
   * Created by prepareMerge; pickUnusedCode and allCodesUsed need it to exist.
   */
  private boolean[] usedCodes;
  public int totalSteps;
  public boolean dirty;
  /**
   * Row layout: column 0 is the player level needed, column 1 the point cost, then for generation
   * 0 columns 2 to 5 and for generation 1 columns 6 to 9 hold a name text key, a sprite id, the
   * slot code 0..4 and the value getSlotCost returns. Rows 0 to 5 cost 0, so advanceToNextStage
   * always steps past them.
   */
  private static final int[][] stageTable =
    {{1, 0, 336, 0, 0, 1, 336, 0, 0, 2}, {1, 0, 316, 71, 1, 3, 357, 163, 1, 3},
     {1, 0, 296, 97, 2, 3, 337, 189, 2, 1},
     {1, 0, 306, 81, 3, 1, 347, 173, 3, 3},
     {1, 0, 321, 117, 4, 3, 362, 209, 4, 1},
     {1, 0, 326, 127, 0, 1, 326, 219, 0, 1},
     {1, 315, 298, 101, 2, 1, 339, 193, 2, 1},
     {1, 315, 305, 79, 3, 2, 346, 171, 3, 1},
     {1, 400, 319, 77, 1, 1, 360, 169, 1, 3},
     {1, 400, 320, 115, 4, 2, 361, 207, 4, 1},
     {1, 400, 329, 133, 0, 1, 329, 225, 0, 1},
     {1, 400, 301, 107, 2, 3, 342, 199, 2, 3},
     {1, 400, 309, 87, 3, 1, 350, 179, 3, 1},
     {2, 530, 317, 73, 1, 2, 358, 161, 1, 2},
     {2, 530, 323, 121, 4, 1, 364, 213, 4, 3},
     {2, 673, 311, 91, 3, 2, 352, 183, 3, 3},
     {2, 673, 331, 137, 0, 2, 331, 229, 0, 2},
     {2, 673, 300, 105, 2, 3, 341, 197, 2, 2},
     {2, 673, 335, 145, 0, 2, 335, 237, 0, 2},
     {2, 673, 307, 83, 3, 3, 348, 175, 3, 2},
     {3, 660, 327, 129, 0, 3, 327, 221, 0, 3},
     {3, 660, 318, 75, 1, 1, 359, 159, 1, 1},
     {3, 842, 304, 113, 2, 2, 345, 205, 2, 1},
     {3, 842, 312, 93, 3, 2, 353, 185, 3, 2},
     {3, 842, 333, 141, 0, 3, 333, 233, 0, 3},
     {3, 842, 299, 103, 2, 2, 340, 195, 2, 2},
     {3, 842, 322, 119, 4, 3, 363, 211, 4, 3},
     {4, 1320, 315, 69, 1, 2, 356, 165, 1, 2},
     {4, 1320, 328, 131, 0, 2, 328, 223, 0, 2},
     {4, 1685, 302, 109, 2, 2, 343, 201, 2, 3},
     {4, 1685, 324, 123, 4, 2, 365, 215, 4, 2},
     {4, 1685, 308, 85, 3, 1, 349, 177, 3, 1},
     {4, 1685, 314, 67, 1, 3, 355, 167, 1, 1},
     {4, 1685, 330, 135, 0, 2, 330, 227, 0, 2},
     {5, 2640, 297, 99, 2, 1, 338, 191, 2, 3},
     {5, 2640, 325, 125, 4, 1, 366, 217, 4, 2},
     {5, 3370, 310, 89, 3, 3, 351, 181, 3, 3},
     {5, 3370, 332, 139, 0, 1, 332, 231, 0, 1},
     {5, 3370, 313, 95, 3, 3, 354, 187, 3, 2},
     {5, 3370, 303, 111, 2, 1, 344, 203, 2, 2},
     {5, 3370, 334, 143, 0, 3, 334, 235, 0, 3}};
  public Level() {
    this(null, 0, true);
  }
  /**
   * The 41 rows need (41 >> 5) + 1 = 2 words of bits.
   */
  private static final int stageMaskWords = (stageTable.length >> 5) + 1;
  private static int[] bitmask = new int[stageMaskWords];
  /**
   * Per stage and name column: 0 not checked yet, 1 has no name, 2 has a name.
   */
  private static byte[][] cacheFlags;
  /**
   * Slots start at -1 and each takes the first row with its slot code; rows 0 to 4 carry codes 0
   * to 4 in both generations, so slots become {0, 1, 2, 3, 4}. currentStage is still 0 when
   * advanceToNextStage runs, so it moves past the zero-cost rows to the first named row with a
   * cost, such as row 6 with stageProgress 315. generation must already be set, because the name
   * check reads it.
   */
  public Level(final String title, final int generation, final boolean visible)
  {
    this.title = title;
    this.generation = generation;
    slots = new int[5];
    this.visible = visible;
    // If Rng.next() is non-negative, this gives 1500 to 2999 ms.
    flapPeriod = Rng.next() % 1500 + 1500;
    blinkPeriod = Rng.next() % 2000 + 200;
    // Masking with 2 gives frame 0 or 2, and the offsets below are 0 or 1 pixel.
    frame = Rng.next() & 2;
    offsetX = Rng.next() & 1;
    offsetY = Rng.next() & 1;
    variant = 0;
    final int column = (generation == 0) ? 4 : 8;
    for (int idx = 0; idx < slots.length; idx++) {
      slots[idx] = -1;
    }
    for (int idx = 0; idx < stageTable.length; idx++) {
      final int code = stageTable[idx][column];
      if (slots[code] == -1) {
        slots[code] = idx;
      }
    }
    advanceToNextStage();
    counts = new Hashtable<Object, Object>();
    codes = new int[25];
    note = Screen.getText(516);
  }
  /**
   * Writes fields in exactly the order loadState reads them. codes.length is written, but only the
   * entries from index 5 on, because 0..4 are filled later by computeCodes. An IOException is
   * swallowed, leaving the stream partly written.
   */
  public final void saveState(final DataOutputStream stream) {
    try {
      stream.writeInt(generation);
      stream.writeInt(lastScore);
      stream.writeInt(score);
      stream.writeInt(bonus);
      stream.writeUTF(note);
      stream.writeBoolean(visible);
      stream.writeInt(currentStage);
      stream.writeInt(stageProgress);
      stream.writeInt(stageCarry);
      stream.writeInt(codes.length);
      for (int i = 5; i < codes.length; i++) {
        stream.writeInt(codes[i]);
      }
      stream.writeUTF(title);
      stream.writeInt(variant);
      for (int i = 0; i < 5; i++) {
        stream.writeInt(slots[i]);
      }
      // A null table is written as a count of 0, so loadState reads back an empty table.
      if (counts != null) {
        stream.writeInt(counts.size());
        final Enumeration enumeration = counts.keys();
        while (enumeration.hasMoreElements()) {
          final Integer integer = (Integer)enumeration.nextElement();
          final Integer integer2 = (Integer)counts.get(integer);
          stream.writeInt((int)integer);
          stream.writeInt((int)integer2);
        }
      }
      else {
        stream.writeInt(0);
      }
    }
    catch (IOException ex) {}
  }
  /**
   * Any failed range check throws into the empty catch, so loading stops at that point and the
   * fields read before it keep their new values. A bad currentStage is first reset to -1.
   */
  public final void loadState(final DataInputStream stream) {
    try {
      generation = stream.readInt();
      lastScore = stream.readInt();
      score = stream.readInt();
      bonus = stream.readInt();
      note = stream.readUTF();
      visible = stream.readBoolean();
      currentStage = stream.readInt();
      if (currentStage < -1 || currentStage >= stageTable.length) {
        currentStage = -1;
        throw new IOException();
      }
      stageProgress = stream.readInt();
      stageCarry = stream.readInt();
      final int codeCount = stream.readInt();
      if (codeCount < 0) {
        throw new IOException();
      }
      // codes[0..4] stay 0 after a load, and a count below 5 gives a short array from which no
      // entries are read.
      codes = new int[codeCount];
      for (int i = 5; i < codes.length; i++) {
        codes[i] = stream.readInt();
      }
      title = stream.readUTF();
      variant = stream.readInt();
      for (int i = 0; i < 5; i++) {
        final int stage = stream.readInt();
        if (stage < 0 || stage >= stageTable.length) {
          throw new IOException();
        }
        slots[i] = stage;
      }
      final int readInt = stream.readInt();
      if (readInt < 0) {
        throw new IOException();
      }
      counts = new Hashtable<Object, Object>(readInt);
      for (int i = 0; i < readInt; i++) {
        final int readInt2 = stream.readInt();
        final int readInt3 = stream.readInt();
        counts.put(new Integer(readInt2), new Integer(readInt3));
      }
    }
    catch (IOException ex) {}
  }
  /**
   * Adds to bounds every slotOffsets id and every table sprite id other than 0 and -1, each
   * followed by id + 1, the mirrored id that paint draws.
   */
  public static void addBounds(final SpriteSet bounds) {
    for (int row = 0; row < slotOffsets.length; row++) {
      for (int col = 0; col < slotOffsets[row].length; col++) {
        bounds.add(slotOffsets[row][col][1]);
        bounds.add(slotOffsets[row][col][1] + 1);
        bounds.add(slotOffsets[row][col][0]);
        bounds.add(slotOffsets[row][col][0] + 1);
      }
    }
    for (int i = 0; i < stageTable.length; i++) {
      if (stageTable[i][3] != 0 && stageTable[i][3] != -1) {
        bounds.add(stageTable[i][3]);
        bounds.add(stageTable[i][3] + 1);
      }
      if (stageTable[i][7] != 0 && stageTable[i][7] != -1) {
        bounds.add(stageTable[i][7]);
        bounds.add(stageTable[i][7] + 1);
      }
    }
  }
  /**
   * Draws eight layers in order: parts 0, 3 and 5 come from slotOffsets, part 1 from slot 4, parts
   * 2, 4 and 6 from slots 3, 2 and 1, and part 7 from slot 0. Mirrored drawing adds 1 to each
   * sprite id. Nothing is drawn until sprites is set, or after readFromMap cleared valid.
   */
  public final void paint(
      final Graphics graphics, final int x, final int y, boolean mirrored,
      final boolean highlighted, final boolean hideLabel) {
    if (valid && sprites != null) {
      final int clipW = Screen.getWidth();
      final int clipH = Screen.getHeight();
      int drawX = x + anchorX;
      int drawY = y + anchorY;
      final int spriteCol = (generation == 0) ? 3 : 7;
      int spriteId;
      Sprite sprite;
      for (int part = 0; part < 8; part++) {
        switch (part) {
          case 0: spriteId = slotOffsets[0][generation][variant]; break;
          case 2: case 4: case 6: {
            // parts 2, 4 and 6 show slots 3, 2 and 1
            spriteId = stageTable[slots[4 - (part >> 1)]][spriteCol];
            if (spriteId == -1) {
              if (part == 2) {
                spriteId = (generation == 0) ? 79 : 171;
              }
              else if (part == 4) {
                spriteId = (generation == 0) ? 101 : 193;
              }
              else {
                spriteId = (generation == 0) ? 69 : 161;
              }
            }
            // these part-6 sprites are replaced while slot 0 holds another stage
            if (part == 6 &&
                (spriteId == 77 || spriteId == 73 || spriteId == 69 ||
                 spriteId == 75)) {
              if (slots[0] != 0) {
                spriteId = 71;
              }
            }
            break;
          }
          case 3: spriteId = slotOffsets[1][generation][variant]; break;
          case 5: spriteId = slotOffsets[2][generation][variant]; break;
          case 7: spriteId = stageTable[slots[0]][spriteCol];
            if (spriteId == -1) {
              spriteId = (generation != 0) ? 221 : 127;
            }
            break;
          // Only part 1 reaches this default branch.
          default: spriteId = stageTable[slots[4]][spriteCol];
            if (spriteId == -1) {
              spriteId = (generation == 0) ? 121 : 213;
            }
            break;
        }
        // Ids 0 and -1 mean nothing is drawn for this layer.
        if (spriteId != 0 && spriteId != -1) {
          if (mirrored) {
            spriteId++;
          }
          sprite = sprites[spriteId];
          if (sprite != null) {
            // The shift is added to drawX and drawY and is not undone in the loop, so parts 6 and
            // 7 and the label move with it. Example: flapPeriod 2000 and tick 4500 give 4500 /
            // 2000 = 2, which is even, so the shift applies.
            if (part == 5) {
              if ((tick / flapPeriod & 1L) == 0x0L) {
                drawY += offsetY;
                if (!mirrored) {
                  drawX += offsetX;
                }
                else {
                  drawX -= offsetX;
                }
              }
              // The stored frame shows while tick / blinkPeriod is a multiple of 3. Otherwise each
              // call rolls a new period and frame and shows frame 0, and the new period changes
              // the next quotient.
              if (tick / blinkPeriod % 3L == 0x0L) {
                sprite.setFrame(frame);
              }
              else {
                blinkPeriod = Rng.next() % 3000 + 1000;
                frame = (Rng.next() & 0x3);
                sprite.setFrame(0x0);
              }
            }
            // Culls against the screen, with drawX - refX as the sprite's left edge and drawY -
            // refY as its top.
            if (drawX - sprite.getRefX() < clipW &&
                drawY - sprite.getRefY() < clipH &&
                drawX - sprite.getRefX() > -sprite.getWidth() &&
                drawY - sprite.getRefY() > -sprite.getHeight()) {
              sprite.paint(graphics, drawX, drawY);
            }
          }
        }
      }
      // A highlighted object gets sprite 253 even when hidden, and if neither applies no label is
      // drawn.
      if (!hideLabel) {
        sprite = null;
        if (highlighted) {
          sprite = sprites[255 - 2];
        }
        else if (isHidden()) {
          sprite = sprites[256 - 2];
        }
        if (sprite != null) {
          // The label sits 2 pixels above sprites[55]'s reference height and horizontally at the
          // centre sprites[55] would have when drawn at drawX, on the flipped side when mirrored.
          final int labelY = drawY - sprites[57 - 2].getRefY() - 2;
          final int labelX =
            (mirrored ?
               (drawX + sprites[55].getRefX() - (sprites[55].getWidth() >> 1)) :
               (drawX - sprites[55].getRefX() + (sprites[55].getWidth() >> 1)));
          if (labelX - sprite.getRefX() < clipW &&
              labelY - sprite.getRefY() < clipH &&
              labelX - sprite.getRefX() > -sprite.getWidth() &&
              labelY - sprite.getRefY() > -sprite.getHeight()) {
            sprite.paint(graphics, labelX, labelY);
          }
        }
      }
    }
  }
  public final void addTime(final int millis) {
    tick += millis;
  }
  /**
   * Moves currentStage forward past rows with cost 0 or no name, adding the cost of each row it
   * visits. Example: from row 6, with row 7 unnamed and row 8 named, it lands on 8 with
   * stageProgress 315 + 400 = 715. Running off the end sets -1 and 0. Once at -1 it only resets
   * stageCarry.
   */
  private void advanceToNextStage() {
    stageCarry = 0;
    if (currentStage != -1) {
      int sum = 0;
      do {
        currentStage++;
        if (currentStage < stageTable.length) {
          sum += stageTable[currentStage][1];
        }
      }
      while (currentStage < stageTable.length &&
             (stageTable[currentStage][1] == 0 ||
              !isStageUnlocked(currentStage)));
      if (currentStage < stageTable.length) {
        stageProgress = sum;
      }
      else {
        currentStage = -1;
        stageProgress = 0;
      }
    }
  }
  /**
   * Also clears pendingStages, so a new snapshot starts with no finished stages.
   */
  public final void saveSlots() {
    clearPending();
    if (savedSlots == null) {
      savedSlots = new int[5];
    }
    for (int i = 0; i < 5; i++) {
      savedSlots[i] = slots[i];
    }
  }
  /**
   * saveSlots must have run first, because savedSlots is null until then.
   */
  public final boolean slotsChanged() {
    for (int i = 0; i < 5; i++) {
      if (savedSlots[i] != slots[i]) {
        return true;
      }
    }
    return false;
  }
  /**
   * Out-of-range indices and entries equal to 0 both count as unset.
   */
  public final boolean isCodeSet(final int index) {
    if (index < 0 || index >= codes.length || codes[index] == 0) {
      return false;
    }
    return true;
  }
  /**
   * Only index 5 and above can be set here; 0..4 belong to computeCodes.
   */
  public final void setCode(final int index, final int value) {
    if (index >= 5 && index < codes.length) {
      codes[index] = value;
    }
  }
  public final int getCode(final int index) {
    if (index < 0 || index >= codes.length) {
      return 0;
    }
    return codes[index];
  }
  public final String getNote() {
    if (note == null) {
      return "";
    }
    return note;
  }
  /**
   * The stage index is stored without checking that it fits the table or the slot.
   */
  public final void setSlot(final int slot, final int stage) {
    if (slot >= 0 && slot < 5) {
      slots[slot] = stage;
    }
  }
  /**
   * The cache is static, so the first caller's generation and variant decide the value for every
   * instance; a reference height of 0 is looked up again on each call.
   */
  public final int getHeight() {
    if (cachedHeight == 0) {
      final int i = slotOffsets[2][generation][variant];
      cachedHeight = sprites[i].getRefY();
    }
    return cachedHeight;
  }
  public final int getSlot(final int slot) {
    return slots[slot];
  }
  public final int getSlotCost(final int slot) {
    final int column = (generation == 0) ? 5 : 9;
    return stageTable[slots[slot]][column];
  }
  public final String getStageName(final int stage) {
    final int column = (generation == 0) ? 2 : 6;
    return Screen.getText(stageTable[stage][column]);
  }
  public static String getSlotName(final int slot) {
    return Screen.getText(stringKeys[slot]);
  }
  /**
   * Walks back from currentStage, or from the table length when finished, skipping unnamed rows
   * and taking one name per pending stage, newest first. Example: currentStage 9, pendingStages 2,
   * rows 8 and 7 named gives {name(8), name(7)}.
   */
  public final String[] collectPendingNames() {
    final String[] names = new String[pendingStages];
    int pending = pendingStages;
    int i = 0;
    int stage = (currentStage != -1) ? currentStage : stageTable.length;
    while (pending > 0) {
      if (!isStageUnlocked(stage - 1) && stage > 0) {
        stage--;
      }
      else {
        names[i] = getStageName(stage - 1);
        i++;
        pending--;
        stage--;
      }
    }
    return names;
  }
  public final boolean hasPending() {
    if (pendingStages > 0) {
      return true;
    }
    return false;
  }
  public final void clearPending() {
    pendingStages = 0;
  }
  public final int totalScore() {
    return score + bonus + lastScore;
  }
  // Points count double toward stages below the player's level.
  public final void addScore(final int amount) {
    // Loops until every point is spent. A stage at the player's level takes points one for one, a
    // lower stage counts each point twice, and a higher stage or no stage sends points straight to
    // score. Points left after a stage finishes carry on to the next. Example: a lower stage with
    // 315 to go and 200 points: 400 >= 315, so 157 go to score, the stage finishes, and the
    // remaining 43 continue.
    int n = amount;
    while (n > 0) {
      if (currentStage != -1 && stageProgress > 0 &&
          stageTable[currentStage][0] <= game.playerLevel) {
        if (stageTable[currentStage][0] == game.playerLevel) {
          if (n >= stageProgress) {
            score += stageProgress;
            n -= stageProgress;
            pendingStages++;
            advanceToNextStage();
          }
          else {
            stageProgress -= n;
            score += n;
            n = 0;
          }
        }
        else if (stageTable[currentStage][0] < game.playerLevel) {
          if (n << 1 >= stageProgress) {
            // Halving rounds down, so an odd cost such as 315 finishes for 157 points.
            score += stageProgress >> 1;
            n -= stageProgress >> 1;
            pendingStages++;
            advanceToNextStage();
          }
          else {
            stageProgress -= n << 1;
            score += n;
            n = 0;
          }
        }
        else {
          score += n;
          n = 0;
        }
      }
      else {
        score += n;
        n = 0;
      }
    }
  }
  public final boolean isHidden() {
    if (!visible) {
      return true;
    }
    return false;
  }
  public final void setHidden(final boolean hidden) {
    visible = !hidden;
  }
  /**
   * Returns stageCarry if it is positive. Otherwise it returns the current row's cost if that row
   * is named, plus the costs of the unnamed rows directly before it. A finished object returns 0.
   */
  public final int getPendingWeight() {
    if (currentStage != -1) {
      if (stageCarry > 0) {
        return stageCarry;
      }
      int sum = 0;
      int back = 1;
      if (isStageUnlocked(currentStage)) {
        sum += stageTable[currentStage][1];
      }
      while (!isStageUnlocked(currentStage - back)) {
        sum += stageTable[currentStage - back][1];
        back++;
      }
      return sum;
    }
    return 0;
  }
  /**
   * Slots are stored under five short keys from slot 4 down to slot 0, and codes from index 5 on
   * as one digit string.
   */
  public final void writeToMap(
      final Hashtable hashtable, final boolean withNote) {
    hashtable.put("gen", new Integer(generation));
    hashtable.put("cig", new Integer(currentStage));
    hashtable.put("sfg", new Integer(stageProgress));
    hashtable.put("sc", new Integer(variant));
    if (withNote) {
      hashtable.put("gr", note);
    }
    hashtable.put("ta", codesToString());
    hashtable.put("ss", new Integer(slots[4]));
    hashtable.put("ps", new Integer(slots[3]));
    hashtable.put("st", new Integer(slots[2]));
    hashtable.put("hr", new Integer(slots[1]));
    hashtable.put("ht", new Integer(slots[0]));
  }
  /**
   * Adds one table per tag with a positive count; "used" is always 1.
   */
  public final void collectTags(final Vector vector) {
    final Enumeration enumeration = counts.keys();
    while (enumeration.hasMoreElements()) {
      final Integer integer = (Integer)enumeration.nextElement();
      final Integer integer2;
      if ((integer2 = (Integer)counts.get(integer)).intValue() > 0) {
        final Hashtable<String, Integer> hashtable = new Hashtable<String, Integer>();
        hashtable.put("tag", integer);
        hashtable.put("used", new Integer(1));
        hashtable.put("count", integer2);
        vector.addElement(hashtable);
      }
    }
  }
  /**
   * Joins the entries from index 5 on, so single-digit values round-trip through parseCodes.
   * Example: codes[5..7] = 1, 0, 2 gives "102".
   */
  private String codesToString() {
    String result = "";
    for (int i = 5; i < codes.length; i++) {
      result = result + codes[i];
    }
    return result;
  }
  /**
   * Each character becomes one entry from index 5 on, so "102" gives an 8-entry array with entries
   * 0..4 set to 0. A non-digit makes Integer.parseInt throw, and empty text gives 25 zeros.
   */
  private void parseCodes(final String text) {
    if (text.length() > 0) {
      codes = new int[5 + text.length()];
      int i = 5;
      int pos = 0;
      while (i < codes.length) {
        codes[i] = Integer.parseInt("" + text.charAt(pos));
        i++;
        pos++;
      }
    }
    else {
      codes = new int[25];
      for (int i = 0; i < codes.length; i++) {
        codes[i] = 0;
      }
    }
  }
  /**
   * The "cig", "sfg", "sc" and "scr" entries are unboxed without null checks, and "ta" is passed
   * to parseCodes, so all five must be present. Bad generation, stage or slot values clear valid
   * instead of throwing. Slot entries apply only with applySlots, and only when the row's slot
   * code matches the key's slot and its sprite id lies between 1 and 271.
   */
  public final void readFromMap(final Hashtable hashtable,
                                final Vector vector, final boolean applySlots) {
    generation = ((hashtable.get("gen") != null) ?
                    ((Integer)hashtable.get("gen")).intValue() :
                    -1);
    if (generation != 0x0 && generation != 0x1) {
      valid = false;
    }
    final int loadedStage = (Integer)hashtable.get("cig");
    if (loadedStage >= -1 && loadedStage < stageTable.length) {
      currentStage = loadedStage;
    }
    else {
      valid = false;
    }
    stageProgress = (Integer)hashtable.get("sfg");
    variant = (Integer)hashtable.get("sc");
    final int intValue = (Integer)hashtable.get("scr");
    // If the stored score grew by at least the bonus, the bonus is taken as already counted and
    // dropped. Otherwise it is moved into score.
    if (DCDots.carryBonusOnLoad) {
      final int diff = intValue - lastScore;
      if (diff >= bonus) {
        bonus = 0;
      }
      else {
        score += bonus;
        bonus = 0;
      }
    }
    lastScore = intValue;
    if (applySlots) {
      // Generation 1 reads columns 8 and 7; any other value, including an invalid one, falls back
      // to 4 and 3.
      final int column = (generation == 1) ? 8 : 4;
      final int spriteColumn = (generation == 1) ? 7 : 3;
      int slot;
      if ((slot = ((hashtable.get("ss") != null) ?
                     ((Integer)hashtable.get("ss")).intValue() :
                     -1)) > -1) {
        // Example, generation 0: "ps" = 7 is accepted, because row 7 has slot code 3 and sprite
        // 79.
        if (slot < stageTable.length &&
            stageTable[slot][column] == 4 &&
            stageTable[slot][spriteColumn] > 0 &&
            stageTable[slot][spriteColumn] < 272) {
          setSlot(4, slot);
        }
        else {
          valid = false;
        }
      }
      if ((slot = ((hashtable.get("ps") != null) ?
                     ((Integer)hashtable.get("ps")).intValue() :
                     -1)) > -1) {
        if (slot < stageTable.length &&
            stageTable[slot][column] == 3 &&
            stageTable[slot][spriteColumn] > 0 &&
            stageTable[slot][spriteColumn] < 272) {
          setSlot(3, slot);
        }
        else {
          valid = false;
        }
      }
      if ((slot = ((hashtable.get("st") != null) ?
                     ((Integer)hashtable.get("st")).intValue() :
                     -1)) > -1) {
        if (slot < stageTable.length &&
            stageTable[slot][column] == 2 &&
            stageTable[slot][spriteColumn] > 0 &&
            stageTable[slot][spriteColumn] < 272) {
          setSlot(2, slot);
        }
        else {
          valid = false;
        }
      }
      if ((slot = ((hashtable.get("hr") != null) ?
                     ((Integer)hashtable.get("hr")).intValue() :
                     -1)) > -1) {
        if (slot < stageTable.length &&
            stageTable[slot][column] == 1 &&
            stageTable[slot][spriteColumn] > 0 &&
            stageTable[slot][spriteColumn] < 272) {
          setSlot(1, slot);
        }
        else {
          valid = false;
        }
      }
      if ((slot = ((hashtable.get("ht") != null) ?
                     ((Integer)hashtable.get("ht")).intValue() :
                     -1)) > -1) {
        if (slot < stageTable.length &&
            stageTable[slot][column] == 0 &&
            stageTable[slot][spriteColumn] > 0 &&
            stageTable[slot][spriteColumn] < 272) {
          setSlot(0, slot);
        }
        else {
          valid = false;
        }
      }
    }
    if (hashtable.get("gr") != null) {
      note = (String)hashtable.get("gr");
    }
    parseCodes((String)hashtable.get("ta"));
    // Each non-empty entry's tag and count overwrite the matching entry in counts; null and empty
    // entries are skipped.
    if (vector != null) {
      for (int i = 0; i < vector.size(); i++) {
        Hashtable entry;
        if ((entry = (Hashtable)vector.elementAt(i)) != null && !entry.isEmpty())
        {
          final Integer integer = (Integer)entry.get("tag");
          final Integer integer2 = (Integer)entry.get("count");
          counts.put(integer, integer2);
        }
      }
    }
    // A loaded stage with no name is moved past, and stageCarry is rebuilt from the loaded
    // stageProgress.
    if (currentStage != -1) {
      if (!isStageUnlocked(currentStage)) {
        advanceToNextStage();
      }
      stageCarry = computeCarry();
    }
  }
  public final String getOwnerName() {
    if (game != null) {
      return game.ownerName;
    }
    return null;
  }
  /**
   * Returns -1 both when finished and when the stage needs a higher player level than game has.
   */
  public final int getActiveStage() {
    if (currentStage == -1) {
      return -1;
    }
    if (stageTable[currentStage][0] > game.playerLevel) {
      return -1;
    }
    return currentStage;
  }
  public final int getStageCode(final int n) {
    final int column = (generation == 0) ? 4 : 8;
    return stageTable[n][column];
  }
  /**
   * Puts the occurrence-th (0-based) row carrying this slot code into that slot. Example:
   * generation 0, code 3, occurrence 1 picks row 7, after row 3. Table codes run from 0 to 4, so a
   * match always indexes a real slot; too large an occurrence changes nothing.
   */
  public final void setSlotFromCode(final int code, final int occurrence) {
    int seen = 0;
    final int column = (generation == 0) ? 4 : 8;
    for (int stage = 0; stage < stageTable.length; stage++) {
      final int value;
      if ((value = stageTable[stage][column]) == code &&
          seen == occurrence) {
        slots[code] = stage;
        break;
      }
      if (value == code) {
        seen++;
      }
    }
  }
  /**
   * When finished, the last row counts as the previous stage.
   */
  public final int getPreviousStage() {
    if (currentStage == -1) {
      return stageTable.length - 1;
    }
    return currentStage - 1;
  }
  // Caches per stage whether it has a non-empty name for this generation.
  private boolean isStageUnlocked(final int stage) {
    if (stage < 0 || stage >= stageTable.length) {
      return false;
    }
    // The cache is static, and the two generations use different name columns (2 and 6), so their
    // flags never collide.
    if (cacheFlags == null) {
      cacheFlags = new byte[stageTable.length][];
    }
    if (cacheFlags[stage] == null) {
      cacheFlags[stage] = new byte[stageTable[stage].length];
    }
    final int column = (generation == 0) ? 2 : 6;
    if (cacheFlags[stage][column] == 0) {
      cacheFlags[stage][column] = 1;
      if (getStageName(stage).length() > 0) {
        cacheFlags[stage][column] = 2;
      }
    }
    if (cacheFlags[stage][column] == 2) {
      return true;
    }
    return false;
  }
  /**
   * A tag not yet present starts from 0, so its first call stores 1.
   */
  public final void incrementCount(final int tag) {
    Integer integer;
    if ((integer = (Integer)counts.get(new Integer(tag))) == null) {
      integer = 0;
    }
    integer++;
    counts.put(new Integer(tag), new Integer(integer));
  }
  /**
   * Must run before pickUnusedCode or allCodesUsed. Afterwards codes[0..4] are 1 or 2, so all five
   * count as set.
   */
  public final void prepareMerge(final Level level) {
    usedCodes = new boolean[25];
    computeCodes(level);
  }
  /**
   * Draws indices 0..24 until one is set and not yet used, then marks it. Checking allCodesUsed
   * first ensures such an index exists.
   */
  public final int pickUnusedCode() {
    if (allCodesUsed()) {
      return -1;
    }
    int code;
    do {
      code = Rng.next() % 25;
    }
    while (!isCodeSet(code) || usedCodes[code]);
    usedCodes[code] = true;
    return code;
  }
  /**
   * Each step is worth 25 points, so n = 3 adds 75 through addScore.
   */
  public final void advanceSteps(final int n) {
    addScore(n * 25);
    totalSteps += n;
    dirty = true;
  }
  public final boolean allCodesUsed() {
    for (int i = 0; i < usedCodes.length; i++) {
      if (!usedCodes[i] && isCodeSet(i)) {
        return false;
      }
    }
    return true;
  }
  /**
   * Returns -1 if no entry from the start index on is 0. Otherwise it draws indices, 0..24 when
   * slots are included and 5..24 when not, until it finds an unset one.
   */
  public final int findFreeCode(final boolean includeSlots) {
    boolean anyZero = false;
    int start;
    for (int k = start = (includeSlots ? 0 : 5); k < codes.length; k++) {
      if (codes[k] == 0) {
        anyZero = true;
      }
    }
    if (!anyZero) {
      return -1;
    }
    int code;
    do {
      if (includeSlots) {
        code = Rng.next() % 25;
      }
      else {
        code = Rng.next() % 20 + 5;
      }
    }
    while (isCodeSet(code));
    return code;
  }
  /**
   * codes[0] is 1 only when this object has counts, lacks some known tag and wins a coin flip, and
   * is forced to 1 once every tag is present. codes[2] and codes[4] are 1 when this object beats
   * level on total score and on total count; codes[1] and codes[3] are coin flips.
   */
  private void computeCodes(final Level level) {
    codes[0] =
      (totalCount() > 0 && counts.size() < DCDots.tagNames.size() &&
       (Rng.next() & 0x1) == 1) ?
        1 : 2;
    if (DCDots.tagNames.size() == counts.size()) {
      codes[0] = 1;
    }
    codes[1] = ((Rng.next() & 0x1) == 1) ? 1 : 2;
    codes[2] = (totalScore() > level.totalScore()) ? 1 : 2;
    codes[3] = ((Rng.next() & 0x1) == 1) ? 1 : 2;
    codes[4] = (totalCount() > level.totalCount()) ? 1 : 2;
  }
  public final int totalCount() {
    if (counts == null) {
      return 0;
    }
    int sum = 0;
    final Enumeration enumeration = counts.keys();
    while (enumeration.hasMoreElements()) {
      final Integer integer = (Integer)enumeration.nextElement();
      sum += (Integer)counts.get(integer);
    }
    return sum;
  }
  public final int getCount(final int tag) {
    if (counts == null) {
      return 0;
    }
    Integer integer;
    if ((integer = (Integer)counts.get(new Integer(tag))) == null) {
      return 0;
    }
    return integer;
  }
  /**
   * Looks at rows carrying this slot code and returns the first one, at or after the roll-th
   * match, that is named and not already in the slot. Example, generation 0, slot 3: the matches
   * run 3, 7, 12..., so roll 2 tests row 12 first. Failing that, it falls back to the first such
   * row found, or to row 0.
   */
  public final String getAlternateName(final int slot) {
    final int roll = Rng.next() % 5;
    final int column = (generation == 0) ? 4 : 8;
    int firstFound = 0;
    int matchIndex = 0;
    for (int idx = 0; idx < stageTable.length; idx++) {
      if (stageTable[idx][column] != slot) {
        continue;
      }
      if (firstFound == 0 && idx != getSlot(slot) && isStageUnlocked(idx))
        {
        firstFound = idx;
      }
      if (matchIndex == roll) {
        if (idx != getSlot(slot) && isStageUnlocked(idx)) {
          return getStageName(idx);
        }
      }
      else {
        matchIndex++;
      }
    }
    return getStageName(firstFound);
  }
  public final String getSlotStageName(final int slot) {
    return getStageName(getSlot(slot));
  }
  /**
   * Returns the first name of a random counted tag, or of a random tag with no positive count. For
   * the second case, each counted tag met raises both i and i2, so it is skipped. Example: i = 1
   * with keys A (counted), B and C gives C.
   */
  public final String pickRandomName(final boolean fromCounts) {
    if (fromCounts) {
      final int i = Rng.next() % counts.size();
      final Enumeration enumeration = counts.keys();
      for (int i2 = 0; enumeration.hasMoreElements() &&
                       i2 <= i; i2++) {
        final Integer integer = (Integer)enumeration.nextElement();
        if (i2 == i) {
          return (String)(((Vector)DCDots.tagNames.get(integer)).
                            elementAt(0));
        }
      }
    }
    else {
      if (DCDots.tagNames.size() == counts.size()) {
        return "";
      }
      int i = Rng.next() % (DCDots.tagNames.size() - counts.size());
      final Enumeration enumeration = DCDots.tagNames.keys();
      int i2 = 0;
      while (enumeration.hasMoreElements() &&
             i2 <= i) {
        final Integer integer = (Integer)enumeration.nextElement();
        if (getCount(integer) > 0) {
          i++;
          i2++;
        }
        else {
          if (i2 == i) {
            return (String)(((Vector)DCDots.tagNames.get(integer)).
                              elementAt(0));
          }
          i2++;
        }
      }
    }
    return "";
  }
  /**
   * Only unset codes are copied from level, so this object's own codes win.
   */
  public final void mergeFrom(final Level level) {
    if (level != null) {
      for (int i = 0; i < codes.length; i++) {
        if (codes[i] == 0) {
          codes[i] = level.getCode(i);
        }
      }
      if (DCDots.copyNoteOnMerge) {
        note = level.note;
      }
      mergeStages(level);
    }
  }
  /**
   * Drops the bonus if level's lastScore is ahead of ours by at least the bonus, and otherwise
   * moves it into score. Example: bonus 50, lastScore 100, level.lastScore 180 gives a gap of 80,
   * so the bonus is dropped. lastScore then takes level's total score.
   */
  public final void mergeScore(final Level level) {
    final int totalScore = level.totalScore();
    int diff;
    if ((diff = level.lastScore - lastScore) >= bonus) {
      bonus = 0;
    }
    else {
      score += bonus;
      bonus = 0;
    }
    lastScore = totalScore;
  }
  /**
   * The further stage wins, and a finished level finishes this one too. For each known tag, the
   * larger count is kept, and tags new to this object are added only with a positive count.
   */
  public final void mergeStages(final Level level) {
    if (currentStage != -1 && level.currentStage != -1 &&
        currentStage < level.currentStage) {
      currentStage = level.currentStage;
      stageProgress = level.stageProgress;
      stageCarry = computeCarry();
    }
    else if (currentStage != -1 && level.currentStage == -1) {
      currentStage = -1;
      stageProgress = 0;
      stageCarry = 0;
    }
    final Enumeration enumeration = DCDots.tagNames.keys();
    while (enumeration.hasMoreElements()) {
      final Integer integer = (Integer)enumeration.nextElement();
      final Integer value = new Integer(level.getCount((int)integer));
      if (counts.containsKey(integer)) {
        if (getCount((int)integer) < level.getCount((int)integer)) {
          counts.remove(integer);
          counts.put(integer, value);
        }
      }
      else if (level.getCount((int)integer) > 0 &&
               value > 0) {
        counts.put(integer, value);
      }
    }
  }
  public static int getStageCount() {
    return stageTable.length;
  }
  // One bit per stage, packed into 32-bit words.
  public static boolean isBitSet(final int index) {
    // Example: index 37 reads word 37 >> 5 = 1, bit 37 & 31 = 5.
    if ((bitmask[index >> 5] & (0x1 << (index & 0x1F))) !=
        0x0) {
      return true;
    }
    return false;
  }
  public static void setBit(final int index, final boolean set) {
    if (set) {
      final int[] bitmask = Level.bitmask;
      final int n = index >> 5;
      bitmask[n] |= (0x1 << (index & 0x1F));
    }
    else {
      final int[] bitmask2 = Level.bitmask;
      final int n2 = index >> 5;
      bitmask2[n2] &= ~(0x1 << (index & 0x1F));
    }
  }
  public static void clearBits() {
    for (int i = 0; i < bitmask.length; i++) {
      bitmask[i] = 0;
    }
  }
  /**
   * Marks the pendingStages rows just below currentStage, or below the table end, skipping unnamed
   * ones. Example: currentStage 9 and 2 pending set bits 7 and 8.
   */
  public final void markPendingUsed() {
    int pending = pendingStages;
    int n;
    if (currentStage != -1) {
      n = currentStage;
    }
    else {
      n = stageTable.length;
    }
    final int stage = n;
    while (pending > 0) {
      if (isStageUnlocked(stage - pending)) {
        setBit(stage - pending, true);
      }
      pending--;
    }
  }
  public final int getDisplayScore() {
    return score + bonus;
  }
  /**
   * When stageProgress exceeds the current row's cost, adds row costs walking back from
   * currentStage until the sum reaches stageProgress or row 0 is hit. Example: row 8 (400) with
   * stageProgress 715 adds 400, then row 7's 315, and returns 715.
   */
  private int computeCarry() {
    int sum = 0;
    if (this.currentStage != -1) {
      int stage = this.currentStage;
      if (stageProgress > stageTable[this.currentStage][1]) {
        while (stageProgress > sum && stage > 0) {
          sum += stageTable[stage][1];
          stage--;
        }
      }
    }
    return sum;
  }
}
