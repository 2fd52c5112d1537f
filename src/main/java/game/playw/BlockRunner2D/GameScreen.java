/*
 * Draws and drives a 240 by 320 menu screen whose layout and key handling are picked by the state
 * field: scrolling row lists, score and result panels, a world picker, a two page option view,
 * scrolling text and dialogs. Each frame, update adds delta to the timers, reads
 * BlockRunnerCanvas.keyChar, moves the selection and scrollOffset and calls advanceScroll, which
 * slides itemPositions and tells the listener which command was chosen; paintState then draws from
 * the same fields. itemPositions must be built by layoutItems or resetItems before rows are drawn.
 * For some states, top, height and rowHeight are changed and then restored within the same call.
 */
package game.playw.BlockRunner2D;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import z.playw.j2me.graphics.BitmapFont;

final class GameScreen extends MenuList  {

	/**
	 * Picks the layout paintState draws and the input rules update applies; the two switches group
	 * the values differently, so 3 shares list navigation in update but has its own results layout
	 * in paintState.
	 */
	int state;
	BlockRunnerCanvas game;
	/**
	 * Added to a row index in state 2 to find that row's entry in saveData.levelStarBits.
	 */
	int itemOffset;
	static BitmapFont bigFont;
	static BitmapFont titleFont;
	String message;
	int animTimer;
	int hintTimer;
	/**
	 * Time since the slide animation started; 1001 or more means idle, so a select press restarts
	 * it at 0 only from there, and drawItem then uses still frames. update advances it for every
	 * state except 15.
	 */
	int elapsed = 1001;
	ScrollText menu;
	Scroller animator;
	/**
	 * Set to 0 when the selection or text moves up or down; for 200 units after that, paint swaps
	 * the scroll arrow icons 21 and 22 for 26 and 27.
	 */
	int leftAnim;
	int rightAnim;
	/**
	 * Per-item x coordinate read by drawItem; rebuilt by layoutItems or resetItems and shifted
	 * each frame by advanceScroll, so its length must match items.
	 */
	int[] itemPositions;
	int counter;
	/**
	 * Direction of the last world change in state 5; adds 0 when moving right or 1 when moving
	 * left to the sprite animation index.
	 */
	boolean movedRight = false;
	Image background;
	/**
	 * The whole screen is filled with this colour in the list layouts only when the value lies in
	 * 0 to 0xFFFF, since any higher bit makes the shift by 16 nonzero.
	 */
	int backgroundColor;
	int anchor = Graphics.HCENTER | Graphics.VCENTER;
	
	/**
	 * Spreads items out from left with gaps that grow by one step per item: with left 0 and a step
	 * of 17, positions are 0, 18, 53, 105. An empty list returns at once and leaves itemPositions
	 * as it was.
	 */
	final void layoutItems()
	{
		int n = this.items.size();
		if (n <= 0) return;
		itemPositions = new int[n];
		itemPositions[0] = left;
		for (int i = 1; i < n; i++)
		{
			itemPositions[i] = itemPositions[i-1] + i*GameUtil.scaleWidth(null, 17) + 1;
		}		
	}
	/**
	 * Stacks every item at left and sets elapsed to 1001, making the screen idle so a new select
	 * press can restart the slide.
	 */
	final void resetItems()
	{
		int n = this.items.size();
		if (n <= 0) return;
		itemPositions = new int[n];
		itemPositions[0] = left;
		for (int i = 1; i < n; i++)
		{
			itemPositions[i] = left;
		}
		elapsed = 1001;
	}
	/**
	 * Fonts passed here go into static fields, so the last screen built sets them for all
	 * instances. The timers start at 200 so the alternate arrow icons stay hidden, and hintTimer
	 * starts at -2000 to delay the first automatic scroll in state 9.
	 */
	GameScreen(BlockRunnerCanvas game, Graphics g, BitmapFont menuFont,
			BitmapFont bFont, BitmapFont tFont, Image back)
	{
		super(menuFont);
		state = 0;
		this.game = game;
		GameScreen.bigFont = bFont;
		GameScreen.titleFont = tFont;
		animTimer = 200;
		leftAnim = 200;
		rightAnim = 200;
        hintTimer = -2000;
		message = "";
		background = back;
		// The text panel covers the whole 240 by 320 screen until setBounds narrows it.
		menu = new ScrollText(bFont, "", 0,0, 240, 320);
		animator = new Scroller();
	}
	/**
	 * Delegates to paintState with a null MenuScreen.
	 */
	final void paint(Graphics g) {
		paintState(g,null);
	}
	/**
	 * One case per layout. The list layouts change top, height and rowHeight while drawing and
	 * restore them before returning, so update and later frames see the original bounds.
	 */
	final void paintState(Graphics g,MenuScreen screen) {
			switch (state)
			{
			case 0:
			case 2:
			case 4:
			case 6:
			case 7:
			case 8:
			case 11:
			case 12:
			case 14:
			case 17:
				{
					// Saved so that the state 2 and state 17 adjustments below can be undone at
					// the end of the case.
					int temp = this.top;
					int temp1 = this.height;
					int temp2 = this.rowHeight;
					
					if (state == 17)
					{
						// State 17 rows hold three lines of menu text, each line two pixels taller
						// than the font.
						rowHeight = game.menuFont.lineHeight+2;
						rowHeight *= 3;
					}
					if (this.state == 2)
					{
						// State 2 draws its list 20 pixels lower and 30 shorter; update applies
						// the same change, so scrolling matches what is drawn.
						top += 20;
						height -= 30;
					}
					if (state==7)
					{
						background = game.logo;
					}else
					if (state==8)
					{
						background = game.splash;
					}else
					{
						background = game.background;
					}
					int originalTop = this.top;
					int originalHeight = this.height;
					// shrink the list area to the visible rows and center it vertically
					int n = this.height / rowHeight;
					this.height = (items.size() < n ? items.size() : n) * rowHeight;
					// Shift binds looser than minus, so this adds half the unused space: height
					// 200, row 30 and 4 items give n = 6, a new height of 120 and top moved down
					// by 40.
					this.top += originalHeight - this.height >> 1;
					if (backgroundColor>>16 == 0)
					{
						GameUtil.fillColorRect(g, backgroundColor, 0, 0,  240, 320);
					}
					if (background!=null)
					{
						g.drawImage(background,0,0,0); 
						// The animation is drawn only while the listener is not done and the state
						// is not 14 or 17. During the first 500 units of a slide it plays
						// animation 14 timed by elapsed, and after that animation 0 timed by
						// animTimer.
						if (!listener.isDone()&&state!=14&&
								state!=17)
						{
							if (elapsed<500)
								game.tileSet.drawAnimation(g, 14, 120, 143,elapsed, true);
							else
								game.tileSet.drawAnimation(g, 0, 120, 143,animTimer, true);
						 }
					}
					// States 11 and 12 show score panels instead of rows. Only rows that fit fully
					// inside the centred area are drawn, starting at scrollOffset.
					if (state!=11&&state!=12)
					{
						for (int i = scrollOffset, y = top; i < items.size() && y + rowHeight <= top
								+ height; i++, y += rowHeight) {
							 drawItem(g, i, left, y, width, rowHeight, anchor);
						}
					}
					
					// Restoring the bounds before the arrows are placed puts them relative to the
					// full area, while n still counts the visible rows.
					top = originalTop;
					height = originalHeight;
					// In state 6 the title follows the selected row, taken from languageLabels at
					// the same index.
					if (state==6)
						message = game.languageLabels[selectedIndex];
					if (message != null)
						titleFont.drawString(g, message, 120,
								GameUtil.scaleWidth(g, 102), Graphics.HCENTER | Graphics.VCENTER);
					// An arrow goes above when rows are hidden above, and below when more rows
					// remain than n can show; for 200 units after a move the icons switch from 21
					// and 22 to 26 and 27.
					if (scrollOffset > 0) {
						int icon = 21;
						if (leftAnim < 200)
							icon = 26;
						game.tileSet.drawAnimation(g, icon, 120,  top - 4,
								animTimer, true);
					}
					if (scrollOffset < items.size()
							- n) {
						int icon = 22;
						if (rightAnim < 200)
							icon = 27;
						game.tileSet.drawAnimation(g, icon, 120,  top 
								+ height+game.tileSet.getFrameHeight(21)+1, animTimer,
								true);
					}					
					if (state==11)
					{
						int w = GameUtil.scaleHeight(g, 300);
						int h1 = GameUtil.scaleHeight(g, 250);
						// Two cards, the second placed h1 + 2 below the first, show modeOneScore
						// and modeOneBest as text.
						String score = game.saveData.modeOneScore + "";
						String clears = game.saveData.modeOneBest + "";
							game.drawLevelCard(g, game, left, w, width,
								h1, BlockRunnerCanvas.strings[100], score);
							game.drawLevelCard(g, game, left, w+h1+2, width,
									h1, BlockRunnerCanvas.strings[40], clears);
					}
					if (state==12)
					{
						game.tileSet.drawAnimation(g, 15, 120, 50, animTimer, false);
						bigFont.drawString(g, BlockRunnerCanvas.getString(101),120, 55, Graphics.HCENTER | Graphics.VCENTER);
						// One icon per point of levelScore, spaced 20 pixels apart.
						for (int i=0;i<game.levelScore;i++)
						{
							game.tileSet.drawAnimation(g, 23, 125+i*20, 85,0, false);
						}
						
						game.tileSet.drawAnimation(g, 20, 120, 100, animTimer, false);
						bigFont.drawString(g, BlockRunnerCanvas.getString(102),120, 102, Graphics.HCENTER | Graphics.VCENTER);
						
						
						bigFont.drawString(g, "LV.1",17,142, Graphics.BOTTOM | Graphics.LEFT);
						// modeTwoBest is split into three counts: with 73 the first row gets 73 %
						// 10 = 3 icons, the second (73 / 10) % 5 = 2 and the third 73 / 50 = 1,
						// and the total 73 is printed after ALL.
						for (int i=0;i<game.saveData.modeTwoBest%10;i++)
						{
							game.tileSet.drawAnimation(g, 23, 60+i*20, 140,0, false);
						}
						bigFont.drawString(g, "LV.2",17,162, Graphics.BOTTOM | Graphics.LEFT);
						for (int i=0;i<(game.saveData.modeTwoBest/10)%5;i++)
						{
							game.tileSet.drawAnimation(g, 24, 60+i*20, 160,0, false);
						}
						
						bigFont.drawString(g, "LV.3",17, 182, Graphics.BOTTOM | Graphics.LEFT);
						for (int i=0;i<game.saveData.modeTwoBest/50;i++)
						{
							game.tileSet.drawAnimation(g, 25, 60+i*20, 180,0, false);
						}
						
						bigFont.drawString(g, "ALL:",17,202, Graphics.BOTTOM | Graphics.LEFT);
						game.tileSet.drawAnimation(g, 23, 65, 200,0, false);
						bigFont.drawString(g, "X",75,202, Graphics.BOTTOM | Graphics.LEFT);				
						bigFont.drawString(g, String.valueOf(game.saveData.modeTwoBest),85,202, Graphics.BOTTOM | Graphics.LEFT);		
					}
					if (state==4)
					{
						// Play mode 2 repeats the state 12 panel; the other modes show two level
						// cards.
						if (BlockRunnerCanvas.playMode == 2)
						{
							game.tileSet.drawAnimation(g, 15, 120, 50, animTimer, false);
							bigFont.drawString(g, BlockRunnerCanvas.getString(101),120, 52, Graphics.HCENTER | Graphics.VCENTER);
							for (int i=0;i<game.levelScore;i++)
							{
								game.tileSet.drawAnimation(g, 23, 125+i*20, 85,0, false);
							}
							
							game.tileSet.drawAnimation(g, 20, 120, 100, animTimer, false);
							bigFont.drawString(g, BlockRunnerCanvas.getString(102),120, 102, Graphics.HCENTER | Graphics.VCENTER);
							
							bigFont.drawString(g, "LV.1",17,142, Graphics.BOTTOM | Graphics.LEFT);
							for (int i=0;i<game.saveData.modeTwoBest%10;i++)
							{
								game.tileSet.drawAnimation(g, 23, 60+i*20, 140,0, false);
							}
							bigFont.drawString(g, "LV.2",17,162, Graphics.BOTTOM | Graphics.LEFT);
							for (int i=0;i<(game.saveData.modeTwoBest/10)%5;i++)
							{
								game.tileSet.drawAnimation(g, 24, 60+i*20, 160,0, false);
							}
							
							bigFont.drawString(g, "LV.3",17, 182, Graphics.BOTTOM | Graphics.LEFT);
							for (int i=0;i<game.saveData.modeTwoBest/50;i++)
							{
								game.tileSet.drawAnimation(g, 25, 60+i*20, 180,0, false);
							}
							
							bigFont.drawString(g, "ALL:",17,202, Graphics.BOTTOM | Graphics.LEFT);
							game.tileSet.drawAnimation(g, 23, 65, 200,0, false);
							bigFont.drawString(g, "X",75,202, Graphics.BOTTOM | Graphics.LEFT);				
							bigFont.drawString(g, String.valueOf(game.saveData.modeTwoBest),85,202, Graphics.BOTTOM | Graphics.LEFT);
						}
						else
						{
							int w = GameUtil.scaleHeight(g, 170);
							int h1 = GameUtil.scaleHeight(g, 170);
							String stars = game.countStars() + "";
							// Only play mode 0 has a best score here; other modes leave the second
							// card's value empty.
							String best = "";
							if (BlockRunnerCanvas.playMode == 0)
							{
								best = game.saveData.normalScore + "";
							}
							game.drawLevelCard(g, game, left, w, width,
									h1, BlockRunnerCanvas.strings[37], stars);
							game.drawLevelCard(g, game, left, w+h1+2, width,
									h1, BlockRunnerCanvas.strings[40], best);
						}
					}
					// The earlier restore only undid the centring; this also undoes the state 2
					// offset applied at the start of the case.
					if (state==2)
					{
						this.top  = temp;
						this.height = temp1;
					} 
					if (state==17)
					{
						this.rowHeight = temp2;
					} 
				}
				return;
			case 1:
			case 13:
				// Drawn only when this screen has a background set, but the image itself comes
				// from game.background.
				if (background != null)
				{
					GameUtil.drawImage(g, game.background, 0, 0);
				}
				if (message != null)
					titleFont.drawString(g, message, 120,
							GameUtil.scaleWidth(g, 70), Graphics.HCENTER | Graphics.VCENTER);
				// The text panel draws itself. The arrows appear only when ScrollText reports more
				// text above or below, with the same 200 unit icon swap as the list.
				menu.paint(g, Graphics.HCENTER);
				if (menu.canScrollUp()) {
					int n = 21;
					if (leftAnim < 200)
						n = 26;
					game.tileSet.drawAnimation(g, n, 120,  top - 4,
							animTimer, true);
				}
				if (menu.canScrollDown()) {
					int n = 22;
					if (rightAnim < 200)
						n = 27;
					game.tileSet.drawAnimation(g, n, 120,  top +height+3
							+ game.tileSet.getFrameHeight(n),
							animTimer, true);
				}		
				break;
			case 3:
			{
				// Results layout: four labelled rows spaced by step, then a framed best-score box
				// below them.
				GameUtil.drawImage(g, game.background, 0, 0);
				titleFont.drawString(g, message, 120,
						GameUtil.scaleWidth(g, 102), Graphics.HCENTER | Graphics.VCENTER);
				int rowTop = GameUtil.scaleHeight(g, 192);
				int rowWidth = GameUtil.scaleWidth(g, 900);
				int size = game.tileSet.getGroupHeight(8);
				int step = GameUtil.scaleHeight(g, 140);
				int labelWidth = GameUtil.scaleWidth(g, 597);
				String time = GameUtil.formatTime(BlockRunnerCanvas.levelTime, 6);
				String separator = "/";
				// Shift binds looser than minus, so the row x is (240 - rowWidth) / 2; a row 200
				// wide starts at 20.
				drawLabeledRow(g, 240-rowWidth>>1, rowTop, rowWidth, size, labelWidth, 
						BlockRunnerCanvas.strings[35], time);
				drawLabeledRow(g, 240-rowWidth>>1, rowTop+step, rowWidth, size, labelWidth, 
						BlockRunnerCanvas.strings[36], game.pendingLevel+""+separator+game.tick+"");
				drawLabeledRow(g, 240-rowWidth>>1, rowTop+step*2, rowWidth, size, labelWidth, 
						BlockRunnerCanvas.strings[37], game.starsTaken+""+"/"+game.starCount+"");
				drawLabeledRow(g, 240-rowWidth>>1, rowTop+step*3, rowWidth, size, labelWidth, 
						BlockRunnerCanvas.strings[38], game.levelScore+"");
				int x = 45;
				int y = rowTop+step*4;
				// A white box 150 wide with a black box one pixel inside it, leaving a one pixel
				// frame.
				GameUtil.fillColorRect(g, 0xffffff, x,y,  150,  size);
				GameUtil.fillColorRect(g, 0x000000, x+1, y+1, 148, size-2);
				// Play mode 0 shows the stored best for the current level and mode 1 shows
				// modeOneBest; strings[41] is added when that best equals this run's positive
				// score.
				if (BlockRunnerCanvas.playMode == 0)
				{
					game.menuFont.drawString(g, game.saveData.levelBestScore[game.currentLevel]+"", 120, rowTop+step*4+(size>>1), Graphics.HCENTER | Graphics.VCENTER);
					if (game.saveData.levelBestScore[game.currentLevel] == game.levelScore&&game.levelScore>0)
					{
						game.menuFont.drawString(g, BlockRunnerCanvas.strings[41], 120, rowTop+step*5, Graphics.HCENTER | Graphics.VCENTER);
					}
				}else
				if (BlockRunnerCanvas.playMode == 1)
				{
					game.menuFont.drawString(g, game.saveData.modeOneBest+"", 120, rowTop+step*4+(size>>1), Graphics.HCENTER | Graphics.VCENTER);
					if (game.saveData.modeOneBest == game.levelScore&&game.levelScore>0)
					{
						game.menuFont.drawString(g, BlockRunnerCanvas.strings[41], 120, rowTop+step*5, Graphics.HCENTER | Graphics.VCENTER);
					}
				}
				drawHeaderFooter(g, BlockRunnerCanvas.getString(32), null);
			}
				return;	
			case 5:
				{
					// Forces the full screen width; these changes to left and width are not
					// restored.
					left = 0;
					width = 240;
					int s = GameUtil.scaleHeight(g, 160);
					GameUtil.drawImage(g, background, 0, 0);
					// The animation index uses two slots per world: world 2 moving right uses 4
					// and moving left uses 5. It is timed by three times animTimer.
					game.spriteSet.drawAnimation(g, selectedIndex*2+(movedRight?0:1), 120, 90,animTimer*3, false);
					titleFont.drawString(g, message, 120,
						GameUtil.scaleWidth(g, 102), Graphics.HCENTER | Graphics.VCENTER);					
					// A world whose threshold is above the collected stars shows a message in a
					// framed box three card heights tall, with $1 set to the threshold, $2 to the
					// stars and each ^ turned into a line break.
					if (game.countStars()<game.unlockThresholds[selectedIndex])
					{
						String msg = GameUtil.replaceAll(GameUtil.replaceAll(GameUtil.replaceAll(BlockRunnerCanvas.getString(44),"$1",game.unlockThresholds[selectedIndex]+"")
							,"$2",game.countStars()+""),"^","\n"); 
						int topY = GameUtil.scaleHeight(g, 100);
						int[] box = {
								left,320-topY-s*3,width,s*3};
						GameUtil.fillColorRect(g, 0xffffff, box[0], box[1], box[2], box[3]);
						GameUtil.fillColorRect(g, 0x000000, box[0]+1, box[1]+1, box[2]-2, box[3]-2);
						game.menuFont.drawWrapped(g,msg,box[0]+3,box[1]+12,box[2]-6, box[3]-24,Graphics.HCENTER | Graphics.VCENTER);
					}else
					{
						// Unlocked worlds show collected stars and opened levels; world index 3
						// uses 15 as its star maximum instead of worldMaxStars.
						game.drawLevelCard(g, game, left, 320-GameUtil.scaleHeight(g, 115)-s*2,width,
								s, BlockRunnerCanvas.getString(37), game.countWorldStars(selectedIndex)+""+"/"+(selectedIndex==3?15:game.worldMaxStars(selectedIndex))+"");					
						game.drawLevelCard(g, game, left, 320-GameUtil.scaleHeight(g, 85)-s,width,
								s, BlockRunnerCanvas.getString(42), 
								game.worldLevelsOpen(selectedIndex)+""+"/"+game.worldSize(selectedIndex)+"");	
					}
			}
				return;
			case 9:
				// State 9 always switches this screen's background to game.overlay.
				background = game.overlay;
				GameUtil.drawImage(g, background, 0, 0);
				if (message != null)
					titleFont.drawString(g, message, 120,
							GameUtil.scaleWidth(g, 102), Graphics.HCENTER | Graphics.VCENTER);
				menu.paint(g, Graphics.HCENTER);
				break;
			case 10:
			{
				// The two option pages share the title, the animation and the arrows. message, set
				// by update to string 95 or 96, chooses which page body is drawn.
				left = 0;
				width = 240;
				GameUtil.drawImage(g, this.background, 0, 0);
				titleFont.drawString(g, BlockRunnerCanvas.getString(94), 120,
					GameUtil.scaleWidth(g, 102), Graphics.HCENTER | Graphics.VCENTER);
				game.tileSet.drawAnimation(g, 8, 120, GameUtil.scaleHeight(g, 220),animTimer, false);	
				if (message==BlockRunnerCanvas.getString(95))
				{
					bigFont.drawString(g, message,120,
						GameUtil.scaleHeight(g, 220), Graphics.HCENTER | Graphics.VCENTER);
					game.tileSet.drawAnimation(g, 15, 120, GameUtil.scaleHeight(g, 345),animTimer, false);	
					bigFont.drawString(g, BlockRunnerCanvas.getString(97),120,
							GameUtil.scaleHeight(g, 365), Graphics.HCENTER | Graphics.VCENTER);
					bigFont.drawString(g, String.valueOf(game.saveData.modeOneBest),180,
							GameUtil.scaleHeight(g, 440), Graphics.HCENTER | Graphics.VCENTER);
					bigFont.drawWrapped(g, BlockRunnerCanvas.getString(111),2,
							GameUtil.scaleHeight(g, 489), 236,GameUtil.scaleHeight(g, 263), Graphics.HCENTER | Graphics.VCENTER);					
				}else
				if (message==BlockRunnerCanvas.getString(96))
				{
					bigFont.drawString(g, message,
						120, GameUtil.scaleHeight(g, 220),
						Graphics.HCENTER | Graphics.VCENTER);
					game.tileSet.drawAnimation(g, 20, 120, GameUtil.scaleHeight(g, 345),animTimer, false);	
					bigFont.drawString(g, BlockRunnerCanvas.getString(96),120,
							GameUtil.scaleHeight(g, 355), Graphics.HCENTER | Graphics.VCENTER);
					bigFont.drawString(g, "LV.1",GameUtil.scaleWidth(g, 72),GameUtil.scaleHeight(g, 511), Graphics.BOTTOM | Graphics.LEFT);
					for (int i=0;i<game.saveData.modeTwoBest%10;i++)
					{
						game.tileSet.drawAnimation(g, 23, GameUtil.scaleWidth(g, 280)+i*GameUtil.scaleWidth(g, 85), GameUtil.scaleHeight(g, 505),0, false);
					}
					bigFont.drawString(g, "LV.2",GameUtil.scaleWidth(g, 72), GameUtil.scaleHeight(g, 575), Graphics.BOTTOM | Graphics.LEFT);
					for (int i=0;i<(game.saveData.modeTwoBest/10)%5;i++)
					{
						game.tileSet.drawAnimation(g, 24, GameUtil.scaleWidth(g, 280)+i*GameUtil.scaleWidth(g, 85), GameUtil.scaleHeight(g, 562),0, false);
					}
					
					bigFont.drawString(g, "LV.3",GameUtil.scaleWidth(g, 72), GameUtil.scaleHeight(g, 632), Graphics.BOTTOM | Graphics.LEFT);
					for (int i=0;i<game.saveData.modeTwoBest/50;i++)
					{
						game.tileSet.drawAnimation(g, 25, GameUtil.scaleWidth(g, 280)+i*GameUtil.scaleWidth(g, 85), GameUtil.scaleHeight(g, 633),0, false);
					}
					
					bigFont.drawString(g, "ALL:",GameUtil.scaleWidth(g, 72), GameUtil.scaleHeight(g, 703), Graphics.BOTTOM | Graphics.LEFT);
					game.tileSet.drawAnimation(g, 23, GameUtil.scaleWidth(g, 280), GameUtil.scaleHeight(g, 697),0, false);
					bigFont.drawString(g, "X",GameUtil.scaleWidth(g, 320), GameUtil.scaleHeight(g, 703), Graphics.BOTTOM | Graphics.LEFT);
					
					bigFont.drawString(g, String.valueOf(game.saveData.modeTwoBest),GameUtil.scaleWidth(g, 363), GameUtil.scaleHeight(g, 703), Graphics.BOTTOM | Graphics.LEFT);										
					bigFont.drawWrapped(g, BlockRunnerCanvas.getString(112),2,
							GameUtil.scaleHeight(g, 700), 236,GameUtil.scaleHeight(g, 263), Graphics.HCENTER | Graphics.VCENTER);					
				}
				game.tileSet.drawAnimation(g, 21, 120, GameUtil.scaleHeight(g, 160),
						animTimer, true);
				game.tileSet.drawAnimation(g, 22, 120, 320-(game.tileSet.getGroupHeight(69)>>1)-game.tileSet.getFrameHeight(21)-4,
						animTimer, true);
			}
				return;				
			case 15:
			case 16:
			{
				if (background != null)
				{
					g.drawImage(background,0,0,0);
					if (!listener.isDone()&&state!=14&&state!=17)
					{
						if (elapsed<500)
							game.tileSet.drawAnimation(g, 14, 120, 143,elapsed, true);
						else
							game.tileSet.drawAnimation(g, 0, 120, 143,animTimer, true);
					 }
				}
				// An open dialog replaces everything drawn after the background, and state 16
				// hands control back through the given MenuScreen instead of drawing a menu.
				if (game.dialog != null) {
					game.dialog.paint(g);
					return;
				}
				if (state == 16)
				{
					screen.popMode();
					return;
				}
				titleFont.drawString(g, BlockRunnerCanvas.strings[8], 120,
						GameUtil.scaleWidth(g, 70), Graphics.HCENTER | Graphics.VCENTER);
				menu.paint(g, Graphics.HCENTER);
			}
			return;
			
			default:
				break;
			}
	}
	/**
	 * Centres a frame at x 120 on the row's middle. The label is centred in the first labelWidth
	 * pixels and the value in the rest plus a scaled 50, both lowered by half the title font's
	 * line gap.
	 */
	final void drawLabeledRow(Graphics g, int left, int top, int width,
			int height, int labelWidth, String label, String value) {
		game.tileSet
				.drawAnimation(g, 16, 120, top + (height >> 1),
							animTimer, false);
			game.titleFont.drawString(g, label, left
					+ (labelWidth >> 1)-3, top + (height >> 1)
					+ (game.titleFont.lineGap >> 1), Graphics.HCENTER | Graphics.VCENTER);
			game.menuFont.drawString(
					g,
					value,
					left
							+ labelWidth
							+ ((width - labelWidth) >> 1)+GameUtil.scaleWidth(50),
					top + (height >> 1)
							+ (game.titleFont.lineGap >> 1),
					Graphics.HCENTER | Graphics.VCENTER);
	}
	/**
	 * Draws one row at the given top. The selected row gets labelFont and a highlight and the
	 * others get hudFont; states 2 and 17 have their own row layouts and return early.
	 */
	final void drawItem(Graphics g, int n, int left, int top, int width,
			int height, int properties) {
		BitmapFont font;
		int textOffset;
		int n2;
		if (n == selectedIndex) {
			// Scales animTimer so that 200 units map to 1024: animTimer 100 gives 512.
			int animDuration = ((animTimer << 10) / 200);
			if (state != 2 && state != 17)
			game.tileSet
					.drawAnimation(g, 8, itemPositions[n] + width / 2, top
							+ height / 2, animDuration, false);
			font = game.labelFont;
			textOffset = 1;
			n2 = 8;
		} else {
			font = game.hudFont;
			textOffset = 0;
			n2 = 11;
		}
		if (state==2)
		{
			if (n==selectedIndex)
			{				
				int h = top+height/2;
				game.tileSet.drawAnimation(g, 34, 120,h,animTimer*4, false);
				// Between 1000 and 1300 the marker starts almost 320 pixels above its place and
				// drops in: at elapsed 1150 the offset is 320 * -150 / 300 = -160, reaching 0 at
				// 1300.
				if (elapsed > 1000 && elapsed < 1300)
				{
					h += 320*(elapsed-1300)/300;
				}
				game.tileSet.drawAnimation(g, 1+n%7, left + width/2 - game.tileSet.getFrameWidth(0)/2 - GameUtil.scaleWidth(null, 50),h,
						animTimer, true);
			}
			// The text is shifted left by one and a half star widths to leave room for the three
			// stars on the right.
			font.drawWrapped(g, ((NamedValue) items.elementAt(n)).text, left - ((game.tileSet.getAnimWidth(31)*3)>>1), top + height/2 - font.lineHeight/2, width, height, properties);

			int w = game.tileSet.getAnimWidth(31);
			int x1 = 240-GameUtil.scaleWidth(384);
			// one bit per earned star of this level
			byte mask = game.saveData.levelStarBits[this.itemOffset + n];
			// Bits 0 to 2 pick the filled icon 31 or the empty icon 32 for each slot, laid out w +
			// 1 pixels apart.
			for (int i = 0; i < 3; i++) {
				game.tileSet.drawAnimation(g, (((mask >> i) & 1) != 0) ? 31 : 32, x1
								+ (w + 1) * i, top + (height >> 1), 0, false);
			}
			return;
		}
		if (state==17)
		{
			BitmapFont f ;
			// Rows whose name equals Mid.userName use titleFont. Each row shows the rank and name
			// on the left, the score right-aligned at x 239 and the country code on a second line.
			if ((BlockRunnerCanvas.records[n].playerName.compareTo(Mid.userName)==0))
				f = this.game.titleFont;
			else
				f = this.game.menuFont; 
			f.drawString(g, (n + 1) + "   " + BlockRunnerCanvas.records[n].playerName,1,top-1,Graphics.TOP | Graphics.LEFT);
			f.drawString(g, BlockRunnerCanvas.records[n].score + "",240-1,top-1,Graphics.TOP | Graphics.RIGHT);
			f.drawString(g, BlockRunnerCanvas.records[n].countryCode,GameUtil.scaleWidth(256),top+f.lineHeight+5,Graphics.TOP | Graphics.LEFT);
			return;
			
		}
		// The row animation follows the slide: 12 during the first 500 units, 13 until 1000, then
		// the still frame 0 of 8 or 11.
		if (elapsed < 500)
			n2 = 12;
		else if (elapsed < 1000)
			n2 = 13;

		if (elapsed < 1000) {
			game.tileSet
					.drawAnimation(g, n2, itemPositions[n] + width / 2, top
					+ height / 2, elapsed, false);
		} else {
			game.tileSet
					.drawAnimation(g, n2, itemPositions[n] + width / 2, top
							+ height / 2, 0, false);
			
		}
		if (n == selectedIndex) {
			int h = top+height/2;
			// Same drop-in offset as in state 2, measured here from the item's sliding x.
			if (elapsed > 1000 && elapsed < 1300)
			{
				h += 320*(elapsed-1300)/300;
			}
			game.tileSet.drawAnimation(g, 1+n%7, itemPositions[n] + width / 2 -1-game.tileSet.getFrameWidth(0)/2 -game.tileSet.getAnimWidth(1+n%7)/2 -6-GameUtil.scaleWidth(null, 50),h,
					animTimer, true);
		}
		// The text follows itemPositions, so it slides with its row; the selected row sits one
		// pixel to the right.
		font.drawWrapped(g, ((NamedValue) items.elementAt(n)).text, itemPositions[n] + textOffset, top, width, height, properties);
	}
	/**
	 * Either side is skipped when its text is null. The left group is anchored bottom-left and the
	 * right one bottom-right, each with its text centred on the group.
	 */
	final void drawHeaderFooter(Graphics g, String leftText, String rightText) {
		if (leftText != null) {
			game.tileSet
					.drawGroup(g, 69, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
			bigFont.drawString(g, leftText, game.tileSet
					.getGroupWidth(69)>>1, 320
					- (game.tileSet.getGroupHeight(69)>>1),  Graphics.HCENTER | Graphics.VCENTER);
		}
		if (rightText != null) {
			game.tileSet
					.drawGroup(g, 70, 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
			bigFont.drawString(g, rightText, 240
					- (game.tileSet
							.getGroupWidth(70)>>1), 320
					- (game.tileSet
							.getGroupHeight(70)>>1), Graphics.HCENTER | Graphics.VCENTER);
		}
		
	}


	/**
	 * Runs one frame of n units of the slide. Before 500, each item moves right by 240 * (size -
	 * i) * n / 500, so earlier items travel farther: with 3 items and n 20 they move 28, 19 and 9.
	 * Crossing 500 fires the command, crossing 1000 lays the items out again, and from 1000 on
	 * nothing moves.
	 */
	final void advanceScroll(int n) {
		if (elapsed + n < 500) {
			for (int i = 0; i < items.size(); i++) {
				itemPositions[i] += 240 * (items.size() - i) * n / 500;
			}
		} else if (elapsed < 500) {
			// The command fires once, on the frame that crosses 500. States 14, 4, 11 and 12
			// return here and skip the jump back to the left below.
			listener.onCommand(selectedIndex,
					((NamedValue) items.elementAt(selectedIndex)).text,
					((NamedValue) items.elementAt(selectedIndex)).value);
			if (state==14||state==4||state==11||state==12)
				return;
		} else if (elapsed + n < 1000) {
			for (int i = 0; i < items.size(); i++) {
				itemPositions[i] += 240 * (items.size() - i) * n / 500;
			}
		} else if (elapsed < 1000) {

			// On the frame that crosses 1000, the items are stacked if the listener is done or the
			// state is 14, and otherwise spread out again by layoutItems.
			if (listener.isDone()||state==14)
				resetItems();
			else
				layoutItems();

		}
		// crossing the 500 ms mark moves the items back off screen to the left
		if (elapsed + n >= 500&& elapsed < 500) {
			for (int i = 0; i < items.size(); i++) {
				// This roughly undoes what the first half added, since the per-frame moves over
				// 500 units sum to 240 * (size - i) less integer truncation.
				itemPositions[i] -= 240 * (items.size() - i);
			}
		}
	
	}
	
	
	/**
	 * Advances all timers by delta, then handles BlockRunnerCanvas.keyChar for the state: '2' and
	 * '8' move up and down, '4' and '6' move left and right, and '5' or '\0' selects. elapsed
	 * grows at the end for every state except 15, which returns first.
	 */
	final void update(long delta, long[] keys) {
		animTimer += (int)  delta;
		leftAnim += (int)  delta;
		rightAnim +=(int)  delta;
		switch (state) {
		case 0:
		case 2:
		case 3:
		case 4:
		case 6:
		case 7:
		case 8:
		case 11:
		case 12:
		case 14:
		case 17:
			{
			int temp = this.top;
			int temp1 = this.height;
			
			// Applies the same offset paintState uses for state 2, so the row count used for
			// scrolling matches the drawn list.
			if (this.state == 2)
			{
				top += 20;
				height -= 30;
			}
			int oldIndex = selectedIndex;
				// Moves are ignored during the first 500 units of a slide. In state 17
				// scrollOffset follows every move, so the list scrolls with the selection;
				// elsewhere it changes only when the selection leaves the visible rows.
				if (BlockRunnerCanvas.keyChar == '2' && selectedIndex > 0&&elapsed>500) {
						selectedIndex--;
						if (selectedIndex < scrollOffset)
						{
							scrollOffset--;
						}else
						if (state == 17)
							scrollOffset--;
						
						listener.onKeyPressed(selectedIndex);
				}
				if (BlockRunnerCanvas.keyChar == '8' && selectedIndex < items.size() - 1&&elapsed>500) {
						selectedIndex++;
						if (selectedIndex >= scrollOffset + (this.height / rowHeight)
								)
						{
							scrollOffset++;
						}else
						if (state == 17)
							scrollOffset++;
						listener.onKeyPressed(selectedIndex);
				}

			if (BlockRunnerCanvas.keyChar == '5' || BlockRunnerCanvas.keyChar == '\0') {
				// these commands fire at once, the others after the slide animation
				if (((NamedValue) items.elementAt(selectedIndex)).value==15)
				{
					elapsed =  1001;
					listener.onCommand(selectedIndex,
							((NamedValue) items.elementAt(selectedIndex)).text,
							((NamedValue) items
									.elementAt(selectedIndex)).value);
				}else
				if (((NamedValue) items.elementAt(selectedIndex)).value==16)
				{
					elapsed =  1001;
					listener.onCommand(selectedIndex,
							((NamedValue) items.elementAt(selectedIndex)).text,
							((NamedValue) items
									.elementAt(selectedIndex)).value);
				}else
				if (((NamedValue) items.elementAt(selectedIndex)).value==113)
				{
					elapsed =  1001;
					listener.onCommand(selectedIndex,
							((NamedValue) items.elementAt(selectedIndex)).text,
							((NamedValue) items
									.elementAt(selectedIndex)).value);
				}else
				if (((NamedValue) items.elementAt(selectedIndex)).value==114)
				{
					elapsed =  1001;
					listener.onCommand(selectedIndex,
							((NamedValue) items.elementAt(selectedIndex)).text,
							((NamedValue) items
									.elementAt(selectedIndex)).value);
				}else
				{
					// Only an idle screen restarts the slide, so repeated presses during an
					// animation do nothing until elapsed passes 1000 again.
					if (elapsed >= 1001)
						elapsed = 0;
				}
				
			} 
			// Runs every frame, after any restart to 0, and uses elapsed from before the advance
			// at the end of update.
			advanceScroll((int) (delta));
			// A move restarts animTimer and starts the 200 unit icon swap for the direction moved.
			if (selectedIndex != oldIndex) {

				if (selectedIndex > oldIndex)
					rightAnim = 0;
				if (selectedIndex < oldIndex)
					leftAnim = 0;
				animTimer = 0;
			}
			if (this.state == 2)
			{
				this.top  = temp;
				this.height = temp1;
			}
			}
			
		break;
		
		case 1:
		case 13:
			// State 13 only reports commands: key code 1 sends 92, '5' or '\0' sends 91, and other
			// keys send nothing. State 1 uses the base MenuList update, and both states scroll the
			// text with '2' and '8'.
			if (state == 13)
			{
				if (BlockRunnerCanvas.keyChar != '5' && BlockRunnerCanvas.keyChar != '\0')
				{
					if (BlockRunnerCanvas.keyChar == 1 && listener != null)
						listener.onCommand(selectedIndex, BlockRunnerCanvas.strings[92], 92);
				}else
				if (listener != null)
					listener.onCommand(selectedIndex, BlockRunnerCanvas.strings[91], 91);
			}else
			{
				super.update(delta, keys);
			}
			if (BlockRunnerCanvas.keyChar == '2') {
				menu.scrollLines(-1);
				leftAnim = 0;
			}
			if (BlockRunnerCanvas.keyChar == '8') {
				menu.scrollLines(1);
				rightAnim = 0;
			}
		break;
		case 5:
			{
				// The title reads string 31 plus the one-based world number. '6' and '4' wrap
				// around worldCount, so with 4 worlds moving left from 0 gives (0 - 1 + 4) % 4 =
				// 3; both keys are ignored while animator reports a move.
				animator.update(delta, 0);
				message =BlockRunnerCanvas.getString(31);
				message += " ";
				message += (selectedIndex+1)+"";
				if (BlockRunnerCanvas.keyChar == '6' && !animator.hasMoved()) {
					selectedIndex = (selectedIndex + 1)
							% BlockRunnerCanvas.worldCount;
					animTimer = 0;
					movedRight = true;
				}
				if (BlockRunnerCanvas.keyChar == '4' && !animator.hasMoved()) {
					selectedIndex = (selectedIndex - 1 + BlockRunnerCanvas.worldCount)
							% BlockRunnerCanvas.worldCount;
					animTimer = 0;
					movedRight = false;
				}
				if ((BlockRunnerCanvas.keyChar == '5' || BlockRunnerCanvas.keyChar == '\0') && listener != null) {
						listener.onCommand(selectedIndex,
								((NamedValue) items.elementAt(selectedIndex)).text,
								((NamedValue) items
										.elementAt(selectedIndex)).value);
				}
			}
			break;	
		case 9:
			{
				if (BlockRunnerCanvas.keyChar == '2' && (selectedIndex > 0)) {
					selectedIndex--;

					if (selectedIndex < scrollOffset) {
						scrollOffset--;
					}

					if (listener != null) {
						listener.onKeyPressed(selectedIndex);
					}

				}

				if (BlockRunnerCanvas.keyChar == '8'
						&& selectedIndex < items.size() - 1) {
					selectedIndex++;

					if (selectedIndex >= scrollOffset + (this.height / rowHeight)) {
						scrollOffset++;
					}

					if (listener != null) {
						listener.onKeyPressed(selectedIndex);
					}
				}
				if ((BlockRunnerCanvas.keyChar == '5' || BlockRunnerCanvas.keyChar == '\0') && listener != null) {
						listener.onCommand(selectedIndex,
								((NamedValue) items
										.elementAt(selectedIndex)).text,
								((NamedValue) items
										.elementAt(selectedIndex)).value);
				}
				// hintTimer starts at -2000, so the first automatic line scroll comes after about
				// 2200 units and each later one after 200.
				hintTimer +=(int)  delta;
				if (hintTimer > 200) {
					menu.scrollLines(1);
					hintTimer = 0;
				}
			}
			break;		
		case 10:
		{
			animator.update(delta, 0);
			// There are two pages: message becomes string 95 or 96 from selectedIndex, and '2' and
			// '8' both just toggle between 0 and 1.
			message =BlockRunnerCanvas.getString(95 + selectedIndex);
			if (BlockRunnerCanvas.keyChar == '2' && !animator.hasMoved()) {
				selectedIndex = (selectedIndex + 1) % 2;
				animTimer = 0;
			}
			if (BlockRunnerCanvas.keyChar == '8' && !animator.hasMoved()) {
				selectedIndex = (selectedIndex - 1 + 2) % 2;
				animTimer = 0;
			}
			if ((BlockRunnerCanvas.keyChar == '5' || BlockRunnerCanvas.keyChar == '\0') && listener != null) {
					listener.onCommand(selectedIndex,
							((NamedValue) items.elementAt(selectedIndex)).text,
							((NamedValue) items
									.elementAt(selectedIndex)).value);
			}
		}
		break;
		case 15:
			// Returns before elapsed is advanced, so the slide stays frozen in state 15.
			return;
		default:
			break;
		}
		elapsed = (int) (elapsed + delta);
	}
	final void setMenuText(String menuText) {
		menu.setText(menuText);
	}
	/**
	 * Keeps the text panel on the same bounds as the list.
	 */
	final void setBounds(int x, int y, int w, int h) {
		super.setBounds(x, y, w, h);
		menu.setBounds(x, y, w, h);
	}
	/**
	 * Restores the initial delay before state 9 starts scrolling on its own.
	 */
	final void resetHintTimer() {
		hintTimer = -2000;
	}
	/**
	 * Returns one more newline than fit in the text panel: height 320 with line height 16 and gap
	 * 4 gives 16 lines and 17 newlines.
	 */
	final String blankLines() {
		int h = menu.height / (menu.font.lineHeight + menu.font.lineGap);
		String s = "";
		String s1 = "\n";
		for (int i = 0; i <= h; i++) {
			s += s1;
		}
		return s;
	}

}
