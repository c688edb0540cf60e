/*
 * Runs a mobile game as a frame-driven state machine in which the `state` field selects what
 * `updateFrame`, `paintFrame` and `buildCommands` do. Every screen change goes through
 * `enterState`, which parks the game in transition state 1. There, `processState` runs up to six
 * loading steps for `nextState` before that state becomes current. Images and fish pivot arrays
 * share one static open-addressed cache keyed by resource id. Fish sprites in that cache are
 * rebuilt from stored PNG fragments. Text screens are split into pages by `layoutPages`, drawn by
 * `paintPages` and advanced by `scrollPages`, and progress is kept in the "gamedata" record by
 * `loadGame` and `saveGame`.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class WaterWorld extends GameMIDlet implements LevelSource {
   /**
    * Handed out unchanged by `getKeyPairs`; its numbers are in the key code space that `mapKey`
    * returns, not raw device key codes.
    */
   static final int[][] KEY_PAIRS = {{3, 4}, {5, 6}};
   /**
    * -1 means no splash is running and keys go to the game; 0 shows image 4 on white, 1 shows
    * image 5 on black.
    */
   private int splashState = -1;
   /**
    * Timer value after which the current splash stage ends; `tickSplash` sets it to 2000 ms after
    * start for stage 0 and 5000 ms for stage 1.
    */
   private int splashEndTimer = -1;
   private boolean splashKeyPressed;
   private boolean upPressed;
   private boolean downPressed;
   private boolean enterPressed;
   private boolean splashDraw;
   /**
    * Pending menu request: 1 or 2 makes `applyMenuMode` strip the commands and call
    * `menuScreen.show` with that number; it is reset to 0 afterwards.
    */
   private int menuMode = 0;
   private Command menuCommand;
   private Command backCommand;
   private Command selectCommand;
   private Command confirmCommand;
   private Command cancelCommand;
   private Command continueCommand;
   private Image menuIcon;
   private boolean soundEnabled = true;
   private int[] scores;
   /**
    * Current screen number used by `updateFrame`, `paintFrame`, `buildCommands` and
    * `playStateMusic`; 1 is the loading transition that leads to `nextState`.
    */
   private int state = 0;
   private int nextState;
   /**
    * Step counter of the transition state; `processState` sees 0..5, and setting it to 6 finishes
    * the transition on the next frame.
    */
   private int transTick;
   /**
    * Milliseconds gathered since the last board update; the board only updates once this exceeds
    * 40, and it gets at most 125 at a time.
    */
   private int boardDelta;
   private Board levelCanvas;
   /**
    * Level menu index chosen on the map, where 0 is the non-level entry and 1..9 are levels; it
    * also picks the music track for play states.
    */
   private int accessedLevel;
   /**
    * Highest unlocked level, starting at 1; a win on that level raises it by one, and above 9 all
    * levels are passed.
    */
   private int maxPlayableLevel = 1;
   /**
    * Triangle wave of `timer`: it rises 0..1023 and falls back over each 2048 ms, and drives the
    * arrow bounce and marker frames.
    */
   private int anim;
   static Font uiFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   private int cursor;
   private String[] items;
   /**
    * Loading percentage 0..100 drawn by `paintLoading`; the transition sets it to 20 per step.
    */
   public static int progress;
   static WaterWorld inst;
   static int themeIndex;
   private int prevState;
   /**
    * Last board result: [0][0] dive score, [0][1] compared with 1, [0][2] fish bits to merge, and
    * [1] photo data or null, whose index 8 is its score and index 10 its drawn height.
    */
   int[][] result;
   private String[][] pageLines;
   /**
    * Set by paintPages.
    */
   private int lineCount;
   private int iconX;
   private int iconY;
   private int margin;
   private int boxWidth;
   private int boxHeight;
   private int textWidth;
   private int textHeight;
   private int centerX;
   private int centerY;
   /**
    * Tag code per page: 0 none, 1..99 fish id plus 1, 100 page break, 101 best photo, 102 image
    * 43, 103..106 marker types 0..3.
    */
   private int[] pageTypes;
   /**
    * Bit per level 1..9, picked in state 10 step 3 from passed levels whose rare fish is still
    * missing.
    */
   private int highlightedLevels;
   /**
    * Flag bits: 1 once any result is merged, 2 once state 17 has been shown, 4 once a highlighted
    * level is won, 8 once text 105 for the full collection has been shown.
    */
   private int cleared;
   private int timer;
   /**
    * Passed to `Board.init`: 0 frontier level, 1 highlighted level, 3 rare fish already collected,
    * 2 any other replay.
    */
   private int levelStatus;
   /**
    * One bit per collected fish id; bit 17 + level is that level's rare fish.
    */
   private int collectedFish;
   /**
    * Last seen `Storage.tickCount`; each change triggers one random background sprite.
    */
   int lastTick;
   static int loadedImages;
   private BackgroundSprite[][] backgroundSprites;
   /**
    * Leaderboard ranks from `highScores.submit`; a rank below 6 adds a congratulation text in
    * state 12.
    */
   private int diveRank;
   private int photoRank;
   private Image loadingBar;
   /**
    * Lowest index the up key can reach in `pollMenu`, and the point below which `paintSelector`
    * hides the up arrow; every assignment shown sets it to 0.
    */
   static int firstVisible;

   public WaterWorld() {
      inst = this;
      this.menuIcon = Resources.loadImage(3);
   }

   // Open-addressed slot lookup in the shared cache, keyed by resource id.
   private static int slotFor(int key) {
      int hash = key;
      int idx;

      do {
         // Each probe rehashes the previous hash, and bits 20..29 give a slot 0..1023. Probing
         // stops at an empty slot or the slot already holding this exact key.
         hash = hash * -1644122275 - 1644122275;
         idx = hash >> 20 & 1023;
      } while (imageCache[idx] != null && imageKeys[idx] != key);

      // The key is written even into an empty slot, so a lookup claims the slot and a later store
      // under the same key lands there.
      imageKeys[idx] = key;
      return idx;
   }

   public static Object getCachedImage(int key) {
      // Only the low 16 bits choose how the resource is loaded. The cache slot uses the full key,
      // so derived fish keys such as key + 1111 get slots of their own.
      int id = key & 65535;

      // The cache is created on first use and again after any code sets `imageCache` to null,
      // which is how screens drop all their images at once.
      if (imageCache == null) {
         imageCache = new Object[1024];
         imageKeys = new int[1024];
      }

      Object[] cache = imageCache;
      int slot = slotFor(key);
      if (cache[slot] == null) {
         // Fish sprites are stored as stripped PNG parts and rebuilt here, one image per frame and palette.
         if (id >= 68 && id <= 102) {
            int paletteCount;
            // Ids 68..85 have two palettes and 86..102 one, matching `drawFish`, which gives fish
            // 0..17 two palettes and fish 18..26 one.
            if (id < 86) {
               paletteCount = 2;
            } else {
               paletteCount = 1;
            }

            for (int palette = 0; palette < paletteCount; palette++) {
               // Palette data lives in the resource after the frame data (key + 1); the same PLTE
               // and optional tRNS bytes are spliced into all five frames of this palette.
               byte[] paletteChunks = buildPaletteChunks(key + 1, palette);

               try {
                  DataInputStream in = Resources.openStream(key);

                  for (int frame = 0; frame < 5; frame++) {
                     // Frame f of palette p is cached under key + 1111 * f + 69096 * p, and its
                     // pivot 3141591 higher. For example, frame 1 of palette 1 for key 80 lands at
                     // 80 + 1111 + 69096 = 70287.
                     int idx = key + 1111 * frame + 69096 * palette;
                     int pivotIdx = idx + 3141591;
                     // Per-frame record: two shorts for the draw offset, a byte for the header
                     // data length, width and height shorts, the header CRC, then a short data
                     // length followed by that many data bytes and their CRC.
                     int[] pivot = new int[]{in.readShort(), in.readShort()};
                     int ihdrLen = in.readByte();
                     short imgWidth = in.readShort();
                     short imgHeight = in.readShort();
                     int crc = in.readInt();
                     // Header chunk buffer: 4 type bytes, then ihdrLen data bytes with width and
                     // height as big-endian 32-bit values whose high bytes stay zero, then the
                     // stored CRC.
                     byte[] ihdr = new byte[ihdrLen + 8];
                     ihdr[0] = 73;
                     ihdr[1] = 72;
                     ihdr[2] = 68;
                     ihdr[3] = 82;
                     ihdr[6] = (byte)(imgWidth >> 8 & 255);
                     ihdr[7] = (byte)(imgWidth & 255);
                     ihdr[10] = (byte)(imgHeight >> 8 & 255);
                     ihdr[11] = (byte)(imgHeight & 255);
                     // Bit depth 8 and colour type 3 (indexed) per the PNG format; the remaining
                     // header data bytes stay zero.
                     ihdr[12] = 8;
                     ihdr[13] = 3;
                     ihdr[ihdrLen + 4] = (byte)(crc >> 24 & 255);
                     ihdr[ihdrLen + 5] = (byte)(crc >> 16 & 255);
                     ihdr[ihdrLen + 6] = (byte)(crc >> 8 & 255);
                     ihdr[ihdrLen + 7] = (byte)(crc & 255);
                     int idatLen = in.readShort();
                     // 44 fixed bytes are the 8-byte signature, two length fields, the type and
                     // CRC of the data chunk, the header type and CRC, and the 12-byte end chunk.
                     // For example, ihdrLen 13, 60 palette bytes and idatLen 500 give 617 bytes.
                     byte[] png = new byte[ihdrLen + paletteChunks.length + idatLen + 44];
                     png[0] = -119;
                     png[1] = 80;
                     png[2] = 78;
                     png[3] = 71;
                     png[4] = 13;
                     png[5] = 10;
                     png[6] = 26;
                     png[7] = 10;
                     png[8] = (byte)(ihdrLen >> 24 & 255);
                     png[9] = (byte)(ihdrLen >> 16 & 255);
                     png[10] = (byte)(ihdrLen >> 8 & 255);
                     png[11] = (byte)(ihdrLen & 255);
                     // From here ihdrLen counts the whole header chunk buffer, type and CRC
                     // included.
                     ihdrLen += 8;
                     System.arraycopy(ihdr, 0, png, 12, ihdrLen);
                     int pos = 12 + ihdrLen;
                     System.arraycopy(paletteChunks, 0, png, pos, paletteChunks.length);
                     pos += paletteChunks.length;
                     png[pos++] = (byte)(idatLen >> 24 & 255);
                     png[pos++] = (byte)(idatLen >> 16 & 255);
                     png[pos++] = (byte)(idatLen >> 8 & 255);
                     png[pos++] = (byte)(idatLen & 255);
                     // the stored data is followed by its CRC
                     idatLen += 4;
                     png[pos++] = 73;
                     png[pos++] = 68;
                     png[pos++] = 65;
                     png[pos++] = 84;
                     // Copies the compressed data and its trailing CRC in one read, because
                     // `idatLen` now includes the 4 CRC bytes.
                     in.read(png, pos, idatLen);
                     pos += idatLen;
                     // The end chunk's four length bytes are zero, so skipping them leaves the
                     // array's zero fill in place.
                     pos += 4;
                     png[pos++] = 73;
                     png[pos++] = 69;
                     png[pos++] = 78;
                     png[pos++] = 68;
                     png[pos++] = -82;
                     png[pos++] = 66;
                     png[pos++] = 96;
                     png[pos] = -126;
                     // The assembled bytes form a complete PNG that `Image.createImage` decodes;
                     // the final byte written is the last index of the array.
                     Image newImage = Image.createImage(png, 0, png.length);
                     // For frame 0 of palette 0, idx equals key, so this fills the slot the caller
                     // asked for and `cache[slot]` below returns it.
                     cache[slotFor(idx)] = newImage;
                     cache[slotFor(pivotIdx)] = pivot;
                     loadedImages++;
                  }

                  // Any read or decode failure jumps past the rest of this palette, leaving its
                  // later frames uncached; if frame 0 failed, the returned value is null.
                  in.close();
               } catch (Exception e) {
               }
            }

            Resources.closeArchive();
            return cache[slot];
         }

         // Any other id is a whole image stored as is.
         byte[] b = Resources.readBytes(key);
         cache[slot] = Image.createImage(b, 0, b.length);
         Resources.closeArchive();
      }

      return cache[slot];
   }

   public static void drawWaves(int width, int height, int offsetX, int offsetY, int speed, int amount, Graphics g) {
      // A fixed seed makes each call produce the same particle sequence, so particle i keeps its
      // speed and base position from frame to frame and only `speed` moves it.
      int seed = -1644122275;
      g.setColor(11579646);
      // Positions live in a 0..1023 space, scaled to the screen by width or height >> 10;
      // offsetX and offsetY shift that space.
      int lx = 1023 * offsetX / width;
      int ly = 1023 * offsetY / height;

      for (int i = 0; i < amount; i++) {
         // Per-particle speed factor 8..15, so some particles drift almost twice as fast as
         // others.
         int scale = ((seed = (seed + 1) * -1644122275) >> 24 & 7) + 8;
         // Position along the particle's path: time scaled by its speed factor plus a per-particle
         // phase.
         int progress = (speed * scale >> 8) + (seed >> 8);
         // Vertical position falls as progress grows, so particles rise and wrap every 1024 units.
         // For example, progress 100 with ly 0 gives (-100 & 1023) = 924, about 90% down the
         // screen.
         int ym = (-progress - ly & 1023) * height >> 10;
         // The horizontal base changes each time progress passes a multiple of 1024, so a particle
         // that wraps to the bottom comes back in a new column.
         int x = width * ((seed * (progress >> 10) >> 16) - lx & 1023) >> 10;
         // t is the position 0..1023 within the current 128-unit segment, and t0 and t1 number
         // that segment and the next.
         int t = progress << 3 & 1023;
         int t0 = progress >> 7;
         int t1 = t0 + 1;
         int t0i = t0 + (-1644122275 + scale);
         int t1i = t1 + (-1644122275 + scale);
         // s and e are pseudo-random values 0..1023 at the segment ends; blending them by t gives
         // a smooth sideways sway.
         int s = t0i * -1644122275 & 1023;
         int e = t1i * -1644122275 & 1023;
         // The sway interpolation 0..1023 maps to 0..width/16 and is centred by the width/32 term.
         // On a 176-pixel screen, x moves within about ±5 pixels.
         x += (width >> 5) - ((((e - s) * t >> 10) + s) * width >> 14);
         // One particle in four (type 0) is drawn as a small plus, and the rest as single pixels.
         int type = progress + seed >> 4 & 3;
         switch (type) {
            case 0:
               g.drawLine(x - 1, ym, x + 1, ym);
               g.drawLine(x, ym - 1, x, ym + 1);
               break;
            default:
               g.drawLine(x, ym, x, ym);
         }
      }
   }

   // Builds the PLTE chunk (from 565 colours) and the optional tRNS chunk for the given palette.
   private static byte[] buildPaletteChunks(int id, int palette) {
      try {
         byte[] trnsPng = null;
         DataInputStream in = Resources.openStream(id);
         int trnsLen = 0;

         // Skips the earlier palettes: each holds a flag byte, a count, two bytes per colour and a
         // 4-byte CRC, plus a length-prefixed transparency block with its CRC when the flag is 1.
         for (int i = 0; i < palette; i++) {
            byte hasTransparency = in.readByte();
            in.skip((in.read() << 1) + 4);
            if (hasTransparency == 1) {
               in.skip(in.readByte() + 4);
            }
         }

         byte hasTransparency2 = in.readByte();
         // The count byte is the number of colours; each takes 3 bytes in the chunk.
         int len = in.read() * 3;
         byte[] pltePng = new byte[len + 12];
         // Only bytes 2 and 3 of the big-endian length are set, so the chunk holds up to 65535
         // data bytes; bytes 0 and 1 stay zero.
         pltePng[2] = (byte)(len >> 8 & 255);
         pltePng[3] = (byte)(len & 255);
         pltePng[4] = 80;
         pltePng[5] = 76;
         pltePng[6] = 84;
         pltePng[7] = 69;
         int pos = 8;

         for (int c = 0; c < len; c += 3) {
            short colorData = in.readShort();
            // Widens RGB565 by shifting each field to the top of a byte. For example, 0xF800 gives
            // r 248, g 0, b 0, and 0x07E0 gives pure green 252.
            byte r = (byte)((colorData >> 11 & 31) << 3);
            byte g = (byte)((colorData >> 5 & 63) << 2);
            byte b = (byte)((colorData & 31) << 3);
            pltePng[pos++] = r;
            pltePng[pos++] = g;
            pltePng[pos++] = b;
         }

         int crc = in.readInt();
         pltePng[pos++] = (byte)(crc >> 24 & 255);
         pltePng[pos++] = (byte)(crc >> 16 & 255);
         pltePng[pos++] = (byte)(crc >> 8 & 255);
         pltePng[pos] = (byte)(crc & 255);
         // The transparency chunk length fits in its last byte (0..255); its alpha values and CRC
         // are copied straight from the stream.
         if (hasTransparency2 == 1) {
            trnsLen = in.read();
            trnsPng = new byte[trnsLen + 12];
            trnsPng[3] = (byte)trnsLen;
            trnsPng[4] = 116;
            trnsPng[5] = 82;
            trnsPng[6] = 78;
            trnsPng[7] = 83;
            in.read(trnsPng, 8, trnsLen + 4);
         }

         in.close();
         // From here len and trnsLen are full chunk sizes, data plus 12.
         len += 12;
         byte[] png;
         if (hasTransparency2 == 1) {
            trnsLen += 12;
            png = new byte[len + trnsLen];
            System.arraycopy(trnsPng, 0, png, len, trnsLen);
         } else {
            png = new byte[len];
         }

         System.arraycopy(pltePng, 0, png, 0, len);
         return png;
      } catch (Exception e) {
         return null;
      }
   }

   static Object[] imageCache;
   static int[] imageKeys;

   /**
    * Draws `text` centred at (x, y) in a clip of the given width. Text narrower than the clip
    * stays still, and wider text swings back and forth. The clip is left set for the caller to
    * reset.
    */
   private void drawMarquee(String text, int x, int y, int width, Graphics g) {
      g.setFont(uiFont);
      int offset = uiFont.stringWidth("w");
      int h = uiFont.getHeight();
      int tw = uiFont.stringWidth(text);
      int txtX = x - (width >> 1);
      y -= h >> 1;
      g.setClip(txtX, y, width, h);
      txtX = x - (tw >> 1);
      // tw now holds how far the text overflows the box; a negative value means it fits.
      tw -= width;
      if (tw < 0) {
         g.drawString(text, txtX, y, Graphics.TOP | Graphics.LEFT);
      } else {
         // Four extra 'w' widths are added so the swing pauses slightly past each end.
         tw += offset << 2;
         // Ping-pong: the phase runs 0..2*tw and is mirrored above tw, then centred. For example,
         // an overflow of 60 with 'w' 6 gives tw 84 and an offset that sweeps -42..42 around the
         // centred position.
         offset = (timer * offset >>> 8) / 3 % (tw << 1);
         if (offset > tw) {
            offset = tw * 2 - offset;
         }

         offset -= tw >> 1;
         x = txtX + offset;
         g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
      }
   }

   protected final void initBackground() {
      // Picks one sprite kind 0..17 from the clock; the unsigned shift keeps the value
      // non-negative for the modulo. All ten background sprites share this kind.
      int kind = (-1644122275 * (int)System.currentTimeMillis() >>> 7) % 18;
      this.backgroundSprites = new BackgroundSprite[2][5];

      for (int row = 1; row >= 0; row--) {
         for (int col = 4; col >= 0; col--) {
            // Each sprite gets the array of its own row, so sprites in a row know their
            // neighbours.
            this.backgroundSprites[row][col] = new BackgroundSprite(kind, this.backgroundSprites[row], 0, screenWidth * 3, screenHeight);
            this.backgroundSprites[row][col].setup(0, 0, 2, screenWidth >> 1, screenHeight >> 1);
         }
      }

      // Preloads the bottom strip that `paintBackground` tiles.
      getCachedImage(10);
   }

   protected final void loadGame() {
      try {
         // Record layout: maxPlayableLevel, collectedFish, cleared, score count, then the scores. A
         // read failure keeps the fields read so far and the current values for the rest.
         DataInputStream instream = Storage.openInput("gamedata");
         this.maxPlayableLevel = instream.readInt();
         this.collectedFish = instream.readInt();
         this.cleared = instream.readInt();
         int len = instream.readInt();
         // The old score array is replaced only once the count has been read.
         this.scores = new int[len];

         for (int j = 0; j < len; j++) {
            this.scores[j] = instream.readInt();
         }

         Storage.close();
      } catch (Exception e) {
      }

      // Fresh progress is maxPlayableLevel 1 and collectedFish 0; anything beyond that swaps the
      // settings of menu items 6 and 7.
      if (this.maxPlayableLevel + this.collectedFish > 1) {
         Storage.setMenuItem(6, 0);
         Storage.setMenuItem(7, 1);
      } else {
         Storage.setMenuItem(6, 1);
         Storage.setMenuItem(7, 0);
      }
   }

   protected final void saveGame() {
      DataOutputStream of;
      try {
         of = Storage.openOutput("gamedata");
         of.writeInt(this.maxPlayableLevel);
         of.writeInt(this.collectedFish);
         of.writeInt(this.cleared);
         // With no scores the record ends after `cleared`, so `loadGame` finds no count to read
         // and keeps its current scores.
         if (this.scores != null) {
            of.writeInt(this.scores.length);

            for (int i = 0; i < this.scores.length; i++) {
               of.writeInt(this.scores[i]);
            }
         }

         Storage.close();
      } catch (Exception e) {
      }
   }

   protected final void autoSave() {
      this.saveGame();
   }

   protected final void suspendGame() {
      // Requests menu 2 through `applyMenuMode`, stops the music and drops held keys so they do
      // not act after resuming.
      this.menuMode = 2;
      sound.stop();
      this.clearInput();
   }

   public final void resumeGame() {
      this.menuMode = 0;
      // Menu item 7 is the reset choice. It wipes progress, saves the empty record, flips menu
      // items 6 and 7 back to the fresh-game setup and reopens menu 1.
      switch (Storage.getSelectedItem()) {
         case 7:
            this.buildCommands();
            this.maxPlayableLevel = 1;
            this.collectedFish = 0;
            this.cleared = 0;
            this.scores = null;
            this.highlightedLevels = 0;
            Storage.setMenuItem(6, 1);
            Storage.setMenuItem(7, 0);
            Storage.setOption(7, 0);
            this.state = 0;
            this.saveGame();
            this.menuMode = 1;
            return;
         default:
            // Option 7 is set to 1 only by confirming in state 18. Otherwise resuming restarts
            // from the map intro, state 10.
            if (Storage.getOption(7) == 1) {
               this.playStateMusic();
               this.buildCommands();
            } else {
               this.enterState(10);
            }

            Storage.setMenuItem(6, 0);
            Storage.setMenuItem(7, 1);
      }
   }

   protected final void preloadImages() {
      getCachedImage(4);
      getCachedImage(5);
   }

   protected final void releaseImages() {
      // Clears the two splash slots, then drops the whole cache; the next `getCachedImage` call
      // builds a fresh table.
      imageCache[slotFor(6)] = null;
      imageCache[slotFor(4)] = null;
      imageCache = null;
   }

   protected final void paintSplash(Graphics g) {
      // Draws only when `tickSplash` has asked for it, once per request.
      if (this.splashDraw) {
         if (this.splashState == 0) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(16777215);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage((Image)getCachedImage(4), screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
         } else if (this.splashState == 1) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage((Image)getCachedImage(5), screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
         }

         this.splashDraw = false;
      }
   }

   protected final boolean tickSplash(int timer) {
      boolean active = true;
      // The first call starts stage 0 for 2000 ms. For example, timer 1000 runs stage 0 until
      // timer passes 3000, unless a key is pressed.
      if (this.splashState == -1) {
         this.splashEndTimer = timer + 2000;
         this.splashState = 0;
         this.splashDraw = true;
      }

      if (this.splashState == 0) {
         // Timeout or a key moves to stage 1 for 5000 ms.
         if (this.splashEndTimer < timer || this.splashKeyPressed) {
            this.splashEndTimer = timer + 5000;
            this.splashState = 1;
            this.splashKeyPressed = false;
            // Option 3 equal to 0 means sound on, as in `updateSound`.
            if (Storage.getOption(3) == 0) {
               sound.play(60, -1);
            }
         }

         this.splashDraw = true;
      }

      if (this.splashState == 1) {
         // Ending stage 1 returns false and resets splashState to -1, so keys reach the game
         // again.
         if (this.splashEndTimer < timer || this.splashKeyPressed) {
            this.splashState = -1;
            active = false;
            this.splashKeyPressed = false;
         }
      }

      return active;
   }

   public static void setProgress(int value) {
      progress = value;
      // Repaints at once so the progress change shows during long loading steps.
      inst.refresh();
   }

   public final void updateFrame(int delta, int timer) {
      this.timer = timer;
      // Maps timer to a triangle wave. For example, timer 1500 gives 1500 & 2047 = 1500, which is
      // above 1023, so anim is 2047 - 1500 = 547.
      this.anim = timer & 2047;
      if (this.anim > 1023) {
         this.anim = 2047 - this.anim;
      }

      switch (this.state) {
         case 0:
            this.enterState(10);
            break;
         case 1:
            // `processState` sees transTick before it is incremented, so steps 0..5 run on six
            // frames with progress 0, 20, ..., 100.
            if (this.transTick < 6) {
               this.buildCommands();
               this.processState();
               progress = 20 * this.transTick;
               this.transTick++;
            } else {
               // Step 6, or a step that set transTick to 6 and was then incremented, ends the
               // transition, and the commands are rebuilt for the new state.
               this.state = this.nextState;
               this.buildCommands();
            }
            break;
         case 2:
            // `pollMenu` returns -1 until select. Levels above `maxPlayableLevel` are locked,
            // matching the dimmed selector in `paintSelector`.
            this.accessedLevel = this.pollMenu();
            if (this.cursor <= this.maxPlayableLevel) {
               switch (this.accessedLevel) {
                  case -1:
                     break;
                  // Entry 0 opens the collection path (state 14) only after a first result has
                  // been merged, that is, after `cleared` bit 1 is set.
                  case 0:
                     if ((this.cleared & 1) != 0) {
                        this.enterState(14);
                     }
                     break;
                  default:
                     this.enterState(11);
               }
            }
            break;
         case 3:
            // Board time is batched: updates happen once more than 40 ms have gathered, and a long
            // stall is passed on as at most 125 ms.
            this.boardDelta += delta;
            if (this.boardDelta > 40) {
               if (this.boardDelta > 125) {
                  this.boardDelta = 125;
               }

               if (!this.levelCanvas.finished) {
                  this.levelCanvas.update(this.boardDelta);
                  // The first time result[0][1] reads 1 during play, state 17 shows text 101 once
                  // and then returns to play; `cleared` bit 2 keeps it from repeating.
                  if ((this.cleared & 2) == 0) {
                     this.result = this.levelCanvas.getResult();
                     if (this.result[0][1] == 1) {
                        this.cleared |= 2;
                        this.enterState(17);
                     }
                  }
               } else {
                  // On finish, a result with [0][1] equal to 1 on the frontier level unlocks the
                  // next one. A photo replaces the kept best only when its index 8 beats the
                  // stored one.
                  this.result = this.levelCanvas.getResult();
                  if (this.result[0][1] == 1) {
                     if (this.accessedLevel == this.maxPlayableLevel) {
                        this.maxPlayableLevel++;
                     }
                  }

                  if (this.result[1] != null) {
                     if (this.scores == null || this.result[1][8] > this.scores[8]) {
                        this.scores = this.result[1];
                     }
                  }

                  // Results are shown as pages in state 12, which then leads to merging in state
                  // 13.
                  this.enterState(12);
               }

               this.boardDelta = 0;
            }
            break;
         case 5:
            if (this.enterPressed) {
               this.enterState(7);
            }
            break;
         case 6:
            if (this.enterPressed) {
               this.enterState(7);
            }
            break;
         case 7:
            switch (this.pollMenu()) {
               case 0:
                  this.enterState(10);
                  break;
               case 1:
                  this.enterState(9);
                  break;
               case 2:
                  this.enterState(6);
                  break;
               case 3:
                  this.enterState(14);
            }

            return;
         case 9:
            if (this.scrollPages()) {
               this.enterState(10);
            }
            break;
         case 10:
            if (this.scrollPages()) {
               this.enterState(2);
            }
            break;
         case 11:
            if (this.scrollPages()) {
               this.enterState(3);
            }
            break;
         case 12:
            // Drops the board and all cached images before the merge step; `setProgress` repaints
            // at 5%.
            if (this.scrollPages()) {
               setProgress(5);
               imageCache = null;
               this.levelCanvas = null;
               this.enterState(13);
            }
            break;
         case 13:
            if (this.scrollPages()) {
               this.enterState(7);
            }
            break;
         case 14:
            if (this.scrollPages()) {
               this.enterState(15);
            }
            break;
         case 15:
            // themeIndex follows the cursor while browsing, so `paintThemeSelect` previews each
            // theme live; any selection opens the collection for it.
            themeIndex = this.cursor;
            if (this.pollMenu() != -1) {
               this.enterState(16);
            }
            break;
         case 16:
            // In the collection only the cursor moves; the back command leaves.
            this.pollMenu();
            if (this.enterPressed) {
               return;
            }
            break;
         case 17:
            if (this.scrollPages()) {
               this.enterState(3);
            }
            break;
         case 18:
            // This page screen ignores the end of the text; only the confirm and cancel commands
            // leave it.
            this.scrollPages();
      }
   }

   protected final void updateSound() {
      boolean wasEnabled = this.soundEnabled;
      // Turning sound back on restarts the track 60 loop, and staying on does not.
      this.soundEnabled = Storage.getOption(3) == 0;
      sound.setEnabled(this.soundEnabled);
      if (!wasEnabled && this.soundEnabled) {
         sound.play(60, -1);
      }
   }

   public final void applyMenuMode() {
      // Both modes take away every command before the menu screen shows, and held keys are
      // cleared.
      switch (this.menuMode) {
         case 1:
            commandBar.remove(this.backCommand);
            commandBar.remove(this.selectCommand);
            commandBar.remove(this.cancelCommand);
            commandBar.remove(this.continueCommand);
            commandBar.remove(this.confirmCommand);
            commandBar.remove(this.menuCommand);
            this.clearInput();
            menuScreen.show(1);
            break;
         case 2:
            commandBar.remove(this.backCommand);
            commandBar.remove(this.selectCommand);
            commandBar.remove(this.cancelCommand);
            commandBar.remove(this.continueCommand);
            commandBar.remove(this.confirmCommand);
            commandBar.remove(this.menuCommand);
            this.clearInput();
            menuScreen.show(2);
            break;
         default:
            break;
      }

      this.menuMode = 0;
   }

   private int collectionLevel() {
      int count = 0;

      // Counts every set bit of collectedFish; 27 bits give (27 - 3) / 2 = 12, the value tested
      // elsewhere.
      for (int bit = 0; bit < 32; bit++) {
         if ((this.collectedFish & 1 << bit) != 0) {
            count++;
         }
      }

      // Fewer than three collected fish count as 0. For example, 7 bits give (7 - 3) / 2 = 2.
      if (count > 2) {
         return (count - 3) / 2;
      }

      return 0;
   }

   public final void paintFrame(Graphics g) {
      switch (this.state) {
         case 1:
            // The loading screen draws only for progress 1..100, so step 0 at progress 0 paints
            // nothing.
            if (progress > 0 && progress <= 100) {
               this.paintLoading(g);
            }
            break;
         case 2:
            this.paintLevelMap(g);
            break;
         case 3:
            this.levelCanvas.paint(g);
            break;
         case 5:
            break;
         case 6:
            // Needs the board that `processState` builds for state 6; the extra image sits below
            // the photo, offset by half of scores[10].
            if (this.scores != null) {
               this.levelCanvas.paintPhoto(this.scores, screenWidth >> 1, screenHeight >> 1, g);
               g.drawImage((Image)getCachedImage(-1), screenWidth >> 1, screenHeight - this.scores[10] >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }
            break;
         case 7:
            break;
         case 9:
            this.paintPages(g);
            break;
         case 10:
            this.paintLevelMap(g);
            this.paintPages(g);
            break;
         case 11:
         case 12:
         case 17:
            this.levelCanvas.paint(g);
            this.paintPages(g);
            break;
         case 13:
            break;
         case 14:
            this.paintTiledBackdrop(g);
            this.paintPages(g);
            break;
         case 15:
            this.paintTiledBackdrop(g);
            this.paintThemeSelect(g);
            break;
         case 16:
            this.paintTiledBackdrop(g);
            this.paintCollection(g);
            break;
         case 18:
            this.paintPages(g);
            break;
         default:
            break;
      }
   }

   public final void onKeyPressed(int key, int action) {
      // While a splash runs, any key only marks the splash to be skipped.
      if (this.splashState == -1) {
         key = mapKey(key, action);
         switch (this.state) {
            case 3:
               this.levelCanvas.keyPressed(key);
               break;
            default:
               if (key == 0) {
                  this.upPressed = true;
               }

               if (key == 1) {
                  this.downPressed = true;
               }

               if (key == 5) {
                  this.enterPressed = true;
               }
         }
      } else {
         this.splashKeyPressed = true;
      }
   }

   public final void onKeyReleased(int key, int action) {
      key = mapKey(key, action);
      // Key releases go to the board whenever one exists, also outside play.
      if (this.levelCanvas != null) {
         this.levelCanvas.keyReleased(key);
      }
   }

   public final int[][] getKeyPairs() {
      return KEY_PAIRS;
   }

   public final String formatNumber(int nr) {
      return nr + "";
   }

   private void clearInput() {
      this.upPressed = false;
      this.downPressed = false;
      this.enterPressed = false;
      if (this.levelCanvas != null) {
         this.levelCanvas.clearInput();
      }
   }

   private static int mapKey(int key, int action) {
      // Digit keys are tested before game actions, so 2, 8, 4, 6, 5 and 0 win over the device
      // mapping. Codes: 0 up, 1 down, 2 left, 3 right, 5 select, 6 for key 0, -1 for anything
      // else.
      int ret = -1;
      if (key == Canvas.KEY_NUM2) {
         ret = 0;
      } else if (key == Canvas.KEY_NUM8) {
         ret = 1;
      } else if (key == Canvas.KEY_NUM4) {
         ret = 2;
      } else if (key == Canvas.KEY_NUM6) {
         ret = 3;
      } else if (key == Canvas.KEY_NUM5) {
         ret = 5;
      } else if (key == Canvas.KEY_NUM0) {
         ret = 6;
      } else if (action == Canvas.UP) {
         ret = 0;
      } else if (action == Canvas.DOWN) {
         ret = 1;
      } else if (action == Canvas.LEFT) {
         ret = 2;
      } else if (action == Canvas.RIGHT) {
         ret = 3;
      } else if (action == Canvas.FIRE) {
         ret = 5;
      }

      return ret;
   }

   protected final void updateBackground(int delta) {
      // Advances the timer that `paintBackground` halves into the wave speed.
      this.timer += delta;

      for (int row = 1; row >= 0; row--) {
         for (int col = 4; col >= 0; col--) {
            this.backgroundSprites[row][col].update(delta, 0, 0, null, screenWidth >> 1, screenHeight >> 1);
         }
      }

      // On each new storage tick, one sprite is kicked: row seed % 2 and column 0..4 from a second
      // hash step. The unsigned shifts keep both indices non-negative.
      if (this.lastTick != Storage.tickCount) {
         int seed = (int)System.currentTimeMillis() * -1644122275 - 1644122275 >>> 10;
         this.backgroundSprites[seed % 2][(seed * -1644122275 - 1644122275 >>> 10) % 5].trigger();
      }

      this.lastTick = Storage.tickCount;
      // The moving background needs the whole screen redrawn each frame.
      Storage.fullRepaint = true;
   }

   protected final void paintBackground(Graphics g) {
      // Nothing is drawn until `initBackground` has created the sprites.
      if (this.backgroundSprites != null) {
         g.setColor(21947);
         g.fillRect(0, 0, screenWidth, screenHeight);
         Image image = (Image)getCachedImage(10);
         int width = image.getWidth();

         for (int x = 0; x < screenWidth; x += width) {
            // The strip is tiled along the bottom edge.
            g.drawImage(image, x, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
         }

         g.setClip(0, 0, screenWidth, screenHeight);
         // The particle count scales with screen area. For example, 176x208 gives 100 * 36608 >>
         // 16 = 55 particles.
         drawWaves(screenWidth, screenHeight, 0, 0, this.timer >> 1, 100 * screenWidth * screenHeight >> 16, g);

         for (int row = 1; row >= 0; row--) {
            for (int col = 4; col >= 0; col--) {
               this.backgroundSprites[row][col].paint(g, 0, 0, false);
               this.backgroundSprites[row][col].paint(g, 0, 0, true);
            }
         }
      }
   }

   private void enterState(int next) {
      // A call made while already in transition keeps the real previous screen in prevState
      // instead of overwriting it with 1.
      if (this.state != 1) {
         this.prevState = this.state;
         this.state = 1;
      }

      this.nextState = next;
      this.transTick = 0;
      // Resetting transTick restarts the steps. When called from inside `processState`,
      // `updateFrame` then bumps it to 1, so the new target starts at step 1.
      progress = 0;
      this.leaveState();
   }

   private void leaveState() {
      // Leaving results (12) saves progress; leaving 12 or 6 drops the board and cache. The cases
      // below are empty.
      switch (this.prevState) {
         case 6:
         case 12:
            if (this.prevState == 12) {
               this.saveGame();
            }

            imageCache = null;
            this.levelCanvas = null;
         case 7:
         case 8:
         case 9:
         case 10:
         case 11:
         case 13:
      }
   }

   private void buildCommands() {
      // The commands are created once, on the first call; their labels come from the resource
      // texts.
      if (this.menuCommand == null) {
         this.menuCommand = new Command("", Command.BACK, 1);
         this.backCommand = new Command(Resources.getText(10), Command.BACK, 1);
         this.selectCommand = new Command(Resources.getText(7), Command.OK, 1);
         this.confirmCommand = new Command(Resources.getText(12), Command.OK, 1);
         this.cancelCommand = new Command(Resources.getText(13), Command.BACK, 1);
         this.continueCommand = new Command(Resources.getText(8), Command.OK, 1);
      }

      commandBar.remove(this.backCommand);
      commandBar.remove(this.selectCommand);
      commandBar.remove(this.cancelCommand);
      commandBar.remove(this.continueCommand);
      commandBar.remove(this.confirmCommand);
      commandBar.remove(this.menuCommand);
      // All commands are removed first, so each state shows only its own set; during transitions
      // the bar stays empty.
      switch (this.state) {
         case 1:
            return;
         case 5:
         case 6:
            commandBar.add(this.continueCommand, null);
            return;
         case 15:
            commandBar.add(this.selectCommand, null);
            commandBar.add(this.backCommand, null);
            return;
         case 16:
            commandBar.add(this.backCommand, null);
            return;
         case 18:
            commandBar.add(this.confirmCommand, null);
            commandBar.add(this.cancelCommand, null);
            return;
         default:
            commandBar.add(this.menuCommand, this.menuIcon);
      }
   }

   public final void onCommand(Command command) {
      // The menu command asks for menu 2 and restarts track 60.
      if (command == this.menuCommand) {
         this.menuMode = 2;
         sound.play(60, -1);
         return;
      }

      // Select and continue act like the select key by setting enterPressed; the other commands
      // act only in the states listed.
      if (command != this.selectCommand && command != this.continueCommand) {
         if (command == this.backCommand) {
            switch (this.state) {
               case 15:
                  this.enterState(10);
                  return;
               case 16:
                  this.enterState(15);
                  return;
               default:
                  return;
            }
         }

         // Confirming in state 18 sets option 7 to 1, so a later resume keeps the current screen,
         // then opens menu 1 and goes on to state 13.
         if (command == this.confirmCommand) {
            if (this.state == 18) {
               this.menuMode = 1;
               Storage.setOption(7, 1);
               this.enterState(13);
               return;
            }
         } else if (command == this.cancelCommand && this.state == 18) {
            this.enterState(13);
         }

         return;
      }

      this.enterPressed = true;
   }

   // Plays the music track for the current (or upcoming) state.
   private void playStateMusic() {
      sound.stop();
      int track = 60;
      int current = this.state;
      // During a transition the music for the target state is chosen.
      if (current == 1) {
         current = this.nextState;
      }

      switch (current) {
         case 2:
         case 10:
            track = 63;
            break;
         case 3:
         case 11:
         case 12:
         case 17:
            // Tracks by level band: levels below 4 play 62, 4..6 play 65, and 7 upwards play 61.
            // For example, accessedLevel 5 plays 65.
            if (this.accessedLevel < 4) {
               track = 62;
               break;
            }

            if (this.accessedLevel < 7) {
               track = 65;
               break;
            }

            track = 61;
            break;
         case 5:
         case 6:
         case 7:
         case 9:
         case 14:
         case 15:
         case 16:
            track = 64;
            break;
         default:
            break;
      }

      sound.play(track, -1);
   }

   private void processState() {
      stateSwitch:
      switch (this.nextState) {
         // One-step states set transTick to 6 so the transition ends on the next frame.
         case 2:
            this.buildLevelMenu();
            this.transTick = 6;
            break;
         case 3:
            this.transTick = 6;
            break;
         case 5:
            this.transTick = 6;
            break;
         case 6:
            // Rebuilds a board to redraw the best photo: it is created at step 2, and steps 2..5
            // each call `load`. Steps 0 and 1 leave the switch without loading.
            if (this.scores != null) {
               switch (this.transTick) {
                  case 2:
                     this.levelCanvas = new Board();
                     this.levelCanvas.init(this.scores[9], 3);
                     break;
                  case 3:
                  case 4:
                  case 5:
                     break;
                  default:
                     break stateSwitch;
               }

               this.levelCanvas.load(this.transTick);
            }
            break;
         case 7:
            // A target of 7 is sent straight on to 10 on its first step.
            this.enterState(10);
            break;
         case 9:
            switch (this.transTick) {
               case 2:
                  int textId;
                  if (this.prevState == 7) {
                     textId = -1;
                  } else {
                     textId = -1;
                  }

                  // At collection level 12, text 105 replaces the default text id.
                  if (this.collectionLevel() == 12) {
                     textId = 105;
                  }

                  this.layoutPages(Resources.format(textId, new String[]{Resources.getText(-1 + this.collectionLevel() - 1)}));
                  break;
               default:
                  break;
            }
            break;
         case 10:
            switch (this.transTick) {
               case 2:
                  // Step 2 drops old images, starts map music and builds the level list.
                  imageCache = null;
                  this.playStateMusic();
                  this.buildLevelMenu();
                  break;
               case 3:
                  this.highlightedLevels = 0;
                  if (this.maxPlayableLevel > 2) {
                     // pick up to two random unfinished levels to highlight
                     int seed = -1644122275 + this.maxPlayableLevel + this.collectedFish + (this.timer >> 19);

                     for (int pick = 0; pick < 2; pick++) {
                        // Each pick starts at a pseudo-random level 1..9. The seed mixes progress
                        // with timer >> 19, so it changes about every 524 seconds.
                        int level = ((seed = seed * -1644122275 - 1644122275) >>> 20) % 9 + 1;
                        int tries = 0;

                        // Steps forward past levels already highlighted or whose rare fish (bit 17
                        // + level) is collected, wrapping from 9 to 1, for at most 9 tries. For
                        // example, start 8, 8 collected, 9 highlighted ends at 1.
                        while (tries < 9) {
                           if ((this.collectedFish & 1 << (17 + level)) != 0 || (this.highlightedLevels & 1 << level) != 0) {
                              if (++level > 9) {
                                 level = 1;
                              }

                              tries++;
                              continue;
                           }

                           // Only passed levels below the frontier are marked; a pick that lands
                           // on a locked level adds nothing.
                           if (level < this.maxPlayableLevel) {
                              this.highlightedLevels |= 1 << level;
                           }
                           break;
                        }
                     }
                  }

                  // Intro text by priority: 89 before any result, 90 while highlights exist and
                  // none has been won, 105 once when the collection is complete.
                  if ((this.cleared & 1) == 0 && this.maxPlayableLevel < 2) {
                     this.layoutPages(Resources.getText(89));
                     break;
                  }

                  if (this.highlightedLevels != 0 && (this.cleared & 4) == 0) {
                     this.layoutPages(Resources.getText(90));
                     break;
                  }

                  if ((this.cleared & 8) == 0 && this.collectionLevel() == 12) {
                     this.layoutPages(Resources.getText(105));
                     this.cleared |= 8;
                     break;
                  }

                  // With no intro text the map opens at once, and step 4 never runs for this
                  // transition.
                  this.enterState(2);
                  break;
               case 4:
                  // Preloads the sheets used by paintMarker and paintLevelMap.
                  getCachedImage(51);
                  getCachedImage(52);
                  getCachedImage(53);
                  break;
               default:
                  break;
            }
            break;
         case 11:
            switch (this.transTick) {
               case 2:
                  imageCache = null;
                  this.playStateMusic();
                  this.levelCanvas = new Board();
                  // Text 92 is the default for plain replays and rare-fish levels; the frontier
                  // and highlighted levels use 40 + level - 1 and 53 + level - 1.
                  int textId = 92;
                  if (this.maxPlayableLevel == this.accessedLevel) {
                     this.levelStatus = 0;
                     textId = 40 + this.accessedLevel - 1;
                  } else if ((this.highlightedLevels & 1 << this.accessedLevel) != 0) {
                     this.levelStatus = 1;
                     textId = 53 + this.accessedLevel - 1;
                  } else if ((this.collectedFish & 1 << (17 + this.accessedLevel)) != 0) {
                     this.levelStatus = 3;
                  } else {
                     this.levelStatus = 2;
                  }

                  // The board is set up at step 2 and then loaded across steps 2..5, as in state
                  // 6.
                  this.levelCanvas.init(this.accessedLevel, this.levelStatus);
                  this.layoutPages(Resources.getText(textId));
                  break;
               case 3:
               case 4:
               case 5:
                  break;
               default:
                  break stateSwitch;
            }

            this.levelCanvas.load(this.transTick);
            break;
         case 12:
            this.photoRank = 1000;
            // A submit value below 6 adds text 103 or 104. photoRank starts at 1000, so 104 needs
            // a photo result.
            this.diveRank = highScores.submit(0, new int[]{this.result[0][0]});
            StringBuffer buffer = new StringBuffer();
            // Without photo data only text 51 is shown. With it, text 49 or 52 depends on
            // result[0][1] for frontier and highlighted levels, and a highlighted win sets
            // `cleared` bit 4.
            if (this.result[1] != null) {
               this.photoRank = highScores.submit(1, new int[]{this.result[1][8]});
               if (this.levelStatus == 0 || this.levelStatus == 1) {
                  int textId;
                  if (this.result[0][1] == 1) {
                     textId = 49;
                     if (this.levelStatus == 1) {
                        this.cleared |= 4;
                     }
                  } else {
                     textId = 52;
                  }

                  buffer.append(Resources.getText(textId));
               }

               buffer.append(Resources.format(50, new String[]{String.valueOf(this.result[0][0])}));
               if (this.diveRank < 6) {
                  buffer.append(Resources.getText(103));
               }

               buffer.append(Resources.getText(93));
            } else {
               buffer.append(Resources.getText(51));
            }

            if (this.photoRank < 6) {
               buffer.append(Resources.getText(104));
            }

            this.layoutPages(buffer.toString());
            this.transTick = 6;
            break;
         case 13:
            // Bits won in the level merge into collectedFish, and cleared bit 1 records that a result
            // has been taken.
            this.collectedFish |= this.result[0][2];
            this.cleared |= 1;
            this.enterState(10);
            break;
         case 14:
            // Step 1 lays out text 91 with the number of set fish bits. The same steps then load
            // the theme menu assets.
            if (this.transTick == 1) {
               int count = 0;

               for (int bit = 0; bit < 32; bit++) {
                  if ((this.collectedFish & 1 << bit) != 0) {
                     count++;
                  }
               }

               this.layoutPages(Resources.format(91, new String[]{String.valueOf(count)}));
            }

            this.loadThemeMenu(this.transTick);
            break;
         case 15:
            // Coming from state 14, the theme assets are already loaded, so only step 4 runs
            // before the transition ends.
            if (this.prevState == 14) {
               this.loadThemeMenu(4);
               this.transTick = 6;
               break;
            }

            this.loadThemeMenu(this.transTick);
            break;
         case 16:
            this.loadCollectionStep(this.transTick);
            break;
         case 17:
            this.layoutPages(Resources.getText(101));
            this.transTick = 6;
            break;
         case 18:
            this.layoutPages(Resources.getText(102));
            this.transTick = 6;
            break;
         default:
            break;
      }

      // Keys pressed during loading are discarded so they do not act on the new screen.
      this.clearInput();
   }

   private void paintLoading(Graphics g) {
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(2454494);
      g.fillRect(0, 0, screenWidth, screenHeight);
      // The bar is three quarters of the screen, centred. For example, width 176 gives a bar 132
      // wide at x 22, and progress 40 fills 52 pixels.
      int barWidth = screenWidth * 3 >> 2;
      int barX = screenWidth - barWidth >> 1;
      int filled = progress * barWidth / 100;
      if (this.loadingBar == null) {
         this.loadingBar = (Image)getCachedImage(0);
      }

      Image bar = this.loadingBar;
      // The bar image holds three equal segments side by side; each cell of the bar shows one of
      // them through a clip.
      int segment = bar.getWidth() / 3;
      int y = screenHeight >> 1;

      for (int x = 0; x < barWidth; x += segment) {
         g.setClip(barX + x, 0, segment, screenHeight);
         g.clipRect(barX, 0, barWidth, screenHeight);
         // The first cell shows the image's first third.
         if (x == 0) {
            g.drawImage(bar, barX + x, y, Graphics.VCENTER | Graphics.LEFT);
         } else {
            // Later cells show the last third, and where the cell starts before the filled width,
            // the middle third is drawn over it, clipped to that width.
            g.drawImage(bar, barX + x - segment * 2, y, Graphics.VCENTER | Graphics.LEFT);
            if (x < filled) {
               g.clipRect(barX, 0, filled, screenHeight);
               g.drawImage(bar, barX + x - segment, y, Graphics.VCENTER | Graphics.LEFT);
            }
         }
      }
   }

   /**
    * Approximates vector length as max + min / 2. For example, (3, 4) gives 5, exactly right,
    * while (10, 10) gives 15 against a true 14.1.
    */
   public static int approxDistance(int a, int b) {
      a = Math.abs(a);
      b = Math.abs(b);
      int min = Math.min(a, b);
      min >>= 1;
      return Math.max(a, b) + min;
   }

   /**
    * Steps 1 and 3 preload the backdrop and arrow images; step 4 sets up the three theme items
    * with the cursor at the top.
    */
   private final void loadThemeMenu(int step) {
      switch (step) {
         case 1:
            getCachedImage(56);
            return;
         case 2:
            return;
         case 3:
            getCachedImage(2);
            return;
         case 4:
            this.cursor = 0;
            this.items = new String[]{Resources.getText(94), Resources.getText(95), Resources.getText(96)};
            firstVisible = 0;
            break;
         default:
            break;
      }
   }

   private final void paintThemeSelect(Graphics g) {
      int imageId;
      switch (themeIndex) {
         case 1:
            imageId = 58;
            break;
         case 2:
            imageId = 59;
            break;
         default:
            imageId = 57;
            break;
      }

      int fontHeight = uiFont.getHeight();
      // The preview is centred in a box inset by 1/15 of the width, running from a tenth of the
      // height down to five text lines above the bottom.
      int left = screenWidth / 15;
      int right = screenWidth * 14 / 15;
      int top = screenHeight / 10;
      int bottom = screenHeight - fontHeight * 5;
      Image image = (Image)getCachedImage(imageId);
      g.drawImage(image, left + right - image.getWidth() >> 1, top + bottom - image.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
      // The selector sits midway between the preview box and the screen bottom.
      this.paintSelector(screenWidth >> 1, screenHeight + bottom >> 1, g);
   }

   private final void loadCollectionStep(int step) {
      switch (step) {
         case 1:
            // Step 1 empties the cache. Steps 1..3 then fall through to the matching theme menu
            // steps, which reload the backdrop and arrows.
            imageCache = null;
            break;
         case 2:
         case 3:
            break;
         case 4:
            this.cursor = 0;
            this.items = new String[9];
            firstVisible = 0;
            getCachedImage(54);
            int[] fish;
            switch (themeIndex) {
               case 1:
                  // Nine fish ids per theme. Text 62 + id names each fish, and bit id of collectedFish
                  // marks it collected.
                  fish = new int[]{10, 8, 11, 4, 9, 5, 21, 22, 23};
                  break;
               case 2:
                  fish = new int[]{16, 6, 17, 14, 7, 15, 24, 25, 26};
                  break;
               default:
                  fish = new int[]{0, 2, 1, 12, 3, 13, 18, 19, 20};
                  break;
            }

            // Item names come from text 62 + fish id. Each collected fish adds 2% to progress and
            // is prebuilt into the cache by calling `drawFish` with no Graphics.
            for (int i = 0; i < 9; i++) {
               this.items[i] = Resources.getText(62 + fish[i]);
               if ((this.collectedFish & 1 << fish[i]) != 0) {
                  setProgress(progress + 2);
                  // Skips the sprite build while a suspend has requested menu 2.
                  if (this.menuMode != 2) {
                     drawFish(fish[i], 0, 0, null);
                  }
               }
            }

            return;
         default:
            return;
      }

      this.loadThemeMenu(step);
   }

   private final void paintCollection(Graphics g) {
      this.paintThemeSelect(g);
      int left = screenWidth / 15;
      int right = screenWidth * 14 / 15;
      int top = screenHeight / 10;
      int bottom = screenHeight - uiFont.getHeight() * 5;
      int[] fish;
      switch (themeIndex) {
         case 1:
            fish = new int[]{10, 8, 11, 4, 9, 5, 21, 22, 23};
            break;
         case 2:
            fish = new int[]{16, 6, 17, 14, 7, 15, 24, 25, 26};
            break;
         default:
            fish = new int[]{0, 2, 1, 12, 3, 13, 18, 19, 20};
            break;
      }

      // Collected fish are drawn from their sprites; uncollected ones show the placeholder image
      // 54 in the same centred spot.
      if (this.cursor < 9) {
         int cx = left + right >> 1;
         int cy = top + bottom >> 1;
         if ((this.collectedFish & 1 << fish[this.cursor]) != 0) {
            drawFish(fish[this.cursor], cx, cy, g);
            return;
         }

         Image image = (Image)getCachedImage(54);
         g.drawImage(image, cx - image.getWidth() / 2, cy - image.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
      }
   }

   private final void paintTiledBackdrop(Graphics g) {
      // Tiles image 56 from the top-left corner over the whole screen.
      Image image = (Image)getCachedImage(56);

      for (int y = 0; y < screenHeight; y += image.getHeight()) {
         for (int x = 0; x < screenWidth; x += image.getWidth()) {
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
         }
      }

      if (this.state != 13 && this.state != 7) {
         return;
      }
   }

   private final void paintLevelMap(Graphics g) {
      g.setColor(145538);
      g.fillRect(0, 0, screenWidth, screenHeight);
      Image map = (Image)getCachedImage(50);
      int mw = map.getWidth();
      // marker positions in percent of the map width, one x/y pair per level
      int[] table = {16, 22, 17, 31, 37, 24, 32, 34, 30, 58, 45, 50, 36, 73, 66, 66, 87, 51, 94, 25};
      g.drawImage(map, 0, 0, Graphics.TOP | Graphics.LEFT);
      if (this.state == 2) {
         for (int i = 0; i < table.length; i += 2) {
            int x = table[i] * mw / 100;
            // y is also scaled by the map width, so the markers keep their place on a map scaled
            // by width.
            int y = table[i + 1] * mw / 100;
            // Markers appear only for levels 1..maxPlayableLevel; pair 0 is the non-level entry
            // and only places the cursor arrow.
            if (i > 0 && i <= this.maxPlayableLevel << 1) {
               int type;
               // Marker type: 1 frontier, 3 highlighted, 2 rare fish collected, 0 other passed
               // level. Types 1 and 3 animate in `paintMarker`.
               if (i >> 1 == this.maxPlayableLevel) {
                  type = 1;
               } else if ((this.highlightedLevels & 1 << (i >> 1)) != 0) {
                  type = 3;
               } else if ((this.collectedFish & 1 << (17 + (i >> 1))) != 0) {
                  type = 2;
               } else {
                  type = 0;
               }

               this.paintMarker(x, y, type, g);
               g.setClip(0, 0, screenWidth, screenHeight);
            }

            // The cursor arrow floats 1.5 arrow heights above the marker and bobs down by up to
            // half its height with anim.
            if (this.cursor == i >> 1) {
               Image arrow = (Image)getCachedImage(53);
               int h = arrow.getHeight();
               g.drawImage(arrow, x - (arrow.getWidth() >> 1), y - h - (h >> 1) - (this.anim * h >> 11), Graphics.TOP | Graphics.LEFT);
            }
         }

         this.paintSelector(screenWidth >> 1, screenHeight - uiFont.getHeight() * 2, g);
      }
   }

   private final void buildLevelMenu() {
      this.items = new String[]{
         Resources.getText(30), Resources.getText(31), Resources.getText(32), Resources.getText(33), Resources.getText(34),
         Resources.getText(35), Resources.getText(36), Resources.getText(37), Resources.getText(38), Resources.getText(39)
      };
      firstVisible = 0;
      // After all nine levels are passed, the cursor starts on the first highlighted level, or on
      // entry 0 if none; otherwise it starts on the frontier level.
      if (this.maxPlayableLevel > 9) {
         this.cursor = 0;

         for (int level = 1; level <= 9; level++) {
            if ((this.highlightedLevels & 1 << level) != 0) {
               this.cursor = level;
               break;
            }
         }
      } else {
         this.cursor = this.maxPlayableLevel;
      }

      // Keeps the cursor inside the ten items.
      if (this.cursor > 9) {
         this.cursor = 9;
      }

      getCachedImage(2);
      getCachedImage(50);
   }

   private void paintSelector(int x, int y, Graphics g) {
      y++;
      int h = uiFont.getHeight();
      int itemH = h + 4;
      int itemW = screenWidth * 7 >> 3;
      Image arrowImg = (Image)getCachedImage(2);
      // The arrow image is three frames stacked vertically; the clips below pick the top frame for
      // up and the middle frame for down.
      int arrowH = arrowImg.getHeight() / 3;
      int arrowW = arrowImg.getWidth();
      int aOffset = arrowH + h / 2 + (this.anim * arrowH >> 12);
      g.setClip(0, 0, screenWidth, screenHeight);
      int fill;
      int border;
      // Grey colours mark an entry that the map will not open, using the same rule as the
      // `updateFrame` gate for state 2.
      if (this.state == 2 && (this.cursor > this.maxPlayableLevel || (this.cleared & 1) == 0 && this.cursor == 0)) {
         fill = 5592405;
         border = 10066329;
      } else {
         fill = 8159636;
         border = 11068128;
      }

      g.setColor(fill);
      g.fillRect(x - itemW / 2, y - itemH / 2, itemW, itemH);
      g.setColor(border);
      g.drawRect(x - itemW / 2, y - itemH / 2, itemW, itemH);
      g.setColor(16711422);
      this.drawMarquee(this.items[this.cursor], x, y, itemW - 2, g);
      int arrowX = x - (arrowW >> 1);
      // The up arrow shows only when the cursor can still move up, and the down arrow only when it
      // is not on the last item.
      if (this.cursor > firstVisible) {
         g.setClip(arrowX, y - aOffset, arrowW, arrowH);
         g.drawImage(arrowImg, arrowX, y - aOffset, Graphics.TOP | Graphics.LEFT);
      }

      if (this.cursor < this.items.length - 1) {
         int down = aOffset - arrowH;
         g.setClip(arrowX, y + down, arrowW, arrowH);
         g.drawImage(arrowImg, arrowX, y + down - arrowH, Graphics.TOP | Graphics.LEFT);
      }

      g.setClip(0, 0, screenWidth, screenHeight);
   }

   private final int pollMenu() {
      // Moves at most one step per frame, and flags are cleared every call, so a held key moves
      // one item per press.
      if (this.upPressed && this.cursor > firstVisible) {
         this.cursor--;
      }

      if (this.downPressed && this.cursor < this.items.length - 1) {
         this.cursor++;
      }

      if (this.enterPressed) {
         this.clearInput();
         return this.cursor;
      } else {
         this.clearInput();
         return -1;
      }
   }

   private void layoutPages(String text) {
      Image icon = (Image)getCachedImage(55);
      Image arrowImg = (Image)getCachedImage(2);
      // Landscape screens place the box to the right of icon 55; portrait screens place it below,
      // with its height capped at its width.
      if (screenHeight <= screenWidth) {
         this.margin = screenWidth / 15;
         this.boxWidth = screenWidth - icon.getWidth();
         this.boxHeight = screenHeight - icon.getHeight() / 2;
         this.textWidth = this.boxWidth - this.margin - arrowImg.getHeight() / 6;
         this.textHeight = this.boxHeight - this.margin - arrowImg.getHeight() / 6;
         this.centerX = icon.getWidth() + (this.boxWidth - this.margin >> 1);
         this.centerY = icon.getHeight() / 2 + (this.boxHeight - this.margin >> 1);
      } else {
         this.margin = screenWidth / 15;
         this.boxWidth = screenWidth - icon.getWidth() / 2;
         this.boxHeight = screenHeight - icon.getHeight() * 4 / 5;
         if (this.boxHeight > this.boxWidth) {
            this.boxHeight = this.boxWidth;
         }

         this.textWidth = this.boxWidth - this.margin - arrowImg.getHeight() / 6;
         this.textHeight = this.boxHeight - this.margin - arrowImg.getHeight() / 6;
         this.centerX = icon.getWidth() / 2 + (this.boxWidth - this.margin >> 1);
         this.centerY = icon.getHeight() + (this.boxHeight - this.margin >> 1);
      }

      // each "__XXXXXXX" tag (9 chars) ends a page and may select an inline picture
      int count = 0;
      int searchFrom = 0;

      while (true) {
         count++;
         // Counts pages as tags plus one, moving past each tag's 9 characters.
         if ((searchFrom = text.indexOf("__", searchFrom)) < 0) {
            break;
         }

         searchFrom += 9;
      }

      this.pageTypes = new int[count];
      this.pageLines = new String[count][];
      int page = 0;
      int skip;
      int end;

      // Splits the text at each tag. The tag's code is stored for the page that ends there, and
      // `skip` jumps past the tag plus any suffix. For example, "ab__NEWPAGEcd" gives page "ab"
      // with type 100, then page "cd" with type 0.
      for (int start = 0; page < count && start < text.length(); start = end + skip, page++) {
         skip = 9;
         if ((end = text.indexOf("__", start)) < 0) {
            end = text.length();
         } else {
            // Tags are read as 9 characters starting at the "__".
            String tag = text.substring(end, end + 9);
            if (tag.indexOf("NEWPAGE") > 0) {
               this.pageTypes[page] = 100;
            } else if (tag.indexOf("BESTPHO") > 0) {
               this.pageTypes[page] = 101;
               skip = 11;
            } else if (tag.indexOf("ICONMIS") > 0) {
               this.pageTypes[page] = 102;
               skip = 13;
               getCachedImage(43);
            } else if (tag.indexOf("BUOYFLA") > 0) {
               this.pageTypes[page] = 104;
               skip = 11;
               getCachedImage(52);
            } else if (tag.indexOf("BUOY") > 0) {
               this.pageTypes[page] = 103;
               skip = 6;
               getCachedImage(52);
            } else if (tag.indexOf("FLAGFLA") > 0) {
               this.pageTypes[page] = 106;
               skip = 11;
               getCachedImage(52);
            } else if (tag.indexOf("FLAG") > 0) {
               this.pageTypes[page] = 105;
               skip = 6;
               getCachedImage(52);
            } else if (tag.indexOf("FISH") > 0) {
               // Characters 7 and 8 of the tag are the decimal fish id, and the page stores it
               // plus 1 so that 0 still means no picture.
               int fishId = Integer.parseInt(tag.substring(7, 9));
               this.pageTypes[page] = fishId + 1;
               drawFish(fishId, 0, 0, null);
            }
         }

         // Text between adjacent tags may be empty. Its line array then stays null, and
         // `paintPages` draws only the picture.
         if (start != end) {
            this.pageLines[page] = TextWrapper.wrap(text.substring(start, end), this.textWidth, uiFont);
         }
      }

      // Scrolling starts at the first line.
      this.cursor = 0;
   }

   // Draws a fish from its two layered frames; returns the height of the fish, also when g is null.
   private static int drawFish(int fish, int x, int y, Graphics g) {
      int palette = 0;
      // Fish 18..26 map to sprite 9..17 with one palette. Fish 0..17 pair up as sprite fish / 2
      // with palette fish & 1. For example, fish 13 gives sprite 6, palette 1, base id 80.
      if (fish > 17) {
         fish -= 9;
      } else {
         palette = fish & 1;
         fish >>= 1;
      }

      int base = (fish << 1) + 68;
      // Requesting base first builds all frames and palettes of this sprite into the cache. The
      // derived keys below would not trigger that build on their own.
      Image baseImage = (Image)getCachedImage(base);
      int height = baseImage.getHeight();
      // Frame 1 of the chosen palette is drawn behind frame 0; the height is the larger of the two
      // frames.
      Image backImage = (Image)getCachedImage(base + 1111 + 69096 * palette);
      if (backImage.getHeight() > height) {
         height = backImage.getHeight();
      }

      if (g == null) {
         return height;
      }

      int[] backPivot = (int[])getCachedImage(base + 1111 + 69096 * palette + 3141591);
      // Back before front so the front frame overlaps it.
      g.drawImage(backImage, x + backPivot[0], y + backPivot[1], Graphics.TOP | Graphics.LEFT);
      Image frontImage = (Image)getCachedImage(base + 69096 * palette);
      int[] frontPivot = (int[])getCachedImage(base + 69096 * palette + 3141591);
      g.drawImage(frontImage, x + frontPivot[0], y + frontPivot[1], Graphics.TOP | Graphics.LEFT);
      return height;
   }

   private void paintPages(Graphics g) {
      g.setFont(uiFont);
      int fontHeight = uiFont.getHeight();
      int line = 0;
      // `cursor` is the first visible line of a virtual list in which text lines and pictures all
      // count in whole lines.
      int startC = this.cursor;
      // Lines per view; `scrollPages` scrolls by this same amount.
      int pageRows = this.textHeight / fontHeight;
      int endC = startC + pageRows;
      g.setColor(8159636);
      int rrx = this.centerX - (this.boxWidth >> 1);
      int rry = this.centerY - (this.boxHeight >> 1);
      int rrw = this.boxWidth;
      int rrh = this.boxHeight;
      int roundness = this.margin;
      g.fillRoundRect(rrx, rry, rrw, rrh, roundness, roundness);
      g.setColor(11068128);
      g.drawRoundRect(rrx, rry, rrw, rrh, roundness, roundness);

      for (int page = 0; page < this.pageLines.length; page++) {
         g.setClip(this.centerX - (this.textWidth >> 1), this.centerY - (this.textHeight >> 1), this.textWidth, this.textHeight);
         String[] pageText = this.pageLines[page];
         g.setColor(16711422);
         if (pageText != null) {
            for (int i = 0; i < pageText.length; i++) {
               if (pageText[i] != null) {
                  // Only non-null lines take a row; lines outside the view are counted but not
                  // drawn.
                  if (line >= startC && line < endC) {
                     int x = this.centerX - (this.textWidth >> 1);
                     int y = this.centerY - (this.textHeight >> 1) + (line - startC) * fontHeight;
                     g.drawString(pageText[i], x, y, Graphics.TOP | Graphics.LEFT);
                  }

                  line++;
               }
            }
         }

         int pt = this.pageTypes[page];
         if (pt > 0 && pt < 100) {
            // A picture reserves whole lines, ceil(height / fontHeight): a 50 px fish with 16 px lines
            // takes (50 + 15) / 16 = 4 lines.
            int lines = (drawFish(pt - 1, 0, 0, null) + fontHeight - 1) / fontHeight;
            int offset = lines * fontHeight >> 1;
            int x = this.centerX;
            int y = this.centerY - (this.textHeight >> 1) + (line - startC) * fontHeight + offset;
            // Draws the picture when its reserved line span overlaps the visible range [startC,
            // endC).
            if (startC < line + lines && endC > line) {
               drawFish(pt - 1, x, y, g);
            }

            line += lines;
         } else {
            switch (pt) {
               case 100:
                  if (line % pageRows > 0) {
                     line += pageRows - line % pageRows;
                  }
                  break;
               case 101:
                  if (this.result[1] != null) {
                     // The photo reserves lines for its height result[1][10] and is drawn centred
                     // in them by `paintPhoto`.
                     int lines = (this.result[1][10] + fontHeight - 1) / fontHeight;
                     int offset = lines * fontHeight >> 1;
                     if (startC < line + lines && endC > line) {
                        this.levelCanvas.paintPhoto(this.result[1], this.centerX, this.centerY - (this.textHeight >> 1) + (line - startC) * fontHeight + offset, g);
                     }

                     line += lines;
                  }
                  break;
               case 102: {
                  Image image = (Image)getCachedImage(43);
                  int imgH = image.getHeight();
                  int lines = (imgH + fontHeight - 1) / fontHeight;
                  // Image 43 is centred vertically in its reserved lines and drawn from its top
                  // edge.
                  int offset = lines * fontHeight - imgH >> 1;
                  if (startC < line + lines && endC > line) {
                     g.drawImage(image, this.centerX - (image.getWidth() >> 1), this.centerY - (this.textHeight >> 1) + (line - startC) * fontHeight + offset, Graphics.TOP | Graphics.LEFT);
                  }

                  line += lines;
                  break;
               }
               case 103:
               case 104:
               case 105:
               case 106: {
                  Image image = (Image)getCachedImage(52);
                  int lines = (image.getHeight() + fontHeight - 1) / fontHeight;
                  int offset = lines * fontHeight >> 1;
                  if (startC < line + lines && endC > line) {
                     // paintMarker draws above y, so half a line is added. Types 103..106 become
                     // marker types 0..3.
                     this.paintMarker(this.centerX, this.centerY - (this.textHeight >> 1) + (line - startC) * fontHeight + offset + fontHeight / 2, pt - 103, g);
                  }

                  line += lines;
                  break;
               }
               default:
                  break;
            }
         }
      }

      // lineCount is known only after a paint. scrollPages reads it,
      // so a paint must follow layoutPages before scrolling can end.
      this.lineCount = line;
      Image arrowImg = (Image)getCachedImage(2);
      int arrowH = arrowImg.getHeight() / 3;
      int arrowW = arrowImg.getWidth();
      int bounce = arrowH + (this.anim * arrowH >> 12);
      int arrowX = this.centerX - (arrowW >> 1);
      int top = this.centerY - (this.textHeight >> 1);
      // Once scrolled, the up arrow uses the top frame of the three-frame arrow sheet.
      if (this.cursor != 0) {
         g.setClip(arrowX, top - bounce, arrowW, arrowH);
         g.drawImage(arrowImg, arrowX, top - bounce, Graphics.TOP | Graphics.LEFT);
      }

      int bottom = top + (this.textHeight - arrowH);
      // While more lines follow, the bouncing middle frame is shown. At the end the still bottom
      // frame is shown, except in state 18, which waits for confirm or cancel.
      if (this.cursor + pageRows < this.lineCount) {
         g.setClip(arrowX, bottom + bounce, arrowW, arrowH);
         g.drawImage(arrowImg, arrowX, bottom + bounce - arrowH, Graphics.TOP | Graphics.LEFT);
      } else if (this.state != 18) {
         g.setClip(arrowX, bottom + arrowH, arrowW, arrowH);
         g.drawImage(arrowImg, arrowX, bottom - arrowH, Graphics.TOP | Graphics.LEFT);
      }

      g.setClip(0, 0, screenWidth, screenHeight);
      g.drawImage((Image)getCachedImage(55), this.iconX + 1, this.iconY + 1, Graphics.TOP | Graphics.LEFT);
   }

   private void paintMarker(int x, int y, int type, Graphics g) {
      Image buoy = (Image)getCachedImage(51);
      int h = buoy.getHeight();
      // The buoy sheet is five frames side by side; frame anim * 5 >> 10 stays within 0..4, since
      // anim is at most 1023.
      int frameWidth = buoy.getWidth() / 5;
      int frame;
      if (type == 1) {
         frame = this.anim * 5 >> 10;
      } else {
         frame = 0;
      }

      // The markers stand on y, drawn in the h pixels above it. `clipRect` narrows whatever clip
      // is already set, and the clip is not reset here.
      g.clipRect(x - (frameWidth >> 1), y - h, frameWidth, h);
      g.drawImage(buoy, x - (frameWidth >> 1) - frame * frameWidth, y - h, Graphics.TOP | Graphics.LEFT);
      Image flag = (Image)getCachedImage(52);
      if (type == 3) {
         frame = this.anim * 5 >> 10;
      } else if (type == 2) {
         frame = 0;
      } else {
         // The flag sheet is cut with the buoy frame width; types 0 and 1 use frame 5, type 2
         // frame 0, and type 3 animates.
         frame = 5;
      }

      g.drawImage(flag, x - (frameWidth >> 1) - frame * frameWidth, y - h, Graphics.TOP | Graphics.LEFT);
   }

   private boolean scrollPages() {
      int lineStep = uiFont.getHeight();
      // Scrolls a whole view at a time, the same amount `paintPages` shows. For example, text
      // height 100 with 16-pixel lines gives steps of 6.
      lineStep = this.textHeight / lineStep;
      if (this.upPressed && this.cursor > 0) {
         this.cursor -= lineStep;
      }

      if (this.downPressed || this.enterPressed) {
         // Down or select moves to the next view until none is left, then reports the end. For
         // example, lineCount 14 with step 6 goes 0, 6, 12, then returns true.
         if (this.cursor + lineStep < this.lineCount) {
            this.cursor += lineStep;
         } else {
            this.clearInput();
            return true;
         }
      }

      this.clearInput();
      return false;
   }
}
