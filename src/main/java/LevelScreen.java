/*
 * Runs one round of a 28-piece dominoes game. It loads board, piece and HUD graphics a little at a
 * time through loadSubStep, deals from a shuffled bag, and lets a human pick pieces while AI
 * players pick by a weighted score. Played pieces are laid along two winding lanes on the board.
 * Play moves through state channels in states (game, turn, placement, bag, bonus, tutorial), where
 * setState runs leave and enter hooks and timers give delayed moves. updateSub advances the
 * channels and keySub routes keys by mainState. Two save slots swap a scripted tutorial position
 * with the live game, and a stepped writer keeps preferences.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state lives in static fields, so it outlives any one instance. The release methods set
 * arrays back to null, and the load steps and startGame rebuild them, so most arrays are null
 * between resetGame and the next full load.
 */
public final class LevelScreen extends GameBase {
	/**
	 * Holds -1 until a mode is chosen. Mode 2 makes every player human and reseats players each
	 * turn so the mover sits at seat 3. Mode 1 takes AI strength from difficulty and feeds the
	 * statistics. Mode 0 moves adaptiveLevel up or down after a round someone wins by emptying
	 * their hand.
	 */
	public static int mode;
	public static int playerCount;
	/**
	 * Under rule 0 a player with no playable piece draws from the bag, and the bag counter is
	 * shown. Any other value makes that player pass instead. Holds -1 until chosen.
	 */
	public static int rule;
	public static int difficulty;
	/**
	 * Counts mode 1 stages beaten. It rises only when the human wins at the difficulty equal to
	 * its current value, so stages open one at a time. Reaching exactly 5 reports unlock 0.
	 */
	public static int stagesCleared;
	/**
	 * One flag per unlock id 0..2. Each is set once nextUnlocked has reported it, so each unlock
	 * is announced only once. Saved with the preferences.
	 */
	private static boolean[] reportedUnlocks;
	private static MenuController keyHandler;
	/**
	 * Milliseconds of play, summed in updateSub only on frames where keyHandler.tick passes. At
	 * the end of a round outside modes 0 and 2 it is added to statTimeMs.
	 */
	public static int elapsedTime;
	private static boolean levelLoaded;
	private static Sprite[] numberSprites;
	private static Sprite endValueDigits;
	private static int leftSprite;
	private static int rightSprite;
	private static boolean showArrows;
	private static boolean[] sideVisible;
	/**
	 * Current state of each channel: 0 game, 1 turn, 2 placement, 3 bag, 4 bonus, 5 tutorial; 6
	 * and 7 have slots and timers but no hooks. 99 means the channel is idle or parked waiting on
	 * a timer. The tutorial channel also takes the negative step codes from tutorialSteps.
	 */
	public static int[] states;
	/**
	 * savedStates, stateTimers and timerActive back setStateDelayed. Per channel they hold the
	 * state to enter, the milliseconds left, and whether the timer runs.
	 */
	private static int[] savedStates;
	private static int[] stateTimers;
	private static boolean[] timerActive;
	/**
	 * Consecutive turns in which the mover had no playable piece. A play resets it, and when it
	 * reaches playerCount everyone has passed and the round ends as blocked.
	 */
	private static int passCount;

	/**
	 * lowEnd and highEnd together give the two values of each of the 28 pieces, the low end
	 * never greater than the high end. Every pair from 0..6 appears exactly once. For example,
	 * piece 9 is 1-3.
	 */
	private final static int[] lowEnd =
		{
		0, 0, 0, 0, 0, 0, 0,
		1, 1, 1, 1, 1, 1,
		2, 2, 2, 2, 2,
		3, 3, 3, 3,
		4, 4, 4,
		5, 5,
		6
		};

	private final static int[] highEnd =
	{
		0, 1, 2, 3, 4, 5, 6,
		1, 2, 3, 4, 5, 6,
		2, 3, 4, 5, 6,
		3, 4, 5, 6,
		4, 5, 6,
		5, 6,
		6
	};

	/**
	 * True exactly where lowEnd equals highEnd (indices 0, 7, 13, 18, 22, 25, 27). These pieces
	 * are laid across the chain, count twice in one sideTotals bucket and get extra scoring.
	 */
	private final static boolean[] isDouble =
	{
		true,false,false,false,false,false,false,
		true,false,false,false,false,false,
		true,false,false,false,false,
		true,false,false,false,
		true,false,false,
		true,false,
		true
	};

	/**
	 * Order in which held pieces decide who opens: doubles from 6-6 (27) down to 0-0 (0), then the
	 * other pieces. findFirstPlayer gives the first turn to whoever holds the earliest-listed
	 * piece, e.g. a hand with 5-5 (25) beats one with 4-4 (22).
	 */
	private final static int[] openingOrder =
	{
		27,25,22,18,13,7,0,
		26,24,21,23,17,20,
		12,16,19,
		6,11,15,
		5,10,
		14,
		4,9,3,8,2,1,
	};

	/**
	 * pieceStep, pieceHeight, anchorOffset and anchorWidth are read from the first piece sprite in
	 * load step 50. pieceStep is the horizontal distance between neighbouring hand pieces.
	 */
	private static int pieceStep;
	private static int anchorWidth;
	private static int pieceHeight;
	private static int anchorOffset;
	private static short[][] tileImages;
	/**
	 * Chain values by position. The chain occupies leftLimit..rightLimit, both starting at 28,
	 * with the left end growing down and the right end up, so 56 slots hold 28 pieces whichever
	 * way the chain grows.
	 */
	private static int[] cellValues;
	private static int leftLimit;
	private static int rightLimit;
	public static boolean chainStarted;
	/**
	 * True where the piece was added flipped. At the left end such a piece left its low value
	 * exposed, and at the right end its high value.
	 */
	private static boolean[] cellMarked;
	private static int leftSide;
	private static int rightSide;
	/**
	 * How many times each value 0..6 shows on chain pieces, a double counting twice. Each value
	 * appears 8 times in the whole set (seven pieces, the double twice), so a count of 8 means no
	 * piece with that value remains outside the chain.
	 */
	private static int[] sideTotals;
	private static int maxSteps;
	/**
	 * Signed length of each of the maxSteps lane segments, in chain units. A normal piece uses 2
	 * units and a double laid across uses 1; the sign gives the direction of travel along the
	 * segment's axis.
	 */
	private static int[] sideDeltas;
	/**
	 * Axis per segment: 0 moves along x and 1 along y, as placePiece reads direction.
	 */
	private static int[] directionTable;
	/**
	 * Layer value per segment for each side. Copied into laneCells on reset and passed to
	 * Entity.addToLayer as each piece is placed.
	 */
	private static int[][] segmentCells;
	/**
	 * One place in its cell, front (0) or back (1), per lane segment, so its length must stay equal
	 * to maxSteps (10).
	 */
	private final static int[] pattern = {0,0,0,1,1,0,0,1,1,1};
	/**
	 * Per-side working copies of sideDeltas. resetChain negates the x-axis segments for the left
	 * side, giving left {-4,-4,-6,7,11,11,-7,-6,4,-4} against the right side's
	 * {4,-4,6,7,-11,-11,-7,6,4,4}. advanceChain may later shorten a segment by one.
	 */
	private static int[][] laneOffsets;
	private static int[] stepIndex;
	/**
	 * Units left in each side's current segment. A normal piece takes 2 and a double laid across
	 * takes 1, so the value may drop to 0 or below before the next advance.
	 */
	private static int[] magnitudes;
	private static int[] signs;
	private static int[] moveDirection;
	/**
	 * Index into cellSprites of the board cell the chain end lies in. Taken modulo 7, it selects
	 * rows of xOffsets, tileOffsets and tileShapes and the animation offset for the piece frame.
	 */
	private static int[] spriteIndex;
	private static int[][] laneCells;
	/**
	 * Running x, y of each chain end, advanced by placePiece as pieces are laid.
	 */
	private static int[][] positions;
	/**
	 * Per-side copy of a sizeTable row for the last piece's orientation, with the same layout:
	 * indices 2 and 5 hold a width and height, 1 and 4 their halves.
	 */
	private static int[][] spans;
	/**
	 * Two rows of six. Row 0 comes from the board-cell frames in step 6 and row 1 from the overlay
	 * frames in step 7. Columns 2 and 5 are read from data; 1 and 4 are their halves and 0 and 3
	 * their quarters, e.g. a width of 40 gives 20 and 10.
	 */
	private static int[][] sizeTable;
	private static int[][] tileOffsets;
	private static int[][][] tileShapes;
	/**
	 * X shift per board column (spriteIndex % 7). It is halved for doubles laid across and used
	 * whole at vertical bends.
	 */
	private static final int[] xOffsets = {-8,-4,-3,0,3,4,8};
	private static boolean[] afterAcross;
	/**
	 * pieceSprites index of the last piece laid at each end, -1 until that end gets one.
	 * activeIndex names the end that moved last.
	 */
	private static int[] lastIndex;
	private static int activeIndex;
	private static Entity boardSprite;
	private static Entity overlaySprite;
	private static Entity[] cellSprites;
	private static int cellCount;
	private static int cellsPerRow;
	/**
	 * Chain pieces laid so far. This is also the pieceSprites index the next chain piece uses,
	 * while hand pieces take indices from 27 down to stackTop.
	 */
	private static int moveCount;
	private static Entity[] pieceSprites;
	/**
	 * Lowest pieceSprites index used by the shown hand. Hand slot k is drawn by pieceSprites[27 -
	 * k], so a hand of 7 spans 27 down to 21.
	 */
	private static int stackTop;
	private static Entity markerA;
	private static Entity markerB;
	private static Entity camera;
	/**
	 * Camera pan per frame in free look: a quarter of the smaller screen side, e.g. 60 on a
	 * 240x320 screen.
	 */
	private static int stepSize;
	private static int[] cursorStart;
	private static int moveX;
	private static int moveY;
	/**
	 * Shuffled piece numbers. The first bagCount entries are still in the bag; drawFromBag takes
	 * from the top and writes -1 behind it.
	 */
	private static int[] bag;
	private static int bagCount;
	private static Entity counterSprite;
	/**
	 * hands[player][slot] holds piece numbers for slots 0..pieceCounts[player]-1. Playing a piece
	 * shifts later slots down so the hand stays packed.
	 */
	private static int[][] hands;
	/**
	 * Hand slots, in ascending order, of the pieces that fit an end. Before the chain starts only
	 * the opener's best slot is listed. selectableCounts gives each list's length.
	 */
	private static int[][] selectableSlots;
	public static int[] pieceCounts;
	private static int[] selectableCounts;
	/**
	 * Whether each player is controlled by keys rather than by chooseAiPiece. It is indexed by
	 * player, not only the current one. Only player 0 is human except in mode 2.
	 */
	public static boolean[] isHumanTurn;
	public static int currentPlayerNo;
	public static boolean hasMoved;
	/**
	 * When set in turn state 2, updateTurn plays the selected piece. It is set at once for AI
	 * players and by the confirm key for humans.
	 */
	private static boolean endTurnFlag;
	/**
	 * difficultyLevels is indexed by difficulty (0..5) and roundLevels by adaptiveLevel (0..2). A
	 * negative entry means AI level = magnitude with aiSigns = -1; e.g. -2 gives level 2, sign -1.
	 */
	private final static int[] difficultyLevels = { -2,-2, 0,0, 1,1 };
	private final static int[] roundLevels = { -2, 0,1 };
	private static int adaptiveLevel;
	/**
	 * aiLevels and aiSigns are indexed by player minus one (the AI players 1..3). Level 0 plays
	 * the first playable piece, level 1 adds hand-value weighting, and level 2 also weights
	 * doubles. A sign of -1 turns the weighting into a penalty.
	 */
	private static int[] aiLevels;
	private static int[] aiSigns;
	/**
	 * Per AI player, how many of its hand pieces carry each value 0..6, a double counted once.
	 * Kept only when the level is at least 1.
	 */
	private static int[][] handValueCounts;
	private static int[] candidateScores;
	/**
	 * Camera target per seat; seat 3 is the human hand row. In mode 2 every seat uses the seat 3
	 * target.
	 */
	private static int[] focusX;
	private static int[] focusY;
	private static Entity[] sideSprites;
	/**
	 * Screen seat of each player: 3 is the bottom hand, and 0, 1 and 2 are the side sprites of the
	 * same index. Set by assignSeats.
	 */
	public static int[] playerSeats;
	/**
	 * baseY is the y of resting hand pieces. rowY, a quarter piece height away, is the y of
	 * playable ones.
	 */
	private static int baseY;
	private static int rowY;
	/**
	 * Index into the current player's selectableSlots of the piece under the cursor, not a hand
	 * slot.
	 */
	private static int cursorSlot;
	private static int shownHandSize;
	private static Entity activeSprite;
	private static boolean pendingBonus;
	/**
	 * Draws in a row by the current player under rule 0. Messages fire at 4, 7 and 11 draws, and a
	 * play or pass resets the count.
	 */
	private static int drawsInRow;
	/**
	 * Player and hand slot of the opening piece found by findFirstPlayer. Before the chain starts,
	 * updateSelectable offers only this slot.
	 */
	private static int bestPlayer;
	private static int bestSlot;
	private static short[][] highlightImages;
	private static Entity highlightSprite;
	public static Entity[] arrowSprites;
	private static Entity hintSprite;
	/**
	 * Centre of the box in each of the seven hint frames, in board coordinates. enterBonusState
	 * pans to entry bonusPieces - 1.
	 */
	private static int[][] lastPositions;
	/**
	 * Doubles the human has played in the current mode 1 round. It selects which hint frame
	 * enterBonusState shows.
	 */
	private static int bonusPieces;
	private static boolean bonusFlag;
	private static Entity titleSprite;
	public static Entity popupSprite;
	/**
	 * Whether score popups appear: true in mode 1, and from tutorial step -6 until the tutorial
	 * ends.
	 */
	private static boolean showPopup;
	private static int popupRise;
	private static int popupStep;
	private static Entity[] sideHighlights;
	private static short[][] sideImages;
	public static Entity pickupSprite;
	private static Sprite pathTiles;
	/**
	 * Indicator strips for side seats 0..2, drawn while pathActive. Each holds a start point,
	 * which coordinate advances (pathStart), the tile length and the tile count. Seat 0 runs down
	 * the left edge, seat 1 along the top and seat 2 down the right.
	 */
	private static int[][] pathPositions;
	private static int[] pathStart;
	private static int[] pathLength;
	private static int[] pathCount;
	private static boolean pathActive;
	private static boolean cursorVisible;
	/**
	 * Selects how keySub routes keys: 1 free look, 3 piece selection, 4 panel, 5 menu, 6 bag, 7
	 * bonus, 8 tutorial, 9 main menu keys, 10 waiting on an AI turn. State 0 reaches only the
	 * final back check.
	 */
	public static int mainState;
	public static int previousState;
	/**
	 * While false, setMainState is ignored. startTutorial clears it after entering state 8, so
	 * tutorial steps cannot switch the key routing.
	 */
	public static boolean stateChangesAllowed;
	/**
	 * Slot arrays indexed 0 and 1. Slot 0 holds the live game while the tutorial runs and slot 1
	 * holds the tutorial position. storeSlot and restoreSlot must stay in step with each other.
	 */
	private static int[][] savedChains;
	private static int[] savedLeftLimits;
	private static int[] savedRightLimits;
	private static int[][] savedBags;
	private static int[] savedBagCounts;
	private static int[] savedRules;
	private static int[] savedModes;
	private static int[] savedPlayerCounts;
	private static int[][][] savedCells;
	private static int[][] savedPieceCounts;
	private static boolean[][] savedHuman;
	private static int[] savedCurrentPlayer;
	private static boolean[] savedChainStarted;
	private static int[][] savedSeats;
	private static boolean[][] savedSideVisible;
	private static int[] savedShownHandSize;
	private static int[][] savedPieces;
	private static int[] savedCursor;
	private static boolean[] savedPending;
	private static int[] savedDrawsInRow;
	private static int[] savedGameStates;

	/**
	 * Fixed bag order for the tutorial. Since drawFromBag takes from the top, the last entries are
	 * drawn first.
	 */
	private static final int[][] initBag =
	{
		{
		22, 9,20,12,13, 5, 2,
		10, 8, 7, 4, 3, 0,
		16,21,11,25, 1,
		6,24,23, 26,
		14,18,
		19,
		15,17,27,
		}
	};

	/**
	 * Tutorial setup in single-entry tables: 6 pieces go to the left part of the chain and 5 to
	 * the right, then hands of 4 and 6. That uses 21 of the 28 pieces, so 7 remain in the bag.
	 */
	private static final int[] initBagBefore = {6};
	private static final int[] initBagAfter = {5};
	private static final int[] initRule = {0};
	private static final int[] initMode = {0};
	private static final int[] initPlayers = {2};
	private static final int[] initSelected = {0};
	private static final boolean[] initChainStarted = {true};
	private static final int[][] initCounts = { {4,6} };
	private static final boolean[][] initHuman = { {true, false} };
	private static final int[] initStep = { 3 };
	private static final boolean[] initPending = { false };
	private static final int[] initDrawsInRow = { 0 };

	/**
	 * Tutorial script. A positive entry is a text id shown in a message screen (tutorial state 2).
	 * A negative entry becomes states[5] and asks for an action: -3 a play, -4 looking around, -6
	 * two plays with score popups.
	 */
	public static int[] tutorialSteps =
		{
		217, 218, -3,219,
		-4, 220, -6, 221, 222
		};

	/**
	 * Whether the tutorial slot has been built for the loaded level; releaseLevel clears it.
	 */
	private static boolean initialized;
	public static int tutorialStep;
	public static boolean tutorialActive;
	private static boolean waitingConfirm;
	/**
	 * pendingFlag marks a tutorial play as finished. The next entry to turn state 2 turns it into
	 * stageStarted, which lets updateTutorial move on.
	 */
	private static boolean pendingFlag;
	private static boolean stageStarted;
	private static int retries;
	private static boolean firstRun;
	/**
	 * Set while a save slot is swapped in or out, so placePiece skips scoring and replaying a
	 * chain adds no points.
	 */
	private static boolean transitioning;
	private static ByteArrayOutputStream saveBuffer;
	private static DataOutputStream saveStream;
	public static boolean showMessage;
	private static int messageY;
	private static int messageX;
	private static int[] charOffsets;
	private static int textHeight;
	private static int messageDuration;
	private static int messageElapsed;
	private static String[] messages;
	private static int messageIndex;
	private static int[] charX;
	private static int[] charY;
	private static int messageLength;
	private static int lineHeight;
	private static boolean messageDone;
	/**
	 * Work allowance set by setBudget and spent by spendBudget.
	 */
	private static int budget;
	private static boolean skipRequested;

	/**
	 * Clears the choices to -1 and loads preferences, writing defaults when no save exists.
	 */
	public LevelScreen() {
		mode = -1;
		playerCount = -1;
		rule = -1;
		keyHandler = new MenuController(this);
		loadPreferences();
	}

	public final int getDefaultState() {
		return -1;
	}

	// Loads the level in small steps, one per call.
	public final void loadSubStep(int id) {

		if(levelLoaded) return;
		// Steps run in order 0..131 (getSubStepCount); ids 45-48 and 84 do nothing. Later steps
		// read what earlier ones built: 4 needs boardSprite from 2, 6 and 7 fill sizeTable from 5,
		// 49 needs tileImages from 14-44, 50 needs pieceSprites from 49, and 64 reads the position
		// hintSprite gets in 63.
		switch(id){
			case 0:
				MenuController.allocPending();
				Device.prepareResources();
			return;

			case 1:
				Entity.allocate(65,10);
			return;

			case 2: {
				boardSprite = new Entity();
				boardSprite.load(Sprite.loadSet(new int[]{851972}),false);

				// Centres the board vertically when the screen is taller than it, otherwise pins
				// it to the top. resetChain repeats this.
				int offsetY = Device.getHeight() - boardSprite.size[1];
				boardSprite.setTopLeft(0,offsetY > 0 ? offsetY >> 1 : 0);
			}
			break;

			case 3:
				overlaySprite = new Entity();
				overlaySprite.load(Sprite.loadSet(new int[]{983040}),false);
			break;

			case 4: {
				short[] chunk = boardSprite.sprite.getData();
				int chunkIdx = boardSprite.sprite.getFrameOffset();

				// Board cell records follow the frame offset: a count, then five shorts per cell
				// (id, x, y, width, height) relative to the board's top left. Cells are stored by
				// id, not by read order.
				cellCount = chunk[chunkIdx++];
				cellsPerRow = cellCount >> 2;

				cellSprites = new Entity[cellCount];

				for(int cellCounter = 0; cellCounter < cellCount; cellCounter++){
					short cellId = chunk[chunkIdx++];
					short offsetX2 = chunk[chunkIdx++];
					short offsetY2 = chunk[chunkIdx++];
					short cellWidth = chunk[chunkIdx++];
					short cellHeight = chunk[chunkIdx++];

					cellSprites[cellId] = new Entity();
					cellSprites[cellId].setSize(cellWidth,cellHeight);
					cellSprites[cellId].setTopLeft(boardSprite.position[0] + offsetX2,boardSprite.position[1] + offsetY2);
				}
			}
			break;

			case 5:
				sizeTable = new int[2][6];
				tileOffsets = new int[7][2];
			break;

			case 6: {
				Sprite copySprite = new Sprite(Sprite.loadData(851978), false);

				for(int frameIdx = 0; frameIdx < 7; frameIdx++){
					copySprite.setFrame(frameIdx);

					short[] frameData = copySprite.getData();
					int dataPos = copySprite.getFrameOffset();

					short frameSize = frameData[dataPos++];

					// Each entry skips one short, then gives the column's x and y offsets and a
					// width and height. The size is taken from every entry, so the last one read
					// wins.
					for(int i = 0; i < frameSize; i++){
						dataPos++;
						tileOffsets[frameIdx][0] = frameData[dataPos++];
						tileOffsets[frameIdx][1] = frameData[dataPos++];
						sizeTable[0][2] = frameData[dataPos++];
						sizeTable[0][5] = frameData[dataPos++];
					}
				}

				copySprite.release();

				sizeTable[0][1] = sizeTable[0][2] >> 1;
				sizeTable[0][0] = sizeTable[0][2] >> 2;
				sizeTable[0][4] = sizeTable[0][5] >> 1;
				sizeTable[0][3] = sizeTable[0][5] >> 2;
			}
			break;

			case 7: {
				Sprite copySprite = new Sprite(Sprite.loadData(983056), false);

				tileShapes = new int[7][2][2];

				for(int frameIdx = 0; frameIdx < 7; frameIdx++){
					copySprite.setFrame(frameIdx);
					short[] frameData = copySprite.getData();
					int dataPos = copySprite.getFrameOffset();

					short frameSize = frameData[dataPos++];

					for(int i = 0; i < frameSize; i++){
						short borderIdx = frameData[dataPos++];
						short borderX = frameData[dataPos++];
						short borderHeight = frameData[dataPos++];

						// Only the first entry of each frame carries a size, and its height is
						// stored doubled.
						if(i == 0){
							short borderWidth = frameData[dataPos++];
							short borderSize = frameData[dataPos++];
							sizeTable[1][2] = borderWidth;
							sizeTable[1][5] = borderSize << 1;
						}

						tileShapes[frameIdx][borderIdx][0] = borderX;
						tileShapes[frameIdx][borderIdx][1] = borderHeight;
					}
				}

				copySprite.release();
				sizeTable[1][1] = sizeTable[1][2] >> 1;
				sizeTable[1][0] = sizeTable[1][2] >> 2;
				sizeTable[1][4] = sizeTable[1][5] >> 1;
				sizeTable[1][3] = sizeTable[1][5] >> 2;
			}
			break;

			case 8:
				sideSprites = new Entity[3];
				sideSprites[0] = new Entity();
			break;

			case 9:
				sideSprites[0].load(Sprite.loadSet(new int[]{786477}), false);
			break;

			case 10:
				sideSprites[1] = new Entity();
			break;

			case 11:
				sideSprites[1].load(Sprite.loadSet(new int[]{720907}), false);
			break;

			case 12:
				sideSprites[2] = new Entity();
			break;

			case 13:
				sideSprites[2].load(Sprite.loadSet(new int[]{786451}), false);
			break;

			case 14:
				tileImages = new short[30][];
			break;

			case 15: tileImages[0] = Sprite.loadData(458787); break;
			case 16: tileImages[1] = Sprite.loadData(458770); break;
			case 17: tileImages[2] = Sprite.loadData(524318); break;
			case 18: tileImages[3] = Sprite.loadData(786469); break;
			case 19: tileImages[4] = Sprite.loadData(524308); break;
			case 20: tileImages[5] = Sprite.loadData(983043); break;
			case 21: tileImages[6] = Sprite.loadData(458777); break;
			case 22: tileImages[7] = Sprite.loadData(524304); break;
			case 23: tileImages[8] = Sprite.loadData(983049); break;
			case 24: tileImages[9] = Sprite.loadData(851973); break;
			case 25: tileImages[10] = Sprite.loadData(524313); break;
			case 26: tileImages[11] = Sprite.loadData(524342); break;
			case 27: tileImages[12] = Sprite.loadData(720904); break;
			case 28: tileImages[13] = Sprite.loadData(524290); break;
			case 29: tileImages[14] = Sprite.loadData(786447); break;
			case 30: tileImages[15] = Sprite.loadData(524303); break;
			case 31: tileImages[16] = Sprite.loadData(524323); break;
			case 32: tileImages[17] = Sprite.loadData(524322); break;
			case 33: tileImages[18] = Sprite.loadData(786458); break;
			case 34: tileImages[19] = Sprite.loadData(458767); break;
			case 35: tileImages[20] = Sprite.loadData(524299); break;
			case 36: tileImages[21] = Sprite.loadData(524288); break;
			case 37: tileImages[22] = Sprite.loadData(786432); break;
			case 38: tileImages[23] = Sprite.loadData(458768); break;
			case 39: tileImages[24] = Sprite.loadData(786440); break;
			case 40: tileImages[25] = Sprite.loadData(786452); break;
			case 41: tileImages[26] = Sprite.loadData(524339); break;
			case 42: tileImages[27] = Sprite.loadData(524306); break;
			case 43: tileImages[28] = Sprite.loadData(983060); break;
			case 44: tileImages[29] = Sprite.loadData(458762); break;

			case 49:
				pieceSprites = new Entity[28];
				// Each piece entity has two layers over the same images: layer 0 for the
				// background or highlight frame and layer 1 for the face. Chain pieces keep
				// layerCount 1 and hand pieces use 2.
				for(int i = 0; i < 28; i++) {
					pieceSprites[i] = new Entity(new Sprite[] {
																new Sprite(tileImages, false),
																new Sprite(tileImages, false)
															  });
					pieceSprites[i].layerCount = 1;
				}
			break;

			case 50: {
				Sprite copySprite;
				(copySprite = pieceSprites[0].sprites[0]).setAnimation(0, false, false);
				short[] chunk = copySprite.getData();
				int chunkIdx = copySprite.getFrameOffset();
				// Fields 4 and 5 of the first frame record of animation 0 give the hand spacing
				// and the piece height.
				pieceStep = chunk[chunkIdx + 4];
				pieceHeight = chunk[chunkIdx + 5];
				anchorOffset = copySprite.getAnchorY();
				anchorWidth = copySprite.getWidth();
			}
			break;

			case 51:
				highlightImages = new short[1][];
				highlightImages[0] = Sprite.loadData(983046);
			break;

			case 52:
				arrowSprites = new Entity[4];
				arrowSprites[0] = new Entity();
			break;

			case 53:
				arrowSprites[0].load(Sprite.loadSet(new int[]{786471}), false);
			break;

			case 54:
				arrowSprites[1] = new Entity();
			break;

			case 55:
				arrowSprites[1].load(Sprite.loadSet(new int[]{524336}), false);
			break;

			case 56:
				arrowSprites[2] = new Entity();
			break;

			case 57:
				arrowSprites[2].load(Sprite.loadSet(new int[]{786457}), false);
			break;

			case 58:
				arrowSprites[3] = new Entity();
			break;

			case 59:
				arrowSprites[3].load(Sprite.loadSet(new int[]{524331}), false);
			break;

			case 60:
				counterSprite = new Entity();
			break;

			case 61:
				counterSprite = new Entity();
				counterSprite.load(Sprite.loadSet(new int[]{524302}), false);
			break;

			case 62:
				hintSprite = new Entity();
			break;

			case 63:
				hintSprite.load(Sprite.loadSet(new int[]{458766}), false);
				hintSprite.alignTo(boardSprite);
			break;

			case 64: {
				Sprite copySprite = hintSprite.sprite;

				lastPositions = new int[7][2];

				for(int frameIdx = 0; frameIdx < 7; frameIdx++){
					copySprite.setFrame(frameIdx);
					short[] frameData = copySprite.getData();
					int dataPos = copySprite.getFrameOffset();

					short frameSize = frameData[dataPos++];

					for(int i = 0; i < frameSize; i++){
						dataPos++;
						short borderX = frameData[dataPos++];
						short borderHeight = frameData[dataPos++];
						short borderWidth = frameData[dataPos++];
						short borderSize = frameData[dataPos++];

						// Stores the centre of each hint frame's box: sprite position plus box
						// offset plus half the box size. The last entry of a frame wins.
						lastPositions[frameIdx][0] = hintSprite.position[0] + borderX + (borderWidth >> 1);
						lastPositions[frameIdx][1] = hintSprite.position[1] + borderHeight + (borderSize >> 1);
					}
				}
			}
			break;

			case 65:
				titleSprite = new Entity();
			break;

			case 66:
				titleSprite.load(Sprite.loadSet(new int[]{720899}),true);
			break;

			case 67:
				sideImages = Sprite.loadSet(new int[]{458774, 786436});
			break;

			case 68:
				MenuController.loadPanelAssets();
			break;

			case 69:
				Device.defineSoftKey(27,22,Device.getImage(65536),0);
				Device.defineSoftKey(10000,29,null,3);
			break;

			case 70:
			case 71:
			case 72:
				MenuController.loadBadgeImages(id - 70);
			break;

			case 73:
				pickupSprite = new Entity();
			break;

			case 74:
				pickupSprite.load(Sprite.loadSet(new int[]{524315, 524312, 524328, 327702}), true);
			break;

			case 75:
				pathTiles = new Sprite(Sprite.loadSet(new int[] {524338, 786479, 524298}), true);
			break;

			case 76:
			case 77:
			case 78:
			case 79:
			case 80:
			case 81:
			case 82:
			case 83:
				// Ids 76..83 become steps 0..7 of loadNumberSprites. The later ranges work the
				// same way, each offset by its first id.
				loadNumberSprites(76, id);
			break;

			case 85:
				markerA = new Entity();
				markerA.load(Sprite.loadSet(new int[]{458755, 458754, 458761}),false);
			break;

			case 86:
				markerB = new Entity();
				markerB.load(Sprite.loadSet(new int[]{327690, 327700, 327691}),false);
			break;

			case 87:
			case 88:
			case 89:
			case 90:
			case 91:
			case 92:
			case 93:
			case 94:
			case 95:
			case 96:
			case 97:
			case 98:
			case 99:
			case 100:
			case 101:
			case 102:
				allocChain(id - 87);
			break;

			case 103:
			case 104:
			case 105:
			case 106:
			case 107:
				// Ids 105..107 reach setupCamera 0..2, which need boardSprite from step 2.
				allocCamera(id - 103);
			break;

			case 108:
			case 109:
			case 110:
			case 111:
			case 112:
			case 113:
			case 114:
			case 115:
			case 116:
			case 117:
				// Ids 113..117 run setupPlayers 0..4. These read the camera, cellSprites and
				// pieceHeight, so they must stay after steps 4, 50 and 103..107.
				allocPlayers(id - 108);
			break;

			case 118:
			case 119:
			case 120:
			case 121:
			case 122:
			case 123:
			case 124:
			case 125:
			case 126:
			case 127:
			case 128:
			case 129:
			case 130:
				// Ids 122..130 run setupHud 0..8. These read the camera size and the arrow, pickup
				// and path sprites loaded earlier.
				allocHud(id - 118);
			break;

			case 131:
				// Once set, loadSubStep ignores every further id until releaseLevel clears it.
				levelLoaded = true;
				System.gc();
			break;
		}
	}

	public final int getSubStepCount() {
		return 132;
	}

	public final void resetGame() {
		// Preferences are written before the level is released. The choices go back to -1, so a
		// new mode, player count and rule must be picked.
		saveData(false,false);
		mode = -1;
		playerCount = -1;
		rule = -1;
		releaseStates();
		releaseLevel();
		MenuController.releaseState();
		messages = null;
	}

	private static void releaseLevel() {
		Entity.releaseAll();
		releaseBag();
		releaseChain();
		releaseCamera();
		releasePlayers();
		releaseTileImages();
		releaseHud();
		releaseNumberSprites();
		releaseSaveSlots();
		initialized = false;
		levelLoaded = false;
	}

	public final void startGame() {
		setHintVisible(true);
		super.startGame();
		elapsedTime = 0;
		hasMoved = false;
		MenuController.resetState();
		// Order matters. States must exist before resetGameState writes them, resetLevel builds
		// the empty board before the save slots exist, and setupTutorial stores this fresh game
		// into slot 0.
		allocStates();
		resetGameState();
		resetSkip();
		resetLevel();
		allocSaveSlots();
		setupTutorial();
	}

	private static void resetLevel(){
		Entity.resetAll();
		resetMainState();
		resetChain();
		resetCamera();
		resetPlayers();
		shuffleBag();
		MenuController.hidePopup();
		MenuController.hidePanel();
		resetHudSprites();
		resetArrows();
		resetMessage();
	}

	public final void keySub(int type, int key) {

		// Type 3 events carry soft-key codes: 9 pauses, and 27 opens menu screen 9 and hides the
		// pan arrows.
		if(type == 3){
			if(key == 9) onPause(true);
			else if(key == 27){
				MenuController.screens[9].select(0);
				MenuController.openMenu(9);
				setArrowsVisible(false);
			}
		}

		// keyHandler gets every key first; if it consumes the event, no game handler runs.
		if(keyHandler.onKeyEvent(type,key))
			return;

		if(mainState == 5 || MenuController.currentScreen == 17){ MenuController.handleMenuKey(type,key); return;}
		else if(mainState == 1){handleKeyFreeLook(type,key); return;}
		else if(mainState == 3){handleKeySelect(type,key); return;}
		else if(mainState == 4){MenuController.onPanelKey(type,key);return;}
		else if(mainState == 6){handleKeyBag(type,key); return;}
		else if(mainState == 7){handleKeyBonus(type,key); return;}
		else if(mainState == 8){handleKeyTutorial(type,key); return;}
		else if(mainState == 9){keyMain(type,key);return;}
		else if(mainState == 10){handleKeyWait(type,key);return;}

		// The confirm key asks to go back only when no mainState handler took the key and the game
		// channel is in state 5.
		if(type == 0 && Device.mapKey(key) == 53 && states[0] == 5){
			requestBack();
		}
	}

	public final int updateSub(int delta) {

		// State timers stop while a popup is up, so delayed moves wait for it to close.
		if(!MenuController.popupActive)
			updateStateTimers(delta);

		// Everything below runs only on frames where keyHandler.tick allows it. The channels
		// update in a fixed order: placement, then turn, then bag.
		if(keyHandler.tick(delta)){
			elapsedTime += delta;
			Entity.updateAll(delta);

			updateFreeLook();
			updatePlacement();
			updateTurnState();
			updateBagState();

			MenuController.onPanelTick(delta);

			if(tutorialActive)
				updateTutorial();
			else
				updateGameState();

			updateHud(delta);
			updateSideNumbers(delta);

			if(showMessage) updateBanner(delta);
		}
		return 0;
	}

	public final void paintSub(Graphics g) {
		if(MenuController.paintScreen(g)){
			Entity.paintAll(g);
			drawSideNumbers(g);
			MenuController.paintPanel(g);
			drawPathAndCursor(g);

			// The banner is hidden while a menu is open but keeps animating in updateSub.
			if(showMessage && !MenuController.panelActive) drawBanner(g);

			MenuController.paintPopup(g);
		}
	}

	public final void loadMainStep(int id){
		keyHandler.loadImages(id);
	}

	public final int getMainStepCount(){
		return 96;
	}

	public final void onHide() {
		super.onHide();
		MenuController.enterMainMenu();
	}

	public final void handleResult(int[] event) {
		if(event[1] == 27){
			onPause(false);
			MenuController.openOverlay(false);
		}
	}

	public final void keyMain(int type, int key) {
		keyHandler.dispatchKey(type, key);
	}

	public final int updateMain(int dt) {
		return keyHandler.processMenuSelection(dt);
	}

	public final int tick(int dt) {
		return MenuController.handleBack(super.tick(dt));
	}

	public final void paintMain(Graphics g) {
		MenuController.drawOverlay(g);
	}

	public final void buildMenu(Menu m, int type) {
		m.addItem(type,0,Device.getText(38),new Image[] {MenuController.menuImages[3]
				, MenuController.menuImages[3],null},27);
	}

	public final void setHintVisible(boolean visible) {
		if(visible){
			menu.addItem(7,0,Device.getText(38),
				new Image[] {MenuController.menuImages[3],MenuController.menuImages[3],null},27);
		}else{
			menu.removeItem(7);
		}

		menu.setSize(MenuScreen.menuWidth,MenuScreen.menuHeight);
		menu.select(0);
	}

	public final void resetLevelChoice() {
		mode = -1;
	}

	public final void onPause(boolean flag) {
		if(MenuController.canPause(flag)){
			super.onPause(flag);
			MenuController.onPaused();
		}
	}

	public final int nextUnlocked() {

		int result = -1;

		// Reports at most one newly met unlock per call, checking ids 0, 1 and 2 in order, and
		// marks it reported. Returns -1 when none is new.
		if(!reportedUnlocks[0] && isUnlocked(0)){result = 0; reportedUnlocks[0] = true;}
		else
			if(!reportedUnlocks[1] && isUnlocked(1)){result = 1; reportedUnlocks[1] = true;}
			else
				if(!reportedUnlocks[2] && isUnlocked(2)){result = 2; reportedUnlocks[2] = true;}

		return result;
	}

	private static boolean isUnlocked(int unlockId) {
		boolean result = false;
		// Each test is an exact equality: 5 stages cleared, 10 tournaments won, or countRank
		// returning 0.
		if(unlockId == 0){result = stagesCleared == 5;}
		else if(unlockId == 1){result = MenuController.tournamentsWon == 10;}
		else if(unlockId == 2){result = MenuController.countRank() == 0;}

		return result;
	}

	public final void resetProgress() {
		resetPreferences();
		saveData(false,false);
		MenuController.initRankList();
	}

	public final int getPriority() {
		return 1;
	}

	public final void onAction(int dt) {
		updateMain(dt);
	}

	public final void onPointerPress(int type, int key) {
		keyMain(type, key);
	}

	public final void onSuspend() {
		MenuController.buildSummaryScreen();
	}

	public final void paintOverlay(Graphics g){
		MenuController.drawOverlay(g);
	}

	/**
	 * id - first selects the step: 0 allocates, 1..4 load the four number sprites, 5 the end-value
	 * digits, 7 the visibility flags.
	 */
	private static void loadNumberSprites(int first, int id) {

		if(id == first){
			if(numberSprites == null) numberSprites = new Sprite[4];
		}else if(id == first + 1){
			numberSprites[0] = new Sprite(Sprite.loadData(327689), true);
		}else if(id == first + 2){
			numberSprites[1] = new Sprite(Sprite.loadData(327686), true);
		}else if(id == first + 3){
			numberSprites[2] = new Sprite(Sprite.loadData(327682), true);
		}else if(id == first + 4){
			numberSprites[3] = new Sprite(Sprite.loadData(327685), true);
		}else if(id == first + 5){
			if(endValueDigits == null)
				endValueDigits = new Sprite(Sprite.loadData(524294), false);
		}else if(id == first + 6){
			return;
		}else if(id == first + 7){
			if(sideVisible == null){
				sideVisible = new boolean[2];
			}
		}
	}

	private static void resetArrows() {
		showArrows = false;

		for(int i = 0; i < 2; i++)
			sideVisible[i] = false;
	}

	private static void drawSideNumbers(Graphics g) {
		if(showArrows){

			// Numbers sit at the vertical centre, just right of the left arrow and mirrored from
			// the right edge. The end's value is drawn over the badge only when it is above 0.
			int sy = Device.getHeight() >> 1;
			int sx = arrowSprites[0].position[0]
			        + arrowSprites[0].size[0] + (numberSprites[leftSprite].getWidth() >> 1) + 3;

			if(sideVisible[0]){
				numberSprites[leftSprite].draw(g,sx,sy);
				if(leftSide > 0){
					endValueDigits.setFrame(leftSide);
					endValueDigits.draw(g,sx, sy);
				}
			}

			if(sideVisible[1]){
				numberSprites[rightSprite].draw(g, Device.getWidth() - sx, sy);

				if(rightSide > 0){
					endValueDigits.setFrame(rightSide);
					endValueDigits.draw(g, Device.getWidth() - sx, sy);
				}
			}
		}
	}

	private static void updateSideNumbers(int delta) {

		if(showArrows){

			boolean vleft = sideVisible[0];
			boolean vright = sideVisible[1];

			// A badge shows only while that end's last piece is outside the camera view. Until
			// both ends have a piece, the missing lastIndex is copied from the other, so both
			// badges refer to the single end piece.
			if(moveCount > 0){
				if(lastIndex[1] == -1) lastIndex[1] = lastIndex[0];
				else if(lastIndex[0] == -1) lastIndex[0] = lastIndex[1];
				else{
					sideVisible[0] = !camera.contains(pieceSprites[lastIndex[0]]);
					sideVisible[1] = !camera.contains(pieceSprites[lastIndex[1]]);
				}
			}

			if(isHumanTurn[currentPlayerNo] &&
					(sideVisible[0] || sideVisible[1])){

				// Outside mode 2 the human is always player 0. Sprites 0 and 1 are the plain left
				// and right badges; 2 and 3 replace them when a playable piece in the hand matches
				// that end.
				int player = 0;

				if(mode == 2) player = currentPlayerNo;

				rightSprite = 1;
				leftSprite = 0;

				for(int i = 0; i < selectableCounts[player]; i++){
					int lowA = lowEnd[hands[player][selectableSlots[player][i]]];
					int highA = highEnd[hands[player][selectableSlots[player][i]]];

					if(highA == rightSide || lowA == rightSide)
						rightSprite = 3;

					if(highA == leftSide || lowA == leftSide)
						leftSprite = 2;
				}
			}

			// A badge that just appeared takes the other badge's frame, or 0, so the two animate
			// in step.
			if(sideVisible[0] && !vleft){
				int parm = vright ? numberSprites[rightSprite].frame : 0;
				numberSprites[leftSprite].setFrame(parm);
			}
			if(sideVisible[1] && !vright){
				int parm = vleft ? numberSprites[leftSprite].frame : 0;
				numberSprites[rightSprite].setFrame(parm);
			}
			if(sideVisible[0]){
				numberSprites[leftSprite].animate(delta);
			}
			if(sideVisible[1]){
				numberSprites[rightSprite].animate(delta);
			}
		}
	}

	private static void releaseNumberSprites() {

		if(numberSprites != null){
			for(int i = 0; i < 4; i++)
				numberSprites[i].release();

			numberSprites = null;
		}

		if(endValueDigits != null)
			endValueDigits.release();
		endValueDigits = null;
		sideVisible = null;
	}

	private static void allocStates() {
		// Allocated once per game; a later startGame reuses the arrays until resetGame releases
		// them.
		if(states == null){
			states = new int[8];
			savedStates = new int[8];
			stateTimers = new int[8];
			timerActive = new boolean[8];
		}
	}

	private static void releaseStates() {
		states = null;
		savedStates = null;
		stateTimers = null;
		timerActive = null;
	}

	// Leaves the current state of the given channel and enters the new one.
	public static void setState(int key, int state){

		// The leave hook runs before states[key] changes, so hooks see the outgoing state; channel
		// 2 has no leave hook. A hook may call setState itself, which nests the change.
		if(key == 0){
			leaveGameState(states[key]);
		}else if(key == 1){
			leaveTurnState(states[key]);
		}else if(key == 2){
		}else if(key == 3){
			leaveBagState(states[key]);
		}else if(key == 4){
			leaveBonusState();
		}else if(key == 5){
			leaveTutorialStep();
		}

		states[key] = state;

		if(key == 0){
			enterGameState(states[key]);
		}
		else if(key == 1){
			enterTurnState(states[key]);
		}
		else if(key == 2){
			enterPlacementState(states[key]);
		}
		else if(key == 3){
			enterBagState(states[key]);
		}else if(key == 4){
			enterBonusState(states[key]);
		}else if(key == 5){
			enterTutorialStep();
		}
	}

	private static void setStateDelayed(int key, int state, int delay){
		// Parks the channel at 99 at once, running the leave hook now. The enter hook for the
		// saved state runs only when the timer fires.
		setState(key,99);
		savedStates[key] = state;
		stateTimers[key] = delay;
		timerActive[key] = true;
	}

	private static void updateStateTimers(int delta) {
		for(int i = 0; i < 8; i++){
			if(timerActive[i]){
				stateTimers[i] -= delta;
				// Fires once the timer goes below zero: 500 ms at 16 ms frames fires on the 32nd
				// frame (500 - 512 = -12). The flag clears before setState, so the new state may
				// arm another timer.
				if(stateTimers[i] < 0){
					timerActive[i] = false;
					setState(i,savedStates[i]);
				}
			}
		}
	}

	private static void resetGameState() {
		passCount = 0;
		// Written directly, so no enter hook runs; updateGameState handles state 1 on its next
		// pass.
		states[0] = 1;
	}

	private void updateGameState() {

		switch(states[0]){

		// Game states: 1 shows the opening banner, 2 seats and deals, 3 decides after a turn, 6
		// waits for the end panel and banner, 4 scores and records, 7 starts saving, and 5 is the
		// end, where confirm asks to go back.
		case 1:
			setHintVisible(false);
			showBanner(0);
			setState(0,2);
			return;

		case 2:
			setHintVisible(true);
			assignSeats(0);
			dealPieces();
			findFirstPlayer();
			setState(0,3);
			return;

		case 3: {
			int next = 99;

			// Runs after every turn, with currentPlayerNo still the player who just moved. Before
			// the chain starts, next stays 99 and the opening turn begins.
			if(chainStarted){

				if(pieceCounts[currentPlayerNo] == 0){

					MenuController.roundOver = true;

					if(isHumanTurn[currentPlayerNo]){
						Device.stopAll();
						Device.playSound(65569,1);

						// adaptiveLevel stays within 0..2, matching the length of roundLevels.
						if(mode == 0 && adaptiveLevel < 2) adaptiveLevel++;
					} else{
						Device.stopAll();
						Device.playSound(65570,1);
						if(mode == 0 && adaptiveLevel > 0) adaptiveLevel--;
					}

					if(isHumanTurn[currentPlayerNo])
						showBanner(2);
					else
						MenuController.showMessageBox(195,0,6,playerSeats[currentPlayerNo]);
					next = 6;

					if(isHumanTurn[currentPlayerNo] &&
							mode == 1 && difficulty == stagesCleared){
						stagesCleared++;
						MenuController.lockItemsAbove(MenuController.screens[3],stagesCleared);
					}

					if(isHumanTurn[currentPlayerNo])
						MenuController.bonusCounts[2] = 40;

				}else{

					if(selectableCounts[currentPlayerNo] == 0){

						passCount++;

						if(!MenuController.unlockedFlags[1]
						    && mode == 1 && currentPlayerNo == 0 && passCount == 1)
							MenuController.newUnlockFlags[1] = true;

					}else
						passCount = 0;

					// The turn passes on unless every player has passed in a row or both end
					// values are used up.
					if(passCount < playerCount && !isBlocked()){

						nextTurn(true);
						next = 99;

						if(mode == 2){
							MenuController.showTurnScreen();
							MenuController.openMenu(6);
						}else if(isHumanTurn[currentPlayerNo]){
							Device.playEffect();
							MenuController.setSoftKeys(27,0,9,0);
						}

					}else{
						MenuController.roundOver = true;
						showBanner(1);
						next = 6;
					}
				}
			}

			// With next at 99, turn state 1 starts the next player's turn, and the game channel
			// idles until turn state 3 sets it back to 3.
			if(next == 99)
				setState(1,1);
			setState(0,next);
			return;
		}

		case 4:

			// Outside modes 0 and 2 the round adds to the statistics and starts the bonus tally.
			// Modes 0 and 2 show the result screen instead, and mode 2 also counts a tournament.
			if(MenuController.roundOver){

				int total = 0;

				if(MenuController.roundOver)
					total = sumScore();

				if(mode != 2 && mode != 0){

					MenuController.statPlays++;
					MenuController.currentScore += total;
					if(MenuController.bestScore < total)
						MenuController.bestScore = total;
					MenuController.statTimeMs += elapsedTime;

					if(isHumanTurn[currentPlayerNo] && pieceCounts[currentPlayerNo] == 0)
						MenuController.gamesWon++;

					MenuController.startBonusTally();
					MenuController.screenAfterSave = 12;

				}else{

					if(MenuController.roundOver){
						MenuController.buildResultScreen();
						Device.stopAll();
						MenuController.openMenu(7);
						MenuController.busy = true;
						MenuController.screenAfterSave = 22;
					}

					if(mode == 2 && MenuController.roundOver)
						MenuController.tournamentsWon++;
				}

				MenuController.checkAchievements();
				setState(0,7);
				return;
			}
			requestNext();
			return;

		// Waits until the end panel is closed and the banner has finished before scoring.
		case 6:
			if(!MenuController.panelActive){
				if(showMessage) return;
				setState(0,4);
				return;
			}
			break;

		// Switches to the save screen with saveTick at 0, so the stepped saveData starts from step
		// 1.
		case 7:
			MenuController.busy = true;
			Device.stopAll();
			Device.playEffect();
			MenuController.saveTick = 0;
			MenuController.currentScreen = 21;
			MenuController.savePhase = 0;
			DCDots.loaded = false;
			setState(0,5);
			break;

		default:
			break;
		}
	}

	private static void enterGameState(int state) {
		switch(state){
		case 5:
			// Entering state 5 pans back to player 0's seat and clears key routing.
			camera.animateTo(1,0,focusX[playerSeats[0]],focusY[playerSeats[0]],-1,-1);
			setMainState(0);
			break;
		default:
			break;
		}
	}

	private static void leaveGameState(int state){
		switch(state){
		case 6:
			MenuController.setSoftKeys(-1,-1,-1,-1);
			break;
		default:
			break;
		}
	}

	private static void releaseTileImages() {
		tileImages = null;
	}

	private static void allocChain(int id) {
		if(id == 0)
			cellValues = new int[56];
		else if(id == 1)
			cellMarked = new boolean[56];
		else if(id == 2)
			sideTotals = new int[7];
		else if(id == 3){
			maxSteps = 10;
			sideDeltas = new int[] {4,-4,6,7,-11,-11,-7,6,4,4};
		}else if(id == 4)
			directionTable = new int[] {0,1,0,1,0,0,1,0,1,0};
		else if(id == 5){
			spans = new int[2][6];
			segmentCells = new int[][] {{3,3,3,5,5,4,4,2,2,2},{2,2,2,4,4,5,5,3,3,3}};
		}else if(id == 6)
			laneOffsets = new int[2][maxSteps];
		else if(id == 7)
			stepIndex = new int[2];
		else if(id == 8)
			magnitudes = new int[2];
		else if(id == 9)
			signs = new int[2];
		else if(id == 10)
			moveDirection = new int[2];
		else if(id == 11)
			spriteIndex = new int[2];
		else if(id == 12)
			afterAcross = new boolean[2];
		else if(id == 13)
			positions = new int[2][2];
		else if(id == 14)
			lastIndex = new int[2];
		else if(id == 15)
			laneCells = new int[2][maxSteps];
	}

	private static void resetChain() {

		for(int i = 0; i < cellValues.length; i++)
			cellMarked[i] = false;

		leftLimit = 28;
		rightLimit = 28;

		chainStarted = false;

		for(int i = 0; i < 7; i++)
			sideTotals[i] = 0;

		int offsetY = Device.getHeight() - boardSprite.size[1];
		boardSprite.setTopLeft(0,offsetY > 0 ? offsetY >> 1 : 0);

		boardSprite.visible = true;
		Entity.addToLayer(1, 0, boardSprite);

		overlaySprite.alignTo(boardSprite);
		overlaySprite.visible = true;
		Entity.addToLayer(1, 0, overlaySprite);

		moveCount = 0;

		activeIndex = -1;

		for(int i = 0; i < 2; i++){

			lastIndex[i] = -1;
			spans[i][2] = sizeTable[0][1];
			spans[i][5] = sizeTable[0][5];

			spans[i][1] = spans[i][2] >> 1;
			spans[i][4] = spans[i][5] >> 1;

			positions[i][0] = cellSprites[cellsPerRow].position[0];

			// Each reset copies fresh lane data, undoing segment shortening and laneCells swaps
			// from the last round.
			System.arraycopy(sideDeltas, 0, laneOffsets[i], 0, maxSteps);
			System.arraycopy(segmentCells[i], 0, laneCells[i], 0, maxSteps);

			if(i == 0){
				for(int j = 0; j < maxSteps; j++){
					if(directionTable[j] == 0)
						laneOffsets[0][j] = -laneOffsets[0][j];
				}

				// Both ends start at cell cellsPerRow; the left end is moved half a span right and
				// the right end half a span left.
				positions[0][0] += spans[0][1];
			}else
				positions[1][0] -= spans[1][1];

			positions[i][1] = cellSprites[cellsPerRow].position[1] + cellSprites[cellsPerRow].halfSize[1];
			spriteIndex[i] = cellsPerRow;

			stepIndex[i] = 0;
			moveDirection[i] = 0;
			magnitudes[i] = laneOffsets[i][stepIndex[i]];

			if(magnitudes[i] < 0)
				magnitudes[i] = - magnitudes[i];

			// The sign is the offset divided by its magnitude, e.g. -4 / 4 gives -1. A zero offset
			// would divide by zero, so lane tables must hold no zeros.
			signs[i] = laneOffsets[i][stepIndex[i]] / magnitudes[i];
			afterAcross[i] = false;
		}

		markerA.visible = false;
		Entity.addToLayer(1, 9, markerA);
		markerB.visible = false;
		Entity.addToLayer(1, 9, markerB);

		states[2] = 99;
	}

	private static void releaseChain() {
		laneOffsets = null;
		stepIndex = null;
		magnitudes = null;
		signs = null;
		moveDirection = null;
		afterAcross = null;
		boardSprite = null;
		overlaySprite = null;
		pieceSprites = null;
		positions = null;
		sideDeltas = null;
		directionTable = null;
		segmentCells = null;
		sizeTable = null;
		lastIndex = null;
		cellSprites = null;
		spans = null;
		laneCells = null;
		tileOffsets = null;
		tileShapes = null;
		spriteIndex = null;
	}

	private static void updatePlacement() {

		// A placement ends once camera.flags[3] is clear and the new piece has blinked for 1600
		// ms.
		if(states[2] == 1 && !camera.flags[3]
		      && pieceSprites[lastIndex[activeIndex]].elapsed >= 1600){

			pieceSprites[lastIndex[activeIndex]].stopBlink();

			setState(2, 99);

			if(tutorialActive){
				pendingFlag = true;
				setState(1,1);
				return;
			}

			// After a human double in mode 1, the bonus channel shows the hint. When the mover has
			// one piece left, a message box is shown instead. Otherwise turn state 7 checks
			// whether the next player can play.
			if(bonusFlag){
				if(pieceCounts[currentPlayerNo] == 1){
					MenuController.showMessageBox(200,4,1,playerSeats[currentPlayerNo]);
					return;
				}
				setState(4,1);
				return;
			}
			if(pieceCounts[currentPlayerNo] == 1){
				MenuController.showMessageBox(200,1,7,playerSeats[currentPlayerNo]);
				return;
			}
			setState(1, 7);
		}
	}

	private static void enterPlacementState(int state) {

		switch(state){

		case 1: {
			Device.stopAll();
			Device.playSound(65572,1);

			// Pans only when the piece is outside the view, then blinks it; updatePlacement ends
			// the state.
			Entity lp = pieceSprites[lastIndex[activeIndex]];

			if(!camera.contains(lp))
				camera.animateTo(1,0,lp.position[0],lp.position[1],-1,-1,true);

			pieceSprites[lastIndex[activeIndex]].blink(2,200);
			break;
		}
		default:
			break;
		}
	}

	// Which chain ends the piece fits: 1 left, 2 right, 3 both (or empty chain), 0 none.
	private static int matchSides(int cellValue) {

		int result = 0;

		if(!chainStarted)
			result = 3;
		else{
			if(leftSide == lowEnd[cellValue] ||
					leftSide == highEnd[cellValue]
			     ) result = 1;

			if(rightSide == highEnd[cellValue] ||
					rightSide == lowEnd[cellValue]
			     ){
				if(result == 1) result = 3;
				else
					result = 2;
			}
		}

		return result;
	}

	private static boolean isFlipped(boolean left, int cellValue) {

		boolean result = false;

		// Only a started chain can need flipping. On the left, a piece is flipped when its high
		// value matches the end and its low does not, e.g. end 3 and 1-3. On the right, it is
		// flipped when its low value matches and its high does not. Doubles never flip.
		if(chainStarted){
			if(left){
				if(leftSide != lowEnd[cellValue] &&
						leftSide == highEnd[cellValue]
				     ) result = true;
			}else if(rightSide != highEnd[cellValue] &&
						rightSide == lowEnd[cellValue]
				     ) result = true;
		}

		return result;
	}

	private static boolean addToChain(int cellValue, boolean left, boolean flipped) {

		boolean result = true;

		if(left && (matchSides(cellValue) == 1 || matchSides(cellValue) == 3)){

			// matchSides is checked for the requested end. When it fails, neither branch runs and
			// false is returned with the chain unchanged.
			if(!chainStarted){
				// The first piece sets both ends: right takes its low end and left takes the
				// value chosen below.
				chainStarted = true;
				rightSide = lowEnd[cellValue];
			}else
				leftLimit --;

			// Unflipped, the left end becomes the piece's high value and the right end its low
			// value; flipped reverses that. For example, end 3 with 1-3 on the left leaves 1.
			cellValues[leftLimit] = cellValue;

			if(flipped){
				cellMarked[leftLimit] = true;
				leftSide = lowEnd[cellValue];
			} else
				leftSide = highEnd[cellValue];

		}else if(!left && (matchSides(cellValue) == 2 || matchSides(cellValue) == 3)){

			if(!chainStarted){
				chainStarted = true;
			}else
				rightLimit ++;

			cellValues[rightLimit] = cellValue;

			if(flipped){
				cellMarked[rightLimit] = true;
				rightSide = highEnd[cellValue];
			} else
				rightSide = lowEnd[cellValue];

		}else
			result = false;

		return result;
	}

	// Positions the next piece sprite at the given end of the chain.
	private static void placePiece(int side, int move, int moveDir, int type, boolean across, int direction, int sign) {

		int points = -1;

		// across is true for an equal pair placed across the lane. It uses a single step instead of
		// the two half-steps of a normal piece.
		if(across){

			if(direction != 0){
				int it = spriteIndex[side] % 7;
				positions[side][0] += (xOffsets[it] >> 1) * sign;
				int py = positions[side][1] + (sizeTable[moveDir][3] + sizeTable[0][4]) * sign;

				pieceSprites[moveCount].sprites[0].setAnimation(2 + it,false,false);
				pieceSprites[moveCount].position[0] = positions[side][0] - sizeTable[0][1] - tileOffsets[it][0];
				pieceSprites[moveCount].position[1] = py - sizeTable[0][4] - tileOffsets[it][1];

				positions[side][1] += sizeTable[0][5] * sign;

				sideHighlights[side].position[0] = positions[side][0];
				sideHighlights[side].position[1] = positions[side][1] + sizeTable[0][4] * sign;

				if(sign == 1)
					sideHighlights[side].position[1] += sizeTable[0][3];

				markerA.sprite.setAnimation(0,false,false);
				markerB.sprite.setAnimation(0,false,false);
			}else{
				if(!cellSprites[spriteIndex[side]].containsPoint(positions[side][0] + sizeTable[moveDir][1] * type,positions[side][1]))
					spriteIndex[side] += type;

				int it = spriteIndex[side] % 7;
				int px = positions[side][0] + (sizeTable[moveDir][0] + sizeTable[1][1]) * sign;
				int shift = xOffsets[it] * sign >> 1;

				if(sign == 1)
					shift = -shift;

				pieceSprites[moveCount].sprites[0].setAnimation(16 + it,false,false);
				pieceSprites[moveCount].position[0] = px + shift - sizeTable[1][1] - tileShapes[it][0][0];
				pieceSprites[moveCount].position[1] = positions[side][1] - sizeTable[1][4] - tileOffsets[it][1];

				positions[side][0] += sizeTable[1][2] * sign;

				sideHighlights[side].position[0] = positions[side][0] + sizeTable[1][1] * sign;
				sideHighlights[side].position[1] = positions[side][1];

				markerA.sprite.setAnimation(1,false,false);
				markerB.sprite.setAnimation(1,false,false);
			}

		}else{

			// rs is the end value before this piece, since playPiece lays the sprite before
			// addToChain updates the ends. extend is 0 when the piece's near value (low with sign
			// 1, high with -1) already equals that end. It selects the frame set: 2 or 9
			// horizontal, 16 or 23 vertical.
			int rs = side == 0 ? leftSide : rightSide;
			int type2 = sign == 1 ? lowEnd[move] : highEnd[move];

			int extend = chainStarted && rs == type2 ? 0 : 1;

			// Scoring for the human seat, outside tutorials and slot swaps, adds the value left
			// exposed. For example, with sign 1, laying 2-5 on an end of 2 scores 5.
			if(playerSeats[currentPlayerNo] == 3 && !transitioning && !tutorialActive){
				points = extend != 0 ? type2 : sign == -1 ? lowEnd[move] : highEnd[move];
				MenuController.bonusCounts[0] += points;
			}

			if(moveDir == direction){

				if(moveDir == 0)
					positions[side][0] += (spans[side][1] + sizeTable[direction][0]) * sign;

			}else if(moveDir == 0){

				if(!cellSprites[spriteIndex[side]].containsPoint(positions[side][0],positions[side][1]))
					spriteIndex[side] += type;

				positions[side][0] += (sizeTable[moveDir][0] + sizeTable[direction][1]) * type;

				spans[side][2] = sizeTable[direction][2];
				spans[side][5] = sizeTable[direction][4];

				spans[side][1] = spans[side][2] >> 1;
				spans[side][4] = spans[side][5] >> 1;

			}else{

				positions[side][0] += xOffsets[spriteIndex[side] % 7] * type;

				positions[side][1] += (spans[side][4] + sizeTable[direction][4]) * type;

				spans[side][2] = sizeTable[direction][1];
				spans[side][5] = sizeTable[direction][5];

				spans[side][1] = spans[side][2] >> 1;
				spans[side][4] = spans[side][5] >> 1;
			}

			if(direction == 0){

				// Only the first pass moves x, by the current span in the direction of travel.
				for(int step = 0; step < 2; step ++){
					if(step == 0)
						positions[side][0] += spans[side][2] * sign;
				}

				int tpx = positions[side][0] - sizeTable[direction][0] * sign;

				if(!cellSprites[spriteIndex[side]].containsPoint(tpx,positions[side][1]))
					spriteIndex[side] += sign;

				int it = spriteIndex[side] % 7;

				int baseFrame = extend != 0 ? 2 : 9;

				pieceSprites[moveCount].sprites[0].setAnimation(baseFrame + it,false,false);
				pieceSprites[moveCount].position[0] = tpx
				 - sizeTable[direction][1]
				  - tileOffsets[it][0];

				pieceSprites[moveCount].position[1] = positions[side][1]
				    - sizeTable[direction][4] -
				     tileOffsets[it][1];

				sideHighlights[side].position[0] = positions[side][0] + sizeTable[direction][0] * sign;
				sideHighlights[side].position[1] = positions[side][1];

				markerA.sprite.setAnimation(0,false,false);
				markerB.sprite.setAnimation(0,false,false);

			}else{

				int it = spriteIndex[side] % 7;

				if(moveDir == 1)
					positions[side][0] += xOffsets[it] * sign;

				int cc = sign == -1 ? 1 : 0;

				for(int step = 0; step < 2; step ++){

					if(moveDir == 1 || step > 0)
						positions[side][1] += sizeTable[direction][4] * sign;

					int cc2 = (cc + 1) % 2;

					if(step > 0)
						positions[side][0] += tileShapes[it][cc2][0] - tileShapes[it][cc][0];
				}

				int baseFrame = extend != 0 ? 16 : 23;

				pieceSprites[moveCount].sprites[0].setAnimation(baseFrame + it,false,false);
				pieceSprites[moveCount].position[0] = positions[side][0]
				      - sizeTable[direction][1] -
				      tileShapes[it][sign == -1 ? 0 : 1][0];

				int by = sign == -1 ? positions[side][1]
				        : positions[side][1] - sizeTable[direction][4];

				pieceSprites[moveCount].position[1] = by - sizeTable[direction][3]
				         - tileOffsets[it][1];

				sideHighlights[side].position[0] = positions[side][0];
				sideHighlights[side].position[1] = positions[side][1] + sizeTable[direction][3] * sign;

				if(sign == 1)
					sideHighlights[side].position[1] += sizeTable[direction][3];

				markerA.sprite.setAnimation(1,false,false);
				markerB.sprite.setAnimation(1,false,false);
			}
		}

		if(playerSeats[currentPlayerNo] == 3 && !transitioning){

			int px = positions[side][0];
			int py = positions[side][1];

			if(isDouble[move]){

				// An equal pair scores twice its value, e.g. 4-4 gives 8, plus 15 in
				// bonusCounts[1].
				points = lowEnd[move] << 1;

				if(!tutorialActive){
					MenuController.bonusCounts[0] += points;
					MenuController.bonusCounts[1] += 15;
				}
			}

			if(points > 0 && showPopup){
				popupSprite.showText("+" + points,px,py,65280);
				popupSprite.animateTo(2, -1, 0, py - popupRise,0,
						popupStep);
			}
		}

		pieceSprites[moveCount].sprites[0].setFrame(move);
		pieceSprites[moveCount].anchor = 1;

		// pattern picks the front or back place, and laneCells the layer value, for the segment
		// this end is in.
		Entity.addToLayer(pattern[stepIndex[side]],
			  	laneCells[side][stepIndex[side]], pieceSprites[moveCount]);

		markerA.alignTo(pieceSprites[moveCount]);
		markerA.startAnim(2,0,-1);

		markerB.alignTo(pieceSprites[moveCount]);
		markerB.startAnim(2,0,-1);

		moveCount++;

		// After the first piece, the right highlight is set one piece width (or one across width)
		// to the right of the one just moved.
		if(moveCount == 1){
			sideHighlights[1].position[0] = sideHighlights[side].position[0] +
					sizeTable[across ? 1 : 0][2];
			sideHighlights[1].position[1] = sideHighlights[side].position[1];
		}
	}

	// Advances the layout of one chain end by one piece.
	private static void advanceChain(int side, int move){

		boolean across = isDouble[move];

		pieceSprites[moveCount].layerCount = 1;

		// Moves on to the next lane segment when at most one unit remains. afterAcross holds back a
		// second advance right after an equal pair laid across.
		if(magnitudes[side] <= 1 && !afterAcross[side]){

			// Worked through the right lane: the first segment is 4, so two pieces take it to 0.
			// The third piece moves to segment 1 (4 units), takes one unit for the bend and two
			// for itself, leaving 1.
			int prevMag = magnitudes[side];
			int prevDir = moveDirection[side];
			int prevSign = signs[side];

			stepIndex[side]++;

			magnitudes[side] = laneOffsets[side][stepIndex[side]];

			if(magnitudes[side] < 0)
				magnitudes[side] = - magnitudes[side];

			signs[side] = laneOffsets[side][stepIndex[side]] / magnitudes[side];

			moveDirection[side] = directionTable[stepIndex[side]];

			if(across && prevDir != moveDirection[side])
				across = false;

			// After a vertical run, the end's board cell is found again by searching every cell
			// for one containing the position. If none does, spriteIndex is left at cellCount.
			if(prevDir == 1){
				int c;
				for(c = 0; c < cellCount && !cellSprites[c].containsPoint(positions[side][0],positions[side][1]); c++){}

				spriteIndex[side] = c;
			}

			if(prevMag == 1){

				if(prevDir == 0 && moveDirection[side] == 1){

					// At a horizontal-to-vertical bend, swap the layer values of the runs on both
					// sides of the bend, in laneCells and in Entity, so draw order stays
					// consistent around the corner.
					int cv = laneCells[side][stepIndex[side]];
					int pv = laneCells[side][stepIndex[side] - 1];

					for(int c = stepIndex[side]; c < maxSteps && laneCells[side][c] == cv; c++)
						laneCells[side][c] = pv;

					for(int c = stepIndex[side] - 1; c > - 1 && laneCells[side][c] == pv; c--)
						laneCells[side][c] = cv;

					Entity.swapLayers(pv,cv);
				}

				placePiece(side, move, prevDir, prevSign, across,
						moveDirection[side], signs[side]);

			}else{
				magnitudes[side] --;

				// A negative prevMag means the last piece overran its segment. If the segment
				// after the new one has the same sign, it loses a unit, e.g. 6 becomes 5.
				if(prevMag < 0 && prevDir != moveDirection[side]){

					int p = stepIndex[side] + 1;

					int mag2;
					if((mag2 = laneOffsets[side][p]) < 0)
						mag2 = -mag2;

					int sign2 = laneOffsets[side][p] / mag2;

					if(prevSign == sign2)
						laneOffsets[side][p] = (mag2 - 1) * sign2;
				}

				placePiece(side, move, moveDirection[side], signs[side], across,
						moveDirection[side], signs[side]);
			}

		}else placePiece(side, move, moveDirection[side], signs[side], across,
				moveDirection[side], signs[side]);

		afterAcross[side] = across;

		// afterAcross keeps the final across value, which may have been cleared at a bend.
		magnitudes[side] -= across ? 1 : 2;

		lastIndex[side] = moveCount - 1;

		activeIndex = side;
	}

	private static boolean isBlocked() {
		boolean result = false;

		// Blocked when no piece left outside the chain can show either end value, even if the bag
		// or hands still hold pieces.
		if(sideTotals[leftSide] == 8 && sideTotals[rightSide] == 8)
			result = true;

		return result;
	}

	private static void allocCamera(int id) {
		if(id == 0){
			camera = new Entity();
		}else if(id == 1)
			cursorStart = new int[2];
		else if(id >= 2){
			setupCamera(id - 2);
		}
	}

	private static void setupCamera(int id) {
		if(id == 0){
			camera.setSize(Device.getWidth(),Device.getHeight());
		}else if(id == 1)
			camera.setBounds(boardSprite);
		else if(id == 2){
			stepSize = camera.size[0] / 4;

			if(camera.size[1] / 4 < stepSize)
				stepSize = camera.size[1] / 4;
		}
	}

	private static void resetCamera() {
		camera.alignTo(boardSprite);
		camera.setBounds(boardSprite);
		camera.flags[4] = true;
		Entity.cameraEnabled = true;

		Entity.camera = camera;
	}

	private static void releaseCamera() {
		camera = null;
		cursorStart = null;
	}

	private static void enterFreeLook() {
		cursorStart[0] = camera.position[0];
		cursorStart[1] = camera.position[1];

		setArrowsVisible(true);
		pickupSprite.visible = true;
		pickupSprite.sprite.setAnimation(1,false,false);
		highlightSprite.visible = false;

		moveY = 0;
		moveX = 0;
		cursorVisible = true;
	}

	private static void leaveFreeLook() {
		setArrowsVisible(false);

		// setArrowsVisible(false) also hid the left and right arrows used to choose an end, so
		// they come back when the turn is in state 4.
		if(states[1] == 4){
			arrowSprites[0].visible = true;
			arrowSprites[1].visible = true;
		}

		pickupSprite.visible = false;

		if(selectableCounts[currentPlayerNo] > 0)
			highlightSprite.visible = true;

		moveY = 0;
		moveX = 0;

		cursorVisible = false;
	}

	private static void handleKeyFreeLook(int type, int code) {
		int key = Device.mapKey(code);

		// A press sets a pan direction that updateFreeLook applies every frame, and a release
		// clears it. Confirm returns to selection and pans back to where free look began.
		if(type == 0){
			if(key == 53){
				setMainState(3);
				leaveFreeLook();
				camera.animateTo(1,0,cursorStart[0],cursorStart[1],-1,-1,true);
				return;
			}
			if(key == 52){
				moveX = -1;
				return;
			}
			if(key == 54){
				moveX = 1;
				return;
			}
			if(key == 50){
				moveY = -1;
				return;
			}
			if(key == 56){
				moveY = 1;
				return;
			}
		}else if(type == 1){
			if(key == 52 || key == 54){
				moveX = 0;
				return;
			}
			if(key == 50 || key == 56)
				moveY = 0;
		}
	}

	private static void updateFreeLook() {
		if(mainState == 1 || waitingConfirm){

			// Each arrow shows only if the camera can still move that way within its bounds.
			arrowSprites[0].visible = camera.position[0] > camera.minPos[0];
			arrowSprites[1].visible = camera.position[0] < camera.maxPos[0];

			arrowSprites[2].visible = camera.position[1] > camera.minPos[1];
			arrowSprites[3].visible = camera.position[1] < camera.maxPos[1];

			if(moveX != 0 || moveY != 0){
				int nx = camera.position[0];
				int ny = camera.position[1];

				if(moveX != 0)
					nx += stepSize * moveX;
				if(moveY != 0)
					ny += stepSize * moveY;

				camera.animateTo(1,0,nx,ny,-1,-1,true);
			}
		}
	}

	private static void shuffleBag() {

		if(bag == null)
			bag = new int[28];

		bagCount = 0;

		for(int i = 0; i < bag.length; i++)
			bag[i] = -1;

		// Places pieces 0..27 in random empty slots, retrying on taken ones, so every piece lands
		// exactly once and bagCount ends at 28.
		for(int i = 0; i < 28; i++){
			int k;
			do{
				k = randomValue() % 28;
			}while(bag[k] != -1);

			bag[k] = i;
			bagCount++;
		}

		if(rule == 0){
			counterSprite.alignTo(boardSprite);
			counterSprite.sprite.setFrame(13);
			counterSprite.visible = true;
			Entity.addToLayer(1, 0, counterSprite);
		}
	}

	private static int drawFromBag() {
		// Takes the top piece; bagCount must be above 0.
		int result = bag[--bagCount];
		bag[bagCount] = -1;
		return result;
	}

	private static void updateBagState() {
		switch(states[3]){
			case 1:
				if(!camera.flags[3] && counterSprite.elapsed >= 1600)
					setState(3,99);
			break;
			default:
			break;
		}
	}

	private static void enterBagState(int state) {
		switch(state){
		// Entering bag state 1 moves straight back to 99, so leaveBagState does the work: it
		// advances the bag counter and starts turn state 5, which draws the piece.
		case 1:
			setState(3,99);
			break;
		default:
			break;
		}
	}

	private static void leaveBagState(int state){
		if(state == 1){
			counterSprite.playFrame(bagCount - 2);
			setState(1,5);
		}
	}

	private static void handleKeyBag(int type, int key) {
		if(type == 0 && Device.mapKey(key) == 53 && states[3] == 1){
			setState(3,99);
		}
	}

	private static void releaseBag() {
		counterSprite = null;
	}

	private static void allocPlayers(int id) {

		if(id == 0){
			aiLevels = new int[3];
			aiSigns = new int[3];
		}else if(id == 1)
			handValueCounts = new int[3][7];
		else if(id == 2)
			candidateScores = new int[21];
		else if(id == 3)
			playerSeats = new int[4];
		else if(id == 4){
			focusX = new int[4];
			focusY = new int[4];
		}
		else if(id >= 5)
			setupPlayers(id - 5);
	}

	private static void setupPlayers(int id) {

		if(id == 0){
			for(int i = 0; i < 3; i++)
				sideSprites[i].alignTo(boardSprite);
		}
		else if(id == 1)
			baseY = boardSprite.position[1];
		else if(id == 2)
			rowY = baseY + (pieceHeight >> 2);
		else if(id == 3){

			// Checks whether the camera rests at, or is heading for, the old seat 3 target; if so,
			// it follows the new one.
			boolean yes = camera.position[0] == focusX[3] && camera.position[1] == focusY[3]
			      || camera.target[0] == focusX[3] && camera.target[1] == focusY[3];

			focusX[3] = cellSprites[cellsPerRow].position[0];
			focusY[3] = rowY - anchorOffset + (66 - (camera.halfSize[1] - Device.getTopOffset()));

			if(yes){
				camera.animateTo(1,0,focusX[3],focusY[3],-1,-1,true);
			}
		}
		else if(id == 4)
			setupFocus();
	}

	private static void setupFocus() {

		// Outside mode 2 each side seat gets its own target from board cells. In mode 2 the mover
		// always sits at seat 3, so every seat shares its target.
		if(mode != 2){
			focusX[3] = cellSprites[cellsPerRow].position[0];
			focusX[0] = cellSprites[0].position[0];
			focusY[1] = cellSprites[cellsPerRow].position[1];
			focusX[2] = cellSprites[6].position[0];
			focusY[0] = boardSprite.position[1];
			focusX[1] = focusX[3];
			focusY[2] = focusY[0];
		}else{
			for(int i = 0; i < 4; i++){
				if(i == 3) continue;
				focusX[i] = focusX[3];
				focusY[i] = focusY[3];
			}
		}
	}

	private static void resetPlayers() {

		pendingBonus = false;
		drawsInRow = 0;
		hands = new int[playerCount][28];
		pieceCounts = new int[playerCount];
		selectableSlots = new int[playerCount][28];
		selectableCounts = new int[playerCount];
		chainStarted = false;

		isHumanTurn = new boolean[playerCount];

		// Hands are sized by playerCount, so restoreSlot sets playerCount before resetLevel
		// reaches this.
		if(mode == 2)
			for(int i = 0; i < playerCount; i++)
				isHumanTurn[i] = true;
		else{
			isHumanTurn[0] = true;
			for(int i = 1; i < playerCount; i++)
				isHumanTurn[i] = false;
		}

		int v;

		// Mode 1 takes the level from the chosen difficulty; other modes use adaptiveLevel, which rises
		// after the human wins mode 0 rounds.
		if(mode == 1)
			v = difficultyLevels[difficulty];
		else
			v = roundLevels[adaptiveLevel];

		int sign = 1;

		if(v < 0){
			v = -v;
			sign = -1;
		}

		// All three AI slots share one level and sign, e.g. difficulty 4 gives level 1 with sign
		// 1.
		for(int i = 0; i < 3; i++){
			aiLevels[i] = v;
			aiSigns[i] = sign;

			for(int j = 0; j < 7; j++)
				handValueCounts[i][j] = 0;
		}

		for(int i = 0; i < 3; i++){
			sideSprites[i].visible = false;
			Entity.addToLayer(1, 1, sideSprites[i]);
		}

		shownHandSize = 0;

		setupFocus();

		states[1] = 99;
	}

	private static void releasePlayers() {
		focusX = null;
		focusY = null;
		sideSprites = null;
		playerSeats = null;
		aiLevels = null;
		aiSigns = null;
		handValueCounts = null;
		candidateScores = null;
	}

	private static void dealPieces() {

		int initialPieces;

		// Deals round-robin from the top of the bag, one piece per player per pass.
		if(playerCount == 2)
			initialPieces = 7;
		else
			initialPieces = 5;

		// Shift binds after addition: 7 pieces with pieceStep 20 give (140 + 20) >> 1 = 80 to the
		// left of centre.
		int spriteX = boardSprite.halfSize[0] - (initialPieces * pieceStep + pieceStep >> 1);

		stackTop = 28 - initialPieces;

		for(int i = 0; i < initialPieces; i++)
			for(int j = 0; j < playerCount; j++){

				int cellValue = drawFromBag();
				hands[j][pieceCounts[j]] = cellValue;
				pieceCounts[j]++;

				if(playerSeats[j] == 3){

					// The human's slot i is drawn by pieceSprites[27 - i]; other players' pieces
					// are only counted for their AI.
					Entity lp = pieceSprites[27 - i];

					lp.setPos(spriteX + i * pieceStep, baseY);
					lp.layerCount = 2;
					lp.sprites[0].setAnimation(0,false,false);
					lp.sprites[1].setAnimation(1,false,false);
					lp.sprites[1].setFrame(cellValue);
					lp.visible = true;
					Entity.addToLayer(0,9,lp);
					shownHandSize ++;
				}else{
					trackPiece(j,cellValue,1);
				}
			}

		// Side sprites show a hand's size through frame count - 1.
		for(int i = 0; i < playerCount; i++){
			if(playerSeats[i] != 3){
				sideSprites[playerSeats[i]].sprite.setFrame(initialPieces - 1);
				sideSprites[playerSeats[i]].visible = true;
			}
		}

		counterSprite.sprite.setFrame(13);

		for(int i = 0; i < playerCount; i++)
			updateSelectable(i);

		resetHandSprites();
		layoutHand(false);
	}

	private static void findFirstPlayer() {
		// Starting at 27 means openingOrder's last entry can never win. If nothing earlier is found,
		// player 0 and slot 27 remain.
		int bestVal = 27;
		bestSlot = 27;
		bestPlayer = 0;

		for(int i = 0; i < playerCount; i++){
			for(int j = 0; j < pieceCounts[i]; j++){
				for(int s = 0; s < 28; s++){
					if(openingOrder[s] == hands[i][j] && s < bestVal){
						bestVal = s;
						bestPlayer = i;
						bestSlot = j;
					}
				}
			}
		}

		currentPlayerNo = bestPlayer;
		if(mode == 2){
			MenuController.showTurnScreen();
			MenuController.openMenu(6);

			nextTurn(false);
		}
	}

	private static void updateSelectable(int player) {

		selectableCounts[player] = 0;

		for(int i = 0; i < pieceCounts[player]; i++){
			if(chainStarted){
				if(matchSides(hands[player][i]) != 0){
					selectableSlots[player][selectableCounts[player]] = i;
					selectableCounts[player]++;
				}
			}else if(i == bestSlot && player == bestPlayer){
				selectableSlots[player][selectableCounts[player]] = i;
				selectableCounts[player]++;
			}
		}
	}

	private static void updateTurn() {

		if(selectableCounts[currentPlayerNo] == 0){

			// Once the bag is empty, or under the block rule (1), the player simply passes.
			if(rule != 0 || selectableCounts[currentPlayerNo] != 0 || bagCount <= 0){
				pendingBonus = false;
				drawsInRow = 0;
				endTurn();
				MenuController.showMessageBox(193,1,3,playerSeats[currentPlayerNo]);
				return;
			}

			drawsInRow ++;

			int nextPlayer;

			while((nextPlayer = randomValue() % playerCount) == currentPlayerNo){}

			if(!MenuController.unlockedFlags[3] && !MenuController.newUnlockFlags[3] &&
					drawsInRow == 4 && isHumanTurn[currentPlayerNo] && mode == 1)
				MenuController.newUnlockFlags[3] = true;

			if(drawsInRow == 4){
				MenuController.showMessageBox(197,1,6,playerSeats[nextPlayer]);
				if(mode != 2){
					setState(1,99);
					return;
				}
			}else if(drawsInRow == 7){
				MenuController.showMessageBox(198,1,6,playerSeats[nextPlayer]);
				if(mode != 2){
					setState(1,99);
					return;
				}
			}else{
				if(drawsInRow != 11){
					setState(1,6);
					return;
				}
				MenuController.showMessageBox(199,1,6,playerSeats[nextPlayer]);
				if(mode != 2){
					setState(1,99);
					return;
				}
			}

		}else if(endTurnFlag){
			pendingBonus = false;
			drawsInRow = 0;

			if(chainStarted && isHumanTurn[currentPlayerNo] &&
					matchSides(hands[currentPlayerNo][selectedSlot()]) == 3){
				setState(1,4);
				return;
			}

			playSelected(-1);
		}
	}

	private static void trackPiece(int player, int cellValue, int value) {

		// AI players are numbered 1..3 but stored from index 0. value is +1 when a piece enters
		// the hand and -1 when it leaves.
		player--;

		if(aiLevels[player] >= 1){

			handValueCounts[player][lowEnd[cellValue]] += value;

			if(!isDouble[cellValue])
				handValueCounts[player][highEnd[cellValue]] += value;
		}
	}

	private static int chooseAiPiece(int player) {

		int result = 0;

		// With one candidate, or at level 0, the first playable piece is taken.
		if(selectableCounts[player] > 1){

			int ai = player - 1;

			if(aiLevels[ai] != 0){

				for(int i = 0; i < selectableCounts[player]; i++){
					int cellValue = hands[player][selectableSlots[player][i]];

					// The score is both values summed, plus sign times how many hand pieces share
					// each value, plus sign times 12 for a double at level 2. For example, at
					// level 1 with sign 1, piece 2-5 with counts 1 for value 2 and 2 for value 5
					// scores 7 + 1 + 2 = 10.
					candidateScores[i] = lowEnd[cellValue] + highEnd[cellValue];

					if(aiLevels[ai] >= 1){
						candidateScores[i] += aiSigns[ai] * handValueCounts[ai][lowEnd[cellValue]];

						if(!isDouble[cellValue])
							candidateScores[i] += aiSigns[ai] * handValueCounts[ai][highEnd[cellValue]];
					}

					if(aiLevels[ai] >= 2 && isDouble[cellValue])
						candidateScores[i] += aiSigns[ai] * 12;

					// Ties go to the later candidate because the test uses >=.
					if(candidateScores[i] >= candidateScores[result])
						result = i;
				}
			}
		}

		// Removes the chosen piece from the AI's value counts, so selectedSlot must run only once
		// per AI move.
		trackPiece(player,hands[player][selectableSlots[player][result]],-1);
		return selectableSlots[player][result];
	}

	private static void playPiece(int player, int selected, boolean left, boolean flipped) {

		// The sprite is laid before addToChain, so placePiece reads the ends as they were before
		// the play.
		advanceChain(left ? 0 : 1, hands[player][selected]);

		boolean valid = addToChain(hands[player][selected],left,flipped);

		if(valid){

			if(!tutorialActive)
				hasMoved = true;

			sideTotals[lowEnd[hands[player][selected]]]++;
			sideTotals[highEnd[hands[player][selected]]]++;

			if(mode == 1 && isDouble[hands[player][selected]] && isHumanTurn[player]){
				bonusFlag = true;
				bonusPieces ++;
			}

			// Closes the gap left by the played slot; selectableSlots is rebuilt by
			// updateSelectable at the next turn state 2.
			for(int i = 0; i < pieceCounts[player]; i++)
				if(i >= selected)
					hands[player][i] = hands[player][i + 1];
			pieceCounts[player]--;
			Device.playEffect();
		}
	}

	private static void nextTurn(boolean advance) {

		if(advance){
			currentPlayerNo++;
			currentPlayerNo %= playerCount;
		}

		// Mode 2 moves the new mover to seat 3 and rebuilds the shown hand from that player's
		// hand.
		if(mode == 2){

			assignSeats(currentPlayerNo);
			refreshHand();

			for(int i = 0; i < playerCount; i++){
				if(playerSeats[i] != 3)
					sideSprites[playerSeats[i]].sprite.setFrame(pieceCounts[i] - 1);
			}
		}

		if(!tutorialActive)
			hasMoved = false;
	}

	// Maps each player to a screen seat; seat 3 is the player's own hand.
	private static void assignSeats(int value) {

		for(int i = 0; i < 3; i++){
			if(playerSeats[i] != 3)
				sideSprites[playerSeats[i]].visible = false;
		}

		// With two players, value takes seat 3 and the other player seat 1. For example, value 1
		// puts player 1 at the bottom and player 0 at seat 1.
		if(playerCount == 2){
			int first = value % playerCount;
			int second = (1 + value) % playerCount;

			playerSeats[first] = 3;
			playerSeats[second] = 1;

			sideSprites[playerSeats[second]].visible = true;

			return;
		}

		// With three or four players, the player numbered value sits at seat 3 and the rest follow
		// round seats 0, 1 and 2. With three players the unused side sprite is hidden, and value 3
		// changes nothing.
		switch(value){

		case 0:
			playerSeats[0] = 3;
			playerSeats[1] = 0;
			playerSeats[2] = 1;
			sideSprites[0].visible = true;
			sideSprites[1].visible = true;

			if(playerCount == 4){
				playerSeats[3] = 2;
				sideSprites[2].visible = true;
			}else
				sideSprites[2].visible = false;
			break;

		case 1:
			playerSeats[0] = 2;
			playerSeats[1] = 3;
			playerSeats[2] = 0;

			sideSprites[2].visible = true;
			sideSprites[0].visible = true;

			if(playerCount == 4){
				playerSeats[3] = 1;
				sideSprites[1].visible = true;
			}else
				sideSprites[1].visible = false;
			break;

		case 2:
			playerSeats[0] = 1;
			playerSeats[1] = 2;
			playerSeats[2] = 3;

			sideSprites[1].visible = true;
			sideSprites[2].visible = true;

			if(playerCount == 4){
				playerSeats[3] = 0;
				sideSprites[0].visible = true;
			}else
				sideSprites[0].visible = false;
			break;

		case 3:
			if(playerCount == 4){
				playerSeats[0] = 0;
				playerSeats[1] = 1;
				playerSeats[2] = 2;
				playerSeats[3] = 3;

				sideSprites[0].visible = true;
				sideSprites[1].visible = true;
				sideSprites[2].visible = true;
			}
			break;

		default:
			break;
		}
	}

	private static void updateTurnState() {

		switch(states[1]){

		case 1:
			// Once camera.flags[3] clears, a turn waits 500 ms in 99 before state 2, and AI turns
			// also show the pickup animation. Tutorial turns go straight to state 2.
			if(!camera.flags[3]){
				if(tutorialActive){
					setState(1,2);
					return;
				}

				if(!isHumanTurn[currentPlayerNo]){
					pickupSprite.visible = true;
					pickupSprite.sprite.setAnimation(3,false,false);
				}

				setStateDelayed(1,2,500);
				return;
			}
			break;

		case 2:
			updateTurn();
			return;

		case 3:
			setState(0,3);
			setState(1,99);
			break;

		case 5:
			// The draw stays on screen until the camera settles and the blink has run 1000 ms, or
			// ends at once when skipped. leaveTurnState is called directly, leaving states[1] at 2
			// without running the state 2 enter hook.
			if(!skipRequested && (camera.flags[3] || activeSprite.elapsed < 1000))
				break;
			leaveTurnState(5);
			return;

		case 6:
			// Clears a pending achievement after a human draw; the draw itself starts through bag
			// state 1.
			if(MenuController.newUnlockFlags[5] &&
				isHumanTurn[currentPlayerNo])
				MenuController.newUnlockFlags[5] = false;

			setState(1,99);
			setState(3,1);
			return;

		case 7: {
			// After a play, checks whether the next player holds any piece that fits. If not, and
			// the mover still has pieces, a message box is shown instead of returning to game
			// state 3.
			int others = 0;
			int objectId = (currentPlayerNo + 1) % playerCount;

			for(int i = 0; i < pieceCounts[objectId]; i++){
				if(matchSides(hands[objectId][i]) != 0){
					others = 1;
				}
			}

			if(others == 0 && pieceCounts[currentPlayerNo] > 0){
				MenuController.showMessageBox(201,1,3,playerSeats[objectId]);
				return;
			}
			setState(1,3);
			return;
		}

		default:
			break;
		}
	}

	private static void enterTurnState(int state){

		switch(state){

		case 1:
			pathActive = false;

			// AI turns route keys to handleKeyWait so the player can skip the wait.
			if(!isHumanTurn[currentPlayerNo]){
				setAiTurnMode(true);
			}

			camera.animateTo(1,0,focusX[playerSeats[currentPlayerNo]],focusY[playerSeats[currentPlayerNo]],-1,-1,true);
			return;

		case 2: {
			updateSelectable(currentPlayerNo);

			endTurnFlag = !isHumanTurn[currentPlayerNo];

			// hl marks which ends the hand can match. A human gets end highlights and badges once
			// a piece is on the chain.
			boolean[] hl = new boolean[2];

			for(int i = 0; i < selectableCounts[currentPlayerNo]; i++){

				int lowA = lowEnd[hands[currentPlayerNo][selectableSlots[currentPlayerNo][i]]];
				int highA = highEnd[hands[currentPlayerNo][selectableSlots[currentPlayerNo][i]]];

				if(!hl[1])
					hl[1] = highA == rightSide || lowA == rightSide;

				if(!hl[0])
					hl[0] = highA == leftSide || lowA == leftSide;
			}

			if(isHumanTurn[currentPlayerNo] && moveCount > 0){
				for(int i = 0; i < 2; i++){
					sideHighlights[i].sprite.setAnimation(hl[i] ? 1 : 0,false,false);
					sideHighlights[i].visible = true;
				}
				showArrows = true;
			}

			if(isHumanTurn[currentPlayerNo]){
				refreshHand();
				setMainState(3);
				pickupSprite.visible = true;
				pickupSprite.sprite.setAnimation(2,false,false);
			}

			// In the tutorial, reaching state 2 after a play marks the step done.
			if(pendingFlag){
				stageStarted = true;
				pendingFlag = false;
				return;
			}
			break;
		}

		case 4:
			arrowSprites[0].visible = true;
			arrowSprites[1].visible = true;
			return;

		case 5:
			drawPiece();

			if(!skipRequested){

				// The human's drawn piece blinks in the hand and the markers frame it. For another
				// seat, the side sprite blinks between its new and old size frames.
				if(playerSeats[currentPlayerNo] == 3){
					activeSprite = pieceSprites[stackTop];

					if(!camera.containsRect(activeSprite.position[0],focusY[3],activeSprite.halfSize[0],activeSprite.halfSize[1],activeSprite.anchor))
						camera.animateTo(1,0,activeSprite.position[0],focusY[3],-1,-1,true);

					activeSprite.blink(2,200);

				}else{
					activeSprite = sideSprites[playerSeats[currentPlayerNo]];
					camera.animateTo(1,0,focusX[playerSeats[currentPlayerNo]],focusY[playerSeats[currentPlayerNo]],24,24);

					activeSprite.blinkFrames(2,200, new int[]{pieceCounts[currentPlayerNo] - 1,pieceCounts[currentPlayerNo] - 2});
				}

				if(playerSeats[currentPlayerNo] == 3){
					markerA.sprite.setAnimation(2,false,false);
					markerA.alignTo(activeSprite);
					markerA.startAnim(2,0,-1);
				}

				if(playerSeats[currentPlayerNo] == 3){
					markerB.sprite.setAnimation(2,false,false);
					markerB.alignTo(activeSprite);
					markerB.startAnim(2,0,-1);
				}

				if(isHumanTurn[currentPlayerNo])
					setMainState(3);
			}
			break;

		default:
			break;
		}
	}

	private static void leaveTurnState(int state){

		switch(state){
		case 1:
			// Outside mode 2, the edge strip of the AI's seat shows whose turn it is.
			if(mode != 2 && playerSeats[currentPlayerNo] != 3){
				pathActive = true;
				pathTiles.setAnimation(playerSeats[currentPlayerNo],true,false);
				return;
			}
			break;

		case 4:
			arrowSprites[0].visible = false;
			arrowSprites[1].visible = false;
			break;

		case 5:
			if(activeSprite != null){
				activeSprite.endBlink();
			}else{
				Sprite s;
				if((s = counterSprite.sprite).frame > 1) s.setFrame(s.frame - 1);
				else
					counterSprite.visible = false;
			}

			// Written directly so the state 2 enter hook does not rebuild selectableSlots.
			// drawPiece has already appended the drawn piece if it fits, and updateTurn runs on
			// the next frame.
			states[1] = 2;

			endTurnFlag = !isHumanTurn[currentPlayerNo];

			if(playerSeats[currentPlayerNo] == 3){
				showArrows = true;
				return;
			}
			break;

		default:
			break;
		}
	}

	private static void refreshHand() {

		// In mode 2 the hand sprites are rebuilt for the new mover: sprites no longer needed below
		// the new stackTop are hidden, and faces are refilled.
		if(mode == 2){

			updateSelectable(currentPlayerNo);

			int newStack;

			if((newStack = 28 - pieceCounts[currentPlayerNo]) > stackTop){
				for(int i = stackTop; i < newStack; i++)
					pieceSprites[i].visible = false;
			}

			stackTop = newStack;

			shownHandSize = pieceCounts[currentPlayerNo];

			layoutHand(false);
		}

		for(int i = 27; i >= stackTop; i--){

			int k;

			// Background frames: 1 for slot 0, 2 for the last shown slot, 3 between them, and 4
			// when only one piece is shown.
			if(i == 27)
				k = 1;
			else if(i == stackTop)
				k = 2;
			else
				k = 3;

			pieceSprites[i].sprites[0].setFrame(k);

			if(mode == 2){
				pieceSprites[i].sprites[1].setFrame(hands[currentPlayerNo][27 - i]);
				pieceSprites[i].visible = true;
				pieceSprites[i].position[1] = baseY;
			}
		}

		if(shownHandSize == 1)
			pieceSprites[stackTop].sprites[0].setFrame(4);

		// Playable pieces are raised to rowY, with frames joined into runs: 5 starts a run of
		// neighbouring slots, 7 continues it, 6 ends it and 8 stands alone. For example, slots 1,
		// 2 and 4 get 5, 6 and 8.
		if(selectableCounts[currentPlayerNo] > 0){

			int[] slots = selectableSlots[currentPlayerNo];
			int count = selectableCounts[currentPlayerNo];

			for(int n = 0; n < count; n++){
				Entity lp = pieceSprites[27 - slots[n]];

				// Frame depends on whether the neighbouring slots are also playable.
				int k;

				if(n == 0){
					if(n < count - 1){
						if(slots[n + 1] - 1 == slots[n])
							k = 5;
						else
							k = 8;
					}else
						k = 8;

				}else if(slots[n - 1] + 1 == slots[n]){

					if(n < count - 1){
						if(slots[n + 1] - 1 == slots[n])
							k = 7;
						else
							k = 6;
					}else
						k = 6;

				}else if(n < count - 1){
					if(slots[n + 1] - 1 == slots[n])
						k = 5;
					else
						k = 8;
				}else
					k = 8;

				lp.sprites[0].setFrame(k);
				lp.position[1] = rowY;
			}

			cursorSlot = 0;

			focusSelected();
		}
	}

	private static void handleKeySelect(int type, int key) {

		if(type == 0){
			int key2;

			// Free look opens only during the human's own unplayed turn at seat 3, with a playable
			// piece.
			if((key2 = Device.mapKey(key)) == 50 && playerSeats[currentPlayerNo] == 3
					&& selectableCounts[currentPlayerNo] > 0
					&& states[1] == 2
					&& isHumanTurn[currentPlayerNo]
					&& !hasMoved){
				setMainState(1);
				enterFreeLook();
			}

			// In turn state 4, where both ends fit, confirm or left lays the piece on the left and
			// right lays it on the right.
			if(states[1] == 4){

				int direction = -1;

				if(key2 == 53)
					direction = 0;
				else if(key2 == 52)
					direction = 0;
				else if(key2 == 54)
					direction = 1;

				if(direction != -1){
					playSelected(direction);
					return;
				}

			}else{
				if(key2 == 53){
					endTurnFlag = true;
					return;
				}

				// The raw, unmapped code 48 empties the hand when MenuController.cheatUnlocked is
				// set, so the next game-state check ends the round.
				if(key == 48){
					if(MenuController.cheatUnlocked){
						pieceCounts[currentPlayerNo] = 0;
						setState(0,3);
						return;
					}
				}else if(selectableCounts[currentPlayerNo] > 1){

					// Left and right wrap the cursor over selectableSlots, e.g. with 3 choices,
					// left from 0 goes to 2.
					int rowYv = cursorSlot;

					if(key2 == 52){
						if(--rowYv < 0){
							rowYv = selectableCounts[currentPlayerNo] - 1;
						}
					}else if(key2 == 54){
						rowYv = (rowYv + 1) % selectableCounts[currentPlayerNo];
					}

					if(rowYv != cursorSlot){
						cursorSlot = rowYv;
						focusSelected();
					}
				}
			}
		}
	}

	private static int selectedSlot() {
		// Humans take the cursor's slot. AI players choose through chooseAiPiece, which also
		// updates their value counts.
		if(isHumanTurn[currentPlayerNo])
			return selectableSlots[currentPlayerNo][cursorSlot];
		return chooseAiPiece(currentPlayerNo);
	}

	private static void playSelected(int direction) {

		int pickedIndex = selectedSlot();

		boolean left;

		// With no direction given, the piece goes left whenever it fits the left end.
		if(direction == -1){
			left = matchSides(hands[currentPlayerNo][pickedIndex]) == 1
			|| matchSides(hands[currentPlayerNo][pickedIndex]) == 3;
		}else
			left = direction == 0;

		playPiece(currentPlayerNo,pickedIndex,left,isFlipped(left,hands[currentPlayerNo][pickedIndex]));

		setState(2,1);

		setState(1, 99);

		if(playerSeats[currentPlayerNo] == 3){

			// Each hand slot after the played one takes over the frames of the slot one place
			// further on. The freed sprite at stackTop is then hidden and the hand closes up.
			for(int i = (27 - selectableSlots[currentPlayerNo][cursorSlot]); i > stackTop; i--){
				Entity lp = pieceSprites[i - 1];

				pieceSprites[i].sprites[0].setFrame(lp.sprites[0].frame);
				pieceSprites[i].sprites[1].setFrame(lp.sprites[1].frame);
			}

			shownHandSize--;

			pieceSprites[stackTop].visible = false;
			stackTop++;
			layoutHand(false);

		}else if(pieceCounts[currentPlayerNo] == 0){
			sideSprites[playerSeats[currentPlayerNo]].visible = false;
		}else
			sideSprites[playerSeats[currentPlayerNo]].sprite.setFrame(sideSprites[playerSeats[currentPlayerNo]].sprite.frame - 1);

		endTurn();
	}

	private static void drawPiece() {

		int v = drawFromBag();

		hands[currentPlayerNo][pieceCounts[currentPlayerNo]] = v;
		boolean bonus = false;

		// A drawn piece that fits is added to selectableSlots at once, and for the human the
		// cursor goes back to the first choice.
		if(matchSides(v) != 0){
			bonus = true;
			selectableSlots[currentPlayerNo][selectableCounts[currentPlayerNo]] = pieceCounts[currentPlayerNo];
			selectableCounts[currentPlayerNo]++;

			if(playerSeats[currentPlayerNo] == 3)
				cursorSlot = 0;
		}

		pieceCounts[currentPlayerNo]++;

		if(playerSeats[currentPlayerNo] == 3){
			stackTop--;

			pieceSprites[stackTop].sprites[0].setAnimation(0,false,false);

			// The previous top piece gets the middle frame, or frame 1 if it was the only one. The
			// new piece gets frame 8 when playable, otherwise 2.
			if(shownHandSize >= 2)
				pieceSprites[stackTop + 1].sprites[0].setFrame(3);
			else
				pieceSprites[stackTop + 1].sprites[0].setFrame(1);

			if(bonus)
				pieceSprites[stackTop].sprites[0].setFrame(8);
			else
				pieceSprites[stackTop].sprites[0].setFrame(2);

			pieceSprites[stackTop].layerCount = 2;
			pieceSprites[stackTop].sprites[1].setAnimation(1,false,false);
			pieceSprites[stackTop].sprites[1].setFrame(v);

			pieceSprites[stackTop].position[1] = bonus ? rowY : baseY;

			pieceSprites[stackTop].visible = true;
			Entity.addToLayer(0,9,pieceSprites[stackTop]);

			shownHandSize++;
			layoutHand(bonus);

		}else{
			sideSprites[playerSeats[currentPlayerNo]].sprite.setFrame(sideSprites[playerSeats[currentPlayerNo]].sprite.frame + 1);
		}

		int low = lowEnd[v];
		int high = highEnd[v];

		if(low == rightSide || high == rightSide)
			sideHighlights[1].sprite.setAnimation(1,false,false);

		if(low == leftSide || high == leftSide)
			sideHighlights[0].sprite.setAnimation(1,false,false);

		if(!isHumanTurn[currentPlayerNo]){
			trackPiece(currentPlayerNo,v,1);
		}
	}

	private static void layoutHand(boolean updatePosition) {

		// Centres the hand on the board; with anchorWidth 24, pieceStep 20 and 7 pieces the first
		// piece sits (24 - 140) >> 1 = -58 from centre.
		int startPixels = boardSprite.halfSize[0] + (anchorWidth - shownHandSize * pieceStep >> 1);

		for(int i = 27; i >= stackTop; i--)
			pieceSprites[i].position[0] = startPixels + (27 - i) * pieceStep;

		if(updatePosition)
			focusSelected();
	}

	private static void endTurn() {

		// Humans lose their highlights, badges and raised pieces. For AI turns, key routing goes
		// back to previousState.
		if(isHumanTurn[currentPlayerNo]){

			resetHandSprites();

			setMainState(0);

			for(int i = 0; i < 2; i++)
				sideHighlights[i].visible = false;

			showArrows = false;

		}else if(!isHumanTurn[currentPlayerNo])
			setAiTurnMode(false);

		pickupSprite.visible = false;
	}

	private static void resetHandSprites() {

		for(int i = stackTop; i < 28; i++){
			pieceSprites[i].sprites[0].setFrame(0);
			pieceSprites[i].position[1] = baseY;
		}

		highlightSprite.visible = false;
	}

	private int sumScore() {

		int result = 0;

		// The total is the sum of the three score parts; it is not submitted while the cheat is on.
		for(int i = 0; i < 3; i++)
			result += MenuController.bonusCounts[i];

		if(!MenuController.cheatUnlocked) submitScore(result,true);
		return result;
	}

	private static void allocHud(int id) {

		if(id == 0){
			highlightSprite = new Entity();
			highlightSprite.load(highlightImages, true);
		}
		else if(id == 1)
			popupSprite = new Entity();
		else if(id == 2){
			sideHighlights = new Entity[2];
			for(int i = 0; i < 2; i++){
				sideHighlights[i] = new Entity();
				sideHighlights[i].load(sideImages, false);
			}
		}else if(id == 3){
			pathPositions = new int[3][2];
			pathStart = new int[3];
			pathLength = new int[3];
			pathCount = new int[3];
		}else if(id >= 4){
			setupHud(id - 4);
		}
	}

	private static void setupHud(int id) {
		if(id == 0){
			// The left and right arrows sit 2 pixels in from the edges, at mid height.
			int sy = camera.halfSize[1] - arrowSprites[0].halfSize[1];

			arrowSprites[0].setTopLeft(2,sy);
			arrowSprites[1].setTopLeft(camera.size[0] - arrowSprites[0].size[0] - 2,sy);

		}else if(id == 1){

			// The up arrow sits centred, just below the pickup sprite or one text line, whichever
			// is taller. The down arrow sits on the bottom edge.
			int swidth = camera.halfSize[0] - arrowSprites[0].halfSize[0];

			int syheight = pickupSprite.size[1];

			if(syheight < MenuScreen.textFont.getHeight())
				syheight = MenuScreen.textFont.getHeight();

			arrowSprites[2].setTopLeft(swidth,syheight);

			arrowSprites[3].setTopLeft(swidth,camera.size[1] - arrowSprites[0].size[1]);

		}else if(id == 2){

			MenuController.screens[16].setSize(camera.size[0] - pickupSprite.size[0],pickupSprite.size[1]);

		}else if(id == 3){

			titleSprite.alignTo(boardSprite);

		}else if(id == 4){

			popupRise = camera.size[1] / 3;
			popupStep = popupRise / 10;

		}else if(id == 5){

			pathTiles.setAnimation(0,true,false);

			pathPositions[0][0] = 0;
			pathPositions[0][1] = 0;

			pathStart[0] = 1;
			pathLength[0] = pathTiles.getHeight();
			// Tiles needed to cover the screen side, rounded up: 320 over 48 gives 6 with 32 over,
			// so 7.
			pathCount[0] = camera.size[1] / pathLength[0];

			if(camera.size[1] % pathTiles.getHeight() > 0)
				pathCount[0]++;

		}else if(id == 6){

			pathTiles.setAnimation(1, true, false);

			pathPositions[1][0] = 0;
			pathPositions[1][1] = 0;

			pathStart[1] = 0;
			pathLength[1] = pathTiles.getWidth();
			pathCount[1] = camera.size[0] / pathLength[1];

			if(camera.size[0] % pathTiles.getWidth() > 0)
				pathCount[1]++;

		}else if(id == 7){

			pathTiles.setAnimation(2, true, false);

			pathPositions[2][0] = camera.size[0];
			pathPositions[2][1] = 0;

			pathStart[2] = 1;
			pathLength[2] = pathTiles.getHeight();
			pathCount[2] = camera.size[1] / pathLength[2];

			if(camera.size[1] % pathTiles.getHeight() > 0)
				pathCount[2]++;

			if(pathActive)
				pathTiles.setAnimation(playerSeats[currentPlayerNo],true,false);

		}else if(id == 8)
			pickupSprite.setPos(0,0);
	}

	private static void resetHudSprites() {

		highlightSprite.flags[0] = true;
		Entity.addToLayer(1, 9, highlightSprite);

		for(int i = 0; i < 4; i++){
			arrowSprites[i].visible = false;
			Entity.pushTop(arrowSprites[i]);
		}

		cursorVisible = false;

		titleSprite.flags[0] = true;
		titleSprite.visible = true;
		Entity.addToLayer(1, 0, titleSprite);
		bonusFlag = false;

		hintSprite.sprite.setFrame(0);
		hintSprite.visible = false;
		Entity.addToLayer(1, 0, hintSprite);
		bonusPieces = 0;

		Entity.addToLayer(1, 9, popupSprite);
		showPopup = mode == 1;

		for(int i = 0; i < 2; i++){
			sideHighlights[i].visible = false;
			Entity.addToLayer(1, 1, sideHighlights[i]);
		}

		pathActive = false;

		pickupSprite.visible = false;
	}

	private static void releaseHud() {

		highlightImages = null;
		highlightSprite = null;
		hintSprite = null;
		lastPositions = null;
		arrowSprites = null;
		sideImages = null;
		sideHighlights = null;
		popupSprite = null;
		if(pathTiles != null){
			pathTiles.release();
			pathTiles = null;
		}

		pathPositions = null;
		pathStart = null;
		pathLength = null;
		pathCount = null;
	}

	private static void updateHud(int delta) {

		// The bonus state ends once camera.flags[3] is clear and the hint has blinked for 1600 ms.
		if(states[4] == 1 && !camera.flags[3] && hintSprite.elapsed >= 1600)
			setState(4,99);

		if(pathActive)
			pathTiles.animate(delta);

		MenuController.screens[16].update(delta);
	}

	private static void drawPathAndCursor(Graphics g) {

		if(pathActive){

			int side = playerSeats[currentPlayerNo];
			// The loop advances the start coordinate tile by tile, so it is put back afterwards.
			int cachPath = pathPositions[side][pathStart[side]];

			for(int i = 0; i < pathCount[side]; i++){
				pathTiles.draw(g,pathPositions[side][0], pathPositions[side][1]);
				pathPositions[side][pathStart[side]] += pathLength[side];
			}

			pathPositions[side][pathStart[side]] = cachPath;
		}

		if(cursorVisible)
			MenuController.screens[16].draw(g, pickupSprite.size[0], 0);

		if(pickupSprite.visible)
			pickupSprite.sprite.draw(g,pickupSprite.position[0], pickupSprite.position[1]);
	}

	private static void enterBonusState(int state) {

		if(state == 1){

			// Requires bonusPieces of at least 1. Pans to that double's hint box, blinks it, and
			// shows a +15 popup when popups are on.
			camera.animateTo(1,0,lastPositions[bonusPieces - 1][0],lastPositions[bonusPieces - 1][1],-1,-1,true);
			hintSprite.blinkFrames(2,200, new int[]{bonusPieces - 1,bonusPieces - 2});

			if(showPopup){
				int px = lastPositions[bonusPieces - 1][0];
				int py = lastPositions[bonusPieces - 1][1];

				popupSprite.showText("+15",px,py,65280);
				popupSprite.animateTo(2, -1, 0, py - popupRise,0, popupStep);
			}
			setMainState(7);
		}
	}

	private static void leaveBonusState() {

		// Runs only when leaving state 1, since states[4] still holds it then. It resumes the turn
		// with turn state 7 and selection keys.
		if(states[4] == 1){
			bonusFlag = false;
			hintSprite.endBlink();
			setState(1,7);

			setMainState(3);
		}
	}

	public static void setArrowsVisible(boolean visible) {
		for(int i = 0; i < 4; i++)
			arrowSprites[i].visible = visible;
	}

	private static void focusSelected() {

		Entity lp = pieceSprites[27 - selectableSlots[currentPlayerNo][cursorSlot]];

		if(!camera.containsRect(lp.position[0],focusY[3],lp.halfSize[0],lp.halfSize[1],lp.anchor))
			camera.animateTo(1,0,lp.position[0],focusY[3],-1,-1,true);

		highlightSprite.alignTo(lp);

		// In tutorial step -4 the hand highlight stays hidden while the player looks around.
		if(states[5] != -4)
			highlightSprite.visible = true;
	}

	private static void handleKeyBonus(int type, int key) {
		if(type == 0 && Device.mapKey(key) == 53 && states[4] == 1){
			setState(4,99);
		}
	}

	private static void resetMainState() {
		previousState = 0;
		mainState = 0;
		stateChangesAllowed = true;
	}

	public static void setMainState(int state) {
		if(stateChangesAllowed){
			previousState = mainState;
			mainState = state;
		}
	}

	private static void allocSaveSlots() {

		// Slots cover up to four players, 28 hand places and all 56 chain places.
		if(savedChains == null){
			savedGameStates = new int[2];
			savedChains = new int[2][56];
			savedLeftLimits = new int[2];
			savedRightLimits = new int[2];
			savedBags = new int[2][28];
			savedBagCounts = new int[2];
			savedRules = new int[2];
			savedModes = new int[2];
			savedPlayerCounts = new int[2];
			savedCells = new int[2][4][28];
			savedPieceCounts = new int[2][4];
			savedHuman = new boolean[2][4];
			savedCurrentPlayer = new int[2];
			savedChainStarted = new boolean[2];
			savedSeats = new int[2][4];
			savedSideVisible = new boolean[2][3];
			savedShownHandSize = new int[2];
			savedPieces = new int[2][21];
			savedCursor = new int[2];
			savedPending = new boolean[2];
			savedDrawsInRow = new int[2];
		}
	}

	private static void releaseSaveSlots() {
		savedGameStates = null;
		savedChains = null;
		savedLeftLimits = null;
		savedRightLimits = null;
		savedBags = null;
		savedBagCounts = null;
		savedRules = null;
		savedModes = null;
		savedPlayerCounts = null;
		savedCells = null;
		savedPieceCounts = null;
		savedHuman = null;
		savedCurrentPlayer = null;
		savedChainStarted = null;
		savedSeats = null;
		savedSideVisible = null;
		savedShownHandSize = null;
		savedPieces = null;
		savedCursor = null;
		savedPending = null;
		savedDrawsInRow = null;
	}

	private static void restoreSlot(int id) {

		// rule, mode and playerCount are set before resetLevel, because resetPlayers sizes the
		// hands by playerCount and shuffleBag shows the counter by rule.
		rule = savedRules[id];
		mode = savedModes[id];
		playerCount = savedPlayerCounts[id];

		resetLevel();

		states[0] = savedGameStates[id];

		if(savedChainStarted[id]){

			// Rebuilds the chain sprites by replaying every stored piece: the left end from 28
			// down to the left limit, then the right end from 29. chainStarted is false after
			// resetLevel, so the piece at 28 starts the chain.
			for(int k = 28; k >= savedLeftLimits[id]; k--){
				advanceChain(0, savedChains[id][k]);
				addToChain(savedChains[id][k],true,isFlipped(true, savedChains[id][k]));
				pieceSprites[lastIndex[activeIndex]].visible = true;
			}

			for(int k = 29; k <= savedRightLimits[id]; k++){
				advanceChain(1, savedChains[id][k]);
				addToChain(savedChains[id][k],false,isFlipped(false, savedChains[id][k]));
				pieceSprites[lastIndex[activeIndex]].visible = true;
			}

			// resetLevel zeroed sideTotals; isBlocked needs them counted for the restored chain.
			for(int k = savedLeftLimits[id]; k <= savedRightLimits[id]; k++){
				sideTotals[lowEnd[savedChains[id][k]]]++;
				sideTotals[highEnd[savedChains[id][k]]]++;
			}
		}

		// The freshly shuffled bag from resetLevel is overwritten by the saved one.
		System.arraycopy(savedBags[id], 0, bag, 0, 28);
		bagCount = savedBagCounts[id];

		if(rule == 0){
			// The counter shows at most 14, e.g. bagCount 7 gives frame 6.
			int bc2 = bagCount > 14 ? 14 : bagCount;
			counterSprite.sprite.setFrame(bc2 - 1);
		}

		for(int i = 0; i < playerCount; i++)
			System.arraycopy(savedCells[id][i], 0, hands[i], 0, 28);

		System.arraycopy(savedPieceCounts[id], 0, pieceCounts, 0, playerCount);
		System.arraycopy(savedHuman[id], 0, isHumanTurn, 0, playerCount);

		currentPlayerNo = savedCurrentPlayer[id];
		chainStarted = savedChainStarted[id];
		System.arraycopy(savedSeats[id], 0, playerSeats, 0, 4);

		for(int i = 0; i < playerCount; i++)
			System.arraycopy(savedCells[id][i], 0, hands[i], 0, 28);

		System.arraycopy(savedPieceCounts[id], 0, pieceCounts, 0, playerCount);
		System.arraycopy(savedHuman[id], 0, isHumanTurn, 0, playerCount);

		for(int i = 0; i < 3; i++)
			sideSprites[i].visible = savedSideVisible[id][i];

		for(int i = 0; i < playerCount; i++){
			if(playerSeats[i] != 3){
				sideSprites[playerSeats[i]].sprite.setFrame(pieceCounts[i] - 1);
			}
		}

		shownHandSize = savedShownHandSize[id];
		// Hand sprites are rebuilt from the saved face frames, with slot i at pieceSprites[27 -
		// i].
		stackTop = 28 - shownHandSize;

		for(int i = 27; i >= stackTop; i--){
			pieceSprites[i].layerCount = 2;
			pieceSprites[i].sprites[0].setAnimation(0,false,false);
			pieceSprites[i].sprites[1].setAnimation(1,false,false);
			pieceSprites[i].sprites[1].setFrame(savedPieces[id][27 - i]);
			pieceSprites[i].visible = true;
			Entity.addToLayer(0,9,pieceSprites[i]);
		}

		resetHandSprites();
		layoutHand(false);

		// A game past dealing restarts the current turn; otherwise the turn channel waits.
		if(states[0] > 2)
			setState(1,1);
		else states[1] = 99;

		pendingBonus = savedPending[id];
		drawsInRow = savedDrawsInRow[id];
	}

	private static void storeSlot(int id) {

		savedGameStates[id] = states[0];
		// The whole chain array is copied, not only the used range; restoreSlot replays only
		// leftLimit..rightLimit.
		System.arraycopy(cellValues, 0, savedChains[id], 0, 56);
		savedLeftLimits[id] = leftLimit;
		savedRightLimits[id] = rightLimit;

		System.arraycopy(bag, 0, savedBags[id], 0, 28);
		savedBagCounts[id] = bagCount;

		savedRules[id] = rule;
		savedModes[id] = mode;
		savedPlayerCounts[id] = playerCount;

		for(int i = 0; i < playerCount; i++)
			System.arraycopy(hands[i], 0, savedCells[id][i], 0, 28);

		System.arraycopy(pieceCounts, 0, savedPieceCounts[id], 0, playerCount);
		System.arraycopy(isHumanTurn, 0, savedHuman[id], 0, playerCount);

		savedCurrentPlayer[id] = currentPlayerNo;
		savedChainStarted[id] = chainStarted;
		System.arraycopy(playerSeats, 0, savedSeats[id], 0, 4);

		for(int i = 0; i < 3; i++)
			savedSideVisible[id][i] = sideSprites[i].visible;

		savedShownHandSize[id] = shownHandSize;

		// Hand faces are read back from the sprites, not from hands, so only the shown seat 3 hand
		// is kept this way.
		for(int i = 0; i < shownHandSize; i++)
			savedPieces[id][i] = pieceSprites[27 - i].sprites[1].frame;

		savedCursor[id] = cursorSlot;

		savedPending[id] = pendingBonus;
		savedDrawsInRow[id] = drawsInRow;
	}

	// Builds the tutorial position in slot 1 and keeps the real game in slot 0.
	private static void setupTutorial() {

		tutorialActive = false;

		if(!initialized){
			// Entity drawing is held off while the tutorial position is built and the real game
			// is restored.
			Entity.paintEnabled = false;

			// The live game goes into slot 0 first, so the tutorial position can be written over
			// the working state and then swapped back.
			storeSlot(0);

			states[0] = 99;

			System.arraycopy(initBag[0], 0, bag, 0, 28);

			// With leftLimit 29 and rightLimit 28, the pre-decrement and pre-increment put the 6
			// left pieces at 28 down to 23 and the 5 right ones at 29 to 33. bagCount is 28 from
			// shuffleBag, so 7 remain after the hands are dealt.
			leftLimit = 29;
			rightLimit = 28;

			for(int bb = 0; bb < initBagBefore[0]; bb++){
				cellValues[--leftLimit] = drawFromBag();
			}

			for(int bb = 0; bb < initBagAfter[0]; bb++)
				cellValues[++rightLimit] = drawFromBag();

			rule = initRule[0];

			mode = initMode[0];

			playerCount = initPlayers[0];

			for(int i = 0; i < playerCount; i++){
				pieceCounts[i] = initCounts[0][i];
				isHumanTurn[i] = initHuman[0][i];
				for(int ci = 0; ci < pieceCounts[i]; ci++){
					hands[i][ci] = drawFromBag();
				}
			}

			currentPlayerNo = initSelected[0];

			chainStarted = initChainStarted[0];

			assignSeats(0);

			shownHandSize = initCounts[0][0];
			for(int i = 0; i < shownHandSize; i++){
				Entity lp = pieceSprites[27 - i];

				lp.sprites[0].setAnimation(0,false,false);
				lp.sprites[1].setAnimation(1,false,false);
				lp.sprites[1].setFrame(hands[0][i]);
				lp.visible = true;
			}

			cursorSlot = initStep[0];

			pendingBonus = initPending[0];

			drawsInRow = initDrawsInRow[0];

			// Chain sprites are not built here; restoreSlot(1) in startTutorial replays them.
			storeSlot(1);
			restoreSlot(0);

			initialized = true;
		}

		Entity.paintEnabled = true;

		if(firstRun)
			startTutorial();
	}

	public static void startTutorial() {

		transitioning = true;

		// Slot 0 is refreshed with the game as it stands now, then the tutorial position replaces
		// it, while transitioning keeps the replay from scoring.
		storeSlot(0);

		restoreSlot(1);
		tutorialStep = -1;

		tutorialActive = true;
		stageStarted = false;
		pendingFlag = false;
		states[5] = 1;
		markerA.reset();
		markerB.reset();

		// mainState must be set before stateChangesAllowed goes false, or setMainState would
		// ignore the change.
		setMainState(8);
		stateChangesAllowed = false;
		transitioning = false;
	}

	private static void endTutorial() {
		transitioning = true;
		setState(5,99);
		tutorialActive = false;
		stateChangesAllowed = true;
		MenuController.closePopup();
		restoreSlot(0);

		// Assigned directly, so selection is restored whatever previousState held.
		mainState = 3;
		previousState = 3;

		if(firstRun)
			firstRun = false;
		else{
			MenuController.screens[9].select(0);
			MenuController.openMenu(9);
		}

		markerA.reset();
		markerB.reset();

		popupSprite.visible = false;

		// Tutorial moves never set hasMoved, so it still tells whether the real turn's move was
		// already made; if so, the turn passes on.
		if(hasMoved && !tutorialActive) nextTurn(true);

		transitioning = false;
	}

	private static void handleKeyTutorial(int type, int key) {

		// Soft key 14 leaves the tutorial at any step. Other soft keys reach the message screen
		// only during text steps.
		if(type == 3){
			if(key == 14){
				endTutorial();
			}else if(tutorialSteps[tutorialStep] > 0){
				MenuController.handleMenuKey(type,key);
			}
			return;
		}

		int keyCode2 = Device.mapKey(key);

		if(tutorialSteps[tutorialStep] > 0){
			MenuController.handleMenuKey(type,key);
			return;
		}

		if(tutorialActive && (type == 0 || type == 1)){

			// In step -4 the up key starts looking around, and confirm then finishes the step. In
			// the play steps, keys go to selection except up, so free look cannot open.
			if(states[5] == -4){
				if(waitingConfirm){
					if(keyCode2 == 53 && type == 0){
						nextTutorialStep();
						return;
					}
					handleKeyFreeLook(type,key);
					return;
				}
				if(keyCode2 == 50){
					enterFreeLook();
					waitingConfirm = true;
					return;
				}
			}else if(keyCode2 != 50){
				handleKeySelect(type,key);
			}
		}
	}

	private static void updateTutorial() {

		// Advances when a text step is showing or a play has finished. states[5] is 1 right after
		// startTutorial, so the first pass moves to step 0.
		if(states[5] > 0 || stageStarted){

			// Step -6 needs two plays. The first raises retries to 1 and starts another turn; the
			// second brings it to 2 and moves on.
			if(states[5] == -6 && retries < 2){
				retries++;

				if(retries < 2){
					setState(1,1);
					stageStarted = false;
					MenuController.setSoftKeys(-1,-1,14,3);
					return;
				}
				nextTutorialStep();
				return;
			}

			nextTutorialStep();
		}
	}

	private static void enterTutorialStep() {

		// Text steps build a one-item screen from the current text id.
		if(states[5] == 2){
			MenuController.screens[8] = MenuScreen.createItemScreen(216, -1,
				null, 1, 14);
			MenuController.setSoftKeys(1,1,14,3);
			MenuController.screens[8].addItem(0, 1, Device.getText(tutorialSteps[tutorialStep]),
					null, 0);
			MenuController.screens[8].setSize(MenuScreen.menuWidth, MenuScreen.menuHeight);
			MenuController.openMenu(8);
		}
		else if(states[5] == -3){
			pendingFlag = false;
		}else if(states[5] == -4){
			enterFreeLook();
			waitingConfirm = true;
		}else if(states[5] == -6){
			showPopup = true;
			retries = 0;
		}
	}

	private static void leaveTutorialStep() {
		if(states[5] == -4){
			leaveFreeLook();
			waitingConfirm = false;
		}
	}

	private static void nextTutorialStep() {

		tutorialStep++;

		// Index 9 is one past the last tutorial step.
		if(tutorialStep == 9){
			endTutorial();
			return;
		}

		// Action steps set the tutorial channel to their negative code and start a turn.
		if(tutorialSteps[tutorialStep] < 0){
			setState(5,tutorialSteps[tutorialStep]);
			setState(1,1);
			stageStarted = false;

			MenuController.setSoftKeys(-1,-1,14,3);
			return;
		}
		setState(5,2);
	}

	private void loadPreferences() {

		DataInputStream in = null;

		// With no save, defaults are written at once. A failed read keeps whatever fields were
		// read before it.
		if(hasSave())
			in = openSaveStream();

		if(reportedUnlocks == null) reportedUnlocks = new boolean[3];
		if(MenuController.unlockedFlags == null)
			MenuController.unlockedFlags = new boolean[20];

		if(in == null){
			resetPreferences();
			saveData(false,false);
			return;
		}

		// The read order must match the order writeSaveStep writes in.
		try{
			MenuController.currentScore = in.readInt();
			firstRun = in.readBoolean();
			MenuController.stageHelpPending = in.readBoolean();
			stagesCleared = in.readInt();
			MenuController.tournamentsWon = in.readInt();

			MenuController.statPlays = in.readInt();
			MenuController.gamesWon = in.readInt();
			MenuController.bestScore = in.readInt();
			MenuController.statTimeMs = in.readInt();

			for(int i = 0; i < 3; i++){
				reportedUnlocks[i] = in.readBoolean();
			}

			for(int i = 0; i < 20; i++){
				MenuController.unlockedFlags[i] = in.readBoolean();
			}

			adaptiveLevel = in.readInt();

		}catch (Exception e) {}
	}

	private static void resetPreferences(){

		// Defaults: score 100 and firstRun true, so the tutorial starts on the first game.
		MenuController.currentScore = 100;
		firstRun = true;
		MenuController.stageHelpPending = true;
		stagesCleared = 0;
		MenuController.tournamentsWon = 0;

		MenuController.statPlays = 0;
		MenuController.gamesWon = 0;
		MenuController.bestScore = 0;
		MenuController.statTimeMs = 0;

		for(int i = 0; i < 3; i++){
			reportedUnlocks[i] = false;
		}

		for(int i = 0; i < 20; i++)
			MenuController.unlockedFlags[i] = false;

		adaptiveLevel = 0;
	}

	public final boolean saveData(boolean saving, boolean steppedOperation) {

		// In stepped mode each call runs one step; steps 1..8 write, and 9 or more reports
		// done. While the cheat is on the steps advance without writing.
		if(steppedOperation){

			MenuController.saveTick++;

			if(!MenuController.cheatUnlocked && MenuController.saveTick < 9)
				writeSaveStep(saving,MenuController.saveTick);

			if(MenuController.saveTick >= 9)
				return true;

			return false;
		}

		// Without steps, all eight run at once. With saving false, step 7 does nothing and step 8
		// only drops the buffers.
		for(int i = 1; i < 9; i++)
			writeSaveStep(saving,i);

		return true;
	}

	private void writeSaveStep(boolean saving, int opStep) {

		if(opStep == 1){
			// Step 1 opens a new buffer that later steps write into. Step 5 copies it to saveData
			// and step 6 calls save. When saving, steps 7 and 8 ask DCDots to exit and save, and
			// step 8 always drops the buffer.
			saveBuffer = new ByteArrayOutputStream();
			saveStream = new DataOutputStream(saveBuffer);
		}

		try{

			// Layout is 8 ints and 25 booleans, 57 bytes in all: total score, first-run flag,
			// stage help flag, stagesCleared, tournaments, four statistics, 3 unlock flags,
			// 20 achievement flags, adaptiveLevel.
			if(opStep == 2){
				saveStream.writeInt(MenuController.currentScore);
				saveStream.writeBoolean(firstRun);
				saveStream.writeBoolean(MenuController.stageHelpPending);
				saveStream.writeInt(stagesCleared);
				saveStream.writeInt(MenuController.tournamentsWon);
				saveStream.writeInt(MenuController.statPlays);
				saveStream.writeInt(MenuController.gamesWon);
				saveStream.writeInt(MenuController.bestScore);
				saveStream.writeInt(MenuController.statTimeMs);

				for(int i = 0; i < 3; i++){
					saveStream.writeBoolean(reportedUnlocks[i]);
				}
			}else if(opStep == 3){
				for(int i = 0; i < 20; i++){
					saveStream.writeBoolean(MenuController.unlockedFlags[i]);
				}
			}else if(opStep == 4)
				saveStream.writeInt(adaptiveLevel);
			else if(opStep == 5)
				super.saveData = saveBuffer.toByteArray();
			else if(opStep == 6)
				save();
			else if(opStep == 7 && saving){
				DCDots.setExitRequested(true);
			}
			else if(opStep == 8){
				if(saving){
					DCDots.saveData();
				}
				saveStream = null;
				saveBuffer = null;
			}

		}catch (Exception e) {e.printStackTrace();}
	}

	private static void resetMessage() {

		showMessage = false;

		// Banner texts load once: index 0 opens a round, 1 marks a blocked round and 2 a human
		// win.
		if(messages == null){
			messages = new String[]{
				Device.getText(202),
				Device.getText(194),
				Device.getText(195)
			};
		}
	}

	// Starts the animated banner whose letters jump one after another.
	private static void showBanner(int index) {

		MenuController.setSoftKeys(-1,0,-1,-1);

		messageIndex = index;

		// The shift binds after the subtraction, centring the text, e.g. (240 - 100) >> 1 = 70.
		messageX = Device.getWidth() - MenuScreen.textFont.stringWidth(messages[messageIndex]) >> 1;
		messageY = Device.getHeight() - MenuScreen.textFont.getHeight() >> 1;

		textHeight = MenuScreen.textFont.getHeight() - 1;

		messageLength = messages[messageIndex].length();

		charOffsets = new int[messageLength];
		charX = new int[messageLength];
		charY = new int[messageLength];

		for(int i = 0; i < messageLength; i++){
			charOffsets[i] = 0;
			charX[i] = messageX + MenuScreen.textFont.stringWidth(messages[messageIndex].substring(0,i));
			charY[i] = messageY;
		}

		// Letters start 100 ms apart, each jump lasts 500 ms, and 1000 ms follow. For example, 10
		// letters give 500 + 900 + 1000 = 2400 ms.
		messageDuration = 500 + 100 * (messageLength - 1) + 1000;
		messageElapsed = 0;

		lineHeight = MenuScreen.textFont.getHeight();
		messageDone = false;
		showMessage = true;
	}

	private void updateBanner(int delta) {

		messageElapsed += delta;

		if(messageElapsed <= messageDuration
				&& !messageDone){

			for(int i = 0; i < messageLength; i++){

				// The last letter jumps first. Letter i starts at 100 * (n - 1 - i) ms, rises
				// lineHeight over 250 ms and falls back over the next 250; with 10 letters, letter
				// 0 starts at 900 ms and lands by 1400.
				int v = 100 * (messageLength - 1 - i);

				if(messageElapsed >= v
					&& messageElapsed < v + 500){
					charOffsets[i] += delta;
					if(charOffsets[i] <= 250)
						charY[i] = messageY - lineHeight * charOffsets[i] / 250;
					else
						charY[i] = messageY - lineHeight + lineHeight * (charOffsets[i] - 250) / 250;
				}

				if(messageElapsed >= v + 500)
					charY[i] = messageY;
			}
			return;
		}

		hideBanner();
	}

	private static void drawBanner(Graphics g){

		int rx;
		// The bar opens from 0 to textHeight over the first half of the banner, e.g. at 600 ms of
		// 2400 it is at half height.
		if(messageElapsed < messageDuration >> 1)
			rx = textHeight * messageElapsed / (messageDuration >> 1);
		else
			rx = textHeight;

		// Letters in their rising half are drawn before the bar and falling letters after it, so
		// they pass behind it and then in front.
		for(int i = 0; i < messageLength; i++){
			if(charOffsets[i] <= 250)
				MenuScreen.textFont.drawText(g,messages[messageIndex].substring(i,i + 1)
						,charX[i],charY[i],20);
		}

		g.setColor(6985735);
		// Centres the bar of height rx on the text line.
		int dh = textHeight - rx >> 1;
		g.fillRect(0,messageY - 4 + dh, Device.getWidth(),rx + 8);
		g.setColor(16765492);
		g.fillRect(0,messageY - 2 + dh, Device.getWidth(),rx + 4);

		try {
			Menu.fillGradient(g,0, messageY + dh, Device.getWidth(),rx, 6985735, 10341940, 4);
		} catch (ArithmeticException e) {}

		for(int i = 0; i < messageLength; i++){
			if(charOffsets[i] > 250)
				MenuScreen.textFont.drawText(g,messages[messageIndex].substring(i,i + 1)
						,charX[i],charY[i],20);
		}
	}

	private static void hideBanner() {

		showMessage = false;

		// After a round's end banner the soft keys stay cleared; otherwise a human gets the menu
		// and pause keys back.
		if(states[0] == 6){
			MenuController.setSoftKeys(-1,-1,-1,-1);
			return;
		}
		if(isHumanTurn[currentPlayerNo])
			MenuController.setSoftKeys(27,0,9,0);
	}

	public static void setBudget(int value){
		budget = value;
	}

	/**
	 * Returns true once the budget reaches zero or below, e.g. a budget of 10 spent as 4 then 6
	 * returns true on the second call.
	 */
	public static boolean spendBudget(int value){
		budget -= value;

		if(budget <= 0)
			return true;
		return false;
	}

	private static void resetSkip() {
		skipRequested = false;
	}

	private static void setAiTurnMode(boolean on) {
		// Turning it on sends keys to handleKeyWait; turning it off returns them to previousState.
		setMainState(on ? 10 : previousState);
		skipRequested = false;
	}

	private static void handleKeyWait(int arg, int code) {

		if(arg == 0 && Device.mapKey(code) == 50){
			skipRequested = true;

			// A skip during the turn's opening or the 500 ms wait cancels the timer and starts
			// state 2 at once.
			if(states[1] < 2 || states[1] == 99){
				timerActive[1] = false;
				setState(1,2);
			}
		}
	}

	public static void onEntityEvent(Entity e){
		// When a popup's animation ends with bonusFlag still set, the +15 bonus rises again from
		// the same starting height; otherwise the popup hides.
		if(e.eventId == 1){
			if(bonusFlag){
				bonusFlag = false;

				popupSprite.showText("+15",
						popupSprite.position[0],
						popupSprite.position[1] + popupRise
						,65280);

				popupSprite.animateTo(2,
							-1,0
							,popupSprite.position[1] - popupRise
							,0
							,popupStep);
				return;
			}
			popupSprite.visible = false;
		}
	}

	public final void updateFrame() {
	}

	public final void onEnter() {
	}

	public final void onLeave() {
		resetGame();
	}
}
