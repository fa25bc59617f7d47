/*
 * Models one shot whose position and velocity are fixed point, 1024 units per pixel.
 * Battlefield.updateAndDraw calls step on each flying shot. step walks the terrain one column at a
 * time along this step's velocity and reports the first column whose ground is above the shot;
 * otherwise it moves the shot and applies gravity. A mine splits into two extra shells through
 * Battlefield.addProjectile, and render draws the shot relative to the camera.
 */
package com.garrorex.bat;

import app.evtanex.EvtaNex;
import javax.microedition.lcdui.Graphics;

public final class Projectile {
    public int posX, posY;
    public static final int KIND_SHELL = 0;
    public static final int KIND_MINE = 1;
    private int velocityX, velocityY;
    private int rawX, rawY;
    private int rawXScale, rawYScale;
    private int bounceCount;
    public int lifetime = 6;
    public int stepCount;
    private int kind;

    private static final int GRAVITY = 200;
    private static final int gravityScale = EvtaNex.fromString("4.9");
    private static int baseY;

    // return index of terrain where it hits
    // -2 means didn't hit it yet
    // -1 means it has died
    public final int checkTerrain() {
        posX = EvtaNex.toInt(rawX);
        posY = EvtaNex.toInt(rawY);
        if (posX>=0 && posX <= Battlefield.viewWidth) {
            if (posY << 10 < Battlefield.terrainHeights[posX])
                return posX;
            rawX = EvtaNex.add(rawX, rawXScale);
            rawY = EvtaNex.add(rawX, rawYScale);
            return -2;
        }
        return -1;
    }

    // returns the terrain column hit, -2 while still flying, -1 once gone
    public final int step() {
        // columns is the horizontal move in pixels and rise the height change per column. With
        // columns 0 the loop runs once, with x unchanged and y rising by the full velocityY.
        int columns = velocityX>>10;
        int rise = columns==0?velocityY:velocityY/Math.abs(columns);
        int direction = columns==0?0:(columns>0)?1:-1;
        int x = posX>>10, y = posY;
        int target = x+columns;

            while(true) {
                y += rise;
                x += direction;
                // Each step that ends outside the map counts once, and the step after MAX_BOUNCES
                // such steps returns -1. Position and velocity are not advanced on these steps.
                if(x<0 || x>= Battlefield.terrainWidth) {
                    if (x<0) posX = -1;
                    else posX = Battlefield.terrainWidth<<11;
                    
                    bounceCount++;
                    if(bounceCount>MAX_BOUNCES) return -1;
                    return -2;
                }
                if (Battlefield.terrainHeights[x] > y) {
                    posX = x<<10;
                    posY = y;
                    return x;
                }
                if(x==target) break;
            }
            // a mine splits into two shells after enough steps
            if(
                kind==KIND_MINE && stepCount > 10){
                // The split happens only once, because kind becomes KIND_SHELL. After the
                // constructor's scaling the new shells move at about 125% and 75% of this shot's
                // horizontal speed, with the same vertical speed.
                kind = KIND_SHELL;
                lifetime=4;
                Battlefield.addProjectile(new Projectile(posX, posY,
                                 velocityX*1250/50, velocityY*1000/50, KIND_SHELL));
                Battlefield.projectiles[Battlefield.projectileCount-1].lifetime = 4;
                Battlefield.addProjectile(new Projectile(posX, posY,
                                 velocityX*750/50, velocityY*1000/50, KIND_SHELL));
                Battlefield.projectiles[Battlefield.projectileCount-1].lifetime = 4;
            }
            stepCount++;
            posX += velocityX;
            posY += velocityY;
            velocityY -= GRAVITY;
        return -2;
    }

    public static final int MAX_BOUNCES =5;
    public static final int[] LIFETIMES = new int[] {12, 6};
    public Projectile(int startX, int startY, int startVelocityX,
                      int startVelocityY, int kind) {
        posX = startX;
        posY = startY;
        // Velocities are scaled by 50/1000: 40960 becomes 2048, two pixels per step.
        velocityX = startVelocityX * 50 / 1000;
        velocityY = startVelocityY * 50 / 1000;
        bounceCount = 0;
        this.kind = kind;
        // lifetime is passed to the Explosion that addEffect builds when the shot lands.
        lifetime = LIFETIMES[kind];
        baseY = Battlefield.minimapHeight;
    }

    public final void render(final Graphics g, int cameraX) {
        int sy = Battlefield.bufferHeight - Battlefield.toScreenHeight(posY) +
             baseY;
        int sx = (posX>>10) - cameraX + Battlefield.halfWidth;

        g.setColor(0);
        // Above the visible area, the shot shows as a caret on the top edge at its column.
        if (sy < baseY) {
            g.drawLine(sx-2, baseY + 2, sx, baseY);
            g.drawLine(sx+2, baseY + 2, sx, baseY);
        }
        else
            g.fillRect(sx, sy, 3, 3);
    }
}
