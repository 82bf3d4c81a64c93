/*
 * Creates image decoders either from a file path or from an in-memory OpenCV Mat; both may throw
 * IOException.
 */
package com.ixsaza.common.view.interfacing;

import java.io.IOException;

import org.bytedeco.opencv.opencv_core.Mat;

public interface IImageDecoderFactory {
    public IImageDecoder newInstance(String filePath) throws IOException;
    public IImageDecoder newInstance(Mat mat) throws IOException;
}
