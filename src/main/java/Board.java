/*
 * Runs one dive. init builds the level's fish in water three screens wide and two high, update
 * moves the viewfinder by the held keys and steps every fish, and photo scores what lies within
 * RADIUS of the viewfinder's centre. The fish share one array, so each pushes away from the
 * others. Scores, goal status and the best photo gather in result, which getResult hands out.
 * finished is set when the shots run out or the 0 key is pressed.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One dive: fish swim in water wider and deeper than the screen, the player moves a viewfinder and
 * takes a fixed number of photos.
 */
public class Board {
   /**
    * The common fish of collection themes 0, 1 and 2 (levels 1-3, 4-6, 7-9), as their lists in
    * WaterWorld.loadCollectionStep begin.
    */
   static final int[][] THEME_FISH = {{0, 2, 1, 12, 3, 13}, {10, 8, 11, 4, 9, 5}, {16, 6, 17, 14, 7, 15}};
   /**
    * Photos a dive allows.
    */
   static final int SHOTS = 10;
   /**
    * Half the viewfinder's side: a fish farther from its centre is not in the photo.
    */
   static final int RADIUS = 24;
   /**
    * Pixels a second that the viewfinder moves.
    */
   private static final int SPEED = 96;
   public boolean finished;
   private int level;
   private int status;
   private int worldWidth;
   private int worldHeight;
   /**
    * The level's common fish, two of each kind, and its rare fish last.
    */
   BackgroundSprite[] fish;
   /**
    * The viewfinder's centre in the water.
    */
   int cursorX;
   int cursorY;
   private int viewX;
   private int viewY;
   int shots;
   /**
    * Up, down, left and right as they are held.
    */
   private final boolean[] held = new boolean[4];
   /**
    * Laid out as getResult describes.
    */
   private final int[][] result = {new int[3], null};
   /**
    * Milliseconds summed over update calls; it drives the waves.
    */
   private int timer;

   /**
    * Status 1: the goal is the level's rare fish; otherwise it is the level's target score.
    */
   public void init(int level, int status) {
      this.level = level;
      this.status = status;
      this.worldWidth = GameMIDlet.screenWidth * 3;
      this.worldHeight = GameMIDlet.screenHeight * 2;
      // Levels 1..9 pick themes 0..2; a level outside that range indexes past THEME_FISH.
      int[] kinds = THEME_FISH[(level - 1) / 3];
      this.fish = new BackgroundSprite[kinds.length * 2 + 1];

      for (int i = 0; i < this.fish.length; i++) {
         // With six kinds the array holds 13 fish: slots 0..11 run through the list twice, and
         // slot 12 is the rare id 17 + level, so 18..26.
         int kind = i < this.fish.length - 1 ? kinds[i % kinds.length] : 17 + level;
         this.fish[i] = new BackgroundSprite(kind, this.fish, 0, this.worldWidth, this.worldHeight);
         // Each fish's area is the whole water, centred on its middle; speeds alternate 1 and 2 by
         // slot.
         this.fish[i].setup(0, 0, 1 + i % 2, this.worldWidth >> 1, this.worldHeight >> 1);
      }

      this.cursorX = this.worldWidth >> 1;
      this.cursorY = this.worldHeight >> 1;
      this.shots = SHOTS;
      // Sets the view so the first paint already centres on the viewfinder.
      this.follow();
   }

   /**
    * The score a dive must reach for the goal, as the level's intro text names it.
    */
   static int target(int level) {
      return 100 + 50 * level;
   }

   /**
    * Loads a part of the fish at each transition step 2..5, and the sea floor at the last.
    */
   public void load(int step) {
      // Step 2 loads slots 0, 4, 8 and 12, step 3 slots 1, 5 and 9, and so on, spreading the 13
      // fish over four steps. A null Graphics makes draw only load.
      for (int i = step - 2; i < this.fish.length; i += 4) {
         BackgroundSprite.draw(this.fish[i].kind, 0, 0, true, null);
      }

      if (step == 5) {
         WaterWorld.getCachedImage(10);
      }
   }

   public void update(int delta) {
      this.timer += delta;
      // Whole pixels: a 40 ms frame moves 96 * 40 / 1000 = 3 pixels, and a frame under 11 ms moves
      // none.
      int step = SPEED * delta / 1000;
      if (this.held[0]) {
         this.cursorY -= step;
      }

      if (this.held[1]) {
         this.cursorY += step;
      }

      if (this.held[2]) {
         this.cursorX -= step;
      }

      if (this.held[3]) {
         this.cursorX += step;
      }

      // Keeping the centre RADIUS from each edge holds the whole viewfinder box in the water.
      this.cursorX = Math.max(RADIUS, Math.min(this.worldWidth - RADIUS, this.cursorX));
      this.cursorY = Math.max(RADIUS, Math.min(this.worldHeight - RADIUS, this.cursorY));
      this.follow();

      for (int i = 0; i < this.fish.length; i++) {
         this.fish[i].update(delta, 0, 0, null, this.worldWidth >> 1, this.worldHeight >> 1);
      }
   }

   /**
    * The view keeps the viewfinder in its middle, inside the water.
    */
   private void follow() {
      // Example: a 176-pixel screen in 528-pixel water with the viewfinder at 50 gives 50 - 88 =
      // -38, clamped to 0, so the viewfinder then sits left of the screen's middle.
      this.viewX = Math.max(0, Math.min(this.worldWidth - GameMIDlet.screenWidth, this.cursorX - (GameMIDlet.screenWidth >> 1)));
      this.viewY = Math.max(0, Math.min(this.worldHeight - GameMIDlet.screenHeight, this.cursorY - (GameMIDlet.screenHeight >> 1)));
   }

   /**
    * Keys as WaterWorld maps them: 0 up, 1 down, 2 left, 3 right, 5 select, 6 the 0 key.
    */
   public void keyPressed(int key) {
      if (key >= 0 && key < 4) {
         this.held[key] = true;
      } else if (key == 5) {
         this.photo();
      } else if (key == 6) {
         this.finished = true;
      }
   }

   public void keyReleased(int key) {
      if (key >= 0 && key < 4) {
         this.held[key] = false;
      }
   }

   public void clearInput() {
      for (int i = 0; i < 4; i++) {
         this.held[i] = false;
      }
   }

   /**
    * Takes a photo of what is in the viewfinder: each fish scores more the nearer it is to the
    * centre, a rare fish three times as much, and sets its bit. The last shot ends the dive.
    */
   private void photo() {
      // 11 header slots, plus room for every fish at three values each.
      int[] photo = new int[11 + 3 * this.fish.length];
      int points = 0;

      for (int i = 0; i < this.fish.length; i++) {
         BackgroundSprite f = this.fish[i];
         int dx = (f.x >> 8) - this.cursorX;
         int dy = (f.y >> 8) - this.cursorY;
         int distance = WaterWorld.approxDistance(dx, dy);
         if (distance < RADIUS) {
            // A common fish 6 pixels off centre scores (24 - 6) * 4 = 72; a rare one at the same
            // spot scores 216.
            points += (RADIUS - distance) * (f.kind > 17 ? 12 : 4);
            // Ids reach 26, so every bit fits in an int.
            this.result[0][2] |= 1 << f.kind;
            int at = 11 + 3 * photo[0]++;
            photo[at] = f.kind;
            photo[at + 1] = dx;
            photo[at + 2] = dy;
         }
      }

      if (points > 0) {
         this.result[0][0] += points;
         photo[8] = points;
         photo[9] = this.level;
         photo[10] = RADIUS * 2;
         // Only a strictly higher score replaces the best photo, so a tie keeps the earlier one.
         if (this.result[1] == null || points > this.result[1][8]) {
            this.result[1] = photo;
         }
      }

      // Once set, the goal flag is never cleared here. For status 1 it tests the rare id's bit, 17
      // + level.
      if (this.status == 1 ? (this.result[0][2] & 1 << 17 + this.level) != 0 : this.result[0][0] >= target(this.level)) {
         this.result[0][1] = 1;
      }

      if (--this.shots == 0) {
         this.finished = true;
      }
   }

   /**
    * [0]: the dive score, 1 once the goal is met, the bits of the fish photographed. [1]: the best
    * photo, or null: [0] its fish count, [8] its score, [9] the level, [10] its height, and from
    * [11] each fish's kind and offset from the centre.
    */
   public int[][] getResult() {
      return this.result;
   }

   public void paint(Graphics g) {
      int sw = GameMIDlet.screenWidth;
      int sh = GameMIDlet.screenHeight;
      g.setClip(0, 0, sw, sh);
      g.setColor(21947);
      g.fillRect(0, 0, sw, sh);
      Image floor = (Image)WaterWorld.getCachedImage(10);
      int width = floor.getWidth();
      // Tiles start at -(viewX mod width) so the floor scrolls with the view. They stand on the
      // water's bottom edge, which is worldHeight - viewY on screen.
      for (int x = -(this.viewX % width); x < sw; x += width) {
         g.drawImage(floor, x, this.worldHeight - this.viewY, Graphics.BOTTOM | Graphics.LEFT);
      }

      WaterWorld.drawWaves(sw, sh, this.viewX, this.viewY, this.timer >> 1, 100 * sw * sh >> 16, g);
      for (int i = 0; i < this.fish.length; i++) {
         // Back layer first, then the front layer over it, fish by fish.
         this.fish[i].paint(g, this.viewX, this.viewY, false);
         this.fish[i].paint(g, this.viewX, this.viewY, true);
      }

      g.setColor(16711422);
      // The box is 2 * RADIUS across, centred on the viewfinder in screen coordinates, with a
      // 7-pixel cross at its middle.
      g.drawRect(this.cursorX - this.viewX - RADIUS, this.cursorY - this.viewY - RADIUS, RADIUS * 2, RADIUS * 2);
      g.drawLine(this.cursorX - this.viewX - 3, this.cursorY - this.viewY, this.cursorX - this.viewX + 3, this.cursorY - this.viewY);
      g.drawLine(this.cursorX - this.viewX, this.cursorY - this.viewY - 3, this.cursorX - this.viewX, this.cursorY - this.viewY + 3);
      g.setFont(WaterWorld.uiFont);
      g.drawString(Resources.format(20, new String[]{"" + this.shots}), 2, 2, Graphics.TOP | Graphics.LEFT);
      g.drawString(Resources.format(21, new String[]{"" + this.result[0][0]}), sw - 2, 2, Graphics.TOP | Graphics.RIGHT);
   }

   /**
    * Draws a photo again, centred on (x, y) and photo[10] high.
    */
   public void paintPhoto(int[] photo, int x, int y, Graphics g) {
      int h = photo[10];
      int left = x - (h >> 1);
      int top = y - (h >> 1);
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipW = g.getClipWidth();
      int clipH = g.getClipHeight();
      g.setColor(21947);
      g.fillRect(left, top, h, h);
      // clipRect intersects with the caller's clip, so fish that reach past the square are cut.
      // The saved clip is restored before the frame is drawn.
      g.clipRect(left, top, h, h);

      for (int i = 0; i < photo[0]; i++) {
         int at = 11 + 3 * i;
         // Offsets are unscaled, so a photo redraws at the size it was taken.
         BackgroundSprite.draw(photo[at], x + photo[at + 1], y + photo[at + 2], false, g);
         BackgroundSprite.draw(photo[at], x + photo[at + 1], y + photo[at + 2], true, g);
      }

      g.setClip(clipX, clipY, clipW, clipH);
      g.setColor(16711422);
      g.drawRect(left, top, h, h);
   }
}
