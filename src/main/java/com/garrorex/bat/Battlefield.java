/*
 * Builds a side-scrolling battlefield and keeps the game's shared static state: terrain heights,
 * an off-screen terrain image, an optional minimap, the tanks, shots in flight, pending explosions
 * and the camera. The constructor loads art, and generateTerrain shapes the ground by midpoint
 * displacement, adds trees, calls spawnTanks and paints the whole map once with drawScene. Each
 * later call to updateAndDraw steps the shots and turns hits into explosions. Once everything
 * settles it carves the craters, repaints only the damaged columns with drawTerrain, and copies
 * the visible slice of the buffer to the screen. Heights are pixels shifted left by 10 bits, so
 * 1024 units make one pixel.
 */
package com.garrorex.bat;

import app.evtanex.EvtaNex;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Battlefield {
    /**
     * Length of easingTable, so one entry per eased scroll step.
     */
    public static final int ZONE_COUNT = 10;
    /**
     * Counts calls after the last shot and explosion finish; updateAndDraw carves craters when it
     * reads 1 and stops animating after it passes 10.
     */
    public static int settleTicks = 0;
    /**
     * Both are set to viewWidth*(3+detailLevel) in generateTerrain.
     */
    public static int terrainWidth, fullWidth;
    public static int bufferHeight;
    private static Image terrainBuffer;
    public static Graphics bufferGraphics;
    public static int minimapWidth, minimapHeight;
    private static Image minimapImage;
    private static Graphics minimapGraphics;
    private static Image tileImage;
    private static Image treeImage;
    /**
     * A percentage; with the nine-column tree outline it yields one tree per ten columns.
     */
    private static final int TREE_DENSITY = 90;
    public static final int COLOR_DIRT = 0x8B4513;
    public static final int COLOR_SKY = 0x87CEFA;

    public static int viewWidth, viewHeight;

    /**
     * Set to 70% of bufferHeight; screen heights are scaled by groundLevel/bufferHeight.
     */
    private static int groundLevel;

    public static int cameraX;

    public static Tank[] tanks;
    private static final int PROJECTILE_CAPACITY = 6;
    public static Projectile[] projectiles;
    public static int projectileCount;
    private static int effectCount, activeEffectCount;
    private static final int MAX_EFFECTS = 12;
    private static Explosion[] effects;
    /**
     * Becomes true once the shot in slot 0 lands or leaves, which stops the camera from following
     * projectiles[0].
     */
    private static boolean leadingShot;
    public static int halfWidth;
    public static boolean animating = false;

    private static int rightBound, leftBound;
    /**
     * Half-chords of a radius-30 circle in fixed point, indexed by horizontal distance from the
     * centre.
     */
    public static int[] heightFactors;
    /**
     * Per tree, [0] is its column and [1] the bare ground height in screen pixels; released after
     * the first paint.
     */
    private static short[][] trees;
   static boolean hasMinimap;
    static int detailLevel;

    private static int tickCounter = 0;
    private static boolean enabled = true;

    /**
     * Surface height per column in fixed point, measured upward from the bottom of the buffer.
     */
    public static int[] terrainHeights;

    public static Random random;
    public static final int[] TANK_COLORS = {
        0xff0000, 0x990099, 0xfff000, 0xa2a2a2,
    };

    private static int[] easingTable;

    /**
     * Writes only static fields, so constructing a second Battlefield replaces the first one's
     * state. Images must be loaded before generateTerrain, which paints them and then releases
     * them.
     */
    public Battlefield(int width, int height, int players,
                       boolean includeMinimap, int detailLevel) {
        viewWidth = width;
        viewHeight = height;
        hasMinimap = includeMinimap;
        this.detailLevel = detailLevel;
        random = new Random();


        try {
            // Picks one of two ground tiles with roughly even odds.
            if (Math.abs(random.nextInt())%10000 > 5000)
                tileImage = Image.createImage("/images/pebble.png");
            else
                tileImage = Image.createImage("/images/DirtTile.png");
        }
        catch (IOException ex) {
            // tileImage stays null, and drawScene then fills the ground with COLOR_DIRT instead.
            System.out.println("COULDN'T LOAD background tile img");
        }

        try {
            treeImage = Image.createImage("/images/tree.png");
        }
        catch (IOException ex) {
            System.out.println("COULDN'T LOAD tree");
        }
        new Explosion(1, 2, 3).tick();
        
        halfWidth = width/2;
        // The random ground mostly stays within the middle 40% of the height: with height 200 the
        // bounds are 60 and 140 pixels.
        generateTerrain(height*3/10, height - height*3/10, 5, 12, players);



        projectiles = new Projectile[PROJECTILE_CAPACITY];
        effects = new Explosion[MAX_EFFECTS];
        heightFactors = new int[30];
        // Entry i is the integer sqrt(900 - i*i) shifted into fixed point: i=0 gives 30<<10 and
        // i=18 gives sqrt(576)=24, stored as 24576.
        int radiusSquared = EvtaNex.toFixed(30*30);
        for (int i=0; i<heightFactors.length; i++) {
            int halfChord = EvtaNex.toInt(EvtaNex.sqrt(EvtaNex.subtract(radiusSquared, EvtaNex.toFixed(i*i))));
            heightFactors[i] = halfChord << 10;
        }

        // The table is symmetric: steps of 1..5 thirtieths of terrainWidth, then back down.
        // scrollToward divides by terrainWidth again, so the first and last eased steps move 1/30
        // of the distance and the middle ones 5/30, and the ten steps add up to the whole distance.
        easingTable = new int[ZONE_COUNT];
        for (int i=0; i < ZONE_COUNT/2; i++) {
            easingTable[i] = (i+1)*terrainWidth/30;
            easingTable[ZONE_COUNT - (i+1)] = easingTable[i];
        }
        // The camera starts centred on the map.
        cameraX = terrainWidth/2;
    }

    /**
     * effectCount must stay below MAX_EFFECTS. Entries stay until updateAndDraw carves their
     * craters and resets effectCount, while activeEffectCount drops as each one stops ticking.
     */
    public static final void addEffect(Projectile p) {
        effects[effectCount] = new Explosion(p.posX, p.posY, p.lifetime);
        effectCount++;
        activeEffectCount++;
    }
    /**
     * Returns animating, which stays true while shots fly, effects tick or the settle countdown
     * runs.
     */
    public static final boolean updateAndDraw(Graphics g) {
        for (int i=0; i<projectileCount; i++) {
            // step returns -1 when the shot is gone, -2 while it flies, and otherwise the column
            // it hit. Removing a slot shifts later ones down, and i-- revisits the same index so
            // no shot is skipped. Shells that a mine appends during this loop are stepped in the
            // same pass because projectileCount is re-read.
            switch(projectiles[i].step()) {
                case -1:
                    if (i==0) leadingShot=true;
                    projectiles[i] = null;
                    for (int j= i; j<projectileCount-1; j++) {
                        projectiles[j] = projectiles[j+1];
                    }
                    projectileCount--;
                    i--;
                    break;
                case -2:
                    break;
                default:
                    if (i==0) leadingShot=true;
                    addEffect(projectiles[i]);
                    projectiles[i]=null;
                    //remove it from the list
                    for (int j= i; j<projectileCount-1; j++) {
                        projectiles[j] = projectiles[j+1];
                    }
                    projectileCount--;
                    i--;
                break;
            }
        }
        // Every effect is ticked on each call, and activeEffectCount falls whenever tick returns
        // false.
        for (int i=0; i<effectCount; i++) {
            if (!effects[i].tick()) {
                activeEffectCount --;
            }
        }

        // With nothing flying and no active effect, the first call moves settleTicks from 0 to 1.
        // The second carves every pending crater and moves it to 2. Calls up to settleTicks 10
        // keep animating, and the next one clears animating and resets the counter.
        if (projectileCount<=0 && activeEffectCount <=0) {
            if (animating && settleTicks ==1){
                for(int i=0; i<effectCount; i++)
                    carveCrater(effects[i]);
                effectCount=0;
                activeEffectCount=0;
                settleTicks++;
            } else if(animating && settleTicks <10)
                settleTicks++;
            else {
                animating = false;
                settleTicks = 0;
            }
        }
        else
            animating = true;

        // Need to keep camera focused on flying projectile
        if (animating && !leadingShot)
            clampCamera(projectiles[0].posX>>10);

        if(minimapHeight != 0) {//If displaying the minimap
            g.drawImage(minimapImage, 0, 0, Graphics.TOP|Graphics.LEFT);
            //Draw border around area currently being viewed
            g.setColor(0);
            // Example: viewWidth 240, fullWidth 960, minimapWidth 240 and cameraX 480 give a frame
            // starting at x 90 that is 60 pixels wide.
            g.drawRect(minimapWidth * (cameraX-viewWidth/2)/fullWidth, 0,
                       viewWidth*minimapWidth/fullWidth, minimapHeight);
        }


        //draw segment of map that is being viewed
        g.drawImage(terrainBuffer, halfWidth - cameraX, minimapHeight,
                    Graphics.TOP|Graphics.LEFT);

        // Shots and effects are drawn over the terrain image, which sits at halfWidth - cameraX
        // below the minimap so world column cameraX lands at the screen centre.
        for (int i=0; i < projectileCount; i++)
            projectiles[i].render(g, cameraX);
        for (int i=0; i<effectCount; i++) {
            effects[i].paint(g, cameraX);
        }

        return animating;
    }

    /**
     * ex.radius is the crater radius in columns and must be 1..30; otherwise slice or the loop
     * bound divides by zero. Sampling heightFactors every slice entries and dividing by slice
     * shrinks the radius-30 circle to ex.radius.
     */
    private static void carveCrater(Explosion ex){
        // Integer division: radius 7 gives slice 4.
        int slice = heightFactors.length / ex.radius;
        int sy = ex.worldY;
        int sx = ex.worldX;
        // Records the landing column on the tank of BattleCanvas.currentPlayer.
        tanks[BattleCanvas.currentPlayer].lastImpactX = sx;
        // Walks outward from the centre column: radius 10 gives slice 3 and 10 offsets, and radius
        // 7 gives slice 4 and 7 offsets. At offset 0 with radius 10 the half-chord is 30720/3 =
        // 10240, ten pixels.
        for (int i=0; i< heightFactors.length/slice; ++i) {
            int halfChord = (heightFactors[i * slice]) / slice;
            int circleTop = sy+halfChord;
            int circleBottom = sy-halfChord;
            if  (sx+i < terrainWidth) {
                int height = terrainHeights[sx+i];
                // A surface above the circle loses the full chord, as if the circle were cut out
                // of it. A surface inside the circle drops to the circle bottom, ground below the
                // circle is untouched, and the result is clamped at zero.
                if (height > circleTop)
                    height -= halfChord << 1;
                else if (height >= circleBottom)
                    height=circleBottom;
                terrainHeights[sx + i] = height;
                if (terrainHeights[sx+i]<0) terrainHeights[sx + i] =0;
            }
            // i!=0 keeps the centre column from being carved twice.
            if (sx-i>=0 && i!=0){
                int height = terrainHeights[sx-i];
                if (height > circleTop)
                    height -= halfChord << 1;
                else if (height >= circleBottom)
                    height=circleBottom;
                terrainHeights[sx - i] = height;
                if (terrainHeights[sx-i]<0) terrainHeights[sx - i] =0;
            }
        }

        // damage tanks within the crater radius
        for (int i=0; i< tanks.length; ++i) {
            // Health starts at 100, so any hit with a radius of at least 1 leaves it at -300 or
            // less.
            if(tanks[i].posX < sx+ex.radius && tanks[i].posX > sx-ex.radius)
                tanks[i].health -= ex.radius * 400;
        }
        // Three extra columns on each side are repainted so the crater edges are redrawn.
        drawTerrain(sx-ex.radius - 3, sx+ex.radius + 3);
    }

    public static void scrollBy(int xDelta) {clampCamera(cameraX+xDelta);}
    //uses actual location in world position, not camera
    public static final int clampCamera(int x) {
        cameraX = x;
        if (cameraX < halfWidth) cameraX = halfWidth;
        else if (x > terrainWidth - halfWidth - 1)
            cameraX = terrainWidth - halfWidth  - 1;
        return cameraX;
    }

    private static final void generateTerrain(
    final int initialMin, final int initialMax,
    final int decay, final int scale, int players) {
        // The bounds are shifted into fixed point to match terrainHeights.
        rightBound = initialMax << 10;
        leftBound = initialMin << 10;
        int viewSlice = 8;
        int minimapSlice = 2;
        // The buffer takes 5/8 of the view height when a 2/8 minimap is shown, otherwise 7/8: a
        // 320-pixel view gives a 200-pixel buffer and an 80-pixel minimap.
        int initSlice = hasMinimap?viewSlice-3:viewSlice-1;
        try {
            // detailLevel 1 on a 240-wide view gives 960 columns.
            terrainWidth = viewWidth * (3+detailLevel);
            fullWidth = terrainWidth;
            bufferHeight = initSlice*viewHeight/viewSlice;
            terrainBuffer = Image.createImage(fullWidth, bufferHeight);
            bufferGraphics = terrainBuffer.getGraphics();

            terrainHeights = new int[terrainWidth];
        }
        catch (OutOfMemoryError oome) {
            System.out.println("!!!!!!!!!!!!!!!!!!!!!\n\n\n\n\nOOME\n\n\n\n!!!");
            detailLevel--;
            terrainHeights = null;
            terrainBuffer = null;
            bufferGraphics = null;
            System.gc();
        }
        minimapHeight = 0;
        if(hasMinimap) {
            minimapWidth = viewWidth;
            minimapHeight = minimapSlice*viewHeight/viewSlice;
            minimapImage = Image.createImage(minimapWidth, minimapHeight);
            minimapGraphics = minimapImage.getGraphics();
        }
        // midpoint displacement, alternating between the two rows
        int[][] bisections = new int[2][132];
        // Each pass inserts a random midpoint between every neighbouring pair, so the point count
        // goes 2, 3, 5, 9, 17, 33 over five passes. The offset range starts at 128 pixels in fixed
        // point and shrinks by decay/scale = 5/12 per pass: 131072, 54613, 22755, 9481, 3950.
        int decayRate = 131072, expand = 1, i=0;
        int iterations = 5;
        int currentParity = 0;
        int parity = 1;
        bisections[parity][0] = (rightBound + leftBound)/2;
        bisections[parity][1] = (rightBound + leftBound)/2;
        // Row parity holds the previous pass and row currentParity receives the next. Zero marks
        // the end of a row, relying on the zero-filled array.
        while (i < iterations && decayRate != 0) {
            currentParity = i%2;
            parity = (i+1) % 2;
            int left = bisections[parity][0];
            int right = bisections[parity][1];
            bisections[currentParity][0] = left;
            int j=1;
            int j2=1;
            while(right != 0) {
                // The remainder is signed, so the offset lies between -decayRate and +decayRate. A
                // midpoint outside the bounds is replaced by one at most leftBound/4 beyond that
                // bound.
                int mid = (left+right)/2 + random.nextInt()%decayRate;
                if (mid < leftBound)
                    mid = leftBound -
                            Math.abs(random.nextInt()%(leftBound/4));
                else if (mid > rightBound)
                    mid = rightBound +
                            Math.abs(random.nextInt()%(leftBound/4));
                bisections[currentParity][j++] = mid;
                bisections[currentParity][j++] = right;
                left = right;
                right = bisections[parity][++j2];
            }
            decayRate = (decay*decayRate)/scale;
            expand *= 2;
            i++;
        }
        i = 0;
        int ct = bisections[currentParity][i];
        try {
            while (ct != 0) {
                // Point k of the 33 goes to column terrainWidth*k/32. The last point would fall on
                // column terrainWidth, and the index exception ends the copy there, so the last
                // column copies the first instead.
                terrainHeights[(terrainWidth * i) / expand] = ct;
                i++;
                ct = bisections[currentParity][i];
            }
        }
        catch (ArrayIndexOutOfBoundsException e) {
        }
        terrainHeights[terrainWidth-1] = terrainHeights[0];

        // interpolate linearly between the generated points
        int last = 0;
        // Every column left nonzero is a control point, and the columns between two of them get
        // evenly stepped heights. Example: 100<<10 at column 0 and 130<<10 at column 30 give delta
        // 1024, one pixel per column.
        int ai = (rightBound + leftBound)/2;
        for (i=1; i < terrainWidth; ++i) {
            if (terrainHeights[i] > 0) {
                int lastY = (i==terrainWidth)?(rightBound + leftBound)/2:terrainHeights[i];
                int delta = (lastY - ai)/(i-last);
                for (int j=last+1; j<i; ++j) {
                    ai += delta;
                    terrainHeights[j] = ai;
                }
                last = i;
                ai = lastY;
            }
        }

        // A bufferHeight of 200 gives a groundLevel of 140.
        groundLevel = bufferHeight - 3 * bufferHeight / 10;

        int[] treeOutline = {
            7, 8, 10, 11, 13, 11, 10, 8, 7
        };
        // The tree count is fullWidth/10, for example 96 trees for 960 columns.
        trees = new short[(fullWidth*TREE_DENSITY)/(treeOutline.length*100)][2];
        int[] outlineHeights = new int[terrainWidth];
        // place trees at random positions, kept sorted by x
        for (i=0; i < trees.length; ++i) {
            // tx falls within 4..terrainWidth-6 so the nine-column outline fits; the inner loop is
            // an insertion step that keeps trees sorted by column.
            int tx = Math.abs(random.nextInt())%
                     (terrainWidth-
                     treeOutline.length) + treeOutline.length/2;
            int ci = i;
            for (; ci >0 && trees[ci-1][0] > tx;
                 ci--) {
                trees[ci][0] = trees[ci-1][0];
            }
            trees[ci][0] = (short)tx;

        }
        // Tree bases use the bare ground height, before the canopy is added to the surface.
        for(i=0; i<trees.length; ++i)
            trees[i][1] = (short)(toScreenHeight(terrainHeights[trees[i][0]]));
        spawnTanks(players);
        // drop trees that stand too close to a tank
        for (i=0; i< players; ++i) {
            int tx = tanks[i].posX;
            for (int j=0; j< trees.length; ++j) {
                // A moved tree gets column -100, which both the outline bounds check and
                // drawScene's range test skip.
                if (Math.abs(tx-trees[j][0]) < Tank.imageWidth+3)
                    trees[j][0] = -100;
            }
        }
        for (i=0; i< trees.length; ++i) {
            short ti = trees[i][0];
            try {
                // Where trees overlap, each column keeps the higher outline value.
                for (int u=-treeOutline.length/2; u <= treeOutline.length/2; ++u) {
                    if (ti + u >= 0 && ti+u < terrainWidth) {
                        outlineHeights[ti + u] = Math.max(outlineHeights[ti + u],
                                                treeOutline[u + treeOutline.length/2]);
                    }
                }
            }
            catch (Exception e) {
            }
        }
        // The outline is stacked on the ground and converted back to fixed point, so the canopy
        // becomes part of the surface that shots hit and craters cut. The screen-to-fixed round
        // trip drops sub-pixel detail.
        for (i=0; i < outlineHeights.length; ++i) {
            outlineHeights[i] += toScreenHeight(terrainHeights[i]);
            terrainHeights[i] = toFixedHeight(outlineHeights[i]);
        }
        // Paints the full map once; tree and tile images are released afterwards, so trees and
        // tiles appear only from this paint.
        drawScene(0, terrainWidth-1);
        outlineHeights = null;
        trees = null;
        treeImage = null;
        tileImage = null;
        System.gc();
    }

    /**
     * Thirteen slots split the map into twelve equal parts. Slots 0, 3, 6, 9 and 12 are blocked,
     * leaving four free pairs, and taking a slot also blocks its neighbours, so each pair holds
     * one tank. The slot search ends only while a free slot remains, so players must be at most 4,
     * which also matches TANK_COLORS.
     */
    public static final void spawnTanks(int players) {
        tanks = new Tank[players];
        Tank.screenHeight = bufferHeight;
        // Resetting loadCount makes tanks take images tank0, tank1 and so on again.
        Tank.loadCount = 0;
        // every third slot is blocked so tanks never sit next to each other
        boolean[] occupied= new boolean[13];
        occupied[0] = occupied[3] = occupied[6] =
        occupied[9] = occupied[12] = true;
        for (int i=0; i < players; i++) {
            int zone;
            while (occupied[(zone = Math.abs(random.nextInt()) % (occupied.length))]) {}
            occupied[zone-1] = occupied[zone] = occupied[zone+1] = true;
            // Tank x is zone*terrainWidth/12, so slot 5 on a 960-column map gives column 400; the
            // starting angle is a random 0..179.
            tanks[i] = new Tank(zone * terrainWidth / (occupied.length - 1),
                                terrainHeights, TANK_COLORS[i],
                                Math.abs(random.nextInt())%180);
            tanks[i].render(bufferGraphics);
        }
    }

    /**
     * Repaints columns startX..endX after a crater. If either end cuts through a tank, it is moved
     * to that tank's edge so the tank is redrawn whole. Only sky is drawn, down to each column's
     * surface, so lowered ground shows as sky while pixels below the surface are kept.
     */
    public static final void drawTerrain(int startX, int endX) {
        for(int i=0; i< tanks.length; ++i) {
            if (tanks[i].posX -Tank.imageWidth/2 < startX &&
                startX < tanks[i].posX +Tank.imageWidth/2)
                startX = tanks[i].posX -Tank.imageWidth/2;
            if (tanks[i].posX -Tank.imageWidth/2 < endX &&
                endX < tanks[i].posX +Tank.imageWidth/2)
                endX = tanks[i].posX +Tank.imageWidth/2;
        }
        if (startX < 0) startX = 0;
        if (endX >= terrainWidth) endX = terrainWidth-1;
        bufferGraphics.setClip(startX, 0, endX-startX, bufferHeight);
        for (int i=startX; i <= endX; ++i)
        {
            int ay = toScreenHeight(terrainHeights[i]);
            bufferGraphics.setColor(COLOR_SKY);
            bufferGraphics.drawLine(i, 0, i, bufferHeight-ay);
        }

        if (minimapWidth>0)
            drawMinimap(startX, endX);

        // Tanks overlapping the range are reseated on the new surface and drawn again, because the
        // sky lines may have covered them.
        for(int i=0; i< tanks.length; ++i) {
            if (startX <= tanks[i].posX +Tank.imageWidth/2 && endX >= tanks[i].posX ) {
                tanks[i].placeOnTerrain(terrainHeights);
                tanks[i].render(bufferGraphics);
            }

        }
    }

    /**
     * Full paint, in order: tiles, trees, sky above each surface, plain dirt when no tile image
     * exists, the minimap, then nearby tanks.
     */
    public static final void drawScene(int startX, int endX) {
        if (startX < 0) startX = 0;
        if (endX >= terrainWidth) endX = terrainWidth-1;
        bufferGraphics.setClip(startX, 0, endX - startX, bufferHeight);

        if (tileImage!=null) {
            // Tile columns start at startX rounded down to the tile grid; for example, 37 with
            // 16-pixel tiles starts at 32.
            for(int x=startX/tileImage.getWidth()*tileImage.getWidth(),y=0; x<endX;
                x+=tileImage.getWidth(),y=0 ) {
                for (; y<bufferHeight;
                       y+=tileImage.getHeight()) {
                    bufferGraphics.drawImage(tileImage, x, y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        for (int i=0; i<trees.length; ++i) {
            if (trees[i][0]<endX && trees[i][0]>=startX) {
                bufferGraphics.drawImage(treeImage, trees[i][0], bufferHeight-trees[i][1], Graphics.HCENTER|Graphics.BOTTOM);
            }
        }

        // Sky lines come after the tiles and trees, so those show only below each column's
        // surface, which already includes the canopy outline. ay equals what toScreenHeight
        // returns.
        for (int i=startX; i <= endX; ++i)
        {
            int ay = (terrainHeights[i]>>10)*(groundLevel)/bufferHeight;
            //sky
            bufferGraphics.setColor(COLOR_SKY);
            bufferGraphics.drawLine(i, 0, i, bufferHeight-ay);
            if (tileImage==null) {
                /*dirt*/
                bufferGraphics.setColor(COLOR_DIRT);
                bufferGraphics.drawLine(i, bufferHeight - ay, i, bufferHeight);
            }
        }

        if (minimapWidth>0)
            drawMinimap(startX, endX);

        // Tanks within half a view of the range are reseated and redrawn.
        int lo = startX-viewWidth/2, ro=endX+viewWidth/2;
        for (int i=0; i< tanks.length; ++i) {
            if (lo <= tanks[i].posX && ro >= tanks[i].posX) {
                tanks[i].placeOnTerrain(terrainHeights);
                tanks[i].render(bufferGraphics);
            }
        }
    }

    /**
     * Draws one minimap column per scalar terrain columns, with scalar =
     * terrainWidth/minimapWidth. With 960 columns and a 240-wide minimap, columns 0, 4 and 8 map
     * to 0, 1 and 2. Tank markers come last so they stay on top.
     */
    public static final void drawMinimap(int startX, int endX) {
        int scalar = terrainWidth/minimapWidth;
        for (int i=startX; i<=endX; i+=scalar) {
            int ai=i/scalar;
            int ay = toMinimapY(terrainHeights[i]);
            minimapGraphics.setColor(COLOR_SKY);
            minimapGraphics.drawLine(ai, 0, ai, minimapHeight - ay);
            minimapGraphics.setColor(COLOR_DIRT);

            minimapGraphics.drawLine(ai, minimapHeight - ay, ai,
                                     minimapHeight);
        }
        //tanks
        for(int i=0; i<tanks.length; ++i) {
            tanks[i].drawMarker(minimapGraphics);
        }
    }
    /**
     * Example: 100<<10 with bufferHeight 200 and groundLevel 140 gives 70 pixels.
     */
    public static final int toScreenHeight(int height) {
        return (height >> 10) * groundLevel/ bufferHeight;
    }
    /**
     * The inverse of toScreenHeight up to rounding: 70 gives 100<<10.
     */
    public static final int toFixedHeight(int screenHeight) {
        return ((screenHeight*bufferHeight)/groundLevel)<<10;
    }
    /**
     * Offsets the height by half of leftBound and scales it by minimapHeight/rightBound into
     * minimap pixels above its bottom edge.
     */
    public static final int toMinimapY(int height) {
        return (height-leftBound/2)*minimapHeight/rightBound;
    }
    /**
     * Clearing leadingShot makes updateAndDraw follow the new shot with the camera.
     */
    public static final void fireTank(final Tank tank) {
        leadingShot = false;
        addProjectile(tank.fire());
    }

    /**
     * projectileCount must stay below PROJECTILE_CAPACITY; setting animating keeps updateAndDraw
     * animating.
     */
    public static final void addProjectile(Projectile p) {
        animating = true;
        projectiles[projectileCount] = p;
        projectileCount++;
    }

    public static final void centerOn(Tank tank) {
        clampCamera(tank.posX);
    }

    private static int currentZone;

    private static int scrollStepsLeft = -1;
    private static final int SCROLL_STEPS = 10;
    private static int scrollDelta;
    //returns true if it's still animating
    public static boolean scrollToward(int i) {
        int tx = cameraX;
        if (i == cameraX) {
            return false;
        }

        if (scrollStepsLeft > 0) {
            clampCamera(cameraX
                + (scrollDelta * easingTable[--scrollStepsLeft])/terrainWidth);
            // If clamping held the camera at a map edge, the scroll ends early.
            if (tx==cameraX) {
                scrollStepsLeft = -1;
                return false;
            }
            else {
                return true;
            }
        }
        else if (scrollStepsLeft == 0) {
            clampCamera(i);
            scrollStepsLeft = -1;
            return false;
        }
        else {
            scrollDelta = i - cameraX;
            scrollStepsLeft = SCROLL_STEPS;
            return true;
        }
    }
}
