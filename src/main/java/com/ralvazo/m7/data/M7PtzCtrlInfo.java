/*
 * Carries one PTZ command as public fields: direction, speed, preset number, channel and an extra
 * param. It also holds the named integer command codes, and has no logic.
 */
package com.ralvazo.m7.data;

public class M7PtzCtrlInfo {
public int direct;
public int speed;
public int presetNo;//预置点编号
public int channel;

public final static int PTZ_TYPE_REPOSITION = 45;//重定位
public int param;

/**
 * Movement codes pair an odd START with its STOP one higher, for example LEFTSTART 5 and LEFTSTOP
 * 6, up to RIGHTDOWNSTOP 16.
 */
public final static int PTZ_UPSTART = 1;
public final static int PTZ_UPSTOP = 2;
public final static int PTZ_DOWNSTART = 3;
public final static int PTZ_DOWNSTOP = 4;
public final static int PTZ_LEFTSTART = 5;
public final static int PTZ_LEFTSTOP = 6;
public final static int PTZ_RIGHTSTART = 7;
public final static int PTZ_RIGHTSTOP = 8;
public final static int PTZ_LEFTUPSTART = 9;
public final static int PTZ_LEFTUPSTOP = 10;
public final static int PTZ_RIGHTUPSTART = 11;
public final static int PTZ_RIGHTUPSTOP = 12;
public final static int PTZ_LEFTDOWNSTART = 13;
public final static int PTZ_LEFTDOWNSTOP = 14;
public final static int PTZ_RIGHTDOWNSTART = 15;
public final static int PTZ_RIGHTDOWNSTOP = 16;
public final static int PTZ_PREVPOINTSET = 17;//预置点设置
public final static int PTZ_PREVPOINTCALL = 18;//预置点调用
public final static int PTZ_PREVPOINTDEL = 19;//预置点删除
/**
 * From zoom through iris the pairing flips: START is even and STOP is the next number, for example
 * 20 and 21.
 */
public final static int PTZ_ZOOMADDSTART = 20;//变倍+
public final static int PTZ_ZOOMADDSTOP = 21;
public final static int PTZ_ZOOMSUBSTART = 22;//变倍-
public final static int PTZ_ZOOMSUBSTOP = 23;
public final static int PTZ_FOCUSADDSTART = 24;//聚焦+
public final static int PTZ_FOCUSADDSTOP = 25;
public final static int PTZ_FOCUSSUBSTART = 26;//聚焦-
public final static int PTZ_FOCUSSUBSTOP = 27;
public final static int PTZ_IRISADDSTART = 28;//光圈+
public final static int PTZ_IRISADDSTOP = 29;
public final static int PTZ_IRISSUBSTART = 30;//光圈-
public final static int PTZ_IRISSUBSTOP = 31;
/**
 * No codes are defined from 32 to 38; the scan and cruise pairs return to odd START and even STOP.
 */
public final static int PTZ_AUTOSCANSTART = 39;//水平自动
public final static int PTZ_AUTOSCANSTOP = 40;
public final static int PTZ_RANDOMSCANSTART = 41;//随机自动
public final static int PTZ_RANDOMSCANSTOP = 42;
public final static int PTZ_CRUISESTART = 43;//FULL 自动
public final static int PTZ_CRUISESTOP = 44;

}
