/*
 * Drives the runner in a block-based level as a state machine that update(delta) advances once per
 * frame. It reads the tile under the runner from the world's block tables and moves the camera
 * forward or stops it. It also pushes whole blocks on key input, handles jumps, falls, turns and
 * level end, and sets matching animations. Position lives in WorldView's static camera fields and
 * block positions live in world.blockInfo, so this class changes world state shared with
 * GameScreen2 and the renderer. One grid cell is 2048 units; block sizes in blockInfo columns 3-5
 * give units when shifted right by 4 and a cell count when shifted right by 15.
 */
package game.playw.BlockRunner2D;

import javax.microedition.lcdui.Graphics;
import z.playw.j2me.graphics.AnimationPlayer;
import z.playw.j2me.graphics.SpriteSheet;

public final class BlockRunner {
   /**
    * Current phase for update: 0 countdown, 1 standing on a block, 2 stepping off an edge, 3 level
    * completed, 4 the sequence started by tile 16, 5 scrolling the view before a turn, 6 applying
    * the turn, 7 returns to phase 1, 8 launched jump.
    */
   int state = 0;
   /**
    * Quarter turns still to apply, in units where 1024 is one quarter; phase 4 reuses it as a
    * millisecond counter.
    */
   int turnAngle = 0;
   public GameScreen2 game;
   SpriteSheet sprites;
   AnimationPlayer animation;
   WorldView world;
   /**
    * True while a pushed block slides toward its target; targetBlock is the blockInfo row being
    * pushed.
    */
   boolean moving = false;
   int targetBlock = 0;
   /**
    * Full push distance (plus or minus 2048, one cell) on X or Y; travelX and travelY hold how far
    * the slide has got.
    */
   int offsetX = 0;
   int offsetY = 0;
   int travelX = 0;
   int travelY = 0;
   /**
    * Block and camera positions captured when a push starts, so each frame sets absolute positions
    * from them instead of adding up rounding.
    */
   int startX = 0;
   int startY = 0;
   int startWorldX = 0;
   int startWorldY = 0;
   /**
    * Camera Z at the start of the current airborne phase and milliseconds spent in the air since
    * then.
    */
   int jumpStart = 0;
   int airTime = 0;
   boolean finished = false;
   /**
    * True when the airborne phase first moves forward for 375 ms before dropping; false means a
    * straight drop.
    */
   boolean launched = false;
   int elapsed;
   /**
    * Forward distance per update, reset to 384 at the start of every update and overridden for
    * that update by speed tiles.
    */
   int speed = 384;
   /**
    * Set by speed tiles and carried into the next jump, where they add or subtract 2048 from the
    * jump distance.
    */
   public boolean boosted = false;
   public boolean slowing = false;

   BlockRunner(WorldView world, SpriteSheet sprites, GameScreen2 game) {
      this.world = world;
      this.sprites = sprites;
      // The animation is anchored at a fixed offset from WorldView's origin, not at a world
      // position.
      this.animation = new AnimationPlayer(this.sprites, WorldView.originX + 32, WorldView.originY - 47, 0, true);
      this.game = game;
   }

   /**
    * Returns the first block whose footprint contains the point one unit past the camera on Z and
    * whose top is exactly 1024 below the camera's Y, the block the runner stands on, or -1. A
    * footprint's X range starts at blockX - width + 2048, with width = size >> 4.
    */
   final int findLandingBlock() {
      for(int block = 0; block < this.world.blockInfo.length; ++block) {
         if(GameUtil.rectsOverlap(WorldView.cameraX, WorldView.cameraZ + 1, this.world.blockInfo[block][0] - (this.world.blockInfo[block][3] >> 4) + 2048, this.world.blockInfo[block][2], this.world.blockInfo[block][3] >> 4, this.world.blockInfo[block][5] >> 4) && WorldView.cameraY - this.world.blockInfo[block][1] == 1024) {
            return block;
         }
      }

      return -1;
   }

   /**
    * Turns the camera position into cell indices inside the block by dividing the distance from
    * its edge by 2048, with Y fixed at 0. Example: width 4096 (two cells) and blockX equal to
    * cameraX give dx = 4096 - 0 - 2048 = 2048, so X index 1. Returns null for a negative block.
    */
   final int[] getBlockOffset(int block) {
      if(block >= 0) {
         int dx = (this.world.blockInfo[block][3] >> 4) - (this.world.blockInfo[block][0] - WorldView.cameraX) - 2048;
         int dz = this.world.blockInfo[block][2] - WorldView.cameraZ;
         int[] cell = new int[3];
         cell[0] = dx / 2048;
         cell[1] = 0;
         cell[2] = -dz / 2048;
         return cell;
      } else {
         return null;
      }
   }

   final boolean isFinished() {
      return this.state == 3;
   }

   final void update(long delta) {
      this.speed = 384;
      if(this.state != 3) {
         // elapsed counts up only while in phase 3 and is zeroed in every other phase.
         this.elapsed = 0;
      } else {
         this.elapsed = (int)(this.elapsed + delta);
      }

      switch(this.state) {
      case 0: {
         int time;
         // Moves to phase 1 once the countdown passes 4000; the idle animation is set only on the
         // frame that crosses 4000, and animation 7 only on the frame that first passes 0.
         if((time = GameScreen2.countdownTimer.getTime()) > 4000) {
            if(time - delta <= 4000L) {
               this.animation.setAnimation(0, true);
            }

            this.state = 1;
         } else if(time > 0 && time - delta <= 0L) {
            this.animation.setAnimation(7, true);
         }

         // Level time is held at zero for the whole countdown.
         BlockRunnerCanvas.levelTime = 0L;
         return;
      }
      case 1: {
         if(this.game.game.currentLevel == 0 && this.game.game.saveData.askHints) {
            this.game.menuOpen = true;
            this.game.showMenu(10);
            this.game.game.transition.start(1, 3, 250L);
         }

         if(this.speed <= 384) {
            this.animation.setAnimationKeepTime(0, true);
         }

         int block = this.findLandingBlock();
         // A push can start only when no slide is running and the runner stands on a block; the
         // start positions are captured here for the slide branch.
         if(!this.moving && block >= 0) {
            this.travelX = 0;
            this.travelY = 0;
            this.offsetX = 0;
            this.offsetY = 0;
            this.startWorldX = WorldView.cameraX;
            this.startWorldY = WorldView.cameraY;
            int blockX = this.world.blockInfo[block][0];
            int blockY = this.world.blockInfo[block][1];
            int blockZ = this.world.blockInfo[block][2];
            int sizeX = this.world.blockInfo[block][3];
            int sizeY = this.world.blockInfo[block][4];
            int sizeZ = this.world.blockInfo[block][5];
            this.startX = blockX;
            this.startY = blockY;
            // Pushing needs hints off or push enabled. Each of the four key codes sets a one-cell
            // offset on X or Y and marks the standing block for moving, and blockX or blockY
            // becomes the destination used by the overlap test.
            if(!this.game.game.saveData.hintsOn || GameScreen2.pushEnabled) {
               if(BlockRunnerCanvas.keyChar == 52) {
                  this.offsetX = 2048;
                  blockX += this.offsetX;
                  this.moving = true;
                  this.targetBlock = block;
               } else if(BlockRunnerCanvas.keyChar == 54) {
                  this.offsetX = -2048;
                  blockX += this.offsetX;
                  this.moving = true;
                  this.targetBlock = block;
               } else if(BlockRunnerCanvas.keyChar == 50) {
                  this.offsetY = 2048;
                  blockY += this.offsetY;
                  this.moving = true;
                  this.targetBlock = block;
               } else if(BlockRunnerCanvas.keyChar == 56) {
                  this.offsetY = -2048;
                  blockY += this.offsetY;
                  this.moving = true;
                  this.targetBlock = block;
               }
            }

            // a push is cancelled when the moved block would overlap another one
            for(int other = 0; other < this.world.blockInfo.length; ++other) {
               // The destination is shrunk by one unit on every side, so a block that only touches
               // another after the move does not cancel it. The test also runs without a key
               // press, when moving is already false.
               if(other != block && GameUtil.rectsOverlap(this.world.blockInfo[other][0] - (this.world.blockInfo[other][3] >> 4) + 2048, this.world.blockInfo[other][1], this.world.blockInfo[other][2], this.world.blockInfo[other][3] >> 4, this.world.blockInfo[other][4] >> 4, this.world.blockInfo[other][5] >> 4, blockX - (sizeX >> 4) + 2048 + 1, blockY + 1, blockZ + 1, (sizeX >> 4) - 2, (sizeY >> 4) - 2, (sizeZ >> 4) - 2)) {
                  this.moving = false;
               }
            }
         } else if(this.moving) {
            // The slide rate is offset/65 per millisecond: 2048/65 = 31, so a one-cell push passes
            // 2048 after 67 ms of total delta. Block and camera then snap to the exact target and
            // the slide ends.
            int stepX = this.offsetX / 65;
            int stepY = this.offsetY / 65;
            this.travelX = (int)(this.travelX + stepX * delta);
            this.travelY = (int)(this.travelY + stepY * delta);
            if(Math.abs(this.travelX) > Math.abs(this.offsetX) || Math.abs(this.travelY) > Math.abs(this.offsetY)) {
               this.world.blockInfo[this.targetBlock][0] = this.startX + this.offsetX;
               this.world.blockInfo[this.targetBlock][1] = this.startY + this.offsetY;
               WorldView.cameraX = this.startWorldX + this.offsetX;
               WorldView.cameraY = this.startWorldY + this.offsetY;
               this.moving = false;
            } else {
               // The camera moves with the block, so the runner rides it during the slide.
               this.world.blockInfo[this.targetBlock][0] = this.startX + this.travelX;
               this.world.blockInfo[this.targetBlock][1] = this.startY + this.travelY;
               WorldView.cameraX = this.startWorldX + this.travelX;
               WorldView.cameraY = this.startWorldY + this.travelY;
            }
         }

         if(block >= 0) {
            int[] cell = this.getBlockOffset(block);
            // Cell counts per axis are size >> 15; a size of 65536 gives 2 cells.
            int cellsX = this.world.blockInfo[block][3] >> 15;
            int cellsY = this.world.blockInfo[block][4] >> 15;
            // The X index is mirrored to count from the other edge: with 2 cells, index 1 becomes
            // 0.
            cell[0] = cellsX - 1 - cell[0];
            // low 6 bits: tile type, bits 6-7: direction, high byte: trigger
            short tile;
            // Tiles are stored with X fastest, then Y, then Z: with 2 cells on X and 3 on Y, cell
            // (1,0,2) is 1 + 0 + 2*6 = 13.
            byte tileType = (byte)((tile = this.world.tiles[block][cell[0] + cell[1] * cellsX + cell[2] * cellsX * cellsY]) & 63);
            byte direction = (byte)(tile >> 6 & 3);
            byte trigger = (byte)(tile >> 8);
            // Boost and slow flags are kept only on a launch tile (14), so a previous tile's
            // effect carries into the jump it starts.
            if(tileType != 14) {
               this.slowing = false;
               this.boosted = false;
            }

            switch(tileType) {
            case 1:
               this.speed = 650;
               this.animation.setAnimation(6, true);
               this.boosted = true;
               break;
            case 2:
               if(this.moving || this.world.cameraPhase == direction * 1024) {
                  break;
               }

               // Turn tile: the camera is centred on the tile cell (+1024 on each axis) and moved
               // one speed step along Z. turnAngle gets the quarter turns needed from the current
               // phase: direction 1 with phase 3072 gives (1024+4096-3072)%4096 = 2048, two
               // quarters. The turn is skipped during a slide or when the phase already matches.
               WorldView.cameraX = this.world.blockInfo[block][0] - cell[0] * 2048 + 1024;
               WorldView.cameraZ = this.world.blockInfo[block][2] + cell[2] * 2048 + 1024 + this.speed;
               this.turnAngle = (direction * 1024 + 4096 - this.world.cameraPhase) % 4096;
               this.state = 5;
               this.world.viewOffset = 0;
               break;
            case 10:
               this.game.startCombo(2);
               break;
            case 11:
               this.game.startCombo(3);
               break;
            case 12:
               this.game.startCombo(5);
               break;
            case 13:
               // The camera is placed on the finish cell before scoring; phase 3 then returns at
               // once, so it stays there.
               WorldView.cameraZ = this.world.blockInfo[block][2] + cell[2] * 2048 + 1024 + this.speed;
               this.state = 3;
               BlockRunnerCanvas.score += this.world.game.levelScore;
               ServerTask.addStats(BlockRunnerCanvas.levelTime / 1000L, 1, 1, 0);
               this.game.awardBlock();
               ServerTask.saveStats();
               this.animation.setAnimation(2, false);
               break;
            case 14:
               // Z is snapped to a multiple of 2048, rounding down for negatives (-100 becomes
               // -2048), so the launch starts from a cell boundary.
               WorldView.cameraZ = 2048 * (WorldView.cameraZ / 2048 + (WorldView.cameraZ < 0?-1:0));
               this.state = 8;
               this.launched = true;
               this.airTime = 0;
               this.jumpStart = WorldView.cameraZ;
               this.animation.setAnimation(11, false);
               break;
            case 15:
               this.speed = 128;
               this.slowing = true;
               break;
            case 16:
               this.state = 4;
               this.animation.setAnimation(8, true);
               this.turnAngle = 0;
               BlockRunnerCanvas.resetMusicState();
               BlockRunnerCanvas.playTrack(8);
               break;
            default:
               break;
            }

            // Slowing is cleared on every tile except 14 and 15; on tile 15 boost is cleared, so
            // that tile leaves only slowing set.
            if(tileType != 15 && tileType != 14) {
               this.slowing = false;
            } else if(tileType != 1 && tileType != 14) {
               this.boosted = false;
            }

            // Trigger values 0, 1 and 2 mark the cell, collect a star or show a hint. Each acts
            // only while the cell's state slot is zero and then stores the level time there.
            switch(trigger + 19) {
            case 19:
               if(this.world.tileStates[block][cell[0] + cell[1] * cellsX + cell[2] * cellsX * cellsY] == 0) {
                  this.world.tileStates[block][cell[0] + cell[1] * cellsX + cell[2] * cellsX * cellsY] = (int)BlockRunnerCanvas.levelTime;
               }
               break;
            case 20:
               if(this.world.tileStates[block][cell[0] + cell[1] * cellsX + cell[2] * cellsX * cellsY] == 0) {
                  this.game.collectStar();
                  this.world.tileStates[block][cell[0] + cell[1] * cellsX + cell[2] * cellsX * cellsY] = (int)BlockRunnerCanvas.levelTime;
               }
               break;
            case 21:
               if(this.world.tileStates[block][cell[0] + cell[1] * cellsX + cell[2] * cellsX * cellsY] == 0) {
                  this.game.showHint(block, cell[0] + cell[1] * cellsX + cell[2] * cellsX * cellsY);
                  this.world.tileStates[block][cell[0] + cell[1] * cellsX + cell[2] * cellsX * cellsY] = (int)BlockRunnerCanvas.levelTime;
               }
               break;
            default:
               break;
            }

            // Finds another block overlapping one speed step ahead with camera Y minus block Y
            // strictly between -3072 and 1024. That range leaves out blocks level with the one
            // underfoot (difference exactly 1024) and includes raised ones. Any such block stops
            // forward motion this frame.
            int blocking = -1;

            for(int other = 0; other < this.world.blockInfo.length; ++other) {
               if(GameUtil.rectsOverlap(WorldView.cameraX, WorldView.cameraZ - this.speed, this.world.blockInfo[other][0] - (this.world.blockInfo[other][3] >> 4) + 2048, this.world.blockInfo[other][2], this.world.blockInfo[other][3] >> 4, this.world.blockInfo[other][5] >> 4) && WorldView.cameraY - this.world.blockInfo[other][1] > -3072 && WorldView.cameraY - this.world.blockInfo[other][1] < 1024 && other != block) {
                  blocking = other;
               }
            }

            if(blocking < 0) {
               WorldView.cameraZ -= this.speed;
            }

            return;
         }

         // With no block underfoot the runner steps off: Z is snapped to the middle of its cell.
         // Any unfinished push is completed at once, because the slide code runs only in phase 1.
         if(this.state != 2) {
            WorldView.cameraZ = 2048 * (WorldView.cameraZ / 2048 + (WorldView.cameraZ < 0?-1:0)) + 1024;
            this.state = 2;

            // launched ends false only when a block at the snapped cell's lower Z edge has its top
            // 3072 below the camera, one level down, so the runner drops straight onto it. Every
            // other block leaves it true, and with no blocks it is left as it was.
            for(int other = 0; other < this.world.blockInfo.length; ++other) {
               if(GameUtil.rectsOverlap(WorldView.cameraX, WorldView.cameraZ - 1024 + 1, this.world.blockInfo[other][0] - (this.world.blockInfo[other][3] >> 4) + 2048, this.world.blockInfo[other][2], this.world.blockInfo[other][3] >> 4, this.world.blockInfo[other][5] >> 4) && WorldView.cameraY - this.world.blockInfo[other][1] == 3072) {
                  this.launched = false;
                  break;
               }

               this.launched = true;
            }

            if(this.moving) {
               this.world.blockInfo[this.targetBlock][0] = this.startX + this.offsetX;
               this.world.blockInfo[this.targetBlock][1] = this.startY + this.offsetY;
               WorldView.cameraX = this.startWorldX + this.offsetX;
               WorldView.cameraY = this.startWorldY + this.offsetY;
               this.moving = false;
            }

            this.airTime = 0;
            this.jumpStart = WorldView.cameraZ;
            this.animation.setAnimation(11, false);
            return;
         }
         break;
      }
      case 2:
      case 8: {
         // Phase 2 hops 2048 and phase 8 launches 7168; a carried boost adds 2048 and a slow
         // subtracts 2048.
         int ground = -1;
         int jumpHeight;
         if(this.state == 8) {
            jumpHeight = 7168;
         } else {
            jumpHeight = 2048;
         }

         if(this.boosted) {
            jumpHeight += 2048;
         } else if(this.slowing) {
            jumpHeight -= 2048;
         }

         // ground is the last block under the runner whose top is within 700 of the feet level
         // (cameraY - 1024). This 1400-unit window is wider than the 500-unit drop per update, so
         // a falling runner cannot skip past a surface.
         for(int other = 0; other < this.world.blockInfo.length; ++other) {
            if(GameUtil.rectsOverlap(WorldView.cameraX, WorldView.cameraZ, this.world.blockInfo[other][0] - (this.world.blockInfo[other][3] >> 4) + 2048, this.world.blockInfo[other][2], this.world.blockInfo[other][3] >> 4, this.world.blockInfo[other][5] >> 4) && WorldView.cameraY - 1024 - this.world.blockInfo[other][1] >= -700 && WorldView.cameraY - 1024 - this.world.blockInfo[other][1] <= 700) {
               ground = other;
            }
         }

         // The update that first passes 375 ms is clamped to 375, so the forward motion below ends
         // exactly at jumpStart - jumpHeight.
         if(this.airTime > 375 && this.airTime - delta < 375L) {
            this.airTime = 375;
         }

         // Landing snaps the feet onto the surface and returns to phase 1; a launch cannot land
         // during its first 375 ms, which lets it leave the block it started on.
         if(ground >= 0 && (ground < 0 || this.airTime > 375 || this.state != 8)) {
            WorldView.cameraY = this.world.blockInfo[ground][1] + 1024;
            this.animation.setAnimation(0, true);
            this.state = 1;
            this.slowing = false;
            this.boosted = false;
            break;
         }

         if(!this.launched) {
            WorldView.cameraY -= 500;
         } else if(this.airTime > 375) {
            WorldView.cameraY -= 500;
         } else {
            // The forward hop is linear in time: with height 7168 and 187 ms in the air, Z is
            // jumpStart - 3574.
            WorldView.cameraZ = this.jumpStart - jumpHeight * this.airTime / 375;
         }

         this.airTime = (int)(this.airTime + delta);
         // Music restarts on the update whose next delta would bring air time to 2000 ms, judged
         // by adding delta once more.
         if(this.airTime < 2000 && this.airTime + delta >= 2000L) {
            BlockRunnerCanvas.resetMusicState();
            BlockRunnerCanvas.playTrack(0);
            return;
         }

         // After 4500 ms in the air without landing the runner is marked finished.
         if(this.airTime > 4500) {
            this.finished = true;
            return;
         }
         break;
      }
      case 3:
         return;
      case 4:
         // Phase 4 counts milliseconds in turnAngle and marks finished after 1024.
         this.turnAngle = (int)(this.turnAngle + delta);
         if(this.turnAngle > 1024) {
            this.finished = true;
            return;
         }
         break;
      case 5: {
         boolean turned = false;
         // Each turn size scrolls the view at a rate of target/600 per millisecond until near its
         // target offset (-53, -180 or 127), then snaps to it and moves to phase 6. With delta 60
         // ms, a one-quarter turn scrolls -60*53/600 = -5 per update.
         switch(this.turnAngle) {
         case 1024:
            if(this.world.viewOffset > -45) {
               this.world.scroll(-((int)delta) * 53 / 600, 0);
               break;
            }

            this.world.viewOffset = -53;
            turned = true;
            break;
         case 2048:
            if(this.world.viewOffset > -165) {
               this.world.scroll(-((int)delta) * 180 / 600, 0);
               break;
            }

            this.world.viewOffset = -180;
            turned = true;
            break;
         case 3072:
            if(this.world.viewOffset < 105) {
               this.world.scroll((int)delta * 127 / 600, 0);
               break;
            }

            this.world.viewOffset = 127;
            turned = true;
            break;
         default:
            break;
         }

         if(turned) {
            this.state = 6;
            return;
         }
         break;
      }
      case 6:
         // Applies the pending quarter turns to the world one at a time, 1024 each, then resumes
         // phase 1.
         while(this.turnAngle > 0) {
            this.world.rotateWorld(1024);
            this.turnAngle -= 1024;
         }

         this.state = 1;
         return;
      case 7:
         this.state = 1;
         return;
      default:
         break;
      }
   }

   final void render(Graphics graphics, int layer) {
      // Frame 0 of the current animation advances 9/4 times faster than the other frames.
      if(this.animation.getFrame() == 0) {
         this.animation.advance(BlockRunnerCanvas.lastAccumulator * 9 / 4);
      } else {
         this.animation.advance(BlockRunnerCanvas.lastAccumulator);
      }

      this.animation.draw(graphics);
   }
}
