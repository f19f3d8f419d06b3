package com.tormeria.gateway.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;
import org.springframework.util.unit.DataSize;

/**
 * 文件上传配置
 */
@Data
@Component
@ConfigurationProperties(prefix = "multipart")
public class MultipartConfig {

    /**
     * 单个文件最大
     */
    private DataSize maxFileSize;
    /**
     * 上传数据总大小
     */
    private DataSize maxRequestSize;
    /**
     * 超过该大小写入磁盘
     */
    private DataSize fileSizeThreshold;
    /**
     * 上传文件临时目录
     */
    private String location;
}
