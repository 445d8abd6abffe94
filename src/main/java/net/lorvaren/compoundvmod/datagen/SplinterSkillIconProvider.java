/*
 * Copies prepared PNG icons from tools/assets into the resource pack: one 64x64 icon per Splinter
 * skill tree node and one 18x18 mob-effect icon. run does all the work in a single async task. It
 * finds each source file by searching upward from the working directory, reads its bytes, and
 * checks the PNG signature and header size. It then writes the bytes through CachedOutput together
 * with their SHA-256 hash. Read and write failures become UncheckedIOException, and bad signatures
 * or sizes become IllegalStateException. Either one fails the returned future.
 */
package net.lorvaren.compoundvmod.datagen;

import com.google.common.hash.Hashing;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.datagen.v1.FabricPackOutput;
import net.lorvaren.compoundvmod.progression.SplinterSkillTree;
import net.minecraft.data.CachedOutput;
import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;
import net.minecraft.resources.Identifier;

public final class SplinterSkillIconProvider implements DataProvider {
	private final PackOutput.PathProvider textures;
	private final PackOutput.PathProvider mobEffects;

	public SplinterSkillIconProvider(FabricPackOutput output) {
		this.textures = output.createPathProvider(
			PackOutput.Target.RESOURCE_PACK,
			"textures/gui/skill/splinter"
		);
		this.mobEffects = output.createPathProvider(
			PackOutput.Target.RESOURCE_PACK,
			"textures/mob_effect"
		);
	}

	@Override
	public CompletableFuture<?> run(CachedOutput output) {
		// All reads, checks and writes run one after another in one task on the common pool. Any
		// exception thrown inside completes the returned future exceptionally.
		return CompletableFuture.runAsync(() -> {
			for (var node : SplinterSkillTree.nodes()) {
				var iconName = SplinterSkillTree.iconName(node.id());
				// Sources are matched by the node's icon name, so every node needs
				// tools/assets/splinter_skill_icons/<iconName>.png, or the whole run fails.
				var source = sourceIcon(iconName);
				final byte[] png;
				try {
					png = Files.readAllBytes(source);
				} catch (IOException exception) {
					throw new java.io.UncheckedIOException(
						"Could not read cropped Splinter icon " + source,
						exception
					);
				}
				// Skill icons must be exactly 64x64; the potion icon below is checked at 18x18
				// instead.
				validatePng(source, png, 64, 64);

				var path = textures.file(
					Identifier.fromNamespaceAndPath("compoundvmod", iconName),
					"png"
				);
				try {
					// The SHA-256 hash lets the cached output skip writing a file whose content is
					// unchanged.
					output.writeIfNeeded(path, png, Hashing.sha256().hashBytes(png));
				} catch (IOException exception) {
					throw new java.io.UncheckedIOException(
						"Could not write Splinter skill icon " + path,
						exception
					);
				}
			}

			var potionSource = sourcePotionIcon();
			final byte[] potionPng;
			try {
				potionPng = Files.readAllBytes(potionSource);
			} catch (IOException exception) {
				throw new java.io.UncheckedIOException(
					"Could not read Splinter potion icon " + potionSource,
					exception
				);
			}
			validatePng(potionSource, potionPng, 18, 18);
			// Lands at assets/compoundvmod/textures/mob_effect/splinter.png.
			var potionPath = mobEffects.file(
				Identifier.fromNamespaceAndPath("compoundvmod", "splinter"),
				"png"
			);
			try {
				output.writeIfNeeded(potionPath, potionPng, Hashing.sha256().hashBytes(potionPng));
			} catch (IOException exception) {
				throw new java.io.UncheckedIOException(
					"Could not write Splinter potion icon " + potionPath,
					exception
				);
			}
		});
	}

	private static Path sourceIcon(String name) {
		// Uses the same upward search as the potion lookup. The first ancestor directory holding
		// the file wins.
		for (Path cursor = Path.of("").toAbsolutePath(); cursor != null; cursor = cursor.getParent()) {
			var candidate = cursor.resolve(
				"tools/assets/splinter_skill_icons/" + name + ".png"
			);
			if (Files.isRegularFile(candidate)) {
				return candidate;
			}
		}
		throw new IllegalStateException("Could not locate cropped Splinter icon source: " + name);
	}

	private static Path sourcePotionIcon() {
		for (Path cursor = Path.of("").toAbsolutePath(); cursor != null; cursor = cursor.getParent()) {
			var candidate = cursor.resolve("tools/assets/splinter_potion_icon.png");
			if (Files.isRegularFile(candidate)) {
				return candidate;
			}
		}
		throw new IllegalStateException("Could not locate generated Splinter potion icon source");
	}

	/**
	 * Checks the first four signature bytes, then reads width and height as big-endian ints at
	 * offsets 16 and 20. That is where the IHDR data sits, after the 8-byte signature and the
	 * chunk's length and type fields. A 64x64 icon therefore holds 00 00 00 40 twice there. The
	 * length floor of 26 guarantees those eight bytes exist before the ByteBuffer reads them.
	 */
	private static void validatePng(Path source, byte[] bytes, int expectedWidth, int expectedHeight) {
		if (
			bytes.length < 26
			|| (bytes[0] & 0xff) != 0x89
			|| bytes[1] != 'P'
			|| bytes[2] != 'N'
			|| bytes[3] != 'G'
		) {
			throw new IllegalStateException("Invalid PNG signature: " + source);
		}
		var header = java.nio.ByteBuffer.wrap(bytes, 16, 8);
		int width = header.getInt();
		int height = header.getInt();
		if (width != expectedWidth || height != expectedHeight) {
			throw new IllegalStateException(
				source + " must be " + expectedWidth + "x" + expectedHeight
					+ ", got " + width + "x" + height
			);
		}
	}

	@Override
	public String getName() {
		return "Cropped Splinter Skill and Potion Icons";
	}
}
