/*
 * Runs on CatGame's 100 ms timer and advances the tick counters update consumes, only on the game
 * screen with no dialog and no caught cat.
 */
import java.util.TimerTask;

final class GameTimerTask extends TimerTask {
  private final CatGame game;

  GameTimerTask(CatGame game) {
    this.game = game;
  }

  public final void run() {
    if (!this.game.dialogShown &&
        this.game.screen == MainCanvas.GAME &&
        !this.game.caught) {
      this.game.hitWindow++;
      for (int i = 0; i < this.game.chosenOption; i++)
        this.game.pressTimer[i]++;
      this.game.frameCounter++;
    }
  }
}
