/*
 * A Processing demo timed by a Moonlander sync track. Each frame, draw() reads the current row and
 * named track values, then picks a scene by row range. Before row 3100 it shows a cloud of
 * particles integrated through the Lorenz equations, with parameters read from the track, a title
 * early on and a scrolling text file later. Until row 3496 it shows a rotating cube with a credit
 * scroller, and after that the sketch exits. setup() must create the particle state in pos and the
 * trail list in lines through initPos() before moonlander.start() is called.
 */
import java.util.ArrayList;

import moonlander.library.Moonlander;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PGraphics;
import processing.data.FloatList;

public class ineiros extends PApplet {

  Moonlander moonlander;
  
  int   CANVAS_WIDTH = 1920;
  int   CANVAS_HEIGHT = 1080;
  /**
   * Close to Processing's default eye distance for a 1080-pixel-high view, (1080/2)/tan(30°) ≈
   * 935.3, so after resetMatrix() a translate by -cameraZ puts text on a plane where one unit is
   * about one pixel.
   */
  float cameraZ = 935.5f;
  
  float ASPECT_RATIO = (float)CANVAS_WIDTH/CANVAS_HEIGHT;
  
  PGraphics titleSurface;
  PFont     mono;
  String[]  textLines;

  public void settings() {
    size(CANVAS_WIDTH, CANVAS_HEIGHT, P3D);
  }

  public void setup() {
    // Soundtrack at 130 BPM with 8 rows per beat, so each row is an eighth of a beat.
    moonlander = Moonlander.initWithSoundtrack(this, "kuroshio-hacked-nasty-cut.mp3", 130, 8);

    frameRate(60);

    rectMode(CENTER);

    mono = loadFont("AndaleMono-36.vlw");

    // Particles are seeded while alpha still holds its field default of 1.0.
    initPos();

    titleSurface = createGraphics(width, height, P3D);

    g.textFont(mono);
    
    textLines = loadStrings("scroller.txt");
    
    moonlander.start();
  }

  int textHeight = 36;
  int spacing = textHeight + 26;
  int magic = 20;

  final static int singStart = 516;
  
  public void drawTitle(PGraphics graphics) {
    // The main surface g is already between beginDraw and endDraw, so only an off-screen buffer is
    // opened and closed here.
    if(g != graphics) { graphics.beginDraw(); }
    
    graphics.textSize(textHeight);

    graphics.pushMatrix();
    graphics.resetMatrix();

    graphics.translate(0, 0, -cameraZ);

    graphics.fill(255);
    
    // After the reset the origin is the screen centre, so x = -width/2 is the left edge and y =
    // 540 - 62 = 478 sits near the bottom.
    graphics.text("Music by Kuroshio: Hacked (Nasty Cut)",-width/2.0f, height/2 - spacing, 0);

    graphics.popMatrix();
    if(g != graphics) { graphics.endDraw(); }
  }
  
  float row = 0;
  
  public void draw() {
   moonlander.update();
    // Always clear background at the beginning of some good drawing code
    background(0, 0, 0);

   moonlander.getValue("beat");
   float cam    = (float)moonlander.getValue("camera");
   float jitter = (float)moonlander.getValue("jitter");

   row = (float)moonlander.getCurrentRow();
   
    if(row < 3100) {
      // The eye sits on the diagonal (cam, cam, cam) and looks at a point scattered around (0, 0,
      // 150) with Gaussian spread jitter.
      camera(cam, cam, cam, 0 + randomValue2(jitter), 0 + randomValue2(jitter), 150 + randomValue2(jitter), 0, 1, 0); 
      
      if(row < 200) {
        drawTitle(g);
      }

      attractor();

      if(row > 1900) {
        if(row == 1901) {
          // A zero makes drawTextScroll take the current row as the scroll origin.
          textScroll = 0;
        }
        drawTextScroll(g);
      }

      // alpha is read after attractor(), so it only affects particles respawned on the next frame.
      alpha = (float)moonlander.getValue("alpha"); 
    } else if (row < 3496) {
      lights();
      camera(cam, -cam, cam, 0, 0, 0, 0, 1, 0);
      drawCube(g);
    } else {
      this.exit();
    }
  }

  public float t() {
    return (float)moonlander.getCurrentTime();
  }


  float alpha = 1.0f;

  // Lorenz attractor parameters
  float rho   = 28.0f;
  float sigma = 10.0f;
  float beta  = 2.67f;

  float scale = 5.0f;



  float previousT = 0;
  /**
   * 4096 particles.
   */
  int nParticles = 1 << 12;
  // per particle: x, y, z, remaining lifetime
  float pos[][];

  /**
   * Each entry is a FloatList of seven values: new x, y, z, old x, y, z, and the row it was
   * recorded on.
   */
  ArrayList lines;
  
  int age = 0;
  
  float lastReset = 0;
  
  public void initPos(){
    pos = new float[nParticles][4];

    for(int i = 0; i < nParticles; i++) {
      // initialize
      initParticle(i);
    }
    
    precalc();
   
    lines = new ArrayList();
  }

  /**
   * Runs 100 Euler steps with a fixed dt and the default rho, sigma and beta. Particles therefore
   * start spread along the attractor instead of at their Gaussian seeds, and any whose lifetime
   * runs out during these steps are reseeded.
   */
  public void precalc() {
    float dt = 0.005f;
  
    for(int precalc = 0; precalc < 100; precalc++) {
      for(int i = 0; i < pos.length; i++) {
        float x = pos[i][0];
        float y = pos[i][1];
        float z = pos[i][2];

        pos[i][0] += dt * (sigma * (y - x));
        pos[i][1] += dt * (x * (rho - z) - y);
        pos[i][2] += dt * (x * y - beta * z);

        pos[i][3] -= 1.0f;

        if(pos[i][3] <= 0) {
          initParticle(i);
        }
      }
    } 
  }

  public void initParticle(int i) {
    pos[i][0] = randomValue();
    pos[i][1] = randomValue();
    pos[i][2] = randomValue();
    pos[i][3] = timeToLive();
  }

  public float timeToLive() {
    // A half-normal lifetime in frames, averaging about 500 × 0.8 ≈ 400.
    return 500*abs(randomGaussian());
  }

  public float randomValue() {
    // A smaller alpha widens the seed cloud; for example, alpha 0.5 doubles the spread.
    return randomGaussian() / alpha;
  }

  public float randomValue2(float sigma) {
    return sigma * randomGaussian();
  }

  public void attractor(){

    rho   = (float)moonlander.getValue("rho");
    sigma = (float)moonlander.getValue("sigma");
    beta  = (float)moonlander.getValue("beta");

    fill(255, 0, 255);
    float now = millis();
    // The step comes from wall-clock time: at 60 fps, about 16.7 ms / 10000 ≈ 0.0017.
    float dt = (now - previousT)/10000.0f;
    previousT = now;

// Draw
    sphereDetail(3);

    pushMatrix();
    translate(0, -50, 0);
    scale(10, 10, 10);

    // fade out the particles after row 2400
    int length = pos.length;
    if(row > 2400) {
      // Linear fade of the active count: at row 2725 the ratio is 0.5, so 2048 particles are
      // advanced and drawn. Higher-index particles are neither moved nor drawn.
      length = (int) lerp(pos.length, 0, (row - 2400) / 650);
    }
    for(int i = 0; i < pos.length && i < length; i++) {

      float x = pos[i][0];
      float y = pos[i][1];
      float z = pos[i][2];

      pos[i][0] += dt * (sigma * (y - x));
      pos[i][1] += dt * (x * (rho - z) - y);
      pos[i][2] += dt * (x * y - beta * z);
      pos[i][3] -= 1;

      pushMatrix();
      translate(pos[i][0],pos[i][1],pos[i][2]);

      if(i == 0 && frameCount % 60 == 0)
        System.out.println(dt+": " + pos[i][0] + "," + pos[i][1] + "," + pos[i][2]);
        
      noStroke();
      sphere(0.05f);

      // Red motion segments appear only in rows 260–389 and 520–596, the first half of each
      // 260-row block.
      if(row >= 260 && row % 260 < 130 && row <= 596) {
        stroke(255,0,0);
        strokeWeight(0.05f);
        line(pos[i][0],pos[i][1],pos[i][2],x,y,z);
      } else if ( i < 256 && row > 596 && row < 2100 ) {
        FloatList floatList = new FloatList();
        floatList.append(pos[i][0]);
        floatList.append(pos[i][1]);
        floatList.append(pos[i][2]);

        floatList.append(x);
        floatList.append(y);
        floatList.append(z);
        floatList.append(row);
  
        lines.add(floatList);
      }

      popMatrix();

      // Expired particles, and any whose x has become NaN, are reseeded.
      if(pos[i][3] <= 0 || Float.isNaN(pos[i][0])) {
        initParticle(i);
      }

    }

    // Past row 1827 the list is emptied every frame before drawing, so no trails show.
    if(row > 1827)
      lines.clear();
    if(!(row < 1284 || row > 1540)) {
      // Between rows 1284 and 1540 the trail colour is derived from the row number, so it shifts
      // as the row advances.
      stroke(row%255,row*74%128,row*5%255);
    } else {
      stroke(255,255,255);
    }
    strokeWeight(0.05f);
    for(int i = 0; i < lines.size(); i++) {
      FloatList l = (FloatList) lines.get(i);

      // Segments recorded more than 300 rows ago are dropped.
      if(l.get(6) < row - 300) {
        lines.remove(i);
        continue;
      }

      // start 
      // x, y, z
      // end
      // x, y, z

      line(l.get(0), l.get(1), l.get(2), l.get(3), l.get(4), l.get(5));
    }
    
      if(row < 596) 
        lines.clear();
      
    // After row 1555, trails are wiped whenever the integer row is a multiple of 35, for example
    // 1575 or 1610. lastReset records the row of the last wipe.
    if(row > 1555 
    && row > lastReset - 35 
    && ((int)row) % 35 == 0) {
      println("CLEAR! " + row + " " + lastReset);
      lastReset = row;
      lines.clear();
    }
    
    

    popMatrix();
  }
  
  int scroll = 0;

  public void drawCube(PGraphics graphics) {
    println(row);
   // Restarts the credit scroll when the cube scene begins.
   if(row == 3100) {
     scroll = 0;
   }
    graphics.pushMatrix();
 
    graphics.stroke(0);
    graphics.strokeWeight(1);
    graphics.fill(255,255,255);
    graphics.rotateX(millis()/1000.0f);
    graphics.rotateY(millis()/1000.0f);
    graphics.box(50);

  graphics.pushMatrix();
  
  graphics.resetMatrix();
  graphics.translate(-width/2, -height/2, -cameraZ);

  graphics.stroke(255);

  graphics.fill(255, 120, 255);
  // With depth testing off, the text is drawn over the cube instead of being hidden by it.
  graphics.hint(DISABLE_DEPTH_TEST);
  
  graphics.scale(0.7f);
  graphics.textSize(textHeight);

  graphics.text("Obligatory cube!", width/2 - 150, height/2 - 200, 0 );

  graphics.fill(255, 255, 255);
  graphics.textSize(textHeight * 2);
  // scroll grows by one each frame, so the credits rise one unit per frame before the 0.7 scale is
  // applied.
  graphics.text("You have been watching:\n\nControl\nby ineiros / The Bayesian Conspiracy\n", 50, height - (scroll++), 0 );

  graphics.hint(ENABLE_DEPTH_TEST);
  graphics.popMatrix();

    graphics.popMatrix();
  }

  float textScroll = 0;

  public void drawTextScroll(PGraphics graphics) {

    if(textScroll == 0) {
      textScroll = row;
    }

    graphics.pushMatrix();

    graphics.resetMatrix();

    graphics.translate(-width / 2, -height / 2 , -cameraZ);
    
    graphics.scale(0.7f);
    graphics.stroke(255);

    graphics.fill(255, 255, 255);
    graphics.hint(DISABLE_DEPTH_TEST);
    graphics.textSize(textHeight * 2);
    
    for(int line = 0; line < textLines.length; line++) {
      graphics.text(textLines[line], 30, height + line * 1.5f * spacing - 5 * (row - textScroll) , 0);
    }

    graphics.hint(ENABLE_DEPTH_TEST);
    graphics.popMatrix();
  }

  /**
   * Prints the track time, the run time and the current row in red at the top-left.
   */
  public void drawDebug(PGraphics graphics) {
    graphics.pushMatrix();

    graphics.resetMatrix();

    graphics.translate(-width/2, -height/2, -cameraZ);

    graphics.fill(255, 0, 0);
    graphics.textSize(24);

    graphics.text("Track Time: " + String.format("%.2f", moonlander.getCurrentTime()), 0, 20, 0);
    graphics.text("Run Time: " + String.format("%.2f", millis()/1000.0f), 0, 50, 0);
    graphics.text("Row: " + String.format("%.0f", moonlander.getCurrentRow()), 0, 80, 0);

    graphics.popMatrix();
  }


  // // Helpers
  
  
  public void draw3DAxes(PGraphics graphics) {
    graphics.pushMatrix();
    graphics.strokeWeight(1);
    graphics.stroke(255, 0, 0);
    graphics.line(0, 0, 0, 1000, 0, 0);

    graphics.stroke(0, 255, 0);
    graphics.line(0, 0, 0, 0, 1000, 0);

    graphics.stroke(0, 0, 255);
    graphics.line(0, 0, 0, 0, 0, 1000);
    graphics.popMatrix();
  }

  public static void main(String[] args) {
    String[] appletArgs = {
      "--full-screen", "--bgcolor=#666666", "--hide-stop", "ineiros"
    };
  
    // Command-line arguments are appended after the defaults.
    if (args != null)
      PApplet.main(concat(appletArgs, args));
    else
      PApplet.main(appletArgs);
  }
}
