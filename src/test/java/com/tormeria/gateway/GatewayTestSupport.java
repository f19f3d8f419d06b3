package com.tormeria.gateway;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.net.URI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

/**
 * 测试基类：从真实入口启动网关（测试库 byh_gateway_test、本机 Redis），后端与云端为 stubs/ 下的替身服务。
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "spring.datasource.url=jdbc:mariadb://localhost:3306/byh_gateway_test?createDatabaseIfNotExist=true",
        "spring.datasource.data=classpath:test-data.sql",
        "multipart.max-file-size=1KB",
        "zuul.routes.down.path=/down/**",
        "zuul.routes.down.service-id=down-service",
        "down-service.ribbon.listOfServers=localhost:1",
        // 路径 /w/** 是 /ws/** 的字符前缀，WebSocket 路由须按路径段匹配
        "zuul.routes.w.path=/w/**",
        "zuul.routes.w.service-id=down-service"})
public abstract class GatewayTestSupport {

    /**
     * 参数 x=1 的 md5 签名与 md5YC 签名
     */
    protected static final String SIGN_X1 = "a5cc5cad37a5af30464120c1ebda3942";
    protected static final String SIGN_YC_X1 = "d5f27de70109adf85863cc92b81059fb";

    @LocalServerPort
    protected int port;

    @Autowired
    protected TestRestTemplate restTemplate;

    /**
     * 发送请求，headers 为 名称、值 交替
     */
    protected ResponseEntity<String> send(HttpMethod method, String pathAndQuery, Object body, String... headers) {
        HttpHeaders httpHeaders = new HttpHeaders();
        // Headers come as name, value pairs. An odd count throws ArrayIndexOutOfBoundsException on
        // the last name, and a repeated name adds a second value.
        for (int i = 0; i < headers.length; i += 2) {
            httpHeaders.add(headers[i], headers[i + 1]);
        }
        // URI.create does no encoding, so the query must already be percent-encoded.
        return restTemplate.exchange(URI.create("http://localhost:" + port + pathAndQuery), method,
                new HttpEntity<>(body, httpHeaders), String.class);
    }

    protected ResponseEntity<String> get(String pathAndQuery, String... headers) {
        return send(HttpMethod.GET, pathAndQuery, null, headers);
    }

    protected JSONObject getJson(String pathAndQuery, String... headers) {
        // The response body is parsed whatever the status, so error replies are read as JSON too.
        return JSON.parseObject(get(pathAndQuery, headers).getBody());
    }
}
