/*
 * Shows a modal full-screen text dialog on a 240x320 canvas and blocks the caller until it closes.
 * The static entry points create a screen, keep it in game.dialog and run runLoop, which
 * alternates fixed 80 ms input steps, repaints and keypad polling until running is cleared. They
 * then drop the dialog and return its exit code or the keypad buffer. mode picks behaviour (mode 1
 * returns a two-way choice, mode 2 is the wait screen, mode 3 is text entry); kind 0 gives a black
 * screen with no title band, kinds 1 and 2 a 20-pixel title band, and kind 2 also centres the text
 * vertically.
 */
package game.playw.BlockRunner2D;

import javax.microedition.lcdui.Graphics;
import z.playw.j2me.graphics.BitmapFont;

public final class TextScreen {
   /**
    * Set to 1 when a confirm key closes mode 1 or 3 and to 2 when key 1 closes mode 1; otherwise
    * it stays 0.
    */
   public int exitCode = 0;
   public BlockRunnerCanvas game;
   public int mode = 0;
   public int kind = 0;
   public BitmapFont textFont;
   public BitmapFont listFont;
   public char[] text = new char[0];
   /**
    * Line ranges of text wrapped to contentWidth by listFont.
    */
   public short[][] lines;
   public char[] title = new char[0];
   public int screenInset = 0;
   public int titleHeight = 0;
   public int width = 0;
   public int height = 0;
   public int titleTop = 0;
   public int bottomY = 0;
   public int doublePadding = 0;
   public int padding = 0;
   public int contentX = 0;
   public int contentY = 0;
   public int contentWidth = 0;
   public int contentHeight = 0;
   public int footerY = 0;
   /**
    * Held scroll direction: 1 up, 2 down, -1 none; refreshInputState repeats it on every 80 ms
    * step.
    */
   public int pendingScroll = -1;
   public boolean scrollable = false;
   /**
    * Pixels scrolled, kept between 0 and (lines - visibleRows) rows.
    */
   public int scrollOffset = 0;
   public int visibleRows = 0;
   /**
    * Bits passed to drawStatusIcons; in mode 0 bit 1 lets confirm keys close and bit 4 lets key 1
    * close. Mode 3 rewrites it from the input length.
    */
   public int flags;
   private boolean running;

   public TextScreen(int mode, int kind, char[] text, char[] title, BitmapFont textFont, BitmapFont listFont, BlockRunnerCanvas game, int flags) {
      this.mode = mode;
      this.kind = kind;
      this.text = text;
      this.title = title;
      this.flags = (byte)flags;
      this.textFont = textFont;
      this.listFont = listFont;
      this.game = game;
      switch(kind) {
      case 0:
         this.screenInset = 0;
         this.titleHeight = 0;
         break;
      case 1:
      case 2:
         this.screenInset = 0;
         this.titleHeight = 20;
         break;
      default:
         break;
      }

      // For kinds 1 and 2: height 280, titleTop 22, bottomY 298, content at (2, 29) sized 236x262;
      // the 5-pixel padding bands above and below the content hold the scroll arrows.
      this.width = 240 - this.screenInset * 2;
      this.height = 320 - this.titleHeight - 20;
      this.titleTop = this.titleHeight + 2;
      this.bottomY = this.titleHeight + this.height - 2;
      this.padding = 5;
      this.doublePadding = this.padding * 2;
      this.contentX = this.screenInset + 2;
      this.contentY = this.titleTop + this.padding + 2;
      this.contentWidth = this.width - 4;
      this.contentHeight = this.height - 4 - this.padding * 2 - 4;
      this.lines = listFont.wrapLines(text, this.contentWidth);
      // Total text height leaves out the gap after the last line; text taller than the content
      // area turns on scrolling.
      int textHeight = this.lines.length * (listFont.lineHeight + listFont.lineGap) - listFont.lineGap;
      this.pendingScroll = -1;
      if(textHeight > this.contentHeight) {
         this.scrollable = true;
      }

      // visibleRows counts whole rows only; paint draws one more so that a partly scrolled row is
      // still filled.
      this.visibleRows = this.contentHeight / (listFont.lineHeight + listFont.lineGap);
      switch(kind) {
      case 2:
         // Kind 2 centres the text plus an 8-pixel gap and a 16-pixel input box: with textHeight
         // 100, contentY grows by (262-124)>>1 = 69 to 98 and the box sits at 206. The shift binds
         // looser than the minus signs, so the whole difference is halved.
         this.contentY += this.contentHeight - textHeight - 16 - 8 >> 1;
         this.footerY = this.contentY + textHeight + 8;
         break;
      default:
         break;
      }
   }

   public final void paint(Graphics graphics) {
      graphics.setClip(0, 0, 240, 320);
      if(this.kind == 0) {
         graphics.setColor(-16777216);
         graphics.fillRect(0, 0, 240, 320);
      } else {
         this.game.drawBackground(graphics);
      }

      int titleY = GameUtil.scaleWidth(graphics, 57);
      if(this.title != null && !this.title.equals("")) {
         this.textFont.drawWrapped(graphics, this.title, 0, titleY, 240, 20, Graphics.HCENTER | Graphics.VCENTER);
      }

      // Clipping to the content box cuts scrolled rows off at its edges.
      graphics.setClip(this.contentX, this.contentY, this.contentWidth, this.contentHeight);
      switch(this.mode) {
      case 0:
      case 1:
      case 2:
         if(this.scrollable) {
            // Drawing starts at row scrollOffset / rowHeight, shifted up by the remainder: with
            // 14-pixel rows and offset 30, row 2 is drawn 2 pixels higher.
            this.listFont.drawLineRange(graphics, this.text, this.lines, this.contentX, this.contentY - this.scrollOffset % (this.listFont.lineHeight + this.listFont.lineGap), this.contentWidth, 1, this.scrollOffset / (this.listFont.lineHeight + this.listFont.lineGap), this.visibleRows + 1);
            break;
         }

         this.listFont.drawWrapped(graphics, this.text, this.contentX, this.contentY, this.contentWidth, this.contentHeight, Graphics.HCENTER | Graphics.VCENTER);
         break;
      case 3:
         this.listFont.drawWrapped(graphics, this.text, this.contentX, this.contentY, this.contentWidth, this.contentHeight, Graphics.TOP | Graphics.HCENTER);
         break;
      default:
         break;
      }

      // The clip is widened again for the input box and the arrows, which lie outside the content
      // box.
      graphics.setClip(0, 0, 240, 320);
      switch(this.mode) {
      case 3:
         graphics.drawRect(4, this.footerY, 231, 15);
         // Mode 3 shows the keypad buffer live inside the box at footerY.
         this.listFont.drawWrapped(graphics, BlockRunnerCanvas.keypad.buffer.toString(), 4, this.footerY, 232, 16, Graphics.HCENTER | Graphics.VCENTER);
         break;
      default:
         break;
      }

      // scroll arrows above and below the text
      if(this.scrollable) {
         graphics.setColor(-12331247);

         // Each arrow has padding rows that narrow by 2 pixels: 10, 8, 6, 4 and 2 wide. The upper
         // one narrows upward from just above the content and the lower one narrows downward, so
         // they point up and down.
         for(int row = 0; row < this.padding; ++row) {
            int lineWidth = this.doublePadding - 2 * row;
            int lineX = 240 - lineWidth >> 1;
            graphics.drawLine(lineX, this.titleTop + this.padding - row - 1, lineX + lineWidth - 1, this.titleTop + this.padding - row - 1);
            graphics.drawLine(lineX, this.bottomY - this.padding + row, lineX + lineWidth - 1, this.bottomY - this.padding + row);
         }
      }

      if(this.mode != 2) {
         this.game.drawStatusIcons(graphics, this.flags);
      }
   }

   /**
    * Blocks until the dialog closes and returns its exitCode; game.dialog holds the screen only
    * while the loop runs.
    */
   public static final int showScreen(int mode, int kind, char[] text, char[] title, BitmapFont textFont, BitmapFont listFont, BlockRunnerCanvas game, int flags) {
      game.dialog = new TextScreen(mode, kind, text, title, textFont, listFont, game, flags);
      game.dialog.runLoop();
      int result = game.dialog.exitCode;
      game.dialog = null;
      System.gc();
      return result;
   }

   /**
    * Clears the keypad buffer, turns on entry, runs a mode 3, kind 2 screen and returns the buffer
    * text after entry is turned off. The exit code is not returned, so backing out with an empty
    * buffer and confirming an empty entry both give an empty string.
    */
   public static final String readInput(char[] text, char[] title, BitmapFont font, BlockRunnerCanvas game, int reserved, int entryMode) {
      BlockRunnerCanvas.keypad.setEntry(true, entryMode);
      if(BlockRunnerCanvas.keypad.buffer.length() > 0) {
         BlockRunnerCanvas.keypad.buffer.delete(0, BlockRunnerCanvas.keypad.buffer.length());
      }

      game.dialog = new TextScreen(3, 2, text, title, font, font, game, 4);
      game.dialog.runLoop();
      BlockRunnerCanvas.keypad.setEntry(false, 0);
      game.dialog = null;
      System.gc();
      return BlockRunnerCanvas.keypad.buffer.toString();
   }

   /**
    * Paints the screen once and then blocks on worker.join(); no loop runs, so no keys are read
    * while waiting.
    */
   public static final void showWaitScreen(char[] text, char[] title, BitmapFont textFont, BitmapFont listFont, Thread worker, BlockRunnerCanvas game) throws Exception {
      game.dialog = new TextScreen(2, 1, text, title, textFont, listFont, game, -1);
      game.repaint();
      game.serviceRepaints();
      worker.join();
      game.dialog = null;
      System.gc();
   }

   /**
    * Runs on each 80 ms step: repeats a held scroll by 2 pixels and, in mode 3, sets flags to 4
    * for an empty buffer, 8 for fewer than 3 characters and 9 from 3 on.
    */
   private void refreshInputState() {
      if(this.scrollable) {
         if(this.pendingScroll == 1) {
            this.scrollUp();
         } else if(this.pendingScroll == 2) {
            this.scrollDown();
         }
      }

      switch(this.mode) {
      case 3:
         if(BlockRunnerCanvas.keypad.buffer.length() == 0) {
            this.flags = 4;
            return;
         }

         if(BlockRunnerCanvas.keypad.buffer.length() < 3) {
            this.flags = 8;
            return;
         }

         if(BlockRunnerCanvas.keypad.buffer.length() >= 3) {
            this.flags = 9;
         }
         break;
      default:
         break;
      }
   }

   /**
    * Drains every queued keypad event. Each event first clears pendingScroll, so a scroll key
    * keeps repeating only if it is the last event; event type 1 clears it as well.
    */
   public final void pollKeys() {
      if(BlockRunnerCanvas.keypad == null) {
         return;
      }

      while(BlockRunnerCanvas.keypad.hasEvents) {
         this.pendingScroll = -1;
         char key = BlockRunnerCanvas.keypad.nextChar();
         switch(BlockRunnerCanvas.keypad.eventType) {
         case 0:
            switch(key) {
            // Codes 0, 2 and 53 confirm: mode 0 closes only when flags has bit 1, and modes 1 and
            // 3 close with exitCode 1.
            case 0:
            case 2:
            case 53:
               switch(this.mode) {
               case 0:
                  if((this.flags & 1) == 1) {
                     this.running = false;
                  }
                  break;
               case 1:
               case 3:
                  this.exitCode = 1;
                  this.running = false;
                  break;
               default:
                  break;
               }
               break;
            case 1:
               // Key 1: mode 0 closes only with flag bit 4, mode 1 closes with exitCode 2, mode 3
               // deletes a character.
               switch(this.mode) {
               case 0:
                  if((this.flags & 4) == 4) {
                     this.running = false;
                  }
                  break;
               case 1:
                  this.exitCode = 2;
                  this.running = false;
                  break;
               case 3:
                  this.deleteChar();
                  break;
               default:
                  break;
               }
               break;
            case 5:
            case 50:
               if(this.scrollable) {
                  this.pendingScroll = 1;
                  this.scrollUp();
               }
               break;
            case 6:
            case 56:
               if(this.scrollable) {
                  this.pendingScroll = 2;
                  this.scrollDown();
               }
               break;
            case 9:
               this.deleteChar();
               break;
            default:
               break;
            }
            break;
         case 1:
            this.pendingScroll = -1;
            break;
         default:
            break;
         }
      }

      BlockRunnerCanvas.keypad.eventType = -100;
   }

   /**
    * Deleting from an empty buffer closes the screen instead, leaving exitCode unchanged.
    */
   private void deleteChar() {
      if(BlockRunnerCanvas.keypad.buffer.length() > 0) {
         BlockRunnerCanvas.keypad.buffer.deleteCharAt(BlockRunnerCanvas.keypad.buffer.length() - 1);
      } else {
         this.running = false;
      }

   }

   /**
    * Moves 2 pixels per call and stops at the offset where the last line reaches the bottom
    * visible row.
    */
   public final void scrollDown() {
      this.scrollOffset += 2;
      if(this.scrollOffset >= (this.lines.length - this.visibleRows) * (this.listFont.lineHeight + this.listFont.lineGap)) {
         this.scrollOffset = (this.lines.length - this.visibleRows) * (this.listFont.lineHeight + this.listFont.lineGap);
      }

   }

   public final void scrollUp() {
      this.scrollOffset -= 2;
      if(this.scrollOffset < 0) {
         this.scrollOffset = 0;
      }

   }

   /**
    * Resets the keypad and frame clock so that time spent before the dialog is not counted. Each
    * pass adds the measured frame time, runs as many 80 ms steps as fit, repaints only if a step
    * ran, sleeps 5 ms and polls keys. The loop also ends when the canvas stops running.
    */
   private void runLoop() {
      BlockRunnerCanvas.keypad.reset();
      BlockRunnerCanvas.lastTimestamp = System.currentTimeMillis();
      BlockRunnerCanvas.frameAccumulator = 0;
      this.running = true;

      while(this.running && BlockRunnerCanvas.running) {
         BlockRunnerCanvas.frameDrawn = false;
         BlockRunnerCanvas.frameAccumulator = (int)(BlockRunnerCanvas.frameAccumulator + BlockRunnerCanvas.measureFrameTime());

         // fixed 80 ms update steps
         while(BlockRunnerCanvas.frameAccumulator > 80 && this.running) {
            BlockRunnerCanvas.frameDrawn = true;
            this.refreshInputState();
            BlockRunnerCanvas.frameAccumulator -= 80;
         }

         if(BlockRunnerCanvas.frameDrawn) {
            this.game.repaint();
            this.game.serviceRepaints();
         }

         try {
            Thread.sleep(5L);
         } catch (InterruptedException e) {
            e.printStackTrace();
         }

         this.pollKeys();
      }

      // The keypad is reset again so keys left from the dialog are cleared before the caller
      // resumes.
      BlockRunnerCanvas.keypad.reset();
   }
}
