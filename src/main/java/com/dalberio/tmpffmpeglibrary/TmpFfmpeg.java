/*
 * Exposes a native media library to Java as static methods: the static initializer loads it, and
 * every method below is implemented in native code. Units such as video and audio encoders and
 * decoders are referred to by an int index, which later calls take together with an isH265 flag.
 * Data moves through ByteBuffer arguments paired with int lengths or capacities, and most calls
 * report their results as int return values.
 */
package com.dalberio.tmpffmpeglibrary;

import java.nio.ByteBuffer;

/**
 *
 * ffmpeg 原生库的 JNI 接口
 *
 * */

public class TmpFfmpeg {

    static {
        // Runs once, when the class is first initialized, so every native method resolves against
        // this library; if it cannot be loaded, an UnsatisfiedLinkError is thrown and the class
        // cannot be used.
        System.loadLibrary("tmpFfmpeg-lib");
    }

    public static native int getHello(); //只是个测试接口

    public static native String urlProtocolInfo(); //获取 ffmpeg 音视频支持协议-信息

    public static native String avFormatInfo(); //获取 ffmpeg 音视频格式-信息

    public static native String avCodecInfo(); //获取 ffmpeg 音视频解码器-信息

    public static native String avFilterInfo(); //获取 ffmpeg 媒体过滤器-信息


    //=================================================== 动态库通用 相关函数
    public static native int newQdcUnitIndex(boolean isH265); //创建一个编解音视频器、Filter等单元，返回其索引


    public static native void freeQdcUnitIndex(int index,boolean isH265); //释放[创建的]编解音视频器、Filter等单元


    public static native String doTest(int index, String path_ptr); //测试文件路径，path_ptr 必须为路径


    //=================================================== 通用初始化与清理
    public static native int qdc_init(); //通用初始化函数。此函数必须第一个调用。


    public static native int qdc_exit(); //通用清理。此函数必须最后一个调用。


    //=================================================== 编解音视频器、Filter等单元 相关函数

    // 编码视频 =======================================
    public static native int encV_init(int begain_encode,int width,int height, int frame_rate,boolean isH265); //视频编码初始化函数。初始化成功返回引用index。


    public static native int encV_exit(int index,boolean isH265); //视频编码的清理。


    /**
     * The int[] parameter lets native code write lengths back to the caller, since Java passes int
     * arguments by value.
     */
    public static native int encV_getSpsPps(int index, ByteBuffer out_pp_ptr, int[] sps_pps_len_ptr,boolean isH265); //获取视频 sps ,pps 。


    public static native int encV_data(int index, ByteBuffer out_pp_ptr, int out_size, ByteBuffer yuv_data,int yuv_widthHeightLen,boolean isH265); //YUV 视频 编码


    //解码视频 =======================================
    public static native int decV_init(int begain_decode,int isH264Type,int is_FlipEnable,boolean isH265); //视频解码初始化函数。初始化成功返回引用index。


    public static native int decV_exit(int index,boolean isH265); //视频解码的清理。


    public static native int decV_data(int index, ByteBuffer input_data, int input_data_len, int decGetOutFrame, ByteBuffer out_decData, int out_decDataMaxLen,boolean isH265); //视频解码


    /**
     * Two different indices are passed here: index, like in the other calls, and byIndex as a
     * separate int.
     */
    public static native int dec_getOutputByIndex(int index,int byIndex,ByteBuffer outVideoDataArr, int isGetByOne,boolean isH265); //获取视频解码的批量解码 out 包里面的 index数


    public static native int dec_clearOutputs(int index, boolean isH265); //释放掉 解码 out 包里面的 数据


    //编码音频 =======================================
    public static native int encA_init(int begain_encode,short audioChannel,boolean isH265); //音频编码初始化函数。初始化成功返回引用index。


    public static native int encA_exit(int index,boolean isH265); //音频编码的清理。


    public static native int encA_data(int index, ByteBuffer arr, int inputBufLen,  ByteBuffer out_encodeAudioData, int out_encodeDataMaxLen,boolean isH265); //音频数据 编码


    //解码音频 =======================================
    public static native int decA_init(int audioSampleRate,short audioChannel,boolean isH265); //音频解码初始化函数。初始化成功返回引用index


    public static native int decA_exit(int index,boolean isH265); //音频解码的清理。


    public static native int decA_data(int index, ByteBuffer input_data, int input_data_len, int get_1_data, ByteBuffer outArr, int one_output_len,boolean isH265); //音频解码
}
