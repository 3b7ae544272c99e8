/*
 * Exposes compressImage to uni-app JavaScript. It checks the source path and builds a Compressor
 * from the optional maxWidth, maxHeight, quality and format options. It then derives the output
 * directory and a file name whose extension matches the format. Compression runs on the RxJava io
 * scheduler, and the result comes back on the main thread. The JS callback is called once: with
 * code 404 when the path is empty or missing, 200 and the absolute output path on success, or 201
 * and the error message on failure. The method returns before compression finishes.
 */
package com.zalletec.free;

import android.graphics.Bitmap;

import com.alibaba.fastjson.JSONObject;

import id.zelory.compressor.Compressor;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

public class PicToolModule extends UniModule {
    String TAG = "ZALLETEC_PicTool_MODULE";

    // 压缩主方法
    @UniJSMethod(uiThread = true)
    public void compressImage(JSONObject options, final UniJSCallback callback) {

        // 获取路径
        String imgPath = options.getString("path");
        // A missing key or empty string gets the same 404 reply as a missing file, with a
        // different message.
        if (imgPath == null || imgPath.isEmpty()) {
            JSONObject res = new JSONObject();
            res.put("code", 404);
            res.put("msg", "path is empty");
            callback.invoke(res);
            return;
        }

        File originFile = new File(imgPath);
        if (!originFile.exists()) {
            JSONObject res = new JSONObject();
            res.put("code", 404);
            res.put("msg", "file not found");
            callback.invoke(res);
            return;
        }

        // Options left out keep the Compressor's own defaults.
        Compressor customCompressor = new Compressor(mUniSDKInstance.getContext());

        // 读取最大宽度
        if (options.containsKey("maxWidth")) {
            customCompressor.setMaxWidth(options.getIntValue("maxWidth"));
        }

        // 读取最大高度
        if (options.containsKey("maxHeight")) {
            customCompressor.setMaxHeight(options.getIntValue("maxHeight"));
        }

        // 读取最大质量
        if (options.containsKey("quality")) {
            customCompressor.setQuality(options.getIntValue("quality"));
        }

        // 设置格式
        String filepostfix = ".webp";
        Bitmap.CompressFormat format = Bitmap.CompressFormat.WEBP;
        if (options.containsKey("format")) {
            String formatStr = options.getString("format");
            switch (formatStr) {
                case "jpeg":
                    format = Bitmap.CompressFormat.JPEG;
                    filepostfix = ".jpg";
                    break;
                case "png":
                    format = Bitmap.CompressFormat.PNG;
                    filepostfix = ".png";
                    break;
                case "webp":
                    format = Bitmap.CompressFormat.WEBP;
                    filepostfix = ".webp";
                    break;
                default:
                    break;
            }
        }

        // 读取目标路径
        String outputPath = originFile.getParent() + File.separator + "compress_" + originFile.getName();
        if (options.containsKey("targetPath") && !options.getString("targetPath").isEmpty()) {
            outputPath = options.getString("targetPath");
        }
        File outputFile = new File(outputPath);
        // 只给文件名时，与原图放在同一目录
        customCompressor.setDestinationDirectoryPath(outputFile.getParent() != null ? outputFile.getParent() : originFile.getParent());
        String outputFileName = outputFile.getName();

        // 如果原名包含扩展名 则去掉扩展名
        if (outputFileName.lastIndexOf('.') > 0) {
            outputFileName = outputFileName.substring(0, outputFileName.lastIndexOf('.'));
        }
        outputFileName += filepostfix;

        // 创建异步任务
        customCompressor.setCompressFormat(format)
            .compressToFileAsFlowable(originFile, outputFileName)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<File>() {
                @Override
                public void accept(File file) {
                    JSONObject res = new JSONObject();
                    res.put("code", 200);
                    res.put("path", file.getAbsolutePath());
                    res.put("msg", "compress success");
                    callback.invoke(res);
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) {
                    throwable.printStackTrace();
                    JSONObject res = new JSONObject();
                    res.put("code", 201);
                    res.put("msg", throwable.getMessage());
                    callback.invoke(res);
                }
            });
    }
}
