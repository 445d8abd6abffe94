// Stand-in for Minecraft's ItemStack: an item, a count and a typed component map over the item's defaults.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> patch = new HashMap<>();
    private final Map<DataComponentType<?>, Boolean> removed = new HashMap<>();

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public Item getItem() {
        return isEmpty() ? null : item;
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || count <= 0;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        setCount(count - amount);
    }

    public void consume(int amount, LivingEntity entity) {
        if (!(entity instanceof Player player) || !player.hasInfiniteMaterials()) {
            shrink(amount);
        }
    }

    public boolean is(Item other) {
        return !isEmpty() && item == other;
    }

    public boolean is(TagKey<Item> tag) {
        return !isEmpty() && item.id() != null && tag.contains(item.id());
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        if (item == null || removed.containsKey(type)) {
            return null;
        }
        Object value = patch.containsKey(type) ? patch.get(type) : item.components.get(type);
        return (T) value;
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    public boolean has(DataComponentType<?> type) {
        return get(type) != null;
    }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<T> type, T value) {
        T old = get(type);
        removed.remove(type);
        // Stores the value even when it equals the item's default, which vanilla drops from the
        // patch, so such a stack then fails isSameItemSameComponents against a fresh one.
        patch.put(type, value);
        return old;
    }

    public <T> T remove(DataComponentType<? extends T> type) {
        T old = get(type);
        patch.remove(type);
        removed.put(type, true);
        return old;
    }

    public int getMaxStackSize() {
        Integer size = get(DataComponents.MAX_STACK_SIZE);
        return size == null ? 64 : size;
    }

    public int getMaxDamage() {
        Integer max = get(DataComponents.MAX_DAMAGE);
        return max == null ? 0 : max;
    }

    public int getDamageValue() {
        Integer damage = get(DataComponents.DAMAGE);
        return damage == null ? 0 : damage;
    }

    /**
     * Clamps only below; vanilla also caps damage at the maximum.
     */
    public void setDamageValue(int damage) {
        set(DataComponents.DAMAGE, Math.max(0, damage));
    }

    public boolean isDamageableItem() {
        return getMaxDamage() > 0;
    }

    public void hurtAndBreak(int amount, LivingEntity entity, InteractionHand hand) {
        if (!isDamageableItem() || entity instanceof Player player && player.hasInfiniteMaterials()) {
            return;
        }
        // Every point lands; vanilla first reduces the amount through enchantments such as
        // Unbreaking.
        int damage = getDamageValue() + amount;
        setDamageValue(damage);
        if (damage >= getMaxDamage()) {
            shrink(1);
            setDamageValue(0);
        }
    }

    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        return isEmpty() ? InteractionResult.PASS : item.use(level, player, hand);
    }

    public InteractionResult interactLivingEntity(Player player, LivingEntity target, InteractionHand hand) {
        return isEmpty() ? InteractionResult.PASS : item.interactLivingEntity(this, player, target, hand);
    }

    public ItemStack finishUsingItem(Level level, LivingEntity entity) {
        return item.finishUsingItem(this, level, entity);
    }

    public int getUseDuration(LivingEntity entity) {
        return isEmpty() ? 0 : item.getUseDuration(this, entity);
    }

    /**
     * Ignores a custom name, which vanilla shows first.
     */
    public Component getHoverName() {
        return isEmpty() ? Component.literal("Air") : item.getName(this);
    }

    public ItemStack copy() {
        return copyWithCount(getCount());
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = new ItemStack(item, count);
        copy.patch.putAll(patch);
        copy.removed.putAll(removed);
        return copy;
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.isEmpty() ? b.isEmpty() : !b.isEmpty() && a.item == b.item;
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return isSameItem(a, b) && (a.isEmpty() || Objects.equals(a.patch, b.patch) && a.removed.keySet().equals(b.removed.keySet()));
    }

    @Override
    public String toString() {
        return isEmpty() ? "0 air" : count + " " + item;
    }
}
