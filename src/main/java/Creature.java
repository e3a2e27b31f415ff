/*
 * Models one creature whose look and progress come from a static table of steps. Each row gives a
 * level, a frame cost, and, for each of two types, a name text, a sprite, a slot and a value. The
 * five slots hold row indexes that draw turns into a stack of sprite layers. addFrames spends
 * frames against currentIndex and calls advance to reach the next costed, named row, counting
 * finished rows in pendingCount until clearPending. State moves between instances through a binary
 * stream (save/load), a keyed Hashtable (toMap/restore) and the merge methods. A 25-entry answers
 * array and the per-tag counts feed the question methods.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Creature
{
    /**
     * Indexed [layer][type][variant], so type and variant must each be 0 or 1. Each id is followed by
     * its mirrored sprite at id + 1.
     */
    private static final int[][][] layerSprites = {
        {
            {
                63, 65
            }, {
                135, 137
            }
        }, {
            {
                59, 61
            }, {
                131, 133
            }
        }, {
            {
                55, 57
            }, {
                127, 129
            }
        }
    };
    /**
     * Text ids for the five slot names, indexed by slot 0-4 in nameOf.
     */
    private static final int[] slotNameIds = {
        279, 280, 277, 278, 281
    };
    /**
     * One row per step. Column 0 is the level needed and 1 the frame cost. For type 0, columns 2-5
     * give the name text id, sprite id, slot 0-4 and value; for type 1, columns 6-9 give the same
     * four. Levels never decrease down the table, and a sprite of -1 makes draw use a per-slot
     * default.
     */
    private static final int[][] stageTable = {
        {
            1, 0, 311, 0, 0, 1, 311, 0, 0, 2
        }, {
            1, 0, 295, 69, 1, 3, 325, 143, 1, 3
        }, {
            1, 0, 282, 91, 2, 3, 312, 163, 2, 1
        }, {
            1, 0, 289, 79, 3, 1, 319, 151, 3, 3
        }, {
            1, 0, 300, 105, 4, 3, 330, 177, 4, 1
        }, {
            1, 0, 304, 113, 0, 1, 304, 185, 0, 1
        }, {
            1, 315, 284, 95, 2, 1, 314, 167, 2, 1
        }, {
            1, 315, 288, 77, 3, 2, 318, 149, 3, 1
        }, {
            1, 400, 298, 75, 1, 1, 328, 147, 1, 3
        }, {
            1, 400, 299, 103, 4, 2, 329, 175, 4, 1
        }, {
            1, 400, 307, 119, 0, 1, 307, 191, 0, 1
        }, {
            1, 400, -2, -1, 2, 3, -2, -1, 2, 3
        }, {
            1, 400, -2, -1, 3, 1, -2, -1, 3, 1
        }, {
            2, 530, 296, 71, 1, 2, 326, 141, 1, 2
        }, {
            2, 530, 301, 107, 4, 1, 331, 179, 4, 3
        }, {
            2, 673, -2, 85, 3, 2, -2, 157, 3, 3
        }, {
            2, 673, 308, 121, 0, 2, 308, 193, 0, 2
        }, {
            2, 673, 285, 97, 2, 3, 315, 169, 2, 2
        }, {
            2, 673, -2, -1, 0, 2, -2, -1, 0, 2
        }, {
            2, 673, -2, -1, 3, 3, -2, -1, 3, 2
        }, {
            3, 660, 305, 115, 0, 3, 305, 187, 0, 3
        }, {
            3, 660, 297, 73, 1, 1, 327, 139, 1, 1
        }, {
            3, 842, 287, 101, 2, 2, 317, 173, 2, 1
        }, {
            3, 842, 292, 87, 3, 2, 322, 159, 3, 2
        }, {
            3, 842, 310, 125, 0, 3, 310, 197, 0, 3
        }, {
            3, 842, -2, -1, 2, 2, -2, -1, 2, 2
        }, {
            3, 842, -2, -1, 4, 3, -2, -1, 4, 3
        }, {
            4, 1320, 294, 67, 1, 2, 324, 145, 1, 2
        }, {
            4, 1320, 306, 117, 0, 2, 306, 189, 0, 2
        }, {
            4, 1685, 286, 99, 2, 2, 316, 171, 2, 3
        }, {
            4, 1685, 302, 109, 4, 2, 332, 181, 4, 2
        }, {
            4, 1685, 290, 81, 3, 1, 320, 153, 3, 1
        }, {
            4, 1685, -2, -1, 1, 3, -2, -1, 1, 1
        }, {
            4, 1685, -2, -1, 0, 2, -2, -1, 0, 2
        }, {
            5, 2640, 283, 93, 2, 1, 313, 165, 2, 3
        }, {
            5, 2640, 303, 111, 4, 1, 333, 183, 4, 2
        }, {
            5, 3370, 291, 83, 3, 3, 321, 155, 3, 3
        }, {
            5, 3370, 309, 123, 0, 1, 309, 195, 0, 1
        }, {
            5, 3370, 293, 89, 3, 3, 323, 161, 3, 2
        }, {
            5, 3370, -2, -1, 2, 1, -2, -1, 2, 2
        }, {
            5, 3370, -2, -1, 0, 3, -2, -1, 0, 3
        }
    };
    /**
     * One int per 32 rows, so the 41 rows need 2 words.
     */
    private static final int flagWords = (stageTable.length >> 5) + 1;
    private static int[] flagBits = new int[flagWords];
    /**
     * Static byte cache for hasName, shared by all creatures; only the name columns 2 and 6 of
     * each row are used.
     */
    private static byte[][] validCache;
    /**
     * Indexed by sprite id; must be set before draw or getHeight, and draw skips ids whose entry
     * is null.
     */
    public Sprite[] sprites;
    /**
     * Row index into stageTable for each of the five slots.
     */
    private int[] slots;
    private int[] savedSlots;
    /**
     * Row of the step being earned, or -1 once the table is used up; it starts at 0, which the
     * constructor's advance steps past.
     */
    private int currentIndex;
    /**
     * Frames still needed to finish the current step; advance loads it with the step's full cost.
     */
    public int stageFrames;
    /**
     * Total from computeFrames after a restore or merge; 0 makes framesToNext compute its own sum.
     */
    public int nextFrames;
    /**
     * Steps finished since the last clearPending; read by getPreviousNames and fillPending.
     */
    private int pendingCount;
    /**
     * Cleared by restore when saved data is out of range; draw then paints nothing.
     */
    private boolean enabled = true;
    public static final int[] questionTextIds = {
        578, 579, 580, 581, 582, 538, 540, 542, 544, 546, 548, 550, 552, 554, 556,
        558, 560, 562, 564, 566, 568, 570, 572, 574, 576
    };
    // entries 0-4 are rolled answers, entries from 5 on are persisted answers
    private int[] answers;
    /**
     * Supplies level to addFrames and visibleIndex and ownerName to getStageName; addFrames needs
     * it once it spends frames on a step.
     */
    public Stage stage;
    private static int cachedHeight;
    public String name;
    public int type;
    public String label;
    public int seat;
    public int score;
    public int experience;
    /**
     * Points kept apart from experience; getPoints and getPlayTotal include it, and restore and
     * absorb either drop it or fold it into experience.
     */
    public int reserve;
    /**
     * hasProfile is true exactly when this is false.
     */
    private boolean manual;
    /**
     * Advanced by addTicks; draw divides it by blinkPeriod and changePeriod to time the idle
     * motion.
     */
    private long tick;
    private int blinkPeriod;
    private int changePeriod;
    private int wobble;
    private int offsetX;
    private int offsetY;
    public int variant;
    private short drawX;
    private short drawY;
    /**
     * Tag id to count, both Integer; load and restore fill it, and increment and mergeCounts raise
     * it.
     */
    private Hashtable counts;
    public int lastDay;
    /**
     * Which answer indexes pickQuestion has already returned; allocated only by prepareQuestions.
     */
    private boolean[] picked;
    /**
     * Sum of the n values passed to addScore, which also sets dirty.
     */
    public int totalSteps;
    public boolean dirty;

    public Creature(String creatureName, int creatureType, boolean manualControl)
    {
        name = creatureName;
        type = creatureType;
        slots = new int[5];
        manual = manualControl;
        blinkPeriod = MathUtil.random() % 1500 + 1500;
        changePeriod = MathUtil.random() % 2000 + 200;
        // wobble starts at 0 or 2; draw later rerolls it to 0-3.
        wobble = MathUtil.random() & 2;
        // Each offset is 0 or 1.
        offsetX = MathUtil.random() & 1;
        offsetY = MathUtil.random() & 1;
        variant = 0;
        int col = creatureType != 0 ? 8 : 4;
        for(int k = 0; k < slots.length; k++)
            slots[k] = -1;

        // each slot starts with the first table entry belonging to it
        for(int l = 0; l < stageTable.length; l++)
        {
            // For either type, rows 0-4 list slots 0-4 in order, so slots start as {0, 1, 2, 3,
            // 4}.
            int slot = stageTable[l][col];
            if(slots[slot] == -1)
                slots[slot] = l;
        }

        // currentIndex is still 0 here, so advance moves past row 0. It must follow the type
        // assignment, since hasName reads type.
        advance();
        counts = new Hashtable();
        answers = new int[25];
        label = Device.getText(483);
    }

    public Creature()
    {
        this(null, 0, true);
    }

    /**
     * Field order must match load exactly. Rolled answers 0-4 are not written, but the full length
     * is, so load reallocates at the same size. Write errors are silently dropped.
     */
    public final void save(DataOutputStream dataoutputstream)
    {
        try
        {
            dataoutputstream.writeInt(type);
            dataoutputstream.writeInt(score);
            dataoutputstream.writeInt(experience);
            dataoutputstream.writeInt(reserve);
            dataoutputstream.writeUTF(label);
            dataoutputstream.writeBoolean(manual);
            dataoutputstream.writeInt(currentIndex);
            dataoutputstream.writeInt(stageFrames);
            dataoutputstream.writeInt(nextFrames);
            // The full length is written even though only the entries from 5 on follow.
            dataoutputstream.writeInt(answers.length);
            for(int i = 5; i < answers.length; i++)
                dataoutputstream.writeInt(answers[i]);

            dataoutputstream.writeUTF(name);
            dataoutputstream.writeInt(variant);
            for(int j = 0; j < 5; j++)
                dataoutputstream.writeInt(slots[j]);

            // A null counts writes a zero size, which load reads back as an empty table.
            if(counts != null)
            {
                dataoutputstream.writeInt(counts.size());
                for(Enumeration enumeration = counts.keys(); enumeration.hasMoreElements();)
                {
                    Integer key = (Integer)enumeration.nextElement();
                    Integer value = (Integer)counts.get(key);
                    dataoutputstream.writeInt(key.intValue());
                    dataoutputstream.writeInt(value.intValue());
                }

            } else
            {
                dataoutputstream.writeInt(0);
            }
        }
        catch(IOException ioexception) { }
    }

    public final void load(DataInputStream datainputstream)
    {
        try
        {
            type = datainputstream.readInt();
            score = datainputstream.readInt();
            experience = datainputstream.readInt();
            reserve = datainputstream.readInt();
            label = datainputstream.readUTF();
            manual = datainputstream.readBoolean();
            currentIndex = datainputstream.readInt();
            stageFrames = datainputstream.readInt();
            nextFrames = datainputstream.readInt();
            int answerCount = datainputstream.readInt();
            // A negative count ends the read through the catch; fields already read keep their new
            // values.
            if(answerCount < 0)
                throw new IOException();
            // With a count of 5 or less no entries follow, matching what save writes for such a
            // length.
            answers = new int[answerCount];
            for(int i = 5; i < answers.length; i++)
                answers[i] = datainputstream.readInt();

            name = datainputstream.readUTF();
            variant = datainputstream.readInt();
            for(int j = 0; j < 5; j++)
            {
                int stageIdx = datainputstream.readInt();
                // An out-of-range row is dropped and the slot keeps its current row; the row is
                // not checked against the slot column.
                if(stageIdx >= 0 && stageIdx < stageTable.length)
                    slots[j] = stageIdx;
            }

            int size = datainputstream.readInt();
            counts = new Hashtable();
            for(int idx = 0; idx < size; idx++)
            {
                int key = datainputstream.readInt();
                int value = datainputstream.readInt();
                counts.put(new Integer(key), new Integer(value));
            }

        }
        catch(IOException ioexception) { }
    }

    /**
     * Loads each sprite together with its mirrored neighbour at id + 1, which draw uses for
     * members facing left.
     */
    public static void requestSprites(MenuScreen collector)
    {
        for(int groupIdx = 0; groupIdx < layerSprites.length; groupIdx++)
        {
            for(int genIdx = 0; genIdx < layerSprites[groupIdx].length; genIdx++)
            {
                // Both variants of each layer and type are requested, so variant can change
                // without another load.
                collector.requestSprite(layerSprites[groupIdx][genIdx][1]);
                collector.requestSprite(layerSprites[groupIdx][genIdx][1] + 1);
                collector.requestSprite(layerSprites[groupIdx][genIdx][0]);
                collector.requestSprite(layerSprites[groupIdx][genIdx][0] + 1);
            }

        }

        for(int rowIdx = 0; rowIdx < stageTable.length; rowIdx++)
        {
            // Row 0 uses 0 and some rows use -1 for no sprite, so those are not requested.
            if(stageTable[rowIdx][3] != 0 && stageTable[rowIdx][3] != -1)
            {
                collector.requestSprite(stageTable[rowIdx][3]);
                collector.requestSprite(stageTable[rowIdx][3] + 1);
            }
            if(stageTable[rowIdx][7] != 0 && stageTable[rowIdx][7] != -1)
            {
                collector.requestSprite(stageTable[rowIdx][7]);
                collector.requestSprite(stageTable[rowIdx][7] + 1);
            }
        }

    }

    public final void draw(Graphics graphics, int x, int y, boolean mirrored, boolean selected, boolean deferDecorations)
    {
        if(!enabled || sprites == null)
            return;
        int clipWidth = Device.getWidth();
        int clipHeight = Device.getHeight();
        int drawX = x + this.drawX;
        int drawY = y + this.drawY;
        // Sprite column 3 or 7 of stageTable, by type.
        int slotBase = type != 0 ? 7 : 3;
        // Layers are painted back to front: 0, 3 and 5 come from layerSprites, and the rest come
        // from the slot rows 4, 3, 2, 1, 0.
        for(int slotIdx = 0; slotIdx < 8; slotIdx++)
        {
            int spriteId;
            switch(slotIdx)
            {
            // Only slotIdx 1 reaches this branch, so slot 4 is the first slot row painted.
            default:
                spriteId = stageTable[slots[4]][slotBase];
                if(spriteId == -1)
                    spriteId = type != 0 ? 179 : 107;
                break;

            case 0:
                spriteId = layerSprites[0][type][variant];
                break;

            case 2:
                spriteId = stageTable[slots[3]][slotBase];
                if(spriteId == -1)
                    spriteId = type != 0 ? 149 : 77;
                break;

            case 3:
                spriteId = layerSprites[1][type][variant];
                break;

            case 4:
                spriteId = stageTable[slots[2]][slotBase];
                if(spriteId == -1)
                    spriteId = type != 0 ? 167 : 95;
                break;

            case 5:
                spriteId = layerSprites[2][type][variant];
                break;

            case 6:
                spriteId = stageTable[slots[1]][slotBase];
                if(spriteId == -1)
                    spriteId = type != 0 ? 141 : 67;
                break;

            case 7:
                spriteId = stageTable[slots[0]][slotBase];
                if(spriteId == -1)
                    spriteId = type != 0 ? 187 : 113;
                break;
            }
            // 0 means no sprite; row 0 holds 0 for both types.
            if(spriteId == 0 || spriteId == -1)
                continue;
            // When slot 0 holds any row other than 0, these four slot-1 sprites are swapped for
            // sprite 69 before the mirror step.
            if(slotIdx == 6 && (spriteId == 71 || spriteId == 75 || spriteId == 67 || spriteId == 73) && slots[0] != 0)
                spriteId = 69;
            // mirrored sprites follow their base sprite
            if(mirrored)
                spriteId++;
            Sprite sprite;
            if((sprite = sprites[spriteId]) == null)
                continue;
            if(slotIdx == 5)
            {
                // Offsets are 0 or 1 and apply during even blink periods, mirrored horizontally
                // for members facing left.
                if((tick / blinkPeriod & 1L) == 0L)
                {
                    // This shift is never undone, so layers 6 and 7 and the marker are drawn
                    // shifted too.
                    drawY += offsetY;
                    if(!mirrored)
                        drawX += offsetX;
                    else
                        drawX -= offsetX;
                }
                // In one of every three change periods the layer shows frame wobble. For example,
                // with changePeriod 1000, a tick of 500 gives 0 and shows wobble, while 2500 gives
                // 2, which rolls a new period and a new wobble of 0-3 on that call and shows frame
                // 0.
                if(tick / changePeriod % 3L == 0L)
                {
                    sprite.setFrame(wobble);
                } else
                {
                    changePeriod = MathUtil.random() % 3000 + 1000;
                    wobble = MathUtil.random() & 3;
                    sprite.setFrame(0);
                }
            }
            // Culls by the sprite's box: its left edge, drawX minus anchorX, must lie strictly
            // between minus the width and the screen width, and likewise vertically.
            if(drawX + -sprite.getAnchorX() < clipWidth && drawY + -sprite.getAnchorY() < clipHeight && drawX + -sprite.getAnchorX() > -sprite.getWidth() && drawY + -sprite.getAnchorY() > -sprite.getHeight())
                sprite.draw(graphics, drawX, drawY);
        }

        // With deferDecorations set, only the body layers are painted.
        if(!deferDecorations)
        {
            Sprite flag = null;
            // The selected marker takes precedence over the profile marker.
            if(selected)
                flag = sprites[213];
            else
            if(hasProfile())
                flag = sprites[214];
            if(flag != null)
            {
                // Sprite 55 is the anchor: the marker sits 2 pixels above its top and half its
                // width in from its reference point, mirrored for members facing left.
                int flagY = drawY - sprites[55].getAnchorY() - 2;
                int flagX;
                if(mirrored)
                    flagX = drawX + sprites[55].getAnchorX() - (sprites[55].getWidth() >> 1);
                else
                    flagX = drawX - sprites[55].getAnchorX() + (sprites[55].getWidth() >> 1);
                if(flagX + -flag.getAnchorX() < clipWidth && flagY + -flag.getAnchorY() < clipHeight && flagX + -flag.getAnchorX() > -flag.getWidth() && flagY + -flag.getAnchorY() > -flag.getHeight())
                    flag.draw(graphics, flagX, flagY);
            }
        }
    }

    public final void addTicks(int amount)
    {
        tick += amount;
    }

    private void advance()
    {
        // Clearing nextFrames makes framesToNext compute from the new row.
        nextFrames = 0;
        // A finished creature stays finished.
        if(currentIndex == -1)
            return;
        int totalFrames = 0;
        // skip entries without cost or without a name
        do
        {
            // The costs of all rows passed are summed, so the new step costs its own frames plus
            // those of the rows skipped. From row 0 for type 0, rows 1-5 cost 0, so if row 6 is
            // named stageFrames becomes 315.
            currentIndex++;
            if(currentIndex < stageTable.length)
                totalFrames += stageTable[currentIndex][1];
        } while(currentIndex < stageTable.length && (stageTable[currentIndex][1] == 0 || !hasName(currentIndex)));
        if(currentIndex < stageTable.length)
            stageFrames = totalFrames;
        else
        {
            // Running off the end marks the table as done.
            currentIndex = -1;
            stageFrames = 0;
        }
    }

    public final void snapshot()
    {
        clearPending();
        if(savedSlots == null)
            savedSlots = new int[5];
        for(int idx = 0; idx < 5; idx++)
            savedSlots[idx] = slots[idx];

    }

    public final boolean hasChanges()
    {
        // Compares against the copy made by snapshot, which must have run first.
        for(int idx = 0; idx < 5; idx++)
            if(savedSlots[idx] != slots[idx])
                return true;

        return false;
    }

    public final boolean isAnswered(int index)
    {
        if(index >= 0 && index < answers.length && answers[index] != 0)
            return true;
        else
            return false;
    }

    public final void setAnswer(int index, int value)
    {
        // Entries 0-4 are written only by rollAnswers.
        if(index >= 5 && index < answers.length)
            answers[index] = value;
    }

    public final int getAnswer(int index)
    {
        if(index >= 0 && index < answers.length)
            return answers[index];
        else
            return 0;
    }

    public final String getLabel()
    {
        if(label == null)
            return "";
        else
            return label;
    }

    public final void setSlot(int slotIdx, int stageIdx)
    {
        if(slotIdx >= 0 && slotIdx < 5)
            slots[slotIdx] = stageIdx;
    }

    /**
     * Static cache: the first caller's type and variant fix the height for every creature afterwards.
     * The sprites must already be loaded.
     */
    public final int getHeight()
    {
        if(cachedHeight == 0)
        {
            int spriteId = layerSprites[2][type][variant];
            cachedHeight = sprites[spriteId].getAnchorY();
        }
        return cachedHeight;
    }

    public final int getSlot(int slotIdx)
    {
        return slots[slotIdx];
    }

    public final int getSlotValue(int slotIdx)
    {
        int valCol = 5;
        if(type != 0)
            valCol = 9;
        // Column 5 or 9 by type; slotIdx must be 0-4.
        return stageTable[slots[slotIdx]][valCol];
    }

    public final String getItemName(int stageIdx)
    {
        int nameCol = 2;
        if(type != 0)
            nameCol = 6;
        return Device.getText(stageTable[stageIdx][nameCol]);
    }

    public static String nameOf(int p)
    {
        // p selects one of the five slot names.
        return Device.getText(slotNameIds[p]);
    }

    public final String[] getPreviousNames()
    {
        // Walks back from the current row, or from past the end once done, taking the names of the
        // pendingCount nearest earlier rows that have one, newest first. With pendingCount 2 and
        // currentIndex 10, rows 9 and 8 are taken when both are named; an unnamed row 9 is passed
        // over in favour of row 7.
        String[] skipped = new String[pendingCount];
        int remaining = pendingCount;
        int written = 0;
        int cursor = currentIndex != -1 ? currentIndex : stageTable.length;
        while(remaining > 0)
        {
            if(hasName(cursor - 1) || cursor <= 0)
            {
                skipped[written] = getItemName(cursor - 1);
                written++;
                remaining--;
            }
            cursor--;
        }
        return skipped;
    }

    public final boolean hasPending()
    {
        if(pendingCount > 0)
            return true;
        else
            return false;
    }

    public final void clearPending()
    {
        pendingCount = 0;
    }

    public final int getPoints()
    {
        return experience + reserve + score;
    }

    public final void addFrames(int frames)
    {
        // Spends frames against the current step until they run out. Frames go straight to
        // experience, with no progress, when the table is done, when stageFrames is not positive,
        // or when the step's level is above stage.level.
        int remaining = frames;
        while(remaining > 0)
            if(currentIndex == -1 || stageFrames <= 0 || stageTable[currentIndex][0] > stage.level)
            {
                experience += remaining;
                return;
            }
            else
            if(stageTable[currentIndex][0] == stage.level)
            {
                // Example at equal level: with stageFrames 315 and 400 frames, 315 finish the
                // step, pendingCount rises, advance loads the next cost, and the other 85 loop
                // again.
                if(remaining >= stageFrames)
                {
                    experience += stageFrames;
                    remaining -= stageFrames;
                    pendingCount++;
                    advance();
                } else
                {
                    stageFrames -= remaining;
                    experience += remaining;
                    remaining = 0;
                }
            } else
            if(stageTable[currentIndex][0] < stage.level)
            {
                // entries below the current level progress at double rate
                if(remaining << 1 >= stageFrames)
                {
                    // Example: with stageFrames 400 and remaining 250, 500 >= 400, so 200 frames
                    // finish the step and 50 remain. With remaining 150, 300 < 400 leaves
                    // stageFrames at 100. Experience grows by the frames spent, not by the doubled
                    // amount.
                    experience += stageFrames >> 1;
                    remaining -= stageFrames >> 1;
                    pendingCount++;
                    advance();
                } else
                {
                    stageFrames -= remaining << 1;
                    experience += remaining;
                    remaining = 0;
                }
            } else
            {
                experience += remaining;
                remaining = 0;
            }

    }

    public final boolean hasProfile()
    {
        if(!manual)
            return true;
        else
            return false;
    }

    public final void reset(boolean auto)
    {
        // auto true makes hasProfile true.
        manual = !auto;
    }

    public final int framesToNext()
    {
        if(currentIndex == -1)
            return 0;
        if(nextFrames > 0)
            return nextFrames;
        // Sums the current row's cost, if it is named, with the costs of the unnamed rows directly
        // before it, stopping at the first named one; this is the step's full cost, not what
        // remains in stageFrames.
        int totalFrames = 0;
        if(hasName(currentIndex))
            totalFrames += stageTable[currentIndex][1];
        int peek;
        for(peek = 1; !hasName(currentIndex - peek); peek++)
            totalFrames += stageTable[currentIndex - peek][1];

        return totalFrames;
    }

    public final void toMap(Hashtable map, boolean includeLabel)
    {
        // restore reads these same keys back and also requires "scr".
        map.put("gen", new Integer(type));
        map.put("cig", new Integer(currentIndex));
        map.put("sfg", new Integer(stageFrames));
        map.put("sc", new Integer(variant));
        if(includeLabel)
            map.put("gr", label);
        // Only the entries from 5 on are packed; see packAnswers.
        map.put("ta", packAnswers());
        map.put("ss", new Integer(slots[4]));
        map.put("ps", new Integer(slots[3]));
        map.put("st", new Integer(slots[2]));
        map.put("hr", new Integer(slots[1]));
        map.put("ht", new Integer(slots[0]));
    }

    public final void collectTags(Vector tags)
    {
        for(Enumeration iter = counts.keys(); iter.hasMoreElements();)
        {
            Integer tagId = (Integer)iter.nextElement();
            Integer tagCount;
            // Zero counts are left out; each kept tag becomes its own table, with used fixed at 1.
            if((tagCount = (Integer)counts.get(tagId)).intValue() > 0)
            {
                Hashtable tagEntry = new Hashtable();
                tagEntry.put("tag", tagId);
                tagEntry.put("used", new Integer(1));
                tagEntry.put("count", tagCount);
                tags.addElement(tagEntry);
            }
        }

    }

    /**
     * One decimal character per entry from index 5 on. unpackAnswers reads one character back per
     * entry, so values must stay within 0-9 for the round trip to hold. For example, entries 1, 0,
     * 2 pack to "102".
     */
    private String packAnswers()
    {
        String packed = "";
        for(int idx = 5; idx < answers.length; idx++)
            packed = new StringBuffer().append(packed).append(answers[idx]).toString();

        return packed;
    }

    /**
     * "102" gives an array of length 8: five zeroed rolled answers, then 1, 0, 2. An empty string
     * gives the default 25 zeros, and a null string throws.
     */
    private void unpackAnswers(String packed)
    {
        if(packed.length() > 0)
        {
            answers = new int[5 + packed.length()];
            int i = 5;
            int j = 0;
            while(i < answers.length)
            {
                answers[i] = Integer.parseInt(new StringBuffer().append("").append(packed.charAt(j)).toString());
                i++;
                j++;
            }
        } else
        {
            answers = new int[25];
        }
    }

    public final void restore(Hashtable saved, Vector tags, boolean restoreSlots)
    {
        // A missing "gen" gives -1; any type other than 0 or 1 disables drawing, though the rest
        // is still read.
        type = saved.get("gen") != null ? ((Integer)saved.get("gen")).intValue() : -1;
        if(type != 0 && type != 1)
            enabled = false;
        // "cig", "sfg", "sc" and "scr" are unboxed with no null check, so they must be present. An
        // out-of-range row becomes -1, the finished state.
        currentIndex = ((Integer)saved.get("cig")).intValue();
        if(currentIndex < -1 || currentIndex >= stageTable.length)
            currentIndex = -1;
        stageFrames = ((Integer)saved.get("sfg")).intValue();
        variant = ((Integer)saved.get("sc")).intValue();
        int newScore = ((Integer)saved.get("scr")).intValue();
        // If the score grew by at least the reserve, the reserve is dropped; otherwise it is moved
        // into experience.
        if(DCDots.syncMode)
        {
            int diff = newScore - score;
            if(diff >= reserve)
                reserve = 0;
            else
            {
                experience += reserve;
                reserve = 0;
            }
        }
        score = newScore;
        if(restoreSlots)
        {
            // A slot row is taken only if it is in the table, belongs to that slot for this type
            // and has a sprite of 1-231. Otherwise the creature is disabled and the slot keeps its
            // row. A missing key or -1 leaves the slot as it is.
            int slotIdx = -1;
            int slotCol = type != 1 ? 4 : 8;
            int spriteCol = type != 1 ? 3 : 7;
            slotIdx = saved.get("ss") != null ? ((Integer)saved.get("ss")).intValue() : -1;
            if(slotIdx > -1)
            {
                if(slotIdx >= stageTable.length || stageTable[slotIdx][slotCol] != 4 || stageTable[slotIdx][spriteCol] <= 0 || stageTable[slotIdx][spriteCol] >= 232)
                    enabled = false;
                else
                    setSlot(4, slotIdx);
            }
            slotIdx = saved.get("ps") != null ? ((Integer)saved.get("ps")).intValue() : -1;
            if(slotIdx > -1)
            {
                if(slotIdx >= stageTable.length || stageTable[slotIdx][slotCol] != 3 || stageTable[slotIdx][spriteCol] <= 0 || stageTable[slotIdx][spriteCol] >= 232)
                    enabled = false;
                else
                    setSlot(3, slotIdx);
            }
            slotIdx = saved.get("st") != null ? ((Integer)saved.get("st")).intValue() : -1;
            if(slotIdx > -1)
            {
                if(slotIdx >= stageTable.length || stageTable[slotIdx][slotCol] != 2 || stageTable[slotIdx][spriteCol] <= 0 || stageTable[slotIdx][spriteCol] >= 232)
                    enabled = false;
                else
                    setSlot(2, slotIdx);
            }
            slotIdx = saved.get("hr") != null ? ((Integer)saved.get("hr")).intValue() : -1;
            if(slotIdx > -1)
            {
                if(slotIdx >= stageTable.length || stageTable[slotIdx][slotCol] != 1 || stageTable[slotIdx][spriteCol] <= 0 || stageTable[slotIdx][spriteCol] >= 232)
                    enabled = false;
                else
                    setSlot(1, slotIdx);
            }
            slotIdx = saved.get("ht") != null ? ((Integer)saved.get("ht")).intValue() : -1;
            if(slotIdx > -1)
            {
                if(slotIdx >= stageTable.length || stageTable[slotIdx][slotCol] != 0 || stageTable[slotIdx][spriteCol] <= 0 || stageTable[slotIdx][spriteCol] >= 232)
                    enabled = false;
                else
                    setSlot(0, slotIdx);
            }
        }
        // A missing "gr" leaves label null, which getLabel maps to an empty string.
        label = (String)saved.get("gr");
        // Entries 0-4 come back as zero, so the rolled answers must be rolled again after a restore.
        unpackAnswers((String)saved.get("ta"));
        // Tag entries add to or overwrite counts without clearing it first; null or empty entries
        // are skipped.
        if(tags != null)
            for(int idx = 0; idx < tags.size(); idx++)
            {
                Hashtable tag;
                if((tag = (Hashtable)tags.elementAt(idx)) == null || tag.isEmpty())
                    continue;
                Integer tagId = (Integer)tag.get("tag");
                Integer tagCount = (Integer)tag.get("count");
                counts.put(tagId, tagCount);
            }

        // An unnamed current row is moved on by advance, which also resets stageFrames to that
        // step's full cost; computeFrames then fills nextFrames for framesToNext.
        if(currentIndex != -1)
        {
            if(!hasName(currentIndex))
                advance();
            nextFrames = computeFrames();
        }
    }

    public final String getStageName()
    {
        if(stage != null)
            return stage.ownerName;
        else
            return null;
    }

    public final int visibleIndex()
    {
        if(currentIndex == -1)
            return -1;
        // A step above the stage's level is reported as -1 even though it is the current row;
        // stage must be set.
        if(stageTable[currentIndex][0] > stage.level)
            return -1;
        else
            return currentIndex;
    }

    public final int getItemCategory(int stageIdx)
    {
        int slotCol = type != 0 ? 8 : 4;
        return stageTable[stageIdx][slotCol];
    }

    public final void assignSlot(int priority, int rank)
    {
        // Takes the rank-th row, counting from 0, whose slot column equals priority. For type 0
        // with priority 2 and rank 1, rows 2 and then 6 match, so slots[2] becomes 6. With too few
        // matches nothing changes.
        int counted = 0;
        int slotCol = type != 0 ? 8 : 4;
        for(int idx = 0; idx < stageTable.length; idx++)
        {
            int p;
            if((p = stageTable[idx][slotCol]) == priority && counted == rank)
            {
                slots[priority] = idx;
                return;
            }
            if(p == priority)
                counted++;
        }

    }

    public final int previousIndex()
    {
        // Once done, the last row counts as the previous one.
        if(currentIndex == -1)
            return stageTable.length - 1;
        else
            return currentIndex - 1;
    }

    private boolean hasName(int stageIdx)
    {
        if(stageIdx < 0 || stageIdx >= stageTable.length)
            return false;
        // The cache is static, with one byte array per row as wide as the row; the type picks the
        // column, so each type is cached on its own.
        if(validCache == null)
            validCache = new byte[stageTable.length][];
        if(validCache[stageIdx] == null)
            validCache[stageIdx] = new byte[stageTable[stageIdx].length];
        int nameCol = 2;
        if(type != 0)
            nameCol = 6;
        // 0 = unchecked, 1 = no name, 2 = has a name
        if(validCache[stageIdx][nameCol] == 0)
        {
            validCache[stageIdx][nameCol] = 1;
            // A row counts as named when its text is not empty.
            if(getItemName(stageIdx).length() > 0)
                validCache[stageIdx][nameCol] = 2;
        }
        if(validCache[stageIdx][nameCol] == 2)
            return true;
        else
            return false;
    }

    public final void increment(int tagId)
    {
        // A missing tag starts from 0, so the first call stores 1.
        Integer tagKey = new Integer(tagId);
        Integer tagCount = (Integer)counts.get(tagKey);
        int newCount = 0;
        if(tagCount != null)
            newCount = tagCount.intValue();
        newCount++;
        counts.put(tagKey, new Integer(newCount));
    }

    public final void prepareQuestions(Creature source)
    {
        // Must run before pickQuestion or allPicked, which read picked; source must not be null.
        picked = new boolean[25];
        rollAnswers(source);
    }

    /**
     * Requires prepareQuestions first, which allocates picked. The allPicked guard ensures the random
     * loop can end.
     */
    public final int pickQuestion()
    {
        if(allPicked())
            return -1;
        int hit;
        do
            hit = MathUtil.random() % 25;
        while(!isAnswered(hit) || picked[hit]);
        picked[hit] = true;
        return hit;
    }

    public final void addScore(int n)
    {
        // Each unit is 25 frames, so n of 3 spends 75 frames through addFrames.
        addFrames(n * 25);
        totalSteps += n;
        dirty = true;
    }

    public final boolean allPicked()
    {
        // Unanswered indexes never count, so with no answered entry this returns true at once.
        for(int idx = 0; idx < picked.length; idx++)
            if(!picked[idx] && isAnswered(idx))
                return false;

        return true;
    }

    public final int nextUnanswered(boolean includeHidden)
    {
        // First checks that some entry in range is 0, so the random loop below can end. With
        // includeHidden the draw covers 0-24; otherwise it covers 5-24.
        boolean hasFreeIdx = false;
        int loopFrom = 5;
        if(includeHidden)
            loopFrom = 0;
        for(int idx = loopFrom; idx < answers.length; idx++)
            if(answers[idx] == 0)
                hasFreeIdx = true;

        if(!hasFreeIdx)
            return -1;
        int attempt;
        do
            if(includeHidden)
                attempt = MathUtil.random() % 25;
            else
                attempt = MathUtil.random() % 20 + 5;
        while(isAnswered(attempt));
        return attempt;
    }

    /**
     * Every answer becomes 1 or 2, never 0, so isAnswered(0..4) is always true after this. Answer 0 is
     * forced to 1 once every known tag has a count.
     */
    private void rollAnswers(Creature source)
    {
        answers[0] = sumCounts() > 0 && counts.size() < DCDots.tags.size() && (MathUtil.random() & 1) == 1 ? 1 : 2;
        if(DCDots.tags.size() == counts.size())
            answers[0] = 1;
        answers[1] = (MathUtil.random() & 1) != 1 ? 2 : 1;
        // Answers 2 and 4 compare this creature with source: 1 when this one is ahead, else 2.
        answers[2] = getPoints() > source.getPoints() ? 1 : 2;
        answers[3] = (MathUtil.random() & 1) != 1 ? 2 : 1;
        answers[4] = sumCounts() > source.sumCounts() ? 1 : 2;
    }

    public final int sumCounts()
    {
        if(counts == null)
            return 0;
        Enumeration e = counts.keys();
        int total = 0;
        while(e.hasMoreElements()) 
        {
            Integer tagKey = (Integer)e.nextElement();
            total += ((Integer)counts.get(tagKey)).intValue();
        }
        return total;
    }

    public final int getCount(int tagId)
    {
        if(counts == null)
            return 0;
        Integer tagVal;
        if((tagVal = (Integer)counts.get(new Integer(tagId))) == null)
            return 0;
        else
            return tagVal.intValue();
    }

    public final String pickAltName(int slotIdx)
    {
        // Aims at the skip-th row (0-4) of this slot. If that row is the current one or has no
        // name, skip rises so the next row of the slot is tried instead.
        int skip = MathUtil.random() % 5;
        int slotCol = type != 0 ? 8 : 4;
        int fallback = 0;
        int counted = 0;
        for(int idx = 0; idx < stageTable.length; idx++)
        {
            if(stageTable[idx][slotCol] != slotIdx)
                continue;
            // fallback keeps the first named row of the slot other than the current one. If there
            // is none it stays 0, and row 0's name is returned. For type 0, slot 2 and skip 1,
            // rows 2, 6, 17 are counted 0, 1, 2, so row 6 is returned if it is named and not
            // current.
            if(fallback == 0 && idx != getSlot(slotIdx) && hasName(idx))
                fallback = idx;
            if(counted == skip)
            {
                if(idx != getSlot(slotIdx) && hasName(idx))
                    return getItemName(idx);
                skip++;
            }
            counted++;
        }

        return getItemName(fallback);
    }

    public final String getSlotNameFor(int p)
    {
        return getItemName(getSlot(p));
    }

    public final String pickNameFromCounts(boolean fromKnown)
    {
        if(fromKnown)
        {
            // counts must not be empty, since the random number is taken modulo its size; the
            // choice follows the Hashtable's key order.
            int skip = MathUtil.random() % counts.size();
            Enumeration it = counts.keys();
            for(int i = 0; it.hasMoreElements() && i <= skip; i++)
            {
                Integer tagId = (Integer)it.nextElement();
                if(i == skip)
                    return (String)((Vector)DCDots.tags.get(tagId)).elementAt(0);
            }

        } else
        {
            // When counts has as many entries as there are known tags, no unseen tag is left.
            if(DCDots.tags.size() == counts.size())
                return "";
            // skip counts the unseen tags to pass, and each seen tag met raises skip so that i
            // still lands right. With tags A (seen), B and C and skip 1: A raises skip to 2, B
            // sits at i 1, and C at i 2 is returned.
            int skip = MathUtil.random() % (DCDots.tags.size() - counts.size());
            Enumeration it = DCDots.tags.keys();
            int i = 0;
            while(it.hasMoreElements() && i <= skip) 
            {
                Integer tagId = (Integer)it.nextElement();
                if(getCount(tagId.intValue()) > 0)
                    skip++;
                else if(i == skip)
                    return (String)((Vector)DCDots.tags.get(tagId)).elementAt(0);
                i++;
            }
        }
        return "";
    }

    /**
     * Only zero entries are filled from the other creature; getAnswer bounds-checks, so the lengths
     * may differ.
     */
    public final void mergeFrom(Creature other)
    {
        if(other != null)
        {
            for(int i = 0; i < answers.length; i++)
                if(answers[i] == 0)
                    answers[i] = other.getAnswer(i);

            // With DCDots.shareLabel set, the other's label replaces this one, even when it is
            // null.
            if(DCDots.shareLabel)
                label = other.label;
            mergeCounts(other);
        }
    }

    public final void absorb(Creature other)
    {
        // score becomes the other's full point total of score, experience and reserve. The reserve
        // is dropped when the other's score leads by at least the reserve; otherwise it is folded
        // into experience, as in restore.
        int total = other.getPoints();
        int delta = other.score - score;
        if(delta >= reserve)
        {
            reserve = 0;
        } else
        {
            experience += reserve;
            reserve = 0;
        }
        score = total;
    }

    public final void mergeCounts(Creature other)
    {
        // Progress follows whichever creature is further along: a later row of the other is copied
        // with its remaining frames, and if the other is done this one is marked done too.
        if(currentIndex != -1 && other.currentIndex != -1 && currentIndex < other.currentIndex)
        {
            currentIndex = other.currentIndex;
            stageFrames = other.stageFrames;
            nextFrames = computeFrames();
        } else
        if(currentIndex != -1 && other.currentIndex == -1)
        {
            currentIndex = -1;
            stageFrames = 0;
            nextFrames = 0;
        }
        // Only tags listed in DCDots.tags are merged. For each one the larger count wins, and a
        // tag this creature lacks is added only when the other's count is positive.
        Enumeration it = DCDots.tags.keys();
        while(it.hasMoreElements()) 
        {
            Integer tagId = (Integer)it.nextElement();
            Integer theirCount = new Integer(other.getCount(tagId.intValue()));
            if(counts.containsKey(tagId))
            {
                if(getCount(tagId.intValue()) < other.getCount(tagId.intValue()))
                {
                    counts.remove(tagId);
                    counts.put(tagId, theirCount);
                }
            } else
                if(other.getCount(tagId.intValue()) > 0 && theirCount.intValue() > 0)
                    counts.put(tagId, theirCount);
        }
    }

    public static int tableSize()
    {
        return stageTable.length;
    }

    public static boolean isFlagged(int tableIdx)
    {
        // Bit tableIdx & 31 of word tableIdx >> 5; row 37, for example, is bit 5 of word 1.
        if((flagBits[tableIdx >> 5] & 1 << (tableIdx & 0x1f)) != 0)
            return true;
        else
            return false;
    }

    public static void setFlag(int tableIdx, boolean on)
    {
        if(on)
            flagBits[tableIdx >> 5] |= 1 << (tableIdx & 0x1f);
        else
            flagBits[tableIdx >> 5] &= ~(1 << (tableIdx & 0x1f));
    }

    public static void clearFlags()
    {
        for(int i = 0; i < flagBits.length; i++)
            flagBits[i] = 0;

    }

    public final void fillPending()
    {
        int remaining = pendingCount;
        // Flags the pendingCount rows directly before the current row, or before the end once
        // done, leaving unnamed ones unflagged without looking further back. Must run before
        // clearPending zeroes the count.
        int cursor = currentIndex != -1 ? currentIndex : stageTable.length;
        for(; remaining > 0; remaining--)
            if(hasName(cursor - remaining))
                setFlag(cursor - remaining, true);

    }

    public final int getPlayTotal()
    {
        // Same as getPoints but without score.
        return experience + reserve;
    }

    private int computeFrames()
    {
        if(currentIndex == -1)
            return 0;
        // Walks back from the current row, summing costs until the total reaches stageFrames or
        // row 0 is reached. With the current row at 8 (cost 400) and stageFrames 700, the sum is
        // 400, then row 7 adds 315 for 715, and the walk stops. When stageFrames is at most the
        // current row's cost the result is 0, leaving framesToNext to compute its own sum.
        int total = 0;
        int idx = currentIndex;
        if(stageFrames > stageTable[idx][1])
            while(stageFrames > total && idx > 0) 
            {
                total += stageTable[idx][1];
                idx--;
            }
        return total;
    }
}
