/*
 * Builds a new pixel array in which each pixel copies the centre pixel of its block, with blocks
 * counted from the top-left corner.
 */
package com.tordania.square.photo.gpuimage;

/**
 * a mosaic of square blocks |pixel| pixels wide, each of the colour at its centre
 */
public class GPUImagePixelationFilter extends GPUImageFilter {
    private final int blockSize;

    public GPUImagePixelationFilter(float pixel) {
        blockSize = Math.max(1, Math.round(Math.abs(pixel)));
    }

    @Override
    int[] apply(int[] pixels, int width, int height) {
        int[] out = new int[pixels.length];
        for (int y = 0; y < height; y++) {
            // For example, with blockSize 20 and y 37 the block starts at 20 and its centre is row
            // 30; a partial last block clamps to the last row.
            int centreY = Math.min(height - 1, y / blockSize * blockSize + blockSize / 2);
            for (int x = 0; x < width; x++) {
                int centreX = Math.min(width - 1, x / blockSize * blockSize + blockSize / 2);
                out[y * width + x] = pixels[centreY * width + centreX];
            }
        }
        return out;
    }
}
