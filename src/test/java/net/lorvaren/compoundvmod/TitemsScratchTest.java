package net.lorvaren.compoundvmod;
import org.junit.jupiter.api.Test;
class TitemsScratchTest {
  @Test void s() {
    Game g = new Game();
    System.out.println("STARTED:\n" + g.started);
    System.out.println(g.type("/give @me compoundvmod:compound-v", "slot 1", "key key.use 40"));
    System.out.println("EFFECTS " + g.player().getActiveEffects());
    System.out.println(g.type("/give @me compoundvmod:compound-v", "slot 1", "key key.use 40"));
    System.out.println("INV " + g.player().getInventory().getItem(0));
  }
}
