/*
 * Draws a 3D pool table view in two phases. loadStep builds the resources one numbered step at a
 * time. render then paints each frame from the shared Config state. render picks camera parameters
 * and rebuilds the table and the cushions facing the viewpoint only when the camera changed or the
 * game state asks for direct drawing; otherwise it copies a cached offscreen image. Each present
 * ball is projected, its screen box and depth are written back into its Config.balls row, and it
 * is linked into depth buckets so balls are painted far to near over their shadows and the aim
 * path, followed by the remaining cushions, the aiming guide and the HUD.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SplashScreen
{
//<editor-fold defaultstate="collapsed" desc="Game">
  private static int cameraTilt = -341;
  /**
   * Camera state chosen by render each frame: angles use 2048 steps per turn (masked with 2047,
   * cosine read 512 steps ahead), positions are whole table units, and cameraDistance is scaled by
   * 2^14 once a preset is picked.
   */
  private static int cameraHeading;
  private static int cameraX;
  private static int cameraZ;
  private static int cameraDistance = 5242880;
  /**
   * Camera values of the last frame that rebuilt the view; any difference from the current ones
   * triggers Renderer3D.setView and a redraw of the cached table.
   */
  private static int lastCameraTilt;
  private static int lastCameraHeading;
  private static int lastCameraX;
  private static int lastCameraZ;
  private static int lastCameraDistance;
  /**
   * Mesh arrays as loaded and shaded in place; element 0 holds the position of the element that
   * gives the count used to size the projection buffers.
   */
  private static int[] tableMesh;
  /**
   * Indexed like cushionPlanes, so one index from classifyCushions selects both a cushion's plane
   * and its mesh.
   */
  private static int[][] cushionMeshes = new int[4][];
  /**
   * Work buffers handed to Renderer3D.drawFaces with their mesh, three ints per counted entry;
   * allocated once in load step 7 and kept by unloadModels.
   */
  private static int[] tableVertices;
  private static int[] tableColors;
  private static int[][] cushionVertices = new int[4][];
  private static int[][] cushionColors = new int[4][];
  private static Image shadowImage;
  /**
   * Four unsigned bytes per ball size, found at (32 - size) * 4: clip width, clip height, then the
   * x and y offsets of that shadow inside shadowImage.
   */
  private static byte[] shadowClipData;
  /**
   * One run list per ball size, indexed by 32 minus the size; each run is four bytes (x, y, width,
   * height) relative to the ball's top-left, and a list ends at the first negative x.
   */
  private static byte[][] ballRectRuns;
  /**
   * Same run format and indexing as ballRectRuns, painted over the ball body for shades above 8;
   * the last size has an empty list.
   */
  private static byte[][] ballHighlightRuns = {
    {2, 8, 28, 16, 1, 12, 30, 12, 0, 13, 32, 6, -1},
    {2, 8, 27, 15, 1, 9, 29, 13, 0, 13, 31, 5, -1},
    {2, 7, 26, 16, 1, 9, 28, 12, 0, 12, 30, 6, -1},
    {2, 7, 25, 15, 1, 8, 27, 13, 0, 12, 29, 5, -1},
    {2, 7, 24, 14, 1, 8, 26, 12, 0, 12, 28, 4, -1},
    {2, 7, 23, 13, 1, 8, 25, 11, 0, 11, 27, 5, -1},
    {2, 7, 22, 12, 1, 8, 24, 10, 0, 10, 26, 6, -1},
    {1, 7, 23, 11, 0, 10, 25, 5, -1},
    {1, 7, 22, 10, 0, 9, 24, 6, -1},
    {1, 6, 21, 11, 0, 9, 23, 5, -1},
    {1, 6, 20, 10, 0, 9, 22, 5, -1},
    {1, 6, 19, 9, 0, 8, 21, 5, -1},
    {1, 6, 18, 8, 0, 8, 20, 4, -1},
    {1, 5, 17, 9, 0, 7, 19, 5, -1},
    {1, 5, 16, 8, 0, 7, 18, 4, -1},
    {1, 5, 15, 7, 0, 6, 17, 5, -1},
    {1, 4, 14, 8, 0, 5, 16, 6, -1},
    {1, 4, 13, 7, 0, 5, 15, 5, -1},
    {1, 4, 12, 6, 0, 5, 14, 4, -1},
    {1, 4, 11, 5, 0, 5, 13, 3, -1},
    {1, 3, 10, 1, 0, 4, 12, 4, -1},
    {1, 3, 9, 5, 0, 4, 11, 3, -1},
    {1, 3, 8, 4, 0, 4, 10, 2, -1},
    {0, 3, 9, 3, -1},
    {1, 2, 6, 1, 0, 3, 8, 2, -1},
    {0, 2, 7, 3, -1},
    {0, 2, 6, 2, -1},
    {0, 1, 5, 3, -1},
    {0, 1, 4, 2, -1},
    {0, 1, 3, 1, -1},
    {0, 0, 1, 2, -1},
    {-1}
  };
  /**
   * Indexed by the shade in balls[i][25]; entries 9 to 15 repeat 1 to 7, because shades above 8
   * paint the body with entry 0 and only the highlight runs in their own colour.
   */
  private static int[] ballColors = {
    16777215, 16763411, 2248844, 15794176, 6750371, 16740352,
    29980, 7864332, 0, 16763411, 2248844, 15794176,
    6750371, 16740352, 29980, 7864332
  };
  /**
   * Heads of per-depth linked lists threaded through balls[i][26], with -1 as empty; a ball goes
   * to bucket depth >> 19, so depths must stay below 64 << 19.
   */
  private static int[] depthBuckets = new int[64];
  // Never read
  private static final byte[] frameColumns = {
    1, 0, 1, 2, 3, 4, 3, 4, 7, 6, 5, 6, 3, 4, 3, 4, 1, 0, 1, 2, 3, 4, 3, 4,
    7, 6, 5, 6, 3, 4, 3, 4, 0, 1, 0, 0, 0, 2, 3, 0, 4, 5, 4, 5, 0,
    6, 0, 7, 0, 1, 2, 3, 4, 5, 5, 4, 6, 7, 6, 6, 4, 5, 5, 4, 0,
    1, 2, 3, 4, 5, 6, 3, 1, 7, 1, 3, 5, 6, 5, 3
  };
  // Never read
  private static final byte[] frameRows = {
    0, 1, 0, 1, 2, 3, 2, 3, 0, 1, 0, 1, 2, 3, 2, 3, 0, 1, 0, 1, 2, 3, 2, 3,
    0, 1, 0, 1, 2, 3, 2, 3, 2, 2, 3, 2, 0, 1, 0, 1, 2, 2, 0, 1, 2,
    3, 2, 2, 0, 1, 1, 0, 2, 3, 3, 2, 2, 3, 3, 2, 2, 3, 3, 2,
    0, 2, 0, 1, 0, 3, 0, 1, 0, 2, 0, 2, 0, 3, 0, 1
  };
  /**
   * 16.16 table points: a dot (x, z, third drawDot value) at 0..2, a second dot at 3..5, a
   * straight edge from (102,-100) to (-102,-100) at 6..9, and nine points at 10..27 tracing an arc
   * of radius about 50 around (0,-100).
   */
  private static final int[] tableOutline = {
    0, -100 << 16, 10 << 16,
    0, 100 << 16, 10 << 16, 102 << 16, -100 << 16, -102 << 16, -100 << 16, -50 << 16,
    -100 << 16, -46 << 16, -119 << 16, -35 << 16, -135 << 16, -16 << 16, -146 << 16,
    0, -150 << 16, 16 << 16, -146 << 16, 35 << 16, -135 << 16, 46 << 16, -119 << 16,
    50 << 16, -100 << 16
  };
  private static StringBuffer textBuffer = new StringBuffer();
  private static int frameCount;
  /**
   * Cached 240x304 picture of the table and visible cushions, copied to the screen with anchor 20
   * (top-left) on frames that don't draw directly.
   */
  private static Image offscreenImage;
  private static Graphics offscreenGraphics;
  /**
   * Raw ball-run file, held only between load steps 16 and 19.
   */
  private static byte[] ballRectData;
  // Per cushion: a point on its plane and the plane's normal (x, z)
  private static int[] cushionPlanes = {
    -100, 0, 1, 0,
    100, 0, -1, 0,
    0, -200, 0, 1,
    0, 200, 0, -1
  };
  /**
   * Filled by classifyCushions: each of the four cushion indices lands in exactly one list, so the
   * counts add up to 4.
   */
  private static int visibleCushionCount;
  private static int hiddenCushionCount;
  private static int[] visibleCushions = new int[4];
  private static int[] hiddenCushions = new int[4];
//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="Loading">
  public static boolean loadStep(int step)
  {
    // Returns true only once step passes 23; every handled step returns false. Steps must run in
    // ascending order: step 7 needs the meshes of steps 2 to 6, and steps 16 to 19 build on each
    // other. Steps 1 to 7 skip work already done, so repeating them costs nothing.
    switch (step)
    {
      case 0: // Init Camera
        // Flips every bit, so the stored tilt can no longer equal the tilt it held; a render that
        // computes the same camera as before still sees a change and rebuilds the offscreen image.
        lastCameraTilt ^= 0xFFFFFFFF;
        break;
      case 1: // Init Screen
        if (offscreenImage == null)
        {
          // Same 240x304 size as every clip rectangle used in render.
          offscreenImage = Image.createImage(240, 304);
          offscreenGraphics = offscreenImage.getGraphics();
        }
        break;
      case 2: // Table Mesh
        if (tableMesh == null)
        {
          // The null check makes this a one-time load; unloadModels clears the field so this step
          // loads again.
          tableMesh = ResourceLoader.loadIntArray("/table.dds");
          Renderer3D.applyShading(tableMesh);
        }
        return false;
      case 3: // Top Cushion
        if (cushionMeshes[3] == null)
        {
          // Index 3 here must match entry 3 of cushionPlanes, which classifyCushions uses to
          // decide when this mesh is drawn.
          cushionMeshes[3] = ResourceLoader.loadIntArray("/cush_top.dds");
          Renderer3D.applyShading(cushionMeshes[3]);
        }
        return false;
      case 4: // Right Cushion
        if (cushionMeshes[0] == null)
        {
          cushionMeshes[0] = ResourceLoader.loadIntArray("/cush_right.dds");
          Renderer3D.applyShading(cushionMeshes[0]);
        }
        return false;
      case 5: // Bottom Cushion
        if (cushionMeshes[2] == null)
        {
          cushionMeshes[2] = ResourceLoader.loadIntArray("/cush_bot.dds");
          Renderer3D.applyShading(cushionMeshes[2]);
        }
        return false;
      case 6: // Left Cushion
        if (cushionMeshes[1] == null)
        {
          cushionMeshes[1] = ResourceLoader.loadIntArray("/cush_left.dds");
          Renderer3D.applyShading(cushionMeshes[1]);
        }
        return false;
      case 7: // Allocate Projection Buffers
        if (tableVertices == null || tableColors == null)
        {
          // Example: if tableMesh[0] is 5, tableMesh[5] is the count and each buffer gets 3 *
          // count ints; tableMesh must already be loaded.
          int size = tableMesh[tableMesh[0]];
          tableVertices = new int[size * 3];
          tableColors = new int[size * 3];
        }
        for (int i = 0; i < 4; i++)
        {
          if (cushionVertices[i] == null || cushionColors[i] == null)
          {
            int size = cushionMeshes[i][cushionMeshes[i][0]];
            cushionVertices[i] = new int[size * 3];
            cushionColors[i] = new int[size * 3];
          }
        }
        break;
      // Steps 8 to 15 do nothing but still return false, so the caller keeps stepping.
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
        break;
      case 16:
      case 17:
      case 18:
      case 19:
      case 20:
      case 21:
      case 22:
      case 23: // Ballrect loading
        // ballStep runs 0 to 7: the first switch handles 0 to 3 and the second 4 and 5, while 6
        // and 7 do nothing.
        int ballStep = step - 16;
        switch (ballStep)
        {
          case 0:
            ballRectData = ResourceLoader.loadBytes("/ballrects.bin");
            break;
          case 1:
            ballRectRuns = new byte[32][];
            break;
          case 2:
            int p = 0;
            for (int i = 0; i < 32; i++)
            {
              int s;
              // Each record is one count byte followed by count * 4 run bytes. Example: a leading
              // 3 copies 12 bytes into a 13-byte array whose last byte is the -1 the drawing loops
              // stop on.
              s = ballRectData[p];
              s <<= 2;
              p++;

              ballRectRuns[i] = new byte[s + 1];
              System.arraycopy(ballRectData, p, ballRectRuns[i], 0, s);

              p += s;
              ballRectRuns[i][s] = -1;
            }
            break;
          case 3:
            // Drops the raw file once parsed; step 18 must have run first.
            ballRectData = null;
            break;
        }
        switch (ballStep)
        {
          case 4:
            // Only the image of the palette-tinted sheet is kept.
            shadowImage = Sprite.loadSheet("/shadow.png", "/shadowpal.bin", Config.shadowPalette, 1).getImage();
            return false;
          case 5:
            shadowClipData = ResourceLoader.loadBytes("/shadow.bin");
            return false;
        }
        return false;
      default:
        return true;
    }

    return false;
  }

  /**
   * Drops the table and cushion meshes so load steps 2 to 6 fetch them again; the projection
   * buffers, ball runs and shadow data stay. render reads cushion meshes on every frame, so they
   * must be reloaded before it runs.
   */
  public static void unloadModels()
  {
    tableMesh = null;
    for (int c = 0; c < 4; c++)
    {
      cushionMeshes[c] = null;
    }
  }
//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="Render">
  public static void clearDepthBuckets()
  {
    // Needed before the first render: the array starts zero-filled and render would read 0 as ball
    // 0, while render itself resets only the buckets it drew.
    for (int i = 0; i < 64; i++)
    {
      depthBuckets[i] = -1;
    }
  }

  /**
   * Picks the camera, draws or copies the table, projects and depth-sorts the balls into
   * Config.balls, then paints shadows, the aim path, balls, hidden cushions, the aiming guide and
   * the HUD, in that order.
   */
  public static void render(Graphics g)
  {
    frameCount++;

    boolean viewChanged = false;
    boolean fullRedraw = false;
    // In the listed states the camera comes from overrideCamera instead of the player's
    // cameraMode.
    switch (Config.gameState)
    {
      case 12:
      case 27:
      case 28:
      case 29:
      case 30:
      case 32:
      case 60:
      case 61:
        Config.activeCamera = Config.overrideCamera;
        break;
      default:
        Config.activeCamera = Config.cameraMode;
        break;
    }

    // Fixed presets: tilt and heading in 2048ths of a turn, distance and target in table units.
    switch (Config.activeCamera)
    {
      case 0: // Side view
        cameraTilt = -311;
        cameraHeading = 1024;
        cameraDistance = 384;
        cameraX = 0;
        cameraZ = 90;
        break;
      case 1: // Bottom
        cameraTilt = -320;
        cameraHeading = 1262;
        cameraDistance = 165;
        cameraX = -70;
        cameraZ = 169;
        break;
      case 2: // End Forward
        cameraTilt = -316;
        cameraHeading = 1536;
        cameraDistance = 153;
        cameraX = -68;
        cameraZ = 0;
        break;
      case 3: // Bottom
        cameraTilt = -320;
        cameraHeading = 1809;
        cameraDistance = 165;
        cameraX = -70;
        cameraZ = -168;
        break;
      case 4: // Top
        cameraTilt = -320;
        cameraHeading = 785;
        cameraDistance = 165;
        cameraX = 71;
        cameraZ = 169;
        break;
      case 5: // End Back
        cameraTilt = -316;
        cameraHeading = 512;
        cameraDistance = 153;
        cameraX = 69;
        cameraZ = 0;
        break;
      case 6: // Top
        cameraTilt = -320;
        cameraHeading = 238;
        cameraDistance = 165;
        cameraX = 71;
        cameraZ = -168;
        break;
      case 7: // Bottom Zoom
        cameraTilt = -306;
        cameraHeading = 267;
        cameraDistance = 258;
        cameraX = -61;
        cameraZ = 117;
        break;
      case 8: // Top Zoom, flip angle
        cameraTilt = -306;
        cameraHeading = 1780;
        cameraDistance = 258;
        cameraX = 62;
        cameraZ = 117;
        break;
      case 9: // Bottom Zoom
        cameraTilt = -306;
        cameraHeading = 756;
        cameraDistance = 258;
        cameraX = -61;
        cameraZ = -116;
        break;
      case 10: // Top Zoom, flip angle
        cameraTilt = -306;
        cameraHeading = 1291;
        cameraDistance = 258;
        cameraX = 62;
        cameraZ = -116;
        break;
      case 11: // Side view zoom side 2
        cameraTilt = -297;
        cameraHeading = 1024;
        cameraDistance = 273;
        cameraX = 0;
        cameraZ = 152;
        break;
      case 12: // Side view zoom side 1
        cameraTilt = -297;
        cameraHeading = 0;
        cameraDistance = 273;
        cameraX = 0;
        cameraZ = -151;
        break;
      case 13:
      case 14:
      case 24:
        {
          // The zoom presets are chosen by cameraMode, not activeCamera. height is 16.16: for
          // example 16410215 >> 16 gives a distance of 250 table units.
          int height = Config.zoomHeight;

          switch (Config.cameraMode)
          {
            case 13: // Short Zoom
              height = 16410215;
              cameraTilt = -335;
              break;
            case 14: // New Zoom
              height = 13185844;
              cameraTilt = -428;
              break;
            case 24:
              height = Config.zoomHeight;
              cameraTilt = -440;
              break;
            default:
              height = Config.zoomHeight;
              cameraTilt = -Config.zoomTilt;
              break;
          }

          // Centres the view on the cue ball, facing the aim direction.
          cameraHeading = Config.aimAngle;
          cameraX = Config.balls[0][0] >> 16;
          cameraZ = Config.balls[0][1] >> 16;

          if (Config.cameraMode == 24)
          {
            // With at least two aim points, the camera targets the second one at a fixed height of
            // 152 units (9961472 >> 16).
            if (Config.aimPathLength > 1)
            {
              cameraX = Config.aimPath[1][0] >> 16;
              cameraZ = Config.aimPath[1][1] >> 16;
              height = 9961472;
            }
            else
            {
              // Otherwise the target moves back from the cue ball along the aim heading, by the
              // height scaled with the sine of a fixed angle of 440 steps.
              cameraX -= ((height >> 8) * ((MathTables.sinTable[440] >> 8) * (MathTables.sinTable[Config.aimAngle & 2047] >> 8) >> 8)) >> 16;
              cameraZ -= ((height >> 8) * ((MathTables.sinTable[440] >> 8) * -(MathTables.sinTable[(Config.aimAngle + 512) & 2047] >> 8) >> 8)) >> 16;
            }
          }

          cameraDistance = height >> 16;
          break;
        }
      case 16: // Top Zoom, semi ortho
        cameraTilt = -352;
        cameraHeading = 0;
        cameraDistance = 318;
        cameraX = 0;
        cameraZ = -74;
        break;
      case 17: //Top view
        cameraTilt = 0;
        cameraHeading = 0;
        cameraDistance = 600;
        cameraX = 0;
        cameraZ = -20;
        break;
      case 20: // Side view
        cameraTilt = -311;
        cameraHeading = 1024;
        cameraDistance = 384;
        cameraX = 0;
        cameraZ = 90;
        break;
      default: // Side view
        cameraTilt = -311;
        cameraHeading = 1024;
        cameraDistance = 384;
        cameraX = 0;
        cameraZ = 90;
        break;
    }
    // Brings the distance to the same scale as the depth values computed below.
    cameraDistance <<= 14;

    // Only a real change re-sets the view, so static frames can reuse the offscreen image.
    if (lastCameraTilt != cameraTilt || lastCameraHeading != cameraHeading || lastCameraX != cameraX || lastCameraZ != cameraZ || lastCameraDistance != cameraDistance)
    {
      lastCameraTilt = cameraTilt;
      lastCameraHeading = cameraHeading;
      lastCameraX = cameraX;
      lastCameraZ = cameraZ;
      lastCameraDistance = cameraDistance;
      viewChanged = true;
      Renderer3D.setView(cameraTilt, cameraHeading, cameraX, cameraZ, cameraDistance);
    }

    fullRedraw = (Config.cameraMode != 17 && Config.gameState == 3); // Draw the table straight to the screen while aiming
    // States 45 to 61 also draw straight to the screen.
    if ((Config.gameState >= 45) && (Config.gameState <= 61))
    {
      fullRedraw = true;
    }

    if (fullRedraw)
    {
      classifyCushions();
      Renderer3D.setGraphics(g);
      clearScreen(g);
      drawTable();
      drawVisibleCushions();
      // -1 can never equal a value shifted left by 14, so the next buffered frame always rebuilds
      // the offscreen image.
      lastCameraDistance = -1;
    }
    else
    {
      // The table is re-rendered into the cache only when the view moved; otherwise only the copy
      // below is drawn.
      if (viewChanged)
      {
        classifyCushions();
        Renderer3D.setGraphics(offscreenGraphics);
        offscreenGraphics.setClip(0, 0, 240, 304);
        clearScreen(offscreenGraphics);
        drawTable();
        drawVisibleCushions();
      }
      g.setClip(0, 0, 240, 304);
      g.drawImage(offscreenImage, 0, 0, 20);
      Renderer3D.setGraphics(g);
    }

    int camX = cameraX;
    int camZ = cameraZ;
    // The tilt terms are scaled down by 8 bits and the heading terms by 2; the >> 8 on forward
    // later evens out the combined scale.
    int sinTilt = MathTables.sinTable[cameraTilt & 2047] >> 8;
    int cosTilt = MathTables.sinTable[(cameraTilt + 512) & 2047] >> 8;
    int sinHeading = MathTables.sinTable[cameraHeading & 2047] >> 2;
    int cosHeading = MathTables.sinTable[(cameraHeading + 512) & 2047] >> 2;

    int buckMax = 0;
    int buckMin = 64;

    // Sixteen ball slots, one Config.balls row each.
    for (int i = 0; i < 16; i++)
    {
      int eX;
      int eY;
      int eZ;

      // In states 12 and 32, positions come from triples in edgeBallData, with height first, then
      // x and y.
      if ((Config.gameState == 12) || (Config.gameState == 32))
      {
        int edge = Config.edgeBallOffset + i * 3;
        // This value in the height slot marks a ball that is left out.
        if (Config.edgeBallData[edge] == -655360)
        {
          continue;
        }
        eX = Config.edgeBallData[edge + 1] >> 16;
        eY = Config.edgeBallData[edge + 2] >> 16;
        eZ = Config.edgeBallData[edge] >> 16;
      }
      else
      {
        // Index 21 is the presence flag; absent balls are neither projected nor linked.
        if (Config.balls[i][21] == 0)
        {
          continue;
        }

        eX = Config.balls[i][0] >> 16;
        eY = Config.balls[i][1] >> 16;
        eZ = Config.balls[i][2] >> 16;
      }

      int relX = eX - camX;
      int relY = eY - camZ;

      // Rotates the ball's offset from the camera target by the heading; tilt then splits forward
      // into depth and screen-vertical parts.
      int forward = relX * sinHeading - relY * cosHeading;
      forward >>= 8;
      int depth = forward * sinTilt;
      depth += cameraDistance;

      // Balls at or nearer than 32 << 14 are culled. This also keeps depth >> 14 at 32 or more, so
      // the division below cannot be by zero.
      if (depth > 524288)
      {
        int sideways = relX * cosHeading + relY * sinHeading;
        int vertical = forward * cosTilt;
        // Example: with the side-view distance 384 << 14 and a ball level with the target, 3948 /
        // 384 gives size 10.
        int size = 3948 / (depth >> 14);
        if (size > 32)
        {
          size = 32;
        }
        if (size < 2)
        {
          size = 2;
        }

        int screenX;
        int screenY;
        if (i == 0)
        {
          // The stored cue ball position includes its height, the shadow position does not
          int lift = eZ << 6;
          int liftedY = vertical + lift * sinTilt;
          int liftedDepth = depth - lift * cosTilt;
          // The drawn cue ball uses the lifted position, while screenX and screenY stay on the
          // table for its shadow.
          Config.balls[i][18] = sideways * 329 / liftedDepth + 120 - (size >> 1);
          int offsetY = ((-MathTables.sinTable[cameraTilt & 2047] * size) >> 17) + (size >> 1);
          Config.balls[i][19] = liftedY * 329 / liftedDepth + 152 - offsetY;
          screenX = sideways * 329 / depth + 120 - (size >> 1);
          screenY = vertical * 329 / depth + 152 - offsetY;
        }
        else
        {
          screenX = sideways * 329 / depth + 120 - (size >> 1);
          int offsetY = ((-MathTables.sinTable[cameraTilt & 2047] * size) >> 17) + (size >> 1);
          screenY = vertical * 329 / depth + 152 - offsetY;
          Config.balls[i][18] = screenX;
          Config.balls[i][19] = screenY;
        }
        Config.balls[i][20] = size;
        Config.balls[i][23] = depth;

        // Shadows are drawn only for balls larger than 8 pixels and never in modes 16 and 17, so
        // they sit under every ball painted later.
        if ((size > 8) && (Config.cameraMode != 16) && (Config.cameraMode != 17))
        {
          // Shift binds more weakly than minus, so this is (32 - size) * 4, the offset of this
          // size's record.
          int sp = 32 - size << 2;
          if (sp <= (shadowClipData.length - 4))
          {
            // Places the shadow clip so its bottom edge lies 2 pixels below the ball's box.
            int shadowY = screenY + (size - (shadowClipData[sp + 1] & 255) + 2);
            g.setClip(screenX, shadowY, shadowClipData[sp] & 255, shadowClipData[sp + 1] & 255);
            g.drawImage(shadowImage, screenX - (shadowClipData[sp + 2] & 255), shadowY - (shadowClipData[sp + 3] & 255), 20);
          }
        }

        // In mode 16 each ball gets its own bucket by index and is drawn one size step larger.
        int bucket = 0;
        if (Config.cameraMode == 16)
        {
          bucket = i;
          Config.balls[i][20]++;
        }
        else
        {
          bucket = depth >> 19;
        }
        int prev = -1;
        int idx = depthBuckets[bucket];
        // Walks past deeper balls, so each list stays ordered from farthest to nearest.
        while ((idx >= 0) && (Config.balls[idx][23] > depth))
        {
          prev = idx;
          idx = Config.balls[idx][26];
        }

        if (prev < 0)
        {
          // Insert at head
          Config.balls[i][26] = depthBuckets[bucket];
          depthBuckets[bucket] = i;
        }
        else
        {
          Config.balls[i][26] = Config.balls[prev][26];
          Config.balls[prev][26] = i;
        }

        // Records the range of used buckets, so drawing and clearing visit only those.
        if (bucket > buckMax)
        {
          buckMax = bucket;
        }
        if (bucket < buckMin)
        {
          buckMin = bucket;
        }
      }
    }


    // Draw the shooting projection
    if (!((Config.controlMode == 2) || (!((Config.gameState == 3) || (Config.gameState == 5))) || (Config.overlayState != 0)))
    {
      // Reached only when controlMode is not 2, gameState is 3 or 5, and overlayState is 0; the
      // path is drawn before the balls so they cover it.
      int s = 0;
      g.setClip(0, 0, 240, 304);
      for (s = 0; s < Config.aimPathLength; s++)
      {
        // A point with any of these flag bits set gets a dot.
        if ((Config.aimPath[s][2] & 0xB0000000) != 0)
        {
          Renderer3D.drawDot(Config.aimPath[s][0], Config.aimPath[s][1], 786432, 16777215);
        }
        if ((Config.aimPath[s][2] & 0xC0000000) == 0xC0000000) // Line ended
        {
          break;
        }

        if (s < (Config.aimPathLength - 1))
        {
          Renderer3D.drawEdge(Config.aimPath[s][0], Config.aimPath[s][1], Config.aimPath[s + 1][0], Config.aimPath[s + 1][1], 16777215);
        }
      }
      // After an end-marked point, the remaining points are drawn as separate pairs: (s, s+1),
      // (s+2, s+3) and so on.
      for (; s < (Config.aimPathLength - 1); s += 2)
      {
        Renderer3D.drawEdge(Config.aimPath[s][0], Config.aimPath[s][1], Config.aimPath[s + 1][0], Config.aimPath[s + 1][1], 16777215);
      }
    }

    // Highest bucket first, so the farthest balls are painted first. Clearing each head here
    // leaves the buckets empty for the next frame.
    for (int bucket = buckMax; bucket >= buckMin; bucket--)
    {
      if (depthBuckets[bucket] >= 0)
      {
        int idx = depthBuckets[bucket];
        depthBuckets[bucket] = -1;   // Clear

        do
        {
          int ballX = Config.balls[idx][18];     //screenX
          int ballY = Config.balls[idx][19];     //screenY
          int ballSize = Config.balls[idx][20];     //size
          int shade = Config.balls[idx][25];


          // Marks shade-0 balls in states 11 and 47 with stepped white wedges on all four sides;
          // size 10 gives five passes with lengths 10, 8, 6, 4 and 2.
          if ((shade == 0) && ((Config.gameState == 11) || (Config.gameState == 47)))
          {
            g.setClip(0, 0, 240, 304);
            g.setColor(16777215);
            int w = ballSize;
            for (int i = 0; w > 1; w -= 2)
            {
              g.fillRect(ballX - 2 - i, ballY + i, 1, w);
              g.fillRect(ballX + ballSize + 1 + i, ballY + i, 1, w);
              g.fillRect(ballX + i, ballY - 2 - i, w, 1);
              g.fillRect(ballX + i, ballY + ballSize + 1 + i, w, 1);
              i++;
            }
          }

          // Same size-to-index rule used for the shadow records and both run tables.
          int sizeIndex = 32 - ballSize;
          // Shades above 8 paint the body in ballColors[0] and then add highlight runs in their
          // own colour.
          if (shade > 8)
          {
            g.setColor(ballColors[0]);
          }
          else
          {
            g.setColor(ballColors[shade]);
          }

          g.setClip(0, 0, 240, 304);
          for (int i = 0; ballRectRuns[sizeIndex][i] >= 0; i += 4)
          {
            g.fillRect(ballRectRuns[sizeIndex][i] + ballX, ballRectRuns[sizeIndex][i + 1] + ballY, ballRectRuns[sizeIndex][i + 2], ballRectRuns[sizeIndex][i + 3]);
          }

          if (shade > 8)
          {
            g.setColor(ballColors[shade]);
            for (int i = 0; ballHighlightRuns[sizeIndex][i] >= 0; i += 4)
            {
              g.fillRect(ballHighlightRuns[sizeIndex][i] + ballX, ballHighlightRuns[sizeIndex][i + 1] + ballY, ballHighlightRuns[sizeIndex][i + 2], ballHighlightRuns[sizeIndex][i + 3]);
            }
          }
          // Follows the link to the next nearer ball in this bucket.
          idx = Config.balls[idx][26];
        }
        while (idx >= 0);
      }
    }


    g.setClip(0, 0, 240, 304);
    // Cushions facing away from the viewpoint are drawn after the balls every frame, so they cover
    // balls behind them.
    for (int i = 0; i < hiddenCushionCount; i++)
    {
      int idx = hiddenCushions[i];
      Renderer3D.drawFaces(cushionMeshes[idx], cushionVertices[idx], cushionColors[idx]);
    }

    // The guide appears in states 3, 4, 5, 7 and 8, but not in camera mode 24.
    if ((Config.gameState == 3 || Config.gameState == 7 || Config.gameState == 8 || Config.gameState == 4 || Config.gameState == 5) && Config.cameraMode != 24)
    {
      // Draw the aiming guide
      int deg = Config.aimAngle;
      g.setClip(0, 0, 240, 304);
      if ((Config.cameraMode != 16) && (Config.cameraMode != 17))
      {
        // In chase views the cue is a fixed screen shape below the centre, widening in steps at y
        // 213 and 254.
        g.setColor(11501136);
        g.fillRect(120, 153, 3, 152);
        g.fillRect(120, 213, 4, 92);
        g.fillRect(120, 254, 5, 51);
        g.setColor(10053188);
        g.fillRect(119, 153, 1, 152);
        g.fillRect(118, 213, 1, 92);
        g.fillRect(117, 254, 2, 51);
        g.setColor(12303257);
        g.fillRect(119, 153, 4, 9);
      }
      else
      {


          // Top views draw a 150-pixel line along the aim angle, starting 1.5 ball sizes from the
          // cue ball's centre; it is drawn three times, offset by 1 pixel, for thickness.
          int cueball = 0;
          int size = Config.balls[cueball][20];
          int cx = Config.balls[cueball][18] + (size >> 1);
          int cy = Config.balls[cueball][19] + (size >> 1);
          int dist = size * 3 >> 1;

          int sx = cx + ((MathTables.sinTable[deg] * dist) >> 16);
          int sy = cy + ((MathTables.sinTable[(deg + 512) & 2047] * dist) >> 16);
          int ex = sx + ((MathTables.sinTable[deg] * 150) >> 16);
          int ey = sy + ((MathTables.sinTable[(deg + 512) & 2047] * 150) >> 16);

          g.setColor(10057506);
          g.drawLine(sx, sy, ex, ey);
          g.drawLine(sx + 1, sy, ex + 1, ey);
          g.drawLine(sx, sy + 1, ex, ey + 1);
      }
    }



    // The HUD is painted last, on top of everything.
    HudRenderer.paintHud(g);
  }

  /**
   * Fills the whole 240x304 area with colour 0 before the table is drawn.
   */
  private static void clearScreen(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, 240, 304);
  }

  /**
   * Sorts the four cushions by which side of each cushion plane the approximate eye position lies
   * on.
   */
  private static void classifyCushions()
  {
    visibleCushionCount = 0;
    hiddenCushionCount = 0;

    int vx = cameraX;
    int vz = cameraZ;
    // The horizontal distance from the camera target to the eye is the distance times the negated
    // tilt sine; the eye is then moved back along the heading by that amount.
    int vd = (cameraDistance >> 14) * -MathTables.sinTable[cameraTilt & 2047] >> 16;
    vx += vd * MathTables.sinTable[cameraHeading & 2047] >> 16;
    vz -= vd * MathTables.sinTable[(cameraHeading + 512) & 2047] >> 16;

    for (int i = 0; i < 4; i++)
    {
      int dotX = vx - cushionPlanes[i << 2];
      int dotZ = vz - cushionPlanes[(i << 2) + 1];

      // A non-negative dot product with the plane normal counts as visible. Example: in top view,
      // if sinTable[0] is 0 the eye is (0,-20), giving products 100, 100, 180 and 220, so all four
      // cushions are visible.
      if ((dotX * cushionPlanes[(i << 2) + 2] + dotZ * cushionPlanes[(i << 2) + 3]) >= 0)
      {
        visibleCushions[visibleCushionCount] = i;
        visibleCushionCount++;
      }
      else
      {
        hiddenCushions[hiddenCushionCount] = i;
        hiddenCushionCount++;
      }
    }
  }

  /**
   * Draws the cushions chosen as visible into whichever Graphics render last gave Renderer3D.
   */
  private static void drawVisibleCushions()
  {
    for (int i = 0; i < visibleCushionCount; i++)
    {
      int idx = visibleCushions[i];
      Renderer3D.drawFaces(cushionMeshes[idx], cushionVertices[idx], cushionColors[idx]);
    }
  }

  /**
   * Draws the table mesh, then the outline parts chosen by tableStyle, into the current Renderer3D
   * graphics.
   */
  private static void drawTable()
  {
    Renderer3D.drawFaces(tableMesh, tableVertices, tableColors);

    // Every style except 2 and 4 gets the straight edge at z = -100.
    if (Config.tableStyle != 4 && Config.tableStyle != 2)
    {
      Renderer3D.drawEdge(tableOutline[6], tableOutline[7], tableOutline[8], tableOutline[9], 0);
    }

    // Styles 0 and 3 add the arc as eight edges joining consecutive points from 10 to 27.
    if (Config.tableStyle == 0 || Config.tableStyle == 3)
    {
      for (int i = 10; i < 26; i += 2)
      {
        Renderer3D.drawEdge(tableOutline[i], tableOutline[i + 1], tableOutline[i + 2], tableOutline[i + 3], 0);
      }
    }

    // Every style gets the first dot; styles 2 and 4 also get the second one.
    Renderer3D.drawDot(tableOutline[0], tableOutline[1], tableOutline[2], 0);
    if (Config.tableStyle == 4 || Config.tableStyle == 2)
    {
      Renderer3D.drawDot(tableOutline[3], tableOutline[4], tableOutline[5], 0);
    }
  }
//</editor-fold>
}
