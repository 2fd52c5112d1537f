/*
 * Builds, depth-sorts and draws an isometric view of a world made of tile grids, together with the
 * player and a wireframe outline of where the player will land. render first paints a scrolling
 * background from tileMap. In most player states it then rebuilds the static drawList from blocks
 * near the camera, sorts it for angle 0, and draws it through drawEntities and drawEntity. In
 * states 5 to 7 it instead re-sorts the existing list for -viewOffset and draws it through
 * drawScene. The draw list, camera, screen origin and sprite sheets are static and shared, while
 * block data, tile codes and per-tile states belong to the instance; rotateWorld turns all of
 * these and the camera together.
 */
package game.playw.BlockRunner2D;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import z.playw.j2me.graphics.SpriteSheet;

final class WorldView {
   /**
    * The first argument is ignored; player, blockInfo, tiles and tileStates are not set here and
    * must be assigned before updatePlayer or any drawing is called.
    */
   WorldView(EmptyHolder unused, BlockRunnerCanvas game) {
      this.game = game;
   }

   final void updatePlayer(long time) {
      this.player.update(time);
   }

   /**
    * Refills drawList from index 0. It adds one entry per tile of each block whose footprint
    * overlaps a fixed window around the camera, then the player entry, then four outline entries
    * if there is a landing block. Entries are [x, y, z, block index or marker, tile index].
    */
   final void buildDrawList() {
      drawCount = 0;

      for(int block = 0; block < this.blockInfo.length; ++block) {
         // Block width and depth fields hold 16 times the world extent, so dividing by 16 gives
         // world units; the rectangle tested starts at x + 2048 - extent with width extent,
         // because tiles run toward negative x from blockInfo[0].
         if(GameUtil.rectsOverlap(this.blockInfo[block][0] + 2048 - this.blockInfo[block][3] / 16, this.blockInfo[block][2], this.blockInfo[block][3] / 16, this.blockInfo[block][5] / 16, cameraX - 16384, cameraZ - 24576, 36864, 40960)) {
            // 32768 is 16 * 2048, so a width field of 98304 gives 3 columns of 2048-unit tiles,
            // matching the 6144-unit extent tested above.
            int columns = this.blockInfo[block][3] / 32768;
            int rows = this.blockInfo[block][5] / 32768;

            for(int col = 0; col < columns; ++col) {
               for(int row = 0; row < rows; ++row) {
                  // Columns step toward negative x and rows toward positive z, one tile (2048
                  // units) apart; col + row * columns is the row-major slot in tiles[block].
                  drawList[drawCount][0] = this.blockInfo[block][0] - col * 2048;
                  drawList[drawCount][1] = this.blockInfo[block][1];
                  drawList[drawCount][2] = this.blockInfo[block][2] + row * 2048;
                  drawList[drawCount][3] = block;
                  drawList[drawCount][4] = col + row * columns;
                  short tile;
                  byte type = (byte)((tile = this.tiles[drawList[drawCount][3]][drawList[drawCount][4]]) & 63);
                  // Type 63 entries sit one unit lower, so the y pass of sortDrawList puts them
                  // before other entries at the same x and z; in screenY one unit is 32/2048 of a
                  // pixel, so the sprite moves by at most one pixel through truncation.
                  if(type == 63) {
                     --drawList[drawCount][1];
                  }

                  ++drawCount;
               }
            }
         }
      }

      // entry -99 stands for the player
      drawList[drawCount][0] = cameraX - 2048 + 1024;
      // cameraY is truncated to a 2048 grid step, with one extra step down for negatives: -100
      // gives 2048 * (0 - 1) = -2048. The +1 puts the player after a tile sharing its x, z and
      // grid y when sorted by y.
      drawList[drawCount][1] = 2048 * (cameraY / 2048 + (cameraY >= 0?0:-1)) + 1;
      drawList[drawCount][2] = 2048 * (cameraZ / 2048 + (cameraZ >= 0?0:-1));
      drawList[drawCount][3] = -99;
      drawList[drawCount][4] = 0;
      ++drawCount;
      int landingBlock;
      // A negative result adds no outline entries.
      if((landingBlock = this.player.findLandingBlock()) >= 0) {
         // entries -120 draw the outline of the landing spot
         int[] offset = this.player.getBlockOffset(landingBlock);
         // offset[0] picks the column within the block: x - (extent - c * 2048 - 2048) equals x -
         // extent + (c + 1) * 2048, so column c of the block is measured back from its far edge.
         int x = this.blockInfo[landingBlock][0] - (this.blockInfo[landingBlock][3] / 16 - offset[0] * 2048 - 2048);
         int y = this.blockInfo[landingBlock][1];
         // The four entries start four tiles (8192) before the block's z and step 2048 each,
         // covering z - 8192 to z - 2048; y - 2 sorts them ahead of tiles at the same x and z.
         int z = this.blockInfo[landingBlock][2] - 8192;

         for(int step = 0; step < 4; ++step) {
            drawList[drawCount][0] = x;
            drawList[drawCount][1] = y - 2;
            drawList[drawCount][2] = z;
            drawList[drawCount][3] = -120;
            drawList[drawCount][4] = 0;
            ++drawCount;
            z += 2048;
         }
      }

   }

   /**
    * Orders drawList with three exchange passes, each quadratic and not stable: by x, then by z
    * among equal x, then by y ascending among equal x and z. Each later pass only swaps entries
    * that tie on the earlier keys, so the earlier order survives.
    */
   final void sortDrawList(int angle) {
      int i = 0;
      int j = 0;
      int[] swap = new int[5];

      for(i = 0; i < drawCount; ++i) {
         for(j = i + 1; j < drawCount; ++j) {
            // x is descending when angle is below 30 or above 127, and ascending for 30 through
            // 127; with angle 0 the entry with the largest x comes first.
            if(drawList[i][0] < drawList[j][0] && (angle < 30 || angle > 127) || drawList[i][0] > drawList[j][0] && angle >= 30 && angle <= 127) {
               System.arraycopy(drawList[i], 0, swap, 0, swap.length);
               System.arraycopy(drawList[j], 0, drawList[i], 0, swap.length);
               System.arraycopy(swap, 0, drawList[j], 0, swap.length);
            }
         }
      }

      for(i = 0; i < drawCount; ++i) {
         for(j = i + 1; j < drawCount; ++j) {
            // z is ascending for angle -53 and above, descending below -53; pass one grouped equal
            // x values together, so swapping only within those ties leaves the x order intact.
            if((drawList[i][2] < drawList[j][2] && angle < -53 || drawList[i][2] > drawList[j][2] && angle >= -53) && drawList[i][0] == drawList[j][0]) {
               System.arraycopy(drawList[i], 0, swap, 0, swap.length);
               System.arraycopy(drawList[j], 0, drawList[i], 0, swap.length);
               System.arraycopy(swap, 0, drawList[j], 0, swap.length);
            }
         }
      }

      for(i = 0; i < drawCount; ++i) {
         for(j = i + 1; j < drawCount; ++j) {
            // y ascending means higher entries at the same spot are painted over lower ones.
            if(drawList[i][1] > drawList[j][1] && drawList[i][2] == drawList[j][2] && drawList[i][0] == drawList[j][0]) {
               System.arraycopy(drawList[i], 0, swap, 0, swap.length);
               System.arraycopy(drawList[j], 0, drawList[i], 0, swap.length);
               System.arraycopy(swap, 0, drawList[j], 0, swap.length);
            }
         }
      }

   }

   /**
    * jMapList is not read. The states 5 to 7 branch reuses the list built by an earlier call and
    * only re-sorts it for -viewOffset; every other state rebuilds the list and sorts it for angle
    * 0.
    */
   final void render(Graphics g, Vector jMapList) {
      this.drawTiles(g);
      if(this.player.state == 5 || this.player.state == 6 || this.player.state == 7) {
         this.sortDrawList(-this.viewOffset);
         this.drawScene(g, -this.viewOffset);
      } else {
         this.buildDrawList();
         this.sortDrawList(0);
         this.drawEntities(g);
      }

      // Animation 35 of the game's tileSet is drawn last. Its position comes from the bottom-right
      // of the 240 by 320 area used for culling in drawTiles, inset by GameUtil.scaleWidth(15),
      // with half the animation width also taken off x.
      this.game.tileSet.drawAnimation(g, 35, 240 - GameUtil.scaleWidth(15) - this.game.tileSet.getAnimWidth(35) / 2, 320 - GameUtil.scaleWidth(15), (int)BlockRunnerCanvas.levelTime, true);
   }

   /**
    * Draws layer 0 of tileMap as a background that drifts diagonally with cameraPhase - cameraZ,
    * then draws the hudSprites animation group whose index is the current level number.
    */
   final void drawTiles(Graphics g) {
      int mapWidth = tileMap.getColumns() * tileMap.getTileWidth();
      // The map's pixel width less 490 on level 0, or 536 on other levels, sets the background's
      // top edge; the * 320 / 320 leaves the value unchanged.
      int top = (mapWidth - (this.game.currentLevel == 0?490:536)) * 320 / 320;
      // (cameraPhase - cameraZ) >> 9 moves one pixel per 512 units. Adding three times the range
      // keeps the dividend non-negative for values down to -3 * range, so % returns 0 to range -
      // 1. With mapWidth 480, a difference of -51200 gives -100 + 720 = 620, and 620 % 240 = 140.
      // mapWidth must exceed 240 for the % to have a divisor.
      int scrollX = ((this.cameraPhase - cameraZ >> 9) + (mapWidth - 240) * 3) % (mapWidth - 240);
      // The vertical scroll runs at half the horizontal rate, giving a 2:1 diagonal drift.
      int scrollY = scrollX >> 1;

      for(int col = 0; col < tileMap.getColumns(); ++col) {
         for(int row = 0; row < tileMap.getRows(); ++row) {
            // Layer cells hold image numbers starting at 1; a cell value of 0 becomes -1 and is
            // skipped as empty.
            int image = tileMap.layers[0][col + row * tileMap.getColumns()] - 1;
            int x = 0 - scrollX + col * tileMap.getTileWidth();
            int y = top + scrollY + row * tileMap.getTileHeight();
            // Only tiles that touch the 240 by 320 screen area are drawn.
            if(image >= 0 && x <= 240 && y <= 320 && x + tileMap.getTileWidth() >= 0 && y + tileMap.getTileHeight() >= 0) {
               try {
                  g.drawImage(tileImages[image], x, y, 0);
               } catch (Exception e) {
                  // a tile that fails to draw is skipped
               }
            }
         }
      }

      hudSprites.drawAnimation(g, this.game.currentLevel, 120, GameUtil.scaleHeight(null, 256), (int)BlockRunnerCanvas.levelTime, true);
   }

   /**
    * Draws the sorted list at any view angle, projecting each entry with per-axis screen steps
    * instead of the fixed screenX and screenY that drawEntity uses. Player and outline entries are
    * skipped; the player is drawn only right after a type 2 tile that is its landing tile.
    */
   final void drawScene(Graphics g, int angle) {
      int landingBlock = this.player.findLandingBlock();
      int scaledAngle = 0;
      int xStepX = 0;
      int xStepY = 0;
      // The x-axis step uses a remapped angle. 0..53 is stretched by 127/53, 53..180 becomes 127 +
      // (angle - 53) * 53 / 127, and -127..0 is compressed by 53/127; angle 106 gives 127 + 2809 /
      // 127 = 149. Outside -127..180 both x steps stay 0. The >> 16 treats MathUtil results as
      // fixed point with 16 fractional bits.
      if(angle >= 0 && angle <= 53) {
         xStepX = (-halfTileWidth * MathUtil.cos(angle * 127 / 53) >> 16) - (-halfTileHeight * MathUtil.sin(angle * 127 / 53) >> 16);
         xStepY = (-halfTileWidth * MathUtil.sin(angle * 127 / 53) >> 16) + (-halfTileHeight * MathUtil.cos(angle * 127 / 53) >> 16);
      } else if(angle >= 53 && angle <= 180) {
         scaledAngle = 127 + (angle - 53) * 53 / 127;
         xStepX = (-halfTileWidth * MathUtil.cos(scaledAngle) >> 16) - (-halfTileHeight * MathUtil.sin(scaledAngle) >> 16);
         xStepY = (-halfTileWidth * MathUtil.sin(scaledAngle) >> 16) + (-halfTileHeight * MathUtil.cos(scaledAngle) >> 16);
      } else if(angle < 0 && angle >= -127) {
         xStepX = (-halfTileWidth * MathUtil.cos(angle * 53 / 127) >> 16) - (-halfTileHeight * MathUtil.sin(angle * 53 / 127) >> 16);
         xStepY = (-halfTileWidth * MathUtil.sin(angle * 53 / 127) >> 16) + (-halfTileHeight * MathUtil.cos(angle * 53 / 127) >> 16);
      }

      // The z-axis step uses the raw angle, with the opposite sign on the halfTileHeight term.
      int zStepX = (-halfTileWidth * MathUtil.cos(angle) >> 16) - (halfTileHeight * MathUtil.sin(angle) >> 16);
      int zStepY = (-halfTileWidth * MathUtil.sin(angle) >> 16) + (halfTileHeight * MathUtil.cos(angle) >> 16);

      int index;
      for(int step = 0; step < drawCount; ++step) {
         // Above 30 or below -60 the list is walked from its end, reversing the order that
         // sortDrawList produced.
         if(angle > 30 || angle < -60) {
            index = drawCount - 1 - step;
         } else {
            index = step;
         }

         if(drawList[index][3] != -99 && drawList[index][3] != -120) {
            // Offsets are taken from the tile centre (+1024) and divided by 2048, so each whole
            // tile moves one step; height lifts 32 pixels per 2048 units.
            int x = originX + ((drawList[index][0] - cameraX + 1024) * xStepX + (drawList[index][2] - cameraZ + 1024) * zStepX) / 2048 + halfTileWidth;
            int y = originY + ((drawList[index][0] - cameraX + 1024) * xStepY + (drawList[index][2] - cameraZ + 1024) * zStepY - (drawList[index][1] - cameraY + 1024) * 32) / 2048;
            // The landing column is mirrored (columns - 1 - offset[0]) to match the negative-x
            // column order of buildDrawList, so column 0 of 3 becomes 2; the tile index is then
            // column + row * columns.
            int[] offset = this.player.getBlockOffset(landingBlock);
            int columns = this.blockInfo[landingBlock][3] / 2048;
            columns /= 16;
            offset[0] = columns - 1 - offset[0];
            int landingTile = offset[0] + offset[2] * columns;
            short tile;
            // Tile codes pack the type in bits 0-5, a rotation from 0 to 3 in bits 6-7, and a
            // signed marker in the upper byte.
            byte type = (byte)((tile = this.tiles[drawList[index][3]][drawList[index][4]]) & 63);
            byte rotation = (byte)(tile >> 6 & 3);
            byte marker = (byte)(tile >> 8);
            // Types 4 and 13 are animated items and are drawn in the else branch below; every
            // other type is drawn here.
            if(type != 4 && type != 13) {
               // Only types outside the animated block set get the plain base sprite group 1
               // underneath.
               if(type != 4 && type != 3 && type != 9 && type != 5 && type != 6 && type != 7 && type != 8 && type != 0 && type != 13) {
                  // This return ends the whole scene pass, so while the player is in state 3,
                  // entries after a type 63 tile are not drawn.
                  if(type == 63 && this.player.state == 3) {
                     return;
                  }

                  blockSprites.drawGroup(g, 1, x, y, 0);
               }

               int frame = 0;
               switch(type) {
               case 0:
               case 3:
               case 4:
               case 5:
               case 6:
               case 7:
               case 8:
               case 9:
               case 13:
               case 63:
                  // Types 5 to 8 pick frame pairs 2, 4, 6 and 8; the rest use 0.
                  if(type == 5) {
                     frame = 2;
                  } else if(type == 6) {
                     frame = 4;
                  } else if(type == 7) {
                     frame = 6;
                  } else if(type == 8) {
                     frame = 8;
                  }

                  // The animation time follows the angle and spans 0 to 600 over each range: angle
                  // 26 gives 26 * 600 / 53 = 294. Non-negative angles use frame + 1, negative ones
                  // frame + 2.
                  if(angle >= 0 && angle <= 53) {
                     blockSprites.drawAnimation(g, frame + 1, x, y, angle * 600 / 53, false);
                  } else if(angle >= 53 && angle <= 180) {
                     blockSprites.drawAnimation(g, frame + 1, x, y, (angle - 53) * 600 / 127, false);
                  } else if(angle < 0 && angle >= -127) {
                     blockSprites.drawAnimation(g, frame + 2, x, y, -angle * 600 / 127, false);
                  }
                  break;
               case 1:
                  itemSprites.drawGroup(g, 11, x, y, 0);
                  break;
               case 2: {
                  itemSprites.drawAnimation(g, 16, x, y, 0, false);
                  // turn maps the view angle to 0..90, 90..180 or -90..0 by sector. The time
                  // (-rotation * 90 + turn + 361) * 10 combines the tile's rotation with the view
                  // turn: rotation 1 at angle 53 gives (-90 + 90 + 361) * 10 = 3610.
                  int turn = 0;
                  if(angle >= 0 && angle <= 53) {
                     turn = angle * 90 / 53;
                  } else if(angle >= 53 && angle <= 180) {
                     turn = 90 + (angle - 53) * 90 / 127;
                  } else if(angle < 0 && angle >= -127) {
                     turn = angle * 90 / 127;
                  }

                  itemSprites.drawAnimation(g, 15, x, y, (-rotation * 90 + turn + 361) * 10, true);
                  // Drawing the player straight after its landing tile puts it over that tile but
                  // under every entry drawn later.
                  if(landingBlock == drawList[index][3] && landingTile == drawList[index][4]) {
                     this.player.render(g, 0);
                  }
                  break;
               }
               case 10:
                  itemSprites.drawGroup(g, 21, x, y, 0);
                  break;
               case 11:
                  itemSprites.drawGroup(g, 23, x, y, 0);
                  break;
               case 12:
                  itemSprites.drawGroup(g, 25, x, y, 0);
                  break;
               case 14:
                  itemSprites.drawGroup(g, 5, x, y, 0);
                  break;
               case 15:
                  itemSprites.drawGroup(g, 0, x, y, 0);
                  break;
               case 16:
                  itemSprites.drawGroup(g, 9, x, y, 0);
               }

               // marker + 19 maps markers 0, 1 and 2 to cases 19, 20 and 21; any other marker
               // draws nothing extra.
               switch(marker + 19) {
               case 19: {
                  int state;
                  // A state of 0 means untouched and loops animation 3 on the tile. A state of 1
                  // means finished and draws nothing. Any other value is read as the levelTime at
                  // which the tile was triggered.
                  if((state = this.tileStates[drawList[index][3]][drawList[index][4]]) == 0) {
                     effectSprites.drawAnimation(g, 3, x, y, (int)BlockRunnerCanvas.levelTime, true);
                  } else if(state != 1) {
                     int elapsed;
                     // Once the elapsed time passes animation 5's length, the state becomes 1 and
                     // progress is saved. Until then animation 5 plays at a fixed spot relative to
                     // the screen origin, not at the tile.
                     if((elapsed = (int)BlockRunnerCanvas.levelTime - state) > effectSprites.getAnimDuration(5)) {
                        this.tileStates[drawList[index][3]][drawList[index][4]] = 1;
                        this.game.saveProgress();
                     } else {
                        effectSprites.drawAnimation(g, 5, originX + 32, originY - 47, elapsed, false);
                     }
                  }
                  break;
               }
               case 20: {
                  int state;
                  if((state = this.tileStates[drawList[index][3]][drawList[index][4]]) == 0) {
                     effectSprites.drawAnimation(g, 0, x, y, (int)BlockRunnerCanvas.levelTime, true);
                  } else if(state != 1) {
                     int elapsed;
                     // This is the same life cycle as marker 0, but with animations 0 and 2, and
                     // finishing does not save progress.
                     if((elapsed = (int)BlockRunnerCanvas.levelTime - state) > effectSprites.getAnimDuration(2)) {
                        this.tileStates[drawList[index][3]][drawList[index][4]] = 1;
                     } else {
                        effectSprites.drawAnimation(g, 2, originX + 32, originY - 47, elapsed, false);
                     }
                  }
                  break;
               }
               case 21: {
                  int state;
                  // A hint shows only when hints are enabled in save data and the tile is
                  // untouched. A (block, tile) pair listed in GameScreen2.silentTriggers for the
                  // current level hides it, and levels past the end of that table show all hints.
                  if(this.game.saveData.hintsOn && (state = this.tileStates[drawList[index][3]][drawList[index][4]]) == 0) {
                     boolean visible = true;
                     if(this.game.currentLevel < GameScreen2.silentTriggers.length) {
                        for(int pair = 0; pair < GameScreen2.silentTriggers[this.game.currentLevel].length; ++pair) {
                           if(GameScreen2.silentTriggers[this.game.currentLevel][pair][0] == drawList[index][3] && GameScreen2.silentTriggers[this.game.currentLevel][pair][1] == drawList[index][4]) {
                              visible = false;
                              break;
                           }
                        }
                     }

                     if(visible) {
                        effectSprites.drawAnimation(g, 4, x, y, (int)BlockRunnerCanvas.levelTime, true);
                     }
                  }
                  break;
               }
               }
            } else {
               if(type == 4) {
                  itemSprites.drawAnimation(g, 20, x, y, (int)BlockRunnerCanvas.levelTime, false);
               } else if(type == 13) {
                  // Type 13 runs on the player's elapsed time and type 4 on level time, both
                  // without looping; looping animation 13 is drawn over either.
                  itemSprites.drawAnimation(g, 19, x, y, this.player.elapsed, false);
               }

               itemSprites.drawAnimation(g, 13, x, y, (int)BlockRunnerCanvas.levelTime, true);
            }
         }
      }

   }

   /**
    * Draws one tile entry for the fixed angle-0 view using screenX and screenY. Tiles in the
    * landing block get lit sprite variants, and the landing tile itself gets a highlighted base.
    */
   final void drawEntity(Graphics g, int index, int landingBlock) {
      short tile;
      byte type = (byte)((tile = this.tiles[drawList[index][3]][drawList[index][4]]) & 63);
      byte rotation = (byte)(tile >> 6 & 3);
      byte marker = (byte)(tile >> 8);
      int x = this.screenX(drawList[index]);
      int y = this.screenY(drawList[index]);
      int selected = landingBlock;
      // When selected is negative, rows stays 0, and the block comparisons below never match,
      // since real entries carry block indexes of 0 or more.
      int[] offset = this.player.getBlockOffset(selected);
      int rows = 0;
      if(landingBlock >= 0) {
         rows = this.blockInfo[landingBlock][5] / 32768;
      }

      // Here the return skips only this entry; drawEntities goes on with the next one.
      if(type == 63 && this.player.state == 3) {
         return;
      } else {
         // The landing tile is matched here as offset[2] + offset[0] * rows, without mirroring the
         // column.
         if(drawList[index][3] == selected && drawList[index][4] == offset[2] + offset[0] * rows) {
            blockSprites.drawGroup(g, 2, x, y, 0);
            int distance;
            // distance is the tile's z relative to the camera plus one tile. Within (0, 2000] it
            // drives animation 14's time: distance 1000 gives 1000 * 500 / 2000 = 250.
            if((distance = drawList[index][2] - cameraZ + 2048) <= 2000 && distance > 0) {
               itemSprites.drawAnimation(g, 14, x, y, distance * 500 / 2000, false);
            }
         } else {
            blockSprites.drawGroup(g, 1, x, y, 0);
         }

         if(type != 4 && type != 13) {
            switch(type) {
            case 0:
            case 3:
            case 4:
            case 9:
            case 63:
               // Each overlay group is followed by a lit variant used for every tile of the
               // landing block: type 5 uses group 5, or group 6 inside the landing block.
               blockSprites.drawGroup(g, 3 + (drawList[index][3] == selected?1:0), x, y, 0);
               break;
            case 1:
               itemSprites.drawGroup(g, 11 + (drawList[index][3] == selected?1:0), x, y, 0);
               break;
            case 2:
               // Type 2 takes a pair of groups per rotation: rotation 3 gives group 19, or 20
               // inside the landing block.
               itemSprites.drawGroup(g, 2 * rotation + 13 + (drawList[index][3] == selected?1:0), x, y, 0);
               break;
            case 5:
               blockSprites.drawGroup(g, 5 + (drawList[index][3] == selected?1:0), x, y, 0);
               break;
            case 6:
               blockSprites.drawGroup(g, 7 + (drawList[index][3] == selected?1:0), x, y, 0);
               break;
            case 7:
               blockSprites.drawGroup(g, 9 + (drawList[index][3] == selected?1:0), x, y, 0);
               break;
            case 8:
               blockSprites.drawGroup(g, 11 + (drawList[index][3] == selected?1:0), x, y, 0);
               break;
            case 10:
               itemSprites.drawGroup(g, 21 + (drawList[index][3] == selected?1:0), x, y, 0);
               break;
            case 11:
               itemSprites.drawGroup(g, 23 + (drawList[index][3] == selected?1:0), x, y, 0);
               break;
            case 12:
               itemSprites.drawGroup(g, 25 + (drawList[index][3] == selected?1:0), x, y, 0);
               break;
            case 13:
               blockSprites.drawGroup(g, 3 + (drawList[index][3] == selected?1:0), x, y, 0);
               break;
            case 14:
               itemSprites.drawGroup(g, 5 + (drawList[index][3] == selected?1:0), x, y, 0);
               break;
            case 15:
               itemSprites.drawGroup(g, 0 + (drawList[index][3] == selected?1:0), x, y, 0);
               break;
            case 16:
               itemSprites.drawGroup(g, 9 + (drawList[index][3] == selected?1:0), x, y, 0);
            }

            switch(marker + 19) {
            case 19: {
               int state;
               if((state = this.tileStates[drawList[index][3]][drawList[index][4]]) == 0) {
                  effectSprites.drawAnimation(g, 3, x, y, (int)BlockRunnerCanvas.levelTime, true);
               } else if(state != 1) {
                  int elapsed;
                  if((elapsed = (int)BlockRunnerCanvas.levelTime - state) > effectSprites.getAnimDuration(5)) {
                     this.tileStates[drawList[index][3]][drawList[index][4]] = 1;
                     this.game.saveProgress();
                  } else {
                     effectSprites.drawAnimation(g, 5, originX + 32, originY - 47, elapsed, false);
                  }
               }
               break;
            }
            case 20: {
               int state;
               if((state = this.tileStates[drawList[index][3]][drawList[index][4]]) == 0) {
                  effectSprites.drawAnimation(g, 0, x, y, (int)BlockRunnerCanvas.levelTime, true);
               } else if(state != 1) {
                  int elapsed;
                  if((elapsed = (int)BlockRunnerCanvas.levelTime - state) > effectSprites.getAnimDuration(2)) {
                     this.tileStates[drawList[index][3]][drawList[index][4]] = 1;
                  } else {
                     // Unlike drawScene, the marker 1 finishing animation here plays at the tile's
                     // own position.
                     effectSprites.drawAnimation(g, 2, x, y, elapsed, false);
                  }
               }
               break;
            }
            case 21:
               if(this.game.saveData.hintsOn) {
                  int tileIndex = drawList[index][4];
                  int state;
                  if((state = this.tileStates[drawList[index][3]][tileIndex]) == 0) {
                     boolean visible = true;
                     if(this.game.currentLevel < GameScreen2.silentTriggers.length) {
                        for(int pair = 0; pair < GameScreen2.silentTriggers[this.game.currentLevel].length; ++pair) {
                           if(GameScreen2.silentTriggers[this.game.currentLevel][pair][0] == drawList[index][3] && GameScreen2.silentTriggers[this.game.currentLevel][pair][1] == tileIndex) {
                              visible = false;
                              break;
                           }
                        }
                     }

                     if(visible) {
                        effectSprites.drawAnimation(g, 4, x, y, (int)BlockRunnerCanvas.levelTime, true);
                     }
                  }
               }
            }

            // Non-animated types stop here; the lines below run only for types 4 and 13.
            return;
         }

         if(type == 4) {
            itemSprites.drawAnimation(g, 20, x, y, (int)BlockRunnerCanvas.levelTime, false);
         } else if(type == 13) {
            itemSprites.drawAnimation(g, 19, x, y, this.player.elapsed, false);
         }

         itemSprites.drawAnimation(g, 13, x, y, (int)BlockRunnerCanvas.levelTime, true);
      }
   }

   /**
    * Paints the sorted list in order, so later entries cover earlier ones. The player entry is
    * drawn in its own sorted slot only when there is no landing block. When there is one, the
    * player is drawn right after its landing tile, found with the same mirrored column as in
    * drawScene.
    */
   final void drawEntities(Graphics g) {
      int landingBlock = this.player.findLandingBlock();

      for(int index = 0; index < drawCount; ++index) {
         if(drawList[index][3] == -99) {
            if(landingBlock < 0) {
               this.player.render(g, 0);
            }
         } else if(drawList[index][3] == -120) {
            // After sorting, the outline entry's stored y goes up by one, from block y - 2 to y -
            // 1, and it stays that way in the shared list until the next build.
            drawList[index][1]++;
            this.drawOutline(g, this.screenX(drawList[index]), this.screenY(drawList[index]));
         } else {
            this.drawEntity(g, index, landingBlock);
            if(landingBlock >= 0) {
               int[] offset = this.player.getBlockOffset(landingBlock);
               int columns = this.blockInfo[landingBlock][3] / 2048;
               columns /= 16;
               offset[0] = columns - 1 - offset[0];
               int tileIndex = offset[0] + offset[2] * columns;
               if(landingBlock == drawList[index][3] && tileIndex == drawList[index][4]) {
                  this.player.render(g, 0);
               }
            }
         }
      }

   }

   final void drawOutline(Graphics g, int x, int y) {
      // 16777215 is 0xFFFFFF, white; the colour stays set on g after this method returns.
      g.setColor(16777215);
      // outlinePoints holds seven (dx, dy) points, P0 to P6. The twelve lines join P0-P1-P2 along
      // the bottom, P3-P4-P5 and P3-P6-P5 on top, and the verticals P3-P0, P4-P1 and P5-P2, plus
      // the diagonals P5-P3, P5-P1 and P4-P2.
      g.drawLine(x + outlinePoints[0], y + outlinePoints[1], x + outlinePoints[2], y + outlinePoints[3]);
      g.drawLine(x + outlinePoints[2], y + outlinePoints[3], x + outlinePoints[4], y + outlinePoints[5]);
      g.drawLine(x + outlinePoints[6], y + outlinePoints[7], x + outlinePoints[8], y + outlinePoints[9]);
      g.drawLine(x + outlinePoints[8], y + outlinePoints[9], x + outlinePoints[10], y + outlinePoints[11]);
      g.drawLine(x + outlinePoints[6], y + outlinePoints[7], x + outlinePoints[12], y + outlinePoints[13]);
      g.drawLine(x + outlinePoints[10], y + outlinePoints[11], x + outlinePoints[12], y + outlinePoints[13]);
      g.drawLine(x + outlinePoints[6], y + outlinePoints[7], x + outlinePoints[0], y + outlinePoints[1]);
      g.drawLine(x + outlinePoints[8], y + outlinePoints[9], x + outlinePoints[2], y + outlinePoints[3]);
      g.drawLine(x + outlinePoints[10], y + outlinePoints[11], x + outlinePoints[4], y + outlinePoints[5]);
      g.drawLine(x + outlinePoints[10], y + outlinePoints[11], x + outlinePoints[6], y + outlinePoints[7]);
      g.drawLine(x + outlinePoints[10], y + outlinePoints[11], x + outlinePoints[2], y + outlinePoints[3]);
      g.drawLine(x + outlinePoints[8], y + outlinePoints[9], x + outlinePoints[4], y + outlinePoints[5]);
   }

   // turns every block, its tiles and the camera by 90 degrees
   final void rotateWorld(int angle) {
      // The angle argument is not read; fixed 90 and -90 values are used. Column and row counts
      // are read before the width and depth fields are swapped at the end of the loop, so the
      // remaps below work on the old grid shape.
      for(int block = 0; block < this.blockInfo.length; ++block) {
         int columns = this.blockInfo[block][3] >> 15;
         int rows = this.blockInfo[block][5] >> 15;
         short[] oldTiles = new short[this.tiles[block].length];
         System.arraycopy(this.tiles[block], 0, oldTiles, 0, oldTiles.length);

         int col;
         int row;
         int newCol;
         int newRow;
         for(col = 0; col < columns; ++col) {
            for(row = 0; row < rows; ++row) {
               // The new grid has rows columns, so the index is newCol + newRow * rows. If the
               // integer parts of cos(90) and sin(90) are 0 and 1, (col, row) moves to (rows - 1 -
               // row, col).
               newCol = rows - 1 + col * (MathUtil.cos(90) >> 16) - row * (MathUtil.sin(90) >> 16);
               newRow = col * (MathUtil.sin(90) >> 16) - row * (MathUtil.cos(90) >> 16);
               short tile;
               // The rotation bits are decremented modulo 4 by subtracting 64 and masking with
               // 192: rotation 0 becomes -64 & 192 = 192, which is rotation 3. 0xff3f clears bits
               // 6-7 before the new bits are OR-ed in.
               int tileRotation = (tile = oldTiles[col + row * columns]) & 192;
               tileRotation -= 64;
               int rotated = (tile & 0xff3f) | tileRotation & 192;
               this.tiles[block][newCol + newRow * rows] = (short)rotated;
            }
         }

         // tileStates are moved with the same mapping, so each state stays with its tile.
         int[] oldStates = new int[this.tileStates[block].length];
         System.arraycopy(this.tileStates[block], 0, oldStates, 0, oldStates.length);

         for(col = 0; col < columns; ++col) {
            for(row = 0; row < rows; ++row) {
               newCol = rows - 1 + col * (MathUtil.cos(90) >> 16) - row * (MathUtil.sin(90) >> 16);
               newRow = col * (MathUtil.sin(90) >> 16) - row * (MathUtil.cos(90) >> 16);
               int state = oldStates[col + row * columns];
               this.tileStates[block][newCol + newRow * rows] = state;
            }
         }

         int oldX = this.blockInfo[block][0];
         int oldZ = this.blockInfo[block][2];
         // The position is rotated using only the integer parts of cos(-90) and sin(-90) after >>
         // 16.
         this.blockInfo[block][0] = oldX * (MathUtil.cos(-90) >> 16) - oldZ * (MathUtil.sin(-90) >> 16);
         this.blockInfo[block][2] = oldX * (MathUtil.sin(-90) >> 16) - oldZ * (MathUtil.cos(-90) >> 16);

         int width = this.blockInfo[block][3];
         this.blockInfo[block][3] = this.blockInfo[block][5];
         this.blockInfo[block][5] = width;
         // After the swap, x is shifted by the new x extent (width / 16), because buildDrawList
         // lays columns out from blockInfo[0] toward negative x.
         this.blockInfo[block][0] += this.blockInfo[block][3] / 16;
      }

      int oldX = cameraX;
      int oldZ = cameraZ;
      cameraX = oldX * (MathUtil.cos(-90) >> 16) - oldZ * (MathUtil.sin(-90) >> 16);
      cameraZ = oldX * (MathUtil.sin(-90) >> 16) - oldZ * (MathUtil.cos(-90) >> 16);
      // The camera gets the same rotation, plus one tile (2048) on both x and z.
      cameraX += 2048;
      cameraZ += 2048;
   }

   /**
    * Only delta is applied. render passes -viewOffset as the view angle while the player is in
    * states 5 to 7.
    */
   final void scroll(int delta, int other) {
      this.viewOffset += delta;
   }

   final int screenX(int[] entry) {
      // Each 2048 units of x or z offset from the camera moves halfTileWidth pixels left: dx 2048,
      // dz 0 and halfTileWidth 32 give originX - 32. halfTileWidth and halfTileHeight start at 0,
      // so until they are set every entry projects onto the origin.
      int offset = -((entry[0] - cameraX + entry[2] - cameraZ) * halfTileWidth / 2048);
      return originX + offset;
   }

   final int screenY(int[] entry) {
      // x and z offsets move in opposite vertical directions by halfTileHeight per 2048 units.
      // Height relative to the camera, plus half a tile, lifts 32 pixels per 2048: y - cameraY +
      // 1024 = 2048 with no x or z offset gives originY - 32.
      int offset = (-(entry[0] - cameraX - entry[2] + cameraZ) * halfTileHeight - (entry[1] - cameraY + 1024) * 32) / 2048;
      return originY + offset;
   }

   static SpriteSheet blockSprites;
   static SpriteSheet itemSprites;
   static SpriteSheet effectSprites;
   static LevelMap tileMap;
   static Image[] tileImages;
   static SpriteSheet hudSprites;
   /**
    * Rows are [x, y, z, block index, tile index]; block index -99 marks the player and -120 an
    * outline segment. Only the first drawCount rows are valid.
    */
   static int[][] drawList = new int[500][5];
   static int drawCount;
   BlockRunnerCanvas game;
   BlockRunner player;
   /**
    * Per block: [0] x, [1] y, [2] z, and [3] and [5] the x and z extents times 16, so dividing by
    * 32768 gives whole tiles.
    */
   int[][] blockInfo;
   /**
    * Per block, packed tile codes in row-major order, columns * rows entries.
    */
   short[][] tiles;
   /**
    * Per tile: 0 untouched, 1 finished, otherwise the levelTime at which its marker was triggered.
    */
   int[][] tileStates;
   int[] starBlocks;
   int frameCounter;
   /**
    * Combined with -cameraZ to drive the background scroll in drawTiles.
    */
   int cameraPhase;
   int viewOffset = 0;
   /**
    * World units, 2048 per tile.
    */
   public static int cameraX;
   public static int cameraY;
   public static int cameraZ;
   static int halfTileWidth = 0;
   static int halfTileHeight = 0;
   /**
    * Screen point that the camera position projects to.
    */
   public static int originX = 24;
   public static int originY = 310;
   public static final int[] outlinePoints = new int[]{-31, -15, -1, 0, 31, -16, -31, -47, -1, -32, 31, -47, 1, -63};
   int[] spawnOffsets = new int[3];
}
