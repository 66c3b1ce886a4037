package com.valrora.ad.service;

// 关闭广告时启动，同样下载保存的游戏地址
public class SmallGameDownloadService extends GameDownloadService {
}
