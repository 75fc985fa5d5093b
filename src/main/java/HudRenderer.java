/*
 * Works out where the heads-up display goes on a 240 by 304 screen and draws it each frame.
 * loadSprite must run with controls 0, 1 and 2 before control 5, because the layout step reads
 * frame sizes from sprite slots 0, 1 and 4. Positions are stored as x,y pairs in layout and looked
 * up by pair index. paintHud picks what to draw from Config state, sets the shared graphics field
 * used by the drawing helpers, and records the bounds of tagged sprites in spriteRecords. It then
 * hands over to GameLogic.paint.
 */
import javax.microedition.lcdui.Graphics;

final class HudRenderer {
	private static int barWidth;
	/**
	 * Indexed by the slot value in balls[i][25]; a 1 marks a slot whose ball cell is occupied.
	 */
	private static byte[] slotFlags;
	/**
	 * Five shorts per tagged sprite: x, y, width, height and tag. Fifty shorts hold ten records
	 * per paint.
	 */
	private static short[] spriteRecords;
	/**
	 * Next free index in spriteRecords, always a multiple of five; paintHud resets it to zero.
	 */
	private static int recordCount;
	private static Graphics graphics;
	private static Sprite[] sprites = new Sprite[5];
	/**
	 * Thirty-three x,y pairs; pair n is at layout[2n] and layout[2n+1].
	 */
	private static short[] layout;

	static {
		layout = new short[66];
		spriteRecords = new short[50];
		slotFlags = new byte[16];
	}
	
	/**
	 * Returns true only for a control outside 0 to 5. Each load step fills its sprite slot only if
	 * the slot is still null, so calling it again keeps the sprite already loaded.
	 */
	public static boolean loadSprite(int control) {
		switch(control) {
			case 5: // computes the layout positions
				int frame8Width, frame7Width;
				int unit = sprites[0].frameWidth(0);
				
				layout[0] = (short)4;
				// With a frame 0 width of 20, pair 0 is (4, 280), 4 pixels in from the left and
				// bottom edges. Pair 1 mirrors it on the right at 240 - 20 - 4 = 216.
				layout[1] = (short)(304 - unit - 4);
				
				layout[2] = (short)(240 - unit - 4);
				layout[3] = (short)(304 - unit - 4);
					
				layout[38] = layout[0];
				layout[39] = (short)(layout[1] - 15 - 4);
				
				layout[40] = layout[2];
				layout[41] = (short)(layout[3] - 15 - 4);	
				
				// barWidth is 110 percent of the width of frame 8, so a 30-pixel frame gives 33.
				barWidth = 110 * sprites[0].frameWidth(8) / 100;
				
				layout[18] = (short)120;
				layout[19] = (short)(4 + sprites[0].frameHeight(8) / 2 + sprites[0].frameHeight(6)*150/100);
								
				frame8Width = sprites[0].frameWidth(8);
				frame7Width = sprites[0].frameWidth(7);
				
				layout[6] = (short)(10*frame7Width/100);
				layout[7] = (short)4;
				layout[8] = (short)(layout[6] + sprites[0].frameWidth(6));
				layout[9] = layout[7];
				
				layout[10] = (short)(65*frame8Width/100);
				layout[11] = layout[19];

				layout[46] = layout[6];
				layout[47] = (short)(layout[7] + sprites[0].frameHeight(7)/6);
				
				layout[12] = (short)(240 - 110*frame7Width/100);
				layout[13] = layout[7];
				
				layout[14] = layout[12];
				layout[15] = layout[7];
				
				layout[16] = (short)(240 - 65*frame8Width/100);
				layout[17] = layout[19];
				
				layout[48] = layout[12];
				layout[49] = layout[47];
				
				layout[4] = (short)6;
				layout[5] = (short)234;
				
				layout[42] = (short)4;
				layout[43] = (short)(4 + sprites[0].frameHeight(8) / 2  + sprites[0].frameHeight(6)*200/100);
				
				layout[44] = (short)172;
				layout[45] = (short)(4 + sprites[0].frameHeight(8) / 2  + sprites[0].frameHeight(6)*200/100);
				
				layout[28] = (short)12;
				layout[29] = (short)15;
				
				layout[20] = (short)(240 - sprites[4].frameWidth(0));
				layout[21] = (short)(304 - sprites[4].frameHeight(0) - unit*120/100);
				
				layout[24] = (short)120;
				layout[25] = (short)152;
				
				layout[30] = (short)(layout[24] - (sprites[1].frameWidth(0) >> 1) + sprites[1].frameWidth(3) *60/100);
				layout[31] = (short)(layout[25] - (sprites[1].frameHeight(0) >> 1) + sprites[1].frameHeight(3)*60/100);
				
				layout[32] = (short)(layout[24] + (sprites[1].frameWidth(0) >> 1) - sprites[1].frameWidth(3) *60/100);
				layout[33] = (short)(layout[25] - (sprites[1].frameHeight(0) >> 1) + sprites[1].frameHeight(3)*60/100);
				
				layout[34] = layout[24];
				layout[35] = (short)(layout[25] + 34 + sprites[1].frameHeight(1)*50/100);
				
				layout[36] = (short)(layout[24] - (sprites[1].frameWidth(0) >> 1));
				layout[37] = (short)(layout[25] - (sprites[1].frameHeight(0) >> 1));
				
				layout[26] = (short)120;
				// The text baseline moves up by half the sum of the frame width and
				// GameLogic.getStatValue().
				layout[27] = (short)(304 - (unit + GameLogic.getStatValue())/2);
				
				return false;
				
			case 4:
				if (sprites[2] == null) {
					sprites[2] = GameLogic.faceSprites;
				}
				return false;
			case 2: // power bar sprite
				if (sprites[4] == null) sprites[4] = Sprite.loadSprite("/power.spr");
				return false;
			case 1: // HUD sprite
				if (sprites[0] == null) sprites[0] = Sprite.loadSprite("/hud.spr");
				return false;
			case 0:
				if (sprites[1] == null) sprites[1] = Sprite.loadSprite("/swerve.spr");
				return false;
			case 3:
				return false;
			default:
				return true;
		}
	}	
	
	public static void paintHud(Graphics g) {
		int rightTextBase;
		int leftTextBase;
		int leftTextIdx;
		int textBase;
		int rightTextIdx;
		int panel = Config.panelKind;

		// drawRecordedSprite draws with this field, so it must be set before any sprite is drawn.
		graphics = g;
		
		g.setClip(0, 0, 240, 304);
		

		// Tagged sprite records are rebuilt from zero on every paint.
		recordCount = 0;
		
		if (GameCanvas.screenMode != 7) {
			switch(Config.screenPanel) {
				case 0:
					switch(Config.panelKind) {
						case 0:
							panel = 0;
						case 1:
						case 5:
							
							// panel starts as Config.panelKind, so this picks one of three text
							// pairs for panel kinds 0, 5 and 1.
							if (panel == 0) {
								leftTextBase = 132;
								leftTextIdx = 56;
								rightTextBase = 485;
								rightTextIdx = GameLogic.currentLevelId;
							} else if (panel == 5) {
								leftTextBase = 481;
								leftTextIdx = 0;
								rightTextBase = 481;
								rightTextIdx = 1;
							} else {
								leftTextBase = 132;
								leftTextIdx = 54;
								rightTextBase = leftTextBase;
								rightTextIdx = 55;
							}
														
							// While gameState is in 45..61, the panel images and the substate 2
							// slot icons are skipped.
							if (!(Config.gameState >= 45 && Config.gameState <= 61)) {
								GameLogic.drawTextAt(g, layout[8], layout[9], leftTextBase, leftTextIdx, 20);
								
								GameLogic.drawTextAt(g, layout[14], layout[15], rightTextBase, rightTextIdx, 24);
								
								if (Config.opponentType == 0) {
									drawLayoutSprite(0, 6, 23, -1);
								} else {
									drawLayoutSprite(0, 7, 24, -1);
								}
							}

								switch(Config.subState) {
									case 2: {
										if (Config.gameState >= 45 && Config.gameState <= 61) {
											break;
										}
										
										int occupied = 0;
										int drawn = 0;
										// balls[i][25] indexes slotFlags, so it must stay
										// below 16. The count occupied covers every occupied cell, but
										// only slots 1 to 9 are drawn.
										for (int i=1; i<16; i++) {
											if(Config.balls[i][21] != 0) {
												slotFlags[Config.balls[i][25]] = 1;
												occupied++;
											} else {
												slotFlags[Config.balls[i][25]] = 0;
											}
										}
										for (int i=1; i<10; i++) {
											if(slotFlags[i] != 0) {
												// Centers the drawn icons on 152, one barWidth
												// apart. With occupied=3 the first lands at 152 - barWidth.
												drawSprite(0, 13+i, barWidth + 3, (304 + (((drawn<<1) - (occupied-1))*barWidth))>>1);
												drawn++;
											}
										}
										break;
									}
									case 0:
									case 1:
										// A negative colour draws nothing. Colour 0 and any other
										// colour swap which of two frames goes to layout pairs 5
										// and 8; subState 1 uses frames 8 and 9, subState 0 uses
										// frames 11 and 12.
										if(Config.playerColours[0] >= 0) {
											if (Config.playerColours[0] == 0) {
												if (Config.subState == 1) {
													drawLayoutSprite(0, 8, 5, -1);
													drawLayoutSprite(0, 9, 8, -1);
												} else {
													drawLayoutSprite(0, 12, 5, -1);
													drawLayoutSprite(0, 11, 8, -1);
												}												
												
												
											} else {
												if (Config.subState == 1) {
													drawLayoutSprite(0, 9, 5, -1);
													drawLayoutSprite(0, 8, 8, -1);
												} else {
													drawLayoutSprite(0, 11, 5, -1);
													drawLayoutSprite(0, 12, 8, -1);
												}												
											}											
										}
										break;
									
									default:
										break;
								}
							
								
							break;
					}
					break;
				case 1:
						if (!(Config.gameState >= 45 && Config.gameState <= 61)) {	
							// Bit 2048 of the item's flags shows the text statValue/limit, where
							// the limit is the next itemFlags entry. The text calls run in the
							// order reset, begin, append, draw and end.
							if ((Config.itemFlags[Config.cursorIndex] & 2048) != 0) {
								GameLogic.resetText();
								GameLogic.beginText();

								GameLogic.appendNumber(Config.statValue);
								GameLogic.appendString("/");
								GameLogic.appendNumber(Config.itemFlags[Config.cursorIndex+1]);
								
								GameLogic.drawTextAt(g, layout[28], layout[29], 32768, 0, 20);
								GameLogic.endText();
							}
						}		
						break;
				case 2:
				default:
						break;
			}						
		}
		
		switch(Config.gameState) {
			case 11: {
				drawLayoutSprite(0, 0, 0, 3);
				drawLayoutSprite(0, 4, 1, 0);

				textBase = 512;
				GameLogic.drawTextAt(g, layout[26], layout[27], textBase, 0, 17);
				break;
			}
			case 49:
			case 3:
				// State 49 shares this label but draws nothing.
				if (Config.gameState != 49) {
					drawLayoutSprite(0, 1, 0, 2);
					drawLayoutSprite(0, 4, 1, 0);
					
					textBase = 512;
					GameLogic.drawTextAt(g, layout[26], layout[27], textBase, 1, 17);
				}
				break;
			case 5:
			case 58: {
				// State 58 skips the panel frames and text but still draws the controls below.
				if (Config.gameState != 58) {
					if (Config.swapMode == 1) {
						drawLayoutSprite(0, 33, 0, 4);
					} else {
						drawLayoutSprite(0, 2, 0, 4);
					}			
					drawLayoutSprite(0, 1, 1, 1);
					textBase = 512;
					GameLogic.drawTextAt(g, layout[26], layout[27], textBase, 3, 17);
				}
					
				drawLayoutSprite(4, 0, 10, 9);
				
				int frame = -1;
				switch(Config.tabIndex) {
					case 1:
						// Each tab counts its frames down from a fixed base, 8 or 11, by tabPage.
						frame = 8 - Config.tabPage;
						break;
					case 2:
						frame = 11 - Config.tabPage;
						break;
				}
				
				if (frame != -1) {
					drawLayoutSprite(4, frame, 10, -1);
				}
				
				// The thumb is drawn only when there is no drag. It moves 10/8 of a pixel per
				// slider unit, and y goes up as sliderY grows.
				if (Config.dragX == 0 && Config.dragY == 0) {
					drawSprite(4, 5, layout[20] + 10*Config.sliderX/8, layout[21] - 10*Config.sliderY/8); 				
				}
				
				if(Config.dragX < 0) {
					drawLayoutSprite(4, 3, 10, -1);
				}
				if (Config.dragX > 0) {
					drawLayoutSprite(4, 2, 10, -1);
				}
				if (Config.dragY != 0) {
					drawLayoutSprite(4, 4, 10, -1);
				}
				
				// Limits drawing to the height of frame 0, so frame 1, shifted down by
				// 100*scrollPos/42 pixels (50 for scrollPos 21), is cut off below. The clip is
				// then reset so later drawing is not cut.
				g.setClip(0, layout[21], 240, sprites[4].frameHeight(0));
				sprites[4].drawFrame(g, layout[20], layout[21] + 100*Config.scrollPos/42, 1, 0, 20);
				g.setClip(0, 0, 240, 304);
							
				break;
			}
			case 52:
				drawLayoutSprite(0, 1, 19, 2);
				break;
			case 4:
			case 54:
			case 56: {
				// States 54 and 56 skip the panel frames but still draw the text and controls.
				if (Config.gameState != 54 && Config.gameState != 56) {
					if (Config.gameState != 4) {
						drawLayoutSprite(0, 3, 19, 3);
						drawLayoutSprite(0, 0, 20, 1);
					} else {
						drawLayoutSprite(0, 3, 0, 3);
						drawLayoutSprite(0, 0, 1, 1);
					}
				}
				
				textBase = 512;
				
				int anchor;
				
				// Every state but 4 passes anchor 33 to drawTextAt; state 4 passes 17.
				if (Config.gameState != 4) {
					anchor = 33;
				} else {
					anchor = 17;
				}
				
				GameLogic.drawTextAt(g, layout[26], layout[27], textBase, 2, anchor);
				
				
				drawLayoutSprite(1, 0, 12, -1);
				
				int frame = -1;
				switch(Config.tabIndex) {
					case 1:
						// Unlike state 5, these tab frames count upward from 5 or 8 by tabPage.
						frame = 5 + Config.tabPage;
						break;
					case 2:
						frame = 8 + Config.tabPage;
						break;
				}
				
				if (frame != -1) {
					drawLayoutSprite(1, frame, 12, -1);
				}
				
				if (Config.dragX == 0 && Config.dragY == 0) {
					int offsetX = Config.scrollX*34/34;
					int offsetY = Config.scrollY*34/34;
					drawSprite(1, 4, layout[24] + offsetX, layout[25] - offsetY); 				
				}
				
				if(Config.dragX < 0) {
					drawLayoutSprite(1, 2, 12, -1);
				}
				if (Config.dragX > 0) {
					drawLayoutSprite(1, 3, 12, -1);
				}
				if (Config.dragY != 0) {
					drawLayoutSprite(1, 1, 12, -1);
				}
				
				break;
			}
			case 55:
				break;
			case 59: 
				drawLayoutSprite(0, 2, 19, -1);
				break;		
			case 9:
			case 17:

			case 26:
			case 34:

			case 36:
			case 37:
			case 39:
			
			case 45:
			case 46:
			case 47:
			case 48:

			case 50:
			case 51:

			case 53:

			case 57:
			case 60:
			case 61:			
				// These states draw no panel for the game state.
				break;
			default:
				// Any state not listed draws frame 4 at layout pair 1 unless screenMode is 7.
				if (GameCanvas.screenMode != 7) {
					drawLayoutSprite(0, 4, 1, 0);					
				}

				break;
		}
		
		g.setClip(0, 0, 240, 304);
		// Sets the repaint flag before GameLogic.paint draws over the HUD.
		GameLogic.repaintFlag = 1;
		GameLogic.paint(g);
	}

	private static void drawLayoutSprite(int spriteIdx, int frame, int layoutIdx, int tag) {
		// layoutIdx is a pair index; for example 12 reads layout[24] and layout[25], which is
		// (120, 152).
		drawRecordedSprite(spriteIdx, frame, layout[layoutIdx << 1], layout[(layoutIdx << 1) + 1], tag);
	}

	private static void drawSprite(int spriteIdx, int frame, int x, int y) {
		drawRecordedSprite(spriteIdx, frame, x, y, -1);
	}

	private static void drawRecordedSprite(int spriteIdx, int frame, int x, int y, int tag) {
		sprites[spriteIdx].drawFrame(graphics, x, y, frame, 0, 0);
		// remember position, size and tag of the drawn frame
		if (tag != -1) {
			spriteRecords[recordCount] = (short)x;
			spriteRecords[recordCount + 1] = (short)y;
			spriteRecords[recordCount + 2] = (short)sprites[spriteIdx].frameWidth(frame);
			spriteRecords[recordCount + 3] = (short)sprites[spriteIdx].frameHeight(frame);
			spriteRecords[recordCount + 4] = (short)tag;

			recordCount += 5;
		}
	}
}
