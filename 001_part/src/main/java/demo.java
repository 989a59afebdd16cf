/*
 * Plays a soundtrack with Minim and drives a timed underwater scene from the song's playback
 * position. setup builds the Aquarium and starts the song; each frame, draw turns the position
 * into seconds, clears the screen and hands that time to Aquarium.draw. Aquarium moves a one-way
 * mode counter past fixed second marks, eases shared fade values by the frame delta, and layers
 * background, trees, sprites, bubbles and a morphing creature. The creature is a weighted sum of
 * outline meshes, all resampled to one size by cardinal-spline interpolation, whose weights
 * Fish.step sets from a shape mode and a decaying energy. EvolveBlob.setup must build the shared
 * outer mesh fields before it constructs the Fish that reads them.
 */
import ddf.minim.AudioPlayer;
import ddf.minim.Minim;

import processing.core.PApplet;
import processing.core.PImage;

public class demo extends PApplet {

	int CANVAS_WIDTH = 1920;
	int CANVAS_HEIGHT = 1080;
	/**
	 * The cast makes the division fractional, so 1920/1080 gives about 1.778 rather than the
	 * integer 1.
	 */
	float ASPECT_RATIO = (float)CANVAS_WIDTH/CANVAS_HEIGHT;
	
	int currentEffect = 0;
	Effect[] effects; 
		
	// loader / song player related
	int SONG_SKIP_MILLISECONDS = 2000;
	Minim minim;
	AudioPlayer song;

	public void setup() {
		// The P2D renderer is needed for the texture() and textured vertex() calls made by the
		// mesh and sprite code.
		size(CANVAS_WIDTH, CANVAS_HEIGHT, P2D);
		frameRate(60);
		
		// The Aquarium is built here, not at field initialisation, because its parts read width
		// and height and call loadImage, and those only match the canvas after size() has run.
		aquarium = new Aquarium();
		aquarium.setup();
				
		// load and start the soundtrack
		minim = new Minim(this);
		// The song position is the only clock: every timing below derives from it, and draw exits
		// once playback stops, so play must begin before the first frame.
		song = minim.loadFile("demobiisi2.wav");
		song.play();
		
		textSize(32);
		textSize(40);
	}
	
	Aquarium aquarium;
	
	/**
	 * These meshes are null until EvolveBlob.setup fills them; the Fish constructor reads them, so
	 * that order must hold.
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
	
	public void draw() {
		// Playback ending, or any other stopped state, ends the sketch.
		if (!song.isPlaying())
			exit();
		
		// The position arrives in milliseconds; for example, 84500 becomes 84.5 seconds.
		float secs = song.position() / 1000.0f;	
		
		// The screen is wiped before each frame; Aquarium then draws every layer from scratch.
		clear();
		
		aquarium.draw(secs);
	}
	
	public void keyPressed() {
		// Arrow keys arrive as CODED keys, and each press moves the song by two seconds. Because
		// all timing reads the song position, the whole scene jumps with it.
		if (key == CODED)
		{
			if (keyCode == LEFT)
				song.skip(-SONG_SKIP_MILLISECONDS);
			else if (keyCode == RIGHT)
				song.skip(SONG_SKIP_MILLISECONDS);
		}
		else if (key == '\n')
		{
			// Each Enter press prints the current millisecond position followed by a comma, so
			// repeated presses build a comma-separated list on the console.
			print(""+song.position()+", ");
		}
			
	}
	
	/**
	 * An Effect gets one setup call and then draw(t) every frame, where t is in seconds.
	 */
	interface Effect {
		void setup();
		void draw(float t);		
	}
	
	/**
	 * Runs the show. draw derives the mode from the song time, updates fade state for that mode,
	 * then draws layers back to front: background, trees, sprites, rose, fish, continuous bubbles,
	 * greetings and burst bubbles.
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
		 * Direction of the mode 9 back-and-forth sweep of the fish shape. It starts at -1, so the
		 * first sweep runs downward.
		 */
		float dir = -1.0f;
		
		public void setup() {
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
			
			// The burst bubbles are created here but only seeded by setup when modes 2 and 4
			// begin, so each burst gets a fresh set of 200.
			kuplat = new Kuplat();			
			jkuplat = new JatkuvatKuplat();
			jkuplat.setup();
		}
	
		Kuplat kuplat;
		JatkuvatKuplat jkuplat;
		
		/**
		 * These values are kept in 0..1 by the clamps in the mode cases, except puuSvengi in mode
		 * 9, and they scale the four trees' size, colour, sway and opacity.
		 */
		float treeMultiplier = 0.0f;
		float treeColor = 0.0f;
		float puuSvengi = 0.0f;
		float treeAlpha = 0.0f;
		
		/**
		 * A lastSecs of zero marks the first frame, and that frame gets a dt of zero.
		 */
		public float lastSecs = 0;
		/**
		 * Starting at -1 makes the first frame count as a bar change.
		 */
		int prevBar = -1;
		int prevBeat = -1;
		
		int mode;
		
		public void draw(float secs) {
			// A bar here is 60/80 = 0.75 seconds, so at 3 seconds bar is 4 and beat is 16.
			int bar = floor(secs / (60.0f / 80.0f));
			int beat = floor(secs / (60.0f / 80.0f) * 4);
			
			boolean barChanged = (bar != prevBar); 
			prevBar = bar; prevBeat = beat;
			
			// dt is in seconds. A backwards skip makes it negative for one frame, which runs the
			// eased values backwards by that amount.
			float dt = secs - lastSecs; 
			if (lastSecs == 0) dt = 0;
			lastSecs = secs;
			
			// Each check also tests mode < n, so the mode only ever rises: skipping back never
			// returns to an earlier mode. A forward skip can pass several marks in one frame; for
			// example, jumping from 20 to 40 seconds sets modes 2, 3 and 4 and seeds the bubbles
			// twice.
			if (secs > 5 && mode < 1) {
				mode = 1;
			}
			
			if (secs > 25 && mode < 2) {
				mode = 2;
				kuplat.setup();
			}
			
			if (secs > 28 && mode < 3) {
				mode = 3; 				
			}
			
			if (secs > 38 && mode < 4) {
				mode = 4;
				kuplat.setup();
			}
			
			if (secs > 41 && mode < 5) {
				mode = 5;
			}
			
			if (secs > 61 && mode < 6) {
				mode = 6;
			}
			
			if (secs > 81 && mode < 7) {
				mode = 7;
			}
			
			if (secs > 101 && mode < 8) {
				mode = 8;
			}
			
			if (secs > 121 && mode < 9) {
				mode = 9;
			}
			
			if (secs > 141 && mode < 10) {
				mode = 10;
				// After this, continuous bubbles that leave the top are no longer respawned, so
				// the stream drains away.
				jkuplat.stop();
			}
					
			// Each case moves its values by rate times dt and clamps them. At 60 fps, dt is about
			// 0.0167, so a rate of 0.1 moves about 0.0017 per frame.
			switch (mode) {
			case 0:
				// The fields start at zero, so by the 5-second mark red and blue reach 0.75. Green
				// stays zero until mode 6.
				background.multR += 0.15f * dt;
				if (background.multR > 1.0f) background.multR = 1.0f;
				background.multB += 0.15f * dt;
				if (background.multB > 1.0f) background.multB = 1.0f;
				break;
			case 1:
				
				// From zero, alpha reaches 1 about 3.3 seconds after the 5-second mark; size and
				// colour take 10 seconds.
				treeAlpha += 0.3f * dt; if (treeAlpha > 1) treeAlpha = 1;
				treeMultiplier += 0.1f * dt; if (treeMultiplier > 1) treeMultiplier = 1;
				treeColor += 0.1f * dt; if (treeColor > 1) treeColor = 1;
				break;
			case 2:
				// Trees shrink while the rose fades in. 1/0.34 is about 2.9 seconds, so the rose
				// is nearly opaque by the 28-second mark, when it first becomes visible.
				treeMultiplier -= 0.4f * dt; if (treeMultiplier < 0) treeMultiplier = 0;
				treeAlpha -= 0.5f * dt; if (treeAlpha < 0) treeAlpha = 0;
				ruusu.alpha += 0.34f * dt; if (ruusu.alpha > 1) ruusu.alpha = 1;
				break;
			case 3:
				break;
			case 4:
				// The rose fades out over two seconds while the second bubble burst rises.
				ruusu.alpha -= 0.5f * dt; if (ruusu.alpha < 0) ruusu.alpha = 0;
				break;
			case 5:
				treeAlpha += 0.25f * dt; if (treeAlpha > 1) treeAlpha = 1;
				if (treeMultiplier < 1.0f)
					treeMultiplier += 0.1f * dt;
				else
					treeMultiplier = 1.0f;
				// puuSvengi scales the trees' sway below.
				puuSvengi +=0.1f * dt; if (puuSvengi > 1) puuSvengi = 1;
				break;
			case 6:
				// The fish shape mode starts at -1 (blob) and reaches 0 (sea star) ten seconds
				// after the 61-second mark.
				evolveBlob.fish.mode += 0.1f*dt; if (evolveBlob.fish.mode > 0) evolveBlob.fish.mode = 0;
				// Green and blue reach 0.2 during mode 6, then gain 0.4 in each of modes 7 and 8,
				// arriving at 1.0 by the 121-second mark.
				background.multG += 0.01f * dt; if (background.multG > 1) background.multG = 1; 
				background.multB += 0.01f * dt; if (background.multB > 1) background.multB = 1;
				break;
			case 7:
				// Sea star to fish, from 0 to 1.
				evolveBlob.fish.mode += 0.1f*dt; if (evolveBlob.fish.mode > 1) evolveBlob.fish.mode = 1;
				background.multG += 0.02f * dt; if (background.multG > 1) background.multG = 1; 
				background.multB += 0.02f * dt; if (background.multB > 1) background.multB = 1;
				break;
			case 8:
				// Fish to squid, from 1 to 2.
				evolveBlob.fish.mode += 0.1f*dt; if (evolveBlob.fish.mode > 2) evolveBlob.fish.mode = 2;
				background.multG += 0.02f * dt; if (background.multG > 1) background.multG = 1; 
				background.multB += 0.02f * dt; if (background.multB > 1) background.multB = 1;
				break;
			case 9:
				// At 0.4 per second, one full sweep between -1 and 2 takes 7.5 seconds, and the
				// direction flips at each end.
				evolveBlob.fish.mode += 0.4f * dt * dir; 
				if (evolveBlob.fish.mode > 2) { evolveBlob.fish.mode = 2; dir = -1.0f; }
				if (evolveBlob.fish.mode < -1) { evolveBlob.fish.mode = -1; dir = 1.0f; }
				// Not clamped in this mode, so the tree sway keeps growing by 0.2 per second.
				puuSvengi +=0.2f * dt;
				break;
			case 10:				
				background.multB -= 0.1f*dt; if (background.multB < 0) background.multB = 0;
				background.multR -= 0.1f*dt; if (background.multR < 0) background.multR = 0;
				background.multG -= 0.1f*dt; if (background.multG < 0) background.multG = 0;
				treeAlpha -= 0.1f * dt; if (treeAlpha < 0) treeAlpha = 0;
				treeMultiplier -= 0.1f * dt; if (treeMultiplier < 0) treeMultiplier = 0;
				// From now on, each pulse sends the fish down and to the right instead of toward
				// the centre.
				evolveBlob.moveout = true;
				break;
	
			default:
				break;
			}
			
			// Fish pulses fire once per 0.75-second bar, from mode 5 onwards.
			if (barChanged && mode > 4) {
				evolveBlob.pulse();
			}
			
			background.draw(secs);			
			
			// Trees are skipped once they have shrunk to almost nothing.
			if (treeMultiplier > 0.01f) {
				
                // draw 4 trees
                
                float len = (height / 12 + cos(2*PI * secs / (60.0f / 45.0f)) * 2 * puuSvengi * 7) * treeMultiplier;
                // 960 - 480 + 240 = 720 px from the left.
                float x = width / 2 - width / 4 + width / 8;
                // A negative base y puts the trunk's root below the bottom edge, so only the crown
                // shows.
                puu.draw(secs, x, -len/1.3f, len, 0.5f, 0.3f, -0.2f,  treeColor, treeAlpha);
                                
                len = (height / 13 + cos(2*PI * secs / (60.0f / 45.0f)) * 2 * puuSvengi *  7) * treeMultiplier;
                x = width / 2 + width / 4;
                float y = height / 15;
                puu.draw(secs, x, y, len, 0.5f, 0.2f, -0.4f, treeColor, treeAlpha);
                
                len = (height / 15 + cos(2*PI * secs / (60.0f / 45.0f)) * 2 * puuSvengi * 7) * treeMultiplier;
                // Integer arithmetic gives 1920 / 480 = 4, so this tree stands 4 px from the left
                // edge.
                x = width / (width / 4);
                puu.draw(secs, x, -1.5f*len, len, 0.5f, 0.4f, -0.2f, treeColor*0.9f, treeAlpha);
                
                len = (height / 17 + cos(2*PI * secs / (60.0f / 45.0f)) * 2 * puuSvengi *7) * treeMultiplier;
                x = width / 2;
                puu.draw(secs, x, -2f*len, len, 0.5f, 0.2f, -0.2f, treeColor*0.85f, treeAlpha); 
				
			}
			
			// The logo sprites only draw during mode 1; their own positions and timers carry on
			// from frame to frame.
			if (mode == 1) {
				group.draw(dt);
				demoni.draw(dt);
			}
			
			if (mode == 3 || mode == 4) {
				ruusu.draw(secs);
			}
			
			if (mode >= 5) {
				evolveBlob.draw(secs);
			}
			
			// Continuous bubbles follow the song time rather than the mode, starting at 84
			// seconds.
			if (secs > 84) {
				jkuplat.draw(secs);
			}
			
			// Mode 9 lasts 20 seconds, which fits the four five-second greeting texts.
			if (mode == 9) {
				greets.draw(dt);
			}
					
			if (mode == 2 || mode == 4) {
				kuplat.draw(secs);				
			}
		}
	}
	
	/**
	 * Shows a sequence of text blocks, fading each in and out, then advancing textIndex.
	 */
	class Greets {
		int textIndex = 0;
		int mode = 0; // 0: fade in, 1: stay, 2: fade out  
		float alpha = 0.0f;
		float wait = 0.0f;
		float t;
		
		public void draw(float dt) {
			textSize(32);
			fill(255.0f,255.0f,255.0f, alpha*255);
			stroke(0.0f,0.0f,0.0f, alpha*255);
			
			textSize(40);
			// Once textIndex passes 3, nothing is drawn, so the greetings end by themselves.
			switch(textIndex) {
				case 0:
					text("Lemon Giraffe",200,200);
					text("sends greetz to",200,250);
					text("DOT",200,300);
					break;
				case 1: 
					text("and",200,250);
					text("Peisik",200,300);
					break;
				case 2: 
					text("also,",200,250);
					text("petrim",200,300);
					break;
				case 3:
					text("And our fish",200,200);
					text("sends greetz to",200,250);
					text("Napababa",200,300);
					break;
			}
			// Alpha is used above before it is updated here, so each frame shows the previous
			// frame's fade.
			if (mode == 0) {
				alpha += dt * 0.4f;
				if (alpha > 1.0f) {
					alpha = 1.0f;
					// The fade-in leads straight into the fade-out: 2.5 seconds in, 2.5 seconds
					// out, about 5 seconds per text.
					mode = 2;
				}
			}
			if (mode == 1) {
				wait += dt;
				if (wait > 8) 
					mode++;
			}
			if (mode == 2) {
				alpha -= dt * 0.4f;
				if (alpha < 0.0f) {
					// The next text starts from alpha zero.
					textIndex++;
					wait = 0;
					mode = 0;
				}
			}
		}

	}

	/**
	 * A sprite that slides in from the left, pauses at x = 200 for three seconds, then keeps
	 * moving right.
	 */
	class Demoni {
		public PImage texture;
		float x; 
		public float y;
		int mode = 0; // 0: move in, 1: stay, 2: move out
		float t;

		Demoni() {
			y = height / 2;
			// The start is -2252.8 px. At 200 px per second it reaches x = 200 after about 12.3
			// seconds, so it pauses near the 17-second mark.
			x = -512 * 4.4f;
			texture = loadImage("DEMONI.png");
		}

		public void draw(float dt) {
			if (mode == 0 || mode == 2) 
				x += dt * 200;
			if (mode == 1) {
				t += dt;
				if (t > 3)
					mode++;
			}
			// The stay phase only begins while still moving in, so the move-out phase never
			// switches back.
			if (x > 200 && mode == 0)
				mode++;
			texture(texture);
			tint(255, 255.0f);
			image(texture, x, y, 768, 384);
		}
	}

	/**
	 * Same slide, pause and exit as Demoni, but slower and higher on the screen.
	 */
	class Group {
		public PImage texture;
		float x; 
		public float y;
		int mode = 0; // 0: move in, 1: stay, 2: move out
		float t;

		Group() {
			y = height / 5;
			// At 150 px per second it takes about 4.75 seconds to reach x = 200. After its pause
			// it travels about 1840 px more before mode 1 ends, leaving the screen.
			x = -512;
			texture = loadImage("GROUP.png");
		}

		public void draw(float dt) {
			if (mode == 0 || mode == 2) 
				x += dt * 150;
			if (mode == 1) {
				t += dt;
				if (t > 3)
					mode++;
			}
			if (x > 200 && mode == 0)
				mode++;
			texture(texture);
			tint(255, 255.0f);
			image(texture, x, y, 768, 384);
		}
	
	}

	/**
	 * One bubble sprite. Position, size and speed are random, and the texture is assigned by its
	 * owner.
	 */
	class Kupla {
		public PImage texture;
		float x;
		public float y;
		float size;
		float mod;
		float lift;

		Kupla() {
			// Starts between 50 px and more than two screen heights below the bottom, so bubbles
			// arrive staggered.
			y = height + 50 + random(height) * 2;
			size = random(width / 3);
			x = random(width) - size / 2;
			// width/300 is the integer 6, so the sideways drift factor is below 6.
			mod = random(width / 300);
			// height/35 is the integer 30, so the divisor is 200..230, and lift is about 4.7..5.4.
			lift = height / (random(height / 35) + 200);
		}

		public void draw(float t) {
			tint(255, 127.0f);
			texture(texture);
			// t is the absolute song time, so the sideways drift swings with a period of about
			// 12.6 seconds.
			x += sin(t * 0.5f) * mod;
			// The movement per frame is lift times absolute seconds, not times dt; at 25 seconds
			// with lift 5, a bubble climbs 125 px each frame.
			y -= lift * t;
			image(texture, x, y, size, size);
		}
	}

	class Kuplat {
		public PImage texture;
		Kupla[] bubbles;

		/**
		 * Each call replaces all 200 bubbles, restarting them below the screen.
		 */
		public void setup() {
			bubbles = new Kupla[200];
			texture = loadImage("kupla.png");
			for (int i = 0; i < bubbles.length; i++) {
				bubbles[i] = new Kupla();
				bubbles[i].texture = texture;
			}
		}

		public void draw(float t) {
			strokeWeight(1);
			resetMatrix();
			for (int i = 0; i < bubbles.length; i++) {
				// A bubble at or above -20 is neither moved nor drawn again, so each burst empties
				// once every bubble has passed the top.
				if (bubbles[i].y > -20)
					bubbles[i].draw(t);
			}
		}
	}

	/**
	 * A small, ongoing stream of bubbles kept to the left and right thirds of the screen, which
	 * respawn at the bottom until stop is called.
	 */
	class JatkuvatKuplat {
		public PImage texture;
		Kupla[] bubbles;
		boolean isStopped = false;

		public void stop() {
			isStopped = true;
		}

		public void setup() {
			bubbles = new Kupla[20];
			texture = loadImage("kupla.png");
			for (int i = 0; i < bubbles.length; i++) {
				bubbles[i] = new Kupla();
				bubbles[i].texture = texture;
				// width/20 is 96, so sizes are 10..106 px.
				bubbles[i].size = random(width / 20) + 10;
				// keep the bubbles away from the middle third of the screen
				do {
					// The random value lies in about ±31. Squaring it with its sign gives ±960,
					// and doubling that and adding 960 spreads x over -960..2880, denser near the
					// centre, so the loop below may retry several times.
					bubbles[i].x = random(-sqrt(width / 2), sqrt(width / 2));
					bubbles[i].x *= abs(bubbles[i].x);
					bubbles[i].x += bubbles[i].x + width / 2;
				} while (bubbles[i].x > width / 3 && bubbles[i].x < width / 3 * 2);
				// Stream bubbles climb at a fifth of the burst bubbles' rate.
				bubbles[i].lift /= 5;
			}
		}

		public void draw(float t) {
			strokeWeight(1);
			resetMatrix();
			for (int i = 0; i < bubbles.length; i++) {
				bubbles[i].draw(t);
				// respawn bubbles that left the top of the screen
				if (bubbles[i].y < -20 && !isStopped) {
					bubbles[i] = new Kupla();
					bubbles[i].texture = texture;
					// Respawned bubbles start right at the bottom edge instead of the Kupla
					// constructor's random depth.
					bubbles[i].y = height;
					bubbles[i].size = random(width / 20) + 10;
					do {
						bubbles[i].x = random(-sqrt(width / 2), sqrt(width / 2));
						bubbles[i].x *= abs(bubbles[i].x);
						bubbles[i].x += bubbles[i].x + width / 2;
					} while (bubbles[i].x > width / 3 && bubbles[i].x < width / 3 * 2);
					bubbles[i].lift /= 5;
				}
			}
		}
	}

	/**
	 * A recursive green line tree grown up from the bottom centre.
	 */
	class Verkko implements Effect {
		int div1 = 1;
		int div2 = 10;
		float r;
		
		Verkko () {
			r = height / 12;
		}
		
		public void setup() {
			
		}
		
		public void draw(float t) {
			strokeWeight(1);
			float x = width / 2; float y = 0;
			background(0);
			stroke(0,255,0);
			tree(x, y, r, 12, t);
		}
		
		/**
		 * The recursion is 12 levels deep with two calls each, up to 4095 segments. Coordinates
		 * grow upward and are flipped to screen y when drawing.
		 */
		public void tree(float x, float y, float r, int depth, float t) {
			float x1, y1, x2, y2;
			if (depth < 1) return;
			// With div1 = 1, the first branch always points at 3π/4, up and to the left.
			x1 = x + r*cos(PI/4 + PI/2/div1);
			y1 = y + r*sin(PI/4 + PI/2/div1); 
			line(x, height - y, x1, height - y1);
			tree(x1, y1, r, depth-1, t % 20);
			// The second branch angle depends on depth divided by the time passed down, which the
			// recursion reduces with modulo 20 or 35.
			x2 = x + r*cos(PI/4 + (PI/2/div2 - depth/t));
			y2 = y + r*sin(PI/4 + (PI/2/div2 - depth/t)); 
			line(x, height - y, x2, height - y2);
			tree(x2, y2, r, depth-1, t % 35);
		}
	}
	
		
	/**
	 * Draws one tree: a trunk from the bottom edge, then a binary branch recursion whose colour,
	 * width and length shrink with depth.
	 */
	class Puu {
		float leftr = 0.85f;
		float rightr = 0.95f;
	
	public void setup() {
	
	}
	
	/**
	 * angle and the two branch turns are in quarter turns (π/2); an angle of 0.5 points straight
	 * up. p sets the colour, from green at 1 toward dark red at 0, and alpha is 0..1.
	 */
	public void draw(float t , float x, float y, float r, float angle, float leftangle, float rightangle, float p, float alpha) {
		strokeWeight(6);
		resetMatrix();
		stroke(50 * (1-p), 255* p, 92*p, alpha*255);
		// The trunk runs from the bottom edge up to height y.
		line(x,height, x,height-y);
		tree(x, y, r, 0, t, angle, leftangle, rightangle, p, alpha);
	}
	
	public void tree(float x, float y, float r, int depth, float t, float angle, float leftangle, float rightangle, float p, float alpha) {
		
		
		float x1, y1;
		
		// Ten levels (depth 0..9) of binary branching, so up to 1023 segments per call. The angle
		// is in units of PI/2.
		if (depth > 9) return;
		if (r <= 0) return;
		
		stroke(50 * (1-p), 255* p, 92*p, alpha*255);
		// slow sway shared by all branches
		float rotate = cos(PI/2 + PI * t * 0.75f) / 20;
		// depth/1.8 is a float, so widths step from 6 down to 1 at depth 9.
		strokeWeight(6f - depth / 1.8f);
		
		x1 = x + r*cos(PI/4 + PI/2*angle);
		y1 = y + r*sin(PI/4 + PI/2*angle); 
		
		line(x, height-y, x1, height - y1);
		
		// The left child keeps 85% of the length and 90% of the colour; the right keeps 95% and
		// 85%, and the branches drift toward red with depth.
		tree(x1, y1, r*leftr, depth+1, t, angle + leftangle + rotate, leftangle, rightangle, p*0.9f, alpha);
		tree(x1, y1, r*rightr, depth+1, t,angle + rightangle + rotate, leftangle, rightangle, p*0.85f, alpha);
		}
	}
	
	/**
	 * A red recursive figure whose branches all bend by sin(t), so the whole shape curls back and
	 * forth with a period of about 6.3 seconds.
	 */
	class Ruusu implements Effect {
		float alpha = 0;
		float r;
		float leftr = 0.85f;
		float rightr = 0.95f;
	
		Ruusu () {
		r = height / 12;
		}
		
		public void setup() {}
		
		public void draw(float t) {
			float x = width / 2; 
			// The root is 400 px above the bottom edge, and r is 90 px.
			float y = height / 2.7f;
			resetMatrix();
			strokeWeight(2);
			tree(x,y,r,0,t,0.5f, 1.0f);
		}
		
		public void tree(float x, float y, float r, int depth, float t, float angle, float p) {
			float x1, y1;
			// The colour fades from red (255, 0, 64) as p shrinks, using the alpha that Aquarium
			// eases.
			stroke(255*p, 32*(1-p), 64*p, 255*alpha);
			
			if (depth > 9) return;
			if (r <= 0) return;
			
			float linj = sin(t);
			
			x1 = x + r*cos(PI/4 + PI/2 * angle);
			y1 = y + r*sin(PI/4 + PI/2 * angle);
			
			line(x, height-y, x1, height-y1);
			
			// Each child turns 0.2 quarter turns either side of the shared sin(t) bend.
			tree(x1, y1, r*leftr, depth+1, t, angle + 0.2f + linj, p*0.95f);
			tree(x1, y1, r*rightr, depth+1, t, angle - 0.2f + linj, p*0.86f);
		}
	}
	
	/**
	 * Fills the screen with horizontal bands, each cut into 16 tinted quads whose edges sway with
	 * time. multR, multG and multB scale every colour's channels, so at zero the screen is black.
	 */
	class Background implements Effect {
		Color[] colors;
		int numLines;
		int lineHeight;
		int numSplits;
		float scaleX;
		float scaleY;
		
		float multR, multG, multB;
			
		public void setup() {
			numLines = 34;
			// ceil(1080/34) is 32, and 34 rows of 32 px cover 1088 px, past the bottom edge.
			lineHeight = ceil((float)height / numLines);
			numSplits = 2;
			scaleX = 1.0f;
			scaleY = 1.0f;
			colors = new Color[6];

			// color palette
			colors[0] = new Color(0,   70,  134);
			colors[1] = new Color(20,  92,  128);
			colors[2] = new Color(0,   100, 140);
			colors[3] = new Color(20,  127, 158);
			colors[4] = new Color(0,   100, 130);
			colors[5] = new Color(20,  92,  118);
		}
		
		/**
		 * Returns 15 x positions for one band edge. Row index y shifts each point's phase, so
		 * adjacent edges differ and the quads slant.
		 */
		public int[] getSplitPoints(int y, float t) {
			// This local count of 15, not the numSplits field, decides how many splits there are.
			int numSplits = 15;
			int[] splits = new int[numSplits];
			int x = 50;
			// 1920/16 is 120 by integer division, so the base points sit at 50, 170, … 1730.
			int splitDistance = ceil(width / (numSplits+1) * scaleX);
			for (int i = 0; i < numSplits; i++) {
				// t2 lies in -1..2, so offsets reach ±192 px with width/20 = 96.
				float t2 = (i % 2) - 1 * sin(t + (i%4));
				splits[i] = ceil(sin((i+(1+t/3.0f)) + y*0.12f*((i%3)+1)) * width / 20.0f * scaleX * t2 + x);
				x += splitDistance;
			}
			// Sorting keeps the splits in left-to-right order even when the offsets make
			// neighbours cross, so the quads never fold.
			return sort(splits);
		}

		public void draw(float t) {
			resetMatrix();
			noStroke();

			int[] splits0, splits1;
			// splits0 is the top edge of the current band and splits1 its bottom; 35 edge
			// calculations are made each frame.
			splits0 = getSplitPoints(0, t);
			
			for (int i = 1; i < numLines + 1; i++) {
				int y0 = (i-1)*lineHeight;
				// calc splits
				splits1 = getSplitPoints(i, t);
				int x0 = 0;
				int x2 = 0;
				
				int colIndex = 0;
				
				// draw color blocks
				for (int j = 0; j <= splits1.length; j++) {
					int x1, x3;
					if (j == splits1.length) {
						x1 = width;
						x3 = width;
					} else {
						x1 = splits1[j];
						x3 = splits0[j];
					}
					
					// The palette restarts at index 0 on every band, so vertical columns keep
					// their colours.
					colors[colIndex % colors.length].setFill(multR, multG, multB);
					
					beginShape();
					vertex(x2, y0);
					vertex(x3, y0);
					vertex(x1, y0+lineHeight);
					vertex(x0, y0+lineHeight);
					endShape();

					x0 = x1;
					x2 = x3;

					colIndex++;
				}
				
				// The bottom edge becomes the next band's top edge, so adjacent bands meet without
				// gaps.
				splits0 = splits1;
			}
			
		}
	}
	
	/**
	 * On black, draws a red square outline from (200, 200) to (300, 300) and three pink stars of
	 * 5, 7 and 9 points, all shifted 140 px right.
	 */
	class Effect2 implements Effect {
		public void setup() {}
		public void draw(float t) {
			int d = 100;
			int p1 = d;
			int p2 = p1 + d;
			int p3 = p2 + d;
			background(0);
			translate(140, 0);

			stroke(0x99,0,0);
			line(p3,p3,p2,p3);
			line(p2,p3,p2,p2);
			line(p2,p2,p3,p2);
			line(p3,p2,p3,p3);

			stroke(255,200,200);
			star(p1,p1,30,70,5);
			star(p2,p2,30,50,5+2);
			star(p3,p3,20,40,5+4);
		}

		/**
		 * Alternates outer points at radius2 with inner points at radius1 half a step later,
		 * giving 2 × npoints vertices in a closed shape.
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
	 * Draws a white circle at the screen centre in a unit coordinate system.
	 */
	class Ellipse implements Effect {
	public void setup() {}
	public void draw(float t) {
		resetMatrix();
		translate(CANVAS_WIDTH/2F, CANVAS_HEIGHT/2F);
		// 960 / 1.778 is 540, so both axes get 540 px per unit with y pointing up, and the unit
		// ellipse is a 540 px circle.
		scale(CANVAS_WIDTH/2F / ASPECT_RATIO, -CANVAS_HEIGHT/2F);
		clear();
		noStroke();
		fill(255);
		ellipse(0,0,1,1);
	}
	}

	/**
	 * Fills with a grey-blue background and then clears the frame.
	 */
	class Clear implements Effect {
		public void setup() {
		}
		public void draw(float t) {
			background(64, 64, 80);
			clear();
		}
	}

    /**
     * Cubic Hermite interpolation between y1 (mu 0) and y2 (mu 1), with tangents from the
     * neighbouring points. A tension of 0 gives Catmull-Rom, and 1 flattens the tangents to zero.
     * For 0, 0, 1, 1 at mu 0.5 and tension 0, the result is 0.0625 + 0.5 - 0.0625 = 0.5.
     */
    public float cardinal(float y0, float y1, float y2, float y3, float mu, float tension) {
		float mu2, mu3, m0, m1, a0, a1, a2, a3;
		mu2 = mu * mu;
		mu3 = mu * mu2;

		// Each tangent is half the span across its point, scaled down by the tension.
		m0 = (y2 - y0) * (1 - tension) / 2.0f;
		m1 = (y3 - y1) * (1 - tension) / 2.0f;
		a0 = 2 * mu3 - 3 * mu2 + 1;
		a1 = mu3 - 2 * mu2 + mu;
		a2 = mu3 - mu2;
		a3 = -2 * mu3 + 3 * mu2;

		// The result is linear in the four y values, so resampling a sum of meshes equals summing
		// their resampled copies.
		return (a1 * m0) + (a0 * y1) + (a3 * y2) + (a2 * m1);
    }

    /**
     * Resamples a closed outline to newSize points. Each output steps scaleFactor along the input,
     * and the integer part picks the segment while the fraction is the spline parameter.
     */
    public Mesh interpolate(Mesh from, int newSize, float tension) {
        Mesh r = new Mesh(newSize);

		// For example, 17 points resampled to 200 gives a step of 0.085 input points per output
		// point.
		float scaleFactor = (float)from.x.length / newSize;
		float fromIndex = 0.0f;
		int fromIndexInteger = 0;

		int prev, next, next2;

        for (int i = 0; i < newSize; i++) {
			// The test is > rather than >=, so the fraction can reach 1.0, which yields the next
			// input point itself.
			while(fromIndex > 1.0f) { 
				fromIndex -= 1.0f;
				fromIndexInteger++;
			}

			prev = fromIndexInteger - 1;
			next = fromIndexInteger + 1;
			next2 = fromIndexInteger + 2;

			// Indices wrap at both ends because the outline is closed: the point before the first
			// is the last.
			if (prev < 0) prev = from.x.length - 1;
			if (next >= from.x.length) next -= from.x.length;
			if (next2 >= from.x.length) next2 -= from.x.length;

            r.x[i] = cardinal(from.x[prev], from.x[fromIndexInteger], from.x[next], from.x[next2], fromIndex, tension);
            r.y[i] = cardinal(from.y[prev], from.y[fromIndexInteger], from.y[next], from.y[next2], fromIndex, tension);

			fromIndex += scaleFactor;
        }

        return r;
    }

	/**
	 * An outline of x, y points in roughly -1..1, filled one vertex at a time by v.
	 */
	class Mesh {
		public float[] x;
		public float[] y;

		int curCoord;
		
		Mesh(int size) { 
			x = new float[size];
			y = new float[size];
			curCoord = 0;
		}

		// add a vertice to the mesh
		public Mesh v(float _x, float _y) { 
			// v writes at the next free slot; calling it more times than the size fails with an
			// index error.
			x[curCoord] = _x;
			y[curCoord] = _y;
			curCoord++;
			return this;
		}

		/**
		 * Draws the outline as one textured shape. Coordinates -1..1 map to texture pixels
		 * 0..image size, and alpha 0..255 is applied through tint.
		 */
		public void renderWithImage(PImage img, int alpha) {
			// set texture map transform to range 0 - width & 0-height.
        	float pw = img.width * 0.5f;
        	float ph = img.height * 0.5f;		

			noStroke();
			noFill();
	
			beginShape();
			texture(img);
			tint(255, alpha);
	
			for (int i = 0; i < x.length; i++) {
				// For example, x = -1 maps to u = 0, and x = 1 maps to the full image width.
				vertex(x[i], y[i], (x[i]+1) * pw, (y[i]+1) * ph);
			}
			endShape();
	    }

	}

	/**
	 * Holds same-size meshes with one weight each, and produces their weighted sum as a new mesh.
	 */
	class MeshSet {

		Mesh[] meshes;
		float[] parameters;
		int meshSize;

		MeshSet(int amount, int size) {
			meshes = new Mesh[amount];
			parameters = new float[amount];
			meshSize = size;
		}

		/**
		 * Mismatched sizes are resampled to meshSize; a matching mesh is stored as the same
		 * object.
		 */
		public void setMesh(int index, Mesh mesh, float tension) {
			if (meshSize != mesh.x.length) {
				meshes[index] = interpolate(mesh, meshSize, tension);
			} else {
				meshes[index] = mesh;
			}
		}

		/**
		 * Every slot must have been set first. The weights are not normalised, so the pulse
		 * meshes, which are mostly zero offsets, add on top of the base shapes.
		 */
		public Mesh getMesh() {
			Mesh m = new Mesh(meshSize);

			for (int i = 0; i < meshes.length; i++) {
				for (int j = 0; j < meshSize; j++) {
					m.x[j] += (meshes[i].x[j] * parameters[i]);
					m.y[j] += (meshes[i].y[j] * parameters[i]);
				}
			}

			return m;
		}
	}

	/**
	 * The morphing creature. step applies damped movement and turns the shape mode and energy into
	 * mesh weights; draw renders the blended outline under up to four textures, plus eyes.
	 */
	class Fish {
		MeshSet meshSet;
		public float fins;
		public float tail;
		public float mouth;
		public float mode;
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
		 * abstime drives the mouth cycle, and dt drives motion and decay.
		 */
		public void step(float abstime, float dt) {
			x += speedX * dt;
			y += speedY * dt;
			// At 60 fps each frame keeps about 95% of the speed, so a 400 px/s kick carries the
			// fish about 400/3 ≈ 133 px.
			speedX *= 1 - 2.995f * dt;
			speedY *= 1 - 2.995f * dt;
			// Energy keeps about 98.4% per frame at 60 fps, so the pulse shapes fade over a few
			// seconds.
			energy *= 1 - 0.95f * dt;

			fishiness = 0;
			seastarness = 0;
			squidness = 0;
			blobness = 0;

			// Between -1 and 2 the weights sum to 1. For example, -1 is pure blob, 0.5 is half sea
			// star and half fish, and 2 is pure squid.
			if (mode < 0) {
				blobness = -mode;
				seastarness = 1 + mode;
			} else if (mode < 1) {
				seastarness = 1 - mode;
				fishiness = mode;
			} else if (mode <= 2) {
				fishiness = 2 - mode;
				squidness = mode - 1;
			} else {
				seastarness = mode - 2;
				squidness = mode - 2;
				fishiness = mode - 2;
			}
			
			// Weights 1–3 add the fins and tail scaled by energy, so each pulse flares them before
			// they relax.
			meshSet.parameters[0] = fishiness; 
			meshSet.parameters[1] = energy * fishiness;
			meshSet.parameters[2] = energy * fishiness;
			meshSet.parameters[3] = energy * fishiness;
			// The mouth opens and closes every 2π/3 ≈ 2.1 seconds, whatever the energy; phase
			// offsets the cycle.
			meshSet.parameters[4] = (0.5f + 0.5f * sin(abstime * 3f + phase)) * fishiness;
			meshSet.parameters[5] = seastarness;
			
			meshSet.parameters[6] = energy * seastarness;
			meshSet.parameters[7] = squidness; 
			meshSet.parameters[8] = energy * squidness;

			meshSet.parameters[9] = blobness; 
			meshSet.parameters[10] = energy * blobness; 
		}

		public void pulse() {
			energy = 1.0f;
			speedX = initSpeedX;
			speedY = initSpeedY;
		}

		Fish() {
			// Eleven meshes of 200 points each; the slot order must match the parameter indexes
			// used in step.
			meshSet = new MeshSet(11, 200);
			meshSet.setMesh(0, fishDefault, 0);
			meshSet.setMesh(1, fishUpperFin, 0);
			meshSet.setMesh(2, fishLowerFin, 0);
			meshSet.setMesh(3, fishTail, 0);
			meshSet.setMesh(4, fishMouth, 0);
			// The star pair uses tension 0.3 and the rest use 0. Each base and its pulse share the
			// same size and tension, so the pulse offsets stay aligned with their vertices after
			// resampling.
			meshSet.setMesh(5, seaStar, 0.3f);
			meshSet.setMesh(6, seaStarPulse, 0.3f);
			meshSet.setMesh(7, squid, 0);
			meshSet.setMesh(8, squidPulse, 0);
			meshSet.setMesh(9, blob, 0);
			meshSet.setMesh(10, blobPulse, 0);

			meshSet.parameters[0] = 1.0f; // default fish
			meshSet.parameters[1] = 0; // upper fin
			meshSet.parameters[2] = 0; // lower fin
			meshSet.parameters[3] = 0; // tail
			meshSet.parameters[4] = 0; // mouth
			meshSet.parameters[5] = 0; // seastar
			meshSet.parameters[6] = 0; // seastarpulse
			meshSet.parameters[7] = 0; // squid
			meshSet.parameters[8] = 0; // squidpulse

			meshSet.parameters[9] = 0; // blob
			meshSet.parameters[10] = 0; // blobpulse
			// Starts as a pure blob; the weights set above are replaced on the first step.
			mode = -1;
		}

		public void draw() {
			pushMatrix();
			translate(x, y);
			// The fish faces the direction of its last pulse (initSpeed), not its current
			// velocity.
			rotate(atan2(initSpeedY, initSpeedX));
			Mesh m = meshSet.getMesh();
		
			// height/3 is 360 px per mesh unit, so the -1..1 outline spans about 720 px.
			scale(height/3);

			// Every layer uses the same blended outline. The first visible layer draws opaque and
			// the next one fades in over it; for example, halfway from sea star to fish, the fish
			// texture shows at alpha 127.
			if (blobness > 0.0f)
				m.renderWithImage(blobTexture, 255);

			if (seastarness > 0.0f)
				m.renderWithImage(seastarTexture, (int) (blobness > 0.0f ? (seastarness*255) : 255));

			if (fishiness > 0.0f)
				m.renderWithImage(fishTexture, (int) (seastarness > 0.0f ? (fishiness*255) : 255));

			if (squidness > 0.0f)
				m.renderWithImage(squidTexture, (int) (squidness*255));



			// The eye positions blend with the same weights as the shape; a blob adds nothing to
			// them.
			float ex1 = 0.7f * fishiness + (-0.2f) * seastarness + 0.7f * squidness;
			float ey1 = -0.1f * fishiness + 0.0f * seastarness + -0.15f * squidness;
			float ex2 = 0.7f * fishiness + 0.2f * seastarness + 0.7f * squidness;
			float ey2 = -0.1f * fishiness + 0.0f * seastarness + 0.15f * squidness;

			// Eyes fade out as the blob weight grows, and are invisible for a pure blob.
			float blobinv = 1-blobness;

			// Each eye is a black disc with a small white highlight up and to the right.
			fill(0x00, 255 * blobinv);
			ellipse(ex1, ey1, 0.13f, 0.13f);
			fill(0xff, 255 * blobinv);
			ellipse(ex1 + 0.04f, ey1 - 0.04f, 0.04f, 0.04f);

			fill(0x00, 255 * blobinv);
			ellipse(ex2, ey2, 0.13f, 0.13f);
			fill(0xff, 255 * blobinv);
			ellipse(ex2 + 0.04f, ey2 - 0.04f, 0.04f, 0.04f);

			popMatrix();
		}
	}

	/**
	 * Builds the outline meshes and the Fish, then steps and draws it from song time. Aquarium
	 * sets fish.mode and moveout and calls pulse.
	 */
	class EvolveBlob implements Effect {
		Fish fish;

		boolean moveout;

		PImage blobTexture;
		PImage fishTexture;
		PImage seastarTexture;
		PImage squidTexture;
		
		int lastPulse;
		
		public void setup() {
			fishDefault = new Mesh(17);
			blob = new Mesh(8);
			blobPulse = new Mesh(8);
			fishUpperFin = new Mesh(17);
			fishLowerFin = new Mesh(17);
			fishTail = new Mesh(17);
			fishMouth = new Mesh(17);

			// Eight points of a lumpy outline; blobPulse holds eight matching offsets.
			blob
				.v(+1.0f,  +0.0f) 
		        .v(+0.0f,  -0.4f)
		        .v(-0.5f,  -0.5f) 
		        .v(-1.0f,  -0.5f)
		        .v(-0.9f,  -0.3f)
		        .v(-0.7f,   0.0f)
		        .v(-0.4f,   0.6f)
		        .v(+0.8f, +0.8f);
			
			blobPulse 
				.v(-0.5f,   -0.2f)
				.v(-0.3f,   0.3f) 
				.v(-0.3f,   0.3f)				
				.v(+0.1f,   0.5f)
				.v(+0.1f,   0.5f)
				.v(+0.3f,   0.2f)
				.v(-0.2f,   0.2f)
				.v(-0.2f,   0.1f);
		
			fishDefault 
				.v(+1.0f, +0.1f)
				.v(+0.96f, +0.0f)
				.v(+1.0f, -0.1f)
				.v(+0.6f, -0.28f)
				.v(+0.2f, -0.3f)
				.v(+0.0f, -0.35f)
				.v(-0.3f, -0.5f)
				.v(-0.3f, -0.15f)
				.v(-0.3f, -0.2f)
				.v(-0.35f, -0.17f)
				.v(-0.4f, 0.0f)
				.v(-0.35f, +0.17f)
				.v(-0.3f, +0.2f)
				.v(-0.3f, +0.15f)
				.v(-0.3f, +0.5f)
				.v(+0.2f, +0.3f)
				.v(+0.6f, +0.28f);

			// The fin and tail meshes are zero offsets except at a few vertices, so their energy
			// weight moves only those parts of the fishDefault outline.
			fishUpperFin
				.v(+0.0f, +0.0f)
				.v(+0.0f, +0.0f)
				.v(+0.0f, +0.0f)
				.v(+0.0f, +0.0f)
				.v(+0.0f, +0.0f)
				.v(-0.05f, -0.4f)
				.v(-0.03f, -0.5f)
				.v(+0.0f, +0.0f)	
				.v(+0.0f, +0.0f)
				.v(+0.0f, +0.0f)
				.v(+0.0f, +0.0f)
				.v(+0.0f, +0.0f)
				.v(+0.0f, +0.0f)
				.v(+0.0f, +0.0f)
				.v(+0.0f, +0.0f)
				.v(+0.0f, +0.0f)
				.v(+0.0f, +0.0f);

			fishLowerFin
				.v(+0.0f, +0.0f)
				.v(+0.0f, +0.0f)
				.v(+0.0f, +0.0f)
				.v(+0.0f, +0.0f)
				.v(+0.0f, +0.0f)
				.v(+0.0f, +0.0f)
				.v(+0.0f, +0.0f)
				.v(+0.0f, +0.0f)
				.v(+0.0f, +0.0f)
				.v(+0.0f, +0.0f)
				.v(+0.0f, +0.0f)
				.v(+0.0f, +0.0f)
				.v(+0.0f, +0.0f)
				.v(+0.0f, +0.0f)				
				.v(-0.05f, +0.5f)
				.v(+0.0f, +0.0f)				
				.v(+0.0f, +0.0f);
				
			fishTail				
				.v(+0.0f, +0.0f)
				.v(+0.0f, +0.0f)
				.v(+0.0f, +0.0f)
				.v(+0.0f, +0.0f)
				.v(+0.0f, +0.0f)
				.v(+0.0f, +0.0f)
				.v(+0.0f, +0.0f)
				.v(+0.0f, +0.0f)
				.v(-0.25f, +0.0f)  // main body
				.v(-0.65f, -0.35f)

				.v(-0.25f, +0.0f)  // main body
				.v(-0.65f, +0.35f)

				.v(-0.25f, +0.0f)  // main body
				.v(+0.0f, +0.0f) // closing
				.v(+0.0f, +0.0f)
				.v(+0.0f, +0.0f)				
				.v(+0.0f, +0.0f);

			fishMouth				
				.v(+0.0f, +0.05f)
				.v(-0.2f, +0.0f)
				.v(+0.0f, -0.05f)				
				.v(+0.0f, +0.0f)
				.v(+0.0f, +0.0f)
				.v(+0.0f, +0.0f)
				.v(+0.0f, +0.0f)
				.v(+0.0f, +0.0f)
				.v(+0.0f, +0.0f)
				.v(+0.0f, +0.0f)
				.v(+0.0f, +0.0f)
				.v(+0.0f, +0.0f)
				.v(+0.0f, +0.0f)
				.v(+0.0f, +0.0f)
				.v(+0.0f, +0.0f)
				.v(+0.0f, +0.0f)
				.v(+0.0f, +0.0f);
			
			// alternating outer tips and inner points of a five-armed star
			seaStar = new Mesh(10);
			// i also advances inside the body, so the loop runs five times and adds two points
			// each time; negative angles place the points clockwise.
			for (int i = 0; i < 10; i++) {
				seaStar.v(cos(-TWO_PI*i/10.0f), sin(-TWO_PI*i/10.0f));
				i++;
				seaStar.v(0.3f * cos(-TWO_PI*i/10.0f), 0.3f * sin(-TWO_PI*i/10.0f));			
			}
			
			seaStarPulse = new Mesh(10);
			for (int i = 0; i < 10; i++) {
				// The tips get no offset and the inner points an offset equal to their own
				// position, so at energy 1 the inner radius grows from 0.3 to 0.6.
				seaStarPulse.v(0.0f, 0.0f);
				i++;
				seaStarPulse.v(0.3f * cos(-TWO_PI*i/10.0f), 0.3f * sin(-TWO_PI*i/10.0f));			
			}
			
			squid = new Mesh(50);
				squid
            .v(+1.0f, 0.f)
            .v(+0.98f, -0.02f)
            .v(+0.96f, -0.015f)
            .v(+0.60f, -0.515f)
            .v(+0.15f, -0.20f)
            .v(0.f, -0.8f) // stop
            .v(0.f, -0.8f) // stop
            .v(0.f, -0.8f) // stop
            .v(0.f, -0.8f) // stop
            .v(0.f, -0.8f) // stop
            .v(-0.95f, -0.90f)
            .v(-1.0f, -0.85f)
            .v(-0.20f, -0.70f)
            .v(-0.10f, -0.65f)
            .v(-0.20f, -0.60f)
            .v(-1.0f, -0.55f)
            .v(-0.20f, -0.40f)
            .v(-0.10f, -0.35f)
            .v(-0.20f, -0.30f)
            .v(-1.0f, -0.20f)
            .v(-0.20f, -0.10f)
            .v(-0.10f, -0.05f)
            .v(-0.20f, -0.00f)
            .v(-1.0f, 0.05f)
            .v(-0.20f, 0.10f)
            .v(-0.10f, 0.15f)
            .v(-0.20f, 0.20f)
            .v(-1.0f, 0.25f)
            .v(-0.20f, 0.30f)
            .v(-0.10f, 0.35f)
            .v(-0.20f, 0.40f)
            .v(-1.0f, 0.45f)
            .v(-0.20f, 0.50f)
            .v(-0.10f, 0.55f)
            .v(-0.20f, 0.60f)
            .v(-1.0f, 0.65f)
            .v(-0.20f, 0.70f)
            .v(-0.10f, 0.75f)
            .v(-0.20f, 0.80f)
            .v(-1.0f, 0.85f)
            .v(-0.95f, 0.90f)
            .v(0.f, 0.8f) // stop
            .v(0.f, 0.8f) // stop
            .v(0.f, 0.8f) // stop
            .v(0.f, 0.8f) // stop
            .v(0.f, 0.8f) // stop
            .v(+0.15f, +0.20f)
            .v(+0.60f, +0.515f)
            .v(+0.96f, 0.015f)
            .v(+0.98f, 0.02f);

			squidPulse = new Mesh(50);

			squidPulse
            .v(0.f, 0.f)
            .v(0.f, 0.f)
            .v(0.f, 0.f)
            .v(0.f, -0.3f) // stop
            .v(0.f, 0.f)
            .v(0.30f, 0.10f)
            .v(0.30f, 0.10f)
            .v(0.30f, 0.10f)
            .v(0.30f, 0.10f)
            .v(0.30f, 0.10f)
            .v(0.f, 0.f) // stop
            .v(0.f, 0.f) // stop
            .v(0.20f, 0.0f)
            .v(0.20f, 0.0f)
            .v(0.20f, 0.0f)
            .v(0.0f, 0.0f) // stop
            .v(0.20f, 0.0f)
            .v(0.20f, 0.0f)
            .v(0.20f, 0.0f)
            .v(0.0f, 0.0f) // stop
            .v(0.20f, 0.0f)
            .v(0.20f, 0.0f)
            .v(0.20f, 0.0f)
            .v(0.0f, 0.0f) // stop
            .v(0.20f, 0.0f)
            .v(0.20f, 0.0f)
            .v(0.20f, 0.0f)
            .v(0.0f, 0.0f) // stop
            .v(0.20f, 0.0f)
            .v(0.20f, 0.0f)
            .v(0.20f, 0.0f)
            .v(0.0f, 0.0f) // stop
            .v(0.20f, 0.0f)
            .v(0.20f, 0.0f)
            .v(0.20f, 0.0f)
            .v(0.0f, 0.0f) // stop
            .v(0.20f, 0.0f)
            .v(0.20f, 0.0f)
            .v(0.20f, 0.0f)
            .v(0.0f, 0.0f) // stop
            .v(0.0f, 0.0f) // stop
            .v(0.30f, 0.10f)
            .v(0.30f, 0.10f)
            .v(0.30f, 0.10f)
            .v(0.30f, 0.10f)
            .v(0.30f, 0.10f)
            .v(0.f, 0.f) // stop
            .v(0.f, 0.3f) // stop
            .v(0.f, 0.f) // stop
            .v(0.f, 0.f);
			
			lastPulse = 0;
			
			
			// The outer meshes are all assigned above, so the Fish constructor can read them.
			fish = new Fish();
			fish.phase = 1;
			fish.strokeColor = new Color(0, 94, 128);

			blobTexture = loadImage("renderclouds.jpg"); // blob
			fishTexture = loadImage("ananas.jpg");	
			seastarTexture = loadImage("seastar.jpg");
			squidTexture = loadImage("mustekala1.jpg");

			fish.blobTexture = blobTexture;
			fish.fishTexture = fishTexture;
			fish.seastarTexture = seastarTexture;
			fish.squidTexture = squidTexture;

			// The fish starts off screen at the top left and only moves once pulses begin.
			fish.x = -width;
			fish.y = -height;
			fish.speedX = 0;
			fish.speedY = 0;
			// A default heading of (640, 360), down and to the right.
			fish.initSpeedX = width/3;
			fish.initSpeedY = height/3;

			lastSec = 0;
		}
				
		float lastSec;

		/**
		 * Sets the fish's heading for the next kick, then restarts its energy and speed.
		 */
		public void pulse() {
			// In the closing mode, every kick points down and to the right at about 212 px per
			// second.
			if  (moveout) {
				fish.initSpeedX = 150.0f;
				fish.initSpeedY = 150.0f;
			} else {
				float dx = (width/2) - fish.x;
				float dy = (height/2) - fish.y;
				// 12000 is a squared distance, about 110 px. Inside that radius the previous
				// heading is kept.
				if (dx * dx + dy * dy > 12000.0f) {
					
					fish.initSpeedX = (width/2) - fish.x;
					fish.initSpeedY = (height/2) - fish.y;
					// Scales the heading to length 400. For example, from (-1920, -1080) the
					// offset (2880, 1620) becomes about (349, 196).
					float speed = 400.0f / sqrt(fish.initSpeedX * fish.initSpeedX + fish.initSpeedY * fish.initSpeedY);
					fish.initSpeedX *= speed;
					fish.initSpeedY *= speed;
				}
			}
			
			// Fish.pulse copies the heading into the speed and sets energy to 1.
			fish.pulse();						
		}

		public void draw(float secs) {
			resetMatrix();
			
			// This keeps its own time base, so the first drawn frame has a dt of zero.
			float dt = secs - lastSec; if (lastSec == 0) dt = 0;
			fish.step(secs, dt);
			lastSec = secs;

			fish.draw();
		}
	}
	
	/**
	 * An RGBA colour whose alpha defaults to 255 when not given.
	 */
	class Color {
		public int r;
		public int g;
		public int b;
		public int a;
		
		Color(int _r, int _g, int _b) {
			r = _r; g = _g; b = _b; a = 255;
		}
		
		Color(int _r, int _g, int _b, int _a) {
			r = _r; g = _g; b = _b; a = _a;
		}
		
		public void setFill() {
			fill(r, g, b, a);
		}
		
		/**
		 * Scales only the RGB channels by the factors; alpha stays unchanged.
		 */
		public void setFill(float mr, float mg, float mb) {
			fill(r * mr, g * mg, b * mb, a);
		}
		
		public void setStroke() {
			stroke(r, g, b, a);
		}
	}

	
	/**
	 * Launches the sketch class by name and passes any command-line arguments through.
	 */
	public static void main(String[] args) {
		  String[] a = {"demo"};
		  if (args != null) {
		    PApplet.main(concat(a, args));
		  } else {
		    PApplet.main(a);
		  }
	}
}
