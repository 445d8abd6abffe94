// Stand-in for Minecraft's EntityTypes: the vanilla entity types the mod names, registered under minecraft:.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.animal.goat.Goat;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.animal.nautilus.AbstractNautilus;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.illager.Pillager;
import net.minecraft.world.entity.monster.spider.Spider;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.monster.zombie.Husk;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.minecart.Minecart;

public class EntityTypes {
    /**
     * These two generic factories give many types a plain PathfinderMob or Monster, such as
     * axolotl, cat, blaze and skeleton, where Minecraft builds each type's own class.
     */
    private static final EntityType.EntityFactory<PathfinderMob> CREATURE = (type, level) -> new PathfinderMob(type, level) {
    };
    private static final EntityType.EntityFactory<Monster> HOSTILE = (type, level) -> new Monster(type, level) {
    };

    public static final EntityType<PathfinderMob> ALLAY = register("allay", CREATURE, MobCategory.CREATURE, 0.35F, 0.6F);
    public static final EntityType<ArmorStand> ARMOR_STAND = register("armor_stand", ArmorStand::new, MobCategory.MISC, 0.5F, 1.975F);
    /**
     * Minecraft puts water mobs such as axolotl, cod, dolphin and squid in their own water
     * categories, but here they are CREATURE.
     */
    public static final EntityType<PathfinderMob> AXOLOTL = register("axolotl", CREATURE, MobCategory.CREATURE, 0.75F, 0.42F);
    /**
     * No registration here calls fireImmune(), so blaze, magma cube, wither, ender dragon and
     * warden are not fire immune, unlike Minecraft.
     */
    public static final EntityType<Monster> BLAZE = register("blaze", HOSTILE, MobCategory.MONSTER, 0.6F, 1.8F);
    public static final EntityType<Monster> BREEZE = register("breeze", HOSTILE, MobCategory.MONSTER, 0.6F, 1.77F);
    public static final EntityType<PathfinderMob> CAT = register("cat", CREATURE, MobCategory.CREATURE, 0.6F, 0.7F);
    public static final EntityType<PathfinderMob> COD = register("cod", CREATURE, MobCategory.CREATURE, 0.5F, 0.3F);
    public static final EntityType<Cow> COW = register("cow", Cow::new, MobCategory.CREATURE, 0.9F, 1.4F);
    public static final EntityType<Creeper> CREEPER = register("creeper", Creeper::new, MobCategory.MONSTER, 0.6F, 1.7F);
    public static final EntityType<PathfinderMob> DOLPHIN = register("dolphin", CREATURE, MobCategory.CREATURE, 0.9F, 0.6F);
    public static final EntityType<PathfinderMob> DONKEY = register("donkey", CREATURE, MobCategory.CREATURE, 1.4F, 1.5F);
    public static final EntityType<Monster> DROWNED = register("drowned", HOSTILE, MobCategory.MONSTER, 0.6F, 1.95F);
    public static final EntityType<Monster> ELDER_GUARDIAN = register("elder_guardian", HOSTILE, MobCategory.MONSTER, 2.0F, 2.0F);
    public static final EntityType<EnderDragon> ENDER_DRAGON = register("ender_dragon", EnderDragon::new, MobCategory.MONSTER, 16.0F, 8.0F);
    public static final EntityType<EnderMan> ENDERMAN = register("enderman", EnderMan::new, MobCategory.MONSTER, 0.6F, 2.9F);
    public static final EntityType<PathfinderMob> GLOW_SQUID = register("glow_squid", CREATURE, MobCategory.CREATURE, 0.8F, 0.8F);
    public static final EntityType<Goat> GOAT = register("goat", Goat::new, MobCategory.CREATURE, 0.9F, 1.3F);
    public static final EntityType<Monster> GUARDIAN = register("guardian", HOSTILE, MobCategory.MONSTER, 0.85F, 0.85F);
    public static final EntityType<PathfinderMob> HORSE = register("horse", CREATURE, MobCategory.CREATURE, 1.4F, 1.6F);
    public static final EntityType<Husk> HUSK = register("husk", Husk::new, MobCategory.MONSTER, 0.6F, 1.95F);
    public static final EntityType<IronGolem> IRON_GOLEM = register("iron_golem", IronGolem::new, MobCategory.MISC, 1.4F, 2.7F);
    public static final EntityType<ItemEntity> ITEM = register("item", ItemEntity::new, MobCategory.MISC, 0.25F, 0.25F);
    public static final EntityType<Monster> MAGMA_CUBE = register("magma_cube", HOSTILE, MobCategory.MONSTER, 0.52F, 0.52F);
    public static final EntityType<Minecart> MINECART = register("minecart", Minecart::new, MobCategory.MISC, 0.98F, 0.7F);
    public static final EntityType<AbstractNautilus> NAUTILUS = register("nautilus", (type, level) -> new AbstractNautilus(type, level) {
    }, MobCategory.CREATURE, 0.875F, 0.95F);
    public static final EntityType<PathfinderMob> PANDA = register("panda", CREATURE, MobCategory.CREATURE, 1.3F, 1.25F);
    public static final EntityType<PathfinderMob> PARROT = register("parrot", CREATURE, MobCategory.CREATURE, 0.5F, 0.9F);
    public static final EntityType<Pillager> PILLAGER = register("pillager", Pillager::new, MobCategory.MONSTER, 0.6F, 1.95F);
    public static final EntityType<Player> PLAYER = register("player", (type, level) -> null, MobCategory.MISC, 0.6F, 1.8F, 1.62F);
    public static final EntityType<PathfinderMob> PUFFERFISH = register("pufferfish", CREATURE, MobCategory.CREATURE, 0.7F, 0.7F);
    public static final EntityType<PathfinderMob> SALMON = register("salmon", CREATURE, MobCategory.CREATURE, 0.7F, 0.4F);
    public static final EntityType<Monster> SHULKER = register("shulker", HOSTILE, MobCategory.MONSTER, 1.0F, 1.0F);
    public static final EntityType<Monster> SKELETON = register("skeleton", HOSTILE, MobCategory.MONSTER, 0.6F, 1.99F);
    public static final EntityType<Monster> SLIME = register("slime", HOSTILE, MobCategory.MONSTER, 0.52F, 0.52F);
    public static final EntityType<PathfinderMob> SNOW_GOLEM = register("snow_golem", CREATURE, MobCategory.MISC, 0.7F, 1.9F);
    public static final EntityType<Spider> SPIDER = register("spider", Spider::new, MobCategory.MONSTER, 1.4F, 0.9F);
    public static final EntityType<PathfinderMob> SQUID = register("squid", CREATURE, MobCategory.CREATURE, 0.8F, 0.8F);
    public static final EntityType<PathfinderMob> TADPOLE = register("tadpole", CREATURE, MobCategory.CREATURE, 0.4F, 0.3F);
    public static final EntityType<PathfinderMob> TROPICAL_FISH = register("tropical_fish", CREATURE, MobCategory.CREATURE, 0.5F, 0.4F);
    public static final EntityType<PathfinderMob> TURTLE = register("turtle", CREATURE, MobCategory.CREATURE, 1.2F, 0.4F);
    public static final EntityType<Monster> VEX = register("vex", HOSTILE, MobCategory.MONSTER, 0.4F, 0.8F);
    public static final EntityType<Villager> VILLAGER = register("villager", Villager::new, MobCategory.MISC, 0.6F, 1.95F);
    public static final EntityType<PathfinderMob> WANDERING_TRADER = register("wandering_trader", CREATURE, MobCategory.CREATURE, 0.6F, 1.95F);
    public static final EntityType<Warden> WARDEN = register("warden", Warden::new, MobCategory.MONSTER, 0.9F, 2.9F);
    public static final EntityType<WitherBoss> WITHER = register("wither", WitherBoss::new, MobCategory.MONSTER, 0.9F, 3.5F);
    public static final EntityType<Wolf> WOLF = register("wolf", Wolf::new, MobCategory.CREATURE, 0.6F, 0.85F);
    public static final EntityType<Zombie> ZOMBIE = register("zombie", Zombie::new, MobCategory.MONSTER, 0.6F, 1.95F);

    private static <T extends Entity> EntityType<T> register(String name, EntityType.EntityFactory<T> factory,
            MobCategory category, float width, float height) {
        // The derived eye height is 0.85 times the height, so a zombie of height 1.95 gets 1.6575.
        // This applies to every type except the player. Minecraft gives many types their own eye
        // height, so eye positions here can differ from the game.
        return register(name, factory, category, width, height, height * 0.85F);
    }

    private static <T extends Entity> EntityType<T> register(String name, EntityType.EntityFactory<T> factory,
            MobCategory category, float width, float height, float eyeHeight) {
        Identifier id = Identifier.fromNamespaceAndPath("minecraft", name);
        EntityType<T> type = EntityType.Builder.of(factory, category).sized(width, height).eyeHeight(eyeHeight)
            .build(ResourceKey.create(Registries.ENTITY_TYPE, id));
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, id, type);
    }
}
