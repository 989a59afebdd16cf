/*
 * Runs the sketch's inner classes on an offscreen JAVA2D canvas and drives their draw and step
 * methods with fixed time steps, then checks the state fields those calls leave behind. Every test
 * first passes its sketch through onCanvas, because the inner classes draw through the sketch's
 * graphics and read its size. Some tests override a drawing call in an anonymous subclass to
 * record what the sketch asked for. Shared checks, such as the move-in, stay and move-out pattern,
 * take the moving object through a small interface so one routine serves more than one class.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import ddf.minim.Minim;
import processing.core.PApplet;
import processing.core.PGraphicsJava2D;

/**
 * Runs the sketch's own classes on Processing's JAVA2D graphics at 1920x1080, as the sketch's
 * window would hold them. Needs a DISPLAY, and a sound server for the song.
 */
public class DemoTest {

	/**
	 * Builds a non-primary 1920x1080 JAVA2D renderer, makes it the sketch's g and copies its size
	 * into width and height so the sketch code sees the window's dimensions. beginDraw is called
	 * so drawing works without Processing's own draw loop. The generic return keeps the static
	 * type of an anonymous subclass, so its overrides stay reachable.
	 */
	static <T extends demo> T onCanvas(T sketch) {
		PGraphicsJava2D g = new PGraphicsJava2D();
		g.setParent(sketch);
		g.setPrimary(false);
		g.setSize(1920, 1080);
		sketch.g = g;
		sketch.width = 1920;
		sketch.height = 1080;
		g.beginDraw();
		return sketch;
	}

	@Test
	public void timelinePassesEveryModeAndMorphsTheCreature() {
		demo d = onCanvas(new demo());
		demo.Aquarium a = d.new Aquarium();
		a.setup();
		// The loop advances 0.2 s per step, so a mode must change on the first step past its
		// start: the switch at 5 s shows up at 5.2 s, which is inside the 0.21 s window.
		float[] starts = {5, 25, 28, 38, 41, 61, 81, 101, 121, 141};
		int mode = 0;
		float fadedIn = 0, fishMin = 2, fishMax = -1;
		for (int i = 1; i <= 775; i++) {
			float secs = i / 5.0f;
			a.draw(secs);
			// Each change must go up by exactly one, so a skipped mode fails here.
			if (a.mode != mode) {
				assertEquals(mode + 1, a.mode);
				assertTrue(secs > starts[mode] && secs < starts[mode] + 0.21f);
				mode = a.mode;
			}
			if (i == 25) fadedIn = a.background.multR;
			if (i == 300) assertEquals(-1, a.evolveBlob.fish.mode, 0);
			if (i == 300) assertEquals(1, a.evolveBlob.fish.blobness, 0);
			if (i == 400) assertEquals(1, a.evolveBlob.fish.seastarness, 0);
			if (i == 500) assertEquals(1, a.evolveBlob.fish.fishiness, 0);
			if (i == 600) assertEquals(1, a.evolveBlob.fish.squidness, 0);
			// Steps 606 to 649 cover 121.2 to 129.8 s, and steps 651 to 699 cover 130.2 to 139.8
			// s. The creature's mode must reach -1 in the first window and 2 in the second.
			if (i > 605 && i < 650) fishMin = Math.min(fishMin, a.evolveBlob.fish.mode);
			if (i > 650 && i < 700) fishMax = Math.max(fishMax, a.evolveBlob.fish.mode);
			if (i == 700) assertTrue(a.background.multG > 0.9f);
		}
		assertEquals(10, mode);
		assertEquals(0.75f, fadedIn, 0.04f);
		assertEquals("squid to blob", -1, fishMin, 0);
		assertEquals("and back to squid", 2, fishMax, 0);
		assertEquals(0, a.background.multR + a.background.multG + a.background.multB, 0);
		assertTrue(a.evolveBlob.moveout);

		// After the last mode, an earlier time must not send the timeline back.
		a.draw(10);
		assertEquals("a backward jump keeps the mode", 10, a.mode);

		// A single jump from 1 s to 50 s must land in mode 5, which starts at 41 s, and still run
		// the setup of the modes it passed.
		demo.Aquarium jump = d.new Aquarium();
		jump.setup();
		jump.draw(1);
		jump.draw(50);
		assertEquals(5, jump.mode);
		assertNotNull("the bubbles of the passed modes were set up", jump.kuplat.bubbles);
	}

	@Test
	public void arrowKeysSeekTheSongAndEnterPrintsItsPosition() throws Exception {
		demo d = onCanvas(new demo());
		d.minim = new Minim(d);
		d.song = d.minim.loadFile("demobiisi2.wav");
		d.song.play();
		// The half-second wait lets playback pass 2000 ms before the left seek, so seeking back
		// lands near 500 ms rather than at a clamp.
		Thread.sleep(500);
		try {
			// Processing reports arrow keys as key CODED with the arrow in keyCode. The 300 ms
			// tolerance covers playback during the call.
			d.key = PApplet.CODED;
			int before = d.song.position();
			d.keyCode = PApplet.RIGHT;
			d.keyPressed();
			assertEquals(before + 2000, d.song.position(), 300);
			before = d.song.position();
			d.keyCode = PApplet.LEFT;
			d.keyPressed();
			assertEquals(before - 2000, d.song.position(), 300);

			PrintStream out = System.out;
			ByteArrayOutputStream printed = new ByteArrayOutputStream();
			// Captures what Enter prints. The finally restores System.out even if keyPressed
			// throws.
			System.setOut(new PrintStream(printed, true));
			try {
				d.key = '\n';
				d.keyCode = 10;
				d.keyPressed();
			} finally {
				System.setOut(out);
			}
			String text = printed.toString();
			// The expected output is only digits followed by a comma and a space, so the number is
			// parsed by dropping the last two characters.
			assertTrue(text, text.matches("\\d+, "));
			assertEquals(d.song.position(), Integer.parseInt(text.substring(0, text.length() - 2)), 300);
		} finally {
			// Releases the song and Minim even when an assertion fails.
			d.song.close();
			d.minim.stop();
		}
	}

	@Test
	public void fishBlendWeightsFollowModeAndPulsesDecay() {
		final float[] rotated = new float[1];
		// Records the angle given to rotate, because the canvas pixels are never read back.
		demo d = onCanvas(new demo() {
			public void rotate(float angle) {
				rotated[0] = angle;
			}
		});
		demo.EvolveBlob blob = d.new EvolveBlob();
		blob.setup();
		demo.Fish f = blob.fish;
		// mode -> blob, sea star, fish, squid
		float[][] cases = {
			{-0.25f, 0.25f, 0.75f, 0, 0},
			{0.25f, 0, 0.75f, 0.25f, 0},
			{1.5f, 0, 0, 0.5f, 0.5f},
			{2.5f, 0, 0.5f, 0.5f, 0.5f},
		};
		for (float[] c : cases) {
			f.mode = c[0];
			f.step(0, 0);
			String at = "mode " + c[0];
			assertEquals(at, c[1], f.blobness, 1e-6);
			assertEquals(at, c[2], f.seastarness, 1e-6);
			assertEquals(at, c[3], f.fishiness, 1e-6);
			assertEquals(at, c[4], f.squidness, 1e-6);
			// step copies the four weights into fixed slots of the mesh set: 0 for fish, 5 for sea
			// star, 7 for squid and 9 for blob.
			assertEquals(at, f.fishiness, f.meshSet.parameters[0], 0);
			assertEquals(at, f.seastarness, f.meshSet.parameters[5], 0);
			assertEquals(at, f.squidness, f.meshSet.parameters[7], 0);
			assertEquals(at, f.blobness, f.meshSet.parameters[9], 0);
		}

		f.mode = 0.5f;
		f.x = 0;
		f.initSpeedX = 100;
		f.initSpeedY = -50;
		blob.moveout = true;
		// A pulse sets energy to 1 and the speeds to their initial values. One 0.1 s step then
		// moves x by 100 * 0.1 = 10, takes 0.095 off energy and scales both speeds by 0.7005.
		f.pulse();
		assertEquals(1, f.energy, 0);
		assertEquals(100, f.speedX, 0);
		f.step(0, 0.1f);
		assertEquals(10, f.x, 1e-4);
		assertEquals(1 - 0.095f, f.energy, 1e-6);
		assertEquals(100 * (1 - 0.2995f), f.speedX, 1e-3);
		assertEquals(-50 * (1 - 0.2995f), f.speedY, 1e-3);
		assertEquals(f.energy * 0.5f, f.meshSet.parameters[1], 1e-6);
		f.draw();
		// Both speeds were scaled by the same factor, so the facing angle is still atan2(-50,
		// 100), about -0.464 rad.
		assertEquals("the head, at +x, faces the kick", Math.atan2(-50, 100), rotated[0], 1e-6);

		blob.pulse();
		assertEquals("moving out kicks down and right", 150, f.speedX, 0);
		assertEquals(150, f.speedY, 0);
	}

	@Test
	public void outlinesResampleThroughTheirPointsAndSumByWeight() {
		demo d = onCanvas(new demo());
		// cardinal returns the second point at 0 and the third at 1. With zero tension and points
		// 0, 1, 3, 4, both tangents are 1.5 and the midpoint comes out as exactly 2.
		assertEquals(3, d.cardinal(1, 3, 7, 2, 0, 0.3f), 1e-6);
		assertEquals(7, d.cardinal(1, 3, 7, 2, 1, 0.3f), 1e-6);
		assertEquals("no tension follows the neighbours' slope", 2, d.cardinal(0, 1, 3, 4, 0.5f, 0), 1e-6);

		demo.Mesh square = d.new Mesh(4).v(1, 0).v(0, 1).v(-1, 0).v(0, -1);
		// Resampling four corners to 200 points gives 50 samples per edge, so corner k lands at
		// index 50k.
		demo.Mesh round = d.interpolate(square, 200, 0);
		assertEquals(200, round.x.length);
		for (int k = 0; k < 4; k++) {
			assertEquals(square.x[k], round.x[50 * k], 1e-3);
			assertEquals(square.y[k], round.y[50 * k], 1e-3);
		}
		assertEquals("the outline closes back to its first point", square.x[0], round.x[199], 0.05);

		demo.MeshSet set = d.new MeshSet(2, 4);
		set.setMesh(0, square, 0);
		set.setMesh(1, d.new Mesh(4).v(2, 2).v(2, 2).v(2, 2).v(2, 2), 0);
		// getMesh adds each mesh scaled by its parameter: 0.5 * (1, 0) + 2 * (2, 2) gives the
		// first point (4.5, 4).
		set.parameters[0] = 0.5f;
		set.parameters[1] = 2;
		demo.Mesh sum = set.getMesh();
		assertArrayEquals(new float[] {4.5f, 4, 3.5f, 4}, sum.x, 1e-6f);
		assertArrayEquals(new float[] {4, 4.5f, 4, 3.5f}, sum.y, 1e-6f);
		set.setMesh(1, d.new Mesh(2).v(1, 1).v(-1, -1), 0);
		assertEquals("a mesh of another size is resampled", 4, set.meshes[1].x.length);
	}

	@Test
	public void greetingsFadeInAndOutThenMoveToTheNextText() {
		final List<String> lines = new ArrayList<String>();
		demo d = onCanvas(new demo() {
			public void text(String str, float x, float y) {
				lines.add(str);
			}
		});
		demo.Greets greets = d.new Greets();
		// Drawing with a zero step shows the first text without advancing time.
		greets.draw(0);
		String first = lines.get(0);
		float peak = 0;
		int frames = 0;
		do {
			lines.clear();
			greets.draw(0.1f);
			peak = Math.max(peak, greets.alpha);
			frames++;
		} while (lines.get(0).equals(first));
		assertEquals(1, peak, 0.05);
		assertEquals("2.5 s in and 2.5 s out", 50, frames, 3);
		assertEquals("and", lines.get(0));
		// 160 steps are 16 s, enough to go past the remaining texts at about 5 s each.
		for (int i = 0; i < 160; i++) greets.draw(0.1f);
		lines.clear();
		greets.draw(0.1f);
		assertTrue("past the fourth text nothing is drawn", lines.isEmpty());
	}

	interface Sprite {
		float x();
		int mode();
		void draw(float dt);
	}

	/**
	 * While in mode 0, the sprite moves by speed * dt and stops once x passes 200, overshooting by
	 * at most one step. Mode 1 holds x for about 31 frames (3.1 s). The next step moves again at
	 * the same speed.
	 */
	static void movesInStaysThreeSecondsAndMovesOut(Sprite s, float speed) {
		float x = s.x();
		while (s.mode() == 0) {
			s.draw(0.1f);
			assertEquals(x + speed * 0.1f, s.x(), 1e-2);
			x = s.x();
		}
		assertTrue(x > 200 && x < 200 + speed * 0.1f + 1e-2);
		int frames = 0;
		while (s.mode() == 1) {
			s.draw(0.1f);
			frames++;
			assertEquals(x, s.x(), 0);
		}
		assertEquals(31, frames, 1);
		s.draw(0.1f);
		assertEquals(x + speed * 0.1f, s.x(), 1e-2);
	}

	@Test
	public void groupAndDemoniMoveInStayAndMoveOut() {
		demo d = onCanvas(new demo());
		final demo.Group group = d.new Group();
		movesInStaysThreeSecondsAndMovesOut(new Sprite() {
			public float x() { return group.x; }
			public int mode() { return group.mode; }
			public void draw(float dt) { group.draw(dt); }
		}, 150);
		final demo.Demoni demoni = d.new Demoni();
		movesInStaysThreeSecondsAndMovesOut(new Sprite() {
			public float x() { return demoni.x; }
			public int mode() { return demoni.mode; }
			public void draw(float dt) { demoni.draw(dt); }
		}, 200);
	}

	@Test
	public void bubblesRiseAndOnlyTheContinuousOnesRespawn() {
		demo d = onCanvas(new demo());
		demo.Kuplat kuplat = d.new Kuplat();
		kuplat.setup();
		// A bubble above -20 is skipped. The others rise by lift times the time step, so a 2 s
		// step takes 2 * lift off y.
		assertEquals(200, kuplat.bubbles.length);
		kuplat.bubbles[0].y = -30;
		kuplat.bubbles[1].y = 500;
		kuplat.draw(2);
		assertEquals("a bubble past -20 is not drawn or moved", -30, kuplat.bubbles[0].y, 0);
		assertEquals(500 - 2 * kuplat.bubbles[1].lift, kuplat.bubbles[1].y, 1e-3);

		demo.JatkuvatKuplat jatkuvat = d.new JatkuvatKuplat();
		jatkuvat.setup();
		assertEquals(20, jatkuvat.bubbles.length);
		assertOutOfTheMiddleThird(jatkuvat.bubbles);
		for (int i = 0; i < 20; i++) jatkuvat.bubbles[i].y = -10;
		demo.Kupla left = jatkuvat.bubbles[0];
		// A 100 s step sends every bubble far above the top. Continuous bubbles are replaced by
		// new objects at y 1080, with x kept out of the 640 to 1280 band.
		jatkuvat.draw(100);
		assertNotSame(left, jatkuvat.bubbles[0]);
		for (demo.Kupla k : jatkuvat.bubbles) assertEquals("respawned at the bottom", 1080, k.y, 0);
		assertOutOfTheMiddleThird(jatkuvat.bubbles);

		// After stop, a departed bubble keeps its object and carries on past -20 instead of
		// respawning.
		jatkuvat.stop();
		jatkuvat.bubbles[0].y = -10;
		left = jatkuvat.bubbles[0];
		jatkuvat.draw(100);
		assertSame("stopped bubbles leave for good", left, jatkuvat.bubbles[0]);
		assertTrue(left.y < -20);
	}

	static void assertOutOfTheMiddleThird(demo.Kupla[] bubbles) {
		for (demo.Kupla k : bubbles) assertTrue("x " + k.x, k.x <= 640 || k.x >= 1280);
	}

	@Test
	public void backgroundRowsSplitAtFifteenSortedPoints() {
		demo d = onCanvas(new demo());
		demo.Background background = d.new Background();
		background.setup();
		// 1080 / 32 = 33.75, so 34 rows of 32 px cover the height. The loop samples rows 0, 17 and
		// 34 at times 0, 13.7, 27.4, 41.1 and 54.8 s.
		assertEquals("34 rows cover the height", 32, background.lineHeight);
		for (int row = 0; row <= 34; row += 17) {
			for (float t = 0; t < 60; t += 13.7f) {
				int[] splits = background.getSplitPoints(row, t);
				assertEquals(15, splits.length);
				for (int i = 1; i < splits.length; i++) assertTrue(splits[i - 1] <= splits[i]);
				assertTrue(splits[0] > -100 && splits[14] < 1920 + 100);
			}
		}
	}
}
