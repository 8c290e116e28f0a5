package com.tordania.square.photo.gpuimage;

/**
 * a Gaussian blur whose spread grows with blurSize
 */
public class GPUImageGaussianBlurFilter extends GPUImageFilter {
    private final float[] kernel;

    public GPUImageGaussianBlurFilter(float blurSize) {
        float sigma = Math.max(blurSize, 0.1f) * 2;
        int radius = (int) Math.ceil(sigma * 3);
        kernel = new float[2 * radius + 1];
        float sum = 0;
        for (int i = -radius; i <= radius; i++) {
            kernel[i + radius] = (float) Math.exp(-(i * i) / (2 * sigma * sigma));
            sum += kernel[i + radius];
        }
        for (int i = 0; i < kernel.length; i++) {
            kernel[i] /= sum;
        }
    }

    @Override
    int[] apply(int[] pixels, int width, int height) {
        // The kernel is separable: one pass along the rows, then one along the columns
        return pass(pass(pixels, width, height, 1, width), height, width, width, 1);
    }

    /**
     * blurs each of the lines of count pixels, step apart, whose starts lie lineStep apart
     */
    private int[] pass(int[] in, int count, int lines, int step, int lineStep) {
        int[] out = new int[in.length];
        int radius = kernel.length / 2;
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            for (int i = 0; i < count; i++) {
                float a = 0, r = 0, g = 0, b = 0;
                for (int k = -radius; k <= radius; k++) {
                    // Edges repeat their last pixel
                    int pixel = in[start + Math.min(count - 1, Math.max(0, i + k)) * step];
                    float weight = kernel[k + radius];
                    a += (pixel >>> 24) * weight;
                    r += ((pixel >> 16) & 0xFF) * weight;
                    g += ((pixel >> 8) & 0xFF) * weight;
                    b += (pixel & 0xFF) * weight;
                }
                out[start + i * step] = (Math.round(a) << 24) | (Math.round(r) << 16) | (Math.round(g) << 8) | Math.round(b);
            }
        }
        return out;
    }
}
