/*
 * Software 3D renderer that draws flat-coloured triangle meshes, lines and dots into a 240 by 304
 * area centred at 120,152, with a projection factor of 329. setGraphics and setView must run
 * first, because setView caches the rotation terms, camera origin and depth that drawFaces,
 * drawEdge and drawDot all read. drawFaces rotates a packed mesh into view space, clips each
 * triangle at depth 4096, culls it by winding and screen bounds, and passes the rest to
 * fillTriangle, a fixed-point scanline filler. applyShading rewrites a mesh's face colours
 * according to Config.shadingMode.
 */
import javax.microedition.lcdui.Graphics;

final class Renderer3D {
  /**
   * View-space x, y, z of up to three vertices in slots 0 to 8, reused by drawFaces clipping,
   * drawEdge and drawDot, so its contents last only for one call.
   */
  private static int[] scratchVerts = new int[12];
  /**
   * Triangle corners as x, y pairs in slots 0 to 5; the odd slots hold the y values that
   * fillTriangle walks.
   */
  private static int[] edgeBuffer = new int[8];
  private static Graphics graphics;
  /**
   * The yaw terms are table values shifted right 8 and the pitch terms are shifted right 2; the
   * transforms shift their products right to match.
   */
  private static int sinYaw;
  private static int cosYaw;
  private static int sinPitch;
  private static int cosPitch;
  private static int originX;
  private static int originY;
  private static int cameraDepth;
  
  public static void setGraphics(Graphics g) {
    graphics = g;
  }
  
  /**
   * Masking with 0x7FF wraps the angle into 2048 table steps, and adding 512 reads the cosine from
   * the same table. Example: yaw 2100 wraps to 52, and its cosine comes from entry 564.
   */
  public static void setView(int yaw, int pitch, int ox, int oy, int depth) {
    sinYaw = MathTables.sinTable[yaw & 0x7FF] >> 8;
    cosYaw = MathTables.sinTable[yaw + 512 & 0x7FF] >> 8;
    sinPitch = MathTables.sinTable[pitch & 0x7FF] >> 2;
    cosPitch = MathTables.sinTable[pitch + 512 & 0x7FF] >> 2;
    cameraDepth = depth;
    originX = ox;
    originY = oy;
  }
  
  /**
   * Mesh layout shared with drawFaces: verts[0] points at a header holding the vertex count and
   * then the face count, verts[1] at the x, y, z vertex triples, verts[2] at the face index
   * triples, and verts[3] at one 0xRRGGBB colour per face. Only colours whose green is strictly
   * larger than both red and blue are rewritten, in place.
   */
  public static void applyShading(int[] verts) {
    int faceCount = verts[verts[0] + 1];
    int colorIdx = verts[3];
    for (int n = 0; n < faceCount; n++, colorIdx++) {
      int pixel = verts[colorIdx];
      int red = pixel >> 16 & 0xFF;
      int green = pixel >> 8 & 0xFF;
      int blue = pixel & 0xFF;
      if (green > red && green > blue) {
        int sg;
        int sb;
        int sr;
        switch (Config.shadingMode) {
          case 0:
            verts[colorIdx] = pixel;
            break;
          case 1:
            // Each channel is scaled by 450/256 and clamped at 255, and green and blue swap bytes.
            // Example: 0x206040 becomes red 56, green 112, blue 168, which is 0x3870A8.
            sg = green * 450 >> 8;
            sb = blue * 450 >> 8;
            sr = red * 450 >> 8;
            if (sg > 255) sg = 255; 
            if (sb > 255) sb = 255; 
            if (sr > 255) sr = 255; 
            verts[colorIdx] = sg + (sb << 8) + (sr << 16);
            break;
          case 2:
            // Green moves into the red byte, blue stays, and the green byte becomes zero.
            verts[colorIdx] = (green << 16) + blue;
            break;
          case 3:
            // Blue takes the green value and red becomes green times 170/256.
            verts[colorIdx] = green + (green * 170 >> 8 << 16);
            break;
          case 4:
            // Grey at half the green value in all three channels.
            verts[colorIdx] = (green >> 1 << 16) + (green >> 1 << 8) + (green >> 1);
            break;
        } 
      } 
    } 
  }
  
  /**
   * Works in two passes. First it rotates every vertex into view (three ints per vertex, scaled
   * down by 128) and projects it into screen, putting Integer.MIN_VALUE in the x slot when the
   * vertex is too near. Then it culls, clips and fills each face. Face indices are offsets into
   * these triples, so vertex n sits at 3n.
   */
  public static void drawFaces(int[] verts, int[] screen, int[] view) {
    int vTable = verts[0];
    int vertCount = verts[vTable];
    int faceCount = verts[vTable + 1];
    int inIdx = verts[1];
    int vertsLeft = vertCount; int outIdx = 0;
    while (vertsLeft > 0) {
      int relX = verts[inIdx] - originX;
      int relY = verts[inIdx + 1] - originY;
      // The pitch rotation mixes x and y. rotX is shifted right 8 before the yaw rotation mixes it
      // with z, which is shifted left 6.
      int rotX = relX * sinPitch - relY * cosPitch >> 8;
      int viewX = relX * cosPitch + relY * sinPitch;
      int zs = verts[inIdx + 2] << 6;
      int viewY = rotX * cosYaw + zs * sinYaw;
      int viewZ = rotX * sinYaw - zs * cosYaw + cameraDepth;
      view[outIdx] = viewX >> 7;
      view[outIdx + 1] = viewY >> 7;
      view[outIdx + 2] = viewZ >> 7;
      // vertices too close to the camera are marked as not projectable
      if (viewZ < 524288) {
        screen[outIdx] = Integer.MIN_VALUE;
      } else {
        // Halving each value first doubles the range whose product with 329 still fits in an int,
        // and the halving cancels in the division. Example: view x 1048576 and z 2097152 give
        // 524288 * 329 / 1048576 + 120 = 284.
        int halfX = viewX >> 1;
        int halfY = viewY >> 1;
        int halfZ = viewZ >> 1;
        screen[outIdx] = halfX * 329 / halfZ + 120;
        screen[outIdx + 1] = halfY * 329 / halfZ + 152;
      } 
      vertsLeft--;
      outIdx += 3;
      inIdx += 3;
    } 
    int faceIdx = verts[2];
    int colorIdx = verts[3];
    int faceNo = 0;
    while (faceNo < faceCount) {
      int v0 = verts[faceIdx];
      int v1 = verts[faceIdx + 1];
      int v2 = verts[faceIdx + 2];
      faceIdx += 3;
      int x0 = screen[v0];
      int y0 = screen[v0 + 1];
      int x1 = screen[v1];
      int y1 = screen[v1 + 1];
      int x2 = screen[v2];
      int y2 = screen[v2 + 1];
      // Bits 0, 1 and 2 mark v0, v1 and v2 as too near; a face with all three set is skipped.
      if (x0 == Integer.MIN_VALUE || x1 == Integer.MIN_VALUE || x2 == Integer.MIN_VALUE) {
        int behindMask = 0;
        if (x0 == Integer.MIN_VALUE) behindMask = 1; 
        if (x1 == Integer.MIN_VALUE) behindMask |= 0x2; 
        if (x2 == Integer.MIN_VALUE) behindMask |= 0x4; 
        if (behindMask == 7) {
          faceNo++;
          colorIdx++;
          continue;
        } 
        scratchVerts[0] = view[v0];
        scratchVerts[1] = view[v0 + 1];
        scratchVerts[2] = view[v0 + 2];
        scratchVerts[3] = view[v1];
        scratchVerts[4] = view[v1 + 1];
        scratchVerts[5] = view[v1 + 2];
        scratchVerts[6] = view[v2];
        scratchVerts[7] = view[v2 + 1];
        scratchVerts[8] = view[v2 + 2];
        int clipX;
        int clipY;
        // clip the edges crossing the near plane (z = 4096) and project the intersection points
        switch (behindMask) {
          // With only v0 too near, the visible part is a quadrilateral. v0 is moved to where edge
          // v0-v1 crosses depth 4096, and clipX, clipY hold the crossing on edge v0-v2. Each
          // crossing is x + (4096 - z) * (x - x') / (z - z'), projected at the fixed depth 4096.
          // Example: x 100 at z 2048 toward x 300 at z 6144 gives 100 + 2048 * -200 / -4096 = 200,
          // so the screen x is 136.
          case 1:
            x0 = (scratchVerts[0] + (4096 - scratchVerts[2]) * (scratchVerts[0] - scratchVerts[3]) / (scratchVerts[2] - scratchVerts[5])) * 329 / 4096 + 120;
            y0 = (scratchVerts[1] + (4096 - scratchVerts[2]) * (scratchVerts[1] - scratchVerts[4]) / (scratchVerts[2] - scratchVerts[5])) * 329 / 4096 + 152;
            // The winding cross product is tested once the vertex has moved, before the second
            // crossing is computed, and a positive value skips the face.
            if ((x1 - x0) * (y2 - y1) - (y1 - y0) * (x2 - x1) > 0) {
              faceNo++;
              colorIdx++;
              continue;
            } 
            clipX = (scratchVerts[0] + (4096 - scratchVerts[2]) * (scratchVerts[0] - scratchVerts[6]) / (scratchVerts[2] - scratchVerts[8])) * 329 / 4096 + 120;
            clipY = (scratchVerts[1] + (4096 - scratchVerts[2]) * (scratchVerts[1] - scratchVerts[7]) / (scratchVerts[2] - scratchVerts[8])) * 329 / 4096 + 152;
            if ((x0 >= 0 || x1 >= 0 || x2 >= 0) && (y0 >= 0 || y1 >= 0 || y2 >= 0) && (x0 <= 240 || x1 <= 240 || x2 <= 240) && (y0 <= 304 || y1 <= 304 || y2 <= 304)) {
              fillTriangle(x0, y0, x1, y1, x2, y2, verts[colorIdx]);
            } 
            // The second triangle (clip point, moved v0, v2) is skipped only if all its corners
            // lie past the same screen edge.
            if ((x0 < 0 && clipX < 0 && x2 < 0) || (y0 < 0 && clipY < 0 && y2 < 0) || (x0 > 240 && clipX > 240 && x2 > 240) || (y0 > 304 && clipY > 304 && y2 > 304)) {
              faceNo++;
              colorIdx++;
              continue;
            } 
            fillTriangle(clipX, clipY, x0, y0, x2, y2, verts[colorIdx]);
            break;
          // Only v1 is too near: it moves to its crossing toward v0, the clip point lies toward
          // v2, and the quadrilateral is split into (v0, P10, P12) and (v0, P12, v2).
          case 2:
            x1 = (scratchVerts[3] + (4096 - scratchVerts[5]) * (scratchVerts[3] - scratchVerts[0]) / (scratchVerts[5] - scratchVerts[2])) * 329 / 4096 + 120;
            y1 = (scratchVerts[4] + (4096 - scratchVerts[5]) * (scratchVerts[4] - scratchVerts[1]) / (scratchVerts[5] - scratchVerts[2])) * 329 / 4096 + 152;
            if ((x1 - x0) * (y2 - y1) - (y1 - y0) * (x2 - x1) > 0) {
              faceNo++;
              colorIdx++;
              continue;
            } 
            clipX = (scratchVerts[3] + (4096 - scratchVerts[5]) * (scratchVerts[3] - scratchVerts[6]) / (scratchVerts[5] - scratchVerts[8])) * 329 / 4096 + 120;
            clipY = (scratchVerts[4] + (4096 - scratchVerts[5]) * (scratchVerts[4] - scratchVerts[7]) / (scratchVerts[5] - scratchVerts[8])) * 329 / 4096 + 152;
            if ((x0 >= 0 || x1 >= 0 || clipX >= 0) && (y0 >= 0 || y1 >= 0 || clipY >= 0) && (x0 <= 240 || x1 <= 240 || clipX <= 240) && (y0 <= 304 || y1 <= 304 || clipY <= 304)) {
              fillTriangle(x0, y0, x1, y1, clipX, clipY, verts[colorIdx]);
            } 
            if ((x0 < 0 && clipX < 0 && x2 < 0) || (y0 < 0 && clipY < 0 && y2 < 0) || (x0 > 240 && clipX > 240 && x2 > 240) || (y0 > 304 && clipY > 304 && y2 > 304)) {
              faceNo++;
              colorIdx++;
              continue;
            } 
            fillTriangle(x0, y0, clipX, clipY, x2, y2, verts[colorIdx]);
            break;
          // Only v2 is too near: it moves to its crossing toward v1, the clip point lies toward
          // v0, and the triangles are (v0, v1, P21) and (P20, v0, P21).
          case 4:
            x2 = (scratchVerts[6] + (4096 - scratchVerts[8]) * (scratchVerts[6] - scratchVerts[3]) / (scratchVerts[8] - scratchVerts[5])) * 329 / 4096 + 120;
            y2 = (scratchVerts[7] + (4096 - scratchVerts[8]) * (scratchVerts[7] - scratchVerts[4]) / (scratchVerts[8] - scratchVerts[5])) * 329 / 4096 + 152;
            if ((x1 - x0) * (y2 - y1) - (y1 - y0) * (x2 - x1) > 0) {
              faceNo++;
              colorIdx++;
              continue;
            } 
            clipX = (scratchVerts[6] + (4096 - scratchVerts[8]) * (scratchVerts[6] - scratchVerts[0]) / (scratchVerts[8] - scratchVerts[2])) * 329 / 4096 + 120;
            clipY = (scratchVerts[7] + (4096 - scratchVerts[8]) * (scratchVerts[7] - scratchVerts[1]) / (scratchVerts[8] - scratchVerts[2])) * 329 / 4096 + 152;
            if ((x0 >= 0 || x1 >= 0 || x2 >= 0) && (y0 >= 0 || y1 >= 0 || y2 >= 0) && (x0 <= 240 || x1 <= 240 || x2 <= 240) && (y0 <= 304 || y1 <= 304 || y2 <= 304)) {
              fillTriangle(x0, y0, x1, y1, x2, y2, verts[colorIdx]);
            } 
            if ((x0 < 0 && clipX < 0 && x2 < 0) || (y0 < 0 && clipY < 0 && y2 < 0) || (x0 > 240 && clipX > 240 && x2 > 240) || (y0 > 304 && clipY > 304 && y2 > 304)) {
              faceNo++;
              colorIdx++;
              continue;
            } 
            fillTriangle(clipX, clipY, x0, y0, x2, y2, verts[colorIdx]);
            break;
          // Two vertices too near: only v2 stays, v0 and v1 slide along their edges to v2, and a
          // single triangle remains.
          case 3:
            x0 = (scratchVerts[0] + (4096 - scratchVerts[2]) * (scratchVerts[0] - scratchVerts[6]) / (scratchVerts[2] - scratchVerts[8])) * 329 / 4096 + 120;
            y0 = (scratchVerts[1] + (4096 - scratchVerts[2]) * (scratchVerts[1] - scratchVerts[7]) / (scratchVerts[2] - scratchVerts[8])) * 329 / 4096 + 152;
            x1 = (scratchVerts[3] + (4096 - scratchVerts[5]) * (scratchVerts[3] - scratchVerts[6]) / (scratchVerts[5] - scratchVerts[8])) * 329 / 4096 + 120;
            y1 = (scratchVerts[4] + (4096 - scratchVerts[5]) * (scratchVerts[4] - scratchVerts[7]) / (scratchVerts[5] - scratchVerts[8])) * 329 / 4096 + 152;
            if ((x1 - x0) * (y2 - y1) - (y1 - y0) * (x2 - x1) > 0) {
              faceNo++;
              colorIdx++;
              continue;
            } 
            if ((x0 < 0 && x1 < 0 && x2 < 0) || (y0 < 0 && y1 < 0 && y2 < 0) || (x0 > 240 && x1 > 240 && x2 > 240) || (y0 > 304 && y1 > 304 && y2 > 304)) {
              faceNo++;
              colorIdx++;
              continue;
            } 
            fillTriangle(x0, y0, x1, y1, x2, y2, verts[colorIdx]);
            break;
          // Only v0 stays; v1 and v2 slide toward it.
          case 6:
            x1 = (scratchVerts[3] + (4096 - scratchVerts[5]) * (scratchVerts[3] - scratchVerts[0]) / (scratchVerts[5] - scratchVerts[2])) * 329 / 4096 + 120;
            y1 = (scratchVerts[4] + (4096 - scratchVerts[5]) * (scratchVerts[4] - scratchVerts[1]) / (scratchVerts[5] - scratchVerts[2])) * 329 / 4096 + 152;
            x2 = (scratchVerts[6] + (4096 - scratchVerts[8]) * (scratchVerts[6] - scratchVerts[0]) / (scratchVerts[8] - scratchVerts[2])) * 329 / 4096 + 120;
            y2 = (scratchVerts[7] + (4096 - scratchVerts[8]) * (scratchVerts[7] - scratchVerts[1]) / (scratchVerts[8] - scratchVerts[2])) * 329 / 4096 + 152;
            if ((x1 - x0) * (y2 - y1) - (y1 - y0) * (x2 - x1) > 0) {
              faceNo++;
              colorIdx++;
              continue;
            } 
            if ((x0 < 0 && x1 < 0 && x2 < 0) || (y0 < 0 && y1 < 0 && y2 < 0) || (x0 > 240 && x1 > 240 && x2 > 240) || (y0 > 304 && y1 > 304 && y2 > 304)) {
              faceNo++;
              colorIdx++;
              continue;
            } 
            fillTriangle(x0, y0, x1, y1, x2, y2, verts[colorIdx]);
            break;
          // Only v1 stays; v0 and v2 slide toward it.
          case 5:
            x0 = (scratchVerts[0] + (4096 - scratchVerts[2]) * (scratchVerts[0] - scratchVerts[3]) / (scratchVerts[2] - scratchVerts[5])) * 329 / 4096 + 120;
            y0 = (scratchVerts[1] + (4096 - scratchVerts[2]) * (scratchVerts[1] - scratchVerts[4]) / (scratchVerts[2] - scratchVerts[5])) * 329 / 4096 + 152;
            x2 = (scratchVerts[6] + (4096 - scratchVerts[8]) * (scratchVerts[6] - scratchVerts[3]) / (scratchVerts[8] - scratchVerts[5])) * 329 / 4096 + 120;
            y2 = (scratchVerts[7] + (4096 - scratchVerts[8]) * (scratchVerts[7] - scratchVerts[4]) / (scratchVerts[8] - scratchVerts[5])) * 329 / 4096 + 152;
            if ((x1 - x0) * (y2 - y1) - (y1 - y0) * (x2 - x1) > 0) {
              faceNo++;
              colorIdx++;
              continue;
            } 
            if ((x0 < 0 && x1 < 0 && x2 < 0) || (y0 < 0 && y1 < 0 && y2 < 0) || (x0 > 240 && x1 > 240 && x2 > 240) || (y0 > 304 && y1 > 304 && y2 > 304)) {
              faceNo++;
              colorIdx++;
              continue;
            } 
            fillTriangle(x0, y0, x1, y1, x2, y2, verts[colorIdx]);
            break;
        } 
        // Every path through a face advances faceNo and colorIdx together, which keeps
        // verts[colorIdx] paired with its face.
        faceNo++;
        colorIdx++;
        continue;
      } 
      if ((x1 - x0) * (y2 - y1) - (y1 - y0) * (x2 - x1) > 0 || (x0 < 0 && x1 < 0 && x2 < 0) || (y0 < 0 && y1 < 0 && y2 < 0) || (x0 > 240 && x1 > 240 && x2 > 240) || (y0 > 304 && y1 > 304 && y2 > 304)) {
        faceNo++;
        colorIdx++;
        continue;
      } 
      fillTriangle(x0, y0, x1, y1, x2, y2, verts[colorIdx]);
      faceNo++;
      colorIdx++;
    } 
  }
  
  /**
   * Fills with one-row fillRect spans. It starts at the topmost corner and walks two outlines,
   * forward through the corners in order 0, 1, 2 and back in reverse. Each outline keeps x in
   * 16.16 fixed point with a step per row, and when an edge runs out the outer loop loads that
   * outline's next edge.
   */
  private static void fillTriangle(int x0, int y0, int x1, int y1, int x2, int y2, int color) {
    if ((x0 < 0 && x1 < 0 && x2 < 0) || (y0 < 0 && y1 < 0 && y2 < 0) || (x0 >= 240 && x1 >= 240 && x2 >= 240) || (y0 >= 304 && y1 >= 304 && y2 >= 304))
      return; 
    edgeBuffer[0] = x0;
    edgeBuffer[1] = y0;
    edgeBuffer[2] = x1;
    edgeBuffer[3] = y1;
    edgeBuffer[4] = x2;
    edgeBuffer[5] = y2;
    // forwardIdx ends at the y slot of the topmost corner, and ties keep the first corner because
    // the test is strict.
    int minY = Integer.MAX_VALUE;
    int maxY = 0;
    int forwardIdx = 1;
    for (int k = 1; k < 6; k += 2) {
      if (edgeBuffer[k] < minY) {
        minY = edgeBuffer[k];
        forwardIdx = k;
      } 
      if (edgeBuffer[k] > maxY)
        maxY = edgeBuffer[k]; 
    } 
    // Zero row counts make both outlines load their first edge on the first pass.
    int backIdx = forwardIdx;
    int forwardRows = 0;
    int backRows = 0;
    int forwardX = 0;
    int backX = 0;
    int forwardStep = 0;
    int backStep = 0;
    int y = minY;
    int yEnd = maxY;
    if (maxY > 304)
      yEnd = 304; 
    if (yEnd > y)
      graphics.setColor(color); 
    // walk both outlines from the top vertex and fill one scanline per row
    while (y < yEnd) {
      // Example: for corners (10,0), (50,40), (0,20), the forward edge runs from (10,0) to (50,40)
      // over 40 rows with step (40 << 16) / 40 = 65536, one pixel per row. A flat edge gives zero
      // rows, so the next pass moves on to the following edge.
      if (forwardRows == 0) {
        int startX = edgeBuffer[forwardIdx - 1];
        if ((forwardIdx += 2) >= 6)
          forwardIdx = 1; 
        if ((forwardRows = edgeBuffer[forwardIdx] - y) > 0) {
          forwardStep = (edgeBuffer[forwardIdx - 1] - startX << 16) / forwardRows;
        } else {
          forwardStep = 0;
        } 
        // Rows below 304 are cut so the walk stops at the bottom limit.
        if (edgeBuffer[forwardIdx] > 304)
          forwardRows = 304 - y; 
        forwardX = startX << 16;
      } 
      // In the same example, the back index wraps from slot 1 to slot 5, and the edge from (10,0)
      // to (0,20) runs 20 rows with step -32768, half a pixel left per row.
      if (backRows == 0) {
        int startX = edgeBuffer[backIdx - 1];
        if ((backIdx -= 2) < 0)
          backIdx = 5; 
        if ((backRows = edgeBuffer[backIdx] - y) > 0) {
          backStep = (edgeBuffer[backIdx - 1] - startX << 16) / backRows;
        } else {
          backStep = 0;
        } 
        if (edgeBuffer[backIdx] > 304)
          backRows = 304 - y; 
        backX = startX << 16;
      } 
      // The span reaches from the forward x to the back x, inclusive, using the integer part of
      // each 16.16 value.
      while (forwardRows > 0 && backRows > 0) {
        graphics.fillRect(forwardX >> 16, y, (backX >> 16) - (forwardX >> 16) + 1, 1);
        forwardX += forwardStep;
        backX += backStep;
        y++;
        forwardRows--;
        backRows--;
      } 
    } 
  }
  
  /**
   * Endpoints are 16.16 world values, and adding 32768 before the shift rounds to the nearest
   * unit, so 0x18000 becomes 2. It uses the drawFaces transform with z taken as 0. An endpoint at
   * depth 4096 or less is moved to its crossing at that depth, and when both endpoints are that
   * near no line is drawn.
   */
  public static void drawEdge(int worldX1, int worldY1, int worldX2, int worldY2, int color) {
    int clipFlag = 0;
    int ox = originX;
    int oy = originY;
    int sinY = sinYaw;
    int cosY = cosYaw;
    int sinP = sinPitch;
    int cosP = cosPitch;
    int dx1 = (worldX1 + 32768 >> 16) - ox;
    int dy1 = (worldY1 + 32768 >> 16) - oy;
    int rotX1 = dx1 * sinP - dy1 * cosP >> 8;
    scratchVerts[2] = rotX1 * sinY + cameraDepth >> 7;
    scratchVerts[0] = dx1 * cosP + dy1 * sinP >> 7;
    scratchVerts[1] = rotX1 * cosY >> 7;
    if (scratchVerts[2] <= 4096) clipFlag = 1;
    int dx2 = (worldX2 + 32768 >> 16) - ox;
    int dy2 = (worldY2 + 32768 >> 16) - oy;
    int rotX2 = dx2 * sinP - dy2 * cosP >> 8;
    scratchVerts[5] = rotX2 * sinY + cameraDepth >> 7;
    scratchVerts[3] = dx2 * cosP + dy2 * sinP >> 7;
    scratchVerts[4] = rotX2 * cosY >> 7;
    if (scratchVerts[5] <= 4096) {
      clipFlag |= 0x2;
    }
    graphics.setColor(color);
    switch (clipFlag) {
      case 0:
        graphics.drawLine(scratchVerts[0] * 329 / scratchVerts[2] + 120, scratchVerts[1] * 329 / scratchVerts[2] + 152, scratchVerts[3] * 329 / scratchVerts[5] + 120, scratchVerts[4] * 329 / scratchVerts[5] + 152);
        break;
      // Only the first endpoint is too near, so it is replaced by its crossing and projected at
      // depth 4096.
      case 1:
        graphics.drawLine((scratchVerts[0] + (4096 - scratchVerts[2]) * (scratchVerts[0] - scratchVerts[3]) / (scratchVerts[2] - scratchVerts[5])) * 329 / 4096 + 120, (scratchVerts[1] + (4096 - scratchVerts[2]) * (scratchVerts[1] - scratchVerts[4]) / (scratchVerts[2] - scratchVerts[5])) * 329 / 4096 + 152, scratchVerts[3] * 329 / scratchVerts[5] + 120, scratchVerts[4] * 329 / scratchVerts[5] + 152);
        break;
      case 2:
        graphics.drawLine(scratchVerts[0] * 329 / scratchVerts[2] + 120, scratchVerts[1] * 329 / scratchVerts[2] + 152, (scratchVerts[3] + (4096 - scratchVerts[5]) * (scratchVerts[3] - scratchVerts[0]) / (scratchVerts[5] - scratchVerts[2])) * 329 / 4096 + 120, (scratchVerts[4] + (4096 - scratchVerts[5]) * (scratchVerts[4] - scratchVerts[1]) / (scratchVerts[5] - scratchVerts[2])) * 329 / 4096 + 152);
        break;
    } 
  }
  
  /**
   * Projects one point like drawEdge and returns if it is at depth 4096 or nearer. The width is
   * the whole part of size times 329 divided by depth / 128, so size 10 << 16 at depth 65536 gives
   * 3290 / 512 = 6. The height is that width times cosYaw, shifted right 8.
   */
  public static void drawDot(int worldX, int worldY, int size, int color) {
    int clipFlag = 0;
    int ox = originX;
    int oy = originY;
    int sinY = sinYaw;
    int cosY = cosYaw;
    int sinP = sinPitch;
    int cosP = cosPitch;
    int dx = (worldX + 32768 >> 16) - ox;
    int dy = (worldY + 32768 >> 16) - oy;
    int rotX = dx * sinP - dy * cosP >> 8;
    scratchVerts[2] = rotX * sinY + cameraDepth >> 7;
    scratchVerts[0] = dx * cosP + dy * sinP >> 7;
    scratchVerts[1] = rotX * cosY >> 7;
    if (scratchVerts[2] <= 4096) clipFlag = 1; 
    if (clipFlag != 0)
      return; 
    int screenX = scratchVerts[0] * 329 / scratchVerts[2] + 120;
    int screenY = scratchVerts[1] * 329 / scratchVerts[2] + 152;
    int diameter;
    int dotHeight = (diameter = (size >> 16) * 329 / (scratchVerts[2] >> 7)) * cosY >> 8;
    graphics.setColor(color);
    // fillArc takes the top-left corner of the bounding box, so half the width and height are
    // subtracted to centre the dot.
    graphics.fillArc(screenX - (diameter >> 1), screenY - (dotHeight >> 1), diameter, dotHeight, 0, 360);
  }
}
