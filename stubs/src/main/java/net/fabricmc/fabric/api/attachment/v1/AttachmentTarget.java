// Stand-in for Fabric's AttachmentTarget: attachment getters/setters over a map that the implementing Entity or Level returns.
package net.fabricmc.fabric.api.attachment.v1;

import java.util.Map;

public interface AttachmentTarget {
    /** The implementor's own attachment map (e.g. a HashMap field). */
    Map<AttachmentType<?>, Object> attachmentMap();

    @SuppressWarnings("unchecked")
    default <A> A getAttached(AttachmentType<A> type) {
        return (A) attachmentMap().get(type);
    }

    /** Sets the value (null removes it) and returns the previous one. */
    @SuppressWarnings("unchecked")
    default <A> A setAttached(AttachmentType<A> type, A value) {
        return value == null ? (A) attachmentMap().remove(type) : (A) attachmentMap().put(type, value);
    }

    default <A> A getAttachedOrCreate(AttachmentType<A> type) {
        A value = getAttached(type);
        if (value == null) {
            if (type.initializer() == null) throw new IllegalArgumentException("Attachment type " + type.identifier() + " has no initializer");
            value = type.initializer().get();
            setAttached(type, value);
        }
        return value;
    }

    default <A> A getAttachedOrElse(AttachmentType<A> type, A defaultValue) {
        A value = getAttached(type);
        return value != null ? value : defaultValue;
    }

    default boolean hasAttached(AttachmentType<?> type) {
        return attachmentMap().containsKey(type);
    }

    default <A> A removeAttached(AttachmentType<A> type) {
        return setAttached(type, null);
    }

    /** Copies attachments to a respawned player: all persistent ones if the player stayed alive, else those marked copyOnDeath. */
    static void copyForRespawn(AttachmentTarget original, AttachmentTarget target, boolean alive) {
        for (Map.Entry<AttachmentType<?>, Object> e : original.attachmentMap().entrySet()) {
            AttachmentType<?> type = e.getKey();
            if (alive ? type.persistenceCodec() != null : type.copyOnDeath()) target.attachmentMap().put(type, e.getValue());
        }
    }
}
