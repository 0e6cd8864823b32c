/*
 * Runs the real ineiros sketch full screen and checks each stage of the demo from inside its own
 * frames. WatchedDemo overrides setup and draw so that it calls the sketch's own code first. It
 * then samples the rendered pixels and the public state in fixed row windows and stores each
 * verdict once. The first test waits for the sketch to exit and then asserts those verdicts. The
 * second test drives initPos and precalc directly against a hand-stepped Lorenz reference.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import processing.core.PApplet;

class ineirosTest {

  // The real sketch, watched after each of its own frames; exitActual records the exit instead of System.exit.
  static class WatchedDemo extends ineiros {
    /**
     * Counted down by exitActual; the test waits on it before reading any verdict, so every field
     * below is final by then.
     */
    CountDownLatch exited = new CountDownLatch(1);
    boolean started;
    /**
     * Null means that window has not been reached yet; each check runs on the first frame inside
     * its row range and is never overwritten.
     */
    Boolean titleLit, debugShown, attractorStepped, historyKept, historyCleared, scrollerShown, fadedOut, cubeLit;
    float lastRow;

    public void setup() {
      super.setup();
      started = width == 1920 && height == 1080 && g.is3D() && mono != null && textLines.length > 10 && pos.length == 4096;
    }

    public void draw() {
      // Particle 0 and the time are taken before super.draw so the step that draw makes can be
      // recomputed afterwards.
      float[] particle = pos[0].clone();
      float before = previousT;
      super.draw();
      lastRow = row;
      if (titleLit == null && row > 20 && row < 200) {
        loadPixels();
        titleLit = count(0, 960, 800, 1040, 200, 200, 200) > 1000;
        drawDebug(g);
        draw3DAxes(g);
        loadPixels();
        // Rows run at 130 bpm and 8 rows a beat, so t() of 1 second should land on about row 17.3.
        debugShown = count(0, 0, 400, 100, 200, 0, 0) > 500 && count(0, 0, width, height, 0, 200, 0) > 200
          && count(0, 0, width, height, 0, 0, 200) > 200 && abs(t() * 130 / 60 * 8 - row) < 1;
      }
      // A lifetime above 1 keeps particle 0 from being reborn during this frame, which would break
      // the recomputed step.
      if (attractorStepped == null && row > 300 && row < 1000 && particle[3] > 1) {
        float dt = (previousT - before) / 10000.0f;
        float x = particle[0], y = particle[1], z = particle[2];
        // Requiring rho to differ from 28 proves the sync track, not a default, is driving the
        // equations.
        attractorStepped = rho != 28 && rho == (float)moonlander.getValue("rho")
          && sigma == (float)moonlander.getValue("sigma") && beta == (float)moonlander.getValue("beta")
          && abs(pos[0][0] - x - dt * sigma * (y - x)) < 1e-3f
          && abs(pos[0][1] - y - dt * (x * (rho - z) - y)) < 1e-3f
          && abs(pos[0][2] - z - dt * (x * y - beta * z)) < 1e-3f;
      }
      if (historyKept == null && row > 1000 && row < 1200) {
        historyKept = lines.size() > 0;
      }
      if (scrollerShown == null && row > 2000 && row < 2100) {
        loadPixels();
        // Read in the same frame as the scroller check, well after the history was seen to be
        // non-empty.
        historyCleared = lines.isEmpty();
        scrollerShown = textScroll > 1900 && count(0, 0, width / 2, height, 200, 200, 200) > 10000 && count(0, 0, width, height, 200, 0, 200) > 2000;
      }
      if (fadedOut == null && row > 3060 && row < 3100) {
        loadPixels();
        fadedOut = count(0, 0, width, height, 200, 0, 200) == 0;
      }
      if (cubeLit == null && row > 3150) {
        loadPixels();
        cubeLit = count(860, 440, 1060, 640, 100, 100, 100) > 30000;
      }
    }

    // pixels in the rectangle whose red, green and blue are each at least the given value, or under 60 where it is 0
    int count(int x0, int y0, int x1, int y1, int r, int gr, int b) {
      int n = 0;
      for (int y = y0; y < y1; y++) {
        for (int x = x0; x < x1; x++) {
          int c = pixels[y * width + x];
          // Shifting by 16 and 8 brings red and green into the low byte, where fits masks them
          // with 255.
          if (fits(c >> 16, r) && fits(c >> 8, gr) && fits(c, b)) n++;
        }
      }
      return n;
    }

    boolean fits(int channel, int least) {
      // A zero threshold demands a dark channel, so count(..., 200, 0, 0) finds pixels with red of
      // at least 200 and green and blue under 60.
      return least > 0 ? (channel & 255) >= least : (channel & 255) < 60;
    }

    public void exitActual() {
      exited.countDown();
    }
  }

  @Test
  void demoPlaysFromTitleToCubeAndExits() throws InterruptedException {
    WatchedDemo demo = new WatchedDemo();
    PApplet.runSketch(new String[] {"--full-screen", "--bgcolor=#666666", "--hide-stop", "ineiros"}, demo);
    // The demo must exit by itself within 400 seconds, or every later assertion is skipped.
    assertTrue(demo.exited.await(400, TimeUnit.SECONDS), "the demo ends by itself");
    assertTrue(demo.started, "full-screen P3D window with font, scroller text and particles");
    assertEquals(true, demo.titleLit, "title card in white at the bottom left");
    assertEquals(true, demo.debugShown, "debug text in red at the top left, axes, t() on the row's clock");
    assertEquals(true, demo.attractorStepped, "particles step by the Lorenz equations with the sync tracks");
    assertEquals(true, demo.historyKept, "line history kept after row 596");
    assertEquals(true, demo.historyCleared, "line history cleared for good after row 1827");
    assertEquals(true, demo.scrollerShown, "scroller rising after row 1900");
    assertEquals(true, demo.fadedOut, "particles faded out before row 3100");
    assertEquals(true, demo.cubeLit, "lit white cube");
    assertTrue(demo.scroll > 0, "credits scrolled");
    assertTrue(demo.lastRow >= 3496, "exit at row 3496");
  }

  @Test
  void particlesFollowLorenzAndAreRebornWhenTheirLifetimeRunsOut() {
    ineiros sketch = new ineiros();
    sketch.initPos();
    for (float[] particle : sketch.pos) {
      assertTrue(particle[3] > 0);
    }
    // Particle 0 has lifetime to spare, while particle 1 is left with 1 so that it runs out during
    // precalc.
    sketch.pos[0] = new float[] {1, 2, 3, 1000};
    sketch.pos[1] = new float[] {1, 2, 3, 1};
    sketch.precalc();
    float x = 1, y = 2, z = 3, dt = 0.005f;
    for (int step = 0; step < 100; step++) {
      // nx and ny keep the old x and y for the z update, an explicit Euler step with sigma 10, rho
      // 28 and beta 2.67.
      float nx = x + dt * (10 * (y - x));
      float ny = y + dt * (x * (28 - z) - y);
      z += dt * (x * y - 2.67f * z);
      x = nx;
      y = ny;
    }
    // The 100 steps take particle 0's lifetime from 1000 down to 900.
    assertArrayEquals(new float[] {x, y, z, 900}, sketch.pos[0], 1e-3f);
    assertTrue(sketch.pos[1][3] > 0);
    assertNotEquals(x, sketch.pos[1][0]);
  }
}
