/*
 * Checks GLES10Particle's opacity arithmetic directly, then runs one particle for 600 frames with
 * no GL drawing. A restart is told apart from ordinary drift by the size of the jump.
 */
package com.callatro.Wasabi.gles10object;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.callatro.Wasabi.gles10renderer.GLES10Renderer;

import org.junit.Test;

public class GLES10ParticleTest {
    @Test
    public void fadesEndWhereTheGlowNeedsThem() {
        assertEquals(0f, GLES10Particle.fadeInOpacity(0.1f, 0), 1e-6);
        assertEquals(0.9f, GLES10Particle.fadeInOpacity(0.1f, 9), 1e-6);
        assertEquals(0.9f, GLES10Particle.fadeOutOpacity(1f, 100, 10), 1e-6);
        assertEquals(0.01f, GLES10Particle.fadeOutOpacity(1f, 100, 99), 1e-6);
    }

    @Test
    public void aParticleDriftsFadesOutAndStartsAgainElsewhere() {
        GLES10Particle particle = new GLES10Particle(null, 20, 20, 0);
        particle.init(null, false, false, 20, 20, true);
        int restarts = 0;
        float brightest = 0;
        for (int frame = 0; frame < 600; frame++) {
            float x = particle.mX, y = particle.mY, opacity = particle.mOpacity;
            particle.setAnimationData();
            double moved = Math.hypot(particle.mX - x, particle.mY - y);
            assertTrue(moved > 0);
            // Drift moves at most about 1.12 units a frame (the hypotenuse of 0.5 and 1.0), so a
            // jump of 2 or more is taken as a restart.
            if (moved < 2) {
                brightest = Math.max(brightest, particle.mOpacity);
                continue;
            }
            // A new start: the old life had faded out, the new one begins unseen on the stage.
            assertTrue(opacity < 0.05f);
            assertEquals(0f, particle.mOpacity, 0);
            assertTrue(particle.mX <= GLES10Renderer.STAGE_W && particle.mY <= GLES10Renderer.STAGE_H);
            // The first restart is skipped because init began the particle at a random point of
            // its life, so the part seen may never have reached full opacity.
            if (restarts++ > 0) {
                assertEquals(1f, brightest, 0);
            }
            brightest = 0;
        }
        assertTrue(restarts >= 2);
    }
}
