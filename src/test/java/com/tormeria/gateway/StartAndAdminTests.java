package com.tormeria.gateway;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tormeria.gateway.config.AuthorityConfig;
import com.tormeria.gateway.dao.IllegalParamMapper;
import com.tormeria.gateway.service.IllegalParamService;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.HttpMethod;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * 启动加载、管理员登录与拦截、白名单接口、非法参数服务、页面
 */
class StartAndAdminTests extends GatewayTestSupport {

    private static final String PASSWORD = "<GATEWAY_PASSWORD>";

    @Autowired
    private AuthorityConfig authorityConfig;

    @Autowired
    private IllegalParamService illegalParamService;

    @Autowired
    private IllegalParamMapper illegalParamMapper;

    @Autowired
    private StringRedisTemplate stringRedisTemplate;

    @Autowired
    @Qualifier("registerFilter")
    private FilterRegistrationBean<?> registerFilter;

    @Test
    void startLoadsWhitelistsAndIllegalParamsFromTheDatabase() {
        assertTrue(authorityConfig.getIgnoreUrlList().contains("/api/open/*"));
        assertTrue(authorityConfig.getWhiteIpList().contains("192.0.2.1"));
        assertTrue(authorityConfig.getIllegalParamList().contains("<script>"));
        assertTrue(registerFilter.getUrlPatterns().contains("/api/open/*"));
    }

    @Test
    void testAutoWiredShowsBothWhitelists() {
        String data = getJson("/test/testAutoWired").getString("data");
        assertTrue(data.contains("192.0.2.1") && data.contains("/api/open/*"), data);
    }

    @Test
    void adminLoginKeepsItsTokenInRedisForFourHours() {
        JSONObject login = login(PASSWORD).getJSONObject("data");
        assertEquals("gwadmin", login.getString("userName"));
        assertEquals(login.getString("token"), stringRedisTemplate.opsForValue().get("byh"));
        long ttl = stringRedisTemplate.getExpire("byh", TimeUnit.SECONDS);
        assertTrue(ttl > 3 * 3600 && ttl <= 4 * 3600, "ttl " + ttl);
        assertTrue(admin("getAllByStatus?status=1", "Token", login.getString("token"), "id", "byh").getBooleanValue("success"));
    }

    @Test
    void adminErrorPaths() {
        assertEquals("用户名或者密码错误", login("wrong").getString("msg"));
        assertEquals("Please login", get("/gateway/api/v1/getAllByStatus?status=1").getBody());
        assertEquals("Please login", get("/gateway/api/v1/getAllByStatus?status=1", "id", "no-such-key").getBody());
        String[] headers = loggedIn();
        assertEquals("Please login", get("/gateway/api/v1/getAllByStatus?status=1", "Token", "t").getBody());
        assertEquals("Please login", get("/gateway/api/v1/getAllByStatus?status=1", "Token", "t", "id", "byh").getBody());
        assertEquals("Please login", get("/gateway/api/v1/getAllByStatus?status=1", "id", "byh").getBody());
        assertEquals("已有数据,请勿重复添加!", admin("add?name=/api/open/*&status=1", headers).getString("msg"));
        assertEquals("已有数据,请勿重复添加!", illegalParamService.add("<script>").getMsg());
    }

    @Test
    void whitelistApiChangesTableAndAuthenticationTogether() {
        String[] headers = loggedIn();
        assertEquals(1110001, getJson("/api/added?x=1").getIntValue("code"));
        assertTrue(admin("add?name=/api/added&status=1", headers).getBooleanValue("success"));
        assertEquals("/added", getJson("/api/added?x=1").getString("path"));
        Long id = idOf(1, "/api/added", headers);
        assertTrue(admin("update?id=" + id + "&name=/api/renamed", headers).getBooleanValue("success"));
        assertEquals(1110001, getJson("/api/added?x=1").getIntValue("code"));
        assertEquals("/renamed", getJson("/api/renamed?x=1").getString("path"));
        assertTrue(admin("delete?id=" + id, headers).getBooleanValue("success"));
        assertEquals(1110001, getJson("/api/renamed?x=1").getIntValue("code"));
        assertFalse(admin("getAllByStatus?status=1", headers).toJSONString().contains("/api/renamed"));

        String[] fromIp = {"X-Forwarded-For", "198.51.100.7"};
        assertTrue(admin("add?name=198.51.100.7&status=2", headers).getBooleanValue("success"));
        assertEquals("/ip", getJson("/api/ip?x=1", fromIp).getString("path"));
        admin("delete?id=" + idOf(2, "198.51.100.7", headers), headers);
        assertEquals(1110001, getJson("/api/ip?x=1", fromIp).getIntValue("code"));
    }

    @Test
    void illegalParamServiceChangesTableAndFilterTogether() {
        assertTrue(illegalParamService.add("evil").isSuccess());
        assertEquals(1110002, getJson("/api/open/echo?q=evil").getIntValue("code"));
        Long id = illegalParamMapper.getByValue("evil").getId();
        assertTrue(illegalParamService.update(id, "wicked").isSuccess());
        assertEquals("q=evil", getJson("/api/open/echo?q=evil").getString("query"));
        assertEquals(1110002, getJson("/api/open/echo?q=wicked").getIntValue("code"));
        assertTrue(illegalParamService.delete(id).isSuccess());
        assertNull(illegalParamMapper.getById(id));
        assertEquals("q=wicked", getJson("/api/open/echo?q=wicked").getString("query"));
    }

    @Test
    void pagesOpen() {
        for (String index : new String[]{"/", "/index.html", "/gateway"}) {
            assertTrue(get(index).getBody().contains("网关白名单管理"), index);
        }
        assertTrue(get("/login").getBody().contains("<span>BYH</span>"));
        assertTrue(get("/login.html").getBody().contains("/gateway/api/v1/login"));
        assertTrue(get("/success.html").getBody().contains("操作成功"));
    }

    private Long idOf(int status, String name, String[] headers) {
        return admin("getAllByStatus?status=" + status, headers).getJSONArray("data").stream()
                .map(JSONObject.class::cast).filter(row -> name.equals(row.getString("name"))).findFirst().get().getLong("id");
    }

    private JSONObject login(String password) {
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("userName", "gwadmin");
        form.add("password", password);
        return JSON.parseObject(send(HttpMethod.POST, "/gateway/api/v1/login", form).getBody());
    }

    /**
     * 登录后访问管理接口所需的请求头
     */
    private String[] loggedIn() {
        return new String[]{"Token", login(PASSWORD).getJSONObject("data").getString("token"), "id", "byh"};
    }

    private JSONObject admin(String pathAndQuery, String... headers) {
        return getJson("/gateway/api/v1/" + pathAndQuery, headers);
    }
}
