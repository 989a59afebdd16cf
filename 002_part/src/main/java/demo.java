/*
 * Plays a full-screen animation timed to a song. `main` launches the sketch, `setup` builds the
 * Aquarium scene and starts playback, and each frame `draw` passes the song position in seconds to
 * `Aquarium.draw`. Aquarium steps through numbered stages at fixed times, ramps fade and colour
 * values by the time since the last frame, and chooses which sub-scenes draw: striped water,
 * recursive trees, sliding images, bubbles, greeting text and a morphing creature. The creature's
 * outline is a weighted sum of shape meshes, each resampled to one point count with a cubic
 * spline. The shared Mesh fields are filled by `EvolveBlob.setup`, which must run before any Fish
 * is built.
 */
import ddf.minim.AudioPlayer;
import ddf.minim.Minim;

import processing.core.PApplet;
import processing.core.PImage;

public class demo extends PApplet {

  /**
   * Only Ellipse uses these constants and the ratio derived from them; the real window size comes
   * from `displayWidth` and `displayHeight` in `setup`. Example: 1920 / 1080 gives a ratio of
   * about 1.778.
   */
  int CANVAS_WIDTH = 1920, CANVAS_HEIGHT = 1080;
  float ASPECT_RATIO = (float)CANVAS_WIDTH / CANVAS_HEIGHT;

  int currentEffect = 0;
  Effect[] effects;
  /**
   * Seek distance for one arrow-key press, in milliseconds, passed to `AudioPlayer.skip`.
   */
  int SONG_SKIP_MILLISECONDS = 2000;
  Minim minim;
  AudioPlayer song;
  Aquarium aquarium;
  
  /**
   * Shape meshes shared by every Fish. They stay null until `EvolveBlob.setup` assigns them, and
   * the Fish constructor reads them, so a Fish can only be built after that setup.
   */
  Mesh blob;
  Mesh blobPulse;
  Mesh fishDefault;
  Mesh fishUpperFin;
  Mesh fishLowerFin;
  Mesh fishTail;
  Mesh fishMouth;
  Mesh seaStar;
  Mesh seaStarPulse;
  Mesh squid;
  Mesh squidPulse;


  /**
   * Scene contract: `setup` is called once, then `draw` every frame with the song time in seconds.
   */
  interface Effect {
    void setup();
    void draw(float time);
  }
  
  public static void main(String args[]) {
    // The fixed launcher options come first, and any command-line arguments are appended after the
    // sketch class name by `concat`.
    String[] opts = {"--full-screen", "--bgcolor=#666666", "--hide-stop", "demo"};
    if (args != null)
      PApplet.main(concat(opts, args));
    else
      PApplet.main(opts);
  }
  
  public void setup() {
    // P2D is the renderer the textured shapes in Mesh and the image tinting rely on.
    size(displayWidth, displayHeight, P2D);
    frameRate(60);
    
    // The scene and its images load before `song.play()`, so the song position that drives the
    // timeline starts counting only after loading.
    aquarium = new Aquarium();
    aquarium.setup();
    
    minim = new Minim(this);
    song = minim.loadFile("demobiisi2.wav");
    song.play();
    
    textSize(32);
    textSize(40);
  }

  public void draw() {
    
    // Playback stopping, whether by reaching the end or otherwise, closes the program.
    if(!song.isPlaying()) exit();
    
    // Milliseconds to seconds. Example: 61500 ms gives 61.5 s, which is past the 61 s threshold,
    // so Aquarium is in stage 6.
    float seconds = song.position() / 1000.0f;
    
    // Every scene draws on top of the last, so the frame is wiped first.
    clear();
    
    aquarium.draw(seconds);
  }

  /**
   * Seeking moves the whole timeline because Aquarium reads the song position. Stages only ever
   * increase, though, so seeking backwards does not return to an earlier stage.
   */
  public void keyPressed() {
    if (key == CODED) {
      if (keyCode == LEFT) {
        song.skip(-SONG_SKIP_MILLISECONDS);
      } else if (keyCode == RIGHT) {
        song.skip(SONG_SKIP_MILLISECONDS);
      }
    } else if (key == '\n') {
      // Enter prints the current position in milliseconds followed by a comma, a way to note
      // timings for the stage thresholds.
      print("" + song.position() + ", ");
    }
  }
  
  /**
   * Timeline director: turns the song time into a stage number, ramps shared fade values for that
   * stage, then draws the active sub-scenes in back-to-front order.
   */
  class Aquarium implements Effect {
    
    Background background;
    EvolveBlob evolveBlob;
    Puu puu;
    Ruusu ruusu;
    Group group;
    Greets greets;
    Demoni demoni;
    /**
     * Direction of the `fish.mode` sweep in stage 9; it flips to +1 at -1 and back to -1 at 2.
     */
    float dir = -1;
    Kuplat kuplat;
    JatkuvatKuplat jkuplat;
    /**
     * Tree growth, colour and opacity ramps kept in 0..1 by clamps. puuSvengi scales the height
     * wobble, and in stage 9 it grows without a clamp.
     */
    float treeMultiplier = 0, treeColor = 0, puuSvengi = 0, treeAlpha = 0;
    /**
     * Current stage, 0 to 10; it only increases.
     */
    int mode;
    public void setup()
    {
      // kuplat is only constructed here; its bubbles are built by `kuplat.setup`, which runs when
      // stages 2 and 4 begin.
      mode = 0;
      greets = new Greets();
      ruusu = new Ruusu();
      group = new Group();
      demoni = new Demoni();
      ruusu.setup();
      background = new Background();
      evolveBlob = new EvolveBlob();
      evolveBlob.setup();
      puu = new Puu();
      background.setup();
      puu.setup();
      kuplat = new Kuplat();
      
      jkuplat = new JatkuvatKuplat();
      jkuplat.setup();
    }
    
    /**
     * Time of the previous frame. A value of 0 marks the first frame, where dt is forced to 0.
     */
    public float lastSecs = 0;
    int prevBar = -1;
    int prevBeat = -1;
    public void draw(float time) {
      
      // A bar lasts 0.75 s and a beat a quarter of that. Example: time 3.0 gives bar 4 and beat
      // 16. Because prevBar starts at -1, the first frame always counts as a new bar.
      int bar = floor(time/0.75f);
      int beat = floor(time/0.75f*4.0f);
      boolean newBar = false;
      if(bar != prevBar) newBar = true;
      prevBar = bar;
      prevBeat = beat;
      
      // dt drives every ramp. A 2 s seek makes dt about +2 or -2 for one frame, so ramps jump by
      // twice their rate, and the clamps keep the values in range.
      float dt = time - lastSecs;
      if(lastSecs == 0) dt = 0;
      lastSecs = time;
      
      // Each check tests `mode < n`, so a stage is entered only once. If time jumps past several
      // thresholds in one frame, the checks run in order and end at the highest. Example: time 26
      // enters stage 2 and rebuilds the bubble burst.
      if(time > 5 && mode < 1)
      {
        mode = 1;
      }
      if(time > 25 && mode < 2)
      {
        mode = 2;
        kuplat.setup();
      }
      if(time > 28 && mode < 3)
      {
        mode = 3;
      }
      if(time > 38 && mode < 4)
      {
        mode = 4;
        kuplat.setup();
      }
      if(time > 41 && mode < 5)
      {
        mode = 5;
      }
      if(time > 61 && mode < 6)
      {
        mode = 6;
      }
      if(time > 81 && mode < 7)
      {
        mode = 7;
      }
      if(time > 101 && mode < 8)
      {
        mode = 8;
      }
      if(time > 121 && mode < 9)
      {
        mode = 9;
      }
      if(time > 141 && mode < 10)
      {
        mode = 10;
        jkuplat.stop();
      }
      
      // Each stage moves values by rate × dt and clamps them. Stage 3 has no case, so all values
      // hold. Example: in stage 0 multR rises at 0.15/s and reaches 0.75 when stage 1 starts at t
      // = 5.
      switch(mode)
      {
        case 0:
          background.multR += 0.15f * dt; if(background.multR > 1.0f) background.multR = 1.0f;
          background.multB += 0.15f * dt; if(background.multB > 1.0f) background.multB = 1.0f;
          break;
        case 1:
          // From t = 5 the trees fade in within about 3.3 s, while height and colour reach 1 after
          // 10 s of stage 1.
          treeAlpha += 0.3f * dt; if(treeAlpha > 1.0f) treeAlpha = 1.0f;
          treeMultiplier += 0.1f * dt; if(treeMultiplier > 1.0f) treeMultiplier = 1.0f;
          treeColor += 0.1f * dt; if(treeColor > 1.0f) treeColor = 1.0f;
          break;
        case 2:
          // Over the 3 s of stage 2 the trees shrink to nothing within 2.5 s, and the rose fades
          // in: 0.34 × 3 is about 1.02, so it clamps at 1.
          treeMultiplier -= 0.4f * dt; if(treeMultiplier < 0.0f) treeMultiplier = 0.0f;
          treeAlpha -= 0.5f * dt; if(treeAlpha < 0.0f) treeAlpha = 0.0f;
          ruusu.alpha += 0.34f * dt; if(ruusu.alpha > 1.0f) ruusu.alpha = 1.0f;
          break;
        case 4:
          ruusu.alpha -= 0.5f * dt; if(ruusu.alpha < 0.0f) ruusu.alpha = 0.0f;
          break;
        case 5:
          treeAlpha += 0.25f * dt; if(treeAlpha > 1.0f) treeAlpha = 1.0f;
          // Trees regrow from stage 5, and puuSvengi reaches 1 about 10 s in, making the height
          // wobble visible.
          if(treeMultiplier < 1.0f) treeMultiplier += 0.1f * dt; else treeMultiplier = 1.0f;
          puuSvengi += 0.1f * dt; if(puuSvengi > 1.0f) puuSvengi = 1.0f;
          break;
        case 6:
          // `fish.mode` starts at -1 and rises to the cap of 0 in 10 s, a blob-to-seastar morph.
          evolveBlob.fish.mode += 0.1f * dt; if(evolveBlob.fish.mode > 0.0f) evolveBlob.fish.mode = 0.0f;
          background.multG += 0.01f * dt; if(background.multG > 1.0f) background.multG = 1.0f;
          background.multB += 0.01f * dt; if(background.multB > 1.0f) background.multB = 1.0f;
          break;
        case 7: // KAIKKI, HITAASTI
          // Rises from 0 to the cap of 1 over 10 s: seastar to fish.
          evolveBlob.fish.mode += 0.1f * dt; if(evolveBlob.fish.mode > 1.0f) evolveBlob.fish.mode = 1.0f;
          background.multG += 0.02f * dt; if(background.multG > 1.0f) background.multG = 1.0f;
          background.multB += 0.02f * dt; if(background.multB > 1.0f) background.multB = 1.0f;
          break;
        case 8: // KAIKKI HITAASTI
          // Rises from 1 to 2 by about t = 111, so stage 9 starts with the creature at 2.
          evolveBlob.fish.mode += 0.1f * dt; if(evolveBlob.fish.mode > 2.0f) evolveBlob.fish.mode = 2.0f;
          background.multG += 0.02f * dt; if(background.multG > 1.0f) background.multG = 1.0f;
          background.multB += 0.02f * dt; if(background.multB > 1.0f) background.multB = 1.0f;
          break;
        case 9:
          // Ping-pong between -1 and 2 at 0.4/s. Starting at 2 with dir -1, one sweep takes 3 /
          // 0.4 = 7.5 s. puuSvengi is unclamped here: from 1 it reaches about 5 by t = 141.
          evolveBlob.fish.mode += 0.4f * dt*dir; if(evolveBlob.fish.mode > 2.0f) {evolveBlob.fish.mode = 2.0f;dir=-1.0f;}
          if(evolveBlob.fish.mode < -1.0f){evolveBlob.fish.mode = -1.0f;dir=1.0f; }
          puuSvengi += 0.2f * dt;
          break;
        case 10:
          // Closing stage: background, tree opacity and tree height all fall to 0 at 0.1/s.
          // moveout makes later pulses push the creature off screen at a fixed speed.
          background.multB -= 0.1f * dt; if(background.multB < 0.0f) background.multB = 0.0f;
          background.multR -= 0.1f * dt; if(background.multR < 0.0f) background.multR = 0.0f;
          background.multG -= 0.1f * dt; if(background.multG < 0.0f) background.multG = 0.0f;
          treeAlpha -= 0.1f * dt; if(treeAlpha < 0.0f) treeAlpha = 0.0f;
          treeMultiplier -= 0.1f * dt; if(treeMultiplier < 0.0f) treeMultiplier = 0.0f;
          
          evolveBlob.moveout = true;
          
          break;
      
      }
      
      // From stage 5 on, the creature pulses once per 0.75 s bar.
      if(newBar && mode > 4)
      {
        evolveBlob.pulse();
      }
      
      // Drawing order is back to front: water, trees, images, rose, creature, continuous bubbles,
      // text, bubble bursts.
      background.draw(time);
      if(treeMultiplier > 0.01f)
      {
        // Height is a base of height / 12 plus a cosine wobble with a period of 2 / 1.5, about
        // 1.33 s, and an amplitude of 14 × puuSvengi pixels, all scaled by treeMultiplier.
        // Example: height 1080 and puuSvengi 1 give 76..104 px.
        float h1 = ((height / 12) + cos(PI * 2.0f * time / ( 2.0f / 1.5f)) * 2.f * puuSvengi  * 7)*treeMultiplier;
        // Three eighths of the width: 960 − 480 + 240 = 720 px at width 1920.
        float x1 = width / 2 - width / 4 + width / 8;
        // A negative start height puts this trunk's base below the bottom edge.
        puu.draw(time, x1, -h1/1.3f, h1, 0.5f, 0.3f, -0.2f, treeColor, treeAlpha);
        float h2 = ((height / 13) + cos(PI * 2.0f * time / ( 2.0f / 1.5f)) * 2.f  * puuSvengi  * 7)*treeMultiplier;
        float x2 = width / 2 + width / 4;
        float y2 = height / 15;
        puu.draw(time, x2, y2, h2, 0.5f, 0.2f, -0.4f, treeColor, treeAlpha);
        float h3 = ((height / 15) + cos(PI * 2.0f * time / ( 2.0f / 1.5f)) * 2.f  * puuSvengi  * 7)*treeMultiplier;
        // Integer division: at width 1920 this is 1920 / 480 = 4, so the tree stands at the left
        // edge.
        float x3 = width / (width / 4);
        puu.draw(time, x3, -1.5f*h3, h3, 0.5f, 0.4f, -0.2f, treeColor*0.9f, treeAlpha);
        float h4 = ((height / 17) + cos(PI * 2.0f * time / ( 2.0f / 1.5f)) * 2.f  * puuSvengi  * 7)*treeMultiplier;
        float x4 = width / 2;
        puu.draw(time, x4, -2.f*h4, h4, 0.5f, 0.2f, -0.2f, treeColor*0.85f, treeAlpha);
      }
        
      // The two sliding images get frame dt, not song time, and move only while stage 1 lasts.
      if(mode == 1)
      {
        group.draw(dt);
        demoni.draw(dt);
      }
      
      if(mode == 3 || mode == 4)
      {
        ruusu.draw(time);
      }
          
      if(mode >= 5)
      {        
        evolveBlob.draw(time);
      }
      
      // JATKUVAT KUPLAT
      if(time > 84)
      {
        // Gated by time rather than stage, so it keeps drawing through stage 10, where
        // `jkuplat.stop` ends respawning.
        jkuplat.draw(time);
      }
      
      if(mode == 9)
      {
        greets.draw(dt);
      }
          
      if(mode == 2 || mode == 4)
      {
        // Each of these two stages draws a fresh burst built by `kuplat.setup` on entry.
        kuplat.draw(time);
      }
    }
  }
  
  /**
   * Screen-wide water: 34 horizontal bands, each cut into 16 quads whose edges follow moving sine
   * curves, coloured from a six-colour palette scaled by the RGB multipliers.
   */
  class Background implements Effect{
    
    Color[] colors;
    
    int numLines;
    int lineHeight;
    int numSplits;
    float scaleX, scaleY;
    /**
     * Channel multipliers, 0 at creation, so the water starts black and is faded in by Aquarium.
     */
    float multR, multG, multB;
    public void setup() {
      
      numLines = 34;

      // Rounded up so the bands cover the screen. Example: 1080 / 34 = 31.76 rounds to 32, and 34
      // × 32 = 1088 px.
      lineHeight = ceil((float)height / numLines);
      
      numSplits = 2;
     
     scaleX = 1.0f;
     scaleY = 1.0f;
      
      colors = new Color[6];
      colors[0] = new Color(0,  70, 134);
      colors[1] = new Color(20, 92, 128);
      colors[2] = new Color(0,  100, 140);
      colors[3] = new Color(20, 127, 158);
      colors[4] = new Color(0,  100, 130);
      colors[5] = new Color(20, 92, 118);
    }
    
    /**
     * Returns 15 x positions for one band boundary. Base positions start at 50 and step by dx,
     * which is 120 px at width 1920 through integer division (1920 / 16). A sine of row, index and
     * time displaces each one. Sorting keeps them ascending, so quads built from neighbouring
     * points keep their order.
     */
    public int[] getSplitPoints(int row, float time) {
      int numPoints = 15;
      int[] points = new int[numPoints];
      
      int ox = 50;
      int dx = ceil(width / (numPoints + 1) * scaleX);
      
      for (int i = 0; i < numPoints; ++i) {
        // Even indices get a factor of −sin in −1..1, odd ones 1 − sin in 0..2, so odd edges swing
        // twice as far.
        float offset = (i%2 - 1.0f * sin(time + i%4));
        // The row term gives each boundary its own phase, so the edges bend from band to band. The
        // amplitude is width / 20, 96 px at width 1920, times the factor above.
        points[i] = ceil(sin(row * 0.12f * (i%3+1) + i + (1.0f + (time/3.0f))) * width / 20.0f * scaleX * offset + ox);
        ox += dx;
      }
      
      return sort(points);
    }
    
    public void draw(float time) {
      resetMatrix();
      noStroke();
      
      // The top edge of band 1 is row 0. Each band's bottom splits become the next band's top, so
      // neighbouring bands share edges exactly and leave no gaps.
      int[] splitsTop = getSplitPoints(0, time);
      
      for (int i = 1; i < numLines+1; ++i) {
        int ytop = (i-1) * lineHeight;
        int ybot = ytop + lineHeight;
        
        int[] splitsBot = getSplitPoints(i, time);

        int ltop = 0, rtop = 0;
        int lbot = 0, rbot = 0;
        
        int colorIndex = 0;
        // The extra pass with `j == length` closes the row at the right edge, giving 16 quads: 15
        // split points plus the edge at width.
        for (int j = 0; j <= splitsBot.length; ++j) {
          if (j == splitsBot.length) {
            rbot = width;
            rtop = width;
          } else {
            rbot = splitsBot[j];
            rtop = splitsTop[j];
          }
          
          // The column index cycles through the six colours, so columns 0 and 6 match.
          colors[colorIndex%colors.length].setFill(multR, multG, multB);
          beginShape();
          
          vertex(ltop, ytop);
          vertex(rtop, ytop);
          vertex(rbot, ybot);
          vertex(lbot, ybot);
          
          endShape();
          
          lbot = rbot;
          ltop = rtop;
          ++colorIndex;
        }
        
        splitsTop = splitsBot;
      }
    }
  }
  
  class Clear implements Effect{
    
    public void setup() {
    }
    
    public void draw(float time) {
      background(64, 64, 80);
      clear();
    }
  }
  
  /**
   * RGBA colour; the three-argument constructor makes it opaque.
   */
  class Color {
    public int r, g, b, a;
    Color(int nr, int ng, int nb) {
      r = nr;
      g = ng;
      b = nb;
      a = 255;
    }

    Color(int nr, int ng, int nb, int na) {
      r = nr;
      g = ng;
      b = nb;
      a = na;
    }
    
    public void setFill() {
      fill(r, g, b, a);
    }
    
    /**
     * Scales each channel but not alpha. Example: 0.5 on (20, 127, 158) fills with (10, 63.5, 79,
     * 255).
     */
    public void setFill(float rm, float gm, float bm) {
      fill(rm * r, gm * g, bm * b, a);
    }
    
    public void setStroke() {
      stroke(r, g, b, a);
    }
  }

  /**
   * Image that slides right at 200 px/s from far off screen, pauses 3 s once past x = 200, then
   * slides on. Starting at −2252.8, it reaches 200 after about 12.3 s of stage 1, so the pause
   * ends around t = 20.
   */
  class Demoni
  {
    public PImage texture;
    public float y;
    float x;
    int mode = 0;
    float t;
    Demoni()
    {
      y = height / 2;
      
      texture = loadImage("DEMONI.png");
      x = -2252.8f;
    }
    public void draw(float dt)
    {
      
      if(mode == 0 || mode == 2)
        x += dt * 200;
      if(mode == 1)
      {
        t+=dt;
        if(t > 3)mode = 2;
      }
      // Checked after the move, so the pause begins on the frame x passes 200; x may overshoot by
      // up to dt × 200.
      if(x > 200 && mode == 0)
        mode = 1;
          
      texture(texture);
      // Resets to opaque, since the bubbles leave a half-transparent tint set.
      tint(255, 255.0f);
      image(texture, x,y,768,384);
    }
  }
  
  /**
   * Static test scene of three squares' outlines and three stars on black.
   */
  class Effect2 implements Effect {
    
    public void setup() {
    }
    
    public void draw(float time) {
      int x1 = 100;
      int x2 = x1 + 100;
      int x3 = x2 + 100;
      
      background(0);
      translate(140, 0);
      
      stroke(153, 0, 0);
      line(x3, x3, x2, x3);
      line(x2, x3, x2, x2);      
      line(x2, x2, x3, x2);
      line(x3, x2, x3, x3);
      
      stroke(255, 200, 200);
      star(x1, x1, 30, 70, 5);
      star(x2, x2, 30, 50, 7);
      star(x3, x3, 20, 40, 9);
    }
    
    /**
     * Builds a closed star by alternating an outer vertex at radius2 with an inner vertex at
     * radius1 half a step further round. Example: npoints 5 gives a 72° step, with inner points at
     * 36°, 108° and so on.
     */
    public void star(float x, float y, float radius1, float radius2, int npoints) {
      float angle = TWO_PI / npoints;
      float halfAngle = angle/2.0f;
      beginShape();
      for (float a = 0; a < TWO_PI; a += angle) {
        float sx = x + cos(a) * radius2;
        float sy = y + sin(a) * radius2;
        vertex(sx, sy);
        sx = x + cos(a+halfAngle) * radius1;
        sy = y + sin(a+halfAngle) * radius1;
        vertex(sx, sy);
      }
      endShape(CLOSE);
    }
  }
  
  /**
   * Draws one white circle centred on the canvas in a unit space where y points up.
   */
  class Ellipse implements Effect
  {
    public void setup()
    {
    }
    public void draw(float time)
    {
      resetMatrix();
      translate(CANVAS_WIDTH/2.0f, CANVAS_HEIGHT/2.0f);
      // The x scale is divided by the aspect ratio so both axes get the same pixels per unit. At
      // 1920×1080 this is scale(540, −540), so the unit ellipse is 540 px wide.
      scale(CANVAS_WIDTH/2.0f/ASPECT_RATIO,-CANVAS_HEIGHT/2.0f);
      clear();
      noStroke();
      fill(255);
      ellipse(0, 0, 1, 1);
    }
  }

  /**
   * Morphing creature: `step` turns `mode` and `energy` into mesh weights and moves the position,
   * `draw` renders the blended outline with cross-fading textures and two eyes.
   */
  class Fish
  {
    MeshSet meshSet;
    public float fins;
    public float tail;
    public float mouth;
    public float mode = -1.0f; // <0 blob to seastar, 0..1 seastar to fish, 1..2 fish to squid, >2 all at once
    public float energy;
    public PImage blobTexture;
    public PImage fishTexture;
    public PImage seastarTexture;
    public PImage squidTexture;
    public Color fillColor;
    public Color strokeColor;
    public float speedX;
    public float speedY;
    public float initSpeedX;
    public float initSpeedY;
    public float x;
    public float y;
    public float seastarness;
    public float fishiness;
    public float squidness;
    public float blobness;
    public float phase;
    
    /**
     * Position is integrated and speed damped by 1 − 2.995·dt per frame, about ×0.95 at 60 fps, so
     * one pulse carries the creature roughly a third of its initial speed in pixels. Energy decays
     * more slowly, at 0.95/s.
     */
    public void step(float time, float dt)
    {
      x += speedX * dt;
      y += speedY * dt;
      speedX *= 1 - 2.995f * dt;
      speedY *= 1 - 2.995f * dt;
      energy *= 1 - 0.95f * dt;
      
      fishiness = 0;
      seastarness = 0;
      squidness = 0;
      blobness = 0;
      
      // Form weights from mode. Example: −0.4 gives blob 0.4 and seastar 0.6, 1.25 gives fish 0.75
      // and squid 0.25, and exactly 2 takes the middle branch, giving pure squid.
      if(mode < 0) // -∞ .. 0
      {
        blobness = -mode;
        seastarness = 1+mode;
      }
      else if(mode < 1) // 0 .. 1
      {
        seastarness = 1-mode;
        fishiness = mode;
      }
      else if(mode <= 2) // 1 .. 2
      {
        fishiness = 2-mode;
        squidness = mode-1;
      }
      else  // 2 .. ∞
      {
        seastarness = mode-2;
        squidness = mode-2;
        fishiness = mode-2;
      }
   
      // Slot i weights the mesh passed to setMesh(i) in the constructor. Base outlines use the
      // form weight, their pulse offsets use it times energy, so shapes bulge on each pulse and
      // relax. Slot 4 is driven by a sine with a period of about 2.1 s instead of energy.
      meshSet.parameters[0] = fishiness;
      meshSet.parameters[1] = energy*fishiness;
      meshSet.parameters[2] = energy*fishiness;
      meshSet.parameters[3] = energy*fishiness;
      meshSet.parameters[4] = ((sin(time*3+phase)*0.5f+0.5f))*fishiness;
      meshSet.parameters[5] = seastarness;
      meshSet.parameters[6] = energy*seastarness;
      meshSet.parameters[7] = squidness;
      meshSet.parameters[8] = energy*squidness;
      meshSet.parameters[9] = blobness;
      meshSet.parameters[10] = energy*blobness;
    }

    /**
     * Called by `EvolveBlob.pulse` after it sets initSpeedX and initSpeedY.
     */
    public void pulse()
    {
      energy = 1.0f;
      speedX = initSpeedX;
      speedY = initSpeedY;
    }

    Fish()
    {
      // Eleven slots, each resampled to 200 points; only the two seastar meshes use a tension of
      // 0.3.
      meshSet = new MeshSet(11,200);
      meshSet.setMesh(0, fishDefault, 0.0f);
      meshSet.setMesh(1, fishUpperFin, 0.0f);
      meshSet.setMesh(2, fishLowerFin, 0.0f);
      meshSet.setMesh(3, fishTail, 0.0f);
      meshSet.setMesh(4, fishMouth, 0.0f);
      meshSet.setMesh(5, seaStar, 0.3f);
      meshSet.setMesh(6, seaStarPulse, 0.3f);
      meshSet.setMesh(7, squid, 0.0f);
      meshSet.setMesh(8, squidPulse, 0.0f);
      meshSet.setMesh(9, blob, 0.0f);
      meshSet.setMesh(10, blobPulse, 0.0f);
      // Starting weights show the plain fish outline until the first step overwrites them.
      meshSet.parameters[0] = 1.0f;
      meshSet.parameters[1] = 0.0f;
      meshSet.parameters[2] = 0.0f;
      meshSet.parameters[3] = 0.0f;
      meshSet.parameters[4] = 0.0f;
      meshSet.parameters[5] = 0.0f;
      meshSet.parameters[6] = 0.0f;
      meshSet.parameters[7] = 0.0f;
      meshSet.parameters[8] = 0.0f;
      meshSet.parameters[9] = 0.0f;
      meshSet.parameters[10] = 0.0f;
    }

    public void draw()
    {
      pushMatrix();
      translate(x,y);
      // Faces along initSpeed, the direction of the last pulse, so the heading holds steady while
      // the real speed decays.
      rotate(atan2(initSpeedY, initSpeedX));
      Mesh mesh = meshSet.getMesh();
      // One mesh unit becomes height / 3 pixels, 360 px at height 1080.
      scale(height/3);
      
      // The textures are layered so the later one cross-fades over the earlier. Example: at mode
      // −0.4 the blob is drawn opaque and the seastar over it with alpha 0.6 × 255 = 153.
      if(blobness > 0)
      {
        mesh.renderWithImage(blobTexture, 255);
      }

      if(seastarness > 0)
        mesh.renderWithImage(seastarTexture, blobness > 0 ? (int)((seastarness * 255.0f)): 255);
      
      if(fishiness > 0)
        mesh.renderWithImage(fishTexture, seastarness > 0 ? (int)((fishiness * 255.0f)): 255);
      
      if(squidness > 0)
        mesh.renderWithImage(squidTexture, (int)(squidness * 255.0f));
      
      float eyex, eyey;
        
      // Eye positions blend each form's eye spot by its weight; the seastar's two eyes sit at x
      // −0.2 and +0.2, and the squid's at y −0.15 and +0.15.
      eyex = fishiness * 0.7f + seastarness * -0.2f + squidness * 0.7f;
      eyey = fishiness * -0.1f + seastarness * 0.0f + squidness * -0.15f;
      // Eyes fade out as blobness rises and are invisible at blobness 1.
      fill(0, 255*(1-blobness));
      ellipse(eyex, eyey, 0.13f, 0.13f);
      fill(255, 255*(1-blobness));
      ellipse(eyex+0.04f, eyey-0.04f, 0.04f, 0.04f);
      
      eyex = fishiness * 0.7f + seastarness * 0.2f + squidness * 0.7f;
      eyey = fishiness * -0.1f + seastarness * 0.0f + squidness * 0.15f;
      fill(0, 255*(1-blobness));
      ellipse(eyex, eyey, 0.13f, 0.13f);
      fill(255, 255*(1-blobness));
      ellipse(eyex+0.04f, eyey-0.04f, 0.04f, 0.04f);

      popMatrix();
    }
  }
  /**
   * Builds the shared outlines and the single creature, steers it on each pulse, and steps and
   * draws it each frame with its own dt.
   */
  class EvolveBlob implements Effect {
    Fish fish;
    boolean moveout;
    PImage blobTexture;
    PImage fishTexture;
    PImage seastarTexture;
    PImage squidTexture;
    public void setup() {
      // Each size must equal the number of chained `v` calls below, since `v` writes points in
      // order. Outlines are unit-scale loops with the nose at +x. The fin, tail and mouth meshes
      // are mostly zero, so after resampling and summing they only displace their part of the
      // body.
      fishDefault = new Mesh(17);
      blob = new Mesh(8);
      blobPulse = new Mesh(8);
      fishUpperFin = new Mesh(4*4+1);
      fishLowerFin = new Mesh(4*4+1);
      fishTail = new Mesh(4*4+1);
      fishMouth = new Mesh(4*4+1);
      blob.v(1.0f, 0.0f)
          .v(0.0f,-0.4f)
          .v(-0.5f,-0.5f)
          .v(-1.0f,-0.5f)
          .v(-0.9f,-0.3f)
          .v(-0.7f,0.0f)
          .v(-0.4f,0.6f)
          .v(0.8f, 0.8f);
      // Offsets added to the blob outline in proportion to energy.
      blobPulse.v(-0.5f, -0.2f)
               .v(-0.3f, 0.3f)
               .v(-0.3f, 0.3f)
               .v(0.1f, 0.5f)
               .v(0.1f, 0.5f)
               .v(0.3f, 0.2f)
               .v(-0.2f, 0.2f)
               .v(-0.2f, 0.1f);
            
      fishDefault.v(1.0f, 0.1f)
          .v(0.96f,0.0f)
          .v(1.0f,-0.1f)
          .v(0.6f, -0.28f)
          .v(0.2f, -0.3f)
          .v(0.0f, -0.35f)
          .v(-0.3f, -0.5f)
          .v(-0.3f,-0.15f)
          .v(-0.3f,-0.2f)
          .v(-0.35f, -0.17f)
          .v(-0.4f,0.0f)
          .v(-0.35f, 0.17f)
          .v(-0.3f, 0.2f)
          .v(-0.3f, 0.15f)
          .v(-0.3f, 0.5f)
          .v(0.2f, 0.3f)
          .v(0.6f, 0.28f);
      fishUpperFin.v(0.0f,0.0f)
          .v(0.0f,0.0f)
          .v(0.0f,0.0f)
          .v(0.0f,0.0f)
          .v(0.0f,0.0f)
          .v(-0.05f,-0.4f)
          .v(-0.03f,-0.5f)
          .v(0.0f,0.0f)
          .v(0.0f,0.0f)
          .v(0.0f,0.0f)
          .v(0.0f,0.0f)
          .v(0.0f,0.0f)
          .v(0.0f,0.0f)
          .v(0.0f,0.0f)
          .v(0.0f,0.0f)
          .v(0.0f,0.0f)
          .v(0.0f,0.0f);
      fishLowerFin.v(0.0f,0.0f)
          .v(0.0f,0.0f)
          .v(0.0f,0.0f)
          .v(0.0f,0.0f)
          .v(0.0f,0.0f)
          .v(0.0f,0.0f)
          .v(0.0f,0.0f)
          .v(0.0f,0.0f)
          .v(0.0f,0.0f)
          .v(0.0f,0.0f)
          .v(0.0f,0.0f)
          .v(0.0f,0.0f)
          .v(0.0f,0.0f)
          .v(0.0f,0.0f)
          .v(-0.05f,0.50f)
          .v(0.0f,0.0f)
          .v(0.0f,0.0f);
      fishTail.v(0.0f,0.0f)
          .v(0.0f,0.0f)
          .v(0.0f,0.0f)
          .v(0.0f,0.0f)
          .v(0.0f,0.0f)
          .v(0.0f,0.0f)
          .v(0.0f,0.0f)
          .v(0.0f,0.0f)
          .v(-0.25f,0.0f)
          .v(-0.65f,-0.35f)
          .v(-0.25f,0.0f)
          .v(-0.65f, 0.35f)
          .v(-0.25f,0.0f)
          .v(0.0f,0.0f)
          .v(0.0f,0.0f)
          .v(0.0f,0.0f)
          .v(0.0f,0.0f);
      fishMouth.v(0.0f,0.05f)
          .v(-0.2f,0.0f)
          .v(0.0f,-0.05f)
          .v(0.0f,0.0f)
          .v(0.0f,0.0f)
          .v(0.0f,0.0f)
          .v(0.0f,0.0f)
          .v(0.0f,0.0f)
          .v(0.0f,0.0f)
          .v(0.0f,0.0f)
          .v(0.0f,0.0f)
          .v(0.0f,0.0f)
          .v(0.0f,0.0f)
          .v(0.0f,0.0f)
          .v(0.0f,0.0f)
          .v(0.0f,0.0f)
          .v(0.0f,0.0f);
      seaStar = new Mesh(5*2); // 10 corners
      // i advances twice per pass, so five passes add ten points alternating radius 1 and 0.3.
      // Example: i = 0 gives (1, 0), and i = 1 gives an inner point at −36°.
      for(int i=0;i<5*2;i++)
      {
        seaStar.v(cos(-TWO_PI*i/(5*2)),sin(-TWO_PI*i/(5*2)));
        i++;
        seaStar.v(cos(-TWO_PI*i/(5*2))*0.3f,sin(-TWO_PI*i/(5*2))*0.3f);
      }
      
      seaStarPulse = new Mesh(5*2); // 10 corners
      // Tips get no offset and inner points move out by 0.3, so energy fattens the star's arms.
      for(int i=0;i<5*2;i++)
      {
        seaStarPulse.v(0.0f,0.0f);
        i++;
        seaStarPulse.v(cos(-TWO_PI*i/(5*2))*0.3f,sin(-TWO_PI*i/(5*2))*0.3f);
      }
      
      // 50-point outline; must match the 50 `v` calls.
      squid = new Mesh(2*25);
      squid
          .v(1.0f, 0.0f)
          .v(0.98f, -0.02f)
          .v(0.96f,-0.015f)
          .v(0.6f, -0.515f)
          .v(0.15f, -0.2f)
          .v(0.0f, -0.8f)
          .v(0.0f, -0.8f)
          .v(0.0f, -0.8f)
          .v(0.0f, -0.8f)
          .v(0.0f, -0.8f)
          .v(-0.95f,-0.9f)
          .v(-1.0f,-0.85f)
          .v(-0.2f, -0.7f)
          .v(-0.1f,-0.65f)
          .v(-0.2f,-0.6f)
          .v(-1.0f,-0.55f)
          .v(-0.2f,-0.4f)
          .v(-0.1f,-0.35f)
          .v(-0.2f,-0.3f)
          .v(-1.0f,-0.2f)
          .v(-0.2f, -0.1f)
          .v(-0.1f,-0.05f)
          .v(-0.2f,-0.0f)
          .v(-1.0f,0.05f)
          .v(-0.2f, 0.1f)
          .v(-0.1f,0.15f)
          .v(-0.2f,0.2f)
          .v(-1.0f,0.25f)
          .v(-0.2f, 0.3f)
          .v(-0.1f,0.35f)
          .v(-0.2f,0.4f)
          .v(-1.0f,0.45f)
          .v(-0.2f, 0.5f)
          .v(-0.1f,0.55f)
          .v(-0.2f,0.6f)
          .v(-1.0f,0.65f)
          .v(-0.2f, 0.7f)
          .v(-0.1f,0.75f)
          .v(-0.2f,0.8f)
          .v(-1.0f,0.85f)
          .v(-0.95f, 0.9f)
          .v(0.0f, 0.8f)
          .v(0.0f, 0.8f)
          .v(0.0f, 0.8f)
          .v(0.0f, 0.8f)
          .v(0.0f, 0.8f)
          .v(0.15f,0.2f)
          .v(0.6f, 0.515f)
          .v(0.96f,0.015f)
          .v(0.98f, 0.02f);
      squidPulse = new Mesh(2*25);
      squidPulse
          .v(0.0f, 0.0f)
          .v(0.0f, 0.0f)
          .v(0.0f, 0.0f)
          .v(0.0f, -0.3f)
          .v(0.0f, 0.0f)
          .v(0.3f,0.1f)
          .v(0.3f,0.1f)
          .v(0.3f,0.1f)
          .v(0.3f,0.1f)
          .v(0.3f,0.1f)
          .v(0.0f,0.0f)
          .v(0.0f,0.0f)
          .v(0.2f,0.0f)
          .v(0.2f,0.0f)
          .v(0.2f,0.0f)
          .v(0.0f,0.0f)
          .v(0.2f,0.0f)
          .v(0.2f,0.0f)
          .v(0.2f,0.0f)
          .v(0.0f,0.0f)
          .v(0.2f,0.0f)
          .v(0.2f,0.0f)
          .v(0.2f,0.0f)
          .v(0.0f,0.0f)
          .v(0.2f,0.0f)
          .v(0.2f,0.0f)
          .v(0.2f,0.0f)
          .v(0.0f,0.0f)
          .v(0.2f,0.0f)
          .v(0.2f,0.0f)
          .v(0.2f,0.0f)
          .v(0.0f,0.0f)
          .v(0.2f,0.0f)
          .v(0.2f,0.0f)
          .v(0.2f,0.0f)
          .v(0.0f,0.0f)
          .v(0.2f,0.0f)
          .v(0.2f,0.0f)
          .v(0.2f,0.0f)
          .v(0.0f,0.0f)
          .v(0.0f,0.0f)
          .v(0.3f,0.1f)
          .v(0.3f,0.1f)
          .v(0.3f,0.1f)
          .v(0.3f,0.1f)
          .v(0.3f,0.1f)
          .v(0.0f,0.0f)
          .v(0.0f,0.3f)
          .v(0.0f,0.0f)
          .v(0.0f,0.0f);
      // 50 points
      
      lastPulse = 0; 
      // Built only after every shared mesh above exists.
      fish = new Fish();
      fish.phase = 1.0f;
      fish.strokeColor = new Color(0,  94, 128);
      
      blobTexture = loadImage("renderclouds.jpg");
      fishTexture = loadImage("ananas.jpg");
      seastarTexture = loadImage("seastar.jpg");
      squidTexture = loadImage("mustekala1.jpg");
      fish.blobTexture = blobTexture;
      fish.fishTexture = fishTexture;
      fish.seastarTexture = seastarTexture;
      fish.squidTexture = squidTexture;
      
      // Starts one screen up and left of the view; pulses then steer it toward the centre.
      fish.x = -width;
      fish.y = -height;
      fish.speedX = 0.0f;
      fish.speedY = 0.0f;
      fish.initSpeedX = width/3;
      fish.initSpeedY = height/3;
      lastSec = 0;
    }
    float lastSec;
    /**
     * Unless moving out, a pulse aims at the screen centre whenever the creature is over √12000 ≈
     * 109.5 px away, at a speed of 400 px/s. Example: at (0, 0) on 1920×1080 the offset is (960,
     * 540), its length about 1101.5, so speed becomes about (348.6, 196.1). Closer than that, the
     * previous initSpeed is reused.
     */
    public void pulse()
    {
      if(moveout)
      {
        fish.initSpeedX = 150.0f;
        fish.initSpeedY = 150.0f;
      }
      else
      {
        float dx = width/2 - fish.x;
        float dy = height/2 - fish.y;
        if(dx * dx + dy * dy > 12000.0f)
        {
          fish.initSpeedX = width/2 - fish.x;
          fish.initSpeedY = height/2 - fish.y;
          float tot = 400.0f / sqrt(fish.initSpeedX * fish.initSpeedX + fish.initSpeedY * fish.initSpeedY);
          fish.initSpeedX *= tot;
          fish.initSpeedY *= tot;
        }
      }
      fish.pulse();
    }

    int lastPulse;
    public void draw( float time)
    {
      resetMatrix();
      // lastSec is 0 before the first frame, so dt starts at 0.
      float dt = time - lastSec;
      if(lastSec == 0) dt = 0;
      fish.step(time,dt);
      lastSec = time;
      fish.draw();
    }
  }
  /**
   * Fades greeting cards in and out one after another. Alpha moves 0.4/s, so fading in takes 2.5 s
   * and fading out 2.5 s; four cards fill the 20 s of stage 9. Past index 3 nothing is drawn.
   */
  class Greets
  {
    int textIndex = 0;
    int mode = 0;
    float alpha = 0;
    float wait = 0;
    float t;

    
    public void draw(float dt)
    {
      textSize(32);
      fill(255.0f,255.0f,255.0f, 255.0f * alpha);
      stroke(0.0f,0.0f,0.0f, 255.0f * alpha);
        
      textSize(40); 
        
      switch(textIndex)
      {
        case 0:
          text("Copper Heron", 200, 200);
          text("sends greetz to",200,250);
          text("Orbit",200,300);
          break;
        case 1:
          text("and", 200,250);
          text("Vaski",200,300);
          break;
        case 2:
          text("also,", 200,250);
          text("kelmu",200,300);
          break;
        case 3:
          text("And our fish", 200, 200);
          text("sends greetz to", 200,250);
          text("Sumppu",200,300);
          break;
      }
            
      if(mode == 0)
      {
        // On reaching full alpha it goes straight to fading out (mode 2).
        alpha += dt*0.4f;
        if (alpha > 1.0f) {
          alpha = 1.0f;
          mode = 2;
        }
      }
      
      if(mode == 1)
      {
        wait += dt;
        if(wait > 8) mode = 2;
      }
      
      if(mode == 2)
      {
        alpha -= dt*0.4f;
        // Once fully faded, advance to the next card and start fading in again.
        if (alpha < 0.0f) {
          textIndex++;
          wait = 0;
          mode = 0;
        }
      }
    }
    
  }
  /**
   * Image that slides right at 150 px/s from x = −512. It reaches 200 after about 4.7 s, pauses 3
   * s, then slides on.
   */
  class Group
  {
    public PImage texture;
    public float y;
    float x;
    int mode = 0;
    float t;
    Group()
    {
      y = height / 5;
      
      texture = loadImage("GROUP.png");
      x = -512;
    }
    public void draw(float dt)
    {
      
      if(mode == 0 || mode == 2)
        x += dt * 150;
      if(mode == 1)
      {
        t+=dt;
        if(t > 3)mode = 2;
      }
      if(x > 200 && mode == 0)
        mode = 1;
          
      texture(texture);
      tint(255, 255.0f);
      image(texture, x,y,768,384);
    }
  }
  /**
   * Cardinal spline segment from p1 (x = 0) to p2 (x = 1) with Hermite basis weights. Tangents are
   * (1 − t) times half the neighbour difference, so t = 0 gives a Catmull-Rom curve and t = 1
   * gives flat tangents.
   */
  public float cardinal(float p0, float p1, float p2, float p3, float x, float t)
  {
    float x2 = x * x;
    float x3 = x * x2;
    return 0.f
      + (2 * x3  -  3 * x2     + 1) * p1
      + (x3      - 2 * x2 + x)         * ((1 - t) * (p2 - p0) / 2)
      + (-2 * x3 + 3 * x2           )  * p2
      + (x3      -     x2    )        * ((1 - t) * (p3 - p1) / 2);
  }

  /**
   * Resamples a closed loop of N points to newSize points by stepping N / newSize source segments
   * per output point. Example: 17 → 200 steps 0.085; output 12 lands at 1.02, which is segment 1
   * with x = 0.02.
   */
  public Mesh interpolate(Mesh mesh, int newSize, float t)
  {
    Mesh newMesh = new Mesh(newSize);
    float mult = mesh.x.length / (float)newSize;
    int p1 = 0;
    float x = 0.0f;
    for(int i=0;i<newSize;i++)
    {
      while(x > 1.0f)
      {
        x -= 1.0f;
        p1++;
      }
      // Neighbour indices wrap around the loop, so the outline stays closed; for p1 = 0 the
      // previous point is the last one.
      int p0 = p1 - 1;
      int p2 = p1 + 1;
      int p3 = p1 + 2;
      if(p0 < 0) p0 = mesh.x.length - 1;
      if(p2 >= mesh.x.length) p2 -= mesh.x.length;
      if(p3 >= mesh.x.length) p3 -= mesh.x.length;
      newMesh.x[i] = cardinal(mesh.x[p0],mesh.x[p1],mesh.x[p2],mesh.x[p3], x, t);
      newMesh.y[i] = cardinal(mesh.y[p0],mesh.y[p1],mesh.y[p2],mesh.y[p3], x, t);
      x = x + mult;
      
    }
    return newMesh;
  }
  /**
   * A fixed pool of 20 bubbles kept near the left and right sides; each one that leaves the top is
   * replaced at the bottom until `stop` is called.
   */
  class JatkuvatKuplat
  {
    public PImage texture;
    Kupla[] bubbles;
    
    boolean isStopped = false;
    
    public void stop()
    {
      isStopped = true;
    }
    
    public void setup()
    {
      bubbles = new Kupla[20];
      texture = loadImage("kupla.png");
      for(int i = 0; i < bubbles.length; i++)
      {
        bubbles[i] = new Kupla();
        bubbles[i].texture = texture;
        // Between 10 and width / 20 + 10 px, so 10..106 at width 1920.
        bubbles[i].size = (random(width/20) + 10);
        
        // A random value in ±√(width / 2) is squared with its sign kept, then x = 2·v + width / 2.
        // At width 1920 that spans about −960..2880. Draws landing in the middle third (640..1280)
        // are retried, so bubbles stay on the sides.
        do{
          bubbles[i].x = random(-sqrt(width/2), sqrt(width/2));
          bubbles[i].x *= abs(bubbles[i].x);
          bubbles[i].x += bubbles[i].x+width/2;
        }while(bubbles[i].x > width / 3 && bubbles[i].x < width / 3 * 2);
        // Divides the Kupla lift, about 4.7..5.4 at height 1080, down to roughly 1.
        bubbles[i].lift /= 5.0f;
      }
    }
    public void draw(float time)
    {
      strokeWeight(1);
      resetMatrix();
      for(int i = 0; i < bubbles.length; i++)
      {
        bubbles[i].draw(time);
        // −20 is the off-top test. After `stop` the remaining bubbles rise away and the pool
        // empties visually.
        if(bubbles[i].y < -20 && !isStopped)
        {
          bubbles[i] = new Kupla();
          bubbles[i].texture = texture;
          // Respawns right at the bottom edge, unlike the constructor's start below the screen.
          bubbles[i].y = height;
          bubbles[i].size = (random(width/20) + 10);
          do{
            bubbles[i].x = random(-sqrt(width/2), sqrt(width/2));
            bubbles[i].x *= abs(bubbles[i].x);
            bubbles[i].x += bubbles[i].x+width/2;
          }while(bubbles[i].x > width / 3 && bubbles[i].x < width / 3 * 2);
          bubbles[i].lift /= 5.0f;
        }
      }
    }
  }
  /**
   * Textured bubble drawn half transparent, drifting sideways and rising each frame.
   */
  class Kupla
  {
    public PImage texture;
    float x, size, mod, lift;
    public float y;
    Kupla()
    {
      // Starts 50 px to 2·height + 50 px below the screen, so a batch enters staggered.
      y = height + 50 + random(height)*2;
      size = random(width / 3);
      x = random(width) - size / 2;
      // Sideways sway scale, up to width / 300 (6.4 px at width 1920).
      mod = random(width/300);
      lift = height / (random(height/35) + 200);
    }
    public void draw(float time)
    {
      tint(255, 127.0f);
      texture(texture);
      x += sin(time*0.5f)*mod;
      // The rise per frame is lift times the song time, not dt, so it grows as the song runs.
      // Example: a lift of 5 at t = 30 moves 150 px per frame.
      y -= lift * time;
      image(texture, x, y, size, size);
    }
  }
  /**
   * One burst of 200 bubbles, rebuilt each time `setup` runs. A bubble past −20 is skipped, not
   * replaced, and stops moving because only `draw` moves it.
   */
  class Kuplat
  {
    public PImage texture;
    Kupla[] bubbles;
    
    public void setup()
    {
      bubbles = new Kupla[200];
      texture = loadImage("kupla.png");
      for(int i = 0; i < bubbles.length; i++)
      {
        bubbles[i] = new Kupla();
        bubbles[i].texture = texture;
      }
    }
    public void draw(float time)
    {
      strokeWeight(1);
      resetMatrix();
      for(int i = 0; i < bubbles.length; i++)
      {
        if(bubbles[i].y > -20)
        bubbles[i].draw(time);
      }
    }
  }
  /**
   * Polyline stored as parallel x and y arrays of fixed length; `v` fills them in order and
   * returns the mesh for chaining.
   */
  class Mesh
  {
    public float[] x;
    public float[] y;
    int curCoord;
    Mesh(int nPoints)
    {
      x = new float[nPoints];
      y = new float[nPoints];
      curCoord = 0;
    }
    /**
     * A call beyond the size given to the constructor throws ArrayIndexOutOfBoundsException.
     */
    public Mesh v(float nx, float ny)
    {
      x[curCoord] = nx;
      y[curCoord] = ny;
      curCoord++;
      return this;
    }
    /**
     * Draws the outline as one textured shape. Each point's coordinates −1..1 map to image pixels
     * 0..width and 0..height. Example: (0, 0) samples the image centre and (1, −1) its top-right
     * corner. alpha sets the tint for cross-fading.
     */
    public void renderWithImage(PImage img, int alpha)
    {
      float imgdx = img.width * 0.5f;
      float imgdy = img.height * 0.5f;
      noStroke();
      noFill();
      beginShape();
      texture(img);
      tint(255,alpha);
      for(int j=0;j<x.length;j++)
      {
        vertex(x[j],y[j], imgdx * (1+x[j]), imgdy * (1+y[j]));
      }
      endShape();
    }
  }
 
  /**
   * Holds equal-length meshes and one weight per mesh; `getMesh` blends them.
   */
  class MeshSet
  {
    Mesh[] meshes;
    float[] parameters;
    int meshSize;
    MeshSet(int nMeshes, int nPoints)
    {
      meshes = new Mesh[nMeshes];
      parameters = new float[nMeshes];
      meshSize = nPoints;
    }
    /**
     * Meshes that are not already meshSize points long are resampled, so outlines with different
     * point counts still line up by fraction of the loop. The tension is passed on to the spline.
     */
    public void setMesh(int index, Mesh mesh, float tension)
    {
      
      if(meshSize != mesh.x.length)
      {
        meshes[index] = interpolate(mesh, meshSize, tension);
      }
      else
      {
        meshes[index] = mesh;
      }
    }
    
    /**
     * Returns a new mesh whose every point is the weighted sum of that point across all meshes;
     * Java zero-fills the new arrays. Example: weights fish 0.75 and squid 0.25 give 0.75·fish +
     * 0.25·squid. Every slot must be set first.
     */
    public Mesh getMesh()
    {
      Mesh mesh = new Mesh(meshSize);
      for(int i=0;i<meshes.length;i++)
      {
        for(int j=0;j<meshSize;j++)
        {
            mesh.x[j] += meshes[i].x[j] * parameters[i];
            mesh.y[j] += meshes[i].y[j] * parameters[i];
        }
      }
      return mesh;
    }
  }
  
  
  
  /**
   * Recursive binary tree drawn from a trunk at the bottom edge, with y measured upward and
   * flipped when drawing.
   */
  class Puu {
    float leftr = 0.85f;
    /**
     * Length ratios for the two child branches at each level.
     */
    float rightr = 0.95f;
    public void setup() {
    }
    

    public void draw(float time, float x, float y, float length, float angle, float leftangle, float rightangle, float color, float alpha) {
      strokeWeight(6.0f);
      resetMatrix();
      stroke(50.0f*(1-color), 255.0f*color, 92.0f*color, alpha * 255.0f);
      // Tree y is measured up from the bottom edge, so a negative start puts the base below the
      // screen.
      line(x, height, x, height-y);
      tree(x, y, length, 0, time, angle, leftangle, rightangle, color, alpha);
    }

    public void tree(float x, float y, float length, int depth, float time, float angle, float leftangle, float rightangle, float color, float alpha) {
      // Depths 0 through 9 each draw one line per call, 1023 branches per tree, and four trees are
      // drawn per frame.
      if (depth > 9 || length <= 0) {
        return;
      }
      stroke(50.0f*(1-color), 255.0f*color, 92.0f*color, alpha * 255);
      // Line weight thins from 6 at the root to 1 at depth 9.
      strokeWeight(6.0f - depth/1.8f);
      // Sway shared by all branches, with a period of 2 / 0.75 ≈ 2.67 s and amplitude 0.05. It is
      // added at every level, so tips bend most.
      float sway = cos(PI/2 + time*PI*0.75f)/20.0f;
      // angle = 0.5 gives an angle of PI/2. Each level adds leftangle or rightangle plus a shared
      // sway term, and the colour fades by 0.9 or 0.85 per level.
      float x2 = x + length * cos(PI / 4.0f + PI/2 * angle);
      float y2 = y + length * sin(PI / 4.0f + PI/2 * angle);

      line(x, height - y, x2, height - y2);

      tree(x2, y2, length*leftr, depth+1, time, angle+leftangle+sway, leftangle, rightangle, color * 0.9f, alpha);
      tree(x2, y2, length*rightr, depth+1, time, angle+rightangle+sway, leftangle, rightangle, color * 0.85f, alpha);
    }
  }
  /**
   * Rose-coloured recursive tree centred on screen; its opacity field is driven by Aquarium.
   */
  class Ruusu implements Effect {

    float alpha = 0;
    float r, leftr, rightr;
    Ruusu() {
      // Integer division: 90 px at height 1080.
      r = height/12;
      leftr = 0.85f;
      rightr = 0.95f;
    }
    
    public void setup() {
    }
    
    public void draw(float time) {
      float x = width / 2;
      float y = height / 2.7f;
      resetMatrix();
      strokeWeight(2.0f);
      tree(x, y, r, 0, time, 0.5f, 1.0f);
    }

    public void tree(float x, float y, float length, int depth, float time, float angle, float color) {
      // Colour is set before the depth test, so red dims by 0.95 and 0.86 per level.
      stroke(255.0f*color, 32.0f*(1-color), 64.0f*color, 255.0f * alpha);
      
      if (depth > 9 || length <= 0) return;
      
      // sin(time) is added to both child angles at every level, so the whole figure curls back and
      // forth with a period of about 6.3 s.
      float sv = sin(time);
      float x2 = x + length * cos(PI / 4 + PI/2 * angle);
      float y2 = y + length * sin(PI / 4 + PI/2 * angle);

      line(x, height - y, x2, height - y2);

      tree(x2, y2, length*leftr, depth+1, time, angle+0.2f+sv, color*0.95f);
      tree(x2, y2, length*rightr, depth+1, time, angle-0.2f+sv, color*0.86f);
    }
  }
  /**
   * Green recursive net drawn from the top centre on black, 12 levels deep.
   */
  class Verkko implements Effect{

    int div1 = 1;
    int div2 = 10;
    float r;
    Verkko() {
      r = height/12;
     
    }
    
    public void setup() {
    }
    
    public void draw(float time) {
      strokeWeight(1.0f);
      float x = width/2;
      float y = 0;
      
      background(0);
      stroke(0, 255, 0);
      // Depth counts down from 12, so each frame draws 2^12 − 1 = 4095 pairs of lines.
      tree(x, y, r, 12, time);
    }

    public void tree(float x, float y, float length, int depth, float time) {
      if (depth < 1) return;            
      
      // With div1 = 1 this branch always points at 3π/4 and keeps its full length.
      float x2 = x + length * cos(PI / 4 + PI/2 / div1);
      float y2 = y + length * sin(PI / 4 + PI/2 / div1);
      line(x, height - y, x2, height - y2);
      tree(x2, y2, length, depth-1, time % 20.0f);
      
      // The second branch's angle shifts by depth / time, and children get time wrapped to 20 s
      // and 35 s, so different levels bend by different amounts.
      x2 = x + length * cos(PI / 4 + (PI/2 / div2 - depth / time));
      y2 = y + length * sin(PI / 4 + (PI/2 / div2 - depth / time));
      line(x, height - y, x2, height - y2);
      tree(x2, y2, length, depth-1, time % 35.0f );
    }  
  }
}
