package host.anzo.commons.graphics.image;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.imageio.ImageIO;

import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Groups points by key and stamps one circle per key, faded by its count relative to the busiest
 * key. The canvas is then inverted and its grey levels are mapped through a spectrum image.
 */
@Slf4j
public class HeatMapImage {

	private final Map<Integer, LinkedList<Point>> pointsMap = new HashMap<>();
	/**
	 * Starts at 1 so the opacity division never divides by zero. It stays 1 when every key is
	 * unique.
	 */
	private int maxOccurrence = 1;
	private final BufferedImage backgroundImage;
	private final int backgroundWidth;
	private final int backgroundHeight;

	/**
	 * Constructor.
	 *
	 * @param backgroundImage the image to use in the background
	 * @param points          the list of points to plot
	 */
	public HeatMapImage(@NotNull final BufferedImage backgroundImage, @NotNull final Collection<Point> points) {
		this.backgroundImage = backgroundImage;
		this.backgroundWidth = backgroundImage.getWidth();
		this.backgroundHeight = backgroundImage.getHeight();

		for (final var point : points) {
			final var hash = getKey(point);

			// Points with the same key are counted together, and only the first point of each list
			// is drawn.
			if (this.pointsMap.containsKey(hash)) {
				final var thisList = this.pointsMap.get(hash);
				thisList.add(point);
				if (thisList.size() > this.maxOccurrence)
					this.maxOccurrence = thisList.size();
				continue;
			}

			final var newList = new LinkedList<Point>();
			newList.add(point);
			this.pointsMap.put(hash, newList);
		}
	}

	/**
	 * Creates the HeatMap image
	 *
	 * @param multiplier     factor applied to the opacity of each point
	 * @param withBackground whether to draw the heat map on top of the background image
	 * @return the heat map image, or {@code null} if the circle image can't be loaded
	 */
	public BufferedImage createHeatMap(final float multiplier, final boolean withBackground) {
		final var circle = loadImage("heatmap/heatmap_circle.png");
		if (circle == null) return null;

		final var heatMap = new BufferedImage(this.backgroundWidth, this.backgroundHeight, BufferedImage.TYPE_4BYTE_ABGR);
		paintInColor(heatMap);

		for (final var currentPoints : this.pointsMap.values()) {
			// Example: count 3, max 6 and multiplier 0.3 give 0.5 × 0.3 = 0.15. Values are clamped
			// to 1 because AlphaComposite rejects alpha above 1.
			float opaque = (float) currentPoints.size() / this.maxOccurrence;
			opaque *= multiplier;
			if (opaque > 1)
				opaque = 1;
			final var currentPoint = currentPoints.get(0);
			// Centers the circle on the point. The width is used for both axes, so the circle
			// image is expected to be square.
			addImage(heatMap, circle, opaque, currentPoint.x - circle.getWidth() / 2, currentPoint.y - circle.getWidth() / 2);
		}

		// Order matters: remap reads the grey levels produced by negation.
		negateImage(heatMap);
		remap(heatMap);
		if (withBackground) {
			// Draws onto the caller's background image itself, so each call stacks another layer
			// on it.
			final var output = this.backgroundImage;
			addImage(output, heatMap, 0.4f);
			return output;
		}
		return heatMap;
	}

	/**
	 * Creates an HeatMap and stores it in path.
	 *
	 * @param path where you want to store it.
	 */
	public void save(final String path) {
		try {
			final var heatMap = createHeatMap(0.3f, true);
			// If the circle image is missing, heatMap is null and ImageIO.write throws
			// IllegalArgumentException, which is not caught here.
			ImageIO.write(heatMap, "png", new File(path));
		} catch (IOException e) {
			log.error("Error while saving heat map to path=[{}]", path, e);
		}
	}

	/**
	 * Take the black and white image of the heat map and apply the gradient colors on de heat map
	 *
	 * @param heatMapBW the heatmap to be colored in grey scale
	 */
	private void remap(@NotNull final BufferedImage heatMapBW) {
		final var colorGradiant = loadImage("heatmap/heatmap_spectrum.png");
		if (colorGradiant == null) return;
		final var width = heatMapBW.getWidth();
		final var height = heatMapBW.getHeight();
		final var gradientHight = colorGradiant.getHeight() - 1;

		for (int i = 0; i < width; i++)
			for (int j = 0; j < height; j++) {
				final var rGB = heatMapBW.getRGB(i, j);
				// Product of the three channels scaled to 0..1. Example: grey 128 gives (128/255)³
				// ≈ 0.126.
				float multiplier = rGB & 0xFF;
				multiplier = multiplier * (rGB >>> 8 & 0xFF);
				multiplier = multiplier * (rGB >>> 16 & 0xFF);
				multiplier = multiplier / (255f * 255f * 255f);

				// One less than the height, so white (multiplier 1) maps to the last row and not
				// past it. Only column 0 of the spectrum is sampled.
				final var y = (int) (multiplier * gradientHight);
				final var mapedRGB = colorGradiant.getRGB(0, y);
				heatMapBW.setRGB(i, j, mapedRGB);
			}
	}

	/**
	 * Negates the image.
	 *
	 * @param img the image to negate
	 */
	private void negateImage(@NotNull final BufferedImage img) {
		final var width = img.getWidth();
		final var height = img.getHeight();

		for (int x = 0; x < width; x++)
			for (int y = 0; y < height; y++) {
				final var rgb = img.getRGB(x, y);

				// The written pixel has alpha 0. remap replaces every pixel afterwards.
				final var r = Math.abs((rgb >>> 16 & 0xff) - 255);
				final var g = Math.abs((rgb >>> 8 & 0xff) - 255);
				final var b = Math.abs(((rgb & 0xff) - 255));

				img.setRGB(x, y, (r << 16) | (g << 8) | (b));
			}
	}

	/**
	 * Paint the buffered image in white color for the full size
	 *
	 * @param buff the buffered image to paint
	 */
	private void paintInColor(@NotNull final BufferedImage buff) {
		final var g2 = buff.createGraphics();
		g2.setColor(Color.white);
		g2.fillRect(0, 0, buff.getWidth(), buff.getHeight());
		g2.dispose();
	}

	/**
	 * Add a buffered image on top of another buffered image with the origin.
	 *
	 * @param buff1   the background buffered image
	 * @param buff2   the buffered image to add on top of the background
	 * @param opaque  value between 0 and 1 indicate the opaque of the buff2, 0 complete transparent, 1 complete opaque
	 */
	private void addImage(final BufferedImage buff1, final BufferedImage buff2, final float opaque) {
		addImage(buff1, buff2, opaque, 0, 0);
	}

	/**
	 * Add a buffered image on top of another buffered image.
	 *
	 * @param buff1   the background buffered image
	 * @param buff2   the buffered image to add on top of the background
	 * @param opaque  value between 0 and 1 indicate the opaque of the buff2, 0 complete transparent, 1 complete opaque
	 * @param offsetX x offset
	 * @param offsetY y offset
	 */
	private void addImage(@NotNull final BufferedImage buff1, final BufferedImage buff2, final float opaque, final int offsetX, final int offsetY) {
		final var g2d = buff1.createGraphics();
		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opaque));
		g2d.drawImage(buff2, offsetX, offsetY, null);
		g2d.dispose();
	}

	/**
	 * Load an image as stream
	 *
	 * @param fileName Path to target file
	 * @return loaded image
	 */
	@Nullable
	private BufferedImage loadImage(final String fileName) {
		// Returns null when the resource is missing or no image reader accepts it.
		try (final var inputStream = getClass().getClassLoader().getResourceAsStream(fileName)) {
			if (inputStream == null) return null;
			return ImageIO.read(inputStream);
		} catch (Exception e) {
			log.error("Error loading image path=[{}]", fileName, e);
		}
		return null;
	}

	private int getKey(@NotNull final Point point) {
		// Distinct points can share a key once y reaches 4096. For example, (1,0) and (0,4096)
		// both give 524288.
		return point.x << 19 | point.y << 7;
	}
}
