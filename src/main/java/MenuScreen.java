/**
 * Serves many menu, text and splash screens through one Scene, and every method switches on
 * game.currentScreen. enter builds the item list, soft-key labels and mode for the current screen.
 * keyPressed moves the cursor in list mode or the scroll offset in text mode and routes soft keys
 * to onBack and onSelect. tick advances the timed screens. render paints in two passes. Screen
 * changes go through game.setScreen or game.loadScreen.
 */
public final class MenuScreen implements Scene {
	private GameMidlet game;
	private GameData data;
	private TextRenderer menuFont;
	private TextRenderer textFont;
	/**
	 * Frame counter that enter resets; it drives the timed screens and the blinking prompt on
	 * screen 11.
	 */
	private int tick = 0;
	/**
	 * Lets screen 14 paint its text on one frame before switching on the next.
	 */
	private boolean loaded = false;
	private String[] items;
	/**
	 * Index of the selected item in list mode.
	 */
	private byte cursor;
	/**
	 * Index of the first shown line in text mode.
	 */
	private byte scroll;
	private String leftLabel;
	private String rightLabel;
	private byte visibleRows;
	/**
	 * Decides whether up and down move cursor or scroll.
	 */
	private boolean listMode;
	private byte pageRows = 0;

	public MenuScreen(GameMidlet g, GameData d) {
		this.game = g;
		this.data = d;
	}

	public final void hide() {}

	/**
	 * Resets navigation state and replaces the shared GameScreen fonts with new TextRenderer
	 * instances before building the screen's content.
	 */
	public final void enter() {
		this.cursor = this.scroll = 0;
		this.tick = 0;
		this.loaded = false;
		GameScreen.smallFont = new TextRenderer();
		GameScreen.largeFont = new TextRenderer();
		this.menuFont = GameScreen.smallFont;
		this.textFont = GameScreen.largeFont;
		// number of text lines that fit into the text panel
		this.pageRows = (byte) (72 / (this.menuFont
		        .lineHeight() + 1));

		// Screen 1 falls through to 12, so both build the main menu.
		switch (this.game.currentScreen) {
			case 1:

			case 12:
				SoundManager.stopAllSounds();

				// "返回游戏" and "储存游戏" are offered only while state is 2 and the previous state is
				// not 4; the other branch also starts sound 0.
				if (this.data.state == 2
				        && this.data.previousState != 4) {

					// "load game" is only offered when a save exists
					if (SaveStorage.exists("trap")) {
						this.items = new String[] {
						        "返回游戏", "载入游戏",
						        "储存游戏", "开始游戏",
						        "设定", "说明", "关于"};
					} else {
						this.items = new String[] {
						        "返回游戏", "开始游戏",
						        "储存游戏", "设定",
						        "说明", "关于"};
					}
				} else {

					if (SaveStorage.exists("trap")) {
						this.items = new String[] {
						        "载入游戏", "开始游戏",
						        "设定", "说明", "关于"};
					} else {
						this.items = new String[] {
						        "开始游戏", "设定",
						        "说明", "关于"};
					}
					SoundManager.playSound(0, false);
				}

				this.leftLabel = "选择";
				this.rightLabel = "离开";
				this.listMode = true;
				break;

			// Each label reflects the current setting, and onSelect case 3 swaps it by index, so
			// the order must stay sound then vibration.
			case 3:
				this.items = new String[] {
				        SoundManager.isSoundEnabled()
				                ? "开启音效"
				                : "关闭音效",
				        SoundManager.isVibrationEnabled()
				                ? "开启振动"
				                : "关闭振动"};
				this.leftLabel = "选择";
				this.rightLabel = "确定";
				this.listMode = true;
				break;

			// Wraps the help text into lines with 85 passed as the width; text mode scrolls
			// through these lines.
			case 4:
				this.items = this.textFont
				        .wrapText(
				                "使用规则:\n幽灵公馆共有三层，你需要先得到地图以作参考，才顺利完成任务及救出你的朋友，你需要随着故事的发展，收集相关的物品和完成任务。另外，你亦要消灭屋内的怨灵，追查幽灵杀手的真相．当心怨灵的攻击，受到三次攻击，安娜便会失去生命！\n操作键设定:\n功能左键：返回主目录\n功能右键：浏览物品栏\n２／上：向上移动\n４／左：向左移动\n６／右：向右移动\n８／下：向下移动\n５／确定：行动／搜寻／确定\n３：使用物品／攻击\n９：使用第二项物品／攻击\n\n示例游戏\n客服电话: 000－00000000\n客服邮件: help@publisher.example"
				                        .toCharArray(),
				                85);
				this.leftLabel = "";
				this.rightLabel = "返回";
				// The page height comes from enter; for example, a line height of 11 gives 72 / 12
				// = 6 rows.
				this.visibleRows = this.pageRows;
				this.listMode = false;
				break;

			case 5:
				this.items = this.textFont
				        .wrapText(
				                "发行: 示例游戏\nwww.publisher.example\n制作: ExampleStudio\nwww.studio.example"
				                        .toCharArray(),
				                85);
				this.leftLabel = "";
				this.rightLabel = "返回";
				this.visibleRows = this.pageRows;
				this.listMode = false;
				break;

			case 6:
				this.items = new String[] {
				        SoundManager.isSoundEnabled()
				                ? "开启音效"
				                : "关闭音效",
				        SoundManager.isVibrationEnabled()
				                ? "开启振动"
				                : "关闭振动",
				        "返回主目录"};
				this.leftLabel = "选择";
				this.rightLabel = "返回游戏";
				this.listMode = true;
				break;

			case 8:
				String s = null;

				if (this.data.state == 5) {
					s = "安娜成功把幽灵公馆内的怨魂幽灵杀手封印。短短几天的抗敌，在人世间竟已历十年，安娜一直在这时空扭曲的公馆内迷失，逃不掉幽灵杀手困住闯入者的命运……";
					this.leftLabel = "返回";
				} else {
					s = "被诅咒的幽灵公馆内充满了诡异气氛，住客离奇失踪。安娜的好朋友苏菲为了研究这所大屋的灵魂真相进入大屋，自此便杳无音讯，安娜为了营救好朋友及查出真相，闯入幽灵公馆。安娜发现一群怨灵守护着一股神秘力量，于是展开了与幽灵杀手的角力对决……";
					this.leftLabel = "开始";
				}

				this.items = this.textFont.wrapText(s
				        .toCharArray(), 85);
				this.rightLabel = "";
				this.visibleRows = this.pageRows;
				this.listMode = false;
				break;

			// The left soft key reaches onSelect and turns sound on; the right reaches onBack and
			// turns it off.
			case 10:
				this.items = new String[] {"开启音效？"};
				this.leftLabel = "是";
				this.rightLabel = "否";
				break;
			// Keeps the items and labels from the previous enter; render case 11 draws only the
			// image and the prompt.
			case 11:
				SoundManager.playSound(0, false);
				break;
			case 17:
				this.items = this.textFont.wrapText("感谢使用示例游戏产品! 请访问www.publisher.example 加入示例游戏社区获得更多娱乐!".toCharArray(), 100);
				this.leftLabel = "";
				this.rightLabel = "";
				// Uses a fixed 10 rows instead of pageRows, matching the 128-high area drawItems
				// gets in render case 17.
				this.visibleRows = 10;
				this.listMode = false;
				break;

			// Every other screen, such as 0, 14, 15 and 16, gets a single loading item and no
			// soft-key labels.
			default :
				this.items = new String[] {"载入中"};
				this.leftLabel = "";
				this.rightLabel = "";
				break;
		}
	}

	/**
	 * Only screens 0, 11, 15, 16 and 17 count frames. 15 goes to 16, and 16 to 11, each once tick
	 * passes 40. Screen 17 stops the engine once tick passes 100.
	 */
	public final void tick() {
		switch (this.game.currentScreen) {
			case 0:
				this.tick++;

				// tick counts frames since enter; 60 frames at the default 40 ms delay is about 2.4
				// s.
				if (this.tick > 60) {
					game.setScreen((byte) 11);
				}
				break;
			case 11:
				tick++;
				break;
			case 15:
				tick++;

				if (tick > 40) {
					game.setScreen((byte) 16);
				}
				break;
			case 16:
				tick++;

				if (tick > 40) {
					game.setScreen((byte) 11);
				}
				break;
			case 17:
				tick++;

				if (tick > 100) {
					game.stop();
				}
				break;
			default :
		}
	}

	public final void keyReleased(int click) {}

	/**
	 * Screens 0, 13 and 14 ignore keys. Any key leaves 11 and 12 for the menu, and any key on 17
	 * stops the game. Other screens map the key codes below.
	 */
	public final void keyPressed(int key) {
		switch (this.game.currentScreen) {

			case 0:

			case 13:

			case 14:
				return;
			case 11:
				game.setScreen((byte) 1);
				break;
			case 12:
				game.setScreen((byte) 1);
				break;
			case 17:
				game.stop();
				break;
			default :

				switch (key) {
					case -7:
						onBack();
						return;

					case -6:

					case -5:

					// 53, 56 and 50 are the codes of the digit keys 5, 8 and 2.
					case 53:
						onSelect();
						return;

					case -2:

					case 56:

						if (this.listMode) {

							if (this.cursor < this.items.length
							        - 1) {
								++this.cursor;
							}
						} else {

							// Stops once the last line is at the bottom: 9 lines with 6 rows stop
							// at scroll 3. With fewer lines than rows the bound is negative and
							// scroll stays 0.
							if (this.scroll < this.items.length
							        - this.visibleRows) {
								++this.scroll;
							}
						}
						return;
					case -1:

					case 50:

						if (this.listMode) {

							if (this.cursor > 0) {
								--this.cursor;
							}
						} else {

							if (this.scroll > 0) {
								--this.scroll;
							}
						}
						return;
				}
				return;
		}
	}

	/**
	 * The first switch paints the background, image and soft keys, and the second draws the menu
	 * item or text panel over them.
	 */
	public final void render(SpriteRenderer g) {
		switch (game.currentScreen) {
			case 1:
				g.setColorValue(0);
				g.setClip(0, 0, 128, 128);
				g.fillRect(0, 0, 128, 128);
				// Centres image 0 across the 128-wide screen: a width of 100 gives x = 14.
				g.drawImage(0,
				        (128 - g.getImageWidth(0)) / 2,
				        0);
				this.drawSoftKeys(g);
				break;

			case 3:

			case 4:

			case 5:
				g.setColor(0, 0, 0);
				g.drawImage(0,
				        (128 - g.getImageWidth(0)) / 2,
				        0);
				drawSoftKeys(g);
				break;
			case 6:
				g.setColor(0, 0, 0);
				g.fillRect(0, 150, 128, -22);
				drawSoftKeys(g);
				break;
			case 8:
				g.setColor(0, 0, 0);
				g.fillRect(0, 0, 128, 128);
				drawSoftKeys(g);
				break;
			case 10:
				g.setColorValue(0);
				g.setClip(0, 0, 128, 128);
				g.fillRect(0, 0, 128, 128);
				g.setColorValue(16777215);
				menuFont.drawStringAligned(g,
				        64,
				        64 - menuFont.lineHeight(),
				        "开启音效？",
				        (byte) 1);
				this.drawSoftKeys(g);
				break;
			case 11:
				g.setColorValue(0);
				g.setClip(0, 0, 128, 128);
				g.fillRect(0, 0, 128, 128);
				g.drawImage(0, (128 - g.getImageWidth(0)) / 2, 0);

				// Blinks every 5 frames: the prompt shows for tick 0 to 4, hides for 5 to 9, and
				// so on.
				if ((tick / 5) % 2 == 0) {
					g.setColorValue(16777215);
					menuFont.drawStringAligned(g,
					        64,
					        106,
					        "请按任何键",
					        (byte) 1);
				}
				break;
			case 12:
				g.setColorValue(0);
				g.setClip(0, 0, 128, 128);
				g.fillRect(0, 0, 128, 128);
				g.drawImage(0,
				        (128 - g.getImageWidth(0)) / 2,
				        0);
				this.drawSoftKeys(g);
				g.setClip(0, 0, 128, 128);
				GameScreen.drawTextBox(g, "游戏已储存");
				break;
			case 14:
				g.setColorValue(0);
				g.setClip(0, 0, 128, 128);
				g.fillRect(0, 0, 128, 128);
				g.setColorValue(16777215);
				menuFont.drawStringAligned(g,
				        64,
				        64,
				        "载入中",
				        (byte) 1);

				// switch only after the loading text was painted once
				if (loaded) {
					game.setScreen((byte) 13);
				}
				loaded = true;
				// Returns early so the second pass draws nothing over the loading text.
				return;
			case 15:
				g.setColorValue(16777215);
				g.setClip(0, 0, 128, 128);
				g.fillRect(0, 0, 128, 128);
				g.drawImage(25,
				        (128 - g.getImageWidth(25)) / 2,
				        (128 - g.getImageHeight(25)) / 2);
				break;
			case 16:
				g.setColorValue(16777215);
				g.setClip(0, 0, 128, 128);
				g.fillRect(0, 0, 128, 128);
				g.drawImage(26,
				        (128 - g.getImageWidth(26)) / 2,
				        (128 - g.getImageHeight(26)) / 2);
				break;
			case 17:
				g.setColorValue(16777215);
				g.setClip(0, 0, 128, 128);
				g.fillRect(0, 0, 128, 128);
				drawItems(g, (short) 14, (short) 24, (short) 100, (short) 128, 0);
				break;
			default :
		}

		switch (game.currentScreen) {
			case 1:

			case 3:

			case 6:
				// List screens show only the selected item at y 106, with an arrow above it when
				// items precede it and one below when items follow.
				g.setColorValue(16777215);

				if (cursor > 0) {
					g.drawImageInClip(8,
					        62,
					        100,
					        5,
					        3,
					        -218,
					        0);
				}
				g.setClip(0, 0, 128, 128);
				menuFont.drawString(g,
				        (128 - menuFont.stringWidth(items[cursor]))
				                / 2,
				        106,
				        items[cursor]);

				if (cursor < items.length - 1) {
					// The lower arrow's y is 106 + lineHeight + 3; a line height of 11 gives 120.
					g.drawImageInClip(8,
					        62,
					        106
					                + menuFont
					                        .lineHeight()
					                + 6 - 3,
					        5,
					        5,
					        -223,
					        0);
				}
				break;

			case 4:

			case 5:

			case 8:
				// Frames and fills the 100 by 80 text panel at (14, 24) and draws the visible
				// lines over it.
				this.drawFrame(g,
				        (short) 14,
				        (short) 24,
				        (short) 100,
				        (short) 80);
				this.drawPanel(g,
				        (short) 14,
				        (short) 24,
				        (short) 100,
				        (short) 80);
				break;
			default :
		}
	}

	private void drawPanel(SpriteRenderer g,
	        short x,
	        short y,
	        short w,
	        short h) {
		this.drawItems(g, x, y, w, h, 16777215);
	}

	private void drawItems(SpriteRenderer g,
	        short x,
	        short y,
	        short w,
	        short h,
	        int color) {
		g.setColorValue(color);

		for (int i = 0;
		        i < visibleRows
		                && i + scroll < items.length;
		        i++) {
			menuFont.drawString(g,
			        x + 4,
			        y
			                + 4
			                + i
			                * (textFont.lineHeight() + 1),
			        items[i + scroll]);
		}

		if (scroll + visibleRows < items.length) {
			g.drawImageInClip(8,
			        x + w - 10,
			        y + h - 8,
			        5,
			        5,
			        -223,
			        0);
		}

		if (scroll > 0) {
			g.drawImageInClip(8,
			        x + w - 10,
			        y + h - 15,
			        5,
			        3,
			        -218,
			        0);
		}
	}

	/**
	 * Three fills, each inset by one pixel. The first two use the same colour, so a 2-pixel border
	 * surrounds an inner fill of colour 9720113.
	 */
	private void drawFrame(SpriteRenderer g,
	        short x,
	        short y,
	        short w,
	        short h) {
		g.setColorValue(16777215);
		g.fillRect(x, y, w, h);
		g.setColorValue(16777215);
		g.fillRect(x + 1, y + 1, w - 2, h - 2);
		g.setColorValue(9720113);
		g.fillRect(x + 2, y + 2, w - 4, h - 4);
	}

	/**
	 * The left label starts at x 3 and the right label ends at x 125, each on a black box one
	 * pixel larger around it. With a line height of 11 the text sits at y 114 and the box spans y
	 * 113 to 125. An empty label measures 0 and draws nothing.
	 */
	private void drawSoftKeys(SpriteRenderer g) {
		int leftWidth = menuFont.stringWidth(leftLabel);
		int rightWidth = menuFont.stringWidth(rightLabel);
		int lineH = menuFont.lineHeight();
		g.setClip(0, 0, 128, 128);
		g.setColorValue(0);

		if (leftWidth != 0) {
			g.fillRect(2,
			        128 - lineH - 3 - 1,
			        3 + leftWidth,
			        lineH + 2);
			g.setColorValue(16777215);
			menuFont.drawString(g,
			        3,
			        128 - lineH - 3,
			        leftLabel);
		}

		if (rightWidth != 0) {
			g.setColorValue(0);
			g.fillRect(125 - rightWidth - 1,
			        128 - lineH - 3 - 1,
			        3 + rightWidth,
			        lineH + 2);
			g.setColorValue(16777215);
			menuFont.drawString(g,
			        125 - rightWidth,
			        128 - lineH - 3,
			        rightLabel);
		}
	}

	/**
	 * Back from the main menu goes to the farewell screen 17. Back from the in-game settings sets
	 * state 3 and returns to screen 9.
	 */
	public final void onBack() {
		switch (this.game.currentScreen) {
			case 1:
				game.setScreen((byte) 17);
				break;
			case 3:
				game.setScreen((byte) 1);
				break;
			case 4:

			case 5:
				game.setScreen((byte) 1);
				break;
			case 6:
				this.data.setState((byte) 3);
				game.setScreen((byte) 9);
				break;
			case 10:
				SoundManager.setSoundEnabled(false);
				game.setScreen((byte) 15);
				break;
		}
	}

	/**
	 * Main menu choices are matched by their text, so these strings must equal the ones enter
	 * builds. "返回游戏" and "开始游戏" clear images first, and "开始游戏" also resets data through init
	 * before the intro screen 8.
	 */
	public final void onSelect() {
		switch (this.game.currentScreen) {
			case 1:
				// List mode never moves scroll, and enter zeroes it, so this equals items[cursor].
				String curItem = items[cursor
				        + scroll];

				if (curItem.equals("返回游戏")) {
					this.data.setState((byte) 3);
					this.game.graphics
					        .clearImages();
					game.setScreen((byte) 9);
				} else if (curItem.equals("开始游戏")) {
					this.data.setState((byte) 0);
					this.game.graphics
					        .clearImages();
					this.data.init();
					game.setScreen((byte) 8);
				} else if (!curItem
				        .equals("载入游戏")) {

					if (curItem.equals("储存游戏")) {
						try {
							// Screen 12 follows only a save that did not throw; otherwise the
							// menu stays.
							this.saveGame();
							game.setScreen((byte) 12);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (!curItem
					        .equals("设定")) {

						if (curItem.equals("说明")) {
							game.setScreen((byte) 4);
						} else if (curItem
						        .equals("关于")) {
							game.setScreen((byte) 5);
						}
					} else {
						game.setScreen((byte) 3);
					}
				} else {
					// The "载入游戏" entry lands here: state 0 with loadOnEnter set, then screen 9.
					this.data.setState((byte) 0);
					this.data.loadOnEnter = true;
					this.game.loadScreen((byte) 9);
				}
				return;
			case 3 :

				// The index follows the item order built in enter case 3.
				switch (cursor) {
					// The label and the setting flip together. Turning vibration on also calls
					// vibrate once.
					case 0 :

						if (SoundManager
						        .isSoundEnabled()) {
							items[0] = "关闭音效";
							SoundManager
							        .setSoundEnabled(false);
						} else {
							items[0] = "开启音效";
							SoundManager
							        .setSoundEnabled(true);
						}
						return;
					case 1 :

						if (SoundManager
						        .isVibrationEnabled()) {
							items[1] = "关闭振动";
							SoundManager
							        .setVibrationEnabled(false);
						} else {
							items[1] = "开启振动";
							SoundManager
							        .setVibrationEnabled(true);
							SoundManager
							        .vibrate();
						}
						return;
					default :
				}
				return;
			// Matches by text rather than index, so the third entry, "返回主目录", returns to the main
			// menu.
			case 6:
				String s = items[cursor];

				if (s.equals("开启音效")) {
					items[0] = "关闭音效";
					SoundManager.setSoundEnabled(false);
				} else if (s.equals("关闭音效")) {
					items[0] = "开启音效";
					SoundManager.setSoundEnabled(true);
				} else if (s.equals("开启振动")) {
					items[1] = "关闭振动";
					SoundManager
					        .setVibrationEnabled(false);
				} else if (s.equals("关闭振动")) {
					items[1] = "开启振动";
					SoundManager
					        .setVibrationEnabled(true);
					SoundManager.vibrate();
				} else if (s.equals("返回主目录")) {
					this.game.setScreen((byte) 1);
				}
				return;

			case 8:

				// After the ending, state 5, this goes back to screen 0; the intro continues to
				// screen 9.
				if (this.data.state == 5) {
					this.game.setScreen((byte) 0);
				} else {
					this.game.loadScreen((byte) 9);
				}
				break;
			case 10:
				SoundManager.setSoundEnabled(true);
				game.setScreen((byte) 15);
				break;
		}
	}

	/**
	 * This requires entities[0] to be a GameScene, otherwise the cast throws.
	 */
	public final void saveGame() throws Exception {
		((GameScene) this.data
		        .entities[0])
		        .saveGameData();
	}
}
