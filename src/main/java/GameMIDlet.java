/*
 * Sets up the shared objects once, then runs a loop on its own thread. Each pass, about every 40
 * ms plus work time, handles queued keys and suspends, advances the splash, the menu background or
 * the game, and paints. The splash ends when tickSplash returns false, and the main menu opens
 * then. All game work happens while holding the MIDlet's lock; the phone's own threads only queue
 * events or set flags.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet frame: one full-screen canvas and the frame loop that runs the splash, the menus and
 * the game through the hooks below.
 */
public abstract class GameMIDlet extends MIDlet implements Runnable {
   /**
    * Set in startApp from the full-screen canvas and read everywhere for layout.
    */
   static int screenWidth;
   static int screenHeight;
   static Sound sound;
   static CommandBar commandBar;
   static MenuScreen menuScreen;
   static HighScores highScores;
   /**
    * The game, as the menu, the command bar and the high-score view call it.
    */
   static LevelSource game;
   /**
    * Timer milliseconds between two frames.
    */
   private static final int FRAME_TIME = 40;
   /**
    * Timer milliseconds between two advances of Storage.tickCount.
    */
   private static final int TICK_TIME = 3000;
   final Screen screen = new Screen();
   private Graphics graphics;
   /**
    * Key events waiting for the frame loop: key code, game action, 0 pressed or 1 released.
    */
   private final Vector events = new Vector();
   /**
    * Set by pauseApp and hideNotify on the phone's threads, and consumed by the frame loop.
    */
   private volatile boolean suspendRequested;
   private Thread thread;
   /**
    * True while the splash shows; every key then goes to onKeyPressed.
    */
   private boolean splash = true;
   /**
    * Cleared by destroyApp; the loop then ends after the frame under way.
    */
   private volatile boolean running = true;

   protected abstract void initBackground();

   protected abstract void loadGame();

   protected abstract void saveGame();

   protected abstract void autoSave();

   protected abstract void suspendGame();

   protected abstract void preloadImages();

   protected abstract void releaseImages();

   protected abstract void paintSplash(Graphics g);

   protected abstract boolean tickSplash(int timer);

   protected abstract void updateSound();

   protected abstract void updateBackground(int delta);

   protected abstract void paintBackground(Graphics g);

   public abstract void updateFrame(int delta, int timer);

   public abstract void applyMenuMode();

   public abstract void paintFrame(Graphics g);

   public abstract void onKeyPressed(int keyCode, int gameAction);

   public abstract void onKeyReleased(int keyCode, int gameAction);

   protected void startApp() {
      // Runs once: a resume after pauseApp finds the thread and leaves everything as it was.
      if (this.thread == null) {
         this.screen.setFullScreenMode(true);
         // Read after full-screen mode is set, so these are the full-screen sizes.
         screenWidth = this.screen.getWidth();
         screenHeight = this.screen.getHeight();
         // The subclass must also implement LevelSource, or this cast throws.
         game = (LevelSource)this;
         sound = new Sound();
         commandBar = new CommandBar();
         menuScreen = new MenuScreen(this);
         highScores = new HighScores();
         Display.getDisplay(this).setCurrent(this.screen);
         this.thread = new Thread(this);
         this.thread.start();
      }
   }

   protected void pauseApp() {
      this.suspendRequested = true;
   }

   protected void destroyApp(boolean unconditional) {
      this.running = false;
      this.saveGame();
   }

   /**
    * Ends the program from the menu's exit item.
    */
   void exit() {
      this.destroyApp(true);
      this.notifyDestroyed();
   }

   /**
    * Paints the current frame into the canvas's buffer and shows it. What a frame leaves unpainted
    * keeps the previous frame's pixels.
    */
   public void refresh() {
      Graphics g = this.graphics;
      g.setClip(0, 0, screenWidth, screenHeight);
      if (this.splash) {
         this.paintSplash(g);
      } else if (menuScreen.visible) {
         // The background moves under the menu and asks for the whole screen each time it does.
         if (Storage.fullRepaint) {
            Storage.fullRepaint = false;
            this.paintBackground(g);
         }

         menuScreen.paint(g);
      } else {
         this.paintFrame(g);
         // The clip is reset because paintFrame may leave its own, and the bar must reach the
         // bottom corners.
         g.setClip(0, 0, screenWidth, screenHeight);
         commandBar.paint(g);
      }

      this.screen.flushGraphics();
   }

   public void run() {
      this.graphics = this.screen.getGraphics();
      long start = System.currentTimeMillis();
      long last = start;
      synchronized (this) {
         this.updateSound();
         this.loadGame();
         this.preloadImages();
      }

      while (this.running) {
         // The game runs on this thread alone: keys and suspends that the phone reports on its
         // own thread wait in the queue until here.
         synchronized (this) {
            long now = System.currentTimeMillis();
            // timer counts from start and feeds the splash and the ticks; delta is the time since
            // the previous frame, sleep included.
            int timer = (int)(now - start);
            int delta = (int)(now - last);
            last = now;
            this.handleEvents();
            if (this.splash) {
               if (!this.tickSplash(timer)) {
                  this.releaseImages();
                  this.initBackground();
                  this.splash = false;
                  menuScreen.show(1);
               }
            } else {
               // Every 3000 ms of running time advances the tick count by one.
               Storage.tickCount = timer / TICK_TIME;
               this.applyMenuMode();
               if (menuScreen.visible) {
                  this.updateBackground(delta);
               } else {
                  this.updateFrame(delta, timer);
               }
            }

            this.refresh();
         }

         try {
            // The sleep comes after the lock is released; an interrupt only shortens it.
            Thread.sleep(FRAME_TIME);
         } catch (InterruptedException e) {
         }
      }
   }

   private void handleEvents() {
      // A suspend is handled before keys. During the splash it is dropped, since there is no game
      // to save.
      if (this.suspendRequested) {
         this.suspendRequested = false;
         if (!this.splash) {
            this.suspendGame();
            this.autoSave();
         }
      }

      // Vector's methods lock the vector, so the canvas can add while this loop removes. Events
      // leave in the order they came.
      while (!this.events.isEmpty()) {
         int[] event = (int[])this.events.elementAt(0);
         this.events.removeElementAt(0);
         int keyCode = event[0];
         int action = event[1];
         // A press goes to the splash, to the menu, or first to the command bar and only then to
         // the game.
         if (event[2] == 0) {
            if (this.splash) {
               this.onKeyPressed(keyCode, action);
            } else if (menuScreen.visible) {
               menuScreen.keyPressed(keyCode, action);
            } else if (!commandBar.keyPressed(keyCode)) {
               this.onKeyPressed(keyCode, action);
            }
         } else if (!this.splash && !menuScreen.visible && keyCode != CommandBar.LEFT && keyCode != CommandBar.RIGHT) {
            this.onKeyReleased(keyCode, action);
         }
      }
   }

   /**
    * The one canvas the game is drawn on.
    */
   class Screen extends GameCanvas {
      Screen() {
         // false keeps key events coming to keyPressed and keyReleased instead of suppressing
         // them.
         super(false);
      }

      /**
       * Overridden here so run in the outer class can call it. The Graphics draws into the buffer
       * that flushGraphics shows.
       */
      public Graphics getGraphics() {
         return super.getGraphics();
      }

      protected void keyPressed(int keyCode) {
         GameMIDlet.this.events.addElement(new int[]{keyCode, this.action(keyCode), 0});
      }

      protected void keyReleased(int keyCode) {
         GameMIDlet.this.events.addElement(new int[]{keyCode, this.action(keyCode), 1});
      }

      private int action(int keyCode) {
         // Soft keys have no game action.
         return keyCode == CommandBar.LEFT || keyCode == CommandBar.RIGHT ? 0 : this.getGameAction(keyCode);
      }

      /**
       * Losing the screen counts as a pause.
       */
      protected void hideNotify() {
         GameMIDlet.this.suspendRequested = true;
      }
   }
}
