/*
 * Tests a Rain panel whose map of depths wraps at its edges, where rain moves a drop downhill,
 * drain removes units, and painting draws the map in a 2x2 grid of tiles. Each test first calls
 * held(), which lets the panel's own thread start raining and then blocks it for good, so the test
 * can set and read depths without interference. Tests then call setDepth, rain or drain, and check
 * getDepth or pixels painted into an image.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.swing.JComponent;
import javax.swing.RepaintManager;

import org.junit.jupiter.api.Test;

public class RainTest
{
  /**
   * Map size in cells that the tests assume; scale is the number of pixels per cell along each
   * axis.
   */
  private static final int width = 200;
  private static final int height = 150;
  private static final int scale = 4;

  @Test
  public void startRainsAndPaintsTheMapTwoByTwo() throws Exception
  {
    Rain rain = held();
    int water = 0;
    for(int x = 0; x < width; x++)
    {
      for(int y = 0; y < height; y++)
      {
        water += rain.getDepth(x, y);
      }
    }
    // The total water after start must be positive and a multiple of 64.
    assertTrue(water > 0 && water%64 == 0, "water on the map: " + water);
    block(rain, 50, 40, 255);
    // The panel holds two tiles across and two down: 200*4*2 by 150*4*2, or 1600 by 1200.
    assertEquals(new Dimension(width*scale*2, height*scale*2), rain.getPreferredSize());
    BufferedImage painted = paint(rain);
    for(int tileX = 0; tileX < 2; tileX++)
    {
      for(int tileY = 0; tileY < 2; tileY++)
      {
        // The pixel is 2 pixels into the 4-pixel square of cell (50,40) in each tile, so cell
        // (50,40) of the map shows up in all four tiles.
        assertEquals(0xFF00FFFF, painted.getRGB(tileX*width*scale + 50*scale + 2, tileY*height*scale + 40*scale + 2));
      }
    }
  }

  @Test
  public void rainRunsDownhillAcrossTheEdgeToTheLowestCell() throws Exception
  {
    Rain rain = held();
    //From the left edge down a diagonal to the right edge, then on to a deeper pit.
    rain.setDepth(width-2, 12, -1000);
    rain.setDepth(width-1, 11, -500);
    rain.setDepth(0, 10, 1000);
    // From (0,10) the lower neighbour across the left edge is (width-1,11), and from there
    // (width-2,12), so all 5 units end in the -1000 cell.
    rain.rain(0, 10, 5);
    assertEquals(1000, rain.getDepth(0, 10));
    assertEquals(-500, rain.getDepth(width-1, 11));
    assertEquals(-995, rain.getDepth(width-2, 12));
  }

  @Test
  public void rainRestsOnACellNoHigherThanItsLowestNeighbour() throws Exception
  {
    Rain rain = held();
    //On level ground the drop stays where it falls.
    block(rain, 100, 75, 7);
    rain.rain(100, 75, 5);
    // All neighbours hold 7, no lower than the cell, so the drop stays: 7+5=12.
    assertEquals(12, rain.getDepth(100, 75));
  }

  @Test
  public void drainPassTakesOneUnitFromEveryCellInShuffledOrder() throws Exception
  {
    Rain rain = held();
    fill(rain, 2);
    rain.drain(width);
    int firstRowTaken = 0;
    for(int x = 0; x < width; x++)
    {
      if(rain.getDepth(x, 0) == 1)
      {
        firstRowTaken++;
      }
    }
    // If drain went in row order, the first width units would all come from row 0, leaving every
    // cell of that row at 1.
    assertNotEquals(width, firstRowTaken, "drained in row order");
    rain.drain(width*height - width);
    assertEveryCell(rain, 1);
  }

  @Test
  public void drainTakesOnlyFromCellsDeeperThanOne() throws Exception
  {
    Rain rain = held();
    fill(rain, 1);
    rain.setDepth(10, 10, 3);
    rain.setDepth(20, 20, 3);
    // Only the two cells at 3 are above 1, so the four units come from them, two from each.
    rain.drain(4);
    assertEveryCell(rain, 1);
  }

  @Test
  public void setDepthKeepsTheDepthAndDrawsItClampedWhereItWraps() throws Exception
  {
    Rain rain = held();
    // These coordinates wrap to (50,40) and (150,100); the reads below use other wrapped
    // coordinates for the same cells.
    block(rain, 50 - width, 40 + 2*height, 300);
    block(rain, 150 + width, 100 - height, -5);
    assertEquals(300, rain.getDepth(50, 40));
    assertEquals(-5, rain.getDepth(150 - 2*width, 100 + height));
    assertEquals(width-1, rain.wrapIfNecessary(-1, width));
    assertEquals(0, rain.wrapIfNecessary(width, width));
    BufferedImage painted = paint(rain);
    // A depth of 300 paints the same opaque cyan as 255, and -5 paints black.
    assertEquals(0xFF00FFFF, painted.getRGB(50*scale + 2, 40*scale + 2));
    assertEquals(0xFF000000, painted.getRGB(150*scale + 2, 100*scale + 2));
  }

  //A new panel whose own thread has begun to rain, held for good at its next repaint, between two drops:
  //the map has no locks, so a drop being added could otherwise overwrite a cell that a test sets.
  private static Rain held() throws InterruptedException
  {
    Thread tester = Thread.currentThread();
    Semaphore held = new Semaphore(0);
    Semaphore never = new Semaphore(0);
    // Installed globally: the first dirty region reported by any thread other than the test thread
    // releases held and then waits on never, which is never released. Calls from the test thread
    // are dropped.
    RepaintManager.setCurrentManager(new RepaintManager()
    {
      @Override
      public void addDirtyRegion(JComponent component, int x, int y, int w, int h)
      {
        if(Thread.currentThread() != tester)
        {
          held.release();
          never.acquireUninterruptibly();
        }
      }
    });
    Rain rain = new Rain();
    // Waits for the panel's thread to reach its first repaint, and so to stop.
    assertTrue(held.tryAcquire(10, TimeUnit.SECONDS), "no repaint within 10 seconds");
    return rain;
  }

  private static void fill(Rain rain, int value)
  {
    for(int x = 0; x < width; x++)
    {
      for(int y = 0; y < height; y++)
      {
        rain.setDepth(x, y, value);
      }
    }
  }

  private static void assertEveryCell(Rain rain, int value)
  {
    for(int x = 0; x < width; x++)
    {
      for(int y = 0; y < height; y++)
      {
        assertEquals(value, rain.getDepth(x, y), "cell " + x + "," + y);
      }
    }
  }

  //Sets the 5x5 cells around x, y: all that bicubic drawing reads for that cell.
  private static void block(Rain rain, int x, int y, int value)
  {
    for(int xx = -2; xx <= 2; xx++)
    {
      for(int yy = -2; yy <= 2; yy++)
      {
        rain.setDepth(x + xx, y + yy, value);
      }
    }
  }

  //Paints the panel at its preferred size, as a window would.
  private static BufferedImage paint(Rain rain)
  {
    Dimension size = rain.getPreferredSize();
    BufferedImage painted = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
    Graphics2D graphics = painted.createGraphics();
    // Paints on the test thread straight into the image. The panel's own thread stays blocked.
    rain.paint(graphics);
    graphics.dispose();
    return painted;
  }
}
