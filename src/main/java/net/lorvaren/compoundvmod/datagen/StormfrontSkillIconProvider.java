/*
 * Draws one icon per Stormfront skill tree node with Java2D and stores each as a PNG under
 * textures/gui/skill/stormfront_white. Each icon is painted on a 32x32 ARGB canvas in a fixed
 * order: a transparent clear, the shared backing plate, then a glyph chosen by icon name. It is
 * then scaled 2x with nearest-neighbour sampling into a 64x64 image, so every source pixel becomes
 * a hard-edged 2x2 block. All drawing helpers share one Graphics2D and overwrite its color and
 * stroke. bolt restores the 2-pixel stroke afterwards, which the helpers that draw after it rely
 * on.
 */
package net.lorvaren.compoundvmod.datagen;

import com.google.common.hash.Hashing;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;

import net.fabricmc.fabric.api.datagen.v1.FabricPackOutput;
import net.lorvaren.compoundvmod.progression.StormfrontSkillTree;
import net.minecraft.data.CachedOutput;
import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;
import net.minecraft.resources.Identifier;

/** Draws the Stormfront skill icons at 32x32 and upscales them to 64x64 PNGs. */
public final class StormfrontSkillIconProvider implements DataProvider {
	/**
	 * Every coordinate in the drawing methods assumes this 32x32 grid.
	 */
	private static final int SOURCE_SIZE = 32;
	/**
	 * Exactly twice SOURCE_SIZE, so scaling maps each source pixel onto a whole 2x2 block with no
	 * uneven rows.
	 */
	private static final int OUTPUT_SIZE = 64;
	private static final Color TRANSPARENT = new Color(0, 0, 0, 0);
	/**
	 * The two plate colors have alpha below 255, so the backing is partly see-through, while the
	 * ice and core colors are fully opaque.
	 */
	private static final Color PLATE = new Color(8, 15, 22, 224);
	private static final Color PLATE_INNER = new Color(18, 31, 42, 232);
	private static final Color ICE_DARK = new Color(96, 130, 151, 255);
	private static final Color ICE = new Color(201, 233, 255, 255);
	private static final Color WHITE = new Color(248, 253, 255, 255);
	private static final Color CORE = new Color(255, 255, 255, 255);

	private final PackOutput.PathProvider textures;

	public StormfrontSkillIconProvider(FabricPackOutput output) {
		this.textures = output.createPathProvider(
			PackOutput.Target.RESOURCE_PACK,
			"textures/gui/skill/stormfront_white"
		);
	}

	@Override
	public CompletableFuture<?> run(CachedOutput output) {
		// The node list is fetched on the calling thread before the task starts, and the lambda
		// then iterates that captured list.
		var nodes = StormfrontSkillTree.nodes();
		return CompletableFuture.runAsync(() -> {
			for (var node : nodes) {
				var iconName = StormfrontSkillTree.iconName(node.id());
				// Throws IllegalArgumentException for any icon name without a design in drawGlyph,
				// which fails the whole future.
				var png = encodePng(iconName);
				var id = Identifier.fromNamespaceAndPath("compoundvmod", iconName);
				var path = textures.file(id, "png");

				try {
					output.writeIfNeeded(path, png, Hashing.sha256().hashBytes(png));
				} catch (IOException exception) {
					throw new java.io.UncheckedIOException(
						"Could not write Stormfront skill icon " + path,
						exception
					);
				}
			}
		});
	}

	private static byte[] encodePng(String iconName) {
		var source = new BufferedImage(SOURCE_SIZE, SOURCE_SIZE, BufferedImage.TYPE_INT_ARGB);
		var graphics = source.createGraphics();
		// prepare must come first, because it clears the canvas and sets the composite and stroke
		// that the later steps use. The plate is drawn before the glyph so the glyph lands on top
		// of it.
		prepare(graphics);
		drawPlate(graphics);
		drawGlyph(graphics, iconName);
		graphics.dispose();

		BufferedImage output = new BufferedImage(
			OUTPUT_SIZE,
			OUTPUT_SIZE,
			BufferedImage.TYPE_INT_ARGB
		);
		var scale = output.createGraphics();
		// The Src composite plus a fill with fully transparent black makes every output pixel
		// start at alpha 0.
		scale.setComposite(AlphaComposite.Src);
		scale.setColor(TRANSPARENT);
		scale.fillRect(0, 0, OUTPUT_SIZE, OUTPUT_SIZE);
		scale.setRenderingHint(
			RenderingHints.KEY_INTERPOLATION,
			RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR
		);
		scale.setRenderingHint(
			RenderingHints.KEY_ANTIALIASING,
			RenderingHints.VALUE_ANTIALIAS_OFF
		);
		// Stretching 32 to 64 under the nearest-neighbour hint duplicates pixels instead of
		// blending neighbours, which keeps the pixel-art look.
		scale.drawImage(source, 0, 0, OUTPUT_SIZE, OUTPUT_SIZE, null);
		scale.dispose();

		try (var bytes = new ByteArrayOutputStream()) {
			// ImageIO.write returns false rather than throwing when no writer exists for the
			// format, so that case is checked separately.
			if (!ImageIO.write(output, "PNG", bytes)) {
				throw new IllegalStateException("No PNG writer is available for Stormfront skill datagen");
			}
			return bytes.toByteArray();
		} catch (IOException exception) {
			throw new java.io.UncheckedIOException(
				"Could not encode Stormfront skill icon " + iconName,
				exception
			);
		}
	}

	private static void prepare(Graphics2D graphics) {
		// With the Src composite, every later fill replaces pixels outright instead of blending.
		// The alpha-92 highlights in drawPlate therefore leave translucent pixels in the plate
		// rather than tinting it.
		graphics.setComposite(AlphaComposite.Src);
		graphics.setColor(TRANSPARENT);
		graphics.fillRect(0, 0, SOURCE_SIZE, SOURCE_SIZE);
		graphics.setRenderingHint(
			RenderingHints.KEY_ANTIALIASING,
			RenderingHints.VALUE_ANTIALIAS_OFF
		);
		graphics.setRenderingHint(
			RenderingHints.KEY_RENDERING,
			RenderingHints.VALUE_RENDER_SPEED
		);
		// This 2-pixel square-capped stroke is the default that drawOval, drawLine and drawRect
		// calls use throughout. bolt resets to it after drawing.
		graphics.setStroke(new BasicStroke(2.0F, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
	}

	/**
	 * The two overlapping rectangles make a 30x30 plate with the four corner pixels cut away. For
	 * example, (1,1) lies in neither rectangle. A 1-pixel dark frame sits one pixel inside the
	 * plate edge, and a 24x24 inner panel covers x and y 4..27.
	 */
	private static void drawPlate(Graphics2D graphics) {
		graphics.setColor(PLATE);
		graphics.fillRect(2, 1, 28, 30);
		graphics.fillRect(1, 2, 30, 28);
		graphics.setColor(ICE_DARK);
		graphics.fillRect(3, 2, 26, 1);
		graphics.fillRect(2, 3, 1, 26);
		graphics.fillRect(29, 3, 1, 26);
		graphics.fillRect(3, 29, 26, 1);
		graphics.setColor(PLATE_INNER);
		graphics.fillRect(4, 4, 24, 24);
		graphics.setColor(new Color(ICE.getRed(), ICE.getGreen(), ICE.getBlue(), 92));
		graphics.fillRect(5, 5, 8, 1);
		graphics.fillRect(5, 6, 1, 5);
		graphics.fillRect(23, 26, 4, 1);
	}

	private static void drawGlyph(Graphics2D graphics, String name) {
		// Icon names must match these strings exactly. Any new node in the skill tree needs a case
		// here, or datagen throws.
		switch (name) {
			case "core" -> drawCore(graphics);
			case "control" -> drawControl(graphics);
			case "mobility" -> drawMobility(graphics);
			case "pressure" -> drawPressure(graphics);
			case "sustain" -> drawSustain(graphics);
			case "signature" -> drawSignature(graphics);
			case "overcharge" -> drawOvercharge(graphics);
			case "mastery" -> drawMastery(graphics);
			case "grounding_field" -> drawGroundingField(graphics);
			case "flash_step" -> drawFlashStep(graphics);
			case "whiteout" -> drawWhiteout(graphics);
			case "storm_crown" -> drawStormCrown(graphics);
			default -> throw new IllegalArgumentException("No Stormfront icon design for " + name);
		}
	}

	private static void drawCore(Graphics2D graphics) {
		graphics.setColor(ICE_DARK);
		graphics.drawOval(7, 7, 17, 17);
		graphics.setColor(ICE);
		graphics.drawOval(9, 9, 13, 13);
		bolt(graphics, 17, 6, 11, 26, 2);
		spark(graphics, 6, 16);
		spark(graphics, 26, 15);
	}

	private static void drawControl(Graphics2D graphics) {
		graphics.setColor(ICE_DARK);
		graphics.drawOval(8, 8, 16, 16);
		graphics.setColor(ICE);
		graphics.drawLine(16, 5, 16, 10);
		graphics.drawLine(16, 22, 16, 27);
		graphics.drawLine(5, 16, 10, 16);
		graphics.drawLine(22, 16, 27, 16);
		graphics.setColor(CORE);
		graphics.fillRect(14, 14, 5, 5);
		branch(graphics, 16, 14, 11, 9);
		branch(graphics, 18, 17, 24, 12);
		branch(graphics, 15, 18, 10, 24);
	}

	private static void drawMobility(Graphics2D graphics) {
		graphics.setColor(ICE_DARK);
		graphics.fillRect(5, 10, 9, 2);
		graphics.fillRect(3, 15, 9, 2);
		graphics.fillRect(6, 20, 7, 2);
		graphics.setColor(ICE);
		graphics.fillPolygon(new Polygon(
			new int[] {14, 25, 20, 27, 12, 16},
			new int[] {6, 6, 13, 13, 27, 18},
			6
		));
		graphics.setColor(CORE);
		graphics.fillRect(18, 8, 3, 7);
		graphics.fillRect(15, 15, 5, 3);
	}

	private static void drawPressure(Graphics2D graphics) {
		chainLink(graphics, 7, 9, 10, 8);
		chainLink(graphics, 15, 13, 10, 8);
		graphics.setColor(CORE);
		graphics.fillRect(13, 14, 7, 3);
		branch(graphics, 10, 10, 6, 5);
		branch(graphics, 23, 20, 27, 25);
	}

	/**
	 * The smaller PLATE_INNER hexagon is painted over the dark one and leaves only a dark rim,
	 * then the bolt goes over both.
	 */
	private static void drawSustain(Graphics2D graphics) {
		graphics.setColor(ICE_DARK);
		graphics.fillPolygon(new Polygon(
			new int[] {16, 25, 23, 16, 9, 7},
			new int[] {5, 9, 20, 27, 20, 9},
			6
		));
		graphics.setColor(PLATE_INNER);
		graphics.fillPolygon(new Polygon(
			new int[] {16, 22, 20, 16, 12, 10},
			new int[] {8, 11, 19, 23, 19, 11},
			6
		));
		bolt(graphics, 17, 9, 12, 23, 2);
	}

	private static void drawSignature(Graphics2D graphics) {
		graphics.setColor(ICE_DARK);
		graphics.fillRect(15, 6, 3, 18);
		graphics.fillRect(10, 22, 12, 2);
		graphics.setColor(ICE);
		graphics.fillPolygon(new Polygon(
			new int[] {16, 12, 20},
			new int[] {4, 10, 10},
			3
		));
		graphics.fillRect(14, 10, 5, 12);
		graphics.setColor(CORE);
		graphics.fillRect(16, 8, 2, 12);
		branch(graphics, 14, 14, 9, 10);
		branch(graphics, 19, 17, 24, 12);
	}

	/**
	 * The inner 12x12 fill leaves a 2-pixel dark frame from the 16x16 block. The ice drawRect then
	 * outlines that block with the default 2-pixel stroke.
	 */
	private static void drawOvercharge(Graphics2D graphics) {
		graphics.setColor(ICE_DARK);
		graphics.fillRect(8, 9, 16, 16);
		graphics.fillRect(12, 6, 3, 3);
		graphics.fillRect(18, 6, 3, 3);
		graphics.setColor(PLATE_INNER);
		graphics.fillRect(10, 11, 12, 12);
		graphics.setColor(ICE);
		graphics.drawRect(8, 9, 16, 16);
		bolt(graphics, 17, 10, 12, 24, 2);
		graphics.setColor(CORE);
		graphics.fillRect(11, 12, 3, 2);
		graphics.fillRect(19, 20, 2, 2);
	}

	/**
	 * The ice crown is the dark crown inset by about two pixels, so the dark shape shows only as
	 * an outline around it.
	 */
	private static void drawMastery(Graphics2D graphics) {
		graphics.setColor(ICE_DARK);
		graphics.fillPolygon(new Polygon(
			new int[] {6, 11, 16, 21, 26, 24, 8},
			new int[] {10, 16, 7, 16, 10, 24, 24},
			7
		));
		graphics.setColor(ICE);
		graphics.fillPolygon(new Polygon(
			new int[] {8, 12, 16, 20, 24, 22, 10},
			new int[] {12, 18, 10, 18, 12, 22, 22},
			7
		));
		graphics.setColor(CORE);
		graphics.fillRect(10, 24, 12, 2);
		bolt(graphics, 17, 8, 13, 22, 1);
	}

	private static void drawGroundingField(Graphics2D graphics) {
		bolt(graphics, 17, 5, 12, 19, 2);
		graphics.setColor(ICE);
		graphics.fillRect(14, 18, 4, 6);
		graphics.fillRect(7, 24, 18, 2);
		graphics.setColor(ICE_DARK);
		graphics.fillRect(4, 27, 10, 2);
		graphics.fillRect(18, 27, 10, 2);
		branch(graphics, 13, 24, 8, 28);
		branch(graphics, 18, 24, 24, 28);
	}

	private static void drawFlashStep(Graphics2D graphics) {
		graphics.setColor(ICE_DARK);
		graphics.fillRect(4, 9, 10, 2);
		graphics.fillRect(2, 15, 10, 2);
		graphics.fillRect(5, 21, 8, 2);
		graphics.setColor(ICE);
		graphics.fillPolygon(new Polygon(
			new int[] {15, 27, 22, 27, 13, 17},
			new int[] {5, 8, 14, 15, 27, 17},
			6
		));
		graphics.setColor(CORE);
		graphics.fillRect(20, 9, 3, 6);
		graphics.fillRect(17, 15, 4, 3);
		spark(graphics, 25, 24);
	}

	private static void drawWhiteout(Graphics2D graphics) {
		graphics.setColor(ICE_DARK);
		graphics.drawOval(6, 8, 20, 16);
		graphics.setColor(ICE);
		graphics.drawLine(7, 16, 12, 12);
		graphics.drawLine(7, 16, 12, 20);
		graphics.drawLine(25, 16, 20, 12);
		graphics.drawLine(25, 16, 20, 20);
		graphics.fillOval(13, 11, 7, 10);
		graphics.setColor(CORE);
		graphics.fillRect(15, 13, 3, 6);
		bolt(graphics, 18, 5, 12, 27, 1);
	}

	private static void drawStormCrown(Graphics2D graphics) {
		graphics.setColor(ICE_DARK);
		graphics.drawOval(6, 6, 20, 20);
		graphics.setColor(ICE);
		graphics.fillPolygon(new Polygon(
			new int[] {7, 11, 16, 21, 25, 23, 9},
			new int[] {13, 18, 10, 18, 13, 24, 24},
			7
		));
		graphics.setColor(CORE);
		graphics.fillRect(10, 24, 12, 2);
		branch(graphics, 8, 11, 5, 7);
		branch(graphics, 24, 11, 27, 7);
		bolt(graphics, 17, 5, 13, 20, 1);
	}

	/**
	 * Draws a dark outer rectangle with a lighter one inside, inset 2 pixels left and right and 1
	 * pixel top and bottom. drawPressure overlaps two of these offset by (8,4).
	 */
	private static void chainLink(Graphics2D graphics, int x, int y, int width, int height) {
		graphics.setColor(ICE_DARK);
		graphics.drawRect(x, y, width, height);
		graphics.setColor(ICE);
		graphics.drawRect(x + 2, y + 1, width - 4, height - 2);
	}

	/**
	 * Draws a zigzag of four points twice: first dark with a stroke 2 wider, then in the core
	 * color at the given width, so a 1-pixel dark edge shows on each side. For bolt(17, 6, 11, 26,
	 * 2), (26-6)/2 is 10, so midY is 16 and the path is (17,6), (13,16), (18,16), (11,26). The max
	 * with 2 keeps the kink at least 2 pixels below the top for short or inverted spans.
	 */
	private static void bolt(Graphics2D graphics, int topX, int topY, int bottomX, int bottomY, int width) {
		int midY = topY + Math.max(2, (bottomY - topY) / 2);
		graphics.setColor(ICE_DARK);
		graphics.setStroke(new BasicStroke(width + 2.0F, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
		graphics.drawPolyline(
			new int[] {topX, topX - 4, topX + 1, bottomX},
			new int[] {topY, midY, midY, bottomY},
			4
		);
		graphics.setColor(CORE);
		graphics.setStroke(new BasicStroke(width, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
		graphics.drawPolyline(
			new int[] {topX, topX - 4, topX + 1, bottomX},
			new int[] {topY, midY, midY, bottomY},
			4
		);
		graphics.setStroke(new BasicStroke(2.0F, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
	}

	/**
	 * Draws a stepped line and ends it with a 2x2 core-colored tip. It uses whatever stroke is
	 * current, normally the 2-pixel default. For branch(16, 14, 11, 9), -5/2 truncates to -2, so
	 * midX is 14. The points are (16,14), (14,12), (13,11), (11,9), and the tip fills (10,8) to
	 * (11,9).
	 */
	private static void branch(Graphics2D graphics, int x1, int y1, int x2, int y2) {
		int midX = x1 + ((x2 - x1) / 2);
		graphics.setColor(ICE);
		graphics.drawPolyline(
			new int[] {x1, midX, midX + Integer.signum(x2 - x1), x2},
			new int[] {y1, y1 + Integer.signum(y2 - y1) * 2, y2 - Integer.signum(y2 - y1) * 2, y2},
			4
		);
		graphics.setColor(CORE);
		graphics.fillRect(x2 - 1, y2 - 1, 2, 2);
	}

	/**
	 * Draws a 5-pixel plus sign, one pixel thick, centred on (x, y).
	 */
	private static void spark(Graphics2D graphics, int x, int y) {
		graphics.setColor(CORE);
		graphics.fillRect(x - 2, y, 5, 1);
		graphics.fillRect(x, y - 2, 1, 5);
	}

	@Override
	public String getName() {
		return "CompoundV Stormfront White Tempest skill icons";
	}
}
