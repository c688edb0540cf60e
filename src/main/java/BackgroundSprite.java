/*
 * Steers one fish in 1/256-pixel steps toward random goals inside a box around a centre, which
 * each update call may move. Fish that share one row array push each other apart. setup must run
 * before update, since it sets the speed, the centre and the first goal. The static draw maps a
 * fish id to image ids and, when given no Graphics, only loads them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A fish that swims around a point, inside an area, apart from the others in its row: behind the
 * menu and in a dive.
 */
public class BackgroundSprite {
   /**
    * Pixels the fish keeps between itself and the others in its row.
    */
   private static final int APART = 20;
   /**
    * Shared by every fish and seeded from the clock.
    */
   private static int seed = (int)System.currentTimeMillis();
   /**
    * The fish id, 0..26.
    */
   final int kind;
   /**
    * Shared with the other fish; update skips this fish and null slots in it.
    */
   private final BackgroundSprite[] row;
   private final int top;
   private final int width;
   private final int height;
   /**
    * The position, in 1/256 pixels.
    */
   int x;
   int y;
   /**
    * In whole pixels, unlike x and y.
    */
   private int goalX;
   private int goalY;
   private int speed;
   /**
    * Milliseconds left of a dart.
    */
   private int dart;
   private int centerX;

   /**
    * The fish keeps within width across, centred on the point it swims around, and between top
    * and top + height down.
    */
   public BackgroundSprite(int kind, BackgroundSprite[] row, int top, int width, int height) {
      this.kind = kind;
      this.row = row;
      this.top = top;
      this.width = width;
      this.height = height;
   }

   /**
    * A linear congruential step; the unsigned shift keeps the result non-negative and drops the
    * fast-cycling low bits. n must be positive, so a zero width or height throws.
    */
   private static int random(int n) {
      seed = seed * -1644122275 - 1644122275;
      return (seed >>> 10) % n;
   }

   /**
    * Puts the fish at a random place of its area (across centred on cx), moved by (dx, dy); it swims
    * speed * 16 pixels a second.
    */
   public void setup(int dx, int dy, int speed, int cx, int cy) {
      this.speed = speed;
      this.centerX = cx;
      // The first goal only places the fish; the second is where it first swims.
      this.pickGoal();
      this.x = this.goalX + dx << 8;
      this.y = this.goalY + dy << 8;
      this.pickGoal();
   }

   private void pickGoal() {
      this.goalX = this.centerX - (this.width >> 1) + random(this.width);
      this.goalY = this.top + random(this.height);
   }

   /**
    * Moves the fish by delta milliseconds toward its goal in its area around cx. The callers have no
    * current (currentX, currentY) and nothing for the fish to flee (scare), so those stay unused.
    */
   public void update(int delta, int currentX, int currentY, int[] scare, int cx, int cy) {
      this.centerX = cx;
      int px = this.x >> 8;
      int py = this.y >> 8;
      int dx = this.goalX - px;
      int dy = this.goalY - py;
      // Near the goal a new one is picked, though this frame still steers by the old offset.
      if (WaterWorld.approxDistance(dx, dy) < 4) {
         this.pickGoal();
      }

      // Each close neighbour pushes the fish away, the more the closer it is.
      for (int i = 0; i < this.row.length; i++) {
         BackgroundSprite other = this.row[i];
         if (other != null && other != this) {
            int ox = px - (other.x >> 8);
            int oy = py - (other.y >> 8);
            int d = WaterWorld.approxDistance(ox, oy);
            if (d < APART) {
               // A neighbour 10 pixels to the right gives ox = -10 and d about 10, which adds -10
               // * 10 = -100 to dx.
               dx += ox * (APART - d);
               dy += oy * (APART - d);
            }
         }
      }

      int distance = WaterWorld.approxDistance(dx, dy);
      if (distance > 0) {
         // In 1/256 pixels: at speed 1, one second gives 1000 * 4 / 256, about 16 pixels; a dart
         // quadruples it.
         int step = this.speed * delta << 2;
         if (this.dart > 0) {
            this.dart -= delta;
            step <<= 2;
         }

         // Dividing by the distance from approxDistance turns (dx, dy) into a move of about step
         // units along that direction.
         this.x += dx * step / distance;
         this.y += dy * step / distance;
      }

      this.x = Math.max(cx - (this.width >> 1) << 8, Math.min(cx + (this.width >> 1) << 8, this.x));
      this.y = Math.max(this.top << 8, Math.min(this.top + this.height << 8, this.y));
   }

   /**
    * Sets the fish darting off to a new goal for a second.
    */
   public void trigger() {
      this.dart = 1000;
      this.pickGoal();
   }

   /**
    * Draws one layer of the fish, seen from (vx, vy): the back frame, then with front the front
    * frame over it.
    */
   public void paint(Graphics g, int vx, int vy, boolean front) {
      draw(this.kind, (this.x >> 8) - vx, (this.y >> 8) - vy, front, g);
   }

   /**
    * One layer of fish kind at (x, y), as WaterWorld.drawFish draws it; with a null Graphics the
    * fish is only loaded.
    */
   static void draw(int kind, int x, int y, boolean front, Graphics g) {
      // Ids 18..26 become images 9..17 in palette 0. Ids 0..17 pair up on images 0..8, with the
      // low bit choosing the palette, so id 5 is image 2, palette 1, base 72.
      int palette = 0;
      if (kind > 17) {
         kind -= 9;
      } else {
         palette = kind & 1;
         kind >>= 1;
      }

      int base = (kind << 1) + 68;
      // The base id decodes every frame and pivot of the fish.
      WaterWorld.getCachedImage(base);
      int key = base + (front ? 0 : 1111) + 69096 * palette;
      int[] pivot = (int[])WaterWorld.getCachedImage(key + 3141591);
      if (g != null) {
         g.drawImage((Image)WaterWorld.getCachedImage(key), x + pivot[0], y + pivot[1], Graphics.TOP | Graphics.LEFT);
      }
   }
}
