package game.playw.BlockRunner2D;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.j2me.graphics.AnimationPlayer;
import z.playw.j2me.graphics.SpriteSheet;
import z.playw.j2me.util.ResourceLoader;

final class GameScreen2 extends Screen
{        
    WorldView level;
    GameScreen menu;
    boolean menuOpen;
    EmptyHolder worldInfo;
    
    static SpriteSheet countdownSprite;
    static AnimationPlayer countdownTimer;
    SpriteSheet characterSprite;
    SpriteSheet worldSprite;

    byte multiplier;
    int bonusTimer;
    int pendingAction;
    int menuCommand;
    ScrollText messageBox;
    boolean robotActive;
    SpriteSheet robotSprite;
    int elapsedTime;
    boolean robotAppearing;
    int pointerX;
    int pointerY;
    int iconX;
    int iconY;
    int hintType;
    int hintX;
    int hintY;
    int hintKey;
    int hintAltKey;

    public static boolean pushEnabled = true;
    public static final int[][][] silentTriggers = new int[][][] {
        {{0, 1}},
        {{11, 5}},
        {{-1, -1}},
        {{4, 6}},
        {{-1, -1}},
        {{-1, -1}},
        {{-1, -1}},
        {{-1, -1}},
        {{-1, -1}},
        {{-1, -1}},
        {{0, 34}, {0, 11}, {41, 34}, {36, 34}, {44, 11}, {8, 11}}
    };

    GameScreen2(BlockRunnerCanvas game)
    {
        this.game = game;
        active = true;
        worldInfo = null;
        pendingAction = 0;
    }
    
    final void loadResources(Graphics g, int progress) throws Exception
    {
        switch(progress)
        {
            case 5:
                System.gc();
                break;
            
            case 10:
                characterSprite = SpriteSheet.load("character.ajo", g);
                break;
            
            case 20:
                robotSprite = SpriteSheet.load("robot.ajo", g);
                break;
            
            case 30:
                break;
            
            case 40:
                WorldView.blockSprites = worldSprite = SpriteSheet.load("world.ajo", g);
                WorldView.halfTileWidth = worldSprite.getFrameWidth(0) / 2;
                WorldView.halfTileHeight = worldSprite.getFrameHeight(0) / 2;
                if(game.currentWorld > 0)
                {
                    WorldView.blockSprites.image = ResourceLoader.getInstance().loadImage("world" + (game.currentWorld + 1) + ".png");
                }
                break;
            
            case 50:
                WorldView.itemSprites = SpriteSheet.load("world_special.ajo", g);
                break;
            
            case 60:
                level = null;
                WorldView.effectSprites = SpriteSheet.load("items.ajo", g);
                break;
            
            case 70: {
                BlockRunnerCanvas.loadTrack(0);
                BlockRunnerCanvas.loadTrack(1);
                BlockRunnerCanvas.loadTrack(2);
                BlockRunnerCanvas.loadTrack(9);
                BlockRunnerCanvas.loadTrack(6);
                BlockRunnerCanvas.loadTrack(7);
                BlockRunnerCanvas.loadTrack(8);
                break;
            }
            
            case 80: {
                menu = new GameScreen(game, g, game.smallFont, game.menuFont, game.textFont, game.background);
                menu.listener = this;
                menu.state = 0;
                game.tileSet = SpriteSheet.loadFromBytes(ResourceLoader.getInstance().loadBytes("menu.ajo"), 0);
                break;
            }
            
            case 90:
                countdownSprite = SpriteSheet.load("countdown.ajo", g);
                countdownTimer = new AnimationPlayer(countdownSprite, 120, 160, 0, false);
                messageBox = new ScrollText(game.menuFont, "", 77, 35, 135, 50);
                menuOpen = false;
                active = true;
                break;
            
            case 95: {
                byte[] batch = ResourceLoader.getInstance().loadBytes("tileSet0" + game.currentWorld + ".png");
                Image tileImage = Image.createImage(batch, 0, batch.length);
                WorldView.tileMap = LevelMap.load("level" + game.currentWorld + ".map");
                int tilesPerRow = tileImage.getWidth() / WorldView.tileMap.getTileWidth();
                int tilesPerColumn = tileImage.getHeight() / WorldView.tileMap.getTileHeight();
                WorldView.tileImages = new Image[tilesPerRow * tilesPerColumn];
                // Cut the tile set into one image per tile
                for(int i = 0; i < WorldView.tileImages.length; i++)
                {
                    WorldView.tileImages[i] = Image.createImage(WorldView.tileMap.getTileWidth(), WorldView.tileMap.getTileHeight());
                    Graphics g2 = WorldView.tileImages[i].getGraphics();
                    g2.drawImage(tileImage, -(i % tilesPerRow) * WorldView.tileMap.getTileWidth(), -(i / tilesPerRow) * WorldView.tileMap.getTileHeight(), 0);
                }
                WorldView.hudSprites = SpriteSheet.load("world_items.ajo", g);
                loadLevel(game.currentLevel);
                System.gc();
                break;
            }
        }
    }
    
    final void release()
    {
        robotSprite = null;
        WorldView.blockSprites = null;
        WorldView.itemSprites = null;
        WorldView.effectSprites = null;
        level = null;
        worldInfo = null;
        menu = null;
        countdownSprite = null;
        countdownTimer = null;
        BlockRunnerCanvas.unloadTrack(6);
        System.gc();
    }

    final void showMenu(int requestedState)
    {
        menu.clear();
        menu.rowHeight = 20;
        menu.setBounds(GameUtil.scaleWidth(null, 51), GameUtil.scaleHeight(null, 208), 240 - GameUtil.scaleWidth(null, 102), menu.rowHeight * 7);
        menu.visibleRows = 3;
        switch(requestedState)
        {
            case 0:
                menu.state = requestedState;
                menu.message = BlockRunnerCanvas.strings[3];
                menu.addItem(BlockRunnerCanvas.strings[22], 22);
                menu.addItem(BlockRunnerCanvas.strings[23], 23);
                menu.addItem(BlockRunnerCanvas.strings[29], 29);
                menu.addItem(BlockRunnerCanvas.soundEnabled ? BlockRunnerCanvas.strings[15] : BlockRunnerCanvas.strings[16], BlockRunnerCanvas.soundEnabled ? 15 : 16);
                menu.addItem(BlockRunnerCanvas.strings[0], 0);
                break;

            case 1:
                BlockRunnerCanvas.resetMusicState();
                BlockRunnerCanvas.playTrack(2);
                if(level.player.state == 4)
                {
                    menu.state = 8;
                }
                else
                {
                    menu.state = 7;
                }
                menu.message = BlockRunnerCanvas.strings[4];
                if(BlockRunnerCanvas.playMode == 0)
                {
                    menu.addItem(BlockRunnerCanvas.strings[23], 23);
                }
                menu.addItem(BlockRunnerCanvas.strings[0], 0);
                menu.setBounds(menu.left, GameUtil.scaleHeight(null, 100), menu.width, menu.rowHeight * 4);
                break;

            case 2: {
                menu.state = 3;
                menu.message = BlockRunnerCanvas.strings[30] + " " + (game.currentLevel + 1) + "";
                menu.addItem(BlockRunnerCanvas.strings[1], 1);
                break;
            }

            case 3:
                menu.state = 4;
                menu.message = BlockRunnerCanvas.strings[1];
                if(BlockRunnerCanvas.playMode == 0)
                {
                    if(game.isLevelUnlocked(game.currentLevel + 1))
                    {
                        menu.addItem(BlockRunnerCanvas.strings[27], 27);
                    }
                    menu.addItem(BlockRunnerCanvas.strings[28], 28);
                    menu.addItem(BlockRunnerCanvas.strings[29], 29);
                }
                else
                {
                    menu.addItem(BlockRunnerCanvas.strings[27], 27);
                }
                menu.addItem(BlockRunnerCanvas.strings[0], 0);
                menu.setBounds(menu.left, 320 - menu.rowHeight * 4 - GameUtil.scaleHeight(null, 100), menu.width, menu.rowHeight * 4);
                break;

            case 4: {
                menu.resetHintTimer();
                menu.state = 9;
                menu.message = BlockRunnerCanvas.strings[87];
                String note = GameUtil.replaceAll(GameUtil.replaceAll(BlockRunnerCanvas.strings[43], "$1", game.version), "^", "\n");
                menu.setMenuText(menu.blankLines() + note);
                menu.addItem(BlockRunnerCanvas.strings[1], 9);
                break;
            }

            case 5: {
                menu.message = BlockRunnerCanvas.strings[30] + " " + (game.currentLevel + 1) + "";
                String nextName = " ";
                if(game.currentWorld + 2 <= BlockRunnerCanvas.worldCount)
                {
                    nextName = (game.currentWorld + 2) + "";
                }
                String msg = GameUtil.replaceAll(BlockRunnerCanvas.strings[84], "$1", nextName);
                menu.setMenuText(GameUtil.replaceAll(msg, "^", "\n"));
                menu.state = 1;
                menu.addItem(BlockRunnerCanvas.strings[1], 84);
                break;
            }

            case 6:
                menu.message = BlockRunnerCanvas.strings[30] + " " + (game.currentLevel + 1) + "";
                menu.setMenuText(GameUtil.replaceAll(BlockRunnerCanvas.strings[86], "^", "\n"));
                menu.state = 1;
                menu.addItem(BlockRunnerCanvas.strings[1], 86);
                break;

            case 7:
                menu.message = BlockRunnerCanvas.strings[30] + " " + (game.currentLevel + 1) + "";
                menu.setMenuText(GameUtil.replaceAll(BlockRunnerCanvas.strings[85], "^", "\n"));
                menu.state = 1;
                menu.addItem(BlockRunnerCanvas.strings[1], 86);
                break;

            case 8:
                menu.state = 11;
                menu.message = BlockRunnerCanvas.strings[1];
                menu.addItem(BlockRunnerCanvas.strings[0], 0);
                menu.setBounds(menu.left, 320 - menu.rowHeight * 4 - GameUtil.scaleHeight(null, 100), menu.width, menu.rowHeight * 4);
                break;

            case 9:
                menu.state = 12;
                menu.message = BlockRunnerCanvas.strings[96];
                menu.addItem(BlockRunnerCanvas.strings[0], 0);
                menu.setBounds(menu.left, 320 - menu.rowHeight * 4 - GameUtil.scaleHeight(null, 100), menu.width, menu.rowHeight * 4);
                break;

            case 10:
                menu.state = 13;
                menu.message = BlockRunnerCanvas.strings[61];
                menu.setMenuText(GameUtil.replaceAll(BlockRunnerCanvas.strings[115], "^", "\n"));
                break;

            case 11:
                menu.message = BlockRunnerCanvas.strings[109];
                menu.setMenuText(BlockRunnerCanvas.strings[107]);
                menu.state = 1;
                menu.addItem(BlockRunnerCanvas.strings[109], 109);
                break;

            default:
                break;
        }
        menu.resetItems();
    }

    final void loadLevel(int levelNumber) throws Exception
    {
        int startLevel = 0;
        pushEnabled = true;
        BlockRunnerCanvas.levelTime = 0;
        game.pendingLevel = 0;
        game.tick = 0;
        game.starsTaken = 0;
        game.starCount = 0;
        game.levelScore = 0;
        bonusTimer = 0;
        robotActive = false;
        String levelFile = "level" + levelNumber + "";
        levelFile = levelFile + ".lv";
        level = new WorldView(worldInfo, game);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(ResourceLoader.getInstance().loadBytes(levelFile)));

        // A negative header is followed by the block count and means an item layer is stored per block
        int levelTileCount;
        int hasAuxLayer;
        int count = in.readShort();
        if(count > 0)
        {
            levelTileCount = count;
            hasAuxLayer = 0;
        }
        else
        {
            levelTileCount = in.readShort();
            hasAuxLayer = (short) (count * -1);
        }
        level.player = new BlockRunner(level, characterSprite, this);
        level.blockInfo = new int[levelTileCount][6];
        level.tiles = new short[levelTileCount][];
        level.tileStates = new int[levelTileCount][];
        level.starBlocks = new int[3];
        int starIndex = 0;

        for(int i = 0; i < levelTileCount; i++)
        {
            level.blockInfo[i][0] = in.readShort() * -1 * 2048;
            level.blockInfo[i][1] = in.readShort() * 2048;
            level.blockInfo[i][2] = in.readShort() * 2048;
            level.blockInfo[i][3] = in.readShort() * 2048 << 4;
            level.blockInfo[i][4] = in.readShort() * 2048 << 4;
            level.blockInfo[i][5] = in.readShort() * 2048 << 4;
            int countX = level.blockInfo[i][3] / 2048 >> 4;
            int countY = level.blockInfo[i][4] / 2048 >> 4;
            int countZ = level.blockInfo[i][5] / 2048 >> 4;
            Position levelPos = new Position();
            levelPos.col = level.blockInfo[i][0] - (countX * 2048 >> 1) + 1024;
            levelPos.row = level.blockInfo[i][1] - (countY * 2048 >> 1) + 1024;
            levelPos.layer = level.blockInfo[i][2] - (countZ * 2048 >> 1) + 1024;
            level.tiles[i] = new short[countX * countY * countZ];
            level.tileStates[i] = new int[countX * countY * countZ];
            for(int x = 0; x < countX; x++)
            {
                for(int y = 0; y < countY; y++)
                {
                    for(int z = 0; z < countZ; z++)
                    {
                        byte value = in.readByte();
                        level.tiles[i][x + y * countX + z * countX * countY] |= value;
                        level.tiles[i][x + y * countX + z * countX * countY] &= 255;
                        int directionMask = 3 & value >> 6;
                        switch(value & 63)
                        {
                            case 4:
                                WorldView.cameraX = levelPos.col + 2048 * x + 1024;
                                WorldView.cameraY = levelPos.row + 2048 * y + 1024;
                                WorldView.cameraZ = levelPos.layer + 2048 * z + 2048;
                                level.cameraPhase = WorldView.cameraZ;
                                level.frameCounter = directionMask * 1024;
                                startLevel = i;
                                break;

                            default:
                                break;
                        }
                    }
                }
            }

            if(hasAuxLayer > 0)
            {
                for(int x = 0; x < countX; x++)
                {
                    for(int z = 0; z < countZ; z++)
                    {
                        byte auxTile = in.readByte();
                        level.tiles[i][x + countX * countY * z] |= auxTile << 8;
                        short collectibleId = auxTile;
                        if(collectibleId != -1)
                        {
                            if(collectibleId == 0)
                            {
                                game.tick++;
                            }
                            if(collectibleId == 1)
                            {
                                level.starBlocks[starIndex++] = i;
                                game.starCount++;
                            }
                        }
                    }
                }
            }
        }
        in.close();
        // Turn the world until the start direction is a whole quarter turn
        while(level.frameCounter % 4096 != 0)
        {
            level.rotateWorld(1024);
            level.frameCounter = (level.frameCounter - 1024) % 4096;
        }
        WorldView.cameraX = level.blockInfo[startLevel][0] - level.blockInfo[startLevel][3] / 32 + 2048;
        WorldView.cameraZ = level.blockInfo[startLevel][2] + 3072;
    }

    final void paint(Graphics g)
    {
        GameUtil.clearScreen(g);
        if(game.transition.getDirection() == 1)
        {
            game.transition.paint(g);
            return;
        }

        if(menuOpen)
        {
            menu.paint(g);
            if(menu.state == 13)
            {
                menu.drawHeaderFooter(g, BlockRunnerCanvas.strings[91], null);
                menu.drawHeaderFooter(g, null, BlockRunnerCanvas.strings[92]);
                return;
            }
            menu.drawHeaderFooter(g, BlockRunnerCanvas.strings[32], null);
        }
        else
        {
            level.render(g, null);
            countdownTimer.draw(g);
            if(countdownTimer.getFrame() == 0 && !countdownTimer.isFinished() && countdownTimer.getTime() % 600 < 400)
            {
                String levelName = BlockRunnerCanvas.strings[30] + " " + (game.currentLevel + 1) + "";
                game.smallFont.drawString(g, levelName, 120, 3, Graphics.TOP | Graphics.HCENTER);
            }
            if(countdownTimer.isFinished())
            {
                int panelHeight = game.menuFont.lineHeight + game.menuFont.lineGap;
                GameUtil.fillColorRect(g, 0, 0, 0, 240, panelHeight + 3);
                GameUtil.fillColorRect(g, 8637692, 0, panelHeight + 3, 240, 1);
                String scoreText = game.levelScore + "";
                game.menuFont.drawString(g, scoreText, 5, (panelHeight >> 1) + 1, Graphics.VCENTER | Graphics.LEFT);
                String timeLabel = GameUtil.formatTime(BlockRunnerCanvas.levelTime, 6);
                int timeWidth = GameUtil.scaleWidth(g, 300);
                game.menuFont.drawString(g, timeLabel, 240 - timeWidth, (panelHeight >> 1) + 1, Graphics.VCENTER | Graphics.LEFT);
                game.tileSet.drawAnimation(g, 30, 240 - timeWidth - 2, panelHeight >> 1, 0, false);
                if(game.starCount > 0)
                {
                    game.tileSet.drawAnimation(g, 33, 3, panelHeight + 5, 0, false);
                    String starsLabel = game.starsTaken + "" + "/" + "3";
                    game.smallFont.drawString(g, starsLabel, 8 + game.tileSet.getAnimWidth(33), panelHeight + 10, Graphics.LEFT | Graphics.TOP);
                }
                if(bonusTimer > 0 && bonusTimer % 500 > 250)
                {
                    String comboLabel = "X" + multiplier + "";
                    game.smallFont.drawString(g, comboLabel, 3, panelHeight + 10 + game.tileSet.getAnimHeight(33) + 2, Graphics.LEFT | Graphics.TOP);
                }
            }
            if(robotActive)
            {
                if(robotAppearing)
                {
                    robotSprite.drawAnimation(g, 0, 120, 80, elapsedTime, false);
                    if(elapsedTime > robotSprite.getAnimDuration(0))
                    {
                        robotAppearing = false;
                    }
                }
                else
                {
                    robotSprite.drawAnimation(g, 1, 120, 80, elapsedTime, true);
                    if(messageBox.canScrollDown() || !messageBox.canScrollDown() && (hintType == 0 || hintType == 4))
                    {
                        robotSprite.drawAnimation(g, 2, 120, 80, elapsedTime, true);
                    }
                    int robotGfxXOffset = 0;
                    int robotGfxYOffset = 0;
                    if(iconX != -9999)
                    {
                        robotSprite.drawAnimation(g, 8, iconX + robotGfxXOffset, iconY + robotGfxYOffset, elapsedTime, true);
                    }
                    messageBox.paint(g, Graphics.LEFT);
                    if(messageBox.canScrollDown())
                    {
                        robotSprite.drawAnimation(g, 4, pointerX + robotGfxXOffset, pointerY + robotGfxYOffset, elapsedTime, true);
                    }
                    else if(hintType != 0)
                    {
                        robotSprite.drawAnimation(g, hintType, hintX + robotGfxXOffset, hintY, elapsedTime, true);
                    }
                }
                menu.drawHeaderFooter(g, BlockRunnerCanvas.strings[32], null);
            }
        }
    }

    final void update(long millis, int keyCode)
    {
        if(!level.player.isFinished())
        {
            int countdownTime = countdownTimer.getTime();
            if(countdownTime > 0 && countdownTime - millis <= 0L || countdownTime > 1000 && countdownTime - millis <= 1000L || countdownTime > 2000 && countdownTime - millis <= 2000L)
            {
                BlockRunnerCanvas.playTrack(9);
            }
            else if(countdownTime > 3000 && countdownTime - millis <= 3000L)
            {
                BlockRunnerCanvas.playTrack(7);
            }
            else if(countdownTime > 4000 && countdownTime - millis <= 4000L)
            {
                BlockRunnerCanvas.queueTrack(6, -1);
            }
        }

        if(game.transition.getDirection() == 1)
        {
            if(game.transition.isFinished())
            {
                switch(pendingAction)
                {
                    case 1:
                        menuOpen = true;
                        if(BlockRunnerCanvas.playMode == 0)
                        {
                            game.saveData.normalScore += game.levelScore;
                            if(game.currentLevel + 1 > game.saveData.worldProgress[game.currentWorld])
                            {
                                game.saveData.worldProgress[game.currentWorld] = game.currentLevel + 1;
                            }
                            if(game.levelScore > game.saveData.levelBestScore[game.currentLevel])
                            {
                                game.saveData.levelBestScore[game.currentLevel] = game.levelScore;
                            }
                            int collectedStars = 0;
                            for(int starBit = 0; starBit < 3; starBit++)
                            {
                                game.saveData.levelStarBits[game.currentLevel] |= collectedStars << starBit;
                            }
                        }
                        else if(BlockRunnerCanvas.playMode == 1)
                        {
                            game.saveData.modeOneScore += game.levelScore;
                            if(game.saveData.modeOneScore > game.saveData.modeOneBest)
                            {
                                game.saveData.modeOneBest = game.saveData.modeOneScore;
                            }
                        }
                        else if(BlockRunnerCanvas.playMode == 2)
                        {
                            game.saveData.modeTwoScore += game.levelScore;
                            if(game.saveData.modeTwoScore > game.saveData.modeTwoBest)
                            {
                                game.saveData.modeTwoBest = game.saveData.modeTwoScore;
                            }
                        }
                        else if(BlockRunnerCanvas.playMode == 3)
                        {
                            if(game.currentLevel == MenuScreen.leagueLevels[game.currentLeague][0])
                            {
                                showMenu(11);
                                if(game.currentLeague + 1 > game.saveData.bestLeague)
                                {
                                    game.saveData.bestLeague = game.currentLeague + 1;
                                }
                                game.saveProgress();
                                break;
                            }
                            else
                            {
                                try
                                {
                                    game.currentLevel = MenuScreen.leagueLevels[game.currentLeague][MathUtil.random(0, MenuScreen.leagueLevels[game.currentLeague].length - 1)];
                                    loadLevel(game.currentLevel);
                                }
                                catch(Exception e)
                                {
                                }
                                countdownTimer.setAnimation(0, false);
                                menuOpen = false;
                                break;
                            }
                        }
                        if(game.currentLevel == game.levelStarts[BlockRunnerCanvas.worldCount] - 1)
                        {
                            showMenu(4);
                        }
                        else
                        {
                            int progressState = getProgressState();
                            if(progressState == 1)
                            {
                                showMenu(5);
                            }
                            else if(progressState == 2)
                            {
                                showMenu(6);
                            }
                            else if(progressState == 3)
                            {
                                showMenu(7);
                            }
                            else if(BlockRunnerCanvas.playMode == 0)
                            {
                                showMenu(2);
                            }
                            else
                            {
                                showMenu(3);
                            }
                        }
                        game.saveProgress();
                        game.transition.start(0, 2, 500L);
                        break;

                    case 2:
                        switch(menuCommand)
                        {
                            case 0:
                                active = false;
                                game.setScreenState(1);
                                break;

                            case 22:
                                game.transition.start(0, game.transition.getStyle(), game.transition.getDuration());
                                break;

                            case 23:
                            case 28:
                                try
                                {
                                    loadLevel(game.currentLevel);
                                }
                                catch(Exception ex)
                                {
                                }
                                countdownTimer.setAnimation(0, false);
                                break;

                            case 27:
                                game.currentLevel++;
                                if(BlockRunnerCanvas.playMode == 0)
                                {
                                    if(game.currentLevel == game.levelStarts[1] || game.currentLevel == game.levelStarts[2] || game.currentLevel == game.levelStarts[3])
                                    {
                                        game.currentWorld++;
                                        active = false;
                                    }
                                    else
                                    {
                                        try
                                        {
                                            loadLevel(game.currentLevel);
                                        }
                                        catch(Exception ex)
                                        {
                                        }
                                        menuOpen = false;
                                        countdownTimer.setAnimation(0, false);
                                        break;
                                    }
                                }
                                else
                                {
                                    try
                                    {
                                        loadLevel(game.currentLevel = MathUtil.random(0, 49));
                                    }
                                    catch(Exception ex)
                                    {
                                    }
                                    menuOpen = false;
                                    countdownTimer.setAnimation(0, false);
                                }
                                break;

                            case 29:
                                active = false;
                                game.setScreenState(5);
                                break;

                            default:
                                break;
                        }
                        break;

                    default:
                        game.transition.start(0, game.transition.getStyle(), game.transition.getDuration());
                        break;
                }
                pendingAction = 0;
            }
        }
        else
        {
            if(menuOpen)
            {
                menu.update(millis, game.timers);
                return;
            }
            if(robotActive)
            {
                elapsedTime += millis;
                if(!messageBox.canScrollDown() && BlockRunnerCanvas.keyChar == hintKey || BlockRunnerCanvas.keyChar == hintAltKey)
                {
                    robotActive = false;
                    if(!(hintKey == 53 || hintAltKey == 0))
                    {
                        boolean savedPushState = pushEnabled;
                        pushEnabled = true;
                        level.updatePlayer(millis);
                        pushEnabled = savedPushState;
                    }
                }
                messageBox.onKey(millis, BlockRunnerCanvas.keyChar);
                if(BlockRunnerCanvas.keyChar == '\u0001' || paused)
                {
                    paused = false;
                    menuOpen = true;
                    showMenu(0);
                    BlockRunnerCanvas.resetMusicState();
                    game.transition.start(1, 3, 250L);
                    return;
                }
            }
            else
            {
                BlockRunnerCanvas.levelTime += millis;
                bonusTimer -= (int) millis;
                if(BlockRunnerCanvas.keyChar == '\u0001' || paused)
                {
                    paused = false;
                    menuOpen = true;
                    showMenu(0);
                    BlockRunnerCanvas.resetMusicState();
                    game.transition.start(1, 3, 250L);
                }
                if(millis == 0)
                {
                    return;
                }
                countdownTimer.advance(millis);
                level.updatePlayer(millis);
                if(level.player.isFinished() && countdownTimer.getFrame() != 1)
                {
                    BlockRunnerCanvas.resetMusicState();
                    countdownTimer.setAnimation(1, false);
                    BlockRunnerCanvas.playTrack(1);
                }
                if(level.player.finished)
                {
                    game.transition.start(1, 2, 500L);
                    menuOpen = true;
                    if(BlockRunnerCanvas.playMode == 1 && menu.state != 11)
                    {
                        showMenu(8);
                        game.transition.start(0, 2, 500L);
                    }
                    else if(BlockRunnerCanvas.playMode == 2 && menu.state != 12)
                    {
                        showMenu(9);
                        game.transition.start(0, 2, 500L);
                    }
                    else
                    {
                        showMenu(1);
                    }
                }
                if(countdownTimer.getFrame() == 1 && countdownTimer.isFinished() && game.transition.getDirection() == 0)
                {
                    game.transition.start(1, 1, 1000L);
                    pendingAction = 1;
                }
            }
        }
    }
    
    final boolean isLoading()
    {
        return active;
    }
    
    final boolean isDone()
    {
        return true;
    }
    
    final void onCommand(int menuIndex, String menuName, int menuId)
    {
        BlockRunnerCanvas.playTrack(4);
        menuCommand = menuId;
        switch(menuId)
        {
            case 1:
                showMenu(3);
                break;

            case 9:
                showMenu(2);
                break;

            case 25:
                menu.setItem(menuIndex, BlockRunnerCanvas.strings[24], 24);
                break;

            case 24:
                menu.setItem(menuIndex, BlockRunnerCanvas.strings[25], 25);
                break;

            case 15:
                BlockRunnerCanvas.soundEnabled = false;
                BlockRunnerCanvas.resetMusicState();
                menu.setItem(menuIndex, BlockRunnerCanvas.strings[16], 16);
                break;

            case 16:
                BlockRunnerCanvas.soundEnabled = true;
                BlockRunnerCanvas.queueTrack(4, 1);
                menu.setItem(menuIndex, BlockRunnerCanvas.strings[15], 15);
                break;

            case -4:
            case 0:
            case 22:
            case 23:
            case 27:
            case 28:
            case 29:
            case 32:
                if(menuId == 32 && BlockRunnerCanvas.playMode == 1 && menu.state != 11)
                {
                    showMenu(4);
                    return;
                }
                else if(menuId == 32 && BlockRunnerCanvas.playMode == 2 && menu.state != 12)
                {
                    showMenu(4);
                    return;
                }
                else
                {
                    menuOpen = false;
                    game.transition.start(1, 3, 250L);
                    pendingAction = 2;
                    if(menuId == 22)
                    {
                        BlockRunnerCanvas.queueTrack(6, -1);
                    }
                    break;
                }

            case 91:
                game.saveData.hintsOn = true;
                game.saveData.askHints = false;
                game.saveProgress();
                menuOpen = false;
                game.transition.start(1, 3, 250L);
                pendingAction = 2;
                BlockRunnerCanvas.queueTrack(6, -1);
                break;

            case 92:
                game.saveData.hintsOn = false;
                game.saveData.askHints = false;
                game.saveProgress();
                menuOpen = false;
                game.transition.start(1, 3, 250L);
                pendingAction = 2;
                break;

            case 84:
            case 85:
            case 86:
                showMenu(2);
                break;

            case 109:
                active = false;
                game.setScreenState(1);
                BlockRunnerCanvas.paused = true;
                break;

            default:
                break;
        }
    }
    
    final void onKeyPressed(int keyCode)
    {
        BlockRunnerCanvas.playTrack(5);
    }

    final void awardBlock()
    {
        if(BlockRunnerCanvas.playMode != 2)
        {
            game.pendingLevel++;
            game.levelScore += 100 * (bonusTimer > 0 ? multiplier : 1);
        }
    }

    final void collectStar()
    {
        game.starsTaken++;
        if(!(BlockRunnerCanvas.playMode == 2 || BlockRunnerCanvas.playMode == 3))
        {
            int landingIndex = level.player.findLandingBlock();
            int starBit = 0;
            for(int i = 0; i < 3; i++)
            {
                if(level.starBlocks[i] == landingIndex)
                {
                    starBit = i;
                }
            }
            game.saveData.levelStarBits[game.currentLevel] |= 1 << starBit;
            game.levelScore += 500 * (bonusTimer > 0 ? multiplier : 1);
        }
        else
        {
            game.levelScore++;
        }
    }

    final void startCombo(int value)
    {
        if(bonusTimer <= 0 || multiplier != 1)
        {
            multiplier = 1;
        }
        bonusTimer = 5000;
        multiplier *= value;
    }

    // Shows the robot's tutorial hint for the given trigger, if hints are enabled in the save data
    final void showHint(int row, int col)
    {
        if(!game.saveData.hintsOn)
        {
            return;
        }
        robotActive = true;
        elapsedTime = 0;
        robotAppearing = true;
        pointerX = -9999;
        pointerY = -9999;
        iconX = -9999;
        iconY = -9999;
        hintType = 0;
        hintX = 120;
        hintY = 160;
        hintKey = 53;
        hintAltKey = 0;
        switch(game.currentLevel)
        {
            case 0:
                if(row == 0 && col == 1)
                {
                    pushEnabled = false;
                }
                if(row == 1)
                {
                    messageBox.setText(BlockRunnerCanvas.strings[68]);
                    pointerX = 92;
                    pointerY = 223;
                    iconX = -11;
                    iconY = 345;
                    hintType = 5;
                    hintKey = 52;
                    hintAltKey = 3;
                }
                if(row == 3)
                {
                    messageBox.setText(BlockRunnerCanvas.strings[103]);
                    pointerX = 92;
                    pointerY = 223;
                    iconX = -9;
                    iconY = 344;
                    hintType = 6;
                    hintKey = 54;
                    hintAltKey = 4;
                }
                if(row == 4)
                {
                    messageBox.setText(BlockRunnerCanvas.strings[104]);
                    pointerX = 92;
                    pointerY = 223;
                    iconX = -10;
                    iconY = 345;
                    hintType = 3;
                    hintKey = 50;
                    hintAltKey = 5;
                }
                if(row == 2)
                {
                    messageBox.setText(BlockRunnerCanvas.strings[105]);
                    pointerX = 92;
                    pointerY = 223;
                    iconX = -11;
                    iconY = 345;
                    hintType = 7;
                    hintKey = 56;
                    hintAltKey = 6;
                    pushEnabled = true;
                }
                if(row == 7)
                {
                    messageBox.setText(BlockRunnerCanvas.strings[69]);
                }
                if(row == 16)
                {
                    messageBox.setText(BlockRunnerCanvas.strings[70]);
                }
                break;

            case 1:
                if(row == 11 && col == 5)
                {
                    pushEnabled = false;
                }
                if(row == 3)
                {
                    messageBox.setText(BlockRunnerCanvas.strings[74]);
                    pointerX = 91;
                    pointerY = 188;
                }
                if(row == 11 && col == 2)
                {
                    pointerX = 186;
                    pointerY = 198;
                    messageBox.setText(BlockRunnerCanvas.strings[81]);
                    pushEnabled = true;
                }
                break;

            case 2:
                if(row == 5)
                {
                    messageBox.setText(BlockRunnerCanvas.strings[75]);
                }
                break;

            case 3:
                if(row == 4 && col == 6)
                {
                    pushEnabled = false;
                }
                if(row == 4 && col == 2)
                {
                    pointerX = 92;
                    pointerY = 170;
                    messageBox.setText(BlockRunnerCanvas.strings[73]);
                    pushEnabled = true;
                }
                break;

            case 4:
                if(row == 4)
                {
                    pointerX = 85;
                    pointerY = 224;
                    messageBox.setText(BlockRunnerCanvas.strings[77]);
                }
                if(row == 5)
                {
                    pointerX = 125;
                    pointerY = 199;
                    messageBox.setText(BlockRunnerCanvas.strings[78]);
                }
                break;

            case 6:
                if(row == 2)
                {
                    messageBox.setText(BlockRunnerCanvas.strings[76]);
                }
                break;

            case 8:
                if(row == 6)
                {
                    pointerX = 35;
                }
                pointerY = 122;
                messageBox.setText(BlockRunnerCanvas.strings[79]);
                break;

            case 10:
                if(row == 3)
                {
                    pointerX = 219;
                    pointerY = 153;
                    messageBox.setText(BlockRunnerCanvas.strings[80]);
                }
                if(row == 0 && col == 34)
                {
                    pushEnabled = false;
                }
                if(row == 5 && col == 2)
                {
                    pointerX = 154;
                    pointerY = 186;
                    messageBox.setText(BlockRunnerCanvas.strings[82]);
                    pushEnabled = true;
                }
                break;

            default:
                break;
        }
        if(game.currentLevel < silentTriggers.length)
        {
            for(int i = 0; i < silentTriggers[game.currentLevel].length; i++)
            {
                if(silentTriggers[game.currentLevel][i][0] == row && silentTriggers[game.currentLevel][i][1] == col)
                {
                    robotActive = false;
                    return;
                }
            }

        }
    }

    final int getProgressState()
    {
        boolean atWorldEnd = false;
        int levelWorldIndex = 0;
        for(int i = 1; i < BlockRunnerCanvas.worldCount + 1; i++)
        {
            if(game.currentLevel < game.levelStarts[i] - 1)
            {
                levelWorldIndex = i;
                break;
            }
            if(game.currentLevel == game.levelStarts[i] - 1)
            {
                levelWorldIndex = i;
                atWorldEnd = true;
                break;
            }
        }
        levelWorldIndex--;
        if(atWorldEnd && game.countStars() < game.unlockThresholds[levelWorldIndex])
        {
            return 2;
        }
        if(atWorldEnd && game.countStars() >= game.unlockThresholds[levelWorldIndex])
        {
            game.saveData.worldProgress[levelWorldIndex]++;
            return 3;
        }
        if(!atWorldEnd && game.countStars() >= game.unlockThresholds[levelWorldIndex] && game.saveData.worldProgress[levelWorldIndex] == game.levelStarts[levelWorldIndex] - 1)
        {
            game.saveData.worldProgress[levelWorldIndex]++;
            return 1;
        }
        return 0;
    }
}
