/*
 * Defines int status codes for Bluetooth operations, grouped by thousands: 1000s for adapter
 * setup, permissions and device checks, 2000s for scanning, 3000s for connection state, 4000s for
 * service discovery, 5000s for characteristics and notifications, 6000s for writes, 7000s for
 * setting the Bluetooth type, and 8000s for DFU firmware updates.
 */
package com.fennovel.ble;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Source retention means the annotation itself is dropped at compile time; only its int constants
 * are used, read as BluetoothCode.NAME. The codes are not contiguous: 3003 is unassigned, so
 * connection codes go from 3002 to 3004. A success and its matching failure usually differ by one,
 * for example 6001 and 6002 for a write.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface BluetoothCode {

    /** 蓝牙初始化成功 */
    int BlUETOOTH_INIT_SUCCESS = 1000;

    /** 蓝牙初始化失败 */
    int BlUETOOTH_INIT_FAIL = 1001;

    /** 蓝牙服务初始化失败重新初始化 */
    int BlUETOOTH_CLEAR_ADAPTER = 1002;

    /** 扫描到未知设备 */
    int BlUETOOTH_UNKONWN_DEVICE = 1003;

    /** 蓝牙复位失败 */
    int BlUETOOTH_RESET_DEVICE = 1004;

    /** 当前设备不支持此蓝牙设备*/
    int BlUETOOTH_NOT_SUPPORTED = 1005;

    /** 设备不是当前蓝牙设备*/
    int BlUETOOTH_NOT_VALID = 1006;

    /** 蓝牙未打开 */
    int BlUETOOTH_NOT_OPEN = 1007;

    /** 蓝牙已经打开 */
    int BlUETOOTH_ALREADY_OPEN = 1008;

    /** 没有位置权限 */
    int NOT_ALLOW_LOCATION_PERMISSION = 1009;

    /** 手机GPS没打开 */
    int GPS_NOT_OPEN = 1010;

    /** 正在扫描设备 */
    int BlUETOOTH_DISCOVERYING_DEVICES = 2000;

    /** 停止搜索设备 */
    int BlUETOOTH_STOP_DISCOVERY_DEVICES = 2001;

    /** 正在连接设备*/
    int BlUETOOTH_CONNECTING_DEVICES = 3000;

    /** 当前设备已连接*/
    int BlUETOOTH_CONNECTED_DEVICES = 3001;

    /** 当前设备连接失败*/
    int BlUETOOTH_CONNECT_FAIL_DEVICES = 3002;

    /** 当前设备正在断开连接*/
    int BlUETOOTH_DISCONNECTING_DEVICES = 3004;

    /** 当前设备已断开连接*/
    int BlUETOOTH_DISCONNECTED_DEVICES = 3005;

    /** 获取当前连接设备成功*/
    int BlUETOOTH_GET_CONNECTED_DEVICES = 3006;

    /** 正在获取服务*/
    int BlUETOOTH_OBTAINING_SERVICES = 4000;

    /** 当前设备服务已搜索到*/
    int BlUETOOTH_ALREADY_OBTAIN_SERVICES = 4001;

    /** 正在获取特征*/
    int BlUETOOTH_OBTAINING_CHARACTERISTICS = 5000;

    /** 当前设备获取特征成功*/
    int BlUETOOTH_OBTAIN_CHARACTERISTICS_SUCCESS = 5001;

    /** 当前设备获取特征失败*/
    int BlUETOOTH_OBTAIN_CHARACTERISTICS_FAIL = 5002;

    /** 当前设备特征:可读写可通知，准备监听数据*/
    int BlUETOOTH_NOFITY_CHARACTERISTICS_CHANGE = 5003;

    /** 当前设备已成功打开通知*/
    int BlUETOOTH_NOFITY_SUCCESS = 5004;

    /** 当前设备打开通知失败*/
    int BlUETOOTH_NOFITY_FAIL = 5005;

    /** 当前设备停止通知*/
    int BlUETOOTH_STOP_NOFITY = 5006;

    /** 正在写入特征*/
    int BlUETOOTH_WRITTING_CHARACTERISTICS = 6000;

    /** 当前设备写入特征成功*/
    int BlUETOOTH_WRITE_CHARACTERISTICS_SUCCESS = 6001;

    /** 当前设备写入特征失败*/
    int BlUETOOTH_WRITE_CHARACTERISTICS_FAIL = 6002;

    /** 设置蓝牙类型成功*/
    int BlUETOOTH_BLETYPE_SET_SUCCESS = 7000;

    /** 设置蓝牙失败*/
    int BlUETOOTH_BLETYPE_SET_FAIL= 7001;

    /** 正在连接*/
    int BlUETOOTH_DFU_CONNECTING= 8000;

    /** dfu开始升级*/
    int BlUETOOTH_DFU_UPDATE_START= 8001;

    /** dfu进入更新模式*/
    int BlUETOOTH_DFU_MODE_OPEN= 8002;

    /** dfu正在更新*/
    int BlUETOOTH_DFU_UPDATING= 8003;

    /** dfu完成更新，正在验证*/
    int BlUETOOTH_DFU_VALIDATION= 8004;

    /** dfu断开连接*/
    int BlUETOOTH_DFU_DISCONNECT= 8005;

    /** dfu升级成功*/
    int BlUETOOTH_DFU_UPDATE_SUCCESS= 8006;

    /** dfu升级失败*/
    int BlUETOOTH_DFU_UPDATE_FAIL= 8007;
}
