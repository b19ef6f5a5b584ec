package kr.co.zalderex.areacheck

/** 장비 정보. */
data class DeviceInfo(
    val ip: String,          // 장비 접속 IP
    val sn: String,          // 장비 일련번호
    val ver: String,         // 장비 SW 버전
    val dbSize: Long         // DB 크기
)
