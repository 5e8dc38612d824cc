/*
 * Converts a CameraX YUV_420_888 frame into NV21 bytes, filling the caller's array in place. It
 * first copies each luma row of exactly width bytes and drops any row-stride padding. It then
 * walks the half-resolution chroma rows and writes V, U pairs one after another. The array must
 * hold at least width*height + 2*(width/2)*(height/2) bytes; for example, a 4x2 frame needs 8 luma
 * bytes plus 4 chroma bytes, which is 12.
 */
package com.cyvizo.xcs.camera.config;

import androidx.camera.core.ImageProxy;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class QRImageUtils {

    public static void yuv_420_888toNv21(ImageProxy image, byte[] nv21) {
        ImageProxy.PlaneProxy yPlane = image.getPlanes()[0];
        ImageProxy.PlaneProxy uPlane = image.getPlanes()[1];
        ImageProxy.PlaneProxy vPlane = image.getPlanes()[2];

        ByteBuffer yBuffer = yPlane.getBuffer();
        ByteBuffer uBuffer = uPlane.getBuffer();
        ByteBuffer vBuffer = vPlane.getBuffer();

        ((Buffer) yBuffer).rewind();
        ((Buffer) uBuffer).rewind();
        ((Buffer) vBuffer).rewind();

        // Taken after the rewind, so this is the buffer's limit; it caps the row skip below,
        // because setting a position past the limit throws.
        int ySize = yBuffer.remaining();

        int position = 0;

        // Copy the luma rows, skipping any row padding
        for (int row = 0; row < image.getHeight(); row++) {
            yBuffer.get(nv21, position, image.getWidth());
            // The position step goes back width bytes and then forward one row stride. With width
            // 640 and stride 704, for example, this skips 64 padding bytes per row.
            position += image.getWidth();
            ((Buffer) yBuffer).position(
                    Math.min(ySize, yBuffer.position() - image.getWidth() + yPlane.getRowStride())
            );
        }

        // Integer division, so an odd width or height drops its last chroma column or row.
        int chromaHeight = image.getHeight() / 2;
        int chromaWidth = image.getWidth() / 2;
        int vRowStride = vPlane.getRowStride();
        int uRowStride = uPlane.getRowStride();
        int vPixelStride = vPlane.getPixelStride();
        int uPixelStride = uPlane.getPixelStride();

        byte[] vLineBuffer = new byte[vRowStride];
        byte[] uLineBuffer = new byte[uRowStride];

        // Interleave chroma as V then U (NV21 layout)
        for (int row = 0; row < chromaHeight; row++) {
            // The last chroma row can be shorter than a full stride, so the read is limited to
            // what remains.
            vBuffer.get(vLineBuffer, 0, Math.min(vRowStride, vBuffer.remaining()));
            uBuffer.get(uLineBuffer, 0, Math.min(uRowStride, uBuffer.remaining()));

            int vLineBufferPosition = 0;
            int uLineBufferPosition = 0;

            for (int col = 0; col < chromaWidth; col++) {
                nv21[position++] = vLineBuffer[vLineBufferPosition];
                nv21[position++] = uLineBuffer[uLineBufferPosition];

                // With a pixel stride of 2, when U and V share interleaved memory, every other
                // byte is taken; with a stride of 1 the samples are consecutive.
                vLineBufferPosition += vPixelStride;
                uLineBufferPosition += uPixelStride;
            }
        }
    }

}
