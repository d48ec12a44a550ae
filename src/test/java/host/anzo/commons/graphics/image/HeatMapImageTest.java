/*
 * Builds heat maps from five points at HOT and one at WARM over a black 160x90 image, then checks
 * the saved PNG and the bare map made without the background.
 */
package host.anzo.commons.graphics.image;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class HeatMapImageTest {

    private static final Point HOT = new Point(30, 30);
    private static final Point WARM = new Point(120, 50);

    private static List<Point> points() {
        List<Point> points = new ArrayList<>(List.of(WARM));
        // Five copies of HOT against one WARM make HOT the hottest spot.
        for (int i = 0; i < 5; i++) points.add(new Point(HOT));
        return points;
    }

    @Test
    void savesPngWithItsHottestPixelAtTheMostGivenPoint(@TempDir Path folder) throws Exception {
        File file = folder.resolve("heat.png").toFile();
        new HeatMapImage(new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB), points()).save(file.getPath());

        BufferedImage image = ImageIO.read(file);
        assertEquals(160, image.getWidth());
        assertEquals(90, image.getHeight());
        Point hottest = null;
        int best = -1;
        for (int x = 0; x < image.getWidth(); x++)
            for (int y = 0; y < image.getHeight(); y++) {
                // Heat is taken as the sum of the three colour channels, so the brightest pixel
                // wins.
                int rgb = image.getRGB(x, y), heat = (rgb >> 16 & 0xFF) + (rgb >> 8 & 0xFF) + (rgb & 0xFF);
                if (heat > best) {
                    best = heat;
                    hottest = new Point(x, y);
                }
            }
        // Up to 2 pixels away from HOT is accepted.
        assertTrue(hottest.distance(HOT) <= 2, "hottest at " + hottest);
        // A new TYPE_INT_RGB image starts black, so far from both points the pixel stays 0.
        assertEquals(0, image.getRGB(150, 5) & 0xFFFFFF, "far from the points the background shows");
    }

    @Test
    void bareMapIsClearWhereNothingWasGiven() {
        BufferedImage background = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
        BufferedImage map = new HeatMapImage(background, points()).createHeatMap(1f, false);

        assertNotSame(background, map);
        // The top byte of each ARGB value is its alpha: full at HOT, partial at WARM.
        int hot = map.getRGB(HOT.x, HOT.y) >>> 24, warm = map.getRGB(WARM.x, WARM.y) >>> 24;
        assertEquals(255, hot);
        assertTrue(warm > 0 && warm < hot, "warm alpha " + warm);
        assertEquals(0, map.getRGB(150, 5) >>> 24);
        assertEquals(0xFF0000, map.getRGB(HOT.x, HOT.y) & 0xFFFFFF, "the hottest spectrum colour");
    }
}
