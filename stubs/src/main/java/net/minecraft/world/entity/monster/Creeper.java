// Stand-in for Minecraft's Creeper: keeps its swell direction and swell progress (no explosion).
package net.minecraft.world.entity.monster;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Creeper extends Monster {
    private int swellDir = -1;
    private int swell;
    private int oldSwell;

    public Creeper(EntityType<? extends Creeper> type, Level level) {
        super(type, level);
    }

    @Override
    public void tick() {
        this.oldSwell = this.swell;
        // Swell only stops at 30 here; Minecraft explodes the creeper on reaching it.
        this.swell = Math.clamp(this.swell + this.swellDir, 0, 30);
        super.tick();
    }

    public int getSwellDir() {
        return this.swellDir;
    }

    public void setSwellDir(int swellDir) {
        this.swellDir = swellDir;
    }

    public float getSwelling(float partialTick) {
        return Mth.lerp(partialTick, (float) this.oldSwell, (float) this.swell) / 28.0F;
    }
}
