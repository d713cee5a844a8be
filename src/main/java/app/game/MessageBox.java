/*
 * Builds, lays out, paints and runs a modal message box or text-entry box on a 128 by 160 screen.
 * A static show method stores the box in the canvas's dialog field. runLoop then ticks at a fixed
 * rate, and each tick reads the keys and calls update, which scrolls the wrapped text and uses
 * mode to decide when to stop and what result to leave. Text entry shares KakuroCanvas.typedText,
 * so showTextInput clears it first and returns its contents afterwards. paint reads the layout the
 * constructor computed and the scroll offset that update changes.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

public final class MessageBox {
	public int result = 0;
	public BitmapFont font;
	public String text = "";
	public String label = "";
	public int mode = 0;
	public int kind = 0;
	public int width = 0;
	public int x = 0;
	public int height = 0;
	public int y = 0;
	public int textWidth = 0;
	public int textX = 0;
	public int textHeight = 0;
	public int textY = 0;
	public int scrollBarWidth = 0;
	public int scrollX = 0;
	public int scrollTrackHeight = 0;
	public int scrollY = 0;
	/**
	 * Scroll position in pixels, from 0 up to the wrapped line count minus linesPerPage, times the
	 * line height.
	 */
	public int scrollOffset = 0;
	public int linesPerPage = 0;
	public int maxLength;
	public int minLength;
	public int backgroundColor = 0;
	public boolean scrollable = false;
	public short[][] wrappedLines;
	public KakuroCanvas screen;
	public boolean allowsConfirm;
	public boolean allowsCancel;
	public boolean allowsBack;
	/**
	 * Keeps runLoop going; update clears it to close the box.
	 */
	private boolean running;
	
	public MessageBox(String text, String title, int type, int mode, KakuroCanvas screen, boolean allowConfirm, boolean allowCancel, boolean allowBack) {
		this.text = text;
		this.label = title;
		this.font = KakuroCanvas.standardFont;
		this.kind = type;
		this.mode = mode;
		this.screen = screen;
		this.allowsConfirm = allowConfirm;
		this.allowsCancel = allowCancel;
		this.allowsBack = allowBack;
		if (type == 0) {
			this.backgroundColor = 16776355;
		}
		else if (type == 3) {
			this.backgroundColor = 16776355;
		}
		else if (type == 1 || type == 2) {
			this.backgroundColor = 16577740;
		}
		// Kinds 0 and 3 sit in the menu column starting at y 75, while kinds 1 and 2 span the full
		// 128-pixel width from the top-left corner.
		if (type == 0 || type == 3) {
			this.width = screen.menuWidth - 1;
			this.height = 128 - 43 - KakuroCanvas.fontHeight;
			this.x = screen.menuX;
			this.y = 75;
		}
		else if (type == 1) {
			this.width = 128;
			int maxHeight = 160 - KakuroCanvas.fontHeight - KakuroCanvas.characterSprite.getTileHeight(0) - 10;
			this.height = 75 >= maxHeight ? 75 : maxHeight;
			this.height = 75;
			this.x = 0;
			this.y = 0;
		}
		else if (type == 2) {
			this.width = 128;
			this.height = 65;
			this.x = 0;
			this.y = 0;
		}
		// A 4-pixel frame plus 2 pixels of padding insets the text by 6 on each side, so its size
		// shrinks by 12; for kind 2 this gives text at 6,6 sized 116 by 53.
		this.textX = this.x + 4 + 2;
		this.textY = this.y + 4 + 2;
		this.textWidth = this.width - 8 - 4;
		this.textHeight = this.height - 8 - 4;
		// A title takes one font row at the top, so the text area moves down and shrinks by
		// fontHeight.
		if (!title.equals(""))
		{
			this.textY += KakuroCanvas.fontHeight;
			this.textHeight -= KakuroCanvas.fontHeight;
		}
		this.wrappedLines = this.font.wrap(text.toCharArray(), this.textWidth);
		int testHeight = this.wrappedLines.length * (this.font.charHeight + this.font.lineGap);
		if (testHeight > this.textHeight) {
			// text does not fit: make room for a scroll bar and wrap again
			this.scrollable = true;
			// The bar takes 8 pixels from the text width, so the text is wrapped again and may
			// gain lines; kind 0 then re-centres the narrower column in the menu.
			this.scrollBarWidth = 8;
			this.textWidth -= this.scrollBarWidth;
			if (type == 0) {
				this.textX = screen.menuX + (screen.menuWidth - this.textWidth >> 1);
			}
			this.wrappedLines = this.font.wrap(text.toCharArray(), this.textWidth);
			// The bar sits 4 pixels right of the text column and spans the full text height.
			this.scrollX = this.textX + this.textWidth + 4;
			this.scrollY = this.textY;
			this.scrollTrackHeight = this.textHeight;
		}
		else
		{
			// Text that fits is centred vertically, with half the free height above it, plus
			// fontHeight when a title occupies the top row.
			if (!title.equals(""))
				this.textY = this.y + 4 + 2 + (this.textHeight >> 1) - (testHeight >> 1) + KakuroCanvas.fontHeight;
			else
				this.textY = this.y + 4 + 2 + (this.textHeight >> 1) - (testHeight >> 1);
		}
		// A scrollable box always has more wrapped lines than this, because its text overflowed
		// the area, so the scroll divisors used later stay positive.
		this.linesPerPage = this.textHeight / (this.font.charHeight + this.font.lineGap);
	}
	
	public final void paint(Graphics g) {
		KakuroCanvas.clipToScreen(g);
		if (this.screen.state == 2 && !this.screen.showOverlay)
			this.screen.paintBackground(g);
		g.setColor(this.backgroundColor);
		g.fillRect(this.x, this.y, this.width, this.height);
		g.setColor(10704387);
		g.drawRect(this.x, this.y, this.width - 1, this.height);
		if (!this.label.equals(""))
			KakuroCanvas.paintButton(g, this.x, this.y, this.width, KakuroCanvas.fontHeight, this.label);
		// The clip reaches 6 pixels above textY, matching the top inset.
		g.setClip(this.textX, this.textY - 2 - 4, this.textWidth, this.textHeight + 2 + 4);
		this.font.drawLines(g, this.text.toCharArray(), this.wrappedLines, this.textX, this.textY - (this.scrollOffset % (this.font.charHeight + this.font.lineGap)), this.textWidth, Graphics.HCENTER, this.scrollOffset / (this.font.charHeight + this.font.lineGap), this.linesPerPage + 2);
		if (this.mode == 3) {
			// Typed text is cut to 8 characters, then drawn two lines below the prompt.
			if (KakuroCanvas.typedText.length() >= 8) {
				KakuroCanvas.typedText.delete(8, KakuroCanvas.typedText.length());
			}
			g.setClip(0, 0, 128, 160);
			g.setColor(16776355);
			this.font.drawString(g, KakuroCanvas.typedText.toString(), this.textX + (this.textWidth >> 1), this.textY + 2 * (this.font.charHeight + this.font.lineGap), Graphics.HCENTER);
		}
		if (this.scrollable) {
			g.setClip(0, 0, 128, 160);
			int thumbHeight = this.scrollTrackHeight - 2;
			g.setColor(10835715);
			g.fillRect(this.scrollX + 1, this.scrollY + 1, 2, thumbHeight - 1);
			g.setColor(13017146);
			g.fillRect(this.scrollX + 1 + 1, this.scrollY + 1 + 1, 1, thumbHeight - 1);
			g.fillRect(this.scrollX + 1, this.scrollY + 1 + thumbHeight - 1, 2, 1);
			// Thumb length is the visible share of the total text height, with a minimum of 3. Its
			// top moves down the track as scrollOffset goes from 0 to its maximum.
			int thumbSize = (thumbHeight - 4) * this.textHeight / (this.wrappedLines.length * (this.font.charHeight + this.font.lineGap));
			if (thumbSize < 3)
				thumbSize = 3;
			g.setColor(10835715);
			g.fillRect(this.scrollX, this.scrollY + 1 + 2 + this.scrollOffset * (thumbHeight - 4 - thumbSize) / ((this.wrappedLines.length - this.linesPerPage) * (this.font.charHeight + this.font.lineGap)), 4, thumbSize);
			g.setColor(16383641);
			g.fillRect(this.scrollX + 1, this.scrollY + 1 + 3 + this.scrollOffset * (thumbHeight - 4 - thumbSize) / ((this.wrappedLines.length - this.linesPerPage) * (this.font.charHeight + this.font.lineGap)), 2, thumbSize - 2);
		}
		if (KakuroCanvas.mode != 9) {
			this.paintSoftKeys(g);
		}
		if (this.kind == 1 || this.kind == 2) {
			this.screen.paintSeparator(g, this.height);
			this.screen.paintScrollBar(g, this.height);
		}
	}
	
	/**
	 * Mode 2 shows no soft keys. In mode 3, the counter replaces the cancel key once any text is
	 * typed; otherwise cancel takes precedence over back.
	 */
	private void paintSoftKeys(Graphics g) {
		if (this.mode == 2)
			return;
		KakuroCanvas.clipToScreen(g);
		KakuroCanvas.paintBanner(g, 0, 160 - KakuroCanvas.fontHeight, 128);
		if (this.allowsConfirm)
			this.screen.paintConfirmKey(g);
		if (this.mode == 3) {
			if (KakuroCanvas.typedText.length() != 0)
				this.screen.paintCounter(g);
			else if (this.allowsCancel)
				this.screen.paintCancelKey(g);
		}
		else if (this.allowsCancel)
			this.screen.paintCancelKey(g);
		else if (this.allowsBack)
			this.screen.paintBackKey(g);
		this.screen.paintPanelBorder(g, 0, 160 - KakuroCanvas.fontHeight);
	}
	
	/**
	 * Blocks until update ends the loop. In mode 1 the result is 1 for confirm and 2 for key 6; in
	 * other modes it stays 0. The box is published in parent.dialog first, because update writes
	 * the result through screen.dialog.
	 */
	public static int showDialog(String text, String title, int containerType, int editorType, KakuroCanvas parent, boolean allowConfirm, boolean allowCancel, boolean allowBack) {
		parent.dialog = new MessageBox(text, title, containerType, editorType, parent, allowConfirm, allowCancel, allowBack);
		parent.dialog.runLoop();
		int result = parent.dialog.result;
		parent.dialog = null;
		System.gc();
		return result;
	}
	
	/**
	 * Runs a mode-3 box of kind 0 with no title. It returns an empty string when the user backs
	 * out with nothing typed, or a length within minLength..maxLength when confirmed.
	 */
	public static String showTextInput(String prompt, KakuroCanvas parent, int minLength, int maxLength, boolean allowConfirm, boolean allowCancel, boolean allowBack) {
		parent.dialog = new MessageBox(prompt, "", 0, 3, parent, allowConfirm, allowCancel, allowBack);
		parent.dialog.maxLength = maxLength;
		parent.dialog.minLength = minLength;
		KakuroCanvas.textInputMode = true;
		if (KakuroCanvas.typedText.length() > 0)
			KakuroCanvas.typedText.delete(0, KakuroCanvas.typedText.length());
		parent.dialog.runLoop();
		KakuroCanvas.textInputMode = false;
		parent.dialog = null;
		System.gc();
		return KakuroCanvas.typedText.toString();
	}
	
	/**
	 * The box gets no key handling: it is painted once, the caller blocks until waitThread
	 * finishes, and then the box is removed.
	 */
	public static void showAndWait(String text, String title, int containerType, int editorType, KakuroCanvas parent, Thread waitThread, boolean allowConfirm, boolean allowCancel, boolean allowBack) throws Exception {
		parent.dialog = new MessageBox(text, title, containerType, editorType, parent, allowConfirm, allowCancel, allowBack);
		parent.repaint();
		parent.serviceRepaints();
		waitThread.join();
		parent.dialog = null;
		System.gc();
	}
	
	public final void update() {
		// Holding key 1 or 15 scrolls forward 3 pixels per tick, clamped to the last page; with 10
		// lines, 4 per page and line height 10, the limit is 60.
		if (KakuroCanvas.keyDown[1] || KakuroCanvas.keyDown[15]) {
			if (this.scrollable) {
				this.scrollOffset += 3;
				if (this.scrollOffset >= (this.wrappedLines.length - this.linesPerPage) * (this.font.charHeight + this.font.lineGap))
					this.scrollOffset = (this.wrappedLines.length - this.linesPerPage) * (this.font.charHeight + this.font.lineGap);
			}
		}
		else if (KakuroCanvas.keyDown[0] || KakuroCanvas.keyDown[9]) {
			if (this.scrollable) {
				this.scrollOffset -= 3;
				if (this.scrollOffset < 0)
					this.scrollOffset = 0;
			}
		}
		switch (this.mode) {
		case 0:
			// Mode 0 closes on confirm keys 5, 4 or 12 when confirm is allowed, or on key 6 when
			// back or cancel is allowed, and result stays 0.
			if ((!this.allowsConfirm || (KakuroCanvas.keyPressedNow[5] <= 0 && KakuroCanvas.keyPressedNow[4] <= 0 && KakuroCanvas.keyPressedNow[12] <= 0)) && ((!this.allowsBack && !this.allowsCancel) || KakuroCanvas.keyPressedNow[6] <= 0))
				break;
			this.running = false;
			break;
		case 1:
			// Key 6 closes a mode-1 box even when cancel and back are not allowed.
			if (this.allowsConfirm && (KakuroCanvas.keyPressedNow[5] > 0 || KakuroCanvas.keyPressedNow[4] > 0 || KakuroCanvas.keyPressedNow[12] > 0)) {
				this.running = false;
				this.screen.dialog.result = 1;
			}
			else if (KakuroCanvas.keyPressedNow[6] > 0) {
				this.running = false;
				this.screen.dialog.result = 2;
			}
			break;
		case 3:
			// Confirm closes only when the typed length lies within minLength..maxLength, and key
			// 12 does not confirm here.
			if (this.allowsConfirm && (KakuroCanvas.keyPressedNow[5] > 0 || KakuroCanvas.keyPressedNow[4] > 0)) {
				if (KakuroCanvas.typedText.length() >= this.minLength && KakuroCanvas.typedText.length() <= this.maxLength)
					this.running = false;
				break;
			}
			if (!this.allowsBack && !this.allowsCancel || KakuroCanvas.keyPressedNow[6] <= 0)
				break;
			// Key 6 acts as backspace and closes the box only once the text is empty.
			if (KakuroCanvas.typedText.length() > 0)
				KakuroCanvas.typedText.deleteCharAt(KakuroCanvas.typedText.length() - 1);
			else
				this.running = false;
			break;
		}
	}
	
	/**
	 * Each pass runs any 80 ms ticks now due, flushes the screen and sleeps 10 ms.
	 */
	private void runLoop() {
		this.running = true;
		long offset = System.currentTimeMillis();
		long lastTick = 0L;
		// fixed 80 ms ticks; when far behind, skip ahead instead of catching up
		while (this.running) {
			long now = System.currentTimeMillis() - offset;
			// Lag beyond 6400 ms, which is 80 ticks, is dropped by moving offset forward: at 10000
			// ms behind, 3600 ms is discarded and 80 ticks run.
			if (now - lastTick > 6400L) {
				offset += (now - lastTick - 6400L);
				now -= now - lastTick - 6400L;
			}
			// Checking running here stops the remaining ticks once one tick closes the box.
			while (lastTick < now && this.running) {
				lastTick += 80L;
				this.tick();
			}
			this.screen.flush();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {}
		}
	}
	
	private void tick() {
		KakuroCanvas.updateKeys();
		this.update();
	}
}
