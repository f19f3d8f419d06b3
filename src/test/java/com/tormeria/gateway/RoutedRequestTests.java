/*
 * Drives the gateway end to end through its routes to an echo backend and a log service. It covers
 * how routed requests are forwarded, blocked, authenticated and logged, and how errors, CORS and
 * upload limits are answered. Tests that change AuthorityConfig restore it in finally, because the
 * Spring test context and its beans are shared between tests. A refusal is recognised by the
 * NO_PERMISSION code and its message in the JSON body, and a pass by the path field that only the
 * echo backend returns.
 */
package com.tormeria.gateway;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tormeria.gateway.config.AuthorityConfig;
import com.tormeria.gateway.enums.ErrorEnum;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * 经 Zuul 路由的请求：转发、资源访问限制、非法参数、身份认证、操作日志、异常、跨域与上传限制
 */
class RoutedRequestTests extends GatewayTestSupport {

    private static final String NO_TOKEN = "获取登录信息失败,请稍后再试,或联系管理员";

    private static final String BAD_SIGN = "数据签名校验失败";

    @Autowired
    private AuthorityConfig authorityConfig;

    @Autowired
    private ThreadPoolTaskExecutor applicationTaskExecutor;

    @Test
    void getAndJsonPostReachTheBackendAndItsAnswerComesBack() {
        JSONObject echo = getJson("/api/open/echo?x=1");
        assertEquals("GET", echo.getString("method"));
        // The /api prefix is gone by the time the backend sees the path.
        assertEquals("/open/echo", echo.getString("path"));
        assertEquals("x=1", echo.getString("query"));

        echo = JSON.parseObject(send(HttpMethod.POST, "/api/open/echo", "{\"name\":\"abc\"}",
                "Content-Type", "application/json").getBody());
        assertEquals("POST", echo.getString("method"));
        assertEquals("{\"name\":\"abc\"}", echo.getString("body"));
    }

    @Test
    void internalResourcesAreForbiddenOnlyWhileResourceFlagIsOn() {
        // Each internal path under an open route is answered with 403 and a plain-text message
        // rather than JSON.
        for (String path : Arrays.asList("/druid", "/v2/api-docs", "/swagger-resources", "/swagger-ui.html", "/actuator")) {
            ResponseEntity<String> response = get("/api/open" + path + "/x");
            assertEquals(403, response.getStatusCodeValue(), path);
            assertEquals("You do not have permission to access this resource.", response.getBody());
        }
        authorityConfig.setResourceFlag(false);
        try {
            // With the flag off, the same kind of path is forwarded, as the echoed path shows.
            assertEquals("/open/actuator/health", getJson("/api/open/actuator/health").getString("path"));
        } finally {
            authorityConfig.setResourceFlag(true);
        }
    }

    @Test
    void illegalValuesInQueryOrJsonAreRejectedButMultipartIsNotChecked() {
        // The query is sent percent-encoded; the refusal quotes the decoded value a"<script> and
        // uses code 1110002.
        ResponseEntity<String> refused = get("/api/open/echo?q=a%22%3Cscript%3E");
        assertTrue(MediaType.APPLICATION_JSON.isCompatibleWith(refused.getHeaders().getContentType()));
        JSONObject query = JSON.parseObject(refused.getBody());
        assertEquals(1110002, query.getIntValue("code"));
        assertTrue(query.getString("msg").contains("'q'的值'a\"<script>'"));

        assertEquals(1110002, postJson("{\"a\":\"x<script>\"}").getIntValue("code"));
        assertEquals(1110002, postJson("[\"x<script>\"]").getIntValue("code"));
        // Values without markup, a null value and an empty body all pass and are echoed back
        // unchanged.
        for (String clean : new String[]{"{\"a\":null}", "[\"x\"]", ""}) {
            assertEquals(clean, postJson(clean).getString("body"));
        }

        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("f", "<script>");
        // Multipart bodies skip the check, so the script text reaches the backend.
        JSONObject multipart = JSON.parseObject(send(HttpMethod.POST, "/api/open/echo", form,
                "Content-Type", "multipart/form-data").getBody());
        assertTrue(multipart.getString("body").contains("<script>"));
    }

    @Test
    void switchIpWhitelistAndUrlWhitelistPassWithoutToken() {
        assertRefused(get("/api/secure?x=1"), NO_TOKEN);
        assertPassed(get("/api/open/secure?x=1"));
        // The forwarded header carries two addresses and is passed on whole as the client IP; that
        // whole value gets through without a token.
        assertPassed(get("/api/secure?x=1", "X-Forwarded-For", "192.0.2.1, 198.51.100.2"));
        // Whitelists /api/secure with status 1. The match is exact, since /api/secure/more is
        // still refused.
        authorityConfig.set("/api/secure", 1);
        try {
            assertPassed(get("/api/secure?x=1"));
            assertRefused(get("/api/secure/more?x=1"), NO_TOKEN);
        } finally {
            authorityConfig.del("/api/secure", 1);
        }
        authorityConfig.setEnabled(false);
        try {
            assertPassed(get("/api/secure?x=1"));
        } finally {
            authorityConfig.setEnabled(true);
        }
    }

    @Test
    void tokenIsCheckedAccordingToTheChannel() {
        // signed appends a sign header with SIGN_X1, so only the channel and token vary between
        // calls. cloud and cloudAuth need an admin token, integratedManagement reads token and
        // largeTerminal reads accessToken as node tokens, and a bare token must belong to a
        // doctor.
        assertRefused(signed("cloud", "cloud"), NO_TOKEN);
        assertRefused(signed("cloud", "cloud", "token", "doctor-token-001"), "超级管理员校验未通过");
        assertPassed(signed("cloud", "cloud", "token", "admin-token-001"));
        assertPassed(signed("cloudAuth", "cloudAuth", "token", "admin-token-001"));
        assertRefused(signed("cloudAuth", "cloudAuth", "token", "doctor-token-001"), "超级管理员校验未通过");
        assertRefused(signed("cloudAuth", "cloudAuth", "token", "unknown"), "超管登录已失效,请重新登录");
        assertRefused(signed("cloudAuth", "cloudAuth"), NO_TOKEN);
        assertPassed(signed("channelSource", "integratedManagement", "token", "node-token-001"));
        assertRefused(signed("channelSource", "integratedManagement", "token", "unknown"), "accessToken无效,请重新登录");
        assertPassed(signed("channelSource", "largeTerminal", "accessToken", "node-token-001"));
        assertRefused(signed("channelSource", "largeTerminal"), NO_TOKEN);
        assertPassed(signed("token", "doctor-token-001"));
        assertRefused(signed("token", "node-token-001"), "医生登录已失效,请重新登录");
    }

    @Test
    void signatureIsCheckedOverQueryOrBodyInBothForms() {
        // A missing or wrong sign header is refused even with a valid doctor token.
        assertRefused(get("/api/secure?x=1", "token", "doctor-token-001"), BAD_SIGN);
        assertRefused(get("/api/secure?x=1", "token", "doctor-token-001", "sign", "wrong"), BAD_SIGN);
        // For a JSON POST, the signature is taken over the body text.
        assertPassed(send(HttpMethod.POST, "/api/secure", "{\"name\":\"abc\"}", "Content-Type", "application/json",
                "token", "doctor-token-001", "sign", "ecbe72353df76f4c38558d0599f0f652"));
        String[] ycHeaders = {"appCode", "YCRMYY", "channelSource", "largeTerminal", "accessToken", "node-token-001", "sign"};
        // With appCode YCRMYY, the YC form of the signature is required and the plain form is
        // refused.
        assertPassed(get("/api/secure?x=1", with(ycHeaders, SIGN_YC_X1)));
        assertRefused(get("/api/secure?x=1", with(ycHeaders, SIGN_X1)), BAD_SIGN);
    }

    @Test
    void passedRequestWithUserLeavesOneOperationLog() throws InterruptedException {
        // A nanoTime suffix keeps the path unique, so entries from earlier runs are not counted.
        String path = "/api/oplog/" + System.nanoTime();
        // 任务线程全忙时请求先于日志任务结束，日志仍须是本次请求的数据
        CompletableFuture<Void> busy = new CompletableFuture<>();
        // Blocks every core thread of the task pool, so the log task cannot run before the
        // response has come back.
        for (int i = 0; i < applicationTaskExecutor.getCorePoolSize(); i++) {
            applicationTaskExecutor.execute(busy::join);
        }
        try {
            assertPassed(get(path + "?x=1", "token", "doctor-token-001", "sign", SIGN_X1,
                    "appCode", "BYH", "channelSource", "DOCTOR_WEB"));
        } finally {
            // Released in finally, so a failed request cannot leave the pool stuck.
            busy.complete(null);
        }
        JSONArray entries = new JSONArray();
        // Polls the log list every 100 ms for at most 50 tries, about 5 seconds, and stops at the
        // first poll that finds this path.
        for (int i = 0; i < 50 && entries.isEmpty(); i++) {
            Thread.sleep(100);
            JSON.parseArray(restTemplate.getForObject("http://localhost:9200/cloud/sysinfocloud/operationlog/list",
                    String.class)).stream().map(JSONObject.class::cast)
                    .filter(entry -> path.equals(entry.getString("reqUrl"))).forEach(entries::add);
        }
        // Exactly one entry shows the request was logged once, with the doctor's details and this
        // request's own headers and query.
        assertEquals(1, entries.size());
        JSONObject entry = entries.getJSONObject(0);
        assertEquals("张医生", entry.getString("name"));
        assertEquals("13800000002", entry.getString("phone"));
        assertEquals("BYH", entry.getString("appCode"));
        assertEquals("DOCTOR_WEB", entry.getString("channelSource"));
        assertEquals("x=1", entry.getString("reqParams"));
        assertNotNull(entry.getString("ip"));
    }

    @Test
    void failureInsideZuulAnswersWithErrorJson() {
        // The forwarded address gets the request past authentication, so it reaches the forward to
        // port 1, which fails.
        ResponseEntity<String> response = get("/down/x", "X-Forwarded-For", "192.0.2.1");
        assertEquals(500, response.getStatusCodeValue());
        JSONObject body = JSON.parseObject(response.getBody());
        assertEquals(ErrorEnum.SYSYTEM_UNKNOW.getErrCode(), body.getString("code"));
        assertEquals(ErrorEnum.SYSYTEM_UNKNOW.getMsg(), body.getString("msg"));
    }

    @Test
    void corsPreflightIsAnsweredAndUploadsAreLimited() {
        ResponseEntity<String> preflight = send(HttpMethod.OPTIONS, "/api/open/echo", null,
                "Origin", "http://example.com", "Access-Control-Request-Method", "POST");
        assertEquals("http://example.com", preflight.getHeaders().getAccessControlAllowOrigin());
        assertTrue(preflight.getHeaders().getAccessControlAllowCredentials());

        assertEquals("POST", JSON.parseObject(upload(100).getBody()).getString("method"));
        // With the 1KB file cap, 100 bytes are forwarded while 2048 bytes end in a 500.
        assertEquals(500, upload(2048).getStatusCodeValue());
    }

    private JSONObject postJson(String body) {
        return JSON.parseObject(send(HttpMethod.POST, "/api/open/echo", body, "Content-Type", "application/json").getBody());
    }

    private ResponseEntity<String> upload(int size) {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // The resource needs a filename to be sent as a file part rather than a plain field.
        form.add("file", new ByteArrayResource(new byte[size]) {
            @Override
            public String getFilename() {
                return "file.bin";
            }
        });
        return send(HttpMethod.POST, "/api/open/upload", form, "Content-Type", "multipart/form-data");
    }

    private ResponseEntity<String> signed(String... headers) {
        // signed("token", "doctor-token-001"), for example, sends the headers token and
        // sign=SIGN_X1 on /api/secure?x=1.
        return get("/api/secure?x=1", with(with(headers, "sign"), SIGN_X1));
    }

    private static String[] with(String[] headers, String value) {
        // Copies the array with one extra slot holding value, which turns a trailing name into a
        // complete pair.
        String[] all = Arrays.copyOf(headers, headers.length + 1);
        all[headers.length] = value;
        return all;
    }

    private static void assertPassed(ResponseEntity<String> response) {
        // Only forwarded requests carry the path field; on failure, the body is included in the
        // assertion message.
        assertNotNull(JSON.parseObject(response.getBody()).getString("path"), response.getBody());
    }

    private static void assertRefused(ResponseEntity<String> response, String reason) {
        JSONObject body = JSON.parseObject(response.getBody());
        // The codes are compared as strings, the form ErrorEnum returns them in.
        assertEquals(ErrorEnum.NO_PERMISSION.getErrCode(), body.getString("code"), response.getBody());
        assertEquals(reason, body.getString("msg"));
    }
}
