package com.hy.wss_scan;

/**
 * MultiProcessor 模式的扫码界面：与 DefinedActivity 相同的相机逐帧扫码与返回
 */
public class CommonActivity extends DefinedActivity {
}
