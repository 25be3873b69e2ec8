import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

//Each test takes a new Rain whose own thread goes on raining 64-unit drops meanwhile,
//so depths are checked modulo 64, or on cells that no drop comes to rest on.
public class RainTest
{
  private static final int width = 200;
  private static final int height = 150;
  private static final int scale = 4;

  @Test
  public void startRainsAndPaintsTheMapTwoByTwo() throws Exception
  {
    Rain rain = started();
    //A plateau above 255 stays bright whatever drops fall on it.
    block(rain, 50, 40, 300);
    assertEquals(new Dimension(width*scale*2, height*scale*2), rain.getPreferredSize());
    BufferedImage painted = paint(rain);
    for(int tileX = 0; tileX < 2; tileX++)
    {
      for(int tileY = 0; tileY < 2; tileY++)
      {
        assertEquals(0xFF00FFFF, painted.getRGB(tileX*width*scale + 50*scale + 2, tileY*height*scale + 40*scale + 2));
      }
    }
  }

  @Test
  public void rainRunsDownhillAcrossTheEdgeToTheLowestCell() throws Exception
  {
    Rain rain = started();
    //From the left edge down a diagonal to the right edge, then on to a deeper pit.
    rain.setDepth(width-2, 12, -1000);
    rain.setDepth(width-1, 11, -500);
    rain.setDepth(0, 10, 1000);
    rain.rain(0, 10, 5);
    assertEquals(1000, rain.getDepth(0, 10));
    assertEquals(-500, rain.getDepth(width-1, 11));
    assertEquals(5, Math.floorMod(rain.getDepth(width-2, 12) + 1000, 64));
  }

  @Test
  public void rainRestsOnACellNoHigherThanItsLowestNeighbour() throws Exception
  {
    Rain rain = started();
    //On level ground the drop stays where it falls.
    block(rain, 100, 75, 7);
    rain.rain(100, 75, 5);
    assertEquals(12, Math.floorMod(rain.getDepth(100, 75), 64));
  }

  @Test
  public void drainPassTakesOneUnitFromEveryCellInShuffledOrder() throws Exception
  {
    Rain rain = started();
    //Drops run off the cells at 2 and stay below 2 on the others, which no drain takes from.
    fill(rain, 2, -1000);
    rain.drain(width/2);
    int firstRowTaken = 0;
    for(int x = 0; x < width; x += 2)
    {
      if(rain.getDepth(x, 0) == 1)
      {
        firstRowTaken++;
      }
    }
    assertNotEquals(width/2, firstRowTaken, "drained in row order");
    rain.drain(width*height/2 - width/2);
    for(int x = 0; x < width; x++)
    {
      for(int y = 0; y < height; y++)
      {
        if((x + y)%2 == 0)
        {
          assertEquals(1, rain.getDepth(x, y), "cell " + x + "," + y);
        }
        else
        {
          assertEquals(Math.floorMod(-1000, 64), Math.floorMod(rain.getDepth(x, y), 64), "cell " + x + "," + y);
        }
      }
    }
  }

  @Test
  public void drainTakesOnlyFromCellsDeeperThanOne() throws Exception
  {
    Rain rain = started();
    //Drops that fall on this floor leave it below 2, so only the cells set on it can drain.
    fill(rain, -1000, -1000);
    rain.setDepth(10, 10, 3);
    rain.setDepth(20, 20, 3);
    rain.setDepth(30, 30, 1);
    rain.drain(4);
    assertEquals(1, rain.getDepth(10, 10));
    assertEquals(1, rain.getDepth(20, 20));
    assertEquals(1, rain.getDepth(30, 30));
  }

  @Test
  public void setDepthKeepsTheDepthAndDrawsItClampedWhereItWraps() throws Exception
  {
    Rain rain = started();
    //Peaks that no drop comes to rest on: 300 on a rim of 256, -5 on a rim of -1000.
    block(rain, 50, 40, 256);
    rain.setDepth(50 - width, 40 + 2*height, 300);
    block(rain, 150, 100, -1000);
    rain.setDepth(150 + width, 100 - height, -5);
    assertEquals(300, rain.getDepth(50, 40));
    assertEquals(-5, rain.getDepth(150 - 2*width, 100 + height));
    assertEquals(width-1, rain.wrapIfNecessary(-1, width));
    assertEquals(0, rain.wrapIfNecessary(width, width));
    BufferedImage painted = paint(rain);
    assertEquals(0xFF00FFFF, painted.getRGB(50*scale + 2, 40*scale + 2));
    assertEquals(0xFF000000, painted.getRGB(150*scale + 2, 100*scale + 2));
  }

  //A new panel, once its own thread has set up the map and begun to rain.
  private static Rain started() throws InterruptedException
  {
    Rain rain = new Rain();
    long deadline = System.currentTimeMillis() + 10000;
    while(!wet(rain))
    {
      assertTrue(System.currentTimeMillis() < deadline, "no rain fell within 10 seconds");
      Thread.sleep(1);
    }
    return rain;
  }

  private static boolean wet(Rain rain)
  {
    for(int x = 0; x < width; x++)
    {
      for(int y = 0; y < height; y++)
      {
        if(rain.getDepth(x, y) > 0)
        {
          return true;
        }
      }
    }
    return false;
  }

  //Sets the cells where x + y is even to one depth and the others to another,
  //then sets again any cell that a drop changed meanwhile.
  private static void fill(Rain rain, int even, int odd)
  {
    for(int pass = 0; pass < 2; pass++)
    {
      for(int x = 0; x < width; x++)
      {
        for(int y = 0; y < height; y++)
        {
          int value = (x + y)%2 == 0 ? even : odd;
          if(pass == 0 || rain.getDepth(x, y) != value)
          {
            rain.setDepth(x, y, value);
          }
        }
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
    rain.paint(graphics);
    graphics.dispose();
    return painted;
  }
}
