/*
 * Models a player's tank on the terrain: its column, ground height, health, aim angle clamped to
 * 0..180 and power clamped to 5..MAX_POWER. It draws itself and its barrel into Battlefield's
 * terrain buffer, turns angle and power into a Projectile in fire, and draws a coloured minimap
 * marker. Battlefield.bufferGraphics and the terrain heights must exist before construction, since
 * the constructor seats the tank and draws its barrel at once.
 */
package com.garrorex.bat;

import app.evtanex.EvtaNex;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Tank {
    public int posX;
    public int groundY;
    public int color;
    private Image tankImage;
    public int health;
    public static int imageWidth;
    public static int initialMode = 0;
    public static int ACTIVE = 1;
    public static int DESTROYED = 2;
    /**
     * render draws the tank only in state ACTIVE.
     */
    public int state;
    public static final int MAX_POWER = 400;
    private static Image explosionImage;
    /**
     * Selects the next tankN.png for each constructed tank; Battlefield.spawnTanks resets it to 0.
     */
    public static int loadCount = 0;
    /**
     * The previous barrel vector, which drawBarrel paints over in sky colour.
     */
    public int prevBarrelDx, prevBarrelDy;
    public static int screenHeight;
    public int barrelOffsetX,barrelOffsetY,barrelDx,barrelDy;
    public int angle;
    // in fixed point
    public static final int DEGREES_TO_RADIANS = EvtaNex.divide(EvtaNex.PI,
                                                         EvtaNex.toFixed(180));


    public int power;
    public int screenY;
    public int shellType = 0;

    public int lastImpactX;

    public Tank(int x, int[] ground, int c, int initialAngle) {
        posX = x;
        // tankImage is always null here, so every tank loads its own image; imageWidth is shared
        // and ends up as the last loaded width.
        if (tankImage == null){
            try {
                tankImage = Image.createImage("/images/tank"+ loadCount +".png");
                loadCount++;
                imageWidth = tankImage.getWidth();
                if (explosionImage==null)
                    explosionImage = Image.createImage("/images/blownup.png");
            } catch (Exception ex) {
                System.out.println("!!!!!!Couldn't load tank pic!!!!!!");
            }
        }

        color = c;
        angle = initialAngle;
        health = 100;
        power = 50;
        lastImpactX = -1;
        state = ACTIVE;
        barrelOffsetX = 2;
        barrelOffsetY = -9;
        barrelDx = +1;
        barrelDy = -3;
        
        placeOnTerrain(ground);
        setAngle(initialAngle);
    }

    /**
     * screenY is the buffer row just below the surface, where the image bottom is anchored;
     * groundY is the unscaled height in pixels.
     */
    public void placeOnTerrain(int[] ground) {
        screenY = Battlefield.toScreenHeight(ground[posX]);
        groundY = ground[posX]>>10;
        screenY = (screenHeight-screenY)+1;
    }

    public final void render(Graphics g) {
        g.setClip(posX-imageWidth/2, 0, imageWidth, Battlefield.bufferHeight);
        // A tank with health 0 or below shows the wreck image instead.
        if(state== ACTIVE) {
            if (health > 0) {
                g.drawImage(tankImage, posX-imageWidth/2, screenY,
                            Graphics.BOTTOM| Graphics.LEFT);
                drawBarrel(g);
            } else{
                g.drawImage(explosionImage, posX-imageWidth/2, screenY,
                            Graphics.BOTTOM| Graphics.LEFT);
            }
        }
    }

    /**
     * The barrel is four pixels long. It points left at 0 degrees and straight up at 90, which
     * gives dx 0 and dy -4 because screen y grows downward, and right at 180.
     */
    public final void setAngle(int newAngle) {
        if (newAngle < 0) newAngle = 0;
        else if (newAngle > 180) newAngle = 180;
        angle = newAngle;
        int radians =
        EvtaNex.multiply(EvtaNex.toFixed(angle), DEGREES_TO_RADIANS);
        prevBarrelDx = barrelDx;
        barrelDx = EvtaNex.toInt(
        EvtaNex.multiply(
        EvtaNex.cos(radians),
        EvtaNex.toFixed(-4)));
        prevBarrelDy = barrelDy;
        barrelDy = EvtaNex.toInt(
        EvtaNex.multiply(
        EvtaNex.sin(radians),
        EvtaNex.toFixed(-4)));

        drawBarrel(Battlefield.bufferGraphics);
    }

    public void setPower(int newPower) {
        if (newPower < 5) power = 5;
        else if (newPower > MAX_POWER) power = MAX_POWER;
        else power = newPower;
    }

    public void adjustPower(int delta) {
        setPower(power + delta);
    }

    public final void adjustAngle(int delta) {
        setAngle(angle + delta);
    }

    /**
     * The old barrel is covered with sky colour first, which assumes the space around it shows
     * sky.
     */
    public final void drawBarrel(final Graphics g) {
        g.setClip(posX - imageWidth/2, 0, imageWidth, Battlefield.bufferHeight);
        g.setColor(Battlefield.COLOR_SKY);
        g.drawLine(posX + barrelOffsetX, screenY + barrelOffsetY,
                   posX + barrelOffsetX + prevBarrelDx,
                   screenY + barrelOffsetY + prevBarrelDy);
        g.setColor(0x999999);
        g.drawLine(posX + barrelOffsetX, screenY + barrelOffsetY,
                   posX + barrelOffsetX + barrelDx,
                   screenY + barrelOffsetY + barrelDy);
    }

    /**
     * The shot starts at the barrel tip in fixed point, with its height counted upward from the
     * ground. The x velocity is negated to match the barrel, so 0 degrees fires left, and a
     * positive y velocity points up because terrain heights grow upward.
     */
    public final Projectile fire() {
        int radians =
        EvtaNex.multiply(EvtaNex.toFixed(angle), DEGREES_TO_RADIANS);
        return new Projectile(
               (posX + barrelOffsetX+ barrelDx)<<10,
               (groundY + Math.abs(barrelOffsetY) + Math.abs(barrelDy))<<10,
               -EvtaNex.toInt(   // need x velocity to be negative
               EvtaNex.multiply(
               EvtaNex.cos(radians),
               EvtaNex.toFixed(power<<10))),
               EvtaNex.toInt(
               EvtaNex.multiply(
               EvtaNex.sin(radians),
               EvtaNex.toFixed(power<<10))), shellType);
    }

    /**
     * Projects the column to minimap scale with viewWidth/fullWidth and centres a 3x3 square just
     * above the surface; tanks with no health get no marker.
     */
    public void drawMarker(Graphics g) {
        if (health > 0) {
            g.setColor(color);
            g.fillRect(posX * Battlefield.viewWidth/Battlefield.fullWidth - 1,
                       Battlefield.minimapHeight -
                                Battlefield.toMinimapY(
                                Battlefield.terrainHeights[posX]) - 2,
                       3, 3);
        }
    }
}
