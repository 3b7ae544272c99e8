package com.vellefen.ylplugin_scancode;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static int borderAlpha = 0x7f020040;
        public static int borderColor = 0x7f020041;
        public static int borderLength = 0x7f020042;
        public static int borderWidth = 0x7f020043;
        public static int cornerRadius = 0x7f02006f;
        public static int finderOffset = 0x7f020094;
        public static int laserColor = 0x7f0200ba;
        public static int laserEnabled = 0x7f0200bb;
        public static int maskColor = 0x7f0200d2;
        public static int roundedCorner = 0x7f02010e;
        public static int shouldScaleToFill = 0x7f020140;
        public static int squaredFinder = 0x7f02014b;
    }
    public static final class color {
        private color() {}

        public static int viewfinder_border=0x7f04007d;
        public static int viewfinder_laser=0x7f04007e;
        public static int viewfinder_mask=0x7f04007f;
    }
    public static final class drawable {
        private drawable() {}

        public static int ic_launcher=0x7f0600bb;
    }
    public static final class id {
        private id() {}

        public static int menu_auto_focus=0x7f070131;
        public static int menu_camera_selector=0x7f070132;
        public static int menu_flash=0x7f070133;
        public static int menu_formats=0x7f070134;
    }
    public static final class integer {
        private integer() {}

        public static int viewfinder_border_length=0x7f080005;
        public static int viewfinder_border_width=0x7f080006;
    }
    public static final class raw {
        private raw() {}

        public static int qrcode=0x7f0d0021;
    }
    public static final class styleable {
        private styleable() {}

        /** Attributes that can be used with a BarcodeScannerView.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #BarcodeScannerView_borderAlpha com.vellefen.ylplugin_scancode:borderAlpha}</code></td><td></td></tr>
           <tr><td><code>{@link #BarcodeScannerView_borderColor com.vellefen.ylplugin_scancode:borderColor}</code></td><td></td></tr>
           <tr><td><code>{@link #BarcodeScannerView_borderLength com.vellefen.ylplugin_scancode:borderLength}</code></td><td></td></tr>
           <tr><td><code>{@link #BarcodeScannerView_borderWidth com.vellefen.ylplugin_scancode:borderWidth}</code></td><td></td></tr>
           <tr><td><code>{@link #BarcodeScannerView_cornerRadius com.vellefen.ylplugin_scancode:cornerRadius}</code></td><td></td></tr>
           <tr><td><code>{@link #BarcodeScannerView_finderOffset com.vellefen.ylplugin_scancode:finderOffset}</code></td><td></td></tr>
           <tr><td><code>{@link #BarcodeScannerView_laserColor com.vellefen.ylplugin_scancode:laserColor}</code></td><td></td></tr>
           <tr><td><code>{@link #BarcodeScannerView_laserEnabled com.vellefen.ylplugin_scancode:laserEnabled}</code></td><td></td></tr>
           <tr><td><code>{@link #BarcodeScannerView_maskColor com.vellefen.ylplugin_scancode:maskColor}</code></td><td></td></tr>
           <tr><td><code>{@link #BarcodeScannerView_roundedCorner com.vellefen.ylplugin_scancode:roundedCorner}</code></td><td></td></tr>
           <tr><td><code>{@link #BarcodeScannerView_shouldScaleToFill com.vellefen.ylplugin_scancode:shouldScaleToFill}</code></td><td></td></tr>
           <tr><td><code>{@link #BarcodeScannerView_squaredFinder com.vellefen.ylplugin_scancode:squaredFinder}</code></td><td></td></tr>
           </table>
           @see #BarcodeScannerView_borderAlpha
           @see #BarcodeScannerView_borderColor
           @see #BarcodeScannerView_borderLength
           @see #BarcodeScannerView_borderWidth
           @see #BarcodeScannerView_cornerRadius
           @see #BarcodeScannerView_finderOffset
           @see #BarcodeScannerView_laserColor
           @see #BarcodeScannerView_laserEnabled
           @see #BarcodeScannerView_maskColor
           @see #BarcodeScannerView_roundedCorner
           @see #BarcodeScannerView_shouldScaleToFill
           @see #BarcodeScannerView_squaredFinder
         */
        public static int[] BarcodeScannerView = {
            0x7f020040, 0x7f020041, 0x7f020042, 0x7f020043,
            0x7f02006f, 0x7f020094, 0x7f0200ba, 0x7f0200bb,
            0x7f0200d2, 0x7f02010e, 0x7f020140, 0x7f02014b
        };
        /**
          <p>This symbol is the offset where the {@link com.vellefen.ylplugin_scancode.R.attr#borderAlpha}
          attribute's value can be found in the {@link #BarcodeScannerView} array.
          @attr name com.vellefen.ylplugin_scancode:borderAlpha
        */
        public static int BarcodeScannerView_borderAlpha = 0;
        /**
          <p>This symbol is the offset where the {@link com.vellefen.ylplugin_scancode.R.attr#borderColor}
          attribute's value can be found in the {@link #BarcodeScannerView} array.
          @attr name com.vellefen.ylplugin_scancode:borderColor
        */
        public static int BarcodeScannerView_borderColor = 1;
        /**
          <p>This symbol is the offset where the {@link com.vellefen.ylplugin_scancode.R.attr#borderLength}
          attribute's value can be found in the {@link #BarcodeScannerView} array.
          @attr name com.vellefen.ylplugin_scancode:borderLength
        */
        public static int BarcodeScannerView_borderLength = 2;
        /**
          <p>This symbol is the offset where the {@link com.vellefen.ylplugin_scancode.R.attr#borderWidth}
          attribute's value can be found in the {@link #BarcodeScannerView} array.
          @attr name com.vellefen.ylplugin_scancode:borderWidth
        */
        public static int BarcodeScannerView_borderWidth = 3;
        /**
          <p>This symbol is the offset where the {@link com.vellefen.ylplugin_scancode.R.attr#cornerRadius}
          attribute's value can be found in the {@link #BarcodeScannerView} array.
          @attr name com.vellefen.ylplugin_scancode:cornerRadius
        */
        public static int BarcodeScannerView_cornerRadius = 4;
        /**
          <p>This symbol is the offset where the {@link com.vellefen.ylplugin_scancode.R.attr#finderOffset}
          attribute's value can be found in the {@link #BarcodeScannerView} array.
          @attr name com.vellefen.ylplugin_scancode:finderOffset
        */
        public static int BarcodeScannerView_finderOffset = 5;
        /**
          <p>This symbol is the offset where the {@link com.vellefen.ylplugin_scancode.R.attr#laserColor}
          attribute's value can be found in the {@link #BarcodeScannerView} array.
          @attr name com.vellefen.ylplugin_scancode:laserColor
        */
        public static int BarcodeScannerView_laserColor = 6;
        /**
          <p>This symbol is the offset where the {@link com.vellefen.ylplugin_scancode.R.attr#laserEnabled}
          attribute's value can be found in the {@link #BarcodeScannerView} array.
          @attr name com.vellefen.ylplugin_scancode:laserEnabled
        */
        public static int BarcodeScannerView_laserEnabled = 7;
        /**
          <p>This symbol is the offset where the {@link com.vellefen.ylplugin_scancode.R.attr#maskColor}
          attribute's value can be found in the {@link #BarcodeScannerView} array.
          @attr name com.vellefen.ylplugin_scancode:maskColor
        */
        public static int BarcodeScannerView_maskColor = 8;
        /**
          <p>This symbol is the offset where the {@link com.vellefen.ylplugin_scancode.R.attr#roundedCorner}
          attribute's value can be found in the {@link #BarcodeScannerView} array.
          @attr name com.vellefen.ylplugin_scancode:roundedCorner
        */
        public static int BarcodeScannerView_roundedCorner = 9;
        /**
          <p>This symbol is the offset where the {@link com.vellefen.ylplugin_scancode.R.attr#shouldScaleToFill}
          attribute's value can be found in the {@link #BarcodeScannerView} array.
          @attr name com.vellefen.ylplugin_scancode:shouldScaleToFill
        */
        public static int BarcodeScannerView_shouldScaleToFill = 10;
        /**
          <p>This symbol is the offset where the {@link com.vellefen.ylplugin_scancode.R.attr#squaredFinder}
          attribute's value can be found in the {@link #BarcodeScannerView} array.
          @attr name com.vellefen.ylplugin_scancode:squaredFinder
        */
        public static int BarcodeScannerView_squaredFinder = 11;
    };
}
