/*
 * Runs a Processing sketch: a side-scrolling shooter split into seven days, with a story scene
 * before each day. setup builds a small state machine and starts it on a splash screen. Each draw
 * frame updates and renders the current state, then the shared bullet and particle pools, all
 * inside a transform that can shake or pulse. The states chain splash, fade, text, fade, day
 * title, fade, play; play moves currentDay on after enough kills and goes to the next text or the
 * ending. Sprites live in fixed pools where the alive flag marks a used slot, and drawing a sprite
 * also steps its motion.
 */
import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.sound.SoundFile;

public class prote extends PApplet {

	GSM gsm;
	PFont font;
	PFont font2;
	/**
	 * Shared across states: TextState picks its story by it, PlayState scales enemy counts by it,
	 * and reaching 7 ends the game.
	 */
	int currentDay = 0;
	int shakeIntensity = 5;
	float zoomIntensity = 1.2f;
	SoundFile bulletSound, absorbSound, tristam;
	
	public void settings () {
		// P2D renderer at a fixed 1280x720; the hard-coded spawn heights and light positions
		// assume this size.
		size(1280, 720, P2D);
	}
	
	public void setup() {
		// HSB mode makes the three-argument fills elsewhere read as hue, saturation and
		// brightness; the packed 0xFF... colours pass through unchanged.
		colorMode(HSB);
		gsm = new GSM();
		gsm.setState(new SplashState());
		font = createFont("verdanab.ttf", 64);
		font2 = createFont("verdanab.ttf", 32);
		textAlign(CENTER, CENTER);
		textFont(font);
		// The pools are built after the splash state, which is safe because the splash never
		// touches them; PlayState and draw need them from the first play frame.
		bullets = new BulletManager();
		particles = new ParticleManager();
		noStroke();
		light = loadImage("light.png");
		bulletSound = new SoundFile(this, "Powerup245.wav");
		absorbSound = new SoundFile(this, "absorb.wav");
		tristam = new SoundFile(this, "bgsound.mp3");
		// Background music starts once here and loops for the whole run, across every state
		// change.
		tristam.loop();
	}
	
	BulletManager bullets;
	ParticleManager particles;
	int bulletTimer;
	boolean isShaking = false;
	boolean isZooming = false;
	int shakeTimer, zoomTimer;
	
	int t;
	int enemyKilled;
	
	public void draw() {
		
		// Everything drawn this frame sits inside one push/pop, so shake and zoom move the state,
		// bullets and particles together and are undone before the next frame.
		pushMatrix();
			if(isShaking) {
				// Random offset of 0 to shakeIntensity pixels on each axis: normally 5, but 100
				// for a few frames after a kill.
				translate(random(shakeIntensity), random(shakeIntensity));
			}
			if(isZooming){
				
				translate(0, 0);
				
				// Scale swings between 1 and 1.01 as t/5 runs through one sine cycle, roughly
				// every 31 frames, giving a slight pulse during play.
				scale(map(sin(t/5f), -1, 1, 1, 1.01f),
						map(sin(t/5f), -1, 1, 1, 1.01f));
			}
			gsm.update();		
			gsm.render();		
			// The pools are drawn after the state so shots and sparks land above the background
			// and sprites.
			bullets.render();
			particles.render();
		popMatrix();
		
		// shakeTimer is set to 5 on a kill, so the heavy shake lasts about five frames before the
		// intensity drops back to 5.
		if(shakeTimer-- <= 0) {
			isShaking = false;
			shakeIntensity = 5;
		}
		
		t++;
	}
	
	/**
	 * Holds the one active State; update and render simply forward to it and do nothing while it
	 * is null.
	 */
	class GSM {
		State state;
		
		GSM() {
			state = null;
		}
		
		public void setState(State s) {
			if( s != null)
				s.dispose();
			state = s;
		}
		
		public void update() {
			if(state == null) return;
			state.update();
		}
		
		public void render() {
			if(state == null) return;
			state.render();
		}
		
		public State getState() {
			return state;
		}
	}

	abstract class State {
		public abstract void update();
		public abstract void render();
		public abstract void dispose();
	}

	abstract class TransitionState extends State {
		/**
		 * prev is read from the machine when the transition is built, so construct it before
		 * calling setState with it.
		 */
		State prev, next;
		
		TransitionState(State s) {
			prev = gsm.getState();
			next = s;
		}
	}

	class FadeState extends TransitionState {

		float t;
		/**
		 * Length of the whole fade in frames: first half fades prev to black, second half fades
		 * from black into next.
		 */
		float targetTime = 60;	
	
		FadeState(State s) {
			super(s);
		}
		
		@Override
		public void update() {
			t++;
		}

		@Override
		public void render() {
			if (t < targetTime/2) {
				prev.render();
				// t/targetTime/2 runs 0 to 0.25 over the first half, so alpha climbs 0 to 255; at
				// t = 15 it is 0.125, alpha about 128.
				fill(0, map(t/targetTime/2 , 0.0f, 0.25f, 0, 255));
			}
			else {
				next.render();
				// Over the second half the same ratio runs 0.25 to 0.5 and alpha falls back to 0;
				// at t = 45 it is 0.375, alpha about 128.
				fill(0, map(t/targetTime/2, 0.25f, 0.5f, 255, 0.0f));
			}
			
			rect(0, 0, width, height);
			
			// The swap happens in render, not update, so the last black-to-clear frame is drawn
			// before next takes over.
			if (t >= targetTime) {
				gsm.setState(next);
			}
		}

		@Override
		public void dispose() {

		}

	}

	class SplashState extends State {
		
		int t;
		PImage splash;
		
		SplashState() {
			t = 1;
			splash = loadImage("logo.jpg");
			isZooming = false;		
		}
		
		@Override
		public void update() {
			// Holds the logo for 300 frames, then fades into the first story text.
			if(t++ >= 300) {
				gsm.setState(new FadeState(new TextState(0)));
			}
		}

		@Override
		public void render() {
			background(0, 201, 78 + sin(t / 100.0f) * 30.0f);
			image(splash, 0, 0, width, height);
		}

		@Override
		public void dispose() {
			
		}
		
	}

	class TextState extends State {
		
		PImage img;
		int t = 1;
		String str = "Mom here are e ?\nagdagdagadgdagdagad\nagdagdagdagdagda\ndagdagdagdag\n";
		String str2 = "";
		int strCount = 1;
		int strRate = 2;
		
		TextState(int s) {
			// Index s picks one entry of Level.strings, so it must be 0 to 6.
			str = Level.strings[s];
			img = loadImage("hospital.jpg");
		}
		
		@Override
		public void update() {
			t++;
			// Leaves for the day title as soon as the typing nears the end of the remaining text,
			// or at once if any key is held.
			if(strCount >= str.length()-1 || keyPressed)
				gsm.setState(new FadeState(new StoryState()));
		}

		// Types the text out character by character, one line at a time
		@Override
		public void render() {
			image(img, 0, 0, width, height);
			fill(255);
			textFont(font2);
			text(str2, width/2, height - 300);
			// With strRate 2 one more character appears every second frame.
			if (t % strRate == 0) {
				if (strCount < str.length() - 1) {
					strCount++;
					if (str.charAt(strCount) == '\n') {
						// At a newline the shown line is dropped from str and counting restarts,
						// so only the line being typed is ever on screen.
						str = str.substring(strCount + 1);
						strCount = 0;
					}
					str2 = str.substring(0, strCount);
				}
			}
		}

		@Override
		public void dispose() {
			
		}
		
	}

	class StoryState extends State {

		String title;
		int t;
		
		StoryState() {
			
		}
		
		@Override
		public void update() {
			// Shows the day title for about 60 frames, then fades into play for the next day.
			if(t++ >= 60)
				gsm.setState(new FadeState(new PlayState(currentDay + 1)));
		}

		@Override
		public void render() {
			background(0);
			fill(255);
			text("DAY " + (currentDay + 1), width/2, height/2);
		}

		@Override
		public void dispose() {
		
		}
		
	}
	
	/**
	 * enemies is never read. The seven strings line up with the seven days, since
	 * PlayState ends the game once currentDay reaches 7.
	 */
	static class Level {
		static Player p;
		static int[][] enemies = new int[][] {
			{10, 0, 0, 0},
			{10, 0, 0, 0},
			{10, 0, 0, 0},
			{10, 0, 0, 0},
			{10, 0, 0, 0},
			{10, 0, 0, 0},
			{10, 0, 0, 0}
		};
		static String[] strings = new String[] {
			"Mommy? Where are we? \n"+
			"Doctor (to parents): It's safe to assume that you're quite familiar with such words by now"+
			", but I'm afraid her situation is critical. \n"+
			"I just want you to know that we're doing our best to help her go through this, we're already carrying out our most desperate measures, \n"+
			" but I'm afraid we don't have much time. \n"+
			"Father: We understand, thank you for your efforts doctor. \n[Doctors vaccinate the little girl] \n",
			
			"Mother: Hey honey, how are you holding up? \n"+
			"Daughter:*Coughs* I don't feel too well mommy. \n",
			
			"Daughter: Mommy, when I get out of here, will you please let me get a bike? I want to play with my cousins! \n"+
			"Mother: Of course honey, I will get you anything you want! \n"+
			"Daughter: When will I be able to leave this room? \n"+
			"Mother: Soon baby, soon. \n",
			
			"[Birthday Party] \n"+
			"Mother: *Forcing a smile* It's your ninth birthday! Make a wish! \n"+
			"Daughter: *Mumbles* I wish I could leave this place. \n[The room goes into deep silence] \n",
			
			"Daughter: Mommy? Why aren't flowers making me happy anymore? \n"+
			"Mother: Flowers help remind us to stay positive and cheerful during tough times, \n even when life takes away our most precious treasures. \n"+
			"You shouldn't be feeling like that darling, \n you still have your whole family here with you \n and you will soon leave"+
			"this room and go back to your sweet old self again. \n"+
			"Just be patient, and stay strong, just like those flowers, \n they still stand tall even after being taken out of their dirt. \n"+
			"Daughter: But mom, flowers always end up dying. *coughs* \n[Mother bursts into tears]",
			
			"Daughter: Mommy, do you still think I'm pretty? \n"+
			"Mother: Of course sweetie! You are and always will be my precious diamond. \n"+
			"Daughter: I think I looked better with my hair. I miss it. \n",
			
			"Father: *Shouting* What do you mean \"our best\"? \n"+
			" You gave us hope! \n"+
			" You said that your new cure will get my baby back on her feet!"+
			" You are all thieves! \n"+
			"I am going to sue you, all of you! \n"
		};
		static int[] currentEnemies = new int[4];
	}

	class PlayState extends State {

		/**
		 * The player; it is also put in Level.p so the power-up hit test can switch on its power
		 * state.
		 */
		Player s;
		PowerUp pu;
		EnemyManager enemies;
		int wavecount = 1;
		int strCount = 1;
		int strRate = 10;
		/**
		 * Frame countdown for the wave intro: while it is 60 or more the big timer shows, and
		 * enemies only spawn once it drops below 60.
		 */
		int count = 240;
		int t = 1;
		int bulletTimer;
		int rate = 5;
		float ba;
		int day;
		int enemySize;
		int enemyCreated;
		
		PlayState(int day) {
			// Kills needed to end the day: 10 on the first day, 40 on the seventh, more than the
			// 20-enemy pool, so slots are reused as enemies die.
			enemySize = 10 + currentDay*5;
			isZooming = true;
			s = new Player(100, height/2, 50,255);
			Level.p = s;
			enemies = new EnemyManager();
			// One power-up a day, entering from the right like the enemies.
			pu = new PowerUp(1380, (int)random(100, 600), 50, 255);
			pu.vx = -2;
			this.day = day;
			// Applet-wide kill counter, cleared here because EnemyManager.collision adds to it.
			enemyKilled = 0;
			Level.currentEnemies = new int[4];
		}
		
		public void coreUpdate() {
			if(mousePressed) {
				
				// atan2 gets (dx, dy) from the mouse to the player, so -sin and -cos of ba give a
				// unit step from the player toward the cursor.
				ba = atan2(s.x - mouseX, s.y - mouseY);
				
				// Fires every 5th frame normally, every 2nd with the power-up; shots take the
				// cycling hue while powered.
				if(t % (s.pustate ? 2 : rate) == 0) {
					bullets.shoot(
						s.x + (int)(-sin(ba) * s.r / 2), s.y + (int)(-cos(ba) * s.r / 2),
						(int)(-sin(ba) * 10), (int)(-cos(ba + random(0.1f)) * 14), 20,
						s.pustate ? s.hue : s.c);
					particles.explode(
						s.x + (int)(-sin(ba) * s.r / 2), s.y + (int)(-cos(ba) * s.r / 2), 1);
				}
			}
			Enemy e;
			// Returns an enemy only when a hit killed it; the kill then gets a large burst and a
			// strong, short shake.
			if((e = enemies.collision(bullets)) != null){
				
				particles.explode(e.x, e.y, 10);
				
				isShaking = true;
				shakeTimer = 5;
				shakeIntensity = 100;
			}
			
			if(pu.alive && bullets.collision(pu) != null)
				absorbSound.play();
			
			// Spawns at most one enemy each 50 frames after the intro, just off the right edge,
			// until the day's quota has been created; a full pool skips the spawn without counting
			// it.
			if(count < 60 && t % 50 == 0 && enemyCreated < enemySize) {
				if(enemies.create(1380,(int)random(100, 600)) != null)
					enemyCreated++;
			}
			
			if(keyPressed) {
				if(key == 'u' || key == 'U') {
				s.move(0, -3);
				}
				if(key == 'j' || key == 'J') {
				s.move(0, 3);
				}
				
			}
		}
		
		@Override
		public void update() {
		
			coreUpdate();
			// Checked after coreUpdate so a kill in this frame can end the day at once; day 7 goes
			// to the ending, others to the next story text.
			if(enemyKilled >= enemySize) {
				currentDay++;
				if(currentDay == 7)
					gsm.setState(new FadeState(new GameOver()));
				else	
					gsm.setState(new FadeState(new TextState(currentDay)));
			}
		}

		@Override
		public void render() {
			// t is advanced here, not in update, and also drives spawn timing and fire rate; the
			// background brightness drifts slowly with it.
			background(0, 201, 78 + sin(t++ / 100.0f) * 30.0f);
			image(light, 100, 100);
			image(light, 600, 300);
			
			image(light, s.x - light.width/2, s.y - light.height/2);
			
			s.render();

			pu.render();
			enemies.render();
	
			
			fill(255);
			
			if(count--  >= 60) {
				textFont(font);
				text("WAVE: " + day, width / 2, height / 2 - 20);
				
				// Integer division: count 239 shows 3, and the digit drops each 60 frames.
				text(round(count / 60), width / 2, height / 2 + 40);
			}
			
			else{
				fill(200);
				textFont(font2);
				text("WAVE: " + day, 200, 50);
				text("Shoot The Enemy !!!", width / 2, height - 50);
			}
		}

		@Override
		public void dispose() {
			
		}
		
	}

	class GameOver extends State {

		@Override
		public void update() {
		}

		@Override
		public void render() {
			background(0);
			fill(255);
			textFont(font);
			text("Thank you!", width / 2, height / 2 - 200);
			textFont(font2);
			text("If you liked our game: \nplease help make a difference in someone's life!\nDonate to:\n"
					+ "www.cancer.org \nwww.cancersurvivorsfund.com \n"
					+ "www.childrencancer.org \n" + "Or any charities.",
					width / 2, height / 2);
		}

		@Override
		public void dispose() {

		}

	}

	class Sprite {
		int x, y;
		int vx, vy;
		int r, c;
		/**
		 * a is the fill alpha; t is a per-sprite frame counter that subclasses use for bobbing and
		 * colour cycling.
		 */
		int a, t;
		
		boolean original = true;
		boolean alive;
		
		Sprite(int x, int y, int r, int c) {
			this.x = x; 
			this.y = y;
			this.r = r; 
			this.c = c;
			a = 255; 
			alive = true;
		}
		
		public void update() {
			x += vx;
			y += vy;
		}
		
		/**
		 * Drawing and moving are coupled: each render steps the sprite through update, so a sprite
		 * only moves while it is alive and drawn.
		 */
		public void render() {
			if(alive) {
				ellipse(x, y, r, r);
				update();
			}
		}
	}

	class Player extends Sprite {

		Trail trail;
		int hue;
		boolean pustate = false;
		
		Player(int x, int y, int r, int c) {
			super(x,y,r,c);
			trail = new Trail(this);
			trail.vx = -3;
			// Overrides the x passed in, so the player always starts at x = 50.
			this.x = 50;
		}
		
		/**
		 * Replaces the base update, so vx and vy are never applied; the player moves only by this
		 * bob and by move.
		 */
		public void update() {
			t++;
			y += (int)(sin(t/10f) * 2);
			if(t % 5 == 0) {
				trail.spawn(x, y);
			}
		}
		
		public void render() {
			trail.render();
			if(pustate) {
				fill(map(sin(t / 10f), -1, 1, 0, 255), 200, 200);
				// Keeps the cycling fill colour so coreUpdate can give bullets the same hue.
				hue = g.fillColor;
			}
			else
				fill(c, a);
			super.render();
			fill(255);
		}
	
		public void move(int x, int y) {
			this.x += x;
			this.y += y;
		}
	}

	class PowerUp extends Sprite {

		int t;
		
		PowerUp(int x, int y, int r, int c) {
			super(x, y, r, c);
		}
		
		public void update() {
			super.update();
		}
		
		public void render() {
			fill(map(sin(t++ / 10f), -1, 1, 0, 255), 200, 200);
			super.render();
		}
	}

	class Enemy extends Sprite {

		Trail trail;
		int type;
		int rColor;
		int hp = 3;
		int hitTime;
		boolean isHit;
		
		Enemy(int x, int y, int r, int c) {
			super(x,y,r,c);
			if(type == 1) {
				this.c = 0xFF0D0A8E;
			}
			if(type == 2) {
				this.c = 0xFF7A1D8A;
			}
			rColor = this.c;
			trail = new Trail(this);
			trail.vx = 3;
			t = (int)random(100);
		}
		
		public void update() {
			super.update();
			t++;
			// Types 0 and 2 bob around their lane; type 1 sweeps the screen height, a fixed
			// height/2 - 50 either side of the middle.
			if(type == 0)
				y += (int)(sin(t/10f) * 5);
			if(type == 1)
				y = height / 2 + (int)(sin(t/75f) * ((height / 2) - 50));
			if(type == 2)
				y += (int)(sin(t/10f) * 5);
			
			if(t % 5 == 0)
				trail.spawn(x, y);
			
			// While hit, the colour swaps between white and its base colour every 10 frames for
			// hitTime frames, then settles on the base colour.
			if(isHit) {
				if(t % 10 == 0) {
					if(c == rColor)
						c = 255;
					else
						c = rColor;
				}
				if(hitTime-- <= 0) {
					isHit = false;
					c = rColor;
				}
			}
			// An enemy that passes the left edge restarts the current day with a fresh PlayState,
			// dropping the kills made so far.
			if(alive && x < 0) {
				gsm.setState(new PlayState(currentDay + 1));
			}
		}
		
		public void render() {
			trail.render();
			fill(c, a);
			super.render();
		}
		
		public void setType(int t) {
			type = t;
			if(type == 0) {
				c = 0xFF1D0000;
				rColor = 0xFF1D0000;
			}
			if(type == 1) {
				c = 0xFF0D0A8E;
				rColor = 0xFF0D0A8E;
			}
			if(type == 2) {
				c = 0xFF13710B;
				rColor = 0xFF13710B;
			}
			if(type == 3) {
				c = 0xFFCDC215;
				rColor = 0xFFCDC215;
			}
		}
	}

	class Bullet extends Sprite {

		Bullet(int x, int y, int r, int c) {
			super(x,y,r,c);
			// Starts free; create claims the slot and sets its motion and size.
			alive = false;
		}

		public void create(int x, int y, int vx, int vy, int r) {
			this.x = x;
			this.y = y;
			this.vx = vx;
			this.vy = vy;
			this.r = r;
			alive = true;
		}

		public void create(int x, int y, int vx, int vy, int r, int c) {
			this.x = x;
			this.y = y;
			this.vx = vx;
			this.vy = vy;
			this.r = r;
			this.c = c;
			alive = true;
		}
		
		@Override
		public void update() {
			super.update();
			// A bullet off screen is freed so shoot can reuse the slot.
			if(alive && x > width || x < 0 || y > height || y < 0) {
				alive = false;
			}
		}
		
		@Override
		public void render() {
			fill(c, a);
			super.render();
		}
	}

	class Particle extends Sprite {

		Particle(int x, int y, int r, int c) {
			super(x, y, r, c);
			alive = false;
		}
		
		public void emit(int x, int y, int vx, int vy, int r) {
			this.x = x;
			this.y = y;
			this.vx = vx;
			this.vy = vy;
			this.r = r;
			// Each particle starts at alpha 100 and loses 1 per frame, so it lasts at most 100
			// frames unless it leaves the screen first.
			this.a = 100;
			alive = true;
		}

		public void emit(int x, int y, int vx, int vy, int r, int c) {
			this.x = x;
			this.y = y;
			this.vx = vx;
			this.vy = vy;
			this.r = r;
			this.c = c;
			this.a = 100;
			alive = true;
		}
		
		@Override
		public void update() {
			super.update();
			a--;
			if(alive && a <= 0 || x > width || x < 0 || y > height || y < 0) {
				alive = false;
			}
		}
		
		@Override
		public void render() {
			fill(c, a);
			super.render();
		}
	}

	class EnemyManager {
		
		ArrayList<Enemy> enemies;
		
		EnemyManager() {
			enemies = new ArrayList<>();
			
			// Fixed pool of 20; create reuses dead slots, so at most 20 enemies are on screen at
			// once.
			for(int i = 0; i < 20; i++) {
				Enemy e = new Enemy(0,0,75, 0xFF1D0000);
				e.alive = false;
				enemies.add(e);
			}
		}
		public void render() {
			for(Enemy e : enemies) {
				if(!e.alive)continue;
				e.update();
				e.render();
			}
		}
		
		public Enemy create(int x, int y) {
			for(Enemy e : enemies) {
				if(!e.alive) {
					e.x = x;
					e.y = y;
					e.r = 75;
					e.alive = true;
					// A random type 0 to 3 picks colour first; earlier days then limit the type:
					// day 0 only type 0, day 1 up to 1, day 2 maps 3 to 1.
					e.setType((int)random(0, 4));
					e.vx = -2;
					e.hp = 5;
					
					if(currentDay == 0)
						e.type = 0;
					if(currentDay == 1 && e.type > 1)
						e.type = 1;
					if(currentDay == 2 && e.type > 2)
						e.type = e.type - 2;

					// Type 2 is slow and takes 10 hits, type 3 is fast and dies in one; others
					// move at 2 px per frame with 5 hp.
					if(e.type == 2) {
						e.vx = -1;
						e.hp = 10;
					}
					if(e.type == 3) {
						e.vx = -4;
						e.hp = 1;
					}
				
					return e;
				}
			}
			return null;
		}
		
		public Enemy collision(BulletManager b) {
			for(Enemy e : enemies) {
				if(!e.alive)continue;
				
				// At most one bullet is used per frame: the first enemy hit breaks the loop,
				// whether or not it dies.
				Bullet bb = b.collision(e);
				if(bb == null)continue;
				bb.alive = false;
				e.hp--;
				e.isHit = true;
				e.hitTime = 30;
				
				particles.explode(e.x, e.y, 2, e.c);
				// Knocks the hit enemy 50 px back to the right.
				e.x += 50;
				if(e.hp <= 0) {
					e.alive = false;
					particles.explode(e.x, e.y, 15, e.c);
					enemyKilled++;
					return e;
				}
				break;
			}
			return null;
		}
		
		public void gravitate(Player s) {
			for(Enemy b : enemies) {
				if(!b.alive)continue;
				float d = dist(b.x, b.y, s.x, s.y);
				
				if(d < 500) {
				
					float a = atan2(s.x - b.x, s.y - b.y);
					b.x -= (int)(-sin(a) * 3);
					b.y -= (int)(-cos(a) * 3);
				
					if(d <= b.r + s.r / 2) {
						s.alive = false;
					}
				}
			}
		}
	}

	class Explosion extends Sprite {

		int maxRadius;
		Explosion(int x, int y, int r, int c) {
			super(x,y,0,c);
			maxRadius = r;
		}

		public void update() {
			if(!alive)return;
			
			r++;
			if(r >= maxRadius)
				alive = false;
		}
		public void render() {
			if(!alive)return;
			
			
		}
	}

	class ParticleManager {
		
		ArrayList<Particle> particles;
		
		ParticleManager() {
			particles = new ArrayList<>();
			
			// A pool of 100 particles; when all are busy, emit and explode drop the extra
			// particles.
			for(int i = 0; i < 100; i++) {
				Particle p = new Particle(0,0,10, 255);
				p.alive = false;
				particles.add(p);
			}
		}
		
		public void render() {
			for(Particle p : particles) {
				p.render();
				p.update();
			}
		}
		
		public void emit(int x, int y, int vx, int vy, int r) {
			for(Particle p : particles) {
				if(!p.alive) {
					p.emit(x, y, vx, vy, r);
					break;
				}
			}
		}
		public void emit(int x, int y, int vx, int vy, int r, int c) {
			for(Particle p : particles) {
				if(!p.alive) {
					p.emit(x, y, vx, vy, r, c);
					break;
				}
			}
		}
		
		/**
		 * Emits intensity particles with random speeds from -4 to 4 on each axis, fewer if the
		 * pool runs short.
		 */
		public void explode(int x, int y, int intensity) {
			for(int i = 0; i < intensity; i++) {
				emit(x, y, (int)random(-5, 5), (int)random(-5, 5), 20);
			}
		}

		public void explode(int x, int y, int intensity, int c) {
			for(int i = 0; i < intensity; i++) {
				emit(x, y, (int)random(-5, 5), (int)random(-5, 5), 20, c);
			}
		}
	}

	class BulletManager {
		
		ArrayList<Bullet> bullets;
		
		BulletManager() {
			bullets = new ArrayList<>();
			
			// Only 30 bullets can be in flight; a shot with no free slot is skipped and makes no
			// sound.
			for(int i = 0; i < 30; i++) {
				Bullet b = new Bullet(0,0,10,255);
				b.alive = false;
				bullets.add(b);
			}
		}
		
		public void render() {
			for(Bullet b : bullets) {
				b.render();
				b.update();
			}
		}
		
		public void shoot(int x, int y, int vx, int vy, int r) {
			for(Bullet b : bullets) {
				if(!b.alive) {
					b.create(x, y, vx, vy, r);
					// Stopping first restarts the sound so rapid fire retriggers it instead of
					// layering.
					bulletSound.stop();
					bulletSound.play();
					break;
				}
			}
		}
		
		public void shoot(int x, int y, int vx, int vy, int r, int c) {
			for(Bullet b : bullets) {
				if(!b.alive) {
					b.create(x, y, vx, vy, r, c);
					bulletSound.stop();
					bulletSound.play();
					break;
				}
			}
		}
		
		public Bullet collision(Sprite e) {
			for(Bullet b : bullets) {
				if(!b.alive)continue;
				
				float d = dist(e.x, e.y, b.x, b.y);
				
				// Integer half of the summed sizes: bullet 20 and enemy 75 hit within 47 px.
				if(d <= (b.r + e.r) / 2) {
					return b;
				}
			}
			return null;
		}
		
		public Bullet collision(PowerUp e) {
			for(Bullet b : bullets) {
				if(!b.alive)continue;
				
				float d = dist(e.x, e.y, b.x, b.y);
				
				if(d <= (b.r + e.r) / 2) {
					// A power-up hit turns on the player's power state and removes the power-up,
					// but the bullet keeps flying.
					Level.p.pustate = true;
					e.alive = false;
					return b;
				}
			}
			return null;
		}

	}

	class Trail {
		
		Sprite s;
		ArrayList<Sprite> trails;
		int radius;
		int t;
		int vx;
		
		Trail(Sprite s) {
			this.s = s;
			radius = 30;
			trails = new ArrayList<>();
			for(int i = 0; i < 30; i++) {
				// 30 ghost sprites per owner, copying its size and colour at creation time.
				Sprite ss = new Sprite(0,0,s.r, s.c);
				ss.alive = false;
				trails.add(ss);
			}
		}
		
		public void spawn(int x, int y) {
			for(Sprite ss : trails) {
				if(!ss.alive) {
					ss.x = x;
					ss.y = (int)(y + (sin(t/10f) * 4));
					ss.a = 200;
					// ceil(30 / 0.8) = 38, so every ghost starts at radius 38 whatever the owner's
					// size.
					ss.r = ceil(radius / 0.8f);
					ss.alive = true;
					break;
				}
			}
		}
		
		public void render() {
			for(int i = 0; i < trails.size(); i++) {
				Sprite ss = trails.get(i);
				
				if(ss.alive) {
					fill(ss.c, ss.a);
					ss.render();
					// Each frame a ghost loses 5 alpha and 1 radius and drifts by vx; radius 38
					// runs out after 38 frames while alpha is still 10, so size sets the lifetime.
					ss.a -= 5;
					ss.r--;
					// vx is -3 for the player and +3 for enemies, so each trail streams behind its
					// owner.
					ss.x += vx;
					if(ss.a <= 0 || ss.r <= 0)
						ss.alive = false;
				}
			}
			t++;
		}
	}

	PImage light;
	
	public static void main(String[] passedArgs) {
		// PApplet.main needs the sketch class name first; any command-line arguments are appended
		// after it.
		String[] appletArgs = new String[] { "prote" };
		if (passedArgs != null) {
			PApplet.main(concat(appletArgs, passedArgs));
		} else {
			PApplet.main(appletArgs);
		}
	}
}
