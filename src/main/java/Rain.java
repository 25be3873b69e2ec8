import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Collections;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

@SuppressWarnings("serial")
public class Rain extends JPanel implements Runnable
{
  private static int imageWidth = 200;
  private static int imageHeight = 150;
  private static int displayScale = 4;
  private int maxStartingDepth = 0;
  private int raindropSize = 64; //the size of each "raindrop"/drain.
  private int raindropsPerMillisecond = 20; //number of drops per millisecond.
  private boolean interpolateImage = true;
  private boolean wrap = true;
  private boolean allowDiagonals = true;
  private double checkSecondLocationChance = .5;
  private double checkSecondLocationChanceDecay = .9999;
  private BufferedImage image = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_RGB);
  private int[][] depth = new int[imageWidth][imageHeight];
  private int drainCount = 0;
  private Integer[] drainOrder;

  public static void main(String[] args)
  {
    JFrame frame = new JFrame("Rain");
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    Rain rain = new Rain();
    JScrollPane pane = new JScrollPane(rain);
    pane.setPreferredSize(new Dimension(imageWidth*displayScale, imageHeight*displayScale));
    frame.add(pane);
    frame.pack();
    frame.setLocationRelativeTo(null);
    frame.setVisible(true);
  }

  public Rain()
  {
    setPreferredSize(new Dimension(imageWidth*displayScale*2, imageHeight*displayScale*2));
    Thread thread = new Thread(this);
    thread.setDaemon(true);
    thread.start();
  }

  @Override
  public void run()
  {
    //Initialize depths randomly, up to maxStartingDepth.
    for(int x = 0; x < imageWidth; x++)
    {
      for(int y = 0; y < imageHeight; y++)
      {
        // With maxStartingDepth of 0, every cell starts at 0.
        setDepth(x, y, (int)(Math.random()*maxStartingDepth));
      }
    }
    long tick = 0;
    while(true)
    {
      int x = (int)(Math.random()*imageWidth);
      int y = (int)(Math.random()*imageHeight);
      if(Math.random() < checkSecondLocationChance)
      {
        int x2 = (int)(Math.random()*imageWidth);
        int y2 = (int)(Math.random()*imageHeight);
        if(getDepth(x, y) < getDepth(x2, y2))
        {
          x = x2;
          y = y2;
          // Decays only when the deeper location wins, so drops gradually stop favoring deep
          // cells.
          checkSecondLocationChance *= checkSecondLocationChanceDecay;
        }
      }
      for(int n = 0; n < 1; n++) //Method can be called multiple times per location, or just once.
      {
        rain(x, y, raindropSize);
      }
      // With 200x150 cells and drops of 64 this is 3,000,000/64 = 46875 ticks of rain before
      // draining starts.
      if(tick > imageWidth*imageHeight*100/raindropSize) //Wait for rainfall to stabilize before beginning ocean drain.
      {
        drain(raindropSize);
      }
      if(tick%raindropsPerMillisecond == 0) //Sleep/wait/repaint only every so often to allow multi-raindrop ticks.
      {
        repaint();
        try
        {
          Thread.sleep(1);
        }
        catch(Exception ex)
        {
        }
      }
      tick++;
    }
  }

  public void rain(int x, int y, int amount)
  {
    while(true)
    {
      // Without wrap, neighbors off the image read as depth 0, so water at the edge flows off and
      // is lost.
      x = wrapIfNecessary(x, imageWidth);
      y = wrapIfNecessary(y, imageHeight);
      //If we end up off the map, no one's going to know its increase anyways. Just return.
      if(x < 0 || x >= imageWidth || y < 0 || y >= imageHeight)
      {
        return;
      }
      //Determine the depth of this cell's lowest neighbor.
      int depthMax = Integer.MIN_VALUE;
      int depthMin = Integer.MAX_VALUE;
      int count = 0;
      int[] xList = new int[9]; //Offsets of the lowest neighbors.
      int[] yList = new int[9]; //Offsets of the lowest neighbors.
      for(int xx = -1; xx <= 1; xx++)
      {
        for(int yy = -1; yy <= 1; yy++)
        {
          if((xx != 0 || yy != 0) && (allowDiagonals || !(Math.abs(xx) == 1 && Math.abs(yy) == 1)))
          {
            int neighborDepth = getDepth(x + xx, y + yy);
            depthMax = Math.max(neighborDepth, depthMax);
            // A strictly lower neighbor discards the earlier candidates, and equal ones are
            // appended after, so the lists end up holding every neighbor tied at the minimum (at
            // most 8).
            if(neighborDepth < depthMin)
            {
              count = 0;
            }
            if(neighborDepth <= depthMin)
            {
              xList[count] = xx;
              yList[count] = yy;
              count++;
            }
            depthMin = Math.min(neighborDepth, depthMin);
          }
        }
      }
      //If our current cell is not the lowest of this cell and its neighbors, pick a low neighbor and try again. Otherwise, insert raindrop and return.
      int cellDepth = getDepth(x, y);
      // Water settles here only when no neighbor is strictly lower, so ties with a neighbor stay
      // put and fill this cell.
      if(cellDepth - depthMin <= 0)
      {
        setDepth(x, y, cellDepth+amount);
        return;
      }
      else
      {
        // Ties are broken at random so water does not drift in one fixed direction.
        int selected = (int)(Math.random()*count);
        x = x + xList[selected];
        y = y + yList[selected];
      }
    }
  }

  public void drain(int amount)
  {
    //The first time the drain is called, initialize the random drain order.
    if(drainOrder == null)
    {
      drainOrder = new Integer[imageWidth*imageHeight];
      for(int i = 0; i < drainOrder.length; i++)
      {
        drainOrder[i] = i;
      }
      // Arrays.asList writes through to the array, so this shuffles drainOrder itself.
      Collections.shuffle(Arrays.asList(drainOrder));
    }
    //While there's still water to take.
    while(amount > 0)
    {
      // A shuffled index maps back to a cell, e.g. 401 gives x = 1, y = 2 for a width of 200.
      int x = drainOrder[drainCount]%imageWidth;
      int y = drainOrder[drainCount]/imageWidth;
      // The shuffled order is reused cyclically, so every cell is visited once per pass.
      drainCount = (drainCount+1)%drainOrder.length;
      //Only drain cells deeper than 1.
      int cellDepth = getDepth(x, y);
      if(cellDepth > 1)
      {
        //Leave a residual of 1 at the bottom.
        setDepth(x, y, cellDepth-1);
        amount--;
      }
    }
  }

  public int getDepth(int x, int y)
  {
    x = wrapIfNecessary(x, imageWidth);
    y = wrapIfNecessary(y, imageHeight);
    //If off the image, return 0.
    if(x < 0 || x >= imageWidth || y < 0 || y >= imageHeight)
    {
      return 0;
    }
    return depth[x][y];
  }

  public void setDepth(int x, int y, int value)
  {
    x = wrapIfNecessary(x, imageWidth);
    y = wrapIfNecessary(y, imageHeight);
    //If off the image, do nothing.
    if(x < 0 || x >= imageWidth || y < 0 || y >= imageHeight)
    {
      return;
    }
    // The array keeps the unclamped depth; only the pixel is clamped.
    depth[x][y] = value;
    //Clamp to pixel range. The getDepth() calls will still return an unclamped depth.
    if(value < 0)
    {
      value = 0;
    }
    else if(value > 255)
    {
      value = 255;
    }
    // value*257 copies the 0–255 depth into both the green and blue bytes with red left at 0, e.g.
    // 255*257 = 0x00FFFF, so deep cells show as bright cyan and dry cells as black.
    image.setRGB(x, y, 0xFF000000 | value*257);
  }

  public int wrapIfNecessary(int coordinate, int size)
  {
    if(wrap)
    {
      while(coordinate < 0)
      {
        coordinate += size;
      }
      while(coordinate >= size)
      {
        coordinate -= size;
      }
    }
    return coordinate;
  }

  @Override
  public void paint(Graphics graphics)
  {
    if(interpolateImage)
    {
      ((Graphics2D)graphics).setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
    }
    graphics.drawImage(image, 0, 0, imageWidth*displayScale, imageHeight*displayScale, this);
    // The image is tiled 2x2 to match the doubled preferred size, which shows how the edges join
    // when wrapping.
    graphics.drawImage(image, imageWidth*displayScale, 0, imageWidth*displayScale, imageHeight*displayScale, this);
    graphics.drawImage(image, 0, imageHeight*displayScale, imageWidth*displayScale, imageHeight*displayScale, this);
    graphics.drawImage(image, imageWidth*displayScale, imageHeight*displayScale, imageWidth*displayScale, imageHeight*displayScale, this);
  }
}
