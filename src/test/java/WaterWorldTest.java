/*
 * Runs the whole game once in a headless emulator, started in the @BeforeClass method, and every
 * test works on that same running instance. Tests run in name order because later ones rely on
 * earlier ones: j_ continues the dive that i_ opened. The get, set and call helpers reach
 * WaterWorld's private members by reflection. Anything that must not interleave with the frame
 * loop is done inside synchronized (game).
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Plays WaterWorld in a headless MicroEmulator through the game's own frame. Keys go through the
 * canvas; checks that must not race the frame loop hold the game's lock, which pauses the loop.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WaterWorldTest {
   static WaterWorld game;

   @BeforeClass
   public static void start() {
      // The record stores live in memory, so each run starts with no saved data.
      org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "WaterWorld"});
      waitFor(() -> WaterWorld.inst != null && GameMIDlet.menuScreen != null);
      game = WaterWorld.inst;
      // A key ends each splash phase.
      waitFor(() -> {
         key('5');
         return GameMIDlet.menuScreen.visible;
      });
   }

   static void key(int keyCode) {
      game.screen.keyPressed(keyCode);
      game.screen.keyReleased(keyCode);
      try {
         // The pause gives the frame loop time to handle the key before the next step checks
         // state.
         Thread.sleep(100);
      } catch (InterruptedException e) {
      }
   }

   static void waitFor(BooleanSupplier condition) {
      // Every wait gives up after 20 seconds; fail throws, so a stuck game ends the test instead
      // of hanging.
      long end = System.currentTimeMillis() + 20000;
      while (!condition.getAsBoolean()) {
         if (System.currentTimeMillis() > end) {
            fail("timed out");
         }

         try {
            Thread.sleep(20);
         } catch (InterruptedException e) {
         }
      }
   }

   static Object get(String name) {
      try {
         Field field = WaterWorld.class.getDeclaredField(name);
         field.setAccessible(true);
         return field.get(game);
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   static void set(String name, Object value) {
      try {
         Field field = WaterWorld.class.getDeclaredField(name);
         field.setAccessible(true);
         field.set(game, value);
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   static Object call(String name, Object... args) {
      try {
         // Matches on name and argument count only, so the first overload with that count wins;
         // boxed arguments are unboxed by invoke.
         for (Method method : WaterWorld.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
               method.setAccessible(true);
               return method.invoke(game, args);
            }
         }
      } catch (Exception e) {
         throw new RuntimeException(e);
      }

      throw new IllegalArgumentException(name);
   }

   static int state() {
      return (Integer)get("state");
   }

   /**
    * Opens a level from the map as the player does, its intro pages, then the dive.
    */
   static Board dive(int level) {
      // All these fields change together while the loop is paused, so it never sees a half-set
      // level.
      synchronized (game) {
         GameMIDlet.menuScreen.visible = false;
         set("menuMode", 0);
         set("accessedLevel", level);
         call("enterState", 11);
      }

      waitFor(() -> state() == 11);
      // Presses '8' to page through the intro until the state becomes 3.
      waitFor(() -> {
         key('8');
         return state() == 3;
      });
      return (Board)get("levelCanvas");
   }

   @Test
   public void a_playShowsTheFirstIntroOverTheMap() {
      key('5');
      waitFor(() -> state() == 10);
      synchronized (game) {
         // Text 89's tags: a page break, then the four map markers.
         assertArrayEquals(new int[]{100, 103, 104, 105, 106, 0}, (int[])get("pageTypes"));
         // The game is under lock here, so the page cursor has not moved since the intro appeared.
         assertEquals(0, get("cursor"));
      }

      key('8');
      // '8' must advance the cursor past its first position.
      waitFor(() -> (Integer)get("cursor") > 0);
   }

   @Test
   public void b_everyFishDecodes() {
      Graphics g = Image.createImage(64, 64).getGraphics();
      synchronized (game) {
         // Fish indices 0 through 26; each must draw with a positive result.
         for (int fish = 0; fish < 27; fish++) {
            assertTrue("fish " + fish, (Integer)call("drawFish", fish, 32, 32, g) > 0);
         }
      }
   }

   @Test
   public void b_aFishTagPlacesThatFish() {
      synchronized (game) {
         // Text 61 shows level 9's rare fish, the last of all: __FISH_26.
         call("layoutPages", Resources.getText(61));
         // The page type is one more than the fish index: __FISH_26 gives 27.
         assertEquals(27, ((int[])get("pageTypes"))[0]);
      }
   }

   @Test
   public void c_progressLastsThroughSaveAndLoad() {
      synchronized (game) {
         int[] photo = {1, 0, 0, 0, 0, 0, 0, 0, 96, 4, 48, 3, 0, 0};
         set("maxPlayableLevel", 4);
         set("collectedFish", 1 << 21 | 5);
         set("cleared", 1);
         set("scores", photo);
         // Save, then scramble the fields, then load; only what the record carries can come back.
         game.saveGame();
         set("maxPlayableLevel", 1);
         set("collectedFish", 0);
         set("scores", null);
         game.loadGame();
         assertEquals(4, get("maxPlayableLevel"));
         assertEquals(1 << 21 | 5, get("collectedFish"));
         assertArrayEquals(photo, (int[])get("scores"));
         // A loaded save sets item 6 to "Continue" and shows "New game".
         assertEquals(0, Storage.menuItems[6]);
         assertEquals(1, Storage.menuItems[7]);
      }
   }

   @Test
   public void c_firstStartWithoutRecordKeepsFreshProgress() throws Exception {
      synchronized (game) {
         try {
            // Removes the save so loadGame() finds none; the catch covers a store that was never
            // made.
            RecordStore.deleteRecordStore("gamedata");
         } catch (Exception e) {
         }

         set("maxPlayableLevel", 1);
         set("collectedFish", 0);
         game.loadGame();
         assertEquals(1, get("maxPlayableLevel"));
         assertEquals(1, Storage.menuItems[6]);
         assertEquals(0, Storage.menuItems[7]);
      }
   }

   @Test
   public void d_highScoresRankAndLast() {
      try {
         RecordStore.deleteRecordStore("highscores");
      } catch (Exception e) {
      }

      HighScores scores = new HighScores();
      for (int i = 1; i <= HighScores.ENTRIES; i++) {
         // Scores 90, 80, 70 and so on, each lower than the last, so each ranks at the bottom of
         // the filled table: rank i.
         assertEquals(i, scores.submit(0, new int[]{100 - 10 * i}));
      }

      // 85 falls between 90 and 80, so it takes rank 2.
      assertEquals(2, scores.submit(0, new int[]{85}));
      // Read back from the record: 50 is now the last entry, and a tie comes after it.
      HighScores again = new HighScores();
      // A rank of ENTRIES + 1 means the score did not enter the table.
      assertEquals(HighScores.ENTRIES + 1, again.submit(0, new int[]{50}));
      // Table 1 is still empty, so any score ranks first there.
      assertEquals(1, again.submit(1, new int[]{1}));
   }

   @Test
   public void e_newGameFromTheMenuWipesProgress() {
      synchronized (game) {
         set("maxPlayableLevel", 3);
         set("collectedFish", 7);
         Storage.setMenuItem(6, 0);
         Storage.setMenuItem(7, 1);
         GameMIDlet.menuScreen.show(2);
         // Continue, then New game.
         GameMIDlet.menuScreen.keyPressed('8', 0);
         GameMIDlet.menuScreen.keyPressed('5', 0);
         // Progress must already be reset inside the same lock, before the frame loop runs.
         assertEquals(1, get("maxPlayableLevel"));
         assertEquals(0, get("collectedFish"));
         assertEquals(1, Storage.menuItems[6]);
      }

      // The main menu comes back, and play starts afresh with the first intro.
      waitFor(() -> GameMIDlet.menuScreen.visible);
      key('5');
      waitFor(() -> state() == 10);
      // 100 is the same first page type that a_ saw, so play restarted from the first intro.
      assertEquals(100, ((int[])get("pageTypes"))[0]);
   }

   @Test
   public void f_backSoftKeyLeavesTheThemeList() {
      synchronized (game) {
         call("enterState", 15);
      }

      waitFor(() -> state() == 15);
      // The right soft key is sent through the canvas like any other key.
      key(CommandBar.RIGHT);
      waitFor(() -> state() != 15);
      assertEquals(15, get("prevState"));
      int next = (Integer)get("nextState");
      assertTrue(next == 10 || next == 2);
   }

   @Test
   public void g_soundOffKeepsPlaySilent() {
      synchronized (game) {
         Storage.setOption(3, 1);
         // updateSound() is called so the changed option takes effect.
         game.updateSound();
         GameMIDlet.sound.play(60, -1);
         // With sound off, play() leaves no player.
         assertNull(GameMIDlet.sound.player);
         Storage.setOption(3, 0);
         game.updateSound();
         // No play() call follows, so the player must come from updateSound() itself.
         assertNotNull(GameMIDlet.sound.player);
      }
   }

   @Test
   public void h_backgroundFishSwimInsideTheirArea() {
      synchronized (game) {
         BackgroundSprite[][] rows = (BackgroundSprite[][])get("backgroundSprites");
         // The sum of two coordinates is a cheap check that something moved.
         int before = rows[0][0].x + rows[1][4].y;
         for (int i = 0; i < 100; i++) {
            game.updateBackground(40);
         }

         assertTrue(before != rows[0][0].x + rows[1][4].y);
         int w = GameMIDlet.screenWidth;
         for (int row = 0; row < 2; row++) {
            for (int col = 0; col < 5; col++) {
               // Positions carry 8 fractional bits; >> 8 gives pixels.
               int x = rows[row][col].x >> 8;
               int y = rows[row][col].y >> 8;
               // x must stay within one and a half screen widths of the centre: at w = 240 that is
               // -240 to 480.
               assertTrue(x >= (w >> 1) - w * 3 / 2 && x <= (w >> 1) + w * 3 / 2);
               assertTrue(y >= 0 && y <= GameMIDlet.screenHeight);
            }
         }
      }
   }

   @Test
   public void i_aPhotoOfAFishScoresAndSetsItsBit() {
      Board board = dive(1);
      synchronized (game) {
         BackgroundSprite fish = board.fish[0];
         // The cursor works in pixels, so the fish's fixed-point position is shifted down to
         // match.
         board.cursorX = fish.x >> 8;
         board.cursorY = fish.y >> 8;
         game.onKeyPressed('5', 0);
         int[][] result = board.getResult();
         assertTrue(result[0][0] > 0);
         // The fish's kind sets its own bit in result[0][2].
         assertTrue((result[0][2] & 1 << fish.kind) != 0);
         // The photo row keeps the shot's score at index 8.
         assertEquals(result[0][0], result[1][8]);
      }
   }

   @Test
   public void j_theLastShotEndsTheDive() {
      // The dive opened by i_ is still running, with one shot already used.
      Board board = (Board)get("levelCanvas");
      // Starts at 1 because i_ took the first shot.
      for (int shot = 1; shot < Board.SHOTS; shot++) {
         // The goal's pages come once, when it is met; the dive goes on after them.
         waitFor(() -> {
            if (state() == 17) {
               key('8');
            }

            return state() == 3;
         });
         key('5');
      }

      waitFor(() -> state() == 12);
      assertTrue(board.finished);
      // The results show the best photo.
      assertTrue(((int[])get("pageTypes"))[0] == 101 || ((int[])get("pageTypes"))[1] == 101);
   }

   @Test
   public void k_theGoalAtStatusOneNeedsTheRareFish() {
      for (int status = 1; status >= 0; status--) {
         Board board = new Board();
         // Level 2 is set up twice, at status 1 and then at status 0.
         board.init(2, status);
         BackgroundSprite common = board.fish[0];
         BackgroundSprite rare = board.fish[board.fish.length - 1];
         // Sprite positions are fixed point, so 100 << 8 is pixel 100, where the cursor points.
         common.x = 100 << 8;
         common.y = 100 << 8;
         rare.x = 300 << 8;
         rare.y = 100 << 8;
         board.cursorX = 100;
         board.cursorY = 100;
         for (int i = 0; i < 3; i++) {
            // Three shots at the common fish are enough to reach the level's target.
            board.keyPressed(5);
         }

         assertTrue(board.getResult()[0][0] >= Board.target(2));
         // At status 1 the goal stays unmet until the rare fish is photographed; at status 0 the
         // score alone meets it.
         assertEquals(status == 1 ? 0 : 1, board.getResult()[0][1]);
         board.cursorX = 300;
         board.keyPressed(5);
         assertEquals(1, board.getResult()[0][1]);
      }
   }

   @Test
   public void l_aDiveEndedAtOnceHasNoPhoto() {
      dive(2);
      // '0' ends the dive before any shot is taken.
      key('0');
      waitFor(() -> state() == 12);
      // With no shot taken there is no photo row, and the first page is text 51.
      assertNull(((int[][])get("result"))[1]);
      assertEquals(Resources.getText(51).trim(), ((String[][])get("pageLines"))[0][0]);
   }
}
