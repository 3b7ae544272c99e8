/* Stand-in for Huawei Scan Kit (served by no registry): the members the plug-ins call, decoding and encoding through ZXing. */
package com.huawei.hms.ml.scan;

/** Which code types to read (0: all), and whether the image is a photo rather than a camera frame. */
public class HmsScanAnalyzerOptions {
    public final int scanTypes;
    public final boolean photoMode;

    private HmsScanAnalyzerOptions(int scanTypes, boolean photoMode) {
        this.scanTypes = scanTypes;
        this.photoMode = photoMode;
    }

    public static class Creator {
        private int scanTypes;
        private boolean photoMode;

        /** ORs the given type flags; a negative value names no type. */
        public Creator setHmsScanTypes(int type, int... moreTypes) {
            scanTypes = Math.max(type, 0);
            for (int t : moreTypes) {
                scanTypes |= Math.max(t, 0);
            }
            return this;
        }

        public Creator setPhotoMode(boolean photoMode) {
            this.photoMode = photoMode;
            return this;
        }

        public HmsScanAnalyzerOptions create() {
            return new HmsScanAnalyzerOptions(scanTypes, photoMode);
        }
    }
}
