import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs a single level of gameplay.
 */
public class GameLevel implements Runnable {

   /**
    * The midlet, used for sounds, vibration and graphics.
    */
   public GMIDlet midlet;

   /**
    * The canvas associated with this game.
    */
   private GameCanvas canvas;

   /**
    * The tile map of the level.
    */
   private TileMap camera;

   /**
    * The player character.
    */
   private Shooter player;
   
   /**
    * The list of monster objects.
    */
   private Shooter[] monsters;

   /**
    * The fire sprites of each cell.
    */
   private Sprite[][] fireSprites;

   /**
    * Per cell: ammo count, fire delay and hit animation.
    */
   private byte[] cellAmmo;
   private short[] cellFireDelays;
   private Sprite[] hitAnimations;

   /**
    * The coordinates and routes of the monsters of this level. 
    */
   private PathNode[] pathNodes;

   /**
    * Acceptable scroll range for player.
    */
   private int scrollMinX, scrollMinY, scrollMaxX, scrollMaxY;

   /**
    * True if gameplay is paused. 
    */
   private boolean paused;

   /**
    * When set, key events are ignored.
    */
   private boolean busy;

   /**
    * The coordinates of the play camera.
    */
   private int cameraX, cameraY;

   /**
    * The most the camera can scroll vertically and horizontally. 
    */
   private int scrollLimitX, scrollLimitY;

   /**
    * Saved position used replace player on screen if they hit a boundary.
    */
   private int savedPlayerX, savedPlayerY;

   /**
    * Offscreen buffer the game is drawn into; null when drawing directly.
    */
   private static Image offscreenImage = null;

   /**
    * The animation shown where the player was hit.
    */
   private Sprite playerHitAnimation;
   
   /**
    * Score, level number and monsters not yet defeated.
    */
   private int score;
   private int levelNumber;
   private int remainingMonsters;

   /**
    * Offsets applied to the player's position when scrolling.
    */
   private int offsetXAdjust = 0, offsetYAdjust = 0;

   /**
    * Set by the run() method each frame. 
    */
   public static int frameTime;
   public static int frameCount;

   /**
    * Monsters below this index have been brought into play.
    */
   private int activeMonsterCount;
   
   /**
    * An index used to activate monsters.
    */
   private int monsterIndex;
   
   /**
    * Controls how many monsters are on the field at any given time.
    */
   private int monstersInPlay;

   private int maxMonstersInPlay = 5;

   /**
    * The position and size of the play area.
    */
   public static int screenOffsetX, screenOffsetY, screenWidth, screenHeight;

   /**
    * The resource path of the level data.
    */
   private String resourcePath;

   /**
    * The last key pressed; it is handled on the next frame.
    */
   private int lastKeyCode;

   /**
    * Held movement keys and whether a key press is waiting to be handled.
    */
   private boolean moveLeftHeld;
   private boolean moveRightHeld;
   private boolean keyPending;

   /**
    * The thread that runs this level.
    */
   private Thread gameThread;

   /**
    * True if the hud needs to be rebuilt
    */
   private boolean hudDirty, needsRedraw;

   /**
    * The start time of the level, moved forward by the time spent paused.
    */
   private int startTime;

   /**
    * If paused this indicates when the pause occurred. It's used to adjust
    * startTime when the game resumes. Otherwise this field should be set to
    * zero.
    */
   private int pauseStartTime;

   /**
    * The time bonus for finishing the level.
    */
   private int timeBonus = 1000 * 2;
   
   /**
    * The points the time bonus loses per second.
    */
   private int bonusLossPerSecond = 1000 / 50;
   
   /**
    * Frames counted since the jump started.
    */
   private int jumpCounter = 0;
   
   /**
    * When this is negative the jump isn't animating at all; 
    * Integer.MIN_VALUE means the player stands on the ground. When it is 
    * nonnegative, this points to the index in this.jumpPattern that governs  
    * the player's trip upward.
    */
   private int jumpState = -1;

   /**
    * The number of pixels the player may fall per frame.
    */
   private int fallSpeed = 5;

   /**
    * This ensures that a jump is only triggered the first time a jump key 
    * is pressed.
    */
   private boolean jumpReady = true;

   /**
    * The jump pattern: upward speeds alternating with the frame counts at 
    * which each speed ends.
    */
   private byte[] jumpPattern = {10, 6, 7, 12, 5, 18, 2, 24}; 

   /**
    * The protection timer, whether the player is recovering from a hit, and 
    * whether the player must restart at the start position.
    */
   private int protectionTimer;
   private boolean recovering;
   private boolean returnedToStart;

   /**
    * A few parameters used for drawing the HUD. See this.paint().
    */
   private final int labelGap = 3, hudMargin = 20, lineGap = 2;
   private final Font hudFont = Font.getFont(
      Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

   /**
    * The height and location of the message window.
    */
   private final int messageBoxHeight =
      2 + (hudFont.getHeight() + lineGap) * 3;

   /**
    * The text of the message currently being displayed if any. When this is 
    * null no message is being displayed
    */
   private String[] messageLines;

   /**
    * The offset of the topline of text in the HUD. This exists to animate the 
    * screen.
    */
   private int hudScroll;

   /**
    * Calculates the true positions of screen elements. The offscreen 
    * image isn't needed if the game is running in direct draw mode.
    */
   public static void initScreen(int w, int h, boolean noBuffer) {
      screenOffsetY = GMIDlet.getFrameHeight(0);
      screenWidth = w;
      screenHeight = h;
      // The play area leaves out the top bar and the bottom HUD bar.
      screenHeight -= screenOffsetY + GMIDlet.getFrameHeight(8);

      TileMap.initBuffers(screenWidth, screenHeight);
      if (!noBuffer) {
         offscreenImage = Image.createImage(w, h);
      }
   }

   /**
    * Create a new instance of this class.
    *
    * @param canvas the canvas the level is played on
    */
   public GameLevel(GameCanvas canvas) {
      this.canvas = canvas;
      midlet = canvas.midlet;
   }

   /**
    * Load level data including sprite groups. Create sprites representing 
    * the player and the monsters, the sprite shown when the player is hit, 
    * the cell data and the monster paths.
    *
    * @param ins the byte stream wrapper with the level data
    * @return the index of the background image
    */
   public int loadLevel(DataInputStream ins) throws IOException {
      camera = new TileMap(this, screenWidth, screenHeight);
      camera.load(ins);
      camera.setBounds(0, 0, 1, 1);
      ((byte[])canvas.loadingItem.data)[0] += 20;
      canvas.repaint();
      
      int backgroundIndex = -1;
      for (short n = ins.readShort(); --n >= 0; ) {
         final byte property = ins.readByte();
         switch (property) {
         case 0: // max monsters in play
            maxMonstersInPlay = ins.readByte();
            break;
         case 2: // time bonus 
            timeBonus = 1000 * ins.readByte();
            break;         
         case 3: // time bonus lost per second
            // Depends on the time bonus read earlier, so property 2 must come before property 3 in
            // the data. For example a limit of 2000 and a value of 5 give 2000 / 50 = 40. A zero
            // value divides by zero.
            bonusLossPerSecond = timeBonus / (10 * ins.readByte());
            break;         
         case 4: // fall speed
            fallSpeed = ins.readByte();
            break;
         case 5: // jump pattern
            jumpPattern = new byte[ins.readShort()];
            ins.readFully(jumpPattern);
            break;
         case 7: // background image index         
            backgroundIndex = ins.readByte();
            break;
         } // end switch
      }
      ((byte[])canvas.loadingItem.data)[0] += 10;
      canvas.repaint();
      
      Sprite.clipRight = screenWidth;
      Sprite.clipBottom = screenHeight;            

      Sprite[] sprites = new Sprite[ins.readShort()];
      for (int n = 0; n < sprites.length; n++) {
         Sprite sprite = new Sprite();
         sprite.readProperties(ins);
         sprite.repeatCount = 0;
         sprites[n] = sprite;
      } 
      camera.sprites = sprites;

      player = new Shooter();
      player.readProperties(ins);
      player.setActive(true);
      player.repeatCount = 0;

      if (canvas.strength != -1) {
         player.strength = (byte)canvas.strength;
      }
      score = canvas.score;
      canvas.repaint();

      camera.player = player;
      camera.focusX = player.startX;
      camera.focusY = player.startY + player.getBottomBound() + 24;

      // Find the particulars for the monster objects.
      remainingMonsters = ins.readShort();
      monsters = new Shooter[remainingMonsters];
      // Spreads 40 percent of the progress bar over the monsters, e.g. 8 monsters give 5 each. A
      // level with no monsters divides by zero here.
      int more = 40 / remainingMonsters;
      for (short n = 0; n < remainingMonsters; n++) {
         Shooter s = new Shooter();         
         s.readProperties(ins);
         if (s.attackRange > 0 && s.range > 0) {
            s.target = player;
         }
         s.collision = camera;
         s.repeatCount = 0;
         monsters[n] = s; 
         ((byte[])canvas.loadingItem.data)[0] += more;
         canvas.repaint();
      }

      // The animation shown where the player is hit.
      playerHitAnimation = new Sprite();
      playerHitAnimation.readProperties(ins);
      playerHitAnimation.endFlags = 6;

      Sprite.worldRight = camera.pixelWidth;
      Sprite.worldBottom = camera.pixelHeight;

      final short cc = ins.readShort();
      cellAmmo = new byte[cc];
      cellFireDelays = new short[cc];
      fireSprites = new Sprite[cc][];
      hitAnimations = new Sprite[cc]; 
      for (int j = 0; j < cc; j++) {
         Sprite[] fire;
         if (j == 0) {
            fire = new Sprite[1];
         } else {
            fire = new Sprite[2];
         }

         // Set up the fire. Create the first sprite and then 
         // create whatever copies are needed.
         Sprite s = new Sprite();
         short m = ins.readShort();
         for (; --m >= 0; ) {
            switch (ins.readByte()) {
            case 0: // ammo count            
               cellAmmo[j] = ins.readByte();
               break;
            case 1: // fire delay
               cellFireDelays[j] = (short)(100 * ins.readByte());
               break;
            case 2: // damage
               s.strength = ins.readByte();
               break;
            } // end switch
         }
         s.readProperties(ins);
         s.repeatCount = 0;

         // Set up the cell.
         hitAnimations[j] = new Sprite();
         hitAnimations[j].readProperties(ins);
         hitAnimations[j].endFlags = 6;

         fire[0] = s;
         for (int i = fire.length - 1; i > 0; i--) {
            fire[i] = new Sprite(s);
         }
         fireSprites[j] = fire;
      }
      Shooter.spawnTable = fireSprites;
      player.shotsLeft = cellAmmo[player.spawnIndex];
      switchCell(0);

      ((byte[])canvas.loadingItem.data)[0] += 10;
      canvas.repaint();
      
      // The coordinates and routes for the monsters of this level. 
      short cnt = ins.readShort();
      pathNodes = new PathNode[cnt];
      PathNode.nodes = pathNodes;
      for (int i = 0; i < cnt; i++) {         
         PathNode n = new PathNode();
         n.load(ins);
         n.target = player;
         pathNodes[i] = n;
      }
      ((byte[])canvas.loadingItem.data)[0] += 10;
      canvas.repaint();
      
      // The scrolling ranges for this level. 
      final int marginX = 0, marginY = 10;
      // Horizontal margin 0 puts min and max both at the centre, so the camera follows x exactly.
      // The vertical margin of 10 lets the player move within 10% of the height around the middle.
      scrollMinX = ((100 - marginX) * screenWidth) / 200;
      scrollMaxX = screenWidth - scrollMinX;
      scrollMinY = ((100 - marginY) * screenHeight) / 200;
      scrollMaxY = screenHeight - scrollMinY;
      // The largest camera offsets that keep the view inside the map.
      scrollLimitX = camera.pixelWidth - screenWidth;
      scrollLimitY = camera.pixelHeight - screenHeight;
      
      return backgroundIndex;
   }   

   /**
    * Resets the player, brings the first monsters into play and leaves the 
    * game paused.
    */
   public void setUpPlay() {
      needsRedraw = true;
      
      player.reset(); 
      // Brings monsters in from the start of the array until maxMonstersInPlay are active.
      // activeMonsterCount and monsterIndex then both point one past the last monster brought in.
      for (int i = 0; i < monsters.length; i++) {
         if (monsters[i].active) {
            monsters[i].reset(); 
            activeMonsterCount = monsterIndex = i + 1; 
            monstersInPlay++;
            if (monstersInPlay == maxMonstersInPlay) {
               break;
            }
         }
      }
      player.resetToStart();
      player.dx = player.dy = 0;
      
      for (int i = activeMonsterCount - 1; i >= 0; i--) {
         monsters[i].attachToPath(pathNodes);
         monsters[i].start();
      } 
      paused = true;
   }   

   /**
    * Stops the level, adds the time bonus if the player survived and shows 
    * the results panel.
    */
   private void buildStatusPanel() { 
      gameThread = null;
      int elapsed = frameTime - startTime;
      int seconds = elapsed / 1000;
      if (player.isAlive()) {
         int bonus = timeBonus - (seconds * bonusLossPerSecond);
         if (bonus > 0) {
            score += bonus;
         }
         canvas.strength = player.strength;
      }
      boolean won = player.isAlive();

      ScrollMenu menu = new ScrollMenu(
         canvas.getWidth() - 2 * 3, canvas.getHeight() - canvas.rowHeight);

      menu.addEntry(
         1,
         canvas.texts[11] + " " + levelNumber);
      menu.addEntry(
         1, 
         won ? canvas.texts[12] : 
         canvas.texts[13]);
      menu.addEntry(
         1,
         canvas.texts[36] + ": " + score);
      menu.addEntry(
         1,
         canvas.texts[37] + ": " + 
         (monsters.length - remainingMonsters));
      menu.addEntry(
         1, 
         canvas.texts[16] + ": " + seconds / 60 + ":" + 
            (seconds % 60 < 10 ? "0" : "") + seconds % 60 + ":"  + 
            elapsed / 100 % 10); // one-tenth of a second
      menu.layoutItems();
      canvas.endLevel(menu, won, score, player.strength); 
   }

   /**
    * Resumes play and adds the time spent paused to the time offset.
    */
   protected void resumeGame() { 
      needsRedraw = true;
      paused = false;
      messageLines = null; 

      if (pauseStartTime > 0) {
         startTime += frameTime - pauseStartTime;
         pauseStartTime = 0; 
      }
   }

   /**
    * Pauses the time spent and the like. Command key state flags are all
    * left in their default positions.
    */
   protected void pauseGame() { 
      paused = true;
      messageLines = null; 
      pauseStartTime = frameTime; 

      if (player != null) {
         player.dx = 0;
         player.dy = 0;
      }
   }

   /**
    * Records a key press; it is handled on the next frame of the game loop.
    */
   public void handleKeyPress(int keyCode) { // ignore if pause is active
      // Keys are only recorded here and handled by the game thread on its next frame. This keeps
      // player state changes on one thread.
      if (paused || busy) {
         return;
      }

      lastKeyCode = keyCode;
      keyPending = true; 
      int action = canvas.keyToAction(keyCode);
      moveLeftHeld = moveRightHeld = false;
      if (action == 0) {
         moveLeftHeld = true;
      } else if (action == 1) {
         moveRightHeld = true;
      }
   }

   /**
    * Handles a pending key press: jumping, climbing, shooting and 
    * switching cells.
    */
   private void handleAction(int keyCode) {
      int action = canvas.keyToAction(keyCode);
      if (player.isAlive() && !playerHitAnimation.isAnimating()) {
         switch (action) {
         case 2:
         case 5:                 
         case 6:
            // Frames 1 and 3 seem to be climbing poses. Pressing again leaves the climb, unless
            // the tile check puts the player back into it.
            if (player.frameIndex == 1 || player.frameIndex == 3) {
               player.frameIndex = 0;
               if ((camera.scanCollision(player, true) & 0x01) > 0) {
                  player.frameIndex = 3;
               }
            } else if (jumpReady && jumpState == Integer.MIN_VALUE) {
               midlet.playSound(7); 
               player.frameIndex = 2; // starting position  
               if (action == 5) {
                  player.dx = -2;
               }
               if (action == 6) {
                  player.dx = 2;
               }
               jumpReady = false; 

               // Initialize and do the first step of the jump.
               jumpState = jumpCounter = 0;
               // The first speed is used here and jumpState is left at index 1, which is that
               // speed's end frame.
               player.dy = -jumpPattern[jumpState++];
            }
            break;

         case 3: 
            if (player.frameIndex == 0) {
               player.frameIndex = 3;
            }
            break;

         case 4:               
            // Shooting is only allowed on the ground and while no shot is 
            // in flight.
            if (jumpState == Integer.MIN_VALUE &&
                (player.lastShot == null || !player.lastShot.running)) {
               if (player.shoot(player.facing) != null) {
                  hudDirty = true;
                  midlet.playSound(4);
                  if (player.frameIndex == 1 || 
                      player.frameIndex == 3) {
                     player.lastShot.y += player.getBottomBound() / 2; 
                     player.frameIndex = 1;
                  } else {
                     player.frameIndex = 4;
                  } 
               } 
               // An empty cell is swapped for the next one with ammo ahead, then for one behind,
               // without wrapping.
               if (player.shotsLeft == 0) { // switch to another cell if empty
                  selectNextCell(false, false);
                  if (player.shotsLeft == 0) { // otherwise try the other direction
                     selectNextCell(true, false);
                  } 
               } 
            }
            break;
      
         case 7: 
         case 8: 
            boolean forward = (action != 7); 
            selectNextCell(forward, true);
            break; 
         }
      } 
   }

   /**
    * Process key release events.
    */
   protected void handleKeyRelease(int code) {
      if (paused || busy) {
         return;
      }
      switch (canvas.keyToAction(code)) {
      case 0:
         moveLeftHeld = false;
         break;
      case 1:
         moveRightHeld = false;
         break;
      case 2:
         jumpReady = true;
         break;
      case 5:
      case 6:
         jumpReady = true;
         break;
      } 
   }

   /**
    * Draw the frame, the message box and the status bar.
    */ 
   protected void paint(Graphics graphics) {
      if (paused) {
         return;
      }
      Graphics origin = graphics;

      // While a message is shown and the player is still, the last frame is kept and only the box
      // is redrawn.
      if (messageLines == null || player.dx != 0 || player.dy != 0) {
         graphics.translate(
            screenOffsetX - graphics.getTranslateX(),
            screenOffsetY - graphics.getTranslateY());

         if (offscreenImage != null) {
            graphics = offscreenImage.getGraphics();
         }
         graphics.setClip(0, 0, screenWidth, screenHeight);

         // Fill the background.
         final int tileWidth = GMIDlet.getFrameWidth(7);
         final int tileHeight = GMIDlet.getFrameHeight(7);
         // The background scrolls at half the camera speed for parallax. Tiles start at the
         // remainder offset so they cover the whole screen.
         int offsetX = (cameraX / 2) % tileWidth;
         int offsetY = (cameraY / 2) % tileHeight;
         
         for (int y = - offsetY; y < screenHeight; y += tileHeight) {
            for (int x = - offsetX; x < screenWidth; x += tileWidth) {
               GMIDlet.drawFrame(7, x, y, Graphics.TOP | Graphics.LEFT);
            }
         }
         camera.draw(cameraX, cameraY);
         graphics.setClip(0, 0, screenWidth, screenHeight);

         // Sprites do their own offset adjustments using camera coordinates.
         if (player.lastShot != null && player.lastShot.running) {
            int startX = Math.min(player.x, player.lastShot.x) - cameraX;
            int startY = player.lastShot.y - cameraY;
            int width = Math.max(player.x, player.lastShot.x) - cameraX - startX;
            graphics.setColor(0x440000);
            graphics.fillRect(startX, startY - 4, width, 8);
            graphics.setColor(0xaa4400);
            graphics.fillRect(startX, startY - 3, width, 6);
            graphics.setColor(0xeecc00);
            graphics.fillRect(startX, startY - 2, width, 4);
            graphics.setColor(0xffff00);
            graphics.fillRect(startX, startY - 1, width, 2);
         }
         for (int n = fireSprites.length - 1; n >= 0; n--) {
            Sprite.drawAll(fireSprites[n], -cameraX, -cameraY);
         }
         for (int n = activeMonsterCount - 1; n >= 0; n--) {
            Sprite sprite = monsters[n];
            if (sprite != null && sprite.active) {
               sprite.draw(-cameraX, -cameraY); 
            }
         }
         
         // Draw the overlay while the protection timer runs, blinking 
         // near its end.
         if (protectionTimer > 0 && !recovering && 
             (protectionTimer > 20 || protectionTimer % 3 < 1)) {
            GMIDlet.drawTile(6,
               player.x - (GMIDlet.getFrameWidth(6) >> 1) - cameraX, 
               player.y - (GMIDlet.getFrameHeight(6) >> 2) - cameraY, 1, 2, 0, 
               (protectionTimer >> 1) % 2);
         }

         // Displays the player character, blinking while recovering.
         if (protectionTimer % 3 < 1 || !recovering) {
            player.draw(-cameraX, -cameraY);
         }

         // The hit animation.
         playerHitAnimation.draw(-cameraX, -cameraY); 
         Sprite.drawAll(camera.sprites, -cameraX, -cameraY);
         Sprite.drawAll(hitAnimations, -cameraX, -cameraY);
      } // end if (messageLines == null)

      // Paint the text bubble if there is a current message.
      if (messageLines != null) {
         graphics.setFont(hudFont);
         graphics.translate(
            screenOffsetX - graphics.getTranslateX(),
            screenOffsetY - graphics.getTranslateY());
         graphics.setColor(0xd3d3d3);
      
         int y = 2 + hudScroll;
         int c = 5;

         // Put the box at the bottom when the player is in the top half
         // of the screen. Otherwise, it goes at the top.
         if (player.y - cameraY < (screenHeight >> 1)) {
            c = screenHeight - c - messageBoxHeight;
         }
         y += c;

         graphics.setColor(0x000000);          
         int bx = 10, bw = screenWidth;
         graphics.fillRoundRect(bx, c, bw - (bx << 1), messageBoxHeight, 7, 7);
         graphics.setColor(0xffffff);          
         graphics.drawRoundRect(bx, c, bw - (bx << 1), messageBoxHeight, 7, 7);
      
         // Set a new clipping rectangle for scrolling the text.
         graphics.setClip(0, c, bw, messageBoxHeight);

         // Draw the set of lines of text, one after the other.
         for (int n = 0; n < messageLines.length; n++) {
            graphics.drawString(
                messageLines[n % messageLines.length], 
                hudMargin, y, Graphics.TOP | Graphics.LEFT);
            y += graphics.getFont().getHeight() + lineGap;
         } 
      } 

      if (hudDirty || needsRedraw) { 
         graphics.translate(
            -graphics.getTranslateX(), -graphics.getTranslateY());
         graphics.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
         GMIDlet.drawFrame(
            8, 0, screenOffsetY + screenHeight, Graphics.TOP | Graphics.LEFT);
         needsRedraw = false;
         hudDirty = false;

         // The heads-up display on the bottom of the game screen. 
         int y = screenOffsetY + screenHeight + 2; 
         GMIDlet.drawTile(5,
            1, y, 1, 3, 0,
            player.strength % 3);
         int x = 14;
         y = screenHeight + screenOffsetY;
         int iconWidth = GMIDlet.getFrameWidth(4);
         for (int i = (player.strength - 1) / 3; i > 0; i--) {
            GMIDlet.drawFrame(
               4, x, y + 2, Graphics.TOP | Graphics.LEFT); 
            x += iconWidth + 1;
         }
         y += 3;
      
         // The numeric score and level display. 
         int scoreDigits = 5;
         GMIDlet.drawNumber( 
            3, score, scoreDigits, 127, y, 1, false);
         GMIDlet.drawNumber( 
            3, levelNumber, 1, 72, y, 0, false);
      } 
      needsRedraw = false;

      // Copy the double buffer onto the screen.
      if (graphics != origin) {
         origin.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      }
   }

   /**
    * Load the level and run the game loop at no faster than a nominal 
    * framerate until the level ends or the thread is stopped.
    */
   public void run() { 
      try { 
         canvas.serviceRepaints(); 

         // A static node table that is not null means a previous level's loop has not finished
         // cleaning up. Loading now would overwrite data that loop still uses, so this waits until
         // it is cleared at the end of run().
         while (PathNode.nodes != null) { 
            Thread.sleep(200); // wait for the previous level to release its data
         }
         
         // A level that fails to load ends the run here; only a missing background is passed over.
         DataInputStream ins = new DataInputStream(
            getClass().getResourceAsStream(resourcePath));
         int backgroundIndex = loadLevel(ins);
         ins.close();
         try {
            ins = new DataInputStream(getClass().getResourceAsStream(
               "/bi" + backgroundIndex));
            GMIDlet.readFrame(ins, 7);
            ins.close();
            ((byte[])canvas.loadingItem.data)[0] = 100;
            canvas.repaint();
         } catch (Exception e) {
         }
         setUpPlay();
         resumeGame();
         canvas.repaint();
         
         // The start time is the clock masked to a non-negative int, the same way frameTime is
         // taken, so the two can be subtracted for elapsed time.
         startTime = (int)(System.currentTimeMillis() & 0x7fffffff);
         frameCount = 0;
         boolean showReady = false;
         Thread thread = Thread.currentThread();
      
         while (this.gameThread == thread) { 
            if (!showReady && frameCount > 1) {
               showReady = true;
               canvas.showMenu(null);
               canvas.repaint();
               canvas.serviceRepaints();
            }
            long time = System.currentTimeMillis();
            frameTime = (int)(time & 0x7fffffff);
            frameCount++;

            if (keyPending) {
               keyPending = false;
               handleAction(lastKeyCode);
            } 

            // Movement keys are left outstanding if they are being held down.
            if (moveLeftHeld) {
               player.dx = -2;
            } else if (moveRightHeld) {
               player.dx = 2;
            } else if (jumpState == Integer.MIN_VALUE) {
               player.dx = 0; 
            } 

            // This sequence is skipped if there are any message
            // strings available, and the player isn't moving around.
            if (messageLines != null) {
               hudScroll--; 
               // When the last line has scrolled past the top, restarts the text just below the
               // box. Example: three lines of 12 pixel text with a gap of 2 wrap at -(14 * 3) + 2
               // = -40.
               if (hudScroll == -(hudFont.getHeight() + lineGap) * messageLines.length +
                      lineGap) {
                  hudScroll = messageBoxHeight;
               }
               if (player.dx == 0 && player.dy == 0) {
                  canvas.repaint();
                  canvas.serviceRepaints();

                  // The same 80 ms pacing, used while a message holds a standing player. The
                  // update below is skipped until the player moves.
                  long sleepTime = time + 80 - System.currentTimeMillis();
                  if (sleepTime > 0) {
                     synchronized (this) {
                        wait(sleepTime); 
                     }
                  }
                  continue;
               } 
            }
            busy = false;
      
            if (!paused) {
               // Update the map's own sprites.
               Sprite.updateAll(camera.sprites, null);

               // When a hit animation ends, release the monster it 
               // belongs to.
               for (int n = hitAnimations.length - 1; n >= 0; n--) {
                  Sprite sprite = hitAnimations[n];
                  if (sprite.active) {
                     sprite.update();
                     if (!sprite.active && sprite.userData != null) {                     
                        releaseMonster((Shooter)sprite.userData);
                        sprite.userData = null;
                     }
                  }                  
               } 

               if (player.active) {
                  // Count down the protection timer.
                  if (protectionTimer > 0 && --protectionTimer == 0) {
                     if (recovering) {                     
                        recovering = false;
                     }
                  }
                  
                  // Take care of the player.
                  if (player.dx != 0 || player.dy != 0 || 
                      player.frameIndex == 4 || player.frameIndex == 1) {
                     if (!player.isAnimating()) {
                         player.start();
                     }
                  } else {
                     player.resetAnimation(); 
                  }
   
                  savedPlayerX = player.x;
                  savedPlayerY = player.y;
                  player.update(); 
   
                  // Bit 2 of the collision hurts the player, bit 1 blocks it.
                  camera.reset();
                  int collision = camera.scanCollision(player, false);
                  if ((collision & 2) > 0) {
                     if (protectionTimer == 0) {
                        returnedToStart = true;
                        applyDamage(1);
                     } else {
                        player.x = savedPlayerX;
                        player.y = savedPlayerY;
                        player.dx = player.dy = 0;
                     }
                     if (jumpState > 0) {
                        jumpState = -1;
                     }
                  } else if ((collision & 1) > 0) {
                     player.x = savedPlayerX;
                     player.y = savedPlayerY;
                     player.dx = player.dy = 0;
                     if (jumpState > 0) {
                        jumpState = -1;
                     }
                  }
                  
                  // Let the player fall while there is nothing below it.
                  for (int n = fallSpeed; --n >= 0; ) { 
                     boolean collide;
                     int s = camera.getTileFlags(
                        player.x - player.getLeftBound(), 
                        player.y + player.getBottomBound() + 1);
                     collide = (s & 1) > 0 ||
                        (player.dy >= -fallSpeed && (s & 0x10) > 0);
                     if (!collide) {
                        s = camera.getTileFlags(
                           player.x + player.getRightBound(), 
                           player.y + player.getBottomBound() + 1);
                        collide = (s & 1) > 0 ||
                           (player.dy >= -fallSpeed && (s & 0x10) > 0);
                     }
                     if (!collide) {
                        if (jumpState == Integer.MIN_VALUE) {
                           jumpState = -1; // start falling
                           player.frameIndex = 2;
                        }
                        player.y++;
                     } else { // landed
                        // Landing resets the motion only once. While already grounded, jumpState
                        // stays MIN_VALUE and only the loop stops.
                        if (jumpState != Integer.MIN_VALUE) {
                           player.dx = player.dy = 0;
                           jumpState = Integer.MIN_VALUE;
                           player.frameIndex = 0;
                        } 
                        break;
                     }
                  } 
                  
                  // Keep tabs on the jump pattern.
                  if (jumpState >= 0 && 
                      ++jumpCounter == jumpPattern[jumpState]) {
                     jumpState++;
                     if (jumpState == jumpPattern.length) {
                        jumpState = -1;
                        player.dy = 0;
                     } else {
                        player.dy = -jumpPattern[jumpState++];
                     }
                  }
         
                  if (player.frameIndex == 4 || player.frameIndex == 1) {
                     if (player.dx != 0 || player.dy != 0 || 
                         !player.lastShot.running) {
                        if (player.lastShot.running) {
                           player.lastShot.setActive(false);
                           player.lastShot.stop();
                        }
                        if (player.frameIndex == 1 || player.frameIndex == 3) {
                           player.frameIndex = 3;
                        } else {
                           player.frameIndex = 0;
                        }
                     }
                  } else if (player.lastShot != null && 
                             player.lastShot.running) {
                     player.lastShot.setActive(false);
                     player.lastShot.stop();
                  } 

                  collectPickups();
         
                  if (camera.flagSet) {
                     buildStatusPanel();
                  }
         
                  // If the player is over a trigger, add its message 
                  // to the screen. Expire if the player has moved past 
                  // the trigger. Disabled while player is jumping or falling.
                  if (jumpState == Integer.MIN_VALUE && camera.trigger >= 0) {
                     if (messageLines == null) {
                        messageLines = ScrollMenu.wrapText(
                           canvas.labels[camera.trigger], 
                           screenWidth - (hudMargin << 1), hudFont);
                        hudScroll = messageBoxHeight;
                     }
                  } else {
                     messageLines = null;
                  } 

                  // Don't allow the player to enter the margins.
                  camera.reset();
                  int c;
                  if (player.x < (c = (player.frameWidth >> 1))) {
                     player.x = c;
                     player.dx = player.dy = 0;
                  }
                  if (player.x > (c = camera.pixelWidth - (player.frameWidth >> 1))) {
                     player.x = c;
                     player.dx = player.dy = 0;
                  }
                  if (player.y < (c = (player.frameHeight >> 1))) {
                     player.y = c;
                     player.dx = player.dy = 0;
                  }
                  if (player.y > (c = camera.pixelHeight - (player.frameHeight >> 1))) {
                     player.y = c;
                     player.dx = player.dy = 0;
                     // Falling off the bottom of the map takes strength % 3, or 3 when that
                     // is 0. This looks like it removes a whole group of three.
                     int damage = player.strength % 3;
                     if (damage == 0) {
                        damage = 3;
                     }
                     applyDamage(damage);
                  }

                  // Scroll the view so that the player stays inside the 
                  // scroll range.
                  int x = player.x - (cameraX - offsetXAdjust);
                  if (x < scrollMinX) {
                     cameraX -= scrollMinX - x;
                     if (cameraX < 0) {
                        cameraX = 0;  
                     }
                  }
                  if (x > scrollMaxX) {
                     cameraX += x - scrollMaxX;
                     if (cameraX > scrollLimitX) {
                        cameraX = scrollLimitX;
                     }
                  }
                  int y = player.y - (cameraY - offsetYAdjust);
                  if (y < scrollMinY) {
                     cameraY -= scrollMinY - y;
                     if (cameraY < 0) {
                        cameraY = 0;                   
                     }
                  }
                  if (y > scrollMaxY) {
                     cameraY += y - scrollMaxY;
                     if (cameraY > scrollLimitY) {
                        cameraY = scrollLimitY;
                     }
                  } 
               } 
            
               // Update the fire sprites against the map and apply any 
               // pickups it reports.
               camera.reset();
               // Each group is checked on its own, with reset() before and after, so every group's
               // map pickups are collected apart.
               for (int n = fireSprites.length - 1; n >= 0; n--) { 
                  camera.reset();
                  Sprite.updateAll(fireSprites[n], camera); 
                  collectPickups();
                  camera.reset();
               }

               // Update the active monsters.
               for (int n = activeMonsterCount - 1; n >= 0; n--) {
                  Shooter sprite = monsters[n];
                  if (sprite.active) {                    
                     sprite.update();
                  }
               } 

               // stopThread() may have cleared the thread during the updates above, so this leaves
               // before repainting or applying hits.
               if (this.gameThread != thread) {
                  break;
               }

               // Scroll the map and redraw the frame.
               camera.scrollTo(cameraX, cameraY);
               canvas.repaint();
               canvas.serviceRepaints();
               
               // Monsters touching the player hurt it and lose strength.
               if (player.active) {
                  for (int n = activeMonsterCount - 1; n >= 0; n--) {
                     Shooter s = monsters[n];
                     if (s.active && s.collidesWith(player)) {
                        if (protectionTimer == 0) {
                           applyDamage(1);
                        }
                        // Touching a monster takes one point of its strength and gives its
                        // points, even while the player is protected.
                        score += s.points;
                        hudDirty = true;

                        s.strength--;
                        if (!s.isAlive()) {
                           s.setActive(false);
                           releaseMonster(s);
                        }
                     }
                  }
               }

               // Fire hits the player, unless protected, and the monsters.
               if (protectionTimer == 0) {
                  for (int n = fireSprites.length - 1; n >= 0; n--) {
                     applyHits(fireSprites[n], player, hitAnimations[n]);
                  }
               }
               for (int n = activeMonsterCount - 1; n >= 0; n--) {
                  if (monsters[n] != null && monsters[n].active)
                  for (int i = fireSprites.length - 1; i >= 0; i--) {
                     applyHits(fireSprites[i], monsters[n], hitAnimations[i]);
                  }
               } 

               // When the player is down, wait for the hit animation, then
               // end the level or let the player return.
               if (!player.active) {
                  playerHitAnimation.update(); 
                  if (!playerHitAnimation.isAnimating()) {
                     if (!player.isAlive()) { 
                        player.setActive(false); // doesn't recover
                        buildStatusPanel();
                     } else { // recovering
                        recovering = true;
                        protectionTimer = 15;
                        // The player goes back to the start point when strength drops to a
                        // multiple of 3 or after touching a hurting tile. Otherwise the player
                        // stays at the position from before the last move.
                        if (player.strength % 3 == 0 || returnedToStart) {
                           player.x = camera.focusX;
                           player.y = camera.focusY - player.getBottomBound() - 24;
                           returnedToStart = false;
                        } else {
                           player.x = savedPlayerX; // remain the same
                           player.y = savedPlayerY;
                        }
                        player.setActive(true);
                        jumpState = -1;
                        hudDirty = true;
                     }
                  } 
               }
            } // end if (!paused)

            // Keeps each frame to at least 80 ms, about 12 frames per second. Nothing is skipped
            // when a frame runs longer.
            long sleepTime = time + 80 - System.currentTimeMillis();
            if (sleepTime > 0) {
               synchronized (this) {
                  wait(sleepTime); 
               }
            }
         } // end of the level play loop
      
      } catch (Exception ex) { 
      }

      player = null;
      monsters = null;
      fireSprites = null;
      pathNodes = null;
      // Clearing this lets the next level's run() stop waiting and start loading.
      PathNode.nodes = null;
   }

   /**
    * When the player is hit: vibrate, take away the given amount of 
    * strength, stop the shot and start the hit animation where the 
    * player is.
    */
   private void applyDamage(int damage) {
      midlet.vibrate(100);
      player.dx = player.dy = 0;
      // Strength never goes below zero. At zero the player stays down after the hit animation (see
      // run()).
      if (player.strength > 0) {
         if ((player.strength -= damage) < 0) {
            player.strength = 0;
         }
      } 
      player.setActive(false);
      if (player.lastShot != null) {
         player.lastShot.setActive(false);
         player.lastShot.stop();
      }
      if ((player.frameIndex == 4 || player.frameIndex == 1) && 
          !player.lastShot.running) {
         if (player.lastShot.running) {
            player.lastShot.setActive(false);
            player.lastShot.stop();
         }
         if (player.frameIndex == 1 || player.frameIndex == 3) {
            player.frameIndex = 3;
         } else {
            player.frameIndex = 0;
         }
      }
      playerHitAnimation.setActive(true);
      playerHitAnimation.resetToStart();
      playerHitAnimation.start();
      playerHitAnimation.x = player.x;
      playerHitAnimation.y = player.y;
      playerHitAnimation.dx = playerHitAnimation.dy = 0;
      playerHitAnimation.reset();
      midlet.playSound(5); 
   }

   /**
    * Applies what the map reported this frame: ammo for a cell, strength, 
    * points and protection time.
    */
   private void collectPickups() {
      // ammoCell names the cell whose ammo was picked up. The player's count is only updated when
      // that cell is the one in use. An empty player switches to it.
      if (camera.ammoCount > 0) {
         cellAmmo[camera.ammoCell] += camera.ammoCount;
         if (camera.ammoCell == player.spawnIndex) {
            player.shotsLeft += camera.ammoCount;
            hudDirty = true;
         }
         if (player.shotsLeft == 0) {
            this.switchCell(camera.ammoCell);
            hudDirty = true;
         }
         midlet.playSound(3);
         midlet.vibrate(20);
      } 
      if (camera.strengthCount > 0) {
         player.strength += camera.strengthCount;
         hudDirty = true;         
         midlet.playSound(3);
         midlet.vibrate(20);
      }    
      if (camera.score > 0) {
         score += camera.score;
         hudDirty = true;
         midlet.playSound(3);
         midlet.vibrate(20);
      }    
      if (camera.protectionTime > 0) {          
         protectionTimer = camera.protectionTime;
         midlet.playSound(3);
         midlet.vibrate(20);
      }
   }

   /**
    * Stops a defeated monster and brings the next waiting monster into 
    * play while there is room for it.
    */
   private void releaseMonster(Shooter sprite) {
      sprite.stop();
      // Defeated monsters are counted down. A waiting monster is brought in only while the field
      // is under maxMonstersInPlay. activeMonsterCount only grows, so it stays an upper bound for
      // the update and draw loops.
      if (--remainingMonsters != 0) {
         if (--monstersInPlay < maxMonstersInPlay) {
            Shooter s;
            while (monsterIndex < monsters.length) {
               s = monsters[monsterIndex];
               monsterIndex++;               
               // Skips waiting monsters that are inactive or have no strength left. monsterIndex
               // still advances past them, so each one is tried only once.
               if (s.active && s.isAlive()) {                  
                  s.reset();
                  s.attachToPath(pathNodes);
                  monstersInPlay++;
                  if (activeMonsterCount < monsterIndex) {
                     activeMonsterCount = monsterIndex;
                  }
                  break;
               }            
            }
         }
      }         
   }

   /**
    * Checks the fire sprites against the given target. Fire from the 
    * player hits monsters and fire from monsters hits the player. A hit 
    * monster loses strength, gives points and shows the cell's hit 
    * animation. Every fire sprite that hits is stopped.
    * Returns true if a shot hit the target. 
    */
   private boolean applyHits(Sprite[] fireArray, Shooter sprite, 
                            Sprite hitAnimation) {
      // The result is true after the first hit. Later overlapping fire is still stopped, but deals
      // no more damage.
      boolean hit = false;
      if (!sprite.active) {
         return hit;
      }

      for (int n = fireArray.length - 1; n >= 0; n--) {
         Sprite o = fireArray[n];
         // Fire never hits its own owner. It also only counts between the player and a monster, so
         // monsters don't hurt each other.
         if (o.active && o.userData != sprite &&
             (o.userData == player || sprite == player)) {            
            if (o.collidesWith(sprite)) {
               if (!hit) {
                  hit = true;
                  if (sprite == player) {
                     applyDamage(o.strength);
                  } else {
                     if (sprite.strength > 0) {
                        sprite.strength -= o.strength; 
                        if (sprite.strength < 0) {
                           sprite.strength = 0;
                        }
                        if (!sprite.isAlive()) {
                           sprite.setActive(false); 
                           // With a hit animation, the monster is released only when that
                           // animation ends (see the hitAnimations loop in run()). Without one, it
                           // is released at once.
                           if (hitAnimation != null) {
                              // A hit animation taken over by this monster releases the one it
                              // was showing.
                              if (hitAnimation.userData != null) {
                                 releaseMonster((Shooter)hitAnimation.userData);
                              }
                              hitAnimation.userData = sprite; 
                           } else {
                              releaseMonster(sprite);
                           }
                        }
                     }
                     score += sprite.points;
                     hudDirty = true;
                     midlet.vibrate(100);
                     midlet.playSound(6);

                     if (hitAnimation != null) {
                        hitAnimation.setActive(true);
                        hitAnimation.resetToStart();
                        hitAnimation.start();
                        hitAnimation.x = sprite.x;
                        hitAnimation.y = sprite.y;
                        hitAnimation.dx = hitAnimation.dy = 0;
                        hitAnimation.reset();
                     }
                  }
               }
               o.setActive(false); 
               o.stop();
            }
         }
      }
      return hit;
   }

   /**
    * Selects the next cell that still has ammo in the given direction. 
    * When cycleEdges is set the search wraps around once.
    */
   private void selectNextCell(boolean positiveDirection, 
                               boolean cycleEdges) {
      // Searches from the current cell and stops at the first cell with ammo left. Without
      // cycleEdges it stops at the array end. With it, it wraps once, then can end back at the
      // current cell.
      for (int i = player.spawnIndex; ;) {
         if (positiveDirection) {
            i++;
            if (i >= fireSprites.length && !cycleEdges) {
               break;
            }
            if (i == fireSprites.length) {
               i = 0;
               cycleEdges = false;
            }
         } else {
            // In the negative direction, i reaches -1 only while wrapping is allowed and then
            // jumps to the last cell. A second pass past 0 breaks.
            if (--i >= 0 || cycleEdges) {
               if (i == -1) {
                  i = fireSprites.length - 1;
                  cycleEdges = false;
               }
            } else {
               break;
            }
         }
         if (cellAmmo[i] != 0) {
            switchCell(i);
            hudDirty = true;
            break;
         }
      }
   }

   /**
    * Stores the ammo of the current cell and loads the given one.
    */
   private void switchCell(int cellIndex) {      
      // Writes the current ammo back before switching, so each cell keeps its own count. This must
      // come before spawnIndex changes or the count lands in the wrong cell.
      cellAmmo[player.spawnIndex] = player.shotsLeft;

      player.spawnIndex = (short)cellIndex;
      player.shotsLeft = cellAmmo[cellIndex];
      player.fireDelay = cellFireDelays[cellIndex];
      // Backdates the last shot by two seconds so the new cell can fire at once, provided its fire
      // delay is no more than 2000 ms (at most 100 * 127 from the level data otherwise).
      player.lastShotTime = frameTime - 2000;
   }

   /**
    * Stops the game loop.
    */
   public void stopThread() { 
      gameThread = null;
   }

   /**
    * Loads and runs the given level on a new thread.
    */
   public void startLevel(String name, int level) { 
      this.resourcePath = name + level;
      levelNumber = level;
      gameThread = new Thread(this);
      gameThread.start();
   }
}
