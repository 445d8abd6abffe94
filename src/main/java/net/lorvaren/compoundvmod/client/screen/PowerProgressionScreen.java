/*
 * Renders the skill tree screen for the player's current power and turns clicks and keys into
 * unlock requests. Each frame extractRenderState calls layout, which sizes the tree canvas and the
 * right-hand detail panel from the window size, clamps the camera and projects every node's world
 * coordinates into screen centres kept in pos. The drawing code and the hit test nodeAt read that
 * map, so mouse handlers act on the positions from the last rendered frame. Level, shards, karma,
 * owned nodes and the power key all come from SkillTreeClientState, and PowerSkillTrees supplies
 * the tree for that key. Dragging, scrolling and R move cameraX, cameraY and zoom, which are reset
 * whenever the power key changes. Unlocking only sends an UnlockSkillNodePayload, and the screen
 * then shows whatever the client state reports on the next frame.
 */
package net.lorvaren.compoundvmod.client.screen;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.lorvaren.compoundvmod.client.KarmaTextures;
import net.lorvaren.compoundvmod.client.SkillTreeClientState;
import net.lorvaren.compoundvmod.neon.NeonSkills;
import net.lorvaren.compoundvmod.network.UnlockSkillNodePayload;
import net.lorvaren.compoundvmod.progression.BloodControlSkillTree;
import net.lorvaren.compoundvmod.progression.ChronosSkillTree;
import net.lorvaren.compoundvmod.progression.ConduitSkillTree;
import net.lorvaren.compoundvmod.progression.CryoSkillTree;
import net.lorvaren.compoundvmod.progression.GenericTreeLayout;
import net.lorvaren.compoundvmod.progression.GravitonSkillTree;
import net.lorvaren.compoundvmod.progression.HeatVisionSkillTree;
import net.lorvaren.compoundvmod.progression.ImmortalSkillTree;
import net.lorvaren.compoundvmod.progression.InkSkillTree;
import net.lorvaren.compoundvmod.progression.KarmaRank;
import net.lorvaren.compoundvmod.progression.KarmaRequirement;
import net.lorvaren.compoundvmod.progression.KineticSkillTree;
import net.lorvaren.compoundvmod.progression.PhantomSkillTree;
import net.lorvaren.compoundvmod.progression.PowerSkillTree;
import net.lorvaren.compoundvmod.progression.PowerSkillTrees;
import net.lorvaren.compoundvmod.progression.RegenerationSkillTree;
import net.lorvaren.compoundvmod.progression.ResonanceSkillTree;
import net.lorvaren.compoundvmod.progression.SkillNode;
import net.lorvaren.compoundvmod.progression.SpeedsterSkillTree;
import net.lorvaren.compoundvmod.progression.SplinterSkillTree;
import net.lorvaren.compoundvmod.progression.StarlightSkillTree;
import net.lorvaren.compoundvmod.progression.StormfrontSkillTree;
import net.lorvaren.compoundvmod.progression.VerdantSkillTree;
import net.lorvaren.compoundvmod.progression.VesselSkillTree;
import net.lorvaren.compoundvmod.progression.VolatileSkillTree;
import net.lorvaren.compoundvmod.progression.WaterLifeSkillTree;
import net.lorvaren.compoundvmod.progression.WeaverSkillTree;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import org.lwjgl.glfw.GLFW;

public class PowerProgressionScreen extends Screen {
    /**
     * Colours are ARGB ints with alpha in the top byte, which is how withAlpha and lighten take
     * them apart. The LINE_ set colours links and the NODE_ set colours node plates by locked,
     * available or unlocked state.
     */
    private static final int ROOT_BG = 0xF8040508;
    private static final int GRID = 0x1E2E3340;
    private static final int LINE_LOCKED = 0x6640444D;
    private static final int LINE_AVAILABLE = 0x99A06625;
    private static final int LINE_UNLOCKED = 0xFFFFA52E;
    private static final int NODE_LOCKED = 0xFF171920;
    private static final int NODE_AVAILABLE = 0xFF3B2B18;
    private static final int NODE_UNLOCKED = 0xFF835214;
    private static final int NODE_SELECTED = 0xFFFFC45B;
    private static final int NODE_HERO = 0xFF2E6F9E;
    private static final int NODE_INFAMOUS = 0xFFA12A25;
    private static final int TEXT = 0xFFF2F2EA;
    private static final int TEXT_DIM = 0xFFAAAAB2;
    private static final int XP = 0xFFFFB238;
    private static final int HERO = 0xFF4BB7FF;
    private static final int INFAMOUS = 0xFFFF5146;
    private static final int NEUTRAL = 0xFF8E8899;

    // Stormfront palette.
    private static final int STORM_WHITE = 0xFFF5FBFF;  // highlight
    private static final int STORM_ICE = 0xFFC9E9FF;  // secondary (soft links, labels)
    private static final int STORM_NODE = 0xFF405665;  // unlocked node fill
    private static final int STORM_NODE_AVAILABLE = 0xFF263A47; // available node fill

    /**
     * Each TOP and BOTTOM pair feeds one fillGradient call, so every panel fades vertically from
     * its first colour to its second.
     */
    private static final int TREE_BG_TOP = 0xEC12161F;
    private static final int TREE_BG_BOTTOM = 0xEC06070B;
    private static final int RIGHT_BG_TOP = 0xF00B0D14;
    private static final int RIGHT_BG_BOTTOM = 0xF005060A;
    private static final int HEADER_BG_TOP = 0xC0161A25;
    private static final int HEADER_BG_BOTTOM = 0x6C0B0E15;
    private static final int VIGNETTE = 0x99000000;       // canvas-edge darkening
    private static final int VIGNETTE_CLEAR = 0x00000000; // fades out toward the centre
    private static final int GRID_MAJOR = 0x2E39404F;     // every 4th grid line
    private static final int GRID_MAJOR_EVERY = 4;
    private static final int LINE_CASING = 0xB005060A;    // dark outline under connection strokes
    private static final int PANEL_RULE = 0xFF3A3A42;

    private static final int ICON_TEX = 32;
    /**
     * zoom multiplies coordinateScale and mouseScrolled clamps it to this range. With a base scale
     * of 0.532 the view therefore spans about 0.319 to 0.984 screen pixels per world unit.
     */
    private static final float MIN_ZOOM = 0.60F;
    private static final float MAX_ZOOM = 1.85F;
    /**
     * layout multiplies the base node size by this to get coordinateScale, the screen pixels per
     * world unit at zoom 1. A 38 px base node gives 0.532, so two nodes 100 world units apart are
     * drawn about 53 px apart.
     */
    private static final float WORLD_SCALE_PER_NODE_PIXEL = 0.014F;
    /**
     * Screen pixels of empty canvas that clampCameraAxis lets the camera show beyond the outermost
     * node on each side. It is divided by the current scale so the gap stays the same on screen at
     * every zoom.
     */
    private static final int CANVAS_MARGIN = 28;
    private static final Identifier HERO_DIRECT_ICON = Identifier.fromNamespaceAndPath("compoundvmod", "textures/gui/skill_tree/true_hero_direct.png");
    private static final Identifier INFAMOUS_DIRECT_ICON = Identifier.fromNamespaceAndPath("compoundvmod", "textures/gui/skill_tree/infamous_direct.png");
    /**
     * Texture size passed to blit for the icons in NODE_TEXTURES, so the whole 64 by 64 image is
     * scaled into the node's icon box.
     */
    private static final int ICON_PX = 64;
    /**
     * Texture size for the two direct karma art images, sampled whole and scaled down the same way
     * as ICON_PX icons.
     */
    private static final int KARMA_ART_PX = 256;
    /**
     * Pixels kept free on each side between a node plate's edge and its icon; iconBox subtracts
     * twice this value.
     */
    private static final int ICON_SLOT_INSET = 4;
    /**
     * Node id to icon texture. Filled once in the static block and only read afterwards by
     * drawNodeIcon.
     */
    private static final Map<String, Identifier> NODE_TEXTURES = new HashMap<>();

    static {
        // The hand-listed Conduit ids map to the conduit icon folder through icon(). The block
        // then adds neon, per-tree, Stormfront, Splinter and eight generated trees, whose ids come
        // from GenericTreeLayout.id for every slug and kind pair. drawNodeIcon consults this map
        // after the direct and rank karma art checks and draws a procedural icon when the id is
        // absent.
        NODE_TEXTURES.put("conduit.smoke_core", icon("smoke_core"));
        NODE_TEXTURES.put("conduit.smoke_dash", icon("smoke_dash"));
        NODE_TEXTURES.put("conduit.long_dash", icon("long_dash"));
        NODE_TEXTURES.put("conduit.swift_dash", icon("swift_dash"));
        NODE_TEXTURES.put("conduit.double_dash", icon("double_dash"));
        NODE_TEXTURES.put("conduit.ash_cloak", icon("ash_cloak"));
        NODE_TEXTURES.put("conduit.drain_smoke", icon("drain_smoke"));
        NODE_TEXTURES.put("conduit.cinder_shot", icon("cinder_shot"));
        NODE_TEXTURES.put("conduit.bomb_shot", icon("bomb_shot"));
        NODE_TEXTURES.put("conduit.bomb_shot_cluster", icon("bomb_shot_cluster"));
        NODE_TEXTURES.put("conduit.sulfur_bomb", icon("sulfur_bomb"));
        NODE_TEXTURES.put("conduit.sulfur_sticky_bomb", icon("sulfur_sticky_bomb"));
        NODE_TEXTURES.put("conduit.sulfur_cluster_bomb", icon("sulfur_cluster_bomb"));
        NODE_TEXTURES.put("conduit.air_dash", icon("air_dash"));
        NODE_TEXTURES.put("conduit.orbital_drop", icon("orbital_drop"));
        NODE_TEXTURES.put("conduit.cinder_missile", icon("cinder_missile"));
        NODE_TEXTURES.put("conduit.video_core", icon("video_core"));
        NODE_TEXTURES.put("conduit.drain_video", icon("drain_video"));
        NODE_TEXTURES.put("conduit.video_capacity_i", icon("video_capacity_i"));
        NODE_TEXTURES.put("conduit.video_capacity_ii", icon("video_capacity_ii"));
        NODE_TEXTURES.put("conduit.video_capacity_iii", icon("video_capacity_iii"));
        NODE_TEXTURES.put("conduit.quick_video_drain", icon("quick_video_drain"));
        NODE_TEXTURES.put("conduit.video_torrent", icon("video_torrent"));
        NODE_TEXTURES.put("conduit.torrent_efficiency_i", icon("torrent_efficiency_i"));
        NODE_TEXTURES.put("conduit.torrent_efficiency_ii", icon("torrent_efficiency_ii"));
        NODE_TEXTURES.put("conduit.video_surge", icon("video_surge"));
        NODE_TEXTURES.put("conduit.double_video_surge", icon("double_video_surge"));
        NODE_TEXTURES.put("conduit.signal_boost", icon("signal_boost"));
        NODE_TEXTURES.put("conduit.bloodthirsty_blades", icon("bloodthirsty_blades"));
        NODE_TEXTURES.put("conduit.shroud_of_invisibility", icon("shroud_of_invisibility"));
        NODE_TEXTURES.put("conduit.air_wave", icon("air_wave"));
        NODE_TEXTURES.put("conduit.summon_wingman", icon("summon_wingman"));
        NODE_TEXTURES.put("conduit.extended_invisibility", icon("extended_invisibility"));
        NODE_TEXTURES.put("conduit.silent_subdue", icon("silent_subdue"));
        NODE_TEXTURES.put("conduit.chain_subdue", icon("chain_subdue"));
        NODE_TEXTURES.put("conduit.guardian_wingman", icon("guardian_wingman"));
        NODE_TEXTURES.put("conduit.merciful_projection", icon("merciful_projection"));
        NODE_TEXTURES.put("conduit.radiant_longsword", icon("radiant_longsword"));
        NODE_TEXTURES.put("conduit.rescue_surge", icon("rescue_surge"));
        NODE_TEXTURES.put("conduit.angelic_swarm", icon("angelic_swarm"));
        NODE_TEXTURES.put("conduit.narrow_band", icon("narrow_band"));
        NODE_TEXTURES.put("conduit.extended_torrent", icon("extended_torrent"));
        NODE_TEXTURES.put("conduit.corrupted_pixels", icon("corrupted_pixels"));
        NODE_TEXTURES.put("conduit.demon_twins", icon("demon_twins"));
        NODE_TEXTURES.put("conduit.unholy_trinity", icon("unholy_trinity"));
        NODE_TEXTURES.put("conduit.blade_flurry", icon("blade_flurry"));
        NODE_TEXTURES.put("conduit.blade_storm", icon("blade_storm"));
        NODE_TEXTURES.put("conduit.demonic_talons", icon("demonic_talons"));
        NODE_TEXTURES.put("conduit.execution_drain", icon("execution_drain"));
        NODE_TEXTURES.put("conduit.hellfire_swarm", icon("hellfire_swarm"));
        // Neon definitions reuse the Conduit icon folder: the text after the id's first dot names
        // the file, so conduit.neon_core maps to icon_neon_core.png. An id with no dot keeps its
        // whole text, because indexOf returns -1 and substring(0) is the full string.
        for (NeonSkills.Definition d : NeonSkills.DEFINITIONS) {
            String id = d.node().id();
            NODE_TEXTURES.put(id, icon(id.substring(id.indexOf('.') + 1)));
        }
        // Each per-power tree maps its own node ids through treeIcon into its folder. HashMap.put
        // replaces an earlier entry with the same id, so if two sources share an id, the loop that
        // runs later decides its icon.
        for (SkillNode n : StarlightSkillTree.nodes())
            NODE_TEXTURES.put(n.id(), treeIcon("starlight", n.id()));
        for (SkillNode n : WaterLifeSkillTree.nodes())
            NODE_TEXTURES.put(n.id(), treeIcon("water_life", n.id()));
        for (SkillNode n : InkSkillTree.nodes())
            NODE_TEXTURES.put(n.id(), treeIcon("ink", n.id()));
        for (SkillNode n : HeatVisionSkillTree.nodes())
            NODE_TEXTURES.put(n.id(), treeIcon("heat_vision", n.id()));
        for (SkillNode n : BloodControlSkillTree.nodes())
            NODE_TEXTURES.put(n.id(), treeIcon("blood_control", n.id()));
        for (SkillNode n : CryoSkillTree.nodes())
            NODE_TEXTURES.put(n.id(), treeIcon("cryo", n.id()));
        for (SkillNode n : ChronosSkillTree.nodes())
            NODE_TEXTURES.put(n.id(), treeIcon("chronos", n.id()));
        for (SkillNode n : GravitonSkillTree.nodes())
            NODE_TEXTURES.put(n.id(), treeIcon("graviton", n.id()));
        for (SkillNode n : PhantomSkillTree.nodes())
            NODE_TEXTURES.put(n.id(), treeIcon("phantom", n.id()));
        for (SkillNode n : ImmortalSkillTree.nodes())
            NODE_TEXTURES.put(n.id(), treeIcon("immortal", n.id()));
        for (SkillNode n : SpeedsterSkillTree.nodes())
            NODE_TEXTURES.put(n.id(), treeIcon("speedster", n.id()));
        for (SkillNode n : RegenerationSkillTree.nodes())
            NODE_TEXTURES.put(n.id(), treeIcon("regen", n.id()));
        for (SkillNode n : ResonanceSkillTree.nodes())
            NODE_TEXTURES.put(n.id(), treeIcon("resonance", n.id()));
        for (SkillNode n : KineticSkillTree.nodes())
            NODE_TEXTURES.put(n.id(), treeIcon("kinetic", n.id()));
        for (SkillNode n : WeaverSkillTree.nodes())
            NODE_TEXTURES.put(n.id(), treeIcon("weaver", n.id()));
        for (SkillNode n : VerdantSkillTree.nodes())
            NODE_TEXTURES.put(n.id(), treeIcon("verdant", n.id()));
        for (SkillNode n : VolatileSkillTree.nodes())
            NODE_TEXTURES.put(n.id(), treeIcon("volatile", n.id()));
        for (SkillNode n : VesselSkillTree.nodes())
            NODE_TEXTURES.put(n.id(), treeIcon("vessel", n.id()));
        // Stormfront and Splinter name their icons through their own trees.
        for (SkillNode n : StormfrontSkillTree.nodes())
            NODE_TEXTURES.put(n.id(), Identifier.fromNamespaceAndPath("compoundvmod", "textures/gui/skill/stormfront_white/" + StormfrontSkillTree.iconName(n.id()) + ".png"));
        for (SkillNode n : SplinterSkillTree.nodes())
            NODE_TEXTURES.put(n.id(), Identifier.fromNamespaceAndPath("compoundvmod", "textures/gui/skill/splinter/" + SplinterSkillTree.iconName(n.id()) + ".png"));
        // Generated trees share one set of node kinds, one icon per kind.
        for (String slug : new String[]{"telepath", "bone_control", "termite", "flight", "radioactive", "homelander", "hughie_teleport", "telekinesis"})
            for (String kind : GenericTreeLayout.KINDS)
                NODE_TEXTURES.put(GenericTreeLayout.id(slug, kind),
                        Identifier.fromNamespaceAndPath("compoundvmod", "textures/gui/skill/" + slug + "/" + kind + ".png"));
    }

    /**
     * Builds the path textures/gui/conduit/icon_<name>.png in the compoundvmod namespace.
     */
    private static Identifier icon(String name) {
        return Identifier.fromNamespaceAndPath("compoundvmod", "textures/gui/conduit/icon_" + name + ".png");
    }

    /** Per-tree PNG icon: textures/gui/skill/<folder>/<shortName>.png, derived from the node id. */
    private static Identifier treeIcon(String folder, String nodeId) {
        // Example: folder heat_vision and id heat_vision.beam give
        // textures/gui/skill/heat_vision/beam.png. With no dot in the id, the whole id becomes the
        // file name.
        int dot = nodeId.indexOf('.');
        String shortName = dot >= 0 ? nodeId.substring(dot + 1) : nodeId;
        return Identifier.fromNamespaceAndPath("compoundvmod", "textures/gui/skill/" + folder + "/" + shortName + ".png");
    }

    /**
     * Id of the node shown in the right panel and drawn with the selection ring. layout replaces
     * it with the tree's first node whenever the current tree has no node with this id.
     */
    private String selectedId = "conduit.smoke_dash";
    /**
     * Node id to its screen centre {x, y}. Rebuilt on every layout call, and read by drawing,
     * branch labels and nodeAt.
     */
    private final Map<String, int[]> pos = new HashMap<>();
    /**
     * Screen rectangle of the tree canvas. It is also the scissor area that clips links, nodes and
     * labels, and the area where scrolling and panning are accepted.
     */
    private int treeLeft;
    private int treeRight;
    private int treeTop;
    private int treeBottom;
    /**
     * Left edge of the right panel, which fills the window from here to its right edge.
     */
    private int rightX;
    /**
     * Current on-screen node edge in pixels, kept even so that s / 2 centres the plate exactly on
     * its pos point.
     */
    private int nodeSize;
    /**
     * Unlock button rectangle, written by drawRightPanel every frame and hit-tested by
     * mouseClicked on the next click.
     */
    private int unlockX;
    private int unlockY;
    private int unlockW;
    private int unlockH;
    /**
     * Bounding box of the current tree's node coordinates in world units, taken in layout; used
     * for camera clamping and for the reset fallback.
     */
    private int worldMinX;
    private int worldMaxX;
    private int worldMinY;
    private int worldMaxY;
    /**
     * Screen pixels per world unit at zoom 1, derived from the window-dependent base node size in
     * layout.
     */
    private float coordinateScale = 1.0F;
    private float zoom = 1.0F;
    /**
     * World coordinate shown at the centre of the tree canvas.
     */
    private double cameraX;
    private double cameraY;
    /**
     * Together with cameraPowerKey, this makes layout re-centre the camera on the first frame and
     * whenever the power changes, while keeping the user's pan and zoom between frames of the same
     * power.
     */
    private boolean cameraInitialized;
    private String cameraPowerKey = "";
    /**
     * True while a drag that started inside the canvas is moving the camera. panButton remembers
     * which mouse button started it and is -1 otherwise.
     */
    private boolean panning;
    private int panButton = -1;

    public PowerProgressionScreen() {
        super(Component.translatable("compoundvmod.skill_tree.title"));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        Minecraft client = Minecraft.getInstance();
        // layout must run before anything is drawn, because it fills pos and the bounds that every
        // draw call and nodeAt read this frame.
        layout();
        renderFrame(graphics, client);

        PowerSkillTree tree = tree();
        // Hovering a node selects it, so the right panel follows the pointer. This is skipped
        // while panning, so dragging across nodes leaves the selection alone.
        SkillNode hovered = nodeAt(mouseX, mouseY);
        if (hovered != null && !this.panning) {
            this.selectedId = hovered.id();
        }

        // Links are drawn before nodes so node plates cover the line ends. Only links whose parent
        // id resolves in this tree are drawn, and the scissor clips everything to the canvas.
        graphics.enableScissor(treeLeft, treeTop, treeRight, treeBottom);
        for (SkillNode node : tree.nodes()) {
            for (String parentId : node.parents()) {
                SkillNode parent = tree.byId(parentId);
                if (parent != null) {
                    drawConnection(graphics, parent, node);
                }
            }
        }
        for (SkillNode node : tree.nodes()) {
            drawNode(graphics, client, node, hovered != null && hovered.id().equals(node.id()));
        }
        drawBranchLabels(graphics, client);
        graphics.disableScissor();

        // The hint, panel and tooltip come after disableScissor because the panel lies outside the
        // canvas rectangle.
        drawNavigationHint(graphics, client);
        drawRightPanel(graphics, client, mouseX, mouseY);
        if (hovered != null && !this.panning) {
            graphics.setTooltipForNextFrame(client.font, Component.translatable(hovered.titleKey()), mouseX, mouseY);
        }
    }

    private void layout() {
        // Example for an 854 by 480 window: the panel ratio 0.30 gives 256 px, which stays within
        // 154 to 300 and under 634. That puts rightX at 598, the canvas at x 20 to 582 and y 86 to
        // 448.
        float panelRatio = this.width < 700 ? 0.34F : 0.30F;
        int desiredPanelW = Mth.clamp(Math.round(this.width * panelRatio), 154, 300);
        // The min with width - 220 keeps at least about 220 px for the canvas on narrow windows,
        // though never a panel narrower than 132 px.
        int panelW = Math.min(desiredPanelW, Math.max(132, this.width - 220));
        this.rightX = this.width - panelW;
        this.treeLeft = this.width < 520 ? 8 : 20;
        // The max calls guarantee a canvas at least 80 px wide and 48 px tall even when the window
        // is too small for the normal margins.
        this.treeRight = Math.max(this.treeLeft + 80, this.rightX - (this.width < 520 ? 8 : 16));
        this.treeTop = this.height < 320 ? 78 : 86;
        this.treeBottom = Math.max(this.treeTop + 48, this.height - (this.height < 320 ? 18 : 32));

        // Sentinel extremes so the first node sets every bound; the isEmpty branch below replaces
        // them with zeros for an empty tree.
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        PowerSkillTree tree = tree();

        // Switching power can leave selectedId pointing at a node of another tree, so the first
        // node of the current tree is selected instead. This runs before the camera reset below,
        // which focuses on the selection.
        if (tree.byId(this.selectedId) == null && !tree.nodes().isEmpty()) {
            this.selectedId = tree.nodes().get(0).id();
        }

        for (SkillNode node : tree.nodes()) {
            minX = Math.min(minX, node.x());
            maxX = Math.max(maxX, node.x());
            minY = Math.min(minY, node.y());
            maxY = Math.max(maxY, node.y());
        }

        if (tree.nodes().isEmpty()) {
            minX = maxX = minY = maxY = 0;
        }

        this.worldMinX = minX;
        this.worldMaxX = maxX;
        this.worldMinY = minY;
        this.worldMaxY = maxY;

        // Example with a 562 by 362 canvas: 562/12 rounds to 47 and 362/9 to 40, the smaller 40 is
        // clamped to 38, so coordinateScale is 0.532 and nodeSize at zoom 1 is 38.
        int treeW = Math.max(60, this.treeRight - this.treeLeft);
        int treeH = Math.max(60, this.treeBottom - this.treeTop);
        int baseNodeSize = Mth.clamp(Math.min(Math.round(treeW / 12.0F), Math.round(treeH / 9.0F)), 20, 38);
        this.coordinateScale = baseNodeSize * WORLD_SCALE_PER_NODE_PIXEL;
        // Node plates scale with zoom like node spacing does, but are clamped to 14..58 px, so at
        // extreme zoom plates can grow or shrink less than the gaps between them.
        this.nodeSize = even(Mth.clamp(Math.round(baseNodeSize * this.zoom), 14, 58));

        String powerKey = SkillTreeClientState.powerKey();
        // Runs on the first layout and whenever SkillTreeClientState reports a different power
        // key: zoom returns to 1 and the camera centres on the selected node, or on the middle of
        // the node bounds if nothing is selected.
        if (!this.cameraInitialized || !powerKey.equals(this.cameraPowerKey)) {
            this.cameraInitialized = true;
            this.cameraPowerKey = powerKey;
            this.zoom = 1.0F;
            this.nodeSize = even(baseNodeSize);
            SkillNode focus = tree.byId(this.selectedId);
            if (focus != null) {
                this.cameraX = focus.x();
                this.cameraY = focus.y();
            } else {
                this.cameraX = (minX + maxX) * 0.5D;
                this.cameraY = (minY + maxY) * 0.5D;
            }
        }
        // Clamping every frame keeps the view valid after a window resize, which changes the
        // canvas size and scale without any mouse event.
        clampCamera();

        // Projection: screen = canvas centre + (world - camera) * scale. Example: a node 100 units
        // right of cameraX at scale 0.532 lands 53 px right of the centre, since 53.2 rounds to
        // 53.
        this.pos.clear();
        double centerX = (this.treeLeft + this.treeRight) * 0.5D;
        double centerY = (this.treeTop + this.treeBottom) * 0.5D;
        float scale = viewScale();
        for (SkillNode node : tree.nodes()) {
            int x = (int) Math.round(centerX + (node.x() - this.cameraX) * scale);
            int y = (int) Math.round(centerY + (node.y() - this.cameraY) * scale);
            this.pos.put(node.id(), new int[]{x, y});
        }
    }

    private static int even(int value) {
        // Rounds odd values up by one, so 37 becomes 38 and 38 stays 38.
        return (value & 1) == 0 ? value : value + 1;
    }

    private float viewScale() {
        // The floor of 0.001 keeps the divisions by scale in camera code away from zero.
        return Math.max(0.001F, this.coordinateScale * this.zoom);
    }

    private void clampCamera() {
        // Each axis is clamped on its own against the matching canvas size, so a tree that fits
        // horizontally can still scroll vertically.
        float scale = viewScale();
        this.cameraX = clampCameraAxis(this.cameraX, this.worldMinX, this.worldMaxX, this.treeRight - this.treeLeft, scale);
        this.cameraY = clampCameraAxis(this.cameraY, this.worldMinY, this.worldMaxY, this.treeBottom - this.treeTop, scale);
    }

    private static double clampCameraAxis(double camera, int min, int max, int viewportPixels, float scale) {
        // Converts the half viewport and the margin into world units. Example: a 562 px viewport
        // at scale 0.532 gives a half view of about 528 and a margin of about 53. A span of 400
        // fits in the view and is centred, while a span of 2000 limits the camera to between min +
        // 476 and max - 476.
        double halfView = viewportPixels / (2.0D * scale);
        double margin = CANVAS_MARGIN / scale;
        double contentSpan = Math.max(0.0D, max - min);
        if (contentSpan + margin * 2.0D <= halfView * 2.0D) {
            return (min + max) * 0.5D;
        }
        double low = min + halfView - margin;
        double high = max - halfView + margin;
        return Math.max(low, Math.min(high, camera));
    }

    private int depth(String id) {
        SkillNode node = tree().byId(id);
        if (node == null || node.isRoot()) {
            return 0;
        }
        int max = 0;
        for (String parent : node.parents()) {
            max = Math.max(max, depth(parent) + 1);
        }
        return max;
    }

    private void renderFrame(GuiGraphicsExtractor graphics, Minecraft client) {
        // Drawn back to front: the full-screen base, the canvas and panel gradients, then the grid
        // and vignette over the canvas, then the header band and text on top.
        graphics.fill(0, 0, this.width, this.height, ROOT_BG);
        graphics.fillGradient(12, 12, this.rightX - 12, this.height - 12, TREE_BG_TOP, TREE_BG_BOTTOM);
        graphics.fillGradient(this.rightX, 12, this.width - 12, this.height - 12, RIGHT_BG_TOP, RIGHT_BG_BOTTOM);
        drawGrid(graphics);
        drawCanvasVignette(graphics);

        // Header band with an accent rule beneath it.
        graphics.fillGradient(this.treeLeft - 2, 18, this.treeRight + 2, 76, HEADER_BG_TOP, HEADER_BG_BOTTOM);
        int accent = treeAccent();
        // A two-pixel accent rule under the header, bright then faint, and a faint vertical accent
        // line along the panel's left edge.
        graphics.fill(this.treeLeft - 2, 76, this.treeRight + 2, 77, withAlpha(accent, 0x66));
        graphics.fill(this.treeLeft - 2, 77, this.treeRight + 2, 78, withAlpha(accent, 0x1C));
        graphics.fill(this.rightX - 1, 12, this.rightX, this.height - 12, withAlpha(accent, 0x30));
        drawTopBar(graphics, client);
    }

    /** Darkens the canvas edges: gradients at top and bottom, stepped fading bands at the sides. */
    private void drawCanvasVignette(GuiGraphicsExtractor graphics) {
        // Vignette depth is a sixth of the canvas height and side width an eighth of its width,
        // each clamped to 14..46 and 14..56 px.
        int depth = Math.min(46, Math.max(14, (this.treeBottom - this.treeTop) / 6));
        int side = Math.min(56, Math.max(14, (this.treeRight - this.treeLeft) / 8));
        graphics.fillGradient(this.treeLeft, this.treeTop, this.treeRight, this.treeTop + depth, VIGNETTE, VIGNETTE_CLEAR);
        graphics.fillGradient(this.treeLeft, this.treeBottom - depth, this.treeRight, this.treeBottom, VIGNETTE_CLEAR, VIGNETTE);
        // The side vignette is eight stepped columns whose alpha falls linearly from 0x7A at the
        // canvas edge. With side 56, each band is 7 px wide; band 0 has alpha 122, and band 7 has
        // alpha 0 and is skipped.
        int bands = 8;
        for (int i = 0; i < bands; i++) {
            int x0 = side * i / bands;
            int x1 = side * (i + 1) / bands;
            if (x1 > x0) {
                int alpha = Math.round(0x7A * (1.0F - (float) i / (bands - 1)));
                if (alpha > 1) {
                    int colour = alpha << 24;
                    graphics.fill(this.treeLeft + x0, this.treeTop, this.treeLeft + x1, this.treeBottom, colour);
                    graphics.fill(this.treeRight - x1, this.treeTop, this.treeRight - x0, this.treeBottom, colour);
                }
            }
        }
    }

    /** Chamfered rectangle via fills. cut=0 is a plain rect. */
    private static void plate(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1, int colour, int cut) {
        // Empty or inverted rectangles draw nothing.
        if (x1 <= x0 || y1 <= y0) {
            return;
        }
        // The chamfer may not exceed half of either side.
        int maxCut = Math.min((x1 - x0) / 2, (y1 - y0) / 2);
        int chamfer = Mth.clamp(cut, 0, maxCut);
        if (chamfer <= 0) {
            g.fill(x0, y0, x1, y1, colour);
            return;
        }
        // Three fills form a cross whose corners stay empty. Example: a 10 by 10 plate with cut 3
        // has a top strip 4 px wide and 3 px tall, a full-width middle 4 px tall and a matching
        // bottom strip, leaving 3 by 3 corners bare.
        g.fill(x0 + chamfer, y0, x1 - chamfer, y0 + chamfer, colour);
        g.fill(x0, y0 + chamfer, x1, y1 - chamfer, colour);
        g.fill(x0 + chamfer, y1 - chamfer, x1 - chamfer, y1, colour);
    }

    private static int withAlpha(int argb, int alpha) {
        // Replaces the top byte with the clamped alpha: withAlpha(0xFFFFB238, 0x66) gives
        // 0x66FFB238.
        return (argb & 0x00FFFFFF) | (Mth.clamp(alpha, 0, 255) << 24);
    }

    private static long nowMillis() {
        // nanoTime is monotonic, so the animation clock here does not jump if the wall clock is
        // changed.
        return System.nanoTime() / 1_000_000L;
    }

    /** 0..1 breathing pulse; phase shifts it along the period. */
    private static float pulse(long periodMillis, float phase) {
        // t is the position within the period from 0 to just under 1. With phase 0, the pulse is
        // 0.5 at the start, 1 a quarter period in and 0 three quarters in.
        float t = (nowMillis() % periodMillis) / (float) periodMillis;
        return 0.5F + 0.5F * Mth.sin((t + phase) * (float) (Math.PI * 2.0D));
    }

    private void drawNavigationHint(GuiGraphicsExtractor graphics, Minecraft client) {
        // The zoom percentage is passed as an argument to the translated hint, for example 112%
        // after one scroll notch in.
        Component hint = Component.translatable("compoundvmod.skill_tree.navigation_hint", Component.literal(Math.round(this.zoom * 100.0F) + "%"));
        int x = this.treeLeft + 6;
        int y = Math.max(this.treeTop + 3, this.treeBottom - 14);
        // The plate width is capped to the room left in the canvas, and the hint is skipped when 8
        // px or less would remain.
        int width = Math.min(client.font.width(hint) + 8, Math.max(0, this.treeRight - x - 4));
        if (width <= 8) {
            return;
        }
        graphics.enableScissor(this.treeLeft, this.treeTop, this.treeRight, this.treeBottom);
        plate(graphics, x - 4, y - 3, x + width + 1, y + 12, 0xE005070C, 3);
        graphics.fill(x - 3, y - 2, x + width, y - 1, withAlpha(treeAccent(), 0x38));
        graphics.text(client.font, hint, x, y, 0xFFD2D9E8, false);
        graphics.disableScissor();
    }

    private void drawGrid(GuiGraphicsExtractor graphics) {
        // Grid spacing is 75 world units, but never under 18 screen pixels. At scale 0.532 that is
        // 40 px, so the grid moves and scales with the tree.
        int step = Math.max(18, Math.round(75.0F * viewScale()));
        double centerX = (this.treeLeft + this.treeRight) * 0.5D;
        double centerY = (this.treeTop + this.treeBottom) * 0.5D;
        double originX = centerX - this.cameraX * viewScale();
        double originY = centerY - this.cameraY * viewScale();
        int startX = this.treeLeft + (int) Math.round(positiveModulo(originX - this.treeLeft, step));
        int startY = this.treeTop + (int) Math.round(positiveModulo(originY - this.treeTop, step));
        // The number of steps between the first drawn line and the world origin, so major lines
        // stay on world multiples of four steps rather than jumping as the view pans.
        long majorOffsetX = Math.round((startX - originX) / step);
        long majorOffsetY = Math.round((startY - originY) / step);

        int index = 0;
        for (int x = startX; x < this.treeRight; x += step, index++) {
            boolean major = Math.floorMod(majorOffsetX + index, GRID_MAJOR_EVERY) == 0;
            graphics.fill(x, this.treeTop, x + 1, this.treeBottom, major ? GRID_MAJOR : GRID);
        }
        index = 0;
        for (int y = startY; y < this.treeBottom; y += step, index++) {
            boolean major = Math.floorMod(majorOffsetY + index, GRID_MAJOR_EVERY) == 0;
            graphics.fill(this.treeLeft, y, this.treeRight, y + 1, major ? GRID_MAJOR : GRID);
        }
    }

    private static double positiveModulo(double value, double divisor) {
        // Java's % keeps the dividend's sign, so -10 % 75 is -10. Adding the divisor gives 65.
        double result = value % divisor;
        return result < 0.0D ? result + divisor : result;
    }

    private void drawTopBar(GuiGraphicsExtractor graphics, Minecraft client) {
        // The rank is derived from the karma value here and drives the emblem and the rank name,
        // both shown only on the Conduit tree.
        int karma = SkillTreeClientState.karma();
        KarmaRank rank = KarmaRank.of(karma);

        graphics.text(client.font, Component.translatable("compoundvmod.skill_tree.header"), this.treeLeft + 6, 26, TEXT, false);
        graphics.text(client.font, Component.translatable(SkillTreeClientState.powerKey()), this.treeLeft + 6, 44, treeAccent(), false);
        graphics.text(client.font, Component.translatable("compoundvmod.skill_tree.level", SkillTreeClientState.level(), SkillTreeClientState.maxLevel()), this.treeLeft + 6, 58, TEXT_DIM, false);
        graphics.text(client.font, Component.translatable("compoundvmod.skill_tree.shards", SkillTreeClientState.shards()), this.treeLeft + 92, 58, treeAccent(), false);
        // Example for the non-Conduit bar: a canvas from 20 to 582 gives barRight 578 and a width
        // of 358, clamped to 220, so the bar spans 358 to 578.
        if (!isConduitTree()) {
            // Trees other than Conduit show no karma widgets, only a wider XP bar.
            int barRight = this.treeRight - 4;
            int barW = Mth.clamp(barRight - (this.treeLeft + 200), 90, 220);
            drawTopXp(graphics, client, barRight - barW, 48, barW, 5);
            return;
        }

        // Emblem sits in the header's top-right corner over a black border and a dark backing
        // square, with the rank name right-aligned 8 px to its left.
        int emblemSize = 38;
        int emblemX = this.treeRight - emblemSize - 4;
        int emblemY = 20;
        graphics.fill(emblemX - 2, emblemY - 1, emblemX + emblemSize + 2, emblemY + emblemSize + 1, 0xFF000000);
        graphics.fill(emblemX - 1, emblemY, emblemX + emblemSize + 1, emblemY + emblemSize, 0xFF12141B);
        KarmaTextures.draw(graphics, emblemX, emblemY, emblemSize, rank);

        Component rankName = Component.translatable(rank.nameKey());
        int rankW = client.font.width(rankName);
        graphics.text(client.font, rankName, emblemX - 8 - rankW, 26, rank.accent(), false);

        // XP + karma bars live in the header, right-aligned before the emblem. The XP
        // bar is left out when it would reach into the header text.
        int barRight = emblemX - 12;
        // Example: treeRight 582 puts the emblem at 540 and barRight at 528. (528 - 170) / 2 - 30
        // is 149, so karma spans 379 to 528, and the XP bar at 196 is drawn because 196 is past
        // treeLeft + 150.
        int barW = Mth.clamp((barRight - (this.treeLeft + 150)) / 2 - 30, 70, 150);

        int karmaX = barRight - barW;
        int xpX = karmaX - barW - 34;
        if (xpX > this.treeLeft + 150) {
            drawTopXp(graphics, client, xpX, 48, barW, 5);
        }
        drawKarmaStrip(graphics, client, karmaX, 48, barW, 5);
    }

    private static boolean isConduitTree() {
        return "effect.compoundvmod.conduit".equals(SkillTreeClientState.powerKey());
    }

    /** The Stormfront tree keeps the same layout but uses a white palette. */
    private static boolean isStormfrontTree() {
        return "effect.compoundvmod.stormfront".equals(SkillTreeClientState.powerKey());
    }

    private static boolean isVesselTree() {
        return "effect.compoundvmod.vessel".equals(SkillTreeClientState.powerKey());
    }

    /** Global accent: white for Stormfront, XP colour otherwise. */
    private static int treeAccent() {
        return isStormfrontTree() ? STORM_WHITE : XP;
    }

    private static int treeSoftAccent() {
        return isStormfrontTree() ? STORM_ICE : LINE_AVAILABLE;
    }

    private void drawTopXp(GuiGraphicsExtractor graphics, Minecraft client, int x, int y, int w, int h) {
        int accent = treeAccent();
        drawBarTrack(graphics, x, y, w, h);
        // xpRatio scales the bar width. A fill of 0 draws only the track. The last filled pixel
        // column gets a bright tip marking the current value.
        int fill = Math.round(w * SkillTreeClientState.xpRatio());
        if (fill > 0) {
            graphics.fillGradient(x, y, x + fill, y + h, lighten(accent, 0.34F), accent);
            graphics.fill(x + Math.max(0, fill - 1), y, x + fill, y + h, withAlpha(0xFFFFFFFF, 0xCC));
        }
        graphics.text(client.font, Component.translatable("compoundvmod.skill_tree.xp", SkillTreeClientState.xp(), SkillTreeClientState.nextXp()), x, y - 11, TEXT_DIM, false);
    }

    private void drawBarTrack(GuiGraphicsExtractor graphics, int x, int y, int w, int h) {
        graphics.fill(x - 1, y - 1, x + w + 1, y + h + 1, 0xFF04050A);
        graphics.fillGradient(x, y, x + w, y + h, 0xFF14151C, 0xFF1F2029);
    }

    private static int lighten(int argb, float amount) {
        // Moves each colour channel toward 255 by the given fraction and keeps alpha. Example:
        // 0xFFFFB238 lightened by 0.34 gives green 178 + 77 * 0.34, which rounds to 204, and blue
        // 56 + 199 * 0.34, which rounds to 124, so 0xFFFFCC7C.
        float t = Mth.clamp(amount, 0.0F, 1.0F);
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        r = Math.round(r + (255 - r) * t);
        g = Math.round(g + (255 - g) * t);
        b = Math.round(b + (255 - b) * t);
        return (argb & 0xFF000000) | (r << 16) | (g << 8) | b;
    }

    private void drawKarmaStrip(GuiGraphicsExtractor graphics, Minecraft client, int x, int y, int w, int h) {
        int karma = SkillTreeClientState.karma();
        // The strip colour switches at karma 100 and -100; anything in between uses the neutral
        // colour. The fill length comes from KarmaRank.bandProgress.
        int accent = karma >= 100 ? HERO : karma <= -100 ? INFAMOUS : NEUTRAL;

        drawBarTrack(graphics, x, y, w, h);
        int fill = Math.round(w * KarmaRank.bandProgress(karma));
        if (fill > 0) {
            graphics.fillGradient(x, y, x + fill, y + h, lighten(accent, 0.34F), accent);
            graphics.fill(x + Math.max(0, fill - 1), y, x + fill, y + h, withAlpha(0xFFFFFFFF, 0xCC));
        }
        // Tick marks at a quarter, half and three quarters of the strip width, each a dark outline
        // with a light core.
        for (int t : new int[]{25, 50, 75}) {
            int tx = x + Math.round(w * t / 100.0F);
            graphics.fill(tx, y - 1, tx + 1, y + h + 1, 0x77000000);
            graphics.fill(tx, y, tx + 1, y + h, 0x66FFFFFF);
        }

        graphics.text(client.font, Component.translatable("compoundvmod.skill_tree.karma_value", karma), x, y - 11, accent, false);
    }

    private void drawBranchLabels(GuiGraphicsExtractor graphics, Minecraft client) {
        // Stormfront labels its two branch starts and returns early, so no Conduit labels appear
        // on it.
        if (isStormfrontTree()) {
            int[] conduction = this.pos.get("stormfront.grounding_field");
            int[] velocity = this.pos.get("stormfront.flash_step");
            if (conduction != null) {
                drawBranchLabel(graphics, client, Component.translatable("compoundvmod.skill_tree.branch.storm_conduction"), conduction, STORM_WHITE, true);
            }
            if (velocity != null) {
                drawBranchLabel(graphics, client, Component.translatable("compoundvmod.skill_tree.branch.storm_velocity"), velocity, STORM_ICE, false);
            }
            return;
        }
        // Only the Conduit tree has the remaining labels; every other power gets no branch labels.
        if (!"effect.compoundvmod.conduit".equals(SkillTreeClientState.powerKey())) {
            return;
        }
        int[] neon = this.pos.get("conduit.neon_core");
        if (neon != null) {
            drawBranchLabel(graphics, client, Component.translatable("compoundvmod.skill_tree.branch.neon"), neon, 0xFFFF55D4, true);
        }
        // Label each neon node that opens a lane: its parent is the drain node, a
        // non-neon node, or a node of another branch. One label per branch and parent.
        Set<String> neonLabels = new HashSet<>();
        for (NeonSkills.Definition definition : NeonSkills.DEFINITIONS) {
            SkillNode node = definition.node();
            if (node.id().equals("conduit.neon_core") || node.id().equals("conduit.drain_neon") || node.parents().isEmpty()) {
                continue;
            }
            String parent = node.parents().get(0);
            NeonSkills.Definition parentDefinition = NeonSkills.find(parent);
            // A neon node starts a lane when its first parent is the neon drain node, has no neon
            // definition, or belongs to another neon branch. Later parents are not considered.
            boolean opensLane = parent.equals("conduit.drain_neon")
                    || parentDefinition == null
                    || parentDefinition.branch() != definition.branch();
            int[] at = this.pos.get(node.id());
            // HashSet.add returns false for a branch and parent pair already labelled, so sibling
            // lane starts under the same parent share one label. The label key is built from the
            // definition's icon.
            if (opensLane && at != null && neonLabels.add(definition.branch() + "@" + parent)) {
                drawBranchLabel(graphics, client, Component.translatable("compoundvmod.skill_tree.branch.neon_" + definition.icon()), at, 0xFFD98DF4, true);
            }
        }

        int[] hero = this.pos.get("conduit.hero_guardian_smoke");
        int[] infamous = this.pos.get("conduit.infamous_burning_cinder");
        int[] video = this.pos.get("conduit.video_core");
        int[] videoGood = this.pos.get("conduit.extended_invisibility");
        int[] videoEvil = this.pos.get("conduit.narrow_band");

        if (hero != null) {
            drawBranchLabel(graphics, client, Component.translatable("compoundvmod.skill_tree.branch.good"), hero, HERO, true);
        }
        if (infamous != null) {
            drawBranchLabel(graphics, client, Component.translatable("compoundvmod.skill_tree.branch.evil"), infamous, INFAMOUS, false);
        }
        if (video != null) {
            drawBranchLabel(graphics, client, Component.translatable("compoundvmod.skill_tree.branch.video"), video, 0xFF74DFFF, true);
        }
        if (videoGood != null) {
            drawBranchLabel(graphics, client, Component.translatable("compoundvmod.skill_tree.branch.video_good"), videoGood, HERO, true);
        }
        if (videoEvil != null) {
            drawBranchLabel(graphics, client, Component.translatable("compoundvmod.skill_tree.branch.video_evil"), videoEvil, INFAMOUS, false);
        }
    }

    /**
     * Centres the text on the node's x and places it 13 px above the plate's top edge or 4 px
     * below its bottom edge, on a dark box 3 px wider on each side.
     */
    private void drawBranchLabel(GuiGraphicsExtractor graphics, Minecraft client, Component text, int[] node, int color, boolean above) {
        int w = client.font.width(text);
        int tx = node[0] - w / 2;
        int ty = above ? node[1] - this.nodeSize / 2 - 13 : node[1] + this.nodeSize / 2 + 4;
        graphics.fill(tx - 3, ty - 2, tx + w + 3, ty + 10, 0xCC0A0A10);
        graphics.text(client.font, text, tx, ty, color, false);
    }

    private void drawConnection(GuiGraphicsExtractor graphics, SkillNode from, SkillNode to) {
        // A node absent from pos, for example from a parent id of another tree, gets no link.
        int[] a = this.pos.get(from.id());
        int[] b = this.pos.get(to.id());
        if (a == null || b == null) {
            return;
        }
        // Cull: skip links whose bounding box misses the visible tree.
        if (Math.max(a[0], b[0]) < this.treeLeft || Math.min(a[0], b[0]) > this.treeRight
                || Math.max(a[1], b[1]) < this.treeTop || Math.min(a[1], b[1]) > this.treeBottom) {
            // Culling uses the link's bounding box, so a diagonal link can pass this test and
            // still be clipped by the scissor.
            return;
        }
        // unlocked needs both ends owned. available needs the parent owned and the child meeting
        // every rule but shard cost, so a link lights up before the player can afford the child.
        boolean unlocked = SkillTreeClientState.hasNode(from.id()) && SkillTreeClientState.hasNode(to.id());
        boolean available = SkillTreeClientState.hasNode(from.id()) && isSoftAvailable(to);
        int color = unlocked ? (isStormfrontTree() ? STORM_WHITE : LINE_UNLOCKED) : available ? treeSoftAccent() : LINE_LOCKED;
        // Unlocked links are 3 px wide and the others 2 px. Only unlocked and available links get
        // the dark casing.
        drawLine(graphics, a[0], a[1], b[0], b[1], color, unlocked ? 3 : 2, unlocked || available);
        if (unlocked) {
            // Pulses run from parent to child, only where both ends are unlocked.
            drawFlowPulse(graphics, a[0], a[1], b[0], b[1], isStormfrontTree() ? STORM_WHITE : 0xFFFFE6B0);
        }
    }

    private void drawLine(GuiGraphicsExtractor graphics, int x1, int y1, int x2, int y2, int color, int thickness, boolean casing) {
        // The casing is two pixels thicker and drawn first, leaving a 1 px dark outline around the
        // coloured stroke.
        if (casing) {
            strokeLine(graphics, x1, y1, x2, y2, thickness + 2, LINE_CASING);
        }
        strokeLine(graphics, x1, y1, x2, y2, thickness, color);
    }

    /** Thick line drawn as axis-aligned fills, one per run of constant row or column. */
    private static void strokeLine(GuiGraphicsExtractor graphics, int x1, int y1, int x2, int y2, int thickness, int color) {
        if (thickness <= 0) {
            return;
        }
        // Walks the major axis one pixel at a time and emits a rectangle whenever the minor
        // coordinate changes. Example: (0,0) to (4,1) with thickness 2 gives y 0 until x 2, where
        // 0.5 rounds up to 1, so two runs: x 0..2 at y 0 and x 2..4 at y 1.
        int half = thickness / 2;
        int dx = x2 - x1;
        int dy = y2 - y1;
        if (dx == 0 && dy == 0) {
            return;
        }
        // Choosing the longer axis as the walk direction keeps every step moving at most one pixel
        // on the other axis, so runs join without gaps.
        if (Math.abs(dx) >= Math.abs(dy)) {
            // X-major: walk columns, emit a horizontal run per constant-Y span.
            int steps = Math.abs(dx);
            int sx = Integer.signum(dx);
            int runStart = x1;
            int runY = y1;
            for (int i = 1; i <= steps; i++) {
                int x = x1 + i * sx;
                int y = Math.round(y1 + dy * ((float) i / steps));
                if (y != runY) {
                    fillRun(graphics, runStart, x, runY, half, thickness, color, true);
                    runStart = x;
                    runY = y;
                }
            }
            fillRun(graphics, runStart, x2, runY, half, thickness, color, true);
        } else {
            // Y-major: walk rows, emit a vertical run per constant-X span.
            int steps = Math.abs(dy);
            int sy = Integer.signum(dy);
            int runStart = y1;
            int runX = x1;
            for (int i = 1; i <= steps; i++) {
                int y = y1 + i * sy;
                int x = Math.round(x1 + dx * ((float) i / steps));
                if (x != runX) {
                    fillRun(graphics, runStart, y, runX, half, thickness, color, false);
                    runStart = y;
                    runX = x;
                }
            }
            fillRun(graphics, runStart, y2, runX, half, thickness, color, false);
        }
    }

    private static void fillRun(GuiGraphicsExtractor graphics, int from, int to, int fixed, int half, int thickness, int color, boolean horizontal) {
        // Widens a run by half the thickness on every side. Example: from 0 to 2 with half 1 and
        // thickness 2 fills x -1 to 3 and y -1 to 1, so adjacent runs overlap at their shared
        // column.
        int lo = Math.min(from, to) - half;
        int hi = Math.max(from, to) - half + thickness;
        if (horizontal) {
            graphics.fill(lo, fixed - half, hi, fixed - half + thickness, color);
        } else {
            graphics.fill(fixed - half, lo, fixed - half + thickness, hi, color);
        }
    }

    /** Two travelling glints along an unlocked link, half a period apart. */
    private void drawFlowPulse(GuiGraphicsExtractor graphics, int x1, int y1, int x2, int y2, int color) {
        // Each glint loops from parent to child every 2600 ms. The second is offset by half a
        // period, and the final modulo keeps t within 0..1.
        for (int i = 0; i < 2; i++) {
            float t = ((nowMillis() % 2600L) / 2600.0F + i * 0.5F) % 1.0F;
            int x = Math.round(x1 + (x2 - x1) * t);
            int y = Math.round(y1 + (y2 - y1) * t);
            // Fade in and out along the link.
            int alpha = Math.round(0xE0 * Mth.sin(t * (float) Math.PI));
            // The alpha is near zero at both ends of the link, so tiny values are skipped. The
            // outer 4 px square uses a third of the alpha as a soft glow.
            if (alpha > 4) {
                graphics.fill(x - 2, y - 2, x + 2, y + 2, withAlpha(color, alpha / 3));
                graphics.fill(x - 1, y - 1, x + 1, y + 1, withAlpha(color, alpha));
            }
        }
    }

    private void drawNode(GuiGraphicsExtractor graphics, Minecraft client, SkillNode node, boolean hovered) {
        // The plate is centred on the projected point, and pad adds the 8 px that the halo and
        // rings can reach beyond it.
        int[] c = this.pos.get(node.id());
        if (c == null) {
            return;
        }
        int s = this.nodeSize;
        int x = c[0] - s / 2;
        int y = c[1] - s / 2;
        // Cull: skip nodes whose slot and outer rings miss the visible tree.
        int pad = s / 2 + 8;
        if (c[0] + pad < this.treeLeft || c[0] - pad > this.treeRight
                || c[1] + pad < this.treeTop || c[1] - pad > this.treeBottom) {
            return;
        }
        boolean unlocked = SkillTreeClientState.hasNode(node.id());
        boolean selected = node.id().equals(this.selectedId);
        boolean available = isAvailable(node);
        int accent = fillForNode(node, treeAccent());
        // Border priority: selected, then unlocked, then available, then a fixed grey for locked
        // nodes.
        int border = selected ? (isStormfrontTree() ? STORM_WHITE : NODE_SELECTED) : unlocked ? (isStormfrontTree() ? STORM_WHITE : LINE_UNLOCKED) : available ? treeAccent() : 0xFF4A4D56;
        // Only unlocked hero-side or infamous-side nodes get the karma fill; available and locked
        // nodes use the state colours.
        int fill = unlocked ? fillForNode(node, isStormfrontTree() ? STORM_NODE : NODE_UNLOCKED) : available ? (isStormfrontTree() ? STORM_NODE_AVAILABLE : NODE_AVAILABLE) : NODE_LOCKED;
        // Example: a 38 px node gets a 5 px chamfer; small nodes keep at least 2.
        int cut = Math.max(2, s / 7);

        // Available nodes get a pulsing halo in the accent colour, each with its own phase.
        if (available) {
            // The phase comes from the id's hash code, so each available node pulses at its own
            // offset within the 1.9 s cycle. The halo alpha moves between 0x30 and 0x80.
            float phase = (Math.abs(node.id().hashCode()) % 100) / 100.0F;
            int halo = Math.round(0x30 + 0x50 * pulse(1900L, phase));
            plate(graphics, x - 7, y - 7, x + s + 7, y + s + 7, withAlpha(treeAccent(), halo), cut + 5);
        }
        if (selected) {
            // The selection ring alpha moves between 0xA0 and 0xF0 over 1.5 s.
            int ring = Math.round(0xA0 + 0x50 * pulse(1500L, 0.0F));
            plate(graphics, x - 5, y - 5, x + s + 5, y + s + 5, withAlpha(isStormfrontTree() ? STORM_WHITE : NODE_SELECTED, ring), cut + 4);
        }
        if (hovered) {
            plate(graphics, x - 3, y - 3, x + s + 3, y + s + 3, 0xFFFFFFFF, cut + 2);
        }

        // Body: shadow, border, fill, inner well and a rim light.
        plate(graphics, x - 2, y - 2, x + s + 2, y + s + 3, 0xDD05060A, cut + 1);
        // Each layer shrinks by one pixel and the shadow reaches one pixel lower at the bottom, so
        // the outline shows on every side and the shadow shows below.
        plate(graphics, x - 1, y - 1, x + s + 1, y + s + 1, border, cut + 1);
        plate(graphics, x, y, x + s, y + s, fill, cut);
        // The inner well is a gradient 3 px inside the plate, tinted for unlocked nodes in
        // Stormfront and default colours and dark grey otherwise.
        int wellTop = unlocked && isStormfrontTree() ? 0xBB16232C : unlocked ? 0xBB251913 : 0xAA161924;
        int wellBottom = unlocked && isStormfrontTree() ? 0xBB0B131A : unlocked ? 0xBB130C09 : 0xAA0A0C12;
        graphics.fillGradient(x + 3, y + 3, x + s - 3, y + s - 3, wellTop, wellBottom);
        // Rim light sits inside the bevel so it follows the chamfer, not the raw rect.
        graphics.fill(x + cut, y + 1, x + s - cut, y + 2, withAlpha(border, 0x80));

        // The icon is drawn bright when the node is unlocked or available and dimmed otherwise.
        // accent carries the hero or infamous colour for karma-side nodes.
        drawNodeSlotIcon(graphics, node.id(), x, y, s, unlocked || available, accent);
        // Nodes that are neither unlocked nor available get a padlock badge.
        if (!unlocked && !available) {
            // Badge edge is a third of the node, at least 9 px, in the bottom-right corner 1 px in
            // from the plate edge.
            int badge = Math.max(9, s / 3);
            drawLockBadge(graphics, x + s - badge - 1, y + s - badge - 1, badge);
        }
    }

    /** Small padlock badge in the node's corner, drawn with fills. */
    private void drawLockBadge(GuiGraphicsExtractor g, int x, int y, int size) {
        // Two overlapping fills leave each corner pixel empty, so the badge background looks
        // slightly rounded.
        g.fill(x + 1, y, x + size - 1, y + size, 0xEE07080C);
        g.fill(x, y + 1, x + size, y + size - 1, 0xEE07080C);
        int cx = x + size / 2;
        int bodyTop = y + size / 2;
        // Shackle (the arch) sits above the body.
        g.fill(cx - 3, bodyTop - 3, cx - 2, bodyTop, 0xFFC2C6D0);
        g.fill(cx + 1, bodyTop - 3, cx + 2, bodyTop, 0xFFC2C6D0);
        g.fill(cx - 3, bodyTop - 4, cx + 2, bodyTop - 3, 0xFFC2C6D0);
        // The body, with a darker left edge.
        g.fill(cx - 4, bodyTop, cx + 3, y + size - 2, isStormfrontTree() ? STORM_WHITE : 0xFFE7C24A);
        g.fill(cx - 4, bodyTop, cx - 3, y + size - 2, isStormfrontTree() ? 0xFF9DB6C7 : 0xFFB78F2A);
        // Keyhole.
        g.fill(cx - 1, bodyTop + 2, cx, y + size - 3, 0xFF20160A);
    }

    private int fillForNode(SkillNode node, int fallback) {
        // Hero-side and infamous-side requirements override the fallback colour; any other
        // requirement keeps it.
        KarmaRequirement req = node.karmaRequirement();
        if (req.isHeroSide()) {
            return NODE_HERO;
        }
        if (req.isInfamousSide()) {
            return NODE_INFAMOUS;
        }
        return fallback;
    }

    private void drawRightPanel(GuiGraphicsExtractor graphics, Minecraft client, int mouseX, int mouseY) {
        PowerSkillTree tree = tree();
        // Falls back to the first node if the selection is missing from the tree, and draws no
        // panel at all for an empty tree.
        SkillNode selected = tree.byId(this.selectedId);
        if (selected == null) {
            selected = tree.nodes().isEmpty() ? null : tree.nodes().get(0);
            if (selected == null) {
                return;
            }
            this.selectedId = selected.id();
        }

        // The panel content starts 16 px in from rightX and leaves 18 px on the right.
        int x = this.rightX + 16;
        int y = 30;
        int w = this.width - this.rightX - 34;
        boolean unlocked = SkillTreeClientState.hasNode(selected.id());
        boolean available = isAvailable(selected);
        int accent = fillForNode(selected, treeAccent());

        graphics.text(client.font, Component.translatable("compoundvmod.skill_tree.panel_title"), x, y, TEXT_DIM, false);
        // A rule whose start is overlaid with the accent, fading out along it.
        graphics.fill(x, y + 15, x + w, y + 16, PANEL_RULE);
        // The accent covers the first 72 px of the rule, or the whole rule if it is narrower,
        // fading linearly one pixel column at a time. Columns whose alpha drops to 2 or less are
        // skipped.
        int run = Math.min(w, 72);
        for (int i = 0; i < run; i++) {
            int alpha = Math.round(0xFF * (1.0F - (float) i / run));
            if (alpha > 2) {
                graphics.fill(x + i, y + 15, x + i + 1, y + 16, withAlpha(accent, alpha));
            }
        }
        drawNodeIcon(graphics, selected.id(), x, y + 27, 30, true, accent);
        graphics.text(client.font, Component.translatable(selected.titleKey()), x + 40, y + 31, accent, false);
        // The description wraps to the panel width at 12 px per line with at most 7 lines, so it
        // ends by y + 156, above the requirement rows.
        drawWrapped(graphics, client, Component.translatable(selected.descriptionKey()).getString(), x, y + 72, w - 4, TEXT, 12, 7);

        // Requirement rows start 182 px below the title, or 146 px above the window bottom on
        // short windows. At a height of 480 that is 212.
        int infoY = Math.min(y + 182, this.height - 146);
        drawRequirement(graphics, client, Component.translatable("compoundvmod.skill_tree.requires_level", selected.requiredLevel()), x, infoY, SkillTreeClientState.level() >= selected.requiredLevel());
        drawRequirement(graphics, client, Component.translatable("compoundvmod.skill_tree.cost", selected.cost()), x, infoY + 16, SkillTreeClientState.shards() >= selected.cost());
        // Each requirement row gets a check or a cross from the player's current values. The karma
        // row appears only when the node has a requirement other than ANY.
        if (selected.karmaRequirement() != KarmaRequirement.ANY) {
            drawRequirement(graphics, client, Component.translatable("compoundvmod.skill_tree.requires_karma", Component.translatable(selected.karmaRequirement().displayKey())), x, infoY + 32, selected.karmaRequirement().accepts(SkillTreeClientState.karma()));
        }
        graphics.text(client.font, Component.translatable("compoundvmod.skill_tree.status", statusText(selected, unlocked, available)), x, infoY + 54, unlocked ? (isStormfrontTree() ? STORM_WHITE : LINE_UNLOCKED) : available ? treeAccent() : TEXT_DIM, false);

        // The button rectangle is stored so mouseClicked hit-tests what was drawn; it is 27 px
        // tall and sits 54 px above the window bottom.
        this.unlockX = x;
        this.unlockY = this.height - 54;
        this.unlockW = w;
        this.unlockH = 27;
        // Only an available node's button reacts to hover; a hovered button is lightened by 22
        // percent.
        boolean buttonHovered = available && mouseX >= this.unlockX && mouseX < this.unlockX + this.unlockW && mouseY >= this.unlockY && mouseY < this.unlockY + this.unlockH;
        int buttonBase = unlocked ? 0xFF252832 : available ? (isStormfrontTree() ? 0xFF385466 : 0xFFB36A16) : 0xFF1A1C24;
        if (buttonHovered) {
            buttonBase = lighten(buttonBase, 0.22F);
        }
        // An available button gets the selection colour as its rim, pulsing unless hovered.
        int rim = available ? (isStormfrontTree() ? STORM_WHITE : NODE_SELECTED) : PANEL_RULE;
        // Hovered buttons get a solid rim. Unhovered available buttons pulse between 0xB4 and 0xFF
        // alpha every 1.6 s, and other buttons use the plain rule colour.
        int rimAlpha = buttonHovered ? 0xFF : available ? Math.round(0xB4 + 0x4B * pulse(1600L, 0.0F)) : 0xFF;
        // Chamfered plate with an inner light wash.
        plate(graphics, this.unlockX - 1, this.unlockY - 1, this.unlockX + this.unlockW + 1, this.unlockY + this.unlockH + 1, withAlpha(rim, rimAlpha), 3);
        plate(graphics, this.unlockX, this.unlockY, this.unlockX + this.unlockW, this.unlockY + this.unlockH, buttonBase, 3);
        graphics.fillGradient(this.unlockX + 3, this.unlockY + 1, this.unlockX + this.unlockW - 3, this.unlockY + this.unlockH - 1, withAlpha(0xFFFFFFFF, buttonHovered ? 0x26 : 0x14), withAlpha(0xFF000000, 0x30));

        // Label priority: already unlocked, then absorb to unlock for story-locked Conduit nodes,
        // then unlock if available, otherwise locked.
        Component button = unlocked ? Component.translatable("compoundvmod.skill_tree.unlocked") : ConduitSkillTree.isStoryLocked(selected.id()) ? Component.translatable("compoundvmod.skill_tree.absorb_to_unlock") : available ? Component.translatable("compoundvmod.skill_tree.unlock") : Component.translatable("compoundvmod.skill_tree.locked");
        graphics.centeredText(client.font, button, this.unlockX + this.unlockW / 2, this.unlockY + 9, unlocked ? TEXT_DIM : TEXT);

        graphics.text(client.font, Component.translatable("compoundvmod.skill_tree.footer"), x, this.height - 20, TEXT_DIM, false);
    }

    private void drawRequirement(GuiGraphicsExtractor graphics, Minecraft client, Component text, int x, int y, boolean good) {
        // A 9 px dark square holds either a three-step check or a cross.
        int mark = good ? 0xFF65E58A : 0xFFFF5F54;
        graphics.fill(x - 1, y + 1, x + 8, y + 10, 0x66000000);
        if (good) {
            graphics.fill(x + 1, y + 5, x + 3, y + 8, mark);
            graphics.fill(x + 3, y + 4, x + 4, y + 7, mark);
            graphics.fill(x + 4, y + 3, x + 6, y + 5, mark);
        } else {
            // Five diagonal steps in each direction draw the two strokes of the cross.
            for (int i = 0; i < 5; i++) {
                graphics.fill(x + 1 + i, y + 3 + i, x + 3 + i, y + 5 + i, mark);
                graphics.fill(x + 5 - i, y + 3 + i, x + 7 - i, y + 5 + i, mark);
            }
        }
        graphics.text(client.font, text, x + 12, y, good ? 0xFFCFFFD9 : 0xFFFFB2AE, false);
    }

    private Component statusText(SkillNode node, boolean unlocked, boolean available) {
        // Reports only the first unmet condition, checked in this order: story lock, level,
        // parents, karma, shards. A node failing level and shards therefore shows the level
        // reason.
        if (unlocked) {
            return Component.translatable("compoundvmod.skill_tree.status.unlocked");
        }
        if (available) {
            return Component.translatable("compoundvmod.skill_tree.status.available");
        }
        if (ConduitSkillTree.isStoryLocked(node.id())) {
            return Component.translatable("compoundvmod.skill_tree.status.absorption");
        }
        if (SkillTreeClientState.level() < node.requiredLevel()) {
            return Component.translatable("compoundvmod.skill_tree.status.level");
        }
        if (!parentsUnlocked(node)) {
            return Component.translatable("compoundvmod.skill_tree.status.parent");
        }
        if (!node.karmaRequirement().accepts(SkillTreeClientState.karma())) {
            return Component.translatable("compoundvmod.skill_tree.status.karma");
        }
        if (SkillTreeClientState.shards() < node.cost()) {
            return Component.translatable("compoundvmod.skill_tree.status.shards");
        }
        return Component.translatable("compoundvmod.skill_tree.status.locked");
    }

    private boolean isAvailable(SkillNode node) {
        // All of these must hold: not owned, not story-locked, level and shards at least the
        // requirement, karma accepted and every parent owned. The unlock button, the Enter key and
        // the node look all use this test.
        return !SkillTreeClientState.hasNode(node.id())
                && !ConduitSkillTree.isStoryLocked(node.id())
                && SkillTreeClientState.level() >= node.requiredLevel()
                && SkillTreeClientState.shards() >= node.cost()
                && node.karmaRequirement().accepts(SkillTreeClientState.karma())
                && parentsUnlocked(node);
    }

    /** Like isAvailable but ignores the shard cost; used to colour connection lines. */
    private boolean isSoftAvailable(SkillNode node) {
        // Same as isAvailable without the shard check, so links show the route the player can
        // afford once they have enough shards.
        return !SkillTreeClientState.hasNode(node.id())
                && !ConduitSkillTree.isStoryLocked(node.id())
                && SkillTreeClientState.level() >= node.requiredLevel()
                && node.karmaRequirement().accepts(SkillTreeClientState.karma())
                && parentsUnlocked(node);
    }

    private boolean parentsUnlocked(SkillNode node) {
        // A node with no parents passes, so root nodes depend only on the other conditions.
        for (String parent : node.parents()) {
            if (!SkillTreeClientState.hasNode(parent)) {
                return false;
            }
        }
        return true;
    }

    private void drawWrapped(GuiGraphicsExtractor graphics, Minecraft client, String text, int x, int y, int maxWidth, int color, int lineHeight, int maxLines) {
        // Splits on single spaces and adds words to a line until its width passes maxWidth. A word
        // wider than maxWidth on an empty line is drawn unbroken, and text beyond maxLines is
        // dropped.
        String[] words = text.split(" ");
        String line = "";
        int lines = 0;
        for (String word : words) {
            String candidate = line.isEmpty() ? word : line + " " + word;
            // The !line.isEmpty() test keeps an over-wide first word from emitting an empty line.
            if (client.font.width(candidate) > maxWidth && !line.isEmpty()) {
                graphics.text(client.font, Component.literal(line), x, y + lines * lineHeight, color, false);
                lines++;
                line = word;
                // After the last allowed line is written, the pending word and the rest of the
                // text are dropped.
                if (lines >= maxLines) {
                    return;
                }
            } else {
                line = candidate;
            }
        }
        if (!line.isEmpty() && lines < maxLines) {
            graphics.text(client.font, Component.literal(line), x, y + lines * lineHeight, color, false);
        }
    }

    private void drawNodeSlotIcon(GuiGraphicsExtractor graphics, String id, int slotX, int slotY, int slotSize, boolean active, int accent) {
        // Example: a 38 px slot gives a 30 px icon box. On the Vessel tree the inset is
        // round(2.28), which is 2 px, so the box shrinks to 26 px, centred 6 px in from the slot
        // edge.
        int box = iconBox(slotSize);
        if (isVesselTree()) {
            int frameInset = Math.max(1, Math.round(slotSize * 0.06F));
            box = Math.max(4, box - frameInset * 2);
        }
        drawNodeIcon(graphics, id, slotX + (slotSize - box) / 2, slotY + (slotSize - box) / 2, box, active, accent);
    }

    private void drawNodeIcon(GuiGraphicsExtractor graphics, String id, int x, int y, int size, boolean active, int accent) {
        // Lookup order: the two direct karma art ids, then a karma rank emblem for tiered hero or
        // infamous requirements, then the texture map, then a procedural drawing. An id matching
        // an earlier step never reaches the later ones.
        KarmaRank rank = karmaRankIcon(id);
        Identifier direct = directKarmaIcon(id);
        if (direct != null) {
            // The ultimate Hero/Infamous nodes use their own 256px art.
            graphics.blit(RenderPipelines.GUI_TEXTURED, direct, x, y, 0f, 0f, size, size, KARMA_ART_PX, KARMA_ART_PX, KARMA_ART_PX, KARMA_ART_PX);
            if (!active) {
                graphics.fill(x, y, x + size, y + size, 0x88101014);
            }
            return;
        }
        if (rank != null) {
            KarmaTextures.draw(graphics, x, y, size, rank);
            if (!active) {
                graphics.fill(x, y, x + size, y + size, 0x88101014);
            }
            return;
        }
        // Mapped textures use a slightly stronger dark overlay when inactive than the karma art.
        Identifier tex = NODE_TEXTURES.get(id);
        if (tex != null) {
            graphics.blit(RenderPipelines.GUI_TEXTURED, tex, x, y, 0f, 0f, size, size, ICON_PX, ICON_PX, ICON_PX, ICON_PX);
            if (!active) {
                graphics.fill(x, y, x + size, y + size, 0x99101014);
            }
            return;
        }
        // Procedural icons take the accent as their main colour when active and a dark grey when
        // not, over a light or greyed second colour.
        int dark = active ? 0xFF121216 : 0xFF303039;
        int light = active ? 0xFFEDEDF2 : 0xFF787A86;
        // Checks run top to bottom and the first match wins. Each kind matches an id suffix, the
        // current power's generated node id for that kind, or listed Stormfront and Conduit ids.
        // Anything unmatched falls back to the swirl icon.
        if (id.endsWith(".core") || isNodeKind(id, "core") || "conduit.smoke_core".equals(id)) {
            drawSmokeSwirlIcon(graphics, x, y, size, active ? accent : dark, light);
        } else if (id.endsWith(".mobility") || isNodeKind(id, "mobility")
                || "stormfront.flash_step".equals(id)
                || "conduit.smoke_dash".equals(id) || "conduit.air_dash".equals(id)) {
            drawDashIcon(graphics, x, y, size, active ? accent : dark, light);
        } else if (id.endsWith(".sustain") || isNodeKind(id, "sustain")
                || "stormfront.grounding_field".equals(id)
                || "conduit.drain_smoke".equals(id)) {
            drawDrainIcon(graphics, x, y, size, active ? accent : dark, light);
        } else if (id.endsWith(".control") || isNodeKind(id, "control")
                || "conduit.cinder_shot".equals(id) || "conduit.cinder_missile".equals(id)) {
            drawCinderIcon(graphics, x, y, size, active ? accent : dark, light);
        } else if (id.endsWith(".pressure") || isNodeKind(id, "pressure")
                || "stormfront.whiteout".equals(id)) {
            drawBombIcon(graphics, x, y, size, active ? accent : dark, light);
        } else if ("conduit.sulfur_bomb".equals(id) || "conduit.sulfur_sticky_bomb".equals(id) || "conduit.sulfur_cluster_bomb".equals(id)) {
            drawBombIcon(graphics, x, y, size, active ? accent : dark, light);
        } else if (id.endsWith(".overcharge") || isNodeKind(id, "overcharge")
                || "conduit.orbital_drop".equals(id)) {
            drawOrbitalIcon(graphics, x, y, size, active ? accent : dark, light);
        } else if (id.endsWith(".focus") || id.endsWith(".signature") || isNodeKind(id, "signature")) {
            drawFocusIcon(graphics, x, y, size, active ? accent : dark, light);
        } else if (id.endsWith(".mastery") || isNodeKind(id, "mastery")
                || "stormfront.storm_crown".equals(id)) {
            drawMasteryIcon(graphics, x, y, size, active ? accent : dark, light);
        } else {
            drawSmokeSwirlIcon(graphics, x, y, size, active ? accent : dark, light);
        }
    }

    /**
     * Example: a 38 px slot gives a 30 px box. Very small slots still get at least 4 px.
     */
    private static int iconBox(int slotSize) {
        // Keep a margin between the icon and the plate edge.
        int box = slotSize - ICON_SLOT_INSET * 2;
        return Math.max(4, box);
    }

    private static boolean isNodeKind(String id, String kind) {
        // Matches only the node id that PowerSkillTrees builds for the current power key and this
        // kind.
        return id.equals(PowerSkillTrees.nodeId(SkillTreeClientState.powerKey(), kind));
    }

    private KarmaRank karmaRankIcon(String id) {
        // Maps the tiered hero and infamous requirements to rank emblems. Ids outside the current
        // tree and all other requirements give null, so the texture or procedural path is used.
        SkillNode node = tree().byId(id);
        if (node == null) return null;
        return switch (node.karmaRequirement()) {
            case HERO -> KarmaRank.PROTECTOR;
            case HERO_2 -> KarmaRank.GUARDIAN;
            case HERO_3 -> KarmaRank.CHAMPION;
            case HERO_4 -> KarmaRank.PARAGON;
            case HERO_5 -> KarmaRank.TRUE_HERO;
            case INFAMOUS -> KarmaRank.THUG;
            case INFAMOUS_2 -> KarmaRank.CRIMINAL;
            case INFAMOUS_3 -> KarmaRank.BIO_WARNING;
            case INFAMOUS_4 -> KarmaRank.MOST_WANTED;
            case INFAMOUS_5 -> KarmaRank.INFAMOUS;
            default -> null;
        };
    }

    /**
     * These two ids get the dedicated karma art ahead of every other icon source.
     */
    private Identifier directKarmaIcon(String id) {
        if ("conduit.hero_karma_bomb".equals(id)) return HERO_DIRECT_ICON;
        if ("conduit.infamous_karma_bomb".equals(id)) return INFAMOUS_DIRECT_ICON;
        return null;
    }

    private static boolean isUltimateKarmaIcon(String id) {
        return "conduit.hero_karma_bomb".equals(id) || "conduit.infamous_karma_bomb".equals(id);
    }

    /**
     * Each procedural icon is a few fills placed at fractions of the icon size s, so it scales
     * with the node.
     */
    private void drawSmokeSwirlIcon(GuiGraphicsExtractor g, int x, int y, int s, int a, int b) {
        g.fill(x + s / 5, y + s / 2, x + s * 4 / 5, y + s / 2 + 2, a);
        g.fill(x + s / 3, y + s / 3, x + s * 4 / 5, y + s / 3 + 2, b);
        g.fill(x + s / 4, y + s * 2 / 3, x + s * 3 / 4, y + s * 2 / 3 + 2, b);
        g.fill(x + s / 2, y + s / 4, x + s / 2 + 3, y + s * 3 / 4, a);
    }

    private void drawDashIcon(GuiGraphicsExtractor g, int x, int y, int s, int a, int b) {
        g.fill(x + 2, y + s * 2 / 3, x + s * 3 / 5, y + s * 2 / 3 + 3, b);
        g.fill(x + s / 3, y + s / 3, x + s - 4, y + s / 3 + 3, a);
        g.fill(x + s - 8, y + s / 4, x + s - 4, y + s / 2 + 4, b);
        g.fill(x + s / 2, y + 4, x + s / 2 + 3, y + s - 4, a);
    }

    private void drawDrainIcon(GuiGraphicsExtractor g, int x, int y, int s, int a, int b) {
        g.fill(x + 3, y + s / 2, x + s - 4, y + s / 2 + 2, b);
        g.fill(x + s / 2 - 2, y + 4, x + s / 2 + 2, y + s - 4, a);
        g.fill(x + s / 4, y + s / 4, x + s * 3 / 4, y + s / 4 + 2, a);
        g.fill(x + s / 4, y + s * 3 / 4, x + s * 3 / 4, y + s * 3 / 4 + 2, b);
    }

    private void drawCinderIcon(GuiGraphicsExtractor g, int x, int y, int s, int a, int b) {
        g.fill(x + 2, y + s / 2 - 1, x + s - 8, y + s / 2 + 2, b);
        g.fill(x + s - 9, y + s / 2 - 5, x + s - 3, y + s / 2 + 6, a);
        g.fill(x + s - 5, y + s / 2 - 2, x + s, y + s / 2 + 3, b);
    }

    private void drawBombIcon(GuiGraphicsExtractor g, int x, int y, int s, int a, int b) {
        g.fill(x + s / 3, y + s / 3, x + s * 2 / 3, y + s * 2 / 3, b);
        g.fill(x + s / 4, y + s * 2 / 3, x + s * 3 / 4, y + s * 2 / 3 + 4, a);
        g.fill(x + s / 2 - 2, y + 4, x + s / 2 + 3, y + s / 3, a);
    }

    private void drawOrbitalIcon(GuiGraphicsExtractor g, int x, int y, int s, int a, int b) {
        g.fill(x + s / 2 - 2, y + 2, x + s / 2 + 2, y + s - 4, b);
        g.fill(x + s / 3, y + s - 9, x + s * 2 / 3, y + s - 5, a);
        g.fill(x + s / 4, y + s - 5, x + s * 3 / 4, y + s - 2, b);
    }

    private void drawFocusIcon(GuiGraphicsExtractor g, int x, int y, int s, int a, int b) {
        g.fill(x + s / 2 - 2, y + 3, x + s / 2 + 2, y + s - 3, a);
        g.fill(x + 3, y + s / 2 - 2, x + s - 3, y + s / 2 + 2, a);
        g.fill(x + s / 4, y + s / 4, x + s * 3 / 4, y + s / 4 + 2, b);
        g.fill(x + s / 4, y + s * 3 / 4, x + s * 3 / 4, y + s * 3 / 4 + 2, b);
        g.fill(x + s / 4, y + s / 4, x + s / 4 + 2, y + s * 3 / 4, b);
        g.fill(x + s * 3 / 4 - 2, y + s / 4, x + s * 3 / 4, y + s * 3 / 4, b);
    }

    private void drawMasteryIcon(GuiGraphicsExtractor g, int x, int y, int s, int a, int b) {
        g.fill(x + s / 2 - 2, y + 3, x + s / 2 + 2, y + s - 4, a);
        g.fill(x + s / 4, y + s / 4, x + s * 3 / 4, y + s / 4 + 3, b);
        g.fill(x + s / 5, y + s / 2, x + s * 4 / 5, y + s / 2 + 3, a);
        g.fill(x + s / 3, y + s - 7, x + s * 2 / 3, y + s - 3, b);
        g.fill(x + s / 2 - 4, y + s / 2 - 4, x + s / 2 + 5, y + s / 2 + 5, 0xFF05060A);
        g.fill(x + s / 2 - 2, y + s / 2 - 2, x + s / 2 + 3, y + s / 2 + 3, b);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Left click checks in order: a node, then the unlock button, then empty canvas to start
        // panning. Selecting a node consumes the click before the button or panning is considered.
        double mouseX = event.x();
        double mouseY = event.y();
        if (event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            SkillNode clicked = nodeAt((int) mouseX, (int) mouseY);
            if (clicked != null) {
                this.selectedId = clicked.id();
                return true;
            }
            // The click is consumed only when an unlock request is actually sent. The request
            // needs the node to be available and the client to be able to send the payload type.
            if (mouseX >= this.unlockX && mouseX <= this.unlockX + this.unlockW && mouseY >= this.unlockY && mouseY <= this.unlockY + this.unlockH) {
                SkillNode selected = tree().byId(this.selectedId);
                if (selected != null && isAvailable(selected) && ClientPlayNetworking.canSend(UnlockSkillNodePayload.TYPE)) {
                    ClientPlayNetworking.send(new UnlockSkillNodePayload(selected.id()));
                    return true;
                }
            }
            // An unconsumed left click inside the canvas starts a pan; clicks elsewhere reach the
            // base Screen handling.
            if (isInsideTree(mouseX, mouseY)) {
                this.panning = true;
                this.panButton = event.button();
                return true;
            }
        }
        // Middle click also pans, including over a node, because node selection is checked only
        // for the left button.
        if (event.button() == GLFW.GLFW_MOUSE_BUTTON_MIDDLE && isInsideTree(mouseX, mouseY)) {
            this.panning = true;
            this.panButton = event.button();
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Only the release of the button that started the pan ends it, so releasing another button
        // mid-drag leaves the pan active.
        if (this.panning && event.button() == this.panButton) {
            this.panning = false;
            this.panButton = -1;
            return true;
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        // The camera moves opposite to the drag in world units: a 10 px drag at scale 0.532 moves
        // it about 18.8 units, so the tree follows the pointer.
        if (this.panning && event.button() == this.panButton) {
            float scale = viewScale();
            this.cameraX -= dragX / scale;
            this.cameraY -= dragY / scale;
            clampCamera();
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (!isInsideTree(mouseX, mouseY)) {
            return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        }
        // Vertical wheel movement is used first and horizontal only when vertical is near zero.
        // Events with no movement are still consumed inside the canvas.
        double delta = Math.abs(scrollY) > 0.001D ? scrollY : scrollX;
        if (Math.abs(delta) <= 0.001D) {
            return true;
        }
        double centerX = (this.treeLeft + this.treeRight) * 0.5D;
        double centerY = (this.treeTop + this.treeBottom) * 0.5D;
        float oldScale = viewScale();
        // Records the world point under the cursor, changes zoom, then moves the camera so the
        // same world point stays under the cursor. The clamp may shift it near the edges.
        double worldAtCursorX = this.cameraX + (mouseX - centerX) / oldScale;
        double worldAtCursorY = this.cameraY + (mouseY - centerY) / oldScale;
        // Each notch multiplies zoom by 1.12: one notch in from 1.0 gives 1.12, and one notch out
        // gives about 0.893.
        this.zoom = Mth.clamp((float) (this.zoom * Math.pow(1.12D, delta)), MIN_ZOOM, MAX_ZOOM);
        float newScale = viewScale();
        this.cameraX = worldAtCursorX - (mouseX - centerX) / newScale;
        this.cameraY = worldAtCursorY - (mouseY - centerY) / newScale;
        clampCamera();
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Z or the bound inventory key closes the screen.
        if (event.key() == GLFW.GLFW_KEY_Z || this.minecraft != null && this.minecraft.options.keyInventory.matches(event)) {
            this.onClose();
            return true;
        }
        if (event.key() == GLFW.GLFW_KEY_R) {
            resetCameraToSelected();
            return true;
        }
        // Enter sends the same unlock request as the button, and the key is consumed even when
        // nothing is sent.
        if (event.key() == GLFW.GLFW_KEY_ENTER || event.key() == GLFW.GLFW_KEY_KP_ENTER) {
            SkillNode selected = tree().byId(this.selectedId);
            if (selected != null && isAvailable(selected) && ClientPlayNetworking.canSend(UnlockSkillNodePayload.TYPE)) {
                ClientPlayNetworking.send(new UnlockSkillNodePayload(selected.id()));
            }
            return true;
        }
        return super.keyPressed(event);
    }

    private void resetCameraToSelected() {
        // Zoom returns to 1 and the next layout recomputes nodeSize from it. Without a selection
        // the camera centres on the world bounds taken during the last layout.
        this.zoom = 1.0F;
        SkillNode selected = tree().byId(this.selectedId);
        if (selected != null) {
            this.cameraX = selected.x();
            this.cameraY = selected.y();
        } else {
            this.cameraX = (this.worldMinX + this.worldMaxX) * 0.5D;
            this.cameraY = (this.worldMinY + this.worldMaxY) * 0.5D;
        }
        clampCamera();
    }

    /**
     * Each node's hit square reaches 3 px beyond its plate, so 22 px either side for a 38 px node.
     * Nodes are tested in tree order and the first one containing the point wins. Points outside
     * the canvas never hit a node.
     */
    private SkillNode nodeAt(int mouseX, int mouseY) {
        if (!isInsideTree(mouseX, mouseY)) {
            return null;
        }
        int half = this.nodeSize / 2 + 3;
        for (SkillNode node : tree().nodes()) {
            int[] c = this.pos.get(node.id());
            if (c == null) {
                continue;
            }
            if (mouseX >= c[0] - half && mouseX <= c[0] + half && mouseY >= c[1] - half && mouseY <= c[1] + half) {
                return node;
            }
        }
        return null;
    }

    private boolean isInsideTree(double mouseX, double mouseY) {
        // Left and top edges are inclusive and right and bottom exclusive, matching the scissor
        // rectangle.
        return mouseX >= this.treeLeft && mouseX < this.treeRight && mouseY >= this.treeTop && mouseY < this.treeBottom;
    }

    private PowerSkillTree tree() {
        // Looked up from the current power key on each call, so a power change in the client state
        // switches the tree on the next frame.
        return PowerSkillTrees.forPower(SkillTreeClientState.powerKey());
    }
}
