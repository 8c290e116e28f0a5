package com.tordania.square.photo.gpuimage;

/**
 * a filter over ARGB pixels, row by row
 */
public abstract class GPUImageFilter {
    abstract int[] apply(int[] pixels, int width, int height);
}
